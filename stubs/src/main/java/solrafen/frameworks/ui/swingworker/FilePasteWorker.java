/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.swingworker), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.ui.swingworker;

import java.util.List;

import javax.swing.JComponent;

import org.jdesktop.swingworker.SwingWorker;

import solrafen.frameworks.util.FileUtils;

/**
 * A background copy or move. Subclasses do the work in {@code doInBackground}, publish each
 * {@link FileWorkers.PastePair} before pasting it and set the progress (0 to 100); the result is
 * the failure that stopped the work, or null. {@link #getUI()} shows the pair being pasted and the
 * progress.
 */
public abstract class FilePasteWorker extends SwingWorker<FileUtils.FileException, FileWorkers.PastePair> {

    private ProgressView mView;

    /** @return a view of this worker's progress (made on first call, on the event thread). */
    public JComponent getUI() {
        if (mView == null) {
            mView = new ProgressView(this);
        }
        return mView;
    }

    @Override
    protected void process(List<FileWorkers.PastePair> pChunks) {
        if (mView != null && !pChunks.isEmpty()) {
            FileWorkers.PastePair last = pChunks.get(pChunks.size() - 1);
            mView.setLines(FileWorkers.message("paste.from.label", last.getSource().getPath()),
                    FileWorkers.message("paste.to.label", last.getDestination().getPath()));
        }
    }
}
