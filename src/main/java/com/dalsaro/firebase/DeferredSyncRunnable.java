/*
 * Captures the arguments of a shared-edit continuation so that it can be posted and run as a
 * Runnable. run hands them back unchanged to the stored SharedEditAccessCallback. The three
 * constructors fill the same fields from different parameter orders.
 */
package com.dalsaro.firebase;

/**
 * Holds one shared-edit continuation to run later, off the listener that resolved the access.
 * caseIndex records which constructor form built it.
 */
public final class DeferredSyncRunnable implements Runnable {
    public final FirestoreSyncService.SharedEditAccessCallback accessCallback;
    public final String primaryText;
    public final String secondaryText;
    public final String extraText;
    public final FirestoreSyncService.SharedEditAccess sharedAccess;
    /**
     * A plain long copied through to continueWithAccess without any conversion.
     */
    public final long timestamp;
    public final FirestoreSyncService.SyncCallback syncCallback;
    public final int caseIndex;

    @Override
    public final void run() {
        // continueWithAccess takes the shared access first, then the primary, secondary and extra
        // texts, then the timestamp and the sync callback. Each constructor maps its own parameter
        // order onto these fields, so this call does not change whichever constructor built the
        // instance.
        this.accessCallback.continueWithAccess(this.sharedAccess, this.primaryText, this.secondaryText, this.extraText, this.timestamp, this.syncCallback);
    }

    /**
     * This constructor fixes caseIndex at 4.
     */
    public DeferredSyncRunnable(FirestoreSyncService.SharedEditAccessCallback familySharedAccess, String string, String string2, String string3, FirestoreSyncService.SharedEditAccess sharedEditAccess, long l, FirestoreSyncService.SyncCallback syncCallback) {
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
     * The index is stored unchecked.
     */
    public DeferredSyncRunnable(FirestoreSyncService.SharedEditAccessCallback sharedEditAccessCallback, long l, String string, String string2, FirestoreSyncService.SharedEditAccess sharedEditAccess, FirestoreSyncService.SyncCallback syncCallback, String string3, int n) {
        // This constructor and the next take the same types and differ only in where the long and
        // the shared access sit. Overload resolution tells them apart by those positions.
        this.caseIndex = n;
        this.accessCallback = sharedEditAccessCallback;
        this.timestamp = l;
        this.primaryText = string;
        this.secondaryText = string2;
        this.sharedAccess = sharedEditAccess;
        this.syncCallback = syncCallback;
        // Here the extra text is the last String in the parameter list, while in the first
        // constructor it directly follows the secondary text.
        this.extraText = string3;
    }

    /**
     * Same fields, with the timestamp after the shared access. The index is still stored
     * unchecked.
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
