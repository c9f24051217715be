package com.dalsaro.util;

import android.content.Context;

import com.dalsaro.R;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.KhataDescriptionMapping;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * After one entry is mapped to (or unmapped from) a khata account, offers to do the same for the
 * other entries with that description, and remembers the description for new entries.
 */
public final class KhataAutoMappingHelper {
    private KhataAutoMappingHelper() {
    }

    public interface KhataAutoMappingCallback {
        void onMappingCompleted(String message, long mappedCount, boolean success);
    }

    /**
     * Asks whether the listed transfers (and, when mapping, the listed expenses, which become khata
     * transfers) should follow. transferType is the type of the entry the user just changed;
     * similar transfers keep their own direction. The callback always runs once.
     */
    public static void showKhataAutoMappingDialog(Context context, ArrayList<Transfers> transfers, ArrayList<Transaction> expenses,
                                                  String originalDescription, String newDescription, Accounts khataAccount,
                                                  String transferType, boolean isMapping, boolean skipExpenseMatches,
                                                  KhataAutoMappingCallback callback) {
        String label = Utils.labelForKhataAccounts(context);
        ArrayList<Transaction> expensesToMove = new ArrayList<>();
        if (isMapping && !skipExpenseMatches) {
            for (Transaction expense : expenses) {
                if ("EXPENSE".equalsIgnoreCase(expense.getType()) || "WALLET EXPENSE".equalsIgnoreCase(expense.getType())) {
                    expensesToMove.add(expense);
                }
            }
        }
        int count = transfers.size() + expensesToMove.size();
        if (count == 0 || (isMapping && khataAccount == null)) {
            callback.onMappingCompleted("No similar entries to update", 0, false);
            return;
        }
        String message = isMapping
                ? count + " other entries have the description '" + originalDescription + "'. Map them to " + label
                + " account '" + khataAccount.getBankName() + "' too? New entries with this description will be mapped automatically."
                : count + " other entries with the description '" + originalDescription + "' are mapped to " + label
                + " '" + transfers.get(0).getKhataMapping() + "'. Unmap them too?";
        new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle((isMapping ? "Map similar entries to " : "Unmap similar entries from ") + label)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(isMapping ? "MAP ALL" : "UNMAP ALL", (dialog, which) -> {
                    long changed = isMapping
                            ? mapAll(context, transfers, expensesToMove, originalDescription, newDescription, khataAccount)
                            : unmapAll(context, transfers, originalDescription);
                    callback.onMappingCompleted(changed + " similar entries " + (isMapping ? "mapped to " : "unmapped from ") + label,
                            changed, true);
                })
                .setNegativeButton("ONLY THIS ONE", (dialog, which) ->
                        callback.onMappingCompleted("Similar entries were not changed", 0, false))
                .show();
    }

    /** Forgets the description so that new entries with it are no longer mapped to a khata. */
    public static void deleteDescriptionMapping(Context context, String description) {
        try {
            DeleteBuilder<KhataDescriptionMapping, Integer> deleteBuilder = DatabaseManager.getDataBaseManager(context)
                    .getDatabaseHelper().getKhataDescriptionMappingDao().deleteBuilder();
            deleteBuilder.where().eq("originalDescription", description);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static long mapAll(Context context, ArrayList<Transfers> transfers, ArrayList<Transaction> expenses,
                               String originalDescription, String newDescription, Accounts khataAccount) {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
        String bankName = khataAccount.getBankName().trim();
        String account = khataAccount.getAccount() == null ? "" : khataAccount.getAccount().trim();
        String mapping = account.isEmpty() ? bankName : bankName + "-" + account;
        boolean renote = newDescription != null && !newDescription.trim().isEmpty();
        Set<String> touchedMappings = new LinkedHashSet<>();
        touchedMappings.add(mapping);
        long changed = 0;
        Dao<Transfers, Integer> transfersDao = databaseManager.getDatabaseHelper().getTransfersDao();
        for (Transfers transfer : transfers) {
            try {
                UpdateBuilder<Transfers, Integer> updateBuilder = transfersDao.updateBuilder();
                updateBuilder.where().eq("id", transfer.getId());
                updateBuilder.updateColumnValue("khata_mapping", mapping)
                        .updateColumnValue("amount", Math.abs(transfer.getAmount()))
                        .updateColumnValue("is_created_by_user", true)
                        .updateColumnValue("hops", "KHATA-MAP, " + transfer.getHops());
                if (renote) {
                    updateBuilder.updateColumnValue("note", newDescription);
                }
                if (updateBuilder.update() > 0) {
                    changed++;
                    if (transfer.getKhataMapping() != null) {
                        touchedMappings.add(transfer.getKhataMapping());
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Expenses paid to the khata person become khata transfers, as when one expense is mapped.
        ArrayList<Integer> movedExpenseIds = new ArrayList<>();
        for (Transaction expense : expenses) {
            Transfers transfer = Utils.convertExpenseToTransfer(expense, "KHATA-MAP");
            if (transfer == null) {
                continue;
            }
            transfer.setAmount(Math.abs(transfer.getAmount()));
            transfer.setType("TRANSFER");
            transfer.setKhataMapping(mapping);
            transfer.setIsCreatedByUser(true);
            transfer.setHops("KHATA-MAP, " + expense.getHops());
            if (renote) {
                transfer.setNote(newDescription);
            }
            databaseManager.insertDataIntoTransferTable(transfer);
            movedExpenseIds.add(expense.getId());
        }
        if (!movedExpenseIds.isEmpty()) {
            databaseManager.deleteExpenses(movedExpenseIds);
            changed += movedExpenseIds.size();
        }
        KhataManager.addDescriptionMapping(context, originalDescription, renote ? newDescription : originalDescription, bankName, account);
        for (String touched : touchedMappings) {
            KhataManager.recalculateKhataAccountBalance(context, touched);
        }
        databaseManager.refreshGraphTable();
        Utils.updateDataUpdateFlag(context);
        return changed;
    }

    private static long unmapAll(Context context, ArrayList<Transfers> transfers, String originalDescription) {
        long changed = 0;
        for (Transfers transfer : transfers) {
            if (KhataManager.unmapTransferFromKhataAccount(context, transfer.getId())) {
                changed++;
            }
        }
        deleteDescriptionMapping(context, originalDescription);
        DatabaseManager.getDataBaseManager(context).refreshGraphTable();
        Utils.updateDataUpdateFlag(context);
        return changed;
    }
}
