/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.lang.reflect.Method;

/**
 * One file of a session. Two infos are equal when they have the same id or, lacking ids, the same
 * name.
 */
public class FileInfo extends TransferUnitInfo {

    private volatile String mId;
    private volatile String mName = "";
    private volatile long mSizeBytes;
    private volatile long mWrittenBytes;
    private volatile long mStartByte;
    private volatile String mErrDescription = "";
    private volatile int mProgressPct;

    public FileInfo() {
    }

    FileInfo(String pId, String pName, long pSizeBytes) {
        mId = pId;
        mName = pName;
        mSizeBytes = pSizeBytes;
    }

    /** Finds a public method, such as one of the setters, by name and parameter types. */
    protected Method getMethod(String pName, Class<?>... pParameterTypes) throws NoSuchMethodException {
        return getClass().getMethod(pName, pParameterTypes);
    }

    public String getID() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public long getSizeBytes() {
        return mSizeBytes;
    }

    public void setSizeBytes(long pSizeBytes) {
        mSizeBytes = pSizeBytes;
    }

    /** Bytes at the destination, including those that were there before (see getStartByte). */
    public long getWrittenBytes() {
        return mWrittenBytes;
    }

    public void setWrittenBytes(long pWrittenBytes) {
        mWrittenBytes = pWrittenBytes;
    }

    /** Where writing began: 0, the length of a resumed partial file, or the size of a skipped one. */
    public long getStartByte() {
        return mStartByte;
    }

    void setStartByte(long pStartByte) {
        mStartByte = pStartByte;
    }

    public String getErrDescription() {
        return mErrDescription;
    }

    public void setErrDescription(String pErrDescription) {
        mErrDescription = pErrDescription == null ? "" : pErrDescription;
    }

    public int getProgressPct() {
        return mProgressPct;
    }

    public void setProgressPct(int pProgressPct) {
        mProgressPct = pProgressPct;
    }

    @Override
    public boolean equals(Object pOther) {
        if (this == pOther) {
            return true;
        }
        if (!(pOther instanceof FileInfo)) {
            return false;
        }
        FileInfo other = (FileInfo) pOther;
        if (mId != null && other.mId != null) {
            return mId.equals(other.mId);
        }
        return mId == null && other.mId == null && mName.equals(other.mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String toString() {
        return mName + " [" + getState() + ", " + mWrittenBytes + "/" + mSizeBytes + "]";
    }
}
