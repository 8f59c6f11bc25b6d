/*
 * Lists a storage root the way the parent S3 host does, then checks each listed bucket by stat-ing
 * it through the browse session. A bucket whose stat throws is kept in the listing but marked
 * unreadable, and a warning naming the bucket and the host is logged. Entries are changed in place
 * on the returned array.
 */
package connection.ibm;

import connection.aws.S3Host;
import connection.aws.S3Storage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proxy.Proxy;

import remote.FileInfo;
import remote.IRemoteHost;
import remote.RemoteFile;

public class IbmS3Host extends S3Host
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IbmS3Host.class);

    public IbmS3Host(final S3Storage pStorage, final IRemoteHost.AuthProvider pAuthProvider, final Proxy pHttpProxy)
    {
        super(pStorage, pAuthProvider, pHttpProxy);
    }

    @Override
    protected FileInfo[] execLsImpl(String pPath, RemoteFile pFile) throws Exception
    {
        // The parent builds the listing; only a root listing ("/") with at least one entry gets
        // the per-bucket check, so any other path is returned untouched.
        FileInfo[] result = super.execLsImpl(pPath, pFile);
        if ("/".equals(pPath) && result != null && result.length > 0)
        {
            for (int i = 0; i < result.length; i++)
            {
                // Each entry must be a FileInfo.FileInfoRec or this cast throws
                // ClassCastException.
                FileInfo.FileInfoRec fir = (FileInfo.FileInfoRec) result[i];
                // Each failure is caught per entry, so one unreachable bucket does not abort the
                // listing. With three buckets where only the second fails, all three are returned
                // and only the second has canRead set to false.
                try
                {
                    mBrowseSession.remoteStat(toURI(fir.getPath(), true), false);
                }
                catch (Exception e)
                {
                    // no access to bucket
                    LOGGER.warn(new StringBuilder().append("Could not access [").append(fir.getPath())
                            .append("]. The bucket is probably not accessible from ")
                            .append("endpoint [").append(getHost()).append("]").toString());
                    fir.setCanRead(false);
                }

            }
        }
        return result;
    }
}
