/*
 * Runs the server configuration dialog: tabs on the left pick the server settings, a group, a user
 * or a vlink, and confPanel on the right edits the UITable built for that choice. handleShow must
 * run first; it locks the configurator, loads all data, fills the vlink id list, resets every
 * cache and then sets the initialized flag. Each tab or row change goes through
 * handleSectionChange, which settles unsaved edits through promptToSave and then reuses or builds
 * the cached table for the chosen item. Edits enable Apply, and saveCurrent writes the shown table
 * and refreshes fallback warnings in dependent tables. Deleting a row evicts stale cached tables,
 * and updateVlinks pushes the current trunk ids into the server, group and user tables.
 */
package configurator;

import solrafen.frameworks.asconfigurator.AllData;
import solrafen.frameworks.asconfigurator.Asconfigurator;
import solrafen.frameworks.asconfigurator.ErrorFieldList;
import solrafen.frameworks.asconfigurator.UITable;
import solrafen.frameworks.asconfigurator.UITableGroup;
import solrafen.frameworks.asconfigurator.UITableSingletons;
import solrafen.frameworks.asconfigurator.UITableTrunk;
import solrafen.frameworks.asconfigurator.UITableUser;
import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.dev.ComponentTester;
import solrafen.frameworks.ui.view.AsDialog;
import solrafen.frameworks.ui.view.BorderlessDividerSplitPane;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.DefaultButtonPanel;
import solrafen.frameworks.ui.view.LookAndFeel;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.MiscUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;
import resources.LF;

@SuppressWarnings("serial")
public class ServerConfDialog extends AsDialog {

	/**
	 * Shared by the user list, group table and vlink table selection models; it skips events fired
	 * while a selection is still adjusting, so one final selection causes one section change.
	 */
	private class SectionChangeListener implements ListSelectionListener {
		public void valueChanged(final ListSelectionEvent pE) {
			if (pE.getValueIsAdjusting()) return;
			handleSectionChange();
		}
	}
	
	/**
	 * Only removals matter here, because a removed user may still have a cached UITable under its
	 * name.
	 */
	private class UserListDataListener implements ListDataListener {
		public void intervalRemoved(ListDataEvent pE) {
			handleUserDeleted();
		}
		@Override
		public void contentsChanged(ListDataEvent pE)     {}
		@Override
		public void intervalAdded(ListDataEvent pE)       {}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(ServerConfDialog.class);

	/**
	 * Picks the AsDialog constructor by the owner's concrete type; any other Window, or null
	 * (instanceof is false for null), throws IllegalArgumentException.
	 */
	public static ServerConfDialog construct(Window owner, boolean modal) {
		if (owner instanceof Dialog) return new ServerConfDialog((Dialog) owner, modal);
		else if (owner instanceof Frame) return new ServerConfDialog((Frame) owner, modal);
		else throw new IllegalArgumentException("Dialog or Frame expected for owner argument");
	}
	
	/**
	 * Standalone launcher: the environment and look and feel are initialized before an ownerless
	 * dialog is passed to ComponentTester.
	 */
	public static void main(String[] args) throws Exception {
		Environment.init(true);
		LF.initialize();
		ComponentTester.start(new ServerConfDialog());
	}
	
	/**
	 * Full configuration snapshot filled by get_all in handleShow and reloaded when server changes
	 * are discarded; the server table and the group and vlink panels read it.
	 */
	private AllData confAllData;
	/**
	 * One error collector passed to every configurator call and UITable; it is cleared on each
	 * section change.
	 */
	private ErrorFieldList confErrorFields;

	/**
	 * Locked in handleShow and unlocked in dispose or at the next showing.
	 */
	private Asconfigurator configurator;

	private ConfPanel confPanel;

	/**
	 * Trunk ids currently in the configuration, refilled in place by updateVlinks; this same
	 * instance is passed to the panels and tables.
	 */
	private Vector<Integer> confVlinkList = new Vector<Integer>();

	private GroupSectionPanel groupSectionPanel;

	/*
	 * Configuration entities and their UITables are maintained separately.
	 * It is assumed that as long as a given entity name exists in configurator,
	 * the UITable cached for that name is still valid.
	 */
	
	Map<String, UITableGroup> groupUiTables = new HashMap<String, UITableGroup>();

	//dialog initialization finished
	private boolean initialized = false;

	/**
	 * Remembers what to reselect if leaving the current item is cancelled: null for the server, a
	 * group name, a user name (null when none or several are selected) or a boxed vlink id.
	 */
	private Object lastSelectedElement = null; //vlink id (Integer) for a vlink or group/user name
	/**
	 * Set from LookAndFeel.MARGIN in init, before initGUI uses it for the split pane border and
	 * divider size.
	 */
	private int margin;

	private SectionChangeListener mSectionChangeListener;
	/**
	 * Name reported by the section at the last completed change; promptToSave checks that the item
	 * still exists, and it titles save errors.
	 */
	private String mSelectedItem = null; //item name for the currently selected section
	private UserList mUserList;
	private UserListPM mUserListPM;
	private UserListView mUserListView;
	/**
	 * Stands for the users tab in every selectedSection comparison, because the tab component
	 * mUserListView is not a Section.
	 */
	private UserSection mUserSection;

	/**
	 * Null until the first completed handleSectionChange; compared by identity with the panel
	 * fields.
	 */
	private Section selectedSection = null; 

	//temporary flag signalling selection change in progress
	private boolean selectionChanging = false;

	private ServerSectionPanel serverSectionPanel;
	
	/*
	 * There is only 1 singleton table
	 */
	UITableSingletons serverUiTable = null;
	
	/**
	 * Tabs are added in initGUI in this order: server, groups, users, vlinks.
	 */
	private JTabbedPane mRealmTabs;

	/**
	 * Given to every table shown in confPanel, so that any edit enables Apply.
	 */
	private TableModelListener tableModelListener;

	/*
	 * Users can be deleted through the user list, so cached user UITables
	 * can outlive their users. Stale entries are removed in handleUserDeleted.
	 */
	Map<String, UITableUser> userUiTables = new HashMap<String, UITableUser>();

	private VlinkSectionPanel vlinkSectionPanel;

	/**
	 * Trunk tables keyed by vlink id; updateVlinks does not push the trunk list into these.
	 */
	Map<Integer, UITableTrunk> vlinkUiTables = new HashMap<Integer, UITableTrunk>();
	
	/**
	 * Each constructor calls init after super, so buttonPanel inherited from AsDialog exists
	 * before listeners are attached.
	 */
	public ServerConfDialog() {
		super();
		init();
	}

	public ServerConfDialog(Dialog owner, boolean modal) {
		super(owner, modal);
		init();
	}

	public ServerConfDialog(Frame owner, boolean modal) {
		super(owner, modal);
		init();
	}

	/**
	 * Warns without blocking when the loaded user count exceeds the license's account limit; with
	 * a limit of 10, 12 users show the message and exactly 10 do not.
	 */
	private void checkLicense() {
		final int limit = Environment.getLicense().getAccounts();
		if (mUserList.getSize() > limit) {
			JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(),
					Messages.getMessage("ServerConfDialog.accountsLimitExceeded.message", limit),
					Messages.getString("ServerConfDialog.accountsLimitExceeded.title"),
					JOptionPane.WARNING_MESSAGE);
		}
	}

	@Override
	public void dispose() {
		// After closing, every cached table is dropped, the editor is cleared, the configurator
		// lock is released and loaded data is nulled; handleShow rebuilds all of it on the next
		// showing.
		super.dispose();
		serverUiTable = null;
		groupUiTables.clear();
		userUiTables.clear();
		vlinkUiTables.clear();
		buttonPanel.getApplyButton().setEnabled(false);
		if (selectedSection != null) confPanel.setUiTable(selectedSection.getSection(), null, null, null);
		if (configurator != null)configurator.unlock();
		configurator = null;
		confAllData = null;
		confErrorFields = null;
	}

	private void handleApplyActionPerformed(final ActionEvent e) {
		saveCurrent();
	}

	@Override
	protected void handleCancel() {
	}

	private void handleConfChanged() {
		/*
		 * Something in the current table is changed,
		 * enable Apply button.
		 */
		buttonPanel.getApplyButton().setEnabled(true);
	}

	private void handleGroupTableChanged(final TableModelEvent e) {
		// Inserts and updates are ignored; only deletions can leave cached group tables without a
		// group.
		if (e.getType() != TableModelEvent.DELETE) return;
		/*
		 * One or more groups are deleted so the current content of groupUiTables
		 * has stale entries. Delete the first stale entry and return,
		 * assume this will be called again until all deletions are processed.
		 */
		for (String group : groupUiTables.keySet()) {
			if (!groupSectionPanel.getTable().contains(group)) {
				groupUiTables.remove(group);
				// Stopping right after the removal also avoids changing the key set while it is
				// being iterated.
				break;
			}
		}
	}

	/**
	 * Accepts unconditionally; saving on OK is done by validateInput, not here.
	 */
	protected boolean handleOk() {
		return true;
	}

	/**
	 * An edit still open in confPanel counts as unsaved even before it enables Apply.
	 */
	private boolean unsavedChanges() {
		return (buttonPanel.getApplyButton().isEnabled() || confPanel.isEditing());
	}

	/**
	 * Returns false to abort the switch, after restoring the previous tab and row and clearing
	 * selectionChanging; Yes saves, No discards the cached table so it is rebuilt from the
	 * configurator, Cancel aborts.
	 */
	private boolean promptToSave(Section pLastSelectedSection) {
		
		boolean rv = true;
		
		// The server section always prompts because its contains is always false; another section
		// prompts only while the edited item still exists, so edits to a deleted group fall to the
		// final else and are dropped.
		if (pLastSelectedSection.contains(mSelectedItem) || pLastSelectedSection == serverSectionPanel) {
			String message = pLastSelectedSection == serverSectionPanel ?
					Messages.getString("ServerConfDialog.save.global.message")
				:
					Messages.getMessage("ServerConfDialog.save.entity.message",
					pLastSelectedSection.getSection().getName().toLowerCase(Locale.US),
					mSelectedItem);
			// Closing the prompt without choosing returns neither YES nor NO and is treated like
			// Cancel.
			int choice = JOptionPane.showConfirmDialog(this, 
					message, 
					Messages.getString("ServerConfDialog.save.dialog.title"), 
					JOptionPane.YES_NO_CANCEL_OPTION, 
					JOptionPane.QUESTION_MESSAGE);
			if (choice == JOptionPane.YES_OPTION) {
				// saveCurrent has already shown the errors; staying on the previous item keeps the
				// failed edits visible.
				if (!saveCurrent()) {
					showLastSelectedElement();
					selectionChanging = false;
					rv = false;
				}
			} else if (choice == JOptionPane.NO_OPTION) {
				buttonPanel.getApplyButton().setEnabled(false);
				discardChanges(confPanel.getUiTable());
			} else {
				showLastSelectedElement();
				selectionChanging = false;
				rv = false;
			}
		} else {
			// The edited item is gone, so there is nothing to save; only Apply is reset.
			buttonPanel.getApplyButton().setEnabled(false);
		}

		return rv;
	}

	/**
	 * Runs on tab changes and on row selection in the group, user and vlink lists. It resolves the
	 * section now shown, settles unsaved edits, then finds or builds the UITable for the selected
	 * item and hands it to confPanel; with no selection the table is null and the panel is
	 * cleared.
	 */
	private void handleSectionChange() {
		
		// Skipped before handleShow completes and while a change is in progress, because
		// promptToSave restores the old selection and that fires events that would re-enter here.
		if (!initialized || selectionChanging) return;

		selectionChanging = true;


		UITable uiTable = null;

		Section newSection;
		if (mRealmTabs.getSelectedComponent() instanceof Section) {
			/*
			 * All sections except users are tab components
			 * that implement Section themselves.
			 */
			newSection = (Section) mRealmTabs.getSelectedComponent();
		} else {
			/*
			 * The user list view is not a Section;
			 * the user section is represented by mUserSection.
			 */
			newSection = mUserSection;
		}

		// On cancel or failed save promptToSave has already reset selectionChanging, and
		// selectedSection still names the old section.
		if (unsavedChanges() && !promptToSave(selectedSection)) return;

		confErrorFields.clear();

		if (newSection == serverSectionPanel) {
			/*
			 * Created lazily; discarding server changes resets it to null.
			 */
			if (serverUiTable == null) {
				// The table variant is chosen by the license's HTTP fallback server flag.
				serverUiTable = new UITableSingletons(configurator, confAllData, confVlinkList, confErrorFields,
						Environment.getLicense().isHttpFallbackServerEnabled() ?
								"JAVA_TOP" : "JAVA_TOP_P2P");
			}
			uiTable = serverUiTable;
			lastSelectedElement = null;
		} else if (newSection == groupSectionPanel) {
			/*
			 * One must always check whether the map of UITables contains an entry for
			 * the name of the currently selected group.
			 * If not, a new one needs to be constructed.
			 */
			String group = groupSectionPanel.getSelectedGroup();
			if (group != null) {
				uiTable = groupUiTables.get(group);
				if (uiTable == null) {
					uiTable = new UITableGroup(configurator, group, confVlinkList, confErrorFields);
					// Cached under the name the table reports, not the selected group string.
					groupUiTables.put(uiTable.get_name(), (UITableGroup) uiTable);
				}
			}
			lastSelectedElement = group;
		} else if (newSection == mUserSection) {
			/*
			 * One must always check whether the map of UITables contains an entry for
			 * the name of the currently selected user.
			 * If not, a new one needs to be constructed.
			 */
			if (selectedSection == groupSectionPanel || selectedSection == serverSectionPanel) {
				/*
				 * Modifications may have been saved on the preceding tab,
				 * so the fallback warning messages need updating.
				 */
				updateUserWarningMsgs();
			}

			
			User user = mUserListPM.getSelectedUser();
			String userName = null;
			
			// With several users selected no table is shown and userName stays null.
			if (user != null && !mUserListPM.isMultipleSelected()) {
				userName = user.getNameAndDomain();
				uiTable = userUiTables.get(userName);
				if (uiTable == null) {
					uiTable = new UITableUser(configurator, userName, confVlinkList, confErrorFields);
					// empty tables are not cached
					if (!uiTable.isEmpty()) {
						userUiTables.put(userName, (UITableUser) uiTable);
					}
				}
			}
			lastSelectedElement = userName;
		} else {
			/*
			 * Trunk tables are identified by the vlink id.
			 */
			int vlink = vlinkSectionPanel.getSelectedVlink();
			// A negative id is taken as no selected row, leaving uiTable null.
			if (vlink >= 0) {
				uiTable = vlinkUiTables.get(vlink);
				if (uiTable == null) {
					uiTable = new UITableTrunk(configurator, vlink, confErrorFields);
					vlinkUiTables.put(vlink, (UITableTrunk) uiTable);
				}
			}
			// Autoboxed to Integer, which showLastSelectedElement casts back.
			lastSelectedElement = vlink;
		}

		// Set only after the table is resolved, so the next change's promptToSave sees the section
		// that was being edited.
		selectedSection = newSection;
		mSelectedItem = newSection.getSelectedItemName();
		confPanel.setUiTable(newSection.getSection(), uiTable, tableModelListener, confErrorFields);
		repaint();

		selectionChanging = false;
	}

	/**
	 * Reloads the whole configuration on every showing and returns false when loading fails, with
	 * the error already shown.
	 */
	protected boolean handleShow() {
		/*
		 * Release the lock held from a previous showing.
		 */
		if (configurator != null) configurator.unlock();
		// Cached tables may describe entities that changed since the last showing.
		serverUiTable = null;
		groupUiTables.clear();
		userUiTables.clear();
		vlinkUiTables.clear();
		confAllData = new AllData();
		confErrorFields = new ErrorFieldList();
		configurator = new AscpConfigurator(Environment.getConfiguratorBinaryPath());
		// Collision checking is enabled and the lock taken before any data is read.
		configurator.set_collision_check(true);
		configurator.lock();
		
		boolean result;
		try {
			// A thrown exception and a false result are reported separately: the first names the
			// configuration file, the second shows the collected errors.
			result = configurator.get_all(confAllData, confErrorFields);
		} catch (Exception e) {
			Helpers.handleError(this,
					Messages.getString("ServerConfDialog.conf.loading.error.title"),
					"Error loading server configuration. File may be corrupted: " + Environment.getConfiguratorFileConf());
			return false;
		}
		if (!result) {
			Helpers.handleError(this,
					Messages.getString("ServerConfDialog.conf.loading.error.title"),
					confErrorFields);
			return false;
		}
		
		// Fills confVlinkList before the vlink panel is initialized with it.
		if (!updateVlinks()) return false; 

		// Cleared while the panels initialize, so selection events they fire cannot trigger
		// handleSectionChange before data is ready.
		initialized = false;

		groupSectionPanel.initialize(configurator, confAllData);
		mUserList.setConfigurator(new Configurator(configurator));
		vlinkSectionPanel.initialize(configurator, confAllData, confVlinkList);

		buttonPanel.getApplyButton().setEnabled(false);

		initialized = true;

		// Called explicitly once the flag is set, to show the table for the current tab.
		handleSectionChange();
		checkLicense();
		
		return true;
	}

	/**
	 * Called on each removal from the user list; it evicts one stale entry per event, and the
	 * break avoids changing the key set during iteration.
	 */
	private void handleUserDeleted() {
		/*
		 * A user has been deleted.
		 * Since a deleted entity can potentially
		 * still be associated with an UITable, clean up.
		 */
		for (String user : userUiTables.keySet()) {
			if (!mUserList.contains(user)) {
				userUiTables.remove(user);
				break;
			}
		}
	}

	/**
	 * Deletion evicts one stale trunk table, refreshes the id list, then drops all group and user
	 * tables; insertion only refreshes ids; other event types are ignored.
	 */
	private void handleVlinkTableChanged(final TableModelEvent e) {
		if (e.getType() == TableModelEvent.DELETE) {
			/*
			 * Remove the first cached table of a vlink that no longer exists.
			 */
			for (int vlink : vlinkUiTables.keySet()) {
				if (!vlinkSectionPanel.getTable().contains(vlink)) {
					vlinkUiTables.remove(vlink);
					break;
				}
			}
			// A failure here is already reported by updateVlinks.
			updateVlinks();
			/*
			 * Group and user tables may still reference the deleted vlink,
			 * so they are dropped and rebuilt on demand.
			 */
			userUiTables.clear();
			groupUiTables.clear();
			return;
		}
		if (e.getType() == TableModelEvent.INSERT) {
			/*
			 * In this case the pre-existing UITables
			 * likely contain obsolete trunk lists.
			 */
			updateVlinks();
		}
	}

	/**
	 * Listeners and user list objects are created before initGUI, which hands mUserListPM to the
	 * view and registers mSectionChangeListener on the tables.
	 */
	private void init() {
		mSectionChangeListener = new SectionChangeListener();
		tableModelListener = new TableModelListener() {
			@Override
			public void tableChanged(final TableModelEvent e) {
				handleConfChanged();
			}
		};
		margin = LookAndFeel.MARGIN;

		buttonPanel.setType(DefaultButtonPanel.Type.OK_CANCEL_APPLY);
		// Apply saves the shown table without closing the dialog.
		buttonPanel.getApplyButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) { handleApplyActionPerformed(e); }
		});
		mUserList = new UserList();
		mUserListPM = new UserListPM(mUserList);
		// User list selection goes through the same section-change path as tab switches.
		mUserListPM.getListSelectionModel().addListSelectionListener(mSectionChangeListener);
		mUserListPM.getListModel().addListDataListener(new UserListDataListener());
		mUserSection = new UserSection(mUserList, mUserListPM);
		initGUI();
	}

	private void initGUI() {
		setTitle(Messages.getString("ServerConfDialog.dialog.title"));
		setPreferredSize(new Dimension(950, 600));

		getContentPane().setLayout(new BorderLayout());

		final JSplitPane splitPane = new BorderlessDividerSplitPane();
		splitPane.setBorder(new EmptyBorder(margin, margin, 0, margin));
		// The divider starts at 290 pixels on Mac and 190 elsewhere.
		splitPane.setDividerLocation(MiscUtils.isMac() ? 290 : 190);
		splitPane.setDividerSize(margin);
		// Weight 0 gives all extra width to confPanel on the right.
		splitPane.setResizeWeight(0);
		getContentPane().add(splitPane, BorderLayout.CENTER);

		mRealmTabs = new JTabbedPane();
		mRealmTabs.setName("mRealmTabs");
		mRealmTabs.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) { handleSectionChange(); }
		});
		splitPane.setLeftComponent(mRealmTabs);

		serverSectionPanel = new ServerSectionPanel();
		mRealmTabs.addTab(serverSectionPanel.getTitle(), null, serverSectionPanel, null);
		
		groupSectionPanel = new GroupSectionPanel();
		mRealmTabs.addTab(groupSectionPanel.getTitle(), null, groupSectionPanel, null);
		groupSectionPanel.getTable().getSelectionModel().addListSelectionListener(mSectionChangeListener);
		groupSectionPanel.getTable().getModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(final TableModelEvent e) { handleGroupTableChanged(e); }
		});
		
		mUserListView = new UserListView(mUserListPM);
		// The users tab component is not a Section; handleSectionChange maps it to mUserSection.
		mRealmTabs.addTab(SectionE.USER.getPluralName(), null, mUserListView, null);
		
		vlinkSectionPanel = new VlinkSectionPanel(new VlinkSectionPanel.VlinkSectionObserver() {
			@Override
			public void vlinkSectionChanged(final boolean p_Added) {
				// Any add or remove in the vlink panel refreshes the trunk id list and the cached
				// tables.
				updateVlinks();
			}
		});
		mRealmTabs.addTab(vlinkSectionPanel.getTitle(), null, vlinkSectionPanel, null);
		vlinkSectionPanel.getTable().getSelectionModel().addListSelectionListener(mSectionChangeListener);
		vlinkSectionPanel.getTable().getModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(final TableModelEvent e) { handleVlinkTableChanged(e); }
		});
		
		if (MiscUtils.isMac()) {
			for (Component c : mRealmTabs.getComponents()) {
				((JComponent) c).setBorder(Borders.LINE_SHADOW_BORDER_NORTH);
			}
		}
		
		confPanel = new ConfPanel();
		splitPane.setRightComponent(confPanel);

		QaInstrumentation.ensureNamedFields(this, true);
	}

	/**
	 * Forgets the cached table identical to uiTable so the next selection builds a fresh one from
	 * the configurator; the server table is nulled and confAllData reloaded instead, and a table
	 * found in no cache, such as an uncached empty user table, is left alone.
	 */
	private void discardChanges(UITable uiTable) {
		if (uiTable == serverUiTable) {
			serverUiTable = null;
			// Reloaded because a new server table is built from confAllData.
			if (!configurator.get_all(confAllData, confErrorFields)) {
				Helpers.handleError(this,
						Messages.getString("ServerConfDialog.conf.loading.error.title"),
						confErrorFields);
			}
			return;
		}
		for (Map.Entry<String, UITableGroup> entry : groupUiTables.entrySet()) {
			if (entry.getValue() == uiTable) {
				groupUiTables.remove(entry.getKey());
				return;
			}
		}
		for (Map.Entry<String, UITableUser> entry : userUiTables.entrySet()) {
			if (entry.getValue() == uiTable) {
				userUiTables.remove(entry.getKey());
				return;
			}
		}
		for (Map.Entry<Integer, UITableTrunk> entry : vlinkUiTables.entrySet()) {
			if (entry.getValue() == uiTable) {
				vlinkUiTables.remove(entry.getKey());
				return;
			}
		}
	}

	/**
	 * Closes any open cell edit first so its value is saved. On failure errors are titled with
	 * mSelectedItem and Apply stays enabled; on success dependent tables refresh fallback
	 * warnings: a server save affects groups and users, a group save affects users, and a user
	 * save refreshes the user list. No table counts as success.
	 */
	private boolean saveCurrent() {
		confPanel.stopEditing();
		if (confPanel.getUiTable() != null) {
			if (!confPanel.getUiTable().save_changes(configurator.get_domain_name_mode(), confErrorFields)) {
				Helpers.handleError(this,
						Messages.getMessage("ServerConfDialog.conf.saving.error.title", mSelectedItem),
						confErrorFields);
				return false;
			}
		}
		buttonPanel.getApplyButton().setEnabled(false);
		/*
		 * Update fallback warning messages on the groups and/or the users
		 */
		if (selectedSection == serverSectionPanel) {
			for (UITableGroup t : groupUiTables.values()) {
				t.refreshFallbacks(confVlinkList, confErrorFields);
			}
		}
		if (selectedSection == serverSectionPanel || selectedSection == groupSectionPanel) {
			for (UITableUser t : userUiTables.values()) {
				t.refreshFallbacks(confVlinkList, confErrorFields);
			}
		}
		if (selectedSection == mUserSection) {
			updateUserWarningMsgs();
		}
		return true;
	}

	/**
	 * Re-adding appends the groups tab at the end, not at its original position; the loop avoids
	 * adding it twice.
	 */
	public void setGroupsVisible(boolean b) {
		if (b) {
			for (Component c : mRealmTabs.getComponents()) {
				if (c == groupSectionPanel) return;
			}
			mRealmTabs.addTab(groupSectionPanel.getTitle(), null, groupSectionPanel, null);
		} else {
			mRealmTabs.remove(groupSectionPanel);
		}
	}
	
	/**
	 * Restores the tab and row left before a cancelled or failed save; for the server only the tab
	 * is restored.
	 */
	private void showLastSelectedElement() {
		if (selectedSection == mUserSection) {
			mRealmTabs.setSelectedComponent(mUserListView);
		} else {
			mRealmTabs.setSelectedComponent((Component) selectedSection);
		}
		if (selectedSection == groupSectionPanel) {
			int index = groupSectionPanel.getTable().getIndex((String) lastSelectedElement);
			groupSectionPanel.getTable().setRowSelectionInterval(index, index);
		} else if (selectedSection == mUserSection) {
			mUserListPM.selectLastSelected();
		} else if(selectedSection == vlinkSectionPanel) {
			int index = vlinkSectionPanel.getTable().getIndex((Integer) lastSelectedElement);
			vlinkSectionPanel.getTable().setRowSelectionInterval(index, index);
		}
	}

	private void updateUserWarningMsgs() {
		for (int i = 0; i < mUserList.getSize(); i++) {
			mUserList.get(i).updateWarningMsg();
		}
	}

	/**
	 * On failure the error is shown, false returned and no table updated; trunk tables are not
	 * updated here.
	 */
	private boolean updateVlinks() {
		//Store the list of IDs of trunks that exist now in configurator.
		if (!configurator.get_trunk_list(confVlinkList, "conf", confErrorFields)) {
			Helpers.handleError(this,
					Messages.getString("ServerConfDialog.conf.vlink-loading.error.title"),
					confErrorFields);
			return false;
		} 
		//update server
		if (serverUiTable != null) {
			serverUiTable.update_trunk_lists(confVlinkList);
		}
		//update vlinks for every UITable
		for (UITable t : groupUiTables.values()) {
			t.update_trunk_lists(confVlinkList);
		}
		for (UITable t : userUiTables.values()) {
			t.update_trunk_lists(confVlinkList);
		}
		return true;
	}
	
	@Override
	protected boolean validateInput() {
		// Saves the shown table; a failed save returns false.
		return saveCurrent();
	}
}
