/*
 * Holds the application's action methods, which the application framework exposes in an action map
 * keyed by method name; for example `showLicenseDialog` is looked up by that string when building
 * the about dialog. Most actions delegate to the main window's choosers panel or open a dialog.
 * The about dialog is created once and reused. The license dialog is rebuilt on each call so it is
 * parented to whichever window is topmost at that moment.
 */
package calsalor;

import solrafen.frameworks.ui.util.OpenFileHelper;
import solrafen.frameworks.ui.view.ViewUtils;

import connection.Peer;
import connection.ats.AtsController;
import connection.manager.view.ConnManagerDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;

import mail.TemplateListDialog;
import mail.TemplateListPM;

import org.jdesktop.application.Action;
import org.jdesktop.application.ApplicationActionMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

public class Actions {

    private static final Logger LOGGER = LoggerFactory.getLogger(Actions.class);

    public static final String SHOW_GLOBAL_MAIL_PREFERENCES_DIALOG = "showGlobalMailPreferencesDialog";

    public static final String SHOW_MAIL_TEMPLATES_DIALOG = "showMailTemplatesDialog";

    /**
     * Created lazily on first use and reused afterwards, so product info and the license action
     * are applied only once.
     */
    private AboutDialog aboutDialog = null;

    private final ApplicationActionMap actionMap;

    private Main application = null;
    private LicenseDialog licenseDialog = null;

    /**
     * @param action
     *            the Main
     */
    public Actions(Main action) {
        // If the first action-map lookup throws `NullPointerException`, the clipboard is set to an
        // empty string before the lookup is repeated. The repeated lookup is outside the try
        // block, so a second failure propagates to the caller. If the clipboard is locked, a
        // `RuntimeException` with a localized message is thrown instead.
        this.application = action;

        try {
            action.getContext().getActionMap(this);

        } catch (NullPointerException e) {
            LOGGER.warn("NullPointerException when retrieving ActionMap, trying to recover");
            StringSelection stringSelection = new StringSelection("");
            // Set the clipboard contents to an empty string
            try {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(stringSelection, null);
            } catch (IllegalStateException illegalException) {
                throw new RuntimeException(Messages.getString("Actions.locked-clipboard.error"));
            }
        }
        actionMap = action.getContext().getActionMap(this);
    }

    /**
     * The advanced transfer variants pass true to `sendLeft`/`sendRight`. The plain
     * `xferLeft`/`xferRight` pass false.
     */
    @Action
    public void advXferLeft() {
        this.application.getChoosersViewPanel().sendLeft(true);
    }

    @Action
    public void advXferRight() {
        this.application.getChoosersViewPanel().sendRight(true);
    }

    @Action
    public void decryptSelectedFiles() {
        application.getChoosersViewPanel().getSelectedChooser().decryptSelectedFiles();
    }

    @Action
    public void newHotFolder() {
        this.application.getChoosersViewPanel().newHotFolder();
    }

    /**
     * Any failure opening the log directory is logged and reported in an error shown relative to
     * the main frame, rather than propagated.
     */
    @Action
    public void openLogsFolder() {
        try {
            OpenFileHelper.openFile(Environment.getLogDirPath());
        } catch (Exception e) {
            ViewUtils.logAndShowError(LOGGER, this.application.getMainFrame(), e);
        }
    }

    @Action
    public void showAboutDialog() {
        if (this.aboutDialog == null) {
            this.aboutDialog = new AboutDialog(this.application.getMainFrame(), true);
            this.aboutDialog.setProductInfo(Environment.getProductInfo());
            aboutDialog.setLicenseAction(this.actionMap.get("showLicenseDialog"));
        }
        this.aboutDialog.setVisible(true);
    }

    @Action
    public void showConnectionsDialog() {
        // The connections dialog is modal, so `setVisible` blocks until it closes. The peer
        // selection below therefore runs only after the user is done.
        ConnManagerDialog dialog = new ConnManagerDialog(application.getMainFrame(), true,
                Context.getPeerManager());

        ConnPanel connPanel = application.getChoosersViewPanel().getConnPanel();

        // set the peers in the dialog
        Peer peer = connPanel.getConnectorPeer(true);
        dialog.setSelectedPeer(peer);
        dialog.setConnectedPeer(connPanel.getConnectorPeer(false /* isLocal */));

        dialog.setVisible(true);
        dialog.unlinkSelectedPeer();

        // select the peer in the view
        if (application.getChoosersViewPanel().getRightChooser().isConnected()) {
            connPanel.setSelectedPeers(new Peer[] { peer });
        } else {
            final Peer[] addedPeers = Context.getPeerManager().getRecentlyAddedPeersAndClear();
            if (addedPeers.length > 0) {
                connPanel.setSelectedPeers(addedPeers);
            } else if (peer != null) {
                connPanel.setSelectedPeers(new Peer[] { peer });
            }
        }
    }

    @Action
    public void showLicenseDialog() {
        // Get an active window to use as parent.
        Window top = null;
        // Choosing a parent window: the first visible Frame or Dialog becomes the candidate, and
        // any later visible modal Dialog replaces it. For example, with the main frame and a modal
        // about dialog both visible, the about dialog becomes the parent. If nothing qualifies,
        // `top` stays null and the Frame constructor receives null.
        for (Window w : Window.getWindows()) {
            if (!(w instanceof Frame || w instanceof Dialog) || !w.isVisible())
                continue;
            if (top == null) {
                top = w;
            } else {
                if (w instanceof Dialog && ((Dialog) w).isModal()) {
                    // A modal dialog is good.
                    top = w;
                }
            }
        }
        if (this.licenseDialog == null) {
            this.licenseDialog = (top instanceof Dialog) ? new LicenseDialog((Dialog) top, true)
                    : new LicenseDialog((Frame) top, true);
            this.licenseDialog.setLicense(Environment.getLicense());
            this.licenseDialog.pack();
        }
        this.licenseDialog.setVisible(true);
        // Cleared after the modal dialog closes, so the next call builds a fresh dialog for the
        // then-current parent window.
        licenseDialog = null;
    }

    @Action
    public void showAtsAccessKeyDialog() {
        AtsController.showDialog(Context.getAtsSubscriptionManager(),
                application.getMainFrame());
    }

    @Action
    public void showMailTemplatesDialog() {
        TemplateListDialog cd = TemplateListDialog.construct(ViewUtils.getActiveWindow(),
                true /* modal */, new TemplateListPM(Context.getTemplateList()));
        cd.setVisible(true);
    }

    @Action
    public void xferLeft() {
        this.application.getChoosersViewPanel().sendLeft(false);
    }

    @Action
    public void xferRight() {
        this.application.getChoosersViewPanel().sendRight(false);
    }

}
