/*
 * Drives the connection view's Test Connection button against a local SSH server that accepts user
 * alice with password secret1, and checks both the message each attempt shows and the access
 * status it leaves on the shared Peer. start() builds the server and one visible frame holding a
 * CxnView for the whole class. Each call of test() rewrites the Peer's fields, clears its status,
 * clicks the button and waits for the result dialog, so the calls must run one after another.
 */
package connection.view;

import static connection.Ui.edt;
import static connection.Ui.find;
import static connection.Ui.later;
import static connection.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import connection.Peer;
import connection.PeerPm;
import keys.KeyPairListPM;
import resources.Environment;
import standins.sshserver.SshServerStandIn;

/** Test connection of the connection view against the remote transfer server stand-in. */
public class CnxCheckerTest {

    private static SshServer sServer;
    private static int sPort;
    private static Peer sPeer;
    private static JFrame sFrame;

    @BeforeClass
    public static void start() throws Exception {
        final Path dir = Files.createTempDirectory("calsalor-cnx-check");
        System.setProperty("environment.base.tests.dir", dir.toString());
        Environment.init(true);
        sPort = freePort();
        // The temporary folder serves as the test base folder and, under root, as the server's
        // file root; no authorized keys file is passed here, unlike the key login test.
        sServer = SshServerStandIn.start(sPort, "alice", "secret1", dir.resolve("root"), null);
        sFrame = edt(() -> {
            sPeer = new Peer();
            final JFrame f = new JFrame();
            f.add(new CxnView(new PeerPm(sPeer), new KeyPairListPM()));
            f.pack();
            f.setVisible(true);
            return f;
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        sServer.stop(true);
        edt(() -> {
            sFrame.dispose();
            return null;
        });
    }

    @Test
    public void reportsSuccessWrongPasswordAndClosedPort() throws Exception {
        // Three attempts run in order: the right password, a wrong password, then a port nothing
        // listens on; both failures must begin with the failure text and differ in their detail.
        assertEquals(Messages.getString("CnxChecker.host.access-status.ACCESSED"), test("secret1", sPort, true));
        assertEquals(Peer.PeerAccessStatus.ACCESSED, sPeer.getPeerAccessStatus());

        // Formatting the failure message with an empty detail gives its fixed leading text, which
        // the startsWith checks compare against.
        final String failed = Messages.getMessage("CnxChecker.host.access-status.FAILED.failure", "");
        final String wrongPassword = test("wrong", sPort, false);
        assertTrue(wrongPassword, wrongPassword.startsWith(failed));
        assertEquals(Peer.PeerAccessStatus.FAILED, sPeer.getPeerAccessStatus());

        final String closedPort = test("secret1", freePort(), false);
        assertTrue(closedPort, closedPort.startsWith(failed));
        assertNotEquals(wrongPassword, closedPort);
        assertEquals(Peer.PeerAccessStatus.FAILED, sPeer.getPeerAccessStatus());
    }

    /** Presses Test Connection and returns the final message shown, closing the dialog after a failure. */
    private static String test(final String pPassword, final int pPort, final boolean pSuccess) throws Exception {
        final JButton testBtn = edt(() -> {
            sPeer.setHost("127.0.0.1");
            sPeer.setUser("alice");
            sPeer.setPass(pPassword);
            sPeer.setSshPort(pPort);
            // Clearing the status makes the wait at the end of this method see the status from
            // this attempt, not the one left by the previous call.
            sPeer.setPeerAccessStatus(null);
            return find(sFrame, JButton.class, b -> Messages.getString("CxnView.test-cxn.btn").equals(b.getText()));
        });
        // The click goes through later rather than edt, so this thread does not wait for the click
        // to finish and can go on to look for the dialog the check opens.
        later(() -> testBtn.doClick());
        // Only an error pane or one showing the success text counts as the result; any other
        // option pane showing meanwhile is passed over.
        final JOptionPane pane = waitFor("result", () -> {
            for (Window w : Window.getWindows()) {
                final JOptionPane p = (w instanceof JDialog && w.isShowing())
                        ? find((JDialog) w, JOptionPane.class, o -> true) : null;
                if (p != null && (p.getMessageType() == JOptionPane.ERROR_MESSAGE
                        || Messages.getString("CnxChecker.host.access-status.ACCESSED").equals(p.getMessage()))) {
                    return p;
                }
            }
            return null;
        });
        final String message = edt(() -> String.valueOf(pane.getMessage()));
        if (!pSuccess) {
            // A failure pane is closed with its first button so a later attempt cannot pick up the
            // same pane again.
            later(() -> find(pane, JButton.class, b -> true).doClick());
        }
        waitFor("access status", () -> sPeer.getPeerAccessStatus());
        return message;
    }

    /**
     * Binding port 0 lets the system pick a free port; closing the socket leaves a port with
     * nothing listening, used both for the server and as the closed port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
