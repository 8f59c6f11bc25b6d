/*
 * Keeps an in-memory list of ATS subscriptions in sync with two Properties stores, a shared one
 * and a per-user one. Each store holds a comma-separated id list under ATS_SUBSCRIPTIONS and one
 * JSON entry per id under ATS_SUBSCRIPTION_<id>. The active id is kept only in the user store. The
 * constructor loads the shared entries and then the user entries into the list model, drops
 * entries that are unreadable or lack a valid API key, and saves back if it dropped any. Callers
 * change the list through the add, remove and setActive methods, then call saveAll to write both
 * stores.
 */
package connection.ats;

import solrafen.frameworks.askeychain.KeychainException;

import com.valrinex.ats.client.model.AtsSubscription;
import com.valrinex.common.utils.JsonProcessor;
import com.jgoodies.binding.list.ArrayListModel;

import connection.ats.model.SubscriptionFace;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

public class AtsSubscriptionManager
{

  private static final Logger LOGGER = LoggerFactory.getLogger(AtsSubscriptionManager.class);
  static final String ATS_SUBSCRIPTIONS_KEY = "ATS_SUBSCRIPTIONS";
  /**
   * Prefix of each per-subscription key; a subscription with id "abc" is stored under
   * ATS_SUBSCRIPTION_abc.
   */
  static final String ATS_SUBSCRIPTION_PREFIX = "ATS_SUBSCRIPTION_";
  static final String ATS_SUBSCRIPTION_ACTIVE = "ATS_SUBSCRIPTION_ACTIVE";
  static final String SUBSCRIPTIONS_SEPARATOR = ",";

  private final Properties mSharedProperties;
  private final Properties mUserProperties;
  private final ArrayListModel<SubscriptionFace> mListModel;
  /**
   * Either null or one of the list entries; it is persisted by id, and only into the user
   * properties.
   */
  private SubscriptionFace mActiveSubscription;

  public AtsSubscriptionManager(Properties pSharedProperties, Properties pUserProperties) throws Exception
  {
    this.mSharedProperties = pSharedProperties;
    this.mUserProperties = pUserProperties;
    this.mListModel = new ArrayListModel<>();
    try
    {
      // Both loads can set mActiveSubscription, so if both stores hold the active id, the user
      // entry loaded second wins; &= keeps ok false once either load has discarded something.
      boolean ok = load(this.mSharedProperties, true);
      ok &= load(this.mUserProperties, false);
      LOGGER.info(
          "Loaded Ats subscription manager with [" + this.mListModel.size() + "] subscriptions. Active [" +
              (this.mActiveSubscription == null ? "" : this.mActiveSubscription.getAtsSubscription().getId()) +
              "]");
      if (ok)
      {
        // no changes. Don't write anything.
      }
      else
      {
        // something was changed. E.g. some invalid ats subscriptions got removed.
        saveAll();
      }
      return;
    }
    catch (KeychainException e)
    {
      // Keychain failures raised while loading, such as decrypting or migrating a password, are
      // rethrown with a message about the API key.
      throw new KeychainException("Unable to decrypt API Key", e);
    }
  }

  /**
   * Starts with empty stores and loads nothing; copy() builds on this.
   */
  AtsSubscriptionManager()
  {
    this.mSharedProperties = new Properties();
    this.mUserProperties = new Properties();
    this.mListModel = new ArrayListModel<>();
  }

  public ArrayListModel<SubscriptionFace> getListModel()
  {
    return mListModel;
  }

  /**
   * String.split drops trailing empty strings, so the "a,b," that save writes yields {a, b}. A
   * missing or empty value gives an empty set, and duplicate ids collapse into one.
   */
  private Set<String> getAllIds(Properties pProps)
  {
    Set<String> result = new HashSet<>();
    String allIds = pProps.getProperty(ATS_SUBSCRIPTIONS_KEY);
    if (allIds == null || allIds.length() == 0)
    {
      return result;
    }
    String[] ids = allIds.split(SUBSCRIPTIONS_SEPARATOR);
    result.addAll(Arrays.asList(ids));
    return result;
  }

  /**
   * Tags the parsed entry with the store it came from. A null input (no entry for that id) or a
   * parse IOException gives null, which load treats as an entry to discard.
   */
  private SubscriptionFace loadSubscription(String pJson, boolean pShared)
  {
    if (pJson == null)
    {
      return null;
    }
    SubscriptionFace result = null;
    try
    {
      result = (SubscriptionFace) JsonProcessor.DEFAULT.fromString(pJson, SubscriptionFace.class);
      result.setShared(pShared);
      return result;
    }
    catch (IOException io)
    {
      LOGGER.warn("Unable to build an ats subscription from [" + pJson + "]");
      return null;
    }
  }

  private SubscriptionFace loadSubscription(String pId, Properties pProps, boolean pShared)
  {
    return loadSubscription(pProps.getProperty(ATS_SUBSCRIPTION_PREFIX + pId), pShared);
  }

  /**
   * Takes the entry out of the store and deletes its stored password only if its JSON still
   * parses; returns whether that happened.
   */
  private boolean removeSubscription(String pId, Properties pProps, boolean pShared)
  {
    SubscriptionFace old = loadSubscription((String) pProps.remove(ATS_SUBSCRIPTION_PREFIX + pId), pShared);
    if (old != null)
    {
      old.deletePassword(pShared);
    }
    return (old != null);
  }

  /**
   * The password is encrypted and the current product version stamped before serializing, so a
   * later load sees a version and does not migrate from the database. A serialization error is
   * only logged, and the previous entry stays in place.
   */
  private void storeSubscription(SubscriptionFace pSub, Properties pProps)
  {
    pSub.encryptPassword(pSub.isShared());
    pSub.setProductVersion(Environment.getProductInfo().getVersion());
    try
    {
      pProps.setProperty(ATS_SUBSCRIPTION_PREFIX + pSub.getAtsSubscription().getId(),
          JsonProcessor.DEFAULT.toString(pSub));
    }
    catch (IOException io)
    {
      LOGGER.warn("Unable to store ats subscription [" + pSub + "]");
    }
  }

  private boolean load(Properties pProps, boolean pShared) throws KeychainException
  {
    Set<String> ids = getAllIds(pProps);
    // the active subscription is only kept in the user properties
    String active = this.mUserProperties.getProperty(ATS_SUBSCRIPTION_ACTIVE);
    boolean result = true;
    for (String id : ids)
    {
      SubscriptionFace ats = loadSubscription(id, pProps, pShared);
      if (ats == null)
      {
        // discard invalid ats subscription
        result = false;
      }
      else
      {
        if (active != null && active.equals(id))
        {
          // Set before the API key check, so the discard branch below must clear it again if this
          // entry turns out invalid.
          this.mActiveSubscription = ats;
        }
        // An entry with no product version first has its password migrated from the database, and
        // then decrypted like any other.
        if (ats.getProductVersion() == null || ats.getProductVersion().isEmpty())
        {
          ats.migratePasswordFromDb(pShared);
        }
        ats.decryptPassword(pShared);
        if (ats.getApiKey() == null || !ats.getApiKey().isValid())
        {
          // discard invalid ats subscription
          StringBuilder reason = new StringBuilder();
          if (ats.getApiKey() == null)
          {
            reason.append("No Api key found in");
          }
          else if (!ats.getApiKey().isValid())
          {
            reason.append("Invalid Api key found in");
          }
          AtsSubscription sub = ats.getAtsSubscription();
          LOGGER.warn("Discarding subscription with id [" + sub.getId() + "] and subscription id [" +
              sub.getSubscriptionId() + "]. " + reason.toString() + "[" +
              pProps.getProperty(ATS_SUBSCRIPTION_PREFIX + id) + "]");
          // Removes the active key from the store being loaded as well as clearing the field, so a
          // dropped entry is not left marked active.
          if (this.mActiveSubscription == ats)
          {
            pProps.remove(ATS_SUBSCRIPTION_ACTIVE);
            this.mActiveSubscription = null;
          }
          result = false;
        }
        else
        {
          this.mListModel.add(ats);
        }
      }
    }
    return result;
  }

  /**
   * Writes the list entries whose shared flag equals pShared and reports whether the store
   * changed. Example: the store holds a and b, and the list holds b and a changed c. Then c is
   * stored, a is removed with its password, b is left as is, and the id list becomes b and c.
   */
  private boolean save(Properties pProps, boolean pShared)
  {
    Set<String> oldIds = getAllIds(pProps);
    Set<String> ids = new HashSet<>();
    boolean modified = false;
    for (int i = 0; i < this.mListModel.size(); i++)
    {
      SubscriptionFace atsf = (SubscriptionFace) this.mListModel.get(i);
      if (atsf.isShared() == pShared)
      {
        String id = atsf.getAtsSubscription().getId();
        SubscriptionFace old = loadSubscription(id, pProps, pShared);
        // Only entries whose stored JSON parses to something unequal are rewritten; a missing
        // stored entry compares unequal and is written.
        if (!atsf.equals(old))
        {
          modified = true;
          storeSubscription(atsf, pProps);
        }

        ids.add(id);
      }
    }
    for (String id : ids)
    {
      oldIds.remove(id);
    }
    // Ids still left here are in the store but no longer in the list for this side.
    if (oldIds.size() > 0)
    {
      modified = true;
      for (String id : oldIds)
      {
        removeSubscription(id, pProps, pShared);
      }
    }
    String oldActive = pProps.getProperty(ATS_SUBSCRIPTION_ACTIVE);
    // Same id, or both null, leaves the key alone; a different id is written; a cleared field
    // removes the key.
    if (!pShared)
    {
      // the active subscription is only kept in the user properties
      if (((this.mActiveSubscription != null) &&
          (!this.mActiveSubscription.getAtsSubscription().getId().equals(oldActive))) ||
          ((this.mActiveSubscription == null) && (oldActive != null)))
      {
        modified = true;
        if (this.mActiveSubscription == null)
        {
          if (oldActive != null)
          {
            pProps.remove(ATS_SUBSCRIPTION_ACTIVE);
          }
        }
        else
        {
          pProps.setProperty(ATS_SUBSCRIPTION_ACTIVE, this.mActiveSubscription.getAtsSubscription().getId());
        }
      }
    }
    // Each id gets a trailing separator, e.g. "a,b,", which getAllIds tolerates. The set's
    // iteration order is not fixed, so the written order may change between saves.
    String uuids = "";
    for (String uuid : ids)
    {
      uuids = uuids + uuid + SUBSCRIPTIONS_SEPARATOR;
    }
    pProps.setProperty(ATS_SUBSCRIPTIONS_KEY, uuids);
    return modified;
  }

  /**
   * The non-short-circuit | runs the user save even when the shared save already reported a
   * change.
   */
  public boolean saveAll()
  {
    return save(this.mSharedProperties, true) | save(this.mUserProperties, false);
  }

  public SubscriptionFace getActiveSubscription()
  {
    return this.mActiveSubscription;
  }

  /**
   * Not persisted until saveAll; the argument is not checked against the list.
   */
  public void setActiveSubscription(SubscriptionFace pActiveSubscription)
  {
    this.mActiveSubscription = pActiveSubscription;
  }

  public SubscriptionFace getSubscription(String pId)
  {

    for (int i = 0; i < this.mListModel.size(); i++)
    {
      if (((SubscriptionFace) this.mListModel.get(i)).getAtsSubscription().getId().equals(pId))
      {
        return (SubscriptionFace) this.mListModel.get(i);
      }
    }
    return null;
  }

  /**
   * An out-of-range index returns false; otherwise the entry's stored password is deleted along
   * with its list slot.
   */
  private boolean removeSubscriptionAt(int pIndex)
  {
    if (pIndex < 0 || pIndex >= this.mListModel.size())
    {
      return false;
    }
    SubscriptionFace old = this.mListModel.remove(pIndex);
    if (old != null)
    {
      old.deletePassword(old.isShared());
    }
    return true;
  }

  /**
   * Finds the list position by equals, but clears the active entry by comparing ids.
   */
  public boolean removeSubscription(SubscriptionFace pSubscription)
  {
    if (pSubscription == null)
    {
      return false;
    }
    int pos = this.mListModel.indexOf(pSubscription);
    if (pos >= 0)
    {
      removeSubscriptionAt(pos);
      if (this.mActiveSubscription != null &&
          this.mActiveSubscription.getAtsSubscription().getId().equals(pSubscription.getAtsSubscription().getId()))
      {
        this.mActiveSubscription = null;
      }
      return true;
    }
    return false;
  }

  private int findSubscription(String pId)
  {
    if (pId == null || pId.isEmpty())
    {
      return -1;
    }
    for (int i = 0; i < this.mListModel.size(); i++)
    {
      if (((SubscriptionFace) this.mListModel.get(i)).getAtsSubscription().getId().equals(pId))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Replaces any entry with the same id, deleting that entry's password, and appends the new one
   * at the end. Returns true only for an id not yet listed. pSubscription must be non-null. With
   * pActive false, the active field is left as it was, even if it pointed at the replaced entry.
   */
  public boolean addSubscription(SubscriptionFace pSubscription, boolean pActive)
  {
    int pos = findSubscription(pSubscription.getAtsSubscription().getId());
    if (pos >= 0)
    {
      removeSubscriptionAt(pos);
    }
    this.mListModel.add(pSubscription);
    if (pActive)
    {
      this.mActiveSubscription = pSubscription;
    }
    return pos < 0;
  }

  /**
   * The new manager gets fresh, empty stores holding this list's entries and active entry; saveAll
   * then fills those stores, and this manager's stores are not touched.
   */
  public AtsSubscriptionManager copy()
  {
    AtsSubscriptionManager result = new AtsSubscriptionManager();
    result.mListModel.addAll(getListModel());
    result.mActiveSubscription = this.mActiveSubscription;
    result.saveAll();
    return result;
  }
}
