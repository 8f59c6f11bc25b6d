/*
 * Builds the advanced Azure settings panel: host, port, an HTTPS checkbox and an API chooser. Each
 * control is bound to a property model from an AzureStoragePm. Controls sit in a two-column
 * MigLayout under a titled separator, with right-aligned labels in column 0 and editors in column
 * 1. Host and port carry the validation message keys that AzureStorageValidator reports on. The
 * host and port labels are handed out so an enclosing form can align its first column.
 */
package connection.azure.view;

import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.azure.AzureStorage;
import connection.azure.AzureStoragePm;
import connection.storage.StorageE;
import connection.storage.StorageView;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class AzureAdvView extends StorageView {
    
    /**
     * Opens the panel on its own, with a fresh presentation model, through ComponentTester2.
     */
    public static void main(String[] args) throws Exception {
        ComponentTester2.launch(new AzureAdvView());
    }
    
    private final JTextField mHostField;
    private final JLabel mHostLabel;
    private final JCheckBox mHttpsCheck;
    private final AzureStoragePm mPm;
    private final JTextField mPortField;
    private final JLabel mPortLabel;
    private final JLabel mApiLabel;
    private final JComboBox<AzureStorage.AzureApi> mApiCombo;
    
    /**
     * Binds to a new, unshared AzureStoragePm; pass one in to edit existing storage state.
     */
    public AzureAdvView() {
        this(new AzureStoragePm());
    }
    
    public AzureAdvView(AzureStoragePm pPm) {
        mPm = pPm;
        // No gaps at the edges, and column 1 takes the spare width. The four field rows below the
        // title share one size group, so they get equal height.
        setLayout(new MigLayout("", "0[][grow]0", "0[][sg][sg][sg][sg]0"));
        
        // title bar
        JComponent title = DefaultComponentFactory.getInstance().createSeparator(Messages.getString("AzureAdvView.title")); //$NON-NLS-1$
        // The title spans both columns and stretches to the panel width.
        add(title, "cell 0 0 2 1,growx"); //$NON-NLS-1$
        
        AsComponentFactory factory = AsComponentFactory.getInstance();
        
        // host field
        ComponentValueModel model = mPm.getComponentModel("host");
        // With false, the field commits to the host model on each edit rather than on focus loss.
        mHostField = BasicComponentFactory.createTextField(model, false);
        mHostField.setName("AzureAdvView.mHostField");
        mHostField.setColumns(20);
        // Validation messages keyed "host" are shown against this field.
        ValidationComponentUtils.setMessageKey(mHostField, "host");
        mHostLabel = factory.createComponentLabel(Messages.getString("AzureAdvView.host.label"), mHostField, model); //$NON-NLS-1$
        mHostLabel.setName("AzureAdvView.mHostLabel");
        mHostLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mHostLabel, "cell 0 1,alignx trailing"); //$NON-NLS-1$
        add(mHostField, "cell 1 1"); //$NON-NLS-1$
        
        // port field
        model = mPm.getComponentModel("port");
        // Accepts only Integer values from 0 to 65535, the same range the validator enforces.
        mPortField = AsComponentFactory.createNumberField(model, Integer.class, 0, 65535);
        mPortField.setName("AzureAdvView.mPortField");
        mPortField.setColumns(4);
        ValidationComponentUtils.setMessageKey(mPortField, "port");
        mPortLabel = factory.createComponentLabel(Messages.getString("AzureAdvView.port.label"), mPortField, model); //$NON-NLS-1$
        mPortLabel.setName("AzureAdvView.mPortLabel");
        mPortLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mPortLabel, "cell 0 2,alignx trailing"); //$NON-NLS-1$
        add(mPortField, "cell 1 2"); //$NON-NLS-1$
        
        // https checkbox
        model = mPm.getComponentModel("httpsBrowse");
        mHttpsCheck = BasicComponentFactory.createCheckBox(model, Messages.getString("AzureAdvView.https.check")); //$NON-NLS-1$
        mHttpsCheck.setName("AzureAdvView.mHttpsCheck");
        add(mHttpsCheck, "cell 1 3"); //$NON-NLS-1$
        
        // azure api combo
        model = mPm.getComponentModel("azureApi");
        // Offers every AzureApi constant, and the selected one is written to the azureApi model.
        mApiCombo = BasicComponentFactory.createComboBox(new SelectionInList(AzureStorage.AzureApi.values(), model));
        mApiCombo.setName("AzureAdvView.mApiCombo");
        mApiLabel = factory.createComponentLabel(Messages.getString("AzureAdvView.host.api"), mApiCombo, null); //$NON-NLS-1$
        mApiLabel.setName("AzureAdvView.mApiLabel");
        
        add(mApiLabel, "cell 0 4, alignx trailing"); //$NON-NLS-1$
        add(mApiCombo, "cell 1 4"); //$NON-NLS-1$
    }
    
    @Override
    public Component[] getFirstColumnComponents() {
        // Only the host and port labels are returned; the API label shares column 0 but is not
        // included.
        return new Component[]{mHostLabel, mPortLabel};
    }
    
    @Override
    public StorageE getType() {
        return StorageE.AZURE;
    }
}
