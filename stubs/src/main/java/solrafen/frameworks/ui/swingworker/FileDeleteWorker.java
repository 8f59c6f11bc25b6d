/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.swingworker), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.ui.swingworker;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;

import org.jdesktop.swingworker.SwingWorker;

import solrafen.frameworks.util.FileUtils;

/**
 * A background delete. Subclasses do the work in {@code doInBackground}, publish each file before
 * deleting it and set the progress (0 to 100); the result is the failure that stopped the work,
 * or null. {@link #getUI()} shows the file being deleted and the progress.
 */
public abstract class FileDeleteWorker extends SwingWorker<FileUtils.FileException, File> {

    private ProgressView mView;

    /** @return a view of this worker's progress (made on first call, on the event thread). */
    public JComponent getUI() {
        if (mView == null) {
            mView = new ProgressView(this);
        }
        return mView;
    }

    @Override
    protected void process(List<File> pChunks) {
        if (mView != null && !pChunks.isEmpty()) {
            mView.setLines(FileWorkers.message("delete.file.label", pChunks.get(pChunks.size() - 1).getPath()), " ");
        }
    }
}
