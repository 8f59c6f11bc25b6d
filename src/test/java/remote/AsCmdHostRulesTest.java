/*
 * Runs AsCmdHost against an embedded SSH server that SshServerStandIn starts once for the class
 * over a temporary root folder, and checks the rules the remote jobs rely on. Each test writes its
 * own files straight into that root through the local file system, connects a fresh host, acts
 * through RemoteFile and Util, and then checks the results on disk again. The server is shared
 * static state, so a test that adds a session listener removes it in a finally block. Every test
 * disconnects its host at the end.
 */
package remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import proxy.Proxy;
import remote.IConnector.ConnectorEvent;
import solrafen.frameworks.util.FileUtils;
import standins.sshserver.SshServerStandIn;

/**
 * The rules the remote pane's jobs rest on, on a command host connected to the remote transfer
 * server stand-in: how connect errors are named, and copies, moves and deletions that the host
 * refuses or tolerates.
 */
public class AsCmdHostRulesTest {

    /**
     * Root folder that the server serves; "/" on the host maps here, so "/same/a.txt" is
     * sRoot/same/a.txt on disk.
     */
    private static Path sRoot;
    /**
     * Started once in startServer and shared by every test; its port is read back with getPort
     * wherever a host is built.
     */
    private static SshServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // A fresh temporary base per run, so folders that tests create, such as "same" or "tree",
        // never meet files from an earlier run.
        Path base = Files.createTempDirectory("calsalor-cmdhost");
        sRoot = Files.createDirectories(base.resolve("root"));
        String home = System.getProperty("user.home");
        // user.home points at the temporary base only while the server starts, so anything the
        // start resolves against the home directory lands beside the root and not in the real
        // home.
        System.setProperty("user.home", base.toString());
        try {
            // The port argument is 0, and tests never hard-code a port: they ask sServer.getPort()
            // instead.
            sServer = SshServerStandIn.start(0, "tester", "secret", sRoot, null);
        } finally {
            // Restored in finally, so a failed start cannot leave user.home pointing at the
            // temporary base for the rest of the JVM.
            System.setProperty("user.home", home);
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Stops the shared server after all tests; hosts the tests forgot to disconnect lose their
        // sessions here.
        sServer.stop(true);
    }

    /** A silent host ends in a timeout, with its own message. */
    @Test
    public void connectErrorsNameTheirCause() throws Exception {
        // A bound ServerSocket that is never accepted from takes the TCP connection but never
        // answers, so the SSH handshake can only end by timing out.
        try (ServerSocket silent = new ServerSocket(0)) {
            IRemoteHost.ConnectError timeout = connectError(silent.getLocalPort());
            // The error type must say TIMEOUT, not a generic failure, and the message carries the
            // one-second timeout that connectError sets.
            assertEquals(IRemoteHost.ConnectErrorE.TIMEOUT, timeout.getType());
            assertEquals("The connection timed out after 1 seconds.", timeout.getMsg());
        }
    }

    /** A copy into its own folder gets a new name each time and leaves the original alone. */
    @Test
    public void copyIntoItsOwnFolderMakesNewNames() throws Exception {
        // write creates the "same" folder and the file on disk before the host connects, so the
        // first listing already holds a.txt.
        write("same/a.txt", "hello");
        AsCmdHost host = connected();
        RemoteFile dir = host.getCachedFile("/same");
        RemoteFile file = host.getCachedFile("/same/a.txt");

        // Copying a.txt into /same, the folder it already lives in, must pick a new name rather
        // than overwrite the source.
        Util.copyRemote(null, dir, file);
        // Drops the cached listing of /same so the second copy sees the first copy's new name, and
        // must choose a third name rather than reuse the second.
        host.deleteCachedChildrenEntry("/same");
        // The file is looked up again after the cache entry is dropped instead of reusing the
        // earlier RemoteFile.
        Util.copyRemote(null, dir, host.getCachedFile("/same/a.txt"));

        List<String> names = new ArrayList<String>();
        for (File f : sRoot.resolve("same").toFile().listFiles()) {
            names.add(f.getName());
            // Every entry, the original and both copies, must hold the original text "hello".
            assertEquals("hello", read("same/" + f.getName()));
        }
        // One original plus two copies: two copies with distinct new names give exactly three
        // entries.
        assertEquals(3, names.size());
        assertTrue(names.contains("a.txt"));
        host.disconnect();
    }

    /**
     * Moving into the source's own folder or into its own subtree is refused before anything
     * moves; deleting what someone else already deleted is not an error.
     */
    @Test
    public void movesIntoThemselvesAreRefusedAndDeletingTheGoneIsNot() throws Exception {
        write("tree/sub/c.bin", "123");
        write("tree/x.txt", "x");
        AsCmdHost host = connected();
        // Handles to a folder, its subfolder and a file in it, used as the move sources and
        // destinations below.
        RemoteFile tree = host.getCachedFile("/tree");
        RemoteFile sub = host.getCachedFile("/tree/sub");
        RemoteFile x = host.getCachedFile("/tree/x.txt");

        // Destination tree is x's own folder, so the move is refused.
        expectRefused(tree, x);
        // Destination sub lies inside the source tree, so moving tree into sub is refused as well.
        expectRefused(sub, tree);
        // The listing is sorted because File.list has no fixed order; both names still in place
        // show that neither refused move touched anything.
        assertArrayEquals(new String[] { "sub", "x.txt" }, sorted(sRoot.resolve("tree").toFile().list()));

        // x is removed on disk behind the host's back, so its RemoteFile still refers to a file
        // the server no longer has.
        Files.delete(sRoot.resolve("tree/x.txt"));
        // Deleting the already-gone file must not throw; the test fails if deleteRemote raises
        // anything.
        Util.deleteRemote(null, x);
        assertFalse(x.exists());
        host.disconnect();
    }

    /** Filtered listings leave the folder's own listing whole, and a new folder is a folder. */
    @Test
    public void filteredListingsKeepTheListingAndNewFoldersAreFolders() throws Exception {
        write("list/a.txt", "a");
        write("list/b.txt", "b");
        AsCmdHost host = connected();
        RemoteFile dir = host.getCachedFile("/list");

        // A FileFilter keeps only a.txt out of the two entries.
        assertEquals(1, dir.listFiles((File f) -> f.getName().equals("a.txt")).length);
        // A FilenameFilter keeps only b.txt out of the two entries.
        assertEquals(1, dir.listFiles((File d, String n) -> n.equals("b.txt")).length);
        // The unfiltered listing taken after both filtered ones must still hold both files, so
        // neither filter trimmed the folder's own listing.
        File[] all = dir.listFiles();
        assertEquals(2, all.length);
        assertNotNull(all[0]);
        assertNotNull(all[1]);

        // The folder does not exist yet on the server; mkdir must create it and report true.
        RemoteFile made = host.getCachedFile("/list/made", true);
        assertTrue(made.mkdir());
        // After mkdir the handle must report a directory and not a file.
        assertTrue(made.isDirectory());
        assertFalse(made.isFile());
        host.disconnect();
    }

    /**
     * A second connector started for a host that is already connected reports it established
     * without logging in again.
     */
    @Test
    public void aConnectorForAConnectedHostDoesNotConnectAgain() throws Exception {
        // Counts sessions the server creates while this test runs; a second login would raise it
        // to 2.
        AtomicInteger sessions = new AtomicInteger();
        SessionListener counter = new SessionListener() {
            @Override
            public void sessionCreated(Session pSession) {
                sessions.incrementAndGet();
            }
        };
        // Added to the shared server for this test only and removed in the finally block, so other
        // tests are not counted.
        sServer.addSessionListener(counter);
        AsCmdHost host = new AsCmdHost("127.0.0.1", sServer.getPort(),
                ScpPassListener.createPassListener("tester", "secret"), (Proxy) null);
        try {
            // The first connector really connects; index 1 is read because the event before
            // ESTABLISHED is STARTING.
            assertEquals(ConnectorEvent.Type.ESTABLISHED, runConnector(host).get(1));
            // The second connector, on the host that is already connected, still fires STARTING
            // and then ESTABLISHED, and nothing else.
            assertEquals(Arrays.asList(ConnectorEvent.Type.STARTING, ConnectorEvent.Type.ESTABLISHED),
                    runConnector(host));
            assertTrue(host.isConnected());
            // Exactly one session over both connectors shows that the second one did not log in
            // again.
            assertEquals(1, sessions.get());
        } finally {
            sServer.removeSessionListener(counter);
            host.disconnect();
        }
    }

    // ------------------------------------------------------------------------------------------

    private static IRemoteHost.ConnectError connectError(int pPort) {
        // Builds a host for a local port with the same credentials as the real server, so only the
        // port decides how the connect ends.
        AsCmdHost host = new AsCmdHost("127.0.0.1", pPort, ScpPassListener.createPassListener("tester", "secret"),
                (Proxy) null);
        // A one-second timeout keeps the silent-host test short and fixes the number in the
        // expected message.
        host.setConnTimeoutS(1);
        try {
            host.connect(null);
            // fail throws an AssertionError, which is not an Exception, so a connect that succeeds
            // fails the test instead of reaching the catch. The return that follows only satisfies
            // the compiler.
            fail("connected to " + pPort);
            return null;
        } catch (Exception e) {
            // The exception from connect is turned into a typed ConnectError, which the caller
            // then checks.
            return host.createConnectError(e);
        } finally {
            // Disconnects on both paths so a half-open connection does not outlive the helper.
            host.disconnect();
        }
    }

    /** Runs a connector for the host to its end and returns the events it fired. */
    private static List<ConnectorEvent.Type> runConnector(RemoteHost pHost) throws InterruptedException {
        // Listener callbacks come from the connector's thread while the caller reads the list
        // afterwards, so a thread-safe list is used.
        final List<ConnectorEvent.Type> events = new CopyOnWriteArrayList<ConnectorEvent.Type>();
        Connector connector = new Connector(pHost);
        connector.addConnectorListener(new IConnector.ConnectorListener() {
            public void connectionCanceled(ConnectorEvent pEvent) {
                events.add(pEvent.getType());
            }

            public void connectionDisconnected(ConnectorEvent pEvent) {
                events.add(pEvent.getType());
            }

            public void connectionEstablished(ConnectorEvent pEvent) {
                events.add(pEvent.getType());
            }

            public void connectionFailed(ConnectorEvent pEvent) {
                events.add(pEvent.getType());
            }

            // Login events are left out of the list, so callers see only lifecycle types such as
            // STARTING and ESTABLISHED.
            public void connectionLogin(IRemoteHost.LoginEvent pLoginEvent) {
            }

            public void connectionStarting(ConnectorEvent pEvent) {
                events.add(pEvent.getType());
            }
        });
        connector.start();
        // Waits at most ten seconds; if the connector is still running then, the events so far are
        // returned and the caller's assertions fail on them.
        connector.join(10000);
        return events;
    }

    /**
     * Connects a fresh host to the shared server with the valid credentials; each test that calls
     * it disconnects the host itself.
     */
    private static AsCmdHost connected() throws Exception {
        AsCmdHost host = new AsCmdHost("127.0.0.1", sServer.getPort(),
                ScpPassListener.createPassListener("tester", "secret"), (Proxy) null);
        host.connect(null);
        // The connected flag is set explicitly after connect returns.
        host.setConnected(true);
        return host;
    }

    private static void expectRefused(RemoteFile pDest, RemoteFile pSource) {
        try {
            // The RemoteFile handles are given as destination first, then source, in that order.
            Util.moveRemote(null, pDest, pSource);
            // As in connectError, fail throws an AssertionError that the FileException catch does
            // not take, so a move that succeeds fails the test.
            fail("moved " + pSource + " to " + pDest);
        } catch (FileUtils.FileException e) {
            // A refusal must explain itself with a message that is not empty.
            assertNotEquals("", e.getLocalizedMessage());
        }
    }

    private static String[] sorted(String[] pNames) {
        // Sorts the given array in place and hands the same array back.
        java.util.Arrays.sort(pNames);
        return pNames;
    }

    private static void write(String pPath, String pText) throws Exception {
        Path p = sRoot.resolve(pPath);
        // Creates any missing parent folders, so a nested path such as "tree/sub/c.bin" needs no
        // setup.
        Files.createDirectories(p.getParent());
        Files.write(p, pText.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String pPath) throws Exception {
        return new String(Files.readAllBytes(sRoot.resolve(pPath)), StandardCharsets.UTF_8);
    }
}
