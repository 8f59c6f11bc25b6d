/*
 * Holds the injected administrator preferences, which the admin network view reads its proxy beans
 * from and the admin tab resets.
 */
package pref.network;

import com.google.inject.Inject;

import pref.AdminPref;

public class PrefNetworkAdminPM {
    private AdminPref mPref;

    @Inject
    public PrefNetworkAdminPM(AdminPref p_Pref) {
        mPref = p_Pref;
    }

    public AdminPref getPref() {
        return mPref;
    }

    public void setPref(AdminPref p_Pref) {
        mPref = p_Pref;
    }
}
