/*
 * Immutable holder for a byte total and directory and file counts; the constructor stores all
 * three and the getters return them unchanged.
 */
package remote;

public class DiskUsage
{
    private final long mBytes;
    private final int mDirs;
    private final int mFiles;

    public DiskUsage(long pBytes, int pDirs, int pFiles)
    {
        mBytes = pBytes;
        mDirs = pDirs;
        mFiles = pFiles;
    }

    public long getBytes()
    {
        return mBytes;
    }

    public int getDirCount()
    {
        return mDirs;
    }

    public int getFileCount()
    {
        return mFiles;
    }
}
