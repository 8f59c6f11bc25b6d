/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.awt.Desktop;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes the Mac application menu's Quit, About and Preferences items to methods of the program,
 * through {@link Desktop}. Off a Mac it does nothing.
 */
public final class OSXAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(OSXAdapter.class);

    private OSXAdapter() {
    }

    private static boolean available(Desktop.Action pAction) {
        return MiscUtils.isMac() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(pAction);
    }

    private static Object call(Object pTarget, Method pMethod) {
        try {
            return pMethod.invoke(pTarget);
        } catch (Exception e) {
            LOGGER.error("Mac handler " + pMethod.getName() + " failed: " + e, e);
            return null;
        }
    }

    /** Quit calls pMethod on pTarget; a Boolean result false cancels the quit. */
    public static void setQuitHandler(final Object pTarget, final Method pMethod) {
        if (!available(Desktop.Action.APP_QUIT_HANDLER)) {
            return;
        }
        Desktop.getDesktop().setQuitHandler((e, response) -> {
            Object r = call(pTarget, pMethod);
            if (Boolean.FALSE.equals(r)) {
                response.cancelQuit();
            } else {
                response.performQuit();
            }
        });
    }

    public static void setAboutHandler(final Object pTarget, final Method pMethod) {
        if (available(Desktop.Action.APP_ABOUT)) {
            Desktop.getDesktop().setAboutHandler(e -> call(pTarget, pMethod));
        }
    }

    public static void setPreferencesHandler(final Object pTarget, final Method pMethod) {
        if (available(Desktop.Action.APP_PREFERENCES)) {
            Desktop.getDesktop().setPreferencesHandler(e -> call(pTarget, pMethod));
        }
    }
}
