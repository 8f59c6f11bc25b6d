/*
 * Swing table model listing Service objects, each wrapped in a ServiceFace and kept in an
 * ArrayListModel guarded by a reentrant lock. A listener on that list turns list inserts, removals
 * and changes into table events, so callers change data through add, remove and update. Every cell
 * holds the whole Service. The per-column marker class and its static render method turn that
 * Service into text, and the search filter calls the same render methods. Column headers, labels
 * and the date pattern come from the resource bundle through Messages.
 */
package node.rund.model;

import solrafen.frameworks.ui.table.NoDataMessageProvider;
import solrafen.frameworks.ui.table.SearchFilter;

import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.valrinex.sdk.nodecommand.services.rund.model.ServiceState;
import com.jgoodies.binding.list.ArrayListModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class ServiceTableModel extends AbstractTableModel implements NoDataMessageProvider {
    /**
     * Fallback pattern, used when the bundle has no pattern or an invalid one.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * A single shared instance built in the static block. SimpleDateFormat is not thread-safe,
     * which is why formatDate is synchronized.
     */
    private static final SimpleDateFormat STATE_FORMAT;
    /**
     * Guards every access to mListModel. It must be reentrant because update holds it while
     * calling add, remove and getService, which each lock again.
     */
    private final Lock mModelLock = new ReentrantLock();
    private final ArrayListModel<ServiceFace> mListModel = new ArrayListModel<ServiceFace>();
    /**
     * Visible columns in display order; a table column index is a position in this array.
     */
    private ServiceColumn[] mColumns;

    /**
     * A null date renders as an empty string rather than throwing.
     */
    private static synchronized String formatDate(Date pDate) {
        if (pDate == null)
            return "";
        return STATE_FORMAT.format(pDate);
    }

    /**
     * Search filter that gives, for each cell, the text to search, derived from the row's Service
     * by the cell's column kind.
     */
    public static class ServiceSearchFilter extends SearchFilter<ServiceTableModel> {


        private final ServiceColumn[] mColumns;

        public ServiceSearchFilter(ServiceTableModel pModel, String pRegex) {
            super(pModel, pRegex);
            // Keeps the model's column array so that a column index resolves to its ServiceColumn.
            this.mColumns = pModel.getColumns();
        }

        @Override
        protected String[] getColumnValue(TableModel pModel, int pRow, int pColumn, Object pValue) {
            // getValueAt returns the Service for every column, so the switch chooses which
            // rendered text stands for this column.
            ServiceColumn column = mColumns[pColumn];
            // Any other value, such as the null returned for an out-of-range row, is handled by
            // the base class.
            if(pValue instanceof Service) {
                Service svc = (Service)pValue;
                switch (column) {
                    case TYPE:
                        return asArray(Type.render(svc.getConfiguration().getType()));
                    case ID:
                        return asArray(svc.getId());
                    case USER:
                        // The user is blank when there is no RunAs, so the USER cell still yields
                        // one string.
                        String user = "";
                        if(svc.getConfiguration().getRunAs() != null)
                            user = svc.getConfiguration().getRunAs().getUser();
                        return asArray(user);
                    case STATE:
                        return asArray(State.render(svc.getState()));
                    case ENABLED:
                        return asArray(Enabled.render(svc.getConfiguration().isEnabled()));
                    case LAST_CHANGED:
                        return asArray(LastChanged.render(svc.getStateChangedAt()));
                }
            }
            return super.getColumnValue(pModel, pRow, pColumn, pValue);
        }
    }

    /**
     * Row filter that keeps a row when the pattern is found in the service id or the run-as user.
     * A row whose first value is not a Service is always kept.
     */
    public static class ServiceFilter extends RowFilter<ServiceTableModel, Integer> {
        /**
         * A single matcher is reset for each value, so one filter must not be used from several
         * threads at once.
         */
        private Matcher mMatcher;

        public ServiceFilter(String pRegex) {
            // An invalid regex throws PatternSyntaxException here, at construction.
            Pattern regex = Pattern.compile(pRegex);
            this.mMatcher = regex.matcher("");
        }

        boolean match(String pValue) {
            this.mMatcher.reset(pValue);
            // Uses find rather than matches, so the pattern may occur anywhere: "web" matches the
            // id "my-web-1".
            return this.mMatcher.find();
        }

        /**
         * True if any element matches. A null or empty array matches nothing.
         */
        boolean match(String[] pValues) {
            if (pValues == null || pValues.length == 0)
                return false;
            for (String s : pValues) {
                if (match(s))
                    return true;
            }
            return false;
        }

        boolean matchId(Service pService) {
            return match(pService.getId());
        }

        boolean matchType(Service pService) {
            ServiceType type = pService.getConfiguration().getType();
            return false;
        }

        boolean matchState(Service pService) {
            ServiceState state = pService.getState();
            return false;
        }

        boolean matchUser(Service pService) {
            // Without a RunAs there is no user to match.
            if( pService.getConfiguration().getRunAs() == null )
                return false;
            return match(pService.getConfiguration().getRunAs().getUser());
        }


        @Override
        public boolean include(Entry<? extends ServiceTableModel, ? extends Integer> pEntry) {
            // Only the first value is inspected; that is enough because every column holds the
            // same Service.
            if (pEntry.getValueCount() >= 1 && pEntry.getValue(0) instanceof Service) {
                Service svc = (Service) pEntry.getValue(0);
                return matchId(svc) || matchType(svc) || matchState(svc) || matchUser(svc);
            }
            return true;
        }
    }

    /**
     * Empty marker base for the per-column classes that getColumnClass returns.
     */
    public static class ColumnClass {
    };

    public final static class Type extends ColumnClass{
        public static String render(ServiceType pType) {
            // Looks up the key service.type.<NAME>, for example service.type.WATCHFOLDERD. pType
            // must be non-null.
            return Messages.getString("service.type." + pType.name());
        }

    }
    public final static class Id extends ColumnClass {

    }
    public final static class User extends ColumnClass {

    }
    public final static class State extends ColumnClass {
        public static String render(ServiceState pState) {
            // A null state renders as an empty string; otherwise the key is service.state.<NAME>.
            if(pState == null)
                return "";
            return Messages.getString("service.state." + pState.name());
        }
    }
    public final static class LastChanged extends ColumnClass {
        public static String render(Date pDate) {
            return ServiceTableModel.formatDate(pDate);
        }
    }
    public final static class Enabled extends ColumnClass {
        public static String render(boolean pValue) {
            // The key is either service.enabled.true or service.enabled.false.
            return Messages.getString("service.enabled." + String.valueOf(pValue));
        }

    }

    /**
     * Each column pairs a bundle key for its header text with a width that getWidth returns.
     */
    public enum ServiceColumn {
        TYPE("service.colum.type", 100),
        ID("service.colum.id", 200),
        USER("service.colum.user", 50),
        STATE("service.column.state", 20),
        LAST_CHANGED("service.column.last-changed", 80),
        ENABLED("service.column.enabled", 20);

        private final String mResourceName;
        private final int mWidth;
        ServiceColumn(String pResourceName, int pWidth) {
            this.mResourceName = pResourceName;
            this.mWidth = pWidth;
        }
        public String getValue() {
            return Messages.getString(mResourceName);
        }
        public int getWidth() {
            return this.mWidth;
        }
    }
    static {
    	// A pattern from the bundle overrides the default, and a null result falls back to it.
    	String pattern = Messages.getString("service.date-time.format");
    	if(pattern == null)
    		pattern = DEFAULT_DATE_FORMAT;
    	SimpleDateFormat sdf = null;
    	// An invalid pattern makes SimpleDateFormat throw IllegalArgumentException. Catching it
    	// and using the default keeps class initialization from failing.
    	try {
    		sdf = new SimpleDateFormat(pattern);
    	} catch(Exception e) {
    		sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
    	}
    	STATE_FORMAT = sdf;
    }

    public static final ServiceColumn[] ALL_COLUMNS = {
            ServiceColumn.TYPE,
            ServiceColumn.ID,
            ServiceColumn.USER,
            ServiceColumn.STATE,
            ServiceColumn.LAST_CHANGED,
            ServiceColumn.ENABLED
    };

    /**
     * This is the same array object as ALL_COLUMNS, and every model built with the no-argument
     * constructor shares it.
     */
    public static final ServiceColumn DEFAULT_COLUMNS[] = ALL_COLUMNS;

    public ServiceTableModel() {
        this(DEFAULT_COLUMNS);
    }

    public ServiceTableModel(ServiceColumn[] pColumns) {
        // Registered in the constructor, so every list change made through add, remove and update
        // reaches table listeners.
        mListModel.addListDataListener(new ListDataListener() {
            boolean isOutOfRange(ListDataEvent pE) {
                // An event with a negative index carries no concrete row range, so inserts and
                // removals with one fire nothing.
                return !(pE.getIndex0() >= 0 && pE.getIndex1() >= 0);
            }

            @Override
            public void intervalRemoved(ListDataEvent pE) {
                if (isOutOfRange(pE))
                    return;
                ServiceTableModel.this.fireTableRowsDeleted(pE.getIndex0(), pE.getIndex1());
            }

            @Override
            public void intervalAdded(ListDataEvent pE) {
                if (isOutOfRange(pE))
                    return;
                ServiceTableModel.this.fireTableRowsInserted(pE.getIndex0(), pE.getIndex1());
            }

            @Override
            public void contentsChanged(ListDataEvent pE) {
                // Any contents change refreshes the whole table rather than a row range.
                ServiceTableModel.this.fireTableDataChanged();
            }
        });
        // The array is kept as given, not copied.
        mColumns = pColumns;
    }

    @Override
    public String getNoDataMessage() {
        return Messages.getString("service.table.no-service-found");
    }

    public ServiceColumn[] getColumns() {
        return mColumns;
    }

    @Override
    public int getRowCount() {
        // Size is read under the lock so it agrees with concurrent updates.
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
        // An out-of-range index yields null instead of throwing.
        if (pColumn >= 0 && pColumn < mColumns.length) {
            ServiceColumn column = mColumns[pColumn];
            return column.getValue();
        }
        return null;
    }

    /**
     * Searches by identity and returns -1 when the column is not shown.
     */
    public int getColumnIndex(ServiceColumn pColumn) {
        for (int i = 0; i < mColumns.length; i++)
            if (mColumns[i] == pColumn)
                return i;
        return -1;
    }


    @Override
    public Class<?> getColumnClass(int pColumnIndex) {
        // Returning a distinct class per column lets a JTable pick the renderer registered for
        // that class.
        if (pColumnIndex >= 0 && pColumnIndex < mColumns.length) {
            ServiceColumn column = mColumns[pColumnIndex];
            switch (column) {
                case TYPE:
                    return Type.class;
                case ID:
                    return Id.class;
                case USER:
                    return User.class;
                case STATE:
                    return State.class;
                case ENABLED:
                    return Enabled.class;
                case LAST_CHANGED:
                    return LastChanged.class;
                default:
                    return null;
            }
        }
        return null;
    }

    public ServiceFace getServiceAt(int pRowIndex) {
        mModelLock.lock();
        try {
            if (pRowIndex < 0 || pRowIndex >= mListModel.size())
                return null;
            return mListModel.get(pRowIndex);
        } finally {
            mModelLock.unlock();
        }
    }

    public ServiceFace[] getAllServices() {
        mModelLock.lock();
        try {
            // Takes a snapshot copy under the lock, so later list changes do not affect the
            // returned array.
            return mListModel.toArray(new ServiceFace[mListModel.size()]);
        } finally {
            mModelLock.unlock();
        }
    }

    @Override
    public Object getValueAt(int pRowIndex, int pColumnIndex) {
        // The row's face is fetched under the lock, and the lock is released before the switch, so
        // it is held only while reading the list.
        if (pColumnIndex >= 0 && pColumnIndex < mColumns.length) {
            ServiceFace wff = null;
            mModelLock.lock();
            try {
                if (pRowIndex < 0 || pRowIndex >= mListModel.size())
                    return null;
                wff = mListModel.get(pRowIndex);
            } finally {
                mModelLock.unlock();
            }
            if (wff == null)
                return null;
            ServiceColumn column = mColumns[pColumnIndex];
            switch (column) {
                case TYPE:
                case ID:
                case USER:
                case STATE:
                case ENABLED:
                case LAST_CHANGED:
                    // Every column yields the whole Service; rendering and filtering derive the
                    // column text from it.
                    return wff.getService();
                default: {
                    return null;
                }
            }
        }
        return null;
    }


    /**
     * Reconciles the table with a complete list: known ids are updated in place with a row-updated
     * event, new ids are appended, and ids missing from pServices are removed. For example, with a
     * table holding a and b, update(b', c) updates b, adds c and removes a.
     */
    public void update(final ServiceFace... pServices) {
        // Starts with every listed id; each incoming id is struck off, and the ids left over are
        // the rows to remove.
        Set<String> present = new HashSet<String>();
        mModelLock.lock();
        try {
            for (ServiceFace d : mListModel) {
                // Every listed face must hold a Service with an id, and so must every face in
                // pServices.
                present.add(d.getService().getId());
            }
            for (ServiceFace wff : pServices) {
                if (!update(wff.getService().getId(), wff))
                    add(wff);
                present.remove(wff.getService().getId());
            }
            for (String id : present) {
                remove(id);
            }
            // An empty update fires a row -1 event, which is TableModelEvent.HEADER_ROW and tells
            // listeners the structure changed. It runs on the event dispatch thread, directly when
            // already there.
            if (pServices.length == 0) {
                Runnable r = new Runnable() {
                    public void run() {
                        fireTableChanged(new TableModelEvent(ServiceTableModel.this, -1));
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
     * Null is ignored, and ids are not checked for duplicates; update is the path that keeps one
     * entry per id.
     */
    public void add(ServiceFace pService) {
        if (pService == null)
            return;
        mModelLock.lock();
        try {
            mListModel.add(pService);
        } finally {
            mModelLock.unlock();
        }

    }

    public void remove(ServiceFace pService) {
        // Ignored when the face or its Service is null; otherwise removes the row by service id.
        if (pService == null || pService.getService() == null)
            return;
        remove(pService.getService().getId());

    }
    /**
     * Linear search by id that returns null when absent. Every listed face must hold a Service, or
     * the id lookup throws.
     */
    ServiceFace getService(String pId) {
        mModelLock.lock();
        try {
            for (int i = 0; i < mListModel.size(); i++) {
                ServiceFace service = mListModel.get(i);
                if (service.getService().getId().equals(pId))
                    return service;
            }
            return null;
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Matches by service id, not by identity, so a new face for the same service finds the
     * existing row; null gives -1.
     */
    public int getModelIndex(ServiceFace pService) {
        if (pService == null)
            return -1;
        mModelLock.lock();
        try {
            for (int i = 0; i < mListModel.size(); i++) {
                ServiceFace service = mListModel.get(i);
                if (service.getService().getId().equals(pService.getService().getId()))
                    return i;
            }
            return -1;
        } finally {
            mModelLock.unlock();
        }
    }
    /**
     * Removes entries whose service id equals pId; a null id is ignored.
     */
    void remove(String pId) {
        if (pId == null)
            return;
        mModelLock.lock();
        try {
            for (int i = 0; i < mListModel.size(); i++) {
                ServiceFace service = mListModel.get(i);
                if (service.getService().getId().equals(pId))
                    mListModel.remove(i);
            }
        } finally {
            mModelLock.unlock();
        }
    }



    /**
     * Swaps the Service inside the existing face with that id and returns whether one was found.
     * It fires no table event.
     */
    public boolean update(String pId, Service pNew) {
        mModelLock.lock();
        try {
            ServiceFace face = getService(pId);
            if (face == null)
                return false;
            face.setService(pNew);
            return true;
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Keeps the existing face object in the list and only swaps its Service. It then fires a
     * row-updated event for that row and returns false when the id is not listed.
     */
    private boolean update(String pId, ServiceFace pNew) {


        mModelLock.lock();
        try {
            ServiceFace face = getService(pId);
            if (face == null)
                return false;
            face.setService(pNew.getService());
            int index = mListModel.indexOf(face);
            fireTableRowsUpdated(index, index);
            return true;
        } finally {
            mModelLock.unlock();
        }
    }
}
