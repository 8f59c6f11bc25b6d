/*
 * Renders a File's state, size and modification time as display text through static helpers, each
 * returning an empty string for a null file. A FileFace instance only wraps one File. The shared
 * date format is built once at class load from a resource key, and the nested types also serve as
 * column classes in FileTableModel.
 */
package valdelin.model;

import static valdelin.model.Messages.getMessage;
import static valdelin.model.Messages.getString;

import solrafen.frameworks.util.PrintUtils;

import com.valrinex.sdk.nodecommand.response.FileException;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.File;
import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.FileState;

import java.text.SimpleDateFormat;

public class FileFace {
  private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$
  private static final SimpleDateFormat FILE_FORMAT;
  static {
    String fmt = getString("wf.file.date-time.format"); //$NON-NLS-1$
    if (fmt == null) {
      fmt = DEFAULT_DATE_FORMAT;
    }
    SimpleDateFormat sdf = null;
    // A missing key or a pattern SimpleDateFormat rejects both fall back to the default pattern.
    try {
      sdf = new SimpleDateFormat(fmt);
    } catch (Exception e) {
      sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
    }
    FILE_FORMAT = sdf;
  }

  /**
   * Empty type; FileTableModel uses it only as the PATH column class.
   */
  public static class Path { }

  public static class State {


    private static String toFileExceptionString(FileException pEx) {
      if (pEx == null) {
        return ""; //$NON-NLS-1$
      }
      return getMessage("wf.file.exception", String.valueOf(pEx.getCode()), pEx.getReason()); //$NON-NLS-1$
    }

    /**
     * Caller must ensure getError() is non-null. Picks the local or remote transfer and post
     * errors; in tooltip form a newline after the transfer text puts the post text on its own
     * line.
     */
    private static String toSideErrorString(File pFile, boolean pLocal, boolean pTooltip) {
      FileException transfer = pLocal ? pFile.getError().getLocalTransfer() : pFile.getError().getRemoteTransfer();
      FileException post = pLocal ? pFile.getError().getLocalPost() : pFile.getError().getRemotePost();
      if (transfer == null && post == null) {
        return ""; //$NON-NLS-1$
      }
      String stransfer = ""; //$NON-NLS-1$
      if (transfer != null) {
        stransfer = toFileExceptionString(transfer);
        if (pTooltip) {
          stransfer += "\n"; //$NON-NLS-1$
        }
      }

      String spost = ""; //$NON-NLS-1$
      if (post != null) {
        spost = toFileExceptionString(post);
      }
      return getMessage("wf.file." + (pLocal ? "local" : "remote") + ".error", stransfer, spost); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static String render(FileState pState) {
      // The key is built from the enum name, e.g. FileState.X.text for a constant named X.
      return getString("FileState." + pState.name() + ".text"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static String toStateString(File pFile, boolean pTooltip) {
      if (pFile == null) {
        return ""; //$NON-NLS-1$
      }
      String state = render(pFile.getState());
      // With an error, the state text is wrapped together with the local and remote error texts,
      // each empty when that side has no error.
      if (pFile.getError() != null) {
        String local = toSideErrorString(pFile, true, pTooltip);
        String remote = toSideErrorString(pFile, false, pTooltip);
        state = getMessage("wf.file.error", state, local, remote); //$NON-NLS-1$
      }
      return state;
    }

    public static String render(File pFile) {
      return toStateString(pFile, false);
    }

    public static String toFullStateString(File pFile) {
      return toStateString(pFile, true);
    }
  }


  public static class Size {
    public static String render(File pFile) {
      return pFile == null ? "" : PrintUtils.stringFromSize(pFile.getSize()); //$NON-NLS-1$
    }
  }


  public static class ModificationTime {
    /**
     * Synchronized because the one shared SimpleDateFormat isn't thread-safe.
     */
    public static synchronized String render(File pFile) {
      return pFile == null || pFile.getModificationTime() == null ?
          "" : FILE_FORMAT.format(pFile.getModificationTime()); //$NON-NLS-1$
    }
  }
  public FileFace(File pFile) {
    mFile = pFile;
  }

  public File getFile() {
    return mFile;
  }

  private File mFile;
}
