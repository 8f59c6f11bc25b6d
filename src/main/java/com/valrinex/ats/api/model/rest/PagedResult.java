package com.valrinex.ats.api.model.rest;

import com.valrinex.common.utils.Json;

import java.util.List;

/**
 * Page of results plus a paging cursor. The constructor is protected and the offset and total
 * setters are private, so only Builder or a subclass can set them.
 */
public class PagedResult<T>
    implements Cloneable
{
    private long m_NextOffset;
    private long m_Total;
    private List<T> m_Data;

    protected PagedResult()
    {
    }

    public long getNextOffset()
    {
        return m_NextOffset;
    }

    private void setNextOffset(long p_Offset)
    {
        m_NextOffset = p_Offset;
    }

    public long getTotal()
    {
        return m_Total;
    }

    private void setTotal(final long p_Total)
    {
       m_Total = p_Total;
    }

    public List<T> getData()
    {
        return m_Data;
    }

    protected void setData(List<T> p_Result)
    {
        m_Data = p_Result;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (m_Data == null ? 0 : m_Data.hashCode());
        // Folds the long into an int by XORing its high and low halves. For example, 0x1_0000_0002
        // becomes 2 ^ 1 = 3. Equal values always hash alike.
        result = prime * result + (int) (m_NextOffset ^ (m_NextOffset >>> 32));
        result = prime * result + (int) (m_Total ^ (m_Total >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object p_Obj)
    {
        if (this == p_Obj)
        {
            return true;
        }
        if (p_Obj == null)
        {
            return false;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // PagedResult.
        if (getClass() != p_Obj.getClass())
        {
            return false;
        }
        // The cast is raw because the type argument is erased at runtime. Pages of different T are
        // equal whenever their data lists are equal.
        @SuppressWarnings("rawtypes")
        PagedResult other = (PagedResult)p_Obj;
        if (m_Data == null)
        {
            if (other.m_Data != null)
            {
                return false;
            }
        }
        else if (!m_Data.equals(other.m_Data))
        {
            return false;
        }
        if (m_NextOffset != other.m_NextOffset)
        {
            return false;
        }
        if (m_Total != other.m_Total)
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return Json.toString(this);
    }

    /**
     * Returns an instance of {@link Builder} initialized with the values of
     * this instance. It the object is immutable but not final, this method is a
     * tool to quickly create a Builder that creates a slightly different object
     * while reusing most of the common attributes.
     *
     * @return a new instance of {@link Builder}
     */
    public Builder<T> copy()
    {
        try
        {
            // clone() is Object's shallow copy, so the new builder shares this instance's data
            // list. The catch cannot run because the class implements Cloneable.
            return new Builder<T>((PagedResult<T>)clone());
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns a Builder for an empty instance of the related object.
     *
     * @return a new instance of {@link Builder}
     */
    public static <T> Builder<T> builder()
    {
        return new Builder<T>();
    }

    public static class Builder<T>
    {
        private PagedResult<T> m_Delegate;

        private Builder()
        {
            this(new PagedResult<T>());
        }

        private Builder(final PagedResult<T> p_Delegate)
        {
            m_Delegate = p_Delegate;
        }

        /**
         * Hands out the delegate and drops it. After this, with* calls on this builder throw
         * NullPointerException and another build() returns null.
         */
        public PagedResult<T> build()
        {
            final PagedResult<T> tmp = m_Delegate;
            this.m_Delegate = null;
            return tmp;
        }

        public Builder<T> withNextOffset(long p_Offset)
        {
            m_Delegate.setNextOffset(p_Offset);
            return this;
        }

        public Builder<T> withTotal(long p_Total)
        {
            m_Delegate.setTotal(p_Total);
            return this;
        }

        public Builder<T> withData(List<T> p_Data)
        {
            m_Delegate.setData(p_Data);
            return this;
        }
    }

}
