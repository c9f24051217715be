// Stand-in for Cloud Firestore (not served here): a document database kept in memory, one store per process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private FirebaseFirestore() {
    }

    /** The store is one per process, whatever the app. */
    public static synchronized FirebaseFirestore getInstance(com.google.firebase.FirebaseApp app) {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    /** Runs the function and commits its writes while no other write can reach the store. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        synchronized (Store.class) {
            try {
                Transaction transaction = new Transaction();
                TResult result = updateFunction.apply(transaction);
                Store.commit(transaction.paths, transaction.writes);
                return Tasks.forResult(result);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }
}
