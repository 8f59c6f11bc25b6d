/*
 * Builds a Swing panel for the advanced Google Storage connection settings: a titled separator, a
 * host field, a port field and an HTTPS check box. Each widget is bound to a component value model
 * that the GSStoragePm presentation model hands out by property name, so edits flow straight into
 * that model. The host and port fields carry validation message keys, so validation results keyed
 * "host" or "port" are shown against them. The two labels are exposed through
 * getFirstColumnComponents, and getType reports the Google storage kind.
 */
package connection.google.view;

import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.google.GSStoragePm;
import connection.storage.StorageE;
import connection.storage.StorageView;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * The view to set Google Storage advanced setting.
 *
 */
public class GSAdvView extends StorageView {
    
    private final GSStoragePm mPm;

    private final JTextField mHostField;
    private final JLabel mHostLabel;
    private final JTextField mPortField;
    private final JLabel mPortLabel;
    private final JCheckBox mHttpsCheck;

    /**
     * Creates a new instance of <code>GSAdvView</code>.
     */
    public GSAdvView() {
        // Each view built this way gets its own new presentation model, so it shares no state with
        // other views.
        this(new GSStoragePm());
    }
    
    /**
     * Creates a new instance of <code>GSAdvView</code>.
     * 
     * @param pPm the presentation model that provides the data
     */
    public GSAdvView(GSStoragePm pPm) {
        final AsComponentFactory cf = AsComponentFactory.getInstance();
        mPm = pPm;
        // Three columns with zero outer insets: labels, fields and a growing filler. The title row
        // is followed by an unrelated gap, and the following rows share one size group so they get
        // equal heights.
        setLayout(new MigLayout("", "0[][][grow]0", "0[]unrel[sg][sg][sg][sg][sg]0"));
        
        final JComponent title = DefaultComponentFactory.getInstance().createSeparator(Messages.getString("GSAdvView.title"));
        add(title, "cell 0 0 3 1,growx");
        
        ComponentValueModel cvm = mPm.getComponentModel("host");
        // Passing false commits the text to the model on every document change instead of only
        // when focus is lost.
        mHostField = BasicComponentFactory.createTextField(cvm, false);
        mHostField.setName("GSAdvView.mHostField");
        mHostField.setColumns(20);
        ValidationComponentUtils.setMessageKey(mHostField, "host");
        
        mHostLabel = cf.createComponentLabel(Messages.getString("GSAdvView.host.label"), mHostField, cvm);
        mHostLabel.setName("GSAdvView.mHostLabel");
        mHostLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mHostLabel, "cell 0 1,alignx trailing");
        add(mHostField, "cell 1 1");
        
        cvm = mPm.getComponentModel("port");
        // The port field accepts Integer values from 0 to 65535, the full TCP/UDP port range.
        mPortField = AsComponentFactory.createNumberField(cvm, Integer.class, 0, 65535);
        mPortField.setName("GSAdvView.mPortField");
        mPortField.setColumns(4);
        ValidationComponentUtils.setMessageKey(mPortField, "port");
        
        mPortLabel = cf.createComponentLabel(Messages.getString("GSAdvView.port.label"), mPortField, cvm);
        mPortLabel.setName("GSAdvView.mPortLabel");
        mPortLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mPortLabel, "cell 0 2,alignx trailing");
        add(mPortField, "cell 1 2");
        
        cvm = mPm.getComponentModel("httpsBrowse");
        mHttpsCheck = BasicComponentFactory.createCheckBox(cvm, Messages.getString("GSAdvView.https.label"));
        mHttpsCheck.setName("GSAdvView.mHttpsCheck");
        add(mHttpsCheck, "cell 1 3");
    }

    @Override
    public StorageE getType() {
        return StorageE.GOOGLE;
    }

    @Override
    public Component[] getFirstColumnComponents() {
        // Only the two labels are returned; the HTTPS check box sits in column 1 and has no
        // separate label.
        return new Component[] {mHostLabel, mPortLabel};
    }

}
