/*
 * Builds the basic settings tab for editing a watch folder: which daemon service runs it, its name
 * and scan period, the transfer direction, the local and remote directories, the remote host
 * credentials and the transport ports. The constructor splits the watch folder's source and target
 * into a local and a remote directory model, and initGui binds form fields to these and other
 * presentation models, so edits land directly in the WatchFolder bean. The direction radios swap
 * which directory bean is set as source and which as target, and the host field switches between
 * password and key authentication. Importing a saved connection writes into the beans and then
 * refreshes the models, while the browse actions fill the path fields from a node browser or a
 * local chooser. updateAuthentication settles the key path and passphrase for the chosen
 * authentication mode and reports false when that cannot be done.
 */
package valdelin.view;

import solrafen.faspmanager.DeleteSource;
import solrafen.faspmanager.Encryption;
import solrafen.faspmanager.Overwrite;
import solrafen.faspmanager.Policy;
import solrafen.faspmanager.Priority;
import solrafen.faspmanager.Resume;
import solrafen.frameworks.ui.view.AsComponentFactory;
import solrafen.frameworks.ui.view.OKCancelDialog;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.sdk.nodecommand.exception.NodeApiException;
import com.valrinex.sdk.nodecommand.services.accessControl.AccessControl;
import com.valrinex.sdk.nodecommand.services.accessControl.AccessControlException;
import com.valrinex.sdk.nodecommand.services.accessControl.model.Actions;
import com.valrinex.sdk.nodecommand.services.rund.Rund;
import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.RunAs;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.valrinex.sdk.nodecommand.services.valdelin.ValdeLin;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Authentication;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Location;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.LocationDir;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.SourcePostProcessing;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.TransferEncryption;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.TransferOverwrite;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.TransferPolicy;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.TransferResume;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;
import com.castify.common.datatype.BandwidthSpec;
import com.castify.common.datatype.DurationSpec;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.binding.value.ConverterFactory;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.validation.view.ValidationComponentUtils;

import connection.BrowsePeerAction;
import connection.Peer;
import connection.PeerManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import keys.KeyPair;
import keys.KeyPairList;
import keys.KeyPairListDialogAction;
import keys.KeyPairListPM;

import model.PresentModel;

import net.miginfocom.swing.MigLayout;

import node.NodeConnector;
import node.rund.model.ServiceFace;
import node.rund.model.ServicePm;
import node.rund.view.SelectServiceDialog;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pref.SharedPref;
import pref.UserPref;

import proxy.Proxy;

import resources.Environment;

import calsalor.ScpFileChooser;

import utils.NetworkUtils;

import view.PassphraseDialog;

import valdelin.model.EditMode;
import valdelin.model.LocationDirPm;
import valdelin.model.WatchFolderPm;

/**
 * Widgets such as mContentPane, mServiceField and mChangeService are created in initGui, so
 * setService, setNoService and the daemon lookups that touch them work only once the constructor
 * has reached initGui.
 */
public class WfBasics extends WfTab {
    private final static Logger LOGGER = LoggerFactory.getLogger(WfBasics.class);
    /**
     * Holder for the selected daemon service; setService and setNoService replace the service
     * inside it rather than the holder itself, and ChangeService passes this same holder to the
     * selection dialog and reads its id after a cancel.
     */
    private final ServiceFace mService;
    private final NodeConnector mNodeConnector;
    /**
     * Decides whether the change-service button stays visible when exactly one daemon is found,
     * and is passed on to the service selection dialog.
     */
    private final boolean mAdminRighs;
    private final BrowseRemote mBrowseRemote;
    private final BrowseLocal mBrowseLocal;
    private final UserPref mUserPrefs;
    private final PeerManager mPeerManager;
    private final KeyPairList mKeys;
    private final KeyPairListPM mKeysPm;
    private final KeyPairListDialogAction mKeysAction;
    private final LocationDirPm mLocalLocationDirPm;
    private final LocationDirPm mRemoteLocationDirPm;
    private final PresentModel<Location> mRemoteLocationPm;
    private final PresentModel<Authentication> mAuthenticationPm;
    /**
     * Model behind the two authentication radios: true means public-key authentication and false
     * means password; initGui creates it from whether the stored key path is non-empty.
     */
    private ComponentValueModel mAuthModel;
    /**
     * Selection holder of the key combo; it turns the chosen key pair into the authentication's
     * key path, and updateAuthentication and importFrom read or refresh it.
     */
    private PrivateKeyHolder mPrivateKeyHolder;
    private JComponent mContentPane;
    private JTextField mSvcPassField;
    private JLabel mServiceField;
    private JLabel mServiceId;
    /**
     * Single caption for row 1 of the grid, shared by setService and setNoService; it labels
     * either the service id or the service password field, depending on which of them ran last.
     */
    private JLabel mPassOrIdServiceLabel;
    /**
     * Assigned in initGui before the daemons are retrieved, because a 403 failure in
     * getAvailableWatchFolderDaemons disables this action during that first lookup.
     */
    private ChangeService mChangeService;

    /**
     * Requires a watch folder model whose bean has both a source and a target; it derives the
     * local and remote directory models from them before building the GUI.
     */
    WfBasics(WatchFolderPm pWatchFolderPm, ServiceFace pService, NodeConnector pNodeConnector, UserPref pUserPrefs,
                    PeerManager pPeerManager, KeyPairList pKeys, boolean pAdminRights) {
        super(pWatchFolderPm);
        mService = pService;
        mNodeConnector = pNodeConnector;
        WatchFolder wf = (WatchFolder) pWatchFolderPm.getBean();
        // Both ends are read below to decide which side is local, so a missing one stops
        // construction with IllegalArgumentException.
        if (wf.getSource() == null) {
            throw new IllegalArgumentException("Edited Watch folder must define a source.");
        }
        if (wf.getTarget() == null) {
            throw new IllegalArgumentException("Edited Watch folder must define a target.");
        }
        LocationDirPm localDir = null;
        LocationDirPm remoteDir = null;
        boolean localIsSource = true;
        // If isLocal accepts the source, the source is the local side; otherwise the target is
        // taken as local without being checked. For example, a source on this node and a remote
        // target give a push, with localIsSource true.
        if (LocationDir.isLocal(wf.getSource())) {
            localDir = new LocationDirPm(wf.getSource(), true);
            remoteDir = new LocationDirPm(wf.getTarget(), false);
        } else {
            localIsSource = false;
            localDir = new LocationDirPm(wf.getTarget(), true);
            remoteDir = new LocationDirPm(wf.getSource(), false);
        }
        mLocalLocationDirPm = localDir;
        mRemoteLocationDirPm = remoteDir;
        // The remote location and its authentication get their own presentation models over
        // objects held inside the remote directory bean, so edits through them change that bean
        // directly.
        mRemoteLocationPm = new PresentModel<>(remoteDir.getBean().getLocation());
        mAuthenticationPm = new PresentModel<>(remoteDir.getBean().getLocation().getAuthentication());

        // The action is built before the listener below and before initGui, because both of them
        // reach checkBrowse, which calls setEnabled on it.
        mBrowseRemote = new BrowseRemote();
        mAdminRighs = pAdminRights;

        // Keeps the remote browse button enabled only while the remote-browsing validation has no
        // errors and the remote path is not a fixed source being edited.
        getWatchFolderPm().getRemoteBrowsingValidation().addPropertyChangeListener("result",
                        new PropertyChangeListener() {
                            @Override
                            public void propertyChange(PropertyChangeEvent pEvt) {
                                checkBrowse();
                            }
                        });

        mBrowseLocal = new BrowseLocal(pNodeConnector);

        mUserPrefs = pUserPrefs;
        mPeerManager = pPeerManager;
        mKeys = pKeys;
        // The keys presentation model wraps the same list that PrivateKeyHolder searches, and its
        // manage action also becomes the keys button in initGui.
        mKeysPm = new KeyPairListPM(pKeys);
        mKeysAction = mKeysPm.getManageAction();
        initGui(localIsSource);
        // Run after initGui so the remote browse action ends up reflecting the edit mode and the
        // validation result as they stand once the form is built.
        checkBrowse();
    }

    LocationDirPm getLocalLocationDirPm() {
        return mLocalLocationDirPm;
    }

    LocationDirPm getRemoteLocationDirPm() {
        return mRemoteLocationDirPm;
    }

    PresentModel<Location> getRemoteLocationPm() {
        return mRemoteLocationPm;
    }

    PresentModel<Authentication> getAuthenticationPm() {
        return mAuthenticationPm;
    }

    /**
     * Remote browsing is off in edit mode when the source is remote, because the remote path is
     * then the fixed source; otherwise it follows the remote-browsing validation. For example,
     * editing a pull watch folder keeps the button disabled even when there are no validation
     * errors.
     */
    private void checkBrowse() {
        boolean fixedRemoteSource = getWatchFolderPm().getEditMode() == EditMode.EDIT
                        && !LocationDir.isLocal(getWatchFolderPm().getBean().getSource());
        mBrowseRemote.setEnabled(!fixedRemoteSource
                        && !getWatchFolderPm().getRemoteBrowsingValidation().hasErrors());
    }

    /**
     * Password mode clears the key path. Key mode needs a selected key pair, and for an encrypted
     * key with no stored passphrase it asks for one and stores the answer as the authentication's
     * pass. Returns false when no key is selected or the passphrase dialog is cancelled, and true
     * in every other case.
     */
    boolean updateAuthentication() {
        boolean useKey = (Boolean) mAuthModel.getValue();
        if (!useKey) {
            getAuthenticationPm().getBean().setKeypath(null);
        } else {
            if (mPrivateKeyHolder.getValue() == null) {
                return false;
            }
            if (mPrivateKeyHolder.getValue().isEncrypted()
                            && (getAuthenticationPm().getBean().getPass() == null || getAuthenticationPm().getBean()
                                            .getPass().isEmpty())) {
                // The passphrase dialog is owned by this tab's top-level window, which must be a
                // Window for the cast to succeed.
                PassphraseDialog passphrasedlg = PassphraseDialog.getInstance(
                                (Window) getTopLevelAncestor(), null);
                passphrasedlg.setKeyPair(mPrivateKeyHolder.getValue());
                if (!passphrasedlg.showDialog()) {
                    return false;
                }
                getAuthenticationPm().getBean().setPass(passphrasedlg.getPassphrase());
            }
        }
        return true;
    }

    /**
     * Static so that the static hasDocroot can look up the node's transfer user without an
     * instance; the instance overload below just passes mNodeConnector.
     */
    private static String getCurrentUser(NodeConnector pNodeConnector) {
        return pNodeConnector.getNodeInfo().getTransfer_user();
    }

    private String getCurrentUser() {
        return getCurrentUser(mNodeConnector);
    }

    /**
     * Fallback listing: every rund service of the watch folder daemon type whose run-as user
     * equals the node's transfer user. Any failure is logged, and whatever matched before it is
     * returned, so the result may be empty but is never null.
     */
    private Service[] getWatchFolderDaemons() {
        ArrayList<Service> result = new ArrayList<>();
        try {
            Rund rund = mNodeConnector.getRund();
            Service[] services = rund.getAll();
            for (Service s : services) {
                if (s.getConfiguration().getType() == ServiceType.WATCHFOLDERD
                                && s.getConfiguration().getRunAs() != null
                                && s.getConfiguration().getRunAs().getUser().equals(getCurrentUser())) {
                    result.add(s);
                }
            }
            if (result.size() == 0 && services.length > 0) {
            }
        } catch (Exception e) {
            String err = "Error getting watch folder daemon services: " + e;
            LOGGER.warn(err);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(err, e);
            }
        }
        return result.toArray(new Service[result.size()]);
    }

    /**
     * Used in edit mode. It returns a one-element array holding rund's answer for the given id, or
     * an empty array when the lookup throws.
     */
    Service[] getWatchFolderDaemon(String pId) {
        try {
            Rund rund = mNodeConnector.getRund();
            return new Service[] { rund.get(pId) };
        } catch (Exception e) {
            String err = "Error getting watch folder daemon service: " + e;
            LOGGER.warn(err);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(err, e);
            }
            return new Service[0];
        }
    }

    /**
     * Lists the daemons on which the user may create watch folders. Access control returns ARNs,
     * each ARN becomes a daemon id fetched from rund, unknown ids are dropped and the rest are
     * sorted with WfdSorter. For example, three ARNs with one unknown id give a two-element sorted
     * array. With no ARNs, or on any exception, the method falls back to getWatchFolderDaemons.
     */
    Service[] getAvailableWatchFolderDaemons() {
        try {
            AccessControl ac = mNodeConnector.getAccessControl();
            String[] wfdArns = ac.getResources(ValdeLin.Arn.ALL_WATCH_FOLDER_DAEMONS,
                            Actions.WF_CREATE_WATCHFOLDER.name());
            if (wfdArns.length > 0) {
                Service[] wfd = new Service[wfdArns.length];
                Rund rund = mNodeConnector.getRund();
                int count = 0;
                for (int i = 0; i < wfdArns.length; i++) {
                    Service s = rund.get(ValdeLin.Arn.getWatchFolderDaemonId(wfdArns[i]));
                    if (s != null) {
                        wfd[count++] = s;
                    }
                }
                // Trims the unused tail left by dropped ids, so the array handed to the sort holds
                // no null entries.
                if (count < wfdArns.length) {
                    Service[] tmp = new Service[count];
                    System.arraycopy(wfd, 0, tmp, 0, count);
                    wfd = tmp;
                }
                Arrays.sort(wfd, new WfdSorter(getCurrentUser()));
                return wfd;
            }
        } catch (Exception e) {
            // A 403 status behind an access control failure disables the change-service action, so
            // its button can no longer open the selection dialog; the fallback listing below still
            // runs.
            if (e instanceof AccessControlException && e.getCause() instanceof NodeApiException
                            && ((NodeApiException) e.getCause()).getStatusCode() == 403) {
                mChangeService.setEnabled(false);
            }
            String err = "Error listing watch folder daemon services: " + e;
            LOGGER.warn(err);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(err, e);
            }
        }
        // Reached both when access control returned no ARNs and after an exception.
        LOGGER.info("Could not get resources 'watchfolder'. Looking for services running as [" + getCurrentUser() + "]");
        return getWatchFolderDaemons();
    }

    /**
     * Create mode offers every available daemon, while edit mode offers only the daemon already
     * recorded on the watch folder, looked up by its id.
     */
    Service[] retrieveWatchFolderDaemons() {
        return getWatchFolderPm().getEditMode() == EditMode.CREATE ? getAvailableWatchFolderDaemons()
                        : getWatchFolderDaemon(getWatchFolderPm().getBean().getWfdId());
    }

    /**
     * Shows an existing service in rows 0 and 1: the service label names its run-as user and
     * carries the id as a tooltip, and row 1 shows the id. The id label and caption are created on
     * first use and reused afterwards, so repeated calls do not stack widgets in the same cells.
     */
    void setService(Service pService) {
        mService.setService(pService);
        // Clears the service presentation model on the watch folder model; setNoService is what
        // fills it.
        getWatchFolderPm().setService(null);
        mServiceField.setText(Messages.getMessage("wf.edit.service.default-service.for-user.label", pService
                        .getConfiguration().getRunAs().getUser()));
        mServiceField.setToolTipText(pService.getId());
        if (mPassOrIdServiceLabel == null) {
            mPassOrIdServiceLabel = WfComponentsFactory.createComponentLabel("wf.edit.service.id.label",
                            mServiceField);
            mContentPane.add(mPassOrIdServiceLabel, "cell 0 1,alignx trailing");
        } else {
            mPassOrIdServiceLabel.setLabelFor(mServiceField);
        }
        mPassOrIdServiceLabel.setText(Messages.getString("wf.edit.service.id.label"));
        mPassOrIdServiceLabel.setToolTipText(null);
        // Removes a password field left in row 1 by an earlier setNoService, so that the id label
        // can take that cell.
        if (mSvcPassField != null) {
            mContentPane.remove(mSvcPassField);
            mSvcPassField = null;
        }
        if (mServiceId == null) {
            mServiceId = new JLabel(pService.getId());
            mContentPane.add(mServiceId, "cell 1 1,growx");
        } else {
            mServiceId.setText(pService.getId());
        }
    }

    /**
     * Defines a new watch folder daemon service that runs as the transfer user, gives its
     * presentation model to the watch folder model and binds a password field to the run-as pass.
     * Validation is rerun at the end so that the result covers the new service model.
     */
    void setNoService() {
        mServiceField.setText(Messages.getMessage("wf.edit.service.no-service.label", getCurrentUser()));
        mServiceField.setToolTipText(null);
        mService.setService(ServiceFace.createWatchFolderdService());
        ServicePm servicePm = new ServicePm(mService.getService());
        getWatchFolderPm().setService(servicePm);
        // The run-as user is written into the service bean after the presentation model has
        // wrapped it.
        mService.getService().getConfiguration().getRunAs().setUser(getCurrentUser());
        PresentModel<RunAs> runAsPm = servicePm.getRunAs();
        mSvcPassField = createPasswordField(runAsPm.getComponentModel("pass"), "service.password");
        mSvcPassField.setToolTipText(Messages.getString("wf.create.service.password.tooltip"));
        // On Windows, row 1 shows the service password field and any id label is removed.
        // Elsewhere, row 1 shows the create-action hint in the id label with an empty caption, and
        // the password field is not placed in the pane.
        if (MiscUtils.isWindows()) {
            if (mServiceId != null) {
                mContentPane.remove(mServiceId);
                mServiceId = null;
            }
            if (mPassOrIdServiceLabel == null) {
                mPassOrIdServiceLabel = WfComponentsFactory.createComponentLabel("wf.edit.service.password",
                                mSvcPassField);
                mContentPane.add(mPassOrIdServiceLabel, "cell 0 1,alignx trailing");
            } else {
                mPassOrIdServiceLabel.setText(Messages.getString("wf.edit.service.password"));
                mPassOrIdServiceLabel.setLabelFor(mSvcPassField);
            }
            mPassOrIdServiceLabel.setToolTipText(Messages.getString("wf.edit.service.password.tooltip"));
            mContentPane.add(mSvcPassField, "cell 1 1,growx");
        } else {
            if (mPassOrIdServiceLabel == null) {
                mPassOrIdServiceLabel = WfComponentsFactory.createComponentLabel("wf.edit.service.id.label",
                                mServiceField);
                mContentPane.add(mPassOrIdServiceLabel, "cell 0 1,alignx trailing");
            } else {
                mPassOrIdServiceLabel.setLabelFor(mServiceField);
            }
            mPassOrIdServiceLabel.setText("");
            mPassOrIdServiceLabel.setToolTipText(null);
            if (mServiceId == null) {
                mServiceId = new JLabel();
                mContentPane.add(mServiceId, "cell 1 1,growx");
            }
            mServiceId.setText(Messages.getString("wf.edit.service.create-action.tooltip"));
        }
        getWatchFolderPm().updateValidationResult();
    }

    /**
     * Lays the form out in a MigLayout grid addressed as "cell column row": column 0 holds labels,
     * column 1 holds fields and column 2 holds buttons, with rows running from 0 (service) to 17
     * (remote path). Fields are bound to component models of the presentation models, so they read
     * and write the beans without any copying step.
     */
    private void initGui(boolean pLocalIsSource) {
        mContentPane = setupContentPane(true);

        // Created before the daemon lookup so that a 403 failure there can disable it; the
        // action's caption is set from the list that comes back.
        mChangeService = new ChangeService();
        Service[] wfds = retrieveWatchFolderDaemons();
        mChangeService.setServices(wfds);
        mServiceField = new JLabel();
        mContentPane.add(mServiceField, "cell 1 0 2 1");
        // With no daemon, a new one is defined on this tab; otherwise the first one is shown,
        // which after WfdSorter is the best match for the current user.
        if (wfds.length == 0) {
            setNoService();
        } else {
            setService(wfds[0]);
        }
        JLabel serviceLabel = WfComponentsFactory.createComponentLabel("wf.edit.service.label", mServiceField);
        mContentPane.add(serviceLabel, "cell 0 0,alignx trailing");
        JButton cfgServiceButton = new JButton(mChangeService);
        mContentPane.add(cfgServiceButton, "cell 2 1");
        // The change-service button is hidden for a non-admin user when exactly one daemon exists,
        // and it is always hidden in edit mode.
        if ((wfds.length == 1) && !mAdminRighs) {
            cfgServiceButton.setVisible(false);
        }
        if (getWatchFolderPm().getEditMode() == EditMode.EDIT) {
            cfgServiceButton.setVisible(false);
        }
        JTextField nameField = createTextField(getWatchFolderPm().getMeta().getComponentModel("name"), "meta.name");
        JLabel nameLabel = WfComponentsFactory.createComponentLabel("wf.edit.name", nameField);
        mContentPane.add(nameLabel, "cell 0 2,alignx trailing");
        mContentPane.add(nameField, "cell 1 2,growx");
        JTextField scanPeriodField = createDurationField(getWatchFolderPm().getWatchd().getComponentModel("scanPeriod"),
                        "watchd.scanPeriod");
        JLabel scanPeriodLabel = WfComponentsFactory.createComponentLabel("wf.edit.watchd.scan-period",
                        scanPeriodField);
        mContentPane.add(scanPeriodLabel, "cell 0 3,alignx trailing");
        mContentPane.add(scanPeriodField, "cell 1 3,growx");
        JButton advWatchd = new JButton(Messages.getString("wf.edit.watchd.advanced"));
        advWatchd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent pE) {
                // In create mode the dialog starts empty; in edit mode it receives the existing
                // identifier. The identifier is written to the watchd bean only when the dialog
                // closes with OK.
                String ident = (getWatchFolderPm().getEditMode() == EditMode.CREATE) ? null : getWatchFolderPm()
                                .getBean().getWatchd().getIdentifier();
                WatchdAdvDialog dlg = new WatchdAdvDialog(ident);
                dlg.setVisible(true);
                if (dlg.isOK()) {
                    getWatchFolderPm().getBean().getWatchd().setIdentifier(dlg.getIdentifier());
                }
            }
        });
        mContentPane.add(advWatchd, "cell 2 3");
        // The push radio means the local directory is the source, and the pull radio means the
        // remote one is; the ButtonGroup keeps exactly one of them selected.
        JRadioButton localIsSource = new JRadioButton(Messages.getString("wf.edit.direction.push"), pLocalIsSource);
        mContentPane.add(localIsSource, "flowx,cell 1 4");
        JRadioButton remoteIsSource = new JRadioButton(Messages.getString("wf.edit.direction.pull"), !pLocalIsSource);
        mContentPane.add(remoteIsSource, "cell 1 4");
        JLabel directionLabel = new JLabel(Messages.getString("wf.edit.direction.label"));
        mContentPane.add(directionLabel, "cell 0 4,alignx trailing");
        ButtonGroup btnGroup = new ButtonGroup();
        btnGroup.add(localIsSource);
        btnGroup.add(remoteIsSource);

        JLabel localLabel = new JLabel(Messages.getString("wf.edit.local"));
        mContentPane.add(localLabel, "cell 0 5,alignx trailing");
        final JTextField localPathField = createTextField(getLocalLocationDirPm().getComponentModel("path"),
                        "sourceDir");
        JLabel localPathLabel = WfComponentsFactory.createComponentLabel("wf.edit.source-dir", localPathField);
        mContentPane.add(localPathLabel, "cell 0 6,alignx trailing");
        mContentPane.add(localPathField, "cell 1 6,growx");
        JButton browseLocalButton = new JButton(mBrowseLocal);
        mContentPane.add(browseLocalButton, "cell 2 6");
        // Both the node browser and the local file chooser in BrowseLocal report a "selectedFile"
        // event; a null file leaves the path field unchanged.
        mBrowseLocal.addSelectedFileChangedListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pEvt) {
                if ("selectedFile".equals(pEvt.getPropertyName())) {
                    File f = (File) pEvt.getNewValue();
                    if (f != null) {
                        localPathField.setText(f.getAbsolutePath());
                    }
                }
            }
        });

        JLabel remoteLabel = new JLabel(Messages.getString("wf.edit.remote"));
        mContentPane.add(remoteLabel, "cell 0 7,alignx trailing");
        JTextField hostField = createTextField(getRemoteLocationPm().getComponentModel("host"), "transport.host");
        JLabel hostLabel = WfComponentsFactory.createComponentLabel("wf.edit.remote.host", hostField);
        mContentPane.add(hostLabel, "cell 0 8,alignx trailing");
        mContentPane.add(hostField, "cell 1 8,growx");
        JButton importButton = new JButton(new ImportAction());
        mContentPane.add(importButton, "cell 2 8");

        JTextField userField = createTextField(getAuthenticationPm().getComponentModel("user"), "transport.user");
        JLabel userLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.user", userField);
        mContentPane.add(userLabel, "cell 0 9,alignx trailing");
        mContentPane.add(userField, "cell 1 9,growx");
        AsComponentFactory factory = AsComponentFactory.getInstance();
        String pk = getAuthenticationPm().getBean().getKeypath();
        // Key mode is preselected only when the stored key path is non-empty; a key path that is
        // null or "" starts in password mode.
        ValueHolder holder = new ValueHolder(pk != null && pk.length() > 0);
        mAuthModel = new ComponentValueModel(holder);
        JRadioButton passRadio = BasicComponentFactory.createRadioButton(mAuthModel, false,
                        Messages.getString("wf.edit.transport.password.radio"));
        JRadioButton keyRadio = BasicComponentFactory.createRadioButton(mAuthModel, true,
                        Messages.getString("wf.edit.transport.public-key.radio"));
        JLabel authLabel = factory.createComponentLabel(Messages.getString("wf.edit.transport.auth"), passRadio,
                        mAuthModel);
        authLabel.setHorizontalAlignment(11);
        mContentPane.add(authLabel, "cell 0 10,alignx trailing");
        mContentPane.add(passRadio, "flowx,cell 1 10");
        mContentPane.add(keyRadio, "cell 1 10");
        final JTextField passField = createPasswordField(getAuthenticationPm().getComponentModel("pass"),
                        "transport.pass");
        // The password field's visibility follows the negated authentication model, so it appears
        // only in password mode; connectAndUpdate also applies the current value immediately.
        PropertyConnector.connectAndUpdate(
                        ConverterFactory.createBooleanNegator(mAuthModel),
                        getAuthenticationPm().getComponentModel("pass"), "visible");
        // The password field and the key combo share cell 1 11, and hidemode 3 makes the hidden
        // one take no space, so only one of them is shown at a time.
        mContentPane.add(passField, "flowx,cell 1 11,hidemode 3,growx");
        // The combo's selection holder is the PrivateKeyHolder, so picking a key writes its
        // absolute path into the authentication; the initial selection is the key found for the
        // stored path, or none.
        mPrivateKeyHolder = new PrivateKeyHolder(getAuthenticationPm().getBean(), mKeys);
        ComponentValueModel model = new ComponentValueModel(mPrivateKeyHolder);
        SelectionInList<KeyPair> keysModel = mKeysPm.getSelectionInListModel();
        keysModel.setSelectionHolder(model);
        keysModel.setSelection(mPrivateKeyHolder.getValue());
        final JComboBox<KeyPair> keysCombo = BasicComponentFactory.createComboBox(keysModel);
        // A minimum width of 0 lets the layout shrink the combo below its preferred width instead
        // of widening the grid column.
        keysCombo.setMinimumSize(new Dimension(0, keysCombo.getPreferredSize().height));
        // The key combo, and below it the keys button, are visible only in key mode.
        PropertyConnector.connectAndUpdate(mAuthModel, model, "visible");
        mContentPane.add(keysCombo, "cell 1 11,hidemode 3,growx");
        // When the key management action reports a selected key, the combo selects that key, which
        // also updates the key path through the holder; all other property changes of the action
        // are ignored.
        mKeysAction.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pEvt) {
                if (!pEvt.getPropertyName().equals("selectedKey")) {
                    return;
                }
                if (mKeysAction.getSelectedKey() != null) {
                    keysCombo.setSelectedItem(mKeysAction.getSelectedKey());
                }
            }
        });
        JButton keysBtn = new JButton(mKeysAction);
        PropertyConnector.connectAndUpdate(mAuthModel, keysBtn, "visible");
        mContentPane.add(keysBtn, "cell 2 11");

        // Switches the authentication options as the host text changes; see HostTextFieldListener.
        final HostTextFieldListener htfl = new HostTextFieldListener(hostField, keyRadio, passRadio);
        hostField.getDocument().addDocumentListener(htfl);

        JTextField tcpField = createIntegerField(getWatchFolderPm().getRegular().getComponentModel("tcpPort"),
                        "transport.regular.tcp");
        JLabel tcpLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.tcp", tcpField);
        mContentPane.add(tcpLabel, "cell 0 12,alignx trailing");
        mContentPane.add(tcpField, "cell 1 12,growx");

        JTextField udpField = createIntegerField(getWatchFolderPm().getRegular().getComponentModel("udpPort"),
                        "transport.regular.udp");
        JLabel udpLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.udp", udpField);
        mContentPane.add(udpLabel, "cell 0 13,alignx trailing");
        mContentPane.add(udpField, "cell 1 13,growx");

        JTextField fingerField = createTextField(getAuthenticationPm().getComponentModel("fingerprint"),
                        "transport.fingerprint");
        JLabel fingerLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.fingerprint", fingerField);
        mContentPane.add(fingerLabel, "cell 0 14,alignx trailing");
        mContentPane.add(fingerField, "cell 1 14,growx");

        JTextField connTimeoutField = createDurationField(
                        getWatchFolderPm().getRegular().getComponentModel("connectTimeout"),
                        "transport.regular.connectTimeout");
        JLabel connTimeoutLabel = WfComponentsFactory.createComponentLabel("wf.edit.regular.connectTimeout",
                        connTimeoutField);
        mContentPane.add(connTimeoutLabel, "cell 0 15,alignx trailing");
        mContentPane.add(connTimeoutField, "cell 1 15,growx");

        JTextField proxyField = createTextField(getWatchFolderPm().getTransport().getComponentModel("proxy"),
                        "transport.proxy");
        JLabel proxyLabel = WfComponentsFactory.createComponentLabel("wf.edit.transport.proxy", proxyField);
        mContentPane.add(proxyLabel, "cell 0 16,alignx trailing");
        mContentPane.add(proxyField, "cell 1 16,growx");

        final JTextField remotePathField = createTextField(getRemoteLocationDirPm().getComponentModel("path"),
                        "targetDir");
        JLabel remotePathLabel = WfComponentsFactory.createComponentLabel("wf.edit.target-dir", remotePathField);
        mContentPane.add(remotePathLabel, "cell 0 17,alignx trailing");
        mContentPane.add(remotePathField, "cell 1 17,growx");
        JButton browseButton = new JButton(mBrowseRemote);
        mContentPane.add(browseButton, "cell 2 17");
        // After a remote browse, the chosen path goes into the remote path field. The password
        // held by the browse peer is then copied into both the authentication bean and the
        // password field. That copy runs for every "selectedFile" event, including one with a null
        // file, and a null password clears the field.
        mBrowseRemote.addSelectedFileChangedListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pEvt) {
                if ("selectedFile".equals(pEvt.getPropertyName())) {
                    File f = (File) pEvt.getNewValue();
                    if (f != null) {
                        remotePathField.setText(f.getAbsolutePath());
                        if (mBrowseRemote.mPeer.getPass() != null) {
                            passField.setText(mBrowseRemote.mPeer.getPass());
                        }
                    }
                    String pass = mBrowseRemote.mPeer.getPass();
                    getAuthenticationPm().getBean().setPass(pass);
                    passField.setText(pass);
                }
            }
        });

        // Edit mode locks the direction radios and the source side's path and browse action, while
        // the target side stays editable.
        boolean notEditableSrc = getWatchFolderPm().getEditMode() == EditMode.EDIT;
        if (notEditableSrc) {
            directionLabel.setEnabled(false);
            localIsSource.setEnabled(false);
            remoteIsSource.setEnabled(false);

            if (pLocalIsSource) {
                localPathField.setEditable(false);
                mBrowseLocal.setEnabled(false);
            } else {
                remotePathField.setEditable(false);
                mBrowseRemote.setEnabled(false);
            }
        }

        // One listener handles action and change events from both radios. Calling it once with
        // null sets the labels, the source and target, and the validation keys for the initial
        // direction before any user input.
        ChangeDirectionListener cdl = new ChangeDirectionListener(localIsSource, localPathLabel, localPathField,
                        remotePathLabel, remotePathField);
        localIsSource.addActionListener(cdl);
        localIsSource.addChangeListener(cdl);
        remoteIsSource.addActionListener(cdl);
        remoteIsSource.addChangeListener(cdl);
        cdl.actionPerformed(null);
        // Applied once so that a host already holding a node URL hides the key option from the
        // start.
        htfl.checkNodeHost();
    }

    /**
     * Maps a saved connection's policy and priority to a watch folder policy: FIXED to FIXED,
     * TRICKLE to LOW, and ADAPTIVE with HIGH priority to HIGH. ADAPTIVE with any other priority
     * falls through the switch to FAIR, as does any unlisted policy, and a null policy throws
     * NullPointerException at the switch.
     */
    static TransferPolicy toTransferPolicy(Policy pPolicy, Priority pPriority) {
        switch (pPolicy) {
        case FIXED:
            return TransferPolicy.FIXED;
        case TRICKLE:
            return TransferPolicy.LOW;
        case ADAPTIVE:
            if (pPriority == Priority.HIGH) {
                return TransferPolicy.HIGH;
            }
        }
        return TransferPolicy.FAIR;
    }

    /**
     * Maps each resume mode by name; OFF and any unlisted value both give NONE.
     */
    static TransferResume toTransferResume(Resume pResume) {
        switch (pResume) {
        case FILE_ATTRIBUTES:
            return TransferResume.FILE_ATTRIBUTES;
        case FULL_CHECKSUM:
            return TransferResume.FULL_CHECKSUM;
        case SPARSE_CHECKSUM:
            return TransferResume.SPARSE_CHECKSUM;
        case OFF:
            return TransferResume.NONE;
        }
        return TransferResume.NONE;
    }

    /**
     * DIFFERENT maps to DIFF and DIFFERENT_AND_OLDER maps to DIFF_AND_OLDER, and any unlisted
     * value falls back to NEVER.
     */
    static TransferOverwrite toTransferOverwrite(Overwrite pOverwrite) {
        switch (pOverwrite) {
        case ALWAYS:
            return TransferOverwrite.ALWAYS;
        case DIFFERENT:
            return TransferOverwrite.DIFF;
        case DIFFERENT_AND_OLDER:
            return TransferOverwrite.DIFF_AND_OLDER;
        case NEVER:
            return TransferOverwrite.NEVER;
        case OLDER:
            return TransferOverwrite.OLDER;
        }
        return TransferOverwrite.NEVER;
    }

    /**
     * Resolves a stored key path to a pair from the list. A null or empty path, or a path whose
     * file does not exist, gives null; otherwise the first pair whose private key file equals new
     * File(path) is returned. File equality compares path strings, so the same file written
     * another way, such as relative versus absolute, does not match.
     */
    private static KeyPair findKey(String pKeyPath, KeyPairList pKeys) {
        if (pKeyPath == null || pKeyPath.isEmpty()) {
            return null;
        }
        File k = new File(pKeyPath);
        if (!k.exists()) {
            return null;
        }
        KeyPair[] kps = pKeys.getAll();
        for (KeyPair kp : kps) {
            if (kp.getPrivateKeyFile().equals(k)) {
                return kp;
            }
        }
        return null;
    }

    /**
     * Copies a saved connection into the remote side and the transport settings by writing the
     * beans directly; the refreshBean calls at the end make the bound fields show the new values.
     * A null peer leaves everything unchanged.
     */
    private void importFrom(Peer pPeer) {
        if (pPeer == null) {
            return;
        }
        WatchFolder wf = getWatchFolderPm().getBean();
        LocationDir remote = getRemoteLocationDirPm().getBean();
        remote.setPath(pPeer.getStorage().getEffectiveTgtDir());
        remote.getLocation().setHost(pPeer.getHost());
        Authentication auth = getAuthenticationPm().getBean();
        auth.setUser(pPeer.getUser());
        // A key-based peer switches the form to key mode and refreshes the holder so the combo
        // selects the matching pair; a password peer switches to password mode and copies its
        // password.
        if (pPeer.isPublicKeyAuth()) {
            auth.setKeypath(pPeer.getKeyPair().getPrivateKeyFile().getAbsolutePath());
            mAuthModel.setValue(true);
            mPrivateKeyHolder.refresh();
        } else {
            mAuthModel.setValue(false);
            auth.setPass(pPeer.getPass());
        }
        wf.getTransport().getRegular().setTcpPort(pPeer.getSshPort());
        wf.getTransport().getRegular().setUdpPort(pPeer.getFaspPort());
        // The browse connect timeout is multiplied by 1000 before it is wrapped, so 20 becomes
        // DurationSpec(20000).
        wf.getTransport().getRegular().setConnectTimeout(new DurationSpec(pPeer.getBrowseConnTimeoutS() * 1000));

        if ((mUserPrefs != null) && (mUserPrefs.getDnatProxy() != null) && mUserPrefs.getDnatProxy().isEnabled()) {
            Proxy dnatProxy = mUserPrefs.getDnatProxy();
            StringBuilder sb = new StringBuilder();
            String authority = "";
            if (dnatProxy.getUsername() != null) {
                authority = NetworkUtils.encodeForURI(dnatProxy.getUsername()) + ":"
                                + NetworkUtils.encodeForURI(dnatProxy.getPass()) + "@";
            }
            sb.append(dnatProxy.isSecure() ? "dnats" : "dnat").append("://").append(authority).append(dnatProxy.getHost()).append(':')
                            .append(String.valueOf(dnatProxy.getPort()));
            wf.getTransport().setProxy(sb.toString());
        }
        wf.getTransport().getRegular().setPolicy(toTransferPolicy(pPeer.getPolicy(), pPeer.getPriority()));
        // With a speed override, the peer's minimum and target kbps are multiplied by 1000 in long
        // arithmetic, so 10000 kbps gives BandwidthSpec(10000000). Otherwise the minimum rate is
        // zero and the target rate comes from the preferences, or from the shared default when
        // there are no preferences.
        if (pPeer.isOverrideGlobalSpeed()) {
            wf.getTransport().getRegular().setMinRate(new BandwidthSpec(pPeer.getMinUpKbps() * 1000L));
            wf.getTransport().getRegular().setTargetRate(new BandwidthSpec(pPeer.getTgtUpKbps() * 1000L));
        } else {
            wf.getTransport().getRegular().setMinRate(new BandwidthSpec(0L));
            int targetRate = (int) SharedPref.DEFAULT_TARGET_RATE;
            if (mUserPrefs != null) {
                targetRate = (int) mUserPrefs.getDefaultTargetUpKbps();
            }
            wf.getTransport().getRegular().setTargetRate(new BandwidthSpec(targetRate * 1000));
        }
        // Only AES128 turns the cipher on; a null or any other encryption setting gives NONE.
        if (pPeer.getEnc() != null && pPeer.getEnc() == Encryption.AES128) {
            wf.getTransport().getRegular().setCipher(TransferEncryption.AES128);
        } else {
            wf.getTransport().getRegular().setCipher(TransferEncryption.NONE);
        }
        // Only a peer without retry changes the file retry count, setting it to zero; a peer with
        // retry leaves the existing count as it is.
        if (!pPeer.isRetry()) {
            wf.getTransport().getErrorHandling().getFile().setMaxRetries(0);
        }
        wf.getTransport().getRegular().setResume(toTransferResume(pPeer.getResumeCheck()));
        wf.getTransport().getRegular().setOverwrite(toTransferOverwrite(pPeer.getOverwrite()));
        // The general preserve flag is on when either access time or modification time is
        // preserved.
        wf.getTransport().getRegular().setPreserveTime(pPeer.isPreserveAccessTime() || pPeer.isPreserveModificationTime());
        wf.getTransport().getRegular().setPreserveAccessTime(pPeer.isPreserveAccessTime());
        wf.getTransport().getRegular().setPreserveModificationTime(pPeer.isPreserveModificationTime());
        // Moving after transfer takes precedence over deletion: a peer with both set archives into
        // its move path, and any delete setting other than OFF applies only when moving is off.
        if (pPeer.isMoveAfterTransfer()) {
            wf.getPostProcessing().getSource().setType(SourcePostProcessing.SourceHandlingType.TRANSFER_ARCHIVE);
            wf.getPostProcessing().getSource().setArchiveDir(pPeer.getMoveAfterTransferPath());
        } else if (pPeer.getDeleteSource() != DeleteSource.OFF) {
            wf.getPostProcessing().getSource().setType(SourcePostProcessing.SourceHandlingType.TRANSFER_DELETE);
        } else {
            wf.getPostProcessing().getSource().setType(SourcePostProcessing.SourceHandlingType.TRANSFER_NONE);
        }
        // The beans were changed directly above, so each presentation model rereads its bean and
        // the bound fields show the imported values.
        getAuthenticationPm().refreshBean();
        getRemoteLocationDirPm().refreshBean();
        getRemoteLocationPm().refreshBean();
        getWatchFolderPm().refreshBean();
    }

    /**
     * Opens the connection picker and imports the selected peer only when the dialog closes with
     * OK.
     */
    private class ImportAction extends AbstractAction {
        ImportAction() {
            putValue(Action.NAME, Messages.getString("wf.edit.import-connection"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString("wf.edit.import-connection.tooltip"));
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            ImportConnectionDialog dlg = new ImportConnectionDialog(mPeerManager);
            dlg.setVisible(true);
            if (dlg.isOK()) {
                importFrom(dlg.getSelectedPeer());
            }
        }
    }

    /**
     * Value model for the key combo that stores the selection as the authentication's key path. It
     * keeps the KeyPair itself and rewrites the path on each real change; refresh goes the other
     * way, rereading the path after it has been set directly, as importFrom does.
     */
    private class PrivateKeyHolder extends AbstractValueModel {
        private final Authentication mAuthentication;
        private final KeyPairList mKeys;
        private KeyPair mKeyPair;

        PrivateKeyHolder(Authentication pAuthentication, KeyPairList pKeys) {
            mAuthentication = pAuthentication;
            mKeys = pKeys;
            mKeyPair = findKey(mAuthentication.getKeypath(), mKeys);
        }

        void refresh() {
            setValue(findKey(mAuthentication.getKeypath(), mKeys));
        }

        @Override
        public KeyPair getValue() {
            return mKeyPair;
        }

        @Override
        public void setValue(Object pNewValue) {
            Object oldValue = getValue();
            // Setting the same object again does nothing, so no event fires and validation does
            // not run; a different KeyPair object that happens to be equal still counts as a
            // change.
            if (oldValue == pNewValue) {
                return;
            }
            mKeyPair = (KeyPair) pNewValue;
            // A null selection clears the key path, and any other selection stores the absolute
            // path of its private key file.
            String path = mKeyPair == null ? null : mKeyPair.getPrivateKeyFile().getAbsolutePath();
            mAuthentication.setKeypath(path);
            fireValueChange(oldValue, pNewValue, false);
            getWatchFolderPm().updateValidationResult();
        }
    }

    /**
     * Peer that keeps its password in a field of its own through the overridden getPass and
     * setPass; both browse actions use it to carry credentials into BrowsePeerAction.
     */
    private static class DummyPeer extends Peer {
        private String mPass;

        @Override
        public String getPass() {
            return mPass;
        }

        @Override
        public void setPass(String pPass) {
            mPass = pPass;
        }
    }

    /**
     * Browses the remote host using the form's current connection values, which are copied into a
     * private peer just before each browse; results reach the listeners registered with
     * addSelectedFileChangedListener.
     */
    private class BrowseRemote extends AbstractAction {
        private final BrowsePeerAction mBrowsePeerAction;
        private final Peer mPeer;

        BrowseRemote() {
            mPeer = new DummyPeer();
            mBrowsePeerAction = new BrowsePeerAction(mPeer);
            putValue(Action.NAME, Messages.getString("wf.edit.target-dir.browse"));
            getWatchFolderPm().getRemoteBrowsingValidation();
        }

        void addSelectedFileChangedListener(PropertyChangeListener l) {
            mBrowsePeerAction.addPropertyChangeListener(l);
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            LocationDir loc = getRemoteLocationDirPm().getBean();
            mPeer.setHost(loc.getLocation().getHost());
            boolean isNode = false;
            try {
                // A host that parses as a URL and that the SDK reports as node-supported marks the
                // browse as node-based; a plain host name fails to parse, the exception is ignored
                // and isNode stays false.
                URL hostNodeUrl = new URL(loc.getLocation().getHost());
                if (com.valrinex.sdk.nodecommand.util.NetworkUtils.isNodeSupported(hostNodeUrl)) {
                    isNode = true;
                }
            } catch (Exception e) {
            }
            Authentication auth = getAuthenticationPm().getBean();
            mPeer.setUser(auth.getUser());
            mPeer.setPass(loc.getLocation().getAuthentication().getPass());
            // Password authentication is the default. Key authentication applies only in key mode
            // with a non-empty key path, and the key pair is attached only if findKey resolves it.
            mPeer.setPublicKeyAuth(false);
            boolean useKey = (Boolean) mAuthModel.getValue();
            if (useKey && auth.getKeypath() != null && !auth.getKeypath().isEmpty()) {
                mPeer.setPublicKeyAuth(true);
                KeyPair kp = findKey(auth.getKeypath(), mKeys);
                if (kp != null) {
                    mPeer.setKeyPair(kp);
                }
            }
            WatchFolder wf = getWatchFolderPm().getBean();
            mPeer.setSshPort(wf.getTransport().getRegular().getTcpPort());
            mPeer.setFaspPort(wf.getTransport().getRegular().getUdpPort());
            String dir = loc.getPath();
            // For a node host, an empty or blank path starts browsing at the root "/"; for other
            // hosts the path is passed on unchanged, null included.
            if ((dir == null || dir.trim().isEmpty()) && isNode) {
                dir = "/";
            }
            mPeer.getStorage().setLastVisitedDir(dir);
            mBrowsePeerAction.actionPerformed(null);
        }
    }

    /**
     * Runs asuserdata for the transfer user and reports whether a non-empty docroot is set.
     * Returns null when asuserdata cannot be run or its output cannot be read.
     */
    private static Boolean hasDocroot(NodeConnector pNodeConnector) {
        String user = getCurrentUser(pNodeConnector);
        ProcessBuilder pb = new ProcessBuilder(Environment.getAsuserdataBinaryPath(), "-u", user);
        Process p = null;
        try {
            p = pb.start();
        } catch (Exception e) {
            LOGGER.warn("Unable to start asuserdata. Error: " + e);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Stack Trace for " + e, e);
            }
            return null;
        }
        InputStream is = p.getInputStream();
        // The whole standard output is buffered in memory before parsing, and reading ends when
        // read returns -1 at the end of the stream.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 1024);
        byte[] buf = new byte[1024];
        int count = 0;
        try {
            while ((count = is.read(buf)) > 0) {
                baos.write(buf, 0, count);
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to read asuserdata. Error: " + e);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Stack Trace for " + e, e);
            }
            return null;
        }
        String result = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        BufferedReader rd = new BufferedReader(new StringReader(result));
        String line = null;
        // Lines are skipped until one contains "docroot option set"; after that, the first trimmed
        // line starting with the absolute prefix decides the result.
        boolean parsing = false;
        String prefix = "absolute: \"";
        try {
            while ((line = rd.readLine()) != null) {
                if (line.contains("docroot option set")) {
                    parsing = true;
                    continue;
                }
                if (!parsing) {
                    continue;
                }
                line = line.trim();
                if (line.startsWith(prefix)) {
                    // The search for the closing quote starts after the 11-character prefix. For
                    // absolute: "/data" the extracted text is /data, which is non-empty, giving
                    // true. For absolute: "" the quote sits at index 11 and the text is empty,
                    // giving false. With no closing quote, indexOf returns -1, giving false.
                    int ndx = line.indexOf('"', prefix.length());
                    if (ndx > 0) {
                        line = line.substring(prefix.length(), ndx);
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("For user [" + user + "] found doc-root [" + line + "]");
                        }
                        if (line.length() > 0) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Error parsing asuserdata. Error: " + e);
            return null;
        }
        // Output with no matching line, or without the docroot marker at all, counts as having no
        // docroot.
        return false;
    }

    /**
     * Static, so it is shared by every BrowseLocal instance: it seeds the next local chooser and
     * becomes the old value in the event that is fired.
     */
    private static File LAST_SELECTED_DIR = null;

    /**
     * Opens a modal directory-only chooser starting at pPath and returns the chosen directory, or
     * null when the dialog is closed without approval.
     */
    static File showSelectFolderDialog(Window pOwner, String pPath) {
        JFileChooser fc = new JFileChooser(pPath);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setMultiSelectionEnabled(false);
        int chooserState = fc.showOpenDialog(pOwner);
        if (chooserState == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFile();
        }
        return null;
    }

    /**
     * Browses directories on the local node. The peer is filled once in the constructor with the
     * node URL and the node connector's credentials, and if that throws, the action is disabled.
     */
    static class BrowseLocal extends AbstractAction {
        private final NodeConnector mNodeConnector;
        private final BrowsePeerAction mBrowsePeerAction;
        private final Peer mPeer;
        private PropertyChangeListener mSourceDirListener;

        BrowseLocal(NodeConnector pNodeConnector) {
            mNodeConnector = pNodeConnector;
            mPeer = new DummyPeer();
            mBrowsePeerAction = new BrowsePeerAction(mPeer);
            putValue(Action.NAME, Messages.getString("wf.edit.local-dir.browse"));

            try {
                mPeer.setHost(mNodeConnector.buildUrl().toString());
                mPeer.setUser(mNodeConnector.getAuthProvider().getUser());
                mPeer.setPass(mNodeConnector.getAuthProvider().getPass());
            } catch (Exception e) {
                LOGGER.error("Error building node connector url: " + e);
                setEnabled(false);
            }
        }

        /**
         * Every listener added here goes to BrowsePeerAction, but only the last one is kept for
         * the plain file chooser path.
         */
        void addSelectedFileChangedListener(PropertyChangeListener l) {
            mSourceDirListener = l;
            mBrowsePeerAction.addPropertyChangeListener(l);
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            // The asuserdata result picks the path: if it cannot be run or read, nothing happens;
            // with a docroot the node browser opens, and without one a local directory chooser
            // does.
            Boolean hasDocroot = hasDocroot(mNodeConnector);
            if (hasDocroot == null) {
                return;
            }
            if (hasDocroot) {
                mBrowsePeerAction.actionPerformed(null);
            } else {
                File sourceDir =
                                ScpFileChooser.showSelectDialog(ViewUtils.getActiveWindow(),
                                                LAST_SELECTED_DIR == null ? null : LAST_SELECTED_DIR.getAbsolutePath(),
                                                JFileChooser.DIRECTORIES_ONLY);
                if (sourceDir != null) {
                    File old = LAST_SELECTED_DIR;
                    LAST_SELECTED_DIR = sourceDir;
                    // The event copies the shape of BrowsePeerAction's "selectedFile" event, so
                    // the same listener fills the path field in both cases.
                    mSourceDirListener.propertyChange(new PropertyChangeEvent(this, "selectedFile", old, sourceDir));
                }
            }
        }
    }

    /**
     * Action behind the service button. Its caption reads create or change depending on whether a
     * daemon is set, and running it opens the service selection dialog.
     */
    private class ChangeService extends AbstractAction {
        ChangeService() {
        }

        /**
         * A null or empty list shows the create caption, and any other list shows the change
         * caption.
         */
        void setServices(Service[] pServices) {
            if (pServices == null || pServices.length < 1) {
                setActionCreate();
            } else {
                setActionChange();
            }
        }

        void setActionChange() {
            putValue(Action.NAME, Messages.getString("wf.edit.service.change-action"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString("wf.edit.service.change-action.tooltip"));
        }

        void setActionCreate() {
            putValue(Action.NAME, Messages.getString("wf.edit.service.create-action"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString("wf.edit.service.create-action.tooltip"));
        }

        /**
         * These two helpers pair each display update with the matching caption: setService with
         * change, and setNoService with create.
         */
        void setTheService(Service pService) {
            setService(pService);
            setActionChange();
        }

        void unsetTheService() {
            setNoService();
            setActionCreate();
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            ((SingleFrameApplication) Application.getInstance()).getMainFrame();
            // The dialog has no owner window on macOS and is owned by the active window elsewhere;
            // it is offered the same daemon list that retrieveWatchFolderDaemons gives for the
            // current edit mode.
            SelectServiceDialog dlg =
                            new SelectServiceDialog(MiscUtils.isMac() ? null : ViewUtils.getActiveWindow(),
                                            mNodeConnector, mAdminRighs, ServiceFace.toServiceFaces(retrieveWatchFolderDaemons()));
            dlg.setServiceSelected(mService);
            dlg.setVisible(true);
            if (dlg.isOK()) {
                setTheService(dlg.getService().getService());
            } else {
                Service[] svcs = getAvailableWatchFolderDaemons();
                String currId = mService.getService().getId();
                if (currId != null) {
                    boolean found = false;
                    for (Service s : svcs) {
                        if (s.getId().equals(currId)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        if (svcs.length > 0) {
                            setTheService(svcs[0]);
                        } else {
                            unsetTheService();
                        }
                    }
                } else {
                    if (svcs.length > 0) {
                        setTheService(svcs[0]);
                    }
                }
            }
            // Validation reruns after both OK and cancel, since either branch may have replaced
            // the service.
            getWatchFolderPm().updateValidationResult();
        }
    }

    /**
     * Orders daemons so that watch folder daemons come first, then among those the ones with a
     * run-as entry, then the ones running as the current user. Boolean.compare puts false before
     * true, so negating each test moves matches forward: a daemon running as the current user
     * sorts ahead of one running as another user. Ties return 0, and Arrays.sort on objects is
     * stable, so tied daemons keep their access-control order.
     */
    private static class WfdSorter implements Comparator<Service> {
        private final String mCurrentUser;

        WfdSorter(String pCurrentUser) {
            mCurrentUser = pCurrentUser;
        }

        boolean isWatchfolderd(Service s) {
            return s != null && s.getConfiguration().getType() == ServiceType.WATCHFOLDERD;
        }

        boolean hasUser(Service s) {
            return s.getConfiguration().getRunAs() != null;
        }

        boolean hasCurrentUser(Service s) {
            return s.getConfiguration().getRunAs().getUser().equals(mCurrentUser);
        }

        @Override
        public int compare(Service pO1, Service pO2) {
            int res = Boolean.compare(!isWatchfolderd(pO1), !isWatchfolderd(pO2));
            // The deeper tests run only when both sides are equal so far: at that point both are
            // daemons, and in the inner test both have a run-as entry, so hasUser and
            // hasCurrentUser never see a null service or a missing run-as entry.
            if (res == 0 && isWatchfolderd(pO1)) {
                res = Boolean.compare(!hasUser(pO1), !hasUser(pO2));
                if (res == 0 && hasUser(pO1)) {
                    res = Boolean.compare(!hasCurrentUser(pO1), !hasCurrentUser(pO2));
                }
            }
            return res;
        }
    }

    private class ChangeDirectionListener implements ActionListener, ChangeListener {
        private JRadioButton mLocalIsSource;
        private JLabel mLocalPathLabel;
        private JTextField mLocalPathField;
        private JLabel mRemotePathLabel;
        private JTextField mRemotePathField;

        ChangeDirectionListener(JRadioButton pLocalIsSource, JLabel pLocalPath, JTextField pLocalField,
                        JLabel pRemotePath, JTextField pRemoteField) {
            mLocalIsSource = pLocalIsSource;
            mLocalPathLabel = pLocalPath;
            mLocalPathField = pLocalField;
            mRemotePathLabel = pRemotePath;
            mRemotePathField = pRemoteField;
        }

        /**
         * Pushing makes the local directory bean the source and the remote one the target, and
         * pulling swaps them. The labels and validation message keys swap along with them, so a
         * "sourceDir" error appears on whichever field is currently the source. For example,
         * selecting pull sets the source to the remote bean and moves "sourceDir" to the remote
         * path field.
         */
        void updateDirectionState() {
            boolean localIsSource = mLocalIsSource.isSelected();
            String sourceLabel = Messages.getString("wf.edit.source-dir");
            String targetLabel = Messages.getString("wf.edit.target-dir");

            mLocalPathLabel.setText(localIsSource ? sourceLabel : targetLabel);
            mRemotePathLabel.setText(localIsSource ? targetLabel : sourceLabel);

            LocationDir local = getLocalLocationDirPm().getBean();
            LocationDir remote = getRemoteLocationDirPm().getBean();
            getWatchFolderPm().getBean().setSource(localIsSource ? local : remote);
            getWatchFolderPm().getBean().setTarget(localIsSource ? remote : local);
            ValidationComponentUtils.setMessageKey((localIsSource ? mLocalPathField : mRemotePathField), "sourceDir");
            ValidationComponentUtils.setMessageKey((localIsSource ? mRemotePathField : mLocalPathField), "targetDir");
            getWatchFolderPm().updateValidationResult();
        }

        @Override
        public void actionPerformed(ActionEvent pE) {
            updateDirectionState();
        }

        @Override
        public void stateChanged(ChangeEvent changEvent) {
            updateDirectionState();
        }
    }

    /**
     * Runs the check on every edit of the host field. A host that parses as a URL the SDK reports
     * as node-supported forces password mode and hides the key radio; any other text shows the key
     * radio again. For example, a plain host name without a scheme throws MalformedURLException
     * and leaves key authentication available.
     */
    private class HostTextFieldListener implements DocumentListener {
        JTextField mHostField;
        JRadioButton mKeyRadio;
        JRadioButton mPassRadio;

        HostTextFieldListener(JTextField pHostField, JRadioButton pKeyRadio, JRadioButton pPassRadio) {
            mHostField = pHostField;
            mKeyRadio = pKeyRadio;
            mPassRadio = pPassRadio;
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            checkNodeHost();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            checkNodeHost();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            checkNodeHost();
        }

        private void checkNodeHost() {
            if (mKeyRadio != null && mHostField.getText() != null) {
                try {
                    URL hostNodeUrl = new URL(mHostField.getText().trim());
                    if (com.valrinex.sdk.nodecommand.util.NetworkUtils.isNodeSupported(hostNodeUrl)) {
                        if (!mPassRadio.isSelected()) {
                            // The click goes through the radio button, so the bound authentication
                            // model changes and the key and password widgets switch visibility
                            // just as they would on a user click.
                            mPassRadio.doClick();
                        }
                        mKeyRadio.setVisible(false);
                    } else {
                        mKeyRadio.setVisible(true);
                    }
                } catch (MalformedURLException e) {
                    mKeyRadio.setVisible(true);
                }
            }
        }
    }

    /**
     * Modal dialog for the watchd identifier. Given an existing identifier, the field is filled
     * and read-only; because that text is set before the document listener is attached and OK
     * starts disabled, the dialog then only displays it. With no identifier, OK becomes enabled as
     * soon as the field is non-empty.
     */
    class WatchdAdvDialog extends OKCancelDialog {
        private String mIdentifier;
        private final JTextField mTextField;

        WatchdAdvDialog(String pIdentifier) {
            super((Window) ViewUtils.getActiveWindow(), Messages.getString("wf.edit.watchd.identifier.title"), true);
            setShowButtonPanelBorder(true);
            Container cnt = getContentPane();
            cnt.setLayout(new BorderLayout());
            JPanel pane = new JPanel(new MigLayout("", "[]", "[][]para"));
            mTextField = new JTextField();
            if (pIdentifier != null) {
                mTextField.setText(pIdentifier);
                mTextField.setEditable(false);
            }
            JLabel label = new JLabel(Messages.getString("wf.edit.watchd.identifier"));
            mTextField.setColumns(20);
            mTextField.setMinimumSize(mTextField.getPreferredSize());
            pane.add(label, "cell 0 0,alignx left");
            pane.add(mTextField, "cell 0 1");
            pane.add(Box.createVerticalStrut(mTextField.getPreferredSize().height));
            cnt.add(pane, BorderLayout.CENTER);
            mTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent pE) {
                    updateTf();
                }

                @Override
                public void insertUpdate(DocumentEvent pE) {
                    updateTf();
                }

                @Override
                public void changedUpdate(DocumentEvent pE) {
                    updateTf();
                }

                void updateTf() {
                    getOkAction().setEnabled(mTextField.getText() != null && mTextField.getText().length() > 0);
                }
            });
            getOkAction().setEnabled(false);
            setResizable(false);
            pack();
        }

        /**
         * Cancelling stores nothing, so getIdentifier stays null.
         */
        protected void handleCancelActionPerformed(ActionEvent pE) {
        }

        protected void handleOkActionPerformed(ActionEvent pE) {
            // OK stores the field's text; getIdentifier returns null until this runs.
            mIdentifier = mTextField.getText();
        }

        String getIdentifier() {
            return mIdentifier;
        }
    }
}
