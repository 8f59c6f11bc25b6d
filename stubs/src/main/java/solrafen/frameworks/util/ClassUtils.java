/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.MethodUtils;

/** Reflection helpers. */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * Calls the public method pName of pTarget that accepts pArgs (primitive parameters accept
     * their wrappers).
     *
     * @return the method's result
     * @throws IllegalArgumentException if there is no such method or it fails
     */
    public static Object invokeMethod(Object pTarget, String pName, Object[] pArgs) {
        Object[] args = (pArgs == null) ? new Object[0] : pArgs;
        try {
            return MethodUtils.invokeMethod(pTarget, pName, args);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No method " + pName + " on " + pTarget.getClass().getName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot access " + pName + " on " + pTarget.getClass().getName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(pName + " failed: " + e.getCause(), e.getCause());
        }
    }
}
