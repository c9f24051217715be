// Stand-in for Cloud Firestore's DocumentReference (not served here): reads and writes one document of the store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, Store.read(path));
    }

    public Task<DocumentSnapshot> get() {
        // The task is already complete from memory; Firestore's get() finishes later, after
        // reading the server or cache.
        return Tasks.forResult(snapshot());
    }

    public Task<Void> set(Object data) {
        return write(setWrite(data, null));
    }

    public Task<Void> set(Object data, SetOptions options) {
        return write(setWrite(data, options));
    }

    public Task<Void> update(Map<String, Object> data) {
        return write(updateWrite(path, data));
    }

    public Task<Void> delete() {
        return write(current -> null);
    }

    private Task<Void> write(Store.Write w) {
        try {
            Store.commit(Collections.singletonList(path), Collections.singletonList(w));
            // The task is already complete here; Firestore's write tasks complete only once the
            // backend accepts the write.
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    /** Replaces the document, or with SetOptions.merge() merges into it (creating it if needed). */
    @SuppressWarnings("unchecked")
    static Store.Write setWrite(Object data, SetOptions options) {
        Map<String, Object> fields = Store.toFields(data);
        boolean merge = options != null && options.merge;
        return current -> {
            Map<String, Object> result = merge && current != null ? (Map<String, Object>) Store.copy(current) : new LinkedHashMap<>();
            Store.merge(result, fields);
            return result;
        };
    }

    /** Changes the given (dotted) fields of an existing document; fails when there is none. */
    @SuppressWarnings("unchecked")
    static Store.Write updateWrite(String path, Map<String, Object> data) {
        Map<String, Object> fields = Store.toFields(data);
        return current -> {
            if (current == null) {
                throw new FirebaseFirestoreException("No document to update: " + path);
            }
            Map<String, Object> result = (Map<String, Object>) Store.copy(current);
            for (Map.Entry<String, Object> e : fields.entrySet()) Store.put(result, e.getKey(), e.getValue());
            return result;
        };
    }
}
