/*
 * Receives an API key through a one-shot local HTTP callback. getRedirectUri picks a free port
 * when none was given, starts a daemon with the callback handler, and returns the callback URL.
 * waitForKey opens the browser at the URL passed to setAuthorizationUrl and blocks until the
 * handler records a key or error, the user cancels, or 120 seconds pass; stop then shuts the
 * daemon down. The handler thread, the waiting thread and the cancel action share mApiKey, mError
 * and mCancelled under mLock, and mGotResponse is signalled after every change. The expected call
 * order is getRedirectUri, setAuthorizationUrl, waitForKey, stop.
 */
package com.valrinex.ats.client.apikeys;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.client.ApiKeyReceiver;
import com.castify.common.net.http.CommandContext;
import com.castify.common.net.http.CommandHandler;
import com.castify.common.net.http.HttpDaemon;
import com.castify.common.net.http.HttpDaemonConfig;
import com.castify.common.net.http.Request;
import com.castify.common.net.http.Response;
import com.google.common.base.Throwables;

import connection.google.oauth2.OAuth2Authorizer;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;

import view.WaitOrCancelDialog;

public final class ApiKeyServerReceiver implements ApiKeyReceiver {
  private static final String CALLBACK_CMD = "callback";
  private static final String CALLBACK_PATH = "/" + CALLBACK_CMD;

  /**
   * This counter only names the waiter threads. It is static and atomic, so names stay distinct
   * across all instances.
   */
  private static final AtomicInteger THREAD_NUM = new AtomicInteger(1);

  private String mAuthorizationUrl;

  /**
   * These are set by the callback handler or the cancel action and read by the waiter, always
   * while holding mLock.
   */
  ApiKey mApiKey;
  String mError;
  boolean mCancelled;

  final Lock mLock = new ReentrantLock();
  final Condition mGotResponse = this.mLock.newCondition();

  private Server mServer;

  /**
   * A value of -1 means a free port is chosen on the first getRedirectUri call, and that port is
   * then kept for later calls.
   */
  private int mPort;
  private final String mHost;

  public ApiKeyServerReceiver() {
    this("localhost", -1);
  }

  public ApiKeyServerReceiver(String host, int port) {
    if (host == null)
      host = "localhost";
    this.mHost = host;
    this.mPort = port;
  }

  @Override
  public void setAuthorizationUrl(String pUrl) {
    mAuthorizationUrl = pUrl;
  }

  @Override
  public String getRedirectUri() throws IOException {
    if (mPort == -1) {
      mPort = getUnusedPort();
    }

    mServer = new Server(mPort);
    mServer.registerCommandHandler(new CallbackHandler());
    try {
      mServer.start();
    } catch (Exception e) {
      // Unchecked exceptions and errors are rethrown as they are. Checked ones are wrapped in an
      // IOException that keeps the original as its cause.
      Throwables.propagateIfPossible(e);
      IOException io = new IOException();
      io.initCause(e);
      throw io;
    }
    return "http://" + mHost + ":" + mPort + CALLBACK_PATH;
  }

  private void browse() throws IOException {
    if (!Desktop.isDesktopSupported()) {
      throw new IOException("Cannot open browser to [" + mAuthorizationUrl + "]");
    }
    Desktop desktop = Desktop.getDesktop();
    // If the platform lacks the BROWSE action, nothing opens and no error is raised, so the wait
    // that follows runs until timeout or cancel.
    if (desktop.isSupported(Desktop.Action.BROWSE)) {
      desktop.browse(URI.create(mAuthorizationUrl));
    }
  }

  private void handleError() throws IOException {
    // An error string takes priority over a key. With neither set, after a timeout or a cancel
    // (which clears both), the timed-out message is reported.
    if (mError != null) {
      throw new IOException("User authorization failed (" + mError + ")");
    } else if (mApiKey == null) {
      throw new IOException(Messages.getString("ApiKeyServerReceiver.timed-out"));
    }
  }

  private ApiKey waitApiKeyImpl() throws IOException {
    this.mLock.lock();
    try {
      try {
        // awaitNanos returns the time still left, so a spurious or early wakeup re-enters the loop
        // with a smaller budget; for example, a wakeup after 30s leaves about 90s.
        long nanos = TimeUnit.SECONDS.toNanos(120);
        while (mApiKey == null && mError == null && !mCancelled && nanos > 0) {
          nanos = this.mGotResponse.awaitNanos(nanos);
        }
      } catch (InterruptedException e) {
        // Interruption is turned into an error string, so handleError below reports it as an
        // IOException.
        mError = "Authorisation interrupted: " + e;
      }
      handleError();
      return mApiKey;
    } finally {
      this.mLock.unlock();
    }
  }

  @Override
  public ApiKey waitForKey() throws IOException {
    browse();

    // On the event dispatch thread, the wait runs on a worker thread that hides the dialog when it
    // ends. The dialog's action cancels the wait.
    if (SwingUtilities.isEventDispatchThread()) {
      final WaitOrCancelDialog dialog =
          new WaitOrCancelDialog(null, Messages.getString("ApiKeyServerReceiver.info.title"),
              Messages.getString("ApiKeyServerReceiver.info.waiting"), new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent pE) {
                  mLock.lock();
                  try {
                    // Cancelling clears any key or error and sets mCancelled, so the waiter leaves
                    // its loop and handleError reports the timed-out message.
                    mError = null;
                    mApiKey = null;
                    mCancelled = true;
                    mGotResponse.signal();
                  } finally {
                    mLock.unlock();
                  }
                }
              });

      Runnable r = new Runnable() {
        @Override
        public void run() {
          try {
            // Exceptions are dropped here because the result is checked again through handleError
            // after the dialog.
            waitApiKeyImpl();
          } catch (Exception e) {
            /* ignore */
          } finally {
            dialog.setVisible(false);
          }
        }
      };
      Thread t = new Thread(r, "LocalApiKeyReceiver-" + THREAD_NUM.getAndIncrement());
      t.start();

      dialog.setVisible(true);
      handleError();
      return mApiKey;
    }
    return waitApiKeyImpl();
  }

  @Override
  public void stop() throws IOException {
    // Does nothing if the server was never started. Clearing mServer makes a second stop a no-op.
    if (mServer != null) {
      try {
        mServer.destroy();
      } catch (Exception e) {
        Throwables.propagateIfPossible(e);
        IOException io = new IOException();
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

  private static int getUnusedPort() throws IOException {
    // Binding to a null address takes any free local port. The socket is closed right after its
    // port number is read.
    Socket s = new Socket();
    s.bind(null);
    try {
      return s.getLocalPort();
    } finally {
      s.close();
    }
  }

  /**
   * The template's format placeholders are filled in order with the image text, the application
   * name, the thanks message and the instructions. Both resources are read as UTF-8.
   */
  static String loadHtml() throws IOException {
    InputStream is = ApiKeyServerReceiver.class.getResourceAsStream("apikey_received.html");
    String html = null;
    try {
      html = new String(IOUtils.toByteArray(is), "UTF-8");
    } finally {
      is.close();
    }

    is = ApiKeyServerReceiver.class.getResourceAsStream("es-img-base64.txt");
    String img = null;
    try {
      img = new String(IOUtils.toByteArray(is), "UTF-8");
    } finally {
      is.close();
    }

    String product = OAuth2Authorizer.APPLICATION_NAME;
    String thanks = Messages.getString("ApiKeyServerReceiver.api-key.received.message.thanks");
    String instruct = Messages.getString("ApiKeyServerReceiver.api-key.received.message.instruct");
    return String.format(html, img, product, thanks, instruct);
  }

  /**
   * Written when loadHtml fails with IOException. The script closes the page after 1000 ms and
   * calls checkToken on the opener if there is one.
   */
  static void printFallbackHtml(PrintWriter doc) {
    doc.println("<html>");
    doc.println("<head><title>"
        + Messages.getString("ApiKeyServerReceiver.api-key.received.title") + "</title></head>");
    doc.println("<body>");
    doc.println("<h1>" + Messages.getString("ApiKeyServerReceiver.api-key.received.message.thanks")
        + "</h1>");
    doc.println(Messages.getString("ApiKeyServerReceiver.api-key.received.message.instruct"));
    doc.println("<script type='text/javascript'>");
    doc.println("window.setTimeout(function() {");
    doc.println("    window.open('', '_self', ''); window.close(); }, 1000);");
    doc.println("if (window.opener) { window.opener.checkToken(); }");
    doc.println("</script>");
    doc.println("</body>");
    doc.println("</HTML>");
  }

  class CallbackHandler implements CommandHandler {

    @Override
    public void handleCommand(Request request, Response response) throws IOException {
      // The page is written and flushed before the shared fields are set and signalled, so the
      // browser gets its response before the waiter wakes.
      writeLandingHtml(response);
      response.getOutputStream().flush();
      mLock.lock();
      try {
        // A key object is always built, even when an error is present or parameters are missing,
        // and a later callback overwrites earlier values. handleError still reports the error
        // first.
        mError = request.getParameter("error");
        mApiKey = new ApiKey(request.getParameter("ats_id"), request.getParameter("ats_secret"));
        mApiKey.setDescription(request.getParameter("ats_description"));
        AuthorizationFlow.LOGGER.info("ats_auth [" + request.getParameter("ats_auth") + "]");

        mGotResponse.signal();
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
      // No context and nothing to tear down; the handler is matched only by its command name.
      return null;
    }

    @Override
    public void tearDown() {
    }

    private void writeLandingHtml(Response response) throws IOException {
      // Status, content type and header are sent before any body text is written.
      response.setStatus(200);
      response.setContentType("text/html; charset=UTF-8");
      response.sendHeader();

      OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
      // The PrintWriter auto-flushes on println; the explicit flush at the end covers the fallback
      // page too.
      PrintWriter doc = new PrintWriter(new BufferedWriter(out), true);
      String html = null;
      try {
        html = loadHtml();
        doc.println(html);
      } catch (IOException e) {
        printFallbackHtml(doc);
      }
      doc.flush();
    }

  }

  class Server extends HttpDaemon {
    Server(int pPort) {
      super(HttpDaemonConfig.Factory.make(1, pPort));
    }
  }
}
