package xfer.view;

import solrafen.faspmanager.DeleteSource;
import solrafen.frameworks.qa.QaInstrumentation;
import solrafen.frameworks.ui.view.LookAndFeel;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;

import connection.CxnUtils;
import connection.Peer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remote.AsNodeHost;

import resources.Environment;

import calsalor.Context;

import xfer.MyHotFolderJob;

/**
 * Dialog showing hot-folder attributes
 * 
 */
public class HotFolderDialog extends OKCancelDialog
{

    private enum Mode
    {

        EDIT, NEW
    }

    public interface HotFolderDialogTab
    {

        /**
         * Action to perform when OK button of dialog pressed
         */
        public boolean handleOk();

        /**
         * Enable or disable editing of the contents
         * 
         * @param pEnabled true to enable editing
         */
        public void setEditable(boolean pEnabled);

        /**
         * Set the hotfolder providing the attributes to show
         */
        public void setJob(MyHotFolderJob pJob);

        /**
         * Validate user input of tab. Invalid input should be reported to the user.
         * 
         * @return true if input is valid
         */
        public boolean validateInput();
    }

    private final static Dimension DEFAULT_HOT_FOLDER_DIALOG_DIMENSION = new Dimension(700, 400);

    private static final Logger LOGGER = LoggerFactory.getLogger(HotFolderDialog.class);

    /**
     * Only a Dialog or a Frame can own the dialog; any other Window type throws
     * IllegalArgumentException.
     */
    public static HotFolderDialog getInstance(final Window pOwner, final boolean pModal)
    {
        if (pOwner instanceof Dialog)
        {
            return new HotFolderDialog((Dialog) pOwner, pModal);
        }
        else if (pOwner instanceof Frame)
        {
            return new HotFolderDialog((Frame) pOwner, pModal);
        }
        else
        {
            throw new IllegalArgumentException("Dialog or Frame expected for owner");
        }
    }

    private HFFileHandlingTab mFileHandlingTab;

    private HFFiltersTab mFiltersTab;

    private MyHotFolderJob mJob = null;

    private HFMainTab mMainTab;

    /**
     * Defaults to NEW; both show methods set the mode explicitly before the dialog is shown.
     */
    private Mode mMode = Mode.NEW;
    private HFSecurityTab mSecurityTab;

    private JTabbedPane mTabbedPane;

    private HFTrackingTab mTrackingTab;

    private HFXferTab mXferTab;

    /**
     * Create a HotFolderDialog
     */
    public HotFolderDialog(final Dialog pOwner, boolean pModal)
    {
        super(pOwner, pModal);
        init();
    }

    /**
     * Create a HotFolderDialog
     */
    public HotFolderDialog(final Frame pOwner, boolean pModal)
    {
        super(pOwner, pModal);
        init();
    }

    public MyHotFolderJob getJob()
    {
        return mJob;
    }

    public Mode getMode()
    {
        return mMode;
    }

    @Override
    protected void handleCancelActionPerformed(final ActionEvent pE)
    {

    }

    /**
     * The tabs write their values first, so the permission check below reads the edited job. Their
     * boolean results are ignored, and a remote error returns false after it has been shown.
     */
    @Override
    protected boolean isOkActionPerformed(final ActionEvent pE)
    {
        // tabs provide OK handlers
        for (final Component c : mTabbedPane.getComponents())
        {
            ((HotFolderDialogTab) c).handleOk();
        }

        // this is the URL of the node
        final URL url = mJob.getPeer().getUrl();

        // check destination permissions
        if ((url != null) && (mJob.isUpload() || (mJob.getDeleteSource() != null) &&
                (mJob.getDeleteSource() != DeleteSource.OFF)))
        {
            // check destination path permissions for uploading and
            // check source path permissions for "delete source files" if
            // downloading
            try
            {
                // Any failure here, whether creating the node, connecting or denied permissions,
                // ends up in the catch below.
                AsNodeHost node = CxnUtils.createNodeHost(mJob.getPeer());
                // login
                node.connect(null);
                // An upload checks the destination path with no source paths. A download passes a
                // null destination and checks the single remote path as a source, for
                // delete-source.
                node.verifyShares2Permissions(mJob.isUpload(), mJob.isUpload() ? mJob.getDestPath() : null,
                        !mJob.isUpload() ? new String[] { mJob.getRemotePath() } : new String[0],
                        mJob.getDeleteSource(), true);
            }
            catch (Exception e)
            {
                ViewUtils.logAndShowError(LOGGER, getParent(), e);
                return false;
            }
        }

        return true;
    }

    @Override
    protected void handleOkActionPerformed(final ActionEvent pE)
    {

    }

    /**
     * Update dependent controls based on the new selection
     */
    private void handlePeerPropertyChange(Peer pPeer)
    {
        // The file-handling tab is the only tab that follows the peer selection.
        mFileHandlingTab.setSelectedPeer(pPeer);
    }

    /**
     * Propagate the transfer direction to the dependent tabs
     */
    private void handleUploadPropertyChange(final PropertyChangeEvent pE)
    {
        // The event value is cast to Boolean, so the "upload" property must always carry a
        // Boolean.
        mXferTab.setDirection((Boolean) pE.getNewValue());
        mFileHandlingTab.handleUploadPropertyChange((Boolean) pE.getNewValue());
        // security tab is only updated when a job is set
        if (mJob != null)
        {
            mSecurityTab.handleUploadPropertyChange((Boolean) pE.getNewValue());
        }
    }

    @Override
    protected void disposeDialog()
    {
        // remove reference to job before closing the dialog
        setJob(null);
        super.disposeDialog();
    }

    private void init()
    {
        initGUI();

        // Listeners can only be attached after initGUI, because it is what creates mMainTab.
        mMainTab.addPropertyChangeListener("upload", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(final PropertyChangeEvent pE)
            {
                handleUploadPropertyChange(pE);
            }
        });

        mMainTab.addPropertyChangeListener("peer", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(final PropertyChangeEvent pE)
            {
                handlePeerPropertyChange((Peer) pE.getNewValue());
            }
        });

        // This runs after the listeners are attached, so any "peer" change it fires is forwarded
        // to the file-handling tab.
        mMainTab.setPeerManager(Context.getPeerManager());

    }

    private void initGUI()
    {
        setSize(DEFAULT_HOT_FOLDER_DIALOG_DIMENSION);

        getContentPane().setLayout(new GridBagLayout());

        mTabbedPane = new JTabbedPane();
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(LookAndFeel.MARGIN, LookAndFeel.MARGIN, LookAndFeel.MARGIN, LookAndFeel.MARGIN);
        // Non-zero weights together with fill BOTH let the tabbed pane take all the spare space
        // when the dialog is resized.
        gbc.weighty = 0.1;
        gbc.weightx = 0.1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy = 0;
        gbc.gridx = 0;
        getContentPane().add(mTabbedPane, gbc);

        // Every component added to mTabbedPane must implement HotFolderDialogTab, because the
        // loops over getComponents() cast without checking. The main tab must stay at index 0 for
        // showNewDialog.
        mMainTab = new HFMainTab();
        mTabbedPane.addTab(Messages.getString("HotFolderDialog.hot-folder.tab-name"), null, mMainTab, null);

        mXferTab = new HFXferTab();
        mTabbedPane.addTab(Messages.getString("HotFolderDialog.transfer.tab-name"), null, mXferTab, null);

        mTrackingTab = new HFTrackingTab();
        mTabbedPane.addTab(Messages.getString("HotFolderDialog.tracking.tab-name"), null, mTrackingTab, null);

        mFiltersTab = new HFFiltersTab();
        mTabbedPane.addTab(Messages.getString("HotFolderDialog.filters.tab-name"), null, mFiltersTab, null);

        mSecurityTab = new HFSecurityTab();
        mTabbedPane.addTab(Messages.getString("HotFolderDialog.security.tab-name"), null, mSecurityTab, null);

        mFileHandlingTab = new HFFileHandlingTab();
        mTabbedPane.addTab(Messages.getString("HotFolderDialog.file-handling.tab-name"), null, mFileHandlingTab, null);

        // Called last, once every tab field has been assigned.
        QaInstrumentation.ensureNamedFields(this, true);
    }

    /**
     * Update the job attributes in use by the dialog. The Hotfolder job is used for data and permissions (to disable
     * contents if hotfolder configuration is not writable).
     */
    private void setJob(MyHotFolderJob pJob)
    {
        // Each tab gets the same job and the same editability. When the hot-folder configuration
        // is not writable, every tab is read-only and OK is disabled.
        mJob = pJob;
        // permissions
        final boolean editable = Environment.isHotFolderConfWritable();
        for (final Component c : mTabbedPane.getComponents())
        {
            ((HotFolderDialogTab) c).setJob(pJob);
            ((HotFolderDialogTab) c).setEditable(editable);
        }
        if (editable)
        {
            getOkAction().setEnabled(true);
        }
        else
        {
            // disabled unless the hotfolder conf is writable
            getOkAction().setEnabled(false);
        }
    }

    public void setMode(Mode mode)
    {
        this.mMode = mode;
    }

    /**
     * Show dialog with a hot-folder to edit
     * 
     * @param pHotFolderJob
     */
    public void showEditDialog(MyHotFolderJob pHotFolderJob)
    {
        // The mode and job are set before setVisible, so the tabs are filled and the mode is known
        // when validation runs. getName() requires a non-null job.
        setMode(Mode.EDIT);
        setJob(pHotFolderJob);
        setTitle(Messages.getMessage("HotFolderDialog.edit.title", pHotFolderJob.getName()));
        setVisible(true);
    }

    /**
     * Show dialog to create a new hot-folder. The attributes given by the HotFolderJob are shown.
     * 
     * @param pHotFolderJob
     */
    public void showNewDialog(MyHotFolderJob pHotFolderJob)
    {
        setMode(Mode.NEW);
        setJob(pHotFolderJob);
        setTitle(Messages.getString("HotFolderDialog.new.title"));
        // make sure the first tab is on top
        mTabbedPane.setSelectedIndex(0);
        setVisible(true);
    }

    /**
     * Stops at the first tab that fails, so later tabs are not validated. Each tab reports its own
     * error.
     */
    @Override
    public boolean validateInput()
    {
        for (final Component c : mTabbedPane.getComponents())
        {
            if (!((HotFolderDialogTab) c).validateInput())
            {
                return false;
            }
        }
        // check name is unique if this is a new hotfolder
        if (getMode() == Mode.NEW)
        {
            // check other hotfolders
            for (final MyHotFolderJob j : Context.getHotFolderManager().getMyHotFolders())
            {
                if (mMainTab.getNameField().equals(j.getName()))
                {
                    JOptionPane.showMessageDialog(this, Messages.getMessage("HotFolderDialog.hot-folder.already-exist.error", mMainTab.getNameField()),
                            Messages.getString("HotFolderDialog.hot-folder.already-exist.title"),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        return true;
    }

}
