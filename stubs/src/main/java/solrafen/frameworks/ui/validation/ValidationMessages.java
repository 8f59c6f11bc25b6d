/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.validation), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.ui.validation;

import solrafen.frameworks.ui.res.ResourceManager;

/** Texts of the common validation messages, read from the framework's bundle. */
public final class ValidationMessages {

    public static final String ERR_REQUIRED_FIELD = text("validation.required-field");
    public static final String ERR_PORT_RANGE = text("validation.port-range");
    public static final String ERR_NEGATIVE = text("validation.negative");
    public static final String ERR_LEADING_TRAILING_SPACES = text("validation.leading-trailing-spaces");
    public static final String ERR_HOST_LENGTH = text("validation.host-length");
    public static final String ERR_USERNAME_LENGTH = text("validation.username-length");
    public static final String ERR_HOST_NODE_INVALID = text("validation.host-node-invalid");
    public static final String ERR_HOST_NODE_PORT_UNSET = text("validation.host-node-port-unset");
    public static final String ERR_EAR_UPLOAD_EMPTY = text("validation.ear-upload-empty");
    public static final String ERR_EAR_DOWNLOAD_EMPTY = text("validation.ear-download-empty");
    public static final String ERR_ENC_PASSWORDS_DONT_MATCH = text("validation.enc-passwords-dont-match");

    private ValidationMessages() {
    }

    private static String text(String pKey) {
        return ResourceManager.getDefaultResourceManager(ResourceManager.class).getString(pKey);
    }
}
