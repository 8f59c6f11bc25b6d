/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.util.EventObject;

/** An error with its message and, where there is one, its cause. */
public class ErrorEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String mMessage;
    private final transient Throwable mCause;

    public ErrorEvent(Object pSource, String pMessage, Throwable pCause) {
        super(pSource);
        mMessage = pMessage;
        mCause = pCause;
    }

    /** @return the message for the user. */
    public String getMessage() {
        return mMessage;
    }

    /** @return the cause, or null. */
    public Throwable getCause() {
        return mCause;
    }
}
