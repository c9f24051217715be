/*
 * Serves as a Task's success and failure listener and forwards the outcome, together with the
 * SharedAccessCallback it holds, to static handlers in FirestoreSyncService.
 */
package com.dalsaro.firebase;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.QuerySnapshot;

public final class SharedAccessListener implements OnSuccessListener, OnFailureListener {

    public final FirestoreSyncService.SharedAccessCallback callback;

    public SharedAccessListener(FirestoreSyncService.SharedAccessCallback accessCallback) {
        this.callback = accessCallback;
    }

    @Override // com.google.android.gms.tasks.OnFailureListener
    public void onFailure(Exception exception) {
        FirestoreSyncService.onSharedAccessFailure(callback, exception);
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public void onSuccess(Object obj) {
        // Casts the raw result, so this must only be attached to a task that yields a
        // QuerySnapshot.
        FirestoreSyncService.onSharedAccessLoaded(callback, (QuerySnapshot) obj);
    }
}
