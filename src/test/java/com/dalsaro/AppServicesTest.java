/*
 * Drives the app's background features from the outside, much as the system or a user would start
 * them: SMS rescans, the home-screen widget, alarm-driven and instant notifications, the paywall
 * and export gate, invite sharing and the help dialog. Each test begins in setUp, which wipes the
 * app's static singletons, empties the job queue and the fake SMS inbox, and ensures the backend
 * is running. Work the app hands to the job scheduler is caught by JobQueue and later run by
 * runQueuedRescan on its own thread. Helpers such as trialStarted, playPurchaseRecorded and
 * expense write preferences and database rows directly, so each test can set its entitlement and
 * data before acting.
 */
package com.dalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.app.Application;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsaro.activities.AutomatedTrackingActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.SubscriptionDataActivity;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.sms.ParseTrialExpireDurationSmsService;
import com.dalsaro.subscription.EntitlementAccess;
import com.dalsaro.subscription.PlayPurchaseManager;
import com.dalsaro.util.MyNotifications;
import com.dalsaro.util.Utils;
import com.dalsaro.widget.MyWidgetProvider;
import com.dalsaro.widget.WidgetListViewService;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Rescans, the widget, notifications, the subscription, invite and help, each
 * started the way the app or the system starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppServicesTest.JobQueue.class)
public class AppServicesTest {
    /**
     * The application every test acts on, taken from Robolectric after setUp has prepared the
     * backend.
     */
    private Application app;
    /**
     * Rebuilt in each setUp, because clearing the static instance first makes getDataBaseManager
     * create a new one.
     */
    private DatabaseManager db;

    /** The system's job scheduler, keeping the work the app hands it so a test can run it as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and shared by every test, so setUp clears it. Intents are kept in enqueue order,
         * and runQueuedRescan takes them from the front.
         */
        static final List<Intent> WORK = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // The work's intent is recorded first, then handed to the Robolectric scheduler
            // shadow, so the shadow still does its own bookkeeping and the result is passed back
            // unchanged.
            WORK.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    @Before
    public void setUp() throws Exception {
        // These singletons would otherwise outlive a test and carry its state into the next one.
        // They are cleared before getDataBaseManager runs below, so it builds a fresh instance.
        SettingsBackupTest.clearStatic(DatabaseManager.class, "instance");
        SettingsBackupTest.clearStatic(DataHolder.class, "instance");
        SettingsBackupTest.clearStatic(PlayPurchaseManager.class, "instance");
        JobQueue.WORK.clear();
        SmsInbox.clear();
        // Registers SmsInbox as the content provider for the "sms" authority, so messages put in
        // with SmsInbox.receive are seen by the app's queries.
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        // Starts the backend once per JVM and sets the system property the app's requests read. It
        // runs before anything in the app can make a request.
        AppHost.backend();
        app = AppHost.app();
        db = DatabaseManager.getDataBaseManager(app);
    }

    /** The system's broadcast of an action to the app's receivers that declare it. */
    private void systemBroadcast(String action) {
        // Only receivers in this package that declare the action are found. Each one then gets an
        // explicit intent naming its class, so the broadcast reaches every declared receiver.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0)) {
            app.sendBroadcast(new Intent(action).setClassName(app, receiver.activityInfo.name));
        }
        // Because the condition never holds, this just pumps the main looper for 200 ms so
        // receivers and the work they post can finish.
        AppHost.waitFor(() -> false, 200);
    }

    private SharedPreferences prefs() {
        // The same preferences store the app reads, got through its DataHolder singleton.
        return DataHolder.getInstance().getPreferences(app);
    }

    /** A trial as first launch grants it, started daysAgo days back. */
    private void trialStarted(int daysAgo) {
        // Authorises the local trial first, then moves its start back. The long literal keeps the
        // multiplication in long: 60 days is 5,184,000,000 ms, which would overflow an int (limit
        // about 2.1e9) from 25 days on.
        EntitlementAccess.applyLocalTrialAuthorisation(app, true);
        prefs().edit().putBoolean("isAppFirstLaunch", false)
                .putLong("activationDate", System.currentTimeMillis() - daysAgo * 86_400_000L).commit();
    }

    /**
     * The month and year are taken from the same time through Calendar (the month is 0-based), so
     * the stored row falls in the calendar month of its timestamp. The amount is passed in both
     * amount positions.
     */
    private void expense(String note, float amount, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        db.insertDataIntoTransactionTable(db.createTransactionEntry(note, "", "HDFC", "1234", "Dining", time, "INR", time, "MON",
                amount, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, "EXPENSE", "", "", "", "", "", -999, amount, true, -1, false));
    }

    /** Today, some minutes ago (never before midnight). */
    private static long todayMinutesAgo(int minutes) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // The later of two times: midnight plus that many seconds, and now minus that many
        // minutes. At 15:00 with 30 this gives 14:30. At 00:10 the second time would be
        // yesterday's 23:40, so midnight plus 30 s is used.
        return Math.max(midnight.getTimeInMillis() + 1_000L * minutes, System.currentTimeMillis() - 60_000L * minutes);
    }

    private List<Transaction> transactions() throws Exception {
        // Only the expense table. Entries moved to transfers are in a separate DAO.
        return db.getDatabaseHelper().getTransactionDao().queryForAll();
    }

    /** Runs the rescan the app handed to the job scheduler on a worker thread, as the system does. */
    private void runQueuedRescan() throws Exception {
        // Exactly one queued work item is expected, the one the rescan button asked for.
        assertEquals(1, JobQueue.WORK.size());
        ParseTrialExpireDurationSmsService service = Robolectric.setupService(ParseTrialExpireDurationSmsService.class);
        // getDeclaredMethod finds the method declared on the service class itself, and
        // setAccessible lets the test call it whatever its access modifier.
        Method work = ParseTrialExpireDurationSmsService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Intent intent = JobQueue.WORK.remove(0);
        // The work runs off the main thread, so the waitFor below can keep pumping the main looper
        // while it runs. Anything the worker posts back, such as progress, is handled there.
        Thread worker = new Thread(() -> {
            try {
                work.invoke(service, intent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // A thread exception is not rethrown here. The only check is that the worker ends within
        // 30 seconds.
        assertTrue(AppHost.waitFor(() -> !worker.isAlive(), 30_000));
    }

    private static Fragment fragment(FragmentActivity activity, String tag) {
        // Fragment transactions are committed asynchronously on the main looper, so it is pumped
        // before the lookup by tag.
        AppHost.waitFor(() -> false, 200);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // ---------------------------------------------------------------- automated tracking

    @Test
    public void rescanOfTheLast30DaysStoresTheTransactionsOfNewMessages() throws Exception {
        long now = System.currentTimeMillis();
        // The message is dated with today's date in dd-MM-yy form and received an hour ago, so
        // first launch finds it in the inbox.
        SmsInbox.receive("AD-HDFCBK", "Rs.450.00 debited from A/c XX1234 on " + new java.text.SimpleDateFormat("dd-MM-yy").format(now)
                + " at SWIGGY. Avl Bal Rs.12,345.00", now - 3_600_000L);
        // A non-null result means first launch reached an in-app activity. The scan done during
        // setup should have stored exactly the one message.
        assertNotNull(AppHost.firstLaunch((activity, title) -> { }));
        assertEquals(1, transactions().size());
        // A message the app missed, from five days ago.
        long missed = now - 5 * 86_400_000L;
        // Received only after first launch, five days back, so only the 30-day rescan can pick it
        // up.
        SmsInbox.receive("AD-HDFCBK", "Rs.780.00 debited from A/c XX1234 on " + new java.text.SimpleDateFormat("dd-MM-yy").format(missed)
                + " at ZOMATO. Avl Bal Rs.11,565.00", missed);

        Activity tracking = AppHost.launch(new Intent(app, AutomatedTrackingActivity.class));
        String shown = AppHost.visibleText(tracking.getWindow().getDecorView());
        // First launch granted the SMS permission, and the tracking screen reports it.
        assertTrue(shown, shown.contains("SMS permission enabled"));
        tracking.findViewById(R.id.rescan_30_days_button).performClick();
        assertEquals("Rescan started for last 30 days", ShadowToast.getTextOfLatestToast());
        // The queued intent carries the rescan window in days under "rescanSMS". Reading it before
        // runQueuedRescan works because that method removes the item only when it runs.
        assertEquals(30, JobQueue.WORK.get(0).getIntExtra("rescanSMS", -1));
        runQueuedRescan();

        List<Transaction> stored = transactions();
        assertEquals(2, stored.size());
        // Floats are compared with a 0.01 tolerance. The stored time must match the message time
        // exactly.
        assertTrue(stored.stream().anyMatch(t -> Math.abs(t.getAmount() - 780f) < 0.01f && t.getTimeInMillis() == missed));
        TextView progress = tracking.findViewById(R.id.rescan_progress_text);
        // The screen polls the progress every half second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Rescan completed", progress.getText().toString());
    }

    @Test
    public void expiredTrialRefusesTheRescanAndShowsThePaywall() throws Exception {
        // An activation 60 days back counts as an expired trial here.
        trialStarted(60);
        FragmentActivity tracking = (FragmentActivity) AppHost.launch(new Intent(app, AutomatedTrackingActivity.class));
        tracking.findViewById(R.id.rescan_30_days_button).performClick();
        // Refused before anything reaches the job scheduler.
        assertTrue(JobQueue.WORK.isEmpty());
        Fragment paywall = fragment(tracking, "fragment_buy_subscription");
        assertNotNull(paywall);
        assertTrue(paywall.getView().isShown());
    }

    // ---------------------------------------------------------------- widget

    @Test
    public void widgetShowsThisMonthsTotalWhileAuthorisedAndNotAfterTheTrial() throws Exception {
        // A one-day-old trial is still authorised, so the widget shows totals.
        trialStarted(1);
        expense("SWIGGY", 450.25f, todayMinutesAgo(30));
        expense("AMAZON", 1200.5f, todayMinutesAgo(20));
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Last month's 999 is left out of the total: 450.25 + 1200.5 = 1650.75.
        expense("UBER", 999f, lastMonth.getTimeInMillis());
        // Called after the inserts and before the widget is created, so the widget's first update
        // comes after the new rows.
        db.refreshGraphTable();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs the provider's update for a new id with the given layout.
        // getViewFor then returns the inflated result.
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widgetmaster);
        View widget = widgets.getViewFor(id);
        // Shown with a grouping comma and two decimals, so the .75 survives.
        assertEquals("paise are kept", "1,650.75", ((TextView) widget.findViewById(R.id.month_total_tv)).getText().toString());
        assertEquals(View.GONE, widget.findViewById(R.id.free_trial_expired_tv).getVisibility());
        // The list under it comes from the widget's list service, newest first.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetListViewService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        rows.onCreate();
        // Factory lifecycle order: onCreate, then onDataSetChanged loads the rows before getCount
        // or getViewAt can see them.
        rows.onDataSetChanged();
        assertTrue(rows.getCount() >= 2);
        // getViewAt returns RemoteViews. Applying them under a FrameLayout parent inflates real
        // views whose texts can be read.
        String firstRow = texts(rows.getViewAt(0).apply(app, new FrameLayout(app)));
        assertTrue(firstRow, firstRow.contains("AMAZON"));

        // After the trial the next refresh hides the totals.
        trialStarted(60);
        Utils.sendWidgetBroadcast(app);
        AppHost.waitFor(() -> false, 200);
        // Fetched again because the update replaces the widget's views, so the old reference would
        // be stale.
        widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.free_trial_expired_tv).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.month_total_tv).getVisibility());
    }

    /**
     * Unlike AppHost.visibleText, this ignores visibility, keeps blank texts and does not trim. It
     * stops at a TextView without looking at its children.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    // ---------------------------------------------------------------- notifications

    private Notification posted(int id) {
        // Waits up to five seconds by default.
        return posted(id, 5_000);
    }

    private Notification posted(int id, long waitMillis) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification[] found = new Notification[1];
        // The array carries the last lookup out of the lambda, which cannot assign a local. With a
        // wait of 0, waitFor still idles and checks at least once, which suits the "is it there
        // now" checks.
        AppHost.waitFor(() -> (found[0] = shadowOf(manager).getNotification(id)) != null, waitMillis);
        return found[0];
    }

    /** After a restart the app schedules the nightly summary; returns its alarm as the system would fire it. */
    private PendingIntent nightlyAlarmAfterBoot() {
        // Boot is sent to each receiver that declares it, and the test expects them to schedule
        // the nightly alarm.
        systemBroadcast(Intent.ACTION_BOOT_COMPLETED);
        // Takes the earliest scheduled alarm, which these tests expect to be the nightly one.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        // The PendingIntent the alarm would fire. Calling send() on it does what the system does
        // at trigger time.
        return alarm.operation;
    }

    @Test
    public void dailySummaryPostsTheDaysSpending() throws Exception {
        trialStarted(1);
        // The report month starts today, so tonight does not end it.
        prefs().edit().putInt("monthStartDay", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).commit();
        // Notifications are posted only when this permission is granted. The last part of
        // summaryNeeds… checks the denied case.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        expense("SWIGGY", 450f, todayMinutesAgo(30));
        expense("AMAZON", 1200f, todayMinutesAgo(20));
        nightlyAlarmAfterBoot().send();
        Notification summary = posted(11109);
        assertNotNull(summary);
        assertEquals("Daily Summary", summary.extras.getString(Notification.EXTRA_TITLE));
        // 450 + 1200 = 1,650.00 across the two entries, with the note names joined by a comma.
        assertEquals("Rs 1,650.00 spent (2 Transactions). AMAZON,SWIGGY", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Expensereports", summary.getChannelId());
        // getSavedIntent exposes the intent inside the tap action, so the extras the app sets for
        // its report screen can be checked.
        Intent opens = shadowOf(summary.contentIntent).getSavedIntent();
        assertTrue(opens.getBooleanExtra("isOpenExpenseReportFrag", false));
        assertTrue(opens.getBooleanExtra("hasToDisplayDailyExpense", false));
    }

    @Test
    public void nightlyAlarmRemindsOfABillDueTomorrow() throws Exception {
        trialStarted(1);
        // The phone's clock shows the present day (the framework's date helpers read it).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Calendar due = Calendar.getInstance();
        // Due exactly one day from now, so the reminder calls it "tomorrow".
        due.add(Calendar.DAY_OF_YEAR, 1);
        Bills bill = new Bills();
        bill.setBillerName("CITY POWER");
        bill.setAccountType("ELECTRICITY BILL");
        bill.setAmountDue(1250f);
        bill.setCurrency("INR");
        bill.setBillGenerateTimeInMillis(System.currentTimeMillis());
        bill.setBillDueTimeInMillis(due.getTimeInMillis());
        db.insertDataInToBillsTable(bill);
        nightlyAlarmAfterBoot().send();
        Notification reminder = posted(1111199);
        assertNotNull(reminder);
        // The biller name stored in capitals appears with only its first letter capitalised.
        assertEquals("City power bill reminder", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("City power bill of ₹1,250.00 is due tomorrow", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(reminder.contentIntent).getSavedIntent().getBooleanExtra("hasToShowBillFragment", false));
    }

    @Test
    public void nightlyAlarmSumsUpTheMonthOnItsLastDay() throws Exception {
        trialStarted(1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The next report month starts tomorrow.
        prefs().edit().putInt("monthStartDay", tomorrow.get(Calendar.DAY_OF_MONTH)).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        expense("SWIGGY", 450f, todayMinutesAgo(30));
        nightlyAlarmAfterBoot().send();
        Notification[] summary = new Notification[1];
        // The same id may first hold a notification with another title, so the check repeats until
        // its title is "Monthly Summary".
        assertTrue(AppHost.waitFor(() -> (summary[0] = posted(11109, 0)) != null
                && "Monthly Summary".equals(summary[0].extras.getString(Notification.EXTRA_TITLE)), 5_000));
        assertEquals("Rs 450.00 spent (1 Transaction). SWIGGY", summary[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent marks the month-end report through its MIME type field, not an extra.
        assertEquals("sendMonthEndExpenseNotification", shadowOf(summary[0].contentIntent).getSavedIntent().getType());
    }

    @Test
    public void summaryNeedsEntriesAndThePermissionAndTheNightlyRunCountsDownTheTrial() throws Exception {
        // Three days into the trial, the countdown after one nightly run reads two days left.
        trialStarted(3);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PendingIntent alarm = nightlyAlarmAfterBoot();
        alarm.send();
        Notification countdown = posted(232324);
        assertEquals("Your premium trial will expire in 2 days. Buy subscription now!",
                countdown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The countdown comes last, so the summary had its turn: nothing spent today, nothing to say.
        assertNull(posted(11109, 0));

        // From here on the app may not post notifications, but the nightly work should still run.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        expense("SWIGGY", 450f, todayMinutesAgo(30));
        alarm.send();
        // The counter reaching 2 shows the second firing of the same alarm ran through, even with
        // notifications denied.
        assertTrue(AppHost.waitFor(() -> prefs().getInt("subscription_notification_count", 0) == 2, 5_000));
        assertNull("notifications not allowed", posted(11109, 0));
    }

    @Test
    public void instantAlertOffersTurnOffOnlyWithoutSubscriptionAndItsActionMovesTheEntry() throws Exception {
        trialStarted(1);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long time = todayMinutesAgo(1);
        expense("SWIGGY", 450f, time);
        // The row id the notification's actions refer to.
        int id = transactions().get(0).getId();
        new MyNotifications().sendTransactionNotification("Rs 450 spent at SWIGGY", "HDFC 1234", id, "Dining", "EXPENSE", time, false, app);
        // The notification id is the hash of "transaction" plus the time, so a different time
        // gives a separate notification.
        int notificationId = ("transaction" + time).hashCode();
        Notification alert = posted(notificationId);
        assertEquals(List.of("Not an expense", "Edit", "Turn off"), titles(alert));
        assertEquals("InstantAlerts", alert.getChannelId());

        // "Not an expense" moves the entry out of the expenses.
        alert.actions[0].actionIntent.send();
        // Done only when the row has left expenses and appeared in transfers. A DAO exception
        // counts as not yet.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return transactions().isEmpty() && db.getDatabaseHelper().getTransfersDao().countOf() == 1;
            } catch (Exception e) {
                return false;
            }
        }, 5_000));
        // "Mark as expense" on the transfer's alert moves it back.
        int moved = db.getDatabaseHelper().getTransfersDao().queryForAll().get(0).getId();
        // Adding 2 ms to the time gives this alert its own id, so it cannot be confused with the
        // first one.
        new MyNotifications().sendTransactionNotification("Rs 450 to SWIGGY", "HDFC 1234", moved, "TRANSFER", "NON EXPENSE", time + 2, false, app);
        Notification transferAlert = posted(("transaction" + (time + 2)).hashCode());
        // Found by title, since the actions on a transfer's alert differ from those on an
        // expense's.
        transferAlert.actions[titles(transferAlert).indexOf("Mark as expense")].actionIntent.send();
        assertTrue(AppHost.waitFor(() -> {
            try {
                return transactions().size() == 1 && db.getDatabaseHelper().getTransfersDao().countOf() == 0;
            } catch (Exception e) {
                return false;
            }
        }, 5_000));

        // Once a Play purchase is recorded, the same kind of alert loses its "Turn off" action.
        playPurchaseRecorded();
        expense("ZOMATO", 300f, time + 1);
        new MyNotifications().sendTransactionNotification("Rs 300 spent at ZOMATO", "HDFC 1234", id + 1, "Dining", "EXPENSE", time + 1, false, app);
        assertEquals(List.of("Not an expense", "Edit"), titles(posted(("transaction" + (time + 1)).hashCode())));
    }

    private static List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    // ---------------------------------------------------------------- subscription

    /** What PlayPurchaseManager writes when Play reports a completed purchase (test code only). */
    static void playPurchaseRecorded() {
        // commit() writes synchronously, so the app sees the subscription on its next read.
        DataHolder.getInstance().getPreferences(AppHost.app()).edit().putLong("purchaseTime", System.currentTimeMillis()).putString("token", "test-purchase-token")
                .putString("sku", "yearly_individual_b_v2").putString("billing_entitlement_source", "play")
                .putInt("SUBSCRIPTION_DUE", 0).putBoolean("isUpgradeUser", false)
                .putBoolean("isAuthorisedUser", true).putBoolean("isSubscribedUser", true).commit();
    }

    private HomeActivity home() throws Exception {
        trialStarted(1);
        HomeActivity home = (HomeActivity) AppHost.launch(new Intent(app, HomeActivity.class));
        // Gives the home screen's asynchronous start-up half a second on the main looper before
        // tests use it.
        AppHost.waitFor(() -> false, 500);
        return home;
    }

    private static void openDrawerItem(HomeActivity home, String tag) {
        // Matched by the string form of each item's tag. Passing true to setSelection fires the
        // drawer's listener as a user's tap would. An unknown tag fails the test.
        for (IDrawerItem<?, ?> item : home.drawer.getDrawerItems()) {
            if (tag.equals(String.valueOf(item.getTag()))) {
                home.drawer.setSelection(item, true);
                AppHost.waitFor(() -> false, 300);
                return;
            }
        }
        throw new AssertionError("no drawer item " + tag);
    }

    @Test
    public void purchaseCannotCompleteHereAndOnlyARecordedPlayPurchaseOpensExport() throws Exception {
        HomeActivity home = home();
        openDrawerItem(home, "Subscription");
        Fragment paywall = fragment(home, "fragment_buy_subscription");
        assertTrue(paywall.getView().isShown());
        // Without Play services on the host, the purchase flow stops at a billing error toast.
        paywall.getView().findViewById(R.id.btnOk).performClick();
        AppHost.waitFor(() -> false, 200);
        // No Play services on this host.
        assertEquals("Billing Error: Please contact us", ShadowToast.getTextOfLatestToast());

        // Where they exist the paywall opens the Play purchase screen; Play Billing does not connect here.
        ActivityController<SubscriptionDataActivity> purchase = Robolectric.buildActivity(SubscriptionDataActivity.class,
                new Intent(app, SubscriptionDataActivity.class).putExtra("isShowTitle", true)).setup();
        // Advances the looper's clock by 21 seconds, so the purchase screen's delayed work runs
        // and it finishes with the unavailable message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(purchase.get().isFinishing());
        assertEquals(app.getString(R.string.billing_temporarily_unavailable), ShadowToast.getTextOfLatestToast());
        // Nothing during this flow marked the user as subscribed.
        assertFalse(Utils.isUserSubscribed(app));

        Activity list = AppHost.launch(new Intent(app, TransactionListActivity.class));
        shadowOf(list).clickMenuItem(R.id.action_export);
        AppHost.waitFor(() -> false, 200);
        assertEquals("Subscription is required to use the export feature", ShadowToast.getTextOfLatestToast());

        playPurchaseRecorded();
        // Cleared so that getLatestDialog can only return a dialog the second export click shows.
        ShadowDialog.reset();
        shadowOf(list).clickMenuItem(R.id.action_export);
        Dialog export = ShadowDialog.getLatestDialog();
        assertNotNull(export);
        assertNotNull(export.findViewById(R.id.btn_export));
    }

    // ---------------------------------------------------------------- invite, help

    @Test
    public void inviteSharesTheTextWithTheReferralLink() throws Exception {
        HomeActivity home = home();
        openDrawerItem(home, "Invite Friends");
        View invite = fragment(home, "invite_fragment").getView();
        String code = Utils.getInviteCode(app);
        assertEquals("Referral Code: " + code, ((TextView) invite.findViewById(R.id.inviteCodeTV)).getText().toString());
        invite.findViewById(R.id.inviteOtherChannels).performClick();
        // The share button starts a chooser, and the share itself is the intent inside it.
        Intent chooser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text ends with the referral link built from the same code the screen shows.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://invite.example/share?ref=" + code));
        // WhatsApp gets the invite image, as a stream the app's file provider serves, with the same text
        invite.findViewById(R.id.inviteButton).performClick();
        // This button also starts a chooser, whose inner intent is aimed at the messaging app's
        // package.
        Intent whatsapp = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("image/*", whatsapp.getType());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://invite.example/share?ref=" + code));
        Uri image = whatsapp.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalsaro.provider", image.getAuthority());
        // A non-negative first read proves the provider serves at least one byte of the image.
        assertTrue(app.getContentResolver().openInputStream(image).read() >= 0);
    }

    @Test
    public void helpShowsTheAboutDialogAndItsLinksOpen() throws Exception {
        HomeActivity home = home();
        openDrawerItem(home, "Help");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // Matches version text such as "Version: 3.4": digits, a dot, then exactly one digit.
        assertTrue(((TextView) about.findViewById(R.id.title2)).getText().toString().matches("Version: \\d+\\.\\d"));
        assertEquals(View.GONE, about.findViewById(R.id.subscriptionButton).getVisibility());
        for (int id : new int[]{R.id.TOS, R.id.PP}) {
            TextView text = about.findViewById(id);
            // Each legal text must carry exactly one link. Clicking it should start a view intent
            // for that link's own URL.
            URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
            assertEquals(1, links.length);
            links[0].onClick(text);
            Intent opened = AppHost.nextStarted();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(links[0].getURL(), opened.getDataString());
        }
        about.findViewById(R.id.contactUsButton).performClick();
        Intent mail = AppHost.nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        // Starting the mail intent also closes the about dialog.
        assertFalse(about.isShowing());
    }
}
