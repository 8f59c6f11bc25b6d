/*
 * Builds a modal access key manager with a subscription selector and toolbar on top and the access
 * key table below. Every button is driven by an action looked up in the shared action map. OK is
 * hidden and disabled and Cancel is relabeled to close, so the dialog only lists keys and hands
 * the work to the actions. A selection listener on the table enables edit and delete, and
 * refreshing keys also makes the chosen subscription active and saves it.
 */
package connection.ats.view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.table.SearchFilter;
import solrafen.frameworks.ui.table.SearchTextField;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.OKCancelDialog;

import connection.ats.AtsAction;
import connection.ats.AtsSubscriptionManager;
import connection.ats.model.AccessKeyFace;
import connection.ats.model.AccessKeyTableModel;
import connection.ats.model.SubscriptionFace;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import view.AsToolbar;

public class AccessKeyDialog extends OKCancelDialog {
    private static final Dimension DEFAULT_DIMENSION = new Dimension(850, 420);
    private static final int COLUMN_1_WIDTH;
    private static final int COLUMN_2_WIDTH;
    static final String COLUMNS_CONSTRAINT; 
    static {
	JTextField f = new JTextField(20);
	int fieldWidth = f.getPreferredSize().width;
	COLUMN_1_WIDTH = fieldWidth / 4 * 3;
	COLUMN_2_WIDTH = fieldWidth * 2;
	COLUMNS_CONSTRAINT = "0[" + COLUMN_1_WIDTH + "px, right][" + COLUMN_2_WIDTH + "px][]0";
    }

    private final AccessKeyTableModel mTableModel;
    private final Map<AtsAction, Action> mActionMap;
    private final AtsSubscriptionManager mSubManager;
    private Container mMainPane;
    private JToolBar mToolBar;
    private AkPanel mAkPanel;
    private AtsSubscriptionSelector mAtsSubscriptionSelector;

    public AccessKeyDialog(Frame pOwner, AtsSubscriptionManager pSubManager, AccessKeyTableModel pTableModel, Map<AtsAction, Action> pActionMap) {
	super(pOwner, Messages.getString("ats.ak-manager.dialog.title"), true);
	mTableModel = pTableModel;
	mActionMap = pActionMap;
	mSubManager = pSubManager;
	initGui();
	// Packing follows initGui so the size fits the built layout; the minimum size set afterwards
	// keeps the window at least 850 by 420.
	pack();
	setMinimumSize(DEFAULT_DIMENSION);
	getOkAction().setEnabled(false);
	QaInstrumentation.ensureNamedFields(this, true);
    }

    void initGui() {
	setShowButtonPanelBorder(true);
	mOKButton.setVisible(false);
	mCancelButton.setText(Messages.getString("close"));

	mMainPane = getContentPane();
	mMainPane.setLayout(new MigLayout("", "[grow]", "[grow]"));

	// The toolbar must exist before UpperPanel is constructed, since that panel adds it;
	// configureButtons fills in its buttons later.
	mToolBar = new JToolBar();
	mToolBar.setName("ak.toolbar");
	mToolBar.setBorder(Borders.TOOL_BAR_BORDER);

	JPanel theMain = new JPanel(new BorderLayout());
	mToolBar.setFloatable(false);

	UpperPanel upper = new UpperPanel();
	upper.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
	theMain.add(upper, BorderLayout.NORTH);
	// configureButtons reads mAkPanel's table for the search field, so it runs only after AkPanel
	// exists.
	mAkPanel = new AkPanel(mTableModel, mActionMap);
	theMain.add(mAkPanel, BorderLayout.CENTER);
	configureButtons();
	mMainPane.add(theMain, "cell 0 0, grow");
    }

    AsToolbarButton createToolbarButton(AtsAction pAtsAction, String pActionCommand, String pButtonName) {
	return AsToolbar.createToolbarButton(mActionMap.get(pAtsAction), pActionCommand, pButtonName);
    }

    private void configureButtons() {
        AsToolbarButton addButton = createToolbarButton(AtsAction.AK_CREATE, "add", "ats.ak.addButton");
        AsToolbarButton delButton = createToolbarButton(AtsAction.AK_DELETE, "remove", "ats.ak.delButton");
        AsToolbarButton editButton = createToolbarButton(AtsAction.AK_EDIT, "edit", "ats.ak.editButton");
        // Each new filter matches the field's current text against the table's model.
        SearchTextField<AccessKeyTableModel> searchTextField = new SearchTextField<AccessKeyTableModel>(mAkPanel.mAkTable.getTableSorter()) {
            @Override
            protected SearchFilter<AccessKeyTableModel> createSearchFilter() {
        	return new AccessKeyTableModel.AccessKeyFilter(mAkPanel.mAkTable.getTableModel(), getText());
            }
        };
        searchTextField.inToolbar(mToolBar);
        AsToolbarButton refreshButton = createToolbarButton(AtsAction.AK_GET_ALL, "refresh", "ats.ak.refreshButton");
        AsToolbarButton impExpButton = createToolbarButton(AtsAction.AK_IMP_EXP, "import-export", "ats.ak.impexpButton");
        mToolBar.add(addButton);
        mToolBar.add(delButton);
        mToolBar.add(editButton);
        mToolBar.add(Box.createHorizontalStrut(20));
        mToolBar.add(searchTextField);
        mToolBar.add(Box.createHorizontalStrut(10));
        mToolBar.add(refreshButton);
        mToolBar.add(impExpButton);
    }

    protected void handleCancelActionPerformed(ActionEvent pE) {
    }

    protected void handleOkActionPerformed(ActionEvent pE) {
    }

    public AccessKeyFace getSelectedAccessKey() {
	return mAkPanel.mAkTable.getSelectedAccessKey();
    }

    SubscriptionFace getSelectedSubscription() {
	// Stays null until UpperPanel has created the selector.
	if (mAtsSubscriptionSelector == null) {
	    return null;
	}
	return mAtsSubscriptionSelector.getSelectedSubscription();
    }

    /**
     * Wraps the AK_GET_ALL action. After the wrapped refresh runs, the selected subscription
     * becomes the active one and the manager saves; with no selection, only the refresh runs.
     */
    class RefreshAccessKeysAction extends AtsActionWrapper {
	RefreshAccessKeysAction(Map<AtsAction, Action> pActionMap) {
	    super(pActionMap.get(AtsAction.AK_GET_ALL), AtsAction.AK_GET_ALL);
	}

	@Override
	public void actionPerformed(ActionEvent pE) {
	    super.actionPerformed(pE);
	    SubscriptionFace s = getSelectedSubscription();
	    if (s != null) {
		mSubManager.setActiveSubscription(s);
		mSubManager.saveAll();
	    }
	}
    }

    class UpperPanel extends JPanel {
	UpperPanel() {
	    super(new BorderLayout());
	    mAtsSubscriptionSelector = new AtsSubscriptionSelector(mSubManager, new RefreshAccessKeysAction(mActionMap), mActionMap.get(AtsAction.SUBSCRIPTION_MANAGE));
	    add(mAtsSubscriptionSelector, BorderLayout.NORTH);
	    add(mToolBar, BorderLayout.CENTER);
	}
    }

    class AkPanel extends JPanel {
	private AccessKeyTable mAkTable;

	AkPanel(AccessKeyTableModel pTableModel, final Map<AtsAction, Action> pActionMap) {
	    super(new BorderLayout());
	    initGui(pTableModel, pActionMap);
	}

	private void initGui(AccessKeyTableModel pTableModel, final Map<AtsAction, Action> pActionMap) {
	    mAkTable = new AccessKeyTable(pTableModel, pActionMap);
	    JScrollPane scrollPane = new JScrollPane();
	    add(scrollPane, "Center");
	    scrollPane.setViewportView(mAkTable);
	    // Initialize action state based on selection.
	    boolean select = mAkTable.getSelectedRowCount() > 0; 
	    pActionMap.get(AtsAction.AK_DELETE).setEnabled(select);
	    pActionMap.get(AtsAction.AK_EDIT).setEnabled(select);
	    mAkTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
		@Override
		public void valueChanged(ListSelectionEvent pE) {
		    // Edit needs any selection, while delete also needs the selected key to have no
		    // connection using it.
		    boolean del = mAkTable.getSelectedRowCount() > 0;
		    boolean edit = del;
		    if (del) {
			// An access key still used by a connection cannot be deleted.
			if (mAkTable.getSelectedAccessKey().getUsedByConnection().length > 0) {
			    del = false; 
			}
		    }
		    pActionMap.get(AtsAction.AK_DELETE).setEnabled(del);
		    pActionMap.get(AtsAction.AK_EDIT).setEnabled(edit);
		}
	    });
	}
    }

}
