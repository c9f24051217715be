package com.dalsaro.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;

import java.util.Collections;
import java.util.HashMap;

/**
 * Reschedules the daily jobs after a reboot, and carries out the action buttons of the instant alerts
 * that MyNotifications posts: the entry with extra "id" moves to the type in extra "type", and the alert
 * (extra "notificationId") is dismissed.
 */
public class PhoneBootReceiver extends BroadcastReceiver {
    private static final String ACTION_EXPENSE = "TRANSACTION.NOTIFICATION.ACTION.EXPENSE";
    private static final String ACTION_NON_EXPENSE = "TRANSACTION.NOTIFICATION.ACTION.NON_EXPENSE";
    private static final String ACTION_CIH = "TRANSACTION.NOTIFICATION.ACTION.CIH";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Nothing is scheduled before first-launch setup has finished.
            if (!DataHolder.getInstance().getPreferences(context).getBoolean("isAppFirstLaunch", true)) {
                new DailyMorningUtils().dailySchedulingTask(context, false);
            }
        } else if (ACTION_EXPENSE.equals(action) || ACTION_NON_EXPENSE.equals(action) || ACTION_CIH.equals(action)) {
            PendingResult result = goAsync();
            new Thread(() -> {
                try {
                    moveEntry(context, action, intent.getIntExtra("id", -1), intent.getStringExtra("type"));
                    NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notificationId", 0));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    result.finish();
                }
            }).start();
        }
    }

    private static void moveEntry(Context context, String action, int id, String type) throws Exception {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
        if (ACTION_EXPENSE.equals(action)) {
            // "Not an expense": the expense becomes a transfer, as moveWTIBaseExpenseToTransfer moves one.
            Transaction expense = databaseManager.getDatabaseHelper().getTransactionDao().queryForId(id);
            if (expense == null) {
                return;
            }
            Utils.detachExpense(context, expense, "NTF-DTCH");
            databaseManager.moveTransactionToTransferTable(expense, "", "TRANSFER", "Merchant", "TRANSFER", 0, expense.getTimeInMillis(), -1);
            Utils.sendDeletedDataToWeb(context, id, "EXPENSE");
            databaseManager.getDatabaseHelper().getTransactionDao().delete(expense);
        } else if (ACTION_NON_EXPENSE.equals(action)) {
            // A one-entry rule for this transfer's note and type: to EXPENSE it moves to the expenses,
            // between INCOME and WALLET TRANSFER IN it is retyped in place.
            Transfers transfer = databaseManager.getDatabaseHelper().getTransfersDao().queryForId(id);
            if (transfer == null) {
                return;
            }
            TransactionType rule = new TransactionType();
            rule.setNote(transfer.getNote().toUpperCase());
            rule.setSourcetype(transfer.getType());
            rule.setType(type);
            HashMap<Integer, Transfers> transfers = new HashMap<>();
            transfers.put(id, transfer);
            databaseManager.moveTransferToExpense(transfers, Collections.singletonList(rule));
        } else {
            // "Mark as spent": the cash entry becomes an expense of the same amount.
            CashInFlow cash = databaseManager.getDatabaseHelper().getCashInFlowDao().queryForId(id);
            if (cash == null) {
                return;
            }
            Transaction expense = Utils.convertCIHToTransaction(databaseManager, id);
            expense.setType(type);
            expense.setCategory("Misc");
            expense.setAmount(Math.abs(cash.getAmount()));
            expense.setCurrencyNeutralAmount(Math.abs(cash.getCurrencyNeutralAmount()));
            expense.setIsMovedByUser(true);
            expense.setHops("NTF-CIH-to-EX, " + cash.getHops());
            databaseManager.insertDataIntoTransactionTable(expense);
            databaseManager.getDatabaseHelper().getCashInFlowDao().deleteById(id);
            Utils.sendDeletedDataToWeb(context, id, "Cash");
            databaseManager.updateUnknownIncome(context, cash.getTimeInMillis(), cash.getMonth(), cash.getYear());
        }
        databaseManager.refreshGraphTable();
        Utils.updateDataUpdateFlag(context);
        Utils.sendWidgetBroadcast(context);
    }
}
