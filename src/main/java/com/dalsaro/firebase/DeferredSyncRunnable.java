package com.dalsaro.firebase;

/**
 * Holds one shared-edit continuation to run later. caseIndex picks which FirestoreSyncService$13
 * to $19 class gets the stored fields. accessCallback must be an instance of that class, or the
 * cast in run throws ClassCastException.
 */
public final class DeferredSyncRunnable implements Runnable {
    public final FirestoreSyncService.SharedEditAccessCallback accessCallback;
    public final String primaryText;
    public final String secondaryText;
    public final String extraText;
    public final FirestoreSyncService.SharedEditAccess sharedAccess;
    public final long timestamp;
    public final FirestoreSyncService.SyncCallback syncCallback;
    public final int caseIndex;

    @Override
    public final void run() {
        // Cases 0 to 5 map to $13 to $18. Every other index, including 6 and negative values,
        // falls through to $19.
        switch (this.caseIndex) {
            case 0: {
                // The targets take arguments in different orders. $13, $14, $18 and $19 take the
                // timestamp before the texts, $15 and $16 take it after the shared access, and $17
                // takes extraText third.
                FirestoreSyncService$13.continueWithAccess((FirestoreSyncService$13)this.accessCallback, this.timestamp, this.primaryText, this.secondaryText, this.sharedAccess, this.syncCallback, this.extraText);
                return;
            }
            case 1: {
                FirestoreSyncService$14.continueWithAccess((FirestoreSyncService$14)this.accessCallback, this.timestamp, this.primaryText, this.secondaryText, this.sharedAccess, this.syncCallback, this.extraText);
                return;
            }
            case 2: {
                FirestoreSyncService$15.continueWithAccess((FirestoreSyncService$15)this.accessCallback, this.primaryText, this.secondaryText, this.sharedAccess, this.timestamp, this.syncCallback, this.extraText);
                return;
            }
            case 3: {
                FirestoreSyncService$16.continueWithAccess((FirestoreSyncService$16)this.accessCallback, this.primaryText, this.secondaryText, this.sharedAccess, this.timestamp, this.syncCallback, this.extraText);
                return;
            }
            case 4: {
                FirestoreSyncService$17.continueWithAccess((FirestoreSyncService$17)this.accessCallback, this.primaryText, this.secondaryText, this.extraText, this.sharedAccess, this.timestamp, this.syncCallback);
                return;
            }
            case 5: {
                FirestoreSyncService$18.continueWithAccess((FirestoreSyncService$18)this.accessCallback, this.timestamp, this.primaryText, this.secondaryText, this.sharedAccess, this.syncCallback, this.extraText);
                return;
            }
        }
        FirestoreSyncService$19.continueWithAccess((FirestoreSyncService$19)this.accessCallback, this.timestamp, this.primaryText, this.secondaryText, this.sharedAccess, this.syncCallback, this.extraText);
    }

    /**
     * This constructor fixes caseIndex at 4, so the parameter type alone makes the $17 cast in run
     * succeed.
     */
    public DeferredSyncRunnable(FirestoreSyncService$17 familySharedAccess, String string, String string2, String string3, FirestoreSyncService.SharedEditAccess sharedEditAccess, long l, FirestoreSyncService.SyncCallback syncCallback) {
        this.caseIndex = 4;
        this.accessCallback = familySharedAccess;
        this.primaryText = string;
        this.secondaryText = string2;
        this.extraText = string3;
        this.sharedAccess = sharedEditAccess;
        this.timestamp = l;
        this.syncCallback = syncCallback;
    }

    /**
     * The index is stored unchecked. Only run's cast checks that the callback matches the class
     * the index selects.
     */
    public DeferredSyncRunnable(FirestoreSyncService.SharedEditAccessCallback sharedEditAccessCallback, long l, String string, String string2, FirestoreSyncService.SharedEditAccess sharedEditAccess, FirestoreSyncService.SyncCallback syncCallback, String string3, int n) {
        this.caseIndex = n;
        this.accessCallback = sharedEditAccessCallback;
        this.timestamp = l;
        this.primaryText = string;
        this.secondaryText = string2;
        this.sharedAccess = sharedEditAccess;
        this.syncCallback = syncCallback;
        this.extraText = string3;
    }

    /**
     * Same fields, with the timestamp after the shared access, matching the $15 and $16 argument
     * order. The index is still stored unchecked.
     */
    public DeferredSyncRunnable(FirestoreSyncService.SharedEditAccessCallback sharedEditAccessCallback, String string, String string2, FirestoreSyncService.SharedEditAccess sharedEditAccess, long l, FirestoreSyncService.SyncCallback syncCallback, String string3, int n) {
        this.caseIndex = n;
        this.accessCallback = sharedEditAccessCallback;
        this.primaryText = string;
        this.secondaryText = string2;
        this.sharedAccess = sharedEditAccess;
        this.timestamp = l;
        this.syncCallback = syncCallback;
        this.extraText = string3;
    }
}
