/*
 * Adapts the parent IBMCosStorageView form to another storage type. It supplies this type's
 * resource keys for labels and errors, and the credential property names username and apiKey in
 * place of the access and secret keys. It also decides where the authentication endpoint comes
 * from. The endpoint for a selected server comes from getSwiftAuthenticationEndpoint and is
 * written straight into the credentials model.
 */
package connection.ats.view.storage;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.IbmSwiftStorageSpec;
import com.valrinex.ats.api.model.v1.ak.SoftLayerSwiftCredentials;
import com.valrinex.ats.api.model.v1.ak.SoftLayerSwiftStorageSpec;

import connection.ats.model.EditMode;
import connection.ats.model.StorageSpecPm;

public class SoftlayerSwiftStorageView extends IBMCosStorageView {

    public SoftlayerSwiftStorageView(EditMode pEditMode, String pColumnConstraint, StorageSpecPm pStorageSpecPm) {
        super(pEditMode, pColumnConstraint, pStorageSpecPm);
    }

    @Override
    protected String getRegionLabelKey() {
        return "sl-swift.region.label";
    }

    @Override
    protected String getAccessKeyAccessorName() {
        // These property names are looked up in the credentials model, so they must match the
        // credentials bean's properties.
        return "username";
    }

    @Override
    protected String getAccessKeyErrorKey() {
        return "sl-swift-user-name";
    }

    @Override
    protected String getAccessKeyLabelKey() {
        return "sl-swift.user-name.label";
    }

    @Override
    protected String getSecretKeyAccessorName() {
        return "apiKey";
    }

    @Override
    protected String getSecretKeyErrorKey() {
        return "sl-swift-api-key";
    }

    @Override
    protected String getSecretKeyLabelKey() {
        return "sl-swift.api-key.label";
    }

    @Override
    protected String getFullPathErrorKey() {
        return "sl-swift-full-path";
    }

    @Override
    protected String getFullPathLabelKey() {
        return "sl-swift.full-path.label";
    }

    @Override
    protected String getNoRegionErrorKey() {
        return "sl-swift-no-region";
    }

    @Override
    protected String getAuthEndpoint(TransferServerInfo pServerInfo) {
        // Returns null when there is no server, which leaves the endpoint empty once it is
        // written.
        if (pServerInfo == null) {
            return null;
        }
        return pServerInfo.getSwiftAuthenticationEndpoint();
    }

    @Override
    protected void updateAuthEndpoint(String pAuthEndpoint) {
        getCredentialsPm().getComponentModel("authenticationEndpoint").setValue(pAuthEndpoint);
    }

    @Override
    protected String getSelectedAuthenticationEndpoint() {

        // The storage spec bean's type decides which credentials class the credentials bean is
        // cast to. Any other spec is treated as carrying SimpleAuth credentials, and a
        // ClassCastException results if it does not.
        if (getStorageSpecPm().getBean() instanceof SoftLayerSwiftStorageSpec) {
            SoftLayerSwiftCredentials creds = (SoftLayerSwiftCredentials) getCredentialsPm().getBean();
            return creds.getAuthenticationEndpoint();
        }
        IbmSwiftStorageSpec.SimpleAuth creds = (IbmSwiftStorageSpec.SimpleAuth) getCredentialsPm().getBean();
        return creds.getAuthenticationEndpoint();
    }
}
