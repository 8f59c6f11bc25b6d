/*
 * Builds the panel for an Azure connection given by a shared access signature URL. It shows the
 * URL, the expiration date read from it, a target path and a browse button. Each URL edit parses
 * the text into AzureStorageSas.SharedAccess, resets the path prefix to the container, shows the
 * expiry and hides the URL from the offset the parse gives. The browse button follows the peer
 * validation result. A shared daemon timer reruns peer validation every five seconds while the
 * view is visible.
 */
package connection.azure.view;

import solrafen.frameworks.ui.dev.ComponentTester2;
import solrafen.frameworks.ui.swing.OverlayTextField;
import solrafen.frameworks.ui.swing.text.HidingTextField;
import solrafen.frameworks.ui.swing.text.WithPrefixFilter;
import solrafen.frameworks.ui.util.TimeUtils;
import solrafen.frameworks.ui.view.AsComponentFactory;

import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.PeerPm;
import connection.azure.AzureStorageSas;
import connection.azure.AzureStorageSasPm;
import connection.clouds.view.CloudStorageView;
import connection.storage.Storage;
import connection.storage.StorageE;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

public class AzureStorageSasView extends CloudStorageView {

    /**
     * Recomputes whether browsing is allowed each time the peer's validation result changes.
     */
    private class PeerValidationListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            updateBrowseBtnEnabled();
        }
    }

    /**
     * One daemon timer thread is shared by every instance, so it does not keep the JVM running on
     * its own.
     */
    private static final Timer VALIDATION_UPDATER = new Timer("azure-upd", true);

    /**
     * Milliseconds; used both as the first delay and as the repeat period of each view's
     * validation task.
     */
    private static final long VALIDATION_UPDATER_DELAY = 5000;

    public static void main(String[] args) throws Exception {
        ComponentTester2.launch(new AzureStorageSasView());
    }

    private final HidingTextField mSasURLField;
    private final JLabel mSasURLLabel;
    private final JLabel mExpirationDate;
    private final JLabel mExpirationDateLabel;

    private final OverlayTextField mPathField;

    private final JLabel mPathLabel;

    public AzureStorageSasView() {
        this(new PeerPm());
    }

    @SuppressWarnings("unchecked")
    public AzureStorageSasView(PeerPm pPeerPm) {
        super(pPeerPm);

        // The cast relies on the peer model returning an AzureStorageSasPm for AZURE_SAS.
        AzureStorageSasPm storagePm = (AzureStorageSasPm) mPeerPm.getStoragePm(StorageE.AZURE_SAS);

        // Column 2 grows and holds only the browse button; the three rows share one size group, so
        // they get equal height.
        setLayout(new MigLayout("", "0[][][grow]0", "0[sg][sg][sg]0"));

        AsComponentFactory factory = AsComponentFactory.getInstance();
        // Shared URL
        ComponentValueModel model = storagePm.getComponentModel("azureSharedUrl");
        mSasURLField = new HidingTextField();
        // moveCaretPosition keeps the mark, so leaving the field puts the caret back at the start
        // of the URL.
        mSasURLField.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent pE) {
                mSasURLField.moveCaretPosition(0);
            }

            @Override
            public void focusGained(FocusEvent pE) {
            }
        });
        mSasURLField.getDocument().addDocumentListener(new DocumentListener() {
            // Runs on every insert, remove and attribute change, so it sees each intermediate
            // state of the URL while it is typed or pasted.
            private void sharedAccessUrlUpdated(Document pDocument) {
                String url = null;
                // If reading the text throws, url stays null and null is what gets parsed.
                try {
                    url = pDocument.getText(0, pDocument.getLength());
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                AzureStorageSas.SharedAccess sas = new AzureStorageSas.SharedAccess(url);
                // No container means no path prefix. Otherwise the path is held under "/" plus the
                // container, e.g. container "data" gives "/data". When another connection is shown,
                // its URL comes before its path: the prefix is set once that path is in the field.
                final String prefix = Storage.nullOrEmpty(sas.getContainerName()) ? null : "/" + sas.getContainerName();
                WithPrefixFilter.setPrefixFilter(mPathField, null);
                SwingUtilities.invokeLater(() -> WithPrefixFilter.setPrefixFilter(mPathField, prefix));
                Date expirationDate = null;
                // A URL with no readable expiry leaves the date null, and the label is then
                // cleared.
                try {
                    expirationDate = sas.getExpirationDate();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                if (expirationDate == null) {
                    mExpirationDate.setText("");
                } else {
                    // The Calendar uses the default time zone and locale before TimeUtils formats
                    // it.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(expirationDate);
                    mExpirationDate.setText(TimeUtils.dateTimeStringFromCalendar(cal));
                }
                // Relayout runs later on the event thread, since the new text may change the
                // label's preferred size.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        mExpirationDate.revalidate();
                    }
                });
                // Hides everything from the offset the parse reports to the end; Integer.MAX_VALUE
                // acts as an open end.
                mSasURLField.setHiddenInterval(sas.getHiddenOffsetStart(), Integer.MAX_VALUE);
            }

            @Override
            public void removeUpdate(DocumentEvent pE) {
                sharedAccessUrlUpdated(pE.getDocument());
            }

            @Override
            public void insertUpdate(DocumentEvent pE) {
                sharedAccessUrlUpdated(pE.getDocument());
            }

            @Override
            public void changedUpdate(DocumentEvent pE) {
                sharedAccessUrlUpdated(pE.getDocument());
            }
        });
        // Bound after the listener is attached, so text loaded from the model also updates the
        // prefix, date and hidden part. With false, each edit is committed to the model at once.
        Bindings.bind(mSasURLField, model, false);
        mSasURLField.setName("AzureStorageSasView.mSasURLField");
        mSasURLField.setColumns(20);
        ValidationComponentUtils.setMessageKey(mSasURLField, "azureSharedUrl");
        mSasURLLabel = factory.createComponentLabel(Messages.getString("AzureStorageSasView.sas-url.label"), mSasURLField, model); //$NON-NLS-1$
        mSasURLLabel.setName("AzureStorageSasView.mSasURLLabel");
        mSasURLLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mSasURLLabel, "cell 0 0,alignx trailing");
        add(mSasURLField, "cell 1 0");
        // expiration date
        mExpirationDate = new JLabel();
        mExpirationDate.setName("AzureStorageSasView.mExpirationDate");
        // This label gets no target component or model, since the date is display-only.
        mExpirationDateLabel = factory.createComponentLabel(Messages.getString("AzureStorageSasView.expiration-date.label"), null, null);
        mExpirationDateLabel.setName("AzureStorageSasView.mExpirationDateLabel");
        mExpirationDateLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mExpirationDateLabel, "cell 0 1,alignx trailing");
        add(mExpirationDate, "cell 1 1");
        // path field
        model = storagePm.getComponentModel("tgtDir");
        mPathField = new OverlayTextField();
        mPathField.setName("AzureStorageSasView.mPathField");
        Bindings.bind(mPathField, model, false);
        mPathField.setColumns(20);
        mPathLabel = factory.createComponentLabel(Messages.getString("AzureStorageView.path.label"), mPathField, model);
        mPathLabel.setName("AzureStorageSasView.mPathLabel");
        mPathLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        add(mPathLabel, "cell 0 2,alignx trailing");
        add(mPathField, "cell 1 2");
        // overlay text
        model = storagePm.getComponentModel("effectiveTgtDir");
        // The path field's empty overlay shows the effective target directory and follows it as it
        // changes.
        PropertyConnector.connectAndUpdate(model, mPathField, "emptyOverlay");
        mPathField.setEmptyOverlaySuffix(PATH_OVERLAY_SUFFIX);
        // browse button
        JButton browseButton = new JButton(mBrowseAction);
        add(browseButton, "cell 2 2");

        mPeerPm.getValidationResultModel().addPropertyChangeListener("result", new PeerValidationListener());
        // The task holds the view only weakly, so the shared timer does not keep a discarded view
        // reachable. Each view schedules its own task, first after 5 s and then every 5 s.
        VALIDATION_UPDATER.schedule(new ValidationUpdater(this), VALIDATION_UPDATER_DELAY, VALIDATION_UPDATER_DELAY);
    }

    @Override
    public Component[] getFirstColumnComponents() {
        return new Component[]{mSasURLLabel, mExpirationDateLabel, mPathLabel};
    }

    @Override
    public StorageE getType() {
        return StorageE.AZURE_SAS;
    }

    public static String getPropertyLabel(String pProperty) {
        // Maps the credential property names to their labels, using the AzureStorageView keys; any
        // other name, including null, gives null.
        if ("loginId".equals(pProperty))
            return Messages.getString("AzureStorageView.account.label"); //$NON-NLS-1$
        if ("loginKey".equals(pProperty))
            return Messages.getString("AzureStorageView.key.label"); //$NON-NLS-1$
        return null;
    }

    /**
     * Timer task that refreshes the peer's validation, and cancels itself once its view has been
     * garbage collected.
     */
    static class ValidationUpdater extends TimerTask {
        private final WeakReference<AzureStorageSasView> mRef;

        ValidationUpdater(AzureStorageSasView pView) {
            mRef = new WeakReference<AzureStorageSasView>(pView);
        }

        @Override
        public void run() {
            AzureStorageSasView view = mRef.get();
            if (view == null) {
                // Cancelling removes only this task; the shared timer keeps serving the other
                // views.
                cancel();
                return;
            }
            // A hidden view skips the refresh but stays scheduled, so refreshing resumes once it
            // is shown again.
            if (view.isVisible()) {
                PeerPm peer = view.mPeerPm;
                peer.updateValidationResult();
            }
        }

    }

    @Override
    protected void setTargetPath(String pPath) {
        // Replaces the field text; through the binding, the new path reaches the tgtDir model.
        mPathField.setText(pPath);
    }
}
