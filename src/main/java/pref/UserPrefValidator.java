/*
 * Validates UserPref objects through SharedPrefValidator, with the License handed in by Guice when
 * injected.
 */
package pref;

import solrafen.frameworks.util.License;

import com.google.inject.Inject;

public class UserPrefValidator extends SharedPrefValidator<UserPref>
{
  public UserPrefValidator()
  {
    // Nothing to do here
  }

  @Inject
  public UserPrefValidator(License pLicense)
  {
    super(pLicense);
  }
}
