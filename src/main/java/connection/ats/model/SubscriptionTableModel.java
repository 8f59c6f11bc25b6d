/*
 * Presents a list of subscription faces as a Swing table. The constructor subscribes to the
 * backing ArrayListModel and turns its add, remove and change events into table events. The update
 * methods merge incoming subscriptions by id: they change matching entries in place, append new
 * ones and, in the array form, drop those no longer present. Every read or write of the list goes
 * through one reentrant lock, which lets the public update methods call private ones that take the
 * lock again. The nested filter maps each shown column to the text a search matches against.
 */
package connection.ats.model;

import solrafen.frameworks.ui.table.NoDataMessageProvider;
import solrafen.frameworks.ui.table.SearchFilter;

import com.valrinex.ats.client.model.AtsSubscription;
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

public class SubscriptionTableModel extends AbstractTableModel implements NoDataMessageProvider {
    /**
     * Supplies search text per cell: for a SubscriptionFace row it picks the subscription field
     * named by the column, rendering the created time as a date, and leaves any other value to the
     * base filter.
     */
    public static class SubscriptionFilter extends SearchFilter<SubscriptionTableModel> {
	private final SubsColumn[] mColumns;

	public SubscriptionFilter(SubscriptionTableModel pModel, String pRegex) {
	    super(pModel, pRegex);
	    // Takes the model's column array once, so pColumn indexes the same column order the model
	    // shows; the model assigns its columns only in its constructor.
	    mColumns = pModel.getColumns();
	}

	@Override
	protected String[] getColumnValue(TableModel pModel, int pRow, int pColumn, Object pValue) {
	    if (pValue instanceof SubscriptionFace) {
		SubscriptionFace atsf = (SubscriptionFace) pValue;
		AtsSubscription ats = atsf.getAtsSubscription();

		SubsColumn column = mColumns[pColumn];
		switch (column) {
		case ID:
		    return asArray(ats.getId());
		case NAME:
		    return asArray(ats.getName());
		case EMAIL:
		    return asArray(ats.getEmail());
		case CREATED_AT:
		    return asArray(renderUnixTime(ats.getCreatedAt()));
		default:
		    break;
		}
	    }
	    return super.getColumnValue(pModel, pRow, pColumn, pValue);
	}
    }

    /**
     * Each constant pairs a message key for the header text, a marker class returned as the column
     * class, and a width.
     */
    public enum SubsColumn {
        ID("subs.colum.id", SubsId.class, 150),
        NAME("subs.colum.name", SubsName.class, 50),
        EMAIL("subs.colum.email", SubsEmail.class, 100),
        CREATED_AT("subs.colum.created-at", SubsCreatedAt.class, 100);
	private final String mResourceName;
	private final int mWidth;
	private final Class<?> mClzz;

	SubsColumn(String pResourceName, Class<?> pClzz, int pWidth) {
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

    /**
     * Empty marker types: each column reports its own class, so a JTable can choose a default
     * renderer per column even though every cell holds the same row object.
     */
    public static final class SubsId {
    } // ID

    public static final class SubsName {
    } // Name

    public static final class SubsEmail {
    } // EMail

    public static final class SubsCreatedAt {
    } // Created

    public static final SubsColumn[] ALL_COLUMNS = {
	    SubsColumn.ID,
	    SubsColumn.NAME,
	    SubsColumn.EMAIL,
	    SubsColumn.CREATED_AT};

    /**
     * The default set leaves out CREATED_AT, which only ALL_COLUMNS includes.
     */
    public static final SubsColumn[] DEFAULT_COLUMNS = {
            SubsColumn.ID,         SubsColumn.NAME,       SubsColumn.EMAIL
    };

    /**
     * Takes seconds and scales them to milliseconds before formatting, so 90 becomes 90000.
     */
    public static String renderUnixTime(long pUnixTime) {
	return AccessKeyTableModel.renderDateTime(pUnixTime*1000);
    }
    /**
     * Guards mListModel. It is reentrant because locked methods call other locked methods, such as
     * the private update calling getAtsSubscriptionIndex while already holding the lock.
     */
    private final Lock mModelLock = new ReentrantLock();
    private final ArrayListModel<SubscriptionFace> mListModel;
    private SubsColumn[] mColumns;
    private String mNoDataMessage;

    public SubscriptionTableModel(ArrayListModel<SubscriptionFace> pListModel) {
	this(DEFAULT_COLUMNS, pListModel);
    }

    public SubscriptionTableModel(SubsColumn[] pColumns, ArrayListModel<SubscriptionFace> pListModel) {
	// A null list is replaced by an empty one, so mListModel is never null afterwards.
	if (pListModel == null) {
	    pListModel = new ArrayListModel<SubscriptionFace>();
	}
	mListModel = pListModel;
	mListModel.addListDataListener(new ListDataListener() {
	    // Events with a negative index carry no usable row range, so they are dropped instead of
	    // forwarded.
	    boolean isOutOfRange(ListDataEvent pE) {
		if ((pE.getIndex0() >= 0) && (pE.getIndex1() >= 0)){
		    return false;
		}
		return true;
	    }

	    @Override
	    public void intervalRemoved(ListDataEvent pE) {
		if (isOutOfRange(pE)) {
		    return;
		}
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
		// Any contents change refreshes the whole table, since its index range is not used here.
		fireTableDataChanged();
	    }
	});

	mColumns = pColumns;
    }

    public SubsColumn[] getColumns() {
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
	// An out-of-range index yields null instead of throwing.
	if ((pColumn >= 0) && (pColumn < mColumns.length)) {
	    SubsColumn column = mColumns[pColumn];
	    return column.getValue();
	}
	return null;
    }

    @Override
    public String getNoDataMessage() {
        // A null custom message falls back to the localized default.
        if (mNoDataMessage != null) {
            return mNoDataMessage;
        } else {
            return Messages.getString("subs.table.no-sub-found");
        }
    }

    /**
     * Sets a message indicating that the model contains no data. If <code>null</code>
     * then the default "no subscription found" message is used.
     * @param pMessage - custom message (may be <code>null</code>).
     */
    public void setNoDataMessage(String pMessage) {
        mNoDataMessage = pMessage;
    }

    /**
     * Linear scan by identity over the shown columns; it returns -1 when the column is hidden, for
     * example CREATED_AT under DEFAULT_COLUMNS.
     */
    public int getColumnIndex(SubsColumn pColumn) {
	for (int i = 0; i < mColumns.length; i++) {
	    if (mColumns[i] == pColumn) {
		return i;
	    }
	}
	return -1;
    }

    @Override
    public Class<?> getColumnClass(int pColumnIndex) {
	if ((pColumnIndex >= 0) && (pColumnIndex < mColumns.length)) {
	    SubsColumn column = mColumns[pColumnIndex];
	    return column.getColumnClass();
	}
	return null;
    }

    public SubscriptionFace getAtsSubscriptionAt(int pRowIndex) {
        mModelLock.lock();
	try {
	    if ((pRowIndex < 0) || (pRowIndex >= mListModel.size())) {
		return null;
	    }
	    return mListModel.get(pRowIndex);
        } finally {
            mModelLock.unlock();
        }
    }

    public SubscriptionFace[] getAllAtsSubscription() {
        mModelLock.lock();
	try {
	    // Copies into a new array while locked, so callers get a snapshot that later list changes
	    // do not alter.
	    return mListModel.toArray(new SubscriptionFace[mListModel.size()]);
        } finally {
            mModelLock.unlock();
        }
    }

    @Override
    public Object getValueAt(int pRowIndex, int pColumnIndex) {
	// Returns the whole SubscriptionFace for every valid column; the column index is only
	// bounds-checked, and the filter above picks the field per column.
	if ((pColumnIndex >= 0) && (pColumnIndex < mColumns.length)) {
	    mModelLock.lock();
            try {
		if ((pRowIndex < 0) || (pRowIndex >= mListModel.size())) {
		    return null;
		}
		return mListModel.get(pRowIndex);
            } finally {
                mModelLock.unlock();
            }
	}
	return null;
    }

    /**
     * Updates a subscription in the table, adding it if not yet present.
     * @param pAtsSubscription A new subscription.
     */
    public void update(SubscriptionFace pAtsSubscription) {
	// A non-null subscription clears any custom no-data message so the default applies again; null
	// is ignored.
	if (pAtsSubscription != null) {
	    setNoDataMessage(null);
	} else {
	    return;
	}
        // Replaces the entry with the same id in place, or appends when none matches.
        if (!update(pAtsSubscription.getAtsSubscription().getId(), pAtsSubscription)) {
            add(pAtsSubscription);
        }
    }

    /**
     * Updates the subscription list in the model. Does three things:
     * <ul>
     *      <li>adds subscriptions previously not in the table;</li>
     *      <li>updates subscriptions already in the table;</li>
     *      <li>removes from the table subscriptions not in the provided array.</li>
     * </ul>
     * @param pAtsSubscriptions A list of current subscriptions.
     */
    public void update(SubscriptionFace... pAtsSubscriptions) {
	// Only a non-empty array clears the custom no-data message; an empty one keeps it.
	if (pAtsSubscriptions.length > 0) {
	    setNoDataMessage(null);
	}
        // Collects the current ids, then strikes each incoming id, leaving only those to remove.
        // Example: a list of a, b, c with input b, d updates b, appends d, then removes a and c,
        // ending as b, d.
        Set<String> present = new HashSet<String>();
        mModelLock.lock();
        try {
            for (SubscriptionFace d: mListModel) {
                present.add(d.getAtsSubscription().getId());
            }
            for (SubscriptionFace akf: pAtsSubscriptions) {
                if (!update(akf.getAtsSubscription().getId(), akf)) {
                    add(akf);
                }
                present.remove(akf.getAtsSubscription().getId());
            }
            // The set holds each id once, so where two entries share an id only the first one
            // found is removed.
            for (String id: present) {
                remove(id);
            }
            // With no input the list has just been emptied; a HEADER_ROW event tells listeners the
            // table structure changed, run at once on the event thread or queued to it otherwise.
            if (pAtsSubscriptions.length == 0) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                	fireTableChanged(new TableModelEvent(SubscriptionTableModel.this, TableModelEvent.HEADER_ROW));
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

    public void add(SubscriptionFace pAtsSubscription) {
        if (pAtsSubscription == null) {
            return;
        }
        mModelLock.lock();
        try {
            // The list listener from the constructor turns this append into a rows-inserted event.
            mListModel.add(pAtsSubscription);
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Returns the first row whose subscription id equals pId, or -1 when none does.
     */
    int getAtsSubscriptionIndex(String pId) {
        mModelLock.lock();
        try {
            for (int i = 0; i < mListModel.size(); i++) {
                if (mListModel.get(i).getAtsSubscription().getId().equals(pId)) {
                    return i;
                }
            }
            return -1;
        } finally {
            mModelLock.unlock();
        }
    }

    private boolean update(String pId, SubscriptionFace pNew) {
        mModelLock.lock();
        try {
            int index = getAtsSubscriptionIndex(pId);
            if (index < 0) {
                return false;
            }
            // Copies fields onto the existing face rather than swapping the object, so the list
            // model sees no change and emits no event; the rows-updated event below is what
            // refreshes that row.
            SubscriptionFace face = mListModel.get(index);
            face.setAtsSubscription(pNew.getAtsSubscription());
            face.setApiKey(pNew.getApiKey());
            face.setShared(pNew.isShared());
            fireTableRowsUpdated(index, index);
            return true;
        } finally {
            mModelLock.unlock();
        }
    }

    /**
     * Removes only the first entry with that id; a null or unknown id changes nothing.
     */
    void remove(String pId) {
        if (pId == null) {
            return;
        }
        mModelLock.lock();
        try {
            int index = getAtsSubscriptionIndex(pId);
            if (index >= 0) {
        	mListModel.remove(index);
            }
        } finally {
            mModelLock.unlock();
        }
    }
    
    public void remove(SubscriptionFace pAtsSubscription) {
        if (pAtsSubscription == null) {
            return;
        }
        mModelLock.lock();
        try {
            // Removal uses the list's equality lookup, not the subscription id.
            mListModel.remove(pAtsSubscription);
        } finally {
            mModelLock.unlock();
        }
    }
}
