package valdelin;

import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FileTransferListener;
import solrafen.faspmanager.FileTransferSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Very simple file transfer session push listener. Collected drop stats are
 * pulled out with getActiveDrops().
 */
public class WfTransferListener implements FileTransferListener
{
   /** The watchfolder cookie prefix. */
   private static final String SOLRAFEN_WATCHFOLDER_COOKIE_PREFIX = "solrafen:watchfolder"; //$NON-NLS-1$

   /** The Java SDK brokers transfer events. */
   private final FaspManager mFaspManager;

   /** Keyed by watch folder id. */
   private final Map<String, ActiveDrops> mWfToDrops;

   /** Guards mWfToDrops. */
   private final Lock mDropsLock;

   /**
    * Constructor.
    *
    * @param pFaspManager  The Java SDK broker of file transfer events.
    */
   WfTransferListener(FaspManager pFaspManager)
   {
      mFaspManager = pFaspManager;
      mWfToDrops = new HashMap<>();
      mDropsLock = new ReentrantLock();
   }

   /**
    * Registers this listener to start receiving transfer events.
    */
   void connect()
   {
      // With no manager, connect and disconnect do nothing and no events ever arrive.
      if (mFaspManager != null)
         mFaspManager.addListener(this);
   }

   /**
    * Unregisters from receiving transfer events.
    */
   void disconnect()
   {
      if (mFaspManager != null)
         mFaspManager.removeListener(this);
   }

   /* (non-Javadoc)
    * @see solrafen.faspmanager.FileTransferListener#fileSessionEvent(solrafen.faspmanager.FileTransferSession.Event, solrafen.faspmanager.FileTransferSession)
    */
   @Override
   public void fileSessionEvent(FileTransferSession.Event pEvent, FileTransferSession pSession)
   {
      // NOTE: Only transfers with a watch folder cookie are of interest.
      WfCookie wfCookie = WfCookieParser.parse(pSession.getCookie());
      // Transfers without a watch folder cookie are dropped here and leave no entry behind.
      if (wfCookie != null)
      {
         ActiveDrops ad;
         mDropsLock.lock();
         try
         {
            // The bucket for a watch folder is created on its first event of any kind. A pulled
            // result can therefore hold drops that have no rate samples yet.
            ad = mWfToDrops.get(wfCookie.getWfId());
            if (ad == null)
            {
               ad = new ActiveDrops(wfCookie.getWfId());
               mWfToDrops.put(wfCookie.getWfId(), ad);
            }
            ad.handleFileSessionEvent(wfCookie, pEvent, pSession);
         }
         finally
         {
            mDropsLock.unlock();
         }
      }
   }

   /**
    * Returns the currently active drops and clears them.
    *
    * @return the active drops of each watch folder.
    */
   public ActiveDrops[] getActiveDrops()
   {
      // The result is never null. It is an empty array when no watch folder events arrived since
      // the last pull.
      ActiveDrops[] result = null;
      mDropsLock.lock();
      try
      {
         // The snapshot and the clear happen under one lock, so each event lands in exactly one
         // pull. Once an ActiveDrops is returned, the map no longer holds it and later events
         // never touch it; they build fresh buckets.
         result = mWfToDrops.values().toArray(new ActiveDrops[mWfToDrops.size()]);
         mWfToDrops.clear();
      }
      finally
      {
         mDropsLock.unlock();
      }

      return result;
   }

   /**
    * Simple value class.
    */
   private static class WfCookie
   {
      private final String mWfId;
      private final String mWfName;
      private final String mDropId;
      private final String mDropName;

      WfCookie(String pWfId, String pWfName, String pDropId, String pDropName)
      {
         mWfId = pWfId;
         mWfName = pWfName;
         mDropId = pDropId;
         mDropName = pDropName;
      }

      String getWfId()
      {
         return mWfId;
      }

      String getWfName()
      {
         return mWfName;
      }

      String getDropId()
      {
         return mDropId;
      }

      String getDropName()
      {
         return mDropName;
      }
   }

   private static class WfCookieParser
   {
      /*
       * Split into tokens. [solrafen, watchfolder, wf id, wf name, drop id, drop name, etc.,]
       */
      static WfCookie parse(String pCookie)
      {
         // A cookie counts only if it starts with the prefix and splits on ':' into at least six
         // fields. For example "solrafen:watchfolder:w1:Inbox:d7:Batch" gives watch folder id w1,
         // name Inbox, drop id d7 and drop name Batch. A colon inside a name shifts the later
         // fields, and fields past the sixth are ignored.
         if (pCookie.startsWith(SOLRAFEN_WATCHFOLDER_COOKIE_PREFIX))
         {
            String[] splits = pCookie.split(":"); //$NON-NLS-1$
            if (splits.length >= 6)
               return new WfCookie(splits[2], splits[3], splits[4], splits[5]);
         }

         return null;
      }
   }

   /**
    * Stats of the active drops of one watch folder, keyed by drop id.
    */
   public static class ActiveDrops
   {
      private final String mWfId;
      private Map<String, WfDropStats> mDropIdToStats = new HashMap<>();

      ActiveDrops(String pWfId)
      {
         mWfId = pWfId;
      }

      public String getWfId()
      {
         return mWfId;
      }

      public WfDropStats[] getDropStats()
      {
         return mDropIdToStats.values().toArray(new WfDropStats[mDropIdToStats.size()]);
      }

      /* (non-Javadoc)
       * All events come through here.
       */
      private void handleFileSessionEvent(WfCookie pCookie, FileTransferSession.Event pEvent, FileTransferSession pSession)
      {
         WfDropStats dropStats = mDropIdToStats.get(pCookie.getDropId());
         if (dropStats == null)
         {
            dropStats = new WfDropStats(pCookie.getDropId());
            mDropIdToStats.put(pCookie.getDropId(), dropStats);
         }

         // Only PROGRESS events add samples. The instant rate arrives in kbps and is scaled to
         // bits per second, so 250 kbps becomes 250000.
         if (pEvent == FileTransferSession.Event.PROGRESS)
            dropStats.addStats(pSession.getInstantRateKbps() * 1000, pSession.getAvgRateBps());
      }

      /* (non-Javadoc)
       * @see java.lang.Object#toString()
       */
      @Override
      public String toString()
      {
         return "ActiveDrops for watch folder [" + mWfId + "] with [" + mDropIdToStats.size() + "] drops"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      }
   }

   /**
    * Accumulated transfer rates of a single drop.
    */
   public static class WfDropStats
   {
      private final String mDropId;
      private int mCount;
      private long mInstantRateBps;
      private long mAvgRateBps;

      WfDropStats(String pDropId)
      {
         mDropId = pDropId;
      }

      public String getDropId()
      {
         return mDropId;
      }

      /**
       * Instant rates are summed so they can be averaged later, while the average rate simply
       * keeps the latest value reported.
       */
      private void addStats(int pInstantRateBps, long pAvgRateBps)
      {
         mCount++;
         mInstantRateBps += pInstantRateBps;
         mAvgRateBps = pAvgRateBps;
      }

      /**
       * Average the incoming rates and reset.
       *
       * @return the averaged instant rate in bits per second.
       */
      public long getInstantRateBps()
      {
         // The sum is divided by the sample count and the count is reset, so the stored value
         // becomes the average. Samples of 100000 and 300000 give 200000, and a second call with
         // no new samples returns 200000 again.
         if (mCount > 0)
         {
            mInstantRateBps = mInstantRateBps / mCount;
            mCount = 0;
         }

         return mInstantRateBps;
      }

      public long getAvgRateBps()
      {
         return mAvgRateBps;
      }
   }
}
