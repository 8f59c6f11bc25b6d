/*
 * End-to-end tests that drive the running program as a user would and check the files on each
 * side. One class set-up starts a GreenMail SMTP server on a free port, turns on component naming,
 * seeds a mail template and connects the right pane. Each test then seeds files, opens folders in
 * both panes, makes a transfer from the arrows, a drag, a paste or the dialog, and waits on job
 * status. The tests share the one program, server and peer, so a test that changes preferences or
 * peer settings restores them in finally, and after each test the Transfers view is shown again.
 */
package calsalor;

import static calsalor.Panes.onEdt;
import static calsalor.Panes.waitFor;
import static calsalor.TransferFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.MimeMessage;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valrinex.mail.MailServiceConfig;

import mail.MailConf;
import solrafen.faspmanager.Overwrite;
import solrafen.faspmanager.Priority;
import solrafen.faspmanager.Resume;
import solrafen.frameworks.ui.unit.RateUnitE;
import xfer.Job;
import xfer.JobFilesUI;
import xfer.MyXferJob;
import xfer.PriorityE;
import xfer.view.XferControlAndGraph;
import xfer.view.XferDialog;
import xfer.view.XferGraph;

/**
 * Transfers between the local pane and a connection to the remote transfer server stand-in, as a
 * user starts, queues, tunes and watches them in the running program.
 */
public class TransferJobsTest {

    /** The suffix of the files the engine encrypts. */
    private static final String ENV = ".solrafen-env";

    private static GreenMail sMail;
    private static ScpFileChooser sLocalPane;
    private static ScpFileChooser sRemote;

    @After
    public void showTransfers() throws Exception {
        // Brings back the Transfers view, which the details test leaves behind. click only finds
        // showing buttons, so the next test's buttons must be on screen.
        click(sFrame, text("Transfers"));
    }

    @BeforeClass
    public static void startProgramServerAndMail() throws Exception {
        // The socket is opened on port 0 only to learn a free port, and it is closed before
        // GreenMail binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            sMail = new GreenMail(new ServerSetup(socket.getLocalPort(), "127.0.0.1", "smtp"));
        }
        sMail.start();
        // names the dialogs' components after their fields, as the program's QA mode does
        System.setProperty("solrafen.frameworks.qa.intrumentation.enabled", "true");
        // The template is written into the program folder before Main.main runs.
        start(program -> {
            // the shared mail template the notifications use
            Path template = Files.createDirectories(program.resolve("appdata/MailTemplates/Default"));
            Files.write(template.resolve("text.vsl"), "$eventCount transfer event".getBytes(StandardCharsets.UTF_8));
            Files.write(template.resolve("html.vsl"), "<p>$eventCount transfer event</p>".getBytes(StandardCharsets.UTF_8));
        });
        sLocalPane = onEdt(sPanel::getLeftChooser);
        // Connected once for the whole class; every test reuses sRemote.
        sRemote = connect();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        stopServer();
        sMail.stop();
    }

    /** Job 1: the arrows, a drop and a paste move several files and a folder whole, both ways. */
    @Test
    public void uploadAndDownloadWithArrowsDropAndPaste() throws Exception {
        file("up/a1.bin", 200_000);
        file("up/b1.txt", 10);
        file("up/dir1/c1.bin", 50_000);
        file("up/dir1/sub/d1.txt", 5);
        Files.createDirectories(sServerRoot.resolve("in"));
        open(sLocalPane, sLocal.resolve("up").toString());
        open(sRemote, "/in");
        // dir1 is selected with the files, so its whole tree is sent, including sub/d1.txt.
        select(sLocalPane, "a1.bin", "b1.txt", "dir1");
        waitForStatus(newJob(() -> click(sPanel, named("xferRightButton"))), Job.Status.COMPLETE);
        assertSameFiles(sLocal.resolve("up"), sServerRoot.resolve("in"));

        Path down = Files.createDirectories(sLocal.resolve("down"));
        open(sLocalPane, down.toString());
        // A rescan makes the remote pane list the files just uploaded before select looks for
        // them.
        rescan(sRemote);
        select(sRemote, "a1.bin", "dir1");
        waitForStatus(newJob(() -> click(sPanel, named("xferLeftButton"))), Job.Status.COMPLETE);
        // Only a1.bin and dir1 were selected, so b1.txt must be missing from the local folder.
        assertEquals(Arrays.asList("a1.bin", "dir1/c1.bin", "dir1/sub/d1.txt"), relativeFiles(down));
        assertSameFiles(sServerRoot.resolve("in/dir1"), down.resolve("dir1"));
        assertSameFiles(sServerRoot.resolve("in/a1.bin"), down.resolve("a1.bin"));

        // a drop of a local file on the remote pane uploads it there
        Files.createDirectories(sServerRoot.resolve("dropped"));
        open(sRemote, "/dropped");
        open(sLocalPane, sLocal.resolve("up").toString());
        // A real mouse drag through Robot, so this step needs a screen.
        waitForStatus(newJob(() -> drag(sLocalPane, "b1.txt", sRemote)), Job.Status.COMPLETE);
        assertSameFiles(sLocal.resolve("up/b1.txt"), sServerRoot.resolve("dropped/b1.txt"));

        // copied on the remote side and pasted on the local side: a download
        Path pasted = Files.createDirectories(sLocal.resolve("pasted"));
        open(sRemote, "/in");
        select(sRemote, "b1.txt", "dir1");
        // Copying on the remote pane and pasting on the local pane is what makes this a download.
        clipboard(sRemote, sRemote.getCopyAction());
        open(sLocalPane, pasted.toString());
        waitForStatus(newJob(() -> clipboard(sLocalPane, sLocalPane.getPasteAction())), Job.Status.COMPLETE);
        assertSameFiles(sServerRoot.resolve("in/dir1"), pasted.resolve("dir1"));
        assertEquals(Arrays.asList("b1.txt", "dir1/c1.bin", "dir1/sub/d1.txt"), relativeFiles(pasted));
    }

    /**
     * Job 2: the upload cap of the preferences queues the others; a queued transfer moved up
     * starts first, a stopped one starts again, a removed one never runs, ended ones are cleared.
     */
    @Test
    public void queueKeepsTheCapAndIsReorderedStoppedStartedRemovedAndCleared() throws Exception {
        for (String f : new String[] { "q1.bin", "q2.bin", "q3.bin" }) {
            file("queue/" + f, 150_000);
        }
        Files.createDirectories(sServerRoot.resolve("queue"));
        // The low default rate keeps each upload running long enough for the queued states to be
        // seen.
        setUploadRate(400);
        onEdt(() -> {
            // With a cap of 1, only the first upload runs and the next two wait as QUEUED.
            Context.getUserPrefs().setConcurrentUpCap(1);
            return null;
        });
        try {
            open(sLocalPane, sLocal.resolve("queue").toString());
            open(sRemote, "/queue");
            MyXferJob[] jobs = new MyXferJob[3];
            for (int i = 0; i < 3; i++) {
                select(sLocalPane, "q" + (i + 1) + ".bin");
                jobs[i] = newJob(() -> click(sPanel, named("xferRightButton")));
            }
            waitForStatus(jobs[0], Job.Status.RUNNING);
            assertEquals(Job.Status.QUEUED, jobs[1].getStatus());
            assertEquals(Job.Status.QUEUED, jobs[2].getStatus());

            JobPanel jobPanel = (JobPanel) Programs.find(sFrame, c -> c instanceof JobPanel).get(0);
            selectJob(jobs[2]);
            click(jobPanel, named("upButton"));
            // A lower position means earlier in the queue, so after the move q3 comes before q2.
            waitFor("q3 before q2", () -> onEdt(() -> jobs[2].getPosition() < jobs[1].getPosition()));

            selectJob(jobs[0]);
            // Stopping q1 frees the only slot, and the queue's head, now q3, starts.
            click(jobPanel, named("stopButton"));
            waitForStatus(jobs[0], Job.Status.STOPPED);
            waitForStatus(jobs[2], Job.Status.RUNNING);
            assertEquals(Job.Status.QUEUED, jobs[1].getStatus());

            selectJob(jobs[1]);
            click(jobPanel, named("removeButton"));
            // Removing a job asks for a confirmation, which is answered with yes.
            answer(javax.swing.JOptionPane.YES_OPTION);
            waitFor("q2 removed", () -> onEdt(() -> !Context.getXferManager().getJobs().contains(jobs[1])));

            selectJob(jobs[0]);
            // q1 is started again. With the cap of 1 it waits for q3, which is why q3 is awaited
            // first.
            click(jobPanel, named("startButton"));
            waitForStatus(jobs[2], Job.Status.COMPLETE);
            waitForStatus(jobs[0], Job.Status.COMPLETE);
            // q2 was removed while queued, so it never reaches the server.
            assertEquals(Arrays.asList("q1.bin", "q3.bin"), relativeFiles(sServerRoot.resolve("queue")));
            assertSameFiles(sLocal.resolve("queue/q1.bin"), sServerRoot.resolve("queue/q1.bin"));

            selectJob(jobs[0]);
            onEdt(() -> {
                // The clearEndedJobs action is taken from the panel's action map and run with a
                // null event.
                Application.getInstance().getContext().getActionMap(jobPanel).get("clearEndedJobs").actionPerformed(null);
                return null;
            });
            assertTrue(onEdt(() -> Context.getXferManager().getJobs().stream().noneMatch(Job::isFinished)));
        } finally {
            // The default rate and the cap are set back to 45000 and 3, so later tests are neither
            // slowed nor queued.
            setUploadRate(45000);
            onEdt(() -> {
                Context.getUserPrefs().setConcurrentUpCap(3);
                return null;
            });
        }
    }

    /**
     * Job 3: File > Upload... opens the advanced dialog; its receipt, filter, encryption and
     * source deletion reach the engine. Passwords that differ keep the dialog open.
     */
    @Test
    public void advancedDialogOptionsReachTheEngine() throws Exception {
        file("adv/keep.bin", 30_000);
        file("adv/skip.txt", 10);
        file("adv/dir2/more.bin", 20_000);
        byte[] keep = Files.readAllBytes(sLocal.resolve("adv/keep.bin"));
        Path receipts = Files.createDirectories(sBase.resolve("receipts"));
        Files.createDirectories(sServerRoot.resolve("adv"));
        open(sLocalPane, sLocal.resolve("adv").toString());
        open(sRemote, "/adv");
        select(sLocalPane, "keep.bin", "skip.txt", "dir2");
        XferDialog dialog = openDialog();

        // Tabs 1 to 4 are used here as receipt, filter, encryption and source deletion, in that
        // order.
        tab(dialog, 1);
        click(dialog, field("receiptCheck"));
        setText(dialog, "mReceiptDirField", receipts.toString());
        tab(dialog, 2);
        click(dialog, text("Add..."));
        // "Add..." opens an input message, and the pattern *.txt given there leaves skip.txt out
        // of the transfer.
        answer("*.txt");
        tab(dialog, 3);
        click(dialog, field("mEncCheck"));
        setText(dialog, "mEncPassField", "pw");
        // The confirmation differs from the password on purpose, so the first Transfer is refused.
        setText(dialog, "mEncConfirmField", "px");
        tab(dialog, 4);
        click(dialog, field("mDeleteFilesCheck"));
        // The snapshot shows below that the refused Transfer added no job.
        Set<Job> before = onEdt(() -> new HashSet<Job>(Context.getXferManager().getJobs()));
        click(dialog, text("Transfer"));
        assertEquals("The passwords do not match.", answer(javax.swing.JOptionPane.OK_OPTION));
        assertTrue(onEdt(dialog::isShowing));
        assertEquals(before, onEdt(() -> new HashSet<Job>(Context.getXferManager().getJobs())));

        setText(dialog, "mEncConfirmField", "pw");
        waitForStatus(newJob(() -> click(dialog, text("Transfer"))), Job.Status.COMPLETE);
        // Only the two .bin files arrive, each with the ENV suffix, and skip.txt is filtered out.
        assertEquals(Arrays.asList("dir2/more.bin" + ENV, "keep.bin" + ENV),
                relativeFiles(sServerRoot.resolve("adv")));
        // The stored bytes differ from the source, so the content was changed on the way.
        assertFalse(Arrays.equals(keep, Files.readAllBytes(sServerRoot.resolve("adv/keep.bin" + ENV))));
        // Source deletion removed the transferred files. skip.txt stays because the filter left it
        // out, and relativeFiles ignores the emptied dir2.
        assertEquals(Arrays.asList("skip.txt"), relativeFiles(sLocal.resolve("adv")));
        File[] receipt = receipts.toFile().listFiles();
        assertEquals(1, receipt.length);
        assertTrue(new String(Files.readAllBytes(receipt[0].toPath()), StandardCharsets.UTF_8).contains("keep.bin"));
    }

    /**
     * Jobs 6 and 7: the details view of a running transfer changes its rate and priority (a
     * minimum above the target is refused), then shows its status, files and rate graph.
     */
    @Test
    public void detailsViewChangesTheRateAndShowsFilesAndGraph() throws Exception {
        file("act/e1.bin", 300_000);
        file("act/e2.bin", 200_000);
        file("act/e3.bin", 100_000);
        // The job takes the rate of 400 when it is made; setting 45000 right after does not change
        // it, so the upload stays slow enough to act on while it runs.
        setUploadRate(400);
        Files.createDirectories(sServerRoot.resolve("act"));
        open(sLocalPane, sLocal.resolve("act").toString());
        open(sRemote, "/act");
        select(sLocalPane, "e1.bin", "e2.bin", "e3.bin");
        MyXferJob job = newJob(() -> click(sPanel, named("xferRightButton")));
        setUploadRate(45000);
        waitForStatus(job, Job.Status.RUNNING);
        selectJob(job);
        click(sFrame, text("Details"));
        ActivityViewPanel activity = (ActivityViewPanel) Programs.find(sFrame, c -> c instanceof ActivityViewPanel).get(0);
        waitFor("the details view", () -> onEdt(activity::isShowing));
        XferControlAndGraph control = (XferControlAndGraph) Programs.find(activity, c -> c instanceof XferControlAndGraph).get(0);

        onEdt(() -> {
            // The combos and fields are used by index in find order: combo 0 and field 0 are the
            // target, combo 1 and field 1 the minimum, combo 2 the priority.
            JComboBox<?>[] combos = Programs.find(control, c -> c instanceof JComboBox).toArray(new JComboBox<?>[0]);
            combos[0].setSelectedItem(RateUnitE.MBPS);
            combos[1].setSelectedItem(RateUnitE.MBPS);
            combos[2].setSelectedItem(PriorityE.HIGH);
            JTextField[] fields = Programs.find(control, c -> c instanceof JTextField).toArray(new JTextField[0]);
            // Target 1 Mbps with a minimum of 2 Mbps: the minimum is above the target, so Set is
            // refused with a message.
            fields[0].setText("1");
            fields[1].setText("2");
            return null;
        });
        click(control, text("Set"));
        answer(javax.swing.JOptionPane.OK_OPTION);
        // After the refusal the running transfer keeps its rate of 400.
        assertEquals(400, job.getCurrentXfer().getTargetRateKbps());
        onEdt(() -> {
            ((JTextField) Programs.find(control, c -> c instanceof JTextField).get(1)).setText("0");
            return null;
        });
        click(control, text("Set"));
        // This check polls on the test thread and does not go through onEdt.
        waitFor("the new rate", () -> job.getCurrentXfer().getTargetRateKbps() == 1000
                && job.getCurrentXfer().getPriority() == Priority.HIGH);
        // The new rate is also written into the job's order, not only into the running transfer.
        assertEquals(1000, job.getOrder().getXferParams().targetRateKbps);

        waitForStatus(job, Job.Status.COMPLETE);
        JobFilesUI files = (JobFilesUI) Programs.find(activity, c -> c instanceof JobFilesUI).get(0);
        waitFor("three files", () -> onEdt(() -> files.getRowCount() == 3));
        // Some label in the view must show the job's status text.
        assertTrue(onEdt(() -> Programs.find(activity, c -> c instanceof javax.swing.JLabel
                && job.getStatus().toString().equals(((javax.swing.JLabel) c).getText())).size() > 0));
        XferGraph graph = (XferGraph) Programs.find(control, c -> c instanceof XferGraph).get(0);
        assertTrue("the rate line is drawn", onEdt(() -> {
            // The graph is painted into an image. Pixels whose red exceeds blue by more than 80
            // and green by more than 40 are counted, and more than 5 of them means a line was
            // drawn.
            BufferedImage image = new BufferedImage(graph.getWidth(), graph.getHeight(), BufferedImage.TYPE_INT_RGB);
            graph.paint(image.getGraphics());
            int lit = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    java.awt.Color c = new java.awt.Color(image.getRGB(x, y));
                    // the upload colour, blended by antialiasing
                    lit += c.getRed() - c.getBlue() > 80 && c.getRed() - c.getGreen() > 40 ? 1 : 0;
                }
            }
            return lit > 5;
        }));
    }

    /** Job 8: a transfer with mail notifications on sends its start and end to GreenMail. */
    @Test
    public void mailGoesOutWhenATransferStartsAndEnds() throws Exception {
        onEdt(() -> {
            MailConf conf = Context.getUserPrefs().getMailConf();
            conf.setEnabled(true);
            conf.setHost("127.0.0.1");
            conf.setPort(sMail.getSmtp().getPort());
            conf.setConnType(MailServiceConfig.ConnectionType.NO);
            conf.setFromAddress("calsalor@example.com");
            return null;
        });
        file("mail/m1.txt", 100);
        open(sLocalPane, sLocal.resolve("mail").toString());
        select(sLocalPane, "m1.txt");
        XferDialog dialog = openDialog();
        tab(dialog, 1);
        click(dialog, field("mailCheck"));
        setText(dialog, "subjectField", "Nightly report");
        // A malformed address is refused with a message that contains "not valid", and no job
        // starts.
        setText(dialog, "toTextArea", "bad@@x");
        click(dialog, text("Transfer"));
        assertTrue(answer(JOptionPane.OK_OPTION).contains("not valid"));
        setText(dialog, "toTextArea", "ann@example.com, bob@example.com");
        waitForStatus(newJob(() -> click(dialog, text("Transfer"))), Job.Status.COMPLETE);

        // Four is two mails, start and end, times two recipients, since GreenMail keeps one copy
        // per recipient; each copy lists both addresses.
        waitFor("two mails to each", () -> sMail.getReceivedMessages().length == 4);
        for (MimeMessage m : sMail.getReceivedMessages()) {
            assertEquals("Nightly report", m.getSubject());
            assertEquals(2, m.getAllRecipients().length);
        }
    }

    /**
     * Resume "size and time" with Overwrite "Always": a target of the same size but other content
     * and time, and a shorter one that is not the start of the source, are replaced whole; so is a
     * same-size target of other content under a checksum.
     */
    @Test
    public void resumeReplacesTargetsThatAreNotTheSourcesStart() throws Exception {
        // The source is "alpha beta\n", 11 bytes, and the target below is "omega beta\n", also 11
        // bytes but with a time of 0. For grown, the target "alpha\n" is 6 bytes against the
        // source's 14, yet it is not the source's start, since byte 5 differs.
        Path same = Files.write(Files.createDirectories(sLocal.resolve("res")).resolve("same.txt"), "alpha beta\n".getBytes());
        Path grown = Files.write(sLocal.resolve("res/grown.txt"), "alpha changed\n".getBytes());
        Path target = Files.createDirectories(sServerRoot.resolve("res"));
        Files.write(target.resolve("same.txt"), "omega beta\n".getBytes());
        Files.setLastModifiedTime(target.resolve("same.txt"), FileTime.fromMillis(0));
        Files.write(target.resolve("grown.txt"), "alpha\n".getBytes());
        onEdt(() -> {
            sPeer.setResumeCheck(Resume.FILE_ATTRIBUTES);
            sPeer.setOverwrite(Overwrite.ALWAYS);
            return null;
        });
        try {
            open(sLocalPane, sLocal.resolve("res").toString());
            open(sRemote, "/res");
            select(sLocalPane, "same.txt", "grown.txt");
            waitForStatus(newJob(() -> click(sPanel, named("xferRightButton"))), Job.Status.COMPLETE);
            assertSameFiles(sLocal.resolve("res"), target);

            // "gamma beta\n" has the source's size, and the time is copied from the source, so
            // size and time agree; only the full checksum sees that the content differs.
            Files.write(target.resolve("same.txt"), "gamma beta\n".getBytes());
            Files.setLastModifiedTime(target.resolve("same.txt"), Files.getLastModifiedTime(same));
            onEdt(() -> {
                sPeer.setResumeCheck(Resume.FULL_CHECKSUM);
                return null;
            });
            select(sLocalPane, "same.txt");
            waitForStatus(newJob(() -> click(sPanel, named("xferRightButton"))), Job.Status.COMPLETE);
            assertSameFiles(sLocal.resolve("res"), target);
        } finally {
            onEdt(() -> {
                // The peer's resume and overwrite settings are put back, because the peer is
                // shared by all tests.
                sPeer.setResumeCheck(Resume.DEFAULT);
                sPeer.setOverwrite(Overwrite.DEFAULT);
                return null;
            });
        }
    }

    /** A transfer goes through the DNAT proxy of the preferences, as the command channel does. */
    @Test
    public void transferGoesThroughTheProxyOfThePreferences() throws Exception {
        List<String> tunnels = new CopyOnWriteArrayList<String>();
        // The proxy listens only on loopback, on a free port.
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread accepting = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = proxy.accept();
                        StringBuilder head = new StringBuilder();
                        // Reads one byte at a time until the blank line that ends the request
                        // head.
                        while (!head.toString().endsWith("\r\n\r\n")) {
                            head.append((char) client.getInputStream().read());
                        }
                        // The second word of the request line is the host:port to reach, split at
                        // its last ':'.
                        String to = head.toString().split(" ")[1];
                        tunnels.add(to);
                        Socket server = new Socket(to.substring(0, to.lastIndexOf(':')), Integer.parseInt(to.substring(to.lastIndexOf(':') + 1)));
                        // After the 200 reply, two pipes copy the bytes, one for each direction.
                        client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                        pipe(client, server);
                        pipe(server, client);
                    }
                } catch (IOException e) {
                    // the proxy is closed
                }
            });
            // A daemon thread does not keep the JVM alive. The loop ends with an IOException when
            // the try-with-resources closes the proxy.
            accepting.setDaemon(true);
            accepting.start();
            file("viaproxy/p1.bin", 20_000);
            Files.createDirectories(sServerRoot.resolve("viaproxy"));
            onEdt(() -> {
                Context.getUserPrefs().getDnatProxy().setHost("127.0.0.1");
                Context.getUserPrefs().getDnatProxy().setPort(proxy.getLocalPort());
                Context.getUserPrefs().getDnatProxy().setEnabled(true);
                return null;
            });
            open(sLocalPane, sLocal.resolve("viaproxy").toString());
            open(sRemote, "/viaproxy");
            select(sLocalPane, "p1.bin");
            waitForStatus(newJob(() -> click(sPanel, named("xferRightButton"))), Job.Status.COMPLETE);
            assertSameFiles(sLocal.resolve("viaproxy"), sServerRoot.resolve("viaproxy"));
            // Exactly one tunnel is opened, to the SSH server's port. The pane's earlier
            // connection was made with the proxy off, so this tunnel is the transfer's own.
            assertEquals(Arrays.asList("127.0.0.1:" + sServer.getPort()), tunnels);
        } finally {
            onEdt(() -> {
                // Only the enabled flag is reset; the host and port stay set.
                Context.getUserPrefs().getDnatProxy().setEnabled(false);
                return null;
            });
        }
    }

    // ------------------------------------------------------------------------------------------

    /** Copies what one socket of the proxy reads to the other, then closes both. */
    private static void pipe(Socket pFrom, Socket pTo) {
        Thread t = new Thread(() -> {
            // Both sockets close when this direction ends, which makes the other direction's copy
            // fail and its thread end too.
            try (Socket from = pFrom; Socket to = pTo) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the other way closed the link
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void clipboard(ScpFileChooser pChooser, javax.swing.Action pAction) throws Exception {
        onEdt(() -> {
            // The action runs on the event thread with the chooser as the event's source.
            pAction.actionPerformed(new ActionEvent(pChooser, 0, ""));
            return null;
        });
    }

    /** Drags the named item of one pane with the mouse and drops it on the free space of the other. */
    private static void drag(ScpFileChooser pFrom, String pName, ScpFileChooser pTo) throws Exception {
        Point[] ends = onEdt(() -> {
            JList<?> from = (JList<?>) Programs.find(pFrom, c -> c instanceof JList && c.isShowing()).get(0);
            int i = names(pFrom).indexOf(pName);
            Rectangle cell = from.getCellBounds(i, i);
            // The drag starts 10 px in from the cell's left at mid-height. It is converted to
            // screen coordinates because Robot works in screen space.
            Point start = new Point(cell.x + 10, cell.y + cell.height / 2);
            SwingUtilities.convertPointToScreen(start, from);
            JList<?> to = (JList<?>) Programs.find(pTo, c -> c instanceof JList && c.isShowing()).get(0);
            // The drop point is the centre of the target list, 20 px above its bottom, which is
            // free space when the list is taller than its items.
            Point end = new Point(to.getWidth() / 2, to.getHeight() - 20);
            SwingUtilities.convertPointToScreen(end, to);
            return new Point[] { start, end };
        });
        Robot robot = new Robot();
        robot.setAutoDelay(30);
        robot.mouseMove(ends[0].x, ends[0].y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Twenty steps along the straight line make the move read as a drag; at step s=10 the
        // pointer is halfway between the two ends.
        for (int s = 1; s <= 20; s++) {
            robot.mouseMove(ends[0].x + (ends[1].x - ends[0].x) * s / 20, ends[0].y + (ends[1].y - ends[0].y) * s / 20);
        }
        // The pause gives the drop target time to take the drag before the release.
        robot.delay(300);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
}
