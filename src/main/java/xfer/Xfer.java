package xfer;

import solrafen.faspmanager.FaspManagerException;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.Policy;
import solrafen.faspmanager.Priority;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.XferCookie;

import connection.Peer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file transfer session that also carries the client and server peers, retry timing settings, a
 * session id and a cached wrapper around the session's cookie string.
 */
public class Xfer extends FileTransferSession {
    private static final Logger LOGGER = LoggerFactory.getLogger(Xfer.class);
    
    private Peer clientPeer;
    private boolean isRetry = false;
    /**
     * The four retry defaults (10, 120, 3600, 2.0) apply to instances made with the no-argument
     * constructor; the job-order constructor overwrites all four.
     */
    private int retryBaseIntS = 10;
    private int retryLimitS = 120;
    private int retryMaxIntS = 3600;
    private float retryMultiplier = 2f;
    private Peer serverPeer;
    /**
     * Starts empty rather than null, so callers can read it before setSessionId.
     */
    private String sessionId = "";
    /**
     * Stays null until getXferCookie first builds it.
     */
    private XferCookie xferCookie = null;
    
    public Xfer() { }
    /**
     * The superclass copies the session state, then every non-static, non-final field declared in
     * Xfer is assigned from the source, so both instances share the same Peer and XferCookie
     * objects.
     */
    public Xfer(Xfer xfer) {
        super(xfer);
        for (Field f : Xfer.class.getDeclaredFields()) {
            try {
                int mod = f.getModifiers();
                // skip final/static
                if (!Modifier.isFinal(mod) && !Modifier.isStatic(mod)) {
                    // reflectively copy everything else from xfer
                    f.set(this, f.get(xfer));
                }
            } catch (IllegalAccessException iae) {
                // A field that fails to copy keeps its default value, and the loop goes on to the
                // next field.
                LOGGER.error(iae.getLocalizedMessage(), iae);
            }
        }
    }
    /**
     * Leaves sessionId and xferCookie at their defaults.
     */
    public Xfer(XferJobOrder xjo) {
        super(xjo);
        setJobId(xjo.getJobId());
        serverPeer = xjo.getServerPeer();
        clientPeer = xjo.getClientPeer();
        isRetry = xjo.isRetry();
        retryBaseIntS = xjo.getRetryBaseIntS();
        retryLimitS = xjo.getRetryLimitS();
        retryMaxIntS = xjo.getRetryMaxIntS();
        retryMultiplier = xjo.getRetryMultiplier();
    }
    @Override
    public void cancel() {
        try {
            // The FaspManagerException is logged and not rethrown, so callers of cancel need not
            // handle it.
            super.cancel();
        } catch (FaspManagerException fme) {
            LOGGER.error("Error canceling: "+fme.getLocalizedMessage(), fme);
        }
    }

    public MiscUtils.Os destinationOs() {
        // On upload the server peer's OS is used, or LINUX if no server peer is set; otherwise the
        // local OS is used.
        return isUpload() ? (serverPeer!= null? serverPeer.getOs(): MiscUtils.Os.LINUX) : MiscUtils.getOs();
    }
    public Peer getClientPeer() {
        return clientPeer;
    }
    public int getRetryBaseIntS() {
        return retryBaseIntS;
    }
    public int getRetryLimitS() {
        return retryLimitS;
    }
    public int getRetryMaxIntS() {
        return retryMaxIntS;
    }
    public float getRetryMultiplier() {
        return retryMultiplier;
    }
    public Peer getServerPeer() {
        return serverPeer;
    }
    public String getSessionId() {
        return sessionId;
    }
    public XferCookie getXferCookie() {
        // create object to wrap cookie stored in transfer
        if (xferCookie == null || xferCookie.source.length() == 0 && getCookie().length() > 0) {
            xferCookie = new XferCookie(getCookie());
        }
        return xferCookie;
    }
    public boolean isRetry() {
        return isRetry;
    }
    public void setClientPeer(Peer clientPeer) {
        this.clientPeer = clientPeer;
    }
    @Override
    public boolean setRate(int pTargetRateKbps, int pMinimumRateKbps, Policy pPolicy, Priority pPriority) throws FaspManagerException {
        // Unlike cancel, this passes the FaspManagerException on to the caller.
        return super.setRate(pTargetRateKbps, pMinimumRateKbps, pPolicy, pPriority);
    }
    public void setRetry(boolean isRetry) {
        this.isRetry = isRetry;
    }
    public void setRetryBaseIntS(int retryBaseIntS) {
        this.retryBaseIntS = retryBaseIntS;
    }
    public void setRetryLimitS(int retryLimitS) {
        this.retryLimitS = retryLimitS;
    }
    public void setRetryMaxIntS(int retryMaxIntS) {
        this.retryMaxIntS = retryMaxIntS;
    }
    public void setRetryMultiplier(float retryMultiplier) {
        this.retryMultiplier = retryMultiplier;
    }
    public void setServerPeer(Peer serverPeer) {
        this.serverPeer = serverPeer;
    }
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    public MiscUtils.Os sourceOs() {
        // The mirror image of destinationOs: on upload the local OS is the source.
        return isUpload() ? MiscUtils.getOs() : (serverPeer!= null? serverPeer.getOs(): MiscUtils.Os.LINUX);
    }    
}
