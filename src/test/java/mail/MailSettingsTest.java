/*
 * Runs the whole program together with an SMTP server from the GreenMail library, listening on a
 * free loopback port, and drives the user and global preference dialogs through the mail Ui
 * helpers. Each settings test first provokes validation errors and reads them by key, then saves
 * and checks the properties file that was written. The test mail test reads what the server
 * received and the text of the message box shown for each failure. All tests share one program and
 * one server, so each opens its own dialog and closes it before it ends. The shared settings file
 * is copied before the tests and restored after them.
 */
package mail;

import static mail.Ui.all;
import static mail.Ui.answer;
import static mail.Ui.button;
import static mail.Ui.closed;
import static mail.Ui.onEdt;
import static mail.Ui.press;
import static mail.Ui.waitFor;
import static mail.Ui.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jgoodies.validation.ValidationMessage;
import com.jgoodies.validation.view.ValidationComponentUtils;

import pref.AdminPrefDialog;
import pref.UserPrefDialog;
import resources.Environment;
import solrafen.frameworks.ui.view.OKCancelDialog;

/**
 * The SMTP settings of the user's and the global Mail tabs and the test mail, from the
 * program's start, sent to a mail server on this machine.
 */
public class MailSettingsTest {

    /**
     * The main window from Ui.start. open reaches the menus through it.
     */
    private static JFrame sFrame;
    /**
     * The server accepts only the login bot with the password secret. The test uses this to have
     * "wrong" refused.
     */
    private static GreenMail sServer;
    /** The shared settings live in the product folder: kept aside so other tests start from them. */
    private static Path sSharedBackup;

    @BeforeClass
    public static void startProgramAndMailServer() throws Exception {
        // The port comes from freePort, and the server listens only on 127.0.0.1.
        sServer = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        sServer.setUser("bot@example.com", "bot", "secret");
        sServer.start();
        sFrame = Ui.start();
        // The copy is made once, before any test saves the global settings, and stopMailServer
        // puts it back.
        sSharedBackup = Files.createTempFile("ui", ".conf");
        Files.copy(Paths.get(Environment.getUiConfFilePath()), sSharedBackup, StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterClass
    public static void stopMailServer() throws Exception {
        sServer.stop();
        // Puts the shared settings file back as it was before the class ran, so the global test's
        // changes do not stay for later test classes.
        Files.copy(sSharedBackup, Paths.get(Environment.getUiConfFilePath()), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void theUsersMailSettingsAreCheckedAndSaved() throws Exception {
        OKCancelDialog dialog = open("Preferences...", UserPrefDialog.class);
        // "bot@@example" is not a valid address and the host is empty, so both fields are expected
        // to fail, in the order given here.
        fill(dialog, "bot@@example", "");
        press(dialog, "ok");
        assertEquals("[fromAddress, host]", errorKeys(dialog).toString());
        // With errors the dialog stays open, so the same dialog is filled in again below.
        assertTrue(dialog.isShowing());

        fill(dialog, "bot@example.com", "127.0.0.1");
        press(dialog, "ok");
        // closed also checks that the event thread threw nothing while the dialog was saved.
        closed(dialog);
        // The user's own settings are written to a file of their own, apart from the shared one.
        Properties user = load(Environment.getUserUiConfFilePath());
        assertEquals("true", user.getProperty("MAIL_OVERRIDE"));
        assertEquals("true", user.getProperty("MailConfDao.enabled"));
        assertEquals("Release Bot", user.getProperty("MailConfDao.fromName"));
        assertEquals("bot@example.com", user.getProperty("MailConfDao.fromAddress"));
        assertEquals("127.0.0.1", user.getProperty("MailConfDao.host"));
        // The port was typed by fill from the running server, so it is expected back as its
        // decimal string.
        assertEquals(String.valueOf(sServer.getSmtp().getPort()), user.getProperty("MailConfDao.port"));
        // fill always turns TLS off, which is stored as "NO".
        assertEquals("NO", user.getProperty("MailConfDao.connType"));
    }

    @Test
    public void theGlobalMailSettingsAreCheckedAndSaved() throws Exception {
        OKCancelDialog dialog = open("Global Preferences...", AdminPrefDialog.class);
        fill(dialog, "ops@example.org", "127.0.0.1");
        // "reply to@" has a space and nothing after the @, so only this field fails. The values
        // from fill are valid.
        onEdt(() -> type(dialog, "replyTo", "reply to@"));
        press(dialog, "ok");
        assertEquals("[replyTo]", errorKeys(dialog).toString());

        onEdt(() -> type(dialog, "replyTo", "help@example.org"));
        press(dialog, "ok");
        closed(dialog);
        Properties shared = load(Environment.getUiConfFilePath());
        assertEquals("true", shared.getProperty("MailConfDao.enabled"));
        assertEquals("ops@example.org", shared.getProperty("MailConfDao.fromAddress"));
        assertEquals("help@example.org", shared.getProperty("MailConfDao.replyTo"));
        assertEquals("127.0.0.1", shared.getProperty("MailConfDao.host"));
    }

    @Test
    public void aTestMailArrivesAndEachFailureShowsItsMessage() throws Exception {
        OKCancelDialog dialog = open("Preferences...", UserPrefDialog.class);
        fill(dialog, "bot@example.com", "127.0.0.1");
        // Messages from earlier tests may already be on the server, so the new mail is taken by
        // its index, which is the count from before the send.
        int before = sServer.getReceivedMessages().length;
        press(dialog, "Send Test Mail");
        // waitFor returns the first non-null value, so this polls until message number before has
        // arrived.
        MimeMessage mail = waitFor(() -> sServer.getReceivedMessages().length > before
                ? sServer.getReceivedMessages()[before] : null);
        assertEquals("Test mail", mail.getSubject());
        assertEquals("[bot@example.com]", Arrays.toString(mail.getAllRecipients()));
        // The From header joins fromName and fromAddress, and the sender address is also the only
        // recipient.
        assertEquals("Release Bot <bot@example.com>", mail.getFrom()[0].toString());
        assertTrue(mail.getContentType().startsWith("text/html"));
        assertEquals("This is a test mail. Your mail settings work.", mail.getContent());

        // Choosing the login mode makes the user and password fields show. type only fills fields
        // that are showing, so the click must come first.
        onEdt(() -> {
            button(dialog, "User name and password").doClick();
            type(dialog, "authUser", "bot");
            return type(dialog, "authPass", "wrong");
        });
        // The server knows bot only with the password secret, so "wrong" is refused at login.
        assertEquals("The mail server refused the user name or password.", sendAndAnswer(dialog));
        onEdt(() -> type(dialog, "host", ""));
        // An empty host is reported before any connection is tried.
        assertEquals("Enter the SMTP host.", sendAndAnswer(dialog));

        int port = freePort();
        // Starting and stopping a server on a fresh port leaves nothing listening there, so the
        // connection is refused.
        GreenMail stopped = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        stopped.start();
        stopped.stop();
        onEdt(() -> {
            type(dialog, "host", "127.0.0.1");
            return type(dialog, "port", String.valueOf(port));
        });
        String error = sendAndAnswer(dialog);
        // Only the start of the error is fixed, because the rest comes from the mail library. The
        // whole text is shown if the check fails.
        assertTrue(error, error.startsWith("Cannot send the mail: Couldn't connect to host"));
        // Cancel keeps these test-only changes out of the saved settings.
        press(dialog, "cancel");
        closed(dialog);
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the preferences from the menu item pItem and shows their Mail tab. */
    private static OKCancelDialog open(String pItem, Class<? extends OKCancelDialog> pType) throws Exception {
        // menu only queues the click, so the dialog is waited for. The tab is then clicked
        // directly, since it opens no modal dialog.
        Ui.menu(sFrame, pItem);
        OKCancelDialog dialog = waitFor(() -> window(pType));
        onEdt(() -> {
            button(dialog, "PrefTabMail").doClick();
            return null;
        });
        return dialog;
    }

    /** Turns notifications on and enters a sender and the server, without TLS or login. */
    private static void fill(OKCancelDialog pDialog, String pFrom, String pHost) throws Exception {
        // Each toggle is clicked only when it is in the wrong state, so the result does not depend
        // on what earlier tests saved. doClick fires the action listeners that a user's click
        // would fire.
        onEdt(() -> {
            if (!button(pDialog, "Send mail notifications").isSelected()) {
                button(pDialog, "Send mail notifications").doClick();
            }
            if (button(pDialog, "Use TLS").isSelected()) {
                button(pDialog, "Use TLS").doClick();
            }
            type(pDialog, "fromName", "Release Bot");
            type(pDialog, "fromAddress", pFrom);
            type(pDialog, "host", pHost);
            // type returns a null Void, so the lambda is a Callable and its errors reach the test
            // thread through onEdt.
            return type(pDialog, "port", String.valueOf(sServer.getSmtp().getPort()));
        });
    }

    /** Presses Send Test Mail and returns the message that shows. */
    private static String sendAndAnswer(OKCancelDialog pDialog) throws Exception {
        // press returns at once, and answer then waits for the box. The button must be enabled
        // again before returning, so that the next press acts on a finished send.
        press(pDialog, "Send Test Mail");
        String message = answer("OK");
        waitFor(() -> button(pDialog, "Send Test Mail").isEnabled());
        return message;
    }

    /** Types into the showing field of the validation key pKey, as a user would. */
    private static Void type(OKCancelDialog pDialog, String pKey, String pText) throws Exception {
        for (JTextComponent c : all(pDialog, JTextComponent.class)) {
            if (Arrays.asList(ValidationComponentUtils.getMessageKeys((JComponent) c)).contains(pKey)) {
                c.setText(pText);
                if (c instanceof JFormattedTextField) {
                    ((JFormattedTextField) c).commitEdit();
                }
            }
        }
        return null;
    }

    /**
     * Only errors are listed, not warnings. String.valueOf turns a missing key into "null".
     */
    private static List<String> errorKeys(OKCancelDialog pDialog) throws Exception {
        return onEdt(() -> {
            List<String> keys = new ArrayList<String>();
            for (ValidationMessage m : pDialog.getValidationResultModel().getResult().getErrors()) {
                keys.add(String.valueOf(m.key()));
            }
            return keys;
        });
    }

    /**
     * Properties.load on a stream reads the file as ISO 8859-1.
     */
    private static Properties load(String pPath) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(pPath)) {
            p.load(in);
        }
        return p;
    }

    /**
     * Port 0 asks the system for any free port. The socket is closed on return, so that port is
     * free for the caller to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
