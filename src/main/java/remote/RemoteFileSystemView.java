package remote;

import solrafen.frameworks.util.FileUtils;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JFileChooser (system) view
 */
public class RemoteFileSystemView
extends FileSystemView {

    // constants -------------------------------------------------------------

    private static final Logger
    LOGGER
    = LoggerFactory.getLogger(RemoteFileSystemView.class);

    // members ---------------------------------------------------------------

    /**
     * host
     */
    private final RemoteHost
    mRemoteHost;

    // construction ----------------------------------------------------------

    /**
     * @param pRemoteHost view connects this host 
     */
    public
    RemoteFileSystemView(final RemoteHost pRemoteHost) {
        super();
        mRemoteHost = pRemoteHost;
    }

    // public interface ------------------------------------------------------

    /**
     * Is remote file system action available?
     *
     * @param pAction file system action to check
     * @param pRFile action related to this file
     */
    public boolean
    isActionAvailable(final RemoteHost.RemoteAction pAction,
                      final RemoteFile pRFile) {
        return mRemoteHost.isActionAvailable(pAction,pRFile);
    }

    /** {@inheritDoc} 
     *
     * @param dir {@inheritDoc}
     * @param fileName {@inheritDoc}
     */
    @Override
    public File
    createFileObject(final File dir,
                     final String fileName) {
        // Returns null, not a file, when the parent is not a directory.
        if (!dir.isDirectory())
            return null;
        return mRemoteHost.getCachedFile(
                            FileUtils.unixPathFromParts(dir.getPath(),
                                                        fileName));
    }

    /**
     * @param path remote (unix) path
     */
    @Override
    public File
    createFileObject(final String path) {
        // Paths are converted with toUnixPath before the cache lookup, so lookups reach the cache
        // in one form.
        return mRemoteHost.getCachedFile(FileUtils.toUnixPath(path));
    }


    /**
     * @param path remote path
     * @param pDirectory whether the file is a directory
     */
    public File
    createFileObject(final String path,
                     final boolean pDirectory) {
        return mRemoteHost.getCachedFile(FileUtils.toUnixPath(path),
                                         pDirectory);
    }

    /** {@inheritDoc} 
     *
     * @param f {@inheritDoc}
     */
    @Override
    protected File
    createFileSystemRoot(final File f) {
        LOGGER.debug("path=" + f.getPath());
        final String path = FileUtils.toUnixPath(f.getPath());
        // An existing root with the same unix path is reused, so the chooser sees the same object
        // that getRoots returns.
        for (File root : getRoots()) {
            if (root.getPath().equals(path))
                return root;
        }
        // Only paths not already among the roots get a new root from the host.
        return mRemoteHost.createRoot(path);
    }

    /**
     * @return whether the host prefers preparing a new folder first
     */
    public boolean
    isPrepareNewFolderPreferred() {
        return mRemoteHost.isPrepareNewFolderPreferred();
    }

    /**
     * "New folder" dialog is supported. Default name is created.
     * No exception is thrown.
     *
     * @param pContainingDir new folder created here
     *
     * @return prepared new folder
     */
    public RemoteFile
    prepareNewFolder(final File pContainingDir) {
        // Candidate names are tried in order: the plain name first, then the counted name with 2,
        // 3 and so on. The first one whose cached file does not exist is returned. Nothing is
        // created here.
        int next = 1;
        RemoteFile result;
        do {
            String name;
            if (next == 1)
                name = Messages.getString("RemoteFileSystemView.new-folder.name");
            else
                name = Messages.getMessage("RemoteFileSystemView.new-folder.name.with-count",
                                           next);

            result = mRemoteHost.getCachedFile(
                                   FileUtils.unixPathFromParts(pContainingDir.getPath(),
                                                               name));
            ++next;
        } while (result.exists());

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("new-folder path=" + result.getPath());

        return result;
    }

    /** 
     * Creates a new remote folder.
     *
     * @param pContainingDir folder will be created here
     * @param pParams parameters of the new folder
     *
     * @return remote of cached new remote folder
     *
     * @throws IOException
     */
    private RemoteFile
    createNewFolder(final File pContainingDir,
                    final MkdirParams pParams)
    throws IOException {
        // The lookup passes true to mark the entry as a directory before it exists remotely. The
        // chosen name comes from the user-edited params, not from prepareNewFolder.
        RemoteFile result
        = mRemoteHost.getCachedFile(FileUtils.unixPathFromParts(pContainingDir.getPath(),
                                                                pParams.getNewName()),
                               true);
        result = createNewFolder(pContainingDir,result,pParams);
        final String err = result.getError();
        if (err == null) {
            // not cached for error 
            result = mRemoteHost.getCachedFile(result.getPath());
        }
        return result;
    }

    /** 
     * Creates a new remote folder.
     *
     * @param pContainingDir folder will be created here
     * @param pCacheNewFolder cached new folder
     * @param pParams parameters of the new folder
     *
     * @throws IOException
     */
    private RemoteFile
    createNewFolder(final File pContainingDir,
                    final RemoteFile pCacheNewFolder,
                    final MkdirParams pParams)
    throws IOException {

        // mkdir reports failure through getError rather than throwing. The error is only logged,
        // and the same file is handed back for the caller to inspect.
        pCacheNewFolder.mkdir(pParams);
        if (pCacheNewFolder.getError() != null)
            LOGGER.error(pCacheNewFolder.getError());

        // drop the parent's cached children so they are read again
        //
        mRemoteHost.deleteCachedChildrenEntry(pContainingDir.getPath());
        return pCacheNewFolder;
    }

    /**
     * Allow user to modify parameters, then creates new remote folder.
     *
     * @param pCurrentDir new folder will be created here
     *
     * @return null if user cancels modification dialog
     *
     * @throws IOException
     */
    public RemoteFile
    createNewRemoteFolder(final Component fc,
                          final RemoteFile pCurrentDir)
    throws IOException {
        final RemoteFile newFolder = prepareNewFolder(pCurrentDir);
        final MkdirParams params = pCurrentDir.getRemoteHost().getMkdirParams(fc,
                                                                            newFolder);
        // A null result from getMkdirParams means the user cancelled, and no folder is created.
        return params == null ? null : createNewFolder(pCurrentDir,params);
    }

    /** {@inheritDoc}
     *
     * @param pContainingDir (parent) folder will be created here
     */
    @Override
    public File
    createNewFolder(final File pContainingDir)
    throws IOException {
        // This is the plain chooser path: the default name is used with null params, and a mkdir
        // error is thrown as an IOException.
        final RemoteFile result = createNewFolder(pContainingDir,prepareNewFolder(pContainingDir),null);
        if (result.getError() != null)
            throw new IOException(result.getError());
        return result;
    }

    /** {@inheritDoc} 
     *
     * @param parent {@inheritDoc}
     * @param fileName {@inheritDoc}
     */
    @Override
    public File
    getChild(final File parent,
             final String fileName) {
        return createFileObject(parent,fileName);
    }

    /** {@inheritDoc} 
     */
    @Override
    public File
    getDefaultDirectory() {
        return mRemoteHost.getDefaultDirectory();
    }

    /** {@inheritDoc} 
     *
     * @param dir {@inheritDoc}
     * @param useFileHiding {@inheritDoc}
     */
    @Override
    public File[]
    getFiles(final File dir,
             final boolean useFileHiding) {
        if (!dir.isDirectory()) {
            LOGGER.debug("Argument is not a directory.");
            return null;
        }
        // The listing is taken before the existence check. If the directory is gone, null is
        // returned even when the list is not null.
        File[] result = dir.listFiles();
        if (!dir.exists())
            result = null;

        return result;
    }

    /** {@inheritDoc} 
     *
     * @return {@inheritDoc}
     */
    @Override
    public File
    getHomeDirectory() {
        LOGGER.debug("##################################################");
        return getDefaultDirectory();
    }

    /** {@inheritDoc} 
     *
     * @param dir {@inheritDoc}
     */
    @Override
    public File
    getParentDirectory(final File dir) {
        if (dir == null)
            return null;
        return dir.getParentFile();
    }

    /** {@inheritDoc} 
     */
    @Override
    public File[]
    getRoots() {
        return mRemoteHost.getRoots();
    }

    /** {@inheritDoc} 
     *
     * @param f {@inheritDoc}
     */
    @Override
    public String
    getSystemDisplayName(final File f) {
        // A null file gives a null name instead of throwing.
        if (f == null)
            return null;
        return FileUtils.toDisplayPath(f.getName(),
                                       mRemoteHost.getOs());
    }

    /** {@inheritDoc} 
     *
     * @param f {@inheritDoc}
     */
    @Override
    public Icon
    getSystemIcon(final File f) {
        if (isRoot(f)
        &&  mRemoteHost.isWindows()) {
            // On a Windows host only the A: and B: roots get the floppy icon, and every other root
            // is shown as a hard drive.
            if (f.getName().equals("A:")
            ||  f.getName().equals("B:")) {
                return (Icon) UIManager.get("FileView.floppyDriveIcon");
            } else {
                return (Icon) UIManager.get("FileView.hardDriveIcon");
            }
        }
        if (f.isDirectory()) {
            return (Icon) UIManager.get("FileView.directoryIcon");
        }
        return (Icon) UIManager.get("FileView.fileIcon");
    }

    /** {@inheritDoc} 
     *
     * @param f {@inheritDoc}
     */
    @Override
    public String
    getSystemTypeDescription(final File f) {
        if (f.isDirectory())
            return Messages.getString("RemoteFileSystemView.system-type.folder.descr");
        return Messages.getString("RemoteFileSystemView.system-type.file.descr");
    }

    /** {@inheritDoc} 
     *
     * @param dir {@inheritDoc}
     */
    @Override
    public boolean
    isComputerNode(final File dir) {
        LOGGER.debug("##################################################");
        return false;
    }

    /** {@inheritDoc} 
     *
     * @param dir {@inheritDoc}
     */
    @Override
    public boolean
    isDrive(final File dir) {
        LOGGER.debug("##################################################");
        return false;
    }

    /** {@inheritDoc} 
     *
     * @param f {@inheritDoc}
     */
    @Override
    public boolean
    isFileSystem(final File f) {
        // Only entries that exist as a file or a directory count as part of the file system.
        return f.isFile() || f.isDirectory();
    }

    /** {@inheritDoc} 
     *
     * @param dir {@inheritDoc}
     */
    @Override
    public boolean
    isFileSystemRoot(final File dir) {
        LOGGER.debug("##################################################");
        return isRoot(dir);
    }

    /** {@inheritDoc} 
     *
     * @param dir {@inheritDoc}
     */
    @Override
    public boolean
    isFloppyDrive(final File dir) {
        LOGGER.debug("##################################################");
        return false;
    }

    /** {@inheritDoc} 
     *
     * @param f {@inheritDoc}
     */
    @Override
    public boolean
    isHiddenFile(final File f) {
        LOGGER.debug("##################################################");
        return f.isHidden();
    }

    /** {@inheritDoc} 
     *
     * @param folder {@inheritDoc}
     * @param file {@inheritDoc}
     */
    @Override
    public boolean
    isParent(final File folder,
             final File file) {
        if (folder == null
        ||  file == null) {
            return false;
        }
        final String fileParent = file.getParent();
        if (fileParent == null)
            return false;
        // This is a plain string comparison with no normalising, so both paths must already be in
        // the same form.
        return fileParent.equals(folder.getPath());
    }

    /** {@inheritDoc} 
     *
     * @param f {@inheritDoc}
     */
    @Override
    public boolean
    isRoot(final File f) {
        // The path is converted to unix form so it can be compared with the host's roots and the
        // UNC check.
        return isRoot(FileUtils.toUnixPath(f.getPath()));
    }

    /** 
     * @param path remote (unix) path
     */
    public boolean
    isRoot(final String path) {
        // A trailing slash still gives 4 parts, since split drops trailing empty strings. "//host"
        // gives 3 and "//host/share/dir" gives 5, so neither counts as a root. Non-UNC paths are
        // left to the host.
        if (path.startsWith("//")) {
            // UNC path: "//host/share" splits into 4 parts
            if (path.split("/").length == 4)
                return true;
            else
                return false;
        }
        return mRemoteHost.isRoot(path);
    }

    /** {@inheritDoc} 
     *
     * @param f {@inheritDoc}
     */
    @Override
    public Boolean
    isTraversable(final File f) {
        // The RemoteFile cast is reached only when canRead is false, so any unreadable directory
        // passed here must be a RemoteFile.
        if (f != null
        && f.isDirectory()
        && (f.canRead() || ((RemoteFile) f).isCanView())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
