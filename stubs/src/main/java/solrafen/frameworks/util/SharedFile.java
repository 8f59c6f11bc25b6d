/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

/**
 * A text file that other processes read and write too (e.g. a service's configuration): reads take
 * a shared lock and writes an exclusive one.
 */
public class SharedFile extends File {

    private static final long serialVersionUID = 1L;

    private String mContents = "";

    public SharedFile(String pPath) {
        super(pPath);
    }

    /** Reads the whole file (UTF-8) under a shared lock; {@link #getContents()} then returns it. */
    public synchronized void readContents() throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(this, "r");
                FileChannel ch = raf.getChannel();
                FileLock lock = ch.lock(0L, Long.MAX_VALUE, true)) {
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            mContents = new String(data, StandardCharsets.UTF_8);
        }
    }

    /** @return the text last read or written; "" before that. */
    public synchronized String getContents() {
        return mContents;
    }

    /**
     * Replaces the file's text (UTF-8) under an exclusive lock.
     *
     * @return warnings, e.g. when the file's permissions could not be kept
     */
    public synchronized AsResult writeToFile(String pContents) throws IOException {
        byte[] data = pContents.getBytes(StandardCharsets.UTF_8);
        AsResult result = new AsResult();
        try (RandomAccessFile raf = new RandomAccessFile(this, "rw");
                FileChannel ch = raf.getChannel();
                FileLock lock = ch.lock()) {
            raf.setLength(0L);
            raf.write(data);
        }
        mContents = pContents;
        return result;
    }
}
