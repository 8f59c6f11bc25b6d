/*
 * Builds the Swing form for an Azure Files storage spec on top of the regional base view. initGui
 * adds a region combo handed to the superclass through setRegionsCombo, service endpoint and
 * password fields bound to the credentials model, and the inherited mPathField bound to "fullPath"
 * with a browse button. Changing the region re-runs validation, as does the end of initGui.
 * canBrowse adds non-empty endpoint and password to the superclass's own browse rule, and
 * getNoRegionErrorKey gives the message key for a missing region.
 */
package connection.ats.view.storage;

import com.valrinex.ats.api.model.v1.ak.StorageType;
import com.jgoodies.validation.ValidationResultModel;

import connection.ats.model.EditMode;
import connection.ats.model.StorageSpecPm;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureFilesStorageView extends RegionalStorageSpecView
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureFilesStorageView.class);

    private JTextField mServiceEndpointField;

    private JTextField mPasswordField;

    public AzureFilesStorageView(EditMode pEditMode, String pColumnConstraint, StorageSpecPm pStorageSpecPm)
    {
        super(pEditMode, pColumnConstraint, pStorageSpecPm);

        initGui();
    }

    private void initGui()
    {
        // The combo lists regions for the Azure Files cloud from getTransferServers4Storage, and
        // its action re-runs validation each time the selection changes.
        final StorageRegionSelector.StorageRegionCombo regionsCombo = StorageRegionSelector.createStorageRegionCombo(
                StorageType.AZURE_FILES.getCloud(), getTransferServers4Storage(), new AbstractAction()
                {
                    @Override
                    public void actionPerformed(ActionEvent pE)
                    {
                        updateValidationResult();
                    }
                });
        // The combo is registered with the superclass before the other rows are added.
        setRegionsCombo(regionsCombo);

        final JLabel serversLabel = createComponentLabel("azure-files.region.label", regionsCombo);
        add(serversLabel, "cell 0 0,alignx trailing");
        add(regionsCombo, "cell 1 0,growx");
        inColumn(0, serversLabel);
        inColumn(1, regionsCombo);

        // The first argument is a hint text from the message bundle, drawn over the field.
        mServiceEndpointField = createOverlayTextField(Messages.getString("azure-files.files_service_endpoint.overlay"),
                getCredentialsPm().getComponentModel("fileServiceEndpoint"),
                "azure-files.no-endpoint");
        final JLabel serviceEndpointLabel = createComponentLabel("azure-files.service-endpoint.label", mServiceEndpointField);
        serviceEndpointLabel.setToolTipText(Messages.getString("azure-files.service-endpoint.label.tooltip"));
        add(serviceEndpointLabel, "cell 0 1,alignx trailing");
        add(mServiceEndpointField, "cell 1 1,growx");
        inColumn(0, serviceEndpointLabel);
        inColumn(1, mServiceEndpointField);

        mPasswordField = createPasswordField(getCredentialsPm().getComponentModel("password"),
                "azure-files.no-password");
        final JLabel passwordLabel = createComponentLabel("azure-files.password.label", mPasswordField);
        passwordLabel.setToolTipText(Messages.getString("azure-files.password.label.tooltip"));
        add(passwordLabel, "cell 0 2,alignx trailing");
        add(mPasswordField, "cell 1 2,growx");
        inColumn(0, passwordLabel);
        inColumn(1, mPasswordField);

        // Row 3 is left empty as a spacer, so the path row sits at row 4.
        addEmptyLine(3);

        mPathField = createTextField(getStorageSpecPm().getComponentModel("fullPath"), "azure-files.invalid-path");
        final JLabel pathLabel = createComponentLabel("azure-files.full-path.label", mPathField);
        final JButton browseBtn = new JButton(getBrowseAction());
        add(pathLabel, "cell 0 4,alignx trailing");
        add(mPathField, "cell 1 4,growx");
        add(browseBtn, "cell 2 4");
        inColumn(0, pathLabel);
        inColumn(1, mPathField);

        // Runs validation once after every field exists, since the region action only fires on
        // later selections.
        updateValidationResult();
    }

    @Override
    protected StorageType getStorageType()
    {
        return StorageType.AZURE_FILES;
    }

    @Override
    protected boolean canBrowse(ValidationResultModel pValidation)
    {
        // All three conditions must hold: the superclass check, a non-empty endpoint and a
        // non-empty password; for example an endpoint with an empty password gives false.
        if (super.canBrowse(pValidation))
        {
            if ((mServiceEndpointField.getText().length() > 0) && (mPasswordField.getText().length() > 0))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getNoRegionErrorKey()
    {
        // Message key the superclass uses when no region is selected.
        return "azure-files.no-region";
    }
}
