/*
 * Wraps a Drop received from the node together with a locally kept instant transfer rate, and
 * groups static helpers that turn drops into table cell text, tooltips, progress percentages and
 * sort orders. The nested classes Name, Sizes, Dates, State and Files each serve one column. Sizes
 * reads the rate stored on the DropFace, while the others work from the Drop alone. The date
 * format is built once when the class loads and is shared, so all date formatting goes through one
 * synchronized method.
 */
package valdelin.model;

import solrafen.frameworks.ui.table.TextAndTooltip;
import solrafen.frameworks.ui.util.TimeUtils;
import solrafen.frameworks.util.PrintUtils;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Drop;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.DropState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DropFace
{
   private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$
   private static final SimpleDateFormat DROP_FORMAT;
   private static final int DROP_ERROR_REASON_MAX_LENGTH = 115;

   /**
    * The pattern comes from the resource key when it is present. A missing key, or a pattern that
    * SimpleDateFormat rejects, falls back to the default, so DROP_FORMAT is always set.
    */
   static
   {
      String fmt = Messages.getString("wf.drop.date-time.format"); //$NON-NLS-1$
      if (fmt == null)
      {
         fmt = DEFAULT_DATE_FORMAT;
      }

      SimpleDateFormat sdf = null;
      try
      {
         sdf = new SimpleDateFormat(fmt);
      }
      catch (Exception e)
      {
         sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
      }
      DROP_FORMAT = sdf;
   }

   /**
    * SimpleDateFormat keeps mutable state, so the shared instance is only used under this
    * class-level lock. A null date yields an empty string.
    */
   private static synchronized String formatDropDate(Date pDate)
   {
      if (pDate == null)
      {
         return ""; //$NON-NLS-1$
      }

      return DROP_FORMAT.format(pDate);
   }

   public static class Name
   {
      public static String render(Drop pDrop)
      {
         if (pDrop == null)
            return ""; //$NON-NLS-1$

         // Expects an id of at least eight characters. For id "a1b2c3d4e5" and name "Batch" the
         // result is "a1b2c3d4 Batch".
         return pDrop.getId().substring(0, 8) + " " + pDrop.getName(); //$NON-NLS-1$
      }
   }

   public static class Sizes
   {
      public static TextAndTooltip render(DropFace pDrop)
      {
         Drop drop = pDrop.getDrop();
         // A drop that succeeded shows only its byte count. Any other state shows the current
         // speed, bytes written and bytes expected through the message patterns.
         if (drop.getState() == DropState.SUCCEEDED)
         {
            String w = PrintUtils.stringFromSize(drop.getBytesWritten());
            return new TextAndTooltip(w, w);
         }
         String speed = PrintUtils.stringFromRate(pDrop.getInstantRateBps());
         String written = PrintUtils.stringFromSize(drop.getBytesWritten());
         String expected = PrintUtils.stringFromSize(drop.getExpectedBytes());
         return new TextAndTooltip(Messages.getMessage("wf.drop.files.bytes.value", speed, written, expected),
                                   Messages.getMessage("wf.drop.files.bytes.value.tooltip", speed, written, expected));
      }

      /**
       * Returns 0 when both drops are finished or both are not. Otherwise the unfinished drop
       * comes first, because a finished drop compares greater.
       */
      static int compareCompletion(DropFace p1, DropFace p2)
      {
         if (DropState.isFinished(p1.getDrop().getState()) == DropState.isFinished(p2.getDrop().getState()))
            return 0;
         if (DropState.isFinished(p1.getDrop().getState()))
            return 1;
         return -1;
      }

      static int compareCompleted(DropFace p1, DropFace p2)
      {
         return Long.compare(p1.getDrop().getBytesWritten(), p2.getDrop().getBytesWritten());
      }

      static int compareProgress(DropFace p1, DropFace p2)
      {
         Drop d1 = p1.getDrop();
         Drop d2 = p2.getDrop();
         // Progress is the fraction written, so 50 of 200 bytes (0.25) sorts before 30 of 60 bytes
         // (0.5).
         double prog1 = (double) d1.getBytesWritten() / d1.getExpectedBytes();
         double prog2 = (double) d2.getBytesWritten() / d2.getExpectedBytes();

         return Double.compare(prog1, prog2);
      }

      /**
       * Unfinished drops come first, ordered by byte progress. Finished drops follow, ordered by
       * bytes written.
       */
      public static int compare(DropFace p1, DropFace p2)
      {
         int ret = compareCompletion(p1, p2);
         if (ret == 0)
         {
            if (DropState.isFinished(p1.getDrop().getState()))
               ret = compareCompleted(p1, p2);
            else
               ret = compareProgress(p1, p2);
         }

         return ret;
      }
   }

   public static class Dates
   {
      public static TextAndTooltip render(Date pDate)
      {
         Calendar cal = Calendar.getInstance();
         cal.setTime(pDate);
         // The cell text comes from TimeUtils, while the tooltip shows the full date in
         // DROP_FORMAT.
         return new TextAndTooltip(TimeUtils.timeStringFromCalendar(cal), formatDropDate(pDate));
      }
   }

   public static class State
   {
      public static String render(Drop pDrop)
      {
         DropState state = pDrop.getState();
         if (state == DropState.FAILED)
         {
            // A failed drop with an error reason shows the error code and at most the first 115
            // characters of the reason. A failed drop without a reason falls through to the plain
            // "DropState.FAILED.text" key.
            if (pDrop.getError() != null && pDrop.getError().getReason() != null)
            {
               String reason = (pDrop.getError().getReason().length() > DROP_ERROR_REASON_MAX_LENGTH)
                     ? pDrop.getError().getReason().substring(0, DROP_ERROR_REASON_MAX_LENGTH)
                     : pDrop.getError().getReason();
               return Messages.getMessage("DropState.FAILED.error", String.valueOf(pDrop.getError().getCode()), reason);
            }
         }

         return Messages.getString("DropState." + state.name() + ".text"); //$NON-NLS-1$
      }

      public static Integer renderProgress(Drop pDrop)
      {
         double written = pDrop.getBytesWritten();
         double expected = pDrop.getExpectedBytes();
         // No percentage is given when the expected size is zero or negative. Otherwise 300 of 400
         // bytes rounds to 75.
         if (expected <= 0)
            return null;

         return (int) Math.round((written / expected) * 100);
      }
   }

   public static class Files
   {
      static int compareCompletion(Drop p1, Drop p2)
      {
         if (DropState.isFinished(p1.getState()) == DropState.isFinished(p2.getState()))
            return 0;
         if (DropState.isFinished(p1.getState()))
            return 1;
         return -1;
      }

      static int compareCompleted(Drop p1, Drop p2)
      {
         return Long.compare(p1.getFilesTransferred(), p2.getFilesTransferred());
      }

      static int compareProgress(Drop p1, Drop p2)
      {
         // A drop expecting zero files counts as complete (1.0), so it sorts level with fully
         // transferred drops and after partly done ones.
         double prog1 = (p1.getExpectedFiles() == 0) ? 1 : (double) p1.getFilesTransferred() / p1.getExpectedFiles();
         double prog2 = (p2.getExpectedFiles() == 0) ? 1 : (double) p2.getFilesTransferred() / p2.getExpectedFiles();
         return Double.compare(prog1, prog2);
      }

      static int compareExpected(Drop p1, Drop p2)
      {
         return Long.compare(p1.getExpectedFiles(), p2.getExpectedFiles());
      }

      /**
       * Same order as Sizes.compare, but by files. Among unfinished drops with equal progress, the
       * one expecting fewer files comes first.
       */
      public static int compare(Drop p1, Drop p2)
      {
         int ret = compareCompletion(p1, p2);
         if (ret == 0)
         {
            if (DropState.isFinished(p1.getState()))
               ret = compareCompleted(p1, p2);
            else
            {
               ret = compareProgress(p1, p2);
               if (ret == 0)
                  ret = compareExpected(p1, p2);
            }
         }

         return ret;
      }

      public static TextAndTooltip render(Drop pDrop)
      {
         if (pDrop.getState() == DropState.SUCCEEDED)
         {
            String w = String.valueOf(pDrop.getFilesTransferred());
            return new TextAndTooltip(w, w);
         }

         String transferred = String.valueOf(pDrop.getFilesTransferred());
         String total = String.valueOf(pDrop.getExpectedFiles());
         String failed = String.valueOf(pDrop.getFilesFailed());
         // With an expected file count of zero, only the transferred count is shown. Otherwise the
         // transferred, total and failed counts go through the message patterns.
         return (pDrop.getExpectedFiles() == 0)
            ? new TextAndTooltip(transferred,
                                 transferred)
            : new TextAndTooltip(Messages.getMessage("wf.drop.files.completed-on-total", transferred, total, failed),
                                 Messages.getMessage("wf.drop.files.completed-on-total.tooltip", transferred, total, failed));
      }
   }

   private Drop mDrop;
   /**
    * Volatile so that a rate set through setInstantRateBps on one thread is seen by renderers on
    * another. It stays 0 until first set.
    */
   private volatile long mInstantRateBps;

   public DropFace(Drop pDrop)
   {
      mDrop = pDrop;
   }

   public Drop getDrop()
   {
      return mDrop;
   }

   public void setDrop(Drop pDrop)
   {
      mDrop = pDrop;
   }

   public String getId()
   {
      return mDrop.getId();
   }

   public long getInstantRateBps()
   {
      return mInstantRateBps;
   }

   void setInstantRateBps(long pInstantRateBps)
   {
      mInstantRateBps = pInstantRateBps;
   }

   public boolean isInProgress()
   {
      return DropState.isInProgress(getDrop().getState());
   }

   public boolean isFinishedAfter(Date pDate)
   {
      if (isInProgress())
         return false;
      // Only drops no longer in progress qualify, and their end time must be strictly later than
      // the given date.
      return getDrop().getEndTime().compareTo(pDate) > 0;
   }
}
