package valdelin.model;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.LocationDir;

import model.PresentModel;

/**
 * The local or remote side is fixed at construction, because LocationDir itself does not carry it.
 */
public class LocationDirPm extends PresentModel<LocationDir> {

  private final boolean mIsLocal;

  public LocationDirPm(LocationDir pDir, boolean pIsLocal) {
    super(pDir);
    mIsLocal = pIsLocal;
  }

  /**
   * Return a flag that tells if this is a local or a remote folder.
   * @return <code>true</code> for the local folder, else remote folder.
   */
  public boolean isLocal() {
    return mIsLocal;
  }
}
