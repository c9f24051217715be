/*
 * Adapts one payload object and an integer kind to four Tasks and Firestore callback interfaces.
 * Each callback is forwarded to a static handler in AndroidMonthlySummaryService or
 * FirestoreSyncService. Only then and onFailure read kind; build and onSuccess ignore it. The type
 * the payload must have depends on the interface the instance is registered under and on its kind,
 * and a mismatch surfaces as a ClassCastException only when the callback fires.
 */
package com.dalsaro.firebase;

import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Query;

public final class FirestoreCallbackAdapter implements Continuation, FirestoreSyncService.DownloadQueryFactory, OnSuccessListener, OnFailureListener {
    public final Object payload;
    public final int kind;

    @Override
    public Query build(boolean useServer) {
        // Treats payload as the base Query and leaves it to buildDownloadQuery to derive the query
        // for the given useServer flag.
        return FirestoreSyncService.buildDownloadQuery((Query)this.payload, useServer);
    }

    @Override
    public Object then(Task task) {
        // Kind 0 expects a FirebaseSession payload, and every other kind expects a
        // DocumentReference. The returned value becomes the result of the task that continueWith
        // chains on.
        switch (this.kind) {
            case 0: {
                return AndroidMonthlySummaryService.collectDeleteOperations((AndroidMonthlySummaryService.FirebaseSession)this.payload, task);
            }
        }
        return AndroidMonthlySummaryService.disableDashboardFields((DocumentReference)this.payload, task);
    }

    @Override
    public void onFailure(Exception exception) {
        // Kinds 4 to 10 each pick a dedicated handler. Any other kind, such as 0 to 3 or 11, is
        // handled as a Transfers failure.
        switch (this.kind) {
            case 4: {
                AndroidMonthlySummaryService.reportStatusError((AndroidMonthlySummaryService.StatusCallback)this.payload, exception);
                return;
            }
            case 5: {
                FirestoreSyncService.onFamilySharingFailure((FirestoreSyncService.FamilySharingCallback)this.payload, exception);
                return;
            }
            case 6: {
                FirestoreSyncService.onCategoryFailure((Category)this.payload, exception);
                return;
            }
            case 7: {
                FirestoreSyncService.onAccountFailure((Accounts)this.payload, exception);
                return;
            }
            case 8: {
                FirestoreSyncService.onCashInFlowFailure((CashInFlow)this.payload, exception);
                return;
            }
            case 9: {
                FirestoreSyncService.onBillFailure((Bills)this.payload, exception);
                return;
            }
            case 10: {
                FirestoreSyncService.onTransactionFailure((Transaction)this.payload, exception);
                return;
            }
        }
        FirestoreSyncService.onTransferFailure((Transfers)this.payload, exception);
    }

    @Override
    public void onSuccess(Object object) {
        // Success is always treated as a completed delete target, whatever the kind. The Void cast
        // limits this listener to tasks whose result type is Void.
        FirestoreSyncService.onDeleteTargetSuccess((FirestoreSyncService.FirebaseDeleteTarget)this.payload, (Void)object);
    }

    public FirestoreCallbackAdapter(Object object, int n) {
        this.kind = n;
        this.payload = object;
    }
}
