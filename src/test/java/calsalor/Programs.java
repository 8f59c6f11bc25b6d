package calsalor;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFrame;

/** Waits for the windows the program opens. */
final class Programs {

    private Programs() {
    }

    /** The showing main frame, after at most a minute. */
    static JFrame waitForMainFrame() throws InterruptedException {
        return (JFrame) waitForWindow("mainFrame", Frame.class);
    }

    /** The first showing window of the type whose name is the given one (any name when null). */
    static Window waitForWindow(String pName, Class<? extends Window> pType) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (pType.isInstance(w) && w.isShowing() && (pName == null || pName.equals(w.getName()))) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window " + pName + " of " + pType.getSimpleName());
    }
}
