/*
 * Holds the user's and the administrator's preferences side by side, so the user mail view can
 * compare each user mail setting with the admin default.
 */
package pref.mail;

import com.google.inject.Inject;

import pref.AdminPref;
import pref.UserPref;

public class PrefMailPM
{
  private final AdminPref mAdminPref;
  private final UserPref mUserPref;

  @Inject
  public PrefMailPM(UserPref pUserPref, AdminPref pAdminPref)
  {
    mUserPref = pUserPref;
    mAdminPref = pAdminPref;
  }

  public AdminPref getAdminPref()
  {
    return mAdminPref;
  }

  public UserPref getUserPref()
  {
    return mUserPref;
  }
}
