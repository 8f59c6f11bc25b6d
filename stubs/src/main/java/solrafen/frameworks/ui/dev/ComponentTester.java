/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.dev), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.dev;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Development helper: shows one component on its own, a window as it is and any other component
 * in a frame titled with its class name. The VM ends when that window is closed.
 */
public final class ComponentTester {

    private ComponentTester() {
    }

    /**
     * Shows the component on the event dispatch thread.
     * @param pComponent a window, dialog or any other component
     */
    public static void start(final Component pComponent) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                show(pComponent);
            }
        });
    }

    /**
     * Shows the component at once; call on the event dispatch thread.
     * @param pComponent a window, dialog or any other component
     */
    static void show(final Component pComponent) {
        Window window;
        if (pComponent instanceof Window) {
            window = (Window) pComponent;
            if (window instanceof JDialog) {
                ((JDialog) window).setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            } else if (window instanceof JFrame) {
                ((JFrame) window).setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            }
        } else {
            JFrame frame = new JFrame(pComponent.getClass().getSimpleName());
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(pComponent);
            window = frame;
        }
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(final WindowEvent pEvent) {
                System.exit(0);
            }
        });
        if (window.getWidth() == 0 || window.getHeight() == 0) {
            window.pack();
        }
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }
}
