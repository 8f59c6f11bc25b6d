/*
 * Swing table model that shows one WatchFolderFace per row, with the columns picked from WfColumn
 * when the model is built. Rows live in an observable list model guarded by a reentrant lock. A
 * listener turns the list's add, remove and change events into table events, while in-place
 * updates of an existing face fire row-updated events directly. getValueAt returns raw objects
 * (the WatchFolder, the face or its state), and getColumnClass names the nested render holders for
 * those columns. Those holders turn health states into localized text or a component's last error.
 * The search filter calls the same holders, so matching works on the text the cells show.
 */
package valdelin.model;

import solrafen.frameworks.ui.table.NoDataMessageProvider;
import solrafen.frameworks.ui.table.SearchFilter;

import com.valrinex.sdk.nodecommand.services.valdelin.model.state.HealthState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.WatchFolderState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;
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

public class WfTableModel extends AbstractTableModel implements NoDataMessageProvider
{
    /**
     * A null state gives null text. Any other state is looked up as "HealthState.<name>.text", so
     * HEALTHY reads the key HealthState.HEALTHY.text.
     */
    private static String renderState(HealthState pState)
    {
        if (pState == null) return null;
        return Messages.getString("HealthState." + pState.name() + ".text");
    }

    public static final class WatchFolderStatus
    {
        public static String render(WatchFolderState wfs)
        {
            // A missing overall state is shown as UNKNOWN rather than as null text.
            HealthState state = wfs.getState() == null ? HealthState.UNKNOWN : wfs.getState();
            if (state == HealthState.IMPAIRED)
            {
                // if wd is also impaired, show its error instead
                if (wfs.getComponents().getWatchfolderd() != null && wfs.getComponents().getWatchfolderd().getState() == HealthState.IMPAIRED && wfs.getComponents().getWatchfolderd().getLastError() != null)
                {
                    return wfs.getComponents().getWatchfolderd().getLastError();
                }
            }
            return renderState(state);
        }
    }

    public static final class WatchFolderdState
    {
        public static String render(WatchFolderState wfs)
        {
            // A missing watchfolderd component counts as UNKNOWN. So the IMPAIRED branch below is
            // only reached when the component exists, and it can dereference the component without
            // a check.
            HealthState state = wfs.getComponents().getWatchfolderd() == null ? HealthState.UNKNOWN : wfs.getComponents().getWatchfolderd().getState();
            if (state == HealthState.IMPAIRED)
            {
                // An impaired watchfolderd with no recorded error falls through to the localized
                // state name.
                if (wfs.getComponents().getWatchfolderd().getLastError() != null ) return wfs.getComponents().getWatchfolderd().getLastError();
            }
            return renderState(state);
        }
    }

    public static final class TransportState
    {
        public static String render(WatchFolderState wfs)
        {
            // When impaired, this returns the transport's last error as it is, without the null
            // fallback that WatchFolderdState applies.
            HealthState state = wfs.getComponents().getTransport().getState();
            if (state == HealthState.IMPAIRED)
            {
                return wfs.getComponents().getTransport().getLastError();
            }
            else
            {
                return renderState(state);
            }
        }
    }

    public static final class WatchState
    {
        public static String render(WatchFolderState wfs)
        {
            // Same shape as TransportState, applied to the watch component.
            HealthState state = wfs.getComponents().getWatch().getState();
            if (state == HealthState.IMPAIRED)
            {
                return wfs.getComponents().getWatch().getLastError();
            }
            else
            {
                return renderState(state);
            }
        }
    }

    /**
     * Each column ties a message key for its header to a width value exposed through getWidth.
     */
    public enum WfColumn
    {
        NAME("wf.colum.name", 70),
        ID("wf.colum.id", 150),
        LOCAL_PATH("wf.colum.local-path", 120),
        REMOTE_NODE("wf.colum.remote-node", 70),
        REMOTE_PATH("wf.colum.remote-path", 120),
        STATUS("wf.colum.status", 20),
        TRANSFERRED("wf.colum.transferred", 30),
        SKIPPED("wf.colum.skipped", 30),
        FAILED("wf.colum.failed", 30),
        ACTIVITY_BYTES("wf.colum.activity-bytes", 100),
        ACTIVITY_FILES("wf.colum.activity-files", 50),
        WATCH_FOLDERD_STATE("wf.colum.watchfolderd-state", 20),
        TRANSPORT_STATE("wf.colum.transport-state", 20),
        WATCH_STATE("wf.colum.watch-state", 20);

        private final String mResourceName;
        private final int mWidth;

        WfColumn(String pResourceName, int pWidth)
        {
            mResourceName = pResourceName;
            mWidth = pWidth;
        }

        public String getValue()
        {
            // The key is looked up on every call, so the header text always follows the current
            // messages.
            return Messages.getString(mResourceName);
        }

        public int getWidth()
        {
            return mWidth;
        }
    }

    /**
     * Every enum constant, in declaration order.
     */
    public static final WfColumn[] ALL_COLUMNS = {WfColumn.NAME
            , WfColumn.ID
            , WfColumn.LOCAL_PATH
            , WfColumn.REMOTE_NODE
            , WfColumn.REMOTE_PATH
            , WfColumn.STATUS
            , WfColumn.TRANSFERRED
            , WfColumn.SKIPPED
            , WfColumn.FAILED
            , WfColumn.ACTIVITY_BYTES
            , WfColumn.ACTIVITY_FILES
            , WfColumn.WATCH_FOLDERD_STATE
            , WfColumn.TRANSPORT_STATE
            , WfColumn.WATCH_STATE
    };


    /**
     * Nine columns. ID, TRANSFERRED, SKIPPED, FAILED and WATCH_FOLDERD_STATE are left out, and
     * STATUS is placed after the two activity columns.
     */
    public static final WfColumn[] DEFAULT_COLUMNS = {WfColumn.NAME
            , WfColumn.LOCAL_PATH
            , WfColumn.REMOTE_NODE
            , WfColumn.REMOTE_PATH
            , WfColumn.ACTIVITY_BYTES
            , WfColumn.ACTIVITY_FILES
            , WfColumn.STATUS
            , WfColumn.TRANSPORT_STATE
            , WfColumn.WATCH_STATE
    };

    /**
     * Gives the SearchFilter base the searchable strings for each cell, turning the raw object
     * from getValueAt into the same text the cell shows.
     */
    public static class WfSearchFilter extends SearchFilter<WfTableModel>
    {


        private final WfColumn[] mColumns;


        public WfSearchFilter(WfTableModel pModel, String pRegex)
        {
            super(pModel, pRegex);
            // Takes the model's own column array, so pColumn below indexes the same columns that
            // getValueAt used.
            mColumns = pModel.getColumns();

        }


        @Override
        protected String[] getColumnValue(TableModel pModel, int pRow, int pColumn, Object pValue)
        {
            WfColumn column = mColumns[pColumn];
            switch (column)
            {

                case NAME:
                    // The NAME value is the whole WatchFolder, so it is matched by its meta name.
                    return asArray(((WatchFolder) pValue).getMeta().getName());
                case ID:
                    return asArray((String) pValue);
                case LOCAL_PATH:
                case REMOTE_NODE:
                case REMOTE_PATH:
                    return asArray((String) pValue);
                case ACTIVITY_BYTES:
                    // Matching uses the rendered text, so an idle folder matches the idle or
                    // not-applicable wording and not its numbers.
                    return asArray(WfActivity.Bytes.render((WatchFolderFace) pValue).getText());
                case ACTIVITY_FILES:
                    return asArray(WfActivity.Files.render((WatchFolderFace) pValue).getText());
                case STATUS:
                    return asArray(WatchFolderStatus.render((WatchFolderState) pValue));
                case WATCH_FOLDERD_STATE:
                    return asArray(WatchFolderdState.render((WatchFolderState) pValue));
                case TRANSPORT_STATE:
                    return asArray(TransportState.render((WatchFolderState) pValue));
                case WATCH_STATE:
                    return asArray(WatchState.render((WatchFolderState) pValue));
                case TRANSFERRED:
                case SKIPPED:
                case FAILED:
                    // These columns always hold 0L, so they offer no strings to match.
                    return EMPTY_STRINGS;
            }
            // Every current constant returns inside the switch. This line only matters for a
            // constant the switch does not list.
            return super.getColumnValue(pModel, pRow, pColumn, pValue);
        }
    }

    /**
     * Guards mListModel. It is reentrant because locked methods call getWatchFolderIndex, update
     * and remove, which take the lock again.
     */
    private final Lock mModelLock = new ReentrantLock();
    /**
     * Changes to this list reach the table only through the listener installed in the constructor.
     */
    private final ArrayListModel<WatchFolderFace> mListModel = new ArrayListModel<WatchFolderFace>();
    private WfColumn[] mColumns;
    /**
     * Null means the default message is used.
     */
    private String mNoDataMessage;

    public WfTableModel()
    {
        this(DEFAULT_COLUMNS);
    }

    public WfTableModel(WfColumn[] pColumns)
    {
        mListModel.addListDataListener(new ListDataListener()
        {
            // events with negative indices are not forwarded to the table
            boolean isOutOfRange(ListDataEvent pE)
            {
                if (pE.getIndex0() < 0 || pE.getIndex1() < 0)
                {
                    return true;
                }
                return false;
            }

            @Override
            public void intervalRemoved(ListDataEvent pE)
            {
                if (isOutOfRange(pE)) return;
                fireTableRowsDeleted(pE.getIndex0(), pE.getIndex1());
            }

            @Override
            public void intervalAdded(ListDataEvent pE)
            {
                if (isOutOfRange(pE)) return;
                fireTableRowsInserted(pE.getIndex0(), pE.getIndex1());
            }

            @Override
            public void contentsChanged(ListDataEvent pE)
            {
                // Fires a full data change whatever range the event names, so every row is
                // refreshed.
                fireTableDataChanged();
            }
        });
        mColumns = pColumns;
    }

    @Override
    public String getNoDataMessage()
    {
        if (mNoDataMessage != null) return mNoDataMessage;
        // The default applies until a message is set. The update methods clear the override as
        // soon as folders arrive.
        return Messages.getString("wf.table.no-wf-found");
    }

    public void setNoDataMessage(String pMessage)
    {
        mNoDataMessage = pMessage;
    }

    public WfColumn[] getColumns()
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
        // An out-of-range index returns null instead of throwing.
        if (pColumn >= 0 && pColumn < mColumns.length)
        {
            WfColumn column = mColumns[pColumn];
            return column.getValue();
        }
        return null;
    }

    public int getColumnIndex(WfColumn pColumn)
    {
        // Linear search by identity. It returns -1 when the column is not shown, so ID with
        // DEFAULT_COLUMNS gives -1.
        for (int i = 0; i < mColumns.length; i++)
        {
            if (mColumns[i] == pColumn) return i;
        }
        return -1;
    }

    @Override
    public Class<?> getColumnClass(int pColumnIndex)
    {
        if (pColumnIndex >= 0 && pColumnIndex < mColumns.length)
        {
            WfColumn column = mColumns[pColumnIndex];
            // The class names a render holder, not the runtime value: ACTIVITY_BYTES reports
            // Bytes.class while getValueAt returns the WatchFolderFace. Only the ID and path
            // columns match their values as String.
            switch (column)
            {

                case NAME:
                    return WatchFolder.class;
                case ID:
                case LOCAL_PATH:
                case REMOTE_NODE:
                case REMOTE_PATH:
                    return String.class;
                case ACTIVITY_BYTES:
                    return WfActivity.Bytes.class;
                case ACTIVITY_FILES:
                    return WfActivity.Files.class;
                case STATUS:
                    return WatchFolderStatus.class;
                case WATCH_FOLDERD_STATE:
                    return WatchFolderdState.class;
                case TRANSPORT_STATE:
                    return TransportState.class;
                case WATCH_STATE:
                    return WatchState.class;
                case TRANSFERRED:
                case SKIPPED:
                case FAILED:
                    return Long.class;
            }
        }
        return null;
    }

    public WatchFolderFace getWatchFolderAt(int pRowIndex)
    {
        mModelLock.lock();
        try
        {
            // Out-of-range rows return null instead of throwing.
            if (pRowIndex < 0 || pRowIndex >= mListModel.size()) return null;
            return mListModel.get(pRowIndex);
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    public WatchFolderFace[] getAllValdeLin()
    {
        mModelLock.lock();
        try
        {
            // Returns a new array built under the lock, so callers iterate over it without holding
            // the lock.
            return mListModel.toArray(new WatchFolderFace[mListModel.size()]);
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    @Override
    public Object getValueAt(int pRowIndex, int pColumnIndex)
    {
        // The column check runs before locking because mColumns is not guarded by the lock.
        if (pColumnIndex < 0 || pColumnIndex >= mColumns.length) return null;
        mModelLock.lock();
        try
        {
            if (pRowIndex < 0 || pRowIndex >= mListModel.size()) return null;
            WatchFolderFace wfc = mListModel.get(pRowIndex);
            WatchFolder wf = wfc.getWatchFolder();
            WatchFolderState wfs = wfc.getWatchFolderState();
            WfColumn column = mColumns[pColumnIndex];
            // Columns that share a renderer input share a value: both activity columns get the
            // face, and all four state columns get the same WatchFolderState.
            switch (column)
            {
                case NAME:
                    return wf;
                case ID:
                    return wf.getId();
                case LOCAL_PATH:
                    return WatchFolder.getLocalLocationDir(wf).getPath();
                case REMOTE_NODE:
                    // The remote node column shows only the host of the remote location.
                    return WatchFolder.getRemoteLocationDir(wf).getLocation().getHost();
                case REMOTE_PATH:
                    return WatchFolder.getRemoteLocationDir(wf).getPath();
                case ACTIVITY_BYTES:
                case ACTIVITY_FILES:
                    return wfc;
                case STATUS:
                case WATCH_FOLDERD_STATE:
                case TRANSPORT_STATE:
                case WATCH_STATE:
                    return wfs;
                case TRANSFERRED:
                case SKIPPED:
                case FAILED:
                    // These three columns always show zero.
                    return 0L;
            }
            return null;
        }
        finally
        {
            mModelLock.unlock();
        }
    }


    /**
     * Stores the message, then fires a HEADER_ROW event, which tells listeners the table's
     * structure changed.
     */
    public void updateMessage(String pNoDataMessage)
    {
        setNoDataMessage(pNoDataMessage);
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                fireTableChanged(new TableModelEvent(WfTableModel.this, TableModelEvent.HEADER_ROW));
            }
        };
        // The event runs inline on the event dispatch thread and is queued there from any other
        // thread.
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
        }
        else
        {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * A null argument is ignored. Otherwise the face's data replaces the data of a row with the
     * same id, or the face is appended. Unlike the varargs form, this removes no other rows and
     * fires no extra event.
     */
    public void update(WatchFolderFace pWatchFolder)
    {
        if (pWatchFolder != null) setNoDataMessage(null);
        if (pWatchFolder != null && !update(pWatchFolder.getWatchFolder().getId(), pWatchFolder)) add(pWatchFolder);

    }

    /**
     * Makes the rows match the given folders by id: known ids are updated in place, new ones are
     * appended and any id not given is removed. With rows {a,b}, a call with {b,c} updates b,
     * appends c and removes a. Elements must not be null.
     */
    public void update(WatchFolderFace... pValdeLin)
    {
        // An empty call keeps any custom message, such as one set by updateMessage.
        if (pValdeLin.length > 0) setNoDataMessage(null);
        Set<String> present = new HashSet<String>();
        mModelLock.lock();
        try
        {
            for (WatchFolderFace d : mListModel)
            {
                // Starts as every id currently shown. Each id handled below is struck off, so what
                // remains are the rows to drop.
                present.add(d.getWatchFolder().getId());
            }
            for (WatchFolderFace wff : pValdeLin)
            {
                if (!update(wff.getWatchFolder().getId(), wff)) add(wff);
                // If an id appears twice in the argument, the second occurrence updates the row
                // the first one created or updated.
                present.remove(wff.getWatchFolder().getId());
            }
            for (String id : present)
            {
                // Each removal fires a list event, which the listener turns into a rows-deleted
                // event.
                remove(id);
            }
            // With zero or one folder, an extra event is fired. Row -1 equals HEADER_ROW and
            // signals a structure change; otherwise the update targets the single folder's row.
            // Larger batches rely on the list events and the row updates.
            if (pValdeLin.length <= 1)
            {
                // The row is looked up now, under the lock, even though the event may run later
                // through invokeLater. An empty call uses -1, and removing every row that way
                // signals a structure change.
                final int row = pValdeLin.length == 0 ? -1 : getWatchFolderIndex(pValdeLin[0].getWatchFolder().getId());
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fireTableChanged(new TableModelEvent(WfTableModel.this, row));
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

    public void add(WatchFolderFace pWatchFolder)
    {
        // Null is ignored. Ids are not checked, so adding a face whose id is already shown creates
        // a second row.
        if (pWatchFolder == null) return;
        mModelLock.lock();
        try
        {
            // The list fires intervalAdded, which the listener forwards as rows inserted.
            mListModel.add(pWatchFolder);
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    /**
     * Removes by the list's own element matching, not by id. A null argument is ignored.
     */
    public void remove(WatchFolderFace pWatchFolder)
    {
        if (pWatchFolder == null) return;
        mModelLock.lock();
        try
        {
            mListModel.remove(pWatchFolder);
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    int getWatchFolderIndex(String pId)
    {
        mModelLock.lock();
        try
        {
            // Linear scan comparing ids with equals. A null or unknown id returns -1.
            for (int i = 0; i < mListModel.size(); i++)
            {
                if (mListModel.get(i).getWatchFolder().getId().equals(pId)) return i;
            }
            return -1;
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    void remove(String pId)
    {
        if (pId == null) return;
        mModelLock.lock();
        try
        {
            // An unknown or null id changes nothing.
            int index = getWatchFolderIndex(pId);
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
     * Replaces only the folder, leaving the face's state untouched, and fires no table event
     * itself. It returns false when the id is not shown.
     */
    public boolean update(String pId, WatchFolder pNew)
    {
        mModelLock.lock();
        try
        {
            int index = getWatchFolderIndex(pId);
            if (index < 0) return false;
            WatchFolderFace face = mListModel.get(index);
            face.setWatchFolder(pNew);
            return true;
        }
        finally
        {
            mModelLock.unlock();
        }
    }

    /**
     * Copies the folder and its state into the face already in the list, so the row keeps its
     * object identity. The list itself fires no event for this in-place change, so the row update
     * is fired here.
     */
    private boolean update(String pId, WatchFolderFace pNew)
    {
        mModelLock.lock();
        try
        {
            int index = getWatchFolderIndex(pId);
            if (index < 0) return false;
            WatchFolderFace face = mListModel.get(index);
            face.setWatchFolder(pNew.getWatchFolder());
            face.setWatchFolderState(pNew.getWatchFolderState());
            // Fired under the lock, on whatever thread called update.
            fireTableRowsUpdated(index, index);
            return true;
        }
        finally
        {
            mModelLock.unlock();
        }
    }    
}
