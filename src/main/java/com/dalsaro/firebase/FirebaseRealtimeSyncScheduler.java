package com.dalsaro.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalsaro.dataholder.DataHolder;

/**
 * Starts Realtime Sync runs. On app open the listeners start at once and the upload follows a
 * little later, so it does not compete with the first screen. After a run the web dashboard's
 * monthly summaries are refreshed when the dashboard is on.
 */
public final class FirebaseRealtimeSyncScheduler {
    private static final String TAG = "RealtimeSyncScheduler";
    private static final long APP_OPEN_UPLOAD_DELAY_MS = 5000L;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static Runnable scheduledUpload;

    private FirebaseRealtimeSyncScheduler() {
    }

    public static void syncOnAppOpen(Context context, String reason, FirestoreSyncService.SyncCallback callback) {
        Context appContext = context.getApplicationContext();
        // A phone without a subscription or a sync account, or in Private Mode, stays local.
        if (!FirestoreSyncService.isFirebaseSyncAllowed(appContext) || !FirestoreSyncService.isRealtimeSyncConfigured(appContext)
                || DataHolder.getInstance().getPreferences(appContext).getBoolean("prefSyncState", false)) {
            return;
        }
        new FirestoreSyncService(appContext).startRealtimeSync(callback);
        Runnable upload = new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseRealtimeSyncScheduler.class) {
                    if (scheduledUpload != this) return;
                    scheduledUpload = null;
                }
                syncAndRefresh(appContext, reason, callback);
            }
        };
        synchronized (FirebaseRealtimeSyncScheduler.class) {
            cancelScheduledUpload();
            scheduledUpload = upload;
        }
        HANDLER.postDelayed(upload, APP_OPEN_UPLOAD_DELAY_MS);
    }

    public static void syncNow(Context context, String reason, FirestoreSyncService.SyncCallback callback) {
        cancelScheduledUpload();
        syncAndRefresh(context.getApplicationContext(), reason, callback);
    }

    /** The dashboard publishes right after, so only the sync runs here. */
    public static void syncBeforeDashboardActivation(Context context, String reason, FirestoreSyncService.SyncCallback callback) {
        cancelScheduledUpload();
        FirebaseSyncLogger.i(TAG, "sync_start reason=" + reason);
        new FirestoreSyncService(context.getApplicationContext()).syncAllSupportedCollections(callback);
    }

    public static synchronized void cancelScheduledUpload() {
        if (scheduledUpload != null) {
            HANDLER.removeCallbacks(scheduledUpload);
            scheduledUpload = null;
        }
    }

    private static void syncAndRefresh(Context appContext, String reason, FirestoreSyncService.SyncCallback callback) {
        FirebaseSyncLogger.i(TAG, "sync_start reason=" + reason);
        new FirestoreSyncService(appContext).syncAllSupportedCollections(new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int current, int total, String message) {
                callback.onProgress(current, total, message);
            }

            @Override
            public void onSuccess(String message) {
                AndroidMonthlySummaryService.refreshIfEnabled(appContext, new AndroidMonthlySummaryService.Callback() {
                    @Override
                    public void onSuccess(String summaryMessage) {
                        callback.onSuccess(message);
                    }

                    @Override
                    public void onError(String summaryError) {
                        // The data is synced; the reports stay marked for a retry.
                        FirebaseSyncLogger.w(TAG, "summary_refresh_failed reason=" + reason + " error=" + summaryError);
                        callback.onSuccess(message);
                    }
                });
            }

            @Override
            public void onError(String error) {
                FirebaseSyncLogger.w(TAG, "sync_failed reason=" + reason + " error=" + error);
                callback.onError(error);
            }
        });
    }
}
