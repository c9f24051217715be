package com.dalsaro.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.MyNotifications;
import com.dalsaro.util.Utils;

import java.util.Calendar;

/**
 * The nightly alarm: posts the day's summary at the time chosen in Settings (21:00 unless changed), the
 * cash-expense reminder when cash received today is not yet matched by cash spends, the bill reminder while
 * bills are due or overdue, the month's summary on the last day of the report month, and the daily trial
 * notice.
 */
public class DailyNightAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                Calendar startOfDay = Calendar.getInstance();
                startOfDay.set(Calendar.HOUR_OF_DAY, 0);
                startOfDay.set(Calendar.MINUTE, 0);
                startOfDay.set(Calendar.SECOND, 0);
                startOfDay.set(Calendar.MILLISECOND, 0);
                DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
                // {spent today, entries today, 1 when cash received exceeds the cash spends}
                float[] today = databaseManager.fetchSumOfTransaction(false);
                long nonExpenseCount = databaseManager.getCountOfTransfers(startOfDay.getTimeInMillis(), System.currentTimeMillis());
                MyNotifications notifications = new MyNotifications();
                notifications.sendExpenseNotification((int) today[1], nonExpenseCount, context, true, today[0], 0);
                if (today[2] == 1.0f && Utils.isCashExpenseAlertEnabled(context)) {
                    notifications.sendCashExpenseNotification(today[0], context);
                }
                notifications.sendBillNotification("", context);
                // Tonight ends the report month when tomorrow falls in the next one (after the month start day).
                Calendar tomorrow = (Calendar) startOfDay.clone();
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                int[] month = Utils.getUpdatedMonthYear(context, startOfDay.getTimeInMillis(),
                        startOfDay.get(Calendar.MONTH), startOfDay.get(Calendar.YEAR));
                int[] next = Utils.getUpdatedMonthYear(context, tomorrow.getTimeInMillis(),
                        tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.YEAR));
                if (month[0] != next[0]) {
                    Calendar monthStart = (Calendar) startOfDay.clone();
                    monthStart.add(Calendar.DAY_OF_YEAR, 1 - Utils.getAdjustedDayOfMonth(context, startOfDay));
                    long start = monthStart.getTimeInMillis(), end = tomorrow.getTimeInMillis() - 1;
                    notifications.sendMonthEndExpenseNotification((int) databaseManager.getCountOfTransactions(start, end),
                            databaseManager.getCountOfTransfers(start, end), context,
                            databaseManager.fetchSumOfMonthlyTransaction(context), start, end, 0);
                }
                new DailyMorningUtils().checkTrailPeriodOrProductPurchaseExpired(context, true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                result.finish();
            }
        }).start();
    }

    /** Schedules the summary daily at the saved hour and minute, replacing any earlier schedule. */
    public void setAlarm(Context context) {
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(context);
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, preferences.getInt("summaryNotificationHour", 21));
        time.set(Calendar.MINUTE, preferences.getInt("summaryNotificationMinute", 0));
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        if (time.getTimeInMillis() <= System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_YEAR, 1);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, DailyNightAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
