/*
 * Builds the form for one cloud storage type: a region combo of transfer servers, project id, user
 * id and password fields bound to the credentials model, and a full-path field with a browse
 * button. Choosing a region runs updateAuthEndpoint, which writes the selected server's endpoint
 * from getSwiftV3AuthenticationEndpoint and a mapped region name into the credentials model, then
 * revalidates. The region mapping comes from a properties resource loaded once per class, and
 * regions it lacks fall back to the helper's display text in lower case. An import button opens a
 * modal JSON editor, and the credentials it parses fill the three text fields.
 */
package connection.ats.view.storage;

import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.StorageType;
import com.valrinex.common.utils.Validateable;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jgoodies.validation.ValidationResultModel;

import connection.ats.model.EditMode;
import connection.ats.model.StorageSpecPm;
import connection.ats.view.AtsViewsHelper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import view.JsonEditor;

public class IbmSwiftStorageView extends RegionalStorageSpecView {
    private static final Logger LOGGER = LoggerFactory.getLogger(IbmSwiftStorageView.class);
    /**
     * Maps a transfer server's region to the region name written into the credentials. It stays
     * empty if the resource fails to load, and every lookup in toKeystoneRegion then takes the
     * fallback.
     */
    private static final Properties KEYSTONE_REGIONS = new Properties();

    static {
        try {
            // getResourceAsStream resolves the name relative to this class's package and returns
            // null when the resource is absent. Properties.load then throws, and the catch turns
            // that into a warning instead of failing class initialization.
            KEYSTONE_REGIONS.load(IbmSwiftStorageView.class.getResourceAsStream("bluemix-regions.properties"));
        } catch (Exception e) {
            LOGGER.warn("Unable to load keystone region from 'bluemix-regions.properties': " + e);
        }
    }

    /**
     * Kept as fields because canBrowse reads their text and the import action writes into them.
     */
    private JTextField mProjectIdField;
    private JTextField mUserIdField;
    private JTextField mPasswordField;

    /**
     * initGui reads getCredentialsPm and getStorageSpecPm, so the superclass constructor must
     * already have set those models up.
     */
    public IbmSwiftStorageView(EditMode pEditMode, String pColumnConstraint, StorageSpecPm pStorageSpecPm) {
        super(pEditMode, pColumnConstraint, pStorageSpecPm);
        initGui();
    }

    private void initGui() {
        // region combo
        // ============
        StorageRegionSelector.StorageRegionCombo regionsCombo =
            StorageRegionSelector.createStorageRegionCombo(StorageType.IBM_SWIFT.getCloud(),
                getTransferServers4Storage(), new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent pE) {
                        updateAuthEndpoint();
                    }
                });
        // Must be stored before anything calls getRegionsCombo, including updateAuthEndpoint at
        // the end of this method and the parent's transfer server setters.
        setRegionsCombo(regionsCombo);

        JLabel serversLabel = createComponentLabel("azure.region.label", regionsCombo);
        add(serversLabel, "cell 0 0,alignx trailing");
        add(regionsCombo, "cell 1 0,growx");

        inColumn(0, serversLabel);
        inColumn(1, regionsCombo);

        // Project ID
        // ==========

        mProjectIdField = createTextField(getCredentialsPm().getComponentModel("projectId"), "ibm.keystone.project-id");
        JLabel projectIdLabel = createComponentLabel("ibm.keystone.project-id.label", mProjectIdField);
        add(projectIdLabel, "cell 0 1,alignx trailing");
        add(mProjectIdField, "cell 1 1,growx");
        inColumn(0, projectIdLabel);
        inColumn(1, mProjectIdField);
        JButton importBluemix = new JButton(new ImportFromBluemixAction());
        add(importBluemix, "cell 2 1");

        // User ID
        // =======
        mUserIdField = createTextField(getCredentialsPm().getComponentModel("userId"), "ibm.keystone.user-id");
        JLabel userIdLabel = createComponentLabel("ibm.keystone.user-id.label", mUserIdField);
        add(userIdLabel, "cell 0 2,alignx trailing");
        add(mUserIdField, "cell 1 2,growx");
        inColumn(0, userIdLabel);
        inColumn(1, mUserIdField);

        // Password
        // =========
        JTextField tf = new JTextField("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        mPasswordField = createPasswordField(getCredentialsPm().getComponentModel("password"), "ibm.keystone.password");
        mUserIdField.setPreferredSize(tf.getPreferredSize());
        mPasswordField.setPreferredSize(tf.getPreferredSize());

        JLabel passwordLabel = createComponentLabel("ibm.keystone.password.label", mPasswordField);
        add(passwordLabel, "cell 0 3,alignx trailing");
        add(mPasswordField, "cell 1 3,growx");
        inColumn(0, passwordLabel);
        inColumn(1, mPasswordField);

        // full path
        // =========
        mPathField = createTextField(getStorageSpecPm().getComponentModel("fullPath"), "ibm.full-path");
        JLabel pathLabel = createComponentLabel("ibm-swift.full-path.label", mPathField);
        final JButton browseBtn = new JButton(this.getBrowseAction());

        add(pathLabel, "cell 0 4,alignx trailing");
        add(mPathField, "cell 1 4,growx");
        add(browseBtn, "cell 2 4");

        inColumn(0, pathLabel);
        inColumn(1, mPathField);

        // Pushes the endpoint and region of the server the combo starts on, so the credentials
        // model matches the initial selection without waiting for a user change.
        updateAuthEndpoint();
    }

    @Override
    protected String getNoRegionErrorKey() {
        return "ibm.no-region";
    }

    @Override
    protected StorageType getStorageType() {
        return StorageType.IBM_SWIFT;
    }

    /**
     * Return if user can browse the bucket
     */
    @Override
    protected boolean canBrowse(ValidationResultModel pValidation) {
        // Browsing needs a selected region (the parent check), non-empty project id, user id and
        // password text, and a non-empty endpoint and region in the credentials model. Those last
        // two are empty when no server is selected, because updateAuthEndpoint then writes null.
        if (super.canBrowse(pValidation)) {
            if (mProjectIdField.getText().length() > 0 && mUserIdField.getText().length() > 0
                    && mPasswordField.getText().length() > 0
                    && StringUtils.isNotEmpty((String) getCredentialsPm().getComponentModel("authenticationEndpoint").getValue())
                    && StringUtils.isNotEmpty((String) getCredentialsPm().getComponentModel("region").getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no server, so updateAuthEndpoint clears the endpoint. Subclasses
     * can override it to use another endpoint.
     */
    protected String getAuthEndpoint(TransferServerInfo pServerInfo) {
        if (pServerInfo == null) {
            return null;
        }
        return pServerInfo.getSwiftV3AuthenticationEndpoint();
    }

    /**
     * Example: a server region listed in the properties returns its mapped value, while an
     * unlisted region whose helper display text is "Region A" gives "region a". A null server or a
     * null region yields null.
     */
    private static String toKeystoneRegion(TransferServerInfo pServer) {
        if (pServer == null) {
            return null;
        }
        String region = pServer.getRegion();
        String result = null;
        if (region != null) {
            result = KEYSTONE_REGIONS.getProperty(region);
            if (result == null) {
                result = AtsViewsHelper.getRegionDisplay(StorageType.Cloud.SOFTLAYER, pServer);
                // Locale.US keeps the lower-casing independent of the user's default locale.
                result = result.toLowerCase(Locale.US);
            }
        }

        return result;
    }

    /**
     * Runs on region selection and at the end of initGui. If the combo has no selected item, both
     * the endpoint and the region are set to null before validation is refreshed.
     */
    private void updateAuthEndpoint() {
        TransferServerInfo tsi = (TransferServerInfo) getRegionsCombo().getSelectedItem();
        String authEndpoint = getAuthEndpoint(tsi);
        getCredentialsPm().getComponentModel("authenticationEndpoint").setValue(authEndpoint);
        getCredentialsPm().getComponentModel("region").setValue(toKeystoneRegion(tsi));
        // Revalidates after both model writes, so the validation result reflects the new endpoint
        // and region.
        updateValidationResult();
    }

    /**
     * POJO, Bluemix credentials representation.
     *
     */
    static class BluemixCredentials implements Validateable {
        /**
         * Filled from the JSON typed into the import dialog. All five must be non-empty for
         * validate to pass.
         */
        private String mAuthUrl;
        private String mProjectId;
        private String mRegion;
        private String mUserId;
        private String mPassword;

        @Override
        public void validate() throws IllegalArgumentException {
            // Collects every missing field name instead of stopping at the first, so one message
            // lists them all in check order. For example, missing userId and region gives the
            // multiple-errors key with "[userId, region]".
            ArrayList<String> missing = new ArrayList<>();
            if (StringUtils.isEmpty(mUserId)) {
                missing.add("userId");
            }
            if (StringUtils.isEmpty(mPassword)) {
                missing.add("password");
            }
            if (StringUtils.isEmpty(mRegion)) {
                missing.add("region");
            }
            if (StringUtils.isEmpty(mProjectId)) {
                missing.add("projectId");
            }
            if (StringUtils.isEmpty(mAuthUrl)) {
                missing.add("auth_url");
            }
            if (missing.size() > 0) {
                String key = missing.size() > 1 ? "bluemix.import.invalid-json.multiple-errors"
                        : "bluemix.import.invalid-json.single-error";
                throw new IllegalArgumentException(Messages.getMessage(key, missing.toString()));
            }
        }

        public String getAuthUrl() {
            return mAuthUrl;
        }

        public void setAuthUrl(String pAuthUrl) {
            this.mAuthUrl = pAuthUrl;
        }

        /**
         * Fixes the JSON property names for these two getters as projectId and userId.
         */
        @JsonProperty("projectId")
        public String getProjectId() {
            return mProjectId;
        }

        public void setProjectId(String pProjectId) {
            this.mProjectId = pProjectId;
        }

        public String getRegion() {
            return mRegion;
        }

        public void setRegion(String pRegion) {
            this.mRegion = pRegion;
        }

        @JsonProperty("userId")
        public String getUserId() {
            return mUserId;
        }

        public void setUserId(String pUserId) {
            this.mUserId = pUserId;
        }

        public String getPassword() {
            return mPassword;
        }

        public void setPassword(String pPassword) {
            this.mPassword = pPassword;
        }

        /**
         * Combines all five fields, with null counting as 0, matching the fields compared in
         * equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (mAuthUrl == null ? 0 : mAuthUrl.hashCode());
            result = prime * result + (mPassword == null ? 0 : mPassword.hashCode());
            result = prime * result + (mProjectId == null ? 0 : mProjectId.hashCode());
            result = prime * result + (mRegion == null ? 0 : mRegion.hashCode());
            result = prime * result + (mUserId == null ? 0 : mUserId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Compares exact classes, so a subclass instance never equals this one.
            if (getClass() != obj.getClass())
                return false;
            BluemixCredentials other = (BluemixCredentials) obj;
            if (mAuthUrl == null) {
                if (other.mAuthUrl != null)
                    return false;
            } else if (!mAuthUrl.equals(other.mAuthUrl))
                return false;
            if (mPassword == null) {
                if (other.mPassword != null)
                    return false;
            } else if (!mPassword.equals(other.mPassword))
                return false;
            if (mProjectId == null) {
                if (other.mProjectId != null)
                    return false;
            } else if (!mProjectId.equals(other.mProjectId))
                return false;
            if (mRegion == null) {
                if (other.mRegion != null)
                    return false;
            } else if (!mRegion.equals(other.mRegion))
                return false;
            if (mUserId == null) {
                if (other.mUserId != null)
                    return false;
            } else if (!mUserId.equals(other.mUserId))
                return false;
            return true;
        }

    }

    /**
     * Fills the project id, user id and password fields from imported JSON. Region and auth url
     * are not copied, only compared with the values derived from the selected server.
     */
    private class ImportFromBluemixAction extends AbstractAction {
        ImportFromBluemixAction() {
            super(Messages.getString("bluemix.import.button.name"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString("bluemix.import.button.tooltip"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            ImportFromBluemixDialog dlg = new ImportFromBluemixDialog();
            // The dialog is modal, so this call blocks until it closes and isOK is read
            // afterwards.
            dlg.setVisible(true);
            if (dlg.isOK()) {
                try {
                    BluemixCredentials bc = dlg.getBluemixCredentials();
                    mProjectIdField.setText(bc.getProjectId());
                    mUserIdField.setText(bc.getUserId());
                    mPasswordField.setText(bc.getPassword());
                    // A mismatch is only logged: the region and endpoint in the credentials model
                    // stay those of the selected transfer server.
                    if (!bc.getRegion().equals(getCredentialsPm().getComponentModel("region").getValue())) {
                        LOGGER.warn("Expected region [" + getCredentialsPm().getComponentModel("region").getValue()
                                + "] from transfer server, but found [" + bc.getRegion() + "] in credentials.");
                    }
                    if (!bc.getAuthUrl()
                            .equals(getCredentialsPm().getComponentModel("authenticationEndpoint").getValue())) {
                        LOGGER.warn("Expected auth url ["
                                + getCredentialsPm().getComponentModel("authenticationEndpoint").getValue()
                                + "] from transfer server, but found [" + bc.getAuthUrl() + "] in credentials.");
                    }
                } catch (Exception e) {
                    // Any exception while reading or applying the imported credentials is shown to
                    // the user with its message and logged.
                    ViewUtils.logAndShowError(LOGGER, null, Messages.getString("bluemix.import.json.parse-error.title"),
                            e.getMessage(), e);
                }
            }
        }
    }

    static class ImportFromBluemixDialog extends OKCancelDialog {
        /**
         * Set as the minimum size before pack, so the editor never opens smaller than 700 by 450.
         */
        private static final Dimension DEFAULT_DIMENSION = new Dimension(700, 450);

        private JsonEditor<BluemixCredentials> mJsonEditor;

        ImportFromBluemixDialog() {
            super((Dialog) null, Messages.getString("bluemix.import.dialog.title"), true);
            initGui();
            setMinimumSize(DEFAULT_DIMENSION);
            pack();
        }

        private void initGui() {
            setShowButtonPanelBorder(true);
            getContentPane().setLayout(new BorderLayout());
            mJsonEditor = new JsonEditor<>(BluemixCredentials.class);
            getContentPane().add(mJsonEditor, BorderLayout.CENTER);
        }

        /**
         * Left empty because the caller reads the result through getBluemixCredentials after the
         * dialog closes.
         */
        protected void handleCancelActionPerformed(ActionEvent pE) {
        }

        protected void handleOkActionPerformed(ActionEvent pE) {
        }

        /**
         * Accepts the input only when the editor yields a non-null credentials object.
         */
        public boolean validateInput() {
            BluemixCredentials result = getBluemixCredentials();
            if (result == null) {
                return false;
            }
            return true;
        }

        /**
         * Called by validateInput and by the import action, so the editor is queried each time.
         */
        BluemixCredentials getBluemixCredentials() {
            return mJsonEditor.getValue(true);
        }
    }
}
