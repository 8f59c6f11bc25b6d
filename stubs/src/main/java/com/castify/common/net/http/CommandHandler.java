/*
 * Stand-in for the maker's common library (com.castify.common.net.http), which no registry
 * serves: only the members this program calls.
 */
package com.castify.common.net.http;

import java.io.IOException;

/** Answers the requests for one path of an {@link HttpDaemon}: "/" followed by its command. */
public interface CommandHandler {

    /** Answers one request. */
    void handleCommand(Request pRequest, Response pResponse) throws IOException;

    /** @return the command, the first segment of the paths this handler answers, e.g. "callback". */
    String getCommand();

    /** @return the handler's context, or null. */
    CommandContext getContext();

    /** Releases what the handler holds; called when the daemon is destroyed. */
    void tearDown();
}
