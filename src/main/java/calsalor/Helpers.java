/*
 * Builds transfer job orders from a server peer's settings and the paths the user picked, and
 * supplies Swing pieces for settings screens: combo-box models and an enum label renderer. It also
 * finds the hot folders and peers that refer to a given key pair, peer or mail template, deletes
 * peers after checks and confirmation, writes syslog audit lines for hot-folder changes, and saves
 * hot-folder and scheduled-transfer configuration with error dialogs. Every job order is built the
 * same way. A public createJobOrder or createNodeJobOrder calls initParams to fill an XferParams
 * from the peer and user preferences. A private overload then fills the source and destination
 * locations, names the job through generateJobName and constructs the XferJobOrder. The only
 * mutable shared state is the main frame, which is fetched lazily and cached.
 */
package calsalor;

import solrafen.faspmanager.ContentProtection;
import solrafen.faspmanager.LocalFileTransferLocation;
import solrafen.faspmanager.Manifest;
import solrafen.faspmanager.Overwrite;
import solrafen.faspmanager.Proxy;
import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.faspmanager.Resume;
import solrafen.faspmanager.XferParams;
import solrafen.frameworks.ui.res.MessagesUtils;
import solrafen.frameworks.ui.unit.RateUnitE;
import solrafen.frameworks.ui.unit.TimeUnitE;
import solrafen.frameworks.ui.util.FileDisplayHelper;
import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.AsResult;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.MiscUtils;

import com.valrinex.sdk.nodecommand.services.files.model.Transfer;

import connection.Peer;
import connection.PeerManager;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;

import keys.KeyPair;

import mail.Template;

import org.jdesktop.application.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pref.SharedPref;
import pref.UserPref;

import remote.FileInfo;

import resources.Environment;

import xfer.HotFolderJob;
import xfer.HotFolderManager;
import xfer.Job;
import xfer.MyHotFolderJob;
import xfer.PriorityE;
import xfer.XferJobOrder;
import xfer.XferNameE;

public class Helpers {
    /**
     * Renders list and combo entries. For an enum value it looks up localized text under the key
     * "<simple class name>.<constant name>.text", so PriorityE.NORMAL uses
     * "PriorityE.NORMAL.text". Non-enum values, and enum values whose lookup yields null, fall
     * back to String.valueOf of the value.
     */
    public static class EnumRenderer implements ListCellRenderer {

        /**
         * Delegate that draws the cell. It must be a JLabel, because getListCellRendererComponent
         * casts the delegate's component to JLabel to set its text.
         */
        private ListCellRenderer mDefault;

        /**
         * Borrows the renderer of a fresh JComboBox so cells match the current look and feel. If
         * that renderer is not a JLabel, it uses DefaultListCellRenderer instead, which extends
         * JLabel, so the later cast holds.
         */
        public EnumRenderer() {
            JComboBox<?> jcb = new JComboBox<>();
            mDefault = jcb.getRenderer();
            if (!(mDefault instanceof JLabel)) {
                mDefault = new DefaultListCellRenderer();
            }
        }

        /**
         * Protected so a subclass can resolve the keys from another message source.
         */
        protected String getMessage(String pKey) {
            return Messages.getString(pKey);
        }

        @Override
        @SuppressWarnings("rawtypes")
        public Component getListCellRendererComponent(JList p_List, Object p_Value, int p_Index, boolean p_IsSelected, boolean p_CellHasFocus) {
            // The delegate is called first so colours, borders and fonts follow the selection and
            // focus state. Only the label text is replaced afterwards.
            Component c = mDefault.getListCellRendererComponent(p_List, p_Value, p_Index, p_IsSelected, p_CellHasFocus);
            String text = null;
            if (p_Value instanceof Enum) {
                final Enum<?> enumz = (Enum<?>) p_Value;
                final Class<?> clzz = p_Value.getClass();
                text = getMessage(clzz.getSimpleName() + "." + enumz.name() + ".text");
            }
            if (text == null) {
                text = String.valueOf(p_Value);
            }
            ((JLabel) c).setText(text);
            return c;
        }

    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Helpers.class);

    private static Frame mainFrame = null;

    /**
     * Converts each File to a Unix-style path string with FileUtils.toUnixPath, keeping the array
     * order, and delegates to the String[] overload. A null destination becomes "" before it
     * reaches the private builder, which asserts a non-null root.
     */
    public static XferJobOrder createJobOrder(boolean isUpload, Peer clientPeer, Peer serverPeer, String destPath, File... selectedFiles) {
        final String[] sources = new String[selectedFiles.length];
        for (int i = 0; i < sources.length; i++) sources[i] = FileUtils.toUnixPath(selectedFiles[i].getPath());
        XferJobOrder result = createJobOrder(isUpload, clientPeer, serverPeer, destPath == null ? "" : destPath, sources);
        return result;
    }

    /**
     * Builds a job order from a node transfer spec, which supplies the SSH and FASP ports, an
     * optional token and tags, the source and destination path pairs and the destination root.
     * Throws IllegalStateException when the spec has no path array. The user's own sources and
     * destination travel alongside, so the order keeps both the spec's view and the user's view of
     * the job.
     */
    public static XferJobOrder createNodeJobOrder(boolean isUpload, Peer clientPeer, Peer serverPeer, Transfer.TransferSpecInfo transferSpecInfo, String[] userSources, String userDest, FileInfo.Permissions pNodePermissions) {
        final XferParams xferParams = new XferParams();
        // Ports come from the spec rather than from the peer, which is why initParams takes them
        // as separate arguments.
        initParams(xferParams, isUpload, serverPeer, transferSpecInfo.getSshPort(), transferSpecInfo.getFaspPort());
        // The token and tags overwrite XferParams only when the spec carries them; otherwise the
        // defaults set by XferParams stay.
        if (transferSpecInfo.getToken() != null) {
            xferParams.token = transferSpecInfo.getToken();
        }
        if (transferSpecInfo.getTags() != null) {
            xferParams.tags = transferSpecInfo.getTags();
        }
        Transfer.TransferSpecInfo.Path[] paths = transferSpecInfo.getPaths();
        if (paths == null) {
            throw new IllegalStateException();
        }
        final int pathCount = paths.length;
        String[] sourcePaths = new String[pathCount];
        String[] destPaths = new String[pathCount];
        // Splits the path pairs into two parallel arrays sharing one index. For example, pairs (a,
        // x) and (b, y) give sources [a, b] and destinations [x, y].
        for (int i = 0; i < pathCount; i++) {
            sourcePaths[i] = paths[i].getSource();
            destPaths[i] = paths[i].getDestination();
        }
        XferJobOrder order = Helpers.createNodeJobOrder(xferParams, isUpload, clientPeer, serverPeer, transferSpecInfo, transferSpecInfo.getDestinationRoot() == null ? "" : transferSpecInfo.getDestinationRoot(), destPaths, sourcePaths, userDest, userSources, pNodePermissions);
        return order;
    }

    /**
     * Plain job without a node spec. The peer creates the remote location for the direction, and
     * its own ports are used. An empty destination-path array is passed, so only the root path is
     * set on the receiving side.
     */
    public static XferJobOrder createJobOrder(boolean isUpload, Peer clientPeer, Peer serverPeer, String destPath, String[] sourcePaths) {
        final LocalFileTransferLocation local = new LocalFileTransferLocation();
        final RemoteFileTransferLocation remote = serverPeer.createTransferLocation(isUpload);
        final XferParams xferParams = new XferParams();
        initParams(xferParams, isUpload, serverPeer, serverPeer.getSshPort(), serverPeer.getFaspPort());
        XferJobOrder result = Helpers.createJobOrder(xferParams, isUpload, clientPeer, serverPeer, local, remote, destPath == null ? "" : destPath, new String[0], sourcePaths);
        return result;
    }

    /**
     * Copies the server peer's transfer settings into xferParams, picking the up or down variant
     * of each direction-specific value from isUpload. User preferences may be absent. In that case
     * the target rate falls back to SharedPref.DEFAULT_TARGET_RATE and the proxy stays null.
     */
    protected static void initParams(XferParams xferParams, boolean isUpload, Peer serverPeer, int tcpPort, int udpPort) {
        final UserPref userPref = Context.getUserPrefs();
        xferParams.autoDetectCapacity = serverPeer.isAutoDetectCapacity();
        // The datagram size is set only when the peer specifies an MTU; otherwise the XferParams
        // default is kept.
        if (serverPeer.isSpecifyMtu()) {
            xferParams.datagramSize = serverPeer.getMtuBytes();
        }
        xferParams.deleteSource = serverPeer.getDeleteSource();
        // && binds tighter than ?:, so the path is set only when the option is on and this is an
        // upload; downloads always get null.
        xferParams.moveAfterTransferPath = serverPeer.isMoveAfterTransfer() && isUpload ? serverPeer.getMoveAfterTransferPath() : null;
        xferParams.encryption = serverPeer.getEnc();
        // Encrypt-at-rest applies only to uploads and decrypt-at-rest only to downloads, each with
        // its own passphrase. When neither applies, contentProtection is left at its default.
        if (isUpload && serverPeer.isEncAtRestUp()) {
            xferParams.contentProtection = ContentProtection.ENCRYPT;
            xferParams.contentProtectionPass = serverPeer.getEncAtRestUpPass();
        } else if (!isUpload && serverPeer.isDecAtRestDown()) {
            xferParams.contentProtection = ContentProtection.DECRYPT;
            xferParams.contentProtectionPass = serverPeer.getDecAtRestDownPass();
        }
        // A new list is filled with the peer's patterns, so the params hold their own list rather
        // than the peer's.
        xferParams.excludePatterns = new ArrayList<>();
        xferParams.excludePatterns.addAll(serverPeer.getExcludePatterns());
        xferParams.generateManifest = serverPeer.isGenManifest() ? Manifest.TEXT : Manifest.NONE;
        xferParams.manifestDirectory = serverPeer.getManifestDir();
        // With a per-peer speed override, the peer's minimum and target kbps are used, narrowed to
        // int by the casts. Without an override, the minimum is 0 and the target is the user's
        // default for the direction.
        if (serverPeer.isOverrideGlobalSpeed()) {
            xferParams.minimumRateKbps = (int) (isUpload ? serverPeer.getMinUpKbps() : serverPeer.getMinDownKbps());
            xferParams.targetRateKbps = (int) (isUpload ? serverPeer.getTgtUpKbps() : serverPeer.getTgtDownKbps());
        } else {
            xferParams.minimumRateKbps = 0;
            int targetRate = (int) SharedPref.DEFAULT_TARGET_RATE;
            if (userPref != null) {
                targetRate = (int) (isUpload ? userPref.getDefaultTargetUpKbps() : userPref.getDefaultTargetDownKbps());
            }
            xferParams.targetRateKbps = targetRate;
        }
        // Percentages always come from the peer, whether or not the speed override is on.
        xferParams.minimumRatePercent = isUpload ? serverPeer.getMinUpPct() : serverPeer.getMinDownPct();
        xferParams.overwrite = serverPeer.getOverwrite();
        xferParams.policy = serverPeer.getPolicy();
        xferParams.preCalculateJobSize = serverPeer.isPreCalcJobSize();
        xferParams.preserveAccessTime = serverPeer.isPreserveAccessTime();
        xferParams.preserveModificationTime = serverPeer.isPreserveModificationTime();
        xferParams.preserveSourceAccessTime = serverPeer.isPreserveSourceAccessTime();
        xferParams.preserveOwner = serverPeer.isPreserveOwnerAttrs();
        xferParams.priority = serverPeer.getPriority();
        Proxy dnatProxy = null;
        if (userPref != null) {
            dnatProxy = userPref.getDnatProxy().toFaspmanager();
        }
        xferParams.proxy = dnatProxy;
        xferParams.resumeCheck = serverPeer.getResumeCheck();
        xferParams.targetRatePercent = isUpload ? serverPeer.getTgtUpPct() : serverPeer.getTgtDownPct();
        xferParams.tcpPort = tcpPort;
        xferParams.udpPort = udpPort;
    }

    /**
     * Upload: local sources go to the remote side, and the destination root is set on the remote
     * location. Download: remote sources go to the local side, and the root is set on the local
     * location. XferJobOrder takes the source location first, then the destination. The job name
     * uses the OS of the side holding the sources: the local OS for uploads, the peer's OS for
     * downloads.
     */
    private static XferJobOrder createJobOrder(XferParams xferParams, boolean isUpload, Peer clientPeer, Peer serverPeer, LocalFileTransferLocation local, RemoteFileTransferLocation remote, String destRootPath, String[] destPaths, String[] sourcePaths) {
        assert destRootPath != null;
        XferJobOrder order;
        String name = generateJobName(serverPeer.getXferName(), serverPeer.getXferNameCustom(), sourcePaths, isUpload ? MiscUtils.getOs() : serverPeer.getOs());
        if (isUpload) {
            for (String path : sourcePaths) {
                local.addPath(path);
            }
            for (String path : destPaths) {
                remote.addPath(path);
            }
            remote.setRootPath(destRootPath);
            order = new XferJobOrder(name, local, remote, xferParams, clientPeer, serverPeer);
        } else {
            for (String path : sourcePaths) {
                remote.addPath(path);
            }
            for (String path : destPaths) {
                local.addPath(path);
            }
            local.setRootPath(destRootPath);
            order = new XferJobOrder(name, remote, local, xferParams, clientPeer, serverPeer);
        }
        return order;
    }

    /**
     * Node variant of the builder. It makes two location pairs: the spec's paths for the transfer
     * itself, and the user's selection, which is attached through setUserSource and
     * setUserDestination. Both remote locations use the spec's host and user with the peer's
     * password. The job name is built from userSources, not from the spec's source paths.
     */
    private static XferJobOrder createNodeJobOrder(XferParams xferParams, boolean isUpload, Peer clientPeer, Peer serverPeer, Transfer.TransferSpecInfo transferSpecInfo, String destRootPath, String[] destPaths, String[] sourcePaths, String userDestination, String[] userSources, FileInfo.Permissions pNodePermissions) {
        assert userDestination != null;
        assert userSources != null;

        XferJobOrder order;
        final LocalFileTransferLocation local = new LocalFileTransferLocation();
        final RemoteFileTransferLocation remote = new RemoteFileTransferLocation(transferSpecInfo.getRemoteHost(), transferSpecInfo.getRemoteUser(), serverPeer.getPass());

        // Locations as the user sees them, kept alongside the ones from the transfer spec
        final LocalFileTransferLocation userLocal = new LocalFileTransferLocation();
        final RemoteFileTransferLocation userRemote = new RemoteFileTransferLocation(transferSpecInfo.getRemoteHost(), transferSpecInfo.getRemoteUser(), serverPeer.getPass());

        String name = generateJobName(serverPeer.getXferName(), serverPeer.getXferNameCustom(), userSources, isUpload ? MiscUtils.getOs() : serverPeer.getOs());
        if (isUpload) {
            for (String path : sourcePaths) {
                local.addPath(path);
            }
            for (String path : destPaths) {
                remote.addPath(path);
            }
            remote.setRootPath(destRootPath);

            // The user-side locations get only the chosen sources and the destination root; no
            // per-file destination paths are added to them.
            for (String path : userSources) {
                userLocal.addPath(path);
            }
            userRemote.setRootPath(userDestination);

            order = new XferJobOrder(name, local, remote, xferParams, clientPeer, serverPeer);
            order.setUserDestination(userRemote);
            order.setUserSource(userLocal);
        } else {
            for (String path : sourcePaths) {
                remote.addPath(path);
            }
            for (String path : destPaths) {
                local.addPath(path);
            }
            local.setRootPath(destRootPath);

            for (String path : userSources) {
                userRemote.addPath(path);
            }
            userLocal.setRootPath(userDestination);

            order = new XferJobOrder(name, remote, local, xferParams, clientPeer, serverPeer);
            order.setUserDestination(userLocal);
            order.setUserSource(userRemote);
        }

        // Node permissions are attached in both directions, after the direction-specific setup.
        order.setNodePermissions(pNodePermissions);

        return order;
    }

    /**
     * Each overwrite model lists its options in array order. DefaultComboBoxModel preselects the
     * first entry, so this variant starts on ALWAYS.
     */
    public static DefaultComboBoxModel<Overwrite> createOverwriteComboBoxModel() {
        return new DefaultComboBoxModel<>(new Overwrite[] {
                                                          Overwrite.ALWAYS,
                                                          Overwrite.DIFFERENT, Overwrite.OLDER,
                                                          Overwrite.DIFFERENT_AND_OLDER, Overwrite.NEVER});
    }

    /**
     * Same as the full list without ALWAYS, so DIFFERENT is preselected.
     */
    public static DefaultComboBoxModel<Overwrite> createOverwriteComboBoxModelNoAlways() {
        return new DefaultComboBoxModel<>(new Overwrite[] {
                                                          Overwrite.DIFFERENT,
                                                          Overwrite.OLDER, Overwrite.DIFFERENT_AND_OLDER,
                                                          Overwrite.NEVER});
    }

    /**
     * Holds one entry, so the combo box can show only NEVER.
     */
    public static DefaultComboBoxModel<Overwrite> createOverwriteComboBoxModelNoDiffNoAlways() {
        return new DefaultComboBoxModel<>(new Overwrite[] {Overwrite.NEVER});
    }

    /**
     * Offers only DIFFERENT and NEVER, with DIFFERENT preselected.
     */
    public static DefaultComboBoxModel<Overwrite> createOverwriteComboBoxModelNoTimeStampNoAlways() {
        return new DefaultComboBoxModel<>(new Overwrite[] {Overwrite.DIFFERENT,
                                                          Overwrite.NEVER});
    }

    public static DefaultComboBoxModel<Overwrite> createOverwriteComboBoxModelNoDiff() {
        return new DefaultComboBoxModel<>(new Overwrite[] {Overwrite.ALWAYS, Overwrite.NEVER});
    }

    public static DefaultComboBoxModel<Overwrite> createOverwriteComboBoxModelNoTimeStamp() {
        return new DefaultComboBoxModel<>(new Overwrite[] {
                                                          Overwrite.ALWAYS, Overwrite.DIFFERENT,
                                                          Overwrite.NEVER});
    }

    /**
     * Priorities from highest to lowest, with CRITICAL preselected.
     */
    public static DefaultComboBoxModel<PriorityE> createPriorityComboBoxModel() {
        return new DefaultComboBoxModel<>(new PriorityE[] {
                                                          PriorityE.CRITICAL, PriorityE.HIGH,
                                                          PriorityE.NORMAL, PriorityE.LOW});
    }

    /**
     * Uses every constant in declaration order, unlike the overwrite, resume and time models,
     * which list a chosen subset.
     */
    public static DefaultComboBoxModel<RateUnitE> createRateUnitComboBoxModel() {
        return new DefaultComboBoxModel<>(RateUnitE.values());
    }

    public static DefaultComboBoxModel<Resume> createResumeComboBoxModel() {
        return new DefaultComboBoxModel<>(new Resume[] {
                                                       Resume.FILE_ATTRIBUTES,
                                                       Resume.SPARSE_CHECKSUM, Resume.FULL_CHECKSUM});
    }

    public static DefaultComboBoxModel<TimeUnitE> createTimeUnitComboBoxModel() {
        return new DefaultComboBoxModel<>(new TimeUnitE[] {TimeUnitE.SECONDS, TimeUnitE.MINUTES,
                                                          TimeUnitE.HOURS});
    }

    public static DefaultComboBoxModel<XferNameE> createXferNameComboBoxModel() {
        return new DefaultComboBoxModel<>(XferNameE.values());
    }

    /**
     * Refuses to delete if any given peer is used by a hot folder. It then shows an error listing
     * those hot folders and returns false. Otherwise, when a peer manager is given, it asks for
     * confirmation and deletes each peer. With a null manager it neither asks nor deletes, yet
     * returns true. When hot folders are disabled, the lookup returns an empty list, so the
     * refusal never triggers.
     */
    public static boolean deletePeers(Component component, PeerManager peerManager, Peer[] peers) {
        final List<MyHotFolderJob> assocHF = getAssociatedHotFolders(peers);
        if (Environment.isHotFoldersEnabled() && assocHF.size() > 0){
            final ArrayList<String> hfs = new ArrayList<>(assocHF.size());
            for (MyHotFolderJob hf : assocHF) {
                hfs.add(Messages.getMessage("Helpers.used-by.hot-folders.list", hf.getName()));
            }
            // The wording follows the peer count: one peer picks the single message, and three
            // peers pick the multiple message.
            final String message = peers.length > 1 ?
                    Messages.getMessage("Helpers.connection.cannot.delete.error.multiple", MessagesUtils.getMessage(hfs)) :
                    Messages.getMessage("Helpers.connection.cannot.delete.error.single", MessagesUtils.getMessage(hfs));
            JOptionPane.showMessageDialog(component, message, Messages.getString("Helpers.connection.cannot.delete.title"), JOptionPane.ERROR_MESSAGE);
            return false;
        } else if (peerManager != null) {
            final String msg = peers.length > 1 ?
                    Messages.getMessage("Helpers.connection.delete.question.multiple", Integer.valueOf(peers.length)) :
                    Messages.getString("Helpers.connection.delete.question.single");
            // Any answer other than Yes, including closing the dialog, cancels and returns false.
            if (JOptionPane.showConfirmDialog(component, msg, Messages.getString("confirm.deletion.dialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return false;
            }
        }
        if (peerManager != null) {
            for(Peer peer : peers) {
                peerManager.deletePeer(peer);
            }
        }
        return true;
    }

    /**
     * Builds the job name from the naming mode, the custom text, the source paths and the
     * source-side OS. AUTO, or null custom text, gives only the file-name summary. SPECIFY with
     * custom text "Nightly" gives "Nightly". Any other mode prefixes the custom text to the
     * summary with no separator. The summary comes from FileDisplayHelper with the argument 2.
     */
    private static String generateJobName(XferNameE xferName, String xferNameCustom, String[] filePaths, MiscUtils.Os os) {
        String name = "";
        if (xferName != XferNameE.AUTO && xferNameCustom != null) {
            name = xferNameCustom;
            if (xferName == XferNameE.SPECIFY) return name;
        }
        name += FileDisplayHelper.toFileNameDisplayString(filePaths, 2, os);
        return name;
    }

    /**
     * Returns an empty list when the key pair is null or hot folders are disabled. A hot folder
     * with a peer matches when that peer uses public-key auth with an equal key pair. A hot folder
     * without a peer matches when it uses public-key auth itself and its identity equals the key
     * pair's identity.
     */
    public static List<MyHotFolderJob> getAssociatedHotFolders(KeyPair keyPair) {
        final LinkedList<MyHotFolderJob> hfs = new LinkedList<>();
        if (keyPair != null && Environment.isHotFoldersEnabled()) {
            final HotFolderManager hfm = Context.getHotFolderManager();
            for (final MyHotFolderJob hf : hfm.getMyHotFolders()) {
                final Peer peer = hf.getPeer();
                if(peer != null) {
                    if(peer.isPublicKeyAuth() && keyPair.equals(peer.getKeyPair())) {
                        hfs.add(hf);
                    }
                } else if (hf.isPublicKeyAuth() && hf.getPublicKeyIdentity().equals(keyPair.getIdentity())) {
                    hfs.add(hf);
                }
            }
        }
        return hfs;
    }

    /**
     * A hot folder matches when its peer equals the given one; the list is empty for a null peer
     * or when hot folders are disabled.
     */
    public static List<MyHotFolderJob> getAssociatedHotFolders(Peer peer) {
        final LinkedList<MyHotFolderJob> hfs = new LinkedList<>();
        if (peer != null && Environment.isHotFoldersEnabled()) {
            final HotFolderManager hfm = Context.getHotFolderManager();
            for (final MyHotFolderJob hf : hfm.getMyHotFolders()) {
                if(peer.equals(hf.getPeer())) {
                    hfs.add(hf);
                }
            }
        }
        return hfs;
    }

    /**
     * The break adds each hot folder at most once, even when it matches several of the given
     * peers. Each array element is dereferenced, so the elements must be non-null.
     */
    public static List<MyHotFolderJob> getAssociatedHotFolders(Peer[] peers) {
        final LinkedList<MyHotFolderJob> hfs = new LinkedList<>();
        if (peers != null && Environment.isHotFoldersEnabled()) {
            final HotFolderManager hfm = Context.getHotFolderManager();
            for (final MyHotFolderJob hf : hfm.getMyHotFolders()) {
                for(Peer peer : peers) {
                    if (peer.equals(hf.getPeer())) {
                        hfs.add(hf);
                        break;
                    }
                }
            }
        }
        return hfs;
    }

    /**
     * A hot folder matches when its mail template equals the given template; the list is empty for
     * a null template or when hot folders are disabled.
     */
    public static List<MyHotFolderJob> getAssociatedHotFolders(Template template) {
        final LinkedList<MyHotFolderJob> hfs = new LinkedList<>();
        if (template != null && Environment.isHotFoldersEnabled()) {
            final HotFolderManager hfm = Context.getHotFolderManager();
            for (final MyHotFolderJob hf : hfm.getMyHotFolders()) {
                if(template.equals(hf.getMailTemplate())) {
                    hfs.add(hf);
                }
            }
        }
        return hfs;
    }

    /**
     * Scans the peer manager by index and keeps the peers that use public-key auth with an equal
     * key pair. A null key pair returns an empty list before the manager is touched.
     */
    public static List<Peer> getAssociatedPeers(KeyPair keyPair) {
        final LinkedList<Peer> peers = new LinkedList<>();
        if (keyPair == null) return peers;
        final PeerManager peerManager = Context.getPeerManager();
        for(int i=0;i<peerManager.getSize();i++) {
            final Peer peer = peerManager.getPeer(i);
            if(peer.isPublicKeyAuth() && keyPair.equals(peer.getKeyPair())) {
                peers.add(peer);
            }
        }
        return peers;
    }

    /**
     * Keeps the peers whose mail template equals the given one; a null template gives an empty
     * list.
     */
    public static List<Peer> getAssociatedPeers(Template template) {
        final LinkedList<Peer> peers = new LinkedList<>();
        if (template == null) return peers;
        final PeerManager peerManager = Context.getPeerManager();
        for(int i=0;i<peerManager.getSize();i++) {
            final Peer peer = peerManager.getPeer(i);
            if(template.equals(peer.getMailTemplate())) {
                peers.add(peer);
            }
        }
        return peers;
    }

    /**
     * Same match as getAssociatedPeers for key pairs, restricted to shared peers.
     */
    public static List<Peer> getAssociatedSharedPeers(KeyPair keyPair) {
        final LinkedList<Peer> peers = new LinkedList<>();
        if (keyPair == null) return peers;
        final PeerManager peerManager = Context.getPeerManager();
        for(int i=0;i<peerManager.getSize();i++) {
            final Peer peer = peerManager.getPeer(i);
            if(peer.isShared() && peer.isPublicKeyAuth() && keyPair.equals(peer.getKeyPair())) {
                peers.add(peer);
            }
        }
        return peers;
    }

    /**
     * Same match as getAssociatedPeers for templates, restricted to shared peers.
     */
    public static List<Peer> getAssociatedSharedPeers(Template template) {
        final LinkedList<Peer> peers = new LinkedList<>();
        if (template == null) return peers;
        final PeerManager peerManager = Context.getPeerManager();
        for(int i=0;i<peerManager.getSize();i++) {
            final Peer peer = peerManager.getPeer(i);
            if(peer.isShared() && template.equals(peer.getMailTemplate())) {
                peers.add(peer);
            }
        }
        return peers;
    }

    /**
     * Fetched from the running Main application on first use and cached in mainFrame, so later
     * calls reuse the same frame.
     */
    private static Frame getMainFrame() {
        if(mainFrame == null) {
            mainFrame = ((Main) Application.getInstance(Main.class)).getMainFrame();
        }
        return mainFrame;
    }

    /**
     * Writes an audit line with the current user name and the job's syslog form. The info-level
     * check avoids building the string when such lines would be dropped; a null job is ignored.
     */
    static void hotFolderCreated(HotFolderJob pJob) {
        if (pJob == null) return;
        if (Environment.getSyslogger().isInfoEnabled()) {
            Environment.getSyslogger().info("User: " + Environment.getUserName() + " added hot-folder: " + pJob.toSyslog());
        }
    }

    /**
     * Only HotFolderJob entries produce a line; other job types in the array are skipped.
     */
    static void hotFolderDeleted(Job[] pJobs) {
        if (pJobs == null) return;
        for (final Job j : pJobs) {
            if (j instanceof HotFolderJob) {
                if (Environment.getSyslogger().isInfoEnabled()) {
                    Environment.getSyslogger().info("User: " + Environment.getUserName() + " deleted hot-folder: " + ((HotFolderJob)j).toSyslog());
                }
            }
        }
    }

    /**
     * Same audit pattern as hotFolderCreated, for an edited hot folder.
     */
    static void hotFolderModified(HotFolderJob pJob) {
        if (pJob == null) return;
        if (Environment.getSyslogger().isInfoEnabled()) {
            Environment.getSyslogger().info("User: " + Environment.getUserName() + " modified hot-folder: " + pJob.toSyslog());
        }
    }

    /**
     * Does nothing when hot folders are disabled or no manager exists. Messages returned by
     * writeConf are shown as a warning. Any exception is logged and shown with the config file
     * path, followed by the exception's localized message when it has one.
     */
    public static void saveHotFolderConf() {
        final HotFolderManager manager = Context.getHotFolderManager();
        if (!Environment.isHotFoldersEnabled() || manager == null) {
            return;
        }
        try {
            final AsResult result = manager.writeConf();
            if (result.size() > 0) {
                JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(), result.getMessagesText(), Messages.getMessage("Helpers.warning.dialog.title"), JOptionPane.WARNING_MESSAGE);
            }
        } catch (Exception e) {
            String msg = Messages.getMessage("Helpers.hot-folders-conf.writing.error", manager.getConfFile().getAbsolutePath());
            if (e.getLocalizedMessage() != null) msg += ": " + e.getLocalizedMessage();
            ViewUtils.logAndShowError(LOGGER, ViewUtils.getActiveWindow(), msg , e);
        }
    }

    /**
     * Only IOException is handled here. It is logged and shown in a dialog, which uses the main
     * frame as its parent when no parent is given.
     */
    public static void saveXferJobOrders(Component parent) {
        try {
            Context.getXferManager().saveXferJobOrders();
        } catch (final IOException e) {
            final String error = Messages.getMessage("Helpers.scheduled-transfer.save.error", e.getLocalizedMessage());
            LOGGER.error(error, e);
            JOptionPane.showMessageDialog(parent == null ? getMainFrame() : parent, error, Messages.getString("Helpers.scheduled-transfer.save.title"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
