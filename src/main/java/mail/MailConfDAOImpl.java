/*
 * Stores MailConf in a Properties object, using the field name prefix "m", and upgrades
 * preferences saved by older versions. migrate first tries to rebuild the password from a
 * scrambled value and its seed, both removed from the store. It then moves the key id into the
 * bean and hands the password over to the password store. It returns true if either step applied.
 */
package mail;

import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.ProductInfo;
import solrafen.frameworks.util.persistence.GenericDAOPropertiesImpl;

import java.lang.reflect.Field;
import java.util.Properties;

public class MailConfDAOImpl extends GenericDAOPropertiesImpl<MailConf, String> implements MailConfDAO {


	public MailConfDAOImpl(Properties pProperties) {
		super(pProperties);
		setFieldNamePrefix("m");
	}

	@Override
	public boolean migrate(MailConf pMailConf, String pPrefsVersion, boolean pShared) {
		boolean migrated = false;
		// Runs only when compareVersion returns -1 for the stored version against 3.6.1. A version
		// older than both thresholds runs both steps in order.
		if(ProductInfo.compareVersion(pPrefsVersion, "3.6.1") == -1) {
			String scrambler = null;
			// The seed stored under the "mail.scrambler" key wins. The deprecated field is read
			// only when that key was absent.
			scrambler = (String) getProperties().remove("mail.scrambler");
			Field[] deprecatedFields = getDeprecatedFieldsForVersion("3.6.1");
			String passScrambled = "";
			for(int i = 0; i < deprecatedFields.length; i++) {
				if(deprecatedFields[i].getName().equals("mAuthPassScrambled")) {
					passScrambled = getDeprecatedFieldValueAndRemove(pMailConf, deprecatedFields[i]);
				} else if(scrambler == null && deprecatedFields[i].getName().equals("mScrambler")) {
					scrambler = getDeprecatedFieldValueAndRemove(pMailConf, deprecatedFields[i]) ;
				}
			}
			// Without both values no password is restored here; the 3.8.0 step below still runs.
			if(passScrambled != null && !passScrambled.isEmpty() && scrambler != null && !scrambler.isEmpty()) {
				String passwordUnscrambled = MiscUtils.unscramble(passScrambled, scrambler);
				pMailConf.setAuthPass(passwordUnscrambled);
				migrated = true;
			} else {
				migrated = false;
			}
		}
		if(ProductInfo.compareVersion(pPrefsVersion, "3.8.0") == -1){
			Field[] deprecatedFields = getDeprecatedFieldsForVersion("3.8.0");
			for(int i = 0; i < deprecatedFields.length; i++) {
				if(deprecatedFields[i].getName().equals("mAuthPassId")) {
					pMailConf.setAuthPassId(getDeprecatedFieldValueAndRemove(pMailConf, deprecatedFields[i]));
				}
			}
			// The key id must be set just before this call, since the password holder reads it
			// through getAuthPassId.
			pMailConf.migratePasswordsFromDb(pShared);
			migrated = true;
		}
		return migrated;
	}

}
