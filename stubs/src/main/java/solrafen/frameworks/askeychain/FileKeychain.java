/*
 * Stand-in for the maker's keychain framework (solrafen.frameworks.askeychain), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.askeychain;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solrafen.frameworks.util.MiscUtils;

/**
 * The keychain of this machine, kept in files of a settings folder: the folder the options name,
 * or else the user's settings folder (system property {@code solrafen.user.dir}, or
 * {@code ~/.solrafen}). There, {@code <name>.key} holds a random AES key made on first use, which
 * only its owner may read (all users may read the key of a shared keychain), and
 * {@code <name>.properties} the stored entries, encrypted with it. Encrypted values are Base64 of
 * a random nonce followed by the AES-GCM cipher text.
 */
class FileKeychain extends Keychain {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileKeychain.class);

    private static final String DEFAULT_NAME = "keychain";
    private static final int NONCE_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static File dir(KeychainOptions pOptions) {
        if (pOptions != null && pOptions.getDirPath() != null) {
            return new File(pOptions.getDirPath());
        }
        String userDir = System.getProperty("solrafen.user.dir");
        return (userDir != null) ? new File(userDir) : new File(System.getProperty("user.home"), ".solrafen");
    }

    private static String name(KeychainOptions pOptions) {
        return (pOptions != null && pOptions.getKeychainName() != null) ? pOptions.getKeychainName() : DEFAULT_NAME;
    }

    private static File entriesFile(KeychainOptions pOptions) {
        return new File(dir(pOptions), name(pOptions) + ".properties");
    }

    private static boolean isShared(KeychainOptions pOptions) {
        return pOptions != null && pOptions.isShared();
    }

    private static void restrict(File pFile, boolean pShared) throws IOException {
        if (MiscUtils.isPosix()) {
            Files.setPosixFilePermissions(pFile.toPath(), PosixFilePermissions.fromString(pShared ? "rw-r--r--" : "rw-------"));
        }
    }

    /** @return the keychain's AES key, made and saved if there is none yet. */
    private static SecretKeySpec key(KeychainOptions pOptions) throws KeychainException {
        File f = new File(dir(pOptions), name(pOptions) + ".key");
        try {
            if (!f.exists()) {
                byte[] k = new byte[32];
                RANDOM.nextBytes(k);
                Files.createDirectories(f.getAbsoluteFile().getParentFile().toPath());
                File temp = new File(f.getPath() + ".new");
                Files.write(temp.toPath(), Base64.getEncoder().encode(k));
                restrict(temp, isShared(pOptions));
                if (!temp.renameTo(f)) {
                    Files.deleteIfExists(temp.toPath());
                }
                LOGGER.info("Created keychain key " + f);
            }
            byte[] k = Base64.getDecoder().decode(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim());
            return new SecretKeySpec(k, "AES");
        } catch (IOException | IllegalArgumentException e) {
            throw new KeychainException("Cannot read or create the keychain key " + f + ": " + e.getLocalizedMessage(), e);
        }
    }

    private static Properties readEntries(KeychainOptions pOptions) throws IOException {
        Properties p = new Properties();
        File f = entriesFile(pOptions);
        if (f.exists()) {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                p.load(in);
            }
        }
        return p;
    }

    private static void writeEntries(Properties pEntries, KeychainOptions pOptions) throws IOException {
        File f = entriesFile(pOptions);
        Files.createDirectories(f.getAbsoluteFile().getParentFile().toPath());
        try (OutputStream out = Files.newOutputStream(f.toPath())) {
            pEntries.store(out, null);
        }
        restrict(f, isShared(pOptions));
    }

    @Override
    public synchronized boolean isKeyAvailable(String pId, KeychainOptions pOptions) {
        try {
            return pId != null && readEntries(pOptions).containsKey(pId);
        } catch (IOException e) {
            LOGGER.error("Cannot read the keychain: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public synchronized String retrieve(String pId, KeychainOptions pOptions) throws KeychainException {
        String value;
        try {
            value = readEntries(pOptions).getProperty(pId);
        } catch (IOException e) {
            throw new KeychainException("Cannot read the keychain: " + e.getLocalizedMessage(), e);
        }
        return (value == null) ? null : decrypt(value, pOptions);
    }

    @Override
    public synchronized void store(String pValue, String pId, KeychainOptions pOptions) throws KeychainException {
        try {
            Properties entries = readEntries(pOptions);
            entries.setProperty(pId, encrypt(pValue, pOptions));
            writeEntries(entries, pOptions);
        } catch (IOException e) {
            throw new KeychainException("Cannot write the keychain: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public synchronized void remove(String pId, KeychainOptions pOptions) {
        try {
            Properties entries = readEntries(pOptions);
            if (entries.remove(pId) != null) {
                writeEntries(entries, pOptions);
            }
        } catch (IOException e) {
            LOGGER.error("Cannot remove " + pId + " from the keychain: " + e.getLocalizedMessage());
        }
    }

    @Override
    public String encrypt(String pValue, KeychainOptions pOptions) throws KeychainException {
        if (pValue == null) {
            throw new KeychainException("Nothing to encrypt", null);
        }
        try {
            byte[] nonce = new byte[NONCE_BYTES];
            RANDOM.nextBytes(nonce);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(pOptions), new GCMParameterSpec(128, nonce));
            byte[] ct = c.doFinal(pValue.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[nonce.length + ct.length];
            System.arraycopy(nonce, 0, all, 0, nonce.length);
            System.arraycopy(ct, 0, all, nonce.length, ct.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new KeychainException("Cannot encrypt: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public String decrypt(String pValue, KeychainOptions pOptions) throws KeychainException {
        if (pValue == null || pValue.isEmpty()) {
            throw new KeychainException("Nothing to decrypt", null);
        }
        try {
            byte[] all = Base64.getDecoder().decode(pValue);
            if (all.length <= NONCE_BYTES) {
                throw new KeychainException("Not a value of this keychain", null);
            }
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(pOptions), new GCMParameterSpec(128, all, 0, NONCE_BYTES));
            return new String(c.doFinal(all, NONCE_BYTES, all.length - NONCE_BYTES), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new KeychainException("Cannot decrypt: " + e.getLocalizedMessage(), e);
        }
    }
}
