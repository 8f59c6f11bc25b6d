/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.util.EventListener;

/** Notified of errors that happen away from the caller, e.g. while saving in the background. */
public interface ErrorListener extends EventListener {

    void errorOccurred(ErrorEvent pEvent);
}
