/*
 * Keeps totals of file and byte progress summed over a watch folder's in-progress drops, and
 * renders them as text-and-tooltip table cells. update rebuilds every total from scratch. It first
 * decides whether the folder is idle, using the drop list's active count and the listener's
 * per-drop rate stats. If it is not idle, it sums the counters of in-progress drops and adds up
 * the instant rates of the stats whose drop is in the list, pushing each rate onto that drop. The
 * nested Bytes and Files renderers read these totals through a WatchFolderFace. When the activity
 * is idle they fall back to the shared idle cell.
 */
package valdelin.model;

import solrafen.frameworks.ui.table.TextAndTooltip;
import solrafen.frameworks.util.PrintUtils;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Drop;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.DropState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.state.HealthState;

import valdelin.WfTransferListener;

public class WfActivity
{
    /**
     * Starts true, so the renderers show the idle cell until the first update decides otherwise.
     */
    private boolean mIdle = true;
    private int mActiveDropsCount;
    private long mAggregatedSpeedBps;
    private long mTotalExpectedFiles;
    private long mTotalFilesSucceeded;
    private long mTotalFilesTransferred;
    private long mTotalExpectedBytes;
    private long mTotalBytesCompleted;
    private long mTotalBytesWritten;
    private long mTotalFailedFiles;

    /**
     * A folder whose health is anything but HEALTHY gets the not-applicable cell, and a null state
     * counts as not HEALTHY too. Only a healthy folder gets the idle cell, so an idle folder that
     * is IMPAIRED shows not-applicable.
     */
    private static TextAndTooltip renderIdle(WatchFolderFace pWfc)
    {
        if (pWfc.getWatchFolderState().getState() != HealthState.HEALTHY) return new TextAndTooltip(Messages.getString("wf.activity.not-applicable"), Messages.getString("wf.activity.not-applicable.tooltip"));
        return new TextAndTooltip(Messages.getString("wf.activity.idle"), Messages.getString("wf.activity.idle.tooltip"));
    }

    public static class Bytes {
        static TextAndTooltip getBytesValue(WfActivity pAc)
        {
            // The same three formatted strings feed both the text and the tooltip messages, so the
            // two always show matching figures. Progress is measured by bytes written, not bytes
            // completed.
            String speed = PrintUtils.stringFromRate(pAc.getAggregatedSpeedBps());
            String written = PrintUtils.stringFromSize(pAc.getTotalBytesWritten());
            String expected = PrintUtils.stringFromSize(pAc.getTotalExpectedBytes());
            return new TextAndTooltip(Messages.getMessage("wf.activity.bytes.value", speed, written, expected), Messages.getMessage("wf.activity.bytes.value.tooltip", speed, written, expected));
        }

        public static TextAndTooltip render(WatchFolderFace pWfc)
        {
            WfActivity ac = pWfc.getActivity();
            if (ac.isIdle()) return renderIdle(pWfc);
            return getBytesValue(ac);
        }

    }


    public static class Files {
        static TextAndTooltip getFilesValue(WfActivity ac)
        {
            // Counts are shown as plain decimals, with transferred files measured against expected
            // files.
            String transferred = String.valueOf(ac.getTotalFilesTransferred());
            String expected = String.valueOf(ac.getTotalExpectedFiles());
            return new TextAndTooltip(Messages.getMessage("wf.activity.files.value", transferred, expected), Messages.getMessage("wf.activity.files.value.tooltip", transferred, expected));
        }

        public static TextAndTooltip render(WatchFolderFace pWfc)
        {
            WfActivity ac = pWfc.getActivity();
            if (ac.isIdle()) return renderIdle(pWfc);
            return getFilesValue(ac);
        }

    }

    public static class Speed
    {
    }


    public long getAggregatedSpeedBps() { return mAggregatedSpeedBps; }

    public long getTotalExpectedFiles() { return mTotalExpectedFiles; }

    public long getTotalFilesSucceeded() { return mTotalFilesSucceeded; }

    public long getTotalFilesTransferred() { return mTotalFilesTransferred; }

    /**
     * The value is not clamped, so it goes negative whenever transferred exceeds expected. With 10
     * expected and 4 transferred it is 6.
     */
    public long getRemainingFiles() { return mTotalExpectedFiles - mTotalFilesTransferred; }

    public long getTotalFailedFiles() { return mTotalFailedFiles; }

    /**
     * Measured against bytes written, the same figure the Bytes cell shows, not against bytes
     * completed.
     */
    public long getRemainingBytes() { return mTotalExpectedBytes - mTotalBytesWritten; }

    public long getTotalExpectedBytes() { return mTotalExpectedBytes; }

    public long getTotalBytesCompleted() { return mTotalBytesCompleted; }

    public long getTotalBytesWritten() { return mTotalBytesWritten; }

    public int getActiveDropsCount() { return mActiveDropsCount; }

    public boolean isIdle() { return mIdle; }

    /**
     * Resets every counter but not mIdle, because update assigns mIdle on each of its paths.
     */
    void clear()
    {
        mActiveDropsCount = 0;
        mAggregatedSpeedBps = 0;
        mTotalExpectedFiles = 0;
        mTotalFilesSucceeded = 0;
        mTotalFilesTransferred = 0;
        mTotalExpectedBytes = 0;
        mTotalBytesCompleted = 0;
        mTotalBytesWritten = 0;
        mTotalFailedFiles = 0;
    }

    /**
     * Shared empty array, so a missing listener can run through the same stats checks and loop as
     * an empty one.
     */
    private static WfTransferListener.WfDropStats[] NO_STATS = new WfTransferListener.WfDropStats[0];

    void update(DropList pDrops, WfTransferListener.ActiveDrops pActiveDrops)
    {
        // The totals below are built with +=, so without this reset each call would add onto the
        // previous call's sums.
        clear();

        int activeDrops = pDrops.activeDropCount();

        if (pActiveDrops == null && activeDrops == 0)
        {
            mIdle = true;
            return;
        }

        // A listener with no stats and no active drops is idle. A listener with one stat while the
        // drop list reports 0 active drops is not idle: mActiveDropsCount stays 0, yet the speed
        // comes from that stat.
        WfTransferListener.WfDropStats[] stats = pActiveDrops == null ? NO_STATS : pActiveDrops.getDropStats();
        if (stats.length == 0 && activeDrops == 0)
        {
            mIdle = true;
            return;
        }

        mIdle = false;

        mActiveDropsCount = activeDrops;

        // Iterates over an array taken from the list model, not over the model itself.
        DropFace[] drops = pDrops.getListModel().toArray(new DropFace[0]);

        for (DropFace df : drops)
        {
            Drop d = df.getDrop();
            // Only drops whose state is in progress add to the totals, so finished drops still in
            // the list do not inflate them.
            if (DropState.isInProgress(d.getState()))
            {
                mTotalExpectedFiles += d.getExpectedFiles();
                mTotalFilesSucceeded += d.getFilesSucceeded();
                mTotalFilesTransferred += d.getFilesTransferred();
                mTotalExpectedBytes += d.getExpectedBytes();
                mTotalBytesCompleted += d.getBytesCompleted();
                mTotalBytesWritten += d.getBytesWritten();
                mTotalFailedFiles += d.getFilesFailed();
            }
        }

        for (WfTransferListener.WfDropStats stat : stats)
        {
            // A stat whose drop id is not found in the list is skipped, adding neither to a drop's
            // rate nor to the total speed.
            DropFace dfc = pDrops.getDrop(stat.getDropId());
            if (dfc != null)
            {
                dfc.setInstantRateBps(stat.getInstantRateBps());
                // The total speed is the sum of the matched instant rates. Drops at 1000 and 500
                // give 1500.
                mAggregatedSpeedBps += stat.getInstantRateBps();
            }
        }
    }
}
