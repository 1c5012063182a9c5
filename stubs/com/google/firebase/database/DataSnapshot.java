// Stand-in for the Firebase Realtime Database snapshot (not served here): an unchanging view
// of one place in the in-memory tree. getValue(Class) fills a POJO through its public no-arg
// constructor and its setters, or else its fields of the same name (private ones too, as the
// app's models only have getters); keys it has no property for are skipped.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        List<String> segments = FirebaseDatabase.split(path);
        return new DataSnapshot(segments.isEmpty() ? key : FirebaseDatabase.lastOf(segments),
                FirebaseDatabase.valueAt(value, segments));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public Object getValue() {
        return plain(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    // Stored maps come out as a List when their keys are 0..n-1, otherwise as a HashMap.
    private static Object plain(Object stored) {
        if (!(stored instanceof Map)) return stored;
        Map<?, ?> map = (Map<?, ?>) stored;
        boolean isList = true;
        int i = 0;
        for (Object k : map.keySet()) {
            if (!String.valueOf(i++).equals(k)) {
                isList = false;
                break;
            }
        }
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (Object v : map.values()) list.add(plain(v));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    private static Object convert(Object stored, Type type) {
        if (stored == null) return null;
        Type[] args = null;
        if (type instanceof ParameterizedType) {
            args = ((ParameterizedType) type).getActualTypeArguments();
            type = ((ParameterizedType) type).getRawType();
        }
        if (!(type instanceof Class)) return plain(stored);
        Class<?> c = (Class<?>) type;

        if (Collection.class.isAssignableFrom(c)) {
            List<Object> list = new ArrayList<>();
            for (Object v : ((Map<?, ?>) stored).values()) list.add(convert(v, args != null ? args[0] : Object.class));
            return list;
        }
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) stored).entrySet()) {
                map.put((String) e.getKey(), convert(e.getValue(), args != null ? args[1] : Object.class));
            }
            return map;
        }
        if (c == Object.class) return plain(stored);
        if (c == String.class) return stored instanceof String ? stored : String.valueOf(plain(stored));
        // Any stored value comes back as it is here, while the real mapper throws a
        // DatabaseException when a boolean is asked for and the stored value is not one.
        if (c == Boolean.class || c == boolean.class) return stored;
        if (c == Long.class || c == long.class) return ((Number) stored).longValue();
        if (c == Integer.class || c == int.class) return ((Number) stored).intValue();
        if (c == Double.class || c == double.class) return ((Number) stored).doubleValue();
        if (c == Float.class || c == float.class) return ((Number) stored).floatValue();
        if (c.isEnum()) return enumValue(c, (String) stored);
        return toPojo(c, (Map<?, ?>) stored);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, String name) {
        return Enum.valueOf((Class) c, name);
    }

    private static Object toPojo(Class<?> c, Map<?, ?> stored) {
        try {
            Object pojo = c.getConstructor().newInstance();
            for (Map.Entry<?, ?> e : stored.entrySet()) {
                setProperty(pojo, (String) e.getKey(), e.getValue());
            }
            return pojo;
        } catch (ReflectiveOperationException e) {
            // The real mapper reports this as a DatabaseException, but this stub wraps the failure
            // in a plain RuntimeException.
            throw new RuntimeException("Cannot make a " + c.getName() + " from the database", e);
        }
    }

    private static void setProperty(Object pojo, String name, Object stored) throws ReflectiveOperationException {
        for (Method m : pojo.getClass().getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                    && m.getName().equalsIgnoreCase("set" + name)) {
                m.invoke(pojo, convert(stored, m.getGenericParameterTypes()[0]));
                return;
            }
        }
        for (Class<?> c = pojo.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod) && f.getName().equalsIgnoreCase(name)) {
                    f.setAccessible(true);
                    f.set(pojo, convert(stored, f.getGenericType()));
                    return;
                }
            }
        }
    }
}
