/*
 * Copies the id and secret out of an AccessKey into an immutable pair whose toString is the JSON a
 * user copies.
 */
package com.valrinex.ats.api.model.v1;

import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.common.utils.Json;

/**
 * The id and the secret of an access key, the part a user copies to give the key to another
 * program.
 */
public class IdAndSecret
{
    private final String mId;
    private final String mSecret;

    /**
     * Takes the values the key holds now; later changes to the key are not seen.
     */
    public IdAndSecret(final AccessKey pKey)
    {
        // A null key throws NullPointerException here.
        mId = pKey.getId();
        mSecret = pKey.getSecret();
    }

    public String getId()
    {
        return mId;
    }

    public String getSecret()
    {
        return mSecret;
    }

    /**
     * One line of JSON, e.g. {"id":"k1","secret":"s1"}; the secret is shown as it is.
     */
    @Override
    public String toString()
    {
        // Null fields are left out, so a key without a secret gives {"id":"k1"}.
        return Json.toString(this);
    }
}
