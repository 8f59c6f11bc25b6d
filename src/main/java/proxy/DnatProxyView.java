/*
 * Builds the editing form for a DNAT proxy: an enable checkbox, host and port on one row, a secure
 * checkbox, then username and password. Each widget is bound to a component value model that the
 * shared ProxyPM hands out for a Proxy property name, so edits flow into that model rather than
 * through code here. Each input field also carries a DNAT validation message key, which ties
 * validation results reported under that key to the field.
 */
package proxy;

import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class DnatProxyView extends JPanel
{
    private final ProxyPM mPM;

    public DnatProxyView( ProxyPM pPM )
    {
        mPM = pPM;

        // Insets 0 leave the margins to the enclosing container. The first column holds
        // right-aligned labels and the second grows with the width. The five rows share one size
        // group, so they keep equal heights.
        setLayout( new MigLayout( "insets 0", "[right][grow]", "[sg][sg][sg][sg][sg]" ) );

        AsComponentFactory factory = AsComponentFactory.getInstance();

        final JCheckBox mProxyCheck = BasicComponentFactory.createCheckBox(mPM.getComponentModel(Proxy.PROPERTY_ENABLED),
                TXT_ENABLE_PROXY);
        // "cell 0 0 2 1" spans both columns on row 0. Alignx left stops the checkbox from taking
        // the right alignment of the label column.
        add(mProxyCheck, "cell 0 0 2 1,alignx left");

        ComponentValueModel model =
            mPM.getComponentModel(Proxy.PROPERTY_HOST);

        // The false argument commits every keystroke to the model instead of waiting for focus
        // loss, so validation sees the text as it is typed.
        JTextField field =
            BasicComponentFactory.createTextField( model, false );

        field.setColumns( 20 );
        ValidationComponentUtils.setMessageKey(field, Proxy.Type.DNAT.VKEY_HOST);

        JLabel label =
            factory.createComponentLabel( TXT_HOST, field, model );
        add( label, "cell 0 1,gapx para" );
        // Flowx lays out cell 1 1 horizontally, so the port label and field added to the same cell
        // follow the host field on one line.
        add( field, "flowx,cell 1 1" );

        // port
        model = mPM.getComponentModel(Proxy.PROPERTY_PORT);

        // The bounds 0 and 65535 span every TCP port number.
        field = AsComponentFactory.createNumberField( model,
                                                      Integer.class,
                                                      0,
                                                      65535 );
        field.setColumns( 4 );
        ValidationComponentUtils.setMessageKey(field, Proxy.Type.DNAT.VKEY_PORT);

        label =
            factory.createComponentLabel( TXT_PORT, field, model );
        // The port label goes into cell 1 1 after the host field, not into the label column.
        add( label, "cell 1 1" );
        add( field, "cell 1 1" );

        final JCheckBox check = BasicComponentFactory.createCheckBox( mPM.getComponentModel( Proxy.PROPERTY_SECURE ),
                                                                      TXT_SECURE );
        // No label is added on row 2. The checkbox text is its caption, and it sits under the host
        // field.
        check.setToolTipText(TXT_SECURE_TOOLTIP);
        add( check, "cell 1 2" );

        // username
        model = mPM.getComponentModel(Proxy.PROPERTY_USERNAME);

        field = BasicComponentFactory.createTextField( model, false );
        field.setColumns( 20 );
        ValidationComponentUtils.setMessageKey(field, Proxy.Type.DNAT.VKEY_USERNAME);

        label =
            factory.createComponentLabel( TXT_USER, field, model );
        add( label, "cell 0 3,gapx para" );
        add( field, "cell 1 3" );

        //Password
        model = mPM.getComponentModel(Proxy.PROPERTY_PASS);

        // A password field masks the typed characters, and like the text fields it commits on each
        // keystroke.
        JPasswordField pass = BasicComponentFactory.createPasswordField( model, false );
        pass.setColumns( 20 );
        ValidationComponentUtils.setMessageKey(pass, Proxy.Type.DNAT.VKEY_PASS);

        label =
            factory.createComponentLabel( TXT_PASS, pass, model );
        add( label, "cell 0 4,gapx para" );
        add( pass, "cell 1 4" );
    }

    public ProxyPM getPM()
    {
        return mPM;
    }

    private static final String TXT_ENABLE_PROXY = Messages
            .getString("EditProxyView.dnat.enabled.checkbox");
    private static final String TXT_HOST = Messages
            .getString("EditProxyView.host.label");
    private static final String TXT_PASS = Messages
            .getString("EditProxyView.password.label");
    private static final String TXT_PORT = Messages
            .getString("EditProxyView.port.label");
    private static final String TXT_SECURE = Messages
            .getString("EditProxyView.secure.checkbox");
    private static final String TXT_SECURE_TOOLTIP = Messages
            .getString("EditProxyView.secure.tooltip");
    private static final String TXT_USER = Messages
            .getString("EditProxyView.username.label");

}
