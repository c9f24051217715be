// Stand-in for Cloud Firestore's Transaction (not served here): reads, then writes applied at once if the function succeeds.
package com.google.firebase.firestore;

public class Transaction extends PendingWrites<Transaction> {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    Transaction() {
    }

    @Override
    Transaction self() {
        return this;
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return documentRef.snapshot();
    }
}
