/*
 * Routes Firestore task outcomes for a single SyncCallback. onSuccess always calls onSyncSuccess.
 * onFailure picks one of fourteen FirestoreSyncService failure handlers by kind.
 */
package com.dalsaro.firebase;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class SyncCallbackDispatcher implements OnFailureListener, OnSuccessListener {
    public final int kind;
    public final FirestoreSyncService.SyncCallback callback;

    @Override
    public void onFailure(Exception exception) {
        // Kinds 0 to 5 map to upload, download, delete, restore, merge and clear. Kinds 7 to 13
        // map to shared upload, shared download, shared delete, profile update, settings update,
        // migration and cleanup.
        switch (this.kind) {
            case 0: {
                FirestoreSyncService.onUploadFailure(this.callback, exception);
                return;
            }
            case 1: {
                FirestoreSyncService.onDownloadFailure(this.callback, exception);
                return;
            }
            case 2: {
                FirestoreSyncService.onDeleteFailure(this.callback, exception);
                return;
            }
            case 3: {
                FirestoreSyncService.onRestoreFailure(this.callback, exception);
                return;
            }
            case 4: {
                FirestoreSyncService.onMergeFailure(this.callback, exception);
                return;
            }
            case 5: {
                FirestoreSyncService.onClearFailure(this.callback, exception);
                return;
            }
            case 7: {
                FirestoreSyncService.onSharedUploadFailure(this.callback, exception);
                return;
            }
            case 8: {
                FirestoreSyncService.onSharedDownloadFailure(this.callback, exception);
                return;
            }
            case 9: {
                FirestoreSyncService.onSharedDeleteFailure(this.callback, exception);
                return;
            }
            case 10: {
                FirestoreSyncService.onProfileUpdateFailure(this.callback, exception);
                return;
            }
            case 11: {
                FirestoreSyncService.onSettingsUpdateFailure(this.callback, exception);
                return;
            }
            case 12: {
                FirestoreSyncService.onMigrationFailure(this.callback, exception);
                return;
            }
            case 13: {
                FirestoreSyncService.onCleanupFailure(this.callback, exception);
                return;
            }
        }
        // Kind 6 has no case of its own, so it lands here along with any value below 0 or above
        // 13. For example, both 6 and 14 call onSyncFailure.
        FirestoreSyncService.onSyncFailure(this.callback, exception);
    }

    @Override
    public void onSuccess(Object object) {
        // kind is not read on success. The Void cast means this listener fits only tasks whose
        // result type is Void.
        FirestoreSyncService.onSyncSuccess(this.callback, (Void)object);
    }

    public SyncCallbackDispatcher(FirestoreSyncService.SyncCallback syncCallback, int n) {
        this.kind = n;
        this.callback = syncCallback;
    }
}
