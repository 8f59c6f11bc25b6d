/*
 * Panel of advanced S3 settings bound to an S3StoragePm: host and port fields, an HTTPS browse
 * checkbox, and checkboxes for server-side encryption and reduced-redundancy storage. The text
 * fields use component value models from the presentation model. They carry validation message
 * keys that match the validator's property names, so errors land on the right field. The two
 * option checkboxes go through converters that tie a boolean to one of two enum values.
 */
package connection.aws.view;

import solrafen.clouds.aws.s3.S3Options;
import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.presentationmodel.ObjectToBooleanConverter;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.aws.S3StoragePm;
import connection.storage.StorageE;
import connection.storage.StorageView;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class S3AdvView extends StorageView {

    /**
     * Shows the panel on its own in a test harness with a fresh presentation model.
     */
    public static void main(String[] pArgs) throws Exception {
        ComponentTester2.launch(new S3AdvView());
    }

    private final JTextField mHostField;

    private final JLabel mHostLabel;

    private final JCheckBox mHttpsCheck;

    private final S3StoragePm mPm;

    private final JTextField mPortField;

    private final JLabel mPortLabel;

    private final JCheckBox mServerSideEncCheck;

    private final JCheckBox mStorageClassCheck;

    public S3AdvView() {
        this(new S3StoragePm());
    }

    public S3AdvView(S3StoragePm pPm) {
        AsComponentFactory factory = AsComponentFactory.getInstance();

        mPm = pPm;
        // Three columns (label, field, growing filler) and six rows. The title row is followed by
        // unrelated spacing, and the field rows share one size group so they line up.
        setLayout(new MigLayout("", "0[][][grow]0", "0[]unrel[sg][sg][sg][sg][sg]0"));

        // title
        JComponent title = DefaultComponentFactory.getInstance().createSeparator(Messages.getString("S3AdvView.title"));
        add(title, "cell 0 0 3 1,growx");

        //
        // Host  and label
        ComponentValueModel cvm = mPm.getComponentModel("host");
        // Passing false commits each keystroke to the model rather than waiting for focus loss.
        mHostField = BasicComponentFactory.createTextField(cvm, false);
        mHostField.setName("S3AdvView.mHostField");
        mHostField.setColumns(20);
        // Ties the field to validation messages keyed host, as produced by S3StorageValidator.
        ValidationComponentUtils.setMessageKey(mHostField, "host");
        mHostLabel = factory.createComponentLabel(Messages.getString("S3AdvView.host.label"), mHostField, cvm);
        mHostLabel.setName("S3AdvView.mHostLabel");
        mHostLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mHostLabel, "cell 0 1,alignx trailing");
        add(mHostField, "cell 1 1");

        //
        // Port and label
        cvm = mPm.getComponentModel("port");
        // The field accepts integers from 0 to 65535, matching the validator's port range.
        mPortField = AsComponentFactory.createNumberField(cvm, Integer.class, 0, 65535);
        mPortField.setName("S3AdvView.mPortField");
        mPortField.setColumns(4);
        ValidationComponentUtils.setMessageKey(mPortField, "port");
        mPortLabel = factory.createComponentLabel(Messages.getString("S3AdvView.port.label"), mPortField, cvm);
        mPortLabel.setName("S3AdvView.mPortLabel");
        mPortLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mPortLabel, "cell 0 2,alignx trailing");
        add(mPortField, "cell 1 2");

        //https
        cvm = mPm.getComponentModel("httpsBrowse");
        mHttpsCheck = BasicComponentFactory.createCheckBox(cvm,
                Messages.getString("S3AdvView.https.label"));
        mHttpsCheck.setName("S3AdvView.mHttpsCheck");
        add(mHttpsCheck, "cell 1 3");

        //server side encryption
        ValueModel vm = mPm.getModel("serverSideEncryption");
        // The converter is given AES256 and NONE as its two values, so the checkbox toggles the
        // model between them. It wraps a plain value model, so a component value model is built
        // around it by hand.
        vm = new ObjectToBooleanConverter(vm, 
                S3Options.ServerSideEncryption.AES256, S3Options.ServerSideEncryption.NONE);
        cvm = new ComponentValueModel(vm);
        mServerSideEncCheck = BasicComponentFactory.createCheckBox(cvm,
                Messages.getString("S3AdvView.server-side-enc.check"));
        mServerSideEncCheck.setName("S3AdvView.mServerSideEncCheck");
        mServerSideEncCheck.setToolTipText(Messages.getString("S3AdvView.server-side-enc.tooltip"));
        add(mServerSideEncCheck, "cell 1 4");

        //storageClass = RR: reduced redundancy
        vm = mPm.getModel("storageClass");
        // Likewise toggles the model between REDUCED_REDUNDANCY and STANDARD.
        vm = new ObjectToBooleanConverter(vm, 
                S3Options.StorageClass.REDUCED_REDUNDANCY, S3Options.StorageClass.STANDARD);
        cvm = new ComponentValueModel(vm);
        mStorageClassCheck = BasicComponentFactory.createCheckBox(cvm,
                Messages.getString("S3AdvView.storage-class.check"));
        mStorageClassCheck.setName("S3AdvView.mStorageClassCheck");
        add(mStorageClassCheck, "cell 1 5");
    }

    @Override
    public Component[] getFirstColumnComponents() {
        // Returns the two column-0 labels; the checkboxes have no label in that column.
        return new Component[] { mHostLabel, mPortLabel };
    }

    @Override
    public StorageE getType() {
        return StorageE.S3;
    }

}
