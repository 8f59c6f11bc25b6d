/*
 * Edits a hot folder job's list of exclude patterns through the inherited list model: setJob fills
 * the model from the job, and handleOk, after validation, writes the model back.
 */
package xfer.view;

import solrafen.frameworks.ui.view.ViewUtils;

import java.awt.Component;
import java.util.List;

import xfer.MyHotFolderJob;

/**
 * Handles Filters tab for H.Folder dialog
 */
public class HFFiltersTab extends CMFiltersTab implements HotFolderDialog.HotFolderDialogTab {

	private static final long serialVersionUID = 1L;

	private MyHotFolderJob job = null;

	@Override
	public boolean handleOk() {
		if (!validateInput()) {
			return false;
		}

		// The job's own list object is cleared and refilled in model order rather than replaced.
		List<String> excludePatterns = job.getExcludePatterns();
		excludePatterns.clear();
		for (int i = 0; i < excludeListModel.size(); i++) {
			excludePatterns.add((String) excludeListModel.get(i));
		}

		return true;
	}

	@Override
	public void setEditable(boolean pEditable) {
		ViewUtils.setContentsEditable(this, pEditable, new Component[0]);
	}

	@Override
	public void setJob(MyHotFolderJob job) {
		this.job = job;
		if (job == null)
			return;

		// Clearing first keeps patterns from a previously shown job out of the list.
		excludeListModel.removeAllElements();
		for (String s : job.getExcludePatterns())
			excludeListModel.addElement(s);

		updateButtonsView();
	}

}
