/*
 * Builds keychains that turn secret strings into stored strings and back, choosing the kind by a
 * type given to a factory. Each kind extends one pass-through keychain that returns values
 * unchanged and counts decrypt calls. The null kind refuses to decrypt anything but null, and the
 * password kind derives an AES key from a password and stores values as
 * base64(iv):base64(ciphertext). The factory keeps the keychain it last created, so create() must
 * run before noKeychainDecryptCountWarning(). A command-line entry point encrypts or decrypts one
 * value with a given password.
 */
package resources;

import solrafen.frameworks.askeychain.Keychain;
import solrafen.frameworks.askeychain.KeychainException;
import solrafen.frameworks.askeychain.KeychainOptions;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keychain implementations and their factory.
 *
 */
public class Keychains {

    /**
     * Creates the keychain for a given type.
     */
    public static class KeychainFactory {

        /**
         * May be null; createImpl() then treats it as NULL.
         */
        private final KeychainType mType;
        private final String mPassword;

        /**
         * The keychain last created by this factory.
         */
        Keychain mKeychain;

        /**
         * A default factory yields a NullKeychain.
         */
        public KeychainFactory() {
            this(KeychainType.NULL, null);
        }

        public KeychainFactory(KeychainType pType, String pPassword) {
            mType = pType;
            mPassword = pPassword;
        }

        /**
         * A null type falls back to NULL, and every type other than NOOP or WITH_PASSWORD yields a
         * NullKeychain. WITH_PASSWORD fails here when the password is null or empty.
         */
        Keychain createImpl() throws Exception {
            KeychainType type = mType;
            if (type == null) {
                type = KeychainType.NULL;
            }

            switch (type) {
                case NOOP:
                    return new NoopKeychain();
                case WITH_PASSWORD:
                    return new WithPasswordKeychain(mPassword);
                default:
                    return new NullKeychain();
            }
        }

        /**
         * Keeps the result so noKeychainDecryptCountWarning() can inspect its decrypt count later.
         */
        public Keychain create() throws Exception {
            mKeychain = createImpl();
            return mKeychain;
        }

        /**
         * The cast holds for every keychain built here, since all extend NoopKeychain. Calling
         * this before create() leaves mKeychain null and throws NullPointerException. A NULL-type
         * factory always returns false.
         */
        public boolean noKeychainDecryptCountWarning() {
            if (mType != KeychainType.NULL) {
                return ((NoopKeychain) mKeychain).getDecryptCount() == 0;
            }
            return false;
        }

        /**
         * Shows only the type, so the password never appears in the text.
         */
        @Override
        public String toString() {
            return "KeychainFactory" + " type [" + mType + "]";
        }
    }

    /**
     * Kinds of keychain a {@link KeychainFactory} can create.
     */
    public enum KeychainType {
        /**
         * Decrypt throws an exception if the value is not null; encrypt
         * returns null.
         */
        NULL,
        /**
         * Dummy noop Keychain, without password.
         */
        NOOP,
        /**
         * Keychain encrypting with a password.
         */
        WITH_PASSWORD
    }

    /**
     * Keychain returning values unchanged.
     */
    static class NoopKeychain extends Keychain {

        /**
         * The decrypt calls count.
         */
        private int mDecrypCount;

        /**
         * Holds no stored entries, so no key is ever reported available.
         */
        @Override
        public boolean isKeyAvailable(String pId, KeychainOptions pOptions) {
            return false;
        }

        @Override
        public String retrieve(String pId, KeychainOptions pOptions) throws KeychainException {
            return null;
        }

        /**
         * Values are discarded, which matches retrieve() always returning null.
         */
        @Override
        public void store(String pValue, String pId, KeychainOptions pOptions) throws KeychainException {
            // noop
        }

        @Override
        public String encrypt(String pValue, KeychainOptions pOptions) throws KeychainException {
            return pValue;
        }

        /**
         * Counts every call, including calls on null.
         */
        @Override
        public String decrypt(String pValue, KeychainOptions pOptions) throws KeychainException {
            incDecryptCount();
            return pValue;
        }

        public int getDecryptCount() {
            return mDecrypCount;
        }

        void incDecryptCount() {
            mDecrypCount++;
        }
    }

    /**
     * Encrypt always yields null, and decrypt allows only null. Decrypt skips the counter, so the
     * count stays at zero.
     */
    static class NullKeychain extends NoopKeychain {

        @Override
        public String encrypt(String pValue, KeychainOptions pOptions) {
            return null;
        }

        /**
         * Any non-null stored value means a secret exists that this keychain cannot read, so the
         * call fails.
         */
        @Override
        public String decrypt(String pValue, KeychainOptions pOptions) throws KeychainException {
            if (pValue != null) {
                throw new KeychainException("No password was expected but at least one was found", null);
            }
            return null;
        }
    }

    /**
     * The salt is fixed, so one password always derives the same key and values encrypted in one
     * run decrypt in another.
     */
    static class WithPasswordKeychain extends NoopKeychain {

        private static byte[] SALT = new String("<salt>").getBytes(StandardCharsets.UTF_8);
        /**
         * With KEY_LENGTH 128 bits, PBKDF2 yields 16 bytes, which selects AES-128.
         */
        private static int ITERATION_COUNT = 40000;
        private static int KEY_LENGTH = 128;

        SecretKeySpec mKey;

        /**
         * Checks the password before the costly key derivation.
         */
        WithPasswordKeychain(String pPassword) throws GeneralSecurityException {
            if ((pPassword == null) || pPassword.isEmpty()) {
                throw new IllegalArgumentException("Empty or null password not allowed.");
            }
            mKey = createSecretKey(pPassword.toCharArray(), SALT, ITERATION_COUNT,
                    KEY_LENGTH);
        }

        /**
         * PBKDF2 returns raw key bytes. They are rewrapped as an AES key so Cipher accepts them
         * for AES/CBC.
         */
        private SecretKeySpec createSecretKey(char[] pPassword, byte[] pSalt, int pIterationCount, int pKeyLength)
                throws NoSuchAlgorithmException, InvalidKeySpecException {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            PBEKeySpec keySpec = new PBEKeySpec(pPassword, pSalt, pIterationCount, pKeyLength);
            SecretKey keyTmp = keyFactory.generateSecret(keySpec);
            return new SecretKeySpec(keyTmp.getEncoded(), "AES");
        }

        /**
         * The URL-safe alphabet contains no ':', so the separator in the stored form stays
         * unambiguous.
         */
        private String b64Encode(byte[] pBytes) {
            return Base64.getUrlEncoder().encodeToString(pBytes);
        }

        /**
         * Malformed input throws IllegalArgumentException, which decrypt() wraps in a
         * KeychainException.
         */
        private byte[] b64Decode(String pValue) {
            return Base64.getUrlDecoder().decode(pValue);
        }

        @Override
        public String encrypt(String pValue, KeychainOptions pOptions) throws KeychainException {
            try {
                // Init without an IV lets the provider pick a random one. It is read back from
                // getParameters() so it can be stored with the ciphertext. For example, a 5-byte
                // value pads to 16 bytes, and with the 16-byte IV the result is 24 chars, ':',
                // then 24 chars.
                Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                pbeCipher.init(Cipher.ENCRYPT_MODE, mKey);
                AlgorithmParameters parameters = pbeCipher.getParameters();
                IvParameterSpec ivParameterSpec = parameters.getParameterSpec(IvParameterSpec.class);
                // A null value throws NullPointerException here, which the catch below does not
                // wrap.
                byte[] cryptoText = pbeCipher.doFinal(pValue.getBytes(StandardCharsets.UTF_8));
                byte[] iv = ivParameterSpec.getIV();
                // Format: base64(iv) ":" base64(ciphertext)
                return b64Encode(iv) + ":" + b64Encode(cryptoText);
            } catch (GeneralSecurityException se) {
                throw new KeychainException(se.getMessage(), se);
            }
        }

        @Override
        public String decrypt(String pValue, KeychainOptions pOptions) throws KeychainException {
            try {
                if ((pValue == null) || pValue.isEmpty()) {
                    throw new KeychainException("Invalid empty or null encrypted value", null);
                }
                // Needs exactly two parts. "a:b:c" and a value with no colon are rejected, and so
                // is "abc:", because split drops the trailing empty part.
                String[] ss = pValue.split(":");
                if (ss.length != 2) {
                    throw new KeychainException("Invalid encrypted value", null);
                }
                String iv = ss[0];
                String property = ss[1];
                Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // An IV that does not decode to 16 bytes fails at init. A wrong password usually
                // fails at doFinal on bad padding.
                pbeCipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(b64Decode(iv)));
                String result = new String(pbeCipher.doFinal(b64Decode(property)), StandardCharsets.UTF_8);
                // Only a successful decryption is counted.
                incDecryptCount();
                return result;
            } catch (GeneralSecurityException se) {
                throw new KeychainException(se.getMessage(), se);
            } catch (KeychainException ke) {
                throw ke;
            } catch (Exception se) {
                throw new KeychainException(se.getMessage(), se);
            }
        }
    }

    /**
     * Exits with status 1, so main never runs past a bad argument.
     */
    private static void usage() {
        System.out.println("usage: Keychains password -e|-d value");
        System.out.println("with: ");
        System.out.println("  password: the password used to encrypt or decrypt");
        System.out.println("  -e: encrypt");
        System.out.println("  -d: decrypt");
        System.out.println("  value: the value to encrypt or decrypt");
        System.exit(1);
    }

    /**
     * Expects password, then -e or -d, then the value. Extra arguments are ignored, and a flag
     * other than -e or -d ends in usage().
     */
    public static void main(String[] args) throws Exception {
        boolean encrypt = true;
        if (args.length < 3) {
            usage();
        }
        String password = args[0];
        String param = null;
        if (args[1].equals("-d")) {
            encrypt = false;
        } else if (!args[1].equals("-e")) {
            usage();
        }
        param = args[2];

        WithPasswordKeychain wpk = new WithPasswordKeychain(password);
        System.out.println("param [" + param + "]");
        // Options are null because neither method of this keychain reads them.
        String result = encrypt ? wpk.encrypt(param, null) : wpk.decrypt(param, null);
        System.out.println("result [" + result + "]");
    }
}
