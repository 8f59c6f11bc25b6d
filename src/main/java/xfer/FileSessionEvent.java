/*
 * Mutable holder pairing a file's FileInfo with the session event type and the Xfer it belongs to;
 * each field stays null until its setter is called.
 */
package xfer;

import solrafen.faspmanager.FileInfo;
import solrafen.faspmanager.FileTransferSession;

public class FileSessionEvent
{
  private FileInfo mFileInfo;
  private FileTransferSession.Event mType;
  private Xfer mXfer;

  public FileInfo getFileInfo()
  {
    return mFileInfo;
  }

  public FileTransferSession.Event getType()
  {
    return mType;
  }

  public Xfer getXfer()
  {
    return mXfer;
  }

  public void setFileInfo(FileInfo pFileInfo)
  {
    mFileInfo = pFileInfo;
  }

  public void setType(FileTransferSession.Event pType)
  {
    mType = pType;
  }

  public void setXfer(Xfer pXfer)
  {
    mXfer = pXfer;
  }

}
