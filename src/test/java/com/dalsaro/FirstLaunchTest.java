/*
 * Runs the app's first launch under Robolectric and checks what setup leaves behind: categories,
 * expenses and cash entries parsed from a seeded SMS inbox, the authorisation and trial
 * preferences, and a flag reported to the backend. Before each test the DatabaseManager and
 * DataHolder singletons are cleared, SmsInbox is served as the "sms" content provider and the
 * phone is marked online. AppHost.firstLaunch calls back with each step's activity and title, so a
 * test can act in the middle of setup. It returns the intent of the screen finally started. The
 * trial length follows the number of transactions setup finds.
 */
package com.dalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dalsaro.activities.HomeActivity;
import com.dalsaro.backend.BackendStandIn;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Constants;
import com.dalsaro.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** First launch on a fresh install, the launch after it, and setup while the backend is down. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
    /**
     * The %s takes the day formatted as dd-MM-yy, so the message carries the date of whatever day
     * the test runs.
     */
    private static final String SWIGGY = "Rs.450.00 debited from A/c XX1234 on %s at SWIGGY. Avl Bal Rs.12,345.00";

    @Before
    public void freshInstall() throws Exception {
        // The app's singletons outlive Robolectric's reset of the app; a fresh install has none.
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, DataHolder.class}) {
            // Setting the static "instance" field to null makes the next getter build a new object
            // on the new application; a class without that field fails setup with
            // NoSuchFieldException.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The inbox is emptied before it is registered, so messages from an earlier test are never
        // read.
        SmsInbox.clear();
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        // The phone is online, as the app checks before it reports to its backend.
        AppHost.online();
    }

    @Test
    public void firstLaunchSetsUpTheAppAndTheNextLaunchGoesHome() throws Exception {
        BackendStandIn backend = AppHost.backend();
        // Requests counted here came before this launch; flagged() only searches the bodies
        // received after them.
        int flagsBefore = backend.received("UpdateFlags.php").size();
        long start = System.currentTimeMillis();
        // Every message is dated a few hours before start, so each one is already in the inbox
        // when setup reads it.
        SmsInbox.receive("AD-HDFCBK", String.format(SWIGGY, new SimpleDateFormat("dd-MM-yy").format(start)), start - 3_600_000L);
        SmsInbox.receive("VM-ICICIB", "INR 1,200.00 spent on ICICI Bank Card XX9876 at AMAZON on today. Avl Lmt: INR 50,000.00", start - 7_200_000L);
        SmsInbox.receive("AX-SBIINB", "Rs 2,000.00 withdrawn at ATM from A/c XX5555. Avl Bal Rs 8,000.00", start - 10_800_000L);
        // A one-time password describes no spend; a phone number is a person, whose messages are not read.
        SmsInbox.receive("VM-HDFCBK", "OTP 482913 for Rs 3,000.00 to be debited from A/c XX1234 at FLIPKART. Do not share it.", start - 1_800_000L);
        SmsInbox.receive("+919812345678", "Rs 700.00 debited from A/c XX1234 at HDFC. Avl Bal Rs 500.00", start - 900_000L);

        // The callback does nothing, so setup runs through every step untouched.
        Intent home = AppHost.firstLaunch((activity, title) -> { });
        assertHome(home);

        DatabaseManager db = DatabaseManager.getDataBaseManager(AppHost.app());
        List<String> categories = new ArrayList<>();
        for (Category category : db.getDatabaseHelper().getCategoryDao().queryForAll()) {
            categories.add(category.getCategory());
        }
        assertTrue(categories.containsAll(Arrays.asList(AppHost.app().getResources().getStringArray(R.array.category_array))));

        List<Transaction> expenses = db.getDatabaseHelper().getTransactionDao().queryForAll();
        // Only the HDFC and ICICI spends become expenses; the ATM withdrawal is checked in the
        // cash table below, and the OTP and phone-number messages add nothing.
        assertEquals(2, expenses.size());
        assertEquals(450f, find(expenses, "HDFC").getAmount(), 0.001f);
        assertEquals("1234", find(expenses, "HDFC").getAccount());
        assertEquals(1200f, find(expenses, "ICICI").getAmount(), 0.001f);
        List<CashInFlow> cash = db.getDatabaseHelper().getCashInFlowDao().queryForAll();
        assertEquals(1, cash.size());
        assertEquals(2000f, cash.get(0).getAmount(), 0.001f);
        // The phone-number message must not even be staged in TempSms, not just left out of the
        // expenses.
        for (TempSms staged : db.getDatabaseHelper().getTempSmsDao().queryForAll()) {
            assertFalse(staged.getBody(), staged.getBody().contains("Rs 700.00"));
        }

        SharedPreferences prefs = DataHolder.getInstance().getPreferences(AppHost.app());
        assertTrue(prefs.getBoolean("isAuthorisedUser", false));
        long activation = prefs.getLong("activationDate", 0);
        // Activation is stamped during the launch, so it lies between start and the present
        // moment.
        assertTrue(activation >= start && activation <= System.currentTimeMillis());
        // Ten transactions or fewer: the long trial.
        assertEquals(Constants.TRIAL_WINDOW_45_DAYS, prefs.getLong("trialDays", 0));
        assertTrue(Utils.isUserAuthorised(AppHost.app()));
        // The flag is sent asynchronously, so the received bodies are polled for up to ten
        // seconds.
        assertTrue(AppHost.waitFor(() -> flagged(backend, flagsBefore, "SETUP_COMPLETED"), 10_000));

        // The second launch skips the intro and consent and opens the home screen.
        while (AppHost.nextStarted() != null) {
            // the first launch's leftovers
        }
        // The queue of started activities was drained just before, so nextInApp below returns what
        // this second launch starts.
        Activity splash = AppHost.launch(launcher());
        // A condition that never holds turns waitFor into a plain 300 ms wait, giving the splash
        // screen time to act.
        AppHost.waitFor(() -> false, 300);
        // Passes when the consent button is either absent from the layout or present but hidden.
        assertFalse(splash.findViewById(R.id.consent_allow_sms_button) != null
                && splash.findViewById(R.id.consent_allow_sms_button).isShown());
        assertHome(AppHost.nextInApp());
        assertEquals(2, db.getDatabaseHelper().getTransactionDao().countOf());
    }

    /** A backend that does not answer fails the template request; the splash screen retries it until setup completes. */
    @Test
    public void setupCompletesThroughTheRetryWhileTheBackendIsDown() throws Exception {
        String down;
        // Port 0 picks a free loopback port; once the try block closes the socket nothing listens
        // there, so requests to it fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            down = "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
        }
        // The app's backend address is set to that dead port, which makes the template request
        // fail.
        System.setProperty("dalsaro.backend", down);
        long now = System.currentTimeMillis();
        SmsInbox.receive("AD-HDFCBK", String.format(SWIGGY, new SimpleDateFormat("dd-MM-yy").format(now)), now - 3_600_000L);

        Intent home = AppHost.firstLaunch((activity, title) -> {
            // Only during the setup step: wait for a failed template request to be counted,
            // confirm nothing was stored, then start a working backend.
            if (title.equals("first launch: setup")) {
                assertTrue("no template retry scheduled", AppHost.waitFor(() -> templateRetries(activity) > 0, 30_000));
                assertEquals(0, DatabaseManager.getDataBaseManager(AppHost.app()).getDatabaseHelper().getTransactionDao().countOf());
                AppHost.backend();
                // Advancing the main looper by 30 seconds runs the delayed tasks queued on it,
                // including the scheduled retry against the backend now running.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            }
        });
        assertHome(home);
        DatabaseManager db = DatabaseManager.getDataBaseManager(AppHost.app());
        List<Transaction> expenses = db.getDatabaseHelper().getTransactionDao().queryForAll();
        assertEquals(1, expenses.size());
        assertEquals(450f, expenses.get(0).getAmount(), 0.001f);
        // The first-launch preference is cleared only once setup has completed.
        assertFalse(DataHolder.getInstance().getPreferences(AppHost.app()).getBoolean("isAppFirstLaunch", true));
    }

    /** More than ten transactions found at setup give the short trial. */
    @Test
    public void manyTransactionsGiveTheShortTrial() throws Exception {
        AppHost.backend();
        long now = System.currentTimeMillis();
        // Eleven messages, one more than the long trial allows, each with its own amount, balance
        // and hour, so none is taken for a duplicate of another.
        for (int i = 0; i < 11; i++) {
            SmsInbox.receive("AD-HDFCBK", "Rs." + (100 + i) + ".00 debited from A/c XX1234 at SWIGGY. Avl Bal Rs." + (9000 - i) + ".00",
                    now - (i + 1) * 3_600_000L);
        }
        assertHome(AppHost.firstLaunch((activity, title) -> { }));
        assertEquals(11, DatabaseManager.getDataBaseManager(AppHost.app()).getDatabaseHelper().getTransactionDao().countOf());
        SharedPreferences prefs = DataHolder.getInstance().getPreferences(AppHost.app());
        assertEquals(Constants.TRIAL_WINDOW_5_DAYS, prefs.getLong("trialDays", 0));
        assertTrue(Utils.isUserAuthorised(AppHost.app()));
    }

    private static Intent launcher() {
        return AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
    }

    private static void assertHome(Intent intent) {
        assertNotNull("no screen started", intent);
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
    }

    private static Transaction find(List<Transaction> expenses, String bank) {
        for (Transaction expense : expenses) {
            if (bank.equals(expense.getBankName())) {
                return expense;
            }
        }
        // Naming the missing bank in the failure tells which message was not stored.
        throw new AssertionError("no expense of " + bank);
    }

    private static boolean flagged(BackendStandIn backend, int from, String flag) {
        List<?> bodies = backend.received("UpdateFlags.php");
        // Math.min keeps subList valid when fewer bodies exist than the earlier count; the flag is
        // matched with its quotes, for example "SETUP_COMPLETED" inside a JSON body.
        for (Object body : bodies.subList(Math.min(from, bodies.size()), bodies.size())) {
            if (body.toString().contains("\"" + flag + "\"")) {
                return true;
            }
        }
        return false;
    }

    // The splash screen's count of failed template requests, which drives its retry.
    private static int templateRetries(Activity splash) {
        try {
            // The counter is a private field read by reflection; if the field is renamed the test
            // fails with an AssertionError wrapping the lookup error.
            Field counter = splash.getClass().getDeclaredField("templateApiRetryCounter");
            counter.setAccessible(true);
            return counter.getInt(splash);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
