// Stand-in for Firebase Realtime Database (not served here): a small in-memory tree shared
// by the whole process. Values are kept as nested sorted maps of String/Long/Double/Boolean
// leaves; every write builds a new tree, and each registered listener whose value changed is
// called at once on the calling thread.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    // Keys that are 32-bit integers come first, in numeric order; all other keys follow as strings.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asIndex(a);
        Integer ib = asIndex(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static long lastPushTime;

    private Object root;
    private final List<Listening> listenings = new ArrayList<>();

    private static class Listening {
        final List<String> path;
        final ValueEventListener listener;
        Object last;

        Listening(List<String> path, ValueEventListener listener, Object last) {
            this.path = path;
            this.listener = listener;
            this.last = last;
        }
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    Object valueAt(List<String> path) {
        return valueAt(root, path);
    }

    void write(List<String> path, Object storedValue) {
        root = setAt(root, path, 0, storedValue);
        changed();
    }

    void update(List<String> path, Map<String, Object> children) {
        for (Map.Entry<String, Object> e : children.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(split(e.getKey()));
            root = setAt(root, childPath, 0, toStored(e.getValue()));
        }
        changed();
    }

    void listen(List<String> path, ValueEventListener listener) {
        Listening l = new Listening(path, listener, valueAt(path));
        listenings.add(l);
        // The first value reaches the listener before listen returns, on the calling thread; the
        // Firebase SDK delivers it later, on the main thread.
        listener.onDataChange(new DataSnapshot(lastOf(path), l.last));
    }

    void unlisten(List<String> path, ValueEventListener listener) {
        listenings.removeIf(l -> l.listener == listener && l.path.equals(path));
    }

    private void changed() {
        for (Listening l : new ArrayList<>(listenings)) {
            if (!listenings.contains(l)) continue;
            Object now = valueAt(l.path);
            if (!Objects.equals(now, l.last)) {
                l.last = now;
                l.listener.onDataChange(new DataSnapshot(lastOf(l.path), now));
            }
        }
    }

    // Unique keys that sort in the order they were made.
    static String nextPushKey() {
        // Firebase push IDs are 20 characters of encoded time and random characters; here a key is
        // only "-" and the milliseconds, kept unique within this process by lastPushTime.
        long t = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        lastPushTime = t;
        return "-" + t;
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        return segments;
    }

    static String lastOf(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    static Integer asIndex(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Object valueAt(Object node, List<String> path) {
        for (String s : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return node;
    }

    // Returns a copy of node with value placed at path; maps left empty disappear.
    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        String key = path.get(i);
        Object child = setAt(copy.get(key), path, i + 1, value);
        if (child == null) copy.remove(key); else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    // Turns what the app hands in (maps, lists, primitives, POJOs, ServerValue.TIMESTAMP)
    // into the stored form.
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        // Stamped with this device's clock when stored, whereas Firebase writes the server's time.
        if (ServerValue.TIMESTAMP.equals(value)) return System.currentTimeMillis();

        Map<?, ?> map;
        if (value instanceof Map) {
            map = (Map<?, ?>) value;
        } else if (value instanceof Collection) {
            Map<String, Object> indexed = new LinkedHashMap<>();
            for (Object item : (Collection<?>) value) indexed.put(String.valueOf(indexed.size()), item);
            map = indexed;
        } else {
            map = properties(value);
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object v = toStored(e.getValue());
            if (v != null) node.put(String.valueOf(e.getKey()), v);
        }
        return node.isEmpty() ? null : node;
    }

    // A POJO's public fields and public getters (getX / isX) as a map.
    private static Map<String, Object> properties(Object pojo) {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            // Annotations such as @Exclude and @PropertyName are not read here, unlike the
            // Firebase mapper, which honours them.
            for (Field f : pojo.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) map.put(f.getName(), f.get(pojo));
            }
            for (Method m : pojo.getClass().getMethods()) {
                String name = m.getName();
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                        || m.getReturnType() == void.class || m.getDeclaringClass() == Object.class) {
                    continue;
                }
                String property = null;
                if (name.startsWith("get") && name.length() > 3) property = name.substring(3);
                else if (name.startsWith("is") && name.length() > 2) property = name.substring(2);
                if (property != null) {
                    property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
                    map.put(property, m.invoke(pojo));
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return map;
    }
}
