/*
 * Builds the main connection panel: the host and authentication part (HostView), a storage type
 * combo box, the panel for the chosen storage type, a share check box and buttons for advanced
 * settings and for testing the connection. The combo is bound to the PeerPm storageType model, and
 * each combo change calls updateStorageView, which shows the matching StorageView and repacks the
 * window. Validation results from the PeerPm drive the enabled state of both buttons and the
 * validation background colours. setEditable switches the whole panel between editing and
 * read-only and recomputes the buttons and the active view. updateStorageUsed swaps the combo for
 * a description label when the bean carries ATS server info.
 */
package connection.view;

import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.validation.ValidationBackgroundUpdater;
import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.common.utils.JsonProcessor;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueModel;

import connection.CxnUtils;
import connection.Peer;
import connection.PeerPm;
import connection.storage.StorageE;
import connection.storage.StorageView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import keys.KeyPairListPM;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

/** Main view for a connection. */
public class CxnView extends JPanel {
    /**
     * Fires after the PeerPm loads another bean. Setting the selection again from the selection
     * holder makes the combo show the new bean's storage type.
     */
    private class BeanChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent pEvt) {
            // bean replaced -> update combo box selection
            mComboModel.setSelection((StorageE)mComboModel.getSelectionHolder().getValue());
        }
    }

    /**
     * Fires whenever the selected storage type changes, through the combo or the bound storageType
     * model.
     */
    private class ComboValueListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent pEvt) {
            updateStorageView();
        }
    }

    public static void main(final String[] pArgs) {
        ComponentTester2.launchOnUiThread(CxnView.class);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(CxnView.class);

    private final SelectionInList<StorageE> mComboModel;
    private final HostView mHostView;
    private final PeerPm mPeerPm;
    private final JCheckBox mShareCheck;
    private final JComboBox<StorageE> mStorageCombo;
    private final JLabel mAtsDescription;

    private final StorageView[] mStorageViews;

    public CxnView() {
        this(new PeerPm(), new KeyPairListPM());
    }

    public CxnView(final PeerPm pPeerPm, final KeyPairListPM keysPm) {
        mPeerPm = pPeerPm;

        // Column 0 holds right-aligned labels. Column 2 and the last row grow, so the button panel
        // is pushed to the bottom of the panel.
        setLayout(new MigLayout("", "[right][][grow]", "[][sizegroup ][sizegroup ][][sizegroup ][sizegroup ]para[grow]"));

        final AsComponentFactory factory = AsComponentFactory.getInstance();

        mHostView = new HostView(mPeerPm, keysPm);
        add(mHostView, "cell 0 0 3 1,grow");

        // The hidden 20-column field keeps its space under MigLayout's default hide mode, so it
        // gives column 1 a minimum width even when the combo is narrow.
        final JTextField invisField = new JTextField(20);
        invisField.setVisible(false);
        add(invisField, "cell 1 1");

        ValueModel model = mPeerPm.getModel("storageType");
        // The order of this array is the order of entries in the combo. Its selection holder is
        // the storageType model, so picking an entry writes the bean's storage type.
        mComboModel = new SelectionInList<StorageE>(new StorageE[] { StorageE.HOST,
                StorageE.NET_STORAGE, StorageE.S3, StorageE.GOOGLE, StorageE.LIMELIGHT,
                StorageE.SOFTLAYER_SWIFT_V1,
                StorageE.SWIFT,
                StorageE.AZURE, StorageE.AZURE_SAS, StorageE.AZURE_FILES, }, model);

        mComboModel.addValueChangeListener(new ComboValueListener());
        mStorageCombo = BasicComponentFactory.createComboBox(mComboModel);
        mAtsDescription = new JLabel();

        final JLabel storageLabel = factory.createComponentLabel(
                Messages.getString("CxnView.storage-type.label"), mStorageCombo);
        storageLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(storageLabel, "cell 0 2,alignx trailing");
        add(mStorageCombo, "cell 1 2,growx");

        // Every storage view starts hidden and shares cell 0 3 with hidemode 3. updateStorageView
        // then shows the one whose type matches the combo.
        mStorageViews = CxnUtils.createStorageViews(mPeerPm);
        for (final StorageView s : mStorageViews) {
            s.setVisible(false);
            add(s, "cell 0 3 3 1,grow,hidemode 3");
        }

        model = mPeerPm.getComponentModel("shared");
        mShareCheck = BasicComponentFactory.createCheckBox(model, Messages.getString("CxnView.share-cxn-with-all.check"));
        // The share option appears only when the environment allows writing connections;
        // setEditable also hides it outside edit mode.
        mShareCheck.setVisible(Environment.isConnWritable());
        add(mShareCheck, "cell 1 5 2 1");

        // BoxLayout with horizontal glue between the buttons keeps the advanced button on the left
        // and the test button on the right.
        final JPanel bottomBtnPanel = new JPanel();
        add(bottomBtnPanel, "cell 0 6 3 1,growx,aligny bottom");
        bottomBtnPanel.setLayout(new BoxLayout(bottomBtnPanel, BoxLayout.X_AXIS));

        mAdvBtn = new JButton(mPeerPm.getAdvAction());
        bottomBtnPanel.add(mAdvBtn);

        final Component hGlue = Box.createHorizontalGlue();
        bottomBtnPanel.add(hGlue);

        mTestBtn = new JButton(Messages.getString("CxnView.test-cxn.btn"));
        mTestBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent pE) {
                handleTestConnection();
            }
        });
        bottomBtnPanel.add(mTestBtn);

        // All first-column components get one preferred width, so the host labels, storage labels
        // and storage type label line up. Setting the minimum size to that width stops MigLayout
        // from shrinking them below it.
        final List<Component> list = new ArrayList<Component>();
        list.addAll(Arrays.asList(mHostView.getFirstColumnComponents()));
        for (final StorageView s : mStorageViews) {
            list.addAll(Arrays.asList(s.getFirstColumnComponents()));
        }
        list.add(storageLabel);
        ViewUtils.equalizePreferredWidth(list);
        for (final Component c : list) {
            c.setMinimumSize(c.getPreferredSize());
        }

        // Each new validation result refreshes the enabled state of the test and advanced buttons.
        mPeerPm.getValidationResultModel().addPropertyChangeListener("result", new PeerValidationListener());
        mPeerPm.addPropertyChangeListener("afterBean", new BeanChangeListener());

        // The initial call sets which storage view is visible. No window is attached yet, so the
        // repack step is skipped.
        updateStorageView();
        // The updater is registered for later results and is also fed the current result once, so
        // colours are right before the first validation event.
        final ValidationBackgroundUpdater vch = new ValidationBackgroundUpdater(this);
        mPeerPm.getValidationResultModel().addPropertyChangeListener("result", vch);
        vch.updateView(mPeerPm.getValidationResultModel().getResult());
    }

    /**
     * Runs the connection test against the current bean, with the top-level window as parent. A
     * bean with a URL goes through the connector test, and any other bean goes through the plain
     * test access.
     */
    private void handleTestConnection() {
        final CnxChecker checker = new CnxChecker((Peer)mPeerPm.getBean(),
                (Window)getTopLevelAncestor(), null);
        if (((Peer)mPeerPm.getBean()).getUrl() != null) {
            checker.performConnectorTestAccess(false);
        } else {
            checker.performTestAccess(true, false);
        }
    }

    /**
     * Stores the flag first, because updateTestBtnEnabled reads mEditable.
     */
    public void setEditable(final boolean pEditable) {
        mEditable = pEditable;
        ViewUtils.setContentsEditable(this, pEditable, mShareCheck);
        // The share check box is visible only when the panel is editable and connections are
        // writable.
        mShareCheck.setVisible(pEditable && Environment.isConnWritable());
        updateTestBtnEnabled();
        updateAdvBtnEnabled();
        updateActiveView();
    }

    /**
     * Field initializers run before any constructor body, so this is already true when the
     * constructor builds the panel, even though it is declared below it.
     */
    private boolean mEditable = true;

    private final JButton mTestBtn;
    private final JButton mAdvBtn;

    /**
     * Only the visible storage view refreshes itself from validation; the hidden ones are left as
     * they are.
     */
    private void updateActiveView() {
        for (final StorageView v : mStorageViews) {
            if (v.isVisible()) {
                v.updateFromValidation();
            }
        }
    }

    /**
     * The advanced button depends only on validation errors and stays usable in read-only mode,
     * unlike the test button.
     */
    private void updateAdvBtnEnabled() {
        mAdvBtn.setEnabled(!mPeerPm.getValidationResultModel().getResult().hasErrors());
    }

    private void updateTestBtnEnabled() {
        mTestBtn.setEnabled(mEditable &&
        // disable on validation errors
                !mPeerPm.getValidationResultModel().getResult().hasErrors());
    }

    private void updateStorageView() {
        for (final StorageView s : mStorageViews) {
            // A view is shown only when its type is the selected combo item. With no selection,
            // every storage view is hidden.
            s.setVisible(s.getType() == mStorageCombo.getSelectedItem());
        }
        updateActiveView();

        // Repacks the enclosing window so it resizes to the newly shown view. Before the panel is
        // in a window the ancestor is null and this step is skipped.
        final Container top = getTopLevelAncestor();
        if (top instanceof Window) {
            ((Window)top).pack();
        }
    }

    /**
     * Removing the description first makes repeated calls safe. Cell 1 2 then gets either the
     * description or the combo, never both.
     */
    public void updateStorageUsed() {
        remove(mAtsDescription);
        if (((Peer)mPeerPm.getBean()).getAtsServerInfo() != null && ((Peer)mPeerPm.getBean()).getAtsServerInfo().length() > 0) {
            remove(mStorageCombo);
            TransferServerInfo tsinfo = null;
            // Invalid JSON is only logged. tsinfo stays null and the description is built with
            // empty cloud and region values.
            try {
                tsinfo = JsonProcessor.DEFAULT.fromString(((Peer)mPeerPm.getBean()).getAtsServerInfo(),
                        TransferServerInfo.class);
            } catch (final Exception e) {
                LOGGER.warn("Could not parse [" + ((Peer)mPeerPm.getBean()).getAtsServerInfo() + "], error: " +e);
            }
            mAtsDescription.setText(Messages.getMessage("CxnView.ats.connection.description", tsinfo == null ? "" : tsinfo.getCloud(), tsinfo == null ? "" : tsinfo.getRegion()));
            add(mAtsDescription, "cell 1 2,growx");
        } else {
            add(mStorageCombo, "cell 1 2,growx");
        }
    }

    /**
     * Recomputes both buttons on each validation result; the listener does not read the event
     * itself.
     */
    private class PeerValidationListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent pEvt) {
            updateTestBtnEnabled();
            updateAdvBtnEnabled();
        }
    }
}
