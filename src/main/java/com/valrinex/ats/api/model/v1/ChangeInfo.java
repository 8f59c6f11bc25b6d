/*
 * Records when a change happened and a string for who made it, built through the nested Builder
 * because both setters are private. builder() wraps a fresh instance, each with-method writes into
 * that instance, and build() hands it over; copy() does the same starting from a shallow clone, so
 * edits made through it leave the original untouched. Equality and hashing use both fields.
 */
package com.valrinex.ats.api.model.v1;

import com.castify.common.datatype.DateTimeSpec;

public class ChangeInfo
    implements Cloneable
{
    private DateTimeSpec mAt;
    private String mBy;

    public DateTimeSpec getAt()
    {
        return mAt;
    }

    private void setAt(final DateTimeSpec pAt)
    {
        mAt = pAt;
    }

    public String getBy()
    {
        return mBy;
    }

    private void setBy(final String pBy)
    {
        mBy = pBy;
    }

    /**
     * Null fields add 0, so an instance with both fields null hashes to 31 * (31 * 1 + 0) + 0 =
     * 961; equals compares the same two fields, so equal instances always get equal hashes.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mAt == null ? 0 : mAt.hashCode());
        result = prime * result + (mBy == null ? 0 : mBy.hashCode());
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
        if (getClass() != pObj.getClass())
        {
            return false;
        }
        final ChangeInfo other = (ChangeInfo)pObj;
        if (mAt == null)
        {
            if (other.mAt != null)
            {
                return false;
            }
        }
        else if (!mAt.equals(other.mAt))
        {
            return false;
        }
        if (mBy == null)
        {
            if (other.mBy != null)
            {
                return false;
            }
        }
        else if (!mBy.equals(other.mBy))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns an instance of {@link Builder} initialized with the values of
     * this instance. It the object is immutable but not final, this method is a
     * tool to quickly create a Builder that creates a slightly different object
     * while reusing most of the common attributes.
     *
     * @return a new instance of {@link Builder}
     */
    public Builder copy()
    {
        // ChangeInfo implements Cloneable, so Object.clone cannot throw here and the catch only
        // satisfies the checked exception; the clone shares the same DateTimeSpec reference as
        // this instance.
        try
        {
            return new Builder((ChangeInfo)clone());
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private ChangeInfo m_Delegate;

        private Builder()
        {
            this(new ChangeInfo());
        }

        private Builder(final ChangeInfo pDelegate)
        {
            m_Delegate = pDelegate;
        }

        public ChangeInfo build()
        {
            // Handing out the delegate and clearing the field makes each Builder single-use: a
            // second build() returns null and any later with-call throws NullPointerException.
            final ChangeInfo tmp = m_Delegate;
            this.m_Delegate = null;
            return tmp;
        }

        public Builder withAt(final DateTimeSpec pAt)
        {
            m_Delegate.setAt(pAt);
            return this;
        }

        public Builder withBy(final String pBy)
        {
            m_Delegate.setBy(pBy);
            return this;
        }

    }
}
