package com.dalsaro.sms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.MyNotifications;
import com.dalsaro.util.Utils;

/**
 * Rescans the SMS inbox in the background: the last "rescanSMS" days (0: every message), the
 * range "rescanStartMillis" to "rescanEndMillis", or, with neither (after a purchase), the time
 * since the newest stored entry, when messages went unparsed because the trial had expired.
 * Progress goes to "rescan_sms_progress" and the end to "rescan_sms_complete", which the
 * screens that start it poll.
 */
public class ParseTrialExpireDurationSmsService extends JobIntentService {
    private static final int JOB_ID = 1106;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, ParseTrialExpireDurationSmsService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(getApplicationContext());
        ParseSMS parser = new ParseSMS(getApplicationContext());
        long now = System.currentTimeMillis();
        try {
            if (intent.hasExtra("rescanStartMillis")) {
                parser.parse(intent.getLongExtra("rescanStartMillis", 0L), intent.getLongExtra("rescanEndMillis", now), true);
            } else if (intent.hasExtra("rescanSMS")) {
                parser.initiateParsing(false, true, true, intent.getIntExtra("rescanSMS", 0));
            } else {
                long lastStored = DatabaseManager.getDataBaseManager(getApplicationContext()).getMaxTimeInMillisFromDB(false);
                parser.parse(lastStored, now, true);
            }
            DatabaseManager.getDataBaseManager(getApplicationContext()).refreshGraphTable();
            Utils.sendWidgetBroadcast(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            preferences.edit().putString("rescan_sms_progress", "100").putBoolean("rescan_sms_complete", true).apply();
        }
        if (intent.getIntExtra("rescanSMS", -1) == 0) {
            new MyNotifications().sendRescanCompleteNotification(getApplicationContext());
        }
    }
}
