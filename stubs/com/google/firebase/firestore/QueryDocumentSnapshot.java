// Stand-in for Cloud Firestore's QueryDocumentSnapshot (not served here): a document a query returned (it always exists).
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> fields) {
        super(reference, fields);
    }
}
