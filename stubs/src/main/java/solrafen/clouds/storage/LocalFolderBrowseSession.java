/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls. No cloud is reached: every session works in a folder on this
 * machine.
 */
package solrafen.clouds.storage;

import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.browse.clouds.BrowseOptions;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.remote.QueryOptions;

import org.apache.commons.io.file.PathUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Browse operations of a {@link LocalFolderSession} on its folder.
 */
class LocalFolderBrowseSession implements BrowseSession {

    /**
     * Where a URI's path points: its remote path, its file, and the bucket it lies in.
     */
    private static final class Location {
        /** Unix path without trailing slash, "/" for the root. */
        final String mRemotePath;
        final Path mFile;
        /** "" for the root and for storages without buckets. */
        final String mBucket;
        final boolean mRoot;

        Location(String pRemotePath, Path pFile, String pBucket, boolean pRoot) {
            mRemotePath = pRemotePath;
            mFile = pFile;
            mBucket = pBucket;
            mRoot = pRoot;
        }

        /** True for a bucket itself. */
        boolean isBucket() {
            return !mRoot && !mBucket.isEmpty() && mRemotePath.equals("/" + mBucket);
        }

        String getName() {
            return mRemotePath.substring(mRemotePath.lastIndexOf('/') + 1);
        }
    }

    private static final Comparator<RemoteFile> BY_PATH = Comparator.comparing(f -> f.getPath(true));

    private final LocalFolderSession mSession;
    private volatile boolean mDestroyed;

    LocalFolderBrowseSession(LocalFolderSession pSession) {
        mSession = pSession;
    }

    @Override
    public RemoteLs remoteLs(URI pUri, QueryOptions pOptions) throws BrowseException {
        Location loc = locateExisting(pUri);
        if (!Files.isDirectory(loc.mFile)) {
            return new RemoteLs(false, new RemoteFile[] { toRemoteFile(loc.mRemotePath, loc.mFile) });
        }
        List<RemoteFile> result = new ArrayList<RemoteFile>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(loc.mFile)) {
            for (Path child : ds) {
                String name = child.getFileName().toString();
                if (isHidden(name) || (loc.mRoot && mSession.hasBuckets() && !Files.isDirectory(child))) {
                    continue;
                }
                result.add(toRemoteFile(childPath(loc.mRemotePath, name), child));
            }
        } catch (IOException e) {
            throw ioError("list", loc, e);
        }
        Collections.sort(result, BY_PATH);
        return new RemoteLs(true, result.toArray(new RemoteFile[result.size()]));
    }

    @Override
    public RemoteLs remoteDu(URI pUri, QueryOptions pOptions) throws BrowseException {
        Location loc = locateExisting(pUri);
        if (!Files.isDirectory(loc.mFile)) {
            return new RemoteLs(false, new RemoteFile[] { toRemoteFile(loc.mRemotePath, loc.mFile) });
        }
        List<RemoteFile> result = new ArrayList<RemoteFile>();
        try (Stream<Path> walk = Files.walk(loc.mFile)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path rel = loc.mFile.relativize(p);
                if (rel.toString().isEmpty() || isHidden(rel)) {
                    continue;
                }
                result.add(toRemoteFile(childPath(loc.mRemotePath, rel.toString().replace('\\', '/')), p));
            }
        } catch (IOException | java.io.UncheckedIOException e) {
            throw ioError("list", loc, e);
        }
        Collections.sort(result, BY_PATH);
        return new RemoteLs(true, result.toArray(new RemoteFile[result.size()]));
    }

    @Override
    public void remoteMkdir(URI pUri, boolean pCreateParents, QueryOptions pOptions) throws BrowseException {
        Location loc = locate(pUri);
        if (loc.mRoot) {
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Cannot create the root");
        }
        try {
            if (loc.isBucket()) {
                if (Files.exists(loc.mFile) && !Files.isDirectory(loc.mFile)) {
                    throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Invalid bucket name [" + loc.mBucket + "]");
                }
                Files.createDirectories(loc.mFile);
                String region = QueryOptions.parse(pUri.getQuery()).getValue(BrowseOptions.BucketLocation.KEY);
                if (pOptions != null && pOptions.getValue(BrowseOptions.BucketLocation.KEY) != null) {
                    region = pOptions.getValue(BrowseOptions.BucketLocation.KEY);
                }
                mSession.writeBucketLocation(loc.mBucket, region);
                return;
            }
            if (Files.isDirectory(loc.mFile)) {
                return;
            }
            if (Files.exists(loc.mFile)) {
                throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "A file exists at [" + loc.mRemotePath + "]");
            }
            if (pCreateParents) {
                Files.createDirectories(loc.mFile);
            } else if (!Files.isDirectory(loc.mFile.getParent())) {
                throw new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY, "No parent folder for [" + loc.mRemotePath + "]");
            } else {
                Files.createDirectory(loc.mFile);
            }
        } catch (IOException e) {
            throw ioError("create", loc, e);
        }
    }

    @Override
    public void remoteRm(URI pUri, boolean pRecursive) throws BrowseException {
        Location loc = locateExisting(pUri);
        if (loc.mRoot) {
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Cannot remove the root");
        }
        try {
            if (Files.isDirectory(loc.mFile) && !pRecursive) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(loc.mFile)) {
                    if (ds.iterator().hasNext()) {
                        throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Not empty: [" + loc.mRemotePath + "]");
                    }
                }
            }
            PathUtils.delete(loc.mFile);
            if (loc.isBucket()) {
                mSession.writeBucketLocation(loc.mBucket, null);
            }
        } catch (IOException e) {
            throw ioError("remove", loc, e);
        }
    }

    @Override
    public RemoteFile remoteStat(URI pUri, boolean pFollowLinks) throws BrowseException {
        Location loc = locateExisting(pUri);
        return toRemoteFile(loc.mRemotePath, loc.mFile);
    }

    @Override
    public void remoteCp(URI[] pSources, URI pTarget) throws BrowseException {
        transfer(pSources, pTarget, false);
    }

    @Override
    public void remoteMv(URI[] pSources, URI pTarget) throws BrowseException {
        transfer(pSources, pTarget, true);
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }

    /**
     * Copies or moves each source to the target: into it when it is an existing folder or when
     * there are several sources, else onto it.
     */
    private void transfer(URI[] pSources, URI pTarget, boolean pMove) throws BrowseException {
        if (pSources == null || pSources.length == 0) {
            return;
        }
        Location target = locate(pTarget);
        boolean into = pSources.length > 1 || Files.isDirectory(target.mFile);
        if (target.mRoot && !into) {
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Cannot write to the root");
        }
        for (URI uri : pSources) {
            Location source = locateExisting(uri);
            if (source.mRoot || source.isBucket()) {
                throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Cannot copy or move [" + source.mRemotePath + "]");
            }
            Path dest = into ? target.mFile.resolve(source.getName()) : target.mFile;
            if (into && !Files.isDirectory(target.mFile)) {
                throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No folder at [" + target.mRemotePath + "]");
            }
            if (!Files.isDirectory(dest.getParent()) || (target.mRoot && mSession.hasBuckets())) {
                throw new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY, "No parent folder for [" + target.mRemotePath + "]");
            }
            if (dest.equals(source.mFile)) {
                if (pMove) {
                    continue;
                }
                throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Source and target are the same: [" + source.mRemotePath + "]");
            }
            if (dest.startsWith(source.mFile)) {
                throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Target inside source: [" + source.mRemotePath + "]");
            }
            try {
                if (pMove) {
                    Files.move(source.mFile, dest, StandardCopyOption.REPLACE_EXISTING);
                } else if (Files.isDirectory(source.mFile)) {
                    PathUtils.copyDirectory(source.mFile, dest, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.copy(source.mFile, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw ioError(pMove ? "move" : "copy", source, e);
            }
        }
    }

    /**
     * Maps the URI's path; checks the session is alive and, inside a bucket, that the bucket
     * exists.
     */
    private Location locate(URI pUri) throws BrowseException {
        if (mDestroyed) {
            throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR, "Browse session destroyed");
        }
        Browsable.BucketAndKey bk = mSession.getBucketAndKey(pUri, true, true);
        String bucket = bk.getBucket();
        String key = bk.getKey();
        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        if (bucket.isEmpty()) {
            mSession.checkConnected();
            return new Location("/", mSession.getStorageFolder(), "", true);
        }
        if (isHidden(bucket)) {
            throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No such path: [" + pUri.getPath() + "]");
        }
        String remotePath = "/" + bucket + (key.isEmpty() ? "" : "/" + key);
        if (!mSession.hasBuckets()) {
            mSession.checkConnected();
            return new Location(remotePath, mSession.getStorageFolder().resolve(remotePath.substring(1)), "", false);
        }
        Path bucketFolder = key.isEmpty() ? mSession.getStorageFolder().resolve(bucket) : mSession.getBucketFolder(bucket);
        mSession.checkConnected();
        return new Location(remotePath, key.isEmpty() ? bucketFolder : bucketFolder.resolve(key), bucket, false);
    }

    /**
     * As {@link #locate(URI)}, and the path must exist.
     */
    private Location locateExisting(URI pUri) throws BrowseException {
        Location loc = locate(pUri);
        if (loc.isBucket()) {
            mSession.getBucketFolder(loc.mBucket);
        } else if (!Files.exists(loc.mFile)) {
            throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No such file or directory: [" + loc.mRemotePath + "]");
        }
        return loc;
    }

    private static String childPath(String pParent, String pName) {
        return pParent.equals("/") ? "/" + pName : pParent + "/" + pName;
    }

    private static boolean isHidden(String pName) {
        return pName.startsWith(LocalFolderSession.HIDDEN_PREFIX);
    }

    private static boolean isHidden(Path pRelative) {
        for (Path segment : pRelative) {
            if (isHidden(segment.toString())) {
                return true;
            }
        }
        return false;
    }

    private static RemoteFile toRemoteFile(String pRemotePath, Path pFile) throws BrowseException {
        try {
            BasicFileAttributes attrs = Files.readAttributes(pFile, BasicFileAttributes.class);
            String perms = attrs.isDirectory() ? "rwxr-xr-x" : "rw-r--r--";
            try {
                perms = PosixFilePermissions.toString(Files.readAttributes(pFile, PosixFileAttributes.class).permissions());
            } catch (UnsupportedOperationException e) {
                // not a POSIX file system: the default above stays
            }
            String mode = (attrs.isDirectory() ? 'd' : '-') + perms;
            return new RemoteFile(pRemotePath, new RemoteFile.FileInfo(attrs.isDirectory(), attrs.isDirectory() ? 0 : attrs.size(),
                    mode, attrs.lastModifiedTime().toMillis(), null, attrs.isOther()));
        } catch (IOException e) {
            throw new BrowseException(BrowseErrCode.IO_ERROR, "Cannot read [" + pRemotePath + "]: " + e.getMessage(), e);
        }
    }

    private static BrowseException ioError(String pWhat, Location pLoc, Exception pE) {
        return new BrowseException(BrowseErrCode.IO_ERROR, "Cannot " + pWhat + " [" + pLoc.mRemotePath + "]: " + pE.getMessage(), pE);
    }
}
