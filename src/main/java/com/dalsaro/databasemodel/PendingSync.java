package com.dalsaro.databasemodel;

/**
 * The pending sync run that the Firestore sync batches hand along to FirestoreSyncService. The
 * code reads no member of it, so it declares none.
 */
public class PendingSync {
}
