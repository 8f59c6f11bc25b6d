/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Path and file helpers. "Unix paths" use '/' whatever the system; Windows paths in that form keep
 * their drive letter ("C:/dir").
 */
public final class FileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    /** Suffix of the file a save writes before it replaces the real file. */
    static final String TEMP_SAVE_SUFFIX = ".tmp";

    /** Suffix of the copy {@link #createBackup(File)} makes. */
    static final String BACKUP_SUFFIX = ".backup";

    /** A file operation that failed, with the files it was working on. */
    public static class FileException extends Exception {

        private static final long serialVersionUID = 1L;

        private final File mSource;
        private final File mDestination;

        public FileException(String pMessage, File pSource, File pDestination) {
            super(pMessage);
            mSource = pSource;
            mDestination = pDestination;
        }

        public FileException(String pMessage, File pSource, File pDestination, Throwable pCause) {
            this(pMessage, pSource, pDestination);
            initCause(pCause);
        }

        public File getSource() {
            return mSource;
        }

        public File getDestination() {
            return mDestination;
        }
    }

    private FileUtils() {
    }

    // ---- paths ------------------------------------------------------------------------------

    /** @return pPath with '\' turned into '/'; null for null. */
    public static String toUnixPath(String pPath) {
        return (pPath == null) ? null : pPath.replace('\\', '/');
    }

    /**
     * @return pPath as a user of pOs writes it: on Windows with '\' and without the '/' that a unix
     *         form may put before a drive letter ("/C:/dir" gives "C:\dir"); unchanged otherwise.
     */
    public static String toDisplayPath(String pPath, MiscUtils.Os pOs) {
        if (pPath == null || pOs != MiscUtils.Os.WINDOWS) {
            return pPath;
        }
        String p = pPath;
        if (p.length() >= 3 && p.charAt(0) == '/' && Character.isLetter(p.charAt(1)) && p.charAt(2) == ':') {
            p = p.substring(1);
        }
        return p.replace('/', '\\');
    }

    /** Joins the parts with single '/' characters; null or empty parts are skipped. */
    public static String unixPathFromParts(String... pParts) {
        StringBuilder sb = new StringBuilder();
        for (String part : pParts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            String p = toUnixPath(part);
            if (sb.length() == 0) {
                sb.append(p);
                continue;
            }
            boolean endSlash = sb.charAt(sb.length() - 1) == '/';
            boolean startSlash = p.startsWith("/");
            if (endSlash && startSlash) {
                sb.append(p, 1, p.length());
            } else if (!endSlash && !startSlash) {
                sb.append('/').append(p);
            } else {
                sb.append(p);
            }
        }
        return sb.toString();
    }

    /** Joins the parts with the system's name separator, without doubling it. */
    public static String concat(String pFirst, String... pMore) {
        StringBuilder sb = new StringBuilder(pFirst == null ? "" : pFirst);
        for (String part : pMore) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            boolean endSep = sb.length() > 0 && isSeparator(sb.charAt(sb.length() - 1));
            boolean startSep = isSeparator(part.charAt(0));
            if (endSep && startSep) {
                sb.append(part, 1, part.length());
            } else if (!endSep && !startSep && sb.length() > 0) {
                sb.append(File.separatorChar).append(part);
            } else {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private static boolean isSeparator(char pChar) {
        return pChar == '/' || pChar == '\\';
    }

    /** Drops trailing '/' (and '\') characters, but keeps a lone root "/". */
    public static String stripTrailingSlashes(String pPath) {
        if (pPath == null) {
            return null;
        }
        int end = pPath.length();
        while (end > 1 && isSeparator(pPath.charAt(end - 1))) {
            end--;
        }
        return pPath.substring(0, end);
    }

    /** @return the last name of a unix path ("/a/b" gives "b", "/" gives ""). */
    public static String fileNameFromUnixPath(String pPath) {
        String p = stripTrailingSlashes(toUnixPath(pPath));
        if (p == null) {
            return null;
        }
        int i = p.lastIndexOf('/');
        return (i < 0) ? p : p.substring(i + 1);
    }

    /**
     * @return the parent of a unix path ("/a/b" gives "/a", "/a" gives "/"), or null for the root
     *         "/" and for a single name.
     */
    public static String parentFromUnixPath(String pPath) {
        String p = stripTrailingSlashes(toUnixPath(pPath));
        if (p == null || p.equals("/")) {
            return null;
        }
        int i = p.lastIndexOf('/');
        if (i < 0) {
            return null;
        }
        return (i == 0) ? "/" : p.substring(0, i);
    }

    /**
     * @return the parent of a path written with either separator, in the same form, or null when
     *         there is none (a root or a single name).
     */
    public static String getParentPath(String pPath) {
        if (pPath == null) {
            return null;
        }
        String p = stripTrailingSlashes(pPath);
        if (p.length() == 1 && isSeparator(p.charAt(0))) {
            return null;
        }
        int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        if (i < 0) {
            return null;
        }
        if (i == 0) {
            return p.substring(0, 1);
        }
        // keep the separator of a drive root: "C:\dir" gives "C:\"
        if (i == 2 && p.charAt(1) == ':') {
            return p.substring(0, 3);
        }
        return p.substring(0, i);
    }

    /** @return true for the root of a UNC share ("//server/share" or "\\server\share"), or of a server. */
    public static boolean isUncRoot(String pPath) {
        if (pPath == null) {
            return false;
        }
        String p = stripTrailingSlashes(toUnixPath(pPath));
        return p.matches("//[^/]+(/[^/]+)?");
    }

    /** @return true if pChild lies somewhere under pParent (not for the same file). */
    public static boolean isParent(File pParent, File pChild) {
        String parent = stripTrailingSlashes(toUnixPath(pParent.getAbsolutePath()));
        String child = stripTrailingSlashes(toUnixPath(pChild.getAbsolutePath()));
        String prefix = parent.endsWith("/") ? parent : parent + "/";
        return child.length() > prefix.length() && child.startsWith(prefix);
    }

    /**
     * @return a name for a copy of pName that is not among pSiblings, trying each of pFormats
     *         (MessageFormat patterns where {0} is the name without extension, {1} the extension
     *         with its dot and {2} a number from 2 up) in turn; the last one is used with growing
     *         numbers.
     */
    public static String generateCopyName(String pName, String[] pFormats, Collection<String> pSiblings) {
        int dot = pName.lastIndexOf('.');
        String base = (dot > 0) ? pName.substring(0, dot) : pName;
        String ext = (dot > 0) ? pName.substring(dot) : "";
        for (int i = 0; i < pFormats.length - 1; i++) {
            String candidate = MessageFormat.format(pFormats[i], base, ext, "");
            if (pSiblings == null || !pSiblings.contains(candidate)) {
                return candidate;
            }
        }
        String last = pFormats[pFormats.length - 1];
        for (int n = 2;; n++) {
            String candidate = MessageFormat.format(last, base, ext, Integer.toString(n));
            if (pSiblings == null || !pSiblings.contains(candidate)) {
                return candidate;
            }
        }
    }

    // ---- files ------------------------------------------------------------------------------

    /**
     * @return true if pPath may be written: an existing file or folder that is writable, or a
     *         missing one whose nearest existing parent folder is writable.
     */
    public static boolean canWrite(String pPath) {
        if (pPath == null) {
            return false;
        }
        File f = new File(pPath).getAbsoluteFile();
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        return f != null && Files.isWritable(f.toPath());
    }

    /**
     * Sets the permissions of pFile from an octal mode such as "664"; does nothing on systems
     * without POSIX permissions.
     *
     * @throws FileException if the mode cannot be read or set
     * @throws ProcessException never here (kept for callers that change modes with a program)
     */
    public static void chmod(File pFile, String pMode) throws FileException, ProcessException {
        if (!MiscUtils.isPosix()) {
            return;
        }
        try {
            Files.setPosixFilePermissions(pFile.toPath(), permissionsFromMode(pMode));
        } catch (IOException | UnsupportedOperationException | IllegalArgumentException e) {
            throw new FileException("Cannot set mode " + pMode + " on " + pFile + ": " + e.getLocalizedMessage(),
                    pFile, pFile, e);
        }
    }

    static Set<PosixFilePermission> permissionsFromMode(String pMode) {
        int mode = Integer.parseInt(pMode.trim(), 8);
        if (mode < 0 || mode > 0777) {
            throw new IllegalArgumentException("Bad mode " + pMode);
        }
        StringBuilder sb = new StringBuilder();
        String rwx = "rwx";
        for (int bit = 8; bit >= 0; bit--) {
            sb.append((mode & (1 << bit)) != 0 ? rwx.charAt((8 - bit) % 3) : '-');
        }
        return PosixFilePermissions.fromString(sb.toString());
    }

    /**
     * Makes sure pFile exists (creating its folders and an empty file) and sets its mode.
     */
    public static void createFile(File pFile, String pMode) throws IOException, FileException, ProcessException {
        if (!pFile.exists()) {
            File parent = pFile.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create folder " + parent);
            }
            if (!pFile.createNewFile() && !pFile.exists()) {
                throw new IOException("Cannot create file " + pFile);
            }
        }
        if (pMode != null) {
            chmod(pFile, pMode);
        }
    }

    /** Copies pFile next to itself under the name + ".backup", replacing an older backup. */
    public static File createBackup(File pFile) throws IOException {
        File backup = new File(pFile.getPath() + BACKUP_SUFFIX);
        Files.copy(pFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        return backup;
    }

    /** Writes pContents to pFile in the encoding pEncoding, replacing what it held. */
    public static void writeToFile(File pFile, String pContents, String pEncoding) throws IOException {
        Files.write(pFile.toPath(), pContents.getBytes(Charset.forName(pEncoding)));
    }

    /** @return the file a save of pFile writes first. */
    static File getTempSaveFile(File pFile) {
        return new File(pFile.getPath() + TEMP_SAVE_SUFFIX);
    }

    /**
     * Recovers from a save that stopped between writing its temporary file and replacing pFile:
     * if pFile is missing and the temporary file exists, renames the latter to pFile.
     *
     * @return pFile if it was recovered, null if there was nothing to recover
     * @throws IOException if the temporary file can't be renamed
     */
    public static File findTempSaveFileAndRename(File pFile) throws IOException {
        File temp = getTempSaveFile(pFile);
        if (pFile.exists() || !temp.isFile()) {
            return null;
        }
        if (!temp.renameTo(pFile)) {
            throw new IOException("Cannot rename " + temp + " to " + pFile);
        }
        LOGGER.warn("Recovered " + pFile + " from an interrupted save");
        return pFile;
    }

    /**
     * Writes pData to pFile safely: into the temporary save file first, which then replaces pFile.
     * The permissions pFile had are kept; failing to keep them is a warning in the result. In a
     * folder where no new file may be made, a writable pFile is overwritten in place.
     */
    public static AsResult writeSafely(File pFile, byte[] pData) throws IOException {
        AsResult result = new AsResult();
        Path target = pFile.toPath();
        Set<PosixFilePermission> perms = null;
        if (MiscUtils.isPosix() && Files.exists(target)) {
            try {
                perms = Files.getPosixFilePermissions(target);
            } catch (IOException | UnsupportedOperationException e) {
                perms = null;
            }
        }
        File parent = pFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        Path temp = getTempSaveFile(pFile).toPath();
        try {
            Files.write(temp, pData);
        } catch (IOException e) {
            // a folder that only its files may be written in (e.g. a shared settings folder)
            if (!Files.isWritable(target)) {
                throw e;
            }
            Files.deleteIfExists(temp);
            Files.write(target, pData);
            return result;
        }
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
        if (perms != null) {
            try {
                Files.setPosixFilePermissions(target, perms);
            } catch (IOException e) {
                result.addMessage("Could not keep the permissions of " + pFile + ": " + e.getLocalizedMessage());
            }
        }
        return result;
    }
}
