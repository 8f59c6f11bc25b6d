/*
 * Presents a list of ApiKeyFace rows as a Swing table whose columns are picked from ApiColumn.
 * Rows live in a JGoodies ArrayListModel guarded by a reentrant lock. A listener registered in the
 * constructor turns each list insertion, removal or content change into the matching table event,
 * so mutators only touch the list. The varargs update makes the table match a full new set of keys
 * by id, while the single-key update and add only insert or refresh. ApiKeyFilter supplies
 * per-column text for searching and keeps secrets out of matches.
 */
package connection.ats.model;

import solrafen.frameworks.ui.table.NoDataMessageProvider;
import solrafen.frameworks.ui.table.SearchFilter;

import com.jgoodies.binding.list.ArrayListModel;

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

public class ApiKeyTableModel extends AbstractTableModel implements NoDataMessageProvider
{
    private static final String[] EMPTY = new String [0];

    /**
     * Each constant pairs a resource key for its header, a marker class returned as its column
     * class, and a width. The header text is looked up through Messages on every call.
     */
    public enum ApiColumn
    {
        ID("apk.colum.id", ApiId.class, 150),
        SECRET("apk.colum.secret", ApiSecret.class, 150);

        private final String mResourceName;
        private final int mWidth;
        private final Class<?> mClzz;

        private ApiColumn(String pResourceName, Class<?> pClzz, int pWidth)
        {
            mResourceName = pResourceName;
            mWidth = pWidth;
            mClzz = pClzz;
        }

        public String getValue()
        {
            return Messages.getString(mResourceName);
        }

        public int getWidth()
        {
            return mWidth;
        }

        public Class<?> getColumnClass()
        {
            return mClzz;
        }
    }
    /**
     * The no-argument constructor uses DEFAULT_COLUMNS, so by default only the id column is shown.
     */
    public final static ApiColumn [] ALL_COLUMNS = {ApiColumn.ID, ApiColumn.SECRET};
    public final static ApiColumn [] DEFAULT_COLUMNS = {ApiColumn.ID};

    /**
     * Empty marker types that exist only to be returned by getColumnClass, so each column reports
     * a distinct class.
     */
    public static final class ApiId
    {
    }
    public static final class ApiSecret
    {
    }

    /**
     * The lock must be reentrant because locked methods call other locked methods, such as update
     * calling getApiKeyIndex; a non-reentrant lock would deadlock there.
     */
    private final Lock mModelLock = new ReentrantLock();
    private final ArrayListModel<ApiKeyFace> mListModel = new ArrayListModel<ApiKeyFace>();

    private ApiColumn[] mColumns;
    private String mNoDataMessage;

    public ApiKeyTableModel()
    {
        this(DEFAULT_COLUMNS);
    }

    public ApiKeyTableModel(ApiColumn[] pColumns)
    {
        mListModel.addListDataListener(new ListDataListener()
        {
            // Events with a negative index are dropped instead of being forwarded as row events.
            boolean isOutOfRange(ListDataEvent pE)
            {
                if (pE.getIndex0() < 0 || pE.getIndex1() < 0)
                {
                    return true;
                }
                return false;
            }

            public void intervalRemoved(ListDataEvent pE)
            {
                if (isOutOfRange(pE))
                {
                    return;
                }
                fireTableRowsDeleted(pE.getIndex0(), pE.getIndex1());
            }

            public void intervalAdded(ListDataEvent pE)
            {
                if (isOutOfRange(pE))
                {
                    return;
                }
                fireTableRowsInserted(pE.getIndex0(), pE.getIndex1());
            }

            // Any content change is reported as a full data change rather than as a row range.
            public void contentsChanged(ListDataEvent pE)
            {
                fireTableDataChanged();
            }
        });
        // The array is kept as given, not copied; getColumns returns this same instance, which
        // ApiKeyFilter reads.
        mColumns = pColumns;
    }

    public ApiColumn[] getColumns()
    {
        return mColumns;
    }

    @Override
    public int getRowCount()
    {
        mModelLock.lock();
        try
        {
            return mListModel.size();
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    @Override
    public int getColumnCount()
    {
        return mColumns.length;
    }

    @Override
    public String getColumnName(int pColumn)
    {
        if (pColumn >= 0 && pColumn < mColumns.length)
        {
            ApiColumn column = mColumns[pColumn];
            return column.getValue();
        }
        return null;
    }

    /**
     * A message set through setNoDataMessage takes priority, and null falls back to the bundle
     * text. Both update methods set it to null when keys arrive.
     */
    @Override
    public String getNoDataMessage()
    {
        if (mNoDataMessage != null)
        {
            return mNoDataMessage;
        }
        return Messages.getString("apk.table.no-ak-found");
    }

    public void setNoDataMessage(String pMessage)
    {
        mNoDataMessage = pMessage;
    }

    /**
     * Matches by identity, which is exact for enum constants, and returns -1 when the column is
     * not among those shown.
     */
    public int getColumnIndex(ApiColumn pColumn)
    {
        for (int i = 0; i < mColumns.length; i++)
        {
            if (mColumns[i] == pColumn)
            {
                return i;
            }
        }
        return -1;
    }

    public Class<?> getColumnClass(int pColumnIndex)
    {
        if (pColumnIndex >= 0 && pColumnIndex < mColumns.length)
        {
            ApiColumn column = mColumns[pColumnIndex];
            return column.getColumnClass();
        }
        return null;
    }

    public ApiKeyFace getApiKeyAt(int pRowIndex)
    {
        mModelLock.lock();
        try
        {
            if (pRowIndex < 0 || pRowIndex >= mListModel.size())
            {
                return null;
            }
            return mListModel.get(pRowIndex);
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    /**
     * Copies the rows into a new array under the lock, so the caller gets a snapshot that later
     * list changes do not alter.
     */
    public ApiKeyFace [] getAllApiKeys()
    {
        mModelLock.lock();
        try
        {
            return mListModel.toArray(new ApiKeyFace [mListModel.size()]);
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    /**
     * Every valid cell returns the whole ApiKeyFace rather than one field of it, so consumers such
     * as ApiKeyFilter pick the field by column. An out-of-range column or row gives null, and the
     * column check needs no lock.
     */
    @Override
    public Object getValueAt(int pRowIndex, int pColumnIndex)
    {
        if (pColumnIndex < 0 || pColumnIndex >= mColumns.length)
        {
            return null;
        }

        mModelLock.lock();
        try
        {
            if (pRowIndex < 0 || pRowIndex >= mListModel.size())
            {
                return null;
            }
            return mListModel.get(pRowIndex);
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    /**
     * Clears the no-data message, then refreshes the row with the same id in place, or appends the
     * key if no row matches. Rows not named are left alone.
     */
    public void update(ApiKeyFace pApiKey)
    {
        if (pApiKey == null)
        {
            return;
        }
        setNoDataMessage(null);
        if (!update(pApiKey.getApiKey().getId(), pApiKey))
        {
            add(pApiKey);
        }
    }

    /**
     * Makes the rows match the given keys by id. For example, with rows A and B and input B and C,
     * B is refreshed in place, C is appended and A is removed. Empty input removes every row.
     */
    public void update(ApiKeyFace ... pApiKeys)
    {
        if (pApiKeys.length > 0)
        {
            setNoDataMessage(null);
        }

        Set<String> present = new HashSet<String>();
        mModelLock.lock();
        try
        {
            for (ApiKeyFace d : mListModel)
            {
                present.add(d.getApiKey().getId());
            }
            for (ApiKeyFace akf : pApiKeys)
            {
                if (!update(akf.getApiKey().getId(), akf))
                {
                    add(akf);
                }
                present.remove(akf.getApiKey().getId());
            }
            for (String id: present)
            {
                remove(id);
            }
            // With no keys given, the table gets a header-row event, run directly on the event
            // dispatch thread or queued to it otherwise. The no-data message is left as it was in
            // that case.
            if (pApiKeys.length == 0)
            {
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fireTableChanged(new TableModelEvent(ApiKeyTableModel.this, TableModelEvent.HEADER_ROW));
                    }
                };
                if (SwingUtilities.isEventDispatchThread())
                {
                    r.run();
                }
                else
                {
                    SwingUtilities.invokeLater(r);
                }
            }
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    /**
     * Appends without checking ids, so a direct call can add a second row with an existing id. The
     * list listener fires the insert event.
     */
    public void add(ApiKeyFace pApiKey)
    {
        if (pApiKey == null)
        {
            return;
        }

        mModelLock.lock();
        try
        {
            mListModel.add(pApiKey);
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    /**
     * A linear scan in which a null id never matches and gives -1.
     */
    int getApiKeyIndex(String pId)
    {
        mModelLock.lock();
        try
        {
            for (int i = 0; i < mListModel.size(); i++)
            {
                if (pId != null && pId.equals(mListModel.get(i).getApiKey().getId()))
                {
                    return i;
                }
            }
            return -1;
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    /**
     * Keeps the existing ApiKeyFace and swaps in the new key, so the row keeps its active flag. It
     * fires the row-update event itself because setApiKey does not touch the list. Returns false
     * when no row has that id.
     */
    private boolean update(String pId, ApiKeyFace pNew)
    {
        mModelLock.lock();
        try
        {
            int index = getApiKeyIndex(pId);
            if (index < 0)
            {
                return false;
            }
            ApiKeyFace face = mListModel.get(index);
            face.setApiKey(pNew.getApiKey());
            fireTableRowsUpdated(index, index);
        }
        finally
        {
            mModelLock.unlock();
        }
        return true;
    }

    /**
     * Removes the first row with the given id, and the list listener then fires the delete event.
     */
    void remove(String pId)
    {
        if (pId == null)
        {
            return;
        }

        mModelLock.lock();
        try
        {
            int index = getApiKeyIndex(pId);
            if (index >= 0)
            {
                mListModel.remove(index);
            }
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    /**
     * ApiKeyFace does not override equals, so this removes the row holding this very instance, not
     * a row with the same id.
     */
    public void remove(ApiKeyFace pApiKey)
    {
        if (pApiKey == null)
        {
            return;
        }

        mModelLock.lock();
        try
        {
            mListModel.remove(pApiKey);
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    public static class ApiKeyFilter extends SearchFilter<ApiKeyTableModel>
    {
        private final ApiColumn[] mColumns;

        public ApiKeyFilter(ApiKeyTableModel pModel, String pRegex)
        {
            super(pModel, pRegex);
            mColumns = pModel.getColumns();
        }

        /**
         * SECRET yields no strings, so secret values never match the search regex, while ID yields
         * the key's id. Columns are indexed through the array captured at construction, and values
         * that are not ApiKeyFace fall back to the default text.
         */
        @Override
        protected String[] getColumnValue(TableModel pModel, int pRow, int pColumn, Object pValue)
        {
            if (pValue instanceof ApiKeyFace)
            {
                ApiKeyFace akf = (ApiKeyFace) pValue;
                ApiColumn column = mColumns[pColumn];
                switch (column)
                {
                case SECRET:
                    return EMPTY;
                case ID:
                    return asArray(akf.getApiKey().getId());
                }
            }
            return super.getColumnValue(pModel, pRow, pColumn, pValue);
        }
    }
}
