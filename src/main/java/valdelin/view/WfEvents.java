/*
 * Defines the ActionEvent subclasses the watch-folder views use to request actions on watch
 * folders and drops. Each event carries a WfAction whose name becomes the action command, a
 * timestamp taken at construction, and one of four event IDs that paramString uses to tell the
 * kinds apart. WfEvent carries a success flag that can be set after construction. SearchEvent
 * carries paging settings (start, direction, cursor range and page size) that begin at defaults
 * and can be changed through setters.
 */
package valdelin.view;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.FileState;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;

import java.awt.Component;
import java.awt.MenuComponent;
import java.awt.event.ActionEvent;

import node.rund.model.ServiceFace;

import valdelin.WfAction;
import valdelin.model.DropFace;
import valdelin.model.WatchFolderFace;

public class WfEvents {

  /**
   * ACTION_PERFORMED is 1001, so the IDs are 2001 for WfEvent, 2002 for Drop, 2003 for
   * OpenDropSearchEvent and 2004 for SearchEvent, all above the standard ActionEvent range.
   */
  private static final int WF_EVENT_ID = ActionEvent.ACTION_PERFORMED + 1000;
  private static final int DROP_EVENT_ID = WF_EVENT_ID + 1;
  private static final int OPEN_SEARCH_EVENT_ID = WF_EVENT_ID + 2;
  private static final int SEARCH_EVENT_ID = WF_EVENT_ID + 3;

  public static abstract class AbstractWfEvent extends ActionEvent {

    public AbstractWfEvent(Object pSource, int pId, WfAction pAction) {
      // The command string is pAction.name(), the time is the current clock in milliseconds, and
      // modifiers are 0. A null pAction throws NullPointerException here.
      super(pSource, pId, pAction.name(), System.currentTimeMillis(), 0);
    }

    @Override
    public String paramString() {
      String typeStr;
      // Turns the numeric ID back into its constant name for the string form; any ID not listed
      // shows as "unknown type".
      switch (id) {
        case ACTION_PERFORMED:
          typeStr = "ACTION_PERFORMED";
          break;
        case WF_EVENT_ID:
          typeStr = "WF_EVENT_ID";
          break;
        case DROP_EVENT_ID:
          typeStr = "DROP_EVENT_ID";
          break;
        case OPEN_SEARCH_EVENT_ID:
          typeStr = "OPEN_SEARCH_EVENT_ID";
          break;
        case SEARCH_EVENT_ID:
          typeStr = "SEARCH_EVENT_ID";
          break;
        default:
          typeStr = "unknown type";
          break;
      }
      return typeStr + ",cmd=" + getActionCommand() + ",when=" + getWhen();
    }

    @Override
    public String toString() {
      String srcName = null;
      // Uses the component's name when the source is an AWT Component or MenuComponent and that
      // name is non-null; otherwise the source object itself is printed.
      if (this.source instanceof Component) {
        srcName = ((Component) source).getName();
      } else if (source instanceof MenuComponent) {
        srcName = ((MenuComponent) source).getName();
      }

      return getClass().getName() + "[" + paramString() + "] on "
              + (srcName != null ? srcName : source);
    }
  }

  public static class WfEvent extends AbstractWfEvent {

    private final WatchFolderFace mWatchFolderFace;
    private final WatchFolder mWatchFolder;
    private final ServiceFace mService;
    /**
     * Starts false and is the only mutable field of this event; setSuccess can change it after the
     * event is built.
     */
    private boolean mSuccess;

    public WfEvent(Object pSource, WfAction pAction,
                   WatchFolderFace pWatchFolderFace,
                   WatchFolder pWatchFolder, ServiceFace pService) {
      super(pSource, WF_EVENT_ID, pAction);
      mWatchFolderFace = pWatchFolderFace;
      mWatchFolder = pWatchFolder;
      mService = pService;
    }

    public WatchFolderFace getWatchFolderFace() {
      return mWatchFolderFace;
    }

    public WatchFolder getWatchFolder() {
      return mWatchFolder;
    }

    public ServiceFace getService() {
      return mService;
    }

    public String getWatchFolderId() {
      // Both this method and paramString dereference mWatchFolder, so they throw
      // NullPointerException if the event was built without a watch folder.
      return mWatchFolder.getId();
    }

    public boolean isSuccess() {
      return mSuccess;
    }

    public void setSuccess(boolean pSucess) {
      mSuccess = pSucess;
    }

    @Override
    public String paramString() {
      return super.paramString() + ", wf: " + mWatchFolder.getId();
    }

  }

  /**
   * Identifies the watch folder and drop only by string IDs, whereas the other events hold face
   * objects.
   */
  public static class Drop extends AbstractWfEvent {

    private final String mWatchFolderId;
    private final String mDropId;

    public Drop(Object pSource, WfAction pAction,
                String pWatchFolderId,
                String pDropId) {
      super(pSource, DROP_EVENT_ID, pAction);
      mWatchFolderId = pWatchFolderId;
      mDropId = pDropId;
    }

    public String getWatchFolderId() {
      return mWatchFolderId;
    }

    public String getDropId() {
      return mDropId;
    }

    @Override
    public String paramString() {
      return super.paramString() + ", wf: " + mWatchFolderId + ", drop: " + mDropId;
    }
  }

  /**
   * Does not override paramString, so its string form shows only the type, command and time.
   */
  public static class OpenDropSearchEvent extends AbstractWfEvent {

    private final WatchFolderFace mWatchFolder;
    private final DropFace mDrop;

    public OpenDropSearchEvent(Object pSource, WfAction pAction,
                               WatchFolderFace pWatchFolder,
                               DropFace pDrop) {
      super(pSource, OPEN_SEARCH_EVENT_ID, pAction);
      mWatchFolder = pWatchFolder;
      mDrop = pDrop;
    }

    public WatchFolderFace getWatchFolder() {
      return mWatchFolder;
    }

    public DropFace getDrop() {
      return mDrop;
    }
  }

  public static class SearchEvent extends AbstractWfEvent {

    private final WatchFolderFace mWatchFolder;
    private final FileState[] mFileStates;
    /**
     * Unlike the watch folder, the drop is not final and can be replaced with setDrop.
     */
    private DropFace mDrop;

    /**
     * The paging defaults are start true, forward true, a cursor range from "-inf" to "+inf", and
     * a page size of 1000.
     */
    private boolean mStart = true;
    private boolean mForward = true;
    private String mCursor = "-inf";
    private String mEndCursor = "+inf";
    private long mPageSize = 1000l;

    public SearchEvent(Object pSource, WfAction pAction,
                       WatchFolderFace pWatchFolder,
                       DropFace pDrop,
                       FileState[] pFileStates) {
      super(pSource, SEARCH_EVENT_ID, pAction);
      mWatchFolder = pWatchFolder;
      mDrop = pDrop;
      mFileStates = pFileStates;
    }

    public WatchFolderFace getWatchFolder() {
      return mWatchFolder;
    }

    public String getWatchFolderId() {
      // Reaches the ID through the face's wrapped WatchFolder, so both the face and its
      // WatchFolder must be non-null.
      return mWatchFolder.getWatchFolder().getId();
    }

    public DropFace getDrop() {
      return mDrop;
    }

    public void setDrop(DropFace pDrop) {
      mDrop = pDrop;
    }

    public FileState[] getFileStates() {
      // Returns the array passed to the constructor, not a copy, so changes to it are seen by
      // every holder.
      return mFileStates;
    }

    public boolean isStart() {
      return mStart;
    }

    public void setStart(boolean pStart) {
      mStart = pStart;
    }

    public boolean isForward() {
      return mForward;
    }

    public void setForward(boolean pForward) {
      mForward = pForward;
    }

    public String getCursor() {
      return mCursor;
    }

    public void setCursor(String pCursor) {
      mCursor = pCursor;
    }

    public String getEndCursor() {
      return mEndCursor;
    }

    public void setEndCursor(String pEndCursor) {
      mEndCursor = pEndCursor;
    }

    public long getPageSize() {
      return mPageSize;
    }

    public void setPageSize(long pPageSize) {
      mPageSize = pPageSize;
    }
  }
}
