/*
 * Stand-in for the maker's remote command client (com.valrinex.cmdclient), which no registry serves:
 * only the members this program calls, done over SSH and SFTP with JSch.
 */
package com.valrinex.cmdclient;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SocketFactory;
import com.valrinex.cmdclient.proxy.TProxyException;
import com.valrinex.cmdclient.proxy.TProxySettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command channel to a remote transfer server: logs in over SSH (password or key) and answers the
 * browse commands (info, ls, mkdir, cp, mv, rm, du) through SFTP. Paths are the server's paths; a
 * trailing "/" marks a folder. Failed commands throw {@link CmdException} with an errno-style code,
 * a lost link {@link ConnectionException}. Folder creation uses one shared SFTP channel; listings
 * (which the program interrupts when it no longer needs them), copies, moves, deletions and sizes
 * each open their own.
 */
public class CmdClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CmdClient.class);

    private static final int ENOENT = 2;
    private static final int EIO = 5;
    private static final int EACCES = 13;
    private static final int EEXIST = 17;
    private static final int EINVAL = 22;

    private static final int S_IFMT = 0170000;
    private static final int S_IFREG = 0100000;
    private static final int S_IFDIR = 0040000;
    private static final int S_IFLNK = 0120000;

    private final int mMaxChannels;
    private int mConnectionTimeoutMs;
    private TProxySettings mProxySettings;
    private volatile Session mSession;
    private ChannelSftp mSftp;

    public CmdClient(int pMaxChannels) {
        mMaxChannels = pMaxChannels;
    }

    public void setConnectionTimeout(int pMs) {
        mConnectionTimeoutMs = pMs;
    }

    public void setProxySettings(TProxySettings pProxySettings) {
        mProxySettings = pProxySettings;
    }

    public int getMaxChannel() {
        return mMaxChannels;
    }

    /** The SFTP server does not speak the multi-chunk protocol. */
    public boolean isV2() {
        return false;
    }

    public synchronized boolean isConnected() {
        return mSession != null && mSession.isConnected() && mSftp != null && mSftp.isConnected();
    }

    /**
     * Logs in and returns the server's info. The key path is "" for a password login. Failures keep
     * the SSH library's text ("Auth fail", "Auth cancel", "Connection refused", "timed out"...).
     */
    public synchronized CmdReplyInfo connect(String pHost, String pUser, CmdUserInfo pUserInfo, String pKeyPath, int pPort)
            throws CmdClientException {
        disconnect();
        JSch jsch = new JSch();
        RecordingProxy proxy = null;
        try {
            if (pKeyPath != null && pKeyPath.length() > 0) {
                jsch.addIdentity(pKeyPath);
            }
            Session session = jsch.getSession(pUser, pHost, pPort);
            session.setUserInfo(pUserInfo);
            session.setConfig("StrictHostKeyChecking", "no");
            if (mProxySettings != null) {
                proxy = new RecordingProxy(mProxySettings);
                session.setProxy(proxy);
            }
            session.connect(mConnectionTimeoutMs);
            mSession = session;
            mSftp = openSftp();
        } catch (JSchException e) {
            disconnect();
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            if (proxy != null && proxy.mFailed) {
                throw new TProxyException.TProxyConnectException(msg, e);
            }
            if (msg.contains("Auth fail") || msg.contains("Auth cancel")) {
                throw new CmdClientException(msg, e);
            }
            throw new ConnectionException(msg, e);
        }
        LOGGER.debug("Connected to {}@{}:{}", pUser, pHost, pPort);
        return execInfo();
    }

    public synchronized void disconnect() {
        if (mSftp != null) {
            mSftp.disconnect();
            mSftp = null;
        }
        if (mSession != null) {
            mSession.disconnect();
            mSession = null;
        }
    }

    /**
     * Platform from the server's home path ("/C:/..." for Windows, else Linux), the SSH version
     * string as version, the SFTP protocol version, and "/" (or the drive) as the one root.
     */
    public synchronized CmdReplyInfo execInfo() throws CmdClientException {
        ChannelSftp sftp = sftp();
        String home;
        try {
            // getHome, unlike realpath, hands the channel's reply stream to the calling thread, so a
            // thread that asks after the connecting thread ended still reads the reply
            home = sftp.getHome();
        } catch (SftpException e) {
            throw toCmdException("info", ".", e);
        }
        boolean windows = home.matches("^/?[A-Za-z]:.*");
        String drive = windows ? home.substring(0, home.indexOf(':') + 1) + "/" : "/";
        int protocol;
        try {
            protocol = Integer.parseInt(sftp.version());
        } catch (NumberFormatException e) {
            protocol = 0;
        }
        return new CmdReplyInfo(windows ? "Windows" : "Linux", "UTF-8", null, null, mSession.getServerVersion(), null,
                Collections.singletonList(drive), protocol);
    }

    public CmdReplyFile execLs(String pDir) throws CmdClientException {
        ChannelSftp sftp = channel();
        String dir = strip(pDir);
        List<CmdReplyFile.File> files = new ArrayList<CmdReplyFile.File>();
        try {
            Vector<ChannelSftp.LsEntry> entries = sftp.ls(dir);
            for (ChannelSftp.LsEntry entry : entries) {
                String name = entry.getFilename();
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                files.add(toFile(sftp, child(dir, name), name, entry.getAttrs()));
            }
        } catch (SftpException e) {
            throw toCmdException("ls", dir, e);
        } finally {
            sftp.disconnect();
        }
        return new CmdReplyFile(files);
    }

    public synchronized void execMkdir(String pDir) throws CmdClientException {
        ChannelSftp sftp = sftp();
        String dir = strip(pDir);
        if (exists(sftp, dir)) {
            throw new CmdException(EEXIST, "mkdir " + dir + ": File exists");
        }
        try {
            sftp.mkdir(dir);
        } catch (SftpException e) {
            throw toCmdException("mkdir", dir, e);
        }
    }

    /**
     * Copies each source, folders with their contents; into the destination when it ends in "/",
     * else to the destination path itself.
     */
    public void execCp(String pDest, String[] pSources) throws CmdClientException {
        ChannelSftp reader = channel();
        ChannelSftp writer = null;
        try {
            writer = channel();
            for (String source : pSources) {
                String src = strip(source);
                String dst = target(pDest, src);
                if (dst.equals(src) || dst.startsWith(src.endsWith("/") ? src : src + "/")) {
                    throw new CmdException(EINVAL, "cp " + src + ": cannot copy a folder into itself");
                }
                try {
                    copy(reader, writer, src, dst);
                } catch (SftpException e) {
                    throw toCmdException("cp", src, e);
                }
            }
        } finally {
            reader.disconnect();
            if (writer != null) {
                writer.disconnect();
            }
        }
    }

    /** Renames each source; into the destination when it ends in "/", else to the destination path. */
    public void execMv(String pDest, String[] pSources) throws CmdClientException {
        ChannelSftp sftp = channel();
        try {
            for (String source : pSources) {
                String src = strip(source);
                String dst = target(pDest, src);
                if (exists(sftp, dst)) {
                    throw new CmdException(EEXIST, "mv " + src + ": " + dst + " exists");
                }
                try {
                    sftp.rename(src, dst);
                } catch (SftpException e) {
                    throw toCmdException("mv", src, e);
                }
            }
        } finally {
            sftp.disconnect();
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public void execRm(String pPath) throws CmdClientException {
        ChannelSftp sftp = channel();
        String path = strip(pPath);
        try {
            remove(sftp, path);
        } catch (SftpException e) {
            throw toCmdException("rm", path, e);
        } finally {
            sftp.disconnect();
        }
    }

    public CmdReplySize execDu(String pPath) throws CmdClientException {
        ChannelSftp sftp = channel();
        String path = strip(pPath);
        long[] counts = new long[3];
        try {
            SftpATTRS attrs = sftp.lstat(path);
            if (attrs.isDir()) {
                du(sftp, path, counts);
            } else {
                counts[0] = attrs.getSize();
                counts[2] = 1;
            }
        } catch (SftpException e) {
            throw toCmdException("du", path, e);
        } finally {
            sftp.disconnect();
        }
        return new CmdReplySize(counts[0], (int) counts[1], (int) counts[2]);
    }

    private void du(ChannelSftp pSftp, String pDir, long[] pCounts) throws SftpException {
        for (ChannelSftp.LsEntry entry : pSftp.ls(pDir)) {
            String name = entry.getFilename();
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }
            if (entry.getAttrs().isDir()) {
                pCounts[1]++;
                du(pSftp, child(pDir, name), pCounts);
            } else {
                pCounts[0] += entry.getAttrs().getSize();
                pCounts[2]++;
            }
        }
    }

    private void copy(ChannelSftp pReader, ChannelSftp pWriter, String pSrc, String pDst) throws SftpException, CmdClientException {
        SftpATTRS attrs = pReader.stat(pSrc);
        if (attrs.isDir()) {
            if (!exists(pWriter, pDst)) {
                pWriter.mkdir(pDst);
            }
            for (ChannelSftp.LsEntry entry : pReader.ls(pSrc)) {
                String name = entry.getFilename();
                if (!".".equals(name) && !"..".equals(name)) {
                    copy(pReader, pWriter, child(pSrc, name), child(pDst, name));
                }
            }
        } else {
            try (InputStream in = pReader.get(pSrc)) {
                pWriter.put(in, pDst, ChannelSftp.OVERWRITE);
            } catch (java.io.IOException e) {
                throw new ConnectionException(e.getMessage(), e);
            }
        }
        pWriter.setMtime(pDst, attrs.getMTime());
    }

    private void remove(ChannelSftp pSftp, String pPath) throws SftpException {
        SftpATTRS attrs = pSftp.lstat(pPath);
        if (attrs.isDir()) {
            for (ChannelSftp.LsEntry entry : pSftp.ls(pPath)) {
                String name = entry.getFilename();
                if (!".".equals(name) && !"..".equals(name)) {
                    remove(pSftp, child(pPath, name));
                }
            }
            pSftp.rmdir(pPath);
        } else {
            pSftp.rm(pPath);
        }
    }

    private CmdReplyFile.File toFile(ChannelSftp pSftp, String pPath, String pName, SftpATTRS pAttrs) {
        int perm = pAttrs.getPermissions();
        int type = perm & S_IFMT;
        boolean link = type == S_IFLNK;
        String symlink = null;
        if (link) {
            try {
                symlink = pSftp.readlink(pPath);
                if (pSftp.stat(pPath).isDir() && !symlink.endsWith("/")) {
                    symlink += "/";
                }
            } catch (SftpException e) {
                // A dangling link keeps the target it names, or none.
                LOGGER.debug("Link {} unresolved: {}", pPath, e.getMessage());
            }
        }
        // The SFTP user owns what it serves, so the owner bits tell what it may do.
        return new CmdReplyFile.File(pName, pAttrs.getPermissionsString(), (perm & 0400) != 0, (perm & 0200) != 0,
                type == S_IFDIR, link, symlink, type != S_IFDIR && type != S_IFREG && !link,
                new Date(pAttrs.getMTime() * 1000L), pAttrs.getSize());
    }

    /** A channel of its own, so that long commands do not hold up listings; closed by the caller. */
    private ChannelSftp channel() throws CmdClientException {
        Session session;
        synchronized (this) {
            sftp();
            session = mSession;
        }
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(mConnectionTimeoutMs);
            return sftp;
        } catch (JSchException e) {
            if (session.isConnected()) {
                throw new CmdException(EIO, e.getMessage(), e);
            }
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    private ChannelSftp sftp() throws CmdClientException {
        if (!isConnected()) {
            throw new ConnectionException("Not connected");
        }
        return mSftp;
    }

    private ChannelSftp openSftp() throws JSchException {
        ChannelSftp sftp = (ChannelSftp) mSession.openChannel("sftp");
        sftp.connect(mConnectionTimeoutMs);
        return sftp;
    }

    private static boolean exists(ChannelSftp pSftp, String pPath) {
        try {
            pSftp.lstat(pPath);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    private CmdClientException toCmdException(String pCommand, String pPath, SftpException pEx) {
        Session session = mSession;
        if (session == null || !session.isConnected()) {
            return new ConnectionException(pCommand + " " + pPath + ": connection lost", pEx);
        }
        switch (pEx.id) {
            case ChannelSftp.SSH_FX_NO_SUCH_FILE:
                return new CmdException(ENOENT, pCommand + " " + pPath + ": No such file or directory", pEx);
            case ChannelSftp.SSH_FX_PERMISSION_DENIED:
                return new CmdException(EACCES, pCommand + " " + pPath + ": Permission denied", pEx);
            default:
                return new CmdException(EIO, pCommand + " " + pPath + ": " + pEx.getMessage(), pEx);
        }
    }

    /** Drops trailing slashes except that of the root. */
    private static String strip(String pPath) {
        String path = pPath == null || pPath.length() == 0 ? "/" : pPath;
        while (path.length() > 1 && path.endsWith("/") && !path.endsWith(":/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static String child(String pDir, String pName) {
        return pDir.endsWith("/") ? pDir + pName : pDir + "/" + pName;
    }

    private static String target(String pDest, String pSrc) {
        if (pDest.endsWith("/")) {
            return child(strip(pDest), pSrc.substring(pSrc.lastIndexOf('/') + 1));
        }
        return strip(pDest);
    }

    /** HTTP CONNECT proxy that remembers whether the proxy itself failed. */
    private static final class RecordingProxy implements com.jcraft.jsch.Proxy {

        private final ProxyHTTP mProxy;
        private volatile boolean mFailed;

        RecordingProxy(TProxySettings pSettings) {
            mProxy = new ProxyHTTP(pSettings.getHost(), pSettings.getPort());
            if (pSettings.getUser() != null && pSettings.getUser().length() > 0) {
                mProxy.setUserPasswd(pSettings.getUser(), pSettings.getPass());
            }
        }

        @Override
        public void connect(SocketFactory pFactory, String pHost, int pPort, int pTimeout) throws Exception {
            try {
                mProxy.connect(pFactory, pHost, pPort, pTimeout);
            } catch (Exception e) {
                mFailed = true;
                throw e;
            }
        }

        @Override
        public InputStream getInputStream() {
            return mProxy.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() {
            return mProxy.getOutputStream();
        }

        @Override
        public Socket getSocket() {
            return mProxy.getSocket();
        }

        @Override
        public void close() {
            mProxy.close();
        }
    }
}
