package com.dalsaro.firebase;

import android.util.Log;

/** Writes the sync steps under one log tag, each line naming the class it comes from. */
public final class FirebaseSyncLogger {
    private static final String TAG = "FirebaseSync";

    private FirebaseSyncLogger() {
    }

    public static void i(String source, String message) {
        Log.i(TAG, source + ": " + message);
    }

    public static void w(String source, String message) {
        Log.w(TAG, source + ": " + message);
    }

    public static void w(String source, String message, Exception error) {
        Log.w(TAG, source + ": " + message, error);
    }

    public static void e(String source, String message) {
        Log.e(TAG, source + ": " + message);
    }
}
