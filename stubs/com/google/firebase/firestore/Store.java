// Part of the Cloud Firestore stand-in (not served here): the one in-process document store behind every instance.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.Timestamp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class Store {
    /** One change to one document: returns the document's new fields (null deletes it). */
    interface Write {
        Map<String, Object> apply(Map<String, Object> current) throws FirebaseFirestoreException;
    }

    /** A snapshot listener on the documents of the collection at path. */
    static final class Listener {
        final String path;
        final Runnable deliver;
        volatile boolean removed;

        Listener(String path, Runnable deliver) {
            this.path = path;
            this.deliver = deliver;
        }
    }

    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final TreeMap<String, Map<String, Object>> DOCS = new TreeMap<>();
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    static synchronized Map<String, Object> read(String path) {
        return DOCS.get(path);
    }

    /** The documents directly inside the collection, in path order. */
    static synchronized Map<String, Map<String, Object>> readCollection(String collectionPath) {
        Map<String, Map<String, Object>> found = new TreeMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : DOCS.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            if (e.getKey().indexOf('/', prefix.length()) < 0) found.put(e.getKey(), e.getValue());
        }
        return found;
    }

    /** Applies all writes or, when one fails, none; then tells the listeners of the changed documents. */
    static void commit(List<String> paths, List<Write> writes) throws FirebaseFirestoreException {
        Set<String> changed = new HashSet<>();
        synchronized (Store.class) {
            Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
            for (int i = 0; i < writes.size(); i++) {
                String path = paths.get(i);
                staged.put(path, writes.get(i).apply(staged.containsKey(path) ? staged.get(path) : DOCS.get(path)));
            }
            for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
                if (e.getValue() == null) DOCS.remove(e.getKey());
                else DOCS.put(e.getKey(), e.getValue());
                changed.add(e.getKey());
            }
        }
        for (Listener l : LISTENERS) {
            for (String path : changed) {
                if (l.path.equals(path.substring(0, path.lastIndexOf('/')))) {
                    post(l);
                    break;
                }
            }
        }
    }

    static ListenerRegistration listen(Listener l) {
        LISTENERS.add(l);
        post(l);
        return () -> {
            l.removed = true;
            LISTENERS.remove(l);
        };
    }

    /** Snapshot events arrive on the main thread, as the real client delivers them. */
    private static void post(Listener l) {
        TaskExecutors.MAIN_THREAD.execute(() -> {
            if (!l.removed) l.deliver.run();
        });
    }

    /** Document fields from a Map or a plain object, with numbers as Long/Double and dates as Timestamp. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toFields(Object data) {
        if (!(data instanceof Map)) data = GSON.fromJson(GSON.toJsonTree(data), Map.class);
        return (Map<String, Object>) normalize(data);
    }

    static Object normalize(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) list.add(normalize(o));
            return list;
        }
        return v;
    }

    /** A deep copy, so that callers never change stored data. */
    static Object copy(Object v) {
        return v instanceof Map || v instanceof List ? normalize(v) : v;
    }

    /** The value at a dotted field path, or null. */
    static Object field(Map<String, Object> fields, String path) {
        Object v = fields;
        for (String part : path.split("\\.")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<?, ?>) v).get(part);
        }
        return v;
    }

    static boolean has(Map<String, Object> fields, String path) {
        int dot = path.lastIndexOf('.');
        Object parent = dot < 0 ? fields : field(fields, path.substring(0, dot));
        return parent instanceof Map && ((Map<?, ?>) parent).containsKey(path.substring(dot + 1));
    }

    /** Writes value at a dotted field path, resolving FieldValue sentinels against what is there. */
    @SuppressWarnings("unchecked")
    static void put(Map<String, Object> fields, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> m = fields;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = m.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                m.put(parts[i], next);
            }
            m = (Map<String, Object>) next;
        }
        putField(m, parts[parts.length - 1], value);
    }

    private static void putField(Map<String, Object> m, String name, Object value) {
        if (value instanceof FieldValue && ((FieldValue) value).isDelete()) m.remove(name);
        else m.put(name, value instanceof FieldValue ? ((FieldValue) value).resolve() : value);
    }

    /** Merges data into fields: nested maps field by field, everything else replaced. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> fields, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object old = fields.get(e.getKey());
            if (e.getValue() instanceof Map && old instanceof Map) merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            else if (e.getValue() instanceof Map) {
                Map<String, Object> m = new LinkedHashMap<>();
                merge(m, (Map<String, Object>) e.getValue());
                fields.put(e.getKey(), m);
            } else putField(fields, e.getKey(), e.getValue());
        }
    }

    /** Firestore's order of values: null, booleans, numbers, timestamps, strings, then others. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb || ra == 0) return Integer.compare(ra, rb);
        if (ra == 2) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 5) return String.valueOf(a).compareTo(String.valueOf(b));
        return ((Comparable<Object>) a).compareTo(b);
    }

    static boolean sameType(Object a, Object b) {
        return rank(a) == rank(b);
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
