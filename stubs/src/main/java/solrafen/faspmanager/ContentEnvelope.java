/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in's format of files encrypted at rest (suffix {@value #SUFFIX}); all numbers big-endian:
 * <pre>
 * H    = "SOLRENV1" (8 ASCII bytes) | iterations (4 bytes) | salt (16) | iv (16)
 * keys = PBKDF2WithHmacSHA256(passphrase as UTF-8 chars, salt, iterations, 512 bits):
 *        the first 32 bytes are the AES-256 key, the last 32 the HMAC-SHA256 key
 * file = H | HMAC(H) (32, tells a wrong passphrase) | AES/CTR(iv) of the content | HMAC(all before) (32)
 * </pre>
 */
public final class ContentEnvelope {

    static final String SUFFIX = ".solrafen-env";

    private static final byte[] MAGIC = "SOLRENV1".getBytes(StandardCharsets.US_ASCII);
    private static final int ITERATIONS = 100000;
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    /** The passphrase does not open the file. */
    public static final class WrongPassphraseException extends IOException {
        private static final long serialVersionUID = 1L;

        WrongPassphraseException(String pMessage) {
            super(pMessage);
        }
    }

    private ContentEnvelope() {
    }

    /** Writes the header at once; the trailer is written when the stream is closed. */
    public static OutputStream encrypt(OutputStream pOut, String pPassphrase) throws IOException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[] header = header(ITERATIONS, salt, iv);
        final Cipher cipher;
        final Mac mac;
        try {
            byte[] keys = keys(pPassphrase, salt, ITERATIONS);
            cipher = cipher(Cipher.ENCRYPT_MODE, keys, iv);
            mac = mac(keys);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encrypt: " + e.getMessage(), e);
        }
        byte[] check = mac.doFinal(header);
        mac.update(header);
        mac.update(check);
        pOut.write(header);
        pOut.write(check);
        return new FilterOutputStream(pOut) {
            private boolean mClosed;

            @Override
            public void write(int pByte) throws IOException {
                write(new byte[] {(byte) pByte}, 0, 1);
            }

            @Override
            public void write(byte[] pBytes, int pOffset, int pLength) throws IOException {
                byte[] enc = cipher.update(pBytes, pOffset, pLength);
                if (enc != null) {
                    mac.update(enc);
                    out.write(enc);
                }
            }

            @Override
            public void close() throws IOException {
                if (!mClosed) {
                    mClosed = true;
                    out.write(mac.doFinal());
                }
                super.close();
            }
        };
    }

    /**
     * Reads the header at once (a wrong passphrase throws {@link WrongPassphraseException}); the
     * content is checked when the end is read (a changed file throws an IOException).
     */
    public static InputStream decrypt(InputStream pIn, String pPassphrase) throws IOException {
        DataInputStream in = new DataInputStream(pIn);
        byte[] header = new byte[MAGIC.length + 4 + SALT_LENGTH + IV_LENGTH];
        byte[] check = new byte[MAC_LENGTH];
        try {
            in.readFully(header);
            in.readFully(check);
        } catch (EOFException e) {
            throw new IOException("Not an encrypted file (too short)");
        }
        if (!Arrays.equals(Arrays.copyOf(header, MAGIC.length), MAGIC)) {
            throw new IOException("Not an encrypted file");
        }
        ByteBuffer b = ByteBuffer.wrap(header, MAGIC.length, header.length - MAGIC.length);
        int iterations = b.getInt();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        b.get(salt);
        b.get(iv);
        final Cipher cipher;
        final Mac mac;
        try {
            byte[] keys = keys(pPassphrase, salt, iterations);
            cipher = cipher(Cipher.DECRYPT_MODE, keys, iv);
            mac = mac(keys);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt: " + e.getMessage(), e);
        }
        if (!MessageDigest.isEqual(mac.doFinal(header), check)) {
            throw new WrongPassphraseException("Wrong passphrase");
        }
        mac.update(header);
        mac.update(check);
        return new DecryptingStream(in, cipher, mac);
    }

    private static byte[] header(int pIterations, byte[] pSalt, byte[] pIv) {
        return ByteBuffer.allocate(MAGIC.length + 4 + SALT_LENGTH + IV_LENGTH).put(MAGIC).putInt(pIterations).put(pSalt)
                .put(pIv).array();
    }

    private static byte[] keys(String pPassphrase, byte[] pSalt, int pIterations) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pPassphrase == null ? new char[0] : pPassphrase.toCharArray(), pSalt, pIterations, 512);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private static Cipher cipher(int pMode, byte[] pKeys, byte[] pIv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(pMode, new SecretKeySpec(pKeys, 0, 32, "AES"), new IvParameterSpec(pIv));
        return cipher;
    }

    private static Mac mac(byte[] pKeys) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(pKeys, 32, 32, "HmacSHA256"));
        return mac;
    }

    /** Holds back the last 32 bytes read, which are the trailer once the end is reached. */
    private static final class DecryptingStream extends InputStream {

        private final InputStream mIn;
        private final Cipher mCipher;
        private final Mac mMac;
        private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
        private byte[] mOut = new byte[0];
        private int mOutPos;
        private boolean mEnd;

        DecryptingStream(InputStream pIn, Cipher pCipher, Mac pMac) {
            mIn = pIn;
            mCipher = pCipher;
            mMac = pMac;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] pBytes, int pOffset, int pLength) throws IOException {
            while (mOutPos >= mOut.length) {
                if (mEnd) {
                    return -1;
                }
                byte[] chunk = new byte[65536];
                int n = mIn.read(chunk);
                if (n < 0) {
                    mEnd = true;
                    byte[] trailer = mPending.toByteArray();
                    if (trailer.length != MAC_LENGTH || !MessageDigest.isEqual(trailer, mMac.doFinal())) {
                        throw new IOException("The encrypted file is damaged");
                    }
                    return -1;
                }
                mPending.write(chunk, 0, n);
                byte[] pending = mPending.toByteArray();
                int release = pending.length - MAC_LENGTH;
                if (release > 0) {
                    mMac.update(pending, 0, release);
                    byte[] plain = mCipher.update(pending, 0, release);
                    mOut = plain == null ? new byte[0] : plain;
                    mOutPos = 0;
                    mPending.reset();
                    mPending.write(pending, release, MAC_LENGTH);
                }
            }
            int n = Math.min(pLength, mOut.length - mOutPos);
            System.arraycopy(mOut, mOutPos, pBytes, pOffset, n);
            mOutPos += n;
            return n;
        }

        @Override
        public void close() throws IOException {
            mIn.close();
        }
    }
}
