/*
 * Stand-in for the maker's keychain framework (solrafen.frameworks.askeychain), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.askeychain;

/** A keychain could not store, find, encrypt or decrypt a secret. */
public class KeychainException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeychainException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
