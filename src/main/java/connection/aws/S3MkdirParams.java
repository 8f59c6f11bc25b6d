/*
 * Carries the new folder name together with an optional S3 region; S3Host turns that region into a
 * bucket-location query when it creates a top-level folder.
 */
package connection.aws;

import solrafen.clouds.aws.s3.S3Region;

import remote.MkdirParams;

/**
 * Mkdir parameters including S3 specific params.
 */
public class S3MkdirParams extends MkdirParams {

    private final S3Region mRegion;

    public S3MkdirParams(String pNewName, S3Region pRegion) {
        super(pNewName);
        mRegion = pRegion;
    }

    public S3Region getS3Region() {
        return mRegion;
    }

}
