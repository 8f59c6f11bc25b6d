package resources;

import solrafen.frameworks.askeychain.Keychain;
import solrafen.frameworks.askeychain.KeychainException;
import solrafen.frameworks.askeychain.KeychainOptions;
import solrafen.frameworks.util.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class defines a resource that can be protected with a password.
 * The plain text password is kept in memory and accessed through getKey() and setKey();
 * it can be stored on, retrieved from, encrypted or decrypted by the environment's keychain.
 */
public abstract class ProtectedResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtectedResource.class);

    /**
     * The Resource Description. It identifies a resource and has nothing to do with security.
     */
    protected final String mDescription;

    /**
     * The keyId used by the last successful retrieval from the Keychain.
     */
    protected String mRetrievedKeyId;

    /**
     * The key last retrieved from or decrypted by the Keychain, or null if it has been reset.
     */
    protected String mRetrievedKey;

    /**
     * The unencrypted copy of the key.
     */
    protected String mKey = new String();

    /**
     * Keychain options for globally shared entries.
     */
    protected final KeychainOptions mAdminOpts;

    /**
     * Keychain options for entries stored in the user's settings directory.
     */
    protected final KeychainOptions mUserOpts;

    /**
     * Set all instance variables.
     * @param pDescription Resource Description.
     */
    public ProtectedResource(String pDescription) {
        // In test mode both option sets are built with only the shared flag. Otherwise shared
        // entries use the settings directory and user entries use the user settings directory.
        mDescription = pDescription;
        if (Environment.isTestMode()) {
            mAdminOpts = new KeychainOptions(true);
            mUserOpts = new KeychainOptions(false);
        } else {
            mAdminOpts = new KeychainOptions(true, Environment.getSettingsDirPath(), null);
            mUserOpts = new KeychainOptions(false, Environment.getUserSettingsDirPath(), null);
        }
    }

    /**
     * convenience method  to access keychain object.
     * @return keychain object of current environment.
     */
    private Keychain getKeychain() {
        return Environment.getKeychain();
    }

    /**
     * deletePassword removes the password from the keychain.
     * This does nothing if the keyId is not set or the key is not available on the keychain.
     * @param pIsShared true if the password is stored globally, false for user only access.
     */
    private void deletePassword(boolean pIsShared) {
        // Every keychain call in this class picks the option set the same way: shared means
        // mAdminOpts, otherwise mUserOpts.
        final KeychainOptions opts = pIsShared ? mAdminOpts : mUserOpts;
        // If we were given no KeyId, do nothing.
        if (getKeyId() == null || getKeyId().isEmpty()) {
            return;
        }
        // Removing only after an availability check makes deleting a missing entry a silent no-op.
        if (getKeychain().isKeyAvailable(getKeyId(), opts)) {
            getKeychain().remove(getKeyId(), opts);
        }
    }

    /**
     * Get the ProtectedResource Description.
     * @return the ProtectedResource Description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Get the unencrypted Key.
     * @return the unencrypted Key.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Get the encrypted Key.
     * @return The encrypted Key.
     */
    public abstract String getEncryptedKey();

    /**
     * Sets the encrypted Key.
     * @param pEncryptedKey The encrypted Key.
     */
    public abstract void setEncryptedKey(final String pEncryptedKey);

    /**
     * Get the keyId under which the key is stored on the keychain.
     * @return The KeyId of the Key; this value may be null or not in the UUID4 format.
     */
    public abstract String getKeyId();

    /**
     * Retrieve the key from the keychain and store it in this.mKey for access with getKey().
     * If the keyId is empty, the keychain returns no key or the retrieval fails, the key is
     * set to an empty String; failures are logged.
     * @param pIsShared True if the password should be retrieved from the global
     * keychain, and false from the user one.
     */
    public void retrievePassword(boolean pIsShared) {
        final KeychainOptions opts = pIsShared ? mAdminOpts : mUserOpts;
        // If we were given no KeyId, do nothing.
        if (getKeyId() == null || getKeyId().isEmpty()) {
            // Only mKey is cleared here. mRetrievedKey and mRetrievedKeyId keep their previous
            // values.
            setKey(new String(), false);
            return;
        }
        try {
            // Retrieve the key from the keychain
            String pass = getKeychain().retrieve(getKeyId(), opts);
            if (pass == null || pass.isEmpty()) {
                setKey(new String(), false);
                return;
            }
            // The retrieved pair is recorded only for a non-empty result. keyChanged() later
            // compares against it to skip rewriting an unchanged entry.
            mRetrievedKeyId = getKeyId();
            mRetrievedKey = pass;
            // The false flag keeps mRetrievedKey, so right after a retrieval both keyChanged() and
            // keyHasChanged() are false if the keyId is unchanged.
            setKey(pass, false);
        } catch (KeychainException kex) {
            LOGGER.error("The password for [" + getDescription()
                    + "] couldn't be retrieved from the keychain: "
                    + kex.getLocalizedMessage());
            // A failed retrieval leaves an empty key and does not propagate the exception.
            setKey(new String(), false);
        }
    }

    /**
     * Set the unencrypted Key or password, and can reset the retrieved key.
     * @param pKey the unencrypted Key or password.
     * @param pResetRetrieved true if the retrieved key must be reset to null.
     * @see setKey(String)
     */
    private void setKey(String pKey, boolean pResetRetrieved) {
        // Passing true forces the next store or encrypt to write, even if the user re-enters the
        // same value as the one retrieved.
        mKey = pKey;
        if (pResetRetrieved) {
            mRetrievedKey = null;
        }
    }

    /**
     * Used to set the key upon user input. Use setKeyId(String) to set the keyId
     * @param pKey the unencrypted Key or password.
     */
    public void setKey(String pKey) {
        setKey(pKey, true);
    }

    /**
     * Set the keyId.
     * @param pKeyId the keyId, possibly null.
     */
    public abstract void setKeyId(String pKeyId);

    /**
     * Indicates whether the key or the keyId differ from the ones last retrieved.
     * @return True if the key or key id has changed or needs to be created on the keychain.
     */
    private boolean keyChanged() {
        // This is true unless both retrieved values are non-null and both match. For example,
        // after retrieving "abc" under id X, with key "abc" and id X it is false; changing either
        // value makes it true.
        return (mRetrievedKey != null
                && mRetrievedKeyId != null
                && mRetrievedKey.equals(getKey())
                && mRetrievedKeyId.equals(getKeyId()))
                ? false : true;
    }

    /**
     * Indicates whether the key differs from the one last retrieved, without checking the keyId.
     * @return True if the key has changed or needs to be encrypted.
     */
    private boolean keyHasChanged() {
        // Unlike keyChanged(), a new keyId alone does not count as a change here.
        return (mRetrievedKey != null && mRetrievedKey.equals(getKey()))
                ? false : true;
    }

    /**
     * Logs, at debug level only, an attempt to write a global password without permission.
     * @param pMessage the message to be logged.
     */
    private void logNotWritable(String pMessage) {
        // Returning early avoids building the message and the Exception when debug logging is off.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        final String err =
                pMessage + ": tried to store a global password without write permissions";
        // The Exception is never thrown. It only carries the caller's stack trace into the log.
        LOGGER.debug(err, new Exception("Stack Trace for [" + err + "]"));
    }

    /* Store the key in the keychain, generating a keyId if needed.
     * This does nothing in "admin" mode if the settings directory is not writable, and
     * deletes the stored password if the key is empty.
     * @param pIsShared True if the password should be stored globally, and false for the user.
     */
    void storePassword(boolean pIsShared) {
        // This check comes first, so a non-writable shared store does nothing, not even the delete
        // of an empty key.
        if (pIsShared && !Environment.isUiConfWritable()) {
            logNotWritable("store");
            return;
        }
        final KeychainOptions opts = pIsShared ? mAdminOpts : mUserOpts;

        final boolean isValidUUID4 = Keychain.isValidUUID4(getKeyId());
        // With no key, remove any stored password.
        if (getKey() == null || getKey().isEmpty()) {
            // deletePassword() returns without a keychain call when the keyId is null or empty.
            deletePassword(pIsShared);
            return;
        }
        if (!isValidUUID4) {
            // If we don't have a valid keyId, generate a new one.
            setKeyId(Keychain.getUUID4());
        }
        if (!keyChanged()) {
            return;
        }
        try {
            // Failures are only logged; the caller is not told.
            getKeychain().store(getKey(), getKeyId(), opts);
        } catch (KeychainException kex) {
            LOGGER.error("The password for [" + getDescription()
                    + "] couldn't be stored on the keychain: "
                    + kex.getLocalizedMessage());
        }
    }

    /**
     * Moves a password stored on the keychain under the keyId into the encrypted key,
     * then removes the keychain entry and clears the keyId.
     * @param pIsShared True if the password is in the global keychain.
     */
    public void migrateFromDb(boolean pIsShared) {
        if (pIsShared && !Environment.isUiConfWritable()) {
            logNotWritable("migrate");
            return;
        }
        // If we have a keyId, fetch the stored key first.
        if (getKeyId() != null && !getKeyId().isEmpty()) {
            // This replaces mKey with the stored password, or with an empty string on failure.
            // With no keyId, the current mKey is encrypted as it is.
            retrievePassword(pIsShared);
            if (getKey().isEmpty()
                    && getKeychain().isKeyAvailable(getKeyId(), pIsShared ? mAdminOpts : mUserOpts)) {
                // The stored password could not be read: keep the keychain entry and the keyId.
                return;
            }
        }
        // Reset the retrieved key so that the key is always encrypted.
        mRetrievedKey = null;
        // Because mRetrievedKey is null, keyHasChanged() is true and encryption always runs for a
        // non-empty key.
        final String previousEncryptedKey = getEncryptedKey();
        setEncryptedKey(Constants.EMPTY_STR);
        encryptPassword(pIsShared);
        if (getKey() != null && !getKey().isEmpty()
                && (getEncryptedKey() == null || getEncryptedKey().isEmpty())) {
            // Encryption did not succeed: keep the keychain entry and the keyId.
            setEncryptedKey(previousEncryptedKey);
            return;
        }
        // Sync back mRetrievedKey once it has been encrypted.
        mRetrievedKey = getKey();
        // Now, the stored key isn't needed anymore, so we can remove it from the keychain.
        deletePassword(pIsShared);
        setKeyId(Constants.EMPTY_STR);
    }

    /**
     * Encrypts the key with the keychain if it changed and sets the encrypted key.
     * An empty key clears the encrypted key.
     * @param pIsShared True if the password should be encrypted and stored globally, and false
     * if only for the current user.
     */
    public void encryptPassword(boolean pIsShared) {
        if (pIsShared && !Environment.isUiConfWritable()) {
            logNotWritable("encrypt");
            return;
        }
        final KeychainOptions opts = pIsShared ? mAdminOpts : mUserOpts;
        if (getKey() == null || getKey().isEmpty()) {
            // An empty key clears the encrypted key and resets mRetrievedKey, so any later
            // non-empty key gets encrypted.
            setEncryptedKey(Constants.EMPTY_STR);
            mRetrievedKey = null;
            return;
        }
        // The encrypted key is left untouched when the key equals the last retrieved or decrypted
        // value.
        if (!keyHasChanged()) {
            return;
        }
        try {
            // On failure the previous encrypted key stays in place.
            setEncryptedKey(getKeychain().encrypt(getKey(), opts));
        } catch (KeychainException kex) {
            LOGGER.error("The password for [" + getDescription()
                    + "] couldn't be encrypted: "
                    + kex.getLocalizedMessage());
        }
    }

    /**
     * Decrypts the encrypted key with the keychain and sets the key. The retrieved key is only
     * updated if the keychain is not a Noop one and the result differs from the input string.
     * @param pIsShared True if the password should be decrypted and stored globally, and
     * false if only for the current user.
     * @throws KeychainException on error.
     */
    public void decryptPassword(boolean pIsShared) throws KeychainException {
        final KeychainOptions opts = pIsShared ? mAdminOpts : mUserOpts;
        if (getEncryptedKey() == null || getEncryptedKey().isEmpty()) {
            // An empty encrypted key yields an empty key. mRetrievedKey is kept.
            setKey(new String(), false);
            return;
        }
        try {
            final Keychain kc = getKeychain();
            final String pass = kc.decrypt(getEncryptedKey(), opts);
            if (pass == null || pass.isEmpty()) {
                setKey(new String(), false);
                return;
            }
            // If it doesn't output the input string, we assume there is a valid
            // decryption, and update our backup copy with that.
            if (!(kc instanceof Keychains.NoopKeychain)
                    && !getEncryptedKey().equals(pass)) {
                mRetrievedKey = pass;
            }
            setKey(pass, false);
        } catch (KeychainException kex) {
            LOGGER.error("The password for [" + getDescription()
                    + "] couldn't be decrypted by keychain: "
                    + kex.getLocalizedMessage());
            // mKey is unchanged when the exception is rethrown.
            throw kex;
        }
    }
}
