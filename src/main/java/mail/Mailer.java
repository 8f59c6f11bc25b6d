/*
 * Builds e-mail notifications for finished transfers and hot-folder batches, and sends them on a
 * background thread. Both public send methods do the same steps: check that mail is enabled and
 * the configuration is valid, copy the job's statistics into a new XferEvent, mark local endpoints
 * with the "localhost" placeholder, render the subject, and hand a SendTask to the single-thread
 * executor. SendTask then replaces the placeholders with real host names, builds the MIME message
 * with inline template images, and sends it. Callers get no result, because every build or send
 * error is only logged; shutdown() stops the executor.
 */
package mail;

import solrafen.faspmanager.FileInfo;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.TransferUnitInfo;

import com.valrinex.mail.Helper;
import com.valrinex.mail.MailService;
import com.valrinex.mail.MailServiceConfig;
import com.valrinex.mail.MailServiceImpl;
import com.jgoodies.validation.ValidationResult;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xfer.MyHotFolderJob;
import xfer.Xfer;

public class Mailer {
    /**
     * Carries one notification and its sender settings to the executor thread. run() swallows
     * every failure after logging it, so a bad template or SMTP error never reaches the code that
     * queued the send.
     */
    private class SendTask implements Runnable {
        private InternetAddress fromAddress;
        private MailService mailService;
        private XferNotification notif;
        private InternetAddress[] replyTo;

        public SendTask(MailService mailService, XferNotification notif, InternetAddress fromAddress,
                InternetAddress[] replyTo) {
            this.mailService = mailService;
            this.notif = notif;
            this.fromAddress = fromAddress;
            this.replyTo = replyTo;
        }

        public void run() {
            File[] imgs;
            String[] imgPaths = null;
            String[] imgCids = null;
            try {
                imgs = Helper.retrieveFileImageRefs(notif.getTemplate().getHtmlFile());
                if (imgs.length > 0) {
                    imgPaths = new String[imgs.length];
                    imgCids = new String[imgs.length];
                    for (int i = 0; i < imgs.length; i++) {
                        // A reference written as "cid:logo.png" becomes the file logo.png in the
                        // same directory, and that bare file name is used as its content ID.
                        if (imgs[i].getName().startsWith("cid:")) {
                            imgs[i] = new File(imgs[i].getParentFile(), imgs[i].getName().substring(4));
                        }
                        imgPaths[i] = imgs[i].getAbsolutePath();
                        imgCids[i] = imgs[i].getName();
                    }
                }
            } catch (IOException e) {
                // Processing continues after a parse failure; if the image list could not be read,
                // both arrays stay null and the mail is built without inline images.
                LOGGER.error("Couldn't parse HTML template: " + notif.getTemplate().getHtmlFile(), e);
            }

            // resolve address to name, if it was interpreted as localhost we need this
            for (XferEvent event : notif.getEvents()) {
                // This must run before rendering so the template sees resolved names; it changes
                // the events in place on the executor thread, keeping slow DNS lookups off the
                // caller.
                Mailer.resolveHostNamesFor(event);
            }

            MimeMessage mail;
            try {
                // The address is passed here as a plain string and the body arguments are empty;
                // the template's HTML and text files are given to renderNotification below.
                mail = Helper.createHtmlAndTextMail(fromAddress.getAddress(), notif.getTo(), null, null,
                        notif.getSubject(), "", "", imgPaths, imgCids, null);
                // Overwrites the From header with the full InternetAddress from the configuration,
                // which createHtmlAndTextMail only received as a bare address.
                mail.setFrom(fromAddress);
                mail.setReplyTo(replyTo);
                Helper.renderNotification(mail, notif, notif.getTemplate().getHtmlFile().getPath(), notif
                        .getTemplate().getTextFile().getPath(), null);
            } catch (Exception e) {
                LOGGER.error("Error creating email: " + e.getLocalizedMessage(), e);
                // If the message cannot be built, nothing is sent.
                return;
            }

            try {
                mailService.send(mail);
            } catch (MessagingException e) {
                LOGGER.error("Error sending email: " + e.getLocalizedMessage(), e);
            }
        }
    }

    private static final String LOCALHOST = "localhost";

    /**
     * Reverse lookup that returns an empty string on failure, so a host name field becomes empty
     * rather than null.
     */
    private static String resolveHostName(String pAddress) {
        try {
            return InetAddress.getByName(pAddress).getHostName();
        } catch (UnknownHostException e) {
            LOGGER.info("Error resolving host address " + pAddress + ": " + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Handles the initiating, destination and source endpoints of one event the same way. An
     * address equal to the "localhost" placeholder gets this machine's name and IP; any other
     * address keeps its value and only gets its name filled in when the name is empty. If the
     * local host cannot be resolved, both fields stay "localhost".
     */
    private static void resolveHostNamesFor(XferEvent pEvent) {
        String localHost = LOCALHOST;
        String localHostAddress = LOCALHOST;
        try {
            InetAddress localHostAddr = InetAddress.getLocalHost();
            // keep both the name and the address of the local host
            localHost = localHostAddr.getHostName();
            localHostAddress = localHostAddr.getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.info("Error resolving localhost address: " + e.getLocalizedMessage());
        }

        // The check is an exact string match against the placeholder that the send methods write
        // into the event.
        if (pEvent.getInitiatingHostAddress().equals(Mailer.LOCALHOST)) {
            pEvent.setInitiatingHost(localHost);
            pEvent.setInitiatingHostAddress(localHostAddress);
        } else {
            // resolve a missing name from the address
            if (pEvent.getInitiatingHost().length() == 0) {
                pEvent.setInitiatingHost(resolveHostName(pEvent.getInitiatingHostAddress()));
            }
        }
        if (pEvent.getDestinationHostAddress().equals(Mailer.LOCALHOST)) {
            pEvent.setDestinationHost(localHost);
            pEvent.setDestinationHostAddress(localHostAddress);
        } else {
            // resolve a missing name from the address
            if (pEvent.getDestinationHost().length() == 0) {
                pEvent.setDestinationHost(resolveHostName(pEvent.getDestinationHostAddress()));
            }
        }
        if (pEvent.getSourceHostAddress().equals(Mailer.LOCALHOST)) {
            pEvent.setSourceHost(localHost);
            pEvent.setSourceHostAddress(localHostAddress);
        } else {
            // resolve a missing name from the address
            if (pEvent.getSourceHost().length() == 0) {
                pEvent.setSourceHost(resolveHostName(pEvent.getSourceHostAddress()));
            }
        }
    }

    /**
     * A null or empty subject gives the bundle message for pDefaultMsgKey, formatted with the
     * event type's description and the event name. Otherwise the subject is rendered as a template
     * against the event; if rendering throws, the error is logged and null is returned.
     */
    static String getRenderedSubject(XferEvent pEvent, String pSubject, String pDefaultMsgKey) {
        if (pSubject == null || pSubject.isEmpty()) // set default subject based on event type
            return Messages.getMessage(pDefaultMsgKey, pEvent.getType().getDescription(), pEvent.getName());
        String result = null;
        XferNotification.RenderableSubject renderable = new XferNotification.RenderableSubject(pEvent);
        try {
            result = Helper.renderSimpleText(renderable, pSubject);
        } catch (Exception e) {
            if (LOGGER.isWarnEnabled())
                LOGGER.warn("Error rendering notification subject for [" + pEvent.getId() + "-" + pEvent.getType()
                        + "] with subject [" + pSubject + "] error: " + e);
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Stack trace for subject rendering error: " + e, e);
        }
        return result;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Mailer.class);
    /**
     * Has a single worker, so notifications are sent one at a time, in the order they were queued.
     */
    private ExecutorService executor;

    private MailConf mailConf;

    public Mailer(MailConf mailConf) {
        this.mailConf = mailConf;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * A new service is built for each notification from the current configuration. User and
     * password are passed only for PASSWORD authentication; otherwise both are null.
     */
    private MailService createMailService() {
        String authUser = null;
        String authPass = null;
        if (mailConf.getAuthType() == MailConf.Auth.PASSWORD) {
            authUser = mailConf.getAuthUser();
            authPass = mailConf.getAuthPass();
        }
        MailServiceConfig config = new MailServiceConfig(mailConf.getHost(), mailConf.getPort(), authUser, authPass,
                mailConf.getConnType());
        return new MailServiceImpl(config, null);
    }

    /**
     * Sends only when mail is enabled and also enabled for hot folders, and the configuration
     * validates without errors.
     */
    public void sendHFNotification(XferEventType type, MyHotFolderJob hf, Template template, String[] to,
            String pSubject, String message) {
        if (mailConf.isEnabled() && mailConf.isSendForHF()) {
            ValidationResult result = new MailConfValidator().validate(mailConf);
            if (result.hasErrors()) {
                LOGGER.error("Not sending email for hot folder " + hf + " for event " + type
                        + " because mail configuration is invalid:\n" + result.getMessagesText());
                return;
            }
        } else {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Not sending email for hot folder " + hf + " for event " + type
                        + " because notifications are disabled");
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending HF mail for type: " + type + ", hf: " + hf + ", to: " + to + ", with subject: "
                    + pSubject + ", message: " + message);
        }

        XferEvent event = new XferEvent();
        event.setAverageLossPercentage(hf.getBatchLossPct());
        event.setAverageRateBps(hf.getBatchRateBps());
        event.setCompletedFileCount(hf.getBatchCompletedFileCount());
        event.setDestinationPath(hf.getDestPath());
        // The end time is derived from the start time plus the elapsed time: a start of 1000 ms
        // with 500 ms elapsed gives 1500 ms.
        event.setEndTime(new Date(hf.getStartTimeMs() + hf.getElapsedMs()));
        event.setError(hf.getError());
        event.setFailedFileCount(hf.getBatchErrorFileCount());
        event.setId(hf.getId());
        event.setMessage(message);

        // The name is left unset when the hot folder has no current transfer.
        if (hf.getCurrentXfer() != null)
            event.setName(hf.getCurrentXfer().getXferCookie().name);
        event.setSkippedFileCount(hf.getBatchSkippedFileCount());
        event.setSourceFileCount(hf.getBatchSourceFileCount());
        event.setSourcePaths(new String[] {hf.getSourcePath()});
        event.setSourceSizeB(hf.getBatchSourceB());
        event.setStartTime(new Date(hf.getStartTimeMs()));
        event.setTransferredB(hf.getBatchXferredB());
        event.setType(type);
        event.setUser(hf.getUser());
        event.setWrittenB(hf.getBatchWrittenB());

        // The capacity is only a sizing hint; Math.abs keeps it non-negative. For example, 10
        // completed and 3 skipped give 7.
        List<FileInfo> fileList = new ArrayList<FileInfo>(Math.abs((int) (hf.getBatchCompletedFileCount() - hf
                .getBatchSkippedFileCount())));
        for (FileInfo fi : hf.getBatchFileList()) {
            // skip files that did not fail and had nothing to transfer
            if (!(fi.getState() != TransferUnitInfo.State.FAILED && fi.getSizeBytes() == fi.getStartByte())) {
                fileList.add(fi);
            }
        }
        // At most 1000 file names go into the mail: a list of 1500 yields the first 1000.
        String[] files = new String[fileList.size() < 1000 ? fileList.size() : 1000];
        for (int i = 0; i < files.length; i++) {
            files[i] = fileList.get(i).getName();
        }
        event.setFiles(files);

        // Hot-folder jobs are always initiated locally. The placeholder is replaced with real
        // names later, in SendTask.
        event.setInitiatingHostAddress(LOCALHOST);

        // For an upload the remote host is the destination and this machine is the source; for a
        // download it is the other way round.
        if (hf.isUpload()) {
            event.setDestinationHostAddress(hf.getHost());
            event.setSourceHostAddress(LOCALHOST);
        } else {
            event.setDestinationHostAddress(LOCALHOST);
            event.setSourceHostAddress(hf.getHost());
        }

        String hfsubject = getRenderedSubject(event, pSubject, "Mailer.xfer.notification.hf.subject");
        XferNotification notif = new XferNotification(new XferEvent[] {event}, to, hfsubject, template);
        // The sender and reply-to addresses are read now, on the caller's thread; the mail itself
        // is built later on the executor.
        executor.execute(new SendTask(createMailService(), notif, mailConf.getFullFromAddress(), mailConf
                .getReplyToArray()));
    }

    /**
     * Unlike the hot-folder path, this one checks only the global enabled flag.
     */
    public void sendNotification(FileTransferSession.Event type, Xfer xfer, Template template, String[] to,
            String pSubject, String message) {
        if (!mailConf.isEnabled()) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Not sending email for transfer " + xfer + " for event " + type
                        + " because notifications are disabled");
            return;
        }

        ValidationResult result = new MailConfValidator().validate(mailConf);
        if (result.hasErrors()) {
            LOGGER.error("Not sending email for transfer " + xfer + " for event " + type
                    + " because mail configuration is invalid:\n" + result.getMessagesText());
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending xfer mail for type: " + type + ", xfer: " + xfer + ", to: " + to + ", with subject: "
                    + pSubject + ", message: " + message);
        }

        XferEvent event = new XferEvent();
        event.setAverageLossPercentage(xfer.getAvgLossPct());
        event.setAverageRateBps(xfer.getAvgRateBps());
        event.setCompletedFileCount(xfer.getCompletedFileCount());
        event.setDestinationPath(xfer.getDestination());
        event.setEndTime(new Date(xfer.getStartTimeMs() + xfer.getTotalElapsedMs()));
        event.setError(xfer.getErrDescription());
        event.setFailedFileCount(xfer.getErrorFileCount());
        event.setId(xfer.getJobId());
        event.setMessage(message);
        event.setName(xfer.getXferCookie().name);
        event.setSkippedFileCount(xfer.getFilesSkipped());
        event.setSourceFileCount(xfer.getSourceFileCount());
        event.setSourcePaths(xfer.getSource());
        event.setSourceSizeB(xfer.getSourceSizeBytes());
        event.setStartTime(new Date(xfer.getStartTimeMs()));
        event.setTransferredB(xfer.getTotalTransferredBytes());
        event.setType(type);
        event.setUser(xfer.getUser());
        event.setWrittenB(xfer.getTotalWrittenBytes());

        // The transfer's whole file list is used without filtering, limited to its first 1000
        // names.
        List<FileInfo> fileList = xfer.getFileInfoList();
        String[] files = new String[fileList.size() < 1000 ? fileList.size() : 1000];
        for (int i = 0; i < files.length; i++) {
            files[i] = fileList.get(i).getName();
        }
        event.setFiles(files);

        // The remote host counts as the initiator only when the transfer was started remotely.
        event.setInitiatingHostAddress(xfer.isRemotelyInitiated() ? xfer.getHost() : LOCALHOST);

        if (xfer.isUpload()) {
            event.setDestinationHostAddress(xfer.getHost());
            event.setSourceHostAddress(LOCALHOST);
        } else {
            event.setDestinationHostAddress(LOCALHOST);
            event.setSourceHostAddress(xfer.getHost());
        }

        String subject = getRenderedSubject(event, pSubject, "Mailer.xfer.notification.subject");
        XferNotification notif = new XferNotification(new XferEvent[] {event}, to, subject, template);
        executor.execute(new SendTask(createMailService(), notif, mailConf.getFullFromAddress(), mailConf
                .getReplyToArray()));
    }

    /**
     * Tasks already queued still run; once shut down, the executor rejects any later send.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
