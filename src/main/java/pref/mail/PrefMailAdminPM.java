/*
 * Presentation model holding the AdminPref whose mail settings the admin mail view edits and
 * flags.
 */
package pref.mail;

import com.google.inject.Inject;

import pref.AdminPref;

public class PrefMailAdminPM
{
  private AdminPref mPref;

  @Inject
  public PrefMailAdminPM(AdminPref pPref)
  {
    mPref = pPref;
  }

  public AdminPref getPref()
  {
    return mPref;
  }

  public void setPref(AdminPref pPref)
  {
    mPref = pPref;
  }
}
