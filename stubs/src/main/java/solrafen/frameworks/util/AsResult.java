/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of an operation that succeeded but may carry warnings for the user, one message each.
 */
public class AsResult {

    private final List<String> mMessages = new ArrayList<String>();

    /** Adds a warning message. */
    public void addMessage(String pMessage) {
        mMessages.add(pMessage);
    }

    /** @return the number of warnings. */
    public int size() {
        return mMessages.size();
    }

    /** @return all warnings, one per line. */
    public String getMessagesText() {
        return String.join("\n", mMessages);
    }

    @Override
    public String toString() {
        return getMessagesText();
    }
}
