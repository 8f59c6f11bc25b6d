/*
 * Common base of the storage specifications an access key can point to. It keeps the storage type,
 * leaves credentials and paths to subclasses, and through the Jackson annotations lets a spec be
 * read back from JSON as the right subclass. clone gives subclasses a shallow copy to start from.
 * equals and hashCode compare the type only, and subclasses add their own fields.
 */
package com.valrinex.ats.api.model.v1.ak;

import com.valrinex.common.utils.Validateable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Where an access key stores its files: a storage type, a location and the credentials of that
 * storage. In JSON the "type" property holds {@link StorageType#jsonName()} and picks the subclass
 * on read ("aws_s3" gives AwsS3StorageSpec, "ibm-s3" IbmS3StorageSpec, and so on); each subclass
 * constructor sets the matching type, so written specs read back as the same subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = AwsS3StorageSpec.class, name = "aws_s3"),
                @JsonSubTypes.Type(value = IbmS3StorageSpec.class, name = "ibm-s3"),
                @JsonSubTypes.Type(value = AzureStorageSpec.class, name = "azure"),
                @JsonSubTypes.Type(value = AzureSASStorageSpec.class, name = "azure_sas"),
                @JsonSubTypes.Type(value = AzureFilesStorageSpec.class, name = "azure-files"),
                @JsonSubTypes.Type(value = SoftLayerSwiftStorageSpec.class, name = "softlayer_swift"),
                @JsonSubTypes.Type(value = IbmSwiftStorageSpec.class, name = "ibm-swift"),
                @JsonSubTypes.Type(value = GoogleGcsStorageSpec.class, name = "google-gcs") })
public abstract class StorageSpec implements Validateable, Cloneable {

    //region fields
    private StorageType mType;
    //endregion

    /**
     * Null, "" and whitespace-only strings count as empty.
     */
    public static boolean isEmpty(String pValue) {
        // Worked: "  " trims to "" with length 0, so true; " a " trims to "a", so false.
        return pValue == null || pValue.trim().length() == 0;
    }

    //region getters/setters
    /**
     * Written to JSON only as the type name, see the class comment.
     */
    @JsonIgnore
    public StorageType getType() {
        return mType;
    }

    // Ignored for JSON as well, so on read the type comes only from the subclass constructor, not
    // from the "type" id.
    @JsonIgnore
    public void setType(StorageType pType) {
        mType = pType;
    }

    /**
     * @return the credentials of the storage, never part of the location
     */
    public abstract Credentials getCredentials();

    /**
     * @return the path inside the bucket or container, or the whole path where the storage has
     *         neither
     */
    public abstract String getPath();

    /**
     * @return the location as one path: "/bucket/path" where the storage has buckets or
     *         containers, else the path
     */
    public abstract String getFullPath();
    //endregion

    //region copy support
    /**
     * Shallow copy; subclasses replace the parts that must not be shared, such as credentials.
     */
    @Override
    protected StorageSpec clone() {
        try {
            // StorageSpec implements Cloneable, so super.clone copies every field and the catch
            // cannot be reached; the copy shares the type and, in subclasses, any referenced
            // objects.
            return (StorageSpec) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
    //endregion

    //region object operations
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the type enters, matching equals below; a null type gives 31.
        result = prime * result + (mType == null ? 0 : mType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }
        if (pObj == null) {
            return false;
        }
        // Different subclasses are never equal, even with the same type.
        if (getClass() != pObj.getClass()) {
            return false;
        }
        StorageSpec other = (StorageSpec) pObj;
        // Compared by reference; two specs with a null type are equal.
        return mType == other.mType;
    }
    //endregion
}
