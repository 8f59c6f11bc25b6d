/*
 * Admin-side network settings panel. The constructor binds the injected DNAT and HTTP proxy
 * editors to the administrator preference's proxy objects and stacks them under a title. A
 * listener on each bean raises the admin network-override flag whenever a network property changes
 * on a proxy that is not in its default state.
 */
package pref.network;

import com.google.inject.Inject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import pref.AdminDomain;
import pref.Pref;

import proxy.DnatProxyView;
import proxy.HttpProxyView;
import proxy.Proxy;

public class PrefNetworkAdminView extends JPanel {
    private class ChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent p_Evt) {
            // The cast relies on the event source being the proxy bean bound below. A network
            // change on a proxy that reports itself as default leaves the flag untouched.
            if (Pref.isNetworkProp(p_Evt.getPropertyName())
                    && !((Proxy) p_Evt.getSource()).isDefault()) {
                mPM.getPref().setNetworkOverride(true);
            }
        }
    }

    private final DnatProxyView mEditDnatProxyView;
    private final HttpProxyView mEditHttpProxyView;
    private final PrefNetworkAdminPM mPM;

    @Inject
    public PrefNetworkAdminView(PrefNetworkAdminPM p_PM,
            @AdminDomain DnatProxyView p_DnatProxyView,
            @AdminDomain HttpProxyView p_HttpProxyView) {

        mPM = p_PM;
        mEditDnatProxyView = p_DnatProxyView;
        mEditHttpProxyView = p_HttpProxyView;

        // Points the DNAT editor's model at the admin preference's own DNAT proxy, so edits land
        // in that object and the listener sees them.
        mEditDnatProxyView.getPM().setBean(mPM.getPref().getDnatProxy());
        mEditDnatProxyView.getPM().addBeanPropertyChangeListener(
                new ChangeListener());

        // No outer insets, one growing column, and a paragraph gap after the title row; the HTTP
        // editor placed in cell 0 2 takes an extra row.
        setLayout(new MigLayout("insets 0", "[grow]", "[]para[]"));

        JLabel titleLabel = DefaultComponentFactory.getInstance()
                .createTitle(Messages.getString(
                        "PrefNetworkAdminView.header.default-settings"));

        add(titleLabel, "cell 0 0 3 1, growx");
        add(mEditDnatProxyView, "cell 0 1,align 50%");

        // Same binding as for DNAT, this time against the admin HTTP proxy, with its own listener
        // instance.
        mEditHttpProxyView.getPM().setBean(mPM.getPref().getHttpProxy());
        mEditHttpProxyView.getPM().addBeanPropertyChangeListener(
                new ChangeListener());
        add(mEditHttpProxyView, "cell 0 2, align 50%");
    }

    public DnatProxyView getDnatProxyView() {
        return mEditDnatProxyView;
    }

    public HttpProxyView getHttpProxyView() {
        return mEditHttpProxyView;
    }

    public PrefNetworkAdminPM getPM() {
        return mPM;
    }
}
