package connection;

import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.StringUtils;
import solrafen.frameworks.util.persistence.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import keys.KeyPair;
import keys.KeyPairList;

import mail.Template;
import mail.TemplateList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;
import resources.Keychains;

import calsalor.Context;

/** Manages peers (saved connections), keeps them persisted to files, and provides a TableModel. */
public class PeerManager {

    /** Column constants. */
    public static enum Column {
        NAME(Messages.getString("PeerManager.column.name.label"), 100),
        TGT_DIR(Messages.getString("PeerManager.column.target-dir.label"), 150);

        private String mName;
        private int mWidth;

        private Column(String pName, int pWidth) {
            mName = pName;
            mWidth = pWidth;
        }

        public int getWidth() {
            return mWidth;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    private static class PeerComparator implements Comparator<Peer> {

        @Override
        public int compare(final Peer pO1, final Peer pO2) {
            final Peer p1 = pO1;
            final Peer p2 = pO2;
            // Display names are compared with a case-insensitive collator. The UUID tie-break
            // gives a total order, so addPeer's binary search finds one insertion point even when
            // two peers share a display name.
            int result = StringUtils.getCaseInsensitiveCollator()
                .compare(p1.getDisplayName(), p2.getDisplayName());
            if(result == 0) {
                result = p1.getUuid().compareTo(p2.getUuid());
            }
            return result;
        }
    }
    
    /** TableModel interface for connections table in main application screen. */
    public interface PeerTableModel extends TableModel {
        public Column[] getColumns();
        public int getIndex(Peer peer);
        public Peer getPeer(int rowIndex);
    }
    
    /** Notified when a connection is added or modified or deleted. */
    public interface PeerManagerListener extends EventListener {

        /** A peer has been added. */
        public void peerAdded(PeerManagerEvent pEvent);

        /** A peer has been modified. */
        public void peerModified(PeerManagerEvent pEvent);

        /** A peer has been removed. */
        public void peerRemoved(PeerManagerEvent pEvent);
    }

    /** Peer data modification event. */
    public static class PeerManagerEvent extends EventObject {
        
        public enum Type {
            ADDED,
            MODIFIED,
            REMOVED;
        }

        /**
         * The position in mPeers when the event was built. indexOf returns -1 when the peer is not
         * in the list.
         */
        private final int mIndex;
        private final Peer mPeer;
        private final Type mType;

        /** Event. */
        public PeerManagerEvent(Type pType, Object pSource, int pIndex, Peer pPeer) {
            super(pSource);
            mType = pType;
            mIndex = pIndex;
            mPeer = pPeer;
        }

        /** @return Index of modified peer. */
        public int getIndex() {
            return mIndex;
        }

        /** @return The modified peer. */
        public Peer getPeer() {
            return mPeer;
        }

        public Type getType() {
            return mType;
        }
    }

    /** TableModel that keeps in sync with "peers collection". */
     protected class PeerTableModelImpl extends AbstractTableModel implements PeerTableModel {

        private final Column[] mColumns = { Column.NAME, Column.TGT_DIR };

        /** Constructor. */
        public PeerTableModelImpl() {
            // Listen ourself... ;)
            addDefaultPeerManagerListener();
        }

        /** Listens to changes from PM and update GUI accordingly. */
        protected void addDefaultPeerManagerListener() {
            addPeerManagerListener(new PeerManagerListener() {
                
                @Override
                public void peerAdded(final PeerManagerEvent pEvent) {
                    // GUI updates must be done within Swing EDT .
                    SwingUtilities.invokeLater(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       handlePeerAdded(pEvent);
                                                   }
                                               });
                }

                @Override
                public void peerModified(final PeerManagerEvent pEvent) {
                    // GUI updates must be done within Swing EDT .
                    SwingUtilities.invokeLater(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       handlePeerModified(pEvent);
                                                   }
                                               });
                }

                @Override
                public void peerRemoved(final PeerManagerEvent pEvent) {
                    SwingUtilities.invokeLater(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       handlePeerRemoved(pEvent);
                                                   }
                                               });
                }
            });
        }
        
        @Override
        public int getColumnCount() {
            return mColumns.length;
        }
        
        @Override
        public String getColumnName(int column) {
            return mColumns[column].toString();
        }
        
        @Override
        public Column[] getColumns() {
            return mColumns;
        }
        
        @Override
        public int getIndex(Peer pPeer) {
            return PeerManager.this.getIndex(pPeer);
        }
        
        @Override
        public Peer getPeer(int rowIndex) {
            return PeerManager.this.getPeer(rowIndex);
        }
        
        @Override
        public int getRowCount() {
            // Reads the live list, so the count can run ahead of row events still queued on the
            // EDT.
            return mPeers.size();
        }
        
        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            try {
                Peer peer = getPeer(rowIndex);
                if(peer == null) {
                    return null;
                }
                if(mColumns[columnIndex] == Column.NAME) {
                    if(peer.isShared()) {
                        return Messages.getMessage("PeerManager.shared-peer-name",
                                                   peer.getDisplayName());
                    } else {
                        return peer.getDisplayName();
                    }
                } else if(mColumns[columnIndex] == Column.TGT_DIR) {
                    // The target directory is shown in the path form of the peer's OS.
                    return FileUtils.toDisplayPath(peer.getStorage().getEffectiveTgtDir(),
                                                   peer.getOs());
                }
            } catch (Exception e) {
                // An error while rendering a cell is logged and the cell shows null, so one bad
                // peer does not break the table.
                LOGGER.error(e.getLocalizedMessage(), e);
            }
            return null;
        }

        // GUI updates must be done within Swing EDT .
        private void handlePeerAdded(final PeerManagerEvent pEvent) {
            // The row is looked up when the EDT runs this, not taken from the event. It reflects
            // mPeers at that moment.
            int i = indexOf(pEvent.getPeer());
            fireTableRowsInserted(i, i);
        }

        // GUI updates must be done within Swing EDT .
        private void handlePeerModified(final PeerManagerEvent pEvent) {
            int i = indexOf(pEvent.getPeer());
            fireTableRowsUpdated(i, i);
        }

        // GUI updates must be done within Swing EDT .
        private void handlePeerRemoved(final PeerManagerEvent pEvent) {
            // The peer is no longer in the list, so use the index it had before removal.
            int i = pEvent.getIndex();
            // A deleted peer has no index in mPeers, so the position recorded at removal time is
            // used.
            fireTableRowsDeleted(i, i);
        }
    }
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PeerManager.class);

    private static final PeerComparator sPeerComparator = new PeerComparator();

    private final ConnectionProvider mConnectionProvider;
    private Vector<Peer> mPeers;
    private final PeerStorage mProperties;
    private final List<Peer> mRecentlyAddedPeers = new ArrayList<Peer>();
    private final PeerStorage mSharedProperties;
    private final PeerTableModel mTableModel;

    /** EventListenerList for all listeners. */
    private final EventListenerList pListenerList = new EventListenerList();
    
    /** Constructor. */
    public PeerManager(ConnectionProvider pConnectionProvider, Properties pSharedProperties,
                       Properties pProperties) {
        // A null provider is replaced by ConnectionProvider.Default, so mConnectionProvider is
        // never null.
        mConnectionProvider = pConnectionProvider == null
            ? new ConnectionProvider.Default() : pConnectionProvider;
        mProperties = new PeerStorageWithProps(mConnectionProvider, pProperties);
        mSharedProperties = new PeerStorageWithProps(mConnectionProvider, pSharedProperties);
        // createPeerTableModel is overridable and runs before load. Its listener is added to
        // pListenerList, which the field initializer has already created.
        mTableModel = createPeerTableModel();
        // A load failure is logged, not rethrown, so the manager is still built, with no peers.
        try {
            load();
        } catch(PeerStorage.StorageException e) {
            String msg = "Error loading peers [" + e.getLocalizedMessage() + "]";
            LOGGER.error(msg);
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Stack trace for " + msg, e);
            }
        }
    }

    /**
     * Adds a new peer to the set of available peers. The peer is stored in the shared or user storage
     * according to <code>isShared()</code>. N.B. The peer is inserted so that the peers are
     * ordered alphabetically.
     */
    public void addPeer(Peer peer) {
        // insert at the proper place
        //CKSTYLE: MagicNumber-OFF
        int index = -1 * Collections.binarySearch(mPeers, peer, sPeerComparator) - 1;
        //CKSTYLE: MagicNumber-ON
        try {
            // The index comes from Collections.binarySearch, which returns -(insertionPoint) - 1
            // when no equal element exists. A result of -3 gives index 2. The comparator breaks
            // ties on UUID, so only the very same display name and UUID count as equal. Storage is
            // written before the list, so a StorageException leaves mPeers unchanged and fires no
            // event.
            getStorage(peer.isShared()).addPeer(peer);
            mPeers.add(index, peer);
            firePeerAdded(index, peer);
            if (Environment.getSyslogger().isInfoEnabled()) {
                Environment.getSyslogger().info("User: "+Environment.getUserName()+" added peer: "+peer.toSyslog());
            }
        } catch(PeerStorage.StorageException e) {
            LOGGER.error("Adding peer: " + peer + ", error: " + e, e);
        }
    }
    
    /** Add new listener to this peer manager. */
    public void addPeerManagerListener(final PeerManagerListener l) {
        pListenerList.add(PeerManagerListener.class, l);
    }

    /** @return cloned peer instance given a cloning output destination. */
    public Peer clonePeer(Peer selected, boolean pConnWritable) {
        Peer result = selected.clone(true);
        result.setName(generateCloneName(result));
        // When connections are not writable, a clone of a shared peer is made a user peer so that
        // it can be stored.
        if(!pConnWritable && selected.isShared()) {
            result.setShared(false);
        }
        return result;
    }

    /** Creates the PeerTableModel implementation for this peer manager. */
    protected PeerTableModel createPeerTableModel() {
        return new PeerTableModelImpl();
    }

    /** Deletes the given peer. */
    public void deletePeer(Peer peer) {
        if(peer == null) {
            return;
        }
        // The index is read before removal. PeerTableModelImpl cannot look the peer up once it is
        // gone, so it fires the row deletion with this index. The peer leaves the list before the
        // storage call, so on a StorageException it stays out of the list and no event is fired.
        int index = mPeers.indexOf(peer);
        mPeers.remove(peer);
        try {
            // Paranoid case.
            boolean isIn = getStorage(peer.isShared()).hasPeer(peer.getUuid());
            // If the storage named by the peer's flag lacks its UUID, the delete goes to the other
            // storage instead.
            getStorage(isIn ? peer.isShared() : !peer.isShared()).deletePeer(peer);
            firePeerRemoved(index, peer);
            if (Environment.getSyslogger().isInfoEnabled()) {
                Environment.getSyslogger().info("User: "+Environment.getUserName()+" deleted peer: "+peer.toSyslog());
            }
        } catch(PeerStorage.StorageException e) {
            LOGGER.error("Deleting peer: " + peer + ", error: " + e, e);
        }
    }

    /**
     * Moves the given peer from the storage of its old shared state to the storage of the new
     * shared state, and sets the new shared state on the peer.
     */
    protected void doChangeSharedState(Peer pPeer, boolean pNewSharedState) {
        // For old shared state peers must be there.
        PeerStorage oldStore = getStorage(!pNewSharedState);
        // A fresh Exception is logged only to record the stack trace of the caller.
        if(!oldStore.hasPeer(pPeer.getUuid())) {
            LOGGER.error("Peer unexpectedly not found in properties file", new Exception());
            return;
        }

        // Delete the peer from the previous storage.
        try {
            // A failed delete is only logged. The method still changes the flag and adds the peer
            // to the new storage.
            oldStore.deletePeer(pPeer);
        } catch(PeerStorage.StorageException e) {
            LOGGER.error("Deleting peer failed: ", e);
        }
        // The flag changes before the new storage is checked. The early return below leaves the
        // flag changed while the peer is in neither storage.
        pPeer.setShared(pNewSharedState);

        // For new shared state, it's unlikely that they should already exist.
        PeerStorage newStore = getStorage(pNewSharedState);
        if(newStore.hasPeer(pPeer.getUuid())) {
            LOGGER.error("Peer unexpectedly found in properties file", new Exception());
            return;
        }
        try {
            pPeer.updateLastModifiedFields();
            newStore.addPeer(pPeer);
        } catch(PeerStorage.StorageException e) {
            LOGGER.error("Changing peer shared state: " + pPeer + ", error: " + e, e);
        }
        if (Environment.getSyslogger().isInfoEnabled()) {
            Environment.getSyslogger().info("User: "+Environment.getUserName()
                                            +", changed shared state from: "+!pNewSharedState
                                            +", to: "+pNewSharedState+", for peer: "+pPeer.toSyslog());
        }
    }

    void exportPeers(Peer[] pPeers, File pDstFile) throws Exception {
        exportPeers(pPeers, null, pDstFile);
    }

    /** Export peers to the given destination file. */
    public void exportPeers(Peer[] pPeers, final Keychains.KeychainFactory pFactory, final File pDstFile)
        throws Exception {
        // A null or empty array returns before any file is written. A null destination is only
        // rejected after this.
        if(pPeers == null || pPeers.length == 0) {
            return;
        }

        if(pDstFile == null) {
            throw new IllegalArgumentException("Null dest file not allowed.");
        }

        Keychains.KeychainFactory factory;
        if(pFactory == null) {
            factory = new Keychains.KeychainFactory();
        } else {
            factory = pFactory;
        }

        StringBuffer exported = new StringBuffer();
        for(int i = 0; i < pPeers.length; i++) {
            exported.append(pPeers[i].getDisplayName());
            if(i < pPeers.length - 1) {
                exported.append(',');
            }
        }
        LOGGER.info("Exporting connections to \"" + pDstFile.getAbsolutePath()
                    + "\". Connections: " + exported.toString());
        try {
            // The keychain from the factory is in effect for every storage call until the finally
            // block restores the previous one.
            Environment.withKeychain(factory);

            SortedProperties props = new SortedProperties(pDstFile.getAbsolutePath());
            PeerStorageWithProps pps = new PeerStorageWithProps(new ConnectionProviderImpl(), props);

            String uuids = "";
            for(Peer src : pPeers) {
                // The clone is made with false, and the UUID is then copied back. The exported
                // entry therefore keeps the source UUID, which importPeers uses to skip peers
                // already present.
                Peer p = src.clone(false);
                p.setUuid(src.getUuid());
                pps.updatePeer(p);
                // Every UUID is followed by a comma. Two peers "a" and "b" give "a,b,".
                uuids += p.getUuid() + ",";
            }

            props.setProperty("PEERS", uuids);
            props.save();
            LOGGER.info("Exported " + pPeers.length + " connections.");
        } finally {
            Environment.restoreKeychain();
        }
    }

    /** Notifies the event to all listeners that are interested in. */
    protected void firePeerAdded(final int pIndex, final Peer pPeer) {
        PeerManagerEvent e = new PeerManagerEvent(PeerManagerEvent.Type.ADDED, this, pIndex, pPeer);
        Object list[] = pListenerList.getListenerList();
        // EventListenerList stores pairs of class and listener. Stepping back two at a time from
        // the end notifies the most recently added listener first. The event bus is posted only
        // after every listener has returned.
        for(int i = list.length - 2; i >= 0; i -= 2) {
            if(list[i] == PeerManagerListener.class) {
                ((PeerManagerListener) list[i + 1]).peerAdded(e);
            }
        }
        Context.getEventBus().post(e);
    }

    /** Notifies the event to all listeners that are interested in. */
    protected void firePeerModified(int pIndex, Peer pPeer) {
        PeerManagerEvent e = new PeerManagerEvent(PeerManagerEvent.Type.MODIFIED, this, pIndex, pPeer);
        Object list[] = pListenerList.getListenerList();
        for(int i = list.length - 2; i >= 0; i -= 2) {
            if(list[i] == PeerManagerListener.class) {
                ((PeerManagerListener) list[i + 1]).peerModified(e);
            }
        }
        Context.getEventBus().post(e);
    }

    /** Notifies the event to all listeners that are interested in. */
    protected void firePeerRemoved(int pIndex, Peer pPeer) {
        PeerManagerEvent e = new PeerManagerEvent(PeerManagerEvent.Type.REMOVED, this, pIndex, pPeer);
        Object list[] = pListenerList.getListenerList();
        for(int i = list.length - 2; i >= 0; i -= 2) {
            if(list[i] == PeerManagerListener.class) {
                ((PeerManagerListener) list[i + 1]).peerRemoved(e);
            }
        }
        Context.getEventBus().post(e);
    }

    /** @return A name for the cloned peer. Will be unique. given a reference to the selected peer. */
    String generateCloneName(Peer peer) {
        String name = peer.getName();
        // We use display name if a peer name has not yet been assigned.
        if(name.length() == 0) {
            return Messages.getMessage("PeerManager.cloned-name.decorator", peer.getDisplayName());
        }
        int count = 1;
        String suffix = Messages.getString("PeerManager.cloned-name.suffix");
        StringBuilder sb;
        // With name "X" and suffix S, the candidates are "XS", then "XS2", then "XS3", until
        // getPeerByName finds no match. That match is exact and case-sensitive.
        do {
            sb = new StringBuilder(name);
            if(count == 1) {
                sb.append(suffix);
            } else {
                sb.append(suffix + count);
            }
            count++;
        }while(getPeerByName(sb.toString()) != null);
        return sb.toString();
    }

    /** @return Current connection provider instance for this peer manager. */
    public ConnectionProvider getConnectionProvider() {
        return mConnectionProvider;
    }
    
    /** @return The index of the given peer. */
    int getIndex(Peer pPeer) {
        return mPeers.indexOf(pPeer);
    }
    
    /**
     * @param index
     *            the index of the peer
     * @return the Peer to be found at the index position of the peer list. If
     *         index is out of bounds null will be returned.
     */
    public Peer getPeer(int index) {
        // Out-of-range indexes, including -1, give null instead of an exception.
        if(index >= 0 && index < mPeers.size()) {
            return mPeers.get(index);
        }
        return null;
    }
    
    /** @return The peer given a name. */
    public Peer getPeerByName(String name) {
        for(Peer peer : mPeers) {
            if(name.equals(peer.getName())) {
                return peer;
            }
        }
        return null;
    }

    /** @return The peer given an UUID. */
    public Peer getPeerByUuid(String uuid) {
        for(Peer peer : mPeers) {
            if(uuid.equals(peer.getUuid())) {
                return peer;
            }
        }
        return null;
    }

    /**
     * Get the Peer Factory for a peer (by checking the peer's type)
     *
     * @param pPeer
     *            the peer to be used to extract the type
     * @return the PeerFactory for the peer's type
     */
    public PeerFactory getPeerFactory(final Peer pPeer) {
        return mConnectionProvider.getPeerFactory(pPeer.getClass());
    }

    
    /** @return A copy of the peers. */
    public List<Peer> getPeers() {
        // Return a copy... don't want to modify the original one
        return (List<Peer>) mPeers.clone();
    }

    /**
     * Returns peers added since last check, and removes them from the list so that next
     * call will see only added peer since last call.
     */
    public Peer[] getRecentlyAddedPeersAndClear() {
        // The array is copied before the list is cleared, so the caller keeps the peers.
        Peer[] peers = mRecentlyAddedPeers.toArray(new Peer[mRecentlyAddedPeers.size()]);
        mRecentlyAddedPeers.clear();
        return peers;
    }

    public int getSize() {
        return mPeers.size();
    }
    
    /** @return The Storage given the isShared attribute. */
    private PeerStorage getStorage(boolean pShared) {
        // true selects shared storage and false selects user storage. Every read and write chooses
        // its file through this.
        return (pShared) ? mSharedProperties : mProperties;
    }
    /** @return Table model (for peers list in main screen). */
    public PeerTableModel getTableModel() {
        return mTableModel;
    }
    
    String importPeers(File pSrcFile) throws Exception {
        return importPeers(pSrcFile, null);
    }

    /**
     * Import peers from the given source file.
     * 
     * @return String instance with some warning msg (null if no msg).
     */
    public String importPeers(File pSrcFile, final Keychains.KeychainFactory pFactory) throws Exception {
        if(pSrcFile == null) {
            throw new IllegalArgumentException("Null src file not allowed.");
        }

        Keychains.KeychainFactory factory = null;
        if(pFactory == null) {
            factory = new Keychains.KeychainFactory();
        } else {
            factory = pFactory;
        }

        LOGGER.info("Importing connections from \"" + pSrcFile.getAbsolutePath() + "\"");
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Using [" + factory + "]");
        }

        String warning = null;
        Peer[] peers = null;
        try {
            Environment.withKeychain(factory);

            SortedProperties props = new SortedProperties(pSrcFile.getAbsolutePath());
            try {
                props.load();
            } catch(IOException io) {
                // IOExceptions pass through unchanged. Anything else thrown by load is wrapped in
                // an IOException with a localized message and the original as cause.
                throw io;
            } catch(Throwable t) {
                String msg = "";
                if(t.getLocalizedMessage() != null) {
                    msg = t.getLocalizedMessage();
                }
                // There can be some error here due to some corruption in exported file.
                LOGGER.error("Error reading properties in " + pSrcFile + ": " + msg, t);
                msg = Messages.getMessage("PeerManager.import.error", pSrcFile.getAbsolutePath(), msg);
                IOException io = new IOException(msg);
                io.initCause(t);
                throw io;
            }

            String peerStr = props.getProperty("PEERS");

            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace("Found ids for connections: " + peerStr + " (props size: " + props.size() + ")");
            }

            if(peerStr == null || peerStr.length() == 0) {
                // A missing PEERS key and an empty one return different messages. No peers are
                // added in either case.
                return (peerStr == null) ? Messages.getString("PeerManager.import.no-peer-key-found") : Messages.getString("PeerManager.import.empty-peer-key");
            }

            PeerStorageWithProps pps = new PeerStorageWithProps(new ConnectionProviderImpl(), props);
            try {
                // Peers are first read with secure info. If that throws, they are read again
                // without it, and the exception message becomes the returned warning.
                peers = pps.getAllPeers(true); // May throw if secure info was wrongly decrypted
                if(peers != null && peers.length > 0 && factory.noKeychainDecryptCountWarning()) {
                    warning = Messages.getMessage("PeerManager.import.no-password-found",
                                                  String.valueOf(peers.length));
                }
            } catch(PeerStorage.StorageException e) {
                // Fallback to reading the data without the secure info if it cannot be parsed...
                warning = e.getMessage();
                peers = pps.getAllPeers(false);
            }

            if(peers == null || peers.length == 0) {
                if(warning != null) {
                    return warning;
                }
                return Messages.getString("PeerManager.import.empty-peer-key");
            }
        } finally {
            Environment.restoreKeychain();
        }

        int nb = 0;
        for(final Peer peer : peers) {
            // Only peers whose UUID is not already loaded are added. nb counts those, not the
            // peers in the file.
            if(getPeerByUuid(peer.getUuid()) == null) {
                nb++;
                // When connections are not writable, a shared peer is imported into user storage
                // rather than refused.
                if(!isSharingAllowed() && peer.isShared()) {
                    // If the user has not write permission on preferences, use non shared storage.
                    peer.setShared(false);
                }

                addPeer(peer);
            }
        }
        LOGGER.info("Imported connections: " + nb);
        // This re-saves every loaded peer and clears mRecentlyAddedPeers. Peers added by this
        // import are not reported there.
        updatePeers();
        return warning;
    }

    public void importPeersFromOlderVersion(File confFile) throws IOException {
        LOGGER.info("Importing connections from " + confFile.getPath());
        Properties oldProperties = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(confFile);
            oldProperties.load(fis);
        } finally {
            if(fis != null) {
                fis.close();
            }
        }

        // The default is an empty string, so a missing key reaches the length check below.
        String peersConf = oldProperties.getProperty("Peers", "");
        if(peersConf == null) {
            LOGGER.debug("No connections found");
            return;
        }
        peersConf = peersConf.trim();
        if(peersConf.length() == 0) {
            LOGGER.debug("No connections found");
            return;
        }
        // Each segment between separators is loaded as one peer. A UUID already present is logged
        // and skipped.
        String[] peerConfArray = peersConf.split(":PEERSEP:");
        for(String peerConf : peerConfArray) {
            Peer peer = OlderVersionLoader.load(peerConf);
            if(getPeerByUuid(peer.getUuid()) == null) {
                LOGGER.info("Imported connection " + peer.toString() + ": " + peerConf);
                addPeer(peer);
            } else {
                LOGGER.warn("Connection " + peer.toString() + " already exists: " + peerConf);
            }
        }
    }

    /** @return The index of the peer. */
    public int indexOf(Peer peer) {
        return mPeers.indexOf(peer);
    }

    /** @return True if current connections storage is writeable (else sharing connections is not allowed). */
    protected boolean isSharingAllowed() {
        return Environment.isConnWritable();
    }

    /**
     * Resolves the public keys of the peers to the keypairs that have been loaded. Peers using public key
     * authentication whose key cannot be matched are reported with a warning and saved.
     */
    public void linkKeyPairs(KeyPairList keyPairList) {
        for(Peer peer : mPeers) {
            // Key pairs are looked up by identity and by the shared flag together.
            KeyPair key = keyPairList.get(peer.getPublicKeyIdentity(), peer.isKeyPairShared());
            if(key == null) { // Didn't find the key pair in memory (not good...)
                // Only peers using public key authentication are warned about and saved. The
                // others are skipped.
                if(peer.isPublicKeyAuth()) { // Peer was using keypair and it was disabled (happens to much ?)
                    LOGGER.warn("SSH key \""
                                + peer.getPublicKeyIdentity() + "\" not found");
                } else { // Peer was not using keypair so we was not posting the warning message
                    continue;
                }
                // As the user tried to use the key pair set to an invalid one we set the warning for him in the connection edition form
                // Persist the error so that the warning is persisted even if the user exit and did not make another modification in the edition form
                // The user will still see the warning that the connection cannot be used until the associated key pair is created
                savePeer(peer);
            } else {
                // The key pair is replaced only when it differs. It is not saved here.
                if(!key.equals(peer.getKeyPair())) {
                    peer.setKeyPair(key);
                }
            }
        }
    }

    /**
     * Resolve the mail templates of the peers to the loaded templates.
     */
    public void linkTemplates(TemplateList pTemplates) {
        for(Peer peer : mPeers) {
            // Templates are looked up by name and by the shared flag together.
            Template template = pTemplates.get(peer.getMailTemplateName(), peer.isMailTemplateShared());
            if(template == null) {
                LOGGER.warn("Template \"" + peer.getMailTemplateName()
                            + "\" not found for connection \""
                            + peer.getDisplayName() + "\"");

                // Update the connection's template with the default template
                peer.setMailTemplate(pTemplates.getDefaultTemplate());
                // Only the fallback to the default template is persisted. A replacement by an
                // equal loaded template stays in memory.
                savePeer(peer);

            } else if(!template.equals(peer.getMailTemplate())) {
                // Update the connection's template with the loaded one
                peer.setMailTemplate(template);
            }
        }
    }

    private void load() throws PeerStorage.StorageException {
        // Load the storage.
        mPeers = new Vector<Peer>();
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("Loading user properties.");
        }
        // mPeers is already an empty Vector at this point. If either storage throws, the manager
        // keeps an empty list, even if the user peers were read. The constructor only logs the
        // failure.
        Peer[] usrPeers = mProperties.getAllPeers();
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("Loading shared properties.");
        }
        Peer[] sharedPeers = mSharedProperties.getAllPeers();

        // add in all peers
        ArrayList<Peer> _all = new ArrayList<Peer>(Arrays.asList(usrPeers));
        _all.addAll(Arrays.asList(sharedPeers));
        Peer[] all = _all.toArray(new Peer[_all.size()]);

        // Sort the peers so they are alphabetically ordered by name
        Arrays.sort(all, sPeerComparator);

        for(Peer p : all) {
            mPeers.add(p);
        }

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Found " + mPeers.size() + " connections");
        }
    }

    /** Removes a listener from this peer manager (if registered previously). */
    public void removePeerManagerListener(final PeerManagerListener l) {
        pListenerList.remove(PeerManagerListener.class, l);
    }

    /** Add or update Peer into the right storage. */
    private boolean savePeer(Peer peer) {
        try {
            return getStorage(peer.isShared()).updatePeer(peer);
        } catch(PeerStorage.StorageException e) {
            LOGGER.error("Updating peer: " + peer + ", error: " + e, e);
        }
        return false;
    }

    /**
     * Updates the peer. The peer is stored in the correct storage and all listeners will be notified.
     * If its shared state changed, it is moved to the other storage.
     *
     * @param pPeer
     */
    public boolean updatePeer(Peer pPeer) {
        if(pPeer == null) {
            return false;
        }
        // update our peer
        String id = pPeer.getUuid();
        // The peer must exist in one of the two storages. Peers never added are refused without
        // any event.
        if(!getStorage(true).hasPeer(id) && !getStorage(false).hasPeer(id)) {
            // Peer not found at all in the storage.
            LOGGER.debug("Peer not found in storage, ignoring update request");
            return false;
        }
        boolean modified = false;
        boolean shared = pPeer.isShared();
        // This is true when the storage selected by the current flag lacks the UUID. The check
        // above guarantees the UUID is in one of the two storages, so in that case it must be in
        // the other one.
        boolean sharedStateChanged = !getStorage(shared).hasPeer(id);
        if(sharedStateChanged && !isSharingAllowed()) {
            throw new IllegalStateException(Messages.getString("PeerManager.shared-state.changed.error"));
        }

        if(sharedStateChanged) {
            modified = true;
            // The storage for the new flag does not have the peer yet. The flag is flipped back so
            // that savePeer writes the latest fields into the storage that still holds the peer.
            // doChangeSharedState then moves it and sets the requested flag.
            pPeer.setShared(!shared);
            this.savePeer(pPeer);
            this.doChangeSharedState(pPeer, shared);
        } else {
            modified = this.savePeer(pPeer);
        }
        if(modified) {
            // The index is -1 if the peer is not in mPeers.
            int index = mPeers.indexOf(pPeer);
            firePeerModified(index, pPeer);
            if (Environment.getSyslogger().isInfoEnabled()) {
                Environment.getSyslogger().info("User: "+Environment.getUserName()+" modified peer: "+pPeer.toSyslog());
            }
        }
        return modified;
    }

    /**
     * Updates the current peers List, guaranteeing that it will stay sorted after the change.
     */
    public boolean updatePeers() {
        return updatePeers(null);
    }

    /**
     * Updates the current peers List, guaranteeing that it will stay sorted after the change.
     * When the parameter is null current peers will be compared
     * to themselves and updated accordingly (useful when changing major properties).
     *
     * @param pUpdated
     */
    public boolean updatePeers(Peer[] pUpdated) {
        // Cleared on every call, so getRecentlyAddedPeersAndClear reports only peers added by the
        // latest call.
        mRecentlyAddedPeers.clear();
        if(pUpdated == null) {
            // With null, each current peer is matched to itself by UUID. Every peer then goes
            // through updatePeer, which re-saves it, and nothing is added or removed.
            pUpdated = mPeers.toArray(new Peer[mPeers.size()]);
        }
        boolean modified = false;
        
        // Set for faster search on peer UUID
        Set<String> updatedSet = new HashSet<String>(pUpdated.length);

        // Search for updated peers or added peers
        for(Peer peer : pUpdated) {
            updatedSet.add(peer.getUuid());
            Peer existingPeer = getPeerByUuid(peer.getUuid());
            if(existingPeer == null) {
                // Special case here : added peers can only be views only ones if the user has not write
                // access on properties.

                if(peer.isShared() && !isSharingAllowed()) {
                    // Thrown part way through the loop. Peers handled earlier in this call stay
                    // added or updated.
                    throw new IllegalStateException(Messages.getString("PeerManager.shared-state.added.error"));
                }
                mRecentlyAddedPeers.add(peer);
                addPeer(peer);
                modified = true;
            } else {
                // The instance already in mPeers is the one saved. Fields of the passed peer are
                // not copied onto it here.
                modified |= updatePeer(existingPeer);
            }
        }

        // Search for removed peers
        for(Peer peer : getPeers()) {
            if(!updatedSet.contains(peer.getUuid())) {
                // Same check here : removed peers can only be views only ones if the user has not write
                // access on properties.

                if(peer.isShared() && !isSharingAllowed()) {
                    // A throw here leaves the additions, updates and deletions already made in
                    // this call in place.
                    throw new IllegalStateException(Messages.getString("PeerManager.shared-state.added.error"));
                }
                modified = true;
                deletePeer(peer);
            }
        }
        return modified;
    }
}
