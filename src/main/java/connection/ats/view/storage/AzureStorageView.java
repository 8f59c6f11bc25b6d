/*
 * Builds the Swing form for Azure storage accessed by account name and access key, on the regional
 * base view. initGui adds a region combo for the Azure cloud handed to setRegionsCombo, account
 * and masked key fields bound to the credentials model, and the inherited path field bound to
 * "fullPath" with a browse button. Region changes and the end of initGui re-run validation.
 * canBrowse needs the superclass rule plus a non-empty account and key.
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

public class AzureStorageView extends RegionalStorageSpecView
{
    private JTextField mAccountField;
    private JTextField mAccessKeyField;

    public AzureStorageView(EditMode pEditMode, String pColumnConstraint, StorageSpecPm pStorageSpecPm)
    {
        super(pEditMode, pColumnConstraint, pStorageSpecPm);

        initGui();
    }

    private void initGui()
    {
        // The region action re-runs validation on each selection change.
        final StorageRegionSelector.StorageRegionCombo regionsCombo = StorageRegionSelector.createStorageRegionCombo(
                StorageType.AZURE.getCloud(), getTransferServers4Storage(), new AbstractAction()
                {
                    @Override
                    public void actionPerformed(ActionEvent pE)
                    {
                        updateValidationResult();
                    }
                });
        setRegionsCombo(regionsCombo);
        final JLabel serversLabel = createComponentLabel("azure.region.label", regionsCombo);
        add(serversLabel, "cell 0 0,alignx trailing");
        add(regionsCombo, "cell 1 0,growx");
        inColumn(0, serversLabel);
        inColumn(1, regionsCombo);

        mAccountField = createTextField(getCredentialsPm().getComponentModel("account"), "azu-account-name");
        final JLabel accountLabel = createComponentLabel("azure.account.label", mAccountField);
        add(accountLabel, "cell 0 1,alignx trailing");
        add(mAccountField, "cell 1 1,growx");
        inColumn(0, accountLabel);
        inColumn(1, mAccountField);

        // Never added to the panel; its preferred size fixes the key field's preferred width.
        final JTextField tf = new JTextField("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        mAccessKeyField = createPasswordField(getCredentialsPm().getComponentModel("key"), "azu-access-key");
        mAccessKeyField.setPreferredSize(tf.getPreferredSize());
        final JLabel accessKeyLabel = createComponentLabel("azure.access-key.label", mAccessKeyField);
        add(accessKeyLabel, "cell 0 2,alignx trailing");
        add(mAccessKeyField, "cell 1 2,growx");
        inColumn(0, accessKeyLabel);
        inColumn(1, mAccessKeyField);

        // Row 3 is a spacer, so the path row uses row 4.
        addEmptyLine(3);

        mPathField = createTextField(getStorageSpecPm().getComponentModel("fullPath"), "azu-full-path");
        final JLabel pathLabel = createComponentLabel("azure.full-path.label", mPathField);
        final JButton browseBtn = new JButton(getBrowseAction());
        add(pathLabel, "cell 0 4,alignx trailing");
        add(mPathField, "cell 1 4,growx");
        add(browseBtn, "cell 2 4");
        inColumn(0, pathLabel);
        inColumn(1, mPathField);

        // Runs validation once now that every field exists.
        updateValidationResult();
    }

    @Override
    protected StorageType getStorageType()
    {
        return StorageType.AZURE;
    }

    @Override
    protected boolean canBrowse(ValidationResultModel pValidation)
    {
        if (super.canBrowse(pValidation))
        {
            // Both the account and the key must be non-empty; an account with an empty key gives
            // false, and so does a failing superclass check.
            if ((mAccountField.getText().length() > 0) && (mAccessKeyField.getText().length() > 0))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getNoRegionErrorKey()
    {
        // Message key for a missing region, passed back to the superclass.
        return "azu-no-region";
    }
}
