/*
 * Runs the whole program against an in-process SSH server and a sync daemon, and drives hot
 * folders through the real dialog and panel. Class setup clears leftover hot folder state from the
 * product folder, starts the daemon and then the program, starts the server with user.home moved
 * to the temp base, and adds one peer with the right password and one with a wrong one. Each test
 * creates folders with create or openNew and fill. It then checks the saved configuration by
 * string search, the files under sRoot, and the job state read on the Event Dispatch Thread
 * through onEdt. All tests share one program, daemon, server and configuration file, so each uses
 * its own folder names and polls with waitFor.
 */
package calsalor;

import static calsalor.Panes.onEdt;
import static calsalor.Panes.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import connection.Peer;
import proxy.Proxy;
import resources.Environment;
import resources.HotFolderEnvironment;
import standins.sshserver.SshServerStandIn;
import standins.syncd.SyncDaemonStandIn;
import xfer.HotFolderManager;
import xfer.Job;
import xfer.MyHotFolderJob;
import xfer.view.HFMainTab;
import xfer.view.HotFolderDialog;

/**
 * The jobs of hot folders, in the running program with hot folders on (as on Windows), the hot
 * folder daemon stand-in and the remote transfer server stand-in: create, edit, stop and start,
 * remove, statistics, and loading the configuration.
 */
public class HotFolderJobsTest {

    /**
     * Credentials the SSH server is started with; sPeer logs on with PASSWORD, while sBadPeer's
     * different password produces the logon failure tested below.
     */
    private static final String USER = "tester";
    private static final String PASSWORD = "secret";

    /**
     * Temp base holding the program's environment directory, the server root, the local source
     * folders and the extra configuration files that the loading tests write.
     */
    private static Path sBase;
    /**
     * Directory the SSH server serves; a remote path such as /reports is checked as sRoot/reports.
     */
    private static Path sRoot;
    /**
     * The program's own hot folder configuration file, read back after each dialog save; its path
     * is only known once the program has started.
     */
    private static File sConf;
    private static SshServer sServer;
    private static SyncDaemonStandIn sDaemon;
    /**
     * Main frame, used to open menus and to find the connection table and hot folder panel.
     */
    private static JFrame sFrame;
    private static Peer sPeer;
    private static Peer sBadPeer;

    @BeforeClass
    public static void startProgramAndServers() throws Exception {
        sBase = Files.createTempDirectory("calsalor-hotfolders");
        sRoot = Files.createDirectories(sBase.resolve("server-root"));
        // Set before Main.main runs, so the program sees it when it starts.
        System.setProperty("environment.base.tests.dir", sBase.resolve("program").toString());
        // no hot folders of earlier runs in the product folder
        Files.deleteIfExists(Paths.get("product", "etc", "sync-conf.xml"));
        // listFiles returns null when product/var/run does not exist, hence the empty-array
        // fallback below.
        File[] stats = new File("product/var/run").listFiles((d, n) -> n.startsWith("syncpair-"));
        for (File f : stats == null ? new File[0] : stats) {
            Files.delete(f.toPath());
        }
        // the daemon runs before the program, as the system's service does
        sDaemon = new SyncDaemonStandIn(new File("product"), 0);
        sDaemon.start();
        // Installed before Main.main, so it is in place when the program starts.
        HotFolderEnvironment.install();
        Main.main(new String[] { "-t" });
        sFrame = Programs.waitForMainFrame();
        // Read only after the main frame appears, since the path comes from the program's
        // Environment.
        sConf = new File(Environment.getHotFolderConfFilePath());

        String home = System.getProperty("user.home");
        // The server starts with user.home at the temp base; the finally block puts the real value
        // back even if the start throws, so the rest of the run sees the real home.
        System.setProperty("user.home", sBase.toString());
        try {
            sServer = SshServerStandIn.start(0, USER, PASSWORD, sRoot, null);
        } finally {
            System.setProperty("user.home", home);
        }
        // The peers are added after the server has started because addPeer reads the server's
        // bound port; both are added on the Event Dispatch Thread.
        sPeer = onEdt(() -> addPeer("Stand-in", PASSWORD));
        sBadPeer = onEdt(() -> addPeer("Stand-in, wrong password", "wrong"));
    }

    /**
     * The null checks cover a setup that failed partway through; the program and its frame are
     * left running.
     */
    @AfterClass
    public static void stopServers() throws Exception {
        if (sDaemon != null) {
            sDaemon.stop();
        }
        if (sServer != null) {
            sServer.stop(true);
        }
    }

    @Test
    public void createSendsTheFolderWithItsStatistics() throws Exception {
        // Three files, one nested, so the file counts asserted below are all 3 and the copy must
        // keep the sub folder.
        Path src = folder("reports", "a.txt", "b.txt", "sub/c.txt");
        MyHotFolderJob job = create(sPeer, "Reports", src.toString(), "/reports");

        // The saved configuration must carry the name, local folder, remote folder and connection
        // UUID of the new hot folder.
        String conf = read(sConf);
        assertTrue(conf.contains("<DISPLAY_NAME>Reports</DISPLAY_NAME>"));
        assertTrue(conf.contains("<LDIR>" + src + "</LDIR>"));
        assertTrue(conf.contains("<RDIR>/reports</RDIR>"));
        assertTrue(conf.contains("<CONNECTION_ID>" + sPeer.getUuid() + "</CONNECTION_ID>"));
        waitFor("the files at the server", () -> Files.isRegularFile(sRoot.resolve("reports/sub/c.txt"))
                && Files.isRegularFile(sRoot.resolve("reports/a.txt")) && Files.isRegularFile(sRoot.resolve("reports/b.txt")));

        // the daemon's statistics file, read after the batch, and the engine's events of it
        waitFor("the statistics", () -> onEdt(() -> job.getStatus() == Job.Status.COMPLETE
                && job.getStats().getCompleteFiles() == 3 && job.getCurrentXfer() != null
                && job.getCurrentXfer().isFinished() && !job.isBatchInProgress()));
        // Read outside onEdt, because the statistics have already settled once the wait above
        // succeeds.
        assertEquals(3, job.getStats().getTotalFiles());
        assertTrue(new File(Environment.getHotFolderStatsDirPath(), "syncpair-Reports.xml").isFile());
        // A finished batch shows as idle with a finish time instead of a transfer state.
        assertTrue(onEdt(() -> job.getViewStatusString(false)).startsWith("Idle (finished at "));
        // each file that arrived in one batch is counted, however close together they ended
        assertEquals(3, (int) onEdt(job::getBatchCompletedFileCount));
        assertEquals(3, (int) onEdt(job::getBatchSourceFileCount));
    }

    @Test
    public void theDialogRefusesAMissingFolderAndANameInUse() throws Exception {
        create(sPeer, "Taken", folder("taken").toString(), "/taken");
        // Snapshot used to prove that cancelling after the refusals writes nothing.
        String before = read(sConf);

        HotFolderDialog dialog = openNew(sPeer);
        // The name is in use, and this refusal comes before any destination check; message()
        // dismisses the box.
        fill(dialog, "Taken", folder("other").toString(), "/other");
        Programs.press(dialog, "OK");
        assertEquals("A hot folder named Taken already exists.", message());

        // A fresh name with an empty destination gets the next refusal, and the dialog stays open
        // so the user can fix it.
        fill(dialog, "Other", folder("other").toString(), "");
        Programs.press(dialog, "OK");
        assertEquals("Enter the destination folder.", message());
        assertTrue(onEdt(dialog::isShowing));
        Programs.close(dialog, "Cancel");
        // Byte-for-byte equal: neither refused OK nor Cancel touched the file.
        assertEquals(before, read(sConf));
    }

    @Test
    public void editChangesWhereTheFilesGo() throws Exception {
        Path src = folder("edited", "x.txt");
        MyHotFolderJob job = create(sPeer, "Edited", src.toString(), "/first");
        // Waiting for the first copy means the later check of /second cannot pass on stale state.
        waitFor("the first copy", () -> Files.isRegularFile(sRoot.resolve("first/x.txt")));

        HotFolderPanel panel = select(job);
        // invokeLater rather than onEdt, so the test thread stays free to wait for and fill in the
        // dialog that this call opens.
        SwingUtilities.invokeLater(panel::editSelectedJob);
        HotFolderDialog dialog = waitForDialog();
        // The edit dialog opens pre-filled with the job's current source folder.
        assertEquals(src.toString(), onEdt(() -> field(dialog, "sourcePathField").getText()));
        fill(dialog, "Edited again", src.toString(), "/second");
        Programs.close(dialog, "OK");

        waitFor("the second copy", () -> Files.isRegularFile(sRoot.resolve("second/x.txt")));
        String conf = read(sConf);
        assertTrue(conf.contains("<DISPLAY_NAME>Edited again</DISPLAY_NAME>"));
        assertTrue(conf.contains("<RDIR>/second</RDIR>"));
        // The destination is replaced, not added to the pair.
        assertFalse(conf.contains("<RDIR>/first</RDIR>"));
    }

    @Test
    public void stopHoldsTheFilesAndStartSendsThem() throws Exception {
        Path src = folder("held", "one.txt");
        MyHotFolderJob job = create(sPeer, "Held", src.toString(), "/held");
        // Waits until the first batch has fully ended, so the stop below cannot land in the middle
        // of a transfer.
        waitFor("the first batch", () -> Files.isRegularFile(sRoot.resolve("held/one.txt"))
                && onEdt(() -> job.getStatus() == Job.Status.COMPLETE && !job.isBatchInProgress()));

        HotFolderPanel panel = select(job);
        onEdt(() -> {
            panel.stopSelectedJobs();
            return null;
        });
        assertEquals(Job.Status.STOPPED, onEdt(job::getStatus));
        // The stop is saved into this folder's own SYNC_PAIR element as DISABLE 1; pair() keeps
        // other folders' flags out of the check.
        assertTrue(pair(read(sConf), "Held").contains("<DISABLE>1</DISABLE>"));
        Files.write(src.resolve("two.txt"), "2".getBytes(StandardCharsets.UTF_8));
        Thread.sleep(3000); // the daemon looks at its folders every second
        // Three daemon scans have passed, so a missing file means the stop really held it back.
        assertFalse(Files.exists(sRoot.resolve("held/two.txt")));

        onEdt(() -> {
            panel.startSelectedJobs();
            return null;
        });
        // Starting clears the flag in the same element, and the held file then goes out without
        // any further change.
        assertTrue(pair(read(sConf), "Held").contains("<DISABLE>0</DISABLE>"));
        waitFor("the file sent after the start", () -> Files.isRegularFile(sRoot.resolve("held/two.txt")));
    }

    @Test
    public void removeDropsTheFolderFromTheConfiguration() throws Exception {
        MyHotFolderJob job = create(sPeer, "Dropped", folder("dropped", "d.txt").toString(), "/dropped");
        File stats = new File(Environment.getHotFolderStatsDirPath(), "syncpair-Dropped.xml");
        // The statistics file must exist first, so that its removal at the end proves the daemon
        // dropped the folder.
        waitFor("the statistics file", stats::isFile);

        HotFolderPanel panel = select(job);
        // Removal asks for confirmation in a modal box, so it runs later on the Event Dispatch
        // Thread while this thread answers.
        SwingUtilities.invokeLater(panel::removeSelectedJobs);
        JOptionPane confirm = waitForOptionPane();
        onEdt(() -> {
            // Setting the value of the option pane closes its dialog as if Yes were clicked.
            confirm.setValue(Integer.valueOf(JOptionPane.YES_OPTION));
            return null;
        });
        waitFor("the folder to go", () -> !read(sConf).contains("<DISPLAY_NAME>Dropped</DISPLAY_NAME>"));
        // Besides the file, the job must leave the manager's own list.
        assertFalse(onEdt(() -> Context.getHotFolderManager().getMyHotFolders().contains(job)));
        waitFor("the daemon to drop it", () -> !stats.exists());
    }

    @Test
    public void aWrongPasswordShowsTheLogonFailure() throws Exception {
        MyHotFolderJob job = create(sBadPeer, "Refused", folder("refused", "r.txt").toString(), "/refused");
        // Only the prefix is fixed; the reason in parentheses comes from the server.
        String prefix = "Cannot start the hot folder: logon failure (";
        waitFor("the daemon's logon failure", () -> onEdt(() -> job.getStats().getStatusMessage() != null
                && job.getStats().getStatusMessage().startsWith(prefix)));
        // The single file r.txt stays pending and never reaches the server.
        assertEquals(1, job.getStats().getPendingFiles());
        assertFalse(Files.exists(sRoot.resolve("refused/r.txt")));
    }

    @Test
    public void aDownloadFolderFetchesTheRemoteFolder() throws Exception {
        // Remote files, one nested under deep, that the download must fetch into the empty local
        // inbox.
        Files.createDirectories(sRoot.resolve("outbox/deep"));
        Files.write(sRoot.resolve("outbox/p.txt"), "p".getBytes(StandardCharsets.UTF_8));
        Files.write(sRoot.resolve("outbox/deep/q.txt"), "q".getBytes(StandardCharsets.UTF_8));
        Path local = folder("inbox");

        HotFolderDialog dialog = openNew(sPeer);
        onEdt(() -> {
            HFMainTab tab = mainTab(dialog);
            ((JComboBox<?>) get(tab, "sourceConnCombo")).setSelectedItem(sPeer);
            ((JTextField) get(tab, "pullIntervalField")).setText("1");
            return null;
        });
        // For a download the source is the remote path and the destination is the local folder.
        fill(dialog, "Inbox", "/outbox", local.toString());
        Programs.close(dialog, "OK");
        // A download is saved as a GET_PAIR element.
        assertTrue(read(sConf).contains("<GET_PAIR>"));
        MyHotFolderJob job = onEdt(() -> find("Inbox"));
        assertFalse(job.isUpload());

        waitFor("the fetched files", () -> Files.isRegularFile(local.resolve("deep/q.txt")) && Files.isRegularFile(local.resolve("p.txt")));
        // later polls find nothing new: the batch of the engine's events keeps its two files
        Object first = onEdt(job::getCurrentXfer);
        waitFor("another poll", () -> onEdt(() -> job.getCurrentXfer() != first && job.getCurrentXfer().isFinished()));
        // After empty polls the batch counts still report both fetched files, as 2 of 2.
        waitFor("the counts of the batch", () -> onEdt(() -> "2 of 2".equals(job.getFileCount().toString())));
    }

    @Test
    public void loadingKeepsTheConfigurationOfAnOlderVersion() throws Exception {
        File conf = sBase.resolve("older-sync-conf.xml").toFile();
        // A configuration in the older format with the older product version. Its tags map as
        // follows: OVERWRITE older to Overwrite.OLDER, RESUME full to a full checksum resume,
        // ADAPTIVE 0 to a fixed policy, CLEANUP_ENABLE 1 to deleting source files, and the
        // repeated EXCLUDE tags to a list in file order.
        Files.write(conf.toPath(), ("<?xml version='1.0' encoding='UTF-8'?><SOLRAFEN_SYNC_CONFIG><SYNC_PAIR>"
                + "<ID>7d0c8d5e-1111-4aaa-8bbb-000000000001</ID><DISPLAY_NAME>Older</DISPLAY_NAME><PAIRNAME>Older</PAIRNAME>"
                + "<LDIR>" + folder("older") + "</LDIR><RDIR>/older</RDIR><CONNECTION_ID>" + sPeer.getUuid() + "</CONNECTION_ID>"
                + "<DISABLE>1</DISABLE><OVERWRITE>older</OVERWRITE><RESUME>full</RESUME><ADAPTIVE>0</ADAPTIVE>"
                + "<CLEANUP_ENABLE>1</CLEANUP_ENABLE><EXCLUDE>*.tmp</EXCLUDE><EXCLUDE>*.part</EXCLUDE>"
                + "<SCHEDULED>1</SCHEDULED><SCHEDULED_HRS>7</SCHEDULED_HRS><SCHEDULED_MINS>30</SCHEDULED_MINS>"
                + "<PRODUCT_VERSION>3.5.0</PRODUCT_VERSION></SYNC_PAIR></SOLRAFEN_SYNC_CONFIG>").getBytes(StandardCharsets.UTF_8));

        // loaded as Context.init loads the configuration at start
        HotFolderManager manager = onEdt(() -> new HotFolderManager(Context.getPeerManager(), Context.getXferManager(),
                Context.getMailer(), conf.getPath()));
        // A separate manager on a file under sBase keeps the program's own configuration
        // untouched; readConf returns null on success and the error text on failure.
        assertNull(onEdt(manager::readConf));
        MyHotFolderJob job = onEdt(() -> manager.getMyHotFolders().iterator().next());
        assertEquals("Older", job.getName());
        assertEquals(sPeer, job.getPeer());
        assertTrue(job.isDisabled());
        // DISABLE 1 loads the job stopped.
        assertEquals(Job.Status.STOPPED, job.getStatus());
        assertEquals(solrafen.faspmanager.Overwrite.OLDER, job.getOverwrite());
        assertEquals(solrafen.faspmanager.Resume.FULL_CHECKSUM, job.getResumeCheck());
        assertEquals(solrafen.faspmanager.Policy.FIXED, job.getPolicy());
        assertEquals(solrafen.faspmanager.DeleteSource.FILES, job.getDeleteSource());
        assertEquals(java.util.Arrays.asList("*.tmp", "*.part"), job.getExcludePatterns());
        assertEquals(7, job.getScheduledHour());
        assertEquals(30, job.getScheduledMinute());
        // Loading also registers the job with the transfer manager.
        assertTrue(onEdt(() -> Context.getXferManager().getJobs().contains(job)));

        // the migration rewrote the file with the folder in it, for this version
        String rewritten = read(conf);
        assertTrue(rewritten.contains("<DISPLAY_NAME>Older</DISPLAY_NAME>"));
        // The rewritten file carries the running program's version in place of the older one.
        assertTrue(rewritten.contains("<PRODUCT_VERSION>" + Environment.getProductInfo().getVersion() + "</PRODUCT_VERSION>"));
        assertTrue(rewritten.contains("<EXCLUDE>*.part</EXCLUDE>"));

        // a damaged file is kept aside and reported
        File damaged = sBase.resolve("damaged-sync-conf.xml").toFile();
        // Truncated XML that cannot be parsed.
        Files.write(damaged.toPath(), "<SOLRAFEN_SYNC_CONFIG><SYNC_PAIR>".getBytes(StandardCharsets.UTF_8));
        HotFolderManager second = onEdt(() -> new HotFolderManager(Context.getPeerManager(), Context.getXferManager(),
                Context.getMailer(), damaged.getPath()));
        String error = onEdt(second::readConf);
        assertNotNull(error);
        // The damaged file is set aside under a name that starts with its own name but differs
        // from it; exactly one such copy must exist, and the error text names it.
        File[] kept = sBase.toFile().listFiles((d, n) -> n.startsWith("damaged-sync-conf.xml") && !n.equals("damaged-sync-conf.xml"));
        assertEquals(1, kept.length);
        assertTrue(error.contains(kept[0].getAbsolutePath()));
    }

    /** A folder whose connection is not here keeps its node and the admin's HTTP proxy when saved. */
    @Test
    public void savingAFolderWithoutItsConnectionKeepsItsNodeAndProxy() throws Exception {
        File conf = sBase.resolve("elsewhere-sync-conf.xml").toFile();
        // The CONNECTION_ID matches no known peer, so the pair can only keep its NODE_URL from the
        // file.
        Files.write(conf.toPath(), ("<?xml version='1.0' encoding='UTF-8'?><SOLRAFEN_SYNC_CONFIG><SYNC_PAIR>"
                + "<ID>7d0c8d5e-1111-4aaa-8bbb-000000000002</ID><DISPLAY_NAME>Elsewhere</DISPLAY_NAME><PAIRNAME>Elsewhere</PAIRNAME>"
                + "<LDIR>" + folder("elsewhere") + "</LDIR><RDIR>/elsewhere</RDIR>"
                + "<CONNECTION_ID>7d0c8d5e-2222-4aaa-8bbb-000000000009</CONNECTION_ID><DISABLE>1</DISABLE>"
                + "<NODE_URL>https://node.example.invalid:9092</NODE_URL><PRODUCT_VERSION>"
                + Environment.getProductInfo().getVersion() + "</PRODUCT_VERSION></SYNC_PAIR></SOLRAFEN_SYNC_CONFIG>")
                .getBytes(StandardCharsets.UTF_8));
        // The admin's proxy settings are saved here so the finally block can put them back for the
        // other tests, even if an assertion fails.
        Proxy proxy = Context.getAdminPrefs().getHttpProxy();
        boolean enabled = proxy.isEnabled();
        String host = proxy.getHost();
        int port = proxy.getPort();
        onEdt(() -> {
            proxy.setHost("proxy.example.invalid");
            proxy.setPort(3128);
            proxy.setEnabled(true);
            return null;
        });
        try {
            HotFolderManager manager = onEdt(() -> new HotFolderManager(Context.getPeerManager(), Context.getXferManager(),
                    Context.getMailer(), conf.getPath()));
            assertNull(onEdt(manager::readConf));
            onEdt(manager::writeConf);
            String saved = read(conf);
            // The saved text is the failure message, so a failed run shows the whole file.
            assertTrue(saved, saved.contains("<NODE_URL>https://node.example.invalid:9092</NODE_URL>"));
            assertTrue(saved, saved.contains("<HTTP_PROXY>proxy.example.invalid:3128</HTTP_PROXY>"));
        } finally {
            onEdt(() -> {
                proxy.setEnabled(enabled);
                proxy.setHost(host);
                proxy.setPort(port);
                return null;
            });
        }
    }

    // ------------------------------------------------------------------------------------------

    private static Peer addPeer(String pName, String pPass) {
        // A peer on the loopback address at the server's bound port, which is why sServer must
        // already be running; the password is the only value that differs between the two peers.
        Peer peer = new Peer();
        peer.setName(pName);
        peer.setHost("127.0.0.1");
        peer.setUser(USER);
        peer.setSshPort(sServer.getPort());
        peer.setPass(pPass);
        Context.getPeerManager().addPeer(peer);
        return peer;
    }

    /** A new local folder with small files of these names. */
    private static Path folder(String pName, String... pFiles) throws IOException {
        // createDirectories tolerates an existing folder, so calling this twice with the same name
        // reuses it; for example, folder("x", "sub/c.txt") creates sub and writes "sub/c.txt" as
        // the file's contents.
        Path dir = Files.createDirectories(sBase.resolve("local").resolve(pName));
        for (String f : pFiles) {
            Files.createDirectories(dir.resolve(f).getParent());
            Files.write(dir.resolve(f), f.getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /** Creates an upload hot folder through File > New > Hot Folder with the connection selected. */
    private static MyHotFolderJob create(Peer pPeer, String pName, String pSource, String pDest) throws Exception {
        // The dialog opens with pPeer selected as the connection; it is closed with OK, and the
        // save is awaited before the job is looked up.
        HotFolderDialog dialog = openNew(pPeer);
        fill(dialog, pName, pSource, pDest);
        Programs.close(dialog, "OK");
        waitFor("the configuration", () -> read(sConf).contains("<DISPLAY_NAME>" + pName + "</DISPLAY_NAME>"));
        return onEdt(() -> find(pName));
    }

    private static HotFolderDialog openNew(Peer pPeer) throws Exception {
        onEdt(() -> {
            // Selecting the peer in the connection table decides which connection the new dialog
            // uses; get() throws if the frame has no ConnTable.
            Programs.find(sFrame, c -> c instanceof ConnTable).stream().map(ConnTable.class::cast).findFirst().get()
                    .setSelectedPeers(new Peer[] { pPeer });
            return null;
        });
        Programs.chooseMenu(sFrame, "File", "Hot Folder...");
        return waitForDialog();
    }

    private static HotFolderDialog waitForDialog() throws Exception {
        // Waits for the first window of that class, with no owner required.
        return (HotFolderDialog) Programs.waitForWindow(null, HotFolderDialog.class);
    }

    private static HFMainTab mainTab(HotFolderDialog pDialog) {
        return (HFMainTab) Programs.find(pDialog, c -> c instanceof HFMainTab).get(0);
    }

    private static JTextField field(HotFolderDialog pDialog, String pName) throws Exception {
        return (JTextField) get(mainTab(pDialog), pName);
    }

    private static Object get(Object pObject, String pField) throws Exception {
        // getDeclaredField only looks at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = pObject.getClass().getDeclaredField(pField);
        f.setAccessible(true);
        return f.get(pObject);
    }

    private static void fill(HotFolderDialog pDialog, String pName, String pSource, String pDest) throws Exception {
        // Only sets the three text fields; pressing OK or Cancel is left to the caller.
        onEdt(() -> {
            field(pDialog, "nameField").setText(pName);
            field(pDialog, "sourcePathField").setText(pSource);
            field(pDialog, "destPathField").setText(pDest);
            return null;
        });
    }

    /**
     * Returns the first job with that name and fails the test when there is none; callers run it
     * on the Event Dispatch Thread.
     */
    private static MyHotFolderJob find(String pName) {
        for (MyHotFolderJob j : Context.getHotFolderManager().getMyHotFolders()) {
            if (pName.equals(j.getName())) {
                return j;
            }
        }
        throw new AssertionError("No hot folder " + pName);
    }

    /** Selects the job in the hot folder list, as a click on its row would. */
    private static HotFolderPanel select(MyHotFolderJob pJob) throws Exception {
        // Selects each row in turn until the table reports the job as selected, leaving that row
        // selected for the panel's stop, start, edit and remove actions.
        return onEdt(() -> {
            HotFolderPanel panel = (HotFolderPanel) Programs.find(sFrame, c -> c instanceof HotFolderPanel).get(0);
            for (int i = 0; i < panel.jobTable.getRowCount(); i++) {
                panel.jobTable.setRowSelectionInterval(i, i);
                if (panel.jobTable.getSelectedJob() == pJob) {
                    return panel;
                }
            }
            throw new AssertionError("Not listed: " + pJob);
        });
    }

    /** The SYNC_PAIR element of the hot folder named pName. */
    private static String pair(String pConf, String pName) {
        int name = pConf.indexOf("<DISPLAY_NAME>" + pName + "</DISPLAY_NAME>");
        // Searches back from the display name for the opening tag and forward for the closing tag.
        // For example, in
        // "<SYNC_PAIR><DISPLAY_NAME>Held</DISPLAY_NAME><DISABLE>1</DISABLE></SYNC_PAIR>" it
        // returns everything up to DISABLE's closing tag, leaving out </SYNC_PAIR>. If the name is
        // missing, the -1 index makes substring throw.
        return pConf.substring(pConf.lastIndexOf("<SYNC_PAIR>", name), pConf.indexOf("</SYNC_PAIR>", name));
    }

    private static String read(File pFile) throws IOException {
        return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
    }

    /** The text of the message shown over the dialog, once it is closed. */
    private static String message() throws Exception {
        // The text is read before answering, and the wait until the pane hides keeps the next call
        // from finding the same box again.
        JOptionPane pane = waitForOptionPane();
        String text = onEdt(() -> pane.getMessage().toString());
        onEdt(() -> {
            pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
            return null;
        });
        waitFor("the message to close", () -> !onEdt(pane::isShowing));
        return text;
    }

    private static JOptionPane waitForOptionPane() throws Exception {
        // Finds the top-level window that contains an option pane, then the pane inside it.
        Window w = Programs.waitForWindowWith(c -> c instanceof JOptionPane);
        return (JOptionPane) Programs.find(w, c -> c instanceof JOptionPane).get(0);
    }
}
