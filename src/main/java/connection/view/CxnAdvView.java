/*
 * Builds the advanced connection settings panel: number fields for the SSH port, the FASP port and
 * the browse connection timeout, plus one storage-specific view per storage type. Each field is
 * bound to a component model of the shared PeerPm, so edits go straight into the peer bean and its
 * validation. Every storage view sits in the same grid cell, and updateStorageView keeps only the
 * view matching the bean's current storage type visible. It runs again whenever the bean is
 * replaced or its storageType property changes.
 */
package connection.view;

import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.ui.view.ViewUtils;

import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.CxnUtils;
import connection.Peer;
import connection.PeerPm;
import connection.storage.StorageE;
import connection.storage.StorageView;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class CxnAdvView extends JPanel {
    public static void main(final String[] pArgs) {
        ComponentTester2.launchOnUiThread(CxnAdvView.class);
    }

    private final JTextField mCxnTimeField;
    private final JTextField mFaspPortField;
    private final PeerPm mPeerPm;
    private final JTextField mSshPortField;

    /**
     * Keyed by storage type so the view for the bean's current type can be looked up directly;
     * filled once in the constructor and never changed after.
     */
    private final HashMap<StorageE, StorageView> mStorageViews;

    public CxnAdvView() {
        this(new PeerPm());
    }

    public CxnAdvView(final PeerPm pPeerPm) {
        mPeerPm = pPeerPm;
        mStorageViews = CxnUtils.<StorageView> createAdvStorageViewsMap(mPeerPm.getStoragePms().values());
        // One listener covers two triggers: the bean channel fires when a different peer bean is
        // loaded, and the storageType listener fires when the type of the current bean changes.
        final StorageTypeChangeListener listener = new StorageTypeChangeListener();
        mPeerPm.getBeanChannel().addValueChangeListener(listener);
        mPeerPm.addBeanPropertyChangeListener("storageType", listener);

        // Three columns hold the label, the field and a trailing extra such as the unit label. The
        // three field rows share a size group, so they get equal heights.
        setLayout(new MigLayout("", "[][][grow]", "[]unrel[sg][sg][sg]30lp[]"));

        final AsComponentFactory factory = AsComponentFactory.getInstance();

        final JComponent title = DefaultComponentFactory.getInstance().createSeparator(
            Messages.getString("CxnAdvView.title"));
        add(title, "cell 0 0 3 1,growx");

        ComponentValueModel model = mPeerPm.getComponentModel("sshPort");
        // Ports are limited to 0..65535, the range of a 16-bit unsigned port number.
        mSshPortField = AsComponentFactory.createNumberField(model, Integer.class, 0, 65535);
        mSshPortField.setColumns(4);
        // The message key ties this field to validation messages reported under "sshPort", so
        // errors for that property can be shown on this component.
        ValidationComponentUtils.setMessageKey(mSshPortField, "sshPort");
        final JLabel sshPortLabel = factory.createComponentLabel(Messages.getString("CxnAdvView.ssh-port.label"), mSshPortField, model);
        sshPortLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(sshPortLabel, "cell 0 1,alignx trailing");
        add(mSshPortField, "cell 1 1");

        // The hidden check box is still placed in the grid. MigLayout's default hide mode keeps
        // space for invisible components, so it still affects the size of row 1 and column 2.
        final JCheckBox invisCheck = new JCheckBox(":)");
        invisCheck.setVisible(false);
        add(invisCheck, "cell 2 1");

        model = mPeerPm.getComponentModel("faspPort");
        mFaspPortField = AsComponentFactory.createNumberField(model, Integer.class, 0, 65535);
        mFaspPortField.setColumns(4);
        ValidationComponentUtils.setMessageKey(mFaspPortField, "faspPort");
        final JLabel faspPortLabel = factory.createComponentLabel(Messages.getString("CxnAdvView.fasp-port.label"), mFaspPortField, model);
        faspPortLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(faspPortLabel, "cell 0 2,alignx trailing");
        add(mFaspPortField, "cell 1 2");

        model = mPeerPm.getComponentModel("browseConnTimeoutS");
        // The timeout has no upper bound below Integer.MAX_VALUE; only negative values are
        // rejected by the field.
        mCxnTimeField = AsComponentFactory.createNumberField(model, Integer.class, 0, Integer.MAX_VALUE);
        mCxnTimeField.setColumns(4);
        ValidationComponentUtils.setMessageKey(mCxnTimeField, "browseConnTimeoutS");
        final JLabel cxnTimeLabel = factory.createComponentLabel(Messages.getString("CxnAdvView.connection-timeout.label"), mCxnTimeField, model);
        cxnTimeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(cxnTimeLabel, "cell 0 3,alignx trailing");
        add(mCxnTimeField, "cell 1 3");
        final JLabel cxnTimeUnitLabel = new JLabel(Messages.getString("CxnAdvView.connection-timeout-unit.label"));
        add(cxnTimeUnitLabel, "cell 2 3");

        // All storage views share cell 0 4; hidemode 3 lets a hidden view take no space, so only
        // the visible one shapes the row.
        for (final Component view : mStorageViews.values()) {
            add(view, "cell 0 4 3 1,grow, hidemode 3");
        }
        // Called once here so the first layout already shows the right storage view, before any
        // change event has fired.
        updateStorageView();

        // Collects the first-column labels of this panel and of every storage view and gives them
        // one preferred width, so all labels line up in a single column.
        final List<Component> list = new ArrayList<Component>();
        for (final StorageView v : mStorageViews.values()) {
            list.addAll(Arrays.asList(v.getFirstColumnComponents()));
        }
        list.add(sshPortLabel);
        list.add(faspPortLabel);
        list.add(cxnTimeLabel);
        ViewUtils.equalizePreferredWidth(list);
    }

    /**
     * Shows the view mapped to the bean's storage type and hides all others. If no view exists for
     * that type, or the type is null, view stays null and every storage view ends up hidden.
     */
    private void updateStorageView() {
        final StorageE type = ((Peer)mPeerPm.getBean()).getStorageType();
        final Component view = mStorageViews.get(type);
        if (view != null) {
            view.setVisible(true);
        }
        for (final StorageView v : mStorageViews.values()) {
            if (v != view) {
                v.setVisible(false);
            }
        }
    }

    private class StorageTypeChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent pEvt) {
            // Events whose old and new values are the same reference cause no refresh. For
            // storageType this compares enum constants; for the bean channel it compares the old
            // and new bean objects.
            if (pEvt.getOldValue() != pEvt.getNewValue()) {
                updateStorageView();
            }
        }
    }
}
