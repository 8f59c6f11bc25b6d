/*
 * Swing action that opens a remote file chooser on the peer's storage target directory and keeps
 * the file the user picks. The chooser hands its choice to a callback, which stores it through
 * setSelectedFile. That setter fires a selectedFile property change, so callers should listen for
 * that property rather than read the field straight after actionPerformed.
 */
package connection;

import solrafen.frameworks.ui.view.ViewUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;

import remote.RemoteFile;

import calsalor.ScpFileChooser;

public class BrowsePeerAction extends AbstractAction {
    /**
     * Key for the change event fired by setSelectedFile; listeners register with
     * addPropertyChangeListener and filter on this name.
     */
    public static final String PROPERTY_SELECTED_FILE = "selectedFile";

    private Peer mPeer;
    private File mSelectedFile;

    public BrowsePeerAction(final Peer pPeer) {
        super(Messages.getString("BrowsePeerAction.browse.button"));
        mPeer = pPeer;
        putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_B));
    }

    @Override
    public void actionPerformed(final ActionEvent pE) {
        final ScpFileChooser.SelectDialogListener listener;

        listener = new ScpFileChooser.SelectDialogListener() {
            @Override
			public void selectDone(final RemoteFile file) {
                setSelectedFile(file);
            }
        };
        // mPeer is read at click time, so a setPeer call made before the click changes which peer
        // is browsed.
        ScpFileChooser.showSelectDialog(ViewUtils.getActiveWindow(),
                mPeer.getStorage().getEffectiveTgtDir(), 1, mPeer,
                listener, false);
    }

    public Peer getPeer() {
        return mPeer;
    }

    public File getSelectedFile() {
        return mSelectedFile;
    }

    public void setPeer(final Peer pPeer) {
        mPeer = pPeer;
    }

    public void setSelectedFile(final File pSelectedFile) {
        final File oldValue;

        oldValue = mSelectedFile;
        mSelectedFile = pSelectedFile;
        // AbstractAction skips the event when old and new values are both non-null and equal, so
        // choosing the same file again notifies nobody.
        firePropertyChange(PROPERTY_SELECTED_FILE, oldValue, pSelectedFile);
    }
}
