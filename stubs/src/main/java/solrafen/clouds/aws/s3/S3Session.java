/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.aws.s3;

import solrafen.clouds.storage.LocalFolderSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jets3t.service.ServiceException;

/**
 * S3 session over the stand-in's local folder (see {@link LocalFolderSession}), scheme "s3".
 * Connecting needs an access id and a secret key; the S3 calls fail as S3 does: 403 AccessDenied
 * when not connected, 404 NoSuchBucket for a missing bucket.
 */
public class S3Session extends LocalFolderSession {

    private final IdAndKeyAuthProvider mAuthProvider;
    private final S3ServiceConfig mServiceConfig = new S3ServiceConfig();

    public S3Session(IdAndKeyAuthProvider pAuthProvider) {
        super("s3");
        mAuthProvider = pAuthProvider;
    }

    public S3ServiceConfig getServiceConfig() {
        return mServiceConfig;
    }

    @Override
    protected S3ServiceConfig getConfig() {
        return mServiceConfig;
    }

    @Override
    protected void checkCredentials() throws BrowseException {
        requireCredentials(mAuthProvider == null ? null : mAuthProvider.getAccessId(),
                mAuthProvider == null ? null : mAuthProvider.getSecretKey());
    }

    /**
     * @return the bucket's location constraint ("" for US Standard).
     * @throws ServiceException 404 NoSuchBucket, or 403 AccessDenied when not connected.
     */
    public String getBucketLocation(String pBucket) throws ServiceException {
        try {
            return readBucketLocation(pBucket);
        } catch (BrowseException e) {
            throw toServiceException(e);
        }
    }

    /**
     * Lists the keys of a bucket in key order.
     * 
     * @param pBucket the bucket.
     * @param pPrefix only keys starting with this (a folder key "dir/" lists that folder), or
     *            <code>null</code>/"" for all.
     * @param pRecursive <code>true</code> for keys at every level, <code>false</code> for one
     *            level below the prefix.
     * @param pIncludeFolders <code>true</code> to list folder keys (ending in "/") too.
     * @param pPriorLastKey list only keys after this one, or <code>null</code>.
     * @param pMaxKeys at most this many keys (unless complete), 0 or less for no limit.
     * @param pCompleteListing <code>true</code> to ignore the limit.
     * @return the keys found.
     * @throws ServiceException 404 NoSuchBucket, or 403 AccessDenied when not connected.
     */
    public String[] listBucket(String pBucket, String pPrefix, boolean pRecursive, boolean pIncludeFolders,
            String pPriorLastKey, int pMaxKeys, boolean pCompleteListing) throws ServiceException {
        final Path folder;
        try {
            folder = getBucketFolder(pBucket);
        } catch (BrowseException e) {
            throw toServiceException(e);
        }
        String prefix = pPrefix == null ? "" : pPrefix;
        while (prefix.startsWith("/")) {
            prefix = prefix.substring(1);
        }
        String dir = prefix.contains("/") ? prefix.substring(0, prefix.lastIndexOf('/') + 1) : "";
        Path start = folder.resolve(dir);
        List<String> keys = new ArrayList<String>();
        if (Files.isDirectory(start)) {
            try (Stream<Path> walk = Files.walk(start, pRecursive ? Integer.MAX_VALUE : 1)) {
                for (Path p : walk.collect(Collectors.toList())) {
                    if (p.equals(start)) {
                        continue;
                    }
                    String key = folder.relativize(p).toString().replace('\\', '/');
                    if (Files.isDirectory(p)) {
                        if (!pIncludeFolders) {
                            continue;
                        }
                        key += "/";
                    }
                    if (key.startsWith(prefix) && (pPriorLastKey == null || key.compareTo(pPriorLastKey) > 0)) {
                        keys.add(key);
                    }
                }
            } catch (IOException e) {
                ServiceException se = new ServiceException("Cannot list bucket [" + pBucket + "]", e);
                se.setResponseCode(500);
                throw se;
            }
        }
        keys.sort(null);
        if (!pCompleteListing && pMaxKeys > 0 && keys.size() > pMaxKeys) {
            keys = keys.subList(0, pMaxKeys);
        }
        return keys.toArray(new String[keys.size()]);
    }

    private static ServiceException toServiceException(BrowseException pE) {
        ServiceException result = new ServiceException(pE.getMessage(), pE);
        if (pE.getBrowseErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY) {
            result.setResponseCode(404);
            result.setErrorCode("NoSuchBucket");
        } else if (pE.getBrowseErrCode() == BrowseErrCode.SESSION_OPERATION_ERROR
                || pE.getBrowseErrCode() == BrowseErrCode.SESSION_AUTHENTICATION_FAILURE) {
            result.setResponseCode(403);
            result.setErrorCode("AccessDenied");
        } else {
            result.setResponseCode(500);
            result.setErrorCode("InternalError");
        }
        result.setErrorMessage(pE.getMessage());
        return result;
    }
}
