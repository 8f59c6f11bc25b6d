package calsalor;

import solrafen.frameworks.util.EnvUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicDirectoryModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.RemoteFile;

import sun.awt.shell.ShellFolder;

/**
 * Directory model that loads the file list in a background thread and
 * applies the changes to the cache on the event dispatch thread.
 */
public class ScpDirectoryModel extends BasicDirectoryModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScpDirectoryModel.class);
    public static final String BUSY_PROPERTY = "busy";

    private Invoker mInvoker;
    private final ScpFileChooser mFilechooser;
    private Vector<File> mFileCache;
    private PropertyChangeSupport mChangeSupport;
    protected int mFetchID;
    private boolean mBusy;
    private LoadFilesThread mLoadThread;

    /**
     * @param pFilechooser file chooser this model belongs to
     */
    public ScpDirectoryModel(ScpFileChooser pFilechooser) {
        super(pFilechooser);
        mFilechooser = pFilechooser;
    }

    /**
     * Overridden methods called while the superclass constructor runs see mFilechooser still null,
     * because the final field is assigned only after super returns. In that case the inherited
     * private field is read by reflection instead.
     */
    protected ScpFileChooser getFileChooser() {
        ScpFileChooser result = mFilechooser;
        if (result == null) {
            // fall back to the inherited private field
            try {
                Field f = BasicDirectoryModel.class.getDeclaredField("filechooser");
                f.setAccessible(true);
                result = (ScpFileChooser) f.get(this);
            } catch (Exception e) {
                LOGGER.error("Exception in getFileChooser: " + e, e);
            }
        }
        return result;
    }

    /**
     * Returns the superclass's own cache vector, not a copy, so edits made through it change what
     * the list shows. Callers lock on it while iterating or editing.
     */
    protected Vector<File> getFileCache() {
        if (mFileCache == null) {
            try {
                Field f = BasicDirectoryModel.class.getDeclaredField("fileCache");
                f.setAccessible(true);
                mFileCache = (Vector<File>) f.get(this);
            } catch (Exception e) {
                LOGGER.error("Exception in getFileCache: " + e, e);
            }
        }
        return mFileCache;
    }

    /**
     * Interrupting stops the scan. Cancelling its queued DoChangeContents stops a result already
     * posted to the event queue from being applied. Clearing the reference lets the next validate
     * start a fresh thread.
     */
    public void cancelLoadThread() {
        if (mLoadThread != null) {
            mLoadThread.interrupt();
            mLoadThread.cancelRunnables();
            mLoadThread = null;
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicDirectoryModel#indexOf(java.lang.Object)
     */
    @Override
    public int indexOf(Object o) {
        // Null and empty-cache lookups go to the superclass. A RemoteFile matches by absolute path
        // rather than equals, and is reported as -1 when absent without falling back.
        if (o == null) {
            return super.indexOf(o);
        }
        Vector<File> v = getFileCache();
        if (v.size() > 0 && (o instanceof RemoteFile)) {
            RemoteFile f = (RemoteFile) o;
            synchronized (v) {
                int c = v.size();
                for (int i = 0; i < c; i++) {
                    if (f.getAbsolutePath().equals(v.get(i).getAbsolutePath())) {
                        return i;
                    }
                }
                return -1;
            }
        } else {
            return super.indexOf(o);
        }
    }

    /**
     * Update ui after file renamed
     * @param pFile file that just finished renaming
     */
    void fileRenamed(File pFile) {
        // A found row repaints only that row; otherwise every row is repainted. An empty list
        // fires nothing.
        if (pFile == null) return;
        int idx = this.indexOf(pFile);
        if (idx >= 0 && idx < this.getSize()) {
            this.fireContentsChanged(this, idx, idx);
        } else if (this.getSize() > 0) {
            fireContentsChanged(this, 0, this.getSize() - 1);
        }
    }

    @Override
    public void invalidateFileCache() {
        // Also stops any running scan, so a scan started before the invalidation cannot repopulate
        // the cache afterwards.
        super.invalidateFileCache();
        this.cancelLoadThread();
    }

    @Override
    public final void validateFileCache() {
        // Final, so every rescan goes through validateFileCacheImpl with UI notification
        // requested.
        this.validateFileCache(true);
    }

    public final void validateFileCache(boolean pNotifyUI) {
        File currentDir = this.getCurrentDirToRescan();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("validateFileCache for : " + currentDir + ", notify: " + pNotifyUI);
        }
        if (currentDir != null) {
            this.validateFileCacheImpl(currentDir, pNotifyUI);
        }
    }

    protected File getCurrentDirToRescan() {
        ScpFileChooser fc = this.getFileChooser();
        File result = null;
        if (fc != null) {
            result = fc.getCurrentDirectory();
        }
        return result;
    }

    /**
     * Instead of scanning the file list in the event handling thread do that in a
     * background thread.
     * @param pCurrentDir directory to scan
     * @param pNotifyUI flag to notify UI to do refresh once finished
     */
    protected void validateFileCacheImpl(final File pCurrentDir, boolean pNotifyUI) {
        if (pCurrentDir == null) return;

        // The previous scan is cancelled before the fetch ID advances. setBusy receives the new
        // ID, and from then on only the new thread's setBusy calls match mFetchID.
        this.cancelLoadThread();

        MWindowsFileChooserUI ui = this.getFileChooser().getUI();
        // Notification is requested only when the UI also allows dispatching on rescans.
        pNotifyUI = (pNotifyUI && ui.isDispatchRescanningEnabled());
        this.setBusy(true, pNotifyUI, ++this.mFetchID, pCurrentDir.getPath());

        // perform file fetching in background
        mLoadThread = this.createLoadFilesThread(pCurrentDir, mFetchID, pNotifyUI);
        mLoadThread.start();
    }

    protected LoadFilesThread createLoadFilesThread(File pCurrDir, int pFtchID, boolean pNotifyUI) {
        return new LoadFilesThread(pCurrDir, pFtchID, pNotifyUI);
    }

    protected Invoker createInvoker() {
        // On JRE 6 and later the listing runs through ShellFolder's invoke method; older runtimes
        // call the task directly.
        if (EnvUtils.jreVersion() >= 6) {
            return new Java6ShellInvoker();
        }
        return new DirectInvoker();
    }

    protected Invoker getInvoker() {
        if (mInvoker == null) {
            mInvoker = createInvoker();
        }
        return mInvoker;
    }

    protected synchronized void setBusy(final boolean pBusy,
                                        final boolean pNotifyUI,
                                        final int pFid, final String pPath) {
        // A finished older scan is ignored here. For example, if fetch 3 ends after fetch 4
        // started, setBusy(false, ..., 3) does not clear the busy state of fetch 4.
        if (pFid == mFetchID) { // do only once for latest fetching
            boolean oldValue = mBusy;
            mBusy = pBusy;

            // The busy property event is fired only when the value actually flips, and is
            // delivered on the event dispatch thread.
            if (mChangeSupport != null && pBusy != oldValue) {
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        firePropertyChange(BUSY_PROPERTY, !pBusy, pBusy);
                    }
                });
            }

            // The UI rescanning notice is sent for every matching call, even when the busy value
            // is unchanged.
            Runnable r = new Runnable() {
                public void run() {
                    MWindowsFileChooserUI ui = getFileChooser().getUI();
                    ui.setRescanning(new BusyEvent(pBusy, pNotifyUI, pFid, pPath));
                }
            };

            if (SwingUtilities.isEventDispatchThread()) {
                r.run(); // invoke right-away
            } else {
                SwingUtilities.invokeLater(r); // invoke later
            }
        }
    }

    /**
     * Add a PropertyChangeListener.
     *
     * @param listener  The PropertyChangeListener to be added
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (mChangeSupport == null) {
            mChangeSupport = new PropertyChangeSupport(this);
        }
        mChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Remove a PropertyChangeListener.
     *
     * @param listener  The PropertyChangeListener to be removed
     */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (mChangeSupport != null) {
            mChangeSupport.removePropertyChangeListener(listener);
        }
    }

    /**
     * Returns an array of all the property change listeners
     * registered on this model.
     *
     * @return all of this model's <code>PropertyChangeListener</code>s
     *         or an empty array if no property change
     *         listeners are currently registered
     *
     * @see      #addPropertyChangeListener
     * @see      #removePropertyChangeListener
     * @see      java.beans.PropertyChangeSupport#getPropertyChangeListeners
     */
    @Override
    public PropertyChangeListener[] getPropertyChangeListeners() {
        if (mChangeSupport == null) {
            return new PropertyChangeListener[0];
        }
        return mChangeSupport.getPropertyChangeListeners();
    }

    /**
     * Support for reporting bound property changes.
     * This method can be called when a bound property has changed and it will
     * send the appropriate PropertyChangeEvent to any registered
     * PropertyChangeListeners.
     *
     * @param propertyName The property whose value has changed.
     * @param oldValue The property's previous value.
     * @param newValue The property's new value.
     */
    @Override
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Listeners live only in this lazily created support, so nothing fires before the first
        // listener is added.
        if (mChangeSupport != null) {
            mChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * This class is called within the EventQueue to work on the object's internal structure
     * and notify UI on the file changes.
     *
     */
    protected class DoChangeContents implements Runnable {
        private final List<File> mAddFiles;
        private final List<File> mRemFiles;
        private boolean mDoFire = true;
        private final int mFid;
        private int mAddStart = 0;
        private int mRemStart = 0;

        /**
         * Constructs a DoChangeContents
         *
         * @param pAddFiles files to insert, may be null
         * @param pAddStart insert position
         * @param pRemFiles files to remove, may be null
         * @param pRemStart position of the first removed file
         * @param pFid fetch ID this change belongs to
         */
        public DoChangeContents(List<File> pAddFiles, int pAddStart,
                                List<File> pRemFiles, int pRemStart, int pFid) {
            mAddFiles = pAddFiles; mAddStart = pAddStart;
            mRemFiles = pRemFiles; mRemStart = pRemStart;
            mFid = pFid;
        }

        /**
         * cancel remaining tasks
         */
        public synchronized void cancel() {
            mDoFire = false;
        }

        /**
         * Runs this operation.
         */
        public synchronized void run() {
            // Dropped if a newer fetch has started since this change was computed, or if it was
            // cancelled.
            if (mFetchID != mFid || !mDoFire) return;
            int remSize = mRemFiles == null ? 0 : mRemFiles.size();
            int addSize = mAddFiles == null ? 0 : mAddFiles.size();

            // Removal runs before insertion, so mAddStart indexes into the cache after the
            // removal. removeAll drops every element equal to one in mRemFiles. When mRemFiles is
            // the cache itself, the whole cache is cleared.
            synchronized (getFileCache()) {
                if (remSize > 0) {
                    getFileCache().removeAll(mRemFiles);
                }
                if (addSize > 0) {
                    getFileCache().addAll(mAddStart, mAddFiles);
                }
                // Clear the inherited files and directories fields through reflection.
                try {
                    // The inherited files and directories fields are nulled so they are not left
                    // reflecting the old cache contents.
                    Field f = BasicDirectoryModel.class.getDeclaredField("files");
                    f.setAccessible(true);
                    f.set(ScpDirectoryModel.this, null);
                    f = BasicDirectoryModel.class.getDeclaredField("directories");
                    f.setAccessible(true);
                    f.set(ScpDirectoryModel.this, null);
                } catch (Exception e) {
                    LOGGER.error("Exception accessing inherited inner fields: " + e, e);
                }
            }

            // Ranges are inclusive. For example, removing 2 files starting at 3 fires the interval
            // 3..4; anything mixed falls back to a full contents change.
            if (remSize > 0 && addSize == 0) {
                // Only removed.
                fireIntervalRemoved(ScpDirectoryModel.this, mRemStart, mRemStart + remSize - 1);
            } else if (addSize > 0 && remSize == 0 && getFileCache().size() >= (addSize + mAddStart)) {
                // Only added.
                fireIntervalAdded(ScpDirectoryModel.this, mAddStart, mAddStart + addSize - 1);
            } else {
                fireContentsChanged();
            }
        }
    }

    /**
     * Build list files in background thread
     */
    protected class LoadFilesThread extends Thread {
        private final File mCurrentDirectory;
        private final int mFid;
        private final boolean mNotifyUI;   // notify ui once done
        /**
         * Holds every change this thread posted, so cancelRunnables can stop ones still waiting on
         * the event queue.
         */
        Vector<DoChangeContents> mRunnables = new Vector<DoChangeContents>(10);

        public LoadFilesThread(File pCurrentDirectory, int pFid, boolean pNotifyUI) {
            super("Scp-File-Loading-Thread-" + pFid);
            mCurrentDirectory = pCurrentDirectory;
            mFid = pFid;
            mNotifyUI = pNotifyUI;
        }

        @Override
        public boolean isInterrupted() {
            return super.isInterrupted();
        }

        /**
         * Runs file listing in background
         */
        @Override
        public void run() {
            try {
                this.run0();
            } catch (Throwable e) {
                if (e instanceof InterruptedException) {
                    LOGGER.trace("LoadFilesThread canceled");
                    return;
                }
                LOGGER.debug("LoadFilesThread stopped: " + e, e);
            } finally {
                // Runs even on cancellation, so the busy state is cleared, but only while this
                // thread's fetch ID is still the latest.
                setBusy(false, mNotifyUI, mFid, mCurrentDirectory.getPath());
            }
        }

        /**
         * Run the controlled body
         * @throws Exception
         */
        public void run0() throws Exception {
            // List, filter and sort the files through the invoker and compute the cache change
            DoChangeContents doChangeContents = getInvoker().invoke(
                    new Callable<DoChangeContents>() {
                        public DoChangeContents call() throws Exception {
                            ScpFileChooser filechooser = getFileChooser();
                            FileSystemView fileSystem = filechooser.getFileSystemView();
                            File[] list = fileSystem.getFiles(mCurrentDirectory, filechooser.isFileHidingEnabled());
                            Vector<File> acceptsList = new Vector<File>();
                            // Each interrupt check returns null, so a cancelled scan posts no
                            // change.
                            if (!isInterrupted() && list != null) {
                                for (int i = 0; i < list.length; i++) {
                                    if (filechooser.accept(list[i])) {
                                        acceptsList.addElement(list[i]);
                                    }
                                }
                                if (isInterrupted()) {
                                    return null; // cancelled
                                }
                                sort(acceptsList);

                                Vector<File> newDirectories = new Vector<File>(50);
                                Vector<File> newFiles = new Vector<File>();

                                for (int i = 0; i < acceptsList.size(); i++) {
                                    File f = acceptsList.elementAt(i);
                                    // Directories are kept even when file selection is disabled.
                                    // Plain files are kept only when file selection is enabled.
                                    boolean isTraversable = filechooser.isTraversable(f);
                                    if (isTraversable) {
                                        newDirectories.addElement(f);
                                    } else if (!isTraversable && filechooser.isFileSelectionEnabled()) {
                                        newFiles.addElement(f);
                                    }
                                    // We don't notify while interrupted
                                    if (isInterrupted()) {
                                        return null; // cancelled
                                    }
                                }
                                // Directories come first, then files, each group in sorted order.
                                Vector<File> newFileCache = new Vector<File>(newDirectories);
                                newFileCache.addAll(newFiles);

                                int newSize = newFileCache.size();
                                int oldSize = getFileCache().size();
                                if (newSize > oldSize) {
                                    //
                                    // See if interval was inserted, add if true
                                    //
                                    int start = oldSize;
                                    int end = newSize;
                                    // The first mismatch becomes the insert point, and end is
                                    // where the old element at that point reappears. With no
                                    // mismatch the new entries were appended: start=oldSize,
                                    // end=newSize. For example, old [a,c,d] and new [a,b,c,d] give
                                    // start=1, end=2, and the tails [c,d] match, so [b] is
                                    // inserted at 1.
                                    for (int i = 0; i < oldSize; i++) {
                                        if (!newFileCache.get(i).equals(getFileCache().get(i))) {
                                            start = i;
                                            for (int j = i; j < newSize; j++) {
                                                if (newFileCache.get(j).equals(getFileCache().get(i))) {
                                                    end = j;
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    // If the old element never reappears, end stays newSize. The
                                    // empty new tail then cannot equal the non-empty old tail, and
                                    // the code falls through to a full rebuild.
                                    if (start >= 0 && end > start &&
                                            newFileCache.subList(end, newSize).equals(getFileCache().subList(start, oldSize))) {
                                        if (isInterrupted()) {
                                            return null; // cancelled
                                        }
                                        return new DoChangeContents(newFileCache.subList(start, end), start, null, 0, mFid);
                                    }
                                } else if (newSize < oldSize) {
                                    // See if interval was removed, remove if true
                                    int start = -1;
                                    int end = -1;
                                    // Only a single contiguous block is detected. For example, old
                                    // [a,b,c,d] and new [a,d] give start=1, end=3, removing [b,c].
                                    // A removal at the tail leaves start at -1 and falls through
                                    // to a rebuild.
                                    for (int i = 0; i < newSize; i++) {
                                        if (!newFileCache.get(i).equals(getFileCache().get(i))) {
                                            start = i;
                                            end = i + oldSize - newSize;
                                            break;
                                        }
                                    }
                                    if (start >= 0 && end > start &&
                                            getFileCache().subList(end, oldSize).equals(newFileCache.subList(start, newSize))) {
                                        if (isInterrupted()) {
                                            return null; // cancelled
                                        }
                                        // Copied because a subList is a view of the cache, and
                                        // removeAll on that same cache would invalidate the view
                                        // while it is being used.
                                        return new DoChangeContents(null, 0, new Vector<File>(getFileCache().subList(start, end)), start, mFid);
                                    }
                                }

                                // Something changed, rebuild
                                if (!getFileCache().equals(newFileCache)) {
                                    if (isInterrupted()) {
                                        cancelRunnables(mRunnables);
                                    }
                                    // The live cache is passed as the removal list, so at run time
                                    // the whole current cache is cleared before the new list is
                                    // inserted at 0.
                                    return new DoChangeContents(newFileCache, 0, getFileCache(), 0, mFid);
                                }
                            }
                            return null;
                        }
                    });

            // null when no file was added, removed or re-sorted
            if (doChangeContents != null) {
                // Recorded before posting so the change can be cancelled while it is still queued.
                mRunnables.addElement(doChangeContents);
                SwingUtilities.invokeLater(doChangeContents);
            }
        }

        public void cancelRunnables(Vector<DoChangeContents> runnables) {
            for (int i = 0; i < runnables.size(); i++) {
                runnables.elementAt(i).cancel();
            }
        }

        public void cancelRunnables() {
            cancelRunnables(mRunnables);
        }
    }

    /**
     * Runs tasks through ShellFolder's invoke method from the calling thread.
     */
    static class Java6ShellInvoker implements Invoker {
        public <T> T invoke(final Callable<T> task) throws Exception {
            // Runs the task from the calling thread through ShellFolder's non-public invoke
            // method. Exceptions are logged rather than rethrown.
            Object result = null;
            try {
                Method m = ShellFolder.class.getDeclaredMethod("invoke", Callable.class);
                m.setAccessible(true);
                result = m.invoke(null, task);
            } catch (Exception e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
            return (T)result;
        }
    }

    /**
     * Runs tasks directly on the calling thread.
     */
    protected static class DirectInvoker implements Invoker {
        public DirectInvoker() {}

        public <T> T invoke(final Callable<T> task) throws Exception {
            return task.call();
        }
    }

    /**
     * Datum for fileBusy notification purposes
     *
     */
    public static class BusyEvent {
        private final boolean mBusy;
        private final boolean mNotifyUI;
        private final long mFetchID;
        private final String mThread;
        private final String mPath;

        /**
         * Construct a BusyEvent with given parameters
         * @param pBusy given true for busy, false for done
         * @param pNotifyUI true to ask file chooser to rescan current directory
         * @param pFetchID file fetching ID
         * @param pPath path being scanned for files
         */
        public BusyEvent(boolean pBusy, boolean pNotifyUI, long pFetchID, String pPath) {
            mBusy = pBusy;
            mNotifyUI = pNotifyUI;
            mFetchID = pFetchID;
            mPath = pPath;
            // Captures the creating thread's name for toString only.
            mThread = Thread.currentThread().getName();
        }

        /**
         * @return true while rescanning, false when it is complete
         */
        public boolean isBusy() { return mBusy; }

        /**
         * @return true if need to notify file chooser after rescanning
         */
        public boolean isNotifyUI() { return mNotifyUI; }

        /**
         * @return the fetchID correlated to this busy event
         */
        public long getFetchID() { return mFetchID; }

        /**
         * return the path being scanned for files
         * @return path being scanned for files
         */
        public String getPath() { return this.mPath; }

        @Override
        public String toString() {
            return "BusyEvent busy: " + mBusy + ", notifyUI: " + mNotifyUI +
                    ", fetch-id: " + mFetchID + ", path: " + mPath +
                    ", ctor-thread: " + mThread;
        }
    }

    /**
     * Decides which thread the directory listing task runs on.
     */
    protected interface Invoker {
        public <T> T invoke(final Callable<T> task) throws Exception;
    }
}
