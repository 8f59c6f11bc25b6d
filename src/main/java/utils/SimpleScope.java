/*
 * A Guice scope whose instances live between an explicit enter and exit. enter creates the map
 * that this scope's providers fill on first use, exit drops it, and get fails outside that span.
 * enter, exit and every provider's get lock the same SimpleScope monitor, so all threads see one
 * period.
 */
package utils;

import java.util.HashMap;
import java.util.Map;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;

/**
 * A Guice scope entered and exited explicitly: while entered, each key gives one instance;
 * instances made in one period of the scope are forgotten when it is exited.
 */
public class SimpleScope implements Scope
{
    /** Instances of the current period, or null when the scope is not entered. */
    private Map<Key<?>, Object> mValues;

    /**
     * Starts a period of the scope.
     *
     * @throws IllegalStateException if the scope is already entered
     */
    public synchronized void enter()
    {
        // Periods do not nest: a second enter without an exit fails rather than discarding the
        // instances of the first period.
        if (mValues != null)
        {
            throw new IllegalStateException("A scoping block is already in progress");
        }
        mValues = new HashMap<Key<?>, Object>();
    }

    /**
     * Ends the current period of the scope.
     *
     * @throws IllegalStateException if the scope is not entered
     */
    public synchronized void exit()
    {
        if (mValues == null)
        {
            throw new IllegalStateException("No scoping block in progress");
        }
        // Providers handed out earlier stay usable. They read mValues on each call, so after the
        // next enter they create fresh instances.
        mValues = null;
    }

    @Override
    public <T> Provider<T> scope(final Key<T> pKey, final Provider<T> pUnscoped)
    {
        return new Provider<T>()
        {
            @Override
            public T get()
            {
                // The lock is the scope itself, so pUnscoped.get runs under it and cannot overlap
                // an enter or exit.
                synchronized (SimpleScope.this)
                {
                    if (mValues == null)
                    {
                        throw new OutOfScopeException("Cannot access " + pKey + " outside of a scoping block");
                    }
                    @SuppressWarnings("unchecked")
                    T current = (T) mValues.get(pKey);
                    // containsKey keeps a null made by pUnscoped as the cached value instead of
                    // calling pUnscoped again on every get.
                    if (current == null && !mValues.containsKey(pKey))
                    {
                        current = pUnscoped.get();
                        mValues.put(pKey, current);
                    }
                    return current;
                }
            }

            @Override
            public String toString()
            {
                return pUnscoped + "[SimpleScope]";
            }
        };
    }

    @Override
    public String toString()
    {
        return "SimpleScope";
    }
}
