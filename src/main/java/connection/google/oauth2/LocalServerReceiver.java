package connection.google.oauth2;

import com.castify.common.net.http.CommandContext;
import com.castify.common.net.http.CommandHandler;
import com.castify.common.net.http.HttpDaemon;
import com.castify.common.net.http.HttpDaemonConfig;
import com.castify.common.net.http.Request;
import com.castify.common.net.http.Response;
import com.google.common.base.Throwables;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;

import view.WaitOrCancelDialog;

/**
 * Server listening on a local loopback interface to receive the verification code or error from an OAuth redirect.
 */
public final class LocalServerReceiver implements VerificationCodeReceiver {

    /**
     * Command name the server dispatches to CallbackHandler. It also forms the redirect path
     * "/Callback".
     */
    private static final String CALLBACK_CMD = "Callback";

    // ~ Static fields/initializers -----------------------------------------------------------------------------------

    private static final String CALLBACK_PATH = "/" + CALLBACK_CMD;

    /**
     * Shared across instances, so worker threads are named LocalServerReceiver-1, -2 and so on.
     */
    private static final AtomicInteger THREAD_NUM = new AtomicInteger(1);

    private static final SecureRandom RANDOM = new SecureRandom();

    // ~ Instance fields ----------------------------------------------------------------------------------------------

    /** Local HTTP server receiving the callback. */
    private Server mServer;

    /** Verification code or {@code null} for none. */
    String mCode;

    /** Error code or {@code null} for none. */
    String mError;

    /** State value expected back on the callback, or {@code null} before the redirect URI is requested. */
    private volatile String mState;

    /** To block until receiving an authorization response. */
    final Lock mLock = new ReentrantLock();

    /** Condition to wait on for an authorization response. */
    final Condition mGotAuthorizationResponse = mLock.newCondition();

    /** Port to use or {@code -1} to select any available port. **/
    private int mPort;

    /** Host to use or {@code null} for {@code "localhost"}. **/
    private final String mHost;


    // ~ Constructor --------------------------------------------------------------------

    /**
     * Create an installed authorizer that receives the authorization. The receiver listens to localhost:any_available_port.
     */
    public LocalServerReceiver() {
        this("localhost", -1);
    }

    /**
     * Create an installed authorizer that receives the authorization. The receiver listens to
     * pHost:pPort. Use -1 to pick any available port. If pHost is null, use
     * <em>localhost</em>.
     */
    public LocalServerReceiver(final String pHost, final int pPort) {

        String host = pHost;

        if (host == null) {
            host = "localhost";
        }

        this.mHost = host;
        mPort = pPort;

    }

    // ~ Methods ------------------------------------------------------------------------------------------------------

    @Override
    public String getRedirectUri() throws IOException {

        // The picked port is kept in mPort, so later calls reuse it instead of choosing again.
        if (mPort == -1) {
            mPort = getUnusedPort();
        }

        // A fresh state is made on every call, so only callbacks for the latest redirect URI are
        // accepted. 130 random bits in base 32 give at most 26 characters (130 / 5).
        mState = new BigInteger(130, RANDOM).toString(32);

        mLock.lock();
        try {
            mCode = null;
            mError = null;
        } finally {
            mLock.unlock();
        }

        stop();
        mServer = new Server(mPort);

        mServer.registerCommandHandler(new CallbackHandler());

        try {
            mServer.start();
        } catch (final Exception e) {
            // Runtime exceptions and errors are rethrown unchanged. Checked ones are wrapped in an
            // IOException that keeps the original as cause.
            Throwables.propagateIfPossible(e);
            final IOException io = new IOException();
            io.initCause(e);
            throw io;
        }

        return "http://" + mHost + ":" + mPort + CALLBACK_PATH;
    }

    /**
     * An error parameter from the callback wins over any code. Neither error nor code means the
     * wait ended without a callback, which is reported as a timeout.
     */
    private void handleError() throws IOException{
        if (mError != null) {
            throw new IOException("User authorization failed (" + mError + ")");
        } else if (mCode==null ) {
            throw new IOException(Messages.getString("LocalServerReceiver.timed-out"));
        }
    }

    private String waitForCodeImpl() throws IOException{
        mLock.lock();
        try {
            try {
                // Waits at most 120 seconds in total. A timeout is seen only through mCode still
                // being null in handleError().
                long nanos = TimeUnit.SECONDS.toNanos(120);
                while (mCode == null && mError == null && nanos > 0) {
                    nanos = mGotAuthorizationResponse.awaitNanos(nanos);
                }
            } catch (final InterruptedException e) {
                // Interruption becomes an error string, so the caller gets an IOException and not
                // the InterruptedException.
                mError = "Authorisation interrupted: " + e;
            }
            handleError();
            return mCode;

        } finally {
            mLock.unlock();
        }
    }

    @Override
    public String waitForCode() throws IOException {

        // Blocking the event dispatch thread would freeze the UI. The wait runs on its own thread
        // while the dialog is shown.
        if (SwingUtilities.isEventDispatchThread()) {

            final WaitOrCancelDialog dialog = new WaitOrCancelDialog(null,
                                                                     Messages.getString("LocalServerReceiver.info.title"),
                                                                     Messages.getString("LocalServerReceiver.info.waiting"),
                new AbstractAction() {

                                                                         @Override
                    public void actionPerformed( final ActionEvent pE) {
                        mLock.lock();
                        try {
                            // Cancelling leaves no error and an empty code, so handleError() passes
                            // and the caller treats the empty code as no authorization.
                            mError=null;
                            mCode="";
                            mGotAuthorizationResponse.signal();
                        } finally {
                            mLock.unlock();
                        }
                    }
                });

            final Runnable r = new Runnable() {

                @Override
                public void run() {
                    try {
                        waitForCodeImpl();
                    } catch (final Exception e) {
                        // Ignore
                    } finally {
                        // The dialog is hidden whatever the outcome, including a timeout or an
                        // error.
                        dialog.setVisible(false);
                    }

                }
            };

            final Thread t = new Thread(r, "LocalServerReceiver-" + THREAD_NUM.getAndIncrement());
            t.start();

            // Exceptions from the worker thread are dropped. The outcome is read again from the
            // fields by handleError() below.
            dialog.setVisible(true);

            handleError();
            return mCode;
        }
        return waitForCodeImpl();
    }

    @Override
    public void stop() throws IOException {
        // After destroy, mServer is null, so a second stop() does nothing.
        if (mServer != null) {
            try {
                mServer.destroy();
            } catch (final Exception e) {
                Throwables.propagateIfPossible(e);
                final IOException io = new IOException();
                io.initCause(e);
                throw io;
            }
            mServer = null;
        }
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    /** Returns the state value to send with the authorization request. **/
    String getState() {
        return mState;
    }

    /** Returns an unused port on the local host. **/
    private static int getUnusedPort() throws IOException {
        // Binding to null picks a free ephemeral port. The socket is closed at once so the server
        // can bind that port.
        final Socket s = new Socket();
        s.bind(null);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    class CallbackHandler implements CommandHandler {

        @Override
        public void handleCommand( final Request pRequest, final Response pResponse) throws IOException {
           // State is read once. Requests before getRedirectUri() or with another state get 400
           // and leave mCode and mError untouched, so the waiter keeps waiting.
           final String expectedState = mState;
           if (expectedState == null || !expectedState.equals(pRequest.getParameter("state"))) {
               pResponse.setStatus(400);
               pResponse.setContentType("text/plain; charset=UTF-8");
               pResponse.sendHeader();
               pResponse.getOutputStream().flush();
               return;
           }
           // The landing page is sent before signalling, so the browser has its response before
           // the waiting thread goes on to stop the server.
           writeLandingHtml(pResponse);
           pResponse.getOutputStream().flush();

           mLock.lock();
            try {
                // Both fields are overwritten, so a later matching callback replaces an earlier
                // one.
                mError = pRequest.getParameter("error");
                mCode = pRequest.getParameter("code");
                mGotAuthorizationResponse.signal();
            } finally {
                mLock.unlock();
            }

        }

        @Override
        public String getCommand() {
            return CALLBACK_CMD;
        }

        @Override
        public CommandContext getContext() {
            return null;
        }

        @Override
        public void tearDown() {
        }

        /**
         * Writes landing HTML to the given response.
         *
         * @param pResponse HTTP response
         *
         * @throws IOException
         */
        private void writeLandingHtml( final Response pResponse) throws IOException {
            pResponse.setStatus(200);
            pResponse.setContentType("text/html; charset=UTF-8");
            pResponse.sendHeader();

           final OutputStreamWriter out = new OutputStreamWriter(pResponse.getOutputStream(), "UTF-8");
            final PrintWriter doc = new PrintWriter(new BufferedWriter(out), true);

            String html = null;

            // If the template resources cannot be read, a built-in page is written instead.
            try {
                html = loadHtml();
                doc.println(html);

            } catch (final IOException e) {
                printFallbackHtml(doc);
            }

            doc.flush();
        }
    }

    /**
     * Builder for {@link LocalServerReceiver}.
     */
    public static final class Builder {

        /** Host to use or {@code null} for {@code "localhost"}. **/
        private String mHost = "localhost";

        /** Port to use or {@code -1} to select any available port. **/
        private int mPort = -1;

        /**
         * The defaults match the no-arg constructor: localhost and any free port. A null host is
         * also mapped to localhost by the constructor.
         */
        public LocalServerReceiver build() {
            return new LocalServerReceiver(mHost, mPort);
        }

        public String getHost() {
            return mHost;
        }

        public Builder setHost( final String pHost) {
            mHost = pHost;
            return this;
        }

        public int getPort() {
            return mPort;
        }

        public Builder setPort( final int pPort) {
            mPort = pPort;
            return this;
        }
    }

    /**
     * Loads the HTML to be displayed to users after the redirect.
     *
     * @return HTML document string
     */
    static String loadHtml() throws IOException {
        InputStream is = LocalServerReceiver.class.getResourceAsStream("oauth2_received.html");
        String html = null;
        try {
            html = new String(IOUtils.toByteArray(is), "UTF-8");
        } finally {
            is.close();
        }
        is = LocalServerReceiver.class.getResourceAsStream("es-img-base64.txt");
        String img = null;
        try {
            img = new String(IOUtils.toByteArray(is), "UTF-8");
        } finally {
            is.close();
        }
        final String product = OAuth2Authorizer.APPLICATION_NAME;
        final String thanks = Messages.getString("LocalServerReceiver.token.received.message.thanks");
        final String instruct = Messages.getString("LocalServerReceiver.token.received.message.instruct");
        // The template gets four format arguments in this order: image text, product name, thanks
        // text, instructions. A literal percent sign in it must be written as %%.
        return String.format(html, img, product, thanks, instruct);
    }

    /**
     * Prints fallback HTML to display if the usual HTML cannot be loaded.
     *
     * @param doc PrintWriter document to be written
     */
    static void printFallbackHtml( final PrintWriter doc) {
        doc.println("<html>");
        doc.println("<head><title>" + Messages.getString("LocalServerReceiver.token.received.title") + "</title></head>");
        doc.println("<body>");
        doc.println("<h1>" + Messages.getString("LocalServerReceiver.token.received.message.thanks") + "</h1>");
        doc.println(Messages.getString("LocalServerReceiver.token.received.message.instruct"));
        doc.println("<script type='text/javascript'>");
        doc.println("window.setTimeout(function() {");
        // Closes the tab after one second and calls checkToken() on the opener window if there is
        // one.
        doc.println("    window.open('', '_self', ''); window.close(); }, 1000);");
        doc.println("if (window.opener) { window.opener.checkToken(); }");
        doc.println("</script>");
        doc.println("</body>");
        doc.println("</HTML>");
    }

    class Server extends HttpDaemon {

        // ~ Constructor --------------------------------------------------------------------------------------------------

        /**
         * @param pPort Port to listen on.
         */
        Server( final int pPort) {
            // Listens on the port fixed in getRedirectUri().
            super(HttpDaemonConfig.Factory.make(1, pPort));
        }
    }

}
