package valdelin.view;

import java.awt.LayoutManager;

import javax.swing.JPanel;

import valdelin.model.WatchFolderFace;

// an inner view to mutualise code between any InternalView plugin action
// the view hold an information about the WatchFolder that is bound to the view
//
abstract class ViewWatchFolder extends JPanel {

    private WatchFolderFace mWatchFolder;

    ViewWatchFolder() {
        super();
    }

    ViewWatchFolder(LayoutManager pLayout) {
        super(pLayout);
    }


    void setWatchFolderSelected(WatchFolderFace pWatchFolder) {
        mWatchFolder= pWatchFolder;
    }

    void setWatchFolderDeleted(WatchFolderFace pWatchFolder) {
        // Clears the binding whatever watch folder is passed.
        mWatchFolder= null;
    }

    /**
     * Null before any selection and after a deletion.
     */
    public WatchFolderFace getWatchFolder() {
        return mWatchFolder;
    }
 }
