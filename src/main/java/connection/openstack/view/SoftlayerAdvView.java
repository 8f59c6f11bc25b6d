/*
 * Builds the advanced Softlayer settings panel: a titled separator above one checkbox. The
 * checkbox is bound both ways to the presentation model's useInternalAuthEndpoint property, so
 * ticking it writes straight into the model with no extra listener.
 */
package connection.openstack.view;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import connection.openstack.SoftlayerStoragePm;
import connection.storage.StorageE;
import connection.storage.StorageView;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

public class SoftlayerAdvView extends StorageView {

    private final SoftlayerStoragePm mPm;
    
    private final JCheckBox mIsUseInternalCheck;
    
    public SoftlayerAdvView() {
        this(new SoftlayerStoragePm());
    }
    
    public SoftlayerAdvView(SoftlayerStoragePm pPm) {
        mPm = pPm;
        
        // Zero insets and a growing column 1; sg puts the rows below the title row into one size
        // group so they share a height.
        setLayout(new MigLayout("", 
                "0[][grow]0", 
                "0[][sg][sg][sg]0"));
        
        DefaultComponentFactory componentFactory = DefaultComponentFactory.getInstance();
        JComponent title = componentFactory.createSeparator(Messages.getString("SoftlayerAdvView.title")); //$NON-NLS-1$
        // The title spans both columns of row 0, which leaves column 0 empty in the rows below it.
        add(title, "cell 0 0 2 1,growx");
        
        ComponentValueModel model = mPm.getComponentModel("useInternalAuthEndpoint");
        mIsUseInternalCheck = BasicComponentFactory.createCheckBox(model, Messages.getString("SoftlayerAdvView.server.isUseInternal")); //$NON-NLS-1$
        mIsUseInternalCheck.setName("SoftlayerAdvView.mIsUseInternalCheck");
        add(mIsUseInternalCheck, "cell 1 1");
    }

    @Override
    public Component[] getFirstColumnComponents() {
        // Empty because no label sits in column 0; the checkbox carries its own text.
        return new Component[]{};
    }
    
    @Override
    public StorageE getType() {
        return StorageE.SOFTLAYER_SWIFT_V1;
    }
}
