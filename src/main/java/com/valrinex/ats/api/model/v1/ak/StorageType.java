package com.valrinex.ats.api.model.v1.ak;

import java.util.Locale;

/**
 * Storage type.
 */
public enum StorageType {

    LOCAL(Cloud.LOCAL),
    AWS_S3(Cloud.AWS),
    AZURE(Cloud.AZURE),
    AZURE_SAS(Cloud.AZURE),
    SOFTLAYER_SWIFT(Cloud.SOFTLAYER),
    IBM_S3(Cloud.SOFTLAYER, "ibm-s3"),
    RACKSPACE_SWIFT(Cloud.RACKSPACE),
    MICROSOFT_AZURE(Cloud.AZURE),
    LIMELIGHT_CLOUD_STORAGE(Cloud.LIMELIGHT),
    GOOGLE_GCS(Cloud.GOOGLE, "google-gcs"),
    AKAMAI_NET_STORAGE(Cloud.AKAMAI),
    IBM_SWIFT(Cloud.SOFTLAYER, "ibm-swift"),
    AZURE_FILES(Cloud.AZURE, "azure-files");

    /**
     * Enum for different types of cloud storages this storage type can be
     * represented with.
     */
    public enum Cloud {
        LOCAL, AKAMAI, AWS, AZURE, GOOGLE, LIMELIGHT, RACKSPACE, SOFTLAYER;
    }

    private final Cloud mCloud;

    private final String mJsonName;

    private StorageType(Cloud pCloud) {
        // A null JSON name makes jsonName() fall back to the lower-cased constant name.
        this(pCloud, null);
    }

    private StorageType(Cloud pCloud, String pJsonName) {
        mCloud = pCloud;
        mJsonName = pJsonName;
    }

    /**
     * Returns the cloud storage this type can be represented with.
     *
     * @return type of cloud storage this type can be represented with
     */
    public Cloud getCloud() {
        return mCloud;
    }

    /**
     * Returns the JSON representation of this type's name.
     *
     * @return JSON representation of this type's name
     */
    public String jsonName() {
        if (mJsonName != null) {
            return mJsonName;
        }
        // Locale.US keeps the result stable under locales with different case rules. Without an
        // explicit JSON name, underscores stay: AWS_S3 gives "aws_s3".
        return name().toLowerCase(Locale.US);
    }

    /**
     * Converts the given string to its {@link StorageType} representation.
     *
     * @param pType
     *            type in string representation
     * @return type in {@link StorageType} representation
     * @throws IllegalArgumentException
     *             if no match was found
     */
    public static StorageType fromString(String pType) {
        for (StorageType s : values()) {
            // Matches the constant name case-insensitively, the name with hyphens read as
            // underscores ("aws-s3" gives AWS_S3), or the explicit JSON name. A null argument
            // throws NullPointerException. Types without a JSON name match only by name. The first
            // match in declaration order wins.
            if (pType.toUpperCase(Locale.US).equals(s.name())
                    || pType.toUpperCase(Locale.US).replace('-', '_').equals(s.name())
                    || pType.equalsIgnoreCase(s.mJsonName)) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown storage type [" + pType + "]");
    }

}
