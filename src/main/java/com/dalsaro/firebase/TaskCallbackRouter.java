/*
 * Routes Task callbacks to static handlers with just a target and a payload, their types decided
 * by routeKind. onSuccess sends kind 0 to delete success and kind 2 to the family-sharing
 * snapshot, and every other kind to sync success, where target is a SyncCallback and payload an
 * ArrayList. then sends kind 1 to AndroidMonthlySummaryService.replaceMetadata with a
 * DocumentReference and a Map, kind 3 to the account task, and every other kind to the category
 * task. The same number is read by both methods, so each kind is meant for just one of them.
 */
package com.dalsaro.firebase;

import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Category;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Map;

public final class TaskCallbackRouter implements OnSuccessListener, Continuation {
    public final int routeKind;
    public final Object target;
    public final Object payload;

    public TaskCallbackRouter(Object target, Object payload, int routeKind) {
        this.routeKind = routeKind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onSuccess(Object obj) {
        switch (this.routeKind) {
            case 0: {
                // The delete task is expected to complete with a Void result. The payload
                // identifies which cloud record was deleted.
                Void result = (Void) obj;
                FirestoreSyncService syncService = (FirestoreSyncService) target;
                FirestoreSyncService.FirebaseDeleteTarget cloudDeleteTarget = (FirestoreSyncService.FirebaseDeleteTarget) this.payload;
                FirestoreSyncService.handleDeleteSuccess(syncService, cloudDeleteTarget, result);
                return;
            }
            case 2: {
                QuerySnapshot cloudRecords = (QuerySnapshot) obj;
                FirestoreSyncService syncService = (FirestoreSyncService) target;
                FirestoreSyncService.handleFamilySharingSnapshot(syncService, (FirestoreSyncService.FamilySharingCallback) this.payload, cloudRecords);
                return;
            }
            default: {
                // Reached by every kind except 0 and 2, including 1 and 3. Here target must be a
                // SyncCallback rather than the service.
                ArrayList syncedRecords = (ArrayList) this.payload;
                Void result = (Void) obj;
                FirestoreSyncService.SyncCallback syncCallback = (FirestoreSyncService.SyncCallback) target;
                FirestoreSyncService.handleSyncSuccess(syncCallback, syncedRecords, result);
            }
        }
    }

    @Override
    public Object then(Task task) {
        switch (this.routeKind) {
            case 1:
                // Here the target is a DocumentReference, and the work goes to the monthly summary
                // service instead of FirestoreSyncService.
                return AndroidMonthlySummaryService.replaceMetadata((DocumentReference) this.target, (Map) this.payload, task);
            case 3:
                return FirestoreSyncService.handleAccountTask((FirestoreSyncService) this.target, (Accounts) this.payload, task);
            // Reached by every kind except 1 and 3, so here target must be the service and payload
            // a Category.
            default:
                return FirestoreSyncService.handleCategoryTask((FirestoreSyncService) this.target, (Category) this.payload, task);
        }
    }
}
