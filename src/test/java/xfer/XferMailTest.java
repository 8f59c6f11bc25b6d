/*
 * Starts a GreenMail SMTP server on a free loopback port before each test and points a shared
 * MailConf at it. It then drives a MyXferJob the way the transfer engine would. job gives an
 * upload's server Peer its mail settings and wraps the order with a Mailer on mConf. event hands
 * the job one FileSessionEvent through handleUpdateXfer, and received polls the server until the
 * mails are in. The server is stopped after every test, so mails never carry over from one test to
 * the next.
 */
package xfer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valrinex.mail.MailServiceConfig;

import calsalor.Helpers;
import connection.Peer;
import mail.MailConf;
import mail.Mailer;
import mail.Template;
import mail.TemplateList;
import solrafen.faspmanager.FileTransferSession;

/**
 * A transfer's notification mails, sent by its job to the addresses of its tracking tab through
 * the mailer, with the built-in template.
 */
public class XferMailTest {

    private GreenMail mServer;
    private MailConf mConf;
    private TemplateList mTemplates;

    @Before
    public void startMailServer() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed before GreenMail binds
        // that same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        mServer = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        mServer.start();
        mConf = new MailConf();
        mConf.setEnabled(true);
        mConf.setFromName("Release Bot");
        mConf.setFromAddress("bot@example.com");
        mConf.setHost("127.0.0.1");
        mConf.setPort(port);
        // The ServerSetup above uses the plain "smtp" protocol, with no TLS.
        mConf.setConnType(MailServiceConfig.ConnectionType.NO);
        // the shared templates as the program finds them, and a user folder
        File dir = Files.createTempDirectory("xfer-mail").toFile();
        // The source path is relative, so it resolves against the working directory, and the test
        // must run from the project root.
        FileUtils.copyDirectory(new File("product/etc/MailTemplates"), new File(dir, "shared"));
        mTemplates = new TemplateList(new File(dir, "shared").getPath(), new File(dir, "user").getPath());
    }

    @After
    public void stopMailServer() {
        mServer.stop();
    }

    @Test
    public void anOwnSubjectIsFilledFromTheTransferEvent() throws Exception {
        // With a cookie named N and a SESSION_ERROR event, the placeholders give "Build N is
        // failed", as asserted below.
        MyXferJob job = job("qa@example.org", mTemplates.getDefaultTemplate(), "Build $event.name is $event.type.description");
        event(job, FileTransferSession.Event.SESSION_ERROR);

        MimeMessage mail = received(1)[0];
        assertEquals("Build " + job.getCurrentXfer().getXferCookie().name + " is failed", mail.getSubject());
    }

    @Test
    public void nothingIsSentWhileMailIsOffOrItsSettingsAreWrong() throws Exception {
        mConf.setEnabled(false);
        event(job("qa@example.org", mTemplates.getDefaultTemplate(), ""), FileTransferSession.Event.SESSION_STOP);
        mConf.setEnabled(true);
        // An empty host stands for wrong settings, and the second job is made after both changes.
        mConf.setHost("");
        event(job("qa@example.org", mTemplates.getDefaultTemplate(), ""), FileTransferSession.Event.SESSION_STOP);
        // A mail that never comes cannot be polled for, so a fixed two seconds gives any mail sent
        // by mistake time to arrive.
        Thread.sleep(2000);
        assertEquals(0, mServer.getReceivedMessages().length);
    }

    /** A job of an upload whose connection asks, in its tracking tab, for mail to pTo. */
    private MyXferJob job(String pTo, Template pTemplate, String pSubject) throws Exception {
        Peer server = new Peer();
        server.setHost("127.0.0.1");
        server.setMailEnabled(true);
        server.setMailTo(InternetAddress.parse(pTo, false));
        server.setMailTemplate(pTemplate);
        server.setMailSubject(pSubject);
        server.setMailMessage("Nightly build");
        XferJobOrder order = Helpers.createJobOrder(true, Peer.UNSAVED_LOCAL_PEER, server, "/in",
                new File("report.txt"), new File("notes.txt"));
        return new MyXferJob(order, null, new Mailer(mConf));
    }

    /** The transfer engine reports pType for the job's transfer. */
    private static void event(MyXferJob pJob, FileTransferSession.Event pType) {
        FileSessionEvent event = new FileSessionEvent();
        event.setType(pType);
        event.setXfer(pJob.getCurrentXfer());
        pJob.handleUpdateXfer(new LinkedList<FileSessionEvent>(Arrays.asList(event)));
    }

    /** The mails the server got, once it got pCount of them. */
    private MimeMessage[] received(int pCount) throws InterruptedException {
        // Waits up to 200 rounds of 100 ms, about 20 seconds, and ends early once at least pCount
        // mails are in; more than pCount then fails the check below.
        for (int i = 0; i < 200 && mServer.getReceivedMessages().length < pCount; i++) {
            Thread.sleep(100);
        }
        assertEquals(pCount, mServer.getReceivedMessages().length);
        return mServer.getReceivedMessages();
    }
}
