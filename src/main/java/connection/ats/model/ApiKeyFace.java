/*
 * Wraps an ApiKey with an active flag that starts false. The wrapped key is never null and, once
 * it has an id, can only be replaced by a key with the same id.
 */
package connection.ats.model;

import com.valrinex.ats.api.model.v1.ApiKey;

public class ApiKeyFace
{
    /**
     * A null array gives an empty array, while a null element throws from the constructor.
     */
    public static ApiKeyFace[] toApiKeyFace(ApiKey[] pApiKeys)
    {
        int len = pApiKeys == null ? 0 : pApiKeys.length;
        ApiKeyFace[] result = new ApiKeyFace[len];
        for (int i = 0; i < len; i++)
        {
            result[i] = new ApiKeyFace(pApiKeys[i]);
        }
        return result;
    }

    private ApiKey mApiKey;
    private boolean mActive;

    public ApiKeyFace(ApiKey pApiKey)
    {
        if (pApiKey == null)
        {
            throw new IllegalArgumentException("Null api key not allowed.");
        }
        mApiKey = pApiKey;
    }

    public ApiKey getApiKey()
    {
        return mApiKey;
    }

    public void setApiKey(ApiKey pApiKey)
    {
        if (pApiKey == null)
        {
            throw new IllegalArgumentException("Null api key not allowed.");
        }
        // A current key with no id may be replaced by any key.
        if (mApiKey.getId() != null && !pApiKey.getId().equals(mApiKey.getId()))
        {
            throw new IllegalArgumentException("Illegal api key Id [" + pApiKey.getId() + "]. Expected [" + mApiKey.getId() + "]");
        }
        mApiKey = pApiKey;
    }

    public boolean isActive()
    {
        return mActive;
    }

    public void setActive(boolean pActive)
    {
        mActive = pActive;
    }
}
