package connection.ats.model;

import solrafen.frameworks.ui.table.NoDataMessageProvider;
import solrafen.frameworks.ui.table.SearchFilter;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.castify.common.datatype.DateTimeSpec;
import com.jgoodies.binding.list.ArrayListModel;

import java.text.DateFormat;
import java.util.Date;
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

/**
 * Access key table model.
 *
 */
public class AccessKeyTableModel extends AbstractTableModel implements NoDataMessageProvider {
    /**
     * This maps each column of an AccessKeyFace row to the strings the search filter matches
     * against.
     */
    public static class AccessKeyFilter extends SearchFilter<AccessKeyTableModel> {
        private final AkColumn[] mColumns;

        public AccessKeyFilter(final AccessKeyTableModel pModel, final String pRegex) {
            super(pModel, pRegex);
            mColumns = pModel.getColumns();
        }

        @Override
        protected String[] getColumnValue(final TableModel pModel, final int pRow, final int pColumn, final Object pValue) {
            if (pValue instanceof AccessKeyFace) {
                final AccessKeyFace akf = (AccessKeyFace) pValue;
                final TransferServerInfo tsi = akf.getTransferServerInfo();
                final AkColumn column = mColumns[pColumn];
                switch (column) {
                case NAME:
                    return asArray(akf.getAccessKey().getName());
                case SECRET:
                    // The secret is never searchable.
                    return EMPTY_STRINGS;
                case ID:
                    return asArray(akf.getAccessKey().getId());
                case FULL_PATH:
                    return asArray(akf.getAccessKey().getStorage().getFullPath());
                case CLOUD:
                    // Without transfer server info, these columns offer only an empty string.
                    return asArray(tsi == null ? EMPTY : tsi.getCloud());
                case REGION:
                    return asArray(tsi == null ? EMPTY : tsi.getRegion());
                case HOST:
                    return asArray(tsi == null ? EMPTY : tsi.getTransferSetupUrl());
                case LAST_MODIFIED:
                    return asArray(renderDateTime(akf.getAccessKey().getModified().getAt()));
                case IN_USE:
                    // This gives one string per using connection, and an empty array when the key
                    // is unused.
                    return akf.getUsedByConnection();
                default:
                    break;
                }
            }

            // Values that are not an AccessKeyFace fall back to the default handling.
            return super.getColumnValue(pModel, pRow, pColumn, pValue);
        }
    }

    /** Access key column. */
    public static enum AkColumn {
        /**
         * Each column carries a resource key, a marker class that getColumnClass returns so every
         * column has its own class, and a preferred width.
         */
        IN_USE("ak.colum.in-use", AkInUse.class, 60), NAME("ak.colum.name", AkName.class, 60), SECRET("ak.colum.secret", AkSecret.class, 70), ID("ak.colum.id", AkId.class,
                150), CLOUD("ak.colum.cloud", AkCloud.class, 40), REGION("ak.colum.region", AkRegion.class, 50), FULL_PATH("ak.colum.full-path", AkFullPath.class,
                150), LAST_MODIFIED("ak.colum.last-modified", AkLastModified.class, 80), HOST("ak.colum.host", AkHost.class, 150);

        private final String mResourceName;
        private final int mWidth;
        private final Class<?> mClzz;

        AkColumn(final String pResourceName, final Class<?> pClzz, final int pWidth) {
            mResourceName = pResourceName;
            mWidth = pWidth;
            mClzz = pClzz;
        }

        public String getValue() {
            return Messages.getString(mResourceName);
        }

        public int getWidth() {
            return mWidth;
        }

        public Class<?> getColumnClass() {
            return mClzz;
        }
    }


    /** All available access key columns. */
    public static final AkColumn[] ALL_COLUMNS = {
        AkColumn.IN_USE, AkColumn.NAME, AkColumn.SECRET, AkColumn.ID, AkColumn.CLOUD, AkColumn.REGION, AkColumn.FULL_PATH, AkColumn.HOST, AkColumn.LAST_MODIFIED
    };
    /** All available edit access key columns. */
    public static final AkColumn[] EDIT_COLUMNS =
            {
                    AkColumn.ID, AkColumn.CLOUD, AkColumn.REGION, AkColumn.LAST_MODIFIED, AkColumn.IN_USE
            };
    /** An available default access key columns set. */
    public static final AkColumn[] DEFAULT_COLUMNS =
            {
                    AkColumn.ID, AkColumn.NAME, AkColumn.CLOUD, AkColumn.REGION, AkColumn.FULL_PATH, AkColumn.LAST_MODIFIED, AkColumn.IN_USE
            };

    private static final String[] EMPTY_STRINGS = new String[0];
    private static final String EMPTY = new String();
    private static DateFormat LAST_MOD_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Render a "project-specific" formatted date time from milliseconds.
     *
     * @param pMillis Milliseconds since January 1, 1970, 00:00:00 GMT
     * @return the formatted date / time of the provided milli seconds (<b>lost time zone information</b>)
     */
    public static String renderDateTime(final long pMillis) {
        // The date is formatted with the default time zone, and the output carries no zone.
        final Date d = new Date(pMillis);
        // The shared formatter is not thread-safe, so every format call holds its monitor.
        synchronized (LAST_MOD_FORMAT) {
            return LAST_MOD_FORMAT.format(d);
        }
    }

    /**
     * Render a "project-specific" formatted date time from a "core" date time specification (in milliseconds).
     *
     * @param pDateTime Date time specification to be rendered
     * @return the formatted date / time of the provided milli seconds (<b>lost time zone information</b>)
     */
    public static String renderDateTime(final DateTimeSpec pDateTime) {
        return renderDateTime(pDateTime.getMillis());
    }


    /** Column "name". */
    public static final class AkName {
    }

    /** Column "secret". */
    public static final class AkSecret {
    }

    /** Column "id". */
    public static final class AkId {
    }

    /** Column "cloud". */
    public static final class AkCloud {
    }

    /** Column "region". */
    public static final class AkRegion {
    }

    /** Column "full-path". */
    public static final class AkFullPath {
    }

    /** Column "last-modified". */
    public static final class AkLastModified {
    }

    /** Column "host". */
    public static final class AkHost {
    }

    /** Column "in use". */
    public static final class AkInUse {
    }

    /**
     * This guards mListModel. It is reentrant because bulk update calls add, update, remove and
     * getAccessKeyIndex while already holding it.
     */
    private final Lock mModelLock = new ReentrantLock();
    private final ArrayListModel<AccessKeyFace> mListModel = new ArrayListModel<AccessKeyFace>();
    private AkColumn[] mColumns;

    /** Custom message shown when the table contains no data. */
    private String mNoDataMessage;

    /**
     * Create an {@link AccessKeyTableModel} using the {@link #DEFAULT_COLUMNS} column set.
     *
     */
    public AccessKeyTableModel() {
        this(DEFAULT_COLUMNS);
    }

    /**
     * Create an {@link AccessKeyTableModel} using the provided column set.
     */
    public AccessKeyTableModel(final AkColumn[] pColumns) {
        // List events are forwarded as table events on whichever thread changed the list, while
        // the model lock is held.
        mListModel.addListDataListener(new ListDataListener() {
            boolean isOutOfRange(final ListDataEvent pE) {
                // Events with a negative index bound are dropped instead of forwarded.
                if (pE.getIndex0() < 0 || pE.getIndex1() < 0) {
                    return true;
                }
                return false;
            }

            @Override
            public void intervalRemoved(final ListDataEvent pE) {
                if (isOutOfRange(pE)) {
                    return;
                }
                fireTableRowsDeleted(pE.getIndex0(), pE.getIndex1());
            }

            @Override
            public void intervalAdded(final ListDataEvent pE) {
                if (isOutOfRange(pE)) {
                    return;
                }
                fireTableRowsInserted(pE.getIndex0(), pE.getIndex1());
            }

            @Override
            public void contentsChanged(final ListDataEvent pE) {
                // Any content change refreshes the whole table.
                fireTableDataChanged();
            }
        });

        // The array is kept as given, and getColumns returns that same array.
        mColumns = pColumns;
    }

    /**
     * Which column(s) does this {@link AccessKeyTableModel} currently have ?
     * @return Currently active {@link AkColumn}
     */
    public AkColumn[] getColumns() {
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
        // This is read without the lock, since the column set only changes in the constructor.
        return mColumns.length;
    }

    @Override
    public String getColumnName(final int pColumn) {
        // An out-of-range column gives null instead of throwing.
        if (pColumn < 0 || pColumn >= mColumns.length) {
            return null;
        }
        final AkColumn column = mColumns[pColumn];
        return column.getValue();
    }

    @Override
    public String getNoDataMessage() {
        if (mNoDataMessage != null) {
            return mNoDataMessage;
        }

        return Messages.getString("ak.table.no-ak-found");
    }

    /**
     * Customize the message text which shall be used when there is no data (anymore) within the access key table.
     *
     * @param pMessage No data message
     */
    public void setNoDataMessage(final String pMessage) {
        mNoDataMessage = pMessage;
    }

    /**
     * The index of the provided column.
     * @param pColumn Column descriptor used.
     * @return the column location in the table.<br>
     * <br>
     *         or {@code -1} if the provided column is not visible in the table.
     */
    public int getColumnIndex(final AkColumn pColumn) {
        // Enum constants are compared by identity. A column not in the set gives -1.
        for (int i = 0; i < mColumns.length; i++) {
            if (mColumns[i] == pColumn) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Class<?> getColumnClass(final int pColumnIndex) {
        if (pColumnIndex < 0 || pColumnIndex >= mColumns.length) {
            return null;
        }
        final AkColumn column = mColumns[pColumnIndex];
        return column.getColumnClass();
    }

    /**
     * Get an access key at the location of a table.
     *
     * @param pRowIndex Target table location
     * @return The {@link AccessKeyFace} at the selected row, or {@code null} if no access key resides at this model location.
     */
    public AccessKeyFace getAccessKeyAt(final int pRowIndex) {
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

    /**
     * All displayed access keys.
     *
     * @return All access keys currently contained by this table model.
     */
    public AccessKeyFace[] getAllAccessKeys() {
        mModelLock.lock();
        try {
            return mListModel.toArray(new AccessKeyFace[mListModel.size()]);
        } finally {
            mModelLock.unlock();
        }
    }

    @Override
    public Object getValueAt(final int pRowIndex, final int pColumnIndex) {
        // Every column returns the whole AccessKeyFace. Renderers and the filter pick the field by
        // column.
        if (pColumnIndex < 0 || pColumnIndex >= mColumns.length) {
            return null;
        }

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

    /**
     * Update an internal access key, or add it if it is not yet present.
     *
     * @param pAccessKey Update access key information
     */
    public void update(final AccessKeyFace pAccessKey) {
        if (pAccessKey == null) {
            return;
        }
        // Any single update clears a custom no-data message, so the default text applies again.
        setNoDataMessage(null);
        if (!update(pAccessKey.getAccessKey().getId(), pAccessKey)) {
            add(pAccessKey);
        }
    }

    /**
     * Synchronize the model with the provided access keys; keys which are not provided are removed.
     * @param pAccessKeys updated {@link AccessKeyFace}(s)
     */
    public void update(final AccessKeyFace... pAccessKeys) {
        if (pAccessKeys.length > 0) {
            setNoDataMessage(null);
        }
        // This collects the ids present before the update, and ids left after the loop are
        // removed. For example, with A, B and C shown, update(B, D) updates B in place, appends D,
        // and removes A and C.
        final Set<String> present = new HashSet<String>();
        mModelLock.lock();
        try {
            for (final AccessKeyFace d : mListModel) {
                present.add(d.getAccessKey().getId());
            }

            for (final AccessKeyFace akf : pAccessKeys) {
                // An update in place keeps the existing face and its in-use list. The incoming
                // face's connection names are not taken over.
                if (!update(akf.getAccessKey().getId(), akf)) {
                    add(akf);
                }

                present.remove(akf.getAccessKey().getId());
            }
            for (final String id : present) {
                remove(id);
            }

            // Inform table on empty content about change(s).
            if (pAccessKeys.length == 0) {
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        fireTableChanged(new TableModelEvent(AccessKeyTableModel.this, TableModelEvent.HEADER_ROW));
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
     * Add a new access key to the table.
     * @param pAccessKey {@link AccessKeyFace} which should be added within the model.
     */
    public void add(final AccessKeyFace pAccessKey) {
        // No id check happens here. Adding a key whose id is already present gives a second row.
        if (pAccessKey == null) {
            return;
        }

        mModelLock.lock();
        try {
            mListModel.add(pAccessKey);
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Find the location of an access key within the model.
     *
     * @param pId Access key identifier
     * @return The position within an table model, or {@code -1} if no corresponding access key could be found within the model.
     */
    int getAccessKeyIndex(final String pId) {
        mModelLock.lock();
        try {
            for (int i = 0; i < mListModel.size(); i++) {
                // A null id never matches, so it gives -1.
                if (pId != null && pId.equals(mListModel.get(i).getAccessKey().getId())) {
                    return i;
                }
            }

            return -1;
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * This copies key and transfer info into the existing face. setAccessKey rejects a key whose
     * id differs.
     */
    private boolean update(final String pId, final AccessKeyFace pNew) {
        mModelLock.lock();
        try {
            final int index = getAccessKeyIndex(pId);
            if (index < 0) {
                return false;
            }
            final AccessKeyFace face = mListModel.get(index);
            face.setAccessKey(pNew.getAccessKey());
            face.setTransferServerInfo(pNew.getTransferServerInfo());
            fireTableRowsUpdated(index, index);
            return true;
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Remove the access key with the provided identifier from the current table model.
     *
     * @param pId Access key identifier which shall be removed
     */
    void remove(final String pId) {
        // A null id is ignored.
        if (pId == null) {
            return;
        }

        mModelLock.lock();
        try {
            final int index = getAccessKeyIndex(pId);
            if (index >= 0) {
                mListModel.remove(index);
            }
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Remove the provided access key from the current table model.
     *
     * @param pAccessKey {@link AccessKeyFace} which shall now be removed from the current model
     */
    public void remove(final AccessKeyFace pAccessKey) {
        if (pAccessKey == null) {
            return;
        }

        mModelLock.lock();
        try {
            // Removal matches by equals, which AccessKeyFace leaves at identity. Only this exact
            // instance goes, and a different face with the same id stays.
            mListModel.remove(pAccessKey);
        } finally {
            mModelLock.unlock();
        }
    }
}
