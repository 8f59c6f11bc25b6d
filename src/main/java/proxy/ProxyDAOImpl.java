/*
 * Stores Proxy beans in a Properties object through the generic properties DAO, which is set to
 * read fields carrying an "m" prefix and to list entries under "pref.proxies". migrate upgrades a
 * proxy loaded from older preferences in two version-gated steps, run in order. The first rebuilds
 * the password from two scrambled fields. The second moves the pass id and calls the proxy's own
 * password migration. It returns true when either step restored a value.
 */
package proxy;

import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.ProductInfo;
import solrafen.frameworks.util.persistence.GenericDAOPropertiesImpl;

import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.util.Properties;

public class ProxyDAOImpl extends GenericDAOPropertiesImpl<Proxy, String> implements ProxyDAO 
{
  public static final String LIST_KEY = "pref.proxies";

  @Inject
  public ProxyDAOImpl(Properties properties) 
  {
    super(properties);
    // Bean fields are matched with an "m" prefix, the same form as the deprecated names
    // mPassScrambled, mScrambler and mPassId that migrate looks for.
    setFieldNamePrefix("m");
    setKeyForList(ProxyDAOImpl.LIST_KEY);
  }

  @Override
  public Proxy getObjectInstance() throws Exception 
  {
    // Supplies the blank bean, of DEFAULT type, that the base DAO fills from stored properties.
    return new Proxy(Proxy.Type.DEFAULT);
  }

  @Override
  public boolean migrate(Proxy pProxy, String prefsVersion, boolean useSecureStore) 
  {
    boolean migrated = false;
    
    if (ProductInfo.compareVersion(prefsVersion, "3.6.1") == -1) 
    {
      Field[] deprecatedFields = getDeprecatedFieldsForVersion("3.6.1");
      
      // Starting empty means a field that is absent from the deprecated set leaves its value
      // empty, so the password restore below is skipped.
      String passScrambled = "";
      String scrambler = "";
      // Read and remove the deprecated scrambled-password fields
      for(int i = 0; i < deprecatedFields.length; i++)
      {
        if (deprecatedFields[i].getName().equals("mPassScrambled")) 
        {
          passScrambled = getDeprecatedFieldValueAndRemove(pProxy, deprecatedFields[i]);
        }
        else if (deprecatedFields[i].getName().equals("mScrambler")) 
        {
          scrambler = getDeprecatedFieldValueAndRemove(pProxy, deprecatedFields[i]);
        }
      }

      // Without both scrambled fields no password is restored here; the 3.8.0 step below still
      // runs.
      if (null != passScrambled && !passScrambled.isEmpty() && null != scrambler && !scrambler.isEmpty()) 
      {
        // Both values are needed because the scrambler is the second input to unscramble.
        String passwordUnscrambled = MiscUtils.unscramble(passScrambled, scrambler);
        pProxy.setPass(passwordUnscrambled);
        // This step sets the result; so does the 3.8.0 step below.
        migrated = true;
      }
    }
    // This is a separate if, not an else. A store older than 3.6.1, such as "3.5.0", normally also
    // needs this step, so it passes through both.
    if (ProductInfo.compareVersion(prefsVersion, "3.8.0") == -1) 
    {
        Field[] deprecatedFields = getDeprecatedFieldsForVersion("3.8.0");
        for(int i = 0; i < deprecatedFields.length; i++)
        {
          if (deprecatedFields[i].getName().equals("mPassId")) 
          {
            pProxy.setPassId(getDeprecatedFieldValueAndRemove(pProxy, deprecatedFields[i]));
            // Set as soon as mPassId is found, whatever value it held.
            migrated = true;
          }
        }
        // Runs whenever this branch runs, even with no mPassId field, and its outcome never
        // changes the returned flag.
        pProxy.migratePasswordsFromDb(useSecureStore);
    }
    return migrated;
  }
}
