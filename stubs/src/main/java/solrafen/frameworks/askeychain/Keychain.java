/*
 * Stand-in for the maker's keychain framework (solrafen.frameworks.askeychain), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.askeychain;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Keeps secrets for the program: stores them under an identifier, and encrypts and decrypts
 * values that the program keeps itself. {@link #getInstance()} gives the file keychain that stands
 * in for the system's keychain (see {@link FileKeychain}).
 */
public abstract class Keychain {

    private static final Pattern UUID4 =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}");

    private static Keychain sInstance;

    /** @return the keychain of this machine. */
    public static synchronized Keychain getInstance() {
        if (sInstance == null) {
            sInstance = new FileKeychain();
        }
        return sInstance;
    }

    /** @return whether pId is a random (version 4) UUID, the form of entry identifiers. */
    public static boolean isValidUUID4(String pId) {
        return pId != null && UUID4.matcher(pId).matches();
    }

    /** @return a new random UUID for an entry identifier. */
    public static String getUUID4() {
        return UUID.randomUUID().toString();
    }

    /** @return whether an entry is stored under pId. */
    public abstract boolean isKeyAvailable(String pId, KeychainOptions pOptions);

    /** @return the secret stored under pId, or null. */
    public abstract String retrieve(String pId, KeychainOptions pOptions) throws KeychainException;

    /** Stores pValue under pId, replacing what was there. */
    public abstract void store(String pValue, String pId, KeychainOptions pOptions) throws KeychainException;

    /** Removes the entry pId; a keychain that stores nothing has nothing to remove. */
    public void remove(String pId, KeychainOptions pOptions) {
    }

    /** @return pValue encrypted, as text that {@link #decrypt} turns back into it. */
    public abstract String encrypt(String pValue, KeychainOptions pOptions) throws KeychainException;

    /** @return the value that {@link #encrypt} turned into pValue. */
    public abstract String decrypt(String pValue, KeychainOptions pOptions) throws KeychainException;
}
