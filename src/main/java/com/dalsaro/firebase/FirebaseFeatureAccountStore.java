package com.dalsaro.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalsaro.dataholder.DataHolder;
import com.google.firebase.auth.FirebaseUser;

import java.util.Locale;

/**
 * The Google accounts that Realtime Sync and Email Tracking use. Both run on the one sync Firebase
 * app, so each feature remembers its own account and checks that the signed-in user is that one.
 */
public final class FirebaseFeatureAccountStore {
    // Read by SyncOwnerUtils as the current sync owner.
    private static final String SYNC_UID = "prefFirebaseSyncUserId";
    private static final String SYNC_EMAIL = "prefFirebaseSyncUserEmail";
    private static final String TRACKING_EMAIL = "prefEmailTrackingEmail";

    private FirebaseFeatureAccountStore() {
    }

    public static String normalizeEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    /** Two empty emails do not match. */
    public static boolean emailsMatch(String first, String second) {
        String email = normalizeEmail(first);
        return !email.isEmpty() && email.equals(normalizeEmail(second));
    }

    public static String getRealtimeSyncUid(Context context) {
        return read(context, SYNC_UID);
    }

    public static String getRealtimeSyncEmail(Context context) {
        return read(context, SYNC_EMAIL);
    }

    public static String getEmailTrackingEmail(Context context) {
        return read(context, TRACKING_EMAIL);
    }

    public static boolean hasRealtimeSyncAccount(Context context) {
        return !TextUtils.isEmpty(getRealtimeSyncUid(context)) && !TextUtils.isEmpty(getRealtimeSyncEmail(context));
    }

    public static boolean hasEmailTrackingAccount(Context context) {
        return !TextUtils.isEmpty(getEmailTrackingEmail(context));
    }

    /** The signed-in Firebase user is the remembered Realtime Sync account. */
    public static boolean isRealtimeSyncSessionReady(Context context, FirebaseUser user) {
        return user != null && hasRealtimeSyncAccount(context)
                && getRealtimeSyncUid(context).equals(user.getUid())
                && emailsMatch(getRealtimeSyncEmail(context), user.getEmail());
    }

    /** The signed-in Firebase user is the Email Tracking account. */
    public static boolean isEmailTrackingSessionReady(Context context, FirebaseUser user) {
        return user != null && emailsMatch(getEmailTrackingEmail(context), user.getEmail());
    }

    public static void rememberRealtimeSyncUser(Context context, FirebaseUser user) {
        prefs(context).edit()
                .putString(SYNC_UID, user.getUid())
                .putString(SYNC_EMAIL, normalizeEmail(user.getEmail()))
                .apply();
    }

    public static void rememberEmailTrackingEmailIfEmpty(Context context, String email) {
        if (!hasEmailTrackingAccount(context) && !normalizeEmail(email).isEmpty()) {
            prefs(context).edit().putString(TRACKING_EMAIL, normalizeEmail(email)).apply();
        }
    }

    public static void clearRealtimeSyncAccount(Context context) {
        prefs(context).edit().remove(SYNC_UID).remove(SYNC_EMAIL).apply();
    }

    public static void clearEmailTrackingAccount(Context context) {
        prefs(context).edit().remove(TRACKING_EMAIL).apply();
    }

    private static String read(Context context, String key) {
        String value = prefs(context).getString(key, "");
        return value == null ? "" : value.trim();
    }

    private static SharedPreferences prefs(Context context) {
        return DataHolder.getInstance().getPreferences(context);
    }
}
