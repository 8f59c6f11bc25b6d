/*
 * Stand-in for the maker's remoting framework (solrafen.frameworks.remote), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.remote;

/**
 * Supplies an access id and its secret key to a session, asked each time they are needed.
 */
public interface IdAndKeyAuthProvider {

    String getAccessId();

    String getSecretKey();
}
