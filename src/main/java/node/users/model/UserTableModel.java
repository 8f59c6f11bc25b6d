package node.users.model;

import solrafen.frameworks.ui.table.NoDataMessageProvider;

import com.jgoodies.binding.list.ArrayListModel;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Rows live in an ArrayListModel whose list events are turned into table events. The lock is
 * reentrant because locked methods call other locked methods, such as update calling getUser.
 */
public class UserTableModel extends AbstractTableModel implements NoDataMessageProvider {
    /** Available column types. */
    public enum UserColumn {
        /** User name. */
        NAME("user.colum.name", 100);

        private final String mResourceName;
        private final int mWidth;

        private UserColumn(String pResourceName, int pWidth) {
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

    /** All available columns (same order as {@link UserColumn}). */
    public static final UserColumn[] ALL_COLUMNS = new UserColumn[] { UserColumn.NAME };
    /** Default columns (all, for now). */
    public static final UserColumn[] DEFAULT_COLUMNS = UserTableModel.ALL_COLUMNS;
    /** The shared lock to enforce concurrency accesses. */
    private final Lock mModelLock = new ReentrantLock();
    /** The observable list aggregated by this table model. */
    private final ArrayListModel<UserFace> mListModel = new ArrayListModel<>();
    /** The currently enabled columns. */
    private UserColumn[] mColumns;

    /**
     * Construction with the default columns set.
     */
    public UserTableModel() {
        // The default array is shared and static, and getColumns hands it out as is.
        this(DEFAULT_COLUMNS);
    }

    /**
     * Construction with a given columns set.
     * @param pColumns the columns to enable.
     */
    public UserTableModel(UserColumn[] pColumns) {
        // register listeners
        mListModel.addListDataListener(new ListDataListener() {
            boolean isOutOfRange(ListDataEvent pE) {
                // Events with a negative index are dropped instead of being forwarded as table
                // events.
                return pE.getIndex0() < 0 || pE.getIndex1() < 0;
            }

            @Override
            public void intervalRemoved(ListDataEvent pE) {
                if (isOutOfRange(pE)) {
                    return;
                }
                // Fired on whatever thread changed the list, while the model lock is held, so
                // table listeners can run off the EDT.
                fireTableRowsDeleted(pE.getIndex0(), pE.getIndex1());
            }

            @Override
            public void intervalAdded(ListDataEvent pE) {
                if (isOutOfRange(pE)) {
                    return;
                }
                fireTableRowsInserted(pE.getIndex0(), pE.getIndex1());
            }

            @Override
            public void contentsChanged(ListDataEvent pE) {
                // too many changes to report, update all data
                fireTableDataChanged();
            }
        });
        // Stored without copying; the column count, names and classes all come from this array.
        mColumns = pColumns;
    }

    @Override
    public String getNoDataMessage() {
        return Messages.getString("user.table.no-user-found");
    }

    public UserColumn[] getColumns() {
        return mColumns;
    }

    // //////////////////// TABLE MODEL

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
        UserColumn column = mColumns[pColumn];
        return column.getValue();
    }

    public int getColumnIndex(UserColumn pColumn) {
        for (int i = 0; i < mColumns.length; i++) {
            if (mColumns[i] == pColumn) {
                return i;
            }
        }
        // -1 means the column is not enabled in this model.
        return -1;
    }

    @Override
    public Class<?> getColumnClass(int pColumnIndex) {
        if (pColumnIndex < 0 || pColumnIndex >= mColumns.length) {
            return null;
        }
        UserColumn column = mColumns[pColumnIndex];
        switch (column) {
        case NAME:
            return String.class;

        default:
            return null;
        }
    }

    @Override
    public Object getValueAt(int pRowIndex, int pColumnIndex) {
        if (pColumnIndex < 0 || pColumnIndex >= mColumns.length) {
            return null;
        }
        // Only the list access is locked; the value is read from the row after unlocking.
        UserFace uf = null;
        mModelLock.lock();
        try {
            if (pRowIndex < 0 || pRowIndex >= mListModel.size()) {
                return null;
            }
            uf = mListModel.get(pRowIndex);
        } finally {
            mModelLock.unlock();
        }
        if (uf == null) {
            return null;
        }
        UserColumn column = mColumns[pColumnIndex];
        switch (column) {
        case NAME:
            return uf.getUser();
            
        default:
            return null;
        }
    }

    // //////////////////// LIST MODEL

    public UserFace getUserAt(int pRowIndex) {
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

    public UserFace[] getAllUsers() {
        mModelLock.lock();
        try {
            // Returns a snapshot array, so later list changes do not affect it, but its UserFace
            // objects are shared with the model.
            return mListModel.toArray(new UserFace[mListModel.size()]);
        } finally {
            mModelLock.unlock();
        }
    }

    // //////////////////// LOCAL MODEL MANIPULATION METHODS

    /**
     * Update method to be called from any thread. The collection will be
     * iterated over for each user id (this list is usually very small, so no bulk update is implemented).
     * @param pUsers the users to update or add.
     */
    public void update(UserFace... pUsers) {
        mModelLock.lock();
        try {
            // Each incoming user is matched by name with a linear scan, so n users against m rows
            // cost about n·m comparisons. A null array or null element throws.
            for (UserFace uff : pUsers) {
                // For a matching name the stored row object is kept and the incoming one is
                // dropped. Changing only the name fires no table event.
                if (!update(uff.getUser(), uff)) {
                    add(uff);
                }
            }
            // An empty update keeps all rows and only fires an update event for row 0 so listeners
            // refresh.
            if (pUsers.length == 0 && mListModel.size() > 0) {
                // notify listeners when an empty update is received
                fireTableChanged(new TableModelEvent(this, 0, 0, 0));
            }
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Add a user at the end of the list.
     * @param pUser the user to add.
     */
    public void add(UserFace pUser) {
        // Null faces are ignored rather than stored.
        if (pUser == null) {
            return;
        }
        mModelLock.lock();
        try {
            mListModel.add(pUser);
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Remove the user based on user entry.
     * @param pUser the user to remove.
     */
    public void remove(UserFace pUser) {
        // A null face or a face with no name is ignored.
        if (pUser == null || pUser.getUser() == null) {
            return;
        }
        remove(pUser.getUser());
    }

    /**
     * Get the user based on user.
     * @param pUser the user to get.
     */
    UserFace getUser(String pUser) {
        mModelLock.lock();
        try {
            for (int i = 0; i < mListModel.size(); i++) {
            	UserFace user = mListModel.get(i);
                // Every row must have a non-null name; equals is called on the stored name.
                if (user.getUser().equals(pUser)) {
                    return user;
                }
            }
        } finally {
            mModelLock.unlock();
        }
        return null;
    }

    /**
     * Remove the user from the list with the given ID.
     * @param pId the ID of the user to remove.
     */
    void remove(String pId) {
        if (pId == null) {
            return;
        }
        mModelLock.lock();
        try {
            for (int i = 0; i < mListModel.size(); i++) {
            	// TODO this will only work for one user
                UserFace user = mListModel.get(i);
                if (user.getUser().equals(pId)) {
                    mListModel.remove(i);
                }
            }
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Update the given user.
     * @param pId the user to update.
     * @param pNew the new user to set.
     */
    public boolean update(String pId, String pNew) {
        // Renames in place and fires no table event. Returns false when no row has the name pId.
        mModelLock.lock();
        try {
        	UserFace face = getUser(pId);
            if (face == null) {
                return false;
            }
            face.setUser(pNew);
            return true;
        } finally {
            mModelLock.unlock();
        }
    }
    
    /**
     * Update the given user in the model.
     * 
     * TODO generalize this to several IDs.
     * @param pId the user to update.
     * @param pNew the new user to set.
     */
    private boolean update(String pId, UserFace pNew) {
        mModelLock.lock();
        try {
        	UserFace face = getUser(pId);
            if (face == null) {
                return false;
            }
            // Only the name is copied; pNew itself is never stored in the list.
            face.setUser(pNew.getUser());
            return true;
        } finally {
            mModelLock.unlock();
        }
    }
}
