package com.dalsaro.firstlaunch;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.MyNotifications;

/**
 * Runs a day after first-launch setup: reports the state again, which records the usage persona due
 * one day after activation, and reminds the user to schedule the Drive backup when it is still off.
 */
public class OneDayDelayWorker extends Worker {

    public OneDayDelayWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        new UpdateServerFlags(context, null).prepareApiRequest("ONE_DAY_AFTER_SETUP");
        if (!DataHolder.getInstance().getPreferences(context).getBoolean("isCreateWeeklyBackup", false)) {
            new MyNotifications().sendAutoBackupNotification(context);
        }
        return Result.success();
    }
}
