package com.dalsaro.firstlaunch;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalsaro.alarms.DailyMorningUtils;
import com.dalsaro.api.GetActivationDetail;
import com.dalsaro.api.GetMerchant;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.dataholder.DataHolder;

/**
 * Runs a few minutes after first-launch setup, with a network: what setup only started without waiting
 * for it. Schedules the daily jobs, asks again for the activation details (setup ignores their errors)
 * and for the categories of merchants still in Misc.
 */
public class FirstLaunchRemainingWorker extends Worker {

    public FirstLaunchRemainingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        new DailyMorningUtils().dailySchedulingTask(context, false);
        new GetActivationDetail(context).prepareApiRequest(DataHolder.getInstance().getPreferences(context).getString("device id", ""), false);
        new GetMerchant(context, null, false).prepareApiRequest(DatabaseManager.getDataBaseManager(context).getMiscMerChantList(), "FirstLaunchRemaining");
        return Result.success();
    }
}
