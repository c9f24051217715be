package com.dalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.sms.AppNotificationListener;
import com.dalsaro.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.List;

/** Issue 7: SMS and bank-app automation after first launch, and the end of the trial. */
@RunWith(RobolectricTestRunner.class)
public class SmsAutomationTest {
    private static final String HDFC_APP = "com.snapwork.hdfc";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private long smsTime;
    private String swiggy;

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
        assertNotNull(AppHost.firstLaunch((activity, title) -> { }));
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

    /** After the trial, a bank app's notification is kept but not turned into a transaction. */
    @Test
    public void afterTheTrialBankAppNotificationsAreNotParsed() throws Exception {
        long trialDays = DataHolder.getInstance().getPreferences(AppHost.app()).getLong("trialDays", 0);
        startTrialDaysAgo(trialDays + 1);
        assertFalse(Utils.isUserAuthorised(AppHost.app()));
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
}
