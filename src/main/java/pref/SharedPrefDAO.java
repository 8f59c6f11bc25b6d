package pref;

import solrafen.frameworks.util.persistence.GenericDAO;

/**
 * DAO interface for the shared preference object
 * @param <T>
 * Generic class extending {@link SharedPref}
 * @see
 * solrafen.frameworks.util.persistence.GenericDAO
 */
public interface SharedPrefDAO<T extends SharedPref> extends GenericDAO<T, String>
{
    /**
     * Creates a preference object
     * @throws Exception if the preferences cannot be created
     * @return the created preferences
     */
    T create() throws Exception;
}
