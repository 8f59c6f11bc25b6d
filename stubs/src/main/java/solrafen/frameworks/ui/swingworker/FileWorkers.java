/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.swingworker), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.ui.swingworker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.commons.io.file.PathUtils;
import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solrafen.frameworks.ui.res.ResourceManager;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.FileUtils;

/**
 * Copies, moves, deletes and measures local files, blocking or in {@link SwingWorker}s shown in
 * progress dialogs. A dialog closes when its worker is done (its "state" property becomes DONE); a
 * failure is then shown in an error message.
 */
public final class FileWorkers {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileWorkers.class);

    private static final ResourceManager RM = ResourceManager.getDefaultResourceManager(FileWorkers.class);

    /** A file and where it is being pasted (copied or moved) to. */
    public static class PastePair {

        private final File mDestination;
        private final File mSource;

        public PastePair(File pDestination, File pSource) {
            mDestination = pDestination;
            mSource = pSource;
        }

        public File getDestination() {
            return mDestination;
        }

        public File getSource() {
            return mSource;
        }

        @Override
        public String toString() {
            return mSource + " -> " + mDestination;
        }
    }

    /** Told before each item of a copy or move. */
    public interface PasteListener {

        /**
         * @param pDest where pSource goes
         * @param pSource the item
         * @param pDone how many items are done already
         * @return false to stop before this item
         */
        boolean willPaste(File pDest, File pSource, int pDone);
    }

    /** Told before each item of a delete. */
    public interface DeleteListener {

        /**
         * @param pFile the item
         * @param pDone how many items are deleted already
         * @return false to stop before this item
         */
        boolean willDelete(File pFile, int pDone);
    }

    /** Counts of a disk usage walk; the listed folders themselves count only when several are listed. */
    public static class DuResult {
        public long dirs;
        public long files;
        public long bytes;

        DuResult copy() {
            DuResult r = new DuResult();
            r.dirs = dirs;
            r.files = files;
            r.bytes = bytes;
            return r;
        }
    }

    /** Told of the running totals of a disk usage walk. */
    public interface DuListener {

        /** @return false to stop the walk */
        boolean progress(DuResult pResult);
    }

    private FileWorkers() {
    }

    private static String text(String pKey) {
        String t = RM.getString(pKey);
        return (t == null) ? pKey : t;
    }

    static String message(String pKey, Object... pArgs) {
        String m = RM.getMessage(pKey, pArgs);
        return (m == null) ? pKey : m;
    }

    /**
     * @return the patterns of names given to copies made in their source's own folder: {0} is the
     *         name without extension, {1} the extension, {2} a number
     */
    public static String[] getGenerateCopyNameFormats() {
        return new String[] {text("copy.name.format.first"), text("copy.name.format.next")};
    }

    // ---- blocking work ----------------------------------------------------------------------

    /**
     * Copies pSources into the folder pDest, or the single source to the path pDest when pDest is
     * not a folder. Existing files are replaced; a copy into its source's own folder gets a new
     * name ("a - Copy.txt").
     *
     * @param pParent unused (the copy asks nothing)
     */
    public static void copy(Component pParent, File pDest, File[] pSources) throws FileUtils.FileException {
        copyFiles(null, pDest, pSources);
    }

    static void copyFiles(PasteListener pListener, File pDest, File[] pSources) throws FileUtils.FileException {
        LOGGER.debug("Copying " + Arrays.toString(pSources) + " to " + pDest);
        boolean destIsDir = pDest.isDirectory();
        if (!destIsDir && pSources.length > 1) {
            throw new FileUtils.FileException(message("copy.error", pSources[0], pDest + " is not a folder"),
                    pSources[0], pDest);
        }
        int done = 0;
        for (File source : pSources) {
            File target = pDest;
            if (destIsDir) {
                boolean sameDir = pDest.getAbsoluteFile().equals(source.getAbsoluteFile().getParentFile());
                String name = sameDir
                        ? FileUtils.generateCopyName(source.getName(), getGenerateCopyNameFormats(),
                                Arrays.asList(ConversionUtils.nameStringsFromFiles(pDest.listFiles())))
                        : source.getName();
                target = new File(pDest, name);
                if (source.isDirectory() && (FileUtils.isParent(source, pDest) || source.equals(pDest))) {
                    throw new FileUtils.FileException(message("move.inside-source.error"), source, pDest);
                }
            }
            if (pListener != null && !pListener.willPaste(target, source, done)) {
                return;
            }
            try {
                copyTree(source.toPath(), target.toPath());
            } catch (IOException e) {
                throw new FileUtils.FileException(message("copy.error", source, e.getLocalizedMessage()), source,
                        pDest, e);
            }
            done++;
        }
    }

    /** Copies a file, a link or a folder with all it holds (links as links); existing files are replaced. */
    private static void copyTree(Path pSource, Path pTarget) throws IOException {
        if (Files.isDirectory(pSource, LinkOption.NOFOLLOW_LINKS)) {
            PathUtils.copyDirectory(pSource, pTarget, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
        } else {
            Files.copy(pSource, pTarget, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES,
                    LinkOption.NOFOLLOW_LINKS);
        }
    }

    /** Moves pSources into the folder pDest, or the single source to the path pDest. */
    static void moveFiles(PasteListener pListener, File pDest, File[] pSources) throws FileUtils.FileException {
        LOGGER.debug("Moving " + Arrays.toString(pSources) + " to " + pDest);
        int done = 0;
        for (File source : pSources) {
            if (pDest.equals(source) || pDest.equals(source.getParentFile())) {
                throw new FileUtils.FileException(message("move.identical.error"), source, pDest);
            }
            if (source.isDirectory()) {
                if (pDest.isFile()) {
                    throw new FileUtils.FileException(message("move.is-a-file.error"), source, pDest);
                }
                if (pDest.isDirectory() && FileUtils.isParent(source, pDest)) {
                    throw new FileUtils.FileException(message("move.inside-source.error"), source, pDest);
                }
            }
            File target = pDest.isDirectory() ? new File(pDest, source.getName()) : pDest;
            if (pListener != null && !pListener.willPaste(pDest, source, done)) {
                return;
            }
            try {
                try {
                    Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (DirectoryNotEmptyException e) {
                    // a folder to another file system, or onto a folder that has files
                    copyTree(source.toPath(), target.toPath());
                    PathUtils.delete(source.toPath());
                }
            } catch (IOException e) {
                throw new FileUtils.FileException(message("move.error", source, e.getLocalizedMessage()), source,
                        pDest, e);
            }
            done++;
        }
    }

    /** Deletes pFiles, folders with all they hold. */
    static void deleteFiles(DeleteListener pListener, File[] pFiles) throws FileUtils.FileException {
        LOGGER.debug("Deleting " + Arrays.toString(pFiles));
        int done = 0;
        for (File f : pFiles) {
            if (pListener != null && !pListener.willDelete(f, done)) {
                return;
            }
            try {
                PathUtils.delete(f.toPath());
            } catch (IOException e) {
                throw new FileUtils.FileException(message("delete.error", f, e.getLocalizedMessage()), f, f, e);
            }
            done++;
        }
    }

    /**
     * Counts the folders, files and bytes under pFiles (links are not followed), telling pListener
     * of the totals now and then and at the end.
     *
     * @return the totals, as far as the walk went
     */
    public static DuResult du(File[] pFiles, DuListener pListener) {
        final DuResult result = new DuResult();
        final long[] lastReport = {System.currentTimeMillis()};
        final boolean[] stopped = {false};
        final DuListener listener = pListener;
        for (File f : pFiles) {
            if (stopped[0]) {
                break;
            }
            final Path root = f.toPath();
            final boolean countRoot = pFiles.length > 1;
            try {
                Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path pDir, BasicFileAttributes pAttrs) {
                        if (!pDir.equals(root) || countRoot) {
                            result.dirs++;
                        }
                        return report();
                    }

                    @Override
                    public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) {
                        result.files++;
                        result.bytes += pAttrs.size();
                        return report();
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path pFile, IOException pError) {
                        LOGGER.debug("Cannot read " + pFile + ": " + pError.getLocalizedMessage());
                        return FileVisitResult.CONTINUE;
                    }

                    private FileVisitResult report() {
                        long now = System.currentTimeMillis();
                        if (listener != null && now - lastReport[0] >= 100) {
                            lastReport[0] = now;
                            if (!listener.progress(result.copy())) {
                                stopped[0] = true;
                                return FileVisitResult.TERMINATE;
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                LOGGER.warn("Cannot measure " + f + ": " + e.getLocalizedMessage());
            }
        }
        if (listener != null && !stopped[0]) {
            listener.progress(result.copy());
        }
        return result;
    }

    // ---- workers and dialogs ----------------------------------------------------------------

    private abstract static class LocalPasteWorker extends FilePasteWorker {
        protected final File mDest;
        protected final File[] mSources;
        private PastePair mPrevious;

        LocalPasteWorker(File pDest, File[] pSources) {
            mDest = pDest;
            mSources = pSources;
        }

        protected boolean handleWillPaste(File pDest, File pSource, int pDone) {
            PastePair pair = new PastePair(pDest, pSource);
            publish(pair);
            getPropertyChangeSupport().firePropertyChange("pair", mPrevious, pair);
            mPrevious = pair;
            setProgress(pDone * 100 / mSources.length);
            return !isCancelled();
        }

        @Override
        protected FileUtils.FileException doInBackground() {
            try {
                work();
                if (!isCancelled()) {
                    setProgress(100);
                }
                return null;
            } catch (FileUtils.FileException e) {
                LOGGER.error(e.getLocalizedMessage());
                return e;
            }
        }

        abstract void work() throws FileUtils.FileException;
    }

    private static final class CopyWorker extends LocalPasteWorker {
        CopyWorker(File pDest, File[] pSources) {
            super(pDest, pSources);
        }

        @Override
        void work() throws FileUtils.FileException {
            copyFiles(this::handleWillPaste, mDest, mSources);
        }
    }

    private static final class MoveWorker extends LocalPasteWorker {
        MoveWorker(File pDest, File[] pSources) {
            super(pDest, pSources);
        }

        @Override
        void work() throws FileUtils.FileException {
            moveFiles(this::handleWillPaste, mDest, mSources);
        }
    }

    private static final class DeleteWorker extends FileDeleteWorker {
        private final File[] mFiles;
        private File mPrevious;

        DeleteWorker(File[] pFiles) {
            mFiles = pFiles;
        }

        @Override
        protected FileUtils.FileException doInBackground() {
            try {
                deleteFiles((f, done) -> {
                    publish(f);
                    getPropertyChangeSupport().firePropertyChange("file", mPrevious, f);
                    mPrevious = f;
                    setProgress(done * 100 / mFiles.length);
                    return !isCancelled();
                }, mFiles);
                if (!isCancelled()) {
                    setProgress(100);
                }
                return null;
            } catch (FileUtils.FileException e) {
                LOGGER.error(e.getLocalizedMessage());
                return e;
            }
        }
    }

    /**
     * Shows pWorker's view with a Cancel button in a dialog, starts the worker and closes the
     * dialog when the worker is done, then shows the failure if there was one.
     */
    private static void showAndRun(Window pOwner, boolean pModal, String pTitle, final SwingWorker<FileUtils.FileException, ?> pWorker,
            JComponent pView, PropertyChangeListener pListener) {
        final JDialog dialog = new JDialog(pOwner, pTitle,
                pModal ? JDialog.DEFAULT_MODALITY_TYPE : JDialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JButton cancel = new JButton(text("cancel"));
        cancel.addActionListener(e -> pWorker.cancel(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancel);
        dialog.getContentPane().add(pView, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(pOwner);
        pWorker.addPropertyChangeListener(e -> {
            if ("state".equals(e.getPropertyName()) && e.getNewValue() == SwingWorker.StateValue.DONE) {
                dialog.dispose();
                showFailure(pOwner, pWorker);
            }
        });
        if (pListener != null) {
            pWorker.addPropertyChangeListener(pListener);
        }
        pWorker.execute();
        dialog.setVisible(true);
    }

    private static void showFailure(Window pOwner, SwingWorker<FileUtils.FileException, ?> pWorker) {
        if (pWorker.isCancelled()) {
            return;
        }
        try {
            FileUtils.FileException failure = pWorker.get();
            if (failure != null) {
                JOptionPane.showMessageDialog(pOwner, failure.getLocalizedMessage(), text("error.dialog.title"),
                        JOptionPane.ERROR_MESSAGE);
            }
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("File worker failed: " + e, e);
        }
    }

    /** Deletes pFiles in the background, showing the progress in a dialog. */
    public static FileDeleteWorker deleteNonBlockingDialog(Window pOwner, boolean pModal,
            PropertyChangeListener pListener, File[] pFiles) {
        DeleteWorker worker = new DeleteWorker(pFiles);
        showAndRun(pOwner, pModal, message("delete.dialog.title"), worker, worker.getUI(), pListener);
        return worker;
    }

    /** Copies pSources to pDest (see {@link #copy}) in the background, showing the progress in a dialog. */
    public static FilePasteWorker copyNonBlockingDialog(Window pOwner, boolean pModal,
            PropertyChangeListener pListener, File pDest, File[] pSources) {
        CopyWorker worker = new CopyWorker(pDest, pSources);
        showAndRun(pOwner, pModal, message("copy.dialog.title"), worker, worker.getUI(), pListener);
        return worker;
    }

    /** Moves pSources into pDest in the background, showing the progress in a dialog. */
    public static FilePasteWorker moveNonBlockingDialog(Window pOwner, boolean pModal,
            PropertyChangeListener pListener, File pDest, File[] pSources) {
        MoveWorker worker = new MoveWorker(pDest, pSources);
        showAndRun(pOwner, pModal, message("move.dialog.title"), worker, worker.getUI(), pListener);
        return worker;
    }
}
