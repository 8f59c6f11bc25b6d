/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.presentationmodel), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.ui.presentationmodel;

import java.lang.reflect.Field;

import com.jgoodies.binding.beans.Model;

/** Helpers for JGoodies beans. */
public final class ModelUtils {

    private ModelUtils() {
    }

    /**
     * Gives a bean made by {@code Object.clone()} no listeners of its own: the shallow copy shares
     * the original's change supports, which are dropped from the copy (the original keeps its
     * listeners); the copy makes new ones when a listener is added to it.
     */
    public static void removeListeners(Model pBean) {
        for (final String name : new String[] { "changeSupport", "vetoSupport" }) {
            try {
                final Field f = Model.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(pBean, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot detach the listeners of " + pBean, e);
            }
        }
    }
}
