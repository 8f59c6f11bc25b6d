/*
 * Persists MailConf keyed by String and migrates older stored preferences.
 */
package mail;

import solrafen.frameworks.util.persistence.GenericDAO;

public interface MailConfDAO extends GenericDAO<MailConf, String> {

	boolean migrate(MailConf pMailConf, String pPrefsVersion, boolean pShared);
}
