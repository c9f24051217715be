package com.dalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.alarms.PhoneBootReceiver;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.sms.AppNotificationListener;
import com.dalsaro.util.MyNotifications;
import com.dalsaro.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** Issue 7: SMS and bank-app automation after first launch, the instant-alert actions, and the end of the trial. */
@RunWith(RobolectricTestRunner.class)
public class SmsAutomationTest {
    private static final String HDFC_APP = "com.snapwork.hdfc";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private long smsTime;
    private String swiggy;
    private Intent home;

    /** A fresh install set up on first launch from an inbox where the bank sent one message twice. */
    @Before
    public void setUp() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, DataHolder.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppHost.backend();
        SmsInbox.clear();
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        smsTime = System.currentTimeMillis() - 3_600_000L;
        swiggy = "Rs.450.00 debited from A/c XX1234 on " + new SimpleDateFormat("dd-MM-yy").format(smsTime)
                + " at SWIGGY. Avl Bal Rs.12,345.00";
        SmsInbox.receive("AD-HDFCBK", swiggy, smsTime);
        SmsInbox.receive("AD-HDFCBK", swiggy, smsTime + 20_000L);
        home = AppHost.firstLaunch((activity, title) -> { });
        assertNotNull(home);
    }

    @Test
    public void theSameBankMessageTwiceIsStoredOnce() throws Exception {
        assertEquals(1, expenses(450f).size());
        // The bank's app tells of the same spend too.
        post(HDFC_APP, "HDFC Bank", swiggy, smsTime + 30_000L);
        assertEquals(0, unparsed());
        assertEquals(1, expenses(450f).size());
    }

    @Test
    public void aBankAppNotificationBecomesATransaction() throws Exception {
        post(HDFC_APP, "HDFC Bank", "Rs.899.00 debited from A/c XX1234 at ZOMATO. Avl Bal Rs.11,446.00", System.currentTimeMillis());
        List<Transaction> found = expenses(899f);
        assertEquals(1, found.size());
        assertEquals("HDFC", found.get(0).getBankName());
        assertEquals("1234", found.get(0).getAccount());
        assertTrue(found.get(0).getNote(), found.get(0).getNote().toUpperCase().contains("ZOMATO"));
    }

    /** Notifications that tell of no spend, or that the SMS inbox already brings, are not stored. */
    @Test
    public void notificationsThatAreNoSpendAreNotStored() throws Exception {
        long staged = db().getDatabaseHelper().getTempSmsDao().countOf();
        // The messaging app shows the SMS that is read from the inbox itself.
        post("com.google.android.apps.messaging", "HDFCBK", "Rs.300.00 debited from A/c XX1234 at UBER.", System.currentTimeMillis());
        // A chat says nothing of money.
        post("com.whatsapp", "Asha", "See you at the station at five", System.currentTimeMillis());
        assertEquals(staged, db().getDatabaseHelper().getTempSmsDao().countOf());
        // A one-time password from the bank's app is no transaction.
        post(HDFC_APP, "HDFC Bank", "OTP 482913 for Rs 5,000.00 to be debited from A/c XX1234 at FLIPKART. Do not share it.",
                System.currentTimeMillis());
        assertEquals(staged + 1, db().getDatabaseHelper().getTempSmsDao().countOf());
        assertEquals(0, unparsed());
        assertEquals(1, db().getDatabaseHelper().getTransactionDao().countOf());
        assertEquals(0, db().getDatabaseHelper().getTransfersDao().countOf());
    }

    /** A new spend posts its instant alert; "Not an expense" on it moves the expense to the transfers, "Mark as expense" on the transfer's alert moves it back. */
    @Test
    public void theInstantAlertActionsMoveTheEntry() throws Exception {
        // The user allows notifications, which turns instant alerts on.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DataHolder.getInstance().getPreferences(AppHost.app()).edit().putBoolean("prefInstaAlert", true).commit();
        // The system hands the alert's explicit broadcasts to the receiver they name, whatever its manifest filter says;
        // Robolectric delivers them only to a registered receiver.
        IntentFilter actions = new IntentFilter("TRANSACTION.NOTIFICATION.ACTION.EXPENSE");
        actions.addAction("TRANSACTION.NOTIFICATION.ACTION.NON_EXPENSE");
        AppHost.app().registerReceiver(new PhoneBootReceiver(), actions, Context.RECEIVER_EXPORTED);

        long spent = System.currentTimeMillis();
        post(HDFC_APP, "HDFC Bank", "Rs.899.00 debited from A/c XX1234 at ZOMATO. Avl Bal Rs.11,446.00", spent);
        assertEquals(1, expenses(899f).size());
        tap("Not an expense", spent);
        // The alert goes once the entry has moved.
        assertTrue(AppHost.waitFor(() -> shadowOf(notifications()).getNotification(("transaction" + spent).hashCode()) == null, 10_000));
        assertEquals(0, expenses(899f).size());
        assertEquals(1, transfers(899f).size());
        assertEquals("TRANSFER", transfers(899f).get(0).getType());

        long alertTime = spent + 1000;
        new MyNotifications().sendTransactionNotification("Rs 899 to Zomato", "HDFC - XX1234", transfers(899f).get(0).getId(), "TRANSFER",
                "NON EXPENSE", alertTime, false, AppHost.app());
        tap("Mark as expense", alertTime);
        assertTrue(AppHost.waitFor(() -> shadowOf(notifications()).getNotification(("transaction" + alertTime).hashCode()) == null, 10_000));
        assertEquals(1, expenses(899f).size());
        assertEquals(0, transfers(899f).size());
    }

    /** The trial lasts trialDays from activationDate; after it, rescanning and bank-app automation refuse. */
    @Test
    public void afterTheTrialTheGatedFeaturesRefuse() throws Exception {
        long trialDays = DataHolder.getInstance().getPreferences(AppHost.app()).getLong("trialDays", 0);
        assertTrue(trialDays > 1);
        startTrialDaysAgo(trialDays - 1);
        Activity screen = AppHost.launch(home);
        clickDrawerItem(screen, "Rescan Messages");
        Dialog rescan = ShadowDialog.getLatestDialog();
        assertTrue(rescan != null && rescan.isShowing() && rescan.findViewById(R.id.RescanButton) != null);
        rescan.dismiss();

        startTrialDaysAgo(trialDays + 1);
        assertFalse(Utils.isUserAuthorised(AppHost.app()));
        clickDrawerItem(screen, "Rescan Messages");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fragment_buy_subscription"));

        // A bank app's notification is kept but not turned into a transaction.
        long staged = db().getDatabaseHelper().getTempSmsDao().countOf();
        post(HDFC_APP, "HDFC Bank", "Rs.899.00 debited from A/c XX1234 at ZOMATO. Avl Bal Rs.11,446.00", System.currentTimeMillis());
        assertEquals(staged + 1, db().getDatabaseHelper().getTempSmsDao().countOf());
        assertEquals(1, unparsed());
        assertEquals(0, expenses(899f).size());
    }

    private static DatabaseManager db() {
        return DatabaseManager.getDataBaseManager(AppHost.app());
    }

    private static List<Transaction> expenses(float amount) {
        try {
            return db().getDatabaseHelper().getTransactionDao().queryForEq("amount", amount);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<Transfers> transfers(float amount) {
        try {
            return db().getDatabaseHelper().getTransfersDao().queryForEq("amount", amount);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // activationDate as the app stores it: the millis the trial counts from.
    private static void startTrialDaysAgo(long days) {
        DataHolder.getInstance().getPreferences(AppHost.app()).edit()
                .putLong("activationDate", System.currentTimeMillis() - days * DAY).commit();
    }

    /** Posts a notification of an app as the system hands it to the listener, and gives the parser time to run. */
    private static void post(String pkg, String title, String text, long postTime) {
        Notification notification = new Notification.Builder(AppHost.app(), "alerts")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(text).build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, 10_123, 0, notification,
                Process.myUserHandle(), null, postTime);
        Robolectric.setupService(AppNotificationListener.class).onNotificationPosted(sbn);
        AppHost.waitFor(() -> unparsed() == 0, 5_000);
    }

    private static long unparsed() {
        try {
            return db().getDatabaseHelper().getTempSmsDao().queryBuilder().where().eq("isSmsParsed", false).countOf();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static NotificationManager notifications() {
        return AppHost.app().getSystemService(NotificationManager.class);
    }

    /** Taps an action button of the instant alert posted for timeInMillis. */
    private static void tap(String action, long timeInMillis) throws Exception {
        Notification alert = shadowOf(notifications()).getNotification(("transaction" + timeInMillis).hashCode());
        assertNotNull("no instant alert", alert);
        for (Notification.Action button : alert.actions) {
            if (button.title.toString().equals(action)) {
                button.actionIntent.send();
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    /** Opens the navigation drawer's item named name as the user taps it, scrolling the drawer's list to it. */
    private static void clickDrawerItem(Activity screen, String name) {
        List<RecyclerView> lists = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), lists);
        for (RecyclerView list : lists) {
            for (int i = 0; i < 20; i++) {
                TextView label = find(list, name);
                if (label != null) {
                    View item = label;
                    while (item.getParent() != list) {
                        item = (View) item.getParent();
                    }
                    item.performClick();
                    AppHost.waitFor(() -> false, 300);
                    return;
                }
                list.scrollBy(0, 200);
            }
        }
        throw new AssertionError("no drawer item " + name);
    }

    private static void collect(View view, List<RecyclerView> lists) {
        if (view instanceof RecyclerView) {
            lists.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
