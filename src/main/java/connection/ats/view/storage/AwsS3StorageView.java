/*
 * Builds the Swing form for editing an AWS S3 storage spec and answers the superclass callbacks
 * for it. initGui lays out rows by "cell column row" constraints: access key id and secret bound
 * to the credentials model, the full path with a browse button, then storage class, server-side
 * encryption and a KMS key id bound to the storage spec model. The encryption combo's listener and
 * the last step of initGui both call updateOptionsState, which shows the KMS key id row only for
 * AWS_KMS and re-runs validation. The overrides supply the storage type, the browse rule, a region
 * lookup and path access for the superclass.
 */
package connection.ats.view.storage;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AwsS3StorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageSpecHelper;
import com.valrinex.ats.api.model.v1.ak.StorageType;
import com.jgoodies.validation.ValidationResultModel;

import connection.ats.CreateAccessKeyAction;
import connection.ats.model.EditMode;
import connection.ats.model.StorageSpecPm;
import connection.ats.view.EditStorageSpecView;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import view.ViewComponentsFactory;

public class AwsS3StorageView extends EditStorageSpecView
{
    private JTextField mIdField;
    private JTextField mSecretField;
    private JTextField mPathField;
    private JTextField mKmsKeyIdField;
    private JLabel mKmsKeyIdLabel;

    public AwsS3StorageView(EditMode pEditMode, String pColumnConstraint, StorageSpecPm pStorageSpecPm)
    {
        super(pEditMode, pColumnConstraint, pStorageSpecPm);

        // Runs after the superclass constructor, which receives the presentation model that
        // getStorageSpecPm and getCredentialsPm read below.
        initGui();
    }

    private void initGui()
    {
        mIdField = createTextField(getCredentialsPm().getComponentModel("accessKeyId"), "aws-s3-access-key-id");
        final JLabel idLabel = createComponentLabel("aws-s3.access-key-id.label", mIdField);
        idLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(idLabel, "cell 0 0,alignx trailing");
        add(mIdField, "cell 1 0,growx");
        inColumn(0, idLabel);
        inColumn(1, mIdField);

        // This field is never added to the panel; only its preferred size is used, so the secret
        // field's preferred width comes from this fixed sample text and not from its content.
        final JTextField tf = new JTextField("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        mSecretField = createPasswordField(getCredentialsPm().getComponentModel("secretAccessKey"), "aws-s3-access-key-secret");
        mSecretField.setPreferredSize(tf.getPreferredSize());
        final JLabel secretLabel = createComponentLabel("aws-s3.access-key-secret.label", mSecretField);
        add(secretLabel, "cell 0 1,alignx trailing");
        add(mSecretField, "cell 1 1,growx");
        inColumn(0, secretLabel);
        inColumn(1, mSecretField);

        // Row 2 stays empty as a spacer, so the path row uses row 3 in its cell constraint.
        addEmptyLine(2);

        mPathField = createTextField(getStorageSpecPm().getComponentModel("fullPath"), "aws-full-path");
        final JLabel pathLabel = createComponentLabel("aws-s3.full-path.label", mPathField);
        final JButton browseBtn = new JButton(getBrowseAction());
        add(pathLabel, "cell 0 3,alignx trailing");
        add(mPathField, "cell 1 3,growx");
        add(browseBtn, "cell 2 3");
        inColumn(0, pathLabel);
        inColumn(1, mPathField);

        addEmptyLine(4);

        final JLabel options = new JLabel(Messages.getString("aws-s3.options.label")); //$NON-NLS-1$
        // Derives an 11-point bold font from the label's current font, so the options row reads as
        // a section heading.
        options.setFont( options.getFont().deriveFont(11f).deriveFont(Font.BOLD) );
        add(options, "cell 0 5");
        inColumn(0, options);

        final JComboBox<?> stoCombo = ViewComponentsFactory.createEnumCombo(Messages.class,AwsS3StorageSpec.StorageClass.class,
                getStorageSpecPm().getComponentModel("realStorageClass") );
        final JLabel stoLabel = createComponentLabel("aws-s3.storage-class.label", stoCombo);
        add(stoLabel, "cell 0 6,alignx trailing");
        add(stoCombo, "cell 1 6,growx");
        inColumn(0, stoLabel);
        inColumn(1, stoCombo);

        final JComboBox<?> sseCombo = ViewComponentsFactory.createEnumCombo(Messages.class,AwsS3StorageSpec.ServerSideEncryption.class,
                getStorageSpecPm().getComponentModel("realServerSideEncryption") );
        // A JComboBox sends item events for both the deselected and the selected entry, so one
        // change can call updateOptionsState twice.
        sseCombo.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent pE)
            {
                updateOptionsState();
            }
        });
        final JLabel sseLabel = createComponentLabel("aws-s3.server-side-encrypt.label", sseCombo);
        add(sseLabel, "cell 0 7,alignx trailing");
        add(sseCombo, "cell 1 7,growx");
        inColumn(0, sseLabel);
        inColumn(1, sseCombo);

        mKmsKeyIdField = createTextField(getStorageSpecPm().getComponentModel("serverSideEncryptionKeyId"), "aws-s3-kms-key-id");
        mKmsKeyIdLabel = createComponentLabel("aws-s3.aws-kms.key-id", mKmsKeyIdField);
        mKmsKeyIdLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mKmsKeyIdLabel, "cell 0 8,alignx trailing");
        add(mKmsKeyIdField, "cell 1 8,growx");
        inColumn(0, mKmsKeyIdLabel);
        inColumn(1, mKmsKeyIdField);

        // The listener fires only on later changes, so this first call sets KMS row visibility
        // from the value already loaded into the model.
        updateOptionsState();
    }

    private void updateOptionsState()
    {
        // Reads the bound model value rather than the combo; enum constants compare by identity,
        // and a null value gives false, which hides the KMS row.
        final boolean kms = getStorageSpecPm().getComponentModel("realServerSideEncryption")
                .getValue()
                == AwsS3StorageSpec.ServerSideEncryption.AWS_KMS;

        mKmsKeyIdField.setVisible(kms);
        mKmsKeyIdLabel.setVisible(kms);

        // Validation is re-run after every visibility change of the KMS row.
        updateValidationResult();
    }

    @Override
    protected StorageType getStorageType()
    {
        return StorageType.AWS_S3;
    }

    @Override
    protected TransferServerInfo getSelectedTransferServer()
    {
        // This view has no transfer server selector, so the superclass receives null here.
        return null;
    }

    @Override
    protected boolean canBrowse(ValidationResultModel pValidation)
    {
        // Browse is enabled only when both the access key id and the secret are non-empty; the
        // validation result passed in is not consulted.
        return mIdField.getText().length() > 0 && mSecretField.getText().length() > 0;
    }

    @Override
    protected String getStorageRegion(StorageSpecHelper.FullPath pFullPath)
    {
        try
        {
            // Splits the work between createPeer and the bucket and key parsed from the full path;
            // on any exception the error is reported under "s3.api.error" and the method returns
            // null.
            return CreateAccessKeyAction.getStorageRegion(createPeer(), pFullPath.getBucket(), pFullPath.getKey());
        }
        catch (Exception e)
        {
            handleError("s3.api.error", "Error retrieving storage region: ", e);
        }
        return null;
    }

    @Override
    protected void setFullPath(String pPath)
    {
        mPathField.setText(pPath);
    }

    @Override
    protected String getFullPath()
    {
        return mPathField.getText();
    }
}
