package proxy;

import solrafen.frameworks.util.persistence.GenericDAO;

/**
 * A Data Access Object for persisting Proxy objects.
 */
public interface ProxyDAO extends GenericDAO<Proxy, String> {

  /**
   * Upgrades a proxy loaded from preferences written by prefsVersion; returns whether it was
   * migrated.
   */
  public boolean migrate(Proxy proxy, String prefsVersion, boolean useSecureStore);
  
}
