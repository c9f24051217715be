package com.dalsaro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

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
        AppHost.online();
        long now = System.currentTimeMillis();
        SmsInbox.receive("AD-HDFCBK", "Rs.450.00 debited from A/c XX1234 on " + new java.text.SimpleDateFormat("dd-MM-yy").format(now)
                + " at SWIGGY. Avl Bal Rs.12,345.00", now - 3_600_000L);
        SmsInbox.receive("VM-ICICIB", "INR 1,200.00 spent on ICICI Bank Card XX9876 at AMAZON on today. Avl Lmt: INR 50,000.00", now - 7_200_000L);
        SmsInbox.receive("AX-SBIINB", "Rs 2,000.00 withdrawn at ATM from A/c XX5555. Avl Bal Rs 8,000.00", now - 10_800_000L);

        Intent next = AppHost.firstLaunch(this::show);
        while (next != null) {
            Activity activity = AppHost.launch(next);
            AppHost.waitFor(() -> false, 1_000);
            show(activity, activity.getClass().getSimpleName());
            if (activity.getClass().getSimpleName().equals("HomeActivity")) {
                break;
            }
            next = AppHost.nextInApp();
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
