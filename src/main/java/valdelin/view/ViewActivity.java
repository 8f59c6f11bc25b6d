/*
 * Shows read-only activity details for one selected watch folder: its name and health status, a
 * grid of transfer statistics, drop counts, and a four-row table that sums up drops by how long
 * ago they finished. On the first non-null selection it creates five presentation models, and on
 * later selections it rebinds them. The details panel is built only after those models exist,
 * because its fields ask the models for component models while the panel is being constructed.
 * updateView then rebinds every model to the folder from getWatchFolder() and rebuilds the drop
 * table and total-drop count from that folder's drop list.
 */
package valdelin.view;

import solrafen.frameworks.ui.table.AsBaseTable;
import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.DropState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.HealthState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.Transport;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Meta;
import com.castify.common.datatype.ByteSizeSpec;
import com.jgoodies.binding.value.ComponentValueModel;

import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.table.AbstractTableModel;

import model.PresentModel;

import net.miginfocom.swing.MigLayout;

import view.ViewComponentsFactory;

import valdelin.model.DropFace;
import valdelin.model.DropList;
import valdelin.model.EditMode;
import valdelin.model.StatisticsPm;
import valdelin.model.WatchFolderFace;
import valdelin.model.WatchFolderPm;
import valdelin.model.WatchFolderStatePm;
import valdelin.model.WfActivityPm;
import valdelin.model.WfTableModel;

public class ViewActivity extends ViewWatchFolder
{
    /**
     * Created together with the other four models on the first non-null selection. A non-null
     * value here therefore means all five exist, and updateView relies on that by checking only
     * this field.
     */
    private WatchFolderPm         mWatchFolderPm;
    private PresentModel<Meta>    mMetaPm;
    // top pane details
    private WatchFolderDetails    mWatchFolderDetails;

    private WfActivityPm          mWfActivityPm;
    private WatchFolderStatePm    mWatchFolderStatePm;
    private StatisticsPm          mStatisticsPm;

    /**
     * Builds nothing. The layout and details panel wait for the first non-null folder passed to
     * setWatchFolderSelected.
     */
    ViewActivity()
    {
    }

    /**
     * Stacks the details panel vertically. It may run only after the models exist, because the
     * WatchFolderDetails constructor reads them.
     */
    private void initGui()
    {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        mWatchFolderDetails = new WatchFolderDetails();
        add(mWatchFolderDetails);

    }

    @Override
    void setWatchFolderSelected(WatchFolderFace pWatchFolder)
    {
        super.setWatchFolderSelected(pWatchFolder);

        // First non-null selection: each model is created around the matching part of the folder.
        // A null selection leaves the existing models untouched.
        if (mWatchFolderPm == null && pWatchFolder != null)
        {
            mWatchFolderPm = new WatchFolderPm(pWatchFolder.getWatchFolder(), EditMode.EDIT);
            mWfActivityPm = new WfActivityPm(pWatchFolder.getActivity());
            mMetaPm = new PresentModel<Meta>(pWatchFolder.getWatchFolder().getMeta());
            mWatchFolderStatePm = new WatchFolderStatePm(pWatchFolder.getWatchFolderState());
            mStatisticsPm = new StatisticsPm(pWatchFolder.getWatchFolderState().getStatistics());
        }
        else if (pWatchFolder != null)
        {
            mWatchFolderPm.setBean(pWatchFolder.getWatchFolder());
            mMetaPm.setBean(pWatchFolder.getWatchFolder().getMeta());
            mWfActivityPm.setBean(pWatchFolder.getActivity());
            mWatchFolderStatePm.setBean(pWatchFolder.getWatchFolderState());
            mStatisticsPm.setBean(pWatchFolder.getWatchFolderState().getStatistics());
        }

        // Placed after model creation because building the panel needs the models. It runs once,
        // on the first non-null selection.
        if (mWatchFolderDetails == null && pWatchFolder != null)
            initGui();

        // updateView binds the models again from getWatchFolder(), so they end up on whatever that
        // returns after the super call.
        updateView();

        revalidate();
        repaint();

    }

    void updateView()
    {

        // Does nothing before the first non-null selection, while the panel and models are still
        // null.
        if ((mWatchFolderDetails != null) && (mWatchFolderPm != null))
        {
            // Every model is detached first. When getWatchFolder() is null, the fields are left
            // unbound and stop showing the previous folder.
            mWatchFolderPm.setBean(null);
            mMetaPm.setBean(null);
            mWfActivityPm.setBean(null);
            mWatchFolderStatePm.setBean(null);
            mStatisticsPm.setBean(null);

            if (getWatchFolder() != null)
            {
                mWatchFolderPm.setBean(getWatchFolder().getWatchFolder());
                mMetaPm.setBean(getWatchFolder().getWatchFolder().getMeta());
                mWfActivityPm.setBean(getWatchFolder().getActivity());
                mWatchFolderStatePm.setBean(getWatchFolder().getWatchFolderState());
                mStatisticsPm.setBean(getWatchFolder().getWatchFolderState().getStatistics());

                // The drop list feeds both the total-drops field and the history table. Neither of
                // these is bound to a model.
                mWatchFolderDetails.updateDropHistory(getWatchFolder().getDropList());
            }
            else
                mWatchFolderDetails.updateDropHistory(null);

            // Only lays the panel out again. The bound fields pick up their values from the models
            // themselves.
            mWatchFolderDetails.updateView();
        }
    }

    /**
     * These accessors let the inner panel classes reach the outer models while they build their
     * bound fields.
     */
    private WatchFolderPm getWatchFolderPm()
    {
        return mWatchFolderPm;
    }

    private PresentModel<Meta> getMetaPm()
    {
        return mMetaPm;
    }

    private WfActivityPm getWfActivityPm()
    {
        return mWfActivityPm;
    }

    private WatchFolderStatePm getWatchFolderStatePm()
    {
        return mWatchFolderStatePm;
    }

    private StatisticsPm getStatisticsPm()
    {
        return mStatisticsPm;
    }

    /**
     * Base panel with helpers that turn bound components into read-only displays. The displays
     * have no border, are transparent and take on this panel's background.
     */
    private class DetailsView extends JPanel
    {

        DetailsView()
        {
        }

        JTextArea createTextArea(ComponentValueModel pModel)
        {
            JTextArea result = ViewComponentsFactory.createTextArea(pModel);
            result.setBackground(getBackground());
            result.setOpaque(false);
            return result;
        }

        JTextField createIntegerTextField(ComponentValueModel pModel)
        {
            // A null model gives a plain unbound field whose text is set directly, as the
            // total-drops field is.
            JTextField result = (pModel == null) ? new JTextField() : AsComponentFactory.createIntegerField(pModel);
            result.setBackground(getBackground());
            result.setEditable(false);
            // On Linux the UI delegate is replaced before the tooltip, border and opacity are
            // applied, so those settings act on the basic delegate.
            if (MiscUtils.isLinux())
                result.setUI(new BasicTextFieldUI());
            result.setToolTipText(null);
            result.setBorder(BorderFactory.createEmptyBorder());
            result.setOpaque(false);
            return result;
        }

        JTextField createByteSizeField(ComponentValueModel pModel)
        {
            // Byte-size values get the same read-only, borderless and transparent treatment as the
            // integer fields.
            JTextField result = ViewComponentsFactory.createByteSizeField(pModel, false);
            result.setBackground(getBackground());
            result.setEditable(false);
            if (MiscUtils.isLinux())
                result.setUI(new BasicTextFieldUI());

            result.setToolTipText(null);
            result.setBorder(BorderFactory.createEmptyBorder());
            result.setOpaque(false);
            return result;
        }

    }

    /**
     * Grid panel: name and status in row 0, statistics pairs in rows 2–7, separators in rows 1 and
     * 8, and the drop history table from row 9.
     */
    private class WatchFolderDetails extends DetailsView
    {
        /**
         * Created at field initialisation, before the constructor body runs initGui, so the table
         * built there can wrap it.
         */
        private DropActivityTableModel mDropHistory = new DropActivityTableModel();
        private JTextField             mTotalDropsField;

        WatchFolderDetails()
        {
            initGui();
        }

        /**
         * The total is the size of the drop list's list model, or empty text when there is no
         * list. The table is also cleared on null.
         */
        void updateDropHistory(DropList pDropList)
        {
            String value = (pDropList != null) ? String.valueOf(pDropList.getListModel().size()) : "";
            mTotalDropsField.setText(value);
            mDropHistory.update(pDropList);
        }

        private void initGui()
        {
            // 2/3 of average field width
            JTextField f = new JTextField(40);
            // Four columns with no outer gap: a right-aligned label, a field, a right-aligned
            // label and a field. Each field column is two thirds of a 40-column field's preferred
            // width. For example, 400 px gives 400*2/3 = 266 px with integer division.
            int fieldWidth = f.getPreferredSize().width;
            this.setLayout(new MigLayout("", "0[right][" + (fieldWidth * 2 / 3) + "px][right][" + (fieldWidth * 2 / 3) + "]0", ""));
            JLabel invis = new JLabel("");
            invis.setVisible(false);

            // The name binds to the meta model's "name" property and, like its label, is shown
            // bold at 12 pt.
            JTextArea nameArea = createTextArea(getMetaPm().<String> getComponentModel("name"));
            nameArea.setFont(nameArea.getFont().deriveFont(12f).deriveFont(Font.BOLD));
            JLabel nameLabel = WfComponentsFactory.createComponentLabel("wf.activity.name.label", nameArea);
            nameLabel.setFont(nameLabel.getFont().deriveFont(12f).deriveFont(Font.BOLD));
            this.add(nameLabel, "cell 0 0,alignx trailing");
            this.add(nameArea, "cell 1 0,growx");

            // This label is bound to the folder state's "state" property. Its text is filled
            // separately by the listener below.
            JLabel statusValue = WfComponentsFactory.createHealthStateLabel(getWatchFolderStatePm().<HealthState> getComponentModel("state"));
            // The text is recomputed each time the label's icon property changes, not when the
            // model changes.
            statusValue.addPropertyChangeListener("icon", new PropertyChangeListener()
            {

                @Override
                public void propertyChange(PropertyChangeEvent pEvt)
                {
                    String s = null;
                    Transport trans = null;
                    // With no folder selected, both text and tooltip are blanked.
                    if (getWatchFolder() == null)
                    {
                        statusValue.setText("");
                        statusValue.setToolTipText(null);
                        return;
                    }
                    // Only an IMPAIRED folder gets text: the rendered status first, then the
                    // transport's last error, used only if rendering gave null and the transport
                    // is not HEALTHY. In any other state s stays null and the text is cleared.
                    if ((getWatchFolder().getWatchFolderState() != null) && (getWatchFolder().getWatchFolderState().getState() == HealthState.IMPAIRED))
                    {
                        trans = getWatchFolder().getWatchFolderState().getComponents().getTransport();
                        s = WfTableModel.WatchFolderStatus.render(getWatchFolder().getWatchFolderState());
                    }

                    if ((s == null) && (trans != null) && (trans.getState() != HealthState.HEALTHY))
                    {
                        s = trans.getLastError();
                    }
                    statusValue.setText(s);
                    statusValue.setToolTipText(s);

                }
            });
            JLabel statusLabel = WfComponentsFactory.createComponentLabel("wf.activity.status.label", statusValue);
            this.add(statusLabel, "cell 2 0,alignx trailing");
            this.add(statusValue, "cell 3 0,growx");

            // The separator fills all four columns of row 1. Rows 2–7 below each pair two
            // label/field sets.
            this.add(new JSeparator(), "cell 0 1 4 1, growx");

            // row 2 Statistics: Files transferred Files succeeded
            JTextField filesTransferredArea = createIntegerTextField(getStatisticsPm().<Number> getComponentModel("filesTransferred"));
            // Each statistic field binds to one property of the statistics model, and its label is
            // created against that field.
            JLabel filesTransferredLabel = WfComponentsFactory.createComponentLabel("wf.activity.files-transferred.label", filesTransferredArea);
            this.add(filesTransferredLabel, "cell 0 2,alignx trailing");
            this.add(filesTransferredArea, "cell 1 2,growx");

            JTextField filesSucceededArea = createIntegerTextField(getStatisticsPm().<Number> getComponentModel("filesSucceeded"));
            JLabel filesSucceededLabel = WfComponentsFactory.createComponentLabel("wf.activity.files-succeeded.label", filesSucceededArea);
            this.add(filesSucceededLabel, "cell 2 2,alignx trailing");
            this.add(filesSucceededArea, "cell 3 2,growx");
            // row 3
            JTextField filesIgnoredArea = createIntegerTextField(getStatisticsPm().<Number> getComponentModel("filesIgnored"));
            JLabel filesIgnoredLabel = WfComponentsFactory.createComponentLabel("wf.activity.files-ignored.label", filesIgnoredArea);
            this.add(filesIgnoredLabel, "cell 0 3,alignx trailing");
            this.add(filesIgnoredArea, "cell 1 3,growx");

            JTextField filesSkippedArea = createIntegerTextField(getStatisticsPm().<Number> getComponentModel("filesSkipped"));
            JLabel filesSkippedLabel = WfComponentsFactory.createComponentLabel("wf.activity.files-skipped.label", filesSkippedArea);
            this.add(filesSkippedLabel, "cell 2 3,alignx trailing");
            this.add(filesSkippedArea, "cell 3 3,growx");
            // row 4
            JTextField filesNeverArea = createIntegerTextField(getStatisticsPm().<Number> getComponentModel("filesNeverAppeared"));
            JLabel filesNeverLabel = WfComponentsFactory.createComponentLabel("wf.activity.files-never-appeared.label", filesNeverArea);
            this.add(filesNeverLabel, "cell 0 4,alignx trailing");
            this.add(filesNeverArea, "cell 1 4,growx");

            JTextField filesFailedArea = createIntegerTextField(getStatisticsPm().<Number> getComponentModel("filesFailed"));
            JLabel filesFailedLabel = WfComponentsFactory.createComponentLabel("wf.activity.files-failed.label", filesFailedArea);
            this.add(filesFailedLabel, "cell 2 4,alignx trailing");
            this.add(filesFailedArea, "cell 3 4,growx");
            // row 5
            JTextField filesDisappearArea = createIntegerTextField(getStatisticsPm().<Number> getComponentModel("filesDisappearedBeforeCoolOff"));
            JLabel filesDisappearLabel = WfComponentsFactory.createComponentLabel("wf.activity.files-disappeared-before-cooloff.label", filesDisappearArea);
            this.add(filesDisappearLabel, "cell 0 5,alignx trailing");
            this.add(filesDisappearArea, "cell 1 5,growx");

            JTextField filesUnsatisfiedArea = createIntegerTextField(getStatisticsPm().<Number> getComponentModel("filesUnsatisfiedDependency"));
            JLabel filesUnsatisfiedLabel = WfComponentsFactory.createComponentLabel("wf.activity.files-unsatisfied-dependency.label", filesUnsatisfiedArea);
            this.add(filesUnsatisfiedLabel, "cell 2 5,alignx trailing");
            this.add(filesUnsatisfiedArea, "cell 3 5,growx");
            // row 6
            JTextField bytesWrittenArea = createByteSizeField(getStatisticsPm().<Number> getComponentModel("bytesWritten"));
            JLabel bytesWrittenLabel = WfComponentsFactory.createComponentLabel("wf.activity.bytes-Written.label", bytesWrittenArea);
            this.add(bytesWrittenLabel, "cell 0 6,alignx trailing");
            this.add(bytesWrittenArea, "cell 1 6,growx");

            JTextField bytesCompletedArea = createByteSizeField(getStatisticsPm().<Number> getComponentModel("bytesCompleted"));
            JLabel bytesCompletedLabel = WfComponentsFactory.createComponentLabel("wf.activity.bytes-completed.label", bytesCompletedArea);
            this.add(bytesCompletedLabel, "cell 2 6,alignx trailing");
            this.add(bytesCompletedArea, "cell 3 6,growx");
            // row 7
            JTextField dropCountField = createIntegerTextField(ViewActivity.this.getWfActivityPm().<Number> getComponentModel("activeDropsCount"));
            JLabel dropsTitle = WfComponentsFactory.createComponentLabel("wf.activity.drops.label", dropCountField);
            this.add(dropsTitle, "cell 0 7,alignx trailing");
            this.add(dropCountField, "cell 1 7, growx");

            // Unbound field: updateDropHistory is its only writer.
            mTotalDropsField = createIntegerTextField(null);
            JLabel totalDrops = WfComponentsFactory.createComponentLabel("wf.activity.drops.total.label", mTotalDropsField);
            this.add(totalDrops, "cell 2 7,alignx trailing");
            this.add(mTotalDropsField, "cell 3 7, growx");

            this.add(new JSeparator(), "cell 0 8 4 1, growx");
            // drop history table
            DropActivityTable dropTable = new DropActivityTable(mDropHistory);
            dropTable.setBorder(BorderFactory.createEmptyBorder());
            // Sets the preferred viewport to 250 wide, with a height of 90 px on Linux and 70 px
            // elsewhere.
            dropTable.setPreferredScrollableViewportSize(MiscUtils.isLinux() ? new Dimension(250, 90) : new Dimension(250, 70));
            JScrollPane scroll = new JScrollPane(dropTable);
            scroll.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

            // Placed in row 9, spanning all four columns and four rows.
            this.add(scroll, "cell 0 9 4 4, growx, spany 4");

        }

        /**
         * Only triggers a relayout and repaint. Data arrives through the bound models and
         * updateDropHistory.
         */
        void updateView()
        {
            revalidate();
            repaint();
        }

    }

    /**
     * Columns of the drop history table. Each one carries a message key for its header and a
     * width.
     */
    private static enum DropActivityColumn
    {

        DROPS_PERIOD("wf.activity.drops.colum.period", 30),
        DROPS_SUCCEEDED("wf.activity.drops.colum.files-succeeded", 30),
        FILES_FAILED("wf.activity.drops.colum.files-failed", 30),
        FILES_SUCCEEDED("wf.activity.drops.colum.files-transferred", 30),
        FILES_OTHER("wf.activity.drops.colum.files-other", 30),
        DROPS_FAILED("wf.activity.drops.colum.drops-failed", 30),
        BYTES("wf.activity.drops.colum.bytes", 30);

        private final String mResourceName;
        private final int    mWidth;

        private DropActivityColumn(String pResourceName, int pWidth)
        {
            mResourceName = pResourceName;
            mWidth = pWidth;
        }

        /**
         * Header text is looked up through Messages each time it is requested.
         */
        public String getValue()
        {
            return Messages.getString(mResourceName);
        }

        public int getWidth()
        {
            return mWidth;
        }
    }

    /**
     * The order defines the cell mapping. Column c > 0 reads data slot c-1, so slots filled in
     * update must follow this order: 0 drops succeeded, 1 drops failed, 2 files transferred, 3
     * files failed, 4 other files, 5 bytes.
     */
    private static DropActivityColumn[] DEFAULT_COLUMNS   = { DropActivityColumn.DROPS_PERIOD, DropActivityColumn.DROPS_SUCCEEDED,
            DropActivityColumn.DROPS_FAILED, DropActivityColumn.FILES_SUCCEEDED, DropActivityColumn.FILES_FAILED,
            DropActivityColumn.FILES_OTHER, DropActivityColumn.BYTES };
    /**
     * Indexed by table row, so each key must sit at the index of the matching row constant below.
     */
    private static String[]               PERIOD_KEYS     = { "wf.activity.drops.period.active", "wf.activity.drops.period.last-hour",
            "wf.activity.drops.period.previous-six-hour", "wf.activity.drops.period.older" };

    /**
     * Rows are fixed by age: in progress, finished within the last hour, finished one to six hours
     * ago, and older.
     */
    private static final int              ROW_ACTIVE      = 0;
    private static final int              ROW_LAST_HOUR   = 1;
    private static final int              ROW_LAST_6_HOURS= 2;
    private static final int              ROW_LAST_OLDER  = 3;
    private static final int              DROPS_ACTIVITY_ROW_COUNT = 4;

    /**
     * Data columns only. The period column is not stored, because it is computed from the row
     * index.
     */
    private static final int              COLUMN_COUNT    = 6;
    /**
     * 60*60*1000 = 3,600,000 ms. SIX_HOUR is 21,600,000 ms.
     */
    private static long                   HOUR            = 60l * 60l * 1000l;
    private static long                   SIX_HOUR        = HOUR * 6l;

    /**
     * Fixed four-row table. The period column is text derived from the row, and the other cells
     * are strings that update fills in. A null cell means no drop fell into that period.
     */
    private static class DropActivityTableModel extends AbstractTableModel
    {
        private final DropActivityColumn[] mColumns;
        private final String[][]           mRows;

        DropActivityTableModel()
        {
            mColumns = DEFAULT_COLUMNS;
            mRows = new String[DROPS_ACTIVITY_ROW_COUNT][COLUMN_COUNT];
        }

        /**
         * Always four rows, whether or not there are any drops.
         */
        public int getRowCount()
        {
            return DROPS_ACTIVITY_ROW_COUNT;
        }

        public int getColumnCount()
        {
            return mColumns.length;
        }

        @Override
        public String getColumnName(int pColumn)
        {
            if ((pColumn >= 0) && (pColumn < mColumns.length))
            {
                DropActivityColumn column = mColumns[pColumn];
                return column.getValue();
            }
            else
                return null;
        }

        @Override
        public Class<?> getColumnClass(int pColumnIndex)
        {
            // Every known column holds strings, including counts and byte sizes, which are
            // formatted in update.
            if ((pColumnIndex >= 0) && (pColumnIndex < mColumns.length))
            {
                DropActivityColumn column = mColumns[pColumnIndex];
                switch (column)
                {
                case DROPS_PERIOD:
                    return String.class;
                case FILES_FAILED:
                case FILES_SUCCEEDED:
                case DROPS_FAILED:
                case DROPS_SUCCEEDED:
                case FILES_OTHER:
                case BYTES:
                    return String.class;
                default:
                    return null;
                }
            }
            else
                return null;
        }

        /**
         * Rows outside PERIOD_KEYS get an empty period name.
         */
        String getPeriodName(int pRow)
        {
            if ((pRow >= 0) && (pRow < PERIOD_KEYS.length))
            {
                return Messages.getString(PERIOD_KEYS[pRow]);
            }
            else
                return "";
        }

        @Override
        public Object getValueAt(int pRowIndex, int pColumnIndex)
        {
            // The row index must be 0 to 3. Columns after the period column are shifted by one
            // into mRows.
            if ((pColumnIndex >= 0) && (pColumnIndex < mColumns.length))
            {
                DropActivityColumn column = mColumns[pColumnIndex];
                switch (column)
                {
                case DROPS_PERIOD:
                    return getPeriodName(pRowIndex);
                default:
                    return mRows[pRowIndex][pColumnIndex - 1];
                }
            }
            else
                return null;
        }

        /**
         * Nulls every cell, so all four rows show as empty periods.
         */
        void clear()
        {
            for (String[] row : mRows)
            {
                for (int i = 0; i < row.length; i++)
                    row[i] = null;
            }

        }

        /**
         * Rebuilds every cell from the drop list. A null list clears the table instead.
         */
        void update(DropList pDrops)
        {
            if (pDrops == null)
            {
                clear();
                return;
            }

            DropFace[] drops = pDrops.getAllDrops();
            // Each slot starts at -1, which marks a period with no drops. This keeps an empty
            // period apart from one whose sums are genuinely zero.
            long[][] values = new long[DROPS_ACTIVITY_ROW_COUNT][COLUMN_COUNT];

            for (int i = 0; i < values.length; i++)
                for (int j = 0; j < COLUMN_COUNT; j++)
                    values[i][j] = -1l;
            long[] dValues = null;

            // Cutoffs are taken once from the current time, so all drops are classified against
            // the same instants.
            Date now = new Date();
            Date oneHourAgo = new Date(now.getTime() - HOUR);
            Date sixHourAgo = new Date(now.getTime() - SIX_HOUR);

            for (DropFace df : drops)
            {
                // In-progress drops go to row 0 whatever their finish time. Otherwise a drop
                // finished 3 hours ago fails the one-hour test but passes the six-hour test and
                // lands in row 2. One finished 8 hours ago lands in row 3.
                int currRow = ROW_ACTIVE;
                if (df.isInProgress())
                    currRow = ROW_ACTIVE;
                else if (df.isFinishedAfter(oneHourAgo))
                    currRow = ROW_LAST_HOUR;
                else if (df.isFinishedAfter(sixHourAgo))
                    currRow = ROW_LAST_6_HOURS;
                else
                    currRow = ROW_LAST_OLDER;

                dValues = values[currRow];
                // The first drop in a row turns the -1 markers into zeros. Checking slot 0 is
                // enough, because a row's slots are always reset together.
                if (dValues[0] < 0l)
                {
                    for (int i = 0; i < COLUMN_COUNT; i++)
                        dValues[i] = 0l;

                }
                // Only SUCCEEDED and FAILED drops are counted in slots 0 and 1. Drops in other
                // states still add to the file and byte totals.
                if (df.getDrop().getState() == DropState.SUCCEEDED)
                    dValues[0]++;
                if (df.getDrop().getState() == DropState.FAILED)
                    dValues[1]++;
                dValues[2] += df.getDrop().getFilesTransferred();
                dValues[3] += df.getDrop().getFilesFailed();
                // "Other" is the sum of files that disappeared before cool-off, were ignored, were
                // skipped, or had an unsatisfied dependency.
                dValues[4] += df.getDrop().getFilesDisappearedBeforeCoolOff() + df.getDrop().getFilesIgnored() + df.getDrop().getFilesSkipped()
                        + df.getDrop().getFilesUnsatisfiedDependency();
                dValues[5] += df.getDrop().getBytesWritten();

            }

            // Converts sums to text: rows still marked -1 become null, and the other rows are
            // filled in.
            for (int i = 0; i < values.length; i++)
            {
                long[] actual = values[i];
                String[] svalues = mRows[i];
                for (int j = 0; j < COLUMN_COUNT; j++)
                {
                    if (actual[j] < 0l)
                        svalues[j] = null;
                }

                // Slots 0 to 4 become plain decimal strings. The last slot, bytes, is formatted
                // through ByteSizeSpec.formatShort, so 2048 written bytes shows as a short size
                // string rather than "2048".
                for (int j = 0; j < COLUMN_COUNT -1 ; j++)
                {
                    if (actual[j] >= 0)
                    {
                        svalues[j] = String.valueOf(actual[j]);
                    }
                }
                if (actual[COLUMN_COUNT - 1] >= 0l)
                    svalues[COLUMN_COUNT - 1] = ByteSizeSpec.formatShort(actual[COLUMN_COUNT - 1]);

            }
            // no succeeded/failed drop counts for the active row
            mRows[0][0] = null;
            mRows[0][1] = null;

        }

    }

    /**
     * Read-only display table: single selection mode with row selection turned off, bound to the
     * given model.
     */
    private static class DropActivityTable extends AsBaseTable
    {
        DropActivityTable(DropActivityTableModel pModel)
        {
            this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.setRowSelectionAllowed(false);
            this.setModel(pModel);
        }

    }

}
