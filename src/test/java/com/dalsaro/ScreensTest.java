/*
 * Two Robolectric tests drive the app from its first launch through its screens and check that
 * each one draws. Each check runs inside step, which runs it, lets the main looper settle, and
 * turns any throwable into a line in faults instead of stopping the test, so one broken screen
 * does not hide the rest. The drawer and fragment checks read the shared home activity, so they
 * work only after the first test has launched it. started takes the next intent the app fired and
 * opens it; check saves a PNG of the screen and looks for the key text in its visible text. Each
 * test ends by failing with the whole faults list if it is not empty.
 */
package com.dalsaro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dalsaro.activities.AccountsActivity;
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.activities.AutomatedTrackingActivity;
import com.dalsaro.activities.CategoryDetailsActivity;
import com.dalsaro.activities.CategoryReportPreferencesActivity;
import com.dalsaro.activities.CustomPinActivity;
import com.dalsaro.activities.EmailTrackingSetupActivity;
import com.dalsaro.activities.FirebaseSyncActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.SubscriptionDataActivity;
import com.dalsaro.activities.SyncSharingActivity;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.activities.UserSettingsActivity;
import com.dalsaro.activities.WebAppActivity;
import com.dalsaro.activities.WifiDirectActivity;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each screen after first launch inflates and draws: the fragments HomeActivity opens from its drawer, toolbar and
 * home cards, the activities they start, and the other activities of the manifest started with their callers' intents.
 * A screen that throws or lacks its key text is listed; the test fails with the whole list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A tall screen, so that the drawer's list binds all its items.
@Config(qualifiers = "h1400dp", shadows = ScreensTest.WifiP2pHost.class)
public class ScreensTest {
    /**
     * Lines of the form "name: exception at frame", one per failed step; JUnit makes a new
     * instance per test, so each test starts with an empty list.
     */
    private final List<String> faults = new ArrayList<>();
    /**
     * Set only by the first test; drawer, fragment and the card taps read it.
     */
    private HomeActivity home;

    @Test
    public void homeOpensTheScreensOfItsDrawerToolbarAndCards() throws Exception {
        // The callback gets the splash activity and a title; a title containing "consent" expects
        // the SMS consent text, any other expects the tracking pitch.
        AppHost.backend();
        Intent first = AppHost.firstLaunch((splash, title) -> step(title, () ->
                check(splash.getWindow().getDecorView(), "SplashActivity", title.contains("consent") ? "Allow SMS tracking" : "Expenses tracked for you")));
        home = (HomeActivity) AppHost.launch(first);
        // The home screen only counts as drawn after its fragment has had looper time to attach.
        settle();
        fragment("fragment_home", "Monthly budget");
        drawer("Quick Navigation");
        drawer("Cash Transactions");
        fragment("cash_in_flow", "Cash withdrawn");
        drawer("Bills");
        fragment("atm_transactions", "Only due bills");
        drawer("Invite Friends");
        fragment("invite_fragment", "Invite on WhatsApp");
        drawer("Subscription");
        fragment("fragment_buy_subscription", "Cancel anytime");
        drawer("Help");
        dialog("Help", "Contact us");
        drawer("Rescan Messages");
        dialog("Rescan Messages", "Rescan SMS");
        drawer("All Transactions");
        started(TransactionListActivity.class, "EXPENSES");
        drawer("Categories");
        started(CategoryReportPreferencesActivity.class, "Counted in reports");
        drawer("Settings");
        started(UserSettingsActivity.class, "Currency");
        drawer("Automate from Bank Apps");
        started(UserSettingsActivity.class, "Allow notification access");
        drawer("Home");
        fragment("fragment_home", "Recent transactions");
        // Each tap is a step of its own, so a crash is named after the control that caused it.
        step("search icon", () -> home.findViewById(R.id.search_icon_image).performClick());
        fragment("Quick Search Fragment", "Only reimbursable");
        step("menu: automated tracking", () -> shadowOf(home).clickMenuItem(R.id.action_automated_tracking));
        started(AutomatedTrackingActivity.class, "Automated Tracking");

        // The earlier drawer items replaced the home fragment, so Home is picked again before each
        // card, whose views would otherwise not be in the window.
        drawer("Home");
        step("spending card", () -> home.findViewById(R.id.home_spending_card).performClick());
        fragment("all_expenses_charts", "MONTHLY EXPENSES");
        drawer("Home");
        step("budget card", () -> home.findViewById(R.id.home_budget_card).performClick());
        fragment("fragment_budget_settings", "Pick a category to add category budget");
        drawer("Home");
        step("accounts card", () -> home.findViewById(R.id.home_accounts_card).performClick());
        started(AccountsActivity.class, "Add account");
        step("view all", () -> home.findViewById(R.id.home_recent_view_all).performClick());
        started(TransactionListActivity.class, "EXPENSES");
        // assertTrue prints the joined faults, one per line, so a single run lists every broken
        // screen.
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /**
     * Launches past first launch without checking the splash, then opens activities directly with
     * the extras their callers put in.
     */
    @Test
    public void otherActivitiesOpenWithTheirCallersIntents() throws Exception {
        AppHost.backend();
        AppHost.launch(AppHost.firstLaunch((activity, title) -> { }));
        settle();
        Calendar now = Calendar.getInstance();
        // AddExpenseActivity is given the current month (0-based, as Calendar keeps it) and year.
        open(intent(AddExpenseActivity.class).putExtra("month", now.get(Calendar.MONTH)).putExtra("year", now.get(Calendar.YEAR)), "Save");
        open(intent(CategoryDetailsActivity.class).putExtra("category", "Dining").putExtra("selectedMonthName", Utils.getMonth(now.get(Calendar.MONTH)))
                .putExtra("diffInMonth", 5).putExtra("selectedMonthPosition", 5), "DINING - TREND");
        // Type 0 is the extra the settings lock switch sends when a new PIN is set.
        open(intent(CustomPinActivity.class).putExtra("type", 0), "Enter a new 4-digit PIN");
        Activity webApp = open(intent(WebAppActivity.class).putExtra("webAppFromSettings", true).putExtra("webAppStartSetup", false), "See plans");
        // The primary button is expected to start SubscriptionDataActivity, which started then
        // checks and opens.
        step("see plans", () -> webApp.findViewById(R.id.web_app_primary_button).performClick());
        started(SubscriptionDataActivity.class, "Checking purchase");
        Activity sync = open(intent(SyncSharingActivity.class), "Sync & Sharing");
        step("search nearby devices", () -> sync.findViewById(R.id.nearby_search_button).performClick());
        started(WifiDirectActivity.class, "Overwrite on sync");
        // Without a Realtime Sync session the members screen draws and then leaves.
        open(intent(FirebaseSyncActivity.class), "Add member");
        // Email tracking opens for subscribers only: the preferences Play purchase handling writes.
        DataHolder.getInstance().getPreferences(AppHost.app()).edit().putString("billing_entitlement_source", "play")
                .putBoolean("isAuthorisedUser", true).putBoolean("isSubscribedUser", true).commit();
        // The preferences written just before must be committed before the launch, which is why
        // commit is used rather than apply.
        open(intent(EmailTrackingSetupActivity.class), "Connect");
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** The phone's Wi-Fi Direct service: peer discovery starts (Robolectric's shadow lacks it). */
    @Implements(WifiP2pManager.class)
    public static class WifiP2pHost extends ShadowWifiP2pManager {
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // onSuccess is posted to the main looper rather than called at once, so the listener
            // runs later, during settle, as it would on a device.
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so step bodies can call settle and check
     * directly.
     */
    private interface Step {
        void run() throws Exception;
    }

    private static Intent intent(Class<?> type) {
        return new Intent(AppHost.app(), type);
    }

    /**
     * Catches Throwable, so failed assertions and crashes alike become faults. For the message it
     * picks the first stack frame in an app class (package com.dalsaro, class name not ending in
     * Test) and falls back to the top frame, or null when there is no trace.
     */
    private void step(String name, Step step) {
        try {
            step.run();
            settle();
        } catch (Throwable e) {
            StackTraceElement at = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
            for (StackTraceElement s : e.getStackTrace()) {
                // Test classes end in Test, so the frame points into app code, not into the helper
                // that saw the failure.
                if (s.getClassName().startsWith("com.dalsaro") && !s.getClassName().endsWith("Test")) {
                    at = s;
                    break;
                }
            }
            faults.add(name + ": " + e + " at " + at);
            e.printStackTrace();
        }
    }

    /** Taps the drawer item with this name, as the user does with the drawer open. */
    private void drawer(String item) {
        step("drawer " + item, () -> {
            home.openDrawer();
            settle();
            // The second child of the first DrawerLayout found is taken as the sliding panel; the
            // search is made in that panel only.
            View slider = find(home.getWindow().getDecorView(), DrawerLayout.class).getChildAt(1);
            // Matches the whole text of a TextView, not a substring, and takes the first match in
            // depth-first order.
            View view = findText(slider, item);
            if (view == null) {
                throw new AssertionError("no such drawer item in " + AppHost.visibleText(slider).replace('\n', '|'));
            }
            // The matched label may not hold the click listener, so the walk climbs to the nearest
            // ancestor that does.
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            view.performClick();
        });
    }

    /** The fragment HomeActivity holds under this tag is added, shown and draws its key text. */
    private void fragment(String tag, String key) {
        step("fragment " + tag, () -> {
            Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment that is found but detached or hidden counts as not shown, and the message
            // prints what was found (null when none).
            if (fragment == null || !fragment.isAdded() || !fragment.isVisible()) {
                throw new AssertionError("not shown: " + fragment);
            }
            check(fragment.getView(), tag, key);
        });
    }

    /** The dialog the app showed last is up and draws its key text; it is closed after. */
    private void dialog(String name, String key) {
        step("dialog " + name, () -> {
            // The latest dialog may be one already closed; isShowing rejects it, and dismissing
            // each checked dialog means a later check cannot pass on a stale one.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) {
                throw new AssertionError("no dialog");
            }
            check(dialog.getWindow().getDecorView(), name, key);
            dialog.dismiss();
        });
    }

    /** The activity the app started next is of this type, and opens. */
    private void started(Class<? extends Activity> type, String key) {
        // This check is not wrapped in step; a wrong or missing next intent is recorded directly
        // and nothing is opened.
        Intent next = AppHost.nextInApp();
        // The class name must match exactly, so a subclass would count as not started.
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            faults.add(type.getSimpleName() + ": not started, next was " + next);
        } else {
            open(next, key);
        }
    }

    private Activity open(Intent intent, String key) {
        // A one-element array lets the lambda hand the launched activity out; it stays null if the
        // launch threw, and callers such as webApp then fail in their own step.
        Activity[] activity = new Activity[1];
        step(intent.getComponent().getShortClassName(), () -> {
            activity[0] = AppHost.launch(intent);
            settle();
            check(activity[0].getWindow().getDecorView(), activity[0].getClass().getSimpleName(), key);
        });
        return activity[0];
    }

    /** Draws the view into a bitmap and finds the key text among what it shows. */
    private static void check(View view, String name, String key) throws Exception {
        // The PNG is named after the screen with spaces turned to underscores, e.g. "Rescan
        // Messages" gives target/screens/Rescan_Messages.png.
        AppHost.png(view.getRootView(), new File("target/screens/" + name.replace(' ', '_') + ".png"));
        String shown = AppHost.visibleText(view);
        System.out.println("\n== " + name + "\n" + shown);
        // Substring match over the whole visible text, so the key may be part of a longer label.
        if (!shown.contains(key)) {
            throw new AssertionError("\"" + key + "\" not shown: " + shown.replace('\n', '|'));
        }
    }

    /** Runs the main looper with the clock moving, so animations end and background results arrive. */
    private static void settle() throws InterruptedException {
        // 8 rounds of 125 ms advance the looper clock by 1 s in all; the 10 ms sleeps give
        // background threads real time to post their results between rounds.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125));
            Thread.sleep(10);
        }
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches on its
        // characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        TextView found = null;
        // The loop also ends as soon as a child subtree has a match, so the first match wins.
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findText(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /**
     * The same depth-first search as findText, but matching on type; it returns the view itself
     * when it already is of that type.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        T found = null;
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), type);
        }
        return found;
    }
}
