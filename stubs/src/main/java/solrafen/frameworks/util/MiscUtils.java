/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Operating-system checks and small helpers. */
public final class MiscUtils {

    /** The operating systems the program tells apart. */
    public enum Os {
        WINDOWS("Windows"), LINUX("Linux"), MAC("Mac"), UNKNOWN("Unknown");

        /** The word by which a platform description (e.g. a server's "Linux x86_64") names it. */
        public final String name;

        Os(String pName) {
            name = pName;
        }

        /** "Windows 10", "windows", "Linux", "Mac OS X", "darwin"...; UNKNOWN for anything else. */
        public static Os fromString(String pName) {
            if (pName == null) {
                return UNKNOWN;
            }
            String name = pName.trim().toLowerCase(Locale.US);
            if (name.startsWith("win")) {
                return WINDOWS;
            }
            if (name.startsWith("mac") || name.startsWith("darwin") || name.startsWith("os x")) {
                return MAC;
            }
            if (name.startsWith("linux")) {
                return LINUX;
            }
            return UNKNOWN;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MiscUtils.class);

    private static final Os OS = Os.fromString(System.getProperty("os.name"));

    private MiscUtils() {
    }

    /** The operating system this program runs on. */
    public static Os getOs() {
        return OS;
    }

    public static boolean isWindows() {
        return OS == Os.WINDOWS;
    }

    public static boolean isMac() {
        return OS == Os.MAC;
    }

    public static boolean isLinux() {
        return OS == Os.LINUX;
    }

    /** Any system with POSIX files and permissions, i.e. anything but Windows. */
    public static boolean isPosix() {
        return OS != Os.WINDOWS;
    }

    /**
     * Scrambles or unscrambles pData with a key stream drawn from pKey: the bytes are XORed with
     * SHA-256(key, block number) blocks, so applying it twice with the same key gives pData back.
     * This only keeps stored values from being read at a glance; it is not encryption.
     */
    public static byte[] scrambleUnscrambleBytes(byte[] pData, String pKey) {
        byte[] key = (pKey == null ? "" : pKey).getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[pData.length];
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] block = null;
            for (int i = 0; i < pData.length; i++) {
                int pos = i % 32;
                if (pos == 0) {
                    sha.reset();
                    sha.update(key);
                    sha.update(ByteBuffer.allocate(4).putInt(i / 32).array());
                    block = sha.digest();
                }
                out[i] = (byte) (pData[i] ^ block[pos]);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** @return pValue scrambled with pKey, as Base64 text; "" for null or "". */
    public static String scramble(String pValue, String pKey) {
        if (pValue == null || pValue.isEmpty()) {
            return "";
        }
        return Base64.getEncoder().encodeToString(
                scrambleUnscrambleBytes(pValue.getBytes(StandardCharsets.UTF_8), pKey));
    }

    /** @return the value that {@link #scramble(String, String)} turned into pScrambled; "" if unreadable. */
    public static String unscramble(String pScrambled, String pKey) {
        if (pScrambled == null || pScrambled.isEmpty()) {
            return "";
        }
        try {
            return new String(scrambleUnscrambleBytes(Base64.getMimeDecoder().decode(pScrambled), pKey),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Cannot unscramble a stored value: " + e.getLocalizedMessage());
            return "";
        }
    }
}
