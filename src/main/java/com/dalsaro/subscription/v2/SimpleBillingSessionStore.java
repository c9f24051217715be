package com.dalsaro.subscription.v2;

import android.content.Context;
import android.content.SharedPreferences;

/** The installation id and credential the billing backend issued when this install enrolled. */
public final class SimpleBillingSessionStore {
    private static final String PREFS = "billing_v2_session";
    private static final String INSTALLATION_ID = "installation_id";
    private static final String CREDENTIAL = "credential";
    private final SharedPreferences preferences;

    public static final class Session {
        final String installationId;
        final String credential;

        Session(String installationId, String credential) {
            this.installationId = installationId;
            this.credential = credential;
        }
    }

    public SimpleBillingSessionStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored session, or null when none is complete. */
    public Session get() {
        String installationId = preferences.getString(INSTALLATION_ID, "");
        String credential = preferences.getString(CREDENTIAL, "");
        return installationId.isEmpty() || credential.isEmpty() ? null : new Session(installationId, credential);
    }

    /** False, storing nothing, when either value is empty or the write fails. */
    public boolean save(String installationId, String credential) {
        if (installationId == null || installationId.isEmpty() || credential == null || credential.isEmpty()) {
            return false;
        }
        return preferences.edit().putString(INSTALLATION_ID, installationId).putString(CREDENTIAL, credential).commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
