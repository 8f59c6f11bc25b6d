/*
 * Checks a Peer's connection settings and collects every problem into one ValidationResult, each
 * message keyed by the property it concerns. The host decides whether an SSH port is needed: a
 * host that parses as a URL and passes NetworkUtils.isNodeSupported skips the SSH checks, while
 * anything else must supply one. The other checks run independently, so one call can report
 * several errors, and storage settings are checked last by a validator chosen from the storage
 * type.
 */
package connection;

import solrafen.frameworks.ui.validation.ValidationMessages;

import com.valrinex.sdk.nodecommand.util.NetworkUtils;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;
import com.jgoodies.validation.message.SimpleValidationMessage;

import java.net.MalformedURLException;
import java.net.URL;

public class PeerValidator implements Validator<Peer> {

  public static final int NAME_MAX = 256;
  /**
   * Built once at class load from the limit, so the message always quotes the same number the name
   * check uses.
   */
  public static final String NAME_MAX_MSG =
    Messages.getMessage("PeerValidator.error.name-length", NAME_MAX);

  @Override
  public ValidationResult validate(Peer pPeer) {
    ValidationResult result = new ValidationResult();

    // Host, user and name are read with length() directly, so the peer must return non-null
    // strings for them.
    if (pPeer.getHost().length() == 0) {
      result.add(
        new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR, "host"));
    }
    else {
      URL hostNodeUrl = null;

      try {
        hostNodeUrl = new URL(pPeer.getHost());

        // Host node URL string parsed successfully, perform more detailed validation.
        if (!NetworkUtils.isNodeSupported(hostNodeUrl)) {
          // Clearing the URL sends an unsupported node address into the SSH port checks below,
          // just like an unparseable host.
          hostNodeUrl = null;
        }
        else if (hostNodeUrl.getPort() == -1) {
          // A missing port is only a warning, not an error.
          result.add(new SimpleValidationMessage(ValidationMessages.ERR_HOST_NODE_PORT_UNSET,
                                                 Severity.WARNING, "host"));
        }
      }
      catch (MalformedURLException e) {

        // Host string is not properly formatted URL.
        // Ignore the exceptions, and fall through to post-URL checks below.
      }

      // Null here means the host failed to parse or was rejected as unsupported above.
      if (hostNodeUrl == null) {

        // Minus one marks an unset port; any other value outside 0 to 65535, for example 70000,
        // gets the range error instead.
        if (pPeer.getSshPort() == -1) {
          result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD,
                                                 Severity.ERROR, "sshPort"));
        }
        else if (pPeer.getSshPort() < 0 || pPeer.getSshPort() > 65535) {
          result.add(
            new SimpleValidationMessage(ValidationMessages.ERR_PORT_RANGE, Severity.ERROR,
                                        "sshPort"));
        }
      }
    }
    // Runs outside the empty-host branch, so an overlong host gets this error on top of any URL or
    // SSH port findings.
    if (pPeer.getHost().length() > 256) {
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_HOST_LENGTH, Severity.ERROR,
                                             "host"));
    }
    if (pPeer.getUser().length() > 256) {
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_USERNAME_LENGTH, Severity.ERROR,
                                             "user"));
    }
    // An empty user is an error only when public key auth is on.
    if (pPeer.isPublicKeyAuth() && (pPeer.getUser().length() == 0)) {
      result.add(
        new SimpleValidationMessage(Messages.getString("PeerValidator.error.user-required-for-key-auth"),
                                    Severity.ERROR, "user"));
    }
    // Same convention as the SSH port, but required for every host.
    if (pPeer.getFaspPort() == -1) {
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
                                             "faspPort"));
    }
    else if (pPeer.getFaspPort() < 0 || pPeer.getFaspPort() > 65535) {
      result.add(
        new SimpleValidationMessage(ValidationMessages.ERR_PORT_RANGE, Severity.ERROR, "faspPort"));
    }
    if (pPeer.getBrowseConnTimeoutS() == -1) {
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
                                             "browseConnTimeoutS"));
    }
    if (pPeer.getName().length() > NAME_MAX) {
      result.add(new SimpleValidationMessage(NAME_MAX_MSG, Severity.ERROR, "name"));
    }
    // Null and empty pass phrases are treated alike, and only when that direction is enabled.
    if (pPeer.isEncAtRestUp() && ((pPeer.getEncAtRestUpPass() == null) || pPeer.getEncAtRestUpPass().isEmpty())) {
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_EAR_UPLOAD_EMPTY, Severity.ERROR,"name"));
    }
    if (pPeer.isDecAtRestDown() && ((pPeer.getDecAtRestDownPass() == null) || pPeer.getDecAtRestDownPass().isEmpty())) {
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_EAR_DOWNLOAD_EMPTY, Severity.ERROR,"name"));
    }

    // Storage messages are merged into the same result, so callers see peer and storage errors
    // together.
    result.addAllFrom(CxnUtils.createStorageValidator(pPeer.getStorageType()).validate(pPeer.getStorage()));
    return result;
  }
}
