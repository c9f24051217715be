/*
 * Creates and holds the FirebaseApp named "sync", built from the sync_* string resources, and
 * gives out that app's FirebaseAuth and FirebaseFirestore. initializeSyncApp must run before
 * getSyncAuth or getSyncFirestore, which throw IllegalStateException until it has; later calls
 * return at once. Both methods that read or set syncApp are synchronized on the class.
 */
package com.dalsaro.firebase;

import android.content.Context;

import com.dalsaro.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * The separate "sync" Firebase app: its own project, sign-in and Firestore, apart from the
 * default app that analytics uses.
 */
public final class FirebaseManager {
    private static final String SYNC_APP_NAME = "sync";
    private static FirebaseApp syncApp;

    private FirebaseManager() {
    }

    public static synchronized void initializeSyncApp(Context context) {
        if (syncApp != null) return;
        Context appContext = context.getApplicationContext();
        // An app named "sync" that already exists in the process is reused, since initializeApp
        // throws for a name already in use.
        for (FirebaseApp app : FirebaseApp.getApps(appContext)) {
            if (SYNC_APP_NAME.equals(app.getName())) {
                syncApp = app;
                return;
            }
        }
        // Only the project id, application id and API key are set, from the sync_* string
        // resources; other options keep their defaults.
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setProjectId(appContext.getString(R.string.sync_project_id))
                .setApplicationId(appContext.getString(R.string.sync_application_id))
                .setApiKey(appContext.getString(R.string.sync_api_key))
                .build();
        syncApp = FirebaseApp.initializeApp(appContext, options, SYNC_APP_NAME);
    }

    public static FirebaseAuth getSyncAuth() {
        return FirebaseAuth.getInstance(requireSyncApp());
    }

    public static FirebaseFirestore getSyncFirestore() {
        return FirebaseFirestore.getInstance(requireSyncApp());
    }

    private static synchronized FirebaseApp requireSyncApp() {
        if (syncApp == null) throw new IllegalStateException("The sync Firebase app is not initialized");
        return syncApp;
    }
}
