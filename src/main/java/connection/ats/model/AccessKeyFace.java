package connection.ats.model;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AccessKey;

import java.util.ArrayList;
import java.util.List;

/**
 * This wraps a non-null AccessKey together with its transfer server info and the names of the
 * connections using it.
 */
public class AccessKeyFace {
  /** All connection(s) which use / reference the access key. */
  static class UsedByConnection {
    private final List<String> mConnections = new ArrayList<>();

    /**
     * Add a using connection.
     * @param pName Connection name
     */
    void addConnection(final String pName) {
      // Names are not de-duplicated. Adding the same name twice lists it twice.
      mConnections.add(pName);
    }

    /**
     * All connections using this key.
     * @return All connections referencing this key.
     */
    public String[] getConnections() {
      // This returns a new array, so changing it leaves the list untouched.
      return mConnections.toArray(new String[mConnections.size()]);
    }

    /**
     * Not used by a connection.
     */
    void notUsed() {
      mConnections.clear();
    }
  }

  /**
   * Map {@link AccessKey}(s) to {@link AccessKeyFace}(s).
   * @param pAccessKeys To be transformed {@link AccessKey}(s)
   * @return All transformed {@link AccessKeyFace}(s).
   */
  public static AccessKeyFace[] toAccessKeyFace(AccessKey[] pAccessKeys) {
    // A null array gives an empty result. A null element throws from the constructor.
    final int len = pAccessKeys == null ? 0 : pAccessKeys.length;
    final AccessKeyFace[] result = new AccessKeyFace[len];
    for (int i = 0; i < len; i++) {
      result[i] = new AccessKeyFace(pAccessKeys[i]);
    }

    return result;
  }

  private AccessKey mAccessKey;
  private TransferServerInfo mTransferServerInfo;
  private final UsedByConnection mUsedBy;

  /**
   * Create a new instance.
   * @param pAccessKey Backing {@link AccessKey}.
   */
  public AccessKeyFace(final AccessKey pAccessKey) {
    if (pAccessKey == null) {
      throw new IllegalArgumentException("Null access key not allowed.");
    }

    mUsedBy = new UsedByConnection();
    mAccessKey = pAccessKey;
  }

  /**
   * Get the current access key.
   * @return Return the backing {@link AccessKey}.
   */
  public AccessKey getAccessKey() {
    return mAccessKey;
  }

  /**
   * (Re-)set the access key.
   * @param pAccessKey Updated / new {@link AccessKey}.
   */
  public void setAccessKey(final AccessKey pAccessKey) {
    if (pAccessKey == null) {
      throw new IllegalArgumentException("Null access key not allowed.");
    }
    // Once the backing key has an id, a replacement must carry the same id. While the id is null,
    // any key is accepted.
    if (mAccessKey.getId() != null && !pAccessKey.getId().equals(mAccessKey.getId())) {
      throw new IllegalArgumentException("Illegal access key Id [" + pAccessKey.getId() + "]. Expected [" + mAccessKey.getId() + "]");
    }

    mAccessKey = pAccessKey;
  }

  /**
   * Get the transfer service info of this access key.
   * @return Transfer service configuration of the access key.
   */
  public TransferServerInfo getTransferServerInfo() {
    return mTransferServerInfo;
  }

  /**
   * (Re-)set the current transfer server information.
   * @param pInfo Updated / new {@link TransferServerInfo}.
   */
  public void setTransferServerInfo(final TransferServerInfo pInfo) {
    mTransferServerInfo = pInfo;
  }

  /**
   * All connection using the backing access key.
   * @return All connection(s) referencing the current access key.
   */
  public String[] getUsedByConnection() {
    return mUsedBy.getConnections();
  }

  /**
   * All connection(s) currently have no reference to this access key.
   */
  public void notUsed() {
    mUsedBy.notUsed();
  }

  /**
   * Add a new connection which uses this access key.
   * @param pName New connection name.
   */
  public void addUsingConnection(final String pName) {
    mUsedBy.addConnection(pName);
  }

  /**
   * Make a copy of this access key "reference".<br>
   * <br>
   * The backing access key is copied as well.
   *
   * @return a copied {@link AccessKeyFace} with a copy of the backing {@link AccessKey}
   */
  public AccessKeyFace copy() {

    // The key is deep-copied through its builder. The transfer info is shared by reference.
    // Connection names go into the copy's own list, so later additions don't cross over.
    final AccessKeyFace result = new AccessKeyFace(mAccessKey.copy().build());
    result.mTransferServerInfo = mTransferServerInfo;
    result.mUsedBy.mConnections.addAll(mUsedBy.mConnections);
    return result;
  }
}
