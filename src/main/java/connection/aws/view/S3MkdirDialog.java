/*
 * Modal dialog that asks for a new folder name and an S3 region and returns them together as
 * S3MkdirParams. The static entry point finds the owning frame or dialog, builds and shows the
 * dialog, and waits until it closes. It returns the parameters only when the user confirmed, and
 * null otherwise.
 */
package connection.aws.view;

import solrafen.frameworks.ui.view.OKCancelDialog;

import connection.aws.S3MkdirParams;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class S3MkdirDialog extends OKCancelDialog {
    private JTextField mNewName;
    private S3AdvancedSettingPanel.S3RegionsCombo mRegionsCombo;
    
    private static Window getWindowForComponent(Component parentComponent)
            throws HeadlessException {
        // A null parent falls back to the shared root frame from JOptionPane.
        if (parentComponent == null)
            return JOptionPane.getRootFrame();
        if (parentComponent instanceof Frame || parentComponent instanceof Dialog)
            return (Window)parentComponent;
        // Otherwise climbs the parent chain until a Frame or Dialog is found. For example, a text
        // field inside a panel inside a JFrame resolves to that frame.
        return getWindowForComponent(parentComponent.getParent());
    }
    
    public static S3MkdirParams getS3MkdirParams(Component pParent, String pNewName) {
        Window w = getWindowForComponent(pParent);
        S3MkdirDialog dlg;
        // The window found is always a Frame or a Dialog, so one of the two constructors fits.
        if (w instanceof Frame) {
            dlg = new S3MkdirDialog((Frame) w, pNewName);
        } else {
            dlg = new S3MkdirDialog((Dialog) w, pNewName);
        }
        dlg.setLocationRelativeTo(pParent);
        // Because the dialog is modal, this call returns only after the dialog is closed.
        dlg.setVisible(true);
        if (dlg.isOK()) {
            return dlg.getS3MkdirParams();
        }
        return null;
    }
    
    private static String getMkdirTitle() {
        return Messages.getString("S3MkdirParams.dialog.title");
    }

    S3MkdirDialog(Dialog pParent, String pNewName) {
        super(pParent, getMkdirTitle(), true);
        initGUI(pNewName);
    }

    S3MkdirDialog(Frame pParent, String pNewName) {
        super(pParent, getMkdirTitle(), true);
        initGUI(pNewName);
    }
    
    private void initGUI(String pNewName) {
        setShowButtonPanelBorder(true);
        getContentPane().setLayout(new MigLayout("", "[][]", "[][]"));
        
        JLabel lname = new JLabel(
                Messages.getString("S3MkdirParams.newFolder.label"));
        mNewName = new JTextField(pNewName);
        mNewName.setColumns(20);
        getContentPane().add(lname, "cell 0 0");
        getContentPane().add(mNewName, "cell 1 0");

        
        JLabel lreg = new JLabel(
                Messages.getString("S3MkdirParams.regions.label"));
        mRegionsCombo = new S3AdvancedSettingPanel.S3RegionsCombo();
        getContentPane().add(lreg, "cell 0 1");
        getContentPane().add(mRegionsCombo, "cell 1 1");
    }

    S3MkdirParams getS3MkdirParams() {
        // The name is trimmed, so surrounding spaces do not become part of the folder name.
        return new S3MkdirParams(
                mNewName.getText().trim(), mRegionsCombo.getSelectedItem());
    }
    
    /**
     * @see solrafen.frameworks.ui.view.OKCancelDialog#handleCancelActionPerformed(java.awt.event.ActionEvent)
     */
    protected void handleCancelActionPerformed(ActionEvent pE) {
        
    }

    /**
     * @see solrafen.frameworks.ui.view.OKCancelDialog#handleOkActionPerformed(java.awt.event.ActionEvent)
     */
    protected void handleOkActionPerformed(ActionEvent pE) {
        
    }

    /**
     * @see solrafen.frameworks.ui.view.OKCancelDialog#validateInput()
     */
    public boolean validateInput() {
        // Input counts as valid only when the name has at least one non-whitespace character; a
        // name made only of spaces is rejected.
        String s = mNewName.getText();
        return s != null && s.trim().length() > 0;
    }
}
