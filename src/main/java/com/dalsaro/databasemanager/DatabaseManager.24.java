package com.dalsaro.databasemanager;
import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.KhataAutoMappingHelper;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DatabaseManager {

    private static DatabaseManager instance;
    /**
     * Metadata for the next automated insert, held per thread. An import on one thread never sees
     * or consumes another thread's context.
     */
    private static final ThreadLocal<RawAutomationInsertContext> RAW_AUTOMATION_INSERT_CONTEXT =
            new ThreadLocal<>();
    /**
     * Duplicate search window on each side of a new entry's time: 30 × 60 × 1000 = 1,800,000 ms.
     * An entry at 10:00 matches stored rows from 09:30 to 10:30 inclusive.
     */
    private static final long AUTOMATION_DUPLICATE_WINDOW_MILLIS = 30L * 60L * 1000L;
    /**
     * Amount tolerance on each side of a new entry's amount. A new amount of 500.00 matches stored
     * amounts from 499.95 to 500.05.
     */
    private static final float AUTOMATION_DUPLICATE_AMOUNT_TOLERANCE = 0.05F;
    private Context context;
    private DatabaseHelper databaseHelper;

    /**
     * Copies the pending thread context onto one transfer and returns true. It returns false and
     * leaves the entity untouched when no context is set, the context is already consumed, or the
     * transfer is null. filterOut can only switch the flag on, so a false context value keeps the
     * entity's own flag.
     */
    private boolean applyRawAutomationMetadata(Transfers transfers) {
        RawAutomationInsertContext rawAutomationInsertContext = RAW_AUTOMATION_INSERT_CONTEXT.get();
        if (rawAutomationInsertContext == null || rawAutomationInsertContext.consumed || transfers == null) {
            return false;
        }

        transfers.setFirebaseId(rawAutomationInsertContext.firebaseId);
        transfers.setOwnerId(rawAutomationInsertContext.ownerId);
        transfers.setUpdatedBy(rawAutomationInsertContext.updatedBy);
        transfers.setUpdatedAt(rawAutomationInsertContext.updatedAt);
        transfers.setSource(rawAutomationInsertContext.source);
        if (rawAutomationInsertContext.filterOut) {
            transfers.setFilterOut(true);
        }
        return true;
    }

    /**
     * Same rules as the Transfers overload, applied to a cash inflow.
     */
    private boolean applyRawAutomationMetadata(CashInFlow cashInFlow) {
        RawAutomationInsertContext rawAutomationInsertContext = RAW_AUTOMATION_INSERT_CONTEXT.get();
        if (rawAutomationInsertContext == null || rawAutomationInsertContext.consumed || cashInFlow == null) {
            return false;
        }

        cashInFlow.setFirebaseId(rawAutomationInsertContext.firebaseId);
        cashInFlow.setOwnerId(rawAutomationInsertContext.ownerId);
        cashInFlow.setUpdatedBy(rawAutomationInsertContext.updatedBy);
        cashInFlow.setUpdatedAt(rawAutomationInsertContext.updatedAt);
        cashInFlow.setSource(rawAutomationInsertContext.source);
        if (rawAutomationInsertContext.filterOut) {
            cashInFlow.setFilterOut(true);
        }
        return true;
    }

    /**
     * Same rules as the Transfers overload, applied to a bill.
     */
    private boolean applyRawAutomationMetadata(Bills bills) {
        RawAutomationInsertContext rawAutomationInsertContext = RAW_AUTOMATION_INSERT_CONTEXT.get();
        if (rawAutomationInsertContext == null || rawAutomationInsertContext.consumed || bills == null) {
            return false;
        }

        bills.setFirebaseId(rawAutomationInsertContext.firebaseId);
        bills.setOwnerId(rawAutomationInsertContext.ownerId);
        bills.setUpdatedBy(rawAutomationInsertContext.updatedBy);
        bills.setUpdatedAt(rawAutomationInsertContext.updatedAt);
        bills.setSource(rawAutomationInsertContext.source);
        if (rawAutomationInsertContext.filterOut) {
            bills.setFilterOut(true);
        }
        return true;
    }


    /**
     * Keeps at most one "Unknown Income" cash inflow per custom month. It covers cash spending
     * that the recorded cash inflows cannot explain.
     */
    public void updateUnknownIncome(Context context, long currentEndTime, int month, int year) {
        int[] correctMonthYear = Utils.getUpdatedMonthYear(context, currentEndTime, month, year);
        int customMonth = correctMonthYear[0];
        int customYear = correctMonthYear[1];

        // Cash inflow excluding unknown income, minus cash expenses. Example: 1,000 in and 1,500
        // spent gives -500, so the Unknown Income entry is 500.
        float difference = fetchSumOfMonthlyCashInFlowWOUNK(customMonth, customYear) - fetchSumOfCashExpenses(customMonth, customYear, false);
        QueryBuilder<CashInFlow, Integer> queryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        try {
            queryBuilder.where().eq("type", "Unknown Income").and().eq("custom_month", customMonth).and().eq("custom_year", customYear);
            long count = queryBuilder.countOf();
            // Several Unknown Income rows exist for the month. All are deleted and reported, then
            // count is set to 0, so the else branch below creates one fresh row if it is still
            // needed.
            if (count > 1) {
                try {
                    DeleteBuilder<CashInFlow, Integer> deleteBuilder =
                            getDatabaseHelper().getCashInFlowDao().deleteBuilder();
                    List<CashInFlow> list = queryBuilder.query();
                    ArrayList<Transaction> deletedList = new ArrayList<>();
                    for (CashInFlow cashInFlow : list) {
                        deleteBuilder.reset();
                        Where<CashInFlow, Integer> where = deleteBuilder.where();
                        where.eq("id", cashInFlow.getId());
                        deleteBuilder.delete();
                        try {
                            Transaction deletedT = new Transaction();
                            deletedT.setType("Cash");
                            deletedT.setId(cashInFlow.getId());
                            deletedList.add(deletedT);
                        } catch (Exception e) {
                        }
                    }
                    Utils.syncDeletedRecordsToFirebase(context, deletedList);
                    // Reached only when every delete succeeded.
                    count = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (count == 1) {
                // A shortfall of 0.2 or less counts as balanced. In that case the existing entry
                // is deleted instead of updated.
                if (difference < -0.2) {
//                    if there is unknown expense i.e. balance in cash is negative then update entry
                    UpdateBuilder<CashInFlow, Integer> updateBuilder = getDatabaseHelper().getCashInFlowDao().updateBuilder();
                    // Rewrites amount and cn_amount together and clears is_sent_to_server so the
                    // new value is sent again.
                    updateBuilder.where().idEq(queryBuilder.queryForFirst().getId());
                    updateBuilder.updateColumnValue("amount", -difference)
                            .updateColumnValue("cn_amount", -difference)
                            .updateColumnValue("is_sent_to_server", false);
                    updateBuilder.update();

                } else {
                    int id = queryBuilder.queryForFirst().getId();
                    getDatabaseHelper().getCashInFlowDao().deleteById(id);
                    Utils.sendDeletedDataToWeb(context, id, "Cash");
                }

            } else {
                if (difference < -0.2) {
//                    if there is unknown expense i.e. balance in cash is negative then create entry
                    CashInFlow cashInFlow = new CashInFlow();
                    // the entry's date is taken from the requested month and year
                    Calendar instance = Calendar.getInstance();
                    // Only month and year are replaced. Day of month and time of day stay at the
                    // current clock values, and the weekday is taken from the result. These use
                    // the passed month and year, while the month fields below use the adjusted
                    // ones.
                    instance.set(Calendar.MONTH, month);
                    instance.set(Calendar.YEAR, year);
                    long timeInMillis = instance.getTimeInMillis();
                    SimpleDateFormat yearFormatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                    String date = yearFormatter.format(new Date(timeInMillis)).toUpperCase();
                    String day = instance.getDisplayName(Calendar.DAY_OF_WEEK,
                            Calendar.SHORT, Locale.getDefault()).toUpperCase();
                    cashInFlow.setAmount(-difference);
                    cashInFlow.setCurrencyNeutralAmount(-difference);
                    cashInFlow.setCurrency(DataHolder.getInstance().getPreferences(context).getString("currency", "INR"));
                    cashInFlow.setAtmRef("Other Income");
                    cashInFlow.setMonth(customMonth);
                    cashInFlow.setYear(customYear);
                    cashInFlow.setCustomMonth(customMonth);
                    cashInFlow.setCustomYear(customYear);
                    cashInFlow.setDate(date);
                    cashInFlow.setDay(day);
                    cashInFlow.setIsSeenByUser(true);
                    cashInFlow.setTimeInMillis(timeInMillis);
                    cashInFlow.setBankName("Cash");
                    cashInFlow.setType("Unknown Income");
                    String profile = DataHolder.getInstance().getPreferences(context).getString("selected_profile", "All Accounts");
                    // Guards against a null preference value before the case-insensitive
                    // comparison.
                    if (profile == null) profile = "";
                    if (profile.equalsIgnoreCase("Business")) {
                        cashInFlow.setMoreInfo(cashInFlow.getMoreInfo() + " #business ");
                    }
                    cashInFlow.setTags(Utils.extractTagsCsv(cashInFlow.getMoreInfo()));
                    getDatabaseHelper().getCashInFlowDao().create(cashInFlow);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
            StringBuilder sb = new StringBuilder();
            sb.append("EXCEPTION 73").append(": ").append(e.toString());
            updateServerFlags.prepareApiRequest(sb.toString());
        }

    }

    /**
     * Turns every seen row of the month back to unseen in transactions, transfers and cash
     * inflows. The three updates run in order inside one try. If one fails, the later tables keep
     * their flags and earlier updates stay applied.
     */
    public void updateUnseen(int month, int year) {
        UpdateBuilder<Transaction, Integer> updateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
        Where<Transaction, Integer> where = updateBuilder.where();
        UpdateBuilder<Transfers, Integer> updateBuilder2 = getDatabaseHelper().getTransfersDao().updateBuilder();
        Where<Transfers, Integer> where2 = updateBuilder2.where();
        UpdateBuilder<CashInFlow, Integer> updateBuilder3 = getDatabaseHelper().getCashInFlowDao().updateBuilder();
        Where<CashInFlow, Integer> where3 = updateBuilder3.where();
        try {
            updateBuilder.updateColumnValue("is_seen", false);
            where.and(where.eq("is_seen", true),
                    where.eq("custom_month", month),
                    where.eq("custom_year", year));
            updateBuilder.update();
            updateBuilder2.updateColumnValue("is_seen", false);
            where2.and(where2.eq("is_seen", true),
                    where2.eq("custom_month", month),
                    where2.eq("custom_year", year));
            updateBuilder2.update();
            updateBuilder3.updateColumnValue("is_seen", false);
            where3.and(where3.eq("is_seen", true),
                    where3.eq("custom_month", month),
                    where3.eq("custom_year", year));
            updateBuilder3.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 144").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
    }

    /**
     * Returns -1 whether or not the insert succeeded. Failures are only printed and reported.
     */
    public int insertDataIntoAccountTable(ArrayList<Accounts> accountList) {
        try {
            databaseHelper.getAccountsDao().create(accountList);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 108-1").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
        return -1;
    }

    public void insertDataIntoCategoryTable(Category category) {
        try {
            databaseHelper.getCategoryDao().create(category);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 103").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
    }

    public void insertDataIntoMerchantMappingTable(MerchantMapping mm) {
        try {
            databaseHelper.getMerchantMappingDao().create(mm);
            // Runs only after the merchant mapping was created. A failed insert jumps to the catch
            // and leaves the description mapping in place.
            KhataAutoMappingHelper.deleteDescriptionMapping(context, mm.getMerchantName());
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 114").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
    }

    public void insertDataIntoTempSmsTable(TempSms tempSms) {
        try {
            databaseHelper.getTempSmsDao().create(tempSms);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                // The report carries the message body, the sender and the id together with the
                // exception and its cause.
                sb.append("EXCEPTION 100").append(": ").append("msg:").append(tempSms.getBody()).append(" ,")
                        .append("sender:").append(tempSms.getSender()).append(" .")
                        .append("id:").append(tempSms.getId()).append(" ,")
                        .append("e:").append(e.toString())
                        .append("cause: ").append(e.getCause());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
    }

    public void insertDataIntoTransactionTypeTable(List<TransactionType> list) {
        try {
            databaseHelper.getTransactionTypesDao().create(list);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 119").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
    }

    /**
     * Metadata goes onto the first bill that accepts it, and bills get no duplicate check. The
     * context is consumed only after the batch is created, so a failed insert leaves it for the
     * next attempt.
     */
    public void insertDataInToBillsTable(ArrayList<Bills> list) {
        try {
            boolean rawMetadataApplied = false;
            if (list != null) {
                for (Bills bill : list) {
                    if (applyRawAutomationMetadata(bill)) {
                        rawMetadataApplied = true;
                        break;
                    }
                }
            }
            getDatabaseHelper().getBillDao().create(list);
            markRawAutomationMetadataConsumed(rawMetadataApplied);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 151-1").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
    }


    /**
     * Inserts cash inflows and skips any that match an existing entry from another automation
     * source. Only the first entry that accepts the thread's metadata receives it.
     */
    public void insertDataIntoCashInFlowTable(ArrayList<CashInFlow> cashInList) {
        try {
            ArrayList<CashInFlow> importableList = new ArrayList<>();
            boolean rawMetadataRequested = false;
            boolean rawMetadataApplied = false;
            if (cashInList != null) {
                for (CashInFlow cashInFlow : cashInList) {
                    boolean metadataAppliedToCandidate = false;
                    // Once metadata has been applied, later entries do not ask for it again, so
                    // the same metadata never lands on two rows.
                    if (!rawMetadataRequested && applyRawAutomationMetadata(cashInFlow)) {
                        rawMetadataRequested = true;
                        metadataAppliedToCandidate = true;
                    }
                    CashInFlow existingCrossSourceEntry = findCrossAutomationDuplicate(cashInFlow);
                    if (existingCrossSourceEntry != null) {
                        // The entry carrying the metadata is a duplicate and is dropped. The
                        // context is consumed now so it cannot attach to a later insert.
                        if (metadataAppliedToCandidate) {
                            rawMetadataApplied = true;
                            markRawAutomationMetadataConsumed(true);
                        }
                        continue;
                    }
                    importableList.add(cashInFlow);
                }
            }
            // When every entry is a duplicate nothing is created. In that case the context is
            // consumed only if its carrier was dropped above.
            if (!importableList.isEmpty()) {
                databaseHelper.getCashInFlowDao().create(importableList);
                // Consumes the context only after its carrier was actually written. If the carrier
                // was dropped, it was already consumed above and this passes false.
                markRawAutomationMetadataConsumed(rawMetadataRequested && !rawMetadataApplied);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 121").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
    }


    /**
     * Same duplicate and metadata rules as the cash inflow import.
     */
    public void insertDataIntoTransactionTable(ArrayList<Transaction> transactionList) {
        try {
            ArrayList<Transaction> importableList = new ArrayList<>();
            boolean rawMetadataRequested = false;
            boolean rawMetadataApplied = false;
            if (transactionList != null) {
                for (Transaction transaction : transactionList) {
                    boolean metadataAppliedToCandidate = false;
                    if (!rawMetadataRequested && applyRawAutomationMetadata(transaction)) {
                        rawMetadataRequested = true;
                        metadataAppliedToCandidate = true;
                    }
                    Transaction existingCrossSourceEntry = findCrossAutomationDuplicate(transaction);
                    if (existingCrossSourceEntry != null) {
                        if (metadataAppliedToCandidate) {
                            rawMetadataApplied = true;
                            markRawAutomationMetadataConsumed(true);
                        }
                        continue;
                    }
                    importableList.add(transaction);
                }
            }
            if (!importableList.isEmpty()) {
                databaseHelper.getTransactionDao().create(importableList);
                markRawAutomationMetadataConsumed(rawMetadataRequested && !rawMetadataApplied);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 75").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
    }

    /**
     * Same duplicate and metadata rules as the cash inflow import. Amounts are normalized before
     * the duplicate check.
     */
    public void insertDataIntoTransferTable(ArrayList<Transfers> transfersList) {
        try {
            ArrayList<Transfers> importableList = new ArrayList<>();
            boolean rawMetadataRequested = false;
            boolean rawMetadataApplied = false;
            if (transfersList != null) {
                for (Transfers transfers : transfersList) {
                    boolean metadataAppliedToCandidate = false;
                    if (!rawMetadataRequested && applyRawAutomationMetadata(transfers)) {
                        rawMetadataRequested = true;
                        metadataAppliedToCandidate = true;
                    }
                    // Normalizing before the lookup means the duplicate check compares the amount
                    // in the form it will be stored.
                    normalizeKhataTransferAmount(transfers);
                    Transfers existingCrossSourceEntry = findCrossAutomationDuplicate(transfers);
                    if (existingCrossSourceEntry != null) {
                        if (metadataAppliedToCandidate) {
                            rawMetadataApplied = true;
                            markRawAutomationMetadataConsumed(true);
                        }
                        continue;
                    }
                    importableList.add(transfers);
                }
            }
            if (!importableList.isEmpty()) {
                databaseHelper.getTransfersDao().create(importableList);
                markRawAutomationMetadataConsumed(rawMetadataRequested && !rawMetadataApplied);
                // Khata balances are recalculated only for transfers that were inserted, not for
                // skipped duplicates.
                KhataManager.recalculateKhataAccountBalance(context, importableList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 135").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
    }

    /**
     * Marks unseen transactions of one category and custom month as seen. Unlike the unseen count
     * below, rows with fo set are included here.
     */
    public void updateSeenFlagInTransactionTable(String category, int month, int year) {
        UpdateBuilder<Transaction, Integer> updateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
        Where<Transaction, Integer> where = updateBuilder.where();
        try {
            updateBuilder.updateColumnValue("is_seen", true);
            where.and(where.eq("is_seen", false),
                    where.eq("custom_month", month),
                    where.eq("custom_year", year),
                    where.eq("category", category));
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 96").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
    }

    /**
     * Returns the first non-cancelled transfer inside the time window and amount tolerance that
     * has a different automation source group and the same known bank. Returns null if there is
     * none. Entries whose source group is 0, or whose time is not positive, are never checked.
     */
    private Transfers findCrossAutomationDuplicate(Transfers transfers) throws SQLException {
        int sourceGroup = getAutomationSourceGroup(transfers.getSource(), transfers.isCreatedByUser(), transfers.getTemplateId());
        if (sourceGroup == 0 || transfers.getTimeInMillis() <= 0) {
            return null;
        }

        QueryBuilder<Transfers, Integer> queryBuilder = databaseHelper.getTransfersDao().queryBuilder();
        Where<Transfers, Integer> where = queryBuilder.where();
        where.and(
                where.between("time_in_millis",
                        transfers.getTimeInMillis() - AUTOMATION_DUPLICATE_WINDOW_MILLIS,
                        transfers.getTimeInMillis() + AUTOMATION_DUPLICATE_WINDOW_MILLIS),
                where.between("amount",
                        transfers.getAmount() - AUTOMATION_DUPLICATE_AMOUNT_TOLERANCE,
                        transfers.getAmount() + AUTOMATION_DUPLICATE_AMOUNT_TOLERANCE),
                where.eq("is_cancelled", false));

        // Candidates are tried in query result order, and the first one that passes both checks is
        // returned.
        List<Transfers> potentialDuplicates = queryBuilder.query();
        for (Transfers existingTransfer : potentialDuplicates) {
            int existingSourceGroup = getAutomationSourceGroup(existingTransfer.getSource(),
                    existingTransfer.isCreatedByUser(), existingTransfer.getTemplateId());
            if (!hasDifferentSmsEmailAutomationSource(sourceGroup, existingSourceGroup)) {
                continue;
            }
            if (!isSameKnownBank(transfers.getBankName(), existingTransfer.getBankName())) {
                continue;
            }
            return existingTransfer;
        }
        return null;
    }
    /**
     * Rows with fo set are excluded from the count. The method also returns 0 after a query
     * failure, not only when nothing matches.
     */
    public long fetchUnSeenTransactionCount(String category, int month, int year) {
        QueryBuilder<Transaction, Integer> queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = queryBuilder.where();
        try {
            where.and(where.eq("is_seen", false), where.eq("custom_month", month),
                    where.eq("custom_year", year), where.eq("category", category),
                    where.eq("fo", false));
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 98").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
            return 0;
        }
    }

    /**
     * Returns the distinct notes of Misc transactions from the given time up to now. It keeps only
     * rows the user did not map, create or move, and skips generic merchant names. After a query
     * error it returns whatever was collected before the failure.
     */
    public ArrayList<String> getMiscMerChantList(long createdAfterTimememInMillis) {
        ArrayList<String> miscMerChantList = new ArrayList<>();
        QueryBuilder<Transaction, Integer> qb = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = qb.where();

        List<String> genericMerchantList = Utils.getGenericMerchantList();
        try {
            where.and(where.eq("category", "Misc"), where.eq("is_user_defined_mapping", false),
                    where.eq("is_created_by_user", false), where.eq("is_moved_by_user", false),
                    where.not().in("note", genericMerchantList),
                    where.between("time_in_millis", createdAfterTimememInMillis, System.currentTimeMillis()));
            // Only the note column is selected, so element 0 of each raw row is the note.
            qb.distinct().selectColumns("note");
            GenericRawResults<String[]> genericRawResults = qb.queryRaw();
            // page through the results
            Iterator<String[]> iterator = genericRawResults.iterator();
            while (iterator.hasNext()) {
                String[] next = iterator.next();
                miscMerChantList.add(next[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder sb = new StringBuilder();
                sb.append("EXCEPTION 76.a").append(": ").append(e.toString());
                updateServerFlags.prepareApiRequest(sb.toString());
            }
        }
        return miscMerChantList;
    }
}
