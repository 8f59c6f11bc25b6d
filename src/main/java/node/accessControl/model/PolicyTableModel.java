/*
 * Swing table model showing one row per PolicyFace held in a JGoodies ArrayListModel, with a
 * configurable set of PolicyColumn columns. A listener on the list turns its add, remove and
 * change events into table events, so row changes reach the table through the list or through the
 * in-place update path. Every access to the list goes through one reentrant lock, which lets the
 * bulk update call add, remove and the id lookup while already holding it. The nested search
 * filter turns each cell value into strings for matching.
 */
package node.accessControl.model;

import solrafen.frameworks.ui.table.NoDataMessageProvider;
import solrafen.frameworks.ui.table.SearchFilter;

import com.valrinex.sdk.nodecommand.services.accessControl.model.Policy;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Statement;
import com.jgoodies.binding.list.ArrayListModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class PolicyTableModel extends AbstractTableModel implements NoDataMessageProvider {

	/**
	 * Empty marker types returned as column classes, so a JTable can register a separate renderer
	 * for actions, resources and users even though three columns hold the same Policy value.
	 */
	public static final class Actions {};
	public static final class Resources {};
	public static final class Users {};

	public static class PolicySearchFilter extends SearchFilter<PolicyTableModel> {

		private final PolicyColumn[] mColumns;
		
		public PolicySearchFilter(PolicyTableModel pModel, String pRegex) {
			super(pModel, pRegex);
			mColumns = pModel.getColumns();
		}

		/**
		 * Flattens the actions of every statement into one array, skipping empty strings;
		 * statements with actions {"a", ""} and {"b"} give {"a", "b"}.
		 */
		String[] actionsOf(Policy pPolicy) {
			ArrayList<String> result = new ArrayList<>();
			for (Statement st : pPolicy.getStatements()) {
				for (String s : st.getActions()) {
					if (!s.isEmpty()) {
						result.add(s);
					}
				}
			}
			return result.toArray(new String[result.size()]);
		}

		/**
		 * Same flattening as actionsOf, applied to resources.
		 */
		String[] resourcesOf(Policy pPolicy) {
			ArrayList<String> result = new ArrayList<>();
			for (Statement st : pPolicy.getStatements()) {
				for (String s : st.getResources()) {
					if (!s.isEmpty()) {
						result.add(s);
					}
				}
			}
			return result.toArray(new String[result.size()]);
		}

		/**
		 * Gives the filter the strings to match for each column: the id, the flattened actions or
		 * resources, or the user names; a value of an unexpected type falls back to the
		 * SearchFilter default.
		 */
		@Override
		protected String[] getColumnValue(TableModel pModel, int pRow, int pColumn, Object pValue) {
			PolicyColumn column = mColumns[pColumn];
			switch (column) {
			case ID:
				if(pValue instanceof Policy) {
					return asArray(((Policy)pValue).getId());
				}
				break;
			case ACTIONS:
				if(pValue instanceof Policy) {
					return actionsOf((Policy)pValue);
				}
				break;
			case RESOURCES:
				if(pValue instanceof Policy) {
					return resourcesOf((Policy)pValue);
				}
				break;
			case USERS:
				if(pValue instanceof String[]) {
					return (String[])(String[])pValue;
				}
				break;
			default:
				break;
			}
			return super.getColumnValue(pModel, pRow, pColumn, pValue);
		}
	

	}
	
	
	/**
	 * Each constant carries the resource key of its header text and a preferred width.
	 */
	public enum PolicyColumn {
		ID("policy.colum.id", 50),
		ACTIONS("policy.column.actions", 200),
		RESOURCES("policy.column.resources", 200),
		USERS("policy.colum.users", 20),
		;
		
		private final String mResourceName;
		private final int mWidth;

		PolicyColumn(String pResourceName, int pWidth) {
			mResourceName = pResourceName;
			mWidth = pWidth;
		}

		public String getValue() {
			return Messages.getString(mResourceName);
		}
		
		public int getWidth() {
			return mWidth;
		}
	}
	
	public static final PolicyColumn[] ALL_COLUMNS = {
			PolicyColumn.ID,
			PolicyColumn.ACTIONS,
			PolicyColumn.RESOURCES,
			PolicyColumn.USERS,
	};
	
	public static final PolicyColumn[] DEFAULT_COLUMNS = ALL_COLUMNS;
	
	/**
	 * Guards mListModel; reentrant because update(PolicyFace...) and the private update call add,
	 * remove and getPolicy, which lock again.
	 */
	private final Lock mModelLock = new ReentrantLock();
	
	private final ArrayListModel<PolicyFace> mListModel = new ArrayListModel<PolicyFace>();
	{
		mListModel.addListDataListener(new ListDataListener() {
			
			// Events with a negative index carry no row range, so they produce no row event.
			boolean isOutOfRange(ListDataEvent pE) {
				if (pE.getIndex0() < 0 || pE.getIndex1() < 0) {
					return true;
				}
				return false;
			}
			
			@Override
			public void intervalRemoved(ListDataEvent pE) {
				if (isOutOfRange(pE))
					return;
				fireTableRowsDeleted(pE.getIndex0(), pE.getIndex1());
			}
			
			@Override
			public void intervalAdded(ListDataEvent pE) {
				if (isOutOfRange(pE))
					return;
				fireTableRowsInserted(pE.getIndex0(), pE.getIndex1());
			}
			
			@Override
			public void contentsChanged(ListDataEvent pE) {
				// Any content change refreshes the whole table rather than mapping the event's
				// range to rows.
				fireTableDataChanged();
			}
		});
	}

	private PolicyColumn[] mColumns;

	public PolicyTableModel() {
		this(DEFAULT_COLUMNS);
	}

	public PolicyTableModel(PolicyColumn[] pColumns) {
		super();
		mColumns = pColumns;
	}

	@Override
	public String getNoDataMessage() {
		return Messages.getString("policy.table.no-policy-found");
	}

	public PolicyColumn[] getColumns() {
		return mColumns;
	}

	@Override
	public int getRowCount() {
		mModelLock.lock();
		try {
			return mListModel.size();
		} finally {
			mModelLock.unlock();
		}
	}

	@Override
	public int getColumnCount() {
		return mColumns.length;
	}

	@Override
	public String getColumnName(int pColumn) {
		// An out-of-range column gives null instead of throwing.
		if (pColumn < 0 || pColumn >= mColumns.length) {
			return null;
		}
		PolicyColumn column = mColumns[pColumn];
		return column.getValue();
	}

    /**
     * Position of the column in this model's configured order, or -1 when the model does not show
     * it.
     */
    public int getColumnIndex(PolicyColumn pColumn) {
    	for (int i = 0; i < mColumns.length; i++) {
    		if (mColumns[i] == pColumn) {
    			return i;
    		}
    	}
		return -1;
	}

	@Override
    public Class<?> getColumnClass(int pColumnIndex) {
    	if (pColumnIndex < 0 || pColumnIndex >= mColumns.length) {
    		return null;
    	}
    	PolicyColumn column = mColumns[pColumnIndex];
		switch (column) {
		case ACTIONS:
			return Actions.class;
		case RESOURCES:
			return Resources.class;
		case ID:
			return Policy.class;
		case USERS:
			return Users.class;
		default:
			return null;
		}
    }
    
    
	public PolicyFace getPolicyAt(int pRowIndex) {
		mModelLock.lock();
		try {
			if (pRowIndex < 0 || pRowIndex >= mListModel.size()) {
				return null;
			}
			return mListModel.get(pRowIndex);
		} finally {
			mModelLock.unlock();
		}
	}
	
	public PolicyFace[] getAllPolicies() {
		mModelLock.lock();
		try {
			return mListModel.toArray(new PolicyFace[mListModel.size()]);
		} finally {
			mModelLock.unlock();
		}
	}
	
	/**
	 * The row is fetched under the lock and the lock released before the face is read; ID, ACTIONS
	 * and RESOURCES all return the whole Policy, and the column class tells a renderer which part
	 * to show.
	 */
	@Override
	public Object getValueAt(int pRowIndex, int pColumnIndex) {
		if (pColumnIndex < 0 || pColumnIndex >= mColumns.length) {
			return null;
		}
		
		PolicyFace plf = null;

		mModelLock.lock();
		try {
			if (pRowIndex < 0 || pRowIndex >= mListModel.size()) {
				return null;
			}
			plf = mListModel.get(pRowIndex);
		} finally {
			mModelLock.unlock();
		}
		
		if (plf == null) {
			return null;
		}
		
		PolicyColumn column = mColumns[pColumnIndex];
		switch (column) {
		case ID:
		case ACTIONS:
		case RESOURCES:
			return plf.getPolicy();
		case USERS:
			return plf.getUsers();
		default:
			return null;
		}
	}

	/**
	 * Makes the rows match the given faces by policy id: known ids are updated in place, new ones
	 * appended, and ids not passed are removed. For example, rows A and B with arguments B' and C
	 * leave present as {A} after the loop, so the rows end as B' then C. With no arguments every
	 * row is removed and a header-row event, which JTable treats as a structure change, is fired
	 * on the event dispatch thread.
	 */
	public void update(PolicyFace... pValdeLin) {
		Set<String> present = new HashSet<>();
		mModelLock.lock();
		try {
			for (PolicyFace d : mListModel) {
				present.add(d.getPolicy().getId());
			}
			for (PolicyFace wff : pValdeLin) {
				// An in-place update changes no list entry, so it fires its own row update. A
				// second argument with the same id updates the face added for the first.
				if (!update(wff.getPolicy().getId(), wff)) {
					add(wff);
				}
				present.remove(wff.getPolicy().getId());	
			}
			for (String id : present) {
				remove(id);
			}
			if (pValdeLin.length == 0) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						fireTableChanged(new TableModelEvent(PolicyTableModel.this, TableModelEvent.HEADER_ROW));
					}
				};
				if (SwingUtilities.isEventDispatchThread()) {
					r.run();
				} else {
					SwingUtilities.invokeLater(r);
				}
			}
		} finally {
			mModelLock.unlock();
		}
	}

	/**
	 * Null is ignored; the list listener turns the append into a rows-inserted event.
	 */
	public void add(PolicyFace pPolicy) {
		if (pPolicy == null) {
			return;
		}
		mModelLock.lock();
		try {
			mListModel.add(pPolicy);
		} finally {
			mModelLock.unlock();
		}
	}
	
	/**
	 * Removal goes by policy id, so any face in the list with the same id is targeted, not only
	 * this instance.
	 */
	public void remove(PolicyFace pPolicy) {
		if (pPolicy == null) {
			return;
		}
		remove(pPolicy.getPolicy().getId());
	}

	/**
	 * Linear search by policy id under the lock, returning the first match or null.
	 */
	PolicyFace getPolicy(String pId) {
		mModelLock.lock();
		try {
			for (int i = 0; i < mListModel.size(); i++) {
				PolicyFace policy = mListModel.get(i);
				if (policy.getPolicy().getId().equals(pId)) {
					return policy;
				}
			}
		} finally {
			mModelLock.unlock();
		}
		return null;
	}
	
	void remove(String pId) {
		if (pId == null) {
			return;
		}
		mModelLock.lock();
		try {
			for (int i = 0; i < mListModel.size(); i++) {
				PolicyFace policy = mListModel.get(i);
				if (policy.getPolicy().getId().equals(pId)) {
					mListModel.remove(i);
				}
			}
		} finally {
			mModelLock.unlock();
		}
	}
	
	/**
	 * Replaces only the Policy of the face with that id, keeping its users; no table event is
	 * fired here, and false means no row has that id.
	 */
	public boolean update(String pId, Policy pNew) {
		mModelLock.lock();
		try {
			PolicyFace face = getPolicy(pId);
			if (face == null) {
				return false;
			}
			face.setPolicy(pNew);
			return true;
		} finally {
			mModelLock.unlock();
		}
	}
	
	/**
	 * Copies policy and users into the existing face so the row object stays the same, then fires
	 * an update for its row; indexOf finds it because the face just looked up is the list element
	 * itself.
	 */
	private boolean update(String pId, PolicyFace pNew) {
		mModelLock.lock();
		try {
			PolicyFace face = getPolicy(pId);
			if (face == null) {
				return false;
			}
			face.setPolicy(pNew.getPolicy());
			face.setUsers(pNew.getUsers());
			int index = mListModel.indexOf(face);
			fireTableRowsUpdated(index, index);
			return true;
		} finally {
			mModelLock.unlock();
		}
	}

}
