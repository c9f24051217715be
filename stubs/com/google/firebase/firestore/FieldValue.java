// Stand-in for Cloud Firestore's FieldValue (not served here): write-time values resolved against the stored field.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

public final class FieldValue {
    private enum Kind { DELETE, SERVER_TIMESTAMP }

    private final Kind kind;

    private FieldValue(Kind kind) {
        this.kind = kind;
    }

    public static FieldValue delete() {
        return new FieldValue(Kind.DELETE);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP);
    }

    boolean isDelete() {
        return kind == Kind.DELETE;
    }

    /** The value to store: a server timestamp is the time of the write. */
    Object resolve() {
        return Timestamp.now();
    }
}
