/*
 * Persistence contract for UserPref, inheriting all shared-preference DAO operations unchanged.
 */
package pref;

public interface UserPrefDAO extends SharedPrefDAO<UserPref> {

}
