/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.swing), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.swing;

import javax.swing.SwingUtilities;

import com.google.common.eventbus.AsyncEventBus;

/**
 * A Guava event bus whose subscribers run on the Swing event thread: at once when the event is
 * posted on that thread, queued on it otherwise.
 */
public class SwingEventBus extends AsyncEventBus {

    /** @param pIdentifier the name of the bus, used in its log */
    public SwingEventBus(String pIdentifier) {
        super(pIdentifier, pTask -> {
            if (SwingUtilities.isEventDispatchThread()) {
                pTask.run();
            } else {
                SwingUtilities.invokeLater(pTask);
            }
        });
    }
}
