package com.dalsaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsaro.backend.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The app's host under Robolectric: the backend stand-in, the main looper, the activities the app starts, and what a screen shows. */
public final class AppHost {
    private static BackendStandIn backend;

    private AppHost() {
    }

    /** Starts the backend stand-in once per JVM and points the app's requests at it. */
    public static BackendStandIn backend() throws IOException {
        if (backend == null) {
            backend = new BackendStandIn(0).start();
        }
        System.setProperty("dalsaro.backend", backend.getUrl());
        return backend;
    }

    /** The phone is online, as the app checks before it calls its backend. */
    public static void online() {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, letting background threads work, until cond holds or the time is up. */
    public static boolean waitFor(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The intent of the next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Builds and shows the activity an intent names. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        return controller(intent).setup().get();
    }

    /** The controller of the activity an intent names, not yet created. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> controller(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent);
    }

    /** A step of first launch shown to the user: the activity and what the step is. */
    public interface Step {
        void shown(Activity activity, String title) throws Exception;
    }

    /**
     * Goes through first launch on a fresh install as a new user does: the launcher activity, consent with SMS,
     * the system's permission request allowed, setup, "Go". Returns the intent of the next activity the app
     * starts (the home screen), or null if none came.
     */
    public static Intent firstLaunch(Step step) throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<? extends Activity> controller = controller(launcher).setup();
        Activity splash = controller.get();
        step.shown(splash, "first launch: intro and consent");
        View allow = splash.findViewById(R.id.consent_allow_sms_button);
        if (allow != null) {
            allow.performClick();
            waitFor(() -> false, 300);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            System.out.println("(the system asks for " + Arrays.toString(request.requestedPermissions) + ": the user allows)");
            controller.pause();
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            controller.resume();
        }
        step.shown(splash, "first launch: setup");
        Intent[] next = new Intent[1];
        View go = splash.findViewById(R.id.splash_go_button);
        waitFor(() -> (next[0] = nextInApp()) != null || go.isShown(), 120_000);
        if (next[0] == null && go.isShown()) {
            step.shown(splash, "first launch: set up");
            go.performClick();
            waitFor(() -> (next[0] = nextInApp()) != null, 30_000);
        }
        return next[0];
    }

    /** The next activity of the app that it started; what it opens outside the app is printed. */
    public static Intent nextInApp() {
        Intent intent;
        while ((intent = nextStarted()) != null && intent.getComponent() == null) {
            System.out.println("(the app opens outside itself: " + intent + ")");
        }
        return intent;
    }

    /** The text a person sees in a view tree, a line a shown TextView (buttons included). */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown != null && shown.toString().trim().length() > 0) {
                text.append(shown.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Draws a window's root view into a PNG file. */
    public static void png(View root, File file) throws IOException {
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
