// Stand-in for Cloud Firestore's FieldValue (not served here): write-time values resolved against the stored field.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FieldValue {
    private enum Kind { DELETE, SERVER_TIMESTAMP, INCREMENT, ARRAY_UNION }

    private final Kind kind;
    private final Object operand;

    private FieldValue(Kind kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    public static FieldValue delete() {
        return new FieldValue(Kind.DELETE, null);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP, null);
    }

    public static FieldValue increment(long l) {
        return new FieldValue(Kind.INCREMENT, l);
    }

    public static FieldValue increment(double d) {
        return new FieldValue(Kind.INCREMENT, d);
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, Store.normalize(Arrays.asList(elements)));
    }

    boolean isDelete() {
        return kind == Kind.DELETE;
    }

    /** The value to store, given what the field holds now. */
    Object resolve(Object current) {
        switch (kind) {
            case SERVER_TIMESTAMP:
                return Timestamp.now();
            case INCREMENT:
                Number by = (Number) operand;
                Number base = current instanceof Number ? (Number) current : 0L;
                if (base instanceof Long && by instanceof Long) return base.longValue() + by.longValue();
                return base.doubleValue() + by.doubleValue();
            case ARRAY_UNION:
                List<Object> list = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
                for (Object o : (List<?>) operand) {
                    if (!list.contains(o)) list.add(o);
                }
                return list;
            default:
                return null;
        }
    }
}
