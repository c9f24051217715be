// Stand-in for Cloud Firestore's Query (not served here): filters, orders and pages the documents of one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private long limit = -1;
    private List<Object> cursor;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    private Query copy() {
        Query q = new Query(firestore, collectionPath);
        q.filters.addAll(filters);
        q.orderFields.addAll(orderFields);
        q.limit = limit;
        q.cursor = cursor;
        return q;
    }

    /** Keeps documents that have the field and whose value passes the test. */
    private Query where(String field, Predicate<Object> test) {
        Query q = copy();
        q.filters.add(doc -> Store.has(doc, field) && test.test(Store.field(doc, field)));
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        Object v = Store.normalize(value);
        return where(field, x -> Store.compare(x, v) == 0);
    }

    public Query whereArrayContains(String field, Object value) {
        Object v = Store.normalize(value);
        return where(field, x -> x instanceof List && ((List<?>) x).stream().anyMatch(e -> Store.compare(e, v) == 0));
    }

    public Query whereGreaterThan(String field, Object value) {
        return range(field, value, c -> c > 0);
    }

    /** A range filter only matches values of the same type as the bound. */
    private Query range(String field, Object value, Predicate<Integer> accept) {
        Object v = Store.normalize(value);
        return where(field, x -> Store.sameType(x, v) && accept.test(Store.compare(x, v)));
    }

    public Query orderBy(String field) {
        Query q = copy();
        q.orderFields.add(field);
        return q;
    }

    /**
     * This stub has no check on the limit: 0 gives an empty result and a negative value gives no
     * limit, while Firestore throws IllegalArgumentException for a limit that is not positive.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    /** Starts after the given document, by its orderBy values and then its path. */
    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = copy();
        q.cursor = new ArrayList<>();
        for (String f : orderFields) q.cursor.add(snapshot.get(f));
        q.cursor.add(snapshot.getReference().path);
        return q;
    }

    /**
     * The task comes back already complete with a result computed on the spot, while Firestore
     * completes it later from its cache or the server.
     */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    /**
     * Each change in the collection reruns the query, and the listener always gets a null error,
     * so no failure ever reaches it.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return Store.listen(new Store.Listener(collectionPath, () -> listener.onEvent(run(), null)));
    }

    QuerySnapshot run() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : Store.readCollection(collectionPath).entrySet()) {
            Map<String, Object> fields = e.getValue();
            boolean keep = true;
            for (Predicate<Map<String, Object>> f : filters) keep &= f.test(fields);
            for (String f : orderFields) keep &= Store.has(fields, f);
            if (keep) docs.add(new QueryDocumentSnapshot(new DocumentReference(firestore, e.getKey()), fields));
        }
        docs.sort((a, b) -> compare(key(a), key(b)));
        if (cursor != null) docs.removeIf(d -> compare(key(d), cursor) <= 0);
        if (limit >= 0 && docs.size() > limit) docs = new ArrayList<>(docs.subList(0, (int) limit));
        return new QuerySnapshot(docs);
    }

    /** A document's orderBy values followed by its path. */
    private List<Object> key(DocumentSnapshot d) {
        List<Object> k = new ArrayList<>();
        for (String f : orderFields) k.add(d.get(f));
        k.add(d.getReference().path);
        return k;
    }

    /** Compares keys over their common length, in ascending order. */
    private int compare(List<Object> a, List<Object> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = Store.compare(a.get(i), b.get(i));
            if (c != 0) return c;
        }
        return 0;
    }
}
