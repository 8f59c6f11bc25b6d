/*
 * Keeps the id shared by the API models and bases equals and hashCode on it alone.
 */
package com.valrinex.ats.api.model.v1;

/**
 * Base of the API models that the server identifies by an id. Two models are equal when they are
 * of the same class and their ids match, with null matching only null; subclasses add their own
 * fields to equals and hashCode.
 */
public abstract class ModelBase
    implements Cloneable
{
    private String mId;

    public String getId()
    {
        return mId;
    }

    public void setId(final String pId)
    {
        mId = pId;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Worked: a null id gives 31 * 1 + 0 = 31, and the id "a" gives 31 + 97 = 128; equal ids
        // thus always give equal hashes.
        result = prime * result + (mId == null ? 0 : mId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object pObj)
    {
        if (this == pObj)
        {
            return true;
        }
        if (pObj == null)
        {
            return false;
        }
        // Comparing classes rather than using instanceof keeps equals symmetric: an ApiKey never
        // equals an instance of another subclass with the same id.
        if (getClass() != pObj.getClass())
        {
            return false;
        }
        final ModelBase other = (ModelBase)pObj;
        if (mId == null)
        {
            if (other.mId != null)
            {
                return false;
            }
        }
        else if (!mId.equals(other.mId))
        {
            return false;
        }
        return true;
    }
}
