/*
 * Finds the program's windows by polling Window.getWindows every 100 ms for up to a minute,
 * searches their components, menus included, with predicates, and presses buttons and menu items
 * by posting clicks to the event thread so a modal dialog they open cannot block the caller. Each
 * wait that runs out ends in an AssertionError naming what was looked for.
 */
package calsalor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** Starts the program and finds and presses the parts of its windows, as a user would. */
final class Programs {

    private Programs() {
    }

    /** Starts the program in its test mode with fresh settings; returns its main window. */
    static JFrame startInTestMode() throws Exception {
        // A fresh temporary folder as the settings base, set before starting, so the run sees no
        // settings left by an earlier one.
        System.setProperty("environment.base.tests.dir",
                Files.createTempDirectory("calsalor-test").toString());
        Main.main(new String[] { "-t" });
        return waitForMainFrame();
    }

    /** The showing main frame, after at most a minute. */
    static JFrame waitForMainFrame() throws InterruptedException {
        return (JFrame) waitForWindow("mainFrame", Frame.class);
    }

    /** The first showing window of the type whose name is the given one (any name when null). */
    static Window waitForWindow(String pName, Class<? extends Window> pType) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                // A null name matches any showing window of the type.
                if (pType.isInstance(w) && w.isShowing() && (pName == null || pName.equals(w.getName()))) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window " + pName + " of " + pType.getSimpleName());
    }

    /** The first showing window holding a component that matches. */
    static Window waitForWindowWith(Predicate<Component> pMatch) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                // A window matches when the predicate holds for itself or any component found
                // inside it.
                if (w.isShowing() && !find(w, pMatch).isEmpty()) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window with the component looked for");
    }

    /** The components of pRoot (itself included) that match, depth first. */
    static List<Component> find(Component pRoot, Predicate<Component> pMatch) {
        List<Component> result = new ArrayList<>();
        if (pMatch.test(pRoot)) {
            result.add(pRoot);
        }
        // A JMenu keeps its items in its popup menu rather than among its components, so
        // getMenuComponents is walked; other containers are walked through their children.
        if (pRoot instanceof JMenu) {
            for (Component c : ((JMenu) pRoot).getMenuComponents()) {
                result.addAll(find(c, pMatch));
            }
        } else if (pRoot instanceof Container) {
            for (Component c : ((Container) pRoot).getComponents()) {
                result.addAll(find(c, pMatch));
            }
        }
        return result;
    }

    /** Matches a button or menu item by its text. */
    static Predicate<Component> text(String pText) {
        // The text must be equal, so a button reading OK does not match one reading OK all.
        return c -> c instanceof AbstractButton && pText.equals(((AbstractButton) c).getText());
    }

    /** Presses, later on the event thread, the button of pRoot with the text (it may open a modal dialog). */
    static void press(Component pRoot, String pText) {
        List<Component> found = find(pRoot, text(pText));
        if (found.isEmpty()) {
            throw new AssertionError("No button " + pText);
        }
        // When several match, the first depth first is pressed.
        AbstractButton button = (AbstractButton) found.get(0);
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Presses the button of pWindow with the text and waits until the window has closed. */
    static void close(Window pWindow, String pText) throws InterruptedException {
        press(pWindow, pText);
        // Waits at most a minute for the window to hide before failing.
        for (int i = 0; i < 600 && pWindow.isShowing(); i++) {
            Thread.sleep(100);
        }
        if (pWindow.isShowing()) {
            throw new AssertionError("Still showing after " + pText);
        }
    }

    /** Posts a mouse release on pComponent, as after a click on it (the panes follow the selection on those). */
    static void mouseRelease(Component pComponent) {
        // A left-button release at (1, 1) with one click, stamped with the current time; posting
        // it to the system queue has the event thread deliver it in order with other events.
        java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new java.awt.event.MouseEvent(pComponent,
                java.awt.event.MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1, 1, 1, false,
                java.awt.event.MouseEvent.BUTTON1));
    }

    /** Chooses, later on the event thread, the menu item pItem of the menu pMenu of the main window. */
    static void chooseMenu(JFrame pFrame, String pMenu, String pItem) {
        JMenuBar bar = pFrame.getJMenuBar();
        // Menus are tried in bar order; one whose text matches but lacks the item doesn't end the
        // search, so a later menu with the same text is tried.
        for (int i = 0; i < bar.getMenuCount(); i++) {
            if (pMenu.equals(bar.getMenu(i).getText())) {
                List<Component> items = find(bar.getMenu(i), text(pItem));
                if (!items.isEmpty()) {
                    JMenuItem item = (JMenuItem) items.get(0);
                    SwingUtilities.invokeLater(item::doClick);
                    return;
                }
            }
        }
        throw new AssertionError("No menu item " + pMenu + " > " + pItem);
    }
}
