/*
 * Runs as a JobIntentService, so enqueueWork hands the intent to a background worker and
 * onHandleWork may block. The work checks authorisation and reads the chosen Drive account from
 * preferences. It then builds a Drive client for that account with the drive.file scope, writes a
 * local backup through BackupRestore, uploads it under a dated name, and asks DriveServiceHelper
 * to prune older files. Any exception on that path ends in the reminder notification and a failure
 * report to the server.
 */
package com.dalsaro.alarms;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.BackupRestore;
import com.dalsaro.util.DriveServiceHelper;
import com.dalsaro.util.MyNotifications;
import com.dalsaro.util.Utils;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The scheduled backup: writes the backup CSV and uploads it to the Google Drive account chosen in
 * Settings, keeping the newest few there. Without that account, or when Drive refuses, the user gets
 * the backup reminder instead. Drive backup needs an authorised user, as in Settings.
 */
public class BackupAlarmService extends JobIntentService {
    /**
     * Every enqueue of this service must use this one id, since JobIntentService ties a job id to
     * one service class.
     */
    private static final int JOB_ID = 1041;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BackupAlarmService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // An unauthorised user gets neither a backup nor a reminder.
        if (!Utils.isUserAuthorised(this)) {
            return;
        }
        String accountName = DataHolder.getInstance().getPreferences(this).getString("googleDriveAccount", "");
        if (accountName.isEmpty()) {
            new MyNotifications().sendAutoBackupNotification(this);
            return;
        }
        try {
            // The drive.file scope reaches only files this app created or opened, which covers the
            // backups it uploads.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                    Collections.singleton("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccount(new Account(accountName, "com.google"));
            Drive drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                    .setApplicationName("DalsaRo")
                    .build();
            DriveServiceHelper driveServiceHelper = new DriveServiceHelper(drive, getApplicationContext());
            long backupStartTime = System.currentTimeMillis();
            File backupFile = new BackupRestore().startBackupProcess(this, "DalsaRo_Backup_Auto.csv", false);
            String fileName = "DalsaRo_Backup(" + new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()) + ").csv";
            // Tasks.await blocks this worker thread until the upload ends and rethrows a failure
            // into the catch below, so old files are pruned only after a successful upload.
            Tasks.await(driveServiceHelper.createFile(fileName, backupStartTime, backupFile.getAbsolutePath()));
            driveServiceHelper.deleteOldFiles();
        } catch (Exception e) {
            e.printStackTrace();
            new MyNotifications().sendAutoBackupNotification(this);
            // The report text carries the exception's toString, its class and message.
            new UpdateServerFlags(this, null).prepareApiRequest("Auto backup failed: " + e);
        }
    }
}
