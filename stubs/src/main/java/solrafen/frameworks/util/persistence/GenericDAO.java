/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util.persistence), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.util.persistence;

import java.util.List;

/**
 * Saves and loads objects of one class.
 *
 * @param <T> the class of the objects
 * @param <ID> the class of their identifiers
 */
public interface GenericDAO<T, ID> {

    /** @return the saved object with the identifier pId (any value for a class without one), or null. */
    T find(ID pId);

    /** @return every saved object, loaded. */
    List<T> findAll();

    /** Saves pObject, replacing its earlier saved values. */
    void save(T pObject);

    /** Loads the saved values into the given objects. */
    @SuppressWarnings("unchecked")
    void refresh(T... pObjects);

    /** Removes the saved values of pObject. */
    void remove(T pObject);

    /** Removes the saved object with the identifier pId. */
    void removeById(ID pId);
}
