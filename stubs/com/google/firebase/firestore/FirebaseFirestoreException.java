// Stand-in for Cloud Firestore's FirebaseFirestoreException (not served here): a failed read or write.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
