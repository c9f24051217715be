/*
 * Lets one named object act as both a Play services Task failure listener and a continuation,
 * forwarding each callback together with its name to static handlers in FirestoreSyncService.
 */
package com.dalsaro.firebase;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public final class KeyedTaskContinuation implements OnFailureListener, Continuation {

    public final String name;

    public KeyedTaskContinuation(String name) {
        this.name = name;
    }

    @Override // com.google.android.gms.tasks.OnFailureListener
    public void onFailure(Exception exception) {
        FirestoreSyncService.onKeyedTaskFailure(name, exception);
    }

    @Override // com.google.android.gms.tasks.Continuation
    public Object then(Task task) {
        return FirestoreSyncService.continueKeyedTask(name, task);
    }
}
