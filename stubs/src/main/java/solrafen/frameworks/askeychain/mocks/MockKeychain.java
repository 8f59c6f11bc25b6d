/*
 * Stand-in for the maker's keychain framework (solrafen.frameworks.askeychain), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.askeychain.mocks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import solrafen.frameworks.askeychain.Keychain;
import solrafen.frameworks.askeychain.KeychainException;
import solrafen.frameworks.askeychain.KeychainOptions;

/**
 * A keychain for test runs: entries live in memory only (shared and user entries apart), and
 * "encrypted" values are the value's Base64 text after the mark "mock:", so they read back in a
 * later run too.
 */
public class MockKeychain extends Keychain {

    private static final String MARK = "mock:";

    private static MockKeychain sInstance;

    private final Map<String, String> mEntries = new HashMap<String, String>();

    /** @return the one mock keychain of this program. */
    public static synchronized MockKeychain getInstance() {
        if (sInstance == null) {
            sInstance = new MockKeychain();
        }
        return sInstance;
    }

    private static String key(String pId, KeychainOptions pOptions) {
        return ((pOptions != null && pOptions.isShared()) ? "shared:" : "user:") + pId;
    }

    @Override
    public synchronized boolean isKeyAvailable(String pId, KeychainOptions pOptions) {
        return mEntries.containsKey(key(pId, pOptions));
    }

    @Override
    public synchronized String retrieve(String pId, KeychainOptions pOptions) {
        return mEntries.get(key(pId, pOptions));
    }

    @Override
    public synchronized void store(String pValue, String pId, KeychainOptions pOptions) {
        mEntries.put(key(pId, pOptions), pValue);
    }

    @Override
    public synchronized void remove(String pId, KeychainOptions pOptions) {
        mEntries.remove(key(pId, pOptions));
    }

    @Override
    public String encrypt(String pValue, KeychainOptions pOptions) throws KeychainException {
        if (pValue == null) {
            throw new KeychainException("Nothing to encrypt", null);
        }
        return MARK + Base64.getEncoder().encodeToString(pValue.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String decrypt(String pValue, KeychainOptions pOptions) throws KeychainException {
        if (pValue == null || !pValue.startsWith(MARK)) {
            throw new KeychainException("Not a value of the mock keychain", null);
        }
        try {
            return new String(Base64.getDecoder().decode(pValue.substring(MARK.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new KeychainException("Not a value of the mock keychain", e);
        }
    }
}
