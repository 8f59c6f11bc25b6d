/*
 * Runs a modal wizard that fills in a Peer connection in one of three ways: a standard connection,
 * a connection backed by a transfer-service subscription, or one built from an existing access key
 * ID and secret. Each CreationPage names its previous and next page. The middle button acts as
 * Next while a next page exists and as OK on the last page. Every bean change, text edit or page
 * switch re-runs updateValidationResult, which lets the current page filter or replace the errors
 * and then updates the buttons. When OK is pressed, isOkActionPerformed writes the host, ports,
 * credentials and storage settings onto the peer bean according to the page that is showing.
 */
package connection.manager.view;

import solrafen.frameworks.ui.validation.ValidationMessages;
import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.ats.client.AtsApiClient;
import com.valrinex.ats.client.model.ApiAuth;
import com.valrinex.ats.client.model.AtsSubscription;
import com.valrinex.common.utils.Json;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationMessage;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.message.SimpleValidationMessage;
import com.jgoodies.validation.util.DefaultValidationResultModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.Peer;
import connection.PeerPm;
import connection.ats.AtsAction;
import connection.ats.AtsController;
import connection.ats.AtsEvents;
import connection.ats.AtsSubscriptionManager;
import connection.ats.FromSubscriptionAction;
import connection.ats.OAuthLoginAction;
import connection.ats.model.AccessKeyFace;
import connection.ats.model.AccessKeyPm;
import connection.ats.model.EditMode;
import connection.ats.model.SubscriptionFace;
import connection.ats.view.AtsCreateSubscriptionSelector;
import connection.ats.view.AtsSubscriptionSelector;
import connection.ats.view.EditAccessKeyView;
import connection.storage.StorageE;
import connection.storage.StoragePm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calsalor.Context;

@SuppressWarnings("serial")
public class CreateConnectionDialog extends OKCancelDialog {
    public static final String DEFAULT_TITLE = Messages.getString("create-connection.dialog.title"); //$NON-NLS-1$
    /**
     * Boolean.getBoolean reads a JVM system property and is true only when it equals "true",
     * ignoring case. It is read once when the class loads and chooses browser OAuth login over the
     * API-key path when a new subscription is needed.
     */
    private static final boolean USE_OAUTH = Boolean.getBoolean("create-connection.ats.use-oauth");

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateConnectionDialog.class);
    /**
     * This is the smallest dialog size. initGUI grows it to fit the largest page.
     */
    private static final Dimension DEFAULT_DIMENSION = (MiscUtils.isMac() ? new Dimension(700, 600) : new Dimension(500, 500));

    /**
     * The three keys below are validation message keys. They are attached to the text fields so
     * that messages with the same key are linked to those fields.
     */
    private static final String CONNECTION_NAME = "ats.connection.name";
    private static final String ACCESS_KEY_ID = "access-key.id";
    private static final String ACCESS_KEY_SECRET = "access-key.secret";

    private static final int COLUMN_1_WIDTH;
    private static final int COLUMN_2_WIDTH;
    private static final int COLUMN_3_WIDTH;
    static final String COLUMNS_CONSTRAINT;

    static {
        JTextField f = new JTextField(20);
        int fieldWidth = f.getPreferredSize().width;
        COLUMN_1_WIDTH = fieldWidth / 2;
        COLUMN_2_WIDTH = fieldWidth;
        COLUMN_3_WIDTH = fieldWidth / 4;
        COLUMNS_CONSTRAINT = "0[" + COLUMN_1_WIDTH + "px, right][" + COLUMN_2_WIDTH + "px][" + COLUMN_3_WIDTH + "px]0";
    }

    /**
     * mLeftBtn is Previous, mMiddleBtn is the inherited OK button, whose action is swapped between
     * Next and OK, and mRightBtn is Cancel.
     */
    private JButton mLeftBtn;
    private JButton mMiddleBtn;
    private JButton mRightBtn;

    private Action mPreviousAction;
    private Action mNextAction;
    private JPanel mButtonPanel;

    private CreationPage mCreationModePage;
    private WithAtsSubscriptionPage mSubscriptionPage;
    private SelectNewSubscriptionModePage mNewSubscriptionPage;
    private CreationPage mAccessKeysPage;

    private JPanel mMainPane;
    /**
     * This is the page now shown in the centre of mMainPane. Navigation, validation and the OK
     * handling all branch on it.
     */
    private CreationPage mCurrentPage;

    private final ValidationResultModel mValidationResultModel;
    private final PeerPm mPeerPm;
    private final TextFieldListener mTextFieldListener;

    /**
     * This access key model is shared by the subscription page's EditAccessKeyView and the OK
     * path. After the key is created, its transfer server info, ID and secret are copied onto the
     * peer.
     */
    private final AccessKeyFace mAccessKey;

    /**
     * The peer model and every storage model get a listener that revalidates on any property
     * change. The access key model and the new-subscription selector are hooked to the same
     * listener after initGUI, because those pages only exist once initGUI has run.
     */
    CreateConnectionDialog(Frame pOwner, Peer pPeer) {
        super(pOwner, DEFAULT_TITLE, true);
        mPeerPm = new PeerPm(pPeer);
        // The host gets a non-empty value for as long as the dialog is open. Cancel and the
        // standard-mode OK set it to an empty string, and the other OK paths replace it with the
        // transfer setup URL.
        mPeerPm.getBean().setHost("x");
        final ValidationUpdateHandler listener = new ValidationUpdateHandler();
        mPeerPm.addBeanPropertyChangeListener(listener);
        for (StoragePm<?> pm : mPeerPm.getStoragePms().values()) {
            pm.addBeanPropertyChangeListener(listener);
        }
        mValidationResultModel = new DefaultValidationResultModel();
        mTextFieldListener = new TextFieldListener();
        mAccessKey = new AccessKeyFace(AccessKey.builder().build());
        initGUI();
        mSubscriptionPage.mAccessKeyView.getAccessKeyPm().setValidationListener(new AccessKeyPm.ValidationListener() {
            @Override
            public void validationUpdated() {
                // The handler ignores its event, so null is enough to trigger a full revalidation.
                listener.propertyChange(null);
            }
        });
        mNewSubscriptionPage.mSelector.setValidationListener(new AtsCreateSubscriptionSelector.ValidationListener() {
            @Override
            public void validationUpdated() {
                listener.propertyChange(null);
            }
        });
    }

    /**
     * This constructor registers no bean, storage, access key or selector listeners. Validation
     * therefore runs only on page switches and on edits in fields built by createTextField.
     */
    CreateConnectionDialog(Peer pPeer) {
        super((Frame) null, DEFAULT_TITLE, true);
        mPeerPm = new PeerPm(pPeer);
        mPeerPm.getBean().setHost("x");
        mValidationResultModel = new DefaultValidationResultModel();
        mTextFieldListener = new TextFieldListener();
        mAccessKey = new AccessKeyFace(AccessKey.builder().build());
        initGUI();
    }

    @Override
    protected JComponent buildButtonPanel() {
        // The superclass builder is called and its panel is discarded. The inherited OK and Cancel
        // buttons are then reused as the middle and right buttons, and a new Previous button is
        // added. On macOS the order is reversed to Cancel, OK, Previous.
        super.buildButtonPanel();
        mMiddleBtn = mOKButton;
        mRightBtn = mCancelButton;
        mPreviousAction = new PreviousAction();
        mNextAction = new NextAction();
        mLeftBtn = new JButton(mPreviousAction);
        mButtonPanel = ButtonBarFactory.buildRightAlignedBar(MiscUtils.isMac()
                        ? new JButton[] { mCancelButton, mOKButton, mLeftBtn } : new JButton[] { mLeftBtn, mOKButton, mCancelButton });
        return mButtonPanel;
    }

    private void initGUI() {
        setShowButtonPanelBorder(true);
        mCreationModePage = new CreationModePage();
        mSubscriptionPage = new WithAtsSubscriptionPage();
        mNewSubscriptionPage = new SelectNewSubscriptionModePage();
        mAccessKeysPage = new WithAccessKeysPage();
        // The validation result model is handed to the content pane setup together with the main
        // panel, so its messages are shown alongside whichever page is current.
        setContentPane(mMainPane = new JPanel(new BorderLayout()), mValidationResultModel, null);
        // Size the dialog to fit the largest page.
        CreationPage[] pages = { mCreationModePage, mSubscriptionPage, mNewSubscriptionPage, mAccessKeysPage };
        // The loop shows each page without calling onSetVisible, so measuring does not trigger
        // side effects such as the server retrieval on the subscription page. The subscription
        // page gets 50 extra pixels of height. For example, a default of 500x500 and a page
        // measuring 520x480 give a minimum of 520x500.
        final Dimension dim = new Dimension(DEFAULT_DIMENSION);
        for (CreationPage p : pages) {
            setCurrentPage(p, false);
            Dimension d = getPreferredSize();
            if (p == mSubscriptionPage) {
                d.height += 50;
            }
            if (d.width > dim.width) {
                dim.width = d.width;
            }
            if (d.height > dim.height) {
                dim.height = d.height;
            }
        }
        // The first page is shown with onSetVisible, which runs validation and sets the initial
        // button state.
        setCurrentPage(mCreationModePage);
        setMinimumSize(dim);
        pack();
    }

    /**
     * pOnSetVisible controls whether the page's onSetVisible hook runs and validation is
     * refreshed. Only the sizing loop in initGUI passes false.
     */
    private void setCurrentPage(CreationPage pCurrent, boolean pOnSetVisible) {
        if (mCurrentPage != null) {
            mMainPane.remove(mCurrentPage);
        }
        mCurrentPage = pCurrent;
        mMainPane.add(mCurrentPage, BorderLayout.CENTER);
        if (pOnSetVisible) {
            mCurrentPage.onSetVisible();
            updateValidationResult();
        }
    }

    private void setCurrentPage(CreationPage pCurrent) {
        setCurrentPage(pCurrent, true);
    }

    /**
     * Previous is shown only when the page has a previous page. While a next page exists, the
     * middle button runs Next, enabled only when validation reports no errors. On a last page it
     * runs the OK action. This is also called from the radio button listeners, so changing the
     * creation mode switches the middle button between Next and OK without re-running validation.
     */
    private void updateOptionsState() {
        if (mCurrentPage == null) {
            return;
        }
        CreationPage prev = mCurrentPage.getPreviousPage();
        if (prev == null) {
            mPreviousAction.setEnabled(false);
            mLeftBtn.setVisible(false);
        } else {
            mPreviousAction.setEnabled(true);
            mLeftBtn.setVisible(true);
        }
        CreationPage next = mCurrentPage.getNextPage();
        if (next == null) {
            mNextAction.setEnabled(false);
            mMiddleBtn.setAction(getOkAction());
        } else {
            mNextAction.setEnabled(!mValidationResultModel.hasErrors());
            mMiddleBtn.setAction(mNextAction);
        }
        revalidate();
        repaint();
    }

    private void previousPage() {
        CreationPage prev = mCurrentPage.getPreviousPage();
        if (prev != null) {
            setCurrentPage(prev);
        }
    }

    private void nextPage() {
        CreationPage next = mCurrentPage.getNextPage();
        if (next != null) {
            setCurrentPage(next);
        }
    }

    @Override
    protected void handleCancelActionPerformed(ActionEvent pE) {
        mPeerPm.getBean().setHost("");
    }

    @Override
    protected boolean isOkActionPerformed(ActionEvent pE) {
        if (mCurrentPage == mCreationModePage) {
            mPeerPm.getBean().setName("");
            mPeerPm.getBean().setStorageType(StorageE.DEFAULT);
            mPeerPm.getBean().setHost("");
            return true;
        } else if (mCurrentPage == mSubscriptionPage || mCurrentPage == mNewSubscriptionPage) {
            ApiAuth apiAuth = null;
            AtsSubscription ats;
            AtsSubscriptionManager submgr;
            SubscriptionFace atsf;
            // With no subscription chosen, one is obtained first: either through browser OAuth,
            // which stores it through the owner callback, or through FromSubscriptionAction using
            // the API key from the new-subscription page. A failed OAuth login leaves the
            // subscription null, so the block below is skipped and the method returns false.
            if (mPeerPm.getBean().getAtsSubscription() == null) {
                // Call and retrieve new API key.
                if (USE_OAUTH) {
                    final OAuthLoginAction.DefineOAuthLoginMode mode = new OAuthLoginAction.DefineOAuthLoginMode() {
                        @Override
                        public boolean isUseBrowser() {
                            return true;
                        }
                    };
                    final OAuthLoginAction.AtsSubscriptionOwner owner = new OAuthLoginAction.AtsSubscriptionOwner() {
                        @Override
                        public void setSubscription(AtsSubscription pSubscription) {
                            mPeerPm.getBean().setAtsSubscription(pSubscription);
                        }
                    };
                    final OAuthLoginAction oauth = new OAuthLoginAction(mode, owner);
                    oauth.actionPerformed(null);
                    if (mPeerPm.getBean().getAtsSubscription() != null) {
                        apiAuth = ApiAuth.from(mPeerPm.getBean().getAtsSubscription());
                    }
                } else {
                    FromSubscriptionAction rasa = new FromSubscriptionAction(Context.getAtsSubscriptionManager(), mNewSubscriptionPage.getApiKey());
                    rasa.run();
                    if (!rasa.getResult()) {
                        return false;
                    }
                    mPeerPm.getBean().setAtsSubscription(rasa.getAtsSubscription().getAtsSubscription());
                    apiAuth = ApiAuth.from(rasa.getAtsSubscription().getApiKey());
                }
            } else {
                // For a subscription picked in the combo, the subscription manager's registered
                // entry supplies the API key. A subscription ID the manager no longer knows raises
                // IllegalStateException instead of returning false.
                ats = mPeerPm.getBean().getAtsSubscription();
                submgr = Context.getAtsSubscriptionManager();
                atsf = submgr.getSubscription(ats.getId());
                if (atsf == null) {
                    throw new IllegalStateException("Subscription [" + ats.getId() + "] not found.");
                }
                apiAuth = ApiAuth.from(atsf.getApiKey());
            }
            if (mPeerPm.getBean().getAtsSubscription() != null) {
                // The access key is always created through the subscription page's view and
                // controller, even when the new-subscription page is showing. getCreateEvent also
                // stores the selected transfer server into mAccessKey, which the lines below read.
                AtsEvents.AkCreateEvent akev = mSubscriptionPage.getCreateEvent();
                akev.setApiAuth(apiAuth);
                mSubscriptionPage.getAtsController().getActionMap().get(AtsAction.AK_SAVE_CREATE).actionPerformed(akev);
                if (!akev.isSuccess()) {
                    return false;
                }
                // The peer's credentials become the new access key's ID and secret. The host and
                // ports come from the selected transfer server, whose full info is also kept as
                // JSON.
                final Peer mPeer = mPeerPm.getBean();
                final TransferServerInfo tsi = mAccessKey.getTransferServerInfo();
                mPeer.setHost(tsi.getTransferSetupUrl());
                mPeer.setSshPort(tsi.getTcpPort());
                mPeer.setFaspPort(tsi.getUdpPort());
                mPeer.setUser(mAccessKey.getAccessKey().getId());
                mPeer.setPass(mAccessKey.getAccessKey().getSecret());
                mPeer.setStorageType(StorageE.DEFAULT);
                mPeer.getStorage().setTgtDir("/");
                mPeer.setAtsServerInfo(Json.toString(tsi));
                mPeer.setAtsSubscriptionId(mAccessKey.getAccessKey().getSubscriptionId());
                return true;
            }
        } else if (mCurrentPage == mAccessKeysPage) {
            // The ID and secret are trimmed, stored as the peer's user and password, and then
            // checked against the public transfer-server lookup. Any exception from the lookup is
            // shown to the user and the method falls through to return false. The client is
            // destroyed in every case.
            final Peer peer = mPeerPm.getBean();
            final String accessKeyId = ((WithAccessKeysPage) mAccessKeysPage).mIdField.getText().trim();
            final String accessKeySec = ((WithAccessKeysPage) mAccessKeysPage).mSecretField.getText().trim();
            peer.setUser(accessKeyId);
            peer.setPass(accessKeySec);
            AtsApiClient apiClient = new AtsApiClient(null);

            try {
                TransferServerInfo tsinfo = apiClient.pub().getTransferServerInfo(accessKeyId, accessKeySec);
                // Set properties.
                peer.setHost(tsinfo.getTransferSetupUrl());
                peer.setSshPort(tsinfo.getTcpPort());
                peer.setFaspPort(tsinfo.getUdpPort());
                peer.setAtsServerInfo(Json.toString(tsinfo));
                peer.setStorageType(StorageE.DEFAULT);
                peer.getStorage().setTgtDir("/");
                return true;
            } catch (Exception e) {
                ViewUtils.logAndShowError(LOGGER, this, Messages.getString("ats-api.error.title"),
                                Messages.getMessage("ats-api.error.message", e.getMessage()), e);
            } finally {
                apiClient.destroy();
            }
        }
        return false;
    }

    @Override
    protected void handleOkActionPerformed(ActionEvent pE) {
        // do nothing. Done with isOkActionPerformed(ActionEvent)
    }

    /**
     * Returns true for null or whitespace-only text. For example, "  " counts as empty and "a "
     * does not.
     */
    static boolean isEmpty(String pVal) {
        return pVal == null || pVal.trim().length() == 0;
    }

    /**
     * The model is briefly set to an empty result. Then the peer model recomputes its own result,
     * and the current page builds a fresh result from it, either filtering it or replacing it.
     * Finally the button state is updated from that result. With no page yet, nothing is done.
     */
    private void updateValidationResult() {
        if (mCurrentPage == null) {
            return;
        }
        mValidationResultModel.setResult(new ValidationResult());
        mPeerPm.updateValidationResult();
        final ValidationResult pmRresult = mPeerPm.getValidationResultModel().getResult();
        final ValidationResult result = new ValidationResult();
        mCurrentPage.updateValidation(pmRresult, result);
        mValidationResultModel.setResult(result);
        updateOptionsState();
    }

    /**
     * Every peer, storage or page validation change triggers a full revalidation. The event itself
     * is never read.
     */
    private class ValidationUpdateHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent pEvt) {
            updateValidationResult();
        }
    }

    /**
     * Every insert, remove or attribute change in a field built by createTextField revalidates the
     * whole dialog, so the Next button tracks each keystroke.
     */
    private class TextFieldListener implements DocumentListener {
        @Override
        public void changedUpdate(DocumentEvent pE) {
            validateModel();
        }

        @Override
        public void removeUpdate(DocumentEvent pE) {
            validateModel();
        }

        @Override
        public void insertUpdate(DocumentEvent pE) {
            validateModel();
        }

        protected void validateModel() {
            updateValidationResult();
        }
    }

    /**
     * This action goes back to the current page's previous page.
     */
    private class PreviousAction extends AbstractAction {
        private PreviousAction() {
            super(Messages.getString("create-connection.dialog.previous"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            previousPage();
        }
    }

    /**
     * This action advances to the current page's next page. It is enabled only when the current
     * validation result has no errors.
     */
    private class NextAction extends AbstractAction {
        private NextAction() {
            super(Messages.getString("create-connection.dialog.next"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            nextPage();
        }
    }

    /**
     * Every page uses the same three-column MigLayout constraint, so labels and fields line up
     * from page to page.
     */
    private abstract class CreationPage extends JPanel {
        CreationPage() {
            super(new MigLayout("", COLUMNS_CONSTRAINT, ""));
            setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));
        }

        void onSetVisible() {
        }

        abstract CreationPage getNextPage();

        abstract CreationPage getPreviousPage();

        /**
         * By default, only error-severity messages from the peer model are copied, leaving out
         * those keyed host, loginId or loginKey. Warnings and infos never block Next.
         */
        void updateValidation(ValidationResult pmResult, ValidationResult pResult) {
            for (Iterator<ValidationMessage> it = pmResult.iterator(); it.hasNext();) {
                ValidationMessage message = it.next();
                if (message.severity() == Severity.ERROR
                                && !(message.key() == "host" || message.key() == "loginId" || message.key() == "loginKey")) {
                    pResult.add(message);
                }
            }
        }
    }

    /**
     * This is the first page. Its radio buttons choose the creation path, and the page has no
     * previous page.
     */
    private class CreationModePage extends CreationPage {
        JRadioButton mStandardRadio;
        JRadioButton mSubscriptionRadio;
        JRadioButton mAccessKeyRadio;

        CreationModePage() {
            super();
            // Both action and change listeners refresh the buttons, so the middle button swaps
            // between Next and OK as soon as the selection changes.
            final ActionListener optionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent pE) {
                    updateOptionsState();
                }
            };
            final ChangeListener changeListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent changEvent) {
                    updateOptionsState();
                }
            };
            JLabel title = new JLabel(Messages.getString("create-connection.label"));
            add(title, "cell 0 2");

            mStandardRadio = new JRadioButton(Messages.getString("create-connection.radio.standard"), true);
            mStandardRadio.setToolTipText(Messages.getString("create-connection.radio.standard.tooltip"));
            add(mStandardRadio, "cell 0 3, alignx left, spanx 2");
            mStandardRadio.addActionListener(optionListener);
            mStandardRadio.addChangeListener(changeListener);

            mSubscriptionRadio = new JRadioButton(Messages.getString("create-connection.radio.ats-subscription"), false);
            mSubscriptionRadio.setToolTipText(Messages.getString("create-connection.radio.ats-subscription.tooltip"));
            add(mSubscriptionRadio, "cell 0 4, alignx left, spanx 2");
            mSubscriptionRadio.addActionListener(optionListener);
            mSubscriptionRadio.addChangeListener(changeListener);

            mAccessKeyRadio = new JRadioButton(Messages.getString("create-connection.radio.access-keys"), false);
            mAccessKeyRadio.setToolTipText(Messages.getString("create-connection.radio.access-keys.tooltip"));
            add(mAccessKeyRadio, "cell 0 5, alignx left, spanx 2");
            mAccessKeyRadio.addActionListener(optionListener);
            mAccessKeyRadio.addChangeListener(changeListener);

            // The button group makes the three choices exclusive, with standard selected at the
            // start.
            ButtonGroup group = new ButtonGroup();
            group.add(mStandardRadio);
            group.add(mSubscriptionRadio);
            group.add(mAccessKeyRadio);
        }

        @Override
        CreationPage getNextPage() {
            if (mStandardRadio.isSelected()) {
                return null;
            } else if (mSubscriptionRadio.isSelected()) {
                return mSubscriptionPage;
            } else if (mAccessKeyRadio.isSelected()) {
                return mAccessKeysPage;
            }
            return null;
        }

        @Override
        CreationPage getPreviousPage() {
            return null;
        }
    }

    private class WithAtsSubscriptionPage extends CreationPage {
        /**
         * This controller works on the application's subscription manager. It retrieves transfer
         * servers and runs the access key save action used on OK.
         */
        private final AtsController mAtsController = new AtsController(Context.getAtsSubscriptionManager());
        private JComboBox<SubscriptionFace> mSubscriptionCombo;
        private JTextField mConnNameField;
        private EditAccessKeyView mAccessKeyView;

        WithAtsSubscriptionPage() {
            super();
            // A copy of the manager feeds the combo, so adding the UNKNOWN entry does not change
            // the shared manager. The combo and its label are built only when at least one
            // subscription exists. Inside that branch the size check passed to addSubscription is
            // always false.
            final AtsSubscriptionManager mgr = Context.getAtsSubscriptionManager().copy();
            JLabel subscriptionLabel = null;
            if (mgr.getListModel().size() > 0) {
                mgr.addSubscription(SubscriptionFace.UNKNOWN_SUBSCRIPTION, mgr.getListModel().size() == 0);
                mSubscriptionCombo = AtsSubscriptionSelector.createAtsSubscriptionCombo(mgr, COLUMN_2_WIDTH, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent pE) {
                        // Choosing UNKNOWN, or having no active entry, clears the peer's
                        // subscription. That sends the flow to the new-subscription page and makes
                        // OK obtain a new subscription.
                        SubscriptionFace atsf = mgr.getActiveSubscription();
                        AtsSubscription ats = (atsf == null || atsf == SubscriptionFace.UNKNOWN_SUBSCRIPTION) ? null : atsf.getAtsSubscription();
                        mPeerPm.getBean().setAtsSubscription(ats);
                        updateOptionsState();
                    }
                });
                subscriptionLabel = createLabel("create-connection.subscription.label", mSubscriptionCombo);
                subscriptionLabel.setHorizontalAlignment(SwingConstants.TRAILING);

                add(subscriptionLabel, "cell 0 0,alignx trailing");
                add(mSubscriptionCombo, "cell 1 0, growx");
            }

            add(new JLabel(" "), "cell 0 1,alignx trailing");

            // The name field is bound to the peer model's name property and is pre-filled from the
            // bean when a name is already set.
            mConnNameField = createTextField(mPeerPm.getComponentModel("name"), CONNECTION_NAME);
            if (mPeerPm.getBean().getName() != null) {
                mConnNameField.setText(mPeerPm.getBean().getName());
            }
            JLabel connNameLabel = createLabel("create-connection.name.label", mConnNameField);
            connNameLabel.setHorizontalAlignment(SwingConstants.TRAILING);

            add(connNameLabel, "cell 0 2,alignx trailing");
            add(mConnNameField, "cell 1 2,growx");

            add(new JLabel(" "), "cell 0 3,alignx trailing");

            // The access key view spans all three columns across six rows. Its columns are aligned
            // with the label and field above, and the subscription label and combo may both be
            // null when no subscriptions exist.
            mAccessKeyView = new EditAccessKeyView(mAccessKey, null, EditMode.CREATE, false);
            add(mAccessKeyView, "cell 0 4 3 6");
            mAccessKeyView.equalizeColumns(new Component[] { subscriptionLabel, connNameLabel },
                            new Component[] { mSubscriptionCombo, mConnNameField });
        }

        AtsController getAtsController() {
            return mAtsController;
        }

        @Override
        void onSetVisible() {
            // Servers are retrieved only while the access key view is still shown and the
            // controller's list is empty.
            if (mAccessKeyView != null && mAtsController.getTransferServers().isEmpty()) {
                mAtsController.getActionMap().get(AtsAction.AK_RETRIEVE_SERVERS).actionPerformed(null);
                if (mAtsController.getTransferServers().isEmpty()) {
                    if (mSubscriptionCombo != null) {
                        mSubscriptionCombo.setEnabled(false);
                    }
                    mConnNameField.setEnabled(false);
                    remove(mAccessKeyView);
                    mAccessKeyView = null;
                    JLabel errorLabel = new JLabel(Messages.getString("ats-api.not-accessible.error"));
                    errorLabel.setPreferredSize(mConnNameField.getPreferredSize());
                    errorLabel.setBorder(BorderFactory.createLineBorder(Color.RED));
                    add(errorLabel, "cell 1 4, center ");
                } else {
                    mAccessKeyView.setTransferServers(mAtsController.getTransferServers());
                }
            }
        }

        @Override
        CreationPage getNextPage() {
            if (mSubscriptionCombo != null && mSubscriptionCombo.getSelectedItem() != SubscriptionFace.UNKNOWN_SUBSCRIPTION) {
                return null;
            } else {
                return mNewSubscriptionPage;
            }
        }

        @Override
        CreationPage getPreviousPage() {
            return mCreationModePage;
        }

        @Override
        void updateValidation(ValidationResult pmResult, ValidationResult pResult) {
            if (mAccessKeyView == null) {
                pResult.addError(Messages.getString("ats-api.not-accessible.error"));
                return;
            }
            mAccessKeyView.updateValidationResult(pResult);
        }

        /**
         * When the peer has a non-empty name, the access key gets a name derived from it. The
         * selected transfer server is stored into mAccessKey before the event is built, so the OK
         * path can read it after the save.
         */
        AtsEvents.AkCreateEvent getCreateEvent() {
            if (mPeerPm.getBean().getName().length() > 0) {
                AccessKey ak = mAccessKeyView.getAccessKeyPm().getBean();
                ak.setName(Messages.getMessage("ats-access-key.name-for", mPeerPm.getBean().getName()));
            }
            mAccessKey.setTransferServerInfo(mAccessKeyView.getSelectedTransferServer());
            return new AtsEvents.AkCreateEvent(this, AtsAction.AK_SAVE_CREATE, mAccessKey, mAccessKeyView.getAccessKeyPm().getBean(),
                            mAccessKeyView.getFindRegionCall());
        }
    }

    /**
     * This is the last page on the new-subscription path. Its selector supplies the validation and
     * the API key that OK passes to FromSubscriptionAction.
     */
    private class SelectNewSubscriptionModePage extends CreationPage {
        AtsCreateSubscriptionSelector mSelector;

        SelectNewSubscriptionModePage() {
            super();
            mSelector = new AtsCreateSubscriptionSelector();
            add(mSelector, "cell 0 0 3 5");
        }

        @Override
        CreationPage getNextPage() {
            return null;
        }

        @Override
        CreationPage getPreviousPage() {
            return mSubscriptionPage;
        }

        @Override
        void updateValidation(ValidationResult pmResult, ValidationResult pResult) {
            mSelector.updateValidationResult(pResult);
        }

        ApiKey getApiKey() {
            return mSelector.getApiKey();
        }
    }

    /**
     * This is the last page on the access-key path. The name field is bound to the peer model,
     * while the ID and secret fields are unbound and read only when OK is pressed.
     */
    private class WithAccessKeysPage extends CreationPage {
        private JTextField mConnNameField;
        private JTextField mIdField;
        private JTextField mSecretField;

        WithAccessKeysPage() {
            super();
            mConnNameField = createTextField(mPeerPm.getComponentModel("name"), CONNECTION_NAME);
            if (mPeerPm.getBean().getName() != null) {
                mConnNameField.setText(mPeerPm.getBean().getName());
            }
            JLabel connNameLabel = createLabel("create-connection.name.label", mConnNameField);
            add(connNameLabel, "cell 0 0,alignx trailing");
            add(mConnNameField, "cell 1 0,growx");

            add(new JLabel(" "), "cell 0 1,alignx trailing");
            add(new JLabel(Messages.getString("create-connection.node-access-key.label")), "cell 0 2,alignx trailing");
            mIdField = createTextField(ACCESS_KEY_ID);
            JLabel idLabel = createLabel("create-connection.node-access-key-id.label", mIdField);
            add(idLabel, "cell 0 3,alignx trailing");
            add(mIdField, "cell 1 3,growx");

            mSecretField = createPasswordField(ACCESS_KEY_SECRET);
            JLabel secretLabel = createLabel("create-connection.node-access-key-secret.label", mSecretField);
            add(secretLabel, "cell 0 4,alignx trailing");
            add(mSecretField, "cell 1 4,growx");
        }

        @Override
        CreationPage getNextPage() {
            return null;
        }

        @Override
        CreationPage getPreviousPage() {
            return mCreationModePage;
        }

        @Override
        void updateValidation(ValidationResult pmResult, ValidationResult pResult) {
            super.updateValidation(pmResult, pResult);
            if (isEmpty(mIdField.getText())) {
                pResult.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, ACCESS_KEY_ID));
            }
            if (isEmpty(mSecretField.getText())) {
                pResult.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, ACCESS_KEY_SECRET));
            }
        }
    }

    private JTextField createTextField(String pValidationKey) {
        return createTextField(null, pValidationKey);
    }

    private JTextField createTextField(ComponentValueModel pModel, String pValidationKey) {
        return createTextField(pModel, pValidationKey, false);
    }

    private JTextField createPasswordField(String pValidationKey) {
        return createTextField(null, pValidationKey, true);
    }

    /**
     * With a model, the JGoodies factory binds the field and, because commitOnFocusLost is false,
     * commits on every change rather than on focus loss. Without a model, a plain field is
     * returned. The minimum size is fixed at the preferred size so the layout cannot shrink the
     * field, and the shared document listener revalidates on every edit.
     */
    private JTextField createTextField(ComponentValueModel pModel, String pValidationKey, boolean pPassword) {
        JTextField result;
        if (pPassword) {
            result = pModel == null ? new JPasswordField() : BasicComponentFactory.createPasswordField(pModel, false);
        } else {
            result = pModel == null ? new JTextField() : BasicComponentFactory.createTextField(pModel, false);
        }
        if (pValidationKey != null) {
            ValidationComponentUtils.setMessageKey(result, pValidationKey);
        }
        result.setMinimumSize(result.getPreferredSize());
        result.getDocument().addDocumentListener(mTextFieldListener);
        return result;
    }

    /**
     * The label text is looked up by message key, and the label is created for pField through the
     * application's component factory.
     */
    static JLabel createLabel(String pMessageKey, JComponent pField) {
        JLabel result = AsComponentFactory.getInstance().createComponentLabel(Messages.getString(pMessageKey), pField, null);
        return result;
    }
}
