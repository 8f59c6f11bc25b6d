/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps error listeners and notifies them. */
public class ErrorSupport {

    private final CopyOnWriteArrayList<ErrorListener> mListeners = new CopyOnWriteArrayList<ErrorListener>();

    public void addErrorListener(ErrorListener pListener) {
        if (pListener != null) {
            mListeners.addIfAbsent(pListener);
        }
    }

    public void removeErrorListener(ErrorListener pListener) {
        mListeners.remove(pListener);
    }

    /** Tells every listener, in the order they were added, of an error of pSource. */
    public void fireErrorOccurred(Object pSource, String pMessage, Throwable pCause) {
        ErrorEvent event = new ErrorEvent(pSource, pMessage, pCause);
        for (ErrorListener l : mListeners) {
            l.errorOccurred(event);
        }
    }
}
