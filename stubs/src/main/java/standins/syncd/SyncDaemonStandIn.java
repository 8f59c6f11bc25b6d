/*
 * Stand-in for the maker's hot-folder sync daemon (the product's service that carries out the hot
 * folders of sync-conf.xml), which cannot be had here.
 */
package standins.syncd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FileTransferJobOrder;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.ManagementPort;
import solrafen.frameworks.askeychain.Keychain;
import solrafen.frameworks.askeychain.KeychainException;
import solrafen.frameworks.askeychain.KeychainOptions;
import solrafen.frameworks.askeychain.mocks.MockKeychain;

/**
 * The hot folder daemon of a product folder, on 127.0.0.1. It writes its port to
 * {@code <product>/var/run/asperasync.port} and takes one command byte per connection:
 * {@code l} reloads {@code <product>/etc/sync-conf.xml}; {@code u} writes the statistics of each
 * push pair to {@code <product>/var/run/syncpair-<PAIRNAME>.xml} and answers {@code r}.
 * <p>
 * It carries out the pairs that are not disabled (DISABLE) with the transfer engine: a push pair
 * sends the files of its local folder that are new or changed and no longer growing (its folder is
 * looked at every second), at once or daily at the scheduled time; a pull pair fetches its remote
 * folder every polling interval or daily. Each session reports to the management ports of the
 * programs running here ({@code <product>/var/run/solrafen/*.scp.optport}) with the cookie
 * {@code solrafen.sync:<ID>:<PAIRNAME>:final:} (push) or {@code :pull:}. Passwords are decrypted
 * with the program's keychain (the test mode's, or the shared one of {@code <product>/etc}).
 * <p>
 * Arguments: {@code [<product folder> [<port>]]}, by default {@code product} and a free port.
 */
public final class SyncDaemonStandIn {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncDaemonStandIn.class);

    private static final long SCAN_MS = 1000L;

    private final File mProductDir;
    private final File mConfFile;
    private final File mRunDir;
    private final ServerSocket mServer;
    private final FaspManager mEngine = new FaspManager();
    private final Map<String, SyncPair> mPairs = new LinkedHashMap<String, SyncPair>();
    private volatile boolean mStopped;

    /** Listens on pPort of 127.0.0.1 (0 for a free one) for the product folder pProductDir. */
    public SyncDaemonStandIn(File pProductDir, int pPort) throws IOException {
        mProductDir = pProductDir.getAbsoluteFile();
        mConfFile = new File(mProductDir, "etc/sync-conf.xml");
        mRunDir = new File(mProductDir, "var/run");
        mServer = new ServerSocket();
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort));
    }

    public static void main(String[] pArgs) throws Exception {
        File product = new File(pArgs.length > 0 ? pArgs[0] : "product");
        SyncDaemonStandIn daemon = new SyncDaemonStandIn(product, pArgs.length > 1 ? Integer.parseInt(pArgs[1]) : 0);
        daemon.start();
        System.out.println("Hot folder daemon stand-in listening on 127.0.0.1:" + daemon.getPort() + " for "
                + product.getAbsolutePath());
        Thread.currentThread().join();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** Loads the pairs, writes the port file and starts serving and syncing. */
    public void start() throws IOException {
        reload();
        Files.createDirectories(mRunDir.toPath());
        Files.write(new File(mRunDir, "asperasync.port").toPath(), (getPort() + "\n").getBytes(StandardCharsets.US_ASCII));
        thread("syncd-commands", this::serve);
        thread("syncd-pairs", this::work);
        LOGGER.info("Hot folder daemon stand-in on 127.0.0.1:{} for {}", getPort(), mProductDir);
    }

    /** Stops serving, cancels the running sessions and removes the port file. */
    public void stop() {
        mStopped = true;
        try {
            mServer.close();
        } catch (IOException e) {
            LOGGER.debug("Closing: " + e);
        }
        synchronized (mPairs) {
            for (SyncPair pair : mPairs.values()) {
                pair.cancel();
            }
        }
        new File(mRunDir, "asperasync.port").delete();
    }

    private static void thread(String pName, Runnable pRun) {
        Thread t = new Thread(pRun, pName);
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        while (!mStopped) {
            try (Socket socket = mServer.accept()) {
                InputStream in = socket.getInputStream();
                int command = in.read();
                LOGGER.debug("Command {}", (char) command);
                if (command == 'l') {
                    reload();
                } else if (command == 'u') {
                    writeStats();
                    socket.getOutputStream().write('r');
                    socket.getOutputStream().flush();
                } else {
                    LOGGER.warn("Unknown command {}", command);
                }
            } catch (Exception e) {
                if (!mStopped) {
                    LOGGER.warn("Command failed: " + e, e);
                }
            }
        }
    }

    /**
     * Reads sync-conf.xml again: new pairs start, changed ones take their settings, removed ones
     * stop. A missing or empty file has no pairs; one that cannot be read changes nothing.
     */
    void reload() {
        List<Element> read = new ArrayList<Element>();
        if (mConfFile.length() > 0) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                NodeList nodes = builder.parse(mConfFile).getDocumentElement().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node instanceof Element && ("SYNC_PAIR".equals(node.getNodeName()) || "GET_PAIR".equals(node.getNodeName()))) {
                        read.add((Element) node);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Cannot read " + mConfFile + ": " + e);
                return;
            }
        }
        Map<String, SyncPair> pairs = new HashMap<String, SyncPair>();
        synchronized (mPairs) {
            for (Element node : read) {
                Map<String, String> conf = new HashMap<String, String>();
                List<String> excludes = new ArrayList<String>();
                NodeList tags = node.getChildNodes();
                for (int j = 0; j < tags.getLength(); j++) {
                    if (tags.item(j) instanceof Element) {
                        String tag = tags.item(j).getNodeName();
                        String value = tags.item(j).getTextContent();
                        if ("EXCLUDE".equals(tag)) {
                            excludes.add(value);
                        } else {
                            conf.put(tag, value);
                        }
                    }
                }
                boolean push = "SYNC_PAIR".equals(node.getNodeName());
                SyncPair pair = mPairs.get(conf.get("ID"));
                if (pair != null && pair.isPush() == push) {
                    if (!pair.getPairName().equals(conf.get("PAIRNAME"))) {
                        statsFile(pair).delete();
                    }
                    pair.update(conf, excludes);
                } else {
                    pair = new SyncPair(push, conf, excludes);
                }
                pairs.put(pair.getId(), pair);
            }
            for (SyncPair gone : mPairs.values()) {
                if (pairs.get(gone.getId()) != gone) {
                    gone.cancel();
                    statsFile(gone).delete();
                }
            }
            mPairs.clear();
            mPairs.putAll(pairs);
        }
        LOGGER.info("Loaded {} hot folders from {}", pairs.size(), mConfFile);
    }

    private File statsFile(SyncPair pPair) {
        return new File(mRunDir, "syncpair-" + pPair.getPairName() + ".xml");
    }

    /** Writes the statistics file of each push pair. */
    void writeStats() throws IOException {
        List<SyncPair> pairs;
        synchronized (mPairs) {
            pairs = new ArrayList<SyncPair>(mPairs.values());
        }
        Files.createDirectories(mRunDir.toPath());
        for (SyncPair pair : pairs) {
            if (pair.isPush()) {
                File file = statsFile(pair);
                File temp = new File(file.getPath() + ".new");
                Files.write(temp.toPath(), pair.stats().getBytes(StandardCharsets.UTF_8));
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Looks at the pairs once a second and starts the sessions that are due. */
    private void work() {
        while (!mStopped) {
            List<SyncPair> pairs;
            synchronized (mPairs) {
                pairs = new ArrayList<SyncPair>(mPairs.values());
            }
            for (SyncPair pair : pairs) {
                try {
                    if (pair.isPush() && !pair.isDisabled()) {
                        pair.scan();
                    }
                    FileTransferJobOrder order = pair.due(System.currentTimeMillis(), this);
                    if (order != null) {
                        run(pair, order);
                    }
                } catch (RuntimeException e) {
                    LOGGER.error("Hot folder " + pair.getPairName() + ": " + e, e);
                }
            }
            try {
                Thread.sleep(SCAN_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void run(SyncPair pPair, FileTransferJobOrder pOrder) {
        FileTransferSession session = (FileTransferSession) mEngine.getSessionFactory().createSession(pOrder);
        session.addListener(pPair);
        for (int port : managementPorts()) {
            session.addListener(new ManagementPort.Reporter(port));
        }
        pPair.started(session);
        try {
            mEngine.submitSession(session);
        } catch (Exception e) {
            pPair.notStarted(e.getMessage());
        }
    }

    /** The management ports of the programs running here, from their port files. */
    private List<Integer> managementPorts() {
        List<Integer> ports = new ArrayList<Integer>();
        File[] files = new File(mRunDir, "solrafen").listFiles((dir, name) -> name.endsWith(".scp.optport"));
        if (files != null) {
            for (File f : files) {
                try {
                    ports.add(Integer.valueOf(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim()));
                } catch (IOException | NumberFormatException e) {
                    LOGGER.debug("Skipping the port file " + f + ": " + e);
                }
            }
        }
        return ports;
    }

    /** A password of the configuration, decrypted with the program's keychain; "" if it cannot be. */
    String secret(String pEncrypted) {
        if (pEncrypted == null || pEncrypted.isEmpty()) {
            return "";
        }
        try {
            return MockKeychain.getInstance().decrypt(pEncrypted, null);
        } catch (KeychainException e) {
            try {
                return Keychain.getInstance().decrypt(pEncrypted, new KeychainOptions(true, new File(mProductDir, "etc").getPath(), null));
            } catch (KeychainException e2) {
                LOGGER.warn("Cannot decrypt a password of the configuration: " + e2.getMessage());
                return "";
            }
        }
    }
}
