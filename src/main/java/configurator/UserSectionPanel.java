/*
 * Shows the configuration's users in a table with one column, or two columns (user and login name)
 * on Windows, and keeps the table, the users map in the shared AllData and the Asconfigurator back
 * end in step. initialize must run before anything touches the back end: it stores the
 * Asconfigurator and AllData, sets the login-format check box from the back end and fills the
 * table through loadUsers. createRow relies on validateInput having run for the same input,
 * because validateInput creates and saves the user and leaves its UserFields behind. Row inserts
 * outside loadUsers trigger checkUsers, and the name renderer shows the warnings it collects as an
 * icon and tooltip.
 */
package configurator;

import solrafen.frameworks.asconfigurator.AllData;
import solrafen.frameworks.asconfigurator.Asconfigurator;
import solrafen.frameworks.asconfigurator.ErrorFieldList;
import solrafen.frameworks.asconfigurator.NamePair;
import solrafen.frameworks.asconfigurator.UserFields;
import solrafen.frameworks.ui.table.OneTypeTablePanel;
import solrafen.frameworks.util.MiscUtils;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Icons;

/**
 * A panel to show the user section.
 */
@Deprecated
public class UserSectionPanel extends OneTypeTablePanel<String> implements Section
{
	/**
	 * Column titles and their positions in a row array; USER is column 0 and LOGIN_AS is column 1,
	 * which matches the key order built by getColumnKeys.
	 */
	public enum ColumnE {
		LOGIN_AS(Messages.getString("UserSectionPanel.column.login-as.name"), 1),
		USER(Messages.getString("UserSectionPanel.column.user.name"), 0);
		ColumnE(String pName, int pIndex) {
			name = pName;
			index = pIndex;
		}
		public int index;
		public String name;
	};

	@SuppressWarnings ("all")
	private static String[] getColumnKeys()
	{
		// On Windows both columns are shown; elsewhere only the user column is shown, so rows
		// there have one element.
		String[] keys = new String[] {ColumnE.USER.name, ColumnE.LOGIN_AS.name};
		return (MiscUtils.isWindows() ? keys : new String[] {keys[0]});
	}

	private final JCheckBox loginFormatCheck = new JCheckBox();
	private final static Logger LOGGER = LoggerFactory.getLogger(UserSectionPanel.class);
	private final static String OBJ_NAME = SectionE.USER.toString();
	private static final long serialVersionUID = -6490070798722572833L;

	private AllData confAllData;

	private final ErrorFieldList		confErrorFields;

	private Asconfigurator 				asConfigurator;

	/**
	 * Builds a domain-qualified name: sn "bob" with domain "CORP" gives "CORP\bob", while an empty
	 * domain gives just "bob".
	 */
	private static String generateWindowsUserName(String sn, String domain)
	{
		String userName = domain;
		if (domain.length() != 0) {
			userName += "\\";
		}
		userName += sn;
		return userName;
	}

	public UserSectionPanel()
	{
		super(String.class, getColumnKeys(), SectionE.USER);
		confErrorFields = new ErrorFieldList();
		initGUI();

	}

	/**
	 * Kept in a field so loadUsers can detach and reattach the same listener around a bulk load.
	 */
	private TableModelListener mCheckUsersListener = null;

	/**
	 * Rebuilds the warning map from scratch. Each user name in model column 0 is checked by the
	 * back end, and the first status it reports, if any, becomes a localized message keyed by that
	 * name. A user with several statuses gets only one message, whichever the map's iterator
	 * yields first.
	 */
	void checkUsers() {
		LOGGER.debug("Checking user shells");
		mUserWarningHash.clear();
		HashMap<String, Asconfigurator.as_user_shell_status> result = new HashMap<String, Asconfigurator.as_user_shell_status>();
		ErrorFieldList errorList = new ErrorFieldList();
		for (int i = 0; i < table.getRowCount(); ++i) {
			String user = table.getModel().getValueAt(i, 0).toString();
			// The same result map is handed to every call, so it is emptied before each user's
			// check.
			result.clear();
			asConfigurator.check_user_shells(user, result, errorList);
			if (!result.isEmpty()) {
				Iterator<Asconfigurator.as_user_shell_status> iter = result.values().iterator();
				if (iter.hasNext()) {
					Asconfigurator.as_user_shell_status status = iter.next();
					String message = Messages.getMessage("UserSectionPanel.shell-problem." + status);
					mUserWarningHash.put(user, message);
					LOGGER.warn("Problem with user " + user + ": " + message);
				}
			}
		}
	}

	public boolean contains(String pItemName)
	{
		return table.contains(pItemName);
	}

	/**
	 * Turns dialog input into a table row and registers the user in AllData under the displayed
	 * name, using the UserFields left by the latest validateInput call. On Windows the login name
	 * is found by a case-insensitive match against a freshly fetched user list, and stays empty
	 * when nothing matches.
	 */
	protected String[] createRow(Object[] pUserData)
	{
		String name = (String) pUserData[0];
		if (MiscUtils.isWindows()) {
			name = generateWindowsUserName(name, (String) pUserData[1]);
		}
		confAllData.users.put(name, userFields);
		if (MiscUtils.isWindows()) {
			String loginAs = "";
			for (NamePair np : getUsers()) {
				if (np.m_qualified_name.equalsIgnoreCase(name)) {
					loginAs = np.m_login_name;
					break;
				}
			}
			return new String[] {name, loginAs};
		}
		else {
			return new String[] {name};
		}
	}

	/**
	 * @return true if login format is domain\\user
	 */
	public boolean forceLoginDomains()
	{
		return loginFormatCheck.isSelected();
	}

	public SectionE getSection()
	{
		return SectionE.USER;
	}

	/**
	 * @see configurator.Section#getSelectedItemName()
	 */
	public String getSelectedItemName()
	{
		// Returns the user column of the selected row, or null when nothing is selected.
		String[] s = (String[]) table.getSelectedRowContent();
		if (s == null) {
			return null;
		}
		return s[ColumnE.USER.index];
	}

	public String getSelectedUser()
	{
		String[] s = (String[]) table.getSelectedRowContent();
		if (s == null) {
			return null;
		}
		return s[ColumnE.USER.index];
	}

	public String getTitle()
	{
		return SectionE.USER.getPluralName();
	}

	/**
	 * @return a collection of users
	 */
	private Vector<NamePair> getUsers()
	{
		// Fills the list from the back end's default user list. On failure the error is shown, and
		// whatever was collected, possibly nothing, is still returned.
		Vector<NamePair> users = new Vector<NamePair>();
		if (!asConfigurator.get_user_list(users, "default", null, confErrorFields)) {
			Helpers.handleError(getTopLevelAncestor(), Messages.getString("UserSectionPanel.loading.users.error.title"), confErrorFields);
		}
		return users;
	}

	protected void handleAddButtonActionPerformed(ActionEvent pE)
	{
		// The add dialog is built on the first click and reused on later clicks.
		if (getAddDialog() == null) {
			ConfInputDialog dialog;
			dialog = ConfInputDialog.getInstance(getTopLevelAncestor(), Messages.getMessage("UserSectionPanel.add.dialog.title", 
					OBJ_NAME), true);

			dialog.getNameLabel().setText(Messages.getMessage("UserSectionPanel.add.label", ColumnE.USER.name));
			setAddDialog(dialog);
		}

		super.handleAddButtonActionPerformed(pE);
	}

	protected void handleLoginFormatCheckActionPerformed(ActionEvent pE)
	{
		// The user is asked whether existing entries should be converted. The back end receives
		// both the check box state and that choice, and the table is reloaded only after a
		// conversion.
		boolean convert = JOptionPane.showConfirmDialog(getTopLevelAncestor(), 
				Messages.getString("UserSectionPanel.convert-login-format.message"),
				Messages.getString("UserSectionPanel.convert-login-format.title"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
		if (!asConfigurator.set_domain_name_mode(loginFormatCheck.isSelected(), convert, confErrorFields)) {
			Helpers.handleError(getTopLevelAncestor(), Messages.getString("UserSectionPanel.updating-conf.error.title"), confErrorFields);
		}
		if (convert) {
			loadUsers();
		}
	}

	protected void handleRemoveButtonActionPerformed(ActionEvent pE)
	{
		// Selection and row count are taken before the base class acts, because afterwards the
		// rows are gone; an unchanged count means the removal was cancelled.
		String[][] users = (String[][]) table.getSelectedRowsContent();
		int count = table.getRowCount();
		super.handleRemoveButtonActionPerformed(pE);
		if (table.getRowCount() == count) {
			return; // Cancelled
		}
		for (String[] s : users) {
			String name = s[ColumnE.USER.index];
			// Each selected user is deleted from the back end and is dropped from AllData only if
			// that succeeds, so a failed delete leaves its map entry in place.
			if (!asConfigurator.delete_user(name, confErrorFields)) {
				Helpers.handleError(getTopLevelAncestor(), 
						Messages.getMessage("UserSectionPanel.deleting.error.title", OBJ_NAME), confErrorFields);
			}
			else {
				confAllData.users.remove(name);
			}
		}
	}

	private final HashMap<String, String> mUserWarningHash = new HashMap<String, String>();

	/**
	 * Marks users that have a shell warning by looking up the cell text, which is the user name
	 * from column 0, in the warning map.
	 */
	private class NameCellRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = -5698739714772687690L;

		@Override
		public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected,boolean pHasFocus, int pRow, int pColumn)
		{
			DefaultTableCellRenderer comp = (DefaultTableCellRenderer)super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus,pRow, pColumn);

			String s = getText();
			String msg = mUserWarningHash.get(s);
			if ( msg != null ){
				setIcon(Icons.getIcon("warningIcon.png"));
				setToolTipText(msg);
			}
			else {
				// Cleared explicitly because the one renderer instance is reused for every cell
				// and would otherwise keep the last icon and tooltip.
				setIcon(null);
				setToolTipText(null);
			}

			return comp;
		}
	};


	private void initGUI()
	{
		table.getColumnModel().getColumn(0).setCellRenderer(new NameCellRenderer());
		mCheckUsersListener = new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Only inserts trigger a check; updates and deletes are ignored.
				if (e.getType() != TableModelEvent.INSERT) {
					return;
				}
				checkUsers();
			}
		};
		table.getModel().addTableModelListener(mCheckUsersListener);
		// Off Windows the base layout is kept and the login-format check box is never shown.
		if (!MiscUtils.isWindows()) {
			return;
		}
		// Rebuilds the panel: the base content panel goes into a form row that grows, and the
		// check box sits in a fixed row beneath it.
		removeAll();
		setLayout(new BorderLayout());
		JPanel panel = new JPanel();
		final FormLayout layout = new FormLayout(
				new ColumnSpec[] {
						FormFactory.UNRELATED_GAP_COLSPEC,
						ColumnSpec.decode("default:grow(1.0)"),
						FormFactory.UNRELATED_GAP_COLSPEC,
				},
				new RowSpec[] {
						RowSpec.decode("default:grow(1.0)"), // List, Buttons
						FormFactory.RELATED_GAP_ROWSPEC,
						RowSpec.decode("default"), // Check Box
						FormFactory.UNRELATED_GAP_ROWSPEC,
				});
		panel.setLayout(layout);
		add(panel, BorderLayout.CENTER);
		contentPanel.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, SystemColor.controlLtHighlight),
				new MatteBorder(0, 0, 1, 0, SystemColor.controlShadow)));
		panel.add(contentPanel, new CellConstraints(1, 1, 3, 1));

		loginFormatCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				handleLoginFormatCheckActionPerformed(evt);
			}
		});
		loginFormatCheck.setText(Messages.getString("UserSectionPanel.login-format.text.check"));
		loginFormatCheck.setToolTipText(Messages.getString("UserSectionPanel.login-format.text.tooltip"));
		panel.add(loginFormatCheck, new CellConstraints(2, 3));
	}

	public void initialize(Asconfigurator pAsPool, AllData pConfData)
	{
		confAllData = pConfData;
		asConfigurator = pAsPool;

		// The check box mirrors the back end's domain name mode before any users are loaded.
		loginFormatCheck.setSelected(pAsPool.get_domain_name_mode());

		loadUsers();
	}

	void loadUsers() {
		LOGGER.debug("Loading users");
		// The listener is detached so that adding many rows does not run the shell check once per
		// row; a single check runs after all rows are in.
		table.getModel().removeTableModelListener(mCheckUsersListener);
		table.removeAllRows();
		for (NamePair np : getUsers()) {
			String[] data = MiscUtils.isWindows() ?
					new String[] {np.m_qualified_name, np.m_login_name} : new String[] {np.m_qualified_name};
					table.addRow(data);
		}
		table.getModel().addTableModelListener(mCheckUsersListener);
		checkUsers();
		updateButtonView();
	}

	private UserFields userFields = null;

	/**
	 * Checks a new user and, if it is acceptable, creates it in the back end. Returns false after
	 * showing an error for wildcard characters, a name clash, or a failed fetch or save. On
	 * success userFields holds the saved fields for createRow.
	 */
	protected boolean validateInput(Object[] pUserData)
	{
		userFields = new UserFields(true);
		String name = (String) pUserData[0];
		final String sn = name;
		if (MiscUtils.isWindows()) {
			name = generateWindowsUserName(name, (String) pUserData[1]);
		}
		if (name.contains("*") || name.contains("?")) {
			JOptionPane.showMessageDialog(getTopLevelAncestor(), 
					Messages.getMessage("UserSectionPanel.user.invalid-characters.error", getObjectName(), name), 
					Messages.getMessage("UserSectionPanel.adding.error.title", getObjectName()),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// A row clashes when its name equals the new qualified name ignoring case. On Windows
		// without forced domain logins, it also clashes when its login name equals the entered
		// short name. An exact match reports that the user exists; otherwise, for example "Bob"
		// against an existing "bob", the message names the existing spelling.
		for (int i = 0; i < table.getRowCount(); i++) {
			boolean bConflict = false;
			String oldName = table.getValueAt(i, getKeyColumn()).toString();
			if (MiscUtils.isWindows()) {
				String winLogin = table.getValueAt(i, 1).toString();
				if (!loginFormatCheck.isSelected() && sn.compareToIgnoreCase(winLogin) == 0) {
					bConflict = true;
				}
			}

			if (!bConflict && name.compareToIgnoreCase(oldName) != 0) {
				continue;
			}
			if (name.compareTo(oldName) == 0) {
				JOptionPane.showMessageDialog(getTopLevelAncestor(), 
						Messages.getMessage("UserSectionPanel.adding.already-exists.error", getObjectName(), name), 
						Messages.getMessage("UserSectionPanel.adding.error.title", getObjectName()),
						JOptionPane.ERROR_MESSAGE);
			}
			else {
				JOptionPane.showMessageDialog(getTopLevelAncestor(), 
						Messages.getMessage("UserSectionPanel.adding.already-exists-as.error", getObjectName(), name, oldName), 
						Messages.getMessage("UserSectionPanel.adding.error.title", getObjectName()),
						JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		// The back end first fills userFields for the new name; only then is the user saved, with
		// the current login-format setting.
		if (!asConfigurator.get_user("!$^" + name, userFields, confErrorFields))
		{
			Helpers.handleError(getTopLevelAncestor(), Messages.getMessage("UserSectionPanel.creating.error.title", OBJ_NAME), confErrorFields);
			return false;
		}
		if (!asConfigurator.save_user(userFields, loginFormatCheck.isSelected(), confErrorFields))
		{
			Helpers.handleError(getTopLevelAncestor(), Messages.getMessage("UserSectionPanel.creating.error.title", OBJ_NAME), confErrorFields);
			return false;
		}
		return true;
	}
}
