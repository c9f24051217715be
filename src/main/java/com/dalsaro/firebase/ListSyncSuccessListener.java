/*
 * Finishes a list upload. When the write task succeeds, it hands the sync callback and the written
 * list to the FirestoreSyncService handler for one entity type. Kinds 0 to 5 select categories,
 * accounts, entries, cash-in-flows, bills and transfers in that order. Any other value goes to the
 * transactions handler.
 */
package com.dalsaro.firebase;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

public final class ListSyncSuccessListener implements OnSuccessListener {
    public final int kind;
    public final FirestoreSyncService.SyncCallback callback;
    /**
     * Only the reference is stored, so the handler receives the same list object the caller passed
     * in, including any later changes to it.
     */
    public final List list;

    @Override
    public final void onSuccess(Object object) {
        switch (this.kind) {
            case 0: {
                List list = this.list;
                // The success value is cast to Void, so this listener fits only tasks whose result
                // type is Void. The only value such a result can hold is null.
                Void void_ = (Void)object;
                FirestoreSyncService.onCategoriesUploaded(this.callback, list, void_);
                return;
            }
            case 1: {
                List list = this.list;
                Void void_ = (Void)object;
                FirestoreSyncService.onAccountsUploaded(this.callback, list, void_);
                return;
            }
            case 2: {
                List list = this.list;
                Void void_ = (Void)object;
                FirestoreSyncService.onEntriesUploaded(this.callback, list, void_);
                return;
            }
            case 3: {
                List list = this.list;
                Void void_ = (Void)object;
                FirestoreSyncService.onCashInFlowsUploaded(this.callback, list, void_);
                return;
            }
            case 4: {
                List list = this.list;
                Void void_ = (Void)object;
                FirestoreSyncService.onBillsUploaded(this.callback, list, void_);
                return;
            }
            case 5: {
                List list = this.list;
                Void void_ = (Void)object;
                FirestoreSyncService.onTransfersUploaded(this.callback, list, void_);
                return;
            }
        }
        // This is the default branch: kind 6, or any value outside 0 to 5, calls
        // onTransactionsUploaded.
        List list = this.list;
        Void void_ = (Void)object;
        FirestoreSyncService.onTransactionsUploaded(this.callback, list, void_);
    }

    public ListSyncSuccessListener(FirestoreSyncService.SyncCallback syncCallback, List list, int n) {
        this.kind = n;
        this.callback = syncCallback;
        this.list = list;
    }
}
