/*
 * Extends FileInfo with a checksum and a sync state read from XML elements. processXMLElement maps
 * an element name, case-insensitively, to a Key, builds a setter name from "SET_" plus the key's
 * constant name, finds it by reflection through getMethod, converts the text to the key's type and
 * invokes it. setSyncState also drives the inherited transfer state, so every sync-state update
 * moves the file to finished, stopped, transferring or failed.
 */
package xfer;

import solrafen.faspmanager.FileInfo;
import solrafen.faspmanager.TransferUnitInfo;
import solrafen.frameworks.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotFolderFileInfo extends FileInfo
{
  /**
   * Each key binds an XML tag to the parameter type its setter takes; the setter is found by name
   * from the constant, not from the tag.
   */
  private static enum Key
  {
    CHECKSUM(String.class, "CHECKSUM"),
    ERR_DESCRIPTION(String.class, "MESSAGE"),
    NAME(String.class, "NAME"),
    PROGRESS_PCT(int.class, "ST_PROGRESS"),
    SIZE_BYTES(long.class, "SIZE"),
    SYNC_STATE(SyncState.class, "STATUS"),
    WRITTEN_BYTES(long.class, "N_SIZE");

    public final Class<?> type;
    public final String xmlTag;

    /**
     * Linear case-insensitive scan; null when no key matches.
     */
    public static final Key fromXMLTag(String xmlTag)
    {
      for (Key key : values())
        if (key.xmlTag.equalsIgnoreCase(xmlTag))
          return key;
      return null;
    }

    Key(Class<?> type, String xmlTag)
    {
      this.type = type;
      this.xmlTag = xmlTag;
    }
  }

  public static enum SyncState
  {
    DELETED(Messages.getString("HotFolderFileInfo.sync.status.deleted")),
    DONE(Messages.getString("HotFolderFileInfo.sync.status.complete")),
    FAILED(Messages.getString("HotFolderFileInfo.sync.status.error")),
    PENDING(Messages.getString("HotFolderFileInfo.sync.status.pending")),
    QUEUED(Messages.getString("HotFolderFileInfo.sync.status.queued")),
    READY(Messages.getString("HotFolderFileInfo.sync.status.queued")),
    TRANSFERRING(Messages.getString("HotFolderFileInfo.sync.status.transferring")),
    /**
     * Descriptions are fetched once, when the enum initializes, and toString returns that stored
     * text.
     */
    UNKNOWN(Messages.getString("HotFolderFileInfo.sync.status.unknown")),;

    private String description;

    private SyncState(String description)
    {
      this.description = description;
    }

    @Override
    public String toString()
    {
      return description;
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(HotFolderFileInfo.class);

  private String checksum = "";

  private SyncState syncState = SyncState.UNKNOWN;

  public String getChecksum()
  {
    return checksum;
  }

  /**
   * Searches this class's declared methods first so the setters here are found, then falls back to
   * the parent's lookup for setters not declared in this class.
   */
  @Override
  protected Method getMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException
  {
    try
    {
      return HotFolderFileInfo.class.getDeclaredMethod(name, parameterTypes);
    } catch (NoSuchMethodException e)
    {
      return super.getMethod(name, parameterTypes);
    }
  }

  public String getStatusString()
  {
    return getSyncState().toString();
  }

  public SyncState getSyncState()
  {
    return syncState;
  }

  /**
   * Passes the value of a known XML element to the matching setter,
   * converted to the setter's parameter type. Unknown elements are ignored.
   */
  public void processXMLElement(String name, String value)
  {
    final Key key = Key.fromXMLTag(name);
    if (key == null)
      return;

    try
    {
      // Conversion errors are not caught: malformed text such as "abc" for SIZE makes Long.valueOf
      // throw, and SyncState.valueOf needs the exact constant name, so "done" throws.
      final Method setter = getMethod(StringUtils.camelizeUnderscored("SET_" + key.name(), false), key.type);
      if (key.type == int.class)
        setter.invoke(this, Integer.valueOf(value).intValue());
      else if (key.type == long.class)
        setter.invoke(this, Long.valueOf(value).longValue());
      else if (key.type == String.class)
        setter.invoke(this, value);
      else if (key.type == SyncState.class)
        setter.invoke(this, SyncState.valueOf(value));
      else
      {
        assert false : name;
      }
    } catch (InvocationTargetException e)
    {
      // Exceptions thrown inside a setter are logged and not rethrown.
      LOGGER.error(e.getLocalizedMessage(), e);
    } catch (IllegalAccessException e)
    {
      assert false : key;
    } catch (NoSuchMethodException e)
    {
      assert false : key;
    }
  }

  public void setChecksum(String checksum)
  {
    this.checksum = checksum;
  }

  public void setSyncState(SyncState syncState)
  {
    this.syncState = syncState;
    // DELETED and DONE finish, QUEUED, PENDING and READY stop, TRANSFERRING transfers, and FAILED
    // or UNKNOWN fall to FAILED. A null argument is stored and then throws at this switch.
    switch (syncState)
    {
      case DELETED:
      case DONE:
        setState(TransferUnitInfo.State.FINISHED);
        break;
      case QUEUED:
      case PENDING:
      case READY:
        setState(TransferUnitInfo.State.STOPPED);
        break;
      case TRANSFERRING:
        setState(TransferUnitInfo.State.TRANSFERRING);
        break;
      default:
        setState(TransferUnitInfo.State.FAILED);
    }
  }
}
