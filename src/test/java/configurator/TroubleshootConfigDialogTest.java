/*
 * Tests the Troubleshoot dialog's configuration check: each test writes a configuration with
 * writeConf, then check() builds the dialog on the event thread, shows it, waits for its report
 * text area and returns the report text. The report is compared with message-bundle strings. Users
 * without an account and a configuration that does not parse each count as one issue in the
 * closing summary. An empty configuration yields only the shell-status comment and the no-issue
 * summary. check() sets mDialog and close() disposes it after every test.
 */
package configurator;

import static configurator.Screens.find;
import static configurator.Screens.onEdt;
import static configurator.Screens.run;
import static configurator.Screens.waitUntil;
import static configurator.Screens.writeConf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import resources.Environment;

/** The configuration check of Help > Troubleshoot and its thread dump. */
public class TroubleshootConfigDialogTest extends ConfScreenCase {

    /**
     * Set by check(); close() calls dispose on it after every test, so each test must reach
     * check() first.
     */
    private TroubleshootConfigDialog mDialog;

    @After
    public void close() throws Exception {
        run(() -> mDialog.dispose());
    }

    @Test
    public void usersWithoutAccountAreReportedAndTheThreadDumpIsTaken() throws Exception {
        writeConf("<user name=\"nosuchuser-a\"/>");
        String report = check();
        assertTrue(report, report.contains("* User nosuchuser-a has no account on this system"));
        assertTrue(report, report.endsWith(Messages.getMessage("TroubleshootConfigDialog.issue-detected.summary", 1, 0)));

        String dump = Messages.getString("TroubleshootConfigDialog.threaddump.action");
        // The thread dump button is found by its label text from the message bundle, not by a
        // component name, and is clicked on the event thread.
        run(() -> find(mDialog, AbstractButton.class, b -> dump.equals(b.getText())).doClick());
        assertTrue(onEdt(() -> find(mDialog, JTextArea.class).getText())
                .contains(Messages.getString("TroubleshootConfigDialog.threaddump.message.no-redirect")));
    }

    @Test
    public void aFailedCheckShowsItsErrors() throws Exception {
        // The user element is left unclosed, so the check fails; the report must then name the
        // configuration file and still count one issue.
        writeConf("<user name=\"nosuchuser-a\">");
        String report = check();
        assertTrue(report, report.contains(Environment.getConfiguratorFileConf()));
        assertTrue(report, report.endsWith(Messages.getMessage("TroubleshootConfigDialog.issue-detected.summary", 1, 0)));
        assertFalse(report, report.contains(Messages.getString("TroubleshootConfigDialog.no-issue-detected.summary")));
    }

    @Test
    public void withoutUsersNoIssueIsFound() throws Exception {
        writeConf("");
        assertEquals(Messages.getString("TroubleshootConfigDialog.shell-status.comment") + "\n"
                + Messages.getString("TroubleshootConfigDialog.no-issue-detected.summary"), check());
    }

    /** Opens the dialog as Help > Troubleshoot does and returns its report once the check ends. */
    private String check() throws Exception {
        mDialog = onEdt(() -> TroubleshootConfigDialog.construct(sOwner));
        // Queued with invokeLater rather than run and awaited, so the test thread stays free to
        // poll whether or not showing the dialog returns at once.
        SwingUtilities.invokeLater(() -> mDialog.setVisible(true));
        // Polls until a JTextArea exists inside the dialog; its appearance is taken as the end of
        // the check.
        waitUntil("the report", () -> find(mDialog, JTextArea.class) != null);
        return onEdt(() -> find(mDialog, JTextArea.class).getText());
    }
}
