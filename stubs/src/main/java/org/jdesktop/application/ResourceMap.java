/*
 * Stand-in for the extended Swing Application Framework (org.jdesktop.application) that the
 * program was written against, which no registry serves: only the members this program calls.
 */
package org.jdesktop.application;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The resources of a class: the entries of a list of bundles (the first bundle that has a key
 * wins), then those of the parent map. Values are read as the type asked for: text, numbers,
 * booleans, key strokes, colours ({@code #RRGGBB} or {@code r, g, b}), fonts, dimensions
 * ({@code w, h}) and icons or images, whose paths are relative to the bundle's package unless
 * they start with {@code /}. Every bundle is read through {@link #getBundle(String, Locale,
 * ClassLoader)}.
 */
public class ResourceMap {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceMap.class);

    /** Resource key suffix separator. */
    private static final char KEY_SEPARATOR = '.';

    /** The map asked for keys this one lacks, or null. */
    private final ResourceMap mParent;

    /** The loader of the bundles and of the resources their entries name. */
    private final ClassLoader mClassLoader;

    /** The bundles, first one first. */
    private final List<String> mBundleNames;

    /** The entries of the bundles, read on first use. */
    private Map<String, Entry> mEntries;

    /** A value and the resource folder of the bundle it came from. */
    private static final class Entry {
        private final String mValue;
        private final String mResourceDir;

        Entry(final String pValue, final String pResourceDir) {
            mValue = pValue;
            mResourceDir = pResourceDir;
        }
    }

    /**
     * @param pParent the map asked for keys this one lacks, or null
     * @param pClassLoader the loader of the bundles and of the resources they name
     * @param pBundleNames the bundles, first one first
     */
    public ResourceMap(final ResourceMap pParent, final ClassLoader pClassLoader,
            final List<String> pBundleNames) {
        mParent = pParent;
        mClassLoader = pClassLoader;
        mBundleNames = Collections.unmodifiableList(new ArrayList<String>(pBundleNames));
    }

    /**
     * @return the bundles of this map, first one first
     */
    public List<String> getBundleNames() {
        return mBundleNames;
    }

    /**
     * Reads one bundle; subclasses change how.
     * @param pBundleName the bundle's base name
     * @param pLocale the locale
     * @param pLoader the loader
     * @return the bundle
     * @throws MissingResourceException when there is no such bundle
     */
    protected ResourceBundle getBundle(final String pBundleName, final Locale pLocale,
            final ClassLoader pLoader) {
        return ResourceBundle.getBundle(pBundleName, pLocale, pLoader);
    }

    /** The entries of this map's own bundles, read on first use. */
    private synchronized Map<String, Entry> entries() {
        if (mEntries == null) {
            Map<String, Entry> entries = new HashMap<String, Entry>();
            for (String name : mBundleNames) {
                ResourceBundle bundle;
                try {
                    bundle = getBundle(name, Locale.getDefault(), mClassLoader);
                } catch (MissingResourceException e) {
                    continue;
                }
                if (bundle == null) {
                    continue;
                }
                int dot = name.lastIndexOf(KEY_SEPARATOR);
                String dir = dot < 0 ? "" : name.substring(0, dot).replace('.', '/') + "/";
                for (String key : bundle.keySet()) {
                    Object value = bundle.getObject(key);
                    if (value instanceof String && !entries.containsKey(key)) {
                        entries.put(key, new Entry((String) value, dir));
                    }
                }
            }
            mEntries = entries;
        }
        return mEntries;
    }

    /**
     * @return the keys of this map and of its parents
     */
    public Set<String> keySet() {
        Set<String> keys = new LinkedHashSet<String>(entries().keySet());
        if (mParent != null) {
            keys.addAll(mParent.keySet());
        }
        return Collections.unmodifiableSet(keys);
    }

    /**
     * @param pKey a key
     * @return whether this map or a parent has the key
     */
    public boolean containsKey(final String pKey) {
        return entries().containsKey(pKey) || (mParent != null && mParent.containsKey(pKey));
    }

    /**
     * The value of a key as the given type.
     * @param pKey a key
     * @param pType String, Object, a number or boolean (wrapper or primitive), KeyStroke, Color,
     *        Font, Dimension, Icon, ImageIcon or Image
     * @return the value, or null when neither this map nor a parent has the key, or when the
     *         value cannot be read as that type (logged)
     */
    public Object getObject(final String pKey, final Class<?> pType) {
        Entry entry = entries().get(pKey);
        if (entry == null) {
            return mParent == null ? null : mParent.getObject(pKey, pType);
        }
        try {
            return convert(entry, pType);
        } catch (RuntimeException e) {
            LOGGER.warn("Cannot read resource " + pKey + "=" + entry.mValue + " as "
                    + pType.getSimpleName() + ": " + e);
            return null;
        }
    }

    /**
     * @param pKey a key
     * @return the text, or null
     */
    public String getString(final String pKey) {
        return (String) getObject(pKey, String.class);
    }

    /**
     * @param pKey a key
     * @return the number, or null
     */
    public Integer getInteger(final String pKey) {
        return (Integer) getObject(pKey, Integer.class);
    }

    /**
     * @param pKey a key whose value is a key stroke, e.g. {@code shortcut R} or {@code ctrl shift F5};
     *        {@code shortcut} is the platform's menu shortcut key
     * @return the key stroke, or null
     */
    public KeyStroke getKeyStroke(final String pKey) {
        return (KeyStroke) getObject(pKey, KeyStroke.class);
    }

    /**
     * @param pKey a key whose value is a key, e.g. {@code R}, {@code r} or {@code DELETE}
     * @return the key code, or null
     */
    public Integer getKeyCode(final String pKey) {
        String value = getString(pKey);
        // A one-character value such as "r" gives that character's key code in this stub. The
        // framework's getKeyCode reads the value only as a key stroke, and KeyStroke.getKeyStroke
        // gives null for a bare lower-case letter.
        if (value != null && value.trim().length() == 1) {
            return KeyEvent.getExtendedKeyCodeForChar(value.trim().charAt(0));
        }
        KeyStroke stroke = getKeyStroke(pKey);
        return stroke == null ? null : stroke.getKeyCode();
    }

    /**
     * @param pKey a key whose value is an image path
     * @return the icon, or null
     */
    public Icon getIcon(final String pKey) {
        return (Icon) getObject(pKey, Icon.class);
    }

    /**
     * Sets each {@link Resource} field declared by the target's class from the key
     * {@code <simple class name>.<field name>}; fields whose key is missing keep their value.
     * @param pTarget the object to fill
     */
    public void injectFields(final Object pTarget) {
        Class<?> cls = pTarget.getClass();
        String prefix = cls.getSimpleName() + KEY_SEPARATOR;
        for (Field field : cls.getDeclaredFields()) {
            if (field.getAnnotation(Resource.class) == null) {
                continue;
            }
            String key = prefix + field.getName();
            if (!containsKey(key)) {
                continue;
            }
            Object value = getObject(key, field.getType());
            if (value == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(pTarget, value);
            } catch (IllegalAccessException e) {
                LOGGER.warn("Cannot set " + cls.getName() + "." + field.getName(), e);
            }
        }
    }

    /**
     * Sets the properties of the root and of every component under it (menus included) that has
     * a name, from the keys {@code <component name>.<property>}, e.g. {@code upButton.icon}. A
     * {@code text} of a button or label may mark its mnemonic with {@code &}.
     * @param pRoot the root component
     */
    public void injectComponents(final Component pRoot) {
        injectTree(pRoot, keySet());
    }

    /** Sets the properties of a component and of the components under it. */
    private void injectTree(final Component pComponent, final Set<String> pKeys) {
        injectComponent(pComponent, pKeys);
        Component[] children;
        if (pComponent instanceof JMenu) {
            children = ((JMenu) pComponent).getMenuComponents();
        } else if (pComponent instanceof Container) {
            children = ((Container) pComponent).getComponents();
        } else {
            return;
        }
        for (Component child : children) {
            injectTree(child, pKeys);
        }
    }

    /** Sets the properties of one component that the keys name. */
    private void injectComponent(final Component pComponent, final Set<String> pKeys) {
        String name = pComponent.getName();
        if (name == null) {
            return;
        }
        String prefix = name + KEY_SEPARATOR;
        PropertyDescriptor[] descriptors = null;
        for (String key : pKeys) {
            String property = key.startsWith(prefix) ? key.substring(prefix.length()) : null;
            if (property == null || property.isEmpty() || property.indexOf(KEY_SEPARATOR) >= 0) {
                continue;
            }
            if ("text".equals(property)
                    && (pComponent instanceof AbstractButton || pComponent instanceof JLabel)) {
                MnemonicText.configure(pComponent, getString(key));
                continue;
            }
            if (descriptors == null) {
                try {
                    BeanInfo info = Introspector.getBeanInfo(pComponent.getClass());
                    descriptors = info.getPropertyDescriptors();
                } catch (IntrospectionException e) {
                    LOGGER.warn("Cannot inspect " + pComponent.getClass().getName(), e);
                    return;
                }
            }
            injectProperty(pComponent, key, property, descriptors);
        }
    }

    /** Sets one property of a component from a key. */
    private void injectProperty(final Component pComponent, final String pKey, final String pProperty,
            final PropertyDescriptor[] pDescriptors) {
        for (PropertyDescriptor descriptor : pDescriptors) {
            Method setter = descriptor.getWriteMethod();
            if (!descriptor.getName().equals(pProperty) || setter == null) {
                continue;
            }
            Object value = getObject(pKey, descriptor.getPropertyType());
            if (value == null) {
                return;
            }
            try {
                setter.invoke(pComponent, value);
            } catch (Exception e) {
                LOGGER.warn("Cannot set " + pKey + " on " + pComponent.getClass().getName(), e);
            }
            return;
        }
        LOGGER.debug("No property {} to set from {} on {}", pProperty, pKey,
                pComponent.getClass().getName());
    }

    /** The value of an entry as the given type. */
    private Object convert(final Entry pEntry, final Class<?> pType) {
        String value = pEntry.mValue;
        String trimmed = value.trim();
        if (pType == String.class || pType == Object.class) {
            // Text comes back as the bundle holds it. The framework's ResourceMap replaces ${key}
            // references in a value with the values of those keys; this stub does not.
            return value;
        }
        if (pType == Integer.class || pType == int.class) {
            return Integer.valueOf(trimmed);
        }
        if (pType == Double.class || pType == double.class) {
            return Double.valueOf(trimmed);
        }
        if (pType == Float.class || pType == float.class) {
            return Float.valueOf(trimmed);
        }
        if (pType == Boolean.class || pType == boolean.class) {
            return Boolean.valueOf(trimmed);
        }
        if (pType == KeyStroke.class) {
            return toKeyStroke(trimmed);
        }
        if (pType == Color.class) {
            return toColor(trimmed);
        }
        if (pType == Font.class) {
            return Font.decode(trimmed);
        }
        if (pType == Dimension.class) {
            int[] parts = toInts(trimmed, 2);
            return new Dimension(parts[0], parts[1]);
        }
        if (pType == Icon.class || pType == ImageIcon.class) {
            return new ImageIcon(toUrl(pEntry));
        }
        if (pType == Image.class) {
            return new ImageIcon(toUrl(pEntry)).getImage();
        }
        throw new IllegalArgumentException("unsupported type");
    }

    /** "shortcut" stands for the platform's menu shortcut key. */
    private static KeyStroke toKeyStroke(final String pValue) {
        String value = pValue;
        if (value.contains("shortcut")) {
            int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
            value = value.replace("shortcut",
                    (mask & InputEvent.META_DOWN_MASK) != 0 ? "meta" : "control");
        }
        KeyStroke stroke = KeyStroke.getKeyStroke(value);
        if (stroke == null) {
            throw new IllegalArgumentException("not a key stroke");
        }
        return stroke;
    }

    /** {@code #RRGGBB}, {@code #AARRGGBB} or {@code r, g, b[, a]}. */
    private static Color toColor(final String pValue) {
        if (pValue.startsWith("#")) {
            long argb = Long.parseLong(pValue.substring(1), 16);
            return pValue.length() == 9 ? new Color((int) argb, true) : new Color((int) argb);
        }
        int[] rgba = toInts(pValue, pValue.split(",").length == 4 ? 4 : 3);
        return rgba.length == 4 ? new Color(rgba[0], rgba[1], rgba[2], rgba[3])
                : new Color(rgba[0], rgba[1], rgba[2]);
    }

    /** A comma-separated list of exactly pCount numbers. */
    private static int[] toInts(final String pValue, final int pCount) {
        String[] parts = pValue.split(",");
        if (parts.length != pCount) {
            throw new IllegalArgumentException("expected " + pCount + " numbers");
        }
        int[] result = new int[pCount];
        for (int i = 0; i < pCount; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    /** The resource an entry names: from the class-path root with "/", else beside its bundle. */
    private URL toUrl(final Entry pEntry) {
        String path = pEntry.mValue.trim();
        path = path.startsWith("/") ? path.substring(1) : pEntry.mResourceDir + path;
        URL url = mClassLoader.getResource(path);
        if (url == null) {
            throw new IllegalArgumentException("no resource " + path);
        }
        return url;
    }
}
