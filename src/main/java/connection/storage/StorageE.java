/*
 * Lists the kinds of storage a connection can use. Each constant carries a localized label, a flag
 * for SSH-based browsing, a scheme string and a cloud flag. The cloud kinds never browse over SSH
 * and have a non-empty scheme. HOST and NET_STORAGE are the reverse: they browse over SSH, have an
 * empty scheme and are not cloud.
 */
package connection.storage;

public enum StorageE {
    AZURE(Messages.getString("StorageE.type.azure"), false, "azu", true), //$NON-NLS-1$
    AZURE_SAS(Messages.getString("StorageE.type.azure.sas"), false, "azu", true), //$NON-NLS-1$
    HOST(Messages.getString("StorageE.type.default"), true, "", false), //$NON-NLS-1$ //$NON-NLS-2$
    NET_STORAGE(Messages.getString("StorageE.type.netStorage"), true, "", false), //$NON-NLS-1$ //$NON-NLS-2$
    S3(Messages.getString("StorageE.type.s3"), false, "s3", true), //$NON-NLS-1$ //$NON-NLS-2$
    SWIFT(Messages.getString("StorageE.type.swift"), false, "swift", true), //$NON-NLS-1$ //$NON-NLS-2$
    GOOGLE(Messages.getString("StorageE.type.gs"), false, "gs", true), //$NON-NLS-1$ //$NON-NLS-2$
    LIMELIGHT(Messages.getString("StorageE.type.limelight"), false, "limelight", true), //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Several constants share a scheme: "swift" is used here, by SWIFT and by IBM_SWIFT_KEYSTONE,
     * and "azu" by both Azure kinds. A scheme alone therefore cannot tell which constant it came
     * from.
     */
    SOFTLAYER_SWIFT_V1(Messages.getString("StorageE.type.softlayer_swift_v1"), false, "swift", true), //$NON-NLS-1$ //$NON-NLS-2$
    IBM_SWIFT_KEYSTONE(Messages.getString("StorageE.type.ibm_swift_keystone"), false, "swift", true), //$NON-NLS-1$ //$NON-NLS-2$
    AZURE_FILES(Messages.getString("StorageE.type.azure_files"), false, "azure-files", true), //$NON-NLS-1$
    ;

    /**
     * DEFAULT is the same instance as HOST, so DEFAULT == HOST holds.
     */
    public static final StorageE DEFAULT = HOST;

    private boolean mIsBrowsingViaSsh;

    private String mDescription;
    
    private String mScheme;
    
    private boolean mIsCloud;

    /**
     * Argument order is label, SSH-browsing flag, scheme, cloud flag. Each label is looked up
     * once, when the enum class is initialized.
     */
    StorageE(String pDescription, boolean pIsSshMediumBrowsing, String pScheme, boolean pIsCloud) {
        mIsBrowsingViaSsh = pIsSshMediumBrowsing;
        mDescription = pDescription;
        mScheme = pScheme;

        mIsCloud = pIsCloud;
    }

    /**
     * @return Whether this type supports SSH-based browsing or not
     */
    public boolean isBrowsingViaSsh() {
        return mIsBrowsingViaSsh;
    }

    @Override
    public String toString() {
        // Returns the localized label, so lists and combo boxes show it. name() stays the stable
        // identifier.
        return mDescription;
    }
    
    public String getScheme() {
        return mScheme;
    }

    public boolean isCloud() {
        return mIsCloud;
    }
    
}
