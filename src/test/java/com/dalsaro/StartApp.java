package com.dalsaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * The start (README): launches the launcher activity on a fresh install with the backend stand-in up and a few bank
 * messages in the inbox, goes through first launch as a new user does (intro, consent, SMS permission), follows the
 * activities the app starts until the home screen, and prints what each screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screens;

    @Test
    public void start() throws Exception {
        AppHost.backend();
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        long now = System.currentTimeMillis();
        SmsInbox.receive("AD-HDFCBK", "Rs.450.00 debited from A/c XX1234 on " + new java.text.SimpleDateFormat("dd-MM-yy").format(now)
                + " at SWIGGY. Avl Bal Rs.12,345.00", now - 3_600_000L);
        SmsInbox.receive("VM-ICICIB", "INR 1,200.00 spent on ICICI Bank Card XX9876 at AMAZON on today. Avl Lmt: INR 50,000.00", now - 7_200_000L);
        SmsInbox.receive("AX-SBIINB", "Rs 2,000.00 withdrawn at ATM from A/c XX5555. Avl Bal Rs 8,000.00", now - 10_800_000L);

        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        Activity splash = AppHost.launch(launcher);
        show(splash, "first launch: intro and consent");

        View allow = splash.findViewById(R.id.consent_allow_sms_button);
        if (allow != null) {
            allow.performClick();
            AppHost.waitFor(() -> false, 300);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            System.out.println("(the system asks for " + Arrays.toString(request.requestedPermissions) + ": the user allows)");
            shadowOf(AppHost.app()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        show(splash, "first launch: setup");

        Intent[] next = new Intent[1];
        View go = splash.findViewById(R.id.splash_go_button);
        AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null || go.isShown(), 120_000);
        if (next[0] == null && go.isShown()) {
            show(splash, "first launch: set up");
            go.performClick();
            AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 30_000);
        }
        while (next[0] != null) {
            Activity activity = AppHost.launch(next[0]);
            AppHost.waitFor(() -> false, 1_000);
            show(activity, activity.getClass().getSimpleName());
            if (activity.getClass().getSimpleName().equals("HomeActivity")) {
                break;
            }
            next[0] = AppHost.nextStarted();
        }
    }

    /** Prints a screen's visible text (and that of a dialog over it) and writes a PNG of it under target/screens. */
    private void show(Activity activity, String title) throws Exception {
        screens++;
        AppHost.waitFor(() -> false, 200);
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s", screens, activity.getClass().getSimpleName());
        System.out.println("\n== " + name + " (" + title + ")\n" + AppHost.visibleText(root));
        AppHost.png(root, new File("target/screens/" + name + ".png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("-- dialog:\n" + AppHost.visibleText(window));
            AppHost.png(window, new File("target/screens/" + name + "-dialog.png"));
        }
    }
}
