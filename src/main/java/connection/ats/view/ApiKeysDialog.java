/*
 * Shows the API keys of one subscription in a modal dialog, with a toolbar holding a delete button
 * and a search field above a table of keys. The constructor builds the GUI, sizes the window and
 * hides OK, so a single close button remains. Deleting goes through DeleteApiKey, which delegates
 * to the shared delete action from the passed action map and removes the row only when that action
 * reports success. A selection listener in KeysPanel keeps both the shared action and the local
 * one enabled only while a key other than the subscription's active key is selected.
 */
package connection.ats.view;

import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.table.SearchFilter;
import solrafen.frameworks.ui.table.SearchTextField;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;
import solrafen.frameworks.ui.view.OKCancelDialog;

import connection.ats.AtsAction;
import connection.ats.AtsEvents;
import connection.ats.model.ApiKeyFace;
import connection.ats.model.ApiKeyTableModel;
import connection.ats.model.SubscriptionFace;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import view.AsToolbar;

public class ApiKeysDialog extends OKCancelDialog {
	private static final Dimension DEFAULT_DIMENSION = new Dimension(680, 420);
	private static final int COLUMN_1_WIDTH;
	private static final int COLUMN_2_WIDTH;
	static final String COLUMNS_CONSTRAINT;
	static {
		// The column widths come from the preferred width of a 20-column text field, so they
		// follow the current font and look and feel.
		JTextField tf = new JTextField(20);
		int w = tf.getPreferredSize().width;
		// Integer division runs before the multiply. With w = 202, 202 / 4 = 50 and 50 * 3 = 150,
		// and COLUMN_2_WIDTH is 404, so the constraint reads "0[150px, right][404px][]0".
		COLUMN_1_WIDTH = w / 4 * 3;
		COLUMN_2_WIDTH = w * 2;
		COLUMNS_CONSTRAINT = "0[" + COLUMN_1_WIDTH + "px, right][" + COLUMN_2_WIDTH + "px][]0";
	}

	private final ApiKeyTableModel mTableModel;
	private final Map<AtsAction, Action> mActionMap;
	private final SubscriptionFace mSubscription;

	private Container mMainPane;
	private JToolBar mToolBar;
	private KeysPanel mKeysPanel;
	private Action mDelAction;

	/**
	 * Creates new form Dialog
	 */
	public ApiKeysDialog(Frame pOwner, SubscriptionFace pSubscription, ApiKeyTableModel pTableModel, Map<AtsAction, Action> pActionMap) {
		super(pOwner, Messages.getString("ats.api-keys-manager.dialog.title"), true);
		mActionMap = pActionMap;
		mSubscription = pSubscription;
		// A null model is replaced by a new, empty one, so the table always has a model.
		if (pTableModel == null)
			pTableModel = new ApiKeyTableModel();
		mTableModel = pTableModel;
		initGui();
		pack();
		// This is set after pack, so the packed size is kept but the window can't be shrunk below
		// 680 by 420.
		setMinimumSize(DEFAULT_DIMENSION);
		getOkAction().setEnabled(false);
		QaInstrumentation.ensureNamedFields(this, true);
	}

	void initGui() {
		setShowButtonPanelBorder(true);
		// The OK button is hidden and cancel is relabelled, so the close button is the only way
		// out; the OK action also stays disabled.
		mOKButton.setVisible(false);
		mCancelButton.setText(Messages.getString("close"));
		mMainPane = getContentPane();
		mMainPane.setLayout(new MigLayout("",
				// columns
				"[grow]",
				"[grow]"
				// rows
				));
		JPanel theMain = new JPanel(new BorderLayout());

		mToolBar = new JToolBar();
		mToolBar.setName("ak.toolbar");
		mToolBar.setBorder(new CompoundBorder(
				Borders.LINE_SHADOW_BORDER_SOUTH,
				Borders.createEmptyBorder(LookAndFeel.RELATED_MARGIN)));
		mToolBar.setFloatable(false);

		theMain.add(mToolBar, BorderLayout.NORTH);

		// This must be created before configureButtons, which reaches into this panel's table to
		// bind keys and to get the search sorter.
		mKeysPanel = new KeysPanel(mTableModel, mActionMap);
		theMain.add(mKeysPanel, BorderLayout.CENTER);

		configureButtons();
		mMainPane.add(theMain, "cell 0 0, grow");
	}

	private void configureButtons() {

		{
			// This is assigned after KeysPanel has already registered its selection listener,
			// which is why that listener checks mDelAction for null.
			mDelAction = new DeleteApiKey(mActionMap.get(AtsAction.SUBSCRIPTION_DELETE_API_KEY));
			JButton b = AsToolbar.createToolbarButton(mDelAction, "remove", "ats.apk.delButton");
			// Binding DELETE in the ancestor-of-focused map lets the key work whenever the table
			// or anything inside it has focus.
			mKeysPanel.mKeysTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete-apk");
			mKeysPanel.mKeysTable.getActionMap().put("delete-apk", mDelAction);
			SearchTextField<ApiKeyTableModel> stf = new SearchTextField<ApiKeyTableModel>(mKeysPanel.mKeysTable.getTableSorter()) {
				@Override
				protected SearchFilter<ApiKeyTableModel> createSearchFilter() {
					// A fresh filter is built from the field's current text each time the search
					// field asks for one.
					return new ApiKeyTableModel.ApiKeyFilter(mKeysPanel.mKeysTable.getTableModel(), getText());
				}
			};
			stf.inToolbar(mToolBar);
			mToolBar.add(b);
			mToolBar.add(Box.createHorizontalStrut(20));
			mToolBar.add(stf);
		}
	}

	protected void handleCancelActionPerformed(ActionEvent pE) {
	}

	protected void handleOkActionPerformed(ActionEvent pE) {
	}

	/**
	 * Stands in for the shared delete action in the toolbar and in the key binding, and supplies
	 * the event that names the subscription and the selected key.
	 */
	class DeleteApiKey extends AbstractAction {
		private final Action mActualAction;

		DeleteApiKey(Action pActualAction) {
			mActualAction = pActualAction;
			// The button shows the wrapped action's icon when it has one and its name otherwise;
			// the tooltip and any rollover icon are copied too.
			if (mActualAction.getValue(AbstractAction.SMALL_ICON) != null) {
				putValue(AbstractAction.SMALL_ICON, mActualAction.getValue(AbstractAction.SMALL_ICON));
			} else {
				putValue(AbstractAction.NAME, mActualAction.getValue(AbstractAction.NAME));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, mActualAction.getValue(AbstractAction.SHORT_DESCRIPTION));
			if (mActualAction.getValue("RolloverIcon") != null) {
				putValue("RolloverIcon", mActualAction.getValue("RolloverIcon"));
			}
			// The action starts disabled; only the selection listener turns it on.
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent pE) {
			ApiKeyFace key = mKeysPanel.mKeysTable.getSelectedApiKey();
			// Nothing happens without a selection.
			if (key == null) {
				return;
			}
			AtsEvents.ApiKeyEvent ev = new AtsEvents.ApiKeyEvent(this, AtsAction.SUBSCRIPTION_DELETE_API_KEY, mSubscription, key);
			mActualAction.actionPerformed(ev);
			// The row leaves the table only when the delegated action marks the event successful;
			// a failed delete leaves the model untouched.
			if (ev.isSuccess()) {
				mTableModel.remove(key);
			}
		}

	}

	class KeysPanel extends JPanel {
		private ApiKeyTable mKeysTable;

		KeysPanel(ApiKeyTableModel pTableModel, Map<AtsAction, Action> pActionMap) {
			super(new BorderLayout());
			initGui(pTableModel, pActionMap);
		}

		private void initGui(ApiKeyTableModel pTableModel, Map<AtsAction, Action> pActionMap) {
			mKeysTable = new ApiKeyTable(pTableModel, pActionMap);
			// Marks the subscription's current key in the table.
			mKeysTable.setActive(mSubscription.getApiKey());
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

			add(scrollPane, BorderLayout.CENTER);

			scrollPane.setViewportView(mKeysTable);
			// The shared action from the map is disabled as well, so every control bound to it
			// waits for a selection.
			pActionMap.get(AtsAction.SUBSCRIPTION_DELETE_API_KEY).setEnabled(false);
			mKeysTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent pE) {
					boolean enabled = mKeysTable.getSelectedApiKey() != null;
					// Keys are compared by id, so the subscription's active key can't be deleted
					// from here even when it is selected.
					if (enabled && mKeysTable.getSelectedApiKey().getApiKey().getId().equals(mSubscription.getApiKey().getId())) {
						enabled = false;
					}
					pActionMap.get(AtsAction.SUBSCRIPTION_DELETE_API_KEY).setEnabled(enabled);
					// This stays null until configureButtons creates the local action.
					if (mDelAction != null)
						mDelAction.setEnabled(enabled);
				}
			});
		}

	}

}
