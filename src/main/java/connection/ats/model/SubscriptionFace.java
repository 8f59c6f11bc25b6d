/*
 * Holds one ATS subscription together with its shared flag and the API key used to reach it,
 * keeping the key's secret in encrypted form through a ProtectedResource. That resource reads and
 * writes its key id and encrypted text through this object's own fields, so encrypting,
 * decrypting, migrating or deleting the password changes state that the getters, equals and
 * hashCode see. getApiKey reassembles an ApiKey from the stored id and description plus the
 * resource's key. A private subclass backs UNKNOWN_SUBSCRIPTION and turns its overridden setters
 * and password methods into no-ops.
 */
package connection.ats.model;

import solrafen.frameworks.askeychain.KeychainException;

import com.valrinex.ats.api.model.v1.ApiKey;
import com.valrinex.ats.client.model.AtsSubscription;
import com.fasterxml.jackson.annotation.JsonIgnore;

import resources.ProtectedResource;

public class SubscriptionFace {
  /**
   * Shared constant: the setters the subclass overrides ignore their arguments, so calls through
   * those methods leave it unchanged.
   */
  public static final SubscriptionFace UNKNOWN_SUBSCRIPTION = new ImmutableSubscription();

  private AtsSubscription mAtsSubscription;

  private boolean mShared;

  private String mApiKeyId;
  private String mApiKeyDescription;

  /**
   * The four overrides route the resource's key id and encrypted key to fields of the enclosing
   * object, so those values are stored alongside the rest of this object, and the encrypted key
   * takes part in equals. Because the writes go through setIdOfApiKeySecret and
   * setApiKeySecretEncrypted, a subclass that overrides those setters also changes what the
   * resource can store.
   */
  private final ProtectedResource mApiKeySecret = new ProtectedResource("ATS API Key") {
    @Override
    public String getKeyId() {

      return getIdOfApiKeySecret();
    }

    @Override
    public void setKeyId(final String pKeyId) {

      setIdOfApiKeySecret(pKeyId);
    }

    @Override
    public String getEncryptedKey() {

      return getApiKeySecretEncrypted();
    }

    @Override
    public void setEncryptedKey(final String pEncryptedKey) {

      setApiKeySecretEncrypted(pEncryptedKey);
    }

  };

  private String mIdOfApiKeySecret;

  private String mApiKeySecretEncrypted;

  private String mProductVersion;

  /**
   * this() runs first, and field initializers run with it, so mApiKeySecret already exists when
   * setApiKey uses it. A null pApiKey leaves every key field null.
   */
  public SubscriptionFace(final AtsSubscription pSubscription, final ApiKey pApiKey, final boolean pShared) {
    this();
    setAtsSubscription(pSubscription);
    setShared(pShared);
    setApiKey(pApiKey);
  }

  public SubscriptionFace() {
    super();
  }

  public AtsSubscription getAtsSubscription() {

    return mAtsSubscription;
  }

  public void setAtsSubscription(final AtsSubscription pAtsSubscription) {

    mAtsSubscription = pAtsSubscription;
  }

  public boolean isShared() {

    return mShared;
  }

  public void setShared(final boolean pShared) {

    mShared = pShared;
  }

  public String getApiKeyId() {

    return mApiKeyId;
  }

  void setApiKeyId(final String pApiKeyId) {

    mApiKeyId = pApiKeyId;
  }

  public String getIdOfApiKeySecret() {

    return mIdOfApiKeySecret;
  }

  public String getApiKeySecretEncrypted() {

    return mApiKeySecretEncrypted;
  }

  void setIdOfApiKeySecret(final String pId) {

    mIdOfApiKeySecret = pId;
  }

  public void setApiKeySecretEncrypted(final String pApiKeySecretEncrypted) {

    mApiKeySecretEncrypted = pApiKeySecretEncrypted;
  }

  public String getApiKeyDescription() {

    return mApiKeyDescription;
  }

  void setApiKeyDescription(final String pApiKeyDescription) {

    mApiKeyDescription = pApiKeyDescription;
  }

  public String getProductVersion() {

    return mProductVersion;
  }

  public void setProductVersion(final String pProductVersion) {

    mProductVersion = pProductVersion;
  }

  @Override
  public int hashCode() {

    // Combines the same four fields that equals compares; 1231 and 1237 are the values
    // Boolean.hashCode uses. For example, with all fields null and shared true: 1 becomes 31, then
    // 961, then 29791, then 29791*31 + 1231 = 924752.
    final int prime = 31;
    int result = 1;
    result = prime * result + (mApiKeyId == null ? 0 : mApiKeyId.hashCode());
    result = prime * result + (mAtsSubscription == null ? 0 : mAtsSubscription.hashCode());
    result = prime * result + (mApiKeySecretEncrypted == null ? 0 : mApiKeySecretEncrypted.hashCode());
    result = prime * result + (mShared ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(final Object obj) {

    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Comparing classes rather than using instanceof means an ImmutableSubscription never equals a
    // plain SubscriptionFace, even when their fields match.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final SubscriptionFace other = (SubscriptionFace) obj;
    // The description, the secret's key id and the product version are not compared, so two
    // objects that differ only in those are equal.
    if (mApiKeyId == null) {
      if (other.mApiKeyId != null) {
        return false;
      }
    } else if (!mApiKeyId.equals(other.mApiKeyId)) {
      return false;
    }
    if (mAtsSubscription == null) {
      if (other.mAtsSubscription != null) {
        return false;
      }
    } else if (!mAtsSubscription.equals(other.mAtsSubscription)) {
      return false;
    }
    if (mApiKeySecretEncrypted == null) {
      if (other.mApiKeySecretEncrypted != null) {
        return false;
      }
    } else if (!mApiKeySecretEncrypted.equals(other.mApiKeySecretEncrypted)) {
      return false;
    }
    if (mShared != other.mShared) {
      return false;
    }
    return true;
  }

  /**
   * Jackson skips this computed property; the parts are exposed through their own getters.
   */
  @JsonIgnore
  public ApiKey getApiKey() {

    // Builds a new ApiKey on each call from the stored id, the key obtained from mApiKeySecret and
    // the description.
    return ApiKey.builder(mApiKeyId, mApiKeySecret.getKey()).withDescription(mApiKeyDescription).build();
  }

  public void setApiKey(final ApiKey pApiKey) {

    // A null key is ignored, and the earlier id, description and secret stay in place.
    if (pApiKey != null) {
      setApiKeyId(pApiKey.getId());
      setApiKeyDescription(pApiKey.getDescription());
      mApiKeySecret.setKey(pApiKey.getSecret());
    }
  }

  public void encryptPassword(final boolean pIsShared) {

    // Each password operation runs only when an API key id is set, so a subscription without a key
    // leaves the secret fields alone.
    if (mApiKeyId != null) {
      mApiKeySecret.encryptPassword(pIsShared);
    }
  }

  public void migratePasswordFromDb(final boolean pIsShared) {

    if (mApiKeyId != null) {
      mApiKeySecret.migrateFromDb(pIsShared);
    }
  }

  public void decryptPassword(final boolean pIsShared) throws KeychainException {

    if (mApiKeyId != null) {
      mApiKeySecret.decryptPassword(pIsShared);
    }
  }

  public void deletePassword(final boolean pIsShared) {

    if (mApiKeyId != null) {
      // Clears the encrypted text through the resource, which writes null into
      // mApiKeySecretEncrypted; the key id and description remain.
      mApiKeySecret.setEncryptedKey(null);
    }
  }

  @Override
  public String toString() {

    // Includes the output of getApiKey, which assembles a key object each time it is called.
    return "SubscriptionFace " + "subscription [" + mAtsSubscription + "], api key [" + getApiKey() + "]";
  }

  /**
   * Backs UNKNOWN_SUBSCRIPTION: it is built as shared with the unknown subscription, and each
   * override below has an empty body, so calls to these setters and password methods on the
   * constant change nothing.
   */
  private static class ImmutableSubscription extends SubscriptionFace {
    ImmutableSubscription() {
      super(null, null, true);
      // The overridden setters are no-ops even while the super constructor runs. The unknown
      // subscription and the shared flag therefore have to be stored through the base implementation.
      super.setAtsSubscription(AtsSubscription.UNKNOWN_SUBSCRIPTION);
      super.setShared(true);
    }

    @Override
    public void setAtsSubscription(final AtsSubscription pAtsSubscription) {

    }

    @Override
    public void setShared(final boolean pShared) {

    }

    @Override
    void setApiKeyId(final String pApiKeyId) {

    }

    @Override
    void setIdOfApiKeySecret(final String pId) {

    }

    @Override
    void setApiKeyDescription(final String pApiKeyDescription) {

    }

    @Override
    public void setApiKey(final ApiKey pApiKey) {

    }

    @Override
    public void encryptPassword(final boolean pIsShared) {

    }

    /**
     * This override declares no KeychainException, so callers holding this type need not catch it.
     */
    @Override
    public void decryptPassword(final boolean pIsShared) {

    }

    @Override
    public void deletePassword(final boolean pIsShared) {

    }
  }
}
