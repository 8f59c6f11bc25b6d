package pref;

/**
 * Admin preference DAO interface
 *
 */
public interface AdminPrefDAO extends SharedPrefDAO<AdminPref> {

}
