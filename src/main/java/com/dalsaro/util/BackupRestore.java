/*
 * Backs up the app's financial tables and settings to a semicolon-separated file of 53-column
 * rows, restores them row by row, and exports a comma-separated statement. Every backup row
 * carries a mapping code in column 9 that tells restoreCsvRow which table or setting it belongs
 * to, and the other columns change meaning per code. Restore depends on row order: the info row
 * (code 7) comes first and may clear the tables and switch off duplicateCheck, and budget-table
 * rows (code 10) come before legacy budget rows (code 6). Counters and the old-to-new id lists
 * carry state across rows until the completion callback runs.
 */
package com.dalsaro.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import au.com.bytecode.opencsv.CSV;
import au.com.bytecode.opencsv.CSVWriteProc;
import au.com.bytecode.opencsv.CSVWriter;

import com.facebook.FacebookSdk;
import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.Budget;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.CategoryReportPreference;
import com.dalsaro.databasemodel.KhataDescriptionMapping;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BackupRestore {

    public String pdfPath = "";
    /**
     * Holds the file name of the last statement written by generateCsvStatementReport, relative to
     * the app files directory; it stays empty until a statement is written.
     */
    public String csvPath = "";
    /**
     * Mapping code for budget-table rows; when restore sees one it sets budgetRestored, which
     * stops later code 6 rows from writing budgets through BudgetRepository.
     */
    private static final int BUDGET_TABLE_MAPPING_CODE = 10;
    /**
     * Mapping code for per-category report exclusion rows, built by
     * buildCategoryReportPreferenceBackupRow and read back by restoreCategoryReportPreferenceRow.
     */
    private static final int CATEGORY_REPORT_PREF_MAPPING_CODE = 11;

    /**
     * Receives restore progress: restoreCsvRow calls it for rows 0, 100, 200 and so on, so a file
     * of 250 rows produces three calls, the first one with the info row.
     */
    public interface RestoreProgressListener {
        void onRestoreProgress(int rowNumber);
    }

    /**
     * Per-code counters for expenses, transfers, bills, cash in flow and categories added or
     * updated; they grow across one restore and are sent to the server in the completion message.
     */
    public int exCount = 0;
    public int xerCount = 0;
    public int blCount = 0;
    public int cihCount = 0;
    public int catCount = 0;


    /**
     * Cleared by restoreBackupInfo when Utils.deleteAllTablesData reports success; while it is
     * true, codes 0 and 1 delete a matching stored record before inserting, and codes 2 and 3 skip
     * rows that already exist.
     */
    boolean duplicateCheck = true;

    /**
     * Removes stored expenses and transfers that match a restored row: same bank_name, same
     * time_in_millis and an amount within one unit either way, so 250.0 matches anything from
     * 249.0 to 251.0. For each table it first queries the matches to collect their ids and reports
     * them to the server, then runs a delete with the same condition. The matching transfers are
     * also passed to KhataManager so khata balances are recalculated. Any exception is printed and
     * the steps after it are not run.
     */
    private boolean deleteIfPresent(final Context context, long timestamp, float amount, String bankName) {

        // Separate builders are used for querying and deleting because each builder carries its
        // own where clause, and both need the same condition.
        DeleteBuilder<Transaction, Integer> deleteBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao().deleteBuilder();
        Where where = deleteBuilder.where();

        DeleteBuilder<Transfers, Integer> deleteBuilder1 = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao().deleteBuilder();
        Where where1 = deleteBuilder1.where();

        QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
        QueryBuilder<Transfers, Integer> queryBuilder1 = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
        Where whereQ = queryBuilder.where();
        Where whereQ1 = queryBuilder1.where();
        List<Transaction> list = null;
        List<Transfers> list1 = null;
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            // The query runs before the delete so the ids to report can still be read.
            whereQ.and(whereQ.between("amount", amount - 1, amount + 1), whereQ.eq("bank_name", bankName), whereQ.eq("time_in_millis", timestamp));
            list = queryBuilder.query();

            // COLLECT IDS of transaction deleted to send to server
            for (Transaction transaction : list) {
                ids.add(transaction.getId());
            }
            Utils.sendDeletedBulkDataToWeb(FacebookSdk.getApplicationContext(), ids, "EXPENSE");

            where.and(where.between("amount", amount - 1, amount + 1), where.eq("bank_name", bankName), where.eq("time_in_millis", timestamp));
            deleteBuilder.delete();

            whereQ1.and(whereQ1.between("amount", amount - 1, amount + 1), whereQ1.eq("bank_name", bankName), whereQ1.eq("time_in_millis", timestamp));
            list1 = queryBuilder1.query();
            // The same id list is reused for transfers, so it is cleared after the expense ids
            // have been sent.
            ids.clear();
            // COLLECT IDS of transaction deleted to send to server
            for (Transfers transaction : list1) {
                ids.add(transaction.getId());
            }

            // Re-sync KHATA balances
            KhataManager.recalculateKhataAccountBalance(context, list1);

            Utils.sendDeletedBulkDataToWeb(FacebookSdk.getApplicationContext(), ids, "TRANSFER");
            where1.and(where1.between("amount", amount - 1, amount + 1), where1.eq("bank_name", bankName), where1.eq("time_in_millis", timestamp));
            deleteBuilder1.delete();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports whether a cash-in-flow entry with the same note, merchant details, type, template
     * id, exact time and an amount within one unit already exists. Unlike expenses and transfers,
     * a match here makes the restore skip the incoming row instead of replacing the stored one. A
     * query error is printed and counts as no match, so the row is then inserted.
     */
    private boolean isCIHEntryPresent(Context context, long timestamp, float amount, String atmRef, String moreinfo, String type, int templateId) {

        QueryBuilder<CashInFlow, Integer> queryBuilderCH = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where whereQCH = queryBuilderCH.where();

        try {
            whereQCH.and(whereQCH.between("amount", amount - 1, amount + 1), whereQCH.eq("note", atmRef), whereQCH.eq("merchant_details", moreinfo), whereQCH.eq("type", type), whereQCH.eq("template_id", templateId), whereQCH.eq("time_in_millis", timestamp));
            if (queryBuilderCH.countOf() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Orders transactions by time_in_millis, latest first: for times 1000 and 2000 it returns
     * Long.compare(2000, 1000), a positive value, so the transaction at 2000 sorts before the one
     * at 1000. The Calendar round trip gives back the same millisecond values.
     */
    private static int compareNewestFirst(Transaction transaction1, Transaction transaction2) {

        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(transaction1.getTimeInMillis());

        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(transaction2.getTimeInMillis());

        return Long.compare(c2.getTimeInMillis(), c1.getTimeInMillis());
    }

    /**
     * Writes a full backup under csvName in the app files directory and returns that file. Only
     * the manual backup file name triggers the BACKUP_STARTED server flag. Rows come from
     * writeBackupRows through the CSV writer callback, and the dialog, when requested, is shown
     * only after writing has finished.
     */
    public File startBackupProcess(final Context context, final String csvName, boolean showDialog) {
        if (csvName.equalsIgnoreCase("DalsaRo_Backup_Manual.csv")) {
            new UpdateServerFlags(context, null).prepareApiRequest("BACKUP_STARTED");
        }
        // startRestoreProcess looks up the file by the same name in the same directory, so both
        // sides must agree on csvName.
        final File file = new File(context.getFilesDir(), csvName);
        // The separator must match the one restore reads with; notes and other free text have
        // their semicolons blanked on write for the same reason.
        final CSV csv = CSV.separator(';')  // delimiter of fields
                .skipLines(1)           // skip the first line, header info
                .charset("UTF-8") //default
                .create();
        csv.write(file.getAbsolutePath(), csvWriter -> writeBackupRows(context, csvWriter));
        if (showDialog) {
            showBackupCompleteDialog(context);
        }
        return file;
    }



    /**
     * Returns a row of the width every backup row uses, with each cell blank rather than null, so
     * builders set only the columns their code needs.
     */
    private String[] createEmptyBackupRow() {
        String[] row = new String[53];
        Arrays.fill(row, "");
        return row;
    }

    /**
     * Trims the value; null, empty or all-whitespace input yields the fallback, so "  " with
     * fallback MONTHLY gives MONTHLY, and " YEARLY " gives YEARLY.
     */
    private String defaultIfEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Reads a trimmed cell; a null row, a negative or out-of-range index, or a null cell gives an
     * empty string, so shorter rows fall back to the callers' defaults instead of throwing.
     */
    private String getCsvValue(String[] row, int index) {
        if (row == null || index < 0 || index >= row.length || row[index] == null) {
            return "";
        }
        return row[index].trim();
    }

    /**
     * Parses a long and returns the default on any failure, including null or blank input.
     */
    private long parseLongValue(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Parses an int and returns the default on any failure, including null or blank input.
     */
    private int parseIntValue(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Parses a double and returns the default on any failure, including null or blank input.
     */
    private double parseDoubleValue(String value, double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Accepts "1" and "0" as well as true/false text; anything else goes through
     * Boolean.parseBoolean, so "TRUE" is true and "yes" is false. Null or blank input gives the
     * default.
     */
    private boolean parseBooleanValue(String value, boolean defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        String normalizedValue = value.trim();
        if ("1".equals(normalizedValue)) {
            return true;
        }
        if ("0".equals(normalizedValue)) {
            return false;
        }
        return Boolean.parseBoolean(normalizedValue);
    }

    /**
     * Lays a budget out in the first sixteen columns with the mapping code in column 9, like every
     * other row; restoreBudgetTableRow reads the same positions, so the two must change together.
     * Column 10 holds the month, 11 the sum flag, 12 the year and 13 the id, which restore does
     * not read back.
     */
    private String[] buildBudgetBackupRow(Budget budget, int mappingCode) {
        String[] row = createEmptyBackupRow();
        row[0] = budget.getBudgetType();
        row[1] = budget.getCategory();
        row[2] = budget.getOwnerId();
        row[3] = String.valueOf(budget.getAmount());
        row[4] = budget.getFirebaseId();
        row[5] = String.valueOf(budget.getSetDate());
        row[6] = String.valueOf(budget.getCreationAt());
        row[7] = String.valueOf(budget.getUpdatedAt());
        row[8] = String.valueOf(budget.isDeleted());
        row[9] = String.valueOf(mappingCode);
        row[10] = String.valueOf(budget.getMonth());
        row[11] = String.valueOf(budget.isSum());
        row[12] = String.valueOf(budget.getYear());
        row[13] = String.valueOf(budget.getId());
        row[14] = budget.getUpdatedBy();
        row[15] = String.valueOf(budget.getSource());
        return row;
    }

    /**
     * Reuses the budget row layout: category, owner, firebase id, updated time, deleted flag,
     * updater and source sit in the same columns as for budgets, and column 3, the amount column
     * there, carries the exclude-from-reports flag. Columns 0, 5, 6 and 10 to 13 stay blank.
     */
    private String[] buildCategoryReportPreferenceBackupRow(CategoryReportPreference preference, int mappingCode) {
        String[] row = createEmptyBackupRow();
        row[1] = preference.getCategory();
        row[2] = preference.getOwnerId();
        row[3] = String.valueOf(preference.isExcludeFromReports());
        row[4] = preference.getFirebaseId();
        row[7] = String.valueOf(preference.getUpdatedAt());
        row[8] = String.valueOf(preference.isDeleted());
        row[9] = String.valueOf(mappingCode);
        row[14] = preference.getUpdatedBy();
        row[15] = String.valueOf(preference.getSource());
        return row;
    }

    /**
     * Rebuilds one budget from a code 10 row and passes it to BudgetRepository.upsertBudget. Blank
     * or unreadable cells take defaults: type MONTHLY, year and month from today, amount 0, flags
     * false and the three timestamps set to now. For a MONTHLY row restored in March with an empty
     * month cell the month becomes 3; a YEARLY row with an empty month gets 0.
     */
    private void restoreBudgetTableRow(Context context, String[] budgetTableRow) throws SQLException {
        Calendar calendar = Calendar.getInstance();
        String budgetType = defaultIfEmpty(getCsvValue(budgetTableRow, 0), "MONTHLY");
        // Calendar.MONTH is zero-based, so one is added to get a month from 1 to 12; yearly
        // budgets use 0 instead.
        int defaultMonth = "YEARLY".equalsIgnoreCase(budgetType) ? 0 : (calendar.get(Calendar.MONTH) + 1);
        long currentTime = System.currentTimeMillis();
        BudgetRepository.upsertBudget(context,
                getCsvValue(budgetTableRow, 1),
                budgetType,
                parseIntValue(getCsvValue(budgetTableRow, 12), calendar.get(Calendar.YEAR)),
                parseIntValue(getCsvValue(budgetTableRow, 10), defaultMonth),
                parseDoubleValue(getCsvValue(budgetTableRow, 3), 0.0),
                getCsvValue(budgetTableRow, 2),
                parseBooleanValue(getCsvValue(budgetTableRow, 11), false),
                parseBooleanValue(getCsvValue(budgetTableRow, 8), false),
                getCsvValue(budgetTableRow, 4),
                parseLongValue(getCsvValue(budgetTableRow, 5), currentTime),
                parseLongValue(getCsvValue(budgetTableRow, 6), currentTime),
                parseLongValue(getCsvValue(budgetTableRow, 7), currentTime),
                getCsvValue(budgetTableRow, 14),
                parseIntValue(getCsvValue(budgetTableRow, 15), 0));
    }

    /**
     * Builds a report preference from a code 11 row and upserts it through
     * ReportCategoryExclusionRepository. Reserved categories are dropped before any other cell is
     * read. A blank owner cell takes the current owner id, a blank updated time takes the current
     * time, and bad numbers or flags fall back to 0 and false.
     */
    private void restoreCategoryReportPreferenceRow(Context context, String[] reportPreferenceRow) {
        CategoryReportPreference preference = new CategoryReportPreference();
        preference.setCategory(getCsvValue(reportPreferenceRow, 1));
        if (ReportCategoryExclusionRepository.isReservedCategory(preference.getCategory()))
            return;
        preference.setExcludeFromReports(parseBooleanValue(getCsvValue(reportPreferenceRow, 3), false));
        preference.setFirebaseId(getCsvValue(reportPreferenceRow, 4));
        preference.setOwnerId(defaultIfEmpty(getCsvValue(reportPreferenceRow, 2), BudgetRepository.getCurrentOwnerId(context)));
        preference.setUpdatedAt(parseLongValue(getCsvValue(reportPreferenceRow, 7), System.currentTimeMillis()));
        preference.setUpdatedBy(getCsvValue(reportPreferenceRow, 14));
        preference.setSource(parseIntValue(getCsvValue(reportPreferenceRow, 15), 0));
        preference.setDeleted(parseBooleanValue(getCsvValue(reportPreferenceRow, 8), false));
        ReportCategoryExclusionRepository.upsertFromSync(context, preference);
    }

    /**
     * Writes each section in a fixed order: the restore-info row, a header row, then expenses,
     * transfers, cash in flow, bills, accounts, merchant mappings, user-defined transaction types,
     * subscriptions, khata mappings, budget table, report preferences and last the legacy budget
     * and category rows. Each section has its own try block, so a failing table is printed and
     * skipped while later sections are still written. Restore depends on this order, since the
     * info row may clear the tables and budget-table rows must come before code 6 rows.
     */
    private void writeBackupRows(Context context, CSVWriter w) {

        DatabaseManager db = DatabaseManager.getDataBaseManager(context);

        //first row contains restore info

        //first column contains the latest transaction time
        long maxTimeInMillis = db.getMaxTimeInMillisFromDB(false);
        // Each preference read is guarded so a failure leaves its default; the values become
        // columns 1 to 3 of the info row and restoreBackupInfo writes them back to the same keys.
        boolean isSyncEnabled = false;
        try {
            isSyncEnabled = DataHolder.getInstance().getPreferences(context).getBoolean("prefSyncState", false);
        } catch (Exception ignored) {
        }

        boolean incomeTracking = false;
        try {
            incomeTracking = DataHolder.getInstance().getPreferences(context).getBoolean("income_tracking_enabled", false);
        } catch (Exception ignored) {
        }

        // The info row written below holds the latest transaction time and the three flags in
        // columns 0 to 3, code 7 in column 9, and blanks to a width of 53: four values, five
        // blanks, the code, then 43 blanks.
        boolean budgetTracking = true;
        try {
            budgetTracking = DataHolder.getInstance().getPreferences(context).getBoolean("DueBillsCB", false);
        } catch (Exception ignored) {
        }

        //DEFINED Backup & Restore type (mapping code, column 9)
        // 0 for expense

        // 1 for transfers

        // 2 for cash in flow

        // 3 for bills

        // 4 for Account table backup

        // 5 for Merchant Mapping and transaction type Backup

        // 6 for Budget and Category

        // 7 for Restore info

        // 8 for subscriptions

        // 9 for khata description mapping

        // 10 for budget table

        // 11 for category report preferences

        w.writeNext(String.valueOf(maxTimeInMillis), String.valueOf(isSyncEnabled), String.valueOf(incomeTracking), String.valueOf(budgetTracking),
                "", "", "", "", "", "7",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "");


        /******* --------Write expense table -------- ********/

        try {

            // All expenses are loaded into memory before any row is written.
            List<Transaction> list = db.getDatabaseHelper().getTransactionDao().queryForAll();

            // This header row has the text mapping_code in column 9; on restore that cell does not
            // parse as a number, so the row is skipped and never reaches a table.
            w.writeNext("date", "note", "category", "amount", "currency", "bank_name", "account", "merchant_details", "bill_status", "mapping_code", "month", "day", "year",
                    "time_in_millis", "expense_frequency", "lat", "lng", "sms_time_stamp", "template_id", "s_flag", "u_flag",
                    "id", "m_flag", "n_flag", "type", "amount_paid", "bill_paid_time_in_millis", "template_id_bill_info",
                    "template_id_bill_paid", "paid_transaction_id", "bill_generate_time_in_millis", "bill_due_time_in_millis",
                    "account_type", "city", "sms_id", "ack_template_id", "standard_name", "walletbalance", "ackTimestamp", "trxn#"
                    , "is_m", "is_c", "mid", "pn", "oid", "rtm", "s2", "is_reim", "ti", "st", "pd", "img", "hps");

            if (list != null && list.size() > 0) {
                for (Transaction trans : list) {
                    // Column positions here are what case 0 of restoreCsvRow reads; changing one
                    // side without the other shifts fields on restore.
                    String[] row = new String[53];
                    row[0] = trans.getDate();
                    // Semicolons are the field separator, so they become spaces and the cell stays
                    // one field when read back.
                    row[1] = trans.getNote().replace(";", " ").replace("\\", " "); // remove backslash

                    row[2] = trans.getCategory();
                    row[3] = String.valueOf(trans.getAmount());
                    row[4] = trans.getCurrency();
                    row[5] = trans.getBankName();
                    row[6] = trans.getAccount();
                    row[7] = trans.getMerchantDetails().replace(";", " ").replace("\\", " "); // remove backslash

                    row[8] = "";
                    // Code 0 marks an expense row.
                    row[9] = 0 + "";
                    row[10] = String.valueOf(trans.getMonth());
                    row[11] = trans.getDay();
                    row[12] = String.valueOf(trans.getYear());
                    row[13] = String.valueOf(trans.getTimeInMillis());
                    row[14] = trans.getExpenseFrequency();
                    row[15] = String.valueOf(trans.getLatitude());
                    row[16] = String.valueOf(trans.getLongitude());
                    row[17] = String.valueOf(trans.getSmsTimeStamp());
                    row[18] = String.valueOf(trans.getTemplateId());
                    row[19] = String.valueOf(trans.isSentToServer());
                    row[20] = String.valueOf(trans.isCreatedByUser());
                    // The expense's own id goes into column 21 so restore can pair it with the id
                    // the row gets on insert and remap mapped_trxn_id references.
                    row[21] = String.valueOf(trans.getId());
                    row[22] = String.valueOf(trans.isUserDefinedMapping());
                    row[23] = String.valueOf(trans.isSeenByUser());
                    row[24] = trans.getType();
                    row[25] = "";
                    row[26] = "";
                    row[27] = "";
                    row[28] = "";
                    row[29] = "";
                    row[30] = "";
                    row[31] = "";
                    row[32] = "";
                    row[33] = trans.getCity();

                    row[34] = String.valueOf(trans.getSmsId());

                    row[35] = String.valueOf(trans.getAckTemplateId());
                    row[36] = "";
                    row[37] = String.valueOf(trans.getWalletBalance());
                    row[38] = String.valueOf(trans.getAckTimestamp());
                    row[39] = trans.getTrxn_id();
                    row[40] = String.valueOf(trans.isMovedByUser());
                    row[41] = String.valueOf(trans.isCancelled());

                    // The id of a linked transaction; after all rows are read, restore rewrites it
                    // from the backup id to the newly assigned one.
                    row[42] = String.valueOf(trans.getMappedTrxnID());

                    row[43] = trans.getPnr();
                    row[44] = trans.getOrderId();
                    row[45] = String.valueOf(trans.getReminderTimeInMillies());
                    row[46] = String.valueOf(trans.getSmsId2());
                    row[47] = String.valueOf(trans.getReimbursable());
                    row[48] = trans.getTypeinfo();
                    row[49] = String.valueOf(trans.getsTime());
                    row[50] = trans.getPeerDevice();
                    row[51] = trans.getImagePath();
                    row[52] = trans.getHops();
                    w.writeNext(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        /******* --------Write transfers table -------- ********/
        try {

            List<Transfers> list = db.getDatabaseHelper().getTransfersDao().queryForAll();
            if (list != null && list.size() > 0) {
                for (Transfers trans : list) {

                    // Transfers use the expense layout with code 1; columns that only expenses
                    // fill, such as 22 and 42 to 45, stay blank, and column 48 carries the khata
                    // mapping instead of the type info.
                    String[] row = new String[53];
                    row[0] = trans.getDate();
                    row[1] = trans.getNote().replace(";", " ");
                    row[2] = trans.getCategory();
                    row[3] = String.valueOf(trans.getAmount());
                    row[4] = trans.getCurrency();
                    row[5] = trans.getBankName();
                    row[6] = trans.getAccount();
                    row[7] = trans.getMerchantDetails().replace(";", " ");
                    row[8] = "";
                    row[9] = 1 + "";
                    row[10] = String.valueOf(trans.getMonth());
                    row[11] = trans.getDay();
                    row[12] = String.valueOf(trans.getYear());
                    row[13] = String.valueOf(trans.getTimeInMillis());
                    row[14] = trans.getExpenseFrequency();
                    row[15] = String.valueOf(trans.getLatitude());
                    row[16] = String.valueOf(trans.getLongitude());
                    row[17] = String.valueOf(trans.getSmsTimeStamp());
                    row[18] = String.valueOf(trans.getTemplateId());
                    row[19] = String.valueOf(trans.isSentToServer());
                    row[20] = String.valueOf(trans.isCreatedByUser());
                    row[21] = String.valueOf(trans.getId());
                    row[22] = "";
                    row[23] = String.valueOf(trans.isSeenByUser());
                    row[24] = trans.getType();
                    row[25] = "";
                    row[26] = "";
                    row[27] = "";
                    row[28] = "";
                    row[29] = "";
                    row[30] = "";
                    row[31] = "";
                    row[32] = "";
                    row[33] = trans.getCity();

                    row[34] = String.valueOf(trans.getSmsId());

                    row[35] = String.valueOf(trans.getAckTemplateId());
                    row[36] = "";
                    row[37] = String.valueOf(trans.getWalletBalance());
                    row[38] = String.valueOf(trans.getAckTimestamp());
                    row[39] = trans.getTrxn_id();
                    row[40] = String.valueOf(trans.isMovedByUser());
                    row[41] = String.valueOf(trans.isCancelled());
                    row[42] = "";
                    row[43] = "";
                    row[44] = "";
                    row[45] = "";
                    row[46] = String.valueOf(trans.getSmsId2());
                    row[47] = String.valueOf(trans.getReimbursable());
                    row[48] = trans.getKhataMapping();
                    row[49] = String.valueOf(trans.getsTime());
                    row[50] = trans.getPeerDevice();
                    row[51] = trans.getImagePath();
                    row[52] = trans.getHops();

                    w.writeNext(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        /******* --------Write cash in flow table -------- ********/
        try {

            List<CashInFlow> list = db.getDatabaseHelper().getCashInFlowDao().queryForAll();
            if (list != null && list.size() > 0) {
                for (CashInFlow trans : list) {

                    // Cash-in-flow rows use code 2; the ATM reference goes in the note column and
                    // extra info in merchant details, the same cells isCIHEntryPresent compares on
                    // restore.
                    String[] row = new String[53];
                    row[0] = trans.getDate();
                    row[1] = trans.getAtmRef().replace(";", " ");
                    row[2] = "";
                    row[3] = String.valueOf(trans.getAmount());
                    row[4] = trans.getCurrency();
                    row[5] = trans.getBankName();
                    row[6] = trans.getAccount();
                    row[7] = trans.getMoreInfo().replace(";", " ");
                    row[8] = "";
                    row[9] = 2 + "";
                    row[10] = String.valueOf(trans.getMonth());
                    row[11] = trans.getDay();
                    row[12] = String.valueOf(trans.getYear());
                    row[13] = String.valueOf(trans.getTimeInMillis());
                    row[14] = "";
                    row[15] = String.valueOf(trans.getLatitude());
                    row[16] = String.valueOf(trans.getLongitude());
                    row[17] = String.valueOf(trans.getSmsTimeStamp());
                    row[18] = String.valueOf(trans.getTemplateId());
                    row[19] = String.valueOf(trans.isSentToServer());
                    row[20] = String.valueOf(trans.isCreatedByUser());
                    row[21] = String.valueOf(trans.getId());
                    row[22] = "";
                    row[23] = String.valueOf(trans.isSeenByUser());
                    row[24] = trans.getType();
                    row[25] = "";
                    row[26] = "";
                    row[27] = "";
                    row[28] = "";
                    row[29] = "";
                    row[30] = "";
                    row[31] = "";
                    row[32] = "";
                    row[33] = trans.getCity();

                    row[34] = String.valueOf(trans.getSmsId());

                    row[35] = "";
                    row[36] = "";
                    row[37] = String.valueOf(trans.getWalletBalance());
                    row[38] = "";
                    row[39] = trans.getTrxn_id();
                    row[40] = "";
                    row[41] = String.valueOf(trans.isCancelled());
                    row[42] = "";
                    row[43] = "";
                    row[44] = "";
                    row[45] = "";
                    row[46] = String.valueOf(trans.getSmsId2());
                    row[47] = "";
                    row[48] = "";
                    row[49] = "";
                    row[50] = trans.getPeerDevice();
                    row[51] = trans.getImagePath();
                    row[52] = trans.getHops();


                    w.writeNext(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        /******* --------Write bill table -------- ********/
        try {

            List<Bills> list = db.getDatabaseHelper().getBillDao().queryForAll();
            if (list != null && list.size() > 0) {
                for (Bills trans : list) {

                    // Bill rows (code 3) reuse the month and day columns for the custom image and
                    // color ids and column 13 for the paid time; columns 25 to 32 hold bill-only
                    // fields and column 39 the recurring id. Restore's duplicate check reads the
                    // biller, the due time in column 31, the amount and the type.
                    String[] row = new String[53];
                    row[0] = trans.getDate();
                    row[1] = trans.getServiceName().replace(";", " ");
                    row[2] = "";
                    row[3] = String.valueOf(trans.getAmountDue());
                    row[4] = trans.getCurrency();
                    row[5] = trans.getBillerName();
                    row[6] = trans.getAccount();
                    row[7] = trans.getBillReference().replace(";", " ");
                    row[8] = String.valueOf(trans.getBillStatus());
                    row[9] = 3 + "";
                    row[10] = String.valueOf(trans.getCustomImageID());
                    row[11] = String.valueOf(trans.getCustomColorID());
                    row[12] = "";
                    row[13] = String.valueOf(trans.getBillPaidTimeInMillis());
                    row[14] = "";
                    row[15] = "";
                    row[16] = "";
                    row[17] = "";
                    row[18] = String.valueOf(trans.getTemplateIdBill());
                    row[19] = String.valueOf(trans.isSentToServer());
                    row[20] = "";
                    row[21] = String.valueOf(trans.getId());
                    row[22] = "";
                    row[23] = String.valueOf(trans.isSeenByUser());
                    row[24] = trans.getType();

                    row[25] = String.valueOf(trans.getAmountPaid());
                    row[26] = String.valueOf(trans.getBillPaidAckTimeInMillis());
                    row[27] = String.valueOf(trans.getTemplateIdBillInfo());
                    row[28] = String.valueOf(trans.getTemplateIdBillPaid());
                    row[29] = String.valueOf(trans.getTransactionID());
                    row[30] = String.valueOf(trans.getBillGenerateTimeInMillis());
                    row[31] = String.valueOf(trans.getBillDueTimeInMillis());
                    row[32] = trans.getAccountType();
                    row[33] = "";

                    row[34] = String.valueOf(trans.getSmsId());

                    row[35] = "";
                    row[36] = "";
                    row[37] = "";
                    row[38] = String.valueOf(trans.getAckTimestamp());
                    row[39] = String.valueOf(trans.getRecurringID());
                    row[40] = "";
                    row[41] = "";
                    row[42] = "";
                    row[43] = "";
                    row[44] = "";
                    row[45] = "";
                    row[46] = String.valueOf(trans.getSmsId2());
                    row[47] = "";
                    row[48] = "";
                    row[49] = "";
                    row[50] = trans.getPeerDevice();
                    row[51] = trans.getImagePath();
                    row[52] = "";
                    w.writeNext(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        /******* --------Write account table -------- ********/
        try {

            List<Accounts> list = db.getDatabaseHelper().getAccountsDao().queryForAll();
            if (list != null && list.size() > 0) {
                for (Accounts trans : list) {

                    // Account rows (code 4) carry no date or amount: the flags sit in columns 7, 8
                    // and 11, the display name in 10, the last update time in 26, the balance in
                    // 37, the bill cycle day in 47 and the parent account in 48.
                    String[] row = new String[53];
                    row[0] = "";
                    row[1] = "";
                    row[2] = "";
                    row[3] = "";
                    row[4] = trans.getCurrency();
                    row[5] = trans.getBankName();
                    row[6] = trans.getAccount();
                    row[7] = String.valueOf(trans.getIsManual());
                    row[8] = String.valueOf(trans.getIsBusiness());
                    row[9] = 4 + "";
                    row[10] = trans.getDisplayName();
                    row[11] = String.valueOf(trans.getIsAutoUpdateBalance());
                    row[12] = "";
                    row[13] = "";
                    row[14] = "";
                    row[15] = "";
                    row[16] = "";
                    row[17] = "";
                    row[18] = "";
                    row[19] = "";
                    row[20] = "";
                    row[21] = "";
                    row[22] = "";
                    row[23] = "";
                    row[24] = "";
                    row[25] = "";
                    row[26] = String.valueOf(trans.getLastUpdateDate());
                    row[27] = "";
                    row[28] = "";
                    row[29] = "";
                    row[30] = "";
                    row[31] = "";
                    row[32] = trans.getAccountType();
                    row[33] = "";

                    row[34] = "";

                    row[35] = "";
                    row[36] = "";
                    row[37] = String.valueOf(trans.getBalanceAmount());
                    row[38] = "";
                    row[39] = "";
                    row[40] = "";
                    row[41] = "";
                    row[42] = "";
                    row[43] = "";
                    row[44] = "";
                    row[45] = "";
                    row[46] = "";
                    row[47] = String.valueOf(trans.getBillCycleDay());
                    row[48] = trans.getParentAccount();
                    row[49] = "";
                    row[50] = trans.getPeerDevice();
                    row[51] = "";
                    row[52] = "";
                    w.writeNext(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        /******* --------Write merchant Mapping table -------- ********/
        try {

            List<MerchantMapping> list = db.getDatabaseHelper().getMerchantMappingDao().queryForAll();
            if (list != null && list.size() > 0) {
                for (MerchantMapping mm : list) {

                    // Merchant mapping rows share code 5 with transaction-type rows; here column
                    // 22 holds the user-defined-category flag as true or false text, which is what
                    // keeps them apart from type rows on restore.
                    String[] row = new String[53];
                    row[0] = "";
                    row[1] = mm.getMerchantName().replace(";", " ");
                    row[2] = mm.getCategoryName();
                    row[3] = "";
                    row[4] = "";
                    row[5] = "";
                    row[6] = "";
                    row[7] = "";
                    row[8] = "";
                    row[9] = 5 + "";
                    row[10] = "";
                    row[11] = "";
                    row[12] = "";
                    row[13] = "";
                    row[14] = "";
                    row[15] = "";
                    row[16] = "";
                    row[17] = "";
                    row[18] = "";
                    row[19] = "";
                    row[20] = "";
                    row[21] = "";
                    row[22] = String.valueOf(mm.isUserDefinedCategory());
                    row[23] = "";
                    row[24] = "";
                    row[25] = "";
                    row[26] = "";
                    row[27] = "";
                    row[28] = "";
                    row[29] = "";
                    row[30] = "";
                    row[31] = "";
                    row[32] = "";
                    row[33] = "";

                    row[34] = "";

                    row[35] = "";
                    row[36] = mm.getStandardName();
                    row[37] = "";
                    row[38] = "";
                    row[39] = "";
                    row[40] = "";
                    row[41] = "";
                    row[42] = "";
                    row[43] = "";
                    row[44] = "";
                    row[45] = "";
                    row[46] = "";
                    row[47] = "";
                    row[48] = "";
                    row[49] = "";
                    row[50] = "";
                    row[51] = "";
                    row[52] = "";
                    w.writeNext(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        /******* --------Write transaction Type Table-------- ********/
        try {

            List<TransactionType> list = db.getUserDefinedTransactionTypeList();
            if (list != null && list.size() > 0) {
                for (TransactionType trans : list) {

                    // Transaction type rows also carry code 5; the literal "9" in column 22 is the
                    // marker case 5 checks to send them to the transaction type table, and the
                    // user-defined flag moves to column 23.
                    String[] row = new String[53];
                    row[0] = trans.getSourcetype();
                    row[1] = trans.getNote().replace(";", " ");
                    row[2] = trans.getType();
                    row[3] = "";
                    row[4] = "";
                    row[5] = "";
                    row[6] = "";
                    row[7] = "";
                    row[8] = "";
                    row[9] = 5 + "";
                    row[10] = "";
                    row[11] = "";
                    row[12] = "";
                    row[13] = "";
                    row[14] = "";
                    row[15] = "";
                    row[16] = "";
                    row[17] = "";
                    row[18] = "";
                    row[19] = "";
                    row[20] = "";
                    row[21] = "";
                    row[22] = "9";
                    row[23] = String.valueOf(trans.isUserDefined());
                    row[24] = "";
                    row[25] = "";
                    row[26] = "";
                    row[27] = "";
                    row[28] = "";
                    row[29] = "";
                    row[30] = "";
                    row[31] = "";
                    row[32] = "";
                    row[33] = "";

                    row[34] = "";

                    row[35] = "";
                    row[36] = "";
                    row[37] = "";
                    row[38] = "";
                    row[39] = "";
                    row[40] = "";
                    row[41] = "";
                    row[42] = "";
                    row[43] = "";
                    row[44] = "";
                    row[45] = "";
                    row[46] = "";
                    row[47] = "";
                    row[48] = "";
                    row[49] = "";
                    row[50] = "";
                    row[51] = "";
                    row[52] = "";
                    w.writeNext(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /******* --------Write Subscriptions Table-------- ********/
        try {

            List<Subscriptions> list = db.getSubscriptionList();
            if (list != null && list.size() > 0) {
                for (Subscriptions trans : list) {

                    // Subscription rows (code 8) hold the last payment time in column 13, update
                    // time in 14, paid total in 16, first payment in 17, status in 47 and source
                    // in 48; case 8 reads back the same cells.
                    String[] row = new String[53];
                    row[0] = trans.getDisplayName();
                    row[1] = trans.getMerchant();
                    row[2] = trans.getType();
                    row[3] = String.valueOf(trans.getAmount());
                    row[4] = trans.getCurrency();
                    row[5] = trans.getPaymentBank();
                    row[6] = trans.getPaymentAccount();
                    row[7] = trans.getRecurringCycle();
                    row[8] = "";
                    row[9] = 8 + "";
                    row[10] = "";
                    row[11] = "";
                    row[12] = "";
                    row[13] = String.valueOf(trans.getLastPaymentTime());
                    row[14] = String.valueOf(trans.getUpdateTime());
                    row[15] = "";
                    row[16] = String.valueOf(trans.getPaidTotal());
                    row[17] = String.valueOf(trans.getFirstPayment());
                    row[18] = "";
                    row[19] = "";
                    row[20] = "";
                    row[21] = "";
                    row[22] = "";
                    row[23] = "";
                    row[24] = "";
                    row[25] = "";
                    row[26] = "";
                    row[27] = "";
                    row[28] = "";
                    row[29] = "";
                    row[30] = "";
                    row[31] = "";
                    row[32] = "";
                    row[33] = "";

                    row[34] = "";

                    row[35] = "";
                    row[36] = "";
                    row[37] = "";
                    row[38] = "";
                    row[39] = "";
                    row[40] = "";
                    row[41] = "";
                    row[42] = "";
                    row[43] = "";
                    row[44] = "";
                    row[45] = "";
                    row[46] = "";
                    row[47] = String.valueOf(trans.getStatus());
                    row[48] = String.valueOf(trans.getSource());
                    row[49] = "";
                    row[50] = "";
                    row[51] = "";
                    row[52] = "";
                    w.writeNext(row);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /******* --------Write Khata Description Mapping Entries-------- ********/
        try {
            List<KhataDescriptionMapping> khataList = db.getDatabaseHelper().getKhataDescriptionMappingDao().queryForAll();
            if (khataList != null && khataList.size() > 0) {
                for (KhataDescriptionMapping map : khataList) {
                    // Null fields become empty strings so the replace calls and the written cells
                    // cannot fail on them.
                    String descriptionOrg = map.getDescriptionOrg() == null ? "" : map.getDescriptionOrg();
                    String descriptionNew = map.getDescriptionNew() == null ? "" : map.getDescriptionNew();
                    String bankName = map.getBankName() == null ? "" : map.getBankName();
                    String account = map.getAccount() == null ? "" : map.getAccount();

                    w.writeNext("", // date (0)
                            descriptionOrg.replace(";", " "), // note (1)
                            descriptionNew.replace(";", " "), // category (2)
                            "", // amount (3)
                            "", // currency (4)
                            bankName, // bankName (5)
                            account, // account (6)
                            "", // merchantDetails (7)
                            "", // status (8)
                            9 + "", // mapping code (9) - CUSTOM CODE FOR KHATA MAPPING
                            "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "",
                            "", "", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /******* --------Write Budget Table-------- ********/
        try {
            // BudgetRepository.ensureLegacyBudgetsSeeded runs for the current owner before the
            // table is read, so whatever it adds is included in the code 10 rows.
            BudgetRepository.ensureLegacyBudgetsSeeded(context, BudgetRepository.getCurrentOwnerId(context));
            List<Budget> budgets = db.getDatabaseHelper().getBudgetDao().queryForAll();
            if (budgets != null && budgets.size() > 0) {
                for (Budget b : budgets) {
                    // Rows are built by buildBudgetBackupRow, so their layout matches what
                    // restoreBudgetTableRow reads.
                    w.writeNext(buildBudgetBackupRow(b, BUDGET_TABLE_MAPPING_CODE));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /******* --------Write Category Report Preferences-------- ********/
        try {
            List<CategoryReportPreference> reportPreferences = db.getDatabaseHelper().getCategoryReportPreferenceDao().queryForAll();
            if (reportPreferences != null && reportPreferences.size() > 0) {
                for (CategoryReportPreference preference : reportPreferences) {
                    w.writeNext(buildCategoryReportPreferenceBackupRow(preference, CATEGORY_REPORT_PREF_MAPPING_CODE));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /******* --------Write budget and Category Table-------- ********/
        String originalSelectedBudgetOwnerId = DataHolder.getInstance().getPreferences(context).getString(
                "prefBudgetSelectedOwnerId", "");
        // The selected budget owner id and label are saved here and put back in the finally block,
        // because the try switches them to the current owner and rebuilds the legacy cache before
        // the legacy budget preferences below are read.
        String originalSelectedBudgetOwnerLabel = DataHolder.getInstance().getPreferences(context).getString(
                "prefBudgetSelectedOwnerLabel", "");
        try {
            String currentOwnerId = BudgetRepository.getCurrentOwnerId(context);
            DataHolder.getInstance().getPreferences(context).edit()
                    .putString("prefBudgetSelectedOwnerId", currentOwnerId)
                    .putString("prefBudgetSelectedOwnerLabel", "Self (My Budgets)")
                    .apply();
            BudgetRepository.rebuildLegacyBudgetCache(context);

            // A true isBudgetAvailable flag is written as its own code 6 row with "true" in column
            // 0; case 6 recognises it by that cell alone and stops there.
            boolean budgetAvailableState = DataHolder.getInstance().getPreferences(context).getBoolean("isBudgetAvailable", false);
            if (budgetAvailableState) {
                String[] row2 = new String[53];
                row2[0] = String.valueOf(budgetAvailableState);
                row2[1] = "";
                row2[2] = "";
                row2[3] = "";
                row2[4] = "";
                row2[5] = "";
                row2[6] = "";
                row2[7] = "";
                row2[8] = "";
                row2[9] = "" + 6;
                row2[10] = "";
                row2[11] = "";
                row2[12] = "";
                row2[13] = "";
                row2[14] = "";
                row2[15] = "";
                row2[16] = "";
                row2[17] = "";
                row2[18] = "";
                row2[19] = "";
                row2[20] = "";
                row2[21] = "";
                row2[22] = "";
                row2[23] = "";
                row2[24] = "";
                row2[25] = "";
                row2[26] = "";
                row2[27] = "";
                row2[28] = "";

                row2[29] = "";

                row2[30] = "";

                row2[31] = "";
                row2[32] = "";
                row2[33] = "";

                row2[34] = "";

                row2[35] = "";
                row2[36] = "";
                row2[37] = "";
                row2[38] = "";
                row2[39] = "";
                row2[40] = "";
                row2[41] = "";
                row2[42] = "";
                row2[43] = "";
                row2[44] = "";
                row2[45] = "";
                row2[46] = "";
                row2[47] = "";
                row2[48] = "";
                row2[49] = "";
                row2[50] = "";
                row2[51] = "";
                row2[52] = "";
                w.writeNext(row2);
            }

            // budgetBackup is preferred; when it is absent the budget key is used, and 0 when both
            // are absent.
            long budgetValue = DataHolder.getInstance().getPreferences(context).getLong("budgetBackup",
                    DataHolder.getInstance().getPreferences(context).getLong("budget", 0));
            boolean monthlyBudgetSumFlag = DataHolder.getInstance().getPreferences(context).getBoolean("monthlyBudgetSumFlag", false);
            boolean includeBillsInBudget = DataHolder.getInstance().getPreferences(context).getBoolean("includeBillsInBudget", false);

            // The monthly budget row is written only when there is something to restore: a
            // positive amount or either flag set. It is told apart from category rows by its blank
            // column 1 and carries the amount in column 10 and the two flags in 11 and 12.
            if (budgetValue > 0 || monthlyBudgetSumFlag || includeBillsInBudget) {// store manual budget value and budget flags

                String[] row = new String[53];
                row[0] = "";
                row[1] = "";
                row[2] = "";
                row[3] = "";
                row[4] = "";
                row[5] = "";
                row[6] = "";
                row[7] = "";
                row[8] = "";
                row[9] = "" + 6;
                row[10] = String.valueOf(budgetValue);
                row[11] = String.valueOf(monthlyBudgetSumFlag);
                row[12] = String.valueOf(includeBillsInBudget);
                row[13] = "";
                row[14] = "";
                row[15] = "";
                row[16] = "";
                row[17] = "";
                row[18] = "";
                row[19] = "";
                row[20] = "";
                row[21] = "";
                row[22] = "";
                row[23] = "";
                row[24] = "";
                row[25] = "";
                row[26] = "";
                row[27] = "";
                row[28] = "";

                row[29] = "";

                row[30] = "";

                row[31] = "";
                row[32] = "";
                row[33] = "";

                row[34] = "";

                row[35] = "";
                row[36] = "";
                row[37] = "";
                row[38] = "";
                row[39] = "";
                row[40] = "";
                row[41] = "";
                row[42] = "";
                row[43] = "";
                row[44] = "";
                row[45] = "";
                row[46] = "";
                row[47] = "";
                row[48] = "";
                row[49] = "";
                row[50] = "";
                row[51] = "";
                row[52] = "";
                w.writeNext(row);
            }

            // Categories are exported when they are not in the built-in list or when they have a
            // budget above zero, so built-in categories without a budget are left out.
            String[] categoryArrays = context.getResources().getStringArray(R.array.category_array_without_cash_in_hand_and_multiple);
            QueryBuilder<Category, Integer> queryBuilder = db.getDatabaseHelper().getCategoryDao().queryBuilder();
            Where<Category, Integer> where = queryBuilder.where();
            where.or(where.not().in("category", categoryArrays), where.gt("category_budget", 0));
            List<Category> categories = queryBuilder.query();

            if (categories != null && categories.size() > 0) {
                for (Category c : categories) {

                    // Category rows are code 6 rows with a non-blank column 1: name, color, image
                    // name and budget in columns 1 to 4, and "1" in column 11.
                    String[] row = new String[53];
                    row[0] = "";
                    row[1] = c.getCategory();
                    row[2] = c.getCategoryColor();
                    row[3] = c.getImageName();
                    row[4] = String.valueOf(c.getBudget());
                    row[5] = "";
                    row[6] = "";
                    row[7] = "";
                    row[8] = "";
                    row[9] = "" + 6;
                    row[10] = "";
                    row[11] = "1";
                    row[12] = "";
                    row[13] = "";
                    row[14] = "";
                    row[15] = "";
                    row[16] = "";
                    row[17] = "";
                    row[18] = "";
                    row[19] = "";
                    row[20] = "";
                    row[21] = "";
                    row[22] = "";
                    row[23] = "";
                    row[24] = "";
                    row[25] = "";
                    row[26] = "";
                    row[27] = "";
                    row[28] = "";

                    row[29] = "";

                    row[30] = "";

                    row[31] = "";
                    row[32] = "";
                    row[33] = "";

                    row[34] = "";

                    row[35] = "";
                    row[36] = "";
                    row[37] = "";
                    row[38] = "";
                    row[39] = "";
                    row[40] = "";
                    row[41] = "";
                    row[42] = "";
                    row[43] = "";
                    row[44] = "";
                    row[45] = "";
                    row[46] = "";
                    row[47] = "";
                    row[48] = "";
                    row[49] = "";
                    row[50] = "";
                    row[51] = "";
                    row[52] = "";
                    w.writeNext(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Runs even when a query above fails, so the user's own owner selection and the cache
            // built from it are put back after the backup.
            DataHolder.getInstance().getPreferences(context).edit()
                    .putString("prefBudgetSelectedOwnerId", originalSelectedBudgetOwnerId)
                    .putString("prefBudgetSelectedOwnerLabel", originalSelectedBudgetOwnerLabel)
                    .apply();
            BudgetRepository.rebuildLegacyBudgetCache(context);
        }
    }

    /**
     * Shows a confirmation dialog whose OK button dismisses it through DialogOkClickListener;
     * building a Material dialog needs a context that can host one, such as an Activity.
     */
    private void showBackupCompleteDialog(Context context) {
        DialogInterface.OnClickListener dialogClickListener = new DialogOkClickListener();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_MyMaterialAlertDialog);
        builder.setTitle("Backup Completed !");
        builder.setMessage("Your data is stored on SD card at following location" + "\n\n " + "/DalsaRo/" + "DalsaRo_Backup_Manual.csv");
        builder.setPositiveButton("OK", dialogClickListener);
        builder.show();
    }

    /**
     * Dismisses the dialog on the positive button; a negative click falls through without action.
     */
    private static void onBackupDialogClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
        }
    }

    /**
     * Restores without progress reporting.
     */
    public void startRestoreProcess(final Context context, final String csvName) {
        startRestoreProcess(context, csvName, null);
    }

    /**
     * Reads the backup from the app files directory and feeds every row, starting with the info
     * row, to restoreCsvRow. After reading, expense links are remapped from backup ids to new ids,
     * then Utils.refreshBulkDerivedData works on the currencies seen during the read and calls
     * completeRestoreAfterDerivedDataRefresh when it finishes. A failure while reading is printed
     * and reported to the server, and the remapping and completion still run for whatever rows
     * were inserted.
     */
    public void startRestoreProcess(final Context context, final String csvName, RestoreProgressListener progressListener) {
        DataHolder.getInstance().getPreferences(context).edit().putBoolean("olderThanSixMonthCompleted", true).apply();
        new UpdateServerFlags(context, null).prepareApiRequest("RESTORE_STARTED");
        String inputFilename = new File(context.getFilesDir(), csvName).getAbsolutePath();
        // skipLines(0) keeps the first row, the code 7 info row, which must be handled before any
        // data row.
        CSV csv = CSV.separator(';')  // delimiter of fields
                .skipLines(0)           // read all lines, the first one holds restore info
                .charset("UTF-8") //default
                .create();
        // Reset at the start and set again by any restored row that has an image path.
        DataHolder.getInstance().getPreferences(context.getApplicationContext()).edit()
                .putBoolean("restored_data_has_receipts", false)
                .apply();

        // Parallel lists: entry i of the first holds the id an expense had in the backup, entry i
        // of the second the id it got on insert.
        final ArrayList<Integer> mappedTransactionIds = new ArrayList<>();
        final ArrayList<Integer> generatedTransactionIds = new ArrayList<>();
        // A one-element array so the row lambda can set it and the completion callback can read it
        // after the whole file.
        final boolean[] budgetRestored = {false};
        DatabaseManager db = DatabaseManager.getDataBaseManager(context);
        // Collects each currency code seen on restored rows so derived data can be refreshed once
        // at the end rather than per row.
        Utils.BulkCurrencyPrefetch bulkCurrencyPrefetch = Utils.createBulkCurrencyPrefetch(context);

        if (inputFilename.length() > 0) {

            try {
                csv.read(inputFilename, (rowNumber, row) -> restoreCsvRow(progressListener, context,
                        bulkCurrencyPrefetch, mappedTransactionIds, db, generatedTransactionIds, budgetRestored,
                        rowNumber, row));
            } catch (Exception e) {
                e.printStackTrace();
                new UpdateServerFlags(context, null).prepareApiRequest("Exception REST " + e);
            }

            // One update builder is reused for every pair, and reset clears its where clause and
            // update values between pairs. For a backup id of 42 that was inserted as 317, each
            // expense whose mapped_trxn_id is 42 is changed to 317.
            UpdateBuilder<Transaction, Integer> updateBuilder = db.getDatabaseHelper().getTransactionDao().updateBuilder();
            if (mappedTransactionIds.size() > 0) {
                for (int i = 0; i < mappedTransactionIds.size(); i++) {
                    try {
                        updateBuilder.where().eq("mapped_trxn_id", mappedTransactionIds.get(i));
                        updateBuilder.updateColumnValue("mapped_trxn_id", generatedTransactionIds.get(i));
                        updateBuilder.update();
                        updateBuilder.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Refresh derived data for the imported currencies, then complete the restore
            Utils.refreshBulkDerivedData(context, bulkCurrencyPrefetch,
                    derivedDataConverted -> completeRestoreAfterDerivedDataRefresh(context, db,
                            budgetRestored[0], derivedDataConverted));
        }
    }

    /**
     * Restores one row according to the mapping code in column 9. Codes 0 to 3 insert financial
     * records, 4 and 5 add accounts, mappings and transaction types only when absent, 6 restores
     * legacy budget settings and categories, 7 handles the info row, 8 and 9 add subscriptions and
     * khata mappings, and 10 and 11 go to the budget and report repositories. A code with no case
     * does nothing.
     */
    private void restoreCsvRow(RestoreProgressListener progressListener, Context context, Utils.BulkCurrencyPrefetch bulkCurrencyPrefetch,
            List<Integer> mappedTransactionIds, DatabaseManager db, List<Integer> generatedTransactionIds,
            boolean[] budgetRestored, int rowNumber, String[] row) {

        // Calls on rows 0, 100, 200 and so on; the first call comes with the info row.
        if (progressListener != null && rowNumber % 100 == 0) {
            progressListener.onRestoreProgress(rowNumber);
        }
        // Defaults used by case 5 for transaction types stored without a source type, and by case
        // 6 for new categories whose icon is the sixth built-in one or whose icon lookup fails.
        String sourceType = "EXPENSE";
        String color = "-23438";
        String image = "ICONLIB268";

        int mappingCode;
        try {
            // A non-numeric code, such as the header row's text, ends processing of this row.
            mappingCode = Integer.parseInt(row[9]);
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
            return;
        }
        switch (mappingCode) {
            case 0: {

                try {

                    //if duplicate found it will be deleted
                    if (duplicateCheck) {
                        // A row whose time or amount cannot be parsed throws here and is dropped
                        // by the outer catch; for a valid row, any stored expense or transfer at
                        // that time and bank with an amount within one unit is deleted before the
                        // new expense is inserted.
                        deleteIfPresent(context, Long.parseLong(row[13]), Float.parseFloat(row[3]), row[5]);
                    }
                    exCount++;

                    Transaction transaction = new Transaction();

                    transaction.setDate(row[0]);
                    transaction.setNote(row[1]);
                    transaction.setCategory(row[2]);

                    // Each optional field has its own try, so a bad cell leaves the model's
                    // default for that field and the row is still inserted.
                    try {
                        transaction.setAmount(Float.parseFloat(row[3]));
                        // The currency-neutral amount starts equal to the raw amount; derived data
                        // for the imported currencies is refreshed after the whole file is read.
                        transaction.setCurrencyNeutralAmount(transaction.getAmount());
                    } catch (NumberFormatException exception) {exception.printStackTrace();}

                    // The stored code is normalised and registered with the prefetch so its
                    // derived data is refreshed at the end.
                    transaction.setCurrency(Utils.getCanonicalCurrencyCode(context, row[4]));
                    bulkCurrencyPrefetch.observeCurrency(transaction.getCurrency());

                    transaction.setBankName(row[5]);
                    transaction.setAccount(row[6]);
                    transaction.setMerchantDetails(row[7]);

                    try{
                        transaction.setMonth(Integer.parseInt(row[10]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    transaction.setDay(row[11]);

                    try{
                        transaction.setYear(Integer.parseInt(row[12]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        transaction.setTimeInMillis(Long.parseLong(row[13]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        transaction.setLatitude(Double.parseDouble(row[15]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        transaction.setLongitude(Double.parseDouble(row[16]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    transaction.setCity(row[33]);

                    try{
                        transaction.setSmsTimeStamp(Long.parseLong(row[17]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}


                    try{
                        transaction.setTemplateId(Integer.parseInt(row[18]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        transaction.setIsSentToServer(Boolean.parseBoolean(row[19]));
                    }catch (Exception exception){exception.printStackTrace();}
                    try {
                        transaction.setIsCreatedByUser(Boolean.parseBoolean(row[20]));
                    }catch (Exception exception){exception.printStackTrace();}


                    try {
                        // The backup id is recorded before the insert; its partner in
                        // generatedTransactionIds is added only after the insert succeeds.
                        mappedTransactionIds.add(Integer.parseInt(row[21]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        transaction.setIsUserDefinedMapping(Boolean.parseBoolean(row[22]));
                    }catch (Exception exception){exception.printStackTrace();}
                    try {
                        transaction.setIsSeenByUser(Boolean.parseBoolean(row[23]));
                    }catch (Exception exception){exception.printStackTrace();}


                    transaction.setCity(row[33]);

                    try {
                        transaction.setAckTemplateId(Integer.parseInt(row[35]));
                    }catch (Exception exception){exception.printStackTrace();}

                    try {
                        transaction.setSmsId(Integer.parseInt(row[34]));
                    }catch (Exception exception){exception.printStackTrace();}

                    try {
                        transaction.setSmsId(Integer.parseInt(row[46]));
                    }catch (Exception exception){exception.printStackTrace();}

                    try{
                        transaction.setWalletbalance(Float.parseFloat(row[37]));
                    }catch(NumberFormatException exception){exception.printStackTrace();}


                    try {
                        transaction.setAckTimestamp(Long.parseLong(row[38]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        transaction.setIsMovedByUser(Boolean.parseBoolean(row[40]));
                    }catch (Exception exception){exception.printStackTrace();}
                    try {
                        transaction.setIsCancelled(Boolean.parseBoolean(row[41]));
                    }catch (Exception exception){exception.printStackTrace();}
                    try {
                        transaction.setReimbursable(Integer.parseInt(row[47]));
                    } catch (Exception e) { e.printStackTrace(); }
                    try {
                        transaction.setsTime(Long.parseLong((row[49])));
                    }catch (NumberFormatException exception){exception.printStackTrace();}
                    transaction.setTrxn_id(row[39]);
                    transaction.setType(row[24]);


                    try {
                        transaction.setMappedTransactionId(Integer.parseInt(row[42]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}
                    transaction.setPnr(row[43]);
                    transaction.setOrderId(row[44]);
                    transaction.setTypeInfo(row[48]);
                    try {
                        transaction.setReminderTimeInMillies(Long.parseLong(row[45]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}
                    try {
                        transaction.setPeerDevice(row[50]);
                    } catch (Exception e) {
                    }
                    try {
                        transaction.setImagePath(row[51]);
                        // Any receipt image in the restored data raises
                        // restored_data_has_receipts, which startRestoreProcess cleared at the
                        // start.
                        if (!transaction.getImagePath().isEmpty()) {
                            DataHolder.getInstance().getPreferences(context.getApplicationContext()).edit()
                                    .putBoolean("restored_data_has_receipts", true)
                                    .apply();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        transaction.setHops(row[52]);
                    } catch (Exception e) {
                    }

                    try {
                        // Custom month and year are computed from the time and the calendar month
                        // and year, then the row is inserted; the id read right after the insert
                        // is recorded as the new id for remapping.
                        int[] customMonthYear = Utils.getUpdatedMonthYear(context, transaction.getTimeInMillis(), transaction.getMonth(), transaction.getYear());

                        transaction.setCustomMonth(customMonthYear[0]);
                        transaction.setCustomYear(customMonthYear[1]);
                        db.insertDataIntoTransactionTable(transaction);
                        generatedTransactionIds.add(transaction.getId());
                    }catch (IndexOutOfBoundsException exception){exception.printStackTrace();}

                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                } catch (IndexOutOfBoundsException exception) {
                    exception.printStackTrace();
                }
                break;
            }
            // Transfers follow the expense path with the same delete-before-insert duplicate
            // handling, but their ids are not collected for remapping and column 48 is read as the
            // khata mapping.
            case 1: {
                try {


                    if (duplicateCheck) {
                        deleteIfPresent(context, Long.parseLong(row[13]), Float.parseFloat(row[3]), row[5]);
                    }
                    xerCount++;

                    Transfers transfers = new Transfers();

                    transfers.setDate(row[0]);
                    transfers.setNote(row[1]);
                    transfers.setCategory(row[2]);

                    try {
                        transfers.setAmount(Float.parseFloat(row[3]));
                        transfers.setCurrencyNeutralAmount(transfers.getAmount());
                    } catch (NumberFormatException exception) {exception.printStackTrace();}
                    transfers.setCurrency(Utils.getCanonicalCurrencyCode(context, row[4]));
                    bulkCurrencyPrefetch.observeCurrency(transfers.getCurrency());
                    transfers.setBankName(row[5]);
                    transfers.setAccount(row[6]);
                    transfers.setMerchantDetails(row[7]);

                    try{
                        transfers.setMonth(Integer.parseInt(row[10]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    transfers.setDay(row[11]);

                    try{
                        transfers.setYear(Integer.parseInt(row[12]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        transfers.setTimeInMillis(Long.parseLong(row[13]));

                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        transfers.setLatitude(Double.parseDouble(row[15]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        transfers.setLongitude(Double.parseDouble(row[16]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}


                    transfers.setCity(row[33]);

                    try{
                        transfers.setSmsTimeStamp(Long.parseLong(row[17]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}



                    try{
                        transfers.setTemplateId(Integer.parseInt(row[18]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        transfers.setIsSentToServer(Boolean.parseBoolean(row[19]));
                    }catch (Exception exception){exception.printStackTrace();}
                    try {
                        transfers.setIsCreatedByUser(Boolean.parseBoolean(row[20]));
                    }catch (Exception exception){exception.printStackTrace();}


                    try {
                        transfers.setIsSeenByUser(Boolean.parseBoolean(row[23]));
                    }catch (Exception exception){exception.printStackTrace();}


                    transfers.setCity(row[33]);


                    try {
                        transfers.setAckTemplateId(Integer.parseInt(row[35]));
                    }catch (Exception exception){exception.printStackTrace();}

                    try {
                        transfers.setSmsId(Integer.parseInt(row[34]));
                    }catch (Exception exception){exception.printStackTrace();}

                    try {
                        transfers.setSmsId(Integer.parseInt(row[46]));
                    }catch (Exception exception){exception.printStackTrace();}
                    try{
                        transfers.setWalletbalance(Float.parseFloat(row[37]));
                    }catch(NumberFormatException exception){exception.printStackTrace();}

                    try{
                        transfers.setAckTimestamp(Long.parseLong(row[38]));
                    }catch(NumberFormatException exception){exception.printStackTrace();}

                    try {
                        transfers.setIsMovedByUser(Boolean.parseBoolean(row[40]));
                    }catch (Exception exception){exception.printStackTrace();}
                    try {
                        transfers.setIsCancelled(Boolean.parseBoolean(row[41]));
                    }catch (Exception exception){exception.printStackTrace();}

                    transfers.setTrxn_id(row[39]);
                    transfers.setType(row[24]);

                    try {
                        transfers.setKhataMapping(row[48]);
                    } catch (Exception ignored) {
                    }

                    try {
                        transfers.setReimbursable(Integer.parseInt(row[47]));
                    } catch (Exception e) { e.printStackTrace(); }
                    try {
                        transfers.setsTime(Long.parseLong((row[49])));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    // Track if incomes are present in restored transfers
                    if (transfers.getType().equalsIgnoreCase("INCOME")) {
                        // Any INCOME transfer turns income tracking on, even if the info row
                        // restored it as off, because the info row is processed before any
                        // transfer.
                        DataHolder.getInstance().getPreferences(context).edit().putBoolean("income_tracking_enabled", true).apply();
                    }
                    try {
                        transfers.setPeerDevice(row[50]);
                    } catch (Exception e) {
                    }
                    try {
                        transfers.setImagePath(row[51]);
                        if (!transfers.getImagePath().isEmpty()) {
                            DataHolder.getInstance().getPreferences(context.getApplicationContext()).edit()
                                    .putBoolean("restored_data_has_receipts", true)
                                    .apply();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        transfers.setHops(row[52]);
                    } catch (Exception e) {
                    }

                    try {
                        int[] customMonthYear = Utils.getUpdatedMonthYear(context, transfers.getTimeInMillis(), transfers.getMonth(), transfers.getYear());
                        transfers.setCustomMonth(customMonthYear[0]);
                        transfers.setCustomYear(customMonthYear[1]);
                        db.insertDataIntoTransferTable(transfers);
                    }catch (IndexOutOfBoundsException exception){exception.printStackTrace();}

                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                } catch (IndexOutOfBoundsException exception) {
                    exception.printStackTrace();
                }
                break;
            }
            // Cash-in-flow rows are skipped outright when an identical entry exists, and rows
            // typed Unknown Income are not inserted. Rows that pass are read like expenses, and
            // carry-in or carry-out entries are moved to line up with the month start day before
            // insert.
            case 2: {


                try {
                    if (duplicateCheck) {

                        // Returning ends only this row; the CSV reader then moves on to the next
                        // one.
                        if (isCIHEntryPresent(context, Long.parseLong(row[13]), Float.parseFloat(row[3]), row[1], row[7], row[24],
                                Integer.parseInt(row[18]))) return;
                    }

                    if (!row[24].equalsIgnoreCase("Unknown Income")) {

                        cihCount++;
                        //CashInFlow table
                        CashInFlow cashInFlow = new CashInFlow();

                        cashInFlow.setDate(row[0]);
                        cashInFlow.setAtmRef(row[1]);
                        try {
                            cashInFlow.setAmount(Float.parseFloat(row[3]));
                            cashInFlow.setCurrencyNeutralAmount(cashInFlow.getAmount());
                        } catch (NumberFormatException exception) {exception.printStackTrace();}

                        cashInFlow.setCurrency(Utils.getCanonicalCurrencyCode(context, row[4]));
                        bulkCurrencyPrefetch.observeCurrency(cashInFlow.getCurrency());

                        cashInFlow.setBankName(row[5]);
                        cashInFlow.setAccount(row[6]);
                        cashInFlow.setMoreInfo(row[7]);

                        try{
                            cashInFlow.setMonth(Integer.parseInt(row[10]));
                        }catch (NumberFormatException exception){exception.printStackTrace();}

                        cashInFlow.setDay(row[11]);

                        try{
                            cashInFlow.setYear(Integer.parseInt(row[12]));
                        }catch (NumberFormatException exception){exception.printStackTrace();}

                        try {
                            cashInFlow.setTimeInMillis(Long.parseLong(row[13]));
                        }catch (NumberFormatException exception){exception.printStackTrace();}

                        try {
                            cashInFlow.setLatitude(Double.parseDouble(row[15]));
                        }catch (NumberFormatException exception){exception.printStackTrace();}

                        try {
                            cashInFlow.setLongitude(Double.parseDouble(row[16]));
                        }catch (NumberFormatException exception){exception.printStackTrace();}

                        cashInFlow.setCity(row[33]);

                        try{
                            cashInFlow.setSmsTimeStamp(Long.parseLong(row[17]));
                        }catch (NumberFormatException exception){exception.printStackTrace();}


                        try{
                            cashInFlow.setTemplateId(Integer.parseInt(row[18]));
                        }catch (NumberFormatException exception){exception.printStackTrace();}

                        try {
                            cashInFlow.setIsSeenByUser(Boolean.parseBoolean(row[23]));
                        }catch (Exception exception){exception.printStackTrace();}
                        try {
                            cashInFlow.setIsCreatedByUser(Boolean.parseBoolean(row[20]));
                        }catch (Exception exception){exception.printStackTrace();}


                        cashInFlow.setCity(row[33]);

                        try {
                            cashInFlow.setSmsId(Integer.parseInt(row[34]));
                        }catch (Exception exception){exception.printStackTrace();}

                        try {
                            cashInFlow.setSmsId(Integer.parseInt(row[46]));
                        }catch (Exception exception){exception.printStackTrace();}
                        try {
                            cashInFlow.setIsCancelled(Boolean.parseBoolean(row[41]));
                        }catch (Exception exception){exception.printStackTrace();}
                        try {
                            cashInFlow.setWalletbalance(Float.parseFloat(row[37]));
                        }catch(NumberFormatException exception){exception.printStackTrace();}

                        cashInFlow.setTrxn_id(row[39]);
                        cashInFlow.setType(row[24]);

                        if (cashInFlow.getType().equalsIgnoreCase("Cash Transfer Income")) {
                            // Cash transfer income turns income tracking on, overriding the flag
                            // restored from the info row.
                            DataHolder.getInstance().getPreferences(context).edit().putBoolean("income_tracking_enabled", true).apply();
                        }
                        try {
                            cashInFlow.setPeerDevice(row[50]);
                        } catch (Exception e) {
                        }
                        try {
                            cashInFlow.setImagePath(row[51]);
                            if (!cashInFlow.getImagePath().isEmpty()) {
                                DataHolder.getInstance().getPreferences(context.getApplicationContext()).edit()
                                        .putBoolean("restored_data_has_receipts", true)
                                        .apply();
                            }
                        } catch (Exception e) {
                        }
                        try {
                            cashInFlow.setHops(row[52]);
                        } catch (Exception e) {
                        }

                        // Align carry in / carry out entries to the configured month start day
                        if (cashInFlow.getType().equalsIgnoreCase("Carry in")
                                || cashInFlow.getType().equalsIgnoreCase("Carry out")) {
                            // Aligns the entry to the configured month start day. A carry out is
                            // first moved forward a day so its day compares as the first day of
                            // the next period. If the day differs from startDay and both lie in
                            // the same half of the month (1 to 15 or 16 to 31), the day is set
                            // directly; a late day with an early start moves 20 days forward
                            // first, and an early day with a late start moves 20 days back, so the
                            // day is set in the neighbouring month.
                            Calendar cashOutCal = Calendar.getInstance();
                            cashOutCal.setTimeInMillis(cashInFlow.getTimeInMillis());

                            int startDay = DataHolder.getInstance().getPreferences(context).getInt("monthStartDay", 1);
                            if (cashInFlow.getType().equalsIgnoreCase("Carry out")) {
                                cashOutCal.add(Calendar.DAY_OF_MONTH, 1);//because of one day added
                            }
                            if (cashOutCal.get(Calendar.DAY_OF_MONTH) != startDay) {
                                int dayOfTrxn = cashOutCal.get(Calendar.DAY_OF_MONTH);
                                // With startDay 1 and a carry in on day 3, both are in the first
                                // half, so the day becomes 1 in the same month.
                                if ((dayOfTrxn <= 15 && startDay <= 15) || (dayOfTrxn > 15 && startDay > 15)) {
                                    cashOutCal.set(Calendar.DAY_OF_MONTH, startDay);
                                    // If setting the day has left the calendar in a month other
                                    // than the stored one, the day falls back to 1.
                                    if (cashInFlow.getMonth() != cashOutCal.get(Calendar.MONTH)) {
                                        cashOutCal.set(Calendar.DAY_OF_MONTH, 1);
                                    }
                                } else if ((dayOfTrxn > 15 && startDay <= 15)) {
                                    // With day 28 and startDay 5, moving 20 days ahead lands in
                                    // the next month, where the day is then set to 5.
                                    cashOutCal.add(Calendar.DAY_OF_MONTH, 20);
                                    cashOutCal.set(Calendar.DAY_OF_MONTH, startDay);
                                } else {
                                    // With day 3 and startDay 25, moving 20 days back lands in the
                                    // previous month, where the day is then set to 25.
                                    cashOutCal.add(Calendar.DAY_OF_MONTH, -20);
                                    cashOutCal.set(Calendar.DAY_OF_MONTH, startDay);
                                    if (cashInFlow.getMonth() == cashOutCal.get(Calendar.MONTH)) {
                                        cashOutCal.set(Calendar.DAY_OF_MONTH, 1);
                                    }
                                }

                                if (cashInFlow.getType()
                                        .equalsIgnoreCase("Carry in")) {
                                    int day = cashOutCal.get(Calendar.DAY_OF_MONTH);
                                    String dayName = cashOutCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                                            Locale.getDefault()).toUpperCase();
                                    // The date text is built as day-month-year from the adjusted
                                    // calendar, and the day name is the upper-cased short weekday
                                    // name in the device locale.
                                    String dateString = day
                                            + "-"
                                            + Utils.getMonth(cashOutCal.get(Calendar.MONTH))
                                            + "-"
                                            + cashOutCal.get(Calendar.YEAR);
                                    cashInFlow.setTimeInMillis(cashOutCal.getTimeInMillis());
                                    cashInFlow.setDate(dateString);
                                    cashInFlow.setDay(dayName);
                                    cashInFlow.setMonth(cashOutCal.get(Calendar.MONTH));
                                    cashInFlow.setYear(cashOutCal.get(Calendar.YEAR));
                                } else if (cashInFlow.getType().equalsIgnoreCase("Carry out")) {
                                    cashOutCal.add(Calendar.DAY_OF_MONTH, -1);//as actual carry out date is previous day
                                    int day = cashOutCal.get(Calendar.DAY_OF_MONTH);
                                    String dayName = cashOutCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                                            Locale.getDefault()).toUpperCase();
                                    String dateString = day
                                            + "-"
                                            + Utils.getMonth(cashOutCal.get(Calendar.MONTH))
                                            + "-"
                                            + cashOutCal.get(Calendar.YEAR);
                                    cashInFlow.setTimeInMillis(cashOutCal.getTimeInMillis());
                                    cashInFlow.setDate(dateString);
                                    cashInFlow.setDay(dayName);
                                    cashInFlow.setMonth(cashOutCal.get(Calendar.MONTH));
                                    cashInFlow.setYear(cashOutCal.get(Calendar.YEAR));
                                }
                            }
                        }

                        // Custom month and year are computed after alignment, so they follow the
                        // adjusted time.
                        int[] customMonthYear = Utils.getUpdatedMonthYear(context, cashInFlow.getTimeInMillis(), cashInFlow.getMonth(), cashInFlow.getYear());
                        cashInFlow.setCustomMonth(customMonthYear[0]);
                        cashInFlow.setCustomYear(customMonthYear[1]);

                        db.insertDataIntoCashInFlowTable(cashInFlow);
                    }

                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                } catch (IndexOutOfBoundsException exception) {exception.printStackTrace();}
                break;
            }
            // A bill is skipped when db.isBillExistInTable finds one for the same biller, due
            // time, amount and type; otherwise each field is read under its own guard and the bill
            // is inserted.
            case 3: {


                try{
                    if (duplicateCheck) {
                        if (db.isBillExistInTable(db, row[5], Long.parseLong(row[31]), Float.parseFloat(row[3]), row[24], "", false))
                            return;
                    }
                    blCount++;

                    Bills bills_ = new Bills();
                    bills_.setDate(row[0]);
                    bills_.setServiceName(row[1]);
                    try{
                        bills_.setAmountDue(Float.parseFloat(row[3]));
                    } catch (NumberFormatException exception) {exception.printStackTrace();}
                    bills_.setCurrency(Utils.getCanonicalCurrencyCode(context, row[4]));
                    try{
                        bills_.setAmountPaid(Float.parseFloat(row[25]));
                    } catch (NumberFormatException exception) {exception.printStackTrace();}


                    bills_.setBillerName(row[5]);
                    bills_.setAccount(row[6]);

                    bills_.setBillReference(row[7]);

                    try{
                        bills_.setBillDueTimeInMillis(Long.parseLong(row[31]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        bills_.setBillGenerateTimeInMillis(Long.parseLong(row[30]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        bills_.setBillStatus(Integer.parseInt(row[8]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        bills_.setCustomImageId(Integer.parseInt(row[10]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        bills_.setCustomColorId(Integer.parseInt(row[11]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        bills_.setBillPaidTimeInMillis(Long.parseLong(row[13]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        bills_.setBillPaidAckTimeInMillis(Long.parseLong(row[26]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        bills_.setTemplateIdBill(Integer.parseInt(row[18]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        bills_.setTemplateIdBillInfo(Integer.parseInt(row[27]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        bills_.setTemplateIdBillPaid(Integer.parseInt(row[28]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        bills_.setTransactionID(Integer.parseInt(row[29]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        bills_.setIsSentToServer(Boolean.parseBoolean(row[19]));
                    }catch (Exception exception){exception.printStackTrace();}

                    try {
                        bills_.setIsSeenByUser(Boolean.parseBoolean(row[23]));
                    }catch (Exception exception){exception.printStackTrace();}

                    try{
                        bills_.setAckTimestamp(Long.parseLong(row[38]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        bills_.setRecurringId(Long.parseLong(row[39]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}
                    try {
                        bills_.setSmsId(Integer.parseInt(row[34]));
                    }catch (Exception exception){exception.printStackTrace();}

                    try {
                        bills_.setSmsId(Integer.parseInt(row[46]));
                    }catch (Exception exception){exception.printStackTrace();}


                    bills_.setType(row[24]);
                    bills_.setAccountType(row[32]);
                    try {
                        bills_.setPeerDevice(row[50]);
                    } catch (Exception e) {
                    }
                    try {
                        bills_.setImagePath(row[51]);
                        if (!bills_.getImagePath().isEmpty()) {
                            DataHolder.getInstance().getPreferences(context.getApplicationContext()).edit()
                                    .putBoolean("restored_data_has_receipts", true)
                                    .apply();
                        }
                    } catch (Exception e) {
                    }

                    db.insertDataInToBillsTable(bills_);

                }catch (NumberFormatException exception){exception.printStackTrace();
                } catch (IndexOutOfBoundsException exception){exception.printStackTrace();}
                break;
            }
            // Accounts already present for this bank and account pair are left untouched; the rest
            // are built from the account row layout and inserted through
            // inserrtDataIntoAccountTableFromBackup.
            case 4: {


                try {
                    String bankName = row[5];
                    String account = row[6];
                    if (db.isAccountExistInAccountTable(bankName, account)) break;

                    String type1 = row[32];
                    String currency1 = Utils.getCanonicalCurrencyCode(context, row[4]);

                    Accounts accounts_ = new Accounts();
                    try {
                        accounts_.setIsManual(Boolean.parseBoolean(row[7]));
                    } catch (Exception e) {
                        accounts_.setIsManual(false);
                        e.printStackTrace();
                    }

                    try{
                        accounts_.setLastUpdateDate(Long.parseLong(row[26]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        accounts_.setParentAccount(row[48]);
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try{
                        accounts_.setBalanceAmount(Float.parseFloat(row[37]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}
                    accounts_.setAccount(account);
                    accounts_.setAccountType(type1);
                    accounts_.setBankName(bankName);
                    accounts_.setCurrency(currency1);

                    try {
                        accounts_.setPeerDevice(row[50]);
                    } catch (Exception e) {
                    }
                    try {
                        accounts_.setBillCycleDay(Integer.parseInt(row[47]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        accounts_.setIsBusiness(Boolean.parseBoolean(row[8]));
                    }catch (NumberFormatException exception){exception.printStackTrace();}

                    try {
                        accounts_.setDisplayName(row[10]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        accounts_.setIsAutoUpdateBalance(Boolean.parseBoolean(row[11]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    db.inserrtDataIntoAccountTableFromBackup(accounts_);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Rows with "9" in column 22 are transaction types; all others are merchant mappings
            // keyed by the merchant name in column 1. Both kinds are inserted only when no
            // matching entry exists.
            case 5: {


                try {
                    String note = row[1];
                    String userDefinedFlag = row[22];
                    if (userDefinedFlag.equalsIgnoreCase("9")) {
                        // user defined transaction type row
                        String transactionType = row[2];
                        if (!db.isTransactionTypeExists(note, transactionType)) {
                            TransactionType transactionTypeEntry = new TransactionType();
                            String storedSourceType = row[0];
                            // Types stored without a source get one from their type: an EXPENSE
                            // type gets source TRANSFER, a TRANSFER type keeps the EXPENSE
                            // default, and any other type is dropped by the break.
                            if (storedSourceType.isEmpty()) {
                                if (transactionType.equalsIgnoreCase("EXPENSE")) {
                                    sourceType = "TRANSFER";
                                } else if (!transactionType.equalsIgnoreCase("TRANSFER")) {
                                    break;
                                }
                            } else {
                                sourceType = storedSourceType;
                            }
                            transactionTypeEntry.setSourcetype(sourceType);
                            transactionTypeEntry.setNote(note);
                            transactionTypeEntry.setType(transactionType);
                            try {
                                transactionTypeEntry.setIsUserDefined(Boolean.parseBoolean(row[23]));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            db.insertDataIntoTransactionTypeTable(transactionTypeEntry);
                        }
                        break;
                    }

                    // Merchant mappings are matched on the merchant name alone, so an existing
                    // mapping keeps its category.
                    if (db.isMerchantMappingExists(note)) break;

                    MerchantMapping merchantMapping = new MerchantMapping();

                    merchantMapping.setCategoryName(row[2]);
                    merchantMapping.setMerchantName(note);
                    merchantMapping.setStandardName(row[36]);
                    try {
                        merchantMapping.setIsUserDefinedCategory(Boolean.parseBoolean(userDefinedFlag));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    db.insertDataIntoMerchantMappingTable(merchantMapping);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Code 6 rows come in three forms: column 0 "true" marks the budget-available flag, a
            // non-blank column 1 is a category, and a blank column 1 is the monthly budget row
            // with the amount and two flags in columns 10 to 12.
            case 6: {

                try {
                    if (Boolean.parseBoolean(row[0])) {
                        DataHolder.getInstance().getPreferences(context).edit().putBoolean("isBudgetAvailable", true).apply();
                        // This break leaves the switch, so the flag row does nothing more.
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (!row[1].isEmpty()) {

                        // A category budget that does not parse stays 0.
                        long categoryBudget = 0;
                        try {
                            categoryBudget = Long.parseLong(row[4]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        boolean isCategoryExists = db.isCategoryExistsInDB(row[1]);
                        String category = row[1];
                        // New categories are inserted with their budget; an existing category is
                        // only changed when the backup gives it a budget above zero.
                        if (!isCategoryExists) {
                            catCount++;
                            String categoryColor = row[2];
                            String categoryImage = row[3];
                            // built-in custom category icons map to icon library entries,
                            // the sixth one keeps the default icon and color
                            try {
                                // The stored icon name is matched against the resource entry names
                                // of six built-in custom icons; the first five are replaced with
                                // fixed icon library names and colors, the sixth keeps the
                                // defaults, and any other name keeps its own stored color and
                                // image.
                                if (categoryImage.equalsIgnoreCase(context.getResources().getResourceEntryName(R.drawable.ic_custom_category_1))) {
                                    image = "ICONLIB57";
                                    color = "-8847414";

                                } else if (categoryImage.equalsIgnoreCase(context.getResources().getResourceEntryName(R.drawable.ic_custom_category_2))) {
                                    image = "ICONLIB494";
                                    color = "-15042";

                                } else if (categoryImage.equalsIgnoreCase(context.getResources().getResourceEntryName(R.drawable.ic_custom_category_3))) {
                                    image = "ICONLIB883";
                                    color = "-1533185";

                                } else if (categoryImage.equalsIgnoreCase(context.getResources().getResourceEntryName(R.drawable.ic_custom_category_4))) {
                                    image = "ICONLIB88";
                                    color = "-9062145";

                                } else if (categoryImage.equalsIgnoreCase(context.getResources().getResourceEntryName(R.drawable.ic_custom_category_5))) {
                                    image = "ICONLIB904";
                                    color = "-12124342";

                                } else if (!categoryImage.equalsIgnoreCase(context.getResources().getResourceEntryName(R.drawable.ic_custom_category_6))) {
                                    color = categoryColor;
                                    image = categoryImage;
                                }
                            } catch (Exception ignored) {
                            }

                            Category category_ = new Category();
                            category_.setCategory(category);
                            category_.setCategoryColor(color);
                            category_.setImageName(image);
                            category_.setBudget(categoryBudget);

                            db.insertDataIntoCategoryTable(category_);
                            // Budgets are pushed into BudgetRepository only when no code 10 row
                            // has been restored; since the backup writes code 10 rows before code
                            // 6 rows, this applies to files without budget-table rows.
                            if (!budgetRestored[0]) {
                                BudgetRepository.upsertCurrentOwnerCategoryBudget(context, category, categoryBudget);
                            }

                        } else if (categoryBudget > 0) {
                            catCount++;
                            // Category exists, update its budget
                            UpdateBuilder<Category, Integer> updateCategoryDaoBuilder =
                                    db.getDatabaseHelper().getCategoryDao().updateBuilder();
                            updateCategoryDaoBuilder.where().eq("category", category);
                            updateCategoryDaoBuilder.updateColumnValue("category_budget", categoryBudget);
                            updateCategoryDaoBuilder.update();
                            if (!budgetRestored[0]) {
                                BudgetRepository.upsertCurrentOwnerCategoryBudget(context, category, categoryBudget);
                            }
                        }
                    } else {
                        // Blank or unreadable cells leave 0 and false.
                        long budgetBackupValue = 0;
                        try {
                            budgetBackupValue = Long.parseLong(row[10]);
                        } catch (Exception e) {
                        }

                        boolean isSumFlagValue = false;
                        try {
                            isSumFlagValue = Boolean.parseBoolean(row[11]);
                        } catch (Exception e) {
                        }
                        boolean includeBills = false;
                        try {
                            includeBills = Boolean.parseBoolean(row[12]);
                        } catch (Exception e) {
                        }



                        SharedPreferences.Editor editor = DataHolder.getInstance().getPreferences(context).edit();

                        // A zero amount leaves both budget preferences as they were, while the two
                        // flags are overwritten in every case of this branch.
                        if (budgetBackupValue > 0) {
                            editor.putLong("budgetBackup", budgetBackupValue);
                            editor.putLong("budget", budgetBackupValue);
                        }
                        editor.putBoolean("monthlyBudgetSumFlag", isSumFlagValue);
                        editor.putBoolean("includeBillsInBudget", includeBills);
                        editor.apply();
                        if (!budgetRestored[0]) {
                            BudgetRepository.upsertCurrentOwnerMonthlyBudget(context, budgetBackupValue, isSumFlagValue);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case 7: {
                // This row comes first in the file, so clearing tables and switching off duplicate
                // checks happen before any data row is read.
                restoreBackupInfo(context, row);
                break;
            }

            // Every cell is trimmed and unreadable numbers stay 0. A subscription is added only
            // when isSubscriptionExists finds none with the same merchant and type.
            case 8: {
                try {
                    String displayName = row[0].trim();
                    String merchant = row[1].trim();
                    String type = row[2].trim();
                    float amount = 0;
                    long updateTime = 0;
                    float total = 0;
                    long firstPaidTime = 0;
                    long lastPaymentTime = 0;
                    int status = 0;
                    String currency = "";
                    int source = 0;

                    try {
                        amount = Float.parseFloat(row[3].trim());
                    } catch (Exception ignored) {
                    }
                    currency = Utils.getCanonicalCurrencyCode(context, row[4]);

                    String bank = row[5].trim();
                    String account = row[6].trim();
                    String recurringCycle = row[7].trim();

                    try {
                        lastPaymentTime = Long.parseLong(row[13].trim());
                    } catch (Exception ignored) {
                    }
                    try {
                        updateTime = Long.parseLong(row[14].trim());
                    } catch (Exception ignored) {
                    }
                    try {
                        total = Float.parseFloat(row[16].trim());
                    } catch (Exception ignored) {
                    }
                    try {
                        firstPaidTime = Long.parseLong(row[17].trim());
                    } catch (Exception ignored) {
                    }
                    try {
                        status = Integer.parseInt(row[47].trim());
                    } catch (Exception ignored) {
                    }
                    try {
                        source = Integer.parseInt(row[48].trim());
                    } catch (Exception ignored) {
                    }

                    if (!isSubscriptionExists(context, merchant, type, lastPaymentTime)) {
                        Subscriptions subscriptions_ = db.createSubscriptionEntry(merchant, displayName, type, recurringCycle, updateTime, lastPaymentTime, status, bank, account, firstPaidTime, total, amount, currency, source);

                        db.deleteAndinsertDataIntoSubscriptionTable(subscriptions_);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 9: {
                /*
                 * Restore Khata Description Mapping
                 * Mapping Code: 9
                 */
                try {
                    // Khata mappings are matched on all four trimmed values; a row with a blank
                    // original description is ignored and an exact match is not inserted twice.
                    String originalDescription = row[1].trim();
                    String newDescription = row[2].trim();
                    String bankName = row[5].trim();
                    String account = row[6].trim();

                    if (!originalDescription.isEmpty()) {
                        // Check if mapping already exists
                        DatabaseManager dbManager = db;
                        QueryBuilder<KhataDescriptionMapping, Integer> queryBuilder =
                                dbManager.getDatabaseHelper().getKhataDescriptionMappingDao().queryBuilder();
                        queryBuilder.where()
                                .eq("originalDescription", originalDescription)
                                .and().eq("newDescription", newDescription)
                                .and().eq("bank_name", bankName)
                                .and().eq("account", account);

                        long count = queryBuilder.countOf();
                        if (count == 0) {
                            // Mapping doesn't exist, create new one
                            KhataDescriptionMapping mapping = new KhataDescriptionMapping(
                                    originalDescription, newDescription, bankName, account);
                            dbManager.getDatabaseHelper().getKhataDescriptionMappingDao().create(mapping);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Any failure, including one from upsertBudget, skips setting the flag, so later code
            // 6 rows may still write budgets.
            case BUDGET_TABLE_MAPPING_CODE: {
                try {
                    restoreBudgetTableRow(context, row);
                    budgetRestored[0] = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case CATEGORY_REPORT_PREF_MAPPING_CODE: {
                try {
                    restoreCategoryReportPreferenceRow(context, row);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    // Static entry point for CurrencyConversionCallback (the derived-data callback).
    public static void invokeRestoreCompletion(BackupRestore backupRestore, Context context, DatabaseManager databaseManager, boolean[] budgetRestored, boolean derivedDataConverted) {
        // Reads the flag at call time, so it sees changes made by every row processed before the
        // callback fires.
        backupRestore.completeRestoreAfterDerivedDataRefresh(context, databaseManager, budgetRestored[0], derivedDataConverted);
    }

    /**
     * Finishes a restore once derived currency data has been refreshed. An incomplete refresh is
     * only reported and the remaining steps still run. Budgets come either from the budget table,
     * by rebuilding the legacy cache, or, for files without code 10 rows, from the restored
     * preferences and categories through syncMonthlyBudgetAfterRestore. It then rebuilds the
     * category lookups, clears the setup and first-launch flags, refreshes the home screen and
     * reports the per-code counts.
     */
    private void completeRestoreAfterDerivedDataRefresh(Context context, DatabaseManager databaseManager,
            boolean budgetRestored, boolean derivedDataConverted) {
        if (!derivedDataConverted) {
            try {
                new UpdateServerFlags(context, null).prepareApiRequest("Exception RESTORE derived data refresh incomplete");
            } catch (Exception exception) {}
        }

        if (budgetRestored) {
            BudgetRepository.rebuildLegacyBudgetCache(context);
        } else {
            syncMonthlyBudgetAfterRestore(context, databaseManager);
        }

        try {
            Utils.populateCategoryHashmaps(context);
        } catch (Exception exception) {
            new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION RESTORE EE: " + exception);
        }

        DataHolder.getInstance().getPreferences(context).edit().putBoolean("isSetupRunning", false).apply();
        DataHolder.getInstance().getPreferences(context).edit().putBoolean("isAppFirstLaunch", false).apply();

        // When the restore ran with HomeActivity as context, detaching and re-attaching the home
        // fragment makes it rebuild its view with the restored data; commitAllowingStateLoss lets
        // this go through even after the activity has saved its state.
        if (context instanceof HomeActivity) {
            HomeActivity activity = (HomeActivity) context;
            Fragment homeFragment = activity.getSupportFragmentManager().findFragmentByTag("fragment_home");
            if (homeFragment != null) {
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.detach(homeFragment);
                fragmentTransaction.attach(homeFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }

        new UpdateServerFlags(context, null).prepareApiRequest("RESTORE_COMPLETED ex:" + exCount + " ,xer:" + xerCount + " ,cih:" + cihCount + " ,bill:" + blCount + " ,cat:" + catCount);
        DataHolder.getInstance().getPreferences(context).edit().putBoolean("driveOperationInProgress", true).apply();
    }

    /**
     * In sum mode the monthly budget is the total of category budgets above zero, leaving out
     * Multiple and Cash In Hand, so budgets of 3000 and 2000 give 5000. Otherwise it is
     * budgetBackup, with a negative value raised to 0. The result goes to the budget preference
     * and is upserted for the current owner. If anything throws outside sum mode, only the budget
     * preference is reset from budgetBackup.
     */
    private void syncMonthlyBudgetAfterRestore(Context context, DatabaseManager db) {
        try {
            boolean sumFlag = DataHolder.getInstance().getPreferences(context).getBoolean("monthlyBudgetSumFlag", false);
            long finalBudget = Math.max(DataHolder.getInstance().getPreferences(context).getLong("budgetBackup", 0), 0);

            if (sumFlag) {
                QueryBuilder<Category, Integer> queryBuilder = db.getDatabaseHelper().getCategoryDao().queryBuilder();
                queryBuilder.where().not().eq("category", "Multiple").and().not().eq("category", "Cash In Hand").and().gt("category_budget", 0);
                List<Category> categories = queryBuilder.query();
                finalBudget = 0; // Reset before summation
                if (categories != null) {
                    for (Category category : categories) {
                        finalBudget += category.getBudget();
                    }
                }
            }

            DataHolder.getInstance().getPreferences(context).edit().putLong("budget", finalBudget).apply();
            BudgetRepository.upsertCurrentOwnerMonthlyBudget(context, finalBudget, sumFlag);
        } catch (Exception e) {
            try {
                if (!DataHolder.getInstance().getPreferences(context).getBoolean("monthlyBudgetSumFlag", false)) {
                    long originalBudgetBackup = DataHolder.getInstance().getPreferences(context).getLong("budgetBackup", 0);
                    DataHolder.getInstance().getPreferences(context).edit().putLong("budget", Math.max(originalBudgetBackup, 0)).apply();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Applies the code 7 row. Column 0 is parsed as the latest transaction time, retrying without
     * the first and then without the last character: 12345 followed by a quote fails whole and
     * without its first character, then parses as 12345. Strings of two characters or fewer get no
     * retry and leave 0. The value goes to Utils.deleteAllTablesData, and a true result switches
     * duplicate checks off for the rest of the file. If that step throws, the flags in columns 1
     * to 3 are not restored.
     */
    private void restoreBackupInfo(final Context context, String[] backupInfoRow) {

        long maxTimeInMillis = 0;
        try {
            String timeString = backupInfoRow[0].trim();
            try {
                maxTimeInMillis = Long.parseLong(timeString);
            } catch (NumberFormatException e) {
                // retry without a stray leading or trailing character
                if (timeString.length() > 2) {
                    try {
                        maxTimeInMillis = Long.parseLong(timeString.substring(1));
                    } catch (NumberFormatException e1) {
                        try {
                            maxTimeInMillis = Long.parseLong(timeString.substring(0, timeString.length() - 1));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            if (Utils.deleteAllTablesData(context, maxTimeInMillis)) {
                duplicateCheck = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            String syncStateString = backupInfoRow[1].trim();
            DataHolder.getInstance().getPreferences(context).edit().putBoolean("prefSyncState", Boolean.parseBoolean(syncStateString)).apply();
        } catch (Exception ignored) {
        }

        try {
            String incomeTrackingString = backupInfoRow[2].trim();
            DataHolder.getInstance().getPreferences(context).edit().putBoolean("income_tracking_enabled", Boolean.parseBoolean(incomeTrackingString)).apply();
        } catch (Exception ignored) {
        }

        try {
            String billTrackingString = backupInfoRow[3].trim();
            DataHolder.getInstance().getPreferences(context).edit().putBoolean("DueBillsCB", Boolean.parseBoolean(billTrackingString)).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts subscriptions with the given merchant and type; any match gives true, and a query
     * failure gives false.
     */
    public boolean isSubscriptionExists(Context context, String merchant, String type, long last_paid_timestamp) {
        boolean isExist = false;

        try {
            QueryBuilder<Subscriptions, Integer> queryBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper()
                    .getSubscriptionssDao().queryBuilder();
            queryBuilder.where().eq("merchant", merchant).and()
                    .eq("type", type);
            if (queryBuilder.countOf() > 0) return true;

        } catch (Exception e) {
        }
        return isExist;
    }

    /**
     * Returns cash-in-flow entries with a positive amount, not typed Unknown Income and with
     * time_in_millis in the inclusive range, converted to Transaction objects. The account filter
     * applies only when searchByAccountsDisable is false. A query failure returns null rather than
     * an empty list.
     */
    public List<Transaction> fetchCashInFlowFromDB(Context context, long startTimeInMillis, long endCalInMillis, boolean searchByAccountsDisable, List<String> accountList) {
        List<CashInFlow> list2 = null;
        try {
            QueryBuilder<CashInFlow, Integer> cashinflowWhereQueryBuilder =
                    DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCashInFlowDao().queryBuilder();

            if (searchByAccountsDisable) {
                cashinflowWhereQueryBuilder.where().ne("type", "Unknown Income").and().gt("amount", 0).and().
                        between("time_in_millis", startTimeInMillis, endCalInMillis);
            } else {
                cashinflowWhereQueryBuilder.where().ne("type", "Unknown Income").and().gt("amount", 0).and().
                        between("time_in_millis", startTimeInMillis, endCalInMillis).and().
                        in("account", accountList);
            }

            list2 = cashinflowWhereQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return Utils.convertCIHListToTransactions(list2);
    }


    /**
     * Returns transfers in the inclusive time range, excluding the Others bank, converted to
     * Transaction objects; the account filter applies only when searchByAccountsDisable is false,
     * and a query failure returns null.
     */
    public List<Transaction> fetchTransfersFromDB(Context context, long startTimeInMillis, long endCalInMillis, boolean searchByAccountsDisable, List<String> accountList) {
        List<Transfers> list1 = null;
        try {
            QueryBuilder<Transfers, Integer> transfersWhereQueryBuilder =
                    DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();

            if (searchByAccountsDisable) {
                transfersWhereQueryBuilder.where().between("time_in_millis", startTimeInMillis, endCalInMillis)
                        .and().ne("bank_name", "Others");
            } else {
                transfersWhereQueryBuilder.where().between("time_in_millis", startTimeInMillis, endCalInMillis).
                        and().ne("bank_name", "Others").and().in("account", accountList);
            }
            list1 = transfersWhereQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return Utils.convertTransferListToTransaction(list1);
    }

    /**
     * Returns expenses in the inclusive time range, limited to the given accounts only when
     * searchByAccountsDisable is false; a query failure returns null.
     */
    public List<Transaction> fetchTransactionDataFromDB(Context context, long startTimeInMillis, long endCalInMillis, boolean searchByAccountsDisable, List<String> accountList) {
        List<Transaction> list = null;
        try {
            QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
            if (searchByAccountsDisable) {
                queryBuilder.where().between("time_in_millis", startTimeInMillis, endCalInMillis);
            } else {
                queryBuilder.where().between("time_in_millis", startTimeInMillis, endCalInMillis).
                        and().in("account", accountList);
            }

            list = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    /**
     * Writes a comma-separated statement to DalsaRo_Statement.csv in the app files directory and
     * records that name in csvPath. With a null list it gathers all expenses, transfers and cash
     * in flow from time 0 to now; otherwise it uses the given list as it is. It returns false when
     * there is nothing to write.
     */
    public boolean generateCsvStatementReport(Context context, List<Transaction> transactions) {

        long endCal = System.currentTimeMillis();
        long startTimeInMillis = 0;

        boolean searchByAccountsDisable = true;

        ArrayList<String> accountList = new ArrayList<>();


        List<Transaction> transactionList = new ArrayList<>();
        if (transactions == null) {
            try {
                List<Transaction> expenseList = fetchTransactionDataFromDB(context, startTimeInMillis,
                        endCal, true, accountList);
                // A null result from the fetch makes addAll throw, which is caught here, so the
                // statement then holds only transfers and cash in flow.
                transactionList.addAll(expenseList);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //fetch transfers of given time interval containing selected accounts
            List<Transaction> transfersList =
                    fetchTransfersFromDB(context, startTimeInMillis,
                            endCal, searchByAccountsDisable, accountList);

            if (transfersList != null && transfersList.size() > 0) {
                transactionList.addAll(transfersList);
            }

            //fetch cih income of given time interval containing selected accounts
            List<Transaction> cihList =
                    fetchCashInFlowFromDB(context, startTimeInMillis, endCal,
                            searchByAccountsDisable, accountList);

            if (cihList != null && cihList.size() > 0) {
                transactionList.addAll(cihList);
            }

        } else {
            transactionList.addAll(transactions);
        }


        if (transactionList.size() == 0) {
            return false;
        }

        // Rows are written newest first.
        sortListAccordingToNewestDateFirst(transactionList);

        final File pdfFile = new File(context.getFilesDir(), "DalsaRo_Statement.csv");
        csvPath = "DalsaRo_Statement.csv";
        final List<Transaction> finalList = transactionList;
        final CSV csv = CSV.separator(',')  // delimiter of fields
                .skipLines(1)           // skip the first line, header info
                .charset("UTF-8")
                .create();
        System.out.println(pdfFile.getAbsolutePath());
        final String base_currency = Utils.getConfiguredCurrency(context);
        final boolean syncDone = DataHolder.getInstance().getPreferences(context.getApplicationContext()).getBoolean("wifiP2PSyncDone", false);
        try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
            try (OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                // The UTF-8 byte order mark goes straight to the file stream before any text
                // passes through the writer, so it sits at the very start of the file; spreadsheet
                // programs use it to read the file as UTF-8.
                fos.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
                csv.write(osw, new CSVWriteProc() {

                    @Override
                    public void process(CSVWriter out) {

                        Calendar calendar = Calendar.getInstance();

                        List<String> list = new ArrayList<>();

                        try {
                            // Writes the headings
                            list.add("Date");
                            list.add("Amount");
                            list.add("Transaction Time");
                            list.add("Description");
                            list.add("Category");
                            list.add("Transaction Type");
                            list.add("Account");
                            list.add("More Details");
                            list.add("Hashtags");
                            // The Device column is added only after a peer sync, and each row adds
                            // its device cell under the same condition, keeping rows aligned with
                            // the header.
                            if (syncDone) {
                                list.add("Device");
                            }
                            String[] stringArray = new String[list.size()];
                            stringArray = list.toArray(stringArray);
                            out.writeNext(stringArray);

                            // Write each account statement item to the csv
                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            for (Transaction transaction : finalList) {
                                list.clear();

                                list.add(format.format(transaction.getTimeInMillis()));
                                // Incoming types keep a positive amount and all others are
                                // negated, so a 150 expense appears as -150.0; the
                                // currency-neutral amount is the one shown.
                                if (transaction.getType().equalsIgnoreCase("WALLET TRANSFER IN")
                                        || transaction.getType().equalsIgnoreCase("INCOME")
                                        || transaction.getType().equalsIgnoreCase("Cash Transfer Income")
                                        || transaction.getType().equalsIgnoreCase("CASHRCVD")
                                        || transaction.getType().equalsIgnoreCase("PAYMENT RECEIPT")) {
                                    list.add(String.valueOf(transaction.getCurrencyNeutralAmount()));
                                } else {
                                    list.add(String.valueOf(-transaction.getCurrencyNeutralAmount()));
                                }
                                list.add(Utils.formatDateTimeForExportCSV(transaction));

                                if (transaction.getNote().isEmpty()) {
                                    list.add("Not Available");
                                } else {
                                    // Commas are the separator in this file, so they become spaces
                                    // in the note.
                                    list.add(transaction.getNote().replace(",", " ") + " ");
                                }
                                // Cash and transfer-in types get a fixed label in both the
                                // category and type columns; other rows show their category and a
                                // type marked with the reimbursement state when it is 1 or 2.
                                if (transaction.getType().equalsIgnoreCase("ATMWDL")) {
                                    list.add("ATM Withdrawal");
                                    list.add("ATM Withdrawal");
                                } else if (transaction.getType().equalsIgnoreCase("CASHRCVD")) {
                                    list.add("Cash Received");
                                    list.add("Cash Received");
                                } else if (transaction.getType().equalsIgnoreCase("Cash Transfer Income")) {
                                    list.add("CASH INCOME");
                                    list.add("CASH INCOME");
                                } else if (transaction.getType().equalsIgnoreCase("WALLET TRANSFER IN")) {
                                    list.add("Transfer Received");
                                    list.add("Transfer Received");
                                } else {
                                    list.add(transaction.getCategory());
                                    if (transaction.getReimbursable() == 1) {
                                        list.add(transaction.getType() + " (REIMBURSEMENT PENDING)");
                                    } else if (transaction.getReimbursable() == 2) {
                                        list.add(transaction.getType() + " (REIMBURSED)");
                                    } else {
                                        list.add(transaction.getType());
                                    }
                                }

                                // Rows without an account number show the bank name alone, with
                                // the placeholder bank Account shown as Cash for cash incomes;
                                // rows with one show bank and account joined by a dash.
                                if (transaction.getAccount().isEmpty()) {
                                    if (transaction.getBankName().equalsIgnoreCase("Account")) {
                                        if (transaction.getType().equalsIgnoreCase("Cash Transfer Income")
                                                || transaction.getType().equalsIgnoreCase("CASHRCVD")) {
                                            list.add("Cash");
                                        } else {
                                            list.add("Account");
                                        }
                                    } else {
                                        list.add(transaction.getBankName());
                                    }
                                } else {
                                    list.add(transaction.getBankName() + " - " + transaction.getAccount());
                                }
                                // Amounts in a currency other than the configured one get a prefix
                                // naming the original currency and formatted amount before the
                                // merchant details.
                                if (!transaction.getCurrency().equalsIgnoreCase(base_currency)) {
                                    list.add("Transaction Currency: " + transaction.getCurrency() + " " + Utils.getAmountFormatted(context, transaction.getAmount(), transaction.getCurrency()) + " . " + transaction.getMerchantDetails().replace(",", " "));
                                } else {
                                    list.add(transaction.getMerchantDetails().replace(",", " "));
                                }
                                list.add(Utils.tagsCsvToHashTagText(transaction.getTags()));
                                if (syncDone) {
                                    list.add(transaction.getPeerDevice());
                                }
                                stringArray = new String[list.size()];
                                stringArray = list.toArray(stringArray);
                                out.writeNext(stringArray);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                osw.flush();
            }
        } catch (Exception e) {
        }
        return true;
    }
    /**
     * Collects the selected expenses, transfers and incomes into one list for the statement. For
     * each expense linked to another transaction, the linked one is fetched and added with a
     * sentence in front of its merchant details naming both dates, unless the list already holds a
     * transaction with that id outside Cash In Hand. An empty selection produces a full statement
     * instead.
     */
    public boolean preGenerateCheck(Activity activity, ArrayList<Transaction> selectedExpenses, ArrayList<Transfers> selectedTransfers, ArrayList<Transfers> selectedIncomes) {
        ArrayList<Transaction> transactionArrayList = new ArrayList<>();
        Transaction transaction;

        QueryBuilder<Transaction, Integer> queryBuilder =
                DatabaseManager.getDataBaseManager(activity).getDatabaseHelper().getTransactionDao().queryBuilder();
        List<Transaction> list = new ArrayList<>();

        if (selectedExpenses != null) {
            transactionArrayList.addAll(selectedExpenses);

            for (Transaction trx : selectedExpenses) {
                if (trx.getMappedTrxnID() > 0) {
                    try {
                        String expenseMapped = trx.getDate();

                        queryBuilder.where().eq("id", trx.getMappedTrxnID());
                        list = queryBuilder.query();

                        // Only a single match is used, and the changed merchant details are not
                        // written back to the database here.
                        if (list != null && list.size() == 1 && transactionArrayList.stream().noneMatch(t ->
                                t.getId() == trx.getMappedTrxnID() && !"Cash In Hand".equalsIgnoreCase(t.getCategory()))) {

                            transaction = list.get(0);
                            transaction.setMerchantDetails("This " + transaction.getType().toLowerCase() +
                                    " was received on " + transaction.getDate() + " against expense done on " +
                                    expenseMapped + ". " + transaction.getMerchantDetails());

                            transactionArrayList.add(transaction);
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
        if (selectedTransfers != null) {
            transactionArrayList.addAll(Utils.convertTransferListToTransaction(selectedTransfers));
        }

        if (selectedIncomes != null) {
            transactionArrayList.addAll(Utils.convertTransferListToTransaction(selectedIncomes));
        }

        if (transactionArrayList.size() == 0) {
            return generateCsvStatementReport(activity, null);
        } else {
            return generateCsvStatementReport(activity, transactionArrayList);
        }
    }

    /**
     * Sorts the list in place with NewestFirstComparator.
     */
    private void sortListAccordingToNewestDateFirst(List<Transaction> list) {
        Collections.sort(list, new NewestFirstComparator());
    }

    /**
     * Routes dialog clicks to onBackupDialogClick.
     */
    private static class DialogOkClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            BackupRestore.onBackupDialogClick(dialog, which);
        }
    }

    /**
     * Comparator form of compareNewestFirst, giving a descending order by time.
     */
    private static final class NewestFirstComparator implements Comparator<Transaction> {
        @Override
        public int compare(Transaction first, Transaction second) {
            return BackupRestore.compareNewestFirst(first, second);
        }
    }
}
