/*
 * Stand-in for the maker's keychain framework (solrafen.frameworks.askeychain), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.askeychain;

/**
 * Where a keychain keeps an entry: shared by all users (the product's settings) or the user's own,
 * and in which folder.
 */
public class KeychainOptions {

    private final boolean mShared;
    private final String mDirPath;
    private final String mKeychainName;

    /** Options for the default folder. */
    public KeychainOptions(boolean pShared) {
        this(pShared, null, null);
    }

    /**
     * @param pShared whether the entries are shared by all users
     * @param pDirPath the folder of the keychain files; null for the default one
     * @param pKeychainName the keychain's file name; null for "keychain"
     */
    public KeychainOptions(boolean pShared, String pDirPath, String pKeychainName) {
        mShared = pShared;
        mDirPath = pDirPath;
        mKeychainName = pKeychainName;
    }

    public boolean isShared() {
        return mShared;
    }

    /** @return the folder of the keychain files, or null for the default one. */
    public String getDirPath() {
        return mDirPath;
    }

    /** @return the keychain's file name, or null for the default one. */
    public String getKeychainName() {
        return mKeychainName;
    }
}
