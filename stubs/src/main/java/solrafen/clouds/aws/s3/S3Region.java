/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.aws.s3;

import java.util.Locale;

/**
 * S3 regions with the location constraint that makes a bucket in them.
 */
public enum S3Region {
    US_STANDARD("", "us-east-1", "US Standard (N. Virginia)"),
    US_EAST_2("us-east-2", "us-east-2", "US East (Ohio)"),
    US_WEST_1("us-west-1", "us-west-1", "US West (N. California)"),
    US_WEST_2("us-west-2", "us-west-2", "US West (Oregon)"),
    CA_CENTRAL_1("ca-central-1", "ca-central-1", "Canada (Central)"),
    EU_WEST_1("EU", "eu-west-1", "EU (Ireland)"),
    EU_WEST_2("eu-west-2", "eu-west-2", "EU (London)"),
    EU_CENTRAL_1("eu-central-1", "eu-central-1", "EU (Frankfurt)"),
    AP_SOUTH_1("ap-south-1", "ap-south-1", "Asia Pacific (Mumbai)"),
    AP_SOUTHEAST_1("ap-southeast-1", "ap-southeast-1", "Asia Pacific (Singapore)"),
    AP_SOUTHEAST_2("ap-southeast-2", "ap-southeast-2", "Asia Pacific (Sydney)"),
    AP_NORTHEAST_1("ap-northeast-1", "ap-northeast-1", "Asia Pacific (Tokyo)"),
    AP_NORTHEAST_2("ap-northeast-2", "ap-northeast-2", "Asia Pacific (Seoul)"),
    SA_EAST_1("sa-east-1", "sa-east-1", "South America (Sao Paulo)");

    private final String mLocationConstraint;
    private final String mRegion;
    private final String mRegionName;

    private S3Region(String pLocationConstraint, String pRegion, String pRegionName) {
        mLocationConstraint = pLocationConstraint;
        mRegion = pRegion;
        mRegionName = pRegionName;
    }

    /**
     * @return the constraint given when making a bucket ("" for US Standard).
     */
    public String getLocationConstraint() {
        return mLocationConstraint;
    }

    /**
     * @return the region id, e.g. "eu-west-1".
     */
    public String getRegion() {
        return mRegion;
    }

    /**
     * @return an English name, e.g. "EU (Ireland)".
     */
    public String getRegionName() {
        return mRegionName;
    }

    /**
     * @return the key of the region's display name in a message bundle.
     */
    public String getNameResourceKey() {
        return "s3.region." + mRegion;
    }

    /**
     * @param pLocation a bucket's location constraint or region id; null and "" mean US Standard.
     * @return the region, or <code>null</code> when none matches.
     */
    public static S3Region fromLocationConstraint(String pLocation) {
        if (pLocation == null || pLocation.trim().isEmpty() || pLocation.trim().equalsIgnoreCase("US")) {
            return US_STANDARD;
        }
        String loc = pLocation.trim();
        for (S3Region r : values()) {
            if (r.mLocationConstraint.equalsIgnoreCase(loc) || r.mRegion.equalsIgnoreCase(loc)) {
                return r;
            }
        }
        return null;
    }

    /**
     * @param pZone an availability zone, e.g. "us-east-1a".
     * @return its region, or <code>null</code> for an empty or unknown zone.
     */
    public static S3Region fromAvailabilityZone(String pZone) {
        if (pZone == null || pZone.trim().isEmpty()) {
            return null;
        }
        String region = pZone.trim().toLowerCase(Locale.US).replaceAll("[a-z]+$", "");
        for (S3Region r : values()) {
            if (r.mRegion.equals(region)) {
                return r;
            }
        }
        return null;
    }
}
