/*
 * Pairs the user and administrator preferences, so the user network view can compare each user
 * proxy edit against the admin values and the tab can reset to them.
 */
package pref.network;

import com.google.inject.Inject;

import pref.AdminPref;
import pref.UserPref;

public class PrefNetworkPM {
    private final AdminPref mAdminPref;

    private final UserPref mUserPref;

    @Inject
    public PrefNetworkPM(UserPref p_UserPref, AdminPref p_AdminPref) {
        mUserPref = p_UserPref;
        mAdminPref = p_AdminPref;
    }

    public AdminPref getAdminPref() {
        return mAdminPref;
    }

    public UserPref getUserPref() {
        return mUserPref;
    }
}
