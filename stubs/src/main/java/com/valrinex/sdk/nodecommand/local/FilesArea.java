/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.local;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.file.PathUtils;

import com.valrinex.sdk.nodecommand.response.NodeError;
import com.valrinex.sdk.nodecommand.services.files.model.Browse;
import com.valrinex.sdk.nodecommand.services.files.model.CreateDelete;
import com.valrinex.sdk.nodecommand.services.files.model.PathInfo;
import com.valrinex.sdk.nodecommand.services.files.model.PathsInfo;
import com.valrinex.sdk.nodecommand.services.files.model.Transfer;
import com.valrinex.sdk.nodecommand.services.files.request.BrowseRequest;
import com.valrinex.sdk.nodecommand.services.files.request.CreateRequest;
import com.valrinex.sdk.nodecommand.services.files.request.FileOperationRequest;
import com.valrinex.sdk.nodecommand.services.files.request.PathRequest;
import com.valrinex.sdk.nodecommand.services.files.request.RenameRequest;
import com.valrinex.sdk.nodecommand.services.files.request.TransferRequest;

/**
 * The node's files API over its files area, a folder on this machine. Node paths are absolute
 * unix paths ("/" is the files area itself); nothing outside the area can be reached. Errors are
 * answered inside the responses, as {@link NodeError}s. On a node with shares (see
 * {@link LocalNode}) "/" is a container of the top-level folders, which are the shares; files and
 * folders are made, changed and transferred inside the shares only, with the user's rights there.
 */
public class FilesArea {

    /** Port the transfer specifications name for SSH and FASP. */
    static final int TRANSFER_PORT = 33001;

    /**
     * Setting: the most items one browse answers (default 1000); a larger folder is read page by
     * page. Read at each browse.
     */
    public static final String BROWSE_LIMIT_PROP = "nodestandin.browse.limit";

    /** Start of the policy resource of a node path, e.g. "arn:node:files:/docs/a.txt". */
    static final String FILES_ARN = "arn:node:files:";

    private final LocalNode mNode;

    FilesArea(LocalNode pNode) {
        mNode = pNode;
    }

    /** A node error found while working on a request. */
    static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int mCode;

        Failure(int pCode, String pMessage) {
            super(pMessage);
            mCode = pCode;
        }

        NodeError toError() {
            return new NodeError(mCode, getMessage());
        }
    }

    private static Failure failure(IOException pE, String pPath) {
        if (pE instanceof NoSuchFileException) {
            return new Failure(404, "No such file or folder: " + pPath);
        }
        if (pE instanceof AccessDeniedException) {
            return new Failure(403, "Access denied: " + pPath);
        }
        if (pE instanceof FileAlreadyExistsException) {
            return new Failure(409, "Already exists: " + pPath);
        }
        if (pE instanceof DirectoryNotEmptyException) {
            return new Failure(409, "Folder not empty: " + pPath);
        }
        return new Failure(500, pE.getMessage() + ": " + pPath);
    }

    private static void checkStorage(String pStorageRoot) throws Failure {
        if (pStorageRoot != null && !pStorageRoot.isEmpty()) {
            throw new Failure(400, "This node serves no storage but its files area: " + pStorageRoot);
        }
    }

    /**
     * @return the file of a node path; "" and null are the files area itself
     * @throws Failure 403 for a path that leaves the files area
     */
    Path resolve(String pNodePath) throws Failure {
        String p = pNodePath == null ? "" : pNodePath.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        Path root = mNode.getRoot();
        Path result = root.resolve(p).normalize();
        if (!result.startsWith(root)) {
            throw new Failure(403, "Outside the node's files area: " + pNodePath);
        }
        return result;
    }

    /** @return the node path of a file of the files area: "/" for the area, "/a/b" below it */
    String nodePath(Path pFile) {
        Path rel = mNode.getRoot().relativize(pFile);
        String s = rel.toString().replace('\\', '/');
        return "/" + s;
    }

    /** @return the path relative to the files area, as transfer specifications carry it: "a/b", or "." for the area */
    String relativePath(Path pFile) {
        String s = mNode.getRoot().relativize(pFile).toString().replace('\\', '/');
        return s.isEmpty() ? "." : s;
    }

    /**
     * @return true when the user has the files right (read, write, edit, delete, rename, mkdir,
     *         view) on the file: always on a node without shares
     */
    private boolean may(String pUser, String pRight, Path pFile) {
        return !mNode.isShares() || mNode.allowed(pUser, "files:" + pRight, FILES_ARN + nodePath(pFile));
    }

    /** @throws Failure 403 when the user lacks the files right on the file */
    private void require(String pUser, String pRight, Path pFile) throws Failure {
        if (!may(pUser, pRight, pFile)) {
            throw new Failure(403, "Forbidden: [" + pUser + "] may not [files:" + pRight + "] on ["
                    + nodePath(pFile) + "]");
        }
    }

    /** @return true for a share: a folder right below the container "/" of a node with shares */
    private boolean isShare(Path pFile) {
        return mNode.isShares() && mNode.getRoot().equals(pFile.getParent());
    }

    /**
     * @throws Failure 403 on a node with shares when the file would be made, moved or deleted
     *         outside a share, or is a share itself
     */
    private void requireInShare(Path pFile) throws Failure {
        if (mNode.isShares() && (pFile.equals(mNode.getRoot()) || isShare(pFile))) {
            throw new Failure(403, "Forbidden: only files inside a share can be changed: " + nodePath(pFile));
        }
    }

    private PathInfo info(String pUser, Path pFile, int pDepth) throws IOException {
        BasicFileAttributes a = Files.readAttributes(pFile, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        PathInfo.PathType type = a.isSymbolicLink() ? PathInfo.PathType.SYMBOLIC_LINK
                : a.isDirectory() ? PathInfo.PathType.DIRECTORY : PathInfo.PathType.FILE;
        if (mNode.isShares() && pFile.equals(mNode.getRoot())) {
            type = PathInfo.PathType.CONTAINER;
        }
        String name = pFile.equals(mNode.getRoot()) ? "/" : pFile.getFileName().toString();
        PathInfo result = new PathInfo(nodePath(pFile), name, type, a.isDirectory() ? 0 : a.size(),
                a.lastModifiedTime().toMillis());
        if (a.isSymbolicLink() && pDepth < 8) {
            Path target = pFile.resolveSibling(Files.readSymbolicLink(pFile)).normalize();
            if (target.startsWith(mNode.getRoot()) && Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                result.setTarget(info(pUser, target, pDepth + 1));
            }
        }
        boolean read = Files.isReadable(pFile);
        boolean write = Files.isWritable(pFile);
        Path parent = pFile.getParent();
        boolean parentWrite = parent != null && pFile.startsWith(mNode.getRoot()) && !pFile.equals(mNode.getRoot())
                && Files.isWritable(parent) && !isShare(pFile);
        if (read) {
            add(pUser, result, "read", pFile);
            add(pUser, result, "view", pFile);
        }
        if (write) {
            add(pUser, result, "write", pFile);
            add(pUser, result, "edit", pFile);
            if (a.isDirectory()) {
                add(pUser, result, "mkdir", pFile);
            }
        }
        if (parentWrite) {
            add(pUser, result, "delete", pFile);
            add(pUser, result, "rename", pFile);
        }
        return result;
    }

    private void add(String pUser, PathInfo pInfo, String pName, Path pFile) {
        if (may(pUser, pName, pFile)) {
            pInfo.getPermissions().add(new PathInfo.Permission(pName));
        }
    }

    public Browse browse(String pUser, BrowseRequest pRequest) {
        try {
            checkStorage(pRequest.getStorageRoot());
            Path dir = resolve(pRequest.getPath());
            PathInfo self;
            try {
                self = info(pUser, dir, 0);
            } catch (IOException e) {
                throw failure(e, pRequest.getPath());
            }
            if (!dir.equals(mNode.getRoot())) {
                require(pUser, "view", dir);
            }
            if (!Files.isDirectory(dir)) {
                return new Browse(self, new PathInfo[0], 0);
            }
            List<Path> entries = new ArrayList<>();
            try (Stream<Path> s = Files.list(dir)) {
                s.sorted().filter(p -> !isShare(p) || Files.isDirectory(p) && may(pUser, "view", p))
                        .forEach(entries::add);
            } catch (IOException e) {
                throw failure(e, pRequest.getPath());
            }
            long skip = Math.max(0, pRequest.getSkipValue());
            long count = pRequest.getCountValue() <= 0 ? Long.MAX_VALUE : pRequest.getCountValue();
            count = Math.min(count, Math.max(1, Integer.getInteger(BROWSE_LIMIT_PROP, 1000)));
            List<PathInfo> items = new ArrayList<>();
            for (long i = skip; i < entries.size() && items.size() < count; i++) {
                try {
                    items.add(info(pUser, entries.get((int) i), 0));
                } catch (IOException e) {
                    // gone since listed: left out
                }
            }
            return new Browse(self, items.toArray(new PathInfo[0]), entries.size());
        } catch (Failure f) {
            Browse b = new Browse();
            b.addError(f.toError());
            return b;
        }
    }

    public PathsInfo getPathInfo(String pUser, PathRequest pRequest) {
        List<PathInfo> infos = new ArrayList<>();
        List<NodeError> errors = new ArrayList<>();
        for (PathRequest.Entry e : pRequest.getPaths()) {
            try {
                checkStorage(e.getStorageRoot());
                Path p = resolve(e.getPath());
                require(pUser, "view", p);
                try {
                    infos.add(info(pUser, p, 0));
                } catch (IOException ex) {
                    throw failure(ex, e.getPath());
                }
            } catch (Failure f) {
                infos.add(null);
                errors.add(f.toError());
            }
        }
        PathsInfo result = new PathsInfo(infos.toArray(new PathInfo[0]));
        errors.forEach(result::addError);
        return result;
    }

    public CreateDelete create(String pUser, CreateRequest pRequest) {
        CreateDelete result = new CreateDelete();
        for (PathRequest.Entry e : pRequest.getPaths()) {
            try {
                checkStorage(e.getStorageRoot());
                Path p = resolve(e.getPath());
                requireInShare(p);
                require(pUser, "mkdir", p.getParent());
                try {
                    Files.createDirectory(p);
                } catch (IOException ex) {
                    throw failure(ex, e.getPath());
                }
            } catch (Failure f) {
                result.addError(f.toError());
            }
        }
        return result;
    }

    public CreateDelete delete(String pUser, PathRequest pRequest) {
        CreateDelete result = new CreateDelete();
        for (PathRequest.Entry e : pRequest.getPaths()) {
            try {
                checkStorage(e.getStorageRoot());
                Path p = resolve(e.getPath());
                if (p.equals(mNode.getRoot())) {
                    throw new Failure(403, "The files area itself cannot be deleted");
                }
                requireInShare(p);
                require(pUser, "delete", p);
                if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
                    throw new Failure(404, "No such file or folder: " + e.getPath());
                }
                try {
                    PathUtils.delete(p);
                } catch (IOException ex) {
                    throw failure(ex, e.getPath());
                }
            } catch (Failure f) {
                result.addError(f.toError());
            }
        }
        return result;
    }

    public CreateDelete rename(String pUser, RenameRequest pRequest) {
        CreateDelete result = new CreateDelete();
        for (RenameRequest.Entry e : pRequest.getPaths()) {
            String root = e.getRoot() == null ? "" : e.getRoot();
            String from = root + "/" + e.getSource();
            String to = root + "/" + e.getDestination();
            try {
                checkStorage(e.getStorageRoot());
                Path source = resolve(from);
                Path dest = resolve(to);
                if (Files.isDirectory(dest) && !dest.equals(source) && !dest.equals(source.getParent())) {
                    dest = dest.resolve(source.getFileName());
                }
                if (dest.startsWith(source) && !dest.equals(source)) {
                    throw new Failure(400, "Cannot move a folder into itself: " + from);
                }
                requireInShare(source);
                requireInShare(dest);
                require(pUser, "rename", source);
                require(pUser, "write", dest.getParent());
                try {
                    Files.move(source, dest);
                } catch (IOException ex) {
                    throw failure(ex, ex instanceof FileAlreadyExistsException ? to : from);
                }
            } catch (Failure f) {
                result.addError(f.toError());
            }
        }
        return result;
    }

    public CreateDelete copy(String pUser, FileOperationRequest pRequest) {
        CreateDelete result = new CreateDelete();
        for (TransferRequest.Pair pair : pRequest.getPaths()) {
            try {
                checkStorage(pRequest.getStorageRoot());
                Path source = resolve(pair.getSource());
                Path dest = resolve(pair.getDestination());
                if (Files.isDirectory(dest)) {
                    dest = dest.resolve(source.getFileName() == null ? "root" : source.getFileName().toString());
                }
                if (dest.startsWith(source)) {
                    throw new Failure(400, "Cannot copy a folder into itself: " + pair.getSource());
                }
                requireInShare(dest);
                require(pUser, "read", source);
                require(pUser, "write", dest.getParent());
                if (pRequest.isDeleteSourceAfterSuccess()) {
                    requireInShare(source);
                    require(pUser, "delete", source);
                }
                try {
                    if (Files.isDirectory(source)) {
                        PathUtils.copyDirectory(source, dest, StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.COPY_ATTRIBUTES);
                    } else {
                        Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                    if (pRequest.isDeleteSourceAfterSuccess()) {
                        PathUtils.delete(source);
                    }
                } catch (IOException ex) {
                    throw failure(ex, pair.getSource());
                }
            } catch (Failure f) {
                result.addError(f.toError());
            }
        }
        return result;
    }

    /**
     * Sets up an upload (local sources to node destinations) or a download (node sources to
     * local destinations): one transfer specification, for host 127.0.0.1 with a token, whose
     * node paths are relative to the files area.
     */
    public Transfer setup(String pUser, TransferRequest pRequest, boolean pUpload) {
        List<Transfer.TransferSpecInfo.Path> paths = new ArrayList<>();
        List<NodeError> errors = new ArrayList<>();
        for (TransferRequest.Pair pair : pRequest.getPaths()) {
            try {
                checkStorage(pUpload ? pRequest.getDestinationRoot() : pRequest.getSourceRoot());
                if (pUpload) {
                    Path dest = resolve(pair.getDestination());
                    if (dest.getParent() == null || !Files.isDirectory(dest.getParent())) {
                        throw new Failure(404, "No such folder: " + nodePath(dest.getParent() == null ? dest : dest.getParent()));
                    }
                    requireInShare(dest);
                    require(pUser, "write", dest.getParent());
                    paths.add(new Transfer.TransferSpecInfo.Path(pair.getSource(), relativePath(dest)));
                } else {
                    Path source = resolve(pair.getSource());
                    if (!Files.exists(source)) {
                        throw new Failure(404, "No such file or folder: " + pair.getSource());
                    }
                    require(pUser, "read", source);
                    paths.add(new Transfer.TransferSpecInfo.Path(relativePath(source), pair.getDestination()));
                }
            } catch (Failure f) {
                errors.add(f.toError());
            }
        }
        Transfer result;
        if (errors.isEmpty()) {
            Transfer.TransferSpecInfo info = new Transfer.TransferSpecInfo("127.0.0.1", mNode.getTransferUser(),
                    TRANSFER_PORT, TRANSFER_PORT, "node-standin-" + LocalNode.newId(), null,
                    pUpload ? pRequest.getDestinationRoot() : null, paths.toArray(new Transfer.TransferSpecInfo.Path[0]));
            result = new Transfer(new Transfer.TransferSpec[] {new Transfer.TransferSpec(info)});
        } else {
            result = new Transfer(new Transfer.TransferSpec[0]);
            errors.forEach(result::addError);
        }
        return result;
    }
}
