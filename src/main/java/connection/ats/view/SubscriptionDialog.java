/*
 * Builds a modal dialog that lists the subscription manager's subscriptions in a sortable,
 * searchable table, with toolbar buttons to create, delete and edit them. Each button wraps a
 * delegate action from the caller's action map. The wrapper replaces the Swing event with a
 * subscription event that carries either the selected row's subscription or an API key picked in a
 * selector dialog, then forwards it to the delegate. A selection listener on the table turns the
 * edit and delete buttons on and off. The OK button is hidden, and Cancel is relabelled to close
 * the dialog.
 */
package connection.ats.view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.table.SearchFilter;
import solrafen.frameworks.ui.table.SearchTextField;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.OKCancelDialog;

import connection.ats.AtsAction;
import connection.ats.AtsController;
import connection.ats.AtsEvents;
import connection.ats.AtsSubscriptionManager;
import connection.ats.model.SubscriptionFace;
import connection.ats.model.SubscriptionTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import view.AsToolbar;

/**
 * Dialog for managing ATS subscriptions and searching possible subscriptions to create one.
 */
@SuppressWarnings("serial")
public class SubscriptionDialog extends OKCancelDialog {

    /**
     * Boolean.getBoolean is true only when this system property exists and equals "true", ignoring
     * case. When it is false, the edit button is left off the toolbar and the delegate edit action
     * is disabled.
     */
    private static final boolean LIST_API_KEYS = Boolean.getBoolean("connection.ats.view.list-api-keys");

    /**
     * Applied as a minimum after pack, so the dialog never shrinks below 680 by 420 pixels.
     */
    private static final Dimension DEFAULT_DIMENSION = new Dimension(680, 420);

    private static final int COLUMN_1_WIDTH; // for labels
    private static final int COLUMN_2_WIDTH; // for fields
    static final String COLUMNS_CONSTRAINT; // column constrain for MigLayout

    static {
        // Widths come from the preferred width of a 20-column text field, so they follow the
        // current font and look and feel.
        JTextField f = new JTextField(20);
        final int fieldWidth = f.getPreferredSize().width;
        // Integer division runs first: for a field width of 244, column 1 is 244 / 4 * 3 = 183,
        // column 2 is 488, and the constraint becomes "0[183px, right][488px][]0".
        COLUMN_1_WIDTH = fieldWidth / 4 * 3;
        COLUMN_2_WIDTH = fieldWidth * 2;
        COLUMNS_CONSTRAINT = "0[" + COLUMN_1_WIDTH + "px, right][" + COLUMN_2_WIDTH + "px][]0";
    }

    /**
     * Actions to delegate to, keyed by ATS action
     */
    private final Map<AtsAction, Action> mActionMap;

    private final SubscriptionTableModel mTableModel;
    private final AtsSubscriptionManager mSubManager;

    private Container mMainPane;
    private JToolBar mToolBar;
    private SubPanel mSubsPanel;

    private SubscriptionAction mEditSubscription;
    private SubscriptionAction mDeleteSubscription;

    public SubscriptionDialog(Window pOwner, AtsSubscriptionManager pSubManager, Map<AtsAction, Action> pActionMap) {
        super(pOwner, Messages.getString("ats.subs-manager.dialog.title"), true);
        mActionMap = pActionMap;
        mSubManager = pSubManager;
        // The table model wraps the manager's list model, so changes made through the manager show
        // up in the table.
        mTableModel = new SubscriptionTableModel(mSubManager.getListModel());
        initGui();
        pack();
        setMinimumSize(DEFAULT_DIMENSION);
        // Disabling the OK action as well as hiding its button keeps it from firing through
        // keyboard shortcuts.
        getOkAction().setEnabled(false); // no OK button in this dialog
        QaInstrumentation.ensureNamedFields(this, true);
    }

    void initGui() {
        setShowButtonPanelBorder(true);
        mOKButton.setVisible(false);
        mCancelButton.setText(Messages.getString("close"));

        // Using MigLayout
        mMainPane = getContentPane();
        mMainPane.setLayout(new MigLayout(
                // layout contrains
                "",
                // columns constrains
                "[grow]",
                // rows constrains
                "[grow]"));

        JPanel theMain = new JPanel(new BorderLayout());

        mToolBar = new JToolBar();
        mToolBar.setName("ak.toolbar");
        mToolBar.setBorder(Borders.TOOL_BAR_BORDER);
        mToolBar.setFloatable(false);
        theMain.add(mToolBar, BorderLayout.NORTH);

        mSubsPanel = new SubPanel(mTableModel, mActionMap);
        theMain.add(mSubsPanel, BorderLayout.CENTER);

        // This must follow the creation of mSubsPanel, because the search field is built on that
        // panel's table sorter and model.
        configureButtons();

        mMainPane.add(theMain, "cell 0 0, grow");
    }

    /**
     * This hands the mapped action to the button directly, without the event-building wrappers
     * used in configureButtons.
     */
    AsToolbarButton createToolbarButton(AtsAction pAtsAction, String pActionCommand, String pButtonName) {
        return AsToolbar.createToolbarButton(mActionMap.get(pAtsAction), pActionCommand, pButtonName);
    }

    private void configureButtons() {
        NewSubscriptionAction addSubscription = new NewSubscriptionAction(mActionMap.get(AtsAction.SUBSCRIPTION_CREATE));
        addSubscription.setEnabled(true);
        AsToolbarButton addButton = AsToolbar.createToolbarButton(addSubscription, "add", "ats.ak.addButton");

        mDeleteSubscription = new SubscriptionAction(mActionMap.get(AtsAction.SUBSCRIPTION_DELETE),
                AtsAction.SUBSCRIPTION_DELETE);
        // Delete and edit start disabled and only become enabled through the table's selection
        // listener once a row is selected.
        mDeleteSubscription.setEnabled(false);
        AsToolbarButton delButton = AsToolbar.createToolbarButton(mDeleteSubscription, "remove", "ats.ak.delButton");

        mEditSubscription = new SubscriptionAction(mActionMap.get(AtsAction.SUBSCRIPTION_EDIT), AtsAction.SUBSCRIPTION_EDIT);
        mEditSubscription.setEnabled(false);
        AsToolbarButton editButton = AsToolbar.createToolbarButton(mEditSubscription, "edit", "ats.ak.editButton");

        // The filter is rebuilt from the field's current text each time, and it matches against
        // the table's model.
        SearchTextField<SubscriptionTableModel> searchTextField = new SearchTextField<SubscriptionTableModel>(
                mSubsPanel.mSubsTable.getTableSorter()) {
            @Override
            protected SearchFilter<SubscriptionTableModel> createSearchFilter() {
                return new SubscriptionTableModel.SubscriptionFilter(mSubsPanel.mSubsTable.getTableModel(), getText());
            }
        };
        searchTextField.inToolbar(mToolBar);

        mToolBar.add(addButton);
        mToolBar.add(delButton);
        if (LIST_API_KEYS) {
            mToolBar.add(editButton);
        } else {
            // Disabling the delegate also blocks the double-click edit in SubscriptionTable, which
            // checks isEnabled before running the action.
            mActionMap.get(AtsAction.SUBSCRIPTION_EDIT).setEnabled(false);
        }
        // Space between buttons and search field
        mToolBar.add(Box.createHorizontalStrut(20));
        mToolBar.add(searchTextField);
    }

    /**
     * Forwards a SubscriptionEvent holding this wrapper's ATS action and the selected
     * subscription. The subscription is null when no row is selected.
     */
    class SubscriptionAction extends AtsActionWrapper {
        SubscriptionAction(Action pActualAction, AtsAction pAtsAction) {
            super(pActualAction, pAtsAction);
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            AtsEvents.SubscriptionEvent ev = new AtsEvents.SubscriptionEvent(this, getAtsAction(),
                    mSubsPanel.mSubsTable.getSelectedAtsSubscription());
            super.actionPerformed(ev);
        }
    }

    class NewSubscriptionAction extends AtsActionWrapper {
        NewSubscriptionAction(Action pActualAction) {
            super(pActualAction, AtsAction.SUBSCRIPTION_CREATE);
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // A fresh selector is created on every click, and its API key is read only after the
            // dialog closes with OK.
            AtsCreateSubscriptionSelector selector = new AtsCreateSubscriptionSelector();
            AtsCreateSubscriptionSelector.SelectSubscriptionDialog dlg = selector.createDialog(SubscriptionDialog.this);
            dlg.setVisible(true);
            // If the selector was cancelled, nothing is forwarded to the delegate.
            if (!dlg.isOK()) {
                return;
            }
            AtsEvents.NewSubscriptionEvent ev = new AtsEvents.NewSubscriptionEvent(this, selector.getApiKey());
            super.actionPerformed(ev);
        }
    }

    class SubPanel extends JPanel {
        private SubscriptionTable mSubsTable;

        SubPanel(SubscriptionTableModel pTableModel, Map<AtsAction, Action> pActionMap) {
            super(new BorderLayout());
            initGui(pTableModel, pActionMap);
        }

        private void initGui(SubscriptionTableModel pTableModel, Map<AtsAction, Action> pActionMap) {
            mSubsTable = new SubscriptionTable(pTableModel, pActionMap);
            JScrollPane scrollPane = new JScrollPane();
            add(scrollPane, BorderLayout.CENTER);
            scrollPane.setViewportView(mSubsTable);
            mSubsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent pE) {
                    SubscriptionFace s = mSubsTable.getSelectedAtsSubscription();
                    // Edit needs only a selection. Delete also needs that the subscription is not
                    // in use by a connection, according to AtsController.
                    mEditSubscription.setEnabled(s != null);
                    mDeleteSubscription.setEnabled(s != null && !AtsController.isUsedByConnection(s));
                }
            });
        }
    }

    @Override
    protected void handleCancelActionPerformed(ActionEvent pE) {
    }

    @Override
    protected void handleOkActionPerformed(ActionEvent pE) {
    }
}
