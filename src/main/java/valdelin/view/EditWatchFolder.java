/*
 * Builds the tabbed editor for one watch folder: six tabs (basics, settings, transfer, file
 * handling, growing files, packages) that all share one WatchFolderPm. validateWatchFolder runs
 * its checks in a fixed order: authentication on the basics tab first, then the model-wide
 * validation, then the transfer tab's content-protect check. The result depends on the model's
 * validation errors.
 */
package valdelin.view;

import com.jgoodies.validation.ValidationResultModel;

import connection.PeerManager;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import keys.KeyPairList;

import net.miginfocom.layout.PlatformDefaults;
import net.miginfocom.swing.SwingComponentWrapper;
import net.miginfocom.swing.SwingContainerWrapper;

import node.NodeConnector;
import node.rund.model.ServiceFace;

import pref.UserPref;

import valdelin.model.WatchFolderPm;

public class EditWatchFolder extends JPanel {

	private class WfValidationListener implements PropertyChangeListener {

		@Override
		public void propertyChange(final PropertyChangeEvent pEvt) {
		}
	}

	private WatchFolderPm mWatchFolderPm;

	private JTabbedPane mTabbedPane;
	private WfBasics mWfBasics;
	private WfSettings mWfSettings;
	private WfTransfer mTransfer;
	private JPanel mFileHandling;
	private JPanel mGrowingFiles;
	private JPanel mPackages;

	EditWatchFolder(final WatchFolderPm pWatchFolderPm, final ServiceFace pService,
			final NodeConnector pNodeConnector, final UserPref pUserPrefs, final PeerManager pPeerManager,
			final KeyPairList pKeys, final boolean pAdmin) {
		super(new BorderLayout());
		mWatchFolderPm = pWatchFolderPm;
		mWatchFolderPm.addPropertyChangeListener(new WfValidationListener());
		initGui(pService, pNodeConnector, pUserPrefs, pPeerManager, pKeys, pAdmin);
	}

	/**
	 * Gives a tab twice the inset on top, none on the left, and the inset at bottom and right;
	 * with i of 6 that is 12, 0, 6, 6.
	 */
	private void setBorders(final WfTab pTab, final int i) {
		pTab.setBorder(BorderFactory.createEmptyBorder(2 * i, 0, i, i));
	}

	private void initGui(final ServiceFace pService, final NodeConnector pNodeConnector, final UserPref pUserPrefs,
			final PeerManager pPeerManager, final KeyPairList pKeys, final boolean pAdminRights) {
		mTabbedPane = new JTabbedPane();
		// The inset comes from MigLayout's platform default panel insets, converted to pixels for
		// this tabbed pane.
		final int i = PlatformDefaults.getPanelInsets(0).getPixels(mTabbedPane.getHeight(),
				new SwingContainerWrapper(getParent()), new SwingComponentWrapper(mTabbedPane));
		add(mTabbedPane, BorderLayout.CENTER);

		mWfBasics = new WfBasics(mWatchFolderPm, pService, pNodeConnector, pUserPrefs, pPeerManager, pKeys, pAdminRights);
		// Only the basics and settings tabs get these borders; the other four tabs are added as
		// built.
		setBorders(mWfBasics, i);
		mWfSettings = new WfSettings(mWatchFolderPm);
		setBorders(mWfSettings, i);
		mTransfer = new WfTransfer(mWatchFolderPm);
		mFileHandling = new WfFileHandling(mWatchFolderPm, pNodeConnector);
		mGrowingFiles = new WfGrowingFiles(mWatchFolderPm);
		mPackages = new WfPackages(mWatchFolderPm);

		mTabbedPane.addTab(Messages.getString("edit.wf-basic.title"), mWfBasics);
		mTabbedPane.addTab(Messages.getString("edit.wf-settings.title"), mWfSettings);
		mTabbedPane.addTab(Messages.getString("edit.transfer.title"), mTransfer);
		mTabbedPane.addTab(Messages.getString("edit.file-handling.title"), mFileHandling);
		mTabbedPane.addTab(Messages.getString("edit.growing-files.title"), mGrowingFiles);
		mTabbedPane.addTab(Messages.getString("edit.packages-drops.title"), mPackages);
	}

	boolean validateWatchFolder() {
		// If the authentication update fails, the rest is skipped and the editor reports invalid
		// without refreshing the validation result.
		if (mWfBasics.updateAuthentication()) {
			final ValidationResultModel vm = mWatchFolderPm.updateValidationResult();
			// Its outcome does not affect the return value, which depends only on the model's
			// errors.
			mTransfer.validateContentProtect();
			return !vm.hasErrors();
		}
		return false;
	}
}
