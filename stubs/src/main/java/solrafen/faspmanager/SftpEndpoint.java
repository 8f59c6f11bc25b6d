/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.valrinex.cmdclient.CmdUserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of an SSH server, reached over SFTP with JSch.
 */
final class SftpEndpoint implements Endpoint {

    private static final int CONNECT_TIMEOUT_MS = 20000;

    private final com.jcraft.jsch.Session mSession;
    private final ChannelSftp mSftp;
    private final int mRttMs;

    /**
     * Logs in with the location's password, or with its identities (the key files that exist) and
     * their passphrase when it uses SSH keys; through the HTTP CONNECT proxy when one is given.
     */
    SftpEndpoint(RemoteFileTransferLocation pServer, int pPort, Proxy pProxy) throws JSchException {
        JSch jsch = new JSch();
        if (pServer.isSshKeyAuth()) {
            List<String> keys = new ArrayList<String>();
            keys.add(pServer.getIdentity());
            for (String identity : pServer.getIdentities()) {
                keys.add(identity);
            }
            for (String key : keys) {
                if (key != null && new File(key).isFile()) {
                    jsch.addIdentity(key);
                }
            }
        }
        com.jcraft.jsch.Session session = jsch.getSession(pServer.getUser(), pServer.getHost(), pPort);
        session.setConfig("StrictHostKeyChecking", "no");
        session.setUserInfo(new CmdUserInfo(pServer.getPassphrase(), pServer.isSshKeyAuth() ? null : pServer.getPassword()));
        if (pProxy != null) {
            ProxyHTTP proxy = new ProxyHTTP(pProxy.host, pProxy.port);
            if (pProxy.username != null && pProxy.username.length() > 0) {
                proxy.setUserPasswd(pProxy.username, pProxy.password);
            }
            session.setProxy(proxy);
        }
        session.connect(CONNECT_TIMEOUT_MS);
        try {
            mSftp = (ChannelSftp) session.openChannel("sftp");
            mSftp.connect(CONNECT_TIMEOUT_MS);
            long t = System.nanoTime();
            mSftp.realpath(".");
            mRttMs = (int) ((System.nanoTime() - t) / 1000000);
        } catch (JSchException | SftpException e) {
            session.disconnect();
            throw e instanceof JSchException ? (JSchException) e : new JSchException(e.getMessage(), e);
        }
        mSession = session;
    }

    int getRttMs() {
        return mRttMs;
    }

    @Override
    public Entry stat(String pPath) throws IOException {
        try {
            SftpATTRS a = mSftp.stat(pPath);
            return new Entry(Endpoint.baseName(pPath), a.isDir(), a.isDir() ? 0 : a.getSize(), a.getMTime() * 1000L);
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return null;
            }
            throw io(pPath, e);
        }
    }

    @Override
    public List<Entry> list(String pDir) throws IOException {
        List<Entry> result = new ArrayList<Entry>();
        try {
            for (ChannelSftp.LsEntry e : mSftp.ls(pDir)) {
                String name = e.getFilename();
                if (!".".equals(name) && !"..".equals(name)) {
                    SftpATTRS a = e.getAttrs();
                    result.add(new Entry(name, a.isDir(), a.isDir() ? 0 : a.getSize(), a.getMTime() * 1000L));
                }
            }
        } catch (SftpException e) {
            throw io(pDir, e);
        }
        return result;
    }

    @Override
    public InputStream read(String pPath, long pOffset) throws IOException {
        try {
            return mSftp.get(pPath, null, pOffset);
        } catch (SftpException e) {
            throw io(pPath, e);
        }
    }

    @Override
    public OutputStream write(String pPath, boolean pAppend) throws IOException {
        try {
            return mSftp.put(pPath, (com.jcraft.jsch.SftpProgressMonitor) null, pAppend ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
        } catch (SftpException e) {
            throw io(pPath, e);
        }
    }

    @Override
    public void mkdirs(String pDir) throws IOException {
        if (stat(pDir) != null) {
            return;
        }
        String parent = pDir.substring(0, Math.max(0, pDir.lastIndexOf('/')));
        if (parent.length() > 0) {
            mkdirs(parent);
        }
        try {
            mSftp.mkdir(pDir);
        } catch (SftpException e) {
            throw io(pDir, e);
        }
    }

    @Override
    public void setMtime(String pPath, long pMtimeMs) throws IOException {
        try {
            mSftp.setMtime(pPath, (int) (pMtimeMs / 1000));
        } catch (SftpException e) {
            throw io(pPath, e);
        }
    }

    @Override
    public void delete(String pPath) throws IOException {
        try {
            if (mSftp.stat(pPath).isDir()) {
                mSftp.rmdir(pPath);
            } else {
                mSftp.rm(pPath);
            }
        } catch (SftpException e) {
            throw io(pPath, e);
        }
    }

    @Override
    public boolean isBroken() {
        return !mSession.isConnected() || mSftp.isClosed();
    }

    @Override
    public void close() {
        mSftp.disconnect();
        mSession.disconnect();
    }

    private static IOException io(String pPath, SftpException pEx) {
        if (pEx.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
            return new FileNotFoundException(pPath + ": no such file or folder");
        }
        if (pEx.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
            return new IOException(pPath + ": permission denied", pEx);
        }
        return new IOException(pPath + ": " + pEx.getMessage(), pEx);
    }
}
