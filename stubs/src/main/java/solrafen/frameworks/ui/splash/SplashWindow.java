/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.splash), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.splash;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start-up splash: the JVM's own splash screen when the program was started with one
 * ({@code -splash:}), else an undecorated window with the image in the middle of the screen.
 */
public final class SplashWindow {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(SplashWindow.class);

    /** The splash window shown by {@link #splash(Class, String)}, or null. */
    private static JWindow sWindow;

    private SplashWindow() {
    }

    /**
     * @return whether the JVM shows its own splash screen
     */
    public static boolean isNativeSplashScreen() {
        return !GraphicsEnvironment.isHeadless() && SplashScreen.getSplashScreen() != null;
    }

    /**
     * Shows the image as splash unless the JVM already shows one; nothing when there is no
     * display or no such image.
     * @param pClass the class the image path is read beside
     * @param pImagePath the image path, e.g. {@code /splash.png}
     * @throws InterruptedException when interrupted while the window is made
     * @throws InvocationTargetException when the window cannot be made
     */
    public static void splash(final Class<?> pClass, final String pImagePath)
            throws InterruptedException, InvocationTargetException {
        if (isNativeSplashScreen() || GraphicsEnvironment.isHeadless()) {
            return;
        }
        final URL url = pClass.getResource(pImagePath);
        if (url == null) {
            LOGGER.debug("No splash image " + pImagePath);
            return;
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (sWindow != null) {
                    return;
                }
                sWindow = new JWindow();
                sWindow.getContentPane().add(new JLabel(new ImageIcon(url)));
                sWindow.pack();
                sWindow.setLocationRelativeTo(null);
                sWindow.setVisible(true);
            }
        });
    }

    /**
     * Closes the splash once the events already queued (such as a launched application's start)
     * have been handled.
     */
    public static void disposeSplash() {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (sWindow != null) {
                    sWindow.dispose();
                    sWindow = null;
                }
                SplashScreen nativeSplash = SplashScreen.getSplashScreen();
                if (nativeSplash != null && nativeSplash.isVisible()) {
                    nativeSplash.close();
                }
            }
        });
    }
}
