/*
 * Stand-in for the remote transfer server (an SSH server with its command channel), which cannot be
 * had here: a small SSH server on Apache MINA SSHD that serves SFTP over one folder, on loopback only.
 */
package standins.sshserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on 127.0.0.1 only and lets one user log in, with a password or with a key listed in an
 * authorized keys file. The user sees the root folder as "/" through SFTP; there is no shell.
 * <p>
 * Arguments: {@code <port> <user> <password> <root folder> [<authorized keys file>]}. The host key
 * is kept in {@code ~/.solrafen-standins/ssh/hostkey.ser}, so it stays the same between starts.
 * The server runs until the process is stopped.
 */
public final class SshServerStandIn {

    private static final Logger LOGGER = LoggerFactory.getLogger(SshServerStandIn.class);

    private SshServerStandIn() {
    }

    public static void main(String[] pArgs) throws Exception {
        if (pArgs.length < 4 || pArgs.length > 5) {
            System.err.println("usage: SshServerStandIn <port> <user> <password> <root folder> [<authorized keys file>]");
            System.exit(2);
        }
        quietLibraryLogs();
        SshServer server = start(Integer.parseInt(pArgs[0]), pArgs[1], pArgs[2], Paths.get(pArgs[3]),
                pArgs.length == 5 ? Paths.get(pArgs[4]) : null);
        System.out.println("SSH/SFTP stand-in listening on 127.0.0.1:" + server.getPort() + ", user " + pArgs[1]
                + ", root " + Paths.get(pArgs[3]).toAbsolutePath());
        Thread.currentThread().join();
    }

    /**
     * Starts the server and returns it; port 0 picks a free port ({@code getPort()} tells which).
     */
    public static SshServer start(int pPort, final String pUser, final String pPassword, Path pRoot, Path pAuthorizedKeys)
            throws IOException {
        final Path root = pRoot.toAbsolutePath().normalize();
        Files.createDirectories(root);

        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(pPort);
        Path keyDir = Paths.get(System.getProperty("user.home"), ".solrafen-standins", "ssh");
        Files.createDirectories(keyDir);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(keyDir.resolve("hostkey.ser")));
        server.setPasswordAuthenticator((user, password, session) -> pUser.equals(user) && equalsConstantTime(pPassword, password));
        if (pAuthorizedKeys != null) {
            server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(pAuthorizedKeys) {
                @Override
                protected boolean isValidUsername(String pName, ServerSession pSession) {
                    return pUser.equals(pName);
                }
            });
        } else {
            server.setPublickeyAuthenticator(null);
        }
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        LOGGER.info("SSH/SFTP stand-in started on 127.0.0.1:{} for {}", server.getPort(), root);
        return server;
    }

    private static boolean equalsConstantTime(String pExpected, String pGiven) {
        return pGiven != null && MessageDigest.isEqual(pExpected.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                pGiven.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The SSH library logs every packet at the default level of the logging back end. */
    private static void quietLibraryLogs() {
        org.slf4j.Logger sshd = LoggerFactory.getLogger("org.apache.sshd");
        if (sshd instanceof ch.qos.logback.classic.Logger) {
            ((ch.qos.logback.classic.Logger) sshd).setLevel(ch.qos.logback.classic.Level.WARN);
        }
    }
}
