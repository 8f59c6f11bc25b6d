/*
 * Checks a User. A blank name is an error, and so is a non-blank name containing '*' or '?'. A
 * domain may be blank, but a non-blank domain must not contain those characters.
 */
package configurator;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of a validator for {@link User} objects.
 */
public class UserValidator implements Validator<User> 
{
	/**
	 * @see com.jgoodies.validation.Validator#validate(java.lang.Object)
	 */
	public ValidationResult validate(User pUser)
	{
		ValidationResult result = new ValidationResult();

		if (StringUtils.isBlank(pUser.getName()))
		{
			result.addError(Messages.getString("UserValidator.name.required.error"));
		}
		else if (pUser.getName().contains("*") || pUser.getName().contains("?"))
		{
			result.addError(Messages.getString("UserValidator.name.invalid-characters.error"));
		}
		if (!StringUtils.isBlank(pUser.getDomain()))
		{
			if (pUser.getDomain().contains("*") || pUser.getDomain().contains("?"))
			{
				result.addError(Messages.getString("UserValidator.domain.invalid-characters.error"));
			}
		}
		return result;
	}


}
