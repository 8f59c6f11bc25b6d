/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The public management port: transfers run by other programs of this machine (such as the hot
 * folder daemon) report their sessions here, and the manager's listeners hear of them as of its
 * own sessions. It listens on 127.0.0.1 and writes its port number to the port file. Each
 * connection carries one session, one line of JSON per event (a {@link Report}); the sessions are
 * made by the manager's session factory.
 */
public final class ManagementPort implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManagementPort.class);
    private static final Gson GSON = new Gson();

    /** One event of a session, with the session's values and the file it concerns. */
    static final class Report {
        String session;
        String event;
        String cookie;
        boolean upload;
        boolean remote;
        String host;
        String user;
        String[] source;
        String destination;
        String state;
        String errCode;
        String errDescription;
        int sourceFiles;
        long sourceBytes;
        int completed;
        int errors;
        long skipped;
        long written;
        long transferred;
        long startBytes;
        long elapsedMs;
        long startTimeMs;
        long avgRateBps;
        int instantKbps;
        long etaS;
        int progressPct;
        int targetKbps;
        int minimumKbps;
        String fileId;
        String fileName;
        long fileSize;
        long fileWritten;
        long fileStart;
        int filePct;
        String fileState;
        String fileError;
    }

    /**
     * Sends the events of one session to a management port, as the transfer program does when it
     * is given one. Add it to the session as a listener before submitting it; a port that does not
     * answer is logged once and ignored.
     */
    public static final class Reporter implements FileTransferListener {

        private final int mPort;
        private final String mSessionId = UUID.randomUUID().toString();
        private Writer mOut;
        private boolean mFailed;

        public Reporter(int pPort) {
            mPort = pPort;
        }

        @Override
        public synchronized void fileSessionEvent(FileTransferSession.Event pEvent, FileTransferSession pSession) {
            if (mFailed) {
                return;
            }
            try {
                if (mOut == null) {
                    Socket socket = new Socket(InetAddress.getLoopbackAddress(), mPort);
                    mOut = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                }
                mOut.write(GSON.toJson(report(pEvent, pSession)) + "\n");
                mOut.flush();
            } catch (IOException e) {
                LOGGER.info("Management port {} does not answer: {}", mPort, e.getMessage());
                mFailed = true;
            }
            if (pEvent == FileTransferSession.Event.SESSION_STOP || pEvent == FileTransferSession.Event.SESSION_ERROR) {
                close();
            }
        }

        private void close() {
            try {
                if (mOut != null) {
                    mOut.close();
                }
            } catch (IOException e) {
                LOGGER.debug("Closing: " + e);
            }
            mOut = null;
        }

        private Report report(FileTransferSession.Event pEvent, FileTransferSession s) {
            Report r = new Report();
            r.session = mSessionId;
            r.event = pEvent.name();
            r.cookie = s.getCookie();
            r.upload = s.isUpload();
            r.remote = s.isRemotelyInitiated();
            r.host = s.getHost();
            r.user = s.getUser();
            r.source = s.getSource();
            r.destination = s.getDestination();
            r.state = s.getState().name();
            r.errCode = s.getErrCode().name();
            r.errDescription = s.getErrDescription();
            r.sourceFiles = s.getSourceFileCount();
            r.sourceBytes = s.getSourceSizeBytes();
            r.completed = s.getCompletedFileCount();
            r.errors = s.getErrorFileCount();
            r.skipped = s.getFilesSkipped();
            r.written = s.getTotalWrittenBytes();
            r.transferred = s.getTotalTransferredBytes();
            r.startBytes = s.getTotalStartBytes();
            r.elapsedMs = s.getTotalElapsedMs();
            r.startTimeMs = s.getStartTimeMs();
            r.avgRateBps = s.getAvgRateBps();
            r.instantKbps = s.getInstantRateKbps();
            r.etaS = s.getEtaS();
            r.progressPct = s.getProgressPct();
            r.targetKbps = s.getTargetRateKbps();
            r.minimumKbps = s.getMinimumRateKbps();
            FileInfo fi = s.getCurrentFileInfo();
            if (fi != null) {
                r.fileId = fi.getID();
                r.fileName = fi.getName();
                r.fileSize = fi.getSizeBytes();
                r.fileWritten = fi.getWrittenBytes();
                r.fileStart = fi.getStartByte();
                r.filePct = fi.getProgressPct();
                r.fileState = fi.getState().name();
                r.fileError = fi.getErrDescription();
            }
            return r;
        }
    }

    private final FaspManager mManager;
    private final ServerSocket mServer;

    private ManagementPort(FaspManager pManager, ServerSocket pServer) {
        mManager = pManager;
        mServer = pServer;
    }

    /** Listens on a free port of 127.0.0.1 and writes it to pPortFile. */
    static ManagementPort open(FaspManager pManager, String pPortFile) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        File file = new File(pPortFile);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            Files.createDirectories(dir.toPath());
        }
        Files.write(file.toPath(), (server.getLocalPort() + "\n").getBytes(StandardCharsets.US_ASCII));
        file.deleteOnExit();
        ManagementPort port = new ManagementPort(pManager, server);
        Thread t = new Thread(port, "fasp-management-port");
        t.setDaemon(true);
        t.start();
        LOGGER.info("Management port {} written to {}", server.getLocalPort(), pPortFile);
        return port;
    }

    @Override
    public void run() {
        while (!mServer.isClosed()) {
            try {
                final Socket socket = mServer.accept();
                Thread t = new Thread(() -> serve(socket), "fasp-management-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!mServer.isClosed()) {
                    LOGGER.warn("Management port: " + e.getMessage());
                }
            }
        }
    }

    /** Plays the reported events of one connection on sessions made by the manager's factory. */
    private void serve(Socket pSocket) {
        FileTransferSession session = null;
        Map<String, FileInfo> files = new HashMap<String, FileInfo>();
        try (Socket socket = pSocket;
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                Report r = GSON.fromJson(line, Report.class);
                if (session == null) {
                    session = (FileTransferSession) mManager.getSessionFactory().createSession(FileTransferSession.class);
                    session.setJobId(r.session);
                    session.setManager(mManager);
                }
                apply(session, files, r);
                session.fire(FileTransferSession.Event.valueOf(r.event));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Management port connection: " + e);
        }
    }

    private static void apply(FileTransferSession s, Map<String, FileInfo> pFiles, Report r) {
        s.describe(r.cookie, r.upload, r.remote, r.host, r.user, r.source, r.destination);
        s.setState(Session.State.valueOf(r.state));
        s.setError(FaspError.valueOf(r.errCode), r.errDescription);
        s.setTotals(r.sourceFiles, r.sourceBytes);
        s.setCounts(r.completed, r.errors, r.skipped);
        s.setBytes(r.written, r.transferred, r.startBytes);
        s.setRates(r.elapsedMs, r.avgRateBps, r.instantKbps, r.etaS, r.progressPct);
        s.setStartTimeMs(r.startTimeMs);
        s.setRateValues(r.targetKbps, r.minimumKbps);
        if (r.event.equals(FileTransferSession.Event.PROGRESS.name()) && r.instantKbps > 0) {
            s.addRatePoint(r.elapsedMs * 1000, r.instantKbps);
        }
        if (r.fileId == null) {
            return;
        }
        FileInfo fi = pFiles.get(r.fileId);
        boolean added = fi == null;
        if (added) {
            fi = new FileInfo(r.fileId, r.fileName, r.fileSize);
            pFiles.put(r.fileId, fi);
        }
        fi.setSizeBytes(r.fileSize);
        fi.setWrittenBytes(r.fileWritten);
        fi.setStartByte(r.fileStart);
        fi.setProgressPct(r.filePct);
        fi.setState(TransferUnitInfo.State.valueOf(r.fileState));
        fi.setErrDescription(r.fileError);
        s.setCurrentFileInfo(fi);
        if (added) {
            s.addFileInfo(fi);
        } else {
            s.fileInfoUpdated(fi);
        }
    }
}
