// Part of the Cloud Firestore stand-in (not served here): writes collected by a batch or transaction, applied together.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

abstract class PendingWrites<S> {
    final List<String> paths = new ArrayList<>();
    final List<Store.Write> writes = new ArrayList<>();

    abstract S self();

    private S add(DocumentReference ref, Store.Write w) {
        paths.add(ref.path);
        writes.add(w);
        return self();
    }

    public S set(DocumentReference ref, Object data) {
        return add(ref, DocumentReference.setWrite(data, null));
    }

    public S set(DocumentReference ref, Object data, SetOptions options) {
        return add(ref, DocumentReference.setWrite(data, options));
    }

    public S delete(DocumentReference ref) {
        return add(ref, current -> null);
    }
}
