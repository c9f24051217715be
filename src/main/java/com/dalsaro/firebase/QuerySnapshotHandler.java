/*
 * Binds six captured values to either a Firestore query-success listener or a publish
 * continuation. There is no kind field, so the constructor used decides which types the Object
 * fields hold. The FirestoreSyncService constructor fits onSuccess, which passes the loaded
 * QuerySnapshot to onQuerySnapshotLoaded. The Context constructor fits then, which hands the
 * previous task to continuePublish.
 */
package com.dalsaro.firebase;

import android.content.Context;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.QuerySnapshot;

public final class QuerySnapshotHandler implements Continuation, OnSuccessListener {
    public final Object owner;
    public final Object session;
    public final Object userRef;
    public final String path;
    public final boolean enabled;
    public final String label;

    @Override
    public void onSuccess(Object object) {
        QuerySnapshot querySnapshot = (QuerySnapshot)object;
        // These casts assume the FirestoreSyncService constructor: session holds the SyncCallback
        // and userRef the FirebaseUser.
        FirestoreSyncService.onQuerySnapshotLoaded((FirestoreSyncService)this.owner, (FirestoreSyncService.SyncCallback)this.session, (FirebaseUser)this.userRef, this.path, this.label, this.enabled, querySnapshot);
    }

    @Override
    public Object then(Task task) {
        // These casts assume the Context constructor: owner is the Context, session the
        // FirebaseSession and userRef the DocumentReference.
        return AndroidMonthlySummaryService.continuePublish((Context)this.owner, (AndroidMonthlySummaryService.FirebaseSession)this.session, (DocumentReference)this.userRef, this.path, this.enabled, this.label, task);
    }

    public QuerySnapshotHandler(Context context, AndroidMonthlySummaryService.FirebaseSession firebaseSession, DocumentReference documentReference, String string, boolean bl, String string2) {
        this.owner = context;
        this.session = firebaseSession;
        this.userRef = documentReference;
        this.path = string;
        this.enabled = bl;
        this.label = string2;
    }

    /**
     * This constructor puts both Strings before the boolean, the reverse of the Context
     * constructor, so path and label are mapped explicitly.
     */
    public QuerySnapshotHandler(FirestoreSyncService firestoreSyncService, FirestoreSyncService.SyncCallback syncCallback, FirebaseUser firebaseUser, String string, String string2, boolean bl) {
        this.owner = firestoreSyncService;
        this.session = syncCallback;
        this.userRef = firebaseUser;
        this.path = string;
        this.label = string2;
        this.enabled = bl;
    }
}
