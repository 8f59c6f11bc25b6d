/*
 * Starts the program and an SSH server once through TransferFixture, whose static helpers and
 * fields (sPanel, sLocal, sServerRoot, sPeer, sServer) the tests use unqualified. Before each
 * test, leftover option panes are answered with OK and the right pane is connected again if
 * needed. Each test builds transfers in the XferDialog, sets schedule or retry options, and
 * follows the resulting MyXferJob through its status. The checks cover the saved schedule file, a
 * second XferManager loading it, the job panel's edit action, and the retry attempts while the
 * server is down.
 */
package calsalor;

import static calsalor.Panes.onEdt;
import static calsalor.Panes.waitFor;
import static calsalor.TransferFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import resources.Environment;
import solrafen.frameworks.ui.view.AsDateChooser;
import xfer.Job;
import xfer.MyXferJob;
import xfer.XferJobOrder;
import xfer.XferManager;
import xfer.view.XferDialog;

/**
 * Transfers that wait for their time (through a restart of the transfer list, and edits of their
 * schedule) and transfers retried after the remote transfer server stopped.
 */
public class ScheduleAndRetryTest {

    private static ScpFileChooser sLocalPane;

    @BeforeClass
    public static void startProgramAndServer() throws Exception {
        // Set before start so it is already in place when the program comes up.
        System.setProperty("solrafen.frameworks.qa.intrumentation.enabled", "true");
        // No setup for the program beyond what start does itself.
        start(program -> {
        });
        // The left pane holds local files; transfers are started from its selection.
        sLocalPane = onEdt(sPanel::getLeftChooser);
    }

    @AfterClass
    public static void stopTheServer() throws Exception {
        stopServer();
    }

    @Before
    public void connected() throws Exception {
        // A pane left open by an earlier test would stand in the way of the next steps, so each
        // one is answered OK until none is showing.
        while (showingOptionPane() != null) {
            answer(JOptionPane.OK_OPTION);
        }
        if (!onEdt(() -> sPanel.getRightChooser() != null && sPanel.getRightChooser().isShowing())) {
            connect();
        }
    }

    /**
     * Job 4: a transfer scheduled in the dialog waits, is saved, is armed again for its time by
     * the list loaded after a restart, and starts at its time.
     */
    @Test
    public void scheduledTransferStartsAtItsTimeAndSurvivesARestart() throws Exception {
        // a scheduled transfer skips files changed in its last minute
        for (java.nio.file.Path f : new java.nio.file.Path[] { file("sched/s1.bin", 20_000), file("sched/s2.txt", 10) }) {
            // One hour back puts both files well outside that minute, so both are sent.
            Files.setLastModifiedTime(f, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() - 3_600_000L));
        }
        Files.createDirectories(sServerRoot.resolve("sched"));
        open(sLocalPane, sLocal.resolve("sched").toString());
        open(sPanel.getRightChooser(), "/sched");
        select(sLocalPane, "s1.bin", "s2.txt");
        Calendar at = Calendar.getInstance();
        // Moves to the next whole minute at least 10 seconds away. At second 37 it adds 23,
        // reaching the next minute's :00; at second 55 it adds 65, reaching the :00 two minutes
        // on. Milliseconds stay as they are.
        at.add(Calendar.SECOND, (at.get(Calendar.SECOND) > 50 ? 120 : 60) - at.get(Calendar.SECOND));
        XferDialog dialog = openDialog();
        schedule(dialog, at);
        MyXferJob job = newJob(() -> click(dialog, text("Transfer")));
        assertEquals(Job.Status.SCHEDULED, job.getStatus());
        // The scheduled order is already written to the saved-transfers file.
        assertTrue(Files.size(java.nio.file.Paths.get(Environment.getUserSchedXfersFilePath())) > 0);

        // the program started again loads the saved order and arms it for the same time
        Collection<XferJobOrder> loaded = onEdt(() -> {
            // A second XferManager over the same peer manager and template list plays the
            // restarted program. It loads and submits the saved orders, and each of its jobs must
            // be SCHEDULED. All of them are removed right away, so only the original job runs at
            // the time.
            XferManager restarted = new XferManager(Context.getPeerManager(), Context.getTemplateList(), null);
            Collection<XferJobOrder> orders = restarted.loadAndSubmitJobOrders();
            for (Job j : new ArrayList<Job>(restarted.getJobs())) {
                assertEquals(Job.Status.SCHEDULED, j.getStatus());
                restarted.removeJob(j);
            }
            return orders;
        });
        assertEquals(1, loaded.size());
        XferJobOrder order = loaded.iterator().next();
        // Same start time, and the very same Peer object the fixture saved, since assertSame
        // checks identity.
        assertEquals(job.getOrder().getSchedule().getNextStartTime(), order.getSchedule().getNextStartTime());
        assertSame(sPeer, order.getServerPeer());

        // the time may be more than the wait's minute away
        Thread.sleep(Math.max(0, at.getTimeInMillis() - 5000 - System.currentTimeMillis()));
        // Sleeping until 5 seconds before the time keeps the wait for RUNNING short; the check
        // after it allows a start at most one second early.
        waitForStatus(job, Job.Status.RUNNING);
        assertTrue(System.currentTimeMillis() >= at.getTimeInMillis() - 1000);
        waitForStatus(job, Job.Status.COMPLETE);
        assertSameFiles(sLocal.resolve("sched"), sServerRoot.resolve("sched"));
    }

    /**
     * Job 4: editing a waiting transfer to unscheduled disarms it (it stops and no longer counts as
     * scheduled); a stopped scheduled transfer edited to another time waits for that time.
     */
    @Test
    public void editingTheScheduleDisarmsAndArmsTheJob() throws Exception {
        file("edit/e.txt", 10);
        open(sLocalPane, sLocal.resolve("edit").toString());
        select(sLocalPane, "e.txt");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        XferDialog dialog = openDialog();
        schedule(dialog, later);
        MyXferJob waiting = newJob(() -> click(dialog, text("Transfer")));
        // Clicking the checkbox turns scheduling off for the waiting job; its params cookie must
        // still start with solrafen.scp: afterwards.
        edit(waiting, d -> click(d, field("scheduleCheck")));
        waitForStatus(waiting, Job.Status.STOPPED);
        assertFalse(waiting.isScheduled());
        assertTrue(waiting.getOrder().getXferParams().cookie.startsWith("solrafen.scp:"));

        XferDialog second = openDialog();
        schedule(second, later);
        MyXferJob stopped = newJob(() -> click(second, text("Transfer")));
        selectJob(stopped);
        JobPanel jobPanel = (JobPanel) Programs.find(sFrame, c -> c instanceof JobPanel).get(0);
        // The job panel's stop button moves the scheduled job to STOPPED before its schedule is
        // edited.
        click(jobPanel, named("stopButton"));
        waitForStatus(stopped, Job.Status.STOPPED);
        Calendar sooner = (Calendar) later.clone();
        sooner.add(Calendar.HOUR_OF_DAY, -1);
        // A null check means the checkbox is not clicked, only the time and date are set; sooner
        // lies one hour from now. Only hour and minute are compared below, not seconds.
        edit(stopped, d -> schedule(d, null, sooner));
        waitForStatus(stopped, Job.Status.SCHEDULED);
        Calendar next = Calendar.getInstance();
        next.setTime(stopped.getOrder().getSchedule().getNextStartTime());
        assertEquals(sooner.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
        assertEquals(sooner.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
        // Both jobs are removed so later tests start from a job list without them.
        onEdt(() -> {
            Context.getXferManager().removeJob(stopped);
            Context.getXferManager().removeJob(waiting);
            return null;
        });
    }

    /** Job 4: edit is offered for a selection only when its first transfer is a scheduled one. */
    @Test
    public void editIsOfferedOnlyWhenTheFirstSelectedTransferIsScheduled() throws Exception {
        file("mixed/m.txt", 10);
        file("mixed/w.txt", 10);
        open(sLocalPane, sLocal.resolve("mixed").toString());
        select(sLocalPane, "w.txt");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        XferDialog first = openDialog();
        schedule(first, later);
        MyXferJob waiting = newJob(() -> click(first, text("Transfer")));
        select(sLocalPane, "m.txt");
        XferDialog second = openDialog();
        MyXferJob sent = newJob(() -> click(second, text("Transfer")));
        waitForStatus(sent, Job.Status.COMPLETE);

        JobPanel jobPanel = (JobPanel) Programs.find(sFrame, c -> c instanceof JobPanel).get(0);
        selectJob(waiting);
        onEdt(() -> {
            // Adds the sent job's row, found by its name in column 2, while the waiting job stays
            // selected too.
            for (int r = 0; r < jobPanel.jobTable.getRowCount(); r++) {
                if (jobPanel.jobTable.getValueAt(r, 2).toString().equals(sent.getName())) {
                    jobPanel.jobTable.addRowSelectionInterval(r, r);
                }
            }
            return null;
        });
        // With both rows selected, the panel reports sent, the completed unscheduled job, as its
        // selected job, so edit must be off.
        assertSame(sent, onEdt(jobPanel::getSelectedJob));
        assertFalse(onEdt(() -> Application.getInstance().getContext().getActionMap(jobPanel)
                .get("editSelectedJob").isEnabled()));
        onEdt(() -> {
            Context.getXferManager().removeJob(sent);
            Context.getXferManager().removeJob(waiting);
            return null;
        });
    }

    /**
     * Job 5: the retry dialog refuses a first wait longer than the longest; a transfer whose
     * server stops is retried, with growing waits, until the server is back, and arrives whole.
     */
    @Test
    public void transferIsRetriedUntilTheServerIsBack() throws Exception {
        file("retry/r.bin", 300_000);
        Files.createDirectories(sServerRoot.resolve("retry"));
        open(sLocalPane, sLocal.resolve("retry").toString());
        open(sPanel.getRightChooser(), "/retry");
        select(sLocalPane, "r.bin");
        setUploadRate(400);
        XferDialog dialog = openDialog();
        click(dialog, text("More Options..."));
        Window retry = Programs.waitForWindowWith(field("baseField"));
        // 7200 in the first-wait field is refused with a message, and answer returns that message;
        // the retry dialog stays open for the next value.
        setText(retry, "baseField", "7200");
        click(retry, text("OK"));
        assertEquals("The first interval is longer than the longest interval.", answer(JOptionPane.OK_OPTION));
        setText(retry, "baseField", "1");
        click(retry, text("OK"));
        waitFor("the retry dialog to close", () -> onEdt(() -> !retry.isShowing()));
        MyXferJob job = newJob(() -> click(dialog, text("Transfer")));
        setUploadRate(45000);
        // The 1 typed into the retry dialog reached the order.
        assertEquals(1, job.getOrder().getRetryBaseIntS());

        // Waiting for the first bytes makes the server stop in the middle of the transfer, not
        // before it starts.
        waitFor("some bytes sent", () -> job.getCurrentXfer() != null && job.getCurrentXfer().getTotalTransferredBytes() > 0);
        // The port is kept so the server can come back on the same port the peer uses.
        int port = sServer.getPort();
        stopServer();
        waitForStatus(job, Job.Status.RETRYING);
        List<Long> attempts = new ArrayList<Long>();
        // Records the time of three further attempts; for example, attempts at 0, 1 and 3 seconds
        // give gaps of 1 and 2 and pass, while equal gaps fail the check.
        while (attempts.size() < 3) {
            int count = job.getRetryAttempts();
            waitFor("another attempt", () -> job.getRetryAttempts() > count);
            attempts.add(System.currentTimeMillis());
        }
        assertTrue("the waits grow", attempts.get(2) - attempts.get(1) > attempts.get(1) - attempts.get(0));
        startServer(port);
        waitForStatus(job, Job.Status.COMPLETE);
        assertSameFiles(sLocal.resolve("retry"), sServerRoot.resolve("retry"));
    }

    // ------------------------------------------------------------------------------------------

    /** Sets the Scheduling tab of the dialog to a one-time transfer at the time. */
    private static void schedule(XferDialog pDialog, Calendar pAt) throws Exception {
        // The two-argument form clicks the schedule checkbox first.
        schedule(pDialog, field("scheduleCheck"), pAt);
    }

    private static void schedule(XferDialog pDialog, java.util.function.Predicate<java.awt.Component> pCheck, Calendar pAt)
            throws Exception {
        // Tab 5 is selected before any schedule field is looked up.
        tab(pDialog, 5);
        if (pCheck != null) {
            click(pDialog, pCheck);
            // After the click the time spinner may not exist or show yet, so this polls until it
            // does.
            waitFor("the schedule", () -> onEdt(() -> !Programs.find(pDialog, field("timeSpinner")).isEmpty()
                    && Programs.find(pDialog, field("timeSpinner")).get(0).isShowing()));
        }
        onEdt(() -> {
            ((JSpinner) Programs.find(pDialog, field("timeSpinner")).get(0)).setValue(pAt.getTime());
            ((AsDateChooser) Programs.find(pDialog, field("dateChooser")).get(0)).setDate((Calendar) pAt.clone());
            return null;
        });
    }

    /** Opens the edit dialog of the transfer from its row, changes it and presses OK. */
    private static void edit(MyXferJob pJob, DialogStep pChange) throws Exception {
        // The edit action is fired with invokeLater because it opens the dialog that waitForWindow
        // then picks up.
        selectJob(pJob);
        JobPanel jobPanel = (JobPanel) Programs.find(sFrame, c -> c instanceof JobPanel).get(0);
        SwingUtilities.invokeLater(() -> Application.getInstance().getContext().getActionMap(jobPanel)
                .get("editSelectedJob").actionPerformed(null));
        XferDialog dialog = (XferDialog) Programs.waitForWindow(null, XferDialog.class);
        tab(dialog, 5);
        pChange.run(dialog);
        click(dialog, text("OK"));
        waitFor("the dialog to close", () -> onEdt(() -> !dialog.isShowing()));
    }

    /**
     * A dialog step that may throw checked exceptions, which a plain Consumer could not.
     */
    private interface DialogStep {
        void run(XferDialog pDialog) throws Exception;
    }
}
