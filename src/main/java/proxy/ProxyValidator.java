/*
 * Checks a Proxy and collects every error as a message keyed to a view key of the proxy's type,
 * rather than stopping at the first one. A disabled proxy always yields an empty result. For an
 * enabled proxy it checks that the host is present, the port is set and in range, and credentials
 * are given for a secure HTTP proxy. It also rejects leading or trailing spaces on the host and
 * username.
 */
package proxy;

import solrafen.frameworks.ui.validation.ValidationMessages;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;
import com.jgoodies.validation.message.SimpleValidationMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyValidator implements Validator<Proxy>
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ProxyValidator.class);

  @Override
  public ValidationResult validate(Proxy pProxy)
  {
    ValidationResult result = new ValidationResult();
    // A disabled proxy is not used, so none of its fields are checked.
    if (!pProxy.isEnabled())
    {
      return result;
    }

    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("Validating proxy info: " + pProxy.getHost());
    }
    // The proxy has been chosen. Validate the proxy info.
    if (pProxy.getHost().length() == 0)
    {
      // The key comes from the current type, so the error is attached to that type's host field.
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD,
        Severity.ERROR, pProxy.getType().VKEY_HOST));
    }

    // -1 marks an unset port
    if (pProxy.getPort() == -1)
    {
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
              pProxy.getType().VKEY_PORT));
    } else if (pProxy.getPort() < 0 || pProxy.getPort() > 65535)
    {
      // Because -1 is handled above, a port such as -5 or 70000 gets the range error, while 0 and
      // 65535 pass.
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_PORT_RANGE, Severity.ERROR,
              pProxy.getType().VKEY_PORT));
    }

    // Credentials are required only for a secure HTTP proxy. Here getType() is HTTP, so the HTTP
    // keys match the current type.
    if (pProxy.isSecure() && pProxy.getType() == Proxy.Type.HTTP)
    {
      // Check to make sure required proxy info is present.
      if ( pProxy.getUsername().length() == 0)
      {
        result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
              Proxy.Type.HTTP.VKEY_USERNAME));
      }
      if (pProxy.getPass().length() == 0)
      {
        result.add(new SimpleValidationMessage(ValidationMessages.ERR_REQUIRED_FIELD, Severity.ERROR,
              Proxy.Type.HTTP.VKEY_PASS));
      }
    }

    // For example, " host" differs from its trimmed form and gets this error. An empty host passes
    // this check and only gets the required-field error.
    if (!pProxy.getHost().trim().equals(pProxy.getHost()))
    {
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_LEADING_TRAILING_SPACES,
        Severity.ERROR, pProxy.getType().VKEY_HOST));
    }

    if (!pProxy.getUsername().trim().equals(pProxy.getUsername()))
    {
      result.add(new SimpleValidationMessage(ValidationMessages.ERR_LEADING_TRAILING_SPACES,
              Severity.ERROR, pProxy.getType().VKEY_USERNAME));
    }
    return result;
  }
}
