package connection.google;

import solrafen.clouds.google.gs.GSRegion;

import remote.MkdirParams;

/**
 * Class holding all input parameters for GS  folder creation.
 * 
 */
public class GSMkdirParams extends MkdirParams {

    // Fields
    private final GSRegion mRegion;

    /**
     * @param pNewName The new folder name
     * @param pRegion The bucket region
     */
    public GSMkdirParams(String pNewName, GSRegion pRegion) {
        super(pNewName);
        // The region may be null, in which case bucket creation sends no location query.
        mRegion = pRegion;
    }

    /**
     * @return The bucket region
     */
    public GSRegion getGSRegion() {
        return mRegion;
    }

}
