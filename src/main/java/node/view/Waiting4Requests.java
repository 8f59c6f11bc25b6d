/*
 * A busy dialog that holds at most one pending NodeCall. addRequest stores the call and puts its
 * message in the busy icon's tooltip. Cancel aborts the stored call, and removeRequest clears it
 * and hides the dialog. The OK button is still created for the button bar but is hidden, so Cancel
 * is the only visible button.
 */
package node.view;

import solrafen.frameworks.ui.view.OKCancelDialog;

import com.valrinex.sdk.nodecommand.NodeContext;
import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Busy dialog shown while a node request is pending; allows aborting it. */
@SuppressWarnings("serial")
public class Waiting4Requests extends OKCancelDialog {

    /** Constructor */
    public Waiting4Requests(Window pFrame) {
        super(pFrame, Messages.getString("node-api.action.info.title"), true);
        // OK is hidden because the only choice offered while waiting is to abort.
        mOKButton.setVisible(false);
        setResizable(false);
    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.ui.view.OKCancelDialog#buildButtonPanel()
     */
    protected JComponent buildButtonPanel() {

        // The busy animation is loaded from the classpath root through the system class loader.
        mBusyLabel = new JLabel(new ImageIcon(ClassLoader.getSystemResource("busy.gif")));

        JPanel panel = new JPanel(new BorderLayout());
        mOKButton = new JButton("");
        mCancelButton = new JButton(getCancelAction());
        // The OK/Cancel bar fills the centre, with the busy icon to its left.
        panel.add(ButtonBarFactory.buildOKCancelBar(mOKButton, mCancelButton), BorderLayout.CENTER);
        panel.add(mBusyLabel, BorderLayout.WEST);
        return panel;

    }

    /** Add  a request to display for aborting */
    public void addRequest(NodeContext.NodeCall pRequest) {
        // A new call replaces any earlier one, so only the latest request can be aborted.
        mRequest = pRequest;
        mBusyLabel.setToolTipText(pRequest.getMessage());
    }

    /** Remove  a request to display for aborting */
    public void removeRequest(NodeContext.NodeCall pRequest) {
        // Clears whichever request is held, whatever the argument, and hides the dialog.
        mRequest = null;
        setVisible(false);
    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.ui.view.OKCancelDialog#handleOkActionPerformed(java.awt.event.ActionEvent)
     */
    protected void handleOkActionPerformed(ActionEvent pE) {

    }

    /* (non-Javadoc)
     * @see solrafen.frameworks.ui.view.OKCancelDialog#handleCancelActionPerformed(java.awt.event.ActionEvent)
     */
    protected void handleCancelActionPerformed(ActionEvent pE) {
        // With no request held, such as after removeRequest, Cancel does nothing here.
        if (mRequest == null) {
            return;
        }
        mRequest.abort();
    }

    private NodeContext.NodeCall mRequest;
    private JLabel mBusyLabel;

}
