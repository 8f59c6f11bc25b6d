/*
 * Holds an API key's id (kept by ModelBase), secret and description, and gives it three text
 * forms. validate and isValid check that id and secret are set, toJson writes the full JSON with
 * the secret, and toString writes the same JSON with the secret masked through
 * Json.toStringSensitive. The Builder wraps one new instance, lets the description be set and
 * hands the instance over once in build(). Equality and hash come from ModelBase alone, so two
 * keys with the same id and different secrets are equal.
 */
package com.valrinex.ats.api.model.v1;

import com.valrinex.common.utils.Json;
import com.valrinex.common.utils.JsonProcessor;
import com.valrinex.common.utils.Sensitive;
import com.valrinex.common.utils.Validateable;
import com.valrinex.common.utils.Validator;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An API key: the id and secret a client signs in with (HTTP Basic) to the ATS API, with an
 * optional description. Its JSON form is {"id": ..., "secret": ..., "description": ...}, the form
 * a user pastes and copies. Id and secret are bean properties, so views can bind them.
 */
public class ApiKey extends ModelBase implements Validateable
{
    private String mSecret;
    private String mDescription;

    /**
     * For JSON reading.
     */
    private ApiKey()
    {
    }

    public ApiKey(final String pId, final String pSecret)
    {
        setId(pId);
        mSecret = pSecret;
    }

    /**
     * Json's sensitive processor looks for this annotation on getters, so toString writes "xxxxx"
     * here while toJson writes the real secret.
     */
    @Sensitive
    public String getSecret()
    {
        return mSecret;
    }

    public void setSecret(final String pSecret)
    {
        mSecret = pSecret;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(final String pDescription)
    {
        mDescription = pDescription;
    }

    /**
     * Id and secret must be non-blank; the description may be anything. A failed check surfaces
     * as a RuntimeException from Validator.
     */
    @Override
    public void validate() throws RuntimeException
    {
        // The id is checked first, so a key missing both fails on the id.
        Validator.notBlank("id", getId());
        Validator.notBlank("secret", mSecret);
    }

    /**
     * @return true if {@link #validate()} passes
     */
    @JsonIgnore
    public boolean isValid()
    {
        try
        {
            validate();
            return true;
        }
        catch (final RuntimeException e)
        {
            return false;
        }
    }

    /**
     * @return the JSON form, secret included, that {@link JsonProcessor#fromString(String, Class)}
     *         reads back
     */
    public String toJson()
    {
        // DEFAULT names properties in snake_case and leaves out nulls, so a key without a
        // description gives only id and secret.
        return JsonProcessor.DEFAULT.asString(this);
    }

    /**
     * The secret is masked, so the text can go to logs.
     */
    @Override
    public String toString()
    {
        return Json.toStringSensitive(this);
    }

    public static Builder builder(final String pId, final String pSecret)
    {
        return new Builder(new ApiKey(pId, pSecret));
    }

    public static class Builder
    {
        private ApiKey mDelegate;

        private Builder(final ApiKey pDelegate)
        {
            mDelegate = pDelegate;
        }

        /**
         * Afterwards this builder holds null. Further with* calls throw NullPointerException and a
         * second build() returns null.
         */
        public ApiKey build()
        {
            final ApiKey tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        public Builder withDescription(final String pDescription)
        {
            mDelegate.setDescription(pDescription);
            return this;
        }
    }
}
