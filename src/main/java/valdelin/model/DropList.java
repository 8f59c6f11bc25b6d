/*
 * Holds the drops of one watch folder twice: in an ArrayListModel that a bound UI list can
 * observe, and in a map keyed by drop id for lookups. updateDrops changes both together under one
 * lock. It adds new drops, replaces the Drop inside known ones, and can remove those the node no
 * longer reports. getListModel hands out the live model without taking the lock.
 */
package valdelin.model;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Drop;
import com.jgoodies.binding.list.ArrayListModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DropList
{
   /**
    * Shared placeholder with an empty watch folder id.
    */
   public static DropList EMPTY = new DropList(""); //$NON-NLS-1$

   private final Lock mLock = new ReentrantLock();
   private final String mWatchFolderId;
   private final ArrayListModel<DropFace> mListModel;
   private final Map<String, DropFace> mDropMap;

   DropList(String pWatchFolderId)
   {
      mWatchFolderId = pWatchFolderId;
      mListModel = new ArrayListModel<>();
      mDropMap = new HashMap<>();
   }

   public String getWatchFolderId()
   {
      return mWatchFolderId;
   }

   public ArrayListModel<DropFace> getListModel()
   {
      return mListModel;
   }

   public DropFace[] getAllDrops()
   {
      mLock.lock();
      try
      {
         // Copies under the lock, so callers get a snapshot that later updates do not change.
         return mListModel.toArray(new DropFace[mListModel.size()]);
      }
      finally
      {
         mLock.unlock();
      }
   }

   /**
    * Takes no lock. It is only called from updateDrops while the lock is held.
    */
   private DropFace getDrop(Drop pDrop)
   {
      return mDropMap.get(pDrop.getId());
   }

   DropFace getDrop(String pDropId)
   {
      mLock.lock();
      DropFace result;
      try
      {
         result = mDropMap.get(pDropId);
      }
      finally
      {
         mLock.unlock();
      }

     return result;
   }

   int activeDropCount()
   {
      int result = 0;
      mLock.lock();
      try
      {
         for (DropFace d : mListModel)
            if (d.isInProgress())
               result++;
      }
      finally
      {
         mLock.unlock();
      }

      return result;
   }

   /**
    * Like getDrop(Drop), this is only called while updateDrops holds the lock, which keeps the map
    * and the list model in step.
    */
   private void addDrop(Drop pDrop)
   {
      DropFace df = new DropFace(pDrop);
      mDropMap.put(pDrop.getId(), df);
      mListModel.add(df);
   }

   public void updateDrops(List<Drop> pDrops, boolean pRemoveOld)
   {
      // A null list changes nothing, even with pRemoveOld set.
      if (pDrops == null)
         return;

      mLock.lock();
      try
      {
         if (pRemoveOld)
         {
            Set<String> in = new HashSet<>();
            for (Drop d : pDrops)
               in.add(d.getId());
            // Keys are copied first so that entries can be removed while looping. For a map
            // holding a, b and c and new drops b and d, drops a and c leave both the map and the
            // list model before d is added.
            String[] keys = mDropMap.keySet().toArray(new String[mDropMap.size()]);
            for (String s : keys)
            {
               if (!in.contains(s))
               {
                  DropFace rem = mDropMap.remove(s);
                  mListModel.remove(rem);
               }
            }
         }

         for (Drop d : pDrops)
         {
            // A known drop keeps its DropFace, with its list position and last instant rate; only
            // the Drop inside it is replaced, and its row is reported as changed.
            DropFace existing = getDrop(d);
            if (existing == null)
               addDrop(d);
            else
            {
               existing.setDrop(d);
               mListModel.fireContentsChanged(mListModel.indexOf(existing));
            }
         }
      }
      finally
      {
         mLock.unlock();
      }
   }
}
