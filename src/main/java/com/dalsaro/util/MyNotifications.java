/*
 * Builds and posts the app's status-bar notifications: backup, bill, bill-paid, new-bill, budget,
 * cash, expense-summary, refund, rescan, subscription, transaction and app-update alerts. Each
 * public method builds an Intent, mostly to SplashActivity with extras naming the screen to open,
 * and wraps it with getPendingIntent or getPendingIntentBroadcast. It then fills a BigTextStyle
 * and a NotificationCompat.Builder on a named channel and hands the result to sendNotification,
 * which posts only when POST_NOTIFICATIONS is granted. The bill and summary methods read
 * DatabaseManager to compose their text. The bill-paid, new-bill, refund and transaction alerts
 * take their ids from hashed strings and skip events more than thirty minutes old. Shared state is
 * the mFirebaseAnalytics handle plus counters and flags kept in the DataHolder preferences.
 */
package com.dalsaro.util;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.activities.SplashActivity;
import com.dalsaro.alarms.PhoneBootReceiver;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds no per-notification state apart from the analytics handle, so callers can make a fresh
 * instance for each alert. Each method that logs an event sets mFirebaseAnalytics again before
 * using it, so no method depends on an earlier call on the same instance.
 */
public class MyNotifications {

    /**
     * Set from FirebaseAnalytics.getInstance at the start of each logging method.
     * sendBudgetNotification, sendRescanCompleteNotification and sendVersionUpdateNotification
     * neither set nor read it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Creates an activity PendingIntent under the given request code. With FLAG_UPDATE_CURRENT, a
     * later call with the same code and an intent equal under Intent.filterEquals (action, data,
     * type, component and categories, not extras) replaces the extras of the existing
     * PendingIntent instead of creating another. That is why several callers set a distinct MIME
     * type: it keeps apart the intents that share request code 1111. An explicit mutability flag
     * is required when targeting Android 12 or later, and FLAG_IMMUTABLE stops the system from
     * filling in the intent.
     */
    private PendingIntent getPendingIntent(Context context, Intent intent, int id) {
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Broadcast counterpart of getPendingIntent. sendTransactionNotification uses it for its
     * reclassify buttons, which target PhoneBootReceiver explicitly. The same request-code and
     * flag rules apply.
     */
    private PendingIntent getPendingIntentBroadcast(Context context, Intent intent, int id) {
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Turns a drawable resource into the Bitmap that setLargeIcon needs. A BitmapDrawable returns
     * its own bitmap. Any other drawable, such as a vector, is painted onto a new ARGB_8888 bitmap
     * sized to the system large-icon dimensions. A missing drawable, or any RuntimeException such
     * as an unknown resource id, gives null, and the builders pass that to setLargeIcon, which
     * then shows no large icon.
     */
    private static Bitmap largeIcon(Context context, int picture) {
        try {
            Drawable draw = ContextCompat.getDrawable(context, picture);
            Bitmap output = null;
            if (draw == null) {
                return null;
            }
            // The getBitmap check covers a BitmapDrawable created without a bitmap; such a
            // drawable falls through to the canvas path below.
            if (draw instanceof BitmapDrawable && ((BitmapDrawable) draw).getBitmap() != null) {
                return ((BitmapDrawable) draw).getBitmap();
            } else {
                Resources resources = context.getResources();
                // The sizes come from the platform's notification large-icon dimensions, in pixels
                // for the current density, so a vector icon is drawn at the size the shade shows,
                // not at its intrinsic size.
                int width = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                int height = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                // A drawable paints only inside its bounds, which start empty. Without setBounds
                // it would draw into a zero-size rectangle and the bitmap would stay transparent.
                draw.setBounds(0, 0, width, height);
                draw.draw(canvas);
                return output;
            }
        } catch (RuntimeException e) {
            // Returning null here keeps a bad icon from aborting the whole notification; the
            // caller just gets no large icon.
            return null;
        }
    }

    /**
     * Every public method posts through here. When POST_NOTIFICATIONS is not granted, the
     * notification is dropped without any signal, and callers that keep counters or log analytics
     * events still do so afterwards.
     */
    private void sendNotification(Context context, int id, NotificationManager mNotificationManager, NotificationCompat.Builder builder) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // notify replaces any notification already showing under the same id. That is how
            // fixed ids such as 1111199 or 11109 keep a single reminder or summary on screen.
            mNotificationManager.notify(id, builder.build());
        }
    }


    /**
     * Posts the backup reminder on channel Backup. Tapping it opens SplashActivity with
     * hasToShowScheduleAutoBackup set. The wording depends on the stored activation date, and each
     * call raises backup_notification_count by one and logs BackupNotificationShown.
     */
    public void sendAutoBackupNotification(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("hasToShowScheduleAutoBackup", true);
        // Setting a MIME type makes this intent differ from other SplashActivity intents under
        // Intent.filterEquals, so its PendingIntent is kept separate from theirs.
        intent.setType("sendAutoBackupNotification");
        // Request code 123003 and notification id 124003, used when posting, play different roles
        // and do not need to match.
        PendingIntent pendingIntent = getPendingIntent(context, intent, 123003);

        String content = "Schedule auto-backup to your personal Google Drive so if you lose your phone or switch to new one, your data is safe";

        // A missing activationDate defaults to the current time, and the comparison then runs that
        // time against the same cutoff. A stored date below the cutoff switches the body to the
        // re-enable message.
        if (DataHolder.getInstance().getPreferences(context).getLong("activationDate", System.currentTimeMillis()) < 1574779072150L) {
            content = "DalsaRo now uses new Google drive backup, you need to re-enable the backup from app settings";
        }


        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(content);
        String title = "Your DalsaRo data isn't backed up";

        // The same comparison is repeated for the title, so body and title switch together. Both
        // checks must stay in step if the cutoff is changed.
        if (DataHolder.getInstance().getPreferences(context).getLong("activationDate", System.currentTimeMillis()) < 1574779072150L) {
            title = "Google drive data backup";
        }

        bigStyle.setBigContentTitle(title);

        // On Android 8 and later the channel's settings decide sound and importance, so setSound
        // and setPriority here and in the other builders only take effect on older versions.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int pic = R.drawable.ic_google_drive;

        // setAutoCancel removes the notification when tapped. The content text is a fixed one-line
        // summary, while the style carries the longer body and title chosen above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Backup")
                .setSmallIcon(R.drawable.ic_notf_app_logo)
                .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                .setContentTitle(title)
                .setContentText("Backup is strongly recommended to prevent data loss")
                .setLargeIcon(largeIcon(context, pic))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setStyle(bigStyle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under id 124003, so repeated calls replace the earlier backup reminder instead of
        // stacking.
        sendNotification(context, 124003, mNotificationManager, builder);

        int count = DataHolder.getInstance().getPreferences(context).getInt("backup_notification_count", 0);
        // Read-modify-write of the counter. apply updates the in-memory preferences at once and
        // writes to disk in the background, so an immediate second call reads the new value. The
        // count rises even if permission blocked the post.
        DataHolder.getInstance().getPreferences(context).edit().putInt("backup_notification_count", count + 1).apply();

        try {
            // Analytics errors are printed rather than thrown, so a failure here does not reach
            // the caller after the notification has been posted.
            mFirebaseAnalytics.logEvent("BackupNotificationShown", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds one reminder covering the bills that need attention, posted on channel Reminders
     * under the fixed id 1111199. It uses one of four layouts: one bill due today, several bills
     * due today, exactly one pending bill, or a list of all overdue and due bills. Nothing is
     * posted when the due total computed below is zero.
     */
    public void sendBillNotification(String content, Context context) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(context);
        // The status updates run before the fetches, so any change they make is already visible to
        // the queries below.
        dbManager.updateStatusToBillDue();
        dbManager.updateStatusToBillOverDue();

        List<Bills> dueBills = dbManager.fetchDueBills();
        List<Bills> overDueBills = dbManager.fetchOverDueBills();

        long todayAndFutureDue = 0, pendingDue = 0;

        // A null due list counts as zero. dueCount is reused later to tell the single-due case
        // from the single-overdue case.
        long dueCount = dueBills != null ? dueBills.size() : 0;
        todayAndFutureDue += dueCount;

        // todayAndFutureDue is the due-list size plus fetchOverDueBillsCount(true). For example, 2
        // due bills and a count of 1 give 3. It decides whether a reminder is built at all.
        todayAndFutureDue += dbManager.fetchOverDueBillsCount(true);

        int pic = R.drawable.ic_action_alarm_bell;


        Calendar calendarInstance = Calendar.getInstance();

        // If the due list is empty and fetchOverDueBillsCount(true) returns 0, the total stays 0
        // and no reminder is posted, even when the overdue list has entries.
        if (todayAndFutureDue > 0) {

            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("hasToShowBillFragment", true);
            // Tapping opens SplashActivity on the bill screen. Request code 1111199 equals the
            // notification id, so a repost refreshes the same PendingIntent.
            PendingIntent pendingIntent = getPendingIntent(context, intent, 1111199);

            // pendingDue takes back the overdue count added above and adds the full overdue-list
            // size. When the count returns the same value both times, the result is due-list size
            // plus overdue-list size. Example: 2 due, count 1 and 3 overdue give a total of 3,
            // then pendingDue = 3 - 1 + 3 = 5.
            pendingDue = todayAndFutureDue - dbManager.fetchOverDueBillsCount(true);

            pendingDue += overDueBills != null ? overDueBills.size() : 0;

            // DateUtils.isToday compares against the current calendar day in the default time
            // zone, so a bill due at any hour today counts.
            boolean hasDueToday = false;
            long dueTodayCount = 0;
            for (Bills bill : dueBills) {
                if (DateUtils.isToday(bill.getBillDueTimeInMillis())) {
                    dueTodayCount++;
                    hasDueToday = true;
                }
            }

            Bills bill;

            String type = "";
            String reminderText = "";

            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            long todayMillis = Calendar.getInstance().getTimeInMillis();

            // Branch order matters. Anything due today wins, then the case with exactly one
            // pending bill, and the list layout covers the rest. The list is the only layout that
            // shows overdue bills next to due ones.
            if (hasDueToday) {
                if (dueTodayCount == 1) {
                    // With exactly one bill due today, the first entry of the due list supplies
                    // the name, amount and icon.
                    bill = dueBills.get(0);

                    // Maps the account type, ignoring case, to the word placed after the biller
                    // name: EMI, SIP, LOAN, Credit Card bill, or plain bill for any other type,
                    // AUTOPAY included. The same mapping is repeated in both single-pending
                    // branches below.
                    if (bill.getAccountType().equalsIgnoreCase("EMI")) {
                        type = " EMI";
                    } else if (bill.getAccountType().equalsIgnoreCase("SIP")) {
                        type = " SIP";
                    } else if (bill.getAccountType().equalsIgnoreCase("LOAN")) {
                        type = " LOAN";
                    } else if (bill.getAccountType().equalsIgnoreCase("Credit Card")) {
                        type = " Credit Card bill";
                    } else {
                        type = " bill";
                    }

                    // The AUTOPAY prefix and the trailing line about automatic debit are kept only
                    // when the account type is AUTOPAY; for any other type both become empty
                    // strings.
                    String autopay = "AUTOPAY: ", ad = "\nBill amount will be debited automatically from your selected account";

                    if (!bill.getAccountType().equalsIgnoreCase("AUTOPAY")) {
                        ad = "";
                        autopay = "";
                    }

                    content = Utils.capitalizeFirstLetter(bill.getBillerName()) + type + " reminder";
                    // The bill's own currency supplies both the symbol and the formatting. For an
                    // AUTOPAY bill the text reads 'AUTOPAY: <Biller> bill of <symbol><amount> is
                    // due today', followed by the debit line.
                    reminderText = autopay + Utils.capitalizeFirstLetter(bill.getBillerName()) + type + " of " + Utils.getCurrencySymbol(bill.getCurrency()) + Utils.getAmountFormatted(context, bill.getAmountDue(), bill.getCurrency()) + " is due today" + ad;
                    bigStyle.setBigContentTitle(content);
                    bigStyle.bigText(reminderText);

                    // The icon is looked up by biller name; generic results are swapped for the
                    // launcher icon before the notification is built.
                    pic = Utils.getBankImage(bill.getBillerName());

                } else {
                    reminderText = "";

                    // Several bills due today: the title gives the count, and the body has one
                    // line per bill due today, as '<Biller> - <symbol><amount>'. The symbol comes
                    // from the bill's currency, but the amount is formatted with the configured
                    // currency, unlike in the single-bill layouts.
                    content = "You have " + dueTodayCount + " bills due today";
                    for (Bills bill1 : dueBills) {
                        if (DateUtils.isToday(bill1.getBillDueTimeInMillis())) {
                            String ad = " - " + Utils.getCurrencySymbol(bill1.getCurrency()) + Utils.getAmountFormatted(context, bill1.getAmountDue(), Utils.getConfiguredCurrency(context));
                            reminderText += Utils.capitalizeFirstLetter(bill1.getBillerName()) + ad + "\n";
                        }
                    }

                    bigStyle.setBigContentTitle(content);
                    bigStyle.bigText(reminderText);

                }
            } else if (pendingDue == 1) {
                if (dueCount == 1) {
                    bill = dueBills.get(0);
                    if (bill.getAccountType().equalsIgnoreCase("EMI")) {
                        type = " EMI";
                    } else if (bill.getAccountType().equalsIgnoreCase("SIP")) {
                        type = " SIP";
                    } else if (bill.getAccountType().equalsIgnoreCase("LOAN")) {
                        type = " LOAN";
                    } else if (bill.getAccountType().equalsIgnoreCase("Credit Card")) {
                        type = " Credit Card bill";
                    } else {
                        type = " bill";
                    }

                    // calendarInstance now holds the due time and is reused below for the weekday
                    // name.
                    calendarInstance.setTimeInMillis(bill.getBillDueTimeInMillis());


                    Calendar startOfTomorrow = Calendar.getInstance();
                    startOfTomorrow.setTimeInMillis(calendarInstance.getTimeInMillis());
                    // Stepping back one day from the due time and asking isToday detects a bill
                    // due tomorrow. Example: a bill due Thursday 10:00 gives Wednesday 10:00, so
                    // on Wednesday the text says 'is due tomorrow'.
                    startOfTomorrow.add(Calendar.DAY_OF_YEAR, -1);

                    String dueTime = "", autopay = "AUTOPAY: ", ad = "\nBill amount will be debited automatically from your selected account";

                    if (!bill.getAccountType().equalsIgnoreCase("AUTOPAY")) {
                        ad = "";
                        autopay = "";
                    }


                    if (DateUtils.isToday(startOfTomorrow.getTimeInMillis())) {
                        content = Utils.capitalizeFirstLetter(bill.getBillerName()) + type + " reminder";
                        reminderText = autopay + Utils.capitalizeFirstLetter(bill.getBillerName()) + type + " of " + Utils.getCurrencySymbol(bill.getCurrency()) + Utils.getAmountFormatted(context, bill.getAmountDue(), bill.getCurrency()) + " is due tomorrow" + ad;

                    } else {
                        // Days left is the millisecond gap divided by one day, rounded up,
                        // computed in float. Example: a gap of 2.3 days gives 3, shown as 'is due
                        // on Friday (in 3d)'.
                        long dateDiff = bill.getBillDueTimeInMillis() - todayMillis;
                        long days = (long) Math.ceil(dateDiff * 1.0f / (DateUtils.DAY_IN_MILLIS * 1.0f));

                        // Full weekday name in the device locale, e.g. 'Friday' in English.
                        String dayName = calendarInstance.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                        dueTime = " is due on " + dayName + " (in " + days + "d)";
                        content = Utils.capitalizeFirstLetter(bill.getBillerName()) + type + " reminder";
                        reminderText = autopay + Utils.capitalizeFirstLetter(bill.getBillerName()) + type + " of " + Utils.getCurrencySymbol(bill.getCurrency()) + Utils.getAmountFormatted(context, bill.getAmountDue(), bill.getCurrency()) + dueTime + ad;
                    }

                    pic = Utils.getBankImage(bill.getBillerName());

                } else {
                    // Single overdue bill: the same type mapping and AUTOPAY handling, with the
                    // fixed suffix ' is Overdue'.
                    bill = overDueBills.get(0);
                    if (bill.getAccountType().equalsIgnoreCase("EMI")) {
                        type = " EMI";
                    } else if (bill.getAccountType().equalsIgnoreCase("SIP")) {
                        type = " SIP";
                    } else if (bill.getAccountType().equalsIgnoreCase("LOAN")) {
                        type = " LOAN";
                    } else if (bill.getAccountType().equalsIgnoreCase("Credit Card")) {
                        type = " Credit Card bill";
                    } else {
                        type = " bill";
                    }

                    String autopay = "AUTOPAY: ", ad = "\nBill amount will be debited automatically from your selected account";

                    if (!bill.getAccountType().equalsIgnoreCase("AUTOPAY")) {
                        ad = "";
                        autopay = "";
                    }

                    content = Utils.capitalizeFirstLetter(bill.getBillerName()) + type + " reminder";
                    reminderText = autopay + Utils.capitalizeFirstLetter(bill.getBillerName()) + type + " of " + Utils.getCurrencySymbol(bill.getCurrency()) + Utils.getAmountFormatted(context, bill.getAmountDue(), bill.getCurrency()) + " is Overdue" + ad;
                    pic = Utils.getBankImage(bill.getBillerName());
                }

                // Both single-pending layouts set the expanded title and text here, after their
                // own content and reminderText have been chosen.
                bigStyle.setBigContentTitle(content);
                bigStyle.bigText(reminderText);

            } else {

                // List layout: the title counts pendingDue, and the body lists overdue bills
                // first, then due bills, one line each.
                content = "You have " + pendingDue + " pending bills";


                // Day and short month in the default locale, e.g. '5 Mar'; one formatter serves
                // both loops.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                String sub = "";

                for (Bills bill1 : overDueBills) {

                    calendarInstance.setTimeInMillis(bill1.getBillDueTimeInMillis());
                    String dueTime = " is overdue (" + sdf.format(calendarInstance.getTime()) + ")";
                    // An overdue line reads '<Biller> - <symbol><amount> is overdue (5 Mar)'. As
                    // in the several-due-today layout, the amount is formatted with the configured
                    // currency.
                    sub += Utils.capitalizeFirstLetter(bill1.getBillerName()) + " - " + Utils.getCurrencySymbol(bill1.getCurrency()) + Utils.getAmountFormatted(context, bill1.getAmountDue(), Utils.getConfiguredCurrency(context)) + dueTime + "\n";
                }


                for (Bills bill1 : dueBills) {
                    // Tomorrow and rest

                    String time = "";

                    // hasDueToday is false in this branch, so no due entry here falls on today.
                    // Each line reads either 'is due Tomorrow' or a dated form.
                    long dueTimeSaved = bill1.getBillDueTimeInMillis();
                    Calendar startOfTomorrow = Calendar.getInstance();
                    startOfTomorrow.setTimeInMillis(dueTimeSaved);
                    startOfTomorrow.add(Calendar.DAY_OF_YEAR, -1);


                    if (DateUtils.isToday(startOfTomorrow.getTimeInMillis())) {
                        time = " is due Tomorrow";
                    } else {
                        String timeString = sdf.format(new Date(dueTimeSaved));
                        calendarInstance.setTimeInMillis(dueTimeSaved);
                        long dateDiff = dueTimeSaved - todayMillis;
                        long days = (long) Math.ceil(dateDiff * 1.0f / (DateUtils.DAY_IN_MILLIS * 1.0f));

                        // Dated line example: 'is due on Tue, 5 Mar (in 3d)'. It uses the short
                        // weekday and the same rounded-up day count as the single-bill case.
                        String dayName = calendarInstance.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                        time = " is due on " + dayName + ", " + timeString + " (in " + days + "d)";
                    }

                    String ad = " - " + Utils.getCurrencySymbol(bill1.getCurrency()) + Utils.getAmountFormatted(context, bill1.getAmountDue(), Utils.getConfiguredCurrency(context));
                    sub += Utils.capitalizeFirstLetter(bill1.getBillerName()) + ad + time + "\n";
                }

                // The collapsed content text gets the whole multi-line list; the expanded style
                // shows it in full.
                reminderText = sub;

                bigStyle.setBigContentTitle(content);
                bigStyle.bigText(sub);
            }

            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.budget);

            // When the lookup returns one of the generic telecom, bank or cash drawables, the
            // launcher icon is used instead.
            if (pic == R.drawable.ic_telecom || pic == R.drawable.ic_bank || pic == R.drawable.ic_cat_cash) {
                pic = R.mipmap.ic_launcher;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Reminders")
                    .setSmallIcon(R.drawable.ic_notf_app_logo)
                    .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                    .setContentTitle(content)
                    .setLargeIcon(largeIcon(context, pic))
                    .setContentText(reminderText)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);

            builder.setStyle(bigStyle);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Fixed id 1111199: each run replaces the previous bill reminder.
            sendNotification(context, 1111199, mNotificationManager, builder);

            int count = DataHolder.getInstance().getPreferences(context).getInt("billdue_notification_count", 0);
            // Counts reminders that were built, whether or not permission allowed them to be
            // posted.
            DataHolder.getInstance().getPreferences(context).edit().putInt("billdue_notification_count", count + 1).apply();

            try {
                mFirebaseAnalytics.logEvent("BillDueNotificationShown", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Announces a settled bill payment on channel InstantAlerts. The alert is built only while
     * paymentTime plus 30 minutes is not earlier than now: a payment at 10:00 shows until 10:30
     * and is ignored after that, so replays of older payments produce nothing. Tapping it opens
     * the bill screen for billId.
     */
    public void sendBillPaidNotification(String content, String bankName, String billName, int billId, long paymentId, long paymentTime, Context context) {
        Calendar startOfTomorrow = Calendar.getInstance();
        startOfTomorrow.setTimeInMillis(paymentTime);
        startOfTomorrow.add(Calendar.MINUTE, 30);
        if (startOfTomorrow.getTimeInMillis() >= System.currentTimeMillis()) {

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("hasToShowBillFragment", true);
            intent.putExtra("billID", billId);
            String uuid = "BillPayment" + paymentId;
            // Hashing 'BillPayment' plus paymentId gives each payment its own notification id and
            // request code. Different payments stack, while a repeat of the same payment replaces
            // its notification.
            int id = uuid.hashCode();
            PendingIntent pendingIntent = getPendingIntent(context, intent, id);

            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(content);
            // The title reads '<Bill name> Payment Settled', and the caller's content is used for
            // both the collapsed and the expanded text.
            String title = Utils.capitalizeFirstLetter(billName) + " Payment Settled";
            bigStyle.setBigContentTitle(title);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            int pic = Utils.getBankImage(bankName);

            if (pic == R.drawable.ic_telecom || pic == R.drawable.ic_bank || pic == R.drawable.ic_cat_cash) {
                pic = R.mipmap.ic_launcher;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "InstantAlerts")
                    .setSmallIcon(R.drawable.ic_notf_app_logo)
                    .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setLargeIcon(largeIcon(context, pic))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setSound(soundUri)
                    .setStyle(bigStyle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            sendNotification(context, id, mNotificationManager, builder);

            try {
                mFirebaseAnalytics.logEvent("BillPaymentNotificationShown", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the budget alert on channel Budget with the caller's text. SplashActivity receives the
     * spent percentage and budget amount as extras, along with hasToShowBudgetDialog. Request code
     * and notification id are both 1111111, and no analytics event is logged.
     */
    public void sendBudgetNotification(String content, Context context, long percentage, long budgetAmount) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("expensePercentage", percentage);
        intent.putExtra("budgetAmount", budgetAmount);
        intent.putExtra("hasToShowBudgetDialog", true);
        PendingIntent pendingIntent = getPendingIntent(context, intent, 1111111);
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.budget);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(content);
        String title = "Budget Alert";
        bigStyle.setBigContentTitle(title);
        int pic = R.drawable.ic_budget;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Budget")
                .setSmallIcon(R.drawable.ic_notf_app_logo)
                .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                .setContentTitle(title)
                .setLargeIcon(largeIcon(context, pic))
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setStyle(bigStyle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sendNotification(context, 1111111, mNotificationManager, builder);
        // Set after the posting attempt, including when permission blocked it.
        DataHolder.getInstance().getPreferences(context).edit().putBoolean("budgetNotificationShown", true).apply();
    }


    /**
     * Reminds the user to log cash spending after their latest cash withdrawal or receipt. The
     * text comes from the newest CashInFlow row whose type is ATMWDL, CASHRCVD or Cash Transfer
     * Income. With no such row, or on any database error, content stays empty and nothing is
     * posted.
     */
    public void sendCashExpenseNotification(float budget, Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("hasToShowCashFlowFragment", true);
        intent.setType("sendCashExpenseNotification");
        // Request code 123001 and a distinct MIME type keep this PendingIntent apart from the
        // other SplashActivity intents.
        PendingIntent pendingIntent = getPendingIntent(context, intent, 123001);

        String content = "";
        String currencyCode = Utils.getConfiguredCurrency(context);

        try {
            QueryBuilder<CashInFlow, Integer> queryBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCashInFlowDao().queryBuilder();
            // ORMLite turns this eq/or chain into type = 'ATMWDL' OR type = 'CASHRCVD' OR type =
            // 'Cash Transfer Income'. Ordering by descending time_in_millis makes queryForFirst
            // return the most recent match, or null when there is none.
            Where<CashInFlow, Integer> where = queryBuilder.where();
            where.eq("type", "ATMWDL");
            where.or();
            where.eq("type", "CASHRCVD");
            where.or();
            where.eq("type", "Cash Transfer Income");
            queryBuilder.orderBy("time_in_millis", false);

            CashInFlow entry = queryBuilder.queryForFirst();
            if (entry != null) {
                Calendar calendarInstance = Calendar.getInstance();
                calendarInstance.setTimeInMillis(entry.getTimeInMillis());
                Date entryTime = new Date(entry.getTimeInMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                String time;

                // Time-of-day string such as '03:45 PM', reused for both the Today and the
                // Yesterday forms.
                String today = sdf.format(entryTime),
                        yesterday = "Yesterday, ",
                        weekAgo = "on ";

                Calendar startOfYesterday = Calendar.getInstance();
                startOfYesterday.set(Calendar.HOUR_OF_DAY, 0);
                startOfYesterday.set(Calendar.MINUTE, 0);
                startOfYesterday.set(Calendar.SECOND, 0);
                // Midnight plus one millisecond, moved back one day, marks the start of yesterday.
                // An entry after it that is not today is labelled Yesterday.
                startOfYesterday.set(Calendar.MILLISECOND, 1);

                startOfYesterday.add(Calendar.DAY_OF_YEAR, -1);

                Calendar startOfWeekAgo = Calendar.getInstance();
                startOfWeekAgo.set(Calendar.HOUR_OF_DAY, 0);
                startOfWeekAgo.set(Calendar.MINUTE, 0);
                startOfWeekAgo.set(Calendar.SECOND, 0);
                startOfWeekAgo.set(Calendar.MILLISECOND, 1);

                startOfWeekAgo.add(Calendar.DAY_OF_YEAR, -6);

                // Labels: an entry from today gives 'Today, 03:45 PM', one after yesterday's start
                // gives 'Yesterday, 03:45 PM', and older entries give 'on 12-Mar 03:45 PM' using
                // the longer pattern.
                if (DateUtils.isToday(entry.getTimeInMillis())) {
                    time = "Today, " + today;
                } else if (calendarInstance.after(startOfYesterday)) {
                    time = yesterday + today;
                } else {
                    sdf = new SimpleDateFormat("dd-MMM hh:mm a");
                    time = weekAgo + sdf.format(entryTime);
                }
                // When the configured currency is KES, the withdrawal text names Cash Withdrawals;
                // for other currencies it names ATM Withdrawals. The text for received cash is the
                // same in both cases.
                if (currencyCode.equalsIgnoreCase(Currency.getInstance("KES").getCurrencyCode())) {
                    if (entry.getType().equalsIgnoreCase("ATMWDL")) {
                        content = "You had withdrawn cash " + time + ". Tap to add any cash spends.\n\nCash spends will be auto-adjusted against Cash Withdrawals";
                    } else {
                        content = "You had received cash " + time + ". Tap to add any cash spends.\n\nCash spends will be auto-adjusted against Cash Received";
                    }
                } else if (entry.getType().equalsIgnoreCase("ATMWDL")) {
                    content = "You had withdrawn cash " + time + ". Tap to add any cash spends.\n\nCash spends will be auto-adjusted against ATM Withdrawals";
                } else {
                    content = "You had received cash " + time + ". Tap to add any cash spends.\n\nCash spends will be auto-adjusted against Cash Received";
                }

            }
        }catch (Exception e) {
            // A failure in the query or the formatting is printed and leaves content empty, which
            // suppresses the notification below.
            e.printStackTrace();
        }

        if (!content.isEmpty()) {

            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(content);
            String title = "Add Cash Expenses";
            bigStyle.setBigContentTitle(title);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            int pic = R.drawable.ic_cat_cash;


            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Cashexpenses")
                    .setSmallIcon(R.drawable.ic_notf_app_logo)
                    .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setLargeIcon(largeIcon(context, pic))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setStyle(bigStyle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Id 124001: a newer cash reminder replaces an older one.
            sendNotification(context, 124001, mNotificationManager, builder);

            try {
                mFirebaseAnalytics.logEvent("CENotificationShown", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds the daily or weekly spending summary on channel Expensereports. The caller supplies
     * the expense count, the non-expense count and the spent amount. This method reloads the
     * period's transactions to list them, subtracts refunds and cashbacks whose mapped expense
     * lies outside the period, and appends the period's transfers. It posts under id 11109 only
     * when count or xerCount is still above zero after those adjustments.
     */
    public void sendExpenseNotification(int count, long xerCount, Context context, boolean isDaily, float amount, float amountXer) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Local midnight plus one millisecond marks the start of today; each window ends 2 ms
        // before the next such instant, at 23:59:59.999.
        calendar.set(Calendar.MILLISECOND, 1);

        long startTimeInMillis = 0, endTimeInMillis = 0;
        String title = "Weekly Summary";
        String period = "";
        // A profile other than 'All Accounts' is shown in the title, e.g. 'Daily Summary ( Work
        // profile)'.
        String activeProfile = DataHolder.getInstance().getPreferences(context).getString("selected_profile", "All Accounts");


        // Runs before any decision about posting, so it happens even when no summary is posted.
        new UpdateServerFlags(context, null).prepareApiRequest("sendExpenseNotification start");

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();

        // Daily window: today from 00:00:00.001 to 23:59:59.999.
        if (isDaily) {
            startTimeInMillis = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.add(Calendar.MILLISECOND, -2);

            endTimeInMillis = calendar.getTimeInMillis();

            if (activeProfile.equalsIgnoreCase("All Accounts")) {
                title = "Daily Summary";
                bigStyle.setBigContentTitle(title);
            } else {
                title = "Daily Summary ( " + activeProfile + " profile)";
                bigStyle.setBigContentTitle(title);
            }
            period = " during the Day";
        } else {
            // The weekly window covers seven calendar days ending today. It starts six days back
            // at 00:00:00.001, then moves forward seven days less 2 ms to today at 23:59:59.999.
            // On a Wednesday it starts on the previous Thursday.
            calendar.add(Calendar.DAY_OF_YEAR, -6);
            startTimeInMillis = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_YEAR, 7);
            calendar.add(Calendar.MILLISECOND, -2);

            endTimeInMillis = calendar.getTimeInMillis();

            if (activeProfile.equalsIgnoreCase("All Accounts")) {
                title = "Weekly Summary";
                bigStyle.setBigContentTitle(title);
            } else {
                title = "Weekly Summary ( " + activeProfile + " profile)";
                bigStyle.setBigContentTitle(title);
            }
            period = " during the Week";
        }


        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isOpenExpenseReportFrag", true);
        intent.putExtra("startTimeInMillis", startTimeInMillis);
        intent.putExtra("endTimeInMillis", endTimeInMillis);
        intent.putExtra("hasToDisplayDailyExpense", isDaily);
        // These extras give the report screen its window and mode. amount and amountXer are added
        // just before posting, once their final values are known.
        intent.setType("sendExpenseNotification");


        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String currencyCode = Utils.getConfiguredCurrency(context);
        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(context);
        List<Transaction> transactions = DatabaseManager.getDataBaseManager(context).getListOfTransactions(startTimeInMillis, endTimeInMillis);


        String content = "";
        String title1 = "";
        String xerContent = "";
        String budgetText = "";
        String detailText = "";

        // Non-expense label: '1 non-expense transaction' or '<n> non-expense transactions'. A
        // count of zero or less leaves it empty, and that emptiness later decides whether
        // transfers are listed.
        if (xerCount > 1) {
            xerContent = xerCount + " non-expense transactions";

        } else if (xerCount == 1) {
            xerContent = "1 non-expense transaction";
        }

        String st = "";
        String catName = "";

        if (transactions != null && transactions.size() > 0) {

            st = "\n";

            for (Transaction transaction : transactions) {
                // Notes are upper-cased both for display and for the category list; cashback and
                // refund entries get a prefix in front.
                String note = transaction.getNote().toUpperCase();
                String accountType = "Merchant";

                if (transaction.getType().equalsIgnoreCase("CASHBACK")) {
                    if (note.isEmpty()) {
                        note = "Cashback";
                    } else {
                        note = "Cashback" + " - " + note;
                    }
                } else if (transaction.getType().equalsIgnoreCase("REFUND")) {
                    // For refunds, the bank name keeps its first character as stored and
                    // lower-cases the rest, so 'CITYMART' becomes 'Citymart'. It is shown only
                    // when the note is empty and the template's account type is Merchant.
                    String bankName = transaction.getBankName().substring(0, 1) + transaction.getBankName().substring(1).toLowerCase();
                    if (note.isEmpty()) {
                        accountType = Utils.getAccountType(dbManager, transaction.getTemplateId(), false);
                        if (accountType.equalsIgnoreCase("Merchant")) {
                            note = "Refund" + " - " + bankName;
                        } else {
                            note = "Refund";
                        }
                    } else {
                        note = "Refund" + " - " + note;
                    }

                }

                // Reimbursable expenses get a ' ( Reimbursable ) ' suffix; refunds and cashbacks
                // never do.
                if (transaction.getReimbursable() != 0 && !transaction.getType().equalsIgnoreCase("REFUND") && !transaction.getType().equalsIgnoreCase("CASHBACK")) {
                    String ad = " ( Reimbursable ) ";
                    note = note + ad;
                }

                // A refund or cashback mapped to an expense outside this period is not counted
                if ((transaction.getType().equalsIgnoreCase("REFUND") || transaction.getType().equalsIgnoreCase("CASHBACK")) && transaction.getMappedTrxnID() != -1) {
                    boolean hasFound = false;
                    for (Transaction trxn : transactions) {
                        if (trxn.getId() == transaction.getMappedTrxnID()) {
                            hasFound = true;
                            break;
                        }
                    }
                    // The entry is taken out of the caller's totals. With amount 1000 and an entry
                    // amount of 200, amount becomes 800 and count drops by one, and the entry is
                    // neither listed nor added to the category names. A mapped id of -1 skips this
                    // check.
                    if (!hasFound) {
                        amount -= transaction.getAmount();
                        count -= 1;
                        continue;
                    }
                }

                // catName collects distinct notes separated by commas. The test is a substring
                // check, so a note already contained in an earlier one, such as 'CAB' after 'CAB
                // RIDE', is not added again.
                if (!catName.contains(note)) {
                    catName = catName + note + ",";
                }

                // There are three row formats. Cash-flow types (ATMWDL, CASHRCVD, Cash Transfer
                // Income) are indented with '  * ' and end with a bullet. Other rows on the Cash
                // account use a plain 'amount - note' line. Non-cash rows use the same plain line
                // with a space before the newline. Amounts are absolute values, with the symbol
                // taken from the row's currency and the formatting from the configured currency.
                if ((transaction.getBankName().equalsIgnoreCase("Cash") || transaction.getType().equalsIgnoreCase("ATMWDL") ||
                        transaction.getType().equalsIgnoreCase("CASHRCVD") || transaction.getType().equalsIgnoreCase("Cash Transfer Income"))) {

                    if ((transaction.getType().equalsIgnoreCase("ATMWDL") ||
                            transaction.getType().equalsIgnoreCase("CASHRCVD") || transaction.getType().equalsIgnoreCase("Cash Transfer Income"))) {
                        String currencyName = (Utils.getCurrencySymbol(transaction.getCurrency()));
                        String catAndAmount = "  * " + currencyName + Utils.getAmountFormatted(context, Math.abs(transaction.getAmount()), currencyCode);
                        catAndAmount = catAndAmount + " -  \u2022 ";

                        st = st + catAndAmount;
                        st = st + note + "\n";
                    } else {
                        String currencyNmae = (Utils.getCurrencySymbol(transaction.getCurrency()));
                        String catAndAmount = currencyNmae + Utils.getAmountFormatted(context, Math.abs(transaction.getAmount()), currencyCode);
                        catAndAmount = catAndAmount + " - ";

                        st = st + catAndAmount;
                        st = st + note + "\n";
                    }
                } else {
                    String currencyNamService = (Utils.getCurrencySymbol(transaction.getCurrency()));
                    String catAndAmount = currencyNamService + Utils.getAmountFormatted(context, Math.abs(transaction.getAmount()), currencyCode);
                    catAndAmount = catAndAmount + " - ";

                    st = st + catAndAmount;
                    st = st + note + " \n";
                }
            }
            // Budget use is attached only when something was spent and an enabled overall budget
            // is positive. Element 2 of the returned array is cut to a whole percentage, so 73.6
            // gives '.Total 73% budget used'.
            if (amount > 0) {

                float[] budgetArray = Utils.isBudgetExceeded(context, dbManager);

                if (DataHolder.getInstance().getPreferences(context).getBoolean("isBudgetAvailable", false) && DataHolder.getInstance().getPreferences(context).getLong("budget", 0) > 0) {
                    budgetText = (".Total " + (long) budgetArray[2] + "% budget used");
                }
            }

            // title1 example: count 3, xerCount 2 and a budget at 73% give '3 Transactions.Total
            // 73% budget used', and the non-expense label becomes '+ 2 non-expense transactions'.
            // A count of zero or less gives 'No transaction' plus the period.
            if (count > 0 || xerCount > 0) {

                if (count == 1) {
                    if (xerCount > 0) {
                        title1 = (count + " Transaction" + budgetText);
                        xerContent = "+ " + xerContent;
                    } else {
                        title1 = (count + " Transaction" + budgetText);
                    }
                } else if (count > 1) {
                    if (xerCount > 0) {
                        title1 = (count + " Transactions" + budgetText);
                        xerContent = "+ " + xerContent;
                    } else {
                        title1 = (count + " Transactions" + budgetText);
                    }
                } else {
                    title1 = "No transaction" + period;
                }
            } else {
                title1 = "No transaction" + period;
            }

            // Drops the trailing comma left by the collection loop.
            if (catName.endsWith(",")) {
                catName = catName.substring(0, catName.length() - 1);
            }

            // Collapsed content: an INR configured currency prints 'Rs ', and other currencies
            // print their code. Category names are appended only when no budget text is present.
            // Example without a budget: 'Rs <formatted 1500> spent (3 Transactions). FOOD,CAB'.
            if (amount > 0) {

                if (!title1.endsWith("budget used")) {

                    if (currencyCode.equalsIgnoreCase(Currency.getInstance("INR").getCurrencyCode())) {
                        content = ("Rs ") + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (";
                        content = content + title1 + "). " + catName;
                    } else {
                        content = currencyCode + " " + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (";
                        content = content + title1 + "). " + catName;
                    }
                } else {
                    if (currencyCode.equalsIgnoreCase(Currency.getInstance("INR").getCurrencyCode())) {
                        content = ("Rs ") + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (";
                        content = content + title1 + ")";
                    } else {
                        content = currencyCode + " " + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (";
                        content = content + title1 + ")";
                    }


                }
            } else if (xerCount > 0) {
                content = "No expenses" + period;
            } else {
                content = "No transaction" + period;
            }

            // The expanded text repeats the spent line, adds the '+ n non-expense' label when
            // there is one, then the per-transaction list built in st.
            if (amount > 0) {
                if (currencyCode.equalsIgnoreCase(Currency.getInstance("INR").getCurrencyCode())) {
                    if (xerContent.length() > 0) {
                        detailText = ("Rs ") + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (" + title1 + ")" + "\n" + xerContent + "\n" + st;
                    } else {
                        detailText = ("Rs ") + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (" + title1 + ")" + "\n" + st;
                    }
                } else {
                    if (xerContent.length() > 0) {
                        detailText = currencyCode + " " + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (" + title1 + ")" + "\n" + xerContent + "\n" + st;
                    } else {
                        detailText = currencyCode + " " + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (" + title1 + ")" + "\n" + st;
                    }
                }

            } else if (xerCount > 0) {
                detailText = "No expenses" + period;
            } else {
                detailText = "No transaction" + period;
            }
        } else {
            // No transactions in the window: only a positive non-expense count sets the 'No
            // expenses' texts; otherwise both stay empty here.
            if (xerCount > 0) {
                content = "No expenses" + period;
                detailText = "No expenses" + period;
            }
        }

        float amountXer1 = 0;

        // Transfers in the window are listed only when the non-expense label is set. Their
        // currency-neutral amounts are summed into amountXer1, which is sent to the report screen.
        // Reimbursable transfers are tagged ' ( Loan Given ) '.
        if (xerContent.length() > 0) {
            List<Transfers> allTransfers = DatabaseManager.getDataBaseManager(context).getListOfTranfers(startTimeInMillis, endTimeInMillis);

            // If nothing else has set the collapsed text, the non-expense label is used for it.
            if (content.isEmpty()) {
                content = xerContent;
            }


            detailText = (detailText + "\nnon-expense transactions");

            for (Transfers transfers : allTransfers) {
                amountXer1 += transfers.getCurrencyNeutralAmount();
                if (transfers.getReimbursable() == 0) {
                    String currencyNamService = (Utils.getCurrencySymbol(transfers.getCurrency()));
                    String catAndAmount = currencyNamService + Utils.getAmountFormatted(context, transfers.getAmount(), currencyCode);
                    catAndAmount = catAndAmount + " - ";

                    detailText = (detailText + "\n" + catAndAmount + transfers.getNote().toUpperCase());

                } else {
                    String currencyNamService = (Utils.getCurrencySymbol(transfers.getCurrency()));
                    String catAndAmount = currencyNamService + Utils.getAmountFormatted(context, transfers.getAmount(), currencyCode);
                    catAndAmount = catAndAmount + " - ";

                    detailText = (detailText + "\n" + catAndAmount + transfers.getNote().toUpperCase() + " ( Loan Given ) ");

                }
            }
        }

        // Weekly runs only: with no spend and no non-expense label, both texts fall back to 'No
        // transaction during the Week'. The daily summary keeps whatever text was built.
        if (amount <= 0 && xerContent.isEmpty() && !isDaily) {
            detailText = "No transaction" + period;
            content = "No transaction" + period;
        }

        bigStyle.bigText(detailText);


        // The posting gate uses the adjusted count. A period whose only counted entries were
        // refunds removed above can drop to zero, and with no non-expense count it posts nothing.
        if (count > 0 || xerCount > 0) {
            // A negative amount, which refund subtraction can produce, is sent as 0.
            intent.putExtra("amount", amount < 0 ? 0 : amount);
            intent.putExtra("amountXer", amountXer1);

            // Request code 1111 is shared with the month-end summary, but that intent has a
            // different MIME type, so the two PendingIntents stay separate. Notification id 11109
            // is shared too, so either summary replaces the other on screen.
            PendingIntent pendingIntent = getPendingIntent(context, intent, 1111);

            int pic = R.mipmap.ic_launcher;
            // The content title is the Daily or Weekly title; title1 appears only inside the text.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Expensereports")
                    .setSmallIcon(R.drawable.ic_notf_app_logo)
                    .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setLargeIcon(largeIcon(context, pic))
                    .setSound(soundUri)
                    .setStyle(bigStyle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            sendNotification(context, 11109, mNotificationManager, builder);

            try {
                mFirebaseAnalytics.logEvent("exNotificationShown", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks the user to fill in a recent expense's details and opens the quick-edit screen. The
     * category only picks the icon: 'Misc' shows the category-alert drawable and anything else
     * shows the launcher icon. Posted under id 124002 on channel Merchantname.
     */
    public void sendMiscExpenseNotification(Context context, String category) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("hasToShowQuickEditFragment", true);
        PendingIntent pendingIntent = getPendingIntent(context, intent, 123002);

        int pic = R.mipmap.ic_launcher;
        if (category.equalsIgnoreCase("Misc")) {
            pic = R.drawable.ic_category_alert;
        }

        String content = "Update the category and description for your recent expense.";
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(content);
        String title = "Missing Expense Details";
        bigStyle.setBigContentTitle(title);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Merchantname")
                .setSmallIcon(R.drawable.ic_notf_app_logo)
                .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                .setContentTitle(title)
                .setContentText(content)
                .setLargeIcon(largeIcon(context, pic))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setStyle(bigStyle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sendNotification(context, 124002, mNotificationManager, builder);

        try {
            mFirebaseAnalytics.logEvent("MiscNotificationShown", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Month-end counterpart of sendExpenseNotification, with the window supplied by the caller and
     * fixed Month wording. The refund adjustment, category list, budget suffix and transfer
     * listing follow the same rules. It also posts under id 11109, so it replaces any daily or
     * weekly summary still showing.
     */
    public void sendMonthEndExpenseNotification(int count, long xerCount, Context context, float amount, long startTimeInMillis, long endTimeInMillis, float amountXer) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Calendar.MONTH is zero-based, so January is sent as 0.
        intent.putExtra("monthToSelect", Calendar.getInstance().get(Calendar.MONTH));
        intent.putExtra("startTimeInMillis", startTimeInMillis);
        intent.putExtra("endTimeInMillis", endTimeInMillis);
        intent.putExtra("hasToDisplayDailyExpense", false);
        intent.putExtra("isOpenExpenseReportFrag", true);
        intent.setType("sendMonthEndExpenseNotification");

        String title = "Monthly Summary";
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setBigContentTitle(title);


        String currencyCode = Utils.getConfiguredCurrency(context);
        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(context);
        List<Transaction> transactions = DatabaseManager.getDataBaseManager(context).getListOfTransactions(startTimeInMillis, endTimeInMillis);


        String content = "";
        String title1 = "";
        String xerContent = "";
        String budgetTxt = "";
        String detailText = "";

        if (xerCount > 1) {
            xerContent = (xerCount + " non-expense transactions");

        } else if (xerCount == 1) {
            xerContent = (xerCount + " non-expense transaction");
        }


        String st = "";
        String catName = "";
        if (transactions != null && transactions.size() > 0) {


            st = "\n";
            for (Transaction transaction : transactions) {
                String note = transaction.getNote().toUpperCase();
                String accountType = "Merchant";


                if (transaction.getType().equalsIgnoreCase("CASHBACK")) {
                    if (note.isEmpty()) {
                        note = "Cashback";
                    } else {
                        note = "Cashback" + " - " + note;
                    }
                } else if (transaction.getType().equalsIgnoreCase("REFUND")) {
                    String bankName = transaction.getBankName().substring(0, 1) + transaction.getBankName().substring(1).toLowerCase();
                    if (note.isEmpty()) {
                        accountType = Utils.getAccountType(dbManager, transaction.getTemplateId(), false);
                        if (accountType.equalsIgnoreCase("Merchant")) {
                            note = "Refund" + " - " + bankName;
                        } else {
                            note = "Refund";
                        }
                    } else {
                        note = "Refund" + " - " + note;
                    }

                }

                if (transaction.getReimbursable() != 0 && !transaction.getType().equalsIgnoreCase("REFUND") && !transaction.getType().equalsIgnoreCase("CASHBACK")) {
                    String ad = " ( Reimbursable ) ";
                    note = note + ad;
                }


                // A refund or cashback mapped to an expense outside this period is not counted
                if ((transaction.getType().equalsIgnoreCase("REFUND") || transaction.getType().equalsIgnoreCase("CASHBACK")) && transaction.getMappedTrxnID() != -1) {
                    boolean hasFound = false;
                    for (Transaction trxn : transactions) {
                        if (trxn.getId() == transaction.getMappedTrxnID()) {
                            hasFound = true;
                            break;
                        }
                    }
                    if (!hasFound) {
                        amount -= transaction.getAmount();
                        count -= 1;
                        continue;
                    }
                }


                if (!catName.contains(note)) {
                    catName = catName + note + ",";
                }


                // Inside the cash group the row format depends on amountXer as well as the row's
                // type and bank name. A row that matches none of the four conditions stays counted
                // but adds no line to the list.
                if ((transaction.getBankName().equalsIgnoreCase("Cash") || transaction.getType().equalsIgnoreCase("ATMWDL") ||
                        transaction.getType().equalsIgnoreCase("CASHRCVD") || transaction.getType().equalsIgnoreCase("Cash Transfer Income"))) {

                    if (amountXer == 1.0F && transaction.getType().equalsIgnoreCase("Cash")) {
                        String currencyNamService = Utils.getCurrencySymbol(transaction.getCurrency());
                        String catAndAmount = "  * " + currencyNamService + Utils.getAmountFormatted(context, Math.abs(transaction.getAmount()), currencyCode);
                        catAndAmount = catAndAmount + " -  \u2022 ";

                        st = st + catAndAmount;
                        st = st + note + "\n";
                    } else if (amountXer == 0.0F && !transaction.getType().equalsIgnoreCase("Cash")) {
                        String currencyNamService = Utils.getCurrencySymbol(transaction.getCurrency());
                        String catAndAmount = "  * " + currencyNamService + Utils.getAmountFormatted(context, Math.abs(transaction.getAmount()), currencyCode);
                        catAndAmount = catAndAmount + " - ";

                        st = st + catAndAmount;
                        st = st + note + "\n";
                    } else if (transaction.getBankName().equalsIgnoreCase("Cash")) {
                        String currencyNamService = Utils.getCurrencySymbol(transaction.getCurrency());
                        String catAndAmount = currencyNamService + Utils.getAmountFormatted(context, Math.abs(transaction.getAmount()), currencyCode);
                        catAndAmount = catAndAmount + " -  \u2022 ";

                        st = st + catAndAmount;
                        st = st + note + "\n";
                    } else if (transaction.getBankName().equalsIgnoreCase("ATMWDL") || transaction.getBankName().equalsIgnoreCase("CASHRCVD") || transaction.getBankName().equalsIgnoreCase("Cash Transfer Income")) {
                        String currencyNamService = Utils.getCurrencySymbol(transaction.getCurrency());
                        String catAndAmount = currencyNamService + Utils.getAmountFormatted(context, Math.abs(transaction.getAmount()), currencyCode);
                        catAndAmount = catAndAmount + " - ";

                        st = st + catAndAmount;
                        st = st + note + "\n";
                    }
                } else {
                    String currencyNamService = Utils.getCurrencySymbol(transaction.getCurrency());
                    String catAndAmount = currencyNamService + Utils.getAmountFormatted(context, Math.abs(transaction.getAmount()), currencyCode);
                    catAndAmount = catAndAmount + " - ";

                    st = st + catAndAmount;
                    st = st + note + " \n";
                }
            }
            if (amount > 0) {

                float[] budgetArray = Utils.isBudgetExceeded(context, dbManager);

                if (DataHolder.getInstance().getPreferences(context).getBoolean("isBudgetAvailable", false) && DataHolder.getInstance().getPreferences(context).getLong("budget", 0) > 0) {
                    // Same budget suffix as the daily and weekly summary, e.g. '.Total 73% budget
                    // used'.
                    budgetTxt = (".Total " + (long) budgetArray[2] + "% budget used");
                }

            }

            if (count > 0 || xerCount > 0) {

                if (count == 1) {
                    if (xerCount > 0) {
                        title1 = (count + " Transaction" + budgetTxt);
                        xerContent = "+ " + xerContent;
                    } else {
                        title1 = (count + " Transaction" + budgetTxt);
                    }

                } else if (count > 1) {
                    if (xerCount > 0) {
                        title1 = (count + " Transactions" + budgetTxt);
                        xerContent = "+ " + xerContent;
                    } else {
                        title1 = (count + " Transactions" + budgetTxt);
                    }

                } else {
                    title1 = ("No transaction for the Month");
                }
            } else {
                title1 = ("No transaction for the Month");
            }

            if (catName.endsWith(",")) {
                catName = catName.substring(0, catName.length() - 1);
            }

            if (amount > 0) {

                if (!title1.endsWith("budget used")) {
                    if (currencyCode.equalsIgnoreCase(Currency.getInstance("INR").getCurrencyCode())) {
                        content = ("Rs ") + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (";
                        content = content + title1 + "). " + catName;
                    } else {
                        content = currencyCode + " " + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (";
                        content = content + title1 + "). " + catName;
                    }
                } else {
                    if (currencyCode.equalsIgnoreCase(Currency.getInstance("INR").getCurrencyCode())) {
                        content = ("Rs ") + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (";
                        content = content + title1 + ")";
                    } else {
                        content = currencyCode + " " + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (";
                        content = content + title1 + ")";
                    }
                }
            } else if (xerCount > 0) {
                content = ("No expenses for the Month");
            } else {
                content = ("No transaction for the Month");
            }

            if (amount > 0) {
                if (currencyCode.equalsIgnoreCase(Currency.getInstance("INR").getCurrencyCode())) {
                    if (xerContent.length() > 0) {
                        detailText = "Rs " + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (" + title1 + ")\n" + xerContent + "\n" + st;
                    } else {
                        detailText = "Rs " + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (" + title1 + ")\n" + st;

                    }
                } else {
                    if (xerContent.length() > 0) {
                        detailText = currencyCode + " " + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (" + title1 + ")\n" + xerContent + "\n" + st;
                    } else {
                        detailText = currencyCode + " " + Utils.getAmountFormatted(context, amount, currencyCode) + " spent (" + title1 + ")\n" + st;
                    }
                }
            } else if (xerCount > 0) {
                detailText = "No expenses for the Month";
            } else {
                detailText = "No transaction for the Month";
            }
        } else {
            // With no transactions, a positive non-expense count sets only the collapsed text. The
            // expanded text starts empty and gets the transfer list below.
            if (xerCount > 0) {
                content = "No expenses for the Month";
            }
        }


        float amountXer1 = 0;

        if (xerContent.length() > 0) {
            List<Transfers> allTransfers = DatabaseManager.getDataBaseManager(context).getListOfTranfers(startTimeInMillis, endTimeInMillis);


            if (content.isEmpty()) {
                content = xerContent;
            }

            detailText = (detailText + "\nnon-expense transactions");
            for (Transfers transfers : allTransfers) {
                amountXer1 += transfers.getCurrencyNeutralAmount();
                if (transfers.getReimbursable() == 0) {
                    String currencyNamService = Utils.getCurrencySymbol(transfers.getCurrency());
                    String catAndAmount = currencyNamService + Utils.getAmountFormatted(context, transfers.getAmount(), currencyCode);
                    catAndAmount = catAndAmount + " - ";

                    detailText = detailText + "\n" + catAndAmount + transfers.getNote().toUpperCase();
                } else {
                    String currencyNamService = Utils.getCurrencySymbol(transfers.getCurrency());
                    String catAndAmount = currencyNamService + Utils.getAmountFormatted(context, transfers.getAmount(), currencyCode);
                    catAndAmount = catAndAmount + " - ";

                    detailText = detailText + "\n" + catAndAmount + transfers.getNote().toUpperCase() + " ( Loan Given ) ";
                }
            }
        }


        // Unlike sendExpenseNotification, which skips this step for daily runs, this fallback
        // applies to every month-end run with no spend and no non-expense label.
        if (amount <= 0 && xerContent.isEmpty()) {
            detailText = "No transaction during the Month";
            content = "No transaction during the Month";
        }

        bigStyle.bigText(detailText);


        // Same posting gate as the weekly summary, using the count after the refund adjustments.
        if (count > 0 || xerCount > 0) {
            intent.putExtra("amount", amount < 0 ? 0 : amount);
            intent.putExtra("amountXer", amountXer1);


            // Request code 1111 matches the other summary's; the MIME type set at the top keeps
            // this PendingIntent distinct.
            PendingIntent pendingIntent = getPendingIntent(context, intent, 1111);


            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            int pic = R.mipmap.ic_launcher;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Expensereports")
                    .setSmallIcon(R.drawable.ic_notf_app_logo)
                    .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setLargeIcon(largeIcon(context, pic))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setStyle(bigStyle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);


            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            sendNotification(context, 11109, mNotificationManager, builder);

            try {
                mFirebaseAnalytics.logEvent("ExNotificationShown", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Announces a newly detected bill on channel Reminders, within 30 minutes of paymentTime like
     * the payment alert. The notification id is the hash of 'newBill' followed by paymentTime and
     * dueFrom; for example, paymentTime 5000 and dueFrom 3 hash the string 'newBill50003'.
     */
    public void sendNewBillNotification(String content, String billName, int dueFrom, int billId, long paymentId, long paymentTime, String accountType, Context context) {
        Calendar startOfTomorrow = Calendar.getInstance();
        startOfTomorrow.setTimeInMillis(paymentTime);
        startOfTomorrow.add(Calendar.MINUTE, 30);
        if (startOfTomorrow.getTimeInMillis() >= System.currentTimeMillis()) {

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("hasToShowBillFragment", true);
            intent.putExtra("billID", billId);
            String uuid = "newBill" + paymentTime + dueFrom;
            int id = uuid.hashCode();
            PendingIntent pendingIntent = getPendingIntent(context, intent, id);

            // AUTOPAY bills get 'AUTOPAY: ' in front of the caller's content; other account types
            // leave it unchanged.
            String AD = "AUTOPAY: ";

            if (!accountType.equalsIgnoreCase("AUTOPAY")) {
                AD = "";
            } else {
                content = AD + content;
            }

            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(content);
            String title = "New Bill: " + Utils.capitalizeFirstLetter(billName);
            bigStyle.setBigContentTitle(title);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The icon is looked up by bill name, and generic results are replaced by the launcher
            // icon.
            int pic = Utils.getBankImage(billName);

            if (pic == R.drawable.ic_telecom || pic == R.drawable.ic_bank || pic == R.drawable.ic_cat_cash) {
                pic = R.mipmap.ic_launcher;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Reminders")
                    .setSmallIcon(R.drawable.ic_notf_app_logo)
                    .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setLargeIcon(largeIcon(context, pic))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setSound(soundUri)
                    .setStyle(bigStyle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            sendNotification(context, id, mNotificationManager, builder);

            try {
                mFirebaseAnalytics.logEvent("BillNotificationShown", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Announces a refund or cashback on channel Refunds, within 30 minutes of refundTime. The id
     * is the hash of 'refund' plus refundTime. It serves as both notification id and request code
     * and is passed to the screen as notificationId. A transactionId of -1 adds an 'Attach to an
     * expense' button that fires the same intent as tapping the notification.
     */
    public void sendRefundNotification(float refundAmount, String title, String content, int cbORre, String bankName, long refundTime, Context context, int transactionId, boolean hasToCheckIfVisible) {
        Calendar startOfTomorrow = Calendar.getInstance();
        startOfTomorrow.setTimeInMillis(refundTime);
        startOfTomorrow.add(Calendar.MINUTE, 30);

        if (startOfTomorrow.getTimeInMillis() >= System.currentTimeMillis()) {

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("hasToShowRefundDetails", true);
            intent.putExtra("cbORre", cbORre);
            int id = ("refund" + refundTime).hashCode();
            intent.putExtra("notificationId", id);

            // With hasToCheckIfVisible set, the alert is reposted only if
            // Utils.isNotificationVisible reports this id as showing; otherwise the method returns
            // before building anything.
            if (hasToCheckIfVisible && !Utils.isNotificationVisible(context, id)) {
                return;
            }

            PendingIntent pendingIntent = getPendingIntent(context, intent, id);


            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(content);
            bigStyle.setBigContentTitle(title);


            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            int pic = Utils.getBankImage(bankName);

            if (pic == R.drawable.ic_telecom || pic == R.drawable.ic_bank || pic == R.drawable.ic_cat_cash) {
                pic = R.mipmap.ic_launcher;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Refunds")
                    .setSmallIcon(R.drawable.ic_notf_app_logo)
                    .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setLargeIcon(largeIcon(context, pic))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setSound(soundUri)
                    .setStyle(bigStyle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);

            if (transactionId == -1) {
                builder.addAction(0, "Attach to an expense", pendingIntent);
            }

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            sendNotification(context, id, mNotificationManager, builder);

            try {
                mFirebaseAnalytics.logEvent("RefundNotificationShown", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the user that an SMS rescan has finished; it updates no counters and logs no analytics
     * event. Request code 123459 and notification id 123460 are fixed, so a later completion
     * replaces the earlier one.
     */
    public void sendRescanCompleteNotification(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setType("sendRescanCompleteNotification");
        PendingIntent pendingIntent = getPendingIntent(context, intent, 123459);

        String title = "Rescan is complete";
        String content = "SMS Rescan for older transactions is completed";
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(content);
        bigStyle.setBigContentTitle(title);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int pic = R.drawable.ic_transfer_in;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Expensereports")
                .setSmallIcon(R.drawable.ic_notf_app_logo)
                .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                .setContentTitle(title)
                .setContentText(content)
                .setLargeIcon(largeIcon(context, pic))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setStyle(bigStyle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        sendNotification(context, 123460, mNotificationManager, builder);
    }

    /**
     * Trial-expiry reminder on channel Reminders. A subsDaysLeft of 1 says 'tomorrow' and values
     * above 1 give the day count. Zero or negative values switch to the expired message, with a
     * title chosen by the day of the month.
     */
    public void sendSubscriptionNotification(Context context, int subsDaysLeft) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setType("sendSubscriptionNotification");
        PendingIntent pendingIntent = getPendingIntent(context, intent, 232323);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        String content = "";
        String title = "Subscription Alert";

        if (subsDaysLeft == 1) {
            content = "Your premium trial will expire tomorrow. Buy subscription now!";
        } else if (subsDaysLeft > 1) {
            content = "Your premium trial will expire in " + subsDaysLeft + " days. Buy subscription now!";
        } else {
            content = "Your premium trial has expired. Checkout your exclusive offer!";


            Calendar calendar = Calendar.getInstance();
            // Days 1 to 9 give 'Offer ending soon', 10 to 19 give 'Limited time offer', and day 20
            // onward gives 'Exclusive offer for you'.
            if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
                title = "Offer ending soon";
            } else if (calendar.get(Calendar.DAY_OF_MONTH) < 20) {
                title = "Limited time offer";
            } else {
                title = "Exclusive offer for you";
            }


        }

        bigStyle.bigText(content);
        bigStyle.setBigContentTitle(title);
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.budget);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Reminders")
                .setSmallIcon(R.drawable.ic_notf_app_logo)
                .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                .setContentTitle(title)
                .setContentText(content)
                .setLargeIcon(largeIcon(context, R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setStyle(bigStyle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 232324 differs from request code 232323. Both are fixed, so each
        // reminder replaces the last.
        sendNotification(context, 232324, mNotificationManager, builder);


        int count = DataHolder.getInstance().getPreferences(context).getInt("subscription_notification_count", 0);
        // Counted after the posting attempt, like the backup counter, so the count rises even if
        // permission blocked the post.
        DataHolder.getInstance().getPreferences(context).edit().putInt("subscription_notification_count", count + 1).apply();

        try {
            mFirebaseAnalytics.logEvent("SubsNotificationShown", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Instant alert for one detected transaction on channel InstantAlerts, with type-specific
     * action buttons. It is built when the transaction is less than 30 minutes old, or when
     * isFromHiddenCheck asks for a repost, in which case it goes ahead only if the earlier
     * notification is still visible. The collapsed text is the caller's defaultContent; for
     * expenses the expanded text may show budget use or month-to-date spending instead.
     */
    public void sendTransactionNotification(String title, String defaultContent, final int id, String categoryName1, String type, long timeInMillis, boolean isFromHiddenCheck, Context context) {

        Calendar startOfTomorrow = Calendar.getInstance();
        startOfTomorrow.setTimeInMillis(timeInMillis);
        startOfTomorrow.add(Calendar.MINUTE, 30);
        if (startOfTomorrow.getTimeInMillis() >= System.currentTimeMillis() || isFromHiddenCheck) {

            String uuid = "transaction" + timeInMillis;
            String uuid1 = "transactionTurnOff" + timeInMillis;
            String uuid2 = "transactionEdit" + timeInMillis;
            String uuid3 = "transactionAction" + timeInMillis;

            // Four ids come from timeInMillis. colorId is the notification id and the request code
            // of the content intent; the other three are request codes for Turn off, Edit and the
            // reclassify broadcast. A repost with the same timeInMillis reuses all four.
            final int colorId = uuid.hashCode();
            int requestID = uuid1.hashCode();
            int requestID2 = uuid2.hashCode();
            int requestID3 = uuid3.hashCode();


            if (isFromHiddenCheck && !Utils.isNotificationVisible(context, colorId)) {
                return;
            }

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Intent intent1 = new Intent(context, PhoneBootReceiver.class);
            Intent intent2 = new Intent(context, PhoneBootReceiver.class);

            PendingIntent actionPendingIntent2 = null;
            PendingIntent actionPendingIntent = null;

            // Reclassify action sent to PhoneBootReceiver: an EXPENSE or WALLET EXPENSE entry is
            // offered as NON EXPENSE, and its intent goes into actionPendingIntent2.
            if (type.equalsIgnoreCase("EXPENSE") || type.equalsIgnoreCase("WALLET EXPENSE")) {
                intent1.setAction("TRANSACTION.NOTIFICATION.ACTION.EXPENSE");
                intent1.putExtra("type", "NON EXPENSE");
                intent1.putExtra("id", id);
                intent1.putExtra("notificationId", colorId);
                actionPendingIntent2 = getPendingIntentBroadcast(context, intent1, requestID3);

            } else if (type.equalsIgnoreCase("NON EXPENSE") || type.equalsIgnoreCase("WALLET TRANSFER IN") || type.equalsIgnoreCase("INCOME")) {
                // Types moved the other way go into actionPendingIntent: NON EXPENSE becomes
                // EXPENSE, INCOME becomes WALLET TRANSFER IN, and WALLET TRANSFER IN becomes
                // INCOME.
                intent2.setAction("TRANSACTION.NOTIFICATION.ACTION.NON_EXPENSE");
                if (type.equalsIgnoreCase("NON EXPENSE")) {
                    intent2.putExtra("type", "EXPENSE");
                } else if (type.equalsIgnoreCase("INCOME")) {
                    intent2.putExtra("type", "WALLET TRANSFER IN");
                } else {
                    intent2.putExtra("type", "INCOME");
                }
                intent2.putExtra("id", id);
                intent2.putExtra("notificationId", colorId);
                actionPendingIntent = getPendingIntentBroadcast(context, intent2, requestID3);
            } else if (type.equalsIgnoreCase("Cash In Hand")) {
                // Cash In Hand entries are offered as EXPENSE through their own action string. Any
                // other type, PAYMENT RECEIPT for example, gets no reclassify action.
                intent2.setAction("TRANSACTION.NOTIFICATION.ACTION.CIH");
                intent2.putExtra("type", "EXPENSE");
                intent2.putExtra("id", id);
                intent2.putExtra("notificationId", colorId);
                actionPendingIntent = getPendingIntentBroadcast(context, intent2, requestID3);
            }


            Intent transactionOpenIntent = new Intent(context, SplashActivity.class);
            transactionOpenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Tapping opens the cash-flow screen for Cash In Hand. Any other type opens the
            // transaction list filtered by type, with WALLET TRANSFER IN and PAYMENT RECEIPT both
            // shown under NON EXPENSE.
            if (type.equalsIgnoreCase("Cash In Hand")) {
                transactionOpenIntent.putExtra("hasToShowCashFlowFragment", true);
            } else {
                transactionOpenIntent.putExtra("hasToShowTransactionList", true);

                if (type.equalsIgnoreCase("WALLET TRANSFER IN") || type.equalsIgnoreCase("PAYMENT RECEIPT")) {
                    transactionOpenIntent.putExtra("type", "NON EXPENSE");
                } else {
                    transactionOpenIntent.putExtra("type", type);
                }
            }

            PendingIntent pendingIntentOpenActivity = getPendingIntent(context, transactionOpenIntent, colorId);

            Intent intentWrite = new Intent(context, SplashActivity.class);

            // The Edit target and its key depend on type. NON EXPENSE, WALLET TRANSFER IN and
            // INCOME pass transferId, Cash In Hand passes cihId, and other types except PAYMENT
            // RECEIPT pass transactionId to AddExpenseActivity. PAYMENT RECEIPT keeps the plain
            // SplashActivity intent, but that type never gets buttons, so this intent is not
            // offered.
            if (type.equalsIgnoreCase("NON EXPENSE") || type.equalsIgnoreCase("WALLET TRANSFER IN") || type.equalsIgnoreCase("INCOME")) {
                intentWrite = new Intent(context, AddExpenseActivity.class);
                intentWrite.putExtra("transferId", id);
            } else if (type.equalsIgnoreCase("Cash In Hand")) {
                intentWrite = new Intent(context, AddExpenseActivity.class);
                intentWrite.putExtra("cihId", id);
            } else if (!type.equalsIgnoreCase("PAYMENT RECEIPT")) {
                intentWrite = new Intent(context, AddExpenseActivity.class);
                intentWrite.putExtra("transactionId", id);
            }


            intentWrite.putExtra("notificationId", colorId);
            intentWrite.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentWrite.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            PendingIntent pendingIntent2 = getPendingIntent(context, intentWrite, requestID2);


            // Turn off opens SplashActivity on the instant-alert setting and passes colorId as
            // notificationId. The button is added only for users who are not subscribed.
            Intent intentOff = new Intent(context, SplashActivity.class);
            intentOff.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentOff.putExtra("hasToShowInstantAlert", true);
            intentOff.putExtra("notificationId", colorId);

            final PendingIntent pendingIntentOff = getPendingIntent(context, intentOff, requestID);


            String content = defaultContent;
            float budget = 0;
            float amount = 0;
            float finalPercentage = 0;

            final String curCode = Utils.getConfiguredCurrency(context);
            // Prefix for the month-to-date text: 'Rs ' for INR, otherwise the currency symbol.
            final String tempCodeNew = curCode.equalsIgnoreCase("INR") ? "Rs " : Utils.getCurrencySymbol(curCode);

            // Expense types only: with a budget enabled the expanded text shows budget use;
            // otherwise it shows this month's spending.
            if (type.equalsIgnoreCase("EXPENSE") || type.equalsIgnoreCase("WALLET EXPENSE")) {
                if (DataHolder.getInstance().getPreferences(context).getBoolean("isBudgetAvailable", false)) {
                    String monthlyBudgetTxt = "";
                    int daysLeft = 0;
                    String permonthTxt = "";
                    String remainingBudgetTxt = "";

                    Calendar calendarInstamce = Calendar.getInstance();
                    long today = calendarInstamce.getTimeInMillis();

                    int themonthStartDay = DataHolder.getInstance().getPreferences(context).getInt("monthStartDay", 1);
                    // daysLeft counts whole days to the next monthStartDay. Once today's date has
                    // reached the start day, the target moves to next month. Example: with start
                    // day 1, noon on 20 June gives noon on 1 July, which is 11 days; with start
                    // day 25, the same moment gives 5 days. Only month and day change, so the time
                    // of day is kept.
                    if (calendarInstamce.get(Calendar.DAY_OF_MONTH) >= themonthStartDay) {
                        calendarInstamce.set(Calendar.MONTH, calendarInstamce.get(Calendar.MONTH) + 1);
                    }

                    // The default lenient Calendar normalises overflow. A month index of 12 rolls
                    // into January of the next year, and a start day beyond the month's length
                    // rolls into the following month.
                    calendarInstamce.set(Calendar.DAY_OF_MONTH, themonthStartDay);
                    long longTime = (calendarInstamce.getTimeInMillis() - today);
                    // Long division cuts off the remainder, so 4.9 days counts as 4.
                    daysLeft = (int) (longTime / DateUtils.DAY_IN_MILLIS);

                    float[] budgetArray = Utils.isBudgetExceeded(context, DatabaseManager.getDataBaseManager(context), categoryName1);
                    float catExpense = budgetArray[0];
                    float catBudget = budgetArray[1];
                    float catPercentage = budgetArray[2];

                    // A positive category budget takes precedence over the overall budget. Its
                    // percentage drives the progress bar and text such as '82% of Food budget
                    // used'.
                    if (catBudget > 0) {

                        budget = catBudget;
                        finalPercentage = (int) catPercentage;
                        permonthTxt = (" of " + Utils.capitalizeFirstLetter(categoryName1));
                        monthlyBudgetTxt = (int) catPercentage + "%" + permonthTxt + " budget used";

                        // Safe-to-spend per day is the remaining category budget divided by days
                        // left, cut to a whole number: a budget of 3000, 1800 spent and 10 days
                        // left give 120. The line is left out once the budget is used up or when
                        // no days remain.
                        if (catExpense < catBudget && daysLeft > 0) {
                            remainingBudgetTxt = Utils.formatAmountShortForm(context, (int) ((catBudget - catExpense) / daysLeft));

                            monthlyBudgetTxt = monthlyBudgetTxt + "\nSafe To Spend " + remainingBudgetTxt + " per day";
                        }

                    } else if (DataHolder.getInstance().getPreferences(context).getLong("budget", 0) > 0) {


                        // Overall monthly budget: elements 0, 1 and 2 are read as expense, budget
                        // and percentage. amount holds the budget only so that the progress bar
                        // can be enabled later.
                        float[] budgetArray1 = Utils.isBudgetExceeded(context, DatabaseManager.getDataBaseManager(context));
                        float monthlyExpense = budgetArray1[0];
                        float mainBudget = budgetArray1[1];
                        float monthlyBudget = budgetArray1[2];

                        amount = mainBudget;
                        finalPercentage = (int) monthlyBudget;
                        // Example text: '64% (<short spent amount>) of monthly budget used',
                        // followed by a safe-to-spend line under the same conditions as in the
                        // category case.
                        monthlyBudgetTxt = (int) monthlyBudget + "% (" + Utils.formatAmountShortForm(context, monthlyExpense) + ") of monthly budget used";

                        int remainingPerDay = (int) ((mainBudget - monthlyExpense) / daysLeft);

                        if (monthlyExpense < mainBudget && daysLeft > 0) {
                            remainingBudgetTxt = Utils.formatAmountShortForm(context, remainingPerDay);
                            monthlyBudgetTxt = monthlyBudgetTxt + "\nSafe To Spend " + remainingBudgetTxt + " per day";
                        }
                    }

                    content = monthlyBudgetTxt;

                } else {
                    float amountSpent = 0;
                    Calendar calendar = Calendar.getInstance();
                    // With no budget enabled, the expanded text shows this month's spending; the
                    // two values from getUpdatedMonthYear pick the month and year that are
                    // queried.
                    int[] moneyArray = Utils.getUpdatedMonthYear(context, calendar.getTimeInMillis(), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));

                    // With prefExcludeCIHFromReports set, a single expense-table sum is used;
                    // otherwise non-cash expenses and positive cash-inflow entries are added
                    // together.
                    if (DataHolder.getInstance().getPreferences(context).getBoolean("prefExcludeCIHFromReports", false)) {
                        amountSpent = DatabaseManager.getDataBaseManager(context).fetchSumOfExpenseTable(context, moneyArray[0], moneyArray[1]);
                    } else {
                        amountSpent = DatabaseManager.getDataBaseManager(context).fetchSumOfNonCashExpenses(context, moneyArray[0], moneyArray[1]);
                        amountSpent += DatabaseManager.getDataBaseManager(context).fetchSumOfCashInFlowPositivEntries(moneyArray[0], moneyArray[1]);
                    }

                    if (amountSpent > 0) {
                        // INR, HUF and AED amounts are cut to whole units before formatting, so
                        // 1234.75 becomes 1234.
                        if (curCode.equalsIgnoreCase("INR") || curCode.equalsIgnoreCase("HUF") || curCode.equalsIgnoreCase("AED")) {
                            amountSpent = (int) amountSpent;
                        }

                        content = tempCodeNew + Utils.getAmountFormatted(context, amountSpent, curCode) + " spent in current month";

                    }
                }
            }


            // The budget or spending text can stay empty, for example with zero spending this
            // month, and then the caller's text is restored.
            if (content.isEmpty()) {
                content = defaultContent;
            }
            String activeProfile = DataHolder.getInstance().getPreferences(context).getString("selected_profile", "All Accounts");
            // A non-default profile adds a second line, such as 'Active Profile: Work'.
            if (!activeProfile.equalsIgnoreCase("All Accounts")) {
                content = content + "\nActive Profile: " + activeProfile;
            }


            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(content);

            bigStyle.setBigContentTitle(title);
            int pic;


            // Income-like types pick the icon by type; all others pick it by category.
            if (type.equalsIgnoreCase("WALLET TRANSFER IN") || type.equalsIgnoreCase("INCOME")) {
                pic = Utils.getCategoryImageNotification(context, type);
            } else {
                pic = Utils.getCategoryImageNotification(context, categoryName1);
            }

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The collapsed text stays defaultContent even when the expanded text was replaced, so
            // the one-line view keeps the original message.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "InstantAlerts")
                    .setSmallIcon(R.drawable.ic_notf_app_logo)
                    .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                    .setContentTitle(title)
                    .setContentText(defaultContent)
                    .setLargeIcon(largeIcon(context, pic))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setSound(soundUri)
                    .setStyle(bigStyle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntentOpenActivity);

            // Progress bar out of 100 for expenses with a budget enabled, shown when a category or
            // the overall budget supplied the percentage. finalPercentage already holds a whole
            // number.
            if ((type.equalsIgnoreCase("EXPENSE") || type.equalsIgnoreCase("WALLET EXPENSE")) && DataHolder.getInstance().getPreferences(context).getBoolean("isBudgetAvailable", false)) {
                if (budget > 0) {
                    builder.setProgress(100, (int) finalPercentage, false);
                } else if (amount > 0) {
                    builder.setProgress(100, (int) finalPercentage, false);
                }
            }

            // PAYMENT RECEIPT alerts get no buttons. Other types get at most one reclassify
            // button, because only one of the two action PendingIntents is set, then Edit, then
            // Turn off for users who are not subscribed.
            if (!type.equalsIgnoreCase("PAYMENT RECEIPT")) {

                if (actionPendingIntent2 != null) {
                    builder.addAction(0, "Not an expense", actionPendingIntent2);
                } else if (actionPendingIntent != null) {
                    if (type.equalsIgnoreCase("Cash In Hand")) {
                        builder.addAction(0, "Mark as spent", actionPendingIntent);
                    } else if (type.equalsIgnoreCase("WALLET TRANSFER IN")) {
                        builder.addAction(0, "Mark as Income", actionPendingIntent);
                    } else if (type.equalsIgnoreCase("INCOME")) {
                        builder.addAction(0, "Not an Income", actionPendingIntent);
                    } else {
                        builder.addAction(0, "Mark as expense", actionPendingIntent);
                    }
                }

                if (pendingIntent2 != null) {

                    builder.addAction(0, "Edit", pendingIntent2);
                }
                if (pendingIntentOff != null && !Utils.isUserSubscribed(context)) {
                    builder.addAction(0, "Turn off", pendingIntentOff);
                }
            }

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under colorId, so a repost for the same transaction time replaces the earlier
            // alert, and setOnlyAlertOnce keeps it from sounding again.
            sendNotification(context, colorId, mNotificationManager, builder);

            try {
                mFirebaseAnalytics.logEvent("TransactionNotificationShown", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void sendVersionUpdateNotification(String text, Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = getPendingIntent(context, goToMarket, 3333);


        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(text);
        String title = "DalsaRo - New Version";
        bigStyle.setBigContentTitle(title);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int pic = R.mipmap.ic_launcher;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Reminders")
                .setSmallIcon(R.drawable.ic_notf_app_logo)
                .setColor(ContextCompat.getColor(context, R.color.ColorPrimaryVeryLight))
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(largeIcon(context, pic))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setStyle(bigStyle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sendNotification(context, 11100, mNotificationManager, builder);

    }
}
