/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Starts programs. Environment maps given to these methods are added to this program's own. */
public final class ProcessUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtils.class);

    /** Longest command line Windows starts a program with. */
    private static final int MAX_COMMAND_LENGTH_WINDOWS = 32767;

    /** Longest command line allowed elsewhere (well below the usual 2 MB for arguments and environment). */
    private static final int MAX_COMMAND_LENGTH_OTHER = 1024 * 1024;

    private ProcessUtils() {
    }

    private static Process start(String[] pCommand, Map<String, String> pEnv) throws ProcessException {
        if (pCommand == null || pCommand.length == 0) {
            throw new ProcessException("No command given");
        }
        ProcessBuilder pb = new ProcessBuilder(pCommand);
        if (pEnv != null) {
            pb.environment().putAll(pEnv);
        }
        try {
            LOGGER.debug("Starting " + Arrays.toString(pCommand));
            return pb.start();
        } catch (IOException e) {
            throw new ProcessException("Cannot run " + pCommand[0] + ": " + e.getLocalizedMessage(), e);
        }
    }

    /** Reads a stream to its end on a thread of its own. */
    private static final class Drain extends Thread {
        private final InputStream mIn;
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

        Drain(InputStream pIn, String pName) {
            super(pName);
            mIn = pIn;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = mIn.read(buf)) >= 0;) {
                    mOut.write(buf, 0, n);
                }
            } catch (IOException e) {
                LOGGER.debug("Process stream closed: " + e.getLocalizedMessage());
            }
        }

        String text() throws InterruptedException {
            join();
            return new String(mOut.toByteArray(), Charset.defaultCharset());
        }
    }

    /**
     * Starts a program. The caller owns the returned process and its streams.
     */
    public static Process execProcess(String[] pCommand, Map<String, String> pEnv) throws ProcessException {
        return start(pCommand, pEnv);
    }

    /**
     * Runs a program to its end.
     *
     * @return its standard output and standard error, in that order
     */
    public static String[] execProcessAndWait(String[] pCommand, Map<String, String> pEnv) throws ProcessException {
        Process p = start(pCommand, pEnv);
        try {
            p.getOutputStream().close();
            Drain out = new Drain(p.getInputStream(), "process-out");
            Drain err = new Drain(p.getErrorStream(), "process-err");
            int code = p.waitFor();
            LOGGER.debug(pCommand[0] + " exited with " + code);
            return new String[] {out.text(), err.text()};
        } catch (IOException e) {
            throw new ProcessException(e.getLocalizedMessage(), e);
        } catch (InterruptedException e) {
            p.destroy();
            Thread.currentThread().interrupt();
            throw new ProcessException("Interrupted while waiting for " + pCommand[0], e);
        }
    }

    /**
     * Starts a program and returns at once; when it ends, pListener gets its exit code and output
     * (on a thread of this class). Destroying the returned process ends it early.
     */
    public static Process execProcessNonBlocking(final String[] pCommand, Map<String, String> pEnv,
            final ProcessListener pListener) throws ProcessException {
        final Process p = start(pCommand, pEnv);
        try {
            p.getOutputStream().close();
        } catch (IOException e) {
            LOGGER.debug("Cannot close the input of " + pCommand[0]);
        }
        final Drain out = new Drain(p.getInputStream(), "process-out");
        final Drain err = new Drain(p.getErrorStream(), "process-err");
        Thread waiter = new Thread("process-wait-" + pCommand[0]) {
            @Override
            public void run() {
                try {
                    int code = p.waitFor();
                    if (pListener != null) {
                        pListener.processFinished(code, out.text(), err.text());
                    }
                } catch (InterruptedException e) {
                    LOGGER.warn("Stopped waiting for " + pCommand[0]);
                }
            }
        };
        waiter.setDaemon(true);
        waiter.start();
        return p;
    }

    /**
     * @return the command as one line, arguments with spaces or quotes in double quotes
     * @throws ProcessCommandLengthException if the line is too long to start on this system
     */
    public static String commandStringFromArray(String[] pCommand) throws ProcessCommandLengthException {
        StringBuilder sb = new StringBuilder();
        for (String arg : pCommand) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            String a = (arg == null) ? "" : arg;
            if (a.isEmpty() || a.matches(".*[\\s\"'].*")) {
                sb.append('"').append(a.replace("\"", "\\\"")).append('"');
            } else {
                sb.append(a);
            }
        }
        int max = MiscUtils.isWindows() ? MAX_COMMAND_LENGTH_WINDOWS : MAX_COMMAND_LENGTH_OTHER;
        if (sb.length() > max) {
            throw new ProcessCommandLengthException("The command is " + sb.length()
                    + " characters long; at most " + max + " can be run");
        }
        return sb.toString();
    }
}
