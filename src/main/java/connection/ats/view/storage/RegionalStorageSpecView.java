/*
 * Provides region-combo behaviour shared by storage views whose target is chosen by transfer
 * server. A subclass builds the combo and the path field in its own setup and must pass the combo
 * to setRegionsCombo before the transfer server setters, selection or validation run, because all
 * of them use it. The selected server supplies both the current transfer server and the storage
 * region, and the path field's text is the full path. Validation fails with the subclass's error
 * key when the combo has no entries.
 */
package connection.ats.view.storage;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.StorageSpecHelper;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;

import connection.ats.model.EditMode;
import connection.ats.model.StorageSpecPm;
import connection.ats.model.StorageSpecValidator;
import connection.ats.model.TransferServers;
import connection.ats.view.EditStorageSpecView;

import java.util.List;

import javax.swing.JTextField;

public abstract class RegionalStorageSpecView extends EditStorageSpecView {
    private StorageRegionSelector.StorageRegionCombo mRegionsCombo;
    /**
     * Assigned by subclasses; getFullPath and setFullPath read and write it.
     */
    protected JTextField mPathField;

    public RegionalStorageSpecView(EditMode pEditMode, String pColumnConstraint, StorageSpecPm pStorageSpecPm) {
        super(pEditMode, pColumnConstraint, pStorageSpecPm);
    }

    protected StorageRegionSelector.StorageRegionCombo getRegionsCombo() {
        return mRegionsCombo;
    }

    protected void setRegionsCombo(StorageRegionSelector.StorageRegionCombo pRegionsCombo) {
        mRegionsCombo = pRegionsCombo;
    }

    @Override
    protected void setAllTransferServers(TransferServers pServers) {
        super.setAllTransferServers(pServers);
        List<TransferServerInfo> servers = getTransferServers4Storage();
        mRegionsCombo.setTransferServers(servers);
        if (servers != null && servers.size() > 0) {
            if (getEditMode() == EditMode.CREATE) {
                mRegionsCombo.setSelectedIndex(0);
                mRegionsCombo.setEnabled(true);
            }
        }
    }

    @Override
    protected void setCurrentTransferServer(TransferServerInfo pServer) {
        super.setCurrentTransferServer(pServer);
        mRegionsCombo.setSelectedItem(pServer);
    }

    @Override
    protected TransferServerInfo getSelectedTransferServer() {
        return (TransferServerInfo) mRegionsCombo.getSelectedItem();
    }

    /**
     * Ignores the full path: the region comes only from the selected server, and is null when none
     * is selected.
     */
    @Override
    protected String getStorageRegion(StorageSpecHelper.FullPath pFullPath) {
        TransferServerInfo tsi = (TransferServerInfo) mRegionsCombo.getSelectedItem();
        if (tsi != null) {
            return tsi.getRegion();
        }
        return null;
    }

    @Override
    protected String getFullPath() {
        return mPathField.getText();
    }

    @Override
    protected void setFullPath(String pPath) {
        mPathField.setText(pPath);

    }

    /**
     * The base rule for browsing is only a selected server; subclasses add their own checks on
     * top, and pValidation is not consulted here.
     */
    @Override
    protected boolean canBrowse(ValidationResultModel pValidation) {
        return mRegionsCombo.getSelectedItem() != null;
    }

    protected abstract String getNoRegionErrorKey();

    /**
     * Return field error or null
     */
    @Override
    protected ValidationResult getViewValidationResult() {
        // An empty combo is an error. Otherwise null means this view adds nothing to validation.
        if (mRegionsCombo.getModel().getSize() < 1) {
            final ValidationResult r = new ValidationResult();
            r.add(StorageSpecValidator.getValidationMessage(this.getNoRegionErrorKey(), Severity.ERROR));
            return r;

        }

        return null;

    }

}
