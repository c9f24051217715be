package com.dalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import androidx.appcompat.app.AlertDialog;

import com.dalsaro.activities.UserSettingsActivity;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** SMS and bank-app automation after first launch, and the end of the trial. */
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

    /**
     * A bank SMS arriving becomes one expense with its instant alert, and with a budget set its budget alert, though the
     * phone delivers it twice; a person's message stores nothing.
     */
    @Test
    public void anIncomingBankSmsBecomesATransactionWithItsAlerts() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Instant alerts switched on in Settings, and a monthly budget set.
        DataHolder.getInstance().getPreferences(AppHost.app()).edit().putBoolean("prefInstaAlert", true)
                .putBoolean("isBudgetAvailable", true).putLong("budget", 1000).commit();
        String uber = "Rs.1,250.00 debited from A/c XX1234 at UBER. Avl Bal Rs.11,095.00";
        receiveSms("AD-HDFCBK", uber);
        receiveSms("AD-HDFCBK", uber);
        List<Transaction> found = expenses(1250f);
        assertEquals(1, found.size());
        assertEquals("UBER", found.get(0).getNote());
        List<String> posted = new ArrayList<>();
        for (Notification n : shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            posted.add(n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Collections.sort(posted);
        assertEquals(posted.toString(), 2, posted.size());
        assertTrue(posted.get(0), posted.get(0).matches("Budget: Budget Alert: \\d+% of the monthly budget \\(₹1,000\\) is used"));
        assertEquals("InstantAlerts: Spent ₹1,250.00 at UBER: HDFC - XX1234", posted.get(1));

        // The alert's "Turn off" opens the app, which hands on from the splash through Home to Settings' prompt; after
        // "Yes, Turn off" the next bank SMS is stored without an alert.
        // (a phone without a screen lock: Home opens without the unlock prompt)
        ((ShadowBiometricManager) Shadow.extract(AppHost.app().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        Notification alert = instantAlerts().get(0);
        for (Notification.Action action : alert.actions) {
            if ("Turn off".contentEquals(action.title)) action.actionIntent.send();
        }
        Intent[] next = {AppHost.nextInApp()};
        for (int screen = 0; screen < 2; screen++) {
            AppHost.launch(next[0]);
            assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextInApp()) != null, 10_000));
        }
        assertEquals(UserSettingsActivity.class.getName(), next[0].getComponent().getClassName());
        AppHost.launch(next[0]);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5_000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int alerts = instantAlerts().size();
        receiveSms("AD-HDFCBK", "Rs.300.00 debited from A/c XX1234 at OLA. Avl Bal Rs.10,795.00");
        assertEquals(1, expenses(300f).size());
        assertEquals(alerts, instantAlerts().size());

        long staged = db().getDatabaseHelper().getTempSmsDao().countOf();
        receiveSms("+919812345678", "Rs 700.00 debited from A/c XX1234 at HDFC. Avl Bal Rs 500.00");
        assertEquals(staged, db().getDatabaseHelper().getTempSmsDao().countOf());
        assertEquals(0, expenses(700f).size());
    }

    private static List<Notification> instantAlerts() {
        List<Notification> alerts = new ArrayList<>();
        for (Notification n : shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("InstantAlerts".equals(n.getChannelId())) alerts.add(n);
        }
        return alerts;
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

    /** The phone's delivery of an SMS: SMS_RECEIVED with its PDU to the app's receivers of it; gives the parser time to run. */
    static void receiveSms(String sender, String body) {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new byte[][]{deliverPdu(sender, body, System.currentTimeMillis())});
        for (ResolveInfo receiver : AppHost.app().getPackageManager().queryBroadcastReceivers(
                new Intent(sms.getAction()).setPackage(AppHost.app().getPackageName()), 0)) {
            AppHost.app().sendBroadcast(new Intent(sms).setClassName(AppHost.app(), receiver.activityInfo.name));
        }
        AppHost.waitFor(() -> unparsed() == 0, 5_000);
    }

    /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) from an alphanumeric sender, in the default 7-bit alphabet, sent at millis. */
    static byte[] deliverPdu(String sender, String body, long millis) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        boolean number = sender.matches("\\+?[0-9]+");
        String digits = sender.replace("+", "");
        pdu.write(number ? digits.length() : (sender.length() * 7 + 3) / 4);
        pdu.write(number ? (sender.startsWith("+") ? 0x91 : 0x81) : 0xD0);
        if (number) {
            for (int i = 0; i < digits.length(); i += 2) {
                pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
            }
        } else {
            pdu.writeBytes(septets(sender));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit default alphabet
        Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sent.setTimeInMillis(millis);
        for (int field : new int[]{sent.get(Calendar.YEAR) % 100, sent.get(Calendar.MONTH) + 1, sent.get(Calendar.DAY_OF_MONTH),
                sent.get(Calendar.HOUR_OF_DAY), sent.get(Calendar.MINUTE), sent.get(Calendar.SECOND), 0}) {
            pdu.write(field % 10 << 4 | field / 10);
        }
        pdu.write(body.length());
        pdu.writeBytes(septets(body));
        return pdu.toByteArray();
    }

    // Packs characters whose GSM default-alphabet code is their ASCII code (letters, digits, space, .,:/-) into septets.
    private static byte[] septets(String text) {
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7, c = text.charAt(i);
            packed[bit / 8] |= (byte) (c << bit % 8);
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (c >> 8 - bit % 8);
            }
        }
        return packed;
    }

    private static long unparsed() {
        try {
            return db().getDatabaseHelper().getTempSmsDao().queryBuilder().where().eq("isSmsParsed", false).countOf();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
