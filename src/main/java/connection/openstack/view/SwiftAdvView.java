/*
 * Builds the advanced OpenStack Swift settings panel: a titled separator, then host, authorization
 * path and port fields and two checkboxes, each bound to a property of the given SwiftStoragePm.
 * Every widget writes through its value model, so the panel keeps no state beyond references to
 * its components. The no-argument constructor gives the panel a fresh model of its own.
 */
package connection.openstack.view;

import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import connection.openstack.SwiftStoragePm;
import connection.storage.StorageE;
import connection.storage.StorageView;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class SwiftAdvView extends StorageView {

    private final SwiftStoragePm mPm;
    
    private final JTextField mHostField, mAuthField, mPortField;
    
    private final JLabel mHostLabel, mAuthLabel, mPortLabel;
    
    private final JCheckBox mHttpsCheck, mIsSnetCheck;
    
    public SwiftAdvView() {
        this(new SwiftStoragePm());
    }
    
    public SwiftAdvView(SwiftStoragePm pPm) {
        final AsComponentFactory f = AsComponentFactory.getInstance();
        
        mPm = pPm;
        
        // Zero insets, a growing field column, and one size group (sg) for the rows below the
        // title so they share a height.
        setLayout(new MigLayout("", 
                "0[][grow]0", 
                "0[][sg][sg][sg]0"));
        
        DefaultComponentFactory componentFactory = DefaultComponentFactory.getInstance();
        JComponent title = componentFactory.createSeparator(Messages.getString("SwiftAdvView.title")); //$NON-NLS-1$
        // The title spans both columns of row 0; rows 1 to 5 then hold host, auth path, port and
        // the two checkboxes.
        add(title, "cell 0 0 2 1,growx");
        
        // Host name:
        ComponentValueModel model = mPm.getComponentModel("host");
        // False commits on each edit rather than on focus loss, as for the other text fields here.
        mHostField = BasicComponentFactory.createTextField(model, false);
        mHostField.setName("SwiftAdvView.mHostField");
        mHostField.setColumns(20);

        mHostLabel = f.createComponentLabel(Messages.getString("SwiftAdvView.host.label"), mHostField, model);
        mHostLabel.setName("SwiftAdvView.mHostLabel");
        mHostLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        
        add(mHostLabel, "cell 0 1,alignx trailing");
        add(mHostField, "cell 1 1");
        
        // Authorization URL suffix:
        model = mPm.getComponentModel("authPath");
        mAuthField = BasicComponentFactory.createTextField(model, false);
        mAuthField.setName("SwiftAdvView.mAuthField");
        mAuthField.setColumns(20);
        
        mAuthLabel = f.createComponentLabel(Messages.getString("SwiftAdvView.auth.label"), mAuthField, model);
        mAuthLabel.setName("SwiftAdvView.mAuthLabel");
        mAuthLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        
        add(mAuthLabel, "cell 0 2,alignx trailing");
        add(mAuthField, "cell 1 2");
        
        // Port
        model = mPm.getComponentModel("port");
        // A number field for Integer values bounded to 0 through 65535, the TCP port range; the
        // four columns only set its preferred width.
        mPortField = AsComponentFactory.createNumberField(model, Integer.class, 0, 65535);
        mPortField.setName("SwiftAdvView.mPortField");
        mPortField.setColumns(4);
        
        mPortLabel = f.createComponentLabel(Messages.getString("SwiftAdvView.port.label"), mPortField, model);
        mPortLabel.setName("SwiftAdvView.mPortLabel");
        mPortLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        
        add(mPortLabel, "cell 0 3,alignx trailing");
        add(mPortField, "cell 1 3");
        
        // HTTPS.
        model = mPm.getComponentModel("httpsBrowse");
        // Bound to the httpsBrowse property, so toggling the box writes it straight to the model.
        mHttpsCheck = BasicComponentFactory.createCheckBox(model, Messages.getString("SwiftAdvView.https.check")); //$NON-NLS-1$
        mHttpsCheck.setName("SwiftAdvView.mHttpsCheck");
        add(mHttpsCheck, "cell 1 4");
        
        // Is SNet endpoint.
        model = mPm.getComponentModel("transferUseSNet");
        // Bound to transferUseSNet; its caption comes from the SwiftAdvView.server.isRackspace
        // resource key.
        mIsSnetCheck = BasicComponentFactory.createCheckBox(model, Messages.getString("SwiftAdvView.server.isRackspace")); //$NON-NLS-1$
        mIsSnetCheck.setName("SwiftAdvView.mIsSnetCheck");
        add(mIsSnetCheck, "cell 1 5");
    }

    @Override
    public Component[] getFirstColumnComponents()
    {
        // Only the host and port labels are returned; the auth label and the checkboxes are left
        // out.
        return new Component[]{mHostLabel, mPortLabel};
    }
    
    @Override
    public StorageE getType() {
        return StorageE.SWIFT;
    }
}
