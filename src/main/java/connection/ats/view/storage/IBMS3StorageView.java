/*
 * Concrete IBM S3 form: supplies label and error keys, binds key and secret to accessKeyId and
 * secretAccessKey, and stores the selected server's S3 authentication endpoint in the spec's
 * endpoint property. The bean behind the form may be an IbmS3StorageSpec or an AwsS3StorageSpec;
 * reading the endpoint and creating the storage both handle either kind.
 */
package connection.ats.view.storage;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AwsS3StorageSpec;
import com.valrinex.ats.api.model.v1.ak.IbmS3StorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageType;

import connection.ats.AtsModelHelper;
import connection.ats.model.EditMode;
import connection.ats.model.StorageSpecPm;
import connection.storage.Storage;

public class IBMS3StorageView extends IBMCosStorageView {

	public IBMS3StorageView(final EditMode pEditMode, final String pColumnConstraint, final StorageSpecPm pStorageSpecPm) {
		super(pEditMode, pColumnConstraint, pStorageSpecPm);
	}

	@Override
	protected String getRegionLabelKey() {
		return "ibm-s3.region.label";
	}

	@Override
	protected String getAccessKeyAccessorName() {
		return "accessKeyId";
	}

	@Override
	protected String getAccessKeyErrorKey() {
		return "aws-s3-access-key-id";
	}

	@Override
	protected String getAccessKeyLabelKey() {
		return "ibm-s3.access-key-id.label";
	}

	@Override
	protected String getSecretKeyAccessorName() {
		return "secretAccessKey";
	}

	@Override
	protected String getSecretKeyErrorKey() {
		return "aws-s3-access-key-secret";
	}

	@Override
	protected String getSecretKeyLabelKey() {
		return "ibm-s3.access-key-secret.label";
	}

	@Override
	protected String getFullPathErrorKey() {
		return "aws-full-path";
	}

	@Override
	protected String getFullPathLabelKey() {
		return "ibm-s3.full-path.label";
	}

	@Override
	protected String getNoRegionErrorKey() {
		return "sl-swift-no-region";
	}

	@Override
	protected StorageType getStorageType() {
		return StorageType.IBM_S3;
	}

	@Override
	protected String getAuthEndpoint(final TransferServerInfo pServerInfo) {
		if (pServerInfo == null) {
			// No selected server gives a null endpoint, so canBrowse returns false until a region
			// is picked.
			return null;
		}
		return pServerInfo.getS3AuthenticationEndpoint();
	}

	@Override
	protected void updateAuthEndpoint(final String pAuthEndpoint) {
		// The endpoint is written to the spec model, where getSelectedAuthenticationEndpoint reads
		// it back.
		getStorageSpecPm().getComponentModel("endpoint").setValue(pAuthEndpoint);
	}

	@Override
	protected String getSelectedAuthenticationEndpoint() {
		StorageSpec spec = (StorageSpec) getStorageSpecPm().getBean();
		if (spec instanceof IbmS3StorageSpec) {
			return ((IbmS3StorageSpec) spec).getEndpoint();
		}
		// Any bean that is not an IBM spec is cast to the AWS type, so the bean must be one of
		// these two kinds.
		return ((AwsS3StorageSpec) spec).getEndpoint();
	}

	@Override
	protected Storage createStorage() {
		StorageSpec spec = (StorageSpec) getStorageSpecPm().getBean();
		if (spec.getType() != StorageType.IBM_S3) {
			// A spec of another type is retyped to IBM_S3 on a copy built from it rather than on
			// the form's bean, so the storage is always created as IBM S3.
			spec = ((AwsS3StorageSpec) spec).copy().build();
			spec.setType(StorageType.IBM_S3);
		}
		return AtsModelHelper.createStorage(spec);
	}
}
