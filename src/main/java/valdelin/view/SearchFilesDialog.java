/*
 * Holds one ViewFiles for its whole lifetime and passes both kinds of request to it unchanged.
 * setSearch takes a watch folder with an optional drop, and setSearchResult takes files already
 * found. What is listed, and how paging works, is decided in ViewFiles.
 */
package valdelin.view;

import solrafen.frameworks.ui.view.CloseDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Map;

import javax.swing.Action;

import com.valrinex.sdk.nodecommand.services.valdelin.model.drops.Files;

import valdelin.WfAction;
import valdelin.model.DropFace;
import valdelin.model.WatchFolderFace;

/**
 * Non-modal dialog to search and page through the files of a drop, or of all the drops of a watch
 * folder, over a {@link ViewFiles}.
 */
public class SearchFilesDialog extends CloseDialog
{
  private static final long serialVersionUID = 1L;

  private final ViewFiles mViewFiles;

  public SearchFilesDialog(Frame pOwner, Map<WfAction, Action> pActionMap)
  {
    super(pOwner, Messages.getString("wf.files.dialog.title"), false);
    mViewFiles = new ViewFiles("search-files-dialog", pActionMap);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mViewFiles, BorderLayout.CENTER);
    // The size is set before pack, so pack gives 900 by 500 instead of the content's own preferred
    // size. Centring on pOwner comes after pack, once the size is known.
    setPreferredSize(new Dimension(900, 500));
    pack();
    setLocationRelativeTo(pOwner);
  }

  /**
   * Shows the files of a drop; with a null drop, the search covers every drop of the watch folder.
   */
  public void searchOnDrop(WatchFolderFace pWatchFolder, DropFace pDrop)
  {
    mViewFiles.setSearch(pWatchFolder, pDrop);
  }

  /**
   * Shows the files a search found.
   */
  public void searchOnWatchFolder(WfEvents.SearchEvent pEv, Files pFiles)
  {
    mViewFiles.setSearchResult(pEv, pFiles);
  }
}
