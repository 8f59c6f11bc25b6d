/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.util;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solrafen.frameworks.util.MiscUtils;

/**
 * Opens files and folders with the desktop's default application: through the program named by
 * the system property {@code solrafen.openfile.command} if set (it gets the path as its argument),
 * else through {@link Desktop}, else with {@code xdg-open} (Linux), {@code open} (Mac) or
 * {@code start} (Windows).
 */
public final class OpenFileHelper {

    /** System property naming the program that opens files instead of the desktop's. */
    public static final String COMMAND_PROPERTY = "solrafen.openfile.command";

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenFileHelper.class);

    private OpenFileHelper() {
    }

    /**
     * Opens pPath with its default application; returns once that is started.
     *
     * @throws IOException if the file does not exist or nothing can open it
     */
    public static void openFile(String pPath) throws IOException {
        if (pPath == null) {
            throw new FileNotFoundException("No file to open");
        }
        File file = new File(pPath);
        if (!file.exists()) {
            throw new FileNotFoundException(pPath);
        }
        String command = System.getProperty(COMMAND_PROPERTY);
        if (command != null && !command.trim().isEmpty()) {
            run(command.trim(), file);
            return;
        }
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            try {
                Desktop.getDesktop().open(file);
                return;
            } catch (IOException | UnsupportedOperationException e) {
                LOGGER.debug("The desktop cannot open " + pPath + ": " + e.getLocalizedMessage());
            }
        }
        if (MiscUtils.isWindows()) {
            new ProcessBuilder("cmd", "/c", "start", "\"\"", file.getAbsolutePath()).start();
        } else {
            run(MiscUtils.isMac() ? "open" : "xdg-open", file);
        }
    }

    private static void run(String pProgram, File pFile) throws IOException {
        LOGGER.debug("Opening " + pFile + " with " + pProgram);
        new ProcessBuilder(pProgram, pFile.getAbsolutePath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
}
