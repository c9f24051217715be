package com.dalsaro.subscription;

import com.dalsaro.appcontroller.AppController;
import com.dalsaro.dataholder.DataHolder;

/**
 * Which entitlement protocol this install speaks: legacy (entitlement kept in the app's
 * preferences) until the backend commits its migration to the dedicated (v2) protocol, which
 * SimpleV2Entitlements.applyMigration records.
 */
public final class BillingProtocol {
    private static final String PREF_VERSION = "billing_protocol_version";
    // This build can move a legacy purchase to the dedicated backend.
    private static final boolean MIGRATION_ENABLED = true;

    private BillingProtocol() {
    }

    public static boolean usesDedicatedEntitlements() {
        AppController app = AppController.getInstance();
        return app != null && DataHolder.getInstance().getPreferences(app).getInt(PREF_VERSION, 1) == 2;
    }

    public static boolean usesLegacyEntitlements() {
        return !usesDedicatedEntitlements();
    }

    public static boolean migrationAvailable() {
        return MIGRATION_ENABLED;
    }
}
