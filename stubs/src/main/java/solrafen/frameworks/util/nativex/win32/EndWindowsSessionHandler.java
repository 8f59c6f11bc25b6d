/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util.nativex.win32), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.util.nativex.win32;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Would answer Windows' log-off and shut-down messages for a frame. Hearing them needs native
 * access, which this stand-in does not have, so it does nothing, on
 * Windows or elsewhere. The program's own shutdown hook still runs when the system ends it.
 */
public class EndWindowsSessionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(EndWindowsSessionHandler.class);

    /** What the program does when the Windows session ends. */
    public interface EndWindowsSessionListener {

        /** The log-off was cancelled after the program had agreed to it. */
        void logOffCancelled();

        /** The session ends: the program must exit now. */
        void exitApplication();

        void errorOccurred(Throwable pThrowable);

        /** @return whether the program agrees to the session ending now. */
        boolean canExit();
    }

    public EndWindowsSessionHandler(JFrame pFrame, EndWindowsSessionListener pListener) {
        LOGGER.debug("Windows session end is not watched by this build");
    }
}
