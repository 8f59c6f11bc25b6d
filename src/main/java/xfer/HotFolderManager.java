/*
 * Loads push and pull folder-sync jobs from an XML configuration file, keeps them in step with the
 * transfer manager's job list, writes them back, and sends one-character commands over a local TCP
 * socket to a separate process. readConf first seeds a missing or empty file, then parses it with
 * the reusable SAX handler MyHandler, backs up and rewrites a file that fails to parse, and
 * registers every parsed job with XferManager, whose add and remove events keep hotFolders
 * current. writeConf serialises the jobs through buildConfString and then sends
 * LOAD_CONFIGURATION. sendCommand reads the target port from a port file on every call. For
 * WRITE_STATS it leaves the socket open for CommandResponseWorker, which reads the reply, reloads
 * push-job stats and replays any WRITE_STATS request queued in the meantime through the shared
 * atomic flags.
 */
package xfer;

import solrafen.frameworks.util.AsResult;
import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.ProcessException;
import solrafen.frameworks.util.SharedFile;
import solrafen.frameworks.util.ValidationUtils;
import solrafen.frameworks.util.XMLUtils;

import connection.Peer;
import connection.PeerManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import mail.Mailer;
import mail.Template;
import mail.TemplateList;

import org.apache.commons.lang.StringEscapeUtils;
import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import resources.Environment;

public class HotFolderManager
{

    /**
     * Each constant carries the single character that sendCommand writes to the socket.
     */
    public enum Command
    {

        LOAD_CONFIGURATION(
                'l'),
        RESCAN(
                'r'),
        TEST(
                't'),
        WRITE_STATS(
                'u');
        /**
         * Written with OutputStream.write(int), which sends only the low 8 bits, so each command
         * goes out as exactly one byte.
         */
        char command;

        Command(char command)
        {
            this.command = command;
        }
    }

    /**
     * Runs on a background thread once execute() is called, after a WRITE_STATS command has been
     * sent. It takes ownership of the open socket and closes it, because sendCommand's finally
     * block skips closing for WRITE_STATS.
     */
    public class CommandResponseWorker extends SwingWorker<String[], String[]>
    {

        private final Socket socket;

        CommandResponseWorker(Socket socket)
        {
            this.socket = socket;
        }

        @Override
        protected String[] doInBackground()
        {
            InputStream is = null;
            // Slot 0 receives the reply character and slot 1 collects error messages separated by
            // line separators; both start empty so += appends.
            String[] result =
            {
                "", ""
            };

            try
            {
                is = socket.getInputStream();
                // At end of stream read() returns -1, which casts to the char 0xFFFF and so takes
                // the unrecognized-response branch.
                char response = (char) is.read();
                result[0] += response;
                // 'r' is the only reply acted on: push jobs then reload their stats and pull jobs
                // are skipped.
                if (response == 'r')
                {
                    LOGGER.debug("Hot folder process responded: " + response);
                    for (MyHotFolderJob job : getMyHotFolders())
                    {
                        if (!job.isPush())
                            continue;
                        // Errors are caught per job, so one unreadable stats source still lets the
                        // remaining push jobs reload.
                        try
                        {
                            job.readStats();
                        }
                        catch (SAXException ex)
                        {
                            String error = ex.getLocalizedMessage();
                            LOGGER.error(error, ex);
                            result[1] += error + System.getProperty("line.separator");
                        }
                        catch (IOException ex)
                        {
                            String error = ex.getLocalizedMessage();
                            LOGGER.error(error, ex);
                            result[1] += error + System.getProperty("line.separator");
                        }
                    }
                }
                else
                    LOGGER.warn("Unrecognized response: " + response);
            }
            catch (IOException ex)
            {
                String error = ex.getLocalizedMessage();
                LOGGER.error(error, ex);
                result[1] += error + System.getProperty("line.separator");
            }
            catch (Exception ex)
            {
                String error = ex.getLocalizedMessage();
                LOGGER.error(error, ex);
                result[1] += error + System.getProperty("line.separator");
            }
            finally
            {
                try
                {
                    socket.close();
                }
                catch (IOException ex)
                {
                    LOGGER.error(ex.getLocalizedMessage(), ex);
                }
            }
            // Cleared only after the socket is closed, so a WRITE_STATS arriving from now on
            // connects again instead of being queued.
            waitingForWriteStats.set(false);
            // Requests queued while this one was in flight are replayed as a single WRITE_STATS
            // carrying every queued listener. The list is copied and cleared before sendCommand so
            // that requests arriving during the replay start a fresh queue.
            if (queuedWriteStatsRequest.get())
            {
                queuedWriteStatsRequest.set(false);
                PropertyChangeListener[] listeners =
                        queuedWriteStatsRequestListeners.toArray(new PropertyChangeListener[queuedWriteStatsRequestListeners.size()]);
                queuedWriteStatsRequestListeners.clear();
                sendCommand(Command.WRITE_STATS, listeners);
            }
            return result;
        }
    }

    /**
     * Builds one MyHotFolderJob for each PUSH_TAG (push) or PULL_TAG (pull) element and hands each
     * other closing element to the current job as a name and text pair. startDocument resets all
     * state, so the single instance is reused by every readConf call.
     */
    private class MyHandler extends DefaultHandler
    {

        private MyHotFolderJob currentFolder;
        /**
         * Text collected since the most recent start tag.
         */
        private String currentValue;
        private final boolean error = false;
        /**
         * Becomes true once any parsed job reports from migrate() that it changed.
         */
        private boolean migrated = false;
        private final Collection<MyHotFolderJob> folders = new LinkedList<MyHotFolderJob>();

        @Override
        public void characters(char ch[], int start, int length)
        {
            // SAX may split one text node across several callbacks, so the pieces are appended
            // rather than assigned.
            currentValue += new String(ch, start, length);
        }

        @Override
        public void endDocument()
        {
            // The file is rewritten once at the end if migrate() changed any job, from the jobs
            // just parsed.
            if (migrated)
            {
                // hotFolders must be replaced first, because writeConf serialises
                // getMyHotFolders(), which reads hotFolders.
                hotFolders = getFolders();
                writeConfQuiet();
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException
        {
            // A closing job tag completes the job: the peer is linked, the job is migrated and
            // finished with afterLoad, and then it is collected.
            if (name.equals(PUSH_TAG) || name.equals(PULL_TAG))
            {
                // A peer that is not found is only logged, and the job is still kept without a
                // peer.
                Peer peer = peerManager.getPeerByUuid(currentFolder.getPeerId());
                if (peer == null)
                    LOGGER.error("Peer with ID " + currentFolder.getPeerId() + " for " + currentFolder.getName()
                            + " not found");
                else
                    currentFolder.setPeer(peer);

                // The |= keeps the flag true once any earlier job has changed.
                migrated |= currentFolder.migrate();
                try
                {
                    currentFolder.afterLoad();
                }
                catch (Exception e)
                {
                    // Wrapping the exception aborts the whole parse; readConf then treats the file
                    // as broken.
                    throw new SAXException(e);
                }
                folders.add(currentFolder);
            }
            else if (!name.equals(SYNC_TAG))
            {
                // SYNC_TAG is the root element and carries no value; every other closing tag
                // passes its unescaped text to the job currently being built.
                String unescaped = StringEscapeUtils.unescapeXml(currentValue);
                currentFolder.processXMLElement(name, unescaped);
            }
        }

        /**
         * Returns a fresh list, so clearing folders in a later parse does not alter collections
         * already handed out.
         */
        public Collection<HotFolderJob> getFolders()
        {
            Collection<HotFolderJob> copy = new LinkedList<HotFolderJob>();
            copy.addAll(folders);
            return copy;
        }

        public boolean isError()
        {
            return error;
        }

        @Override
        public void startDocument()
        {
            currentFolder = null;
            currentValue = "";
            folders.clear();
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
        {
            if (name.equals(PUSH_TAG))
                currentFolder = new MyHotFolderJob(HotFolderManager.this, xferManager.getFaspManager(), true, mailer);
            else if (name.equals(PULL_TAG))
                currentFolder = new MyHotFolderJob(HotFolderManager.this, xferManager.getFaspManager(), false, mailer);
            // Reset on every start tag, so each end tag sees only the text read since the latest
            // start tag.
            currentValue = "";
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(HotFolderManager.class);

    /**
     * Connect timeout in milliseconds, taken from the system property at class load and defaulting
     * to 10000.
     */
    private static final int HOT_FOLDER_MGR_SOCKET_TIMEOUT;
    private static final int HOT_FOLDER_MGR_SOCKET_TIMEOUT_DEFAULT = 10000;
    private static final String HOT_FOLDER_MGR_SOCKET_TIMEOUT_PROP =
            "xfer.HotFolderManager.socket-timeout";

    private static final String PULL_TAG = "GET_PAIR";
    private static final String PUSH_TAG = "SYNC_PAIR";
    private static final String SYNC_TAG = "SOLRAFEN_SYNC_CONFIG";

    /**
     * A value that is not an integer, such as "10s", logs a warning and leaves the default of
     * 10000.
     */
    static
    {
        String p = System.getProperties().getProperty(HOT_FOLDER_MGR_SOCKET_TIMEOUT_PROP,
                String.valueOf(HOT_FOLDER_MGR_SOCKET_TIMEOUT_DEFAULT));
        int timeout = HOT_FOLDER_MGR_SOCKET_TIMEOUT_DEFAULT;
        try
        {
            timeout = Integer.parseInt(p);
        }
        catch (Throwable t)
        {
            LOGGER.
                    warn("Could not parse time out [" + p + "]. Using default value [" +
                            HOT_FOLDER_MGR_SOCKET_TIMEOUT_DEFAULT + "]");
        }
        HOT_FOLDER_MGR_SOCKET_TIMEOUT = timeout;
    }

    private final SharedFile confFile;
    private final MyHandler handler;

    /**
     * Replaced as a whole by readConf and endDocument, and changed in place by the XferManager
     * listener.
     */
    private Collection<HotFolderJob> hotFolders = new LinkedList<HotFolderJob>();
    private final Mailer mailer;

    private final PeerManager peerManager;

    /**
     * The flag and listener list hold WRITE_STATS requests made while one is in flight;
     * CommandResponseWorker drains them.
     */
    private final AtomicBoolean queuedWriteStatsRequest = new AtomicBoolean(false);
    private final List<PropertyChangeListener> queuedWriteStatsRequestListeners =
            new LinkedList<PropertyChangeListener>();
    private final XMLReader reader;

    /**
     * True from the moment a WRITE_STATS is sent until its worker has closed the socket.
     */
    private final AtomicBoolean waitingForWriteStats = new AtomicBoolean(false);
    private final XferManager xferManager;

    /**
     * Time in milliseconds of the last refused connection; -1 means none has been refused yet.
     */
    private long mLastConnectRefusedTS = -1;

    public HotFolderManager(PeerManager peerManager, XferManager xferManager, Mailer mailer) throws
            SAXException
    {
        this(peerManager, xferManager, mailer, Environment.getHotFolderConfFilePath());
    }

    public HotFolderManager(PeerManager peerManager, XferManager xferManager, Mailer mailer, String pHotFolderConfFilePath)
            throws
            SAXException
    {
        this.peerManager = peerManager;
        this.xferManager = xferManager;
        this.mailer = mailer;
        // Keeps hotFolders in step with hot-folder jobs added to or removed from XferManager.
        xferManager.addXferManagerListener(new XferManager.XferManagerListener()
        {

            @Override
            public void xferManagerJobAdded(XferManager.XferManagerEvent e)
            {
                handleXferManagerJobAdded(e);
            }

            @Override
            public void xferManagerJobRemoved(XferManager.XferManagerEvent e)
            {
                handleXferManagerJobRemoved(e);
            }
        });
        // The SAX reader and handler are created once and reused by every readConf.
        confFile = new SharedFile(pHotFolderConfFilePath);
        reader = XMLReaderFactory.createXMLReader();
        // Do not resolve external entities in the configuration file
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        handler = new MyHandler();
        reader.setContentHandler(handler);
        reader.setErrorHandler(handler);
    }

    /**
     * Builds the XML text of the configuration with one child element per MyHotFolderJob; other
     * HotFolderJob types are left out. Each job is changed by beforeSave and setProductVersion
     * before it is serialised.
     */
    public String buildConfString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>\r\n");
        sb.append(XMLUtils.genStartTag(SYNC_TAG, 0));
        for (MyHotFolderJob job : getMyHotFolders())
        {
            job.beforeSave();
            job.setProductVersion(Environment.getProductInfo().getVersion());
            // The chosen tag decides whether the next readConf rebuilds the job as push or pull.
            String tag = job.isUpload() ? PUSH_TAG : PULL_TAG;
            sb.append(XMLUtils.genStartTag(tag, 1));
            sb.append(job.toStringBuilder());
            sb.append(XMLUtils.genEndTag(tag, 1));
        }
        sb.append(XMLUtils.genEndTag(SYNC_TAG, 0));
        return sb.toString();
    }

    public File getConfFile()
    {
        return confFile;
    }

    /**
     * Returns the live collection, not a copy.
     */
    public Collection<HotFolderJob> getHotFolders()
    {
        return hotFolders;
    }

    /**
     * Reads only the first line of the port file and trims it. It returns -1 for an empty file or
     * a non-numeric line such as "abc"; a missing file throws IOException from the FileReader
     * constructor.
     */
    public int getManagementPort() throws IOException
    {
        File portFile = new File(Environment.getHotFolderPortFilePath());
        FileReader fr = new FileReader(portFile);
        BufferedReader br = new BufferedReader(fr);
        try
        {
            String value = br.readLine();
            if (value == null)
            {
                LOGGER.error("Empty hot folder port file: " + portFile.getAbsolutePath());
                return -1;
            }
            try
            {
                return Integer.valueOf(value.trim());
            }
            catch (NumberFormatException e)
            {
                LOGGER.error(e.getLocalizedMessage(), e);
                return -1;
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            try
            {
                br.close();
                fr.close();
            }
            catch (IOException e)
            {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Returns a new list holding only the MyHotFolderJob entries of hotFolders.
     */
    public Collection<MyHotFolderJob> getMyHotFolders()
    {
        Collection<MyHotFolderJob> c = new LinkedList<MyHotFolderJob>();
        for (HotFolderJob j : getHotFolders())
            if (j instanceof MyHotFolderJob)
                c.add((MyHotFolderJob) j);
        return c;
    }

    private void handleXferManagerJobAdded(XferManager.XferManagerEvent e)
    {
        Job job = e.getJob();
        // The contains check keeps a job from being listed twice.
        if (job instanceof HotFolderJob && !hotFolders.contains(job))
        {
            HotFolderJob hfj = (HotFolderJob) job;
            hotFolders.add(hfj);
        }
    }

    private void handleXferManagerJobRemoved(XferManager.XferManagerEvent e)
    {
        Job job = e.getJob();
        if (job instanceof HotFolderJob)
        {
            // Jobs of this manager's own type are disposed before they are dropped.
            if (job instanceof MyHotFolderJob)
                ((MyHotFolderJob) job).dispose();
            hotFolders.remove(job);
        }
    }

    /**
     * Finds each job's mail template by name and shared flag; an unknown name logs a warning and
     * falls back to the default template. When writeConf is true the links are then saved.
     */
    public void linkTemplates(TemplateList templateList, boolean writeConf)
    {
        for (MyHotFolderJob job : getMyHotFolders())
        {
            Template template = templateList.get(job.getMailTemplateName(), job.isMailTemplateShared());
            if (template == null)
            {
                LOGGER.warn("Template \"" + job.getMailTemplateName() + "\" not found");
                job.setMailTemplate(templateList.getDefaultTemplate());
                continue;
            }
            job.setMailTemplate(template);
        }
        if (writeConf)
            writeConfQuiet();
    }

    /**
     * Returns null on success, or a localized error message. In every case hotFolders is then set
     * from the handler and each job is registered with XferManager.
     */
    public synchronized String readConf()
    {
        LOGGER.debug("Reading hot folder configuration from: " + confFile.getPath());
        String error = null;
        try
        {
            // Creating and seeding the file first means a first run parses cleanly into zero jobs.
            writeConfFileIfEmpty();
            confFile.readContents();
        }
        catch (Exception e)
        {
            LOGGER.error(e.getLocalizedMessage(), e);
            error = Messages.getMessage("HotFolderManager.read-conf.read.error", confFile.getAbsolutePath());
        }
        if (error == null)
        {
            Exception readerEx = null;
            try
            {
                reader.parse(new InputSource(new StringReader(confFile.getContents())));
            }
            catch (Exception e)
            {
                LOGGER.error(e.getLocalizedMessage(), e);
                readerEx = e;
            }
            // Only when the file may be written: the broken file is backed up, then overwritten
            // from hotFolders as currently held, before that field is replaced below.
            if ((handler.isError() || readerEx != null) && Environment.isHotFolderConfWritable())
            {
                try
                {
                    File backupFile = FileUtils.createBackup(confFile);
                    writeConfQuiet();
                    error = Messages.getMessage("HotFolderManager.read-conf.error", backupFile.getAbsolutePath());
                }
                catch (IOException e)
                {
                    LOGGER.error(e.getLocalizedMessage(), e);
                    error =
                            Messages.getMessage("HotFolderManager.read-conf.no-backup.error",
                                    confFile.getAbsolutePath());
                }
            }
        }
        // If the file could not be read at all, the handler was not run, so this is the result of
        // the previous parse.
        hotFolders = handler.getFolders();
        for (HotFolderJob job : hotFolders)
            xferManager.addHotFolderJob(job);
        return error;
    }

    /**
     * Returns false only when throttled or when the port is invalid. It returns true when a
     * request is queued and even when sending failed with an IOException. Except for a sent
     * WRITE_STATS, whose listeners are attached to the worker, each listener directly receives one
     * "state" DONE event.
     */
    public synchronized boolean sendCommand(Command command, PropertyChangeListener... listeners)
    {
        // to avoid a bunch of unneeded hits to the port file
        if (mLastConnectRefusedTS > 0 && (System
                .currentTimeMillis() - mLastConnectRefusedTS) < 5000)
        {

            // For example, a refusal logged at 1000 ms blocks a call at 5999 ms, and a call at
            // 6000 ms proceeds.
            LOGGER.warn("Not sending command to asperasync.exe; Got a connection refused less than 5 seconds ago.");
            return false;

        }

        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Sending command to asperasync.exe: " + command);
        }
        // While a WRITE_STATS is in flight, later ones only record their listeners, without
        // duplicates, and return true; the worker later sends one combined request.
        if (command == Command.WRITE_STATS && waitingForWriteStats.get() && listeners != null)
        {
            queuedWriteStatsRequest.set(true);
            for (PropertyChangeListener listener : listeners)
                if (!queuedWriteStatsRequestListeners.contains(listener))
                    queuedWriteStatsRequestListeners.add(listener);
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("queuedWriteStatsRequest");
            }
            return true;
        }

        // We must not send commands if there is no one to take them.
        Socket socket = null;
        OutputStream os = null;
        try
        {
            // The port file is reread on each send, so the port may change between commands.
            int port = getManagementPort();
            if (!ValidationUtils.isPortValid(port))
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Invalid management port: " + port);
                }
                return false;
            }

            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("Connecting to [localhost," + port + "]");
            }
            socket = new Socket();
            // A refused connection raises ConnectException, which starts the 5-second throttle
            // above.
            socket.connect(new InetSocketAddress("localhost", port), HOT_FOLDER_MGR_SOCKET_TIMEOUT);
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("Connected to [localhost," + port + "]");
            }
            os = socket.getOutputStream();
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("Sending command [" + command.command + "]");
            }
            os.write(command.command);
            // WRITE_STATS expects a reply, so the socket passes to the worker, and the in-flight
            // flag is set before execute() so that overlapping requests get queued.
            if (command == Command.WRITE_STATS)
            {
                CommandResponseWorker worker = new CommandResponseWorker(socket);
                for (PropertyChangeListener listener : listeners)
                    worker.addPropertyChangeListener(listener);
                waitingForWriteStats.set(true);
                worker.execute();
            }
            else
                for (PropertyChangeListener listener : listeners)
                    listener.propertyChange(new PropertyChangeEvent(this, "state", SwingWorker.StateValue.DONE,
                            SwingWorker.StateValue.DONE));
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("Sent command: " + command);
            }
        }
        catch (IOException e)
        {
            String msg = "Sending command: " + command + ", got error: " + e.getLocalizedMessage();
            if (e instanceof ConnectException)
            {
                mLastConnectRefusedTS = System.currentTimeMillis();
                LOGGER.error(msg);
            }
            else
            {
                LOGGER.error(msg, e);
            }
            // Listeners also hear DONE on failure, so callers get a completion event whether or
            // not the command went out.
            for (PropertyChangeListener listener : listeners)
                listener.propertyChange(new PropertyChangeEvent(this, "state", SwingWorker.StateValue.DONE,
                        SwingWorker.StateValue.DONE));
        }
        finally
        {
            try
            {
                // A WRITE_STATS socket stays open here because the worker reads the reply from it
                // and closes it.
                if (socket != null && command != Command.WRITE_STATS)
                    socket.close();
            }
            catch (IOException ex)
            {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            }
        }
        return true;
    }

    /**
     * When the file is not writable this returns a new, untouched AsResult without writing or
     * sending anything. Otherwise it writes the file and then sends LOAD_CONFIGURATION.
     */
    public synchronized AsResult writeConf() throws IOException
    {
        LOGGER.debug("Saving hot folder configuration to: " + confFile.getPath());
        AsResult result = new AsResult();

        if (!Environment.isHotFolderConfWritable())
        {
            LOGGER.debug("No permission to write to hot folder configuration file: " + confFile.getPath());
            return result;
        }

        String contents = buildConfString();
        result = confFile.writeToFile(contents);
        LOGGER.debug("Wrote " + confFile.getPath() + "\nContents: " + contents);
        sendCommand(Command.LOAD_CONFIGURATION);
        return result;
    }

    /**
     * Throws the exceptions of FileUtils.createFile and FileWriter; readConf turns any of them
     * into its read-error message.
     */
    private void writeConfFileIfEmpty() throws IOException, ProcessException, FileUtils.FileException
    {
        // Make sure that the config file exists and has mode 664
        FileUtils.createFile(confFile, "664");
        if (confFile.length() == 0 && Environment.isHotFolderConfWritable())
        {
            LOGGER.warn("Hot folder configuration is empty: " + confFile.getAbsolutePath() + ". Writing new one.");
            FileWriter fw = new FileWriter(confFile);
            // An XML declaration and an empty root element, which parses to zero jobs.
            fw.write("<?xml version='1.0' encoding='UTF-8'?>" + "<SOLRAFEN_SYNC_CONFIG></SOLRAFEN_SYNC_CONFIG>");
            fw.close();
        }
    }

    /**
     * Returns true when writeConf returns normally, including when writing was skipped because the
     * file is not writable, and false after logging any exception.
     */
    public boolean writeConfQuiet()
    {
        try
        {
            writeConf();
            return true;
        }
        catch (Exception e)
        {
            LOGGER.error("Error writing hot folder configuration file " + confFile.getAbsolutePath() + ": " +
                    e.getLocalizedMessage(), e);
            return false;
        }
    }
}
