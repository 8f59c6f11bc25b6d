/*
 * Stand-in for the extended Swing Application Framework (org.jdesktop.application) that the
 * program was written against, which no registry serves: only the members this program calls.
 */
package org.jdesktop.application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What an application shares with its parts: the resource maps (through the
 * {@link ResourceManager} that {@link #createResourceManager()} makes) and the action maps built
 * from {@link Action} methods.
 */
public class ApplicationContext {

    /** The application this context belongs to. */
    private Application mApplication;

    /** Made on first use through {@link #createResourceManager()}. */
    private ResourceManager mResourceManager;

    /** The action map of each actions object, held no longer than the object or map is used. */
    private final Map<Object, WeakReference<ApplicationActionMap>> mActionMaps =
        new WeakHashMap<Object, WeakReference<ApplicationActionMap>>();

    /** A context with no application yet; {@link Application#getContext()} sets it. */
    protected ApplicationContext() {
    }

    /**
     * @param pApplication the application this context belongs to
     */
    final void setApplication(final Application pApplication) {
        mApplication = pApplication;
    }

    /**
     * @return the application this context belongs to
     */
    public final Application getApplication() {
        return mApplication;
    }

    /**
     * Makes the resource manager of this context; subclasses return their own kind.
     * @return a new resource manager
     */
    protected ResourceManager createResourceManager() {
        return new ResourceManager(this);
    }

    /**
     * @return the resource manager, made on first use
     */
    public final synchronized ResourceManager getResourceManager() {
        if (mResourceManager == null) {
            mResourceManager = createResourceManager();
        }
        return mResourceManager;
    }

    /**
     * @return the application-wide resource map
     */
    public final ResourceMap getResourceMap() {
        return getResourceManager().getResourceMap();
    }

    /**
     * @param pClass a class
     * @return the resource map of the class, whose parent is the application-wide map
     */
    public final ResourceMap getResourceMap(final Class<?> pClass) {
        return getResourceManager().getResourceMap(pClass);
    }

    /**
     * The application-wide action map: the actions of the application object. Every other action
     * map has it as its last parent.
     * @return the application-wide action map
     */
    public ApplicationActionMap getActionMap() {
        return getActionMap(mApplication.getClass(), mApplication);
    }

    /**
     * Same as {@code getActionMap(pActionsObject.getClass(), pActionsObject)}.
     * @param pActionsObject the object whose {@link Action} methods the actions call
     * @return the action map of the object
     */
    public ApplicationActionMap getActionMap(final Object pActionsObject) {
        return getActionMap(pActionsObject.getClass(), pActionsObject);
    }

    /**
     * The action map of an object: one map for each class from the object's class up to
     * {@code pActionsClass}, holding the {@link Action} methods that class declares, each map the
     * parent of the one below it; the top one has the application-wide map as its parent (none
     * for the application object itself). The same object gets the same map while it is in use.
     * @param pActionsClass the class, the object's class or one of its superclasses, where the
     *        chain ends
     * @param pActionsObject the object whose methods the actions call
     * @return the map of the object's class
     */
    public ApplicationActionMap getActionMap(final Class<?> pActionsClass, final Object pActionsObject) {
        if (!pActionsClass.isInstance(pActionsObject)) {
            throw new IllegalArgumentException(pActionsObject + " is not a " + pActionsClass.getName());
        }
        synchronized (mActionMaps) {
            WeakReference<ApplicationActionMap> ref = mActionMaps.get(pActionsObject);
            ApplicationActionMap map = ref == null ? null : ref.get();
            if (map != null && map.getActionsClass() == pActionsClass) {
                return map;
            }
            List<Class<?>> classes = new ArrayList<Class<?>>();
            for (Class<?> cls = pActionsObject.getClass(); ; cls = cls.getSuperclass()) {
                classes.add(cls);
                if (cls == pActionsClass) {
                    break;
                }
            }
            Collections.reverse(classes);
            map = pActionsObject == mApplication ? null : getActionMap();
            for (Class<?> cls : classes) {
                ApplicationActionMap child =
                    new ApplicationActionMap(cls, pActionsObject, getResourceMap(cls));
                child.setParent(map);
                map = child;
            }
            mActionMaps.put(pActionsObject, new WeakReference<ApplicationActionMap>(map));
            return map;
        }
    }
}
