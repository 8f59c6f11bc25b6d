/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util.persistence), which no
 * registry serves: only the members this program calls.
 */
package solrafen.frameworks.util.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link GenericDAO} over a {@link Properties} object: each {@link PersistentField} of an
 * object is one property.
 * <p>
 * A field's key is its {@code customNameInSchema}, or else its name without the field name prefix
 * (see {@link #setFieldNamePrefix(String)}) and with a lower-case first letter
 * ({@code mAuthUser} gives {@code authUser}). In front of it come, each followed by a dot, the
 * class's name (its {@link PersistentClass#customNameInSchema()}, or else its simple name) unless
 * {@link #setUseClassNameInKey(boolean)} turned that off, and the object's identifier for a class
 * with an {@code id} field: {@code pref.proxy.<id>.host}. The identifiers of the saved objects of
 * such a class are listed, comma-separated, under the key given to
 * {@link #setKeyForList(String)}.
 * <p>
 * Values are the text of strings, numbers and booleans and the names of enum constants. Loaded
 * values go through the bean's setter where it has one (so listeners hear of them), else straight
 * into the field.
 *
 * @param <T> the class of the objects
 * @param <ID> the class of their identifiers
 */
public class GenericDAOPropertiesImpl<T, ID> implements GenericDAO<T, ID> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericDAOPropertiesImpl.class);

    private final Properties mProperties;
    private final Class<?> mPersistentClass;
    private String mFieldNamePrefix = "";
    private boolean mUseClassNameInKey = true;
    private String mKeyForList;

    public GenericDAOPropertiesImpl(Properties pProperties) {
        mProperties = pProperties;
        mPersistentClass = resolveObjectClass();
    }

    // ---- settings ---------------------------------------------------------------------------

    /** Sets the prefix that field names carry and keys do not, e.g. "m". */
    public void setFieldNamePrefix(String pPrefix) {
        mFieldNamePrefix = (pPrefix == null) ? "" : pPrefix;
    }

    /** Sets whether keys begin with the class's name (they do by default). */
    public void setUseClassNameInKey(boolean pUse) {
        mUseClassNameInKey = pUse;
    }

    /** Sets the key under which the identifiers of all saved objects are listed. */
    public void setKeyForList(String pKey) {
        mKeyForList = pKey;
    }

    public Properties getProperties() {
        return mProperties;
    }

    /**
     * @return a new object to load values into; by default made with the class's no-argument
     *         constructor
     */
    public T getObjectInstance() throws Exception {
        if (mPersistentClass == null) {
            throw new InstantiationException("The class of the objects of " + getClass().getName() + " is unknown");
        }
        @SuppressWarnings("unchecked")
        T t = (T) mPersistentClass.getDeclaredConstructor().newInstance();
        return t;
    }

    // ---- GenericDAO -------------------------------------------------------------------------

    @Override
    public T find(ID pId) {
        T object = newInstance();
        if (object == null) {
            return null;
        }
        Field idField = getIdField(object.getClass());
        if (idField != null && pId != null) {
            setValue(object, idField, pId);
        }
        return _load(object) ? object : null;
    }

    @Override
    public List<T> findAll() {
        List<T> result = new ArrayList<T>();
        Class<?> cls = (mPersistentClass != null) ? mPersistentClass : classOf(newInstance());
        if (cls == null) {
            return result;
        }
        Field idField = getIdField(cls);
        if (idField == null) {
            T object = find(null);
            if (object != null) {
                result.add(object);
            }
            return result;
        }
        for (String id : getSavedIds(cls)) {
            T object = newInstance();
            if (object == null) {
                break;
            }
            setValue(object, idField, convert(id, idField.getType(), idField));
            if (_load(object)) {
                result.add(object);
            }
        }
        return result;
    }

    @Override
    public void save(T pObject) {
        if (pObject != null) {
            _save(pObject);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void refresh(T... pObjects) {
        refreshAll(pObjects);
    }

    @Override
    public void remove(T pObject) {
        if (pObject != null) {
            _remove(pObject);
        }
    }

    @Override
    public void removeById(ID pId) {
        T object = newInstance();
        if (object == null) {
            return;
        }
        Field idField = getIdField(object.getClass());
        if (idField != null) {
            setValue(object, idField, pId);
        }
        _remove(object);
    }

    private T newInstance() {
        try {
            return getObjectInstance();
        } catch (Exception e) {
            LOGGER.error("Cannot make an object to load: " + e, e);
            return null;
        }
    }

    private static Class<?> classOf(Object pObject) {
        return (pObject == null) ? null : pObject.getClass();
    }

    // ---- hooks ------------------------------------------------------------------------------

    /**
     * Loads the saved values of pObject's persistent fields into it.
     *
     * @return true if any value was saved for it
     */
    protected boolean _load(T pObject) {
        boolean found = false;
        for (Field f : getPersistentFields(pObject.getClass())) {
            String value = mProperties.getProperty(keyFor(pObject, f));
            if (value == null) {
                continue;
            }
            found = true;
            if (f.getAnnotation(PersistentField.class).id()) {
                continue;
            }
            Object converted = convert(value, f.getType(), f);
            if (converted != null) {
                setValue(pObject, f, converted);
            }
        }
        return found;
    }

    /**
     * Saves the writable persistent fields of pObject (a null value removes the key) and lists its
     * identifier.
     *
     * @return true if a saved value changed
     */
    protected boolean _save(T pObject) {
        boolean changed = false;
        for (Field f : getPersistentFields(pObject.getClass())) {
            if (!f.getAnnotation(PersistentField.class).writable()) {
                continue;
            }
            String key = keyFor(pObject, f);
            String value = toText(getValue(pObject, f));
            String old = mProperties.getProperty(key);
            if (value == null) {
                changed |= mProperties.remove(key) != null;
            } else if (!value.equals(old)) {
                mProperties.setProperty(key, value);
                changed = true;
            }
        }
        String id = idOf(pObject);
        if (id != null && mKeyForList != null) {
            Set<String> ids = getSavedIds(pObject.getClass());
            if (ids.add(id)) {
                mProperties.setProperty(mKeyForList, String.join(",", ids));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes every saved value of pObject, the deprecated ones too, and its identifier from the
     * list.
     *
     * @return true if anything was removed
     */
    protected boolean _remove(T pObject) {
        boolean removed = false;
        for (Field f : getAllFields(pObject.getClass())) {
            if (f.isAnnotationPresent(PersistentField.class) || f.isAnnotationPresent(PersistentFieldDeprecated.class)) {
                removed |= mProperties.remove(keyFor(pObject, f)) != null;
            }
        }
        String id = idOf(pObject);
        if (id != null && mKeyForList != null) {
            Set<String> ids = getSavedIds(pObject.getClass());
            if (ids.remove(id)) {
                removed = true;
                if (ids.isEmpty()) {
                    mProperties.remove(mKeyForList);
                } else {
                    mProperties.setProperty(mKeyForList, String.join(",", ids));
                }
            }
        }
        return removed;
    }

    private void refreshAll(T[] pObjects) {
        if (pObjects == null) {
            return;
        }
        for (T t : pObjects) {
            if (t != null) {
                _load(t);
            }
        }
    }

    // ---- deprecated fields ------------------------------------------------------------------

    /** @return the fields marked {@link PersistentFieldDeprecated} with {@code when} equal to pVersion. */
    public Field[] getDeprecatedFieldsForVersion(String pVersion) {
        List<Field> result = new ArrayList<Field>();
        if (mPersistentClass != null) {
            for (Field f : getAllFields(mPersistentClass)) {
                PersistentFieldDeprecated d = f.getAnnotation(PersistentFieldDeprecated.class);
                if (d != null && d.when().equals(pVersion)) {
                    result.add(f);
                }
            }
        }
        return result.toArray(new Field[result.size()]);
    }

    /**
     * Takes the value saved for the deprecated field pField of pObject out of the properties.
     *
     * @return the value, or null if none was saved
     */
    public String getDeprecatedFieldValueAndRemove(T pObject, Field pField) {
        Object value = mProperties.remove(keyFor(pObject, pField));
        return (value == null) ? null : value.toString();
    }

    // ---- keys -------------------------------------------------------------------------------

    private String className(Class<?> pClass) {
        PersistentClass pc = pClass.getAnnotation(PersistentClass.class);
        Class<?> c = pClass;
        // an anonymous or unannotated subclass is named after its persistent superclass
        while (pc == null && c.getSuperclass() != null && c.isAnonymousClass()) {
            c = c.getSuperclass();
            pc = c.getAnnotation(PersistentClass.class);
        }
        if (pc != null && !pc.customNameInSchema().isEmpty()) {
            return pc.customNameInSchema();
        }
        return c.getSimpleName();
    }

    private String fieldKey(Field pField) {
        String custom = "";
        PersistentField pf = pField.getAnnotation(PersistentField.class);
        PersistentFieldDeprecated pd = pField.getAnnotation(PersistentFieldDeprecated.class);
        if (pf != null) {
            custom = pf.customNameInSchema();
        } else if (pd != null) {
            custom = pd.customNameInSchema();
        }
        return custom.isEmpty() ? propertyName(pField) : custom;
    }

    /** mAuthUser gives authUser with the prefix "m". */
    private String propertyName(Field pField) {
        String name = pField.getName();
        if (!mFieldNamePrefix.isEmpty() && name.startsWith(mFieldNamePrefix)
                && name.length() > mFieldNamePrefix.length()
                && Character.isUpperCase(name.charAt(mFieldNamePrefix.length()))) {
            name = name.substring(mFieldNamePrefix.length());
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private String keyFor(Object pObject, Field pField) {
        StringBuilder sb = new StringBuilder();
        if (mUseClassNameInKey) {
            sb.append(className(pObject.getClass())).append('.');
        }
        String id = idOf(pObject);
        if (id != null) {
            sb.append(id).append('.');
        }
        return sb.append(fieldKey(pField)).toString();
    }

    private String idOf(Object pObject) {
        Field idField = getIdField(pObject.getClass());
        if (idField == null) {
            return null;
        }
        Object id = getValue(pObject, idField);
        return (id == null) ? "" : id.toString();
    }

    private Set<String> getSavedIds(Class<?> pClass) {
        Set<String> ids = new LinkedHashSet<String>();
        if (mKeyForList != null) {
            String list = mProperties.getProperty(mKeyForList, "");
            for (String id : list.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
            return ids;
        }
        // no list: the identifiers are the key parts that follow the class name
        String prefix = mUseClassNameInKey ? className(pClass) + "." : "";
        for (String key : mProperties.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) > prefix.length()) {
                ids.add(key.substring(prefix.length(), key.indexOf('.', prefix.length())));
            }
        }
        return ids;
    }

    // ---- fields -----------------------------------------------------------------------------

    private static List<Field> getAllFields(Class<?> pClass) {
        List<Class<?>> chain = new ArrayList<Class<?>>();
        for (Class<?> c = pClass; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static List<Field> getPersistentFields(Class<?> pClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : getAllFields(pClass)) {
            if (f.isAnnotationPresent(PersistentField.class)) {
                fields.add(f);
            }
        }
        return fields;
    }

    private static Field getIdField(Class<?> pClass) {
        for (Field f : getPersistentFields(pClass)) {
            if (f.getAnnotation(PersistentField.class).id()) {
                return f;
            }
        }
        return null;
    }

    private static Object getValue(Object pObject, Field pField) {
        try {
            pField.setAccessible(true);
            return pField.get(pObject);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.error("Cannot read " + pField + ": " + e, e);
            return null;
        }
    }

    /** Sets a field through the bean's setter when there is one. */
    private void setValue(Object pObject, Field pField, Object pValue) {
        String prop = propertyName(pField);
        String setter = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
        try {
            Method m = pObject.getClass().getMethod(setter, pField.getType());
            m.invoke(pObject, pValue);
            return;
        } catch (NoSuchMethodException e) {
            // no setter: set the field
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("Setter " + setter + " failed, setting the field: " + e);
        }
        try {
            pField.setAccessible(true);
            pField.set(pObject, pValue);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.error("Cannot set " + pField + ": " + e, e);
        }
    }

    private static String toText(Object pValue) {
        if (pValue == null) {
            return null;
        }
        if (pValue instanceof Enum) {
            return ((Enum<?>) pValue).name();
        }
        return pValue.toString();
    }

    /** @return pText as a value of pType, or null (logged) if it cannot be read as one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String pText, Class<?> pType, Field pField) {
        String t = pText.trim();
        try {
            if (pType == String.class) {
                return pText;
            } else if (pType == int.class || pType == Integer.class) {
                return Integer.valueOf(t);
            } else if (pType == long.class || pType == Long.class) {
                return Long.valueOf(t);
            } else if (pType == double.class || pType == Double.class) {
                return Double.valueOf(t);
            } else if (pType == float.class || pType == Float.class) {
                return Float.valueOf(t);
            } else if (pType == short.class || pType == Short.class) {
                return Short.valueOf(t);
            } else if (pType == byte.class || pType == Byte.class) {
                return Byte.valueOf(t);
            } else if (pType == boolean.class || pType == Boolean.class) {
                return Boolean.valueOf(t);
            } else if (pType == char.class || pType == Character.class) {
                return t.isEmpty() ? null : Character.valueOf(t.charAt(0));
            } else if (pType.isEnum()) {
                return Enum.valueOf((Class) pType, t);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Saved value \"" + pText + "\" does not fit " + pField + "; keeping the current value");
            return null;
        }
        LOGGER.warn("Cannot load " + pField + " of type " + pType.getName());
        return null;
    }

    // ---- type of the objects ----------------------------------------------------------------

    /** @return the class given for T by the subclass chain, or null if it is not a class there. */
    private Class<?> resolveObjectClass() {
        Map<TypeVariable<?>, Type> bound = new HashMap<TypeVariable<?>, Type>();
        for (Class<?> c = getClass(); c != null && c != GenericDAOPropertiesImpl.class; c = c.getSuperclass()) {
            Type sup = c.getGenericSuperclass();
            if (!(sup instanceof ParameterizedType)) {
                continue;
            }
            ParameterizedType pt = (ParameterizedType) sup;
            TypeVariable<?>[] vars = ((Class<?>) pt.getRawType()).getTypeParameters();
            Type[] args = pt.getActualTypeArguments();
            for (int i = 0; i < vars.length; i++) {
                Type a = args[i];
                while (a instanceof TypeVariable && bound.containsKey(a)) {
                    a = bound.get(a);
                }
                bound.put(vars[i], a);
            }
        }
        Type t = bound.get(GenericDAOPropertiesImpl.class.getTypeParameters()[0]);
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) t).getRawType();
        }
        return null;
    }
}
