/*
 * Stand-in for the maker's common library (com.castify.common.net.http), which no registry
 * serves: only the members this program calls.
 */
package com.castify.common.net.http;

/** State a {@link CommandHandler} shares with the daemon; handlers may have none (null). */
public interface CommandContext {
}
