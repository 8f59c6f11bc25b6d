/*
 * Presentation model that connects a UserList to a table view. It builds a selection model and a
 * table adapter over the list's ListModel, plus the add, remove and options actions. The remove
 * action is enabled only while a row is selected, and this is rechecked after every completed
 * selection change. A listener on the list's loading property keeps the selected position across
 * reloads. The table has the user column everywhere and a login-as column only on Windows. A row
 * is repainted when its user's warningMsg changes.
 */
package configurator;

import solrafen.frameworks.ui.presentationmodel.AsListSelectionModel;
import solrafen.frameworks.ui.presentationmodel.ListSelectionModelUtils;
import solrafen.frameworks.ui.view.AsAction;
import solrafen.frameworks.ui.view.ViewUtils;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;
import resources.Icons;

public class UserListPM {

  /**
   * Preserves the selection across a reload by position, not by user. The lowest selected index is
   * saved when loading starts and reselected when it ends, or the last row when the list is now
   * shorter. With no prior selection and a non-empty list, the first row is selected; an empty
   * list clears the selection.
   */
  private final class LoadListener implements PropertyChangeListener {
    /**
     * Stays -1 when nothing was selected as loading began.
     */
    int mIndexBeforeLoading = -1;
    
    @Override
    public void propertyChange(PropertyChangeEvent pEvt) {
      // UserList.loadFromConfigurator sends true before clearing and false after refilling.
      boolean loading = (Boolean) pEvt.getNewValue();
      if (loading) {
        mIndexBeforeLoading = mListSelectionModel.getMinSelectionIndex();
      } else {
        // Example: row 5 was selected and 3 rows remain, so min(5, 2) gives 2. If there was no
        // selection and there are 4 rows, min(-1, 3) is -1, which becomes 0. An empty list gives
        // -1 and clears the selection.
        int indexToSelect = Math.min(mIndexBeforeLoading, mList.getSize() - 1);
        if (indexToSelect < 0 && mList.getSize() > 0) indexToSelect = 0;
        if (indexToSelect < 0)
          mListSelectionModel.clearSelection();
        else
          mListSelectionModel.setSelectionInterval(indexToSelect, indexToSelect);      }
    }
  }

  private final class AddAction extends AsAction {

    private static final long serialVersionUID = -4418980788037008956L;

    public AddAction() {
      super(Messages.getString("UserListPM.add-action.text"), Icons.getIcon("toolbarAdd.png")); //$NON-NLS-1$
      putValue(MNEMONIC_KEY, KeyEvent.VK_A);
      setRolloverIcon(Icons.getIcon("toolbarAddRollover.png")); //$NON-NLS-1$
    }

    @Override
    public void actionPerformed(ActionEvent pE) {
      doAdd(pE);
    }
  }

  private final class OptionsDialogAction extends AsAction {

    private static final long serialVersionUID = -3185074855062235391L;

    public OptionsDialogAction() {
      super(Messages.getString("UserListPM.options-action.text")); //$NON-NLS-1$
      putValue(MNEMONIC_KEY, KeyEvent.VK_O);
    }

    @Override
    public void actionPerformed(ActionEvent pE) {
      doOptionsDialog(pE);
    }
  }

  /**
   * Columns in view.
   */
  public static enum ColumnE {
    /** Login. */
    LOGIN_AS(Messages.getString("UserListPM.column.login-as.name"), 1), //$NON-NLS-1$  
    /** Name and domain of the auth id.  */
    USER(Messages.getString("UserListPM.column.user.name"), 0); //$NON-NLS-1$ 

    /** Column index. */
    private final int mIndex;

    /** Column name. */
    private final String mName;

    /**
     * Constructor.
     * @param pName
     * @param pIndex
     */
    ColumnE(String pName, int pIndex) {
      mName = pName;
      mIndex = pIndex;
    }

    /**
     * These values match the literal column numbers in UserTableModel.getValueAt: 0 for USER and 1
     * for LOGIN_AS.
     */
    public int getIndex() {
      return mIndex;
    }

    public String getName() {
      return mName;
    }
  }

  private final class DeleteAction extends AsAction {

    private static final long serialVersionUID = 3064553090053872549L;

    public DeleteAction() {
      super(Messages.getString("UserListPM.delete-action.text"), Icons.getIcon("toolbarRemove.png")); //$NON-NLS-1$
      putValue(MNEMONIC_KEY, KeyEvent.VK_R);
      setRolloverIcon(Icons.getIcon("toolbarRemoveRollover.png")); //$NON-NLS-1$
    }

    @Override
    public void actionPerformed(ActionEvent pE) {
      doRemove(pE);
    }
  }

  private final class UserListSelectionListener implements ListSelectionListener {

    @Override
    public void valueChanged(ListSelectionEvent pE) {
      // Events raised while a selection is still being adjusted are skipped, so enablement is
      // recomputed once the selection settles.
      if (pE.getValueIsAdjusting())
        return;

      updateActionEnablement();
    }
  }

  private final class UserTableModel extends AbstractTableAdapter<User> {

    /**
     * Only pE.getFirstRow() is read, so each insert event subscribes one user to warningMsg
     * changes.
     */
    private final class InsertListener implements TableModelListener {
      /**
       * One listener instance is shared by every subscribed user, and it finds the row from the
       * event source.
       */
      private final UserChangeListener mUserChangeListener = new UserChangeListener();

      @Override
      public void tableChanged(TableModelEvent pE) {
        if (pE.getType() != TableModelEvent.INSERT)
          return;

        // listen on inserted user to update
        User user = (User) mListModel.getElementAt(pE.getFirstRow());
        user.addPropertyChangeListener("warningMsg", mUserChangeListener);
      }
    }

    private final class UserChangeListener implements PropertyChangeListener {
      @Override
      public void propertyChange(PropertyChangeEvent pEvt) {
        // The row is looked up from the changed user itself, so the name cell's warning icon and
        // tooltip refresh in place.
        int index = mList.indexOf((User) pEvt.getSource());
        fireTableRowsUpdated(index, index);
      }
    }

    private static final long serialVersionUID = -4529347979618203667L;

    private final ListModel mListModel;

    public UserTableModel(ListModel pListModel) {
      // Outside Windows only column 0 exists, so getValueAt is then asked only for column 0.
      super(pListModel, SystemUtils.IS_OS_WINDOWS ? COLUMNS_WIN : COLUMNS);
      mListModel = pListModel;
      addTableModelListener(new InsertListener());
    }

    /**
     * Column 0 returns the User itself, which UserListView's NameCellRenderer casts to User.
     * Column 1 returns the login value.
     */
    @Override
    public Object getValueAt(int pRowIndex, int pColumnIndex) {
      User user = getRow(pRowIndex);
      switch (pColumnIndex) {
        case 0:
          return user;
        case 1:
          return user.getLogin();
        default:
          throw new IllegalArgumentException("Unknown column: " + pColumnIndex);
      }
    }
  }

  private static final String[] COLUMNS = new String[] { ColumnE.USER.getName() };

  private static final String[] COLUMNS_WIN = new String[] { ColumnE.USER.getName(), ColumnE.LOGIN_AS.getName() };

  private static final Logger LOGGER = LoggerFactory.getLogger(UserListPM.class);

  private final AsAction mAddAction;
  private final AsAction mOptionsDialogAction;
  private final UserList mList;
  private final AsListSelectionModel mListSelectionModel;
  private final AsAction mRemoveAction;
  private final UserTableModel mTableModel;

	/**
   * Constructor.
   */
  public UserListPM() {
    this(new UserList());
  }

  /**
   * Constructor.
   * @param pUserList
   */
  public UserListPM(UserList pUserList) {
  	mList = pUserList;
  	mList.addPropertyChangeListener(UserList.PROPERTY_LOADING, new LoadListener());
    mListSelectionModel = new AsListSelectionModel(getListModel());
    mListSelectionModel.addListSelectionListener(new UserListSelectionListener());
    mTableModel = new UserTableModel(getListModel());
    mAddAction = new AddAction();
    mRemoveAction = new DeleteAction();
    mOptionsDialogAction = new OptionsDialogAction();
    // No selection event has fired yet, so the remove action's starting state is set here.
    updateActionEnablement();
  }

  private void doAdd(ActionEvent pE) {
  	// The account count is checked before the editor opens. For example, with a limit of 5 and 5
  	// users, only the error dialog is shown.
  	int limit = Environment.getLicense().getAccounts();
  	if (mList.getSize() >= limit) {
  		JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(), 
  				Messages.getMessage("UserListPM.adding.accountsLimit.message", limit),
  				Messages.getMessage("UserListPM.adding.error.title"), JOptionPane.ERROR_MESSAGE);
  		return;
  	}
  	
  	User user = mList.createUser();
  	UserEditorDialog dialog = UserEditorDialog.construct(ViewUtils.getActiveWindow(), true, user);
  	// The loop relies on setVisible returning once the dialog closes, so isOK reflects the button
  	// used. On a failed add the error is shown and the same dialog reopens, still holding the
  	// entered values. Cancel ends the loop.
  	while (true) {
  		dialog.setVisible(true);
  		if (!dialog.isOK())
  			break;
  		
    	// A new User built from the entered name and domain is added, not the edited instance. The
    	// selection then moves to the index that add returns.
    	int index = mList.add(mList.createUser(user.getName(), user.getDomain()));
    	if (index >= 0) {
    		mListSelectionModel.setSelectionInterval(index, index);
    		break;
    	} else {
  		JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(), 
  				mList.getLastError(), Messages.getMessage("UserListPM.adding.error.title"), JOptionPane.ERROR_MESSAGE);
    	}
  	}
  }

  private void doOptionsDialog(ActionEvent pE) {
		UserOptionsDialog.construct(ViewUtils.getActiveWindow(), true, mList.getConfigurator()).setVisible(true);
	}

	private void doRemove(ActionEvent pE) {
		// The indices come in ascending order, which UserList.remove needs for its backward walk.
		int[] selected = getSelectedSortedIndices();
		if (selected.length == 0)
			return;

		// Confirm deletion
		if (!Dialogs.confirmDeletionOfSelectedUsers(selected.length))
		  return;

		mList.remove(selected);
  }

	public AsAction getAddAction() {
		return mAddAction;
	}
	
  public AsAction getOptionsDialogAction() {
    return mOptionsDialogAction;
  }

	/**
	 * Uses the most recently selected index, unlike getSelectedUser, which uses the lowest one.
	 * Both give null when UserList.get rejects the index.
	 */
	public User getLastSelectedUser() {
    int viewIndex = mListSelectionModel.getLastSelectedIndex();
    return mList.get(viewIndex);
	}

  public ListModel getListModel() {
  	return mList.getListModel();
  }

  public ListSelectionModel getListSelectionModel() {
    return mListSelectionModel;
  }

  public AsAction getRemoveAction() {
    return mRemoveAction;
  }

  public int[] getSelectedSortedIndices() {
    return ListSelectionModelUtils.getSelectedSortedIndices(mListSelectionModel);
  }

  public User getSelectedUser() {
    int viewIndex = mListSelectionModel.getMinSelectionIndex();
    return mList.get(viewIndex);
  }

  public TableModel getTableModel() {
    return mTableModel;
  }

  /**
   * With no selection both ends are -1, so the result is false. Selecting rows 1 and 3 gives true
   * even if row 2 is unselected.
   */
  public boolean isMultipleSelected() {
    return mListSelectionModel.getMinSelectionIndex() != mListSelectionModel.getMaxSelectionIndex();
  }

  public void selectLastSelected() {
    mListSelectionModel.selectLastSelected();
  }

  /**
   * Update user-dependent actions
   */
  private void updateActionEnablement() {
    getRemoveAction().setEnabled(mListSelectionModel.getMinSelectionIndex() != -1);
  }
}
