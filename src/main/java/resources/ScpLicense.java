package resources;

import solrafen.frameworks.ui.swingworker.FileWorkers;
import solrafen.frameworks.ui.view.TextInputDialog;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.License;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.PrintUtils;
import solrafen.frameworks.util.ProcessException;
import solrafen.frameworks.util.ProcessUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import calsalor.ScpFileChooser;
import calsalor.ScpLicenseUI;

/**
 * License with a UI to view the license and import or paste a new one.
 * Usage: new ScpLicense("my-product").reload();
 */
public class ScpLicense extends License {
    /**
     * Drives the outer ui panel: button handlers and label values. It reads the outer license's
     * state directly.
     */
    private class UIController {
        private ActionListener importListener = null;
        private ActionListener pasteListener = null;
        private TextInputDialog textInputDialog = null;

        /**
         * invoked when the "Import Button" is clicked.
         */
        protected void handleImportButtonActionPerformed() {
            // The handlers are attached only by setUIListeners(), which getUI() calls after ui is
            // created.
            Window parent = (Window)ui.getTopLevelAncestor();
            // Make the user select a license file.
            File file = ScpFileChooser.showSelectDialog(parent, Environment.getDesktopDirPath(), 0);
            if (file == null) {
                return;
            }
            // Load the licence in a temp instance to see if this is acceptable.
            ScpLicense temp = new ScpLicense(getProduct());
            // Check to see that the license file selected is valid.
            try {
                temp.loadFile(file.getPath());
            } catch (SAXException ex) {
                ViewUtils.logAndShowError(LOGGER, parent, Messages.getString("ScpLicense.invalid.error"), ex);
                return;
            } catch (IOException ex) {
                ViewUtils.logAndShowError(LOGGER, parent, Messages.getMessage("ScpLicense.read.error", ex.getLocalizedMessage()), ex);
                return;
            }
            // The license may be invalid, e.g. if it is for a different product.
            if (!temp.isValid()) {
                String message;
                // A license that enables the desktop GUI but is still invalid gets the generic
                // message. Otherwise the product-specific message is shown.
                if (temp.isDesktopGuiEnabled()) {
                    message = Messages.getString("ScpLicense.invalid.error");
                } else {
                    message = Messages.getString("ScpLicense.invalid-product.error");
                }
                ViewUtils.logAndShowError(LOGGER, parent, message);
                return;
            }
            // Copy the user-selected valid license file to the current license file.
            try {
                // The selected file is copied over the file at getPath(); only then is this
                // instance reloaded from it.
                FileWorkers.copy(null, new File(getPath()), new File[]{file});
                if (MiscUtils.isLinux() || MiscUtils.isMac()) {
                    // On Linux and Mac the copied file is made group-writable (664). A chmod
                    // failure is only logged and the import still goes ahead.
                    final String[] cmd = {"chmod", "664", getPath()};
                    try {
                        String[] result = ProcessUtils.execProcessAndWait(cmd, null);
                        // The second element of the result is treated as error output; anything
                        // non-empty is logged.
                        if (result[1].length() != 0) {
                            LOGGER.error("Error setting file permissions for " + getPath() + ": " + result[1]);
                        }
                    } catch (ProcessException ex) {
                        LOGGER.error(ex.getLocalizedMessage(), ex);
                    }
                }
            } catch (FileUtils.FileException ex) {
                ViewUtils.logAndShowError(LOGGER, parent, Messages.getMessage("ScpLicense.import.error", ex.getLocalizedMessage()), ex);
                return;
            }
            // ok now go ahead and reload the license, which updates the UI.
            boolean changingLicense = isValid();
            try {
                // reload() reaches parseLicense(), which refreshes the panel. A reload failure is
                // shown, but the restart notice below still follows.
                reload();
            } catch (Exception ex) {
                ViewUtils.logAndShowError(LOGGER, parent, Messages.getMessage("ScpLicense.read.error", ex.getLocalizedMessage()), ex);
            }
            // Replacing a valid license needs a restart.
            if (changingLicense) {
                JOptionPane.showMessageDialog(getUI().getTopLevelAncestor(), Messages.getString("ScpLicense.need-restart"),
                                              Messages.getString("notice.dialog.title"), JOptionPane.INFORMATION_MESSAGE);
            }
        }

        /**
         * This method is called when the Paste button is pressed.
         */
        protected void handlePasteButtonActionPerformed() {
            Window parent = (Window)ui.getTopLevelAncestor();
            // The dialog is created on first use and reused for later pastes.
            if (textInputDialog == null) {
                textInputDialog = TextInputDialog.getInstance(parent, Messages.getString("ScpLicense.paste.input.title"), true);
                textInputDialog.setTextLabel(Messages.getString("ScpLicense.paste.input.label"));
            }
            // Let the user add or edit the paste field contents.
            textInputDialog.setVisible(true);
            // We don't import data that the user didn't approve by hitting OK.
            if (textInputDialog.isCancel()) {
                return;
            }
            // Load the license from the pasted text in a temporary instance
            // to see if this is acceptable...
            ScpLicense temp = new ScpLicense(getProduct());
            try {
                temp.loadString(textInputDialog.getText());
            } catch (SAXException ex) {
                ViewUtils.logAndShowError(LOGGER, parent, Messages.getString("ScpLicense.invalid.error"), ex);
                return;
            } catch (IOException ex) {
                ViewUtils.logAndShowError(LOGGER, parent, Messages.getMessage("ScpLicense.read.error", ex.getLocalizedMessage()), ex);
                return;
            }
            // The license may be invalid, e.g. if it is for a different product.
            if (!temp.isValid()) {
                String message;
                if (temp.isDesktopGuiEnabled()) {
                    message = Messages.getString("ScpLicense.invalid.error");
                } else {
                    message = Messages.getString("ScpLicense.invalid-product.error");
                }
                ViewUtils.logAndShowError(LOGGER, parent, message);
                return;
            }
            // Write the valid pasted data to the current license file...
            try {
                // The validated temp license writes the pasted content to this license's path.
                temp.writeLicense(getPath());
            } catch (Exception ex) {
                ViewUtils.logAndShowError(LOGGER, parent, Messages.getMessage("ScpLicense.write.error", ex.getLocalizedMessage()), ex);
                return;
            }
            // Reload the current license file to update the ui...
            boolean changingLicense = isValid();
            try {
                reload();
            } catch (Exception ex) {
                ViewUtils.logAndShowError(LOGGER, parent, Messages.getMessage("ScpLicense.read.error", ex.getLocalizedMessage()), ex);
            }
            // Replacing a valid license needs a restart.
            if (changingLicense) {
                JOptionPane.showMessageDialog(getUI().getTopLevelAncestor(), Messages.getString("ScpLicense.need-restart"),
                                              Messages.getString("notice.dialog.title"), JOptionPane.INFORMATION_MESSAGE);
            }
        }

        /**
         * adds UI action listeners.
         */
        void setUIListeners() {
            // Both listeners are created once and reused. Removing them before adding keeps a
            // single registration per button across repeated calls.
            if (importListener == null) {
                importListener = new ActionListener() {
                                     public void actionPerformed(ActionEvent e) {
                                         handleImportButtonActionPerformed();
                                     }
                                 };
                pasteListener = new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        handlePasteButtonActionPerformed();
                                    }
                                };
            }
            if (ui != null) {
                ui.importButton.removeActionListener(importListener);
                ui.pasteButton.removeActionListener(pasteListener);
            }
            ui.importButton.addActionListener(importListener);
            ui.pasteButton.addActionListener(pasteListener);
        }

        /**
         * Update the UI with a pre-existing installed license if available.
         */
        void updateUI() {
            // parseLicense() can run before getUI() has built the panel.
            if (ui == null) {
                return;
            }
            // Always set the product.
            ui.installedProductLabelValue.setText(getProduct());
            // Everything depends on whether a license is valid or not.
            if (!isValid()) {
                return;
            }
            // Show the product name if available.
            final boolean foundLicenseProduct = getProductName().length() != 0;
            ui.licenseProductLabelValue.setText(foundLicenseProduct
                                                ? getProductName()
                                                : Messages.getString("ScpLicenseUI.no-value.label"));
            ui.licenseProductLabel.setVisible(foundLicenseProduct);
            ui.licenseProductLabelValue.setVisible(foundLicenseProduct);
            // Fill in the license details.
            ui.accountsLabelValue.setText(
                (getAccounts() == Integer.MAX_VALUE) ? SZ_UNLIMITED : getAccounts() + ""
            );
            ui.concClientsLabelValue.setText(
                (getConcClients() == Integer.MAX_VALUE) ? SZ_UNLIMITED : getConcClients() + ""
            );
            ui.connectLabelValue.setText(isConnect() ? SZ_YES : SZ_NO);
            ui.customerIdLabelValue.setText(getCustomerId());
            // An empty expiration date is shown as "never".
            ui.expiresLabelValue.setText((getExpirationDate().length() == 0)
                                         ? Messages.getString("ScpLicense.expires.never")
                                         : getExpirationDate()
                                        );
            ui.groupConfLabelValue.setText(isGroupConf() ? SZ_YES : SZ_NO);
            ui.licenseIdLabelValue.setText(getLicenseId());
            // Unlimited bandwidth is marked by Long.MAX_VALUE / 1000 kbps.
            String maxBw = (getMaxBwKbps() == Long.MAX_VALUE / 1000L) ? SZ_UNLIMITED : PrintUtils.stringFromRate(1000.0 * getMaxBwKbps());
            // A negative LAN value means no LAN figure is appended.
            if (getMaxLanBwKbps() >= 0) {
                final String lan = (getMaxLanBwKbps() == Long.MAX_VALUE / 1000L) ? SZ_UNLIMITED : PrintUtils.stringFromRate(1000.0 * getMaxLanBwKbps());
                maxBw += " (" + lan + " LAN)";
            }
            ui.maxBwLabelValue.setText(maxBw);
            ui.sharedConnLabelValue.setText(isSharedConn() ? SZ_YES : SZ_NO);
            ui.httpFallbackValue.setText(isHttpFallbackServerEnabled() ? SZ_YES : SZ_NO);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ScpLicense.class);

    /**
     * These labels are looked up once, when the class is initialised.
     */
    private static final String SZ_NO = Messages.getString("ScpLicense.no.label");
    private static final String SZ_UNLIMITED = Messages.getString("ScpLicense.unlimited.label");
    private static final String SZ_YES = Messages.getString("ScpLicense.yes.label");
    private final String product;
    private ScpLicenseUI ui = null;
    private final UIController uiController = new UIController();

    /**
     * Creates a license for the "test" product.
     */
    public ScpLicense() {
        // Any license without a product argument is for the "test" product.
        this("test");
    }

    /**
     * @param product the product.
     */
    public ScpLicense(String product) {
        this.product = product;
    }

    /**
     * @return the product.
     */
    public String getProduct() {
        return product;
    }

    /**
     * Creates the ScpLicenseUI if necessary, sets the listeners on the dialog elements,
     * and updates the dialog to reflect the current License Values.
     * @return the ScpLicenseUI JPanel.
     */
    public JPanel getUI() {
        // The panel is built once. Listeners and the initial values are set only on that first
        // call; later refreshes come from parseLicense().
        if (ui != null) {
            return ui;
        }

        ui = new ScpLicenseUI();
        uiController.setUIListeners();
        uiController.updateUI();
        return ui;
    }

    /**
     * loads the license lines and updates the ui.
     * @param buffer buffer
     * @throws SAXException
     * @throws IOException
     */
    @Override
    protected void parseLicense(byte[] buffer) throws SAXException, IOException {
        // The panel is refreshed after every parse, whether from reload() or a load call;
        // instances without a panel skip the refresh.
        super.parseLicense(buffer);
        uiController.updateUI();
    }

}
