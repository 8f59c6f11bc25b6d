/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.google.gs;

/**
 * Locations of Google Cloud Storage buckets.
 */
public enum GSRegion {
    US("US"), EU("EU"), ASIA("ASIA");

    private final String mRegionId;

    private GSRegion(String pRegionId) {
        mRegionId = pRegionId;
    }

    /**
     * @return the location as given when making a bucket, e.g. "EU".
     */
    public String getRegionId() {
        return mRegionId;
    }
}
