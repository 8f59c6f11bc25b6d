/*
 * Shows the transfer manager's hot folder jobs in a job table and drives their start, stop, remove
 * and edit actions from a toolbar and a popup menu. The constructor fills the table, wires the
 * popup items to actions looked up in the shared action map, and then calls updateActions, which
 * recomputes each action's enabled state and the popup's edit and refresh items from the current
 * selection. Every start, stop, remove or confirmed edit writes the hot folder configuration
 * afterwards through Helpers.saveHotFolderConf.
 */
package calsalor;

import solrafen.frameworks.ui.view.LookAndFeel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JOptionPane;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationActionMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

import xfer.HotFolderJob;
import xfer.Job;
import xfer.MyHotFolderJob;
import xfer.view.HotFolderDialog;

public class HotFolderPanel extends JobPanel {

  private static final Logger LOGGER = LoggerFactory.getLogger(HotFolderPanel.class);

  private static final long serialVersionUID = -3805191425770269999L;

  private ApplicationActionMap actionMap = Application.getInstance().getContext()
      .getActionMap(this);

  private HotFolderTablePopupMenu popup;

  public HotFolderPanel() {
    super(JobTable.ViewType.HOT_FOLDERS);
    // Only HotFolderJob instances go into this table; other job types held by the transfer manager
    // are skipped.
    for (Job job : Context.getXferManager().getJobs()) {
      if (job instanceof HotFolderJob) {
        jobTable.addJob(job);
      }
    }

    popup = new HotFolderTablePopupMenu();
    popup.setName("HotFolderPanel.popup");
    jobTable.setPopupMenu(popup);

    // Popup items share the action map's Action objects with the toolbar, so enabling or disabling
    // an action in updateActions affects both places.
    popup.setEditAction(actionMap.get("editSelectedJob"));
    popup.setRemoveAction(actionMap.get("removeSelectedJobs"));
    popup.setStartAction(actionMap.get("startSelectedJobs"));
    popup.setStopAction(actionMap.get("stopSelectedJobs"));

    updateActions();
  }

  @Override
  @Action
  public void editSelectedJob() {
    // The cast requires the selected job to be a MyHotFolderJob; edit is enabled only when exactly
    // one MyHotFolderJob is selected.
    MyHotFolderJob job = (MyHotFolderJob) getSelectedJob();
    // Nothing is notified or saved unless the dialog reports OK; on cancel the job is left as the
    // dialog leaves it.
    HotFolderDialog hfdlg = Context.getHotFolderDialog();
    hfdlg.showEditDialog(job);
    if (hfdlg.isOK()) {
      Helpers.hotFolderModified(job);
      Helpers.saveHotFolderConf();
      // Asks Context to refresh the hot folder stats for this panel, passing the fixed argument
      // 2000.
      Context.doRefreshHotFolderStatsAction(this, 2000);
    }
  }

  @Override
  protected void initGUI() {
    super.initGUI();
    // The toolbar built by the superclass is cleared and rebuilt, leaving start and stop, a
    // margin-wide gap, then remove, with trailing glue holding the buttons to the left edge.
    toolBar.removeAll();

    toolBar.add(startButton);
    toolBar.add(stopButton);
    toolBar.add(Box.createHorizontalStrut(LookAndFeel.MARGIN));
    toolBar.add(removeButton);
    toolBar.add(Box.createHorizontalGlue());
  }

  /**
   * Overrides the default behavior so that the hot folder configuration is saved when
   * a hot folder is removed.
   */
  @Action
  @Override
  public void removeSelectedJobs() {

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Remove HF: " + toDebugString(selectedJobs));
    }
    Job[] jobs = getSelectedJobs();
    // The count is put into the plural message; for example, three selected jobs give the
    // "multiple" text with 3 and the "multiple" title.
    String message = jobs.length > 1
        ? Messages
            .getMessage("HotFolderPanel.hot-folder.delete.confirm.message.multiple", jobs.length)
        : Messages.getString("HotFolderPanel.hot-folder.delete.confirm.message.single");

    String title = jobs.length > 1
        ? Messages.getString("HotFolderPanel.hot-folder.delete.confirm.title.multiple")
        : Messages.getString("HotFolderPanel.hot-folder.delete.confirm.title.single");

    if (JOptionPane.showConfirmDialog(getTopLevelAncestor(),
        message,
        title,
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE)
        != JOptionPane.YES_OPTION) {
      return;
    }
    for (Job job : jobs) {
      xferManager.removeJob(job);
    }

    // Removal from the transfer manager happens first, then the deletion is reported for the whole
    // batch, then the configuration is saved once.
    Helpers.hotFolderDeleted(jobs);
    Helpers.saveHotFolderConf();
  }

  /**
   * Delegates to the popup, which the constructor creates, so this must not be called before
   * construction has finished.
   */
  protected void setNewAction(javax.swing.Action a) {
    popup.setNewAction(a);
  }

  protected void setRefreshAction(javax.swing.Action a) {
    popup.setRefreshAction(a);
  }

  /**
   * Overrides the default behavior so that the hot folder configuration is saved when
   * a hot folder is started.
   */
  @Action
  @Override
  public void startSelectedJobs() {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Start HF: " + toDebugString(selectedJobs));
    }
    super.startSelectedJobs();
    Helpers.saveHotFolderConf();
  }

  /**
   * Overrides the default behavior so that the hot folder configuration is saved when
   * a hot folder is stopped.
   */
  @Action
  @Override
  public void stopSelectedJobs() {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Stop HF: " + toDebugString(selectedJobs));
    }
    super.stopSelectedJobs();
    Helpers.saveHotFolderConf();
  }

  @Override
  protected void updateActions() {
    // Field initializers run only after the superclass constructor returns, so a call made during
    // superclass construction finds actionMap null and does nothing.
    if (actionMap == null) {
      return;
    }
    Job[] jobs = getSelectedJobs();
    boolean enableStop = false;
    boolean enableStart = false;
    // Starts true and is cleared below unless exactly one MyHotFolderJob is selected.
    boolean enableEdit = true;
    boolean showRefresh = false;
    // The edit item gets its action back, which a job without a peer below replaces again.
    if (popup != null) {
      // Each call first resets the edit item to the editSelectedJob action, undoing any
      // replacement made for an earlier selection.
      for (ActionListener listener : popup.editMenuItem.getActionListeners()) {
        popup.editMenuItem.removeActionListener(listener);
      }
      popup.editMenuItem.addActionListener(actionMap.get("editSelectedJob"));
    }
    for (Job job : jobs) {
      if (job instanceof MyHotFolderJob) {
        MyHotFolderJob myJob = (MyHotFolderJob) job;
        if (myJob.isDisabled()) {
          enableStart = true;
        } else {
          enableStop = true;
        }
        // A selected job with no peer swaps the edit item's listener for a dialog that shows its
        // owner, so choosing Edit shows that message instead of editing.
        if (myJob.getPeer() == null && popup != null) {
          for (ActionListener listener : popup.editMenuItem.getActionListeners()) {
            popup.editMenuItem.removeActionListener(listener);
          }
          popup.editMenuItem.setText(Messages.getString("JobTablePopupMenu.edit.menu"));
          final String message = Messages.getMessage("JobTablePopupMenu.owner.menu", myJob.getOwner());

          popup.editMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              JOptionPane.showMessageDialog(null, message);
            }
          });
        }
        // The refresh item is shown if at least one selected hot folder job is an upload.
        if (myJob.isUpload()) {
          showRefresh = true;
        }
      }
    }

    if (jobs.length != 1 || !(jobs[0] instanceof MyHotFolderJob)) {
      enableEdit = false;
    }

    // Start, stop and remove also need a writable hot folder configuration, while edit depends
    // only on the selection.
    boolean writeAccess = Environment.isHotFolderConfWritable();
    actionMap.get("startSelectedJobs").setEnabled(writeAccess && enableStart);
    actionMap.get("stopSelectedJobs").setEnabled(writeAccess && enableStop);
    // Remove is enabled for any non-empty selection, whatever the job types in it.
    actionMap.get("removeSelectedJobs").setEnabled(writeAccess && jobs.length > 0);
    actionMap.get("editSelectedJob").setEnabled(enableEdit);

    if (popup != null) {
      popup.refreshMenuItem.setVisible(showRefresh);
    }
  }
}
