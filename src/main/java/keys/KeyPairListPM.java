/*
 * Presentation model behind the key-pair list view. It wraps the list's model in a filtered list
 * model, keeps its own selection model over that filtered list, and exposes import, new, edit,
 * delete and manage actions. The inner listener classes only forward action and mouse events to
 * the private handlers, which show modal dialogs and then change the underlying KeyPairList.
 * Selection indexes refer to the filtered model, so lookups by index go through filteredListModel.
 * A selection listener recomputes which actions are enabled on each selection change.
 */
package keys;

import solrafen.frameworks.ui.view.AsAction;
import solrafen.frameworks.ui.view.ViewUtils;

import com.jcraft.jsch.JSchException;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.common.collect.ArrayListModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.EventObject;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyPairListPM {

    private final class DeleteListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            KeyPairListPM.this.handleDeleteActionPerformed(e);
        }
    }

    private final class DoubleClickHandler extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Acts only on the second click of a double click and only when a row is selected.
            // editSelectedItem then edits the first selected row, not necessarily the clicked one.
            if ((e.getClickCount() == 2) && (getSelectedValue() != null)) {
                editSelectedItem(e);
            }
        }
    }

    private final class EditListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            KeyPairListPM.this.handleEditActionPerformed(e);
        }
    }

    private final class NewListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            KeyPairListPM.this.handleNewActionPerformed(e);
        }
    }
    
    private final class ImportListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            KeyPairListPM.this.handleImportActionPerformed(e);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyPairListPM.class);

    private AsAction deleteAction;

    private AsAction editAction;

    private ListModel filteredListModel;

    private KeyPairList keyPairList;

    private static String sLastVisitedDir;

    private KeyPairListDialogAction manageAction;

    private AsAction newAction;

    private AsAction importAction;

    private SelectionInList<KeyPair> selectionInListModel;

    private ListSelectionModel selectionModel;

    public KeyPairListPM() {
        this(new KeyPairList());
    }

    public KeyPairListPM(KeyPairList keyPairList) {
        this.keyPairList = keyPairList;
        initModels();
        initEventHandling();
    }

    /**
     * Opens a modal editor on a fresh presentation model for the first selected key. After the
     * editor closes, the key's row in the underlying list model is announced as changed so views
     * redraw the edited fields, and the editor's model is disposed. Does nothing when no row is
     * selected.
     */
    private void editSelectedItem(EventObject e) {
        KeyPair key = getSelectedValue();
        if (key != null) {
            final KeyPairPM pm = new KeyPairPM(key);
            EditKeyPairDialog.construct(ViewUtils.getActiveWindow(), true, pm).setVisible(true);
            ((ArrayListModel) keyPairList.getListModel()).fireContentsChanged(keyPairList.indexOf(key));
            pm.dispose();
        }
    }

    public AsAction getDeleteAction() {
        return this.deleteAction;
    }

    /**
     * Returns a new handler on each call; each handler reads the shared selection at click time.
     */
    public MouseListener getDoubleClickHandler() {
        return new DoubleClickHandler();
    }

    public AsAction getEditAction() {
        return this.editAction;
    }

    public AsAction getImportAction() {
        return importAction;
    }

    public ListModel getListModel() {
        return this.filteredListModel;
    }

    public KeyPairListDialogAction getManageAction() {
        return this.manageAction;
    }

    public AsAction getNewAction() {
        return this.newAction;
    }

    public KeyPair getSelectedValue() {
        // Uses the lowest selected index, so with rows 1 and 3 selected it returns the key at
        // filtered row 1. An index of -1 means the selection is empty.
        final int i = getSelectionModel().getMinSelectionIndex();
        return i == -1 ? null : (KeyPair) this.filteredListModel.getElementAt(i);
    }

    public KeyPair[] getSelectedValues() {
        final ListSelectionModel sm = getSelectionModel();
        final ListModel dm = this.filteredListModel;
        final int iMin = sm.getMinSelectionIndex();
        final int iMax = sm.getMaxSelectionIndex();
        if ((iMin < 0) || (iMax < 0)) {
            return new KeyPair[0];
        }
        // The array is sized to the span of the selected range and then trimmed. For example, with
        // rows 2 and 5 selected, tmp has 4 slots, n ends at 2, and a 2-element array is returned.
        // Null elements are skipped.
        KeyPair[] tmp = new KeyPair[1 + (iMax - iMin)];
        int n = 0;
        for (int i = iMin; i <= iMax; i++) {
            if (sm.isSelectedIndex(i)) {
                final KeyPair kp = (KeyPair) dm.getElementAt(i);
                if (kp != null) {
                    tmp[n++] = kp;
                }
            }
        }
        KeyPair[] selected = new KeyPair[n];
        System.arraycopy(tmp, 0, selected, 0, n);
        return selected;
    }

    public SelectionInList<KeyPair> getSelectionInListModel() {
        return this.selectionInListModel;
    }

    public ListSelectionModel getSelectionModel() {
        return this.selectionModel;
    }

    private void handleDeleteActionPerformed(ActionEvent e) {
        // The message states a count only for more than one key; an empty selection also gets the
        // single-key message.
        final KeyPair keys[] = getSelectedValues();
        String message;
        if (keys.length > 1)
            message = Messages.getMessage("KeyPairListPM.confirm.delete.multiple", keys.length);
        else
            message = Messages.getString("KeyPairListPM.confirm.delete.single");

        int choice = JOptionPane.showConfirmDialog(ViewUtils.getActiveWindow(), message, Messages.getString("confirm.deletion.dialog.title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // The dialog offers OK and Cancel, and JOptionPane's OK_OPTION has the same value as
        // YES_OPTION. Only OK continues; Cancel or closing the dialog returns.
        if (choice != JOptionPane.YES_OPTION)
            return;

        for (KeyPair key : keys) {
            try {
                key.delete();
            } catch (PropertyVetoException ex) {
                // deletion was vetoed - keep this key in the list
                continue;
            }
            // A failing remove is only logged, so one key's failure does not stop the remaining
            // keys.
            try {
                keyPairList.remove(key);
            } catch (Exception ex) {
                LOGGER.error("Error while deleting key-pair: " + key, ex);
            }
        }
    }

    private void handleEditActionPerformed(ActionEvent e) {
        editSelectedItem(e);
    }

    private void handleNewActionPerformed(ActionEvent e) {

        // One key and one dialog are reused across rounds, so after a rejected attempt the dialog
        // reopens on the same key.
        final KeyPair key = keyPairList.createKeyPair();
        final AddKeyPairDialog dialog = AddKeyPairDialog.construct(ViewUtils.getActiveWindow(), true, key);
        // Show the dialog again until a key was created or the user cancels
        while (true) {
            dialog.setVisible(true);
            if (!dialog.isOk()) {
                return;
            }
            // Looks up the identity together with the key's shared flag. A match shows an error
            // and loops back to the dialog before any files are created.
            if (keyPairList.get(key.getIdentity(), key.isShared()) != null) {
                JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(), Messages.getMessage("KeyPairListPM.already-exist.error", key.getIdentity()),
                        Messages.getString("KeyPairListPM.duplicate-identity.error"), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            try {
                // A creation failure is shown to the user, and the dialog reopens instead of the
                // handler returning.
                key.create();
            } catch (Exception ex) {
                ViewUtils.logAndShowError(LOGGER, null, Messages.getMessage("KeyPairListPM.creating-key.error", ex.getLocalizedMessage()));
                continue;
            }

            // Add the new private key to the list
            keyPairList.addSorted(key);

            // The filter may hide the new key. In that case the index is -1 and the selection is
            // left unchanged.
            final int idx = indexInFilteredModel(key);

            if (idx >= 0) {
                getSelectionModel().setSelectionInterval(idx, idx);
            }
            return;
        }
    }
    
    /**
     * Linear search with equals over the filtered model; returns -1 when the key is absent.
     */
    private int indexInFilteredModel(KeyPair key) {
        for (int i = 0; i < this.filteredListModel.getSize(); i++) {
            if (key.equals(this.filteredListModel.getElementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private void handleImportActionPerformed(ActionEvent e) {
        LOGGER.trace("Creating JFileChooser dialog");

        // sLastVisitedDir is static, so every instance reopens the chooser in the folder of the
        // last chosen key. While it is null, the chooser starts in its default directory.
        JFileChooser chooser = new JFileChooser(sLastVisitedDir);

        chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Accept all files
                return true;
            }
            @Override
            public String getDescription() {
                return Messages.getMessage("KeyPairListPM.retrieve-private-key");
            }
        });
        // Only files can be picked. The filter accepts every file, so any name, including a .pub
        // file, may be chosen.
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnValue = chooser.showOpenDialog(ViewUtils.getActiveWindow());
        
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            try {
                File keyFile = chooser.getSelectedFile();
                String keyPath = keyFile.getCanonicalPath();
                
                LOGGER.trace("Selected key: " + keyPath);
                
                // The folder is remembered before any validation, so a rejected import still
                // updates the starting folder.
                sLastVisitedDir = FilenameUtils.getFullPath(keyPath);
                
                String identity = keyFile.getName();
                // Either half of the pair can be chosen: picking id_rsa.pub yields the identity
                // id_rsa, and picking id_rsa keeps the name unchanged.
                if (identity.endsWith(".pub")) {
                    identity = FilenameUtils.removeExtension(identity);
                }
                // Names longer than 50 characters are rejected with an IOException, which is
                // caught below and shown as an error.
                if (identity.length() > 50)
                    throw new IOException(Messages.getMessage("KeyPairListPM.importing-key.invalid-name", 50));
                
                LOGGER.trace("Importing KeyPair: " + identity);
                
                File sourceKeyDir = new File(FilenameUtils.getFullPath(keyPath));
                File privateKeyFile = new File(sourceKeyDir, identity);
                if (!privateKeyFile.exists()) {
                    // The private key must exist next to the selected file
                    throw new IOException(Messages.getMessage("KeyPairListPM.importing-key.invalid-private"));
                }
                
                // Loading writes a missing public key file next to the private key; that file is
                // only needed for the copy, so the user's folder is left as it was.
                File sourcePublicKeyFile = new File(sourceKeyDir, KeyPair.getPublicKeyFileName(identity));
                // Checked before the KeyPair is built or copied, so the cleanup can tell a file
                // that already existed from one written during import.
                boolean sourceHadPublicKey = sourcePublicKeyFile.exists();

                // Create a KeyPair from the selected key files
                KeyPair key = new KeyPair(identity, sourceKeyDir, null, false);

                // Copy the key to the user's key folder
                try {
                    key = key.copyKeyToUserFolder();
                } finally {
                    // Runs in finally, so a public key file written during import is removed even
                    // when copying throws.
                    if (!sourceHadPublicKey) {
                        sourcePublicKeyFile.delete();
                    }
                }
                // The list is refreshed only when the copy returns a key; a null result leaves the
                // list as it is and shows no message.
                if (key != null) {
                    // Refresh the current key list - we copied files to the users keys folder
                    keyPairList.refresh();
                    LOGGER.trace("Successfully imported key: " + identity);
                }
            } catch (IOException ex) {
                // Covers file-system failures and the name and private-key checks above. Key
                // problems reported through JSchException get a separate invalid-key message.
                ViewUtils.logAndShowError(LOGGER, null, Messages.getMessage("KeyPairListPM.creating-key.error", ex.getLocalizedMessage()), ex);
            } catch (JSchException ex) {
                ViewUtils.logAndShowError(LOGGER, null, Messages.getString("KeyPairListPM.creating-key.invalid"), ex);
            }
        }
    }

    private void initEventHandling() {
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateActionEnablement();
            }
        });
    }

    private void initModels() {
        // The filtered model is created first because the SelectionInList and all index lookups
        // depend on it.
        filteredListModel = Helpers.createFilteredKeyPairListModel(keyPairList.getListModel());
        this.selectionModel = new DefaultListSelectionModel();
        this.selectionInListModel = new SelectionInList<KeyPair>(this.filteredListModel);

        this.importAction = utils.Helpers.createImportAction(new ImportListener(), Messages.getString("keys.action.description.import"));

        this.newAction = utils.Helpers.createNewAction(new NewListener(), Messages.getString("keys.action.description.new"));

        this.editAction = utils.Helpers.createEditAction(new EditListener(), Messages.getString("keys.action.description.edit"));

        this.deleteAction = utils.Helpers.createDeleteAction(new DeleteListener(), Messages.getString("keys.action.description.delete"));

        // The manage action shares this model's KeyPairList, and its constructor refreshes that
        // list.
        this.manageAction = new KeyPairListDialogAction(keyPairList);
        // Runs once here so that edit and delete start disabled on the empty initial selection,
        // before initEventHandling attaches the selection listener.
        updateActionEnablement();
    }

    private void updateActionEnablement() {

        // Both actions need a selection. A selected key that is shared but not writable disables
        // both actions, and more than one selected key disables only edit. For example, selecting
        // two writable keys leaves delete enabled and edit disabled.
        boolean enableEdit = !getSelectionModel().isSelectionEmpty();
        boolean enableDel = enableEdit;
        for (final KeyPair key : getSelectedValues()) {
            if (key.isShared() && !key.isSharedWritable()) {
                enableEdit = false;
                enableDel = false;
                break;
            }
        }
        // Editing mode is only allowed when exactly one item from the
        // list is selected:
        if (getSelectedValues().length > 1) {
            enableEdit = false;
        }
        getEditAction().setEnabled(enableEdit);
        getDeleteAction().setEnabled(enableDel);
    }
}
