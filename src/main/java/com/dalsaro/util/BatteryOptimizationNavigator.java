/*
 * Guides the user to exempt the app from battery optimisation.
 * shouldShowBatteryOptimizationWarning() asks PowerManager whether the app is already exempt. The
 * message and the settings page are chosen from the lowercased manufacturer string, with
 * Xiaomi-family devices checked first. openOptimalSettingsPage() tries a vendor-specific screen,
 * then falls back to the system optimisation list, and throws when neither can be resolved.
 */
package com.dalsaro.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

/** Helps the user take the app out of battery optimisation so SMS are read in real time. */
public final class BatteryOptimizationNavigator {
    private BatteryOptimizationNavigator() {
    }

    /**
     * Returns true only when the app is not exempt. A missing PowerManager returns false, so no
     * warning is shown.
     */
    public static boolean shouldShowBatteryOptimizationWarning(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    public static String getBatteryOptimizationMessage() {
        // Xiaomi-family devices are checked before Samsung, and any other manufacturer gets the
        // generic text.
        if (isXiaomi()) {
            return "Battery saver may stop real-time transaction detection. Tap below, then set Battery saver to \"No restrictions\" for this app.";
        }
        // Uses a substring test on the lowercased manufacturer.
        if (manufacturer().contains("samsung")) {
            return "Battery optimisation may stop real-time transaction detection. Tap below, choose \"All apps\", and turn optimisation off for this app (or set Battery to \"Unrestricted\").";
        }
        return "Battery optimisation may stop real-time transaction detection. Tap below and set this app to \"Don't optimise\".";
    }

    /**
     * Opens the device's own battery page for this app where one exists, otherwise the system
     * battery optimisation list; throws ActivityNotFoundException when there is none (the caller
     * then opens the app details).
     */
    public static void openOptimalSettingsPage(Activity activity) {
        // Any device whose manufacturer is not Xiaomi-family goes straight to the system screen.
        if (isXiaomi()) {
            // Names a vendor component explicitly and passes this app's package name and label as
            // extras.
            Intent miui = new Intent().setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
                    .putExtra("package_name", activity.getPackageName())
                    .putExtra("package_label", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
            // Resolving first lets devices without that component fall through to the generic
            // screen instead of failing.
            if (miui.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(miui);
                return;
            }
        }
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Throws before startActivity when no activity handles the system action, so the caller
        // can fall back.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            throw new ActivityNotFoundException("No battery settings screen");
        }
        activity.startActivity(intent);
    }

    private static boolean isXiaomi() {
        // Substring tests catch the brand names anywhere in the manufacturer string.
        String m = manufacturer();
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco");
    }

    private static String manufacturer() {
        // Locale.ENGLISH keeps the lowercasing the same whatever the device locale is.
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
    }
}
