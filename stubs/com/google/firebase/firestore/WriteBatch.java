// Stand-in for Cloud Firestore's WriteBatch (not served here): writes that commit all together or not at all.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class WriteBatch extends PendingWrites<WriteBatch> {
    WriteBatch() {
    }

    @Override
    WriteBatch self() {
        return this;
    }

    public Task<Void> commit() {
        try {
            Store.commit(paths, writes);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }
}
