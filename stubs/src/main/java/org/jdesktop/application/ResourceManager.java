/*
 * Stand-in for the extended Swing Application Framework (org.jdesktop.application) that the
 * program was written against, which no registry serves: only the members this program calls.
 */
package org.jdesktop.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes and keeps the resource maps of an application. The map of a class reads the bundles that
 * {@link #getClassBundleNames(Class)} names ({@code <package>.resources.<SimpleName>}), with the
 * application-wide map, which reads the bundles of the application class and its superclasses,
 * as its parent. Subclasses change the names and the kind of map through the two hooks.
 */
public class ResourceManager {

    /** The context whose application class the application-wide map is read for. */
    private final ApplicationContext mContext;

    /** The application-wide map, made on first use. */
    private ResourceMap mApplicationMap;

    /** The map of each class asked for so far. */
    private final Map<Class<?>, ResourceMap> mClassMaps = new HashMap<Class<?>, ResourceMap>();

    /**
     * @param pContext the context of the application
     */
    protected ResourceManager(final ApplicationContext pContext) {
        mContext = pContext;
    }

    /**
     * The names of the bundles that hold the resources of a class, first one first.
     * @param pClass a class
     * @return {@code <package>.resources.<SimpleName>}
     */
    protected List<String> getClassBundleNames(final Class<?> pClass) {
        List<String> names = new ArrayList<String>();
        String pkg = pClass.getPackage() == null ? "" : pClass.getPackage().getName();
        names.add((pkg.isEmpty() ? "" : pkg + ".") + "resources." + pClass.getSimpleName());
        return names;
    }

    /**
     * Makes a resource map; subclasses return their own kind.
     * @param pClassLoader the loader the bundles and the resources they name are read with
     * @param pParent the map asked for keys this one lacks, or null
     * @param pBundleNames the bundles, first one first
     * @return a new map
     */
    protected ResourceMap createResourceMap(final ClassLoader pClassLoader, final ResourceMap pParent,
            final List<String> pBundleNames) {
        return new ResourceMap(pParent, pClassLoader, pBundleNames);
    }

    /**
     * The application-wide map: the bundles of the application class and of its superclasses up
     * to {@link Application}, the application class's first.
     * @return the application-wide map
     */
    public synchronized ResourceMap getResourceMap() {
        if (mApplicationMap == null) {
            Application application = mContext.getApplication();
            Class<?> appClass = application == null ? Application.class : application.getClass();
            List<String> names = new ArrayList<String>();
            for (Class<?> cls = appClass; cls != null; cls = cls.getSuperclass()) {
                names.addAll(getClassBundleNames(cls));
                if (cls == Application.class) {
                    break;
                }
            }
            mApplicationMap = createResourceMap(loaderOf(appClass), null, names);
        }
        return mApplicationMap;
    }

    /**
     * @param pClass a class
     * @return the map of the bundles of the class, whose parent is the application-wide map
     */
    public synchronized ResourceMap getResourceMap(final Class<?> pClass) {
        ResourceMap map = mClassMaps.get(pClass);
        if (map == null) {
            map = createResourceMap(loaderOf(pClass), getResourceMap(), getClassBundleNames(pClass));
            mClassMaps.put(pClass, map);
        }
        return map;
    }

    /** The loader of the class, or the system loader for bootstrap classes. */
    private static ClassLoader loaderOf(final Class<?> pClass) {
        ClassLoader loader = pClass.getClassLoader();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }
}
