package com.dalsaro.databasemanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.constraintlayout.core.parser.QueryHelper;
import androidx.core.content.ContextCompat;
import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Template;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.BudgetRepository;
import com.dalsaro.util.ExpenseReportQueryHelper;
import com.dalsaro.util.KhataAutoMappingHelper;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.MyNotifications;
import com.dalsaro.util.ReportCategoryExclusionRepository;
import com.dalsaro.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseManager {

    private static final int AUTOMATION_SOURCE_NONE = 0;
    private static final int AUTOMATION_SOURCE_SMS = 1;
    private static final int AUTOMATION_SOURCE_EMAIL = 2;
    private static final int SOURCE_SMS = 4;
    private static final int SOURCE_SMS_PROCESSED = 6;
    private static final int SOURCE_EMAIL_INBOX = 8;
    private static final int SOURCE_EMAIL_INBOX_PROCESSED = 9;
    private static final long CROSS_AUTOMATION_DUPLICATE_WINDOW_MILLIS = 30L * 60L * 1000L;
    private static final float CROSS_AUTOMATION_DUPLICATE_AMOUNT_TOLERANCE = 0.05f;
    private static DatabaseManager instance;
    /**
     * Kept per thread so metadata set for one insert is not seen by inserts on other threads. It
     * stays on the thread until clearRawAutomationInsertContext removes it.
     */
    private static final ThreadLocal<RawAutomationInsertContext> RAW_AUTOMATION_INSERT_CONTEXT = new ThreadLocal<>();
    /**
     * app database interface
     */
    private DatabaseHelper databaseHelper;
    /**
     * context object of application
     */
    private Context context;

    public static void setRawAutomationInsertContext(RawAutomationInsertContext context) {
        RAW_AUTOMATION_INSERT_CONTEXT.set(context);
    }

    public static void clearRawAutomationInsertContext() {
        RAW_AUTOMATION_INSERT_CONTEXT.remove();
    }

    private DatabaseManager(Context context) {
        databaseHelper = new DatabaseHelper(context);
        this.context = context;

    }

    /**
     * The first caller's context is kept for the life of the instance. Contexts passed on later
     * calls are ignored.
     */
    public static DatabaseManager getDataBaseManager(Context context) {

        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    // Adds the canonical, supported currency code unless it equals the excluded one.
    private void addCurrencyForMap(LinkedHashSet<String> currencies, String currency, String excludedCurrency) {
        // A null currency, or one with no canonical code, adds nothing. Comparison with the
        // excluded code ignores case.
        if (currency != null) {
            String canonicalCurrency = Utils.getCanonicalCurrencyCode(context, currency);
            if (!canonicalCurrency.isEmpty()) {
                String canonicalExcluded = Utils.getCanonicalCurrencyCode(context, excludedCurrency);
                if (Utils.isSupportedCurrencyCode(canonicalCurrency) && (canonicalExcluded == null
                        || canonicalExcluded.isEmpty()
                        || !canonicalCurrency.equalsIgnoreCase(canonicalExcluded))) {
                    currencies.add(canonicalCurrency);
                }
            }
        }
    }

    /**
     * Copies the pending thread context onto the transaction and returns true only when it did. It
     * returns false when there is no context, the context is already consumed, or the transaction
     * is null. The filter-out flag is only ever set here, never cleared.
     */
    private boolean applyRawAutomationMetadata(Transaction transaction) {
        RawAutomationInsertContext context = RAW_AUTOMATION_INSERT_CONTEXT.get();
        if (context == null || RawAutomationInsertContext.isConsumed(context) || transaction == null) {
            return false;
        }
        transaction.setFirebaseId(RawAutomationInsertContext.getFirebaseId(context));
        transaction.setOwnerId(RawAutomationInsertContext.getOwnerId(context));
        transaction.setUpdatedBy(RawAutomationInsertContext.getUpdatedBy(context));
        transaction.setUpdatedAt(RawAutomationInsertContext.getUpdatedAt(context));
        transaction.setSource(RawAutomationInsertContext.getSource(context));
        if (RawAutomationInsertContext.isFilterOut(context)) {
            transaction.setFilterOut(true);
        }
        return true;
    }

    /**
     * The context is marked consumed only after a successful apply, so one context tags at most
     * one transaction.
     */
    private void markRawAutomationMetadataConsumed(boolean consumed) {
        if (consumed) {
            RawAutomationInsertContext context = RAW_AUTOMATION_INSERT_CONTEXT.get();
            if (context != null) {
                RawAutomationInsertContext.markConsumed(context);
            }
        }
    }

    /**
     * Only transfers with a non-empty khata mapping are forced positive. All others keep their
     * sign.
     */
    private void normalizeKhataTransferAmount(Transfers transfers) {
        if (transfers == null || transfers.getKhataMapping() == null || transfers.getKhataMapping().isEmpty()) {
            return;
        }
        transfers.setAmount(Math.abs(transfers.getAmount()));
    }

    /**
     * The cash entry's sign comes from the transfer type, not the incoming amount. A -200 INCOME
     * transfer becomes +200, and a +200 TRANSFER becomes -200.
     */
    public void addTransferInCIH(DatabaseManager databaseManager, Transfers transfers) {

        CashInFlow cashInFlow = Utils.convertTransferToCIH(transfers, "TR-to-CIH");
        float transferAmount = Math.abs(cashInFlow.getAmount());
        float neutralTransferAmount = Math.abs(cashInFlow.getCurrencyNeutralAmount());
        if (isCashInflowTransferType(transfers.getType())) {
            cashInFlow.setAmount(transferAmount);
            cashInFlow.setCurrencyNeutralAmount(neutralTransferAmount);
        } else {
            cashInFlow.setAmount(-transferAmount);
            cashInFlow.setCurrencyNeutralAmount(-neutralTransferAmount);
        }
        cashInFlow.setBankName("Cash");
        SharedPreferences pref = DataHolder.getInstance().getPreferences(context);
        String profile = pref.getString("selected_profile", "All Accounts");
        if (profile != null && profile.equalsIgnoreCase("Business")) {
            String moreInfo = cashInFlow.getMoreInfo();
            moreInfo = moreInfo + " #business ";
            cashInFlow.setMoreInfo(moreInfo);
        }
        // Tags are extracted after the business marker is appended, so they include that text.
        cashInFlow.setTags(Utils.extractTagsCsv(cashInFlow.getMoreInfo()));
        // Stores the transfer id as text to link the cash entry back to its transfer.
        cashInFlow.setTrxn_id("" + transfers.getId());
        cashInFlow.setType("Cash Transfer");
        databaseManager.insertDataIntoCashInFlowTable(cashInFlow);
    }

    /**
     * Returns true at the first table with a non-empty image_path. Any exception yields false.
     */
    public boolean anyImageAttachedTransactionPresent() {
        QueryBuilder queryBuilder = QueryHelper.transactionQueryBuilder(this);
        try {
            queryBuilder.where().ne("image_path", "");
            if (queryBuilder.countOf() > 0) {
                return true;
            }
            queryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
            queryBuilder.where().ne("image_path", "");
            if (queryBuilder.countOf() > 0) {
                return true;
            }
            queryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
            queryBuilder.where().ne("image_path", "");
            if (queryBuilder.countOf() > 0) {
                return true;
            }

            queryBuilder = getDatabaseHelper().getBillDao().queryBuilder();
            queryBuilder.where().ne("image_path", "");
            return queryBuilder.countOf() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Tries to extend every bill with status 2 that belongs to a recurring series. Failures are
     * silently ignored.
     */
    public void addRecurringBills() {
        QueryBuilder queryBuilder = QueryHelper.billsQueryBuilder(this);
        Where where = queryBuilder.where();
        try {
            where.and(where.eq("bill_status", 2), where.gt("recurring_id", 0));
            List<Bills> list = queryBuilder.query();
            if (list != null && list.size() > 0) {
                for (Bills bill : list) {
                    addNextRecurringBill(bill.getId());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the user is not authorised, the bill is missing or not recurring, or its
     * template is 987654331 or unhandled. It also returns null when a later-due bill already
     * exists in the series. Otherwise it resets the loaded bill and inserts it with the next due
     * date.
     */
    public Bills addNextRecurringBill(int billId) {
        if (!Utils.isUserAuthorised(context))
            return null;
        QueryBuilder queryBuilder = QueryHelper.billsQueryBuilder(this);
        try {
            queryBuilder.where().eq("id", billId);

            if (queryBuilder.countOf() == 1) {
                Bills currentBill = (Bills) queryBuilder.queryForFirst();
                if (currentBill.getRecurringID() > 0 && (currentBill.getTemplateIdBill() != 987654331)) {
                    // A later-due bill in the same series blocks generation, so repeated calls
                    // create at most one next bill.
                    queryBuilder.where().eq("recurring_id", currentBill.getRecurringID()).and().gt("bill_due_time_in_millis", currentBill.getBillDueTimeInMillis());
                    long count = queryBuilder.countOf();
                    if (count == 0) {
                        String reference = null;
                        int days = 10;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(currentBill.getBillDueTimeInMillis());
                        // Calendar.add clamps to the month end. A 31 Jan due date becomes 28 or 29
                        // Feb, and later months then stay on that day.
                        if (currentBill.getTemplateIdBill() == 987654327) {
                            calendar.add(Calendar.MONTH, 1);
                            days = 10;
                            reference = "This is a monthly recurring bill and DalsaRo will re-generate this bill 10 days before next due date. ";
                        } else if (currentBill.getTemplateIdBill() == 987654333) {
                            calendar.add(Calendar.MONTH, 2);
                            days = 10;
                            reference = "This is a bi-monthly recurring bill and app will re-generate this bill 10 days before next due date. ";
                        } else if (currentBill.getTemplateIdBill() == 987654328) {
                            calendar.add(Calendar.MONTH, 3);
                            days = 20;
                            reference = "This is a quarterly recurring bill and DalsaRo will re-generate this bill 20 days before next due date. ";
                        } else if (currentBill.getTemplateIdBill() == 987654329) {
                            calendar.add(Calendar.MONTH, 6);
                            days = 20;
                            reference = "This is a half-yearly recurring bill and DalsaRo will re-generate this bill 20 days before next due date. ";
                        } else if (currentBill.getTemplateIdBill() == 987654330) {
                            calendar.add(Calendar.YEAR, 1);
                            days = 20;
                            reference = "This is a yearly recurring bill and DalsaRo will re-generate this bill 20 days before next due date. ";
                        } else
                            return null;
                        currentBill.setBillDueTimeInMillis(calendar.getTimeInMillis());
                        // Clears all paid and acknowledgement state so the new bill starts unpaid.
                        currentBill.setBillStatus(0);
                        currentBill.setBillPaidAckTimeInMillis(0);
                        currentBill.setBillPaidTimeInMillis(0);
                        currentBill.setAckTimestamp(0);
                        currentBill.setAmountPaid(0);
                        // The generate time is the new due date minus the lead days. With a
                        // monthly bill due 15 Apr it becomes 5 Apr.
                        calendar.add(Calendar.DAY_OF_YEAR, -1 * days);
                        currentBill.setBillGenerateTimeInMillis(calendar.getTimeInMillis());
                        currentBill.setHops("MNL");
                        currentBill.setBillReference(reference);
                        Calendar currentCalender = Calendar.getInstance();
                        currentCalender.setTimeInMillis(System.currentTimeMillis());
                        String date = currentCalender.get(Calendar.DAY_OF_MONTH) + "-" + Utils.getMonth(currentCalender.get(Calendar.MONTH)) + "-" + currentCalender.get(Calendar.YEAR);
                        currentBill.setDate(date);
                        insertDataInToBillsTable(currentBill);
                        return currentBill;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A zero balance creates nothing and counts as success. Otherwise the absolute amount is
     * stored and the type carries the sign: -1500 becomes a 1500 WALLET TRANSFER IN. Returns false
     * if anything throws.
     */
    private boolean createInitialBalanceTransaction(Accounts accounts, float openingBalance) {
        if (openingBalance == 0f) {
            return true;
        }

        try {
            Transfers transfer = new Transfers();
            transfer.setAmount(Math.abs(openingBalance));
            transfer.setNote("Initial a/c balance entry");
            transfer.setBankName("ACCOUNT");
            Calendar transferDate = Calendar.getInstance();
            transfer.setTimeInMillis(transferDate.getTimeInMillis());
            int[] monthYear = Utils.getUpdatedMonthYear(
                    context,
                    transferDate.getTimeInMillis(),
                    transferDate.get(Calendar.MONTH),
                    transferDate.get(Calendar.YEAR)
            );
            transfer.setCustomMonth(monthYear[0]);
            transfer.setCustomYear(monthYear[1]);
            transfer.setCurrency(Utils.getConfiguredCurrency(context));

            if (openingBalance > 0f) {
                transfer.setType("TRANSFER");
            } else {
                transfer.setType("WALLET TRANSFER IN");
            }

            // Khata and loan accounts are mapped as "bank-account", or just the bank when the
            // account is empty.
            if (accounts.getAccountType().equalsIgnoreCase("KHATA") || accounts.getAccountType().equalsIgnoreCase("LOAN")) {
                String bankName = accounts.getBankName();
                if (!accounts.getAccount().isEmpty()) {
                    bankName = bankName + '-' + accounts.getAccount();
                }
                transfer.setKhataMapping(bankName);
            }

            insertDataIntoTransferTable(transfer);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks for the same event recorded by the other of SMS and email automation. A match must be
     * within ±30 minutes and ±0.05 in amount, not cancelled, and carry the same non-blank bank
     * name. For example, a candidate of 500.00 at 10:00 matches rows from 9:30 to 10:30 with
     * amounts from 499.95 to 500.05. Returns the first such row, or null.
     */
    private Transaction findCrossAutomationDuplicate(Transaction candidate) throws SQLException {
        int candidateSourceGroup = getAutomationSourceGroup(
                candidate.getSource(),
                candidate.isCreatedByUser(),
                candidate.getTemplateId()
        );
        // Manual entries and rows without a positive time are never checked for duplicates.
        if (candidateSourceGroup == AUTOMATION_SOURCE_NONE || candidate.getTimeInMillis() <= 0) {
            return null;
        }

        QueryBuilder<Transaction, Integer> transactionQueryBuilder = databaseHelper.getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = transactionQueryBuilder.where();
        where.and(
                where.between(
                        "time_in_millis",
                        candidate.getTimeInMillis() - CROSS_AUTOMATION_DUPLICATE_WINDOW_MILLIS,
                        candidate.getTimeInMillis() + CROSS_AUTOMATION_DUPLICATE_WINDOW_MILLIS
                ),
                where.between(
                        "amount",
                        candidate.getAmount() - CROSS_AUTOMATION_DUPLICATE_AMOUNT_TOLERANCE,
                        candidate.getAmount() + CROSS_AUTOMATION_DUPLICATE_AMOUNT_TOLERANCE
                ),
                where.eq("is_cancelled", false)
        );

        for (Transaction existing : transactionQueryBuilder.query()) {
            int existingSourceGroup = getAutomationSourceGroup(
                    existing.getSource(),
                    existing.isCreatedByUser(),
                    existing.getTemplateId()
            );
            // Rows from the same automation group are skipped, so only SMS-versus-email pairs
            // count as duplicates.
            if (!hasDifferentSmsEmailAutomationSource(candidateSourceGroup, existingSourceGroup)) {
                continue;
            }
            if (isSameKnownBank(candidate.getBankName(), existing.getBankName())) {
                return existing;
            }
        }
        return null;
    }

    /**
     * Null or blank names never match, so rows without a bank name are never reported as
     * duplicates.
     */
    private boolean isSameKnownBank(String first, String second) {
        return first != null
                && second != null
                && !first.trim().isEmpty()
                && !second.trim().isEmpty()
                && first.trim().equalsIgnoreCase(second.trim());
    }

    private boolean isCashInflowTransferType(String type) {
        return type != null && (
                type.equalsIgnoreCase("WALLET TRANSFER IN")
                        || type.equalsIgnoreCase("INCOME")
                        || type.equalsIgnoreCase("PAYMENT RECEIPT")
        );
    }

    /**
     * The result is never empty. The empty owner id is added when no owners are selected, when the
     * current owner is among them, or when the combined selection is active. Repository errors
     * leave the list empty, which yields just the empty id.
     */
    private List<String> getBudgetOwnerIdsForExpenseFilter(Context context) {
        List<String> ownerIds = new ArrayList<>();
        try {
            ownerIds.addAll(BudgetRepository.getSelectedOwnerIdsForSpending(context));
        } catch (Exception ignored) {
        }

        String currentOwnerId = "";
        try {
            currentOwnerId = BudgetRepository.getCurrentOwnerId(context);
        } catch (Exception ignored) {
        }

        if (!ownerIds.contains("") && (ownerIds.isEmpty() || ownerIds.contains(currentOwnerId)
                || "__combined_budget_owners__".equals(BudgetRepository.getSelectedOwnerId(context)))) {
            ownerIds.add("");
        }
        if (ownerIds.isEmpty()) {
            ownerIds.add("");
        }
        return ownerIds;
    }

    /**
     * Shifts the period total for items whose mapped transaction lies outside this custom month
     * and year. A cashback or refund is subtracted when its mapped row is excluded from reports or
     * in another period. An expense adds its mapped row's amount when that row is reported and in
     * another period. For example, 1000 with a 200 refund of last month's expense gives 800.
     */
    private float adjustCBREOutsideWindow(List<Transaction> transactionList,
                                          float amount) {
        QueryBuilder queryBuilder = QueryHelper.transactionQueryBuilder(this);
        if (transactionList != null && transactionList.size() > 0) {
            queryBuilder.reset();
            for (Transaction transaction : transactionList) {
                if (transaction.getType().equalsIgnoreCase("CASHBACK") ||
                        transaction.getType().equalsIgnoreCase("REFUND")) {
                    try {
                        // -1 means no mapped transaction. A failed lookup is printed and only that
                        // item is skipped.
                        if (transaction.getMappedTrxnID() != -1) {
                            queryBuilder.where().eq("id", transaction.getMappedTrxnID());
                            if (queryBuilder.countOf() == 1) {
                                Transaction mapped = (Transaction) queryBuilder.queryForFirst();
                                if (ExpenseReportQueryHelper.isTransactionExcludedFromReports(context, mapped)) {
                                    amount -= transaction.getCurrencyNeutralAmount();
                                } else if ((mapped.getCustomMonth() != transaction.getCustomMonth()) || (mapped.getCustomYear() != transaction.getCustomYear()))
                                    amount -= transaction.getCurrencyNeutralAmount();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (transaction.getType().equalsIgnoreCase("EXPENSE") ||
                        transaction.getType().equalsIgnoreCase("WALLET EXPENSE")) {
                    try {
                        if (transaction.getMappedTrxnID() != -1) {
                            queryBuilder.where().eq("id", transaction.getMappedTrxnID());
                            if (queryBuilder.countOf() == 1) {
                                Transaction mapped = (Transaction) queryBuilder.queryForFirst();
                                if (!ExpenseReportQueryHelper.isTransactionExcludedFromReports(context, mapped)
                                        && ((mapped.getCustomMonth() != transaction.getCustomMonth()) || (mapped.getCustomYear() != transaction.getCustomYear())))
                                    amount += mapped.getCurrencyNeutralAmount();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return amount;
    }

    /**
     * Tries to link a cashback transaction to the expense it pays back, going through stricter to
     * looser levels that are recorded in hops as L1, L2, L2a, L3.1, L4 and L5. On a match, both
     * rows are updated and the expense id is returned. Otherwise it returns -1, which covers no
     * match, an ambiguous id match and any exception. orderId, pnr, trxnId, merchantName and
     * cashbackType are always dereferenced, so a null one ends in the catch and returns -1.
     */
    public int attachCashbackWithBaseTransaction(int cashbackTrxnId, String bankName, String merchantName, long originalTimeMillis, long batchTimeStampFirst, float amount, String trxnId, String orderId, String pnr, float cashbackAmount, String cashbackType, boolean isSeen, String category) {
        String matchLimit = merchantName;
        // One query builder and one update builder are reused by every level. Each is reset before
        // reuse so clauses from an earlier level never combine with the next one.
        QueryBuilder<Transaction, Integer> queryBuilderWallets = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> whereQueryWallet = queryBuilderWallets.where();
        UpdateBuilder<Transaction, Integer> updateBuilderWallets= getDatabaseHelper().getTransactionDao().updateBuilder();
        Where<Transaction, Integer> whereUpdateWallet = updateBuilderWallets.where();


        try {
            // Level 1 matches by identifier. trxnId has priority over pnr, and pnr over orderId.
            // Only one of them is used even when several are given.
            if (!orderId.isEmpty() || !pnr.isEmpty() || !trxnId.isEmpty()) {
                if (!trxnId.isEmpty()) {
                    whereQueryWallet.and(whereQueryWallet.eq("bank_name", bankName), whereQueryWallet.eq("trxn_id", trxnId), whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE")), whereQueryWallet.eq("is_cancelled", false), whereQueryWallet.eq("mapped_trxn_id", -1), whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));
                } else if (!pnr.isEmpty()) {
                    whereQueryWallet.and(whereQueryWallet.eq("bank_name", bankName), whereQueryWallet.eq("pnr", pnr), whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE")), whereQueryWallet.eq("is_cancelled", false), whereQueryWallet.eq("mapped_trxn_id", -1), whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));
                } else {
                    // The order id is matched as a suffix. For example, orderId "789" matches a
                    // stored "OD123789".
                    whereQueryWallet.and(whereQueryWallet.eq("bank_name", bankName), whereQueryWallet.like("order_id", "%" + orderId), whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE")), whereQueryWallet.eq("is_cancelled", false), whereQueryWallet.eq("mapped_trxn_id", -1), whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));
                }
                queryBuilderWallets.orderBy("time_in_millis", true);
                // Only a unique match is attached. Zero matches fall through to the merchant-name
                // levels.
                if (queryBuilderWallets.countOf() == 1) {
                    Transaction trxnDB = queryBuilderWallets.queryForFirst();

                    // Reset before building the update so the builder carries only the id clause
                    // added below.
                    whereUpdateWallet.reset();
                    updateBuilderWallets.reset();
                    Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                    where2.eq("id", trxnDB.getId());
                    // Every level keeps this pattern. The expense gets mapped_trxn_id set to the
                    // cashback id, and the cashback gets the expense id. Both are flagged for
                    // resending to the server. The expense's hops is prefixed, so "X" becomes
                    // "CB-ATCH:L1:42, X" for cashback 42. The cashback's hops is overwritten, not
                    // prefixed.
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L1:" + cashbackTrxnId + ", " + trxnDB.getHops());
                    if (!isSeen) {
                        // Exactly one row of the pair ends up seen. The expense is seen when it is
                        // older than originalTimeMillis, and the cashback is seen otherwise.
                        updateBuilderWallets.updateColumnValue("is_seen", trxnDB.getTimeInMillis() < originalTimeMillis);
                        // The expense takes the cashback's category only when the expense is
                        // "Misc" and the cashback is not. The cashback branch below mirrors this,
                        // so both rows end with the same category.
                        if (trxnDB.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        }
                    }
                    updateBuilderWallets.update();

                    // Now store in the trxnDB to cashback with current transaction detail
                    where2.reset();
                    updateBuilderWallets.reset();
                    updateBuilderWallets.where().eq("id", cashbackTrxnId);
                    // The cashback copies custom_month, custom_year and reim from the expense so
                    // both count in the same period.
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", trxnDB.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", trxnDB.getCustomMonth()).updateColumnValue("custom_year", trxnDB.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L1:" + trxnDB.getId()).updateColumnValue("reim", trxnDB.getReimbursable());
                    if (!isSeen) {
                        updateBuilderWallets.updateColumnValue("is_seen", trxnDB.getTimeInMillis() >= originalTimeMillis);

                        if (trxnDB.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        } else {
                            updateBuilderWallets.updateColumnValue("category", trxnDB.getCategory());
                        }
                    }
                    updateBuilderWallets.update();
                    return trxnDB.getId();
                } else {
                    // Several rows sharing one identifier are treated as ambiguous. The method
                    // returns -1 at once instead of trying looser levels.
                    if (queryBuilderWallets.countOf() > 1) {
                        return -1;
                    }
                }
                // Clears the identifier clauses so the merchant-name level starts from an empty
                // where.
                whereQueryWallet.reset();
                queryBuilderWallets.reset();
                whereQueryWallet = queryBuilderWallets.where();
            }
            // Prefixes of the merchant name used to match the note
            String matchName;
            // For "AMAZONPAY", matchName is "AMAZ" and matchLimit is "AMAZON". With 4 or 5
            // characters, matchLimit stays the full name. Under 4 characters, both are the full
            // name.
            if (merchantName.length() >= 4) {
                matchName = merchantName.substring(0, 4);
                if (merchantName.length() >= 6) {
                    matchLimit = merchantName.substring(0, 6);
                }
            } else {
                matchName = matchLimit;
            }
            // This level is skipped for an empty merchant name. It is also skipped when the bank
            // name contains the merchant prefix, compared case-insensitively.
            if (!matchLimit.isEmpty() && !bankName.toUpperCase().contains(matchLimit.toUpperCase())) {

                Where<Transaction, Integer> smsMatch = whereQueryWallet.eq("bank_name", bankName);
                // The note must contain the 6-character prefix or start with the 4-character
                // prefix.
                Where<Transaction, Integer> noteMatch = whereQueryWallet.or(whereQueryWallet.like("note", new SelectArg("%" + matchLimit + "%")), whereQueryWallet.like("note", new SelectArg(matchName + "%")));
                Where<Transaction, Integer> amountMatch = whereQueryWallet.ge("amount", amount);
                Where<Transaction, Integer> cancelled = whereQueryWallet.eq("is_cancelled", false);
                // Check this cashback trxn timestamp to be later than this duration
                Where<Transaction, Integer> timeStampStart = whereQueryWallet.between("time_in_millis", originalTimeMillis - 7 * 24 * 60 * 60 * 1000, batchTimeStampFirst + 2 * 60 * 1000);
                Where<Transaction, Integer> payment = whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE"));
                Where<Transaction, Integer> notCashback = whereQueryWallet.eq("mapped_trxn_id", -1);
                // Every level except the last excludes rows carrying the no-SMS marker. Every
                // level requires mapped_trxn_id -1, so an expense is linked at most once.
                whereQueryWallet.and(smsMatch, noteMatch, amountMatch, cancelled, timeStampStart, payment, notCashback, whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));

                if (queryBuilderWallets.countOf() == 1) {
                    Transaction trxnWallets = queryBuilderWallets.queryForFirst();

                    whereUpdateWallet.reset();
                    updateBuilderWallets.reset();
                    Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                    where2.eq("id", trxnWallets.getId());
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L2:" + cashbackTrxnId + ", " + trxnWallets.getHops());
                    if (!isSeen) {
                        updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() < originalTimeMillis);

                        if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        }
                    }
                    updateBuilderWallets.update();

                    // Now store in the trxnWallets to cashback with current transaction detail
                    where2.reset();
                    updateBuilderWallets.reset();
                    updateBuilderWallets.where().eq("id", cashbackTrxnId);
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", trxnWallets.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", trxnWallets.getCustomMonth()).updateColumnValue("custom_year", trxnWallets.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L2:" + trxnWallets.getId()).updateColumnValue("reim", trxnWallets.getReimbursable());
                    if (!isSeen) {
                        updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() >= originalTimeMillis);
                        if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        } else {
                            updateBuilderWallets.updateColumnValue("category", trxnWallets.getCategory());
                        }
                    }

                    updateBuilderWallets.update();
                    return trxnWallets.getId();

                } else {
                    // Several candidates are resolved by time here, unlike the identifier level.
                    if (queryBuilderWallets.countOf() > 1) {
                        // More than one match: take the one closest in time to the batch timestamp
                        long delta = 60 * 24 * 60 * 60 * 1000L; // 60 days
                        // Candidates more than 60 days from batchTimeStampFirst are never picked.
                        // The L makes the product 5,184,000,000 a long, which exceeds the int
                        // range. The strict < keeps the first of equally close rows.
                        Transaction mostLikelyTrxn = null;
                        for (Transaction trxnDB : queryBuilderWallets.query()) {
                            long timeDelta = Math.abs(trxnDB.getTimeInMillis() - batchTimeStampFirst);
                            if (timeDelta < delta) {
                                delta = timeDelta;
                                mostLikelyTrxn = trxnDB;
                            }
                        }
                        if (mostLikelyTrxn != null) {
                            // The mostLikelyTrxn is found. Lets try to attach the CB with this
                            whereUpdateWallet.reset();
                            updateBuilderWallets.reset();
                            Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                            where2.eq("id", mostLikelyTrxn.getId());
                            updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L2a:" + cashbackTrxnId + ", " + mostLikelyTrxn.getHops());
                            if (!isSeen) {
                                updateBuilderWallets.updateColumnValue("is_seen", mostLikelyTrxn.getTimeInMillis() < originalTimeMillis);

                                if (mostLikelyTrxn.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                                    updateBuilderWallets.updateColumnValue("category", category);
                                }

                            }
                            updateBuilderWallets.update();

                            // Now store in the mostLikelyTrxn to cashback with current transaction detail
                            where2.reset();
                            updateBuilderWallets.reset();
                            updateBuilderWallets.where().eq("id", cashbackTrxnId);

                            updateBuilderWallets.updateColumnValue("mapped_trxn_id", mostLikelyTrxn.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", mostLikelyTrxn.getCustomMonth()).updateColumnValue("custom_year", mostLikelyTrxn.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L2a:" + mostLikelyTrxn.getId()).updateColumnValue("reim", mostLikelyTrxn.getReimbursable());
                            if (!isSeen) {
                                updateBuilderWallets.updateColumnValue("is_seen", mostLikelyTrxn.getTimeInMillis() >= originalTimeMillis);
                                if (mostLikelyTrxn.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                                    updateBuilderWallets.updateColumnValue("category", category);
                                } else {
                                    updateBuilderWallets.updateColumnValue("category", mostLikelyTrxn.getCategory());
                                }
                            }
                            updateBuilderWallets.update();
                            return mostLikelyTrxn.getId();
                        }
                    }
                }
            }
            // Drops the merchant-name clauses, whether or not that level ran, before the next
            // level.
            whereQueryWallet.reset();
            queryBuilderWallets.reset();
            whereQueryWallet = queryBuilderWallets.where();
            // Level 3 runs only for cashback type "Merchant", compared case-insensitively.
            if (cashbackType.equalsIgnoreCase("Merchant")) {
                if (merchantName.length() >= 4) {
                    matchName = merchantName.substring(0, 4);
                    if (merchantName.length() >= 6) {
                        matchLimit = merchantName.substring(0, 6);
                    }
                }
                // An empty bankName turns the first pattern into "%%", which matches every
                // non-null note.
                Where<Transaction, Integer> noteMatch = whereQueryWallet.or(
                        whereQueryWallet.like("note", "%" + bankName + "%"),
                        whereQueryWallet.like("note", "%" + matchLimit + "%"),
                        whereQueryWallet.like("note", matchName + "%"));
                Where<Transaction, Integer> amountMatch = whereQueryWallet.ge("amount", amount);
                Where<Transaction, Integer> cancelled = whereQueryWallet.eq("is_cancelled", false);
                // The short window runs from 1 minute before originalTimeMillis to 30 seconds
                // after batchTimeStampFirst.
                Where<Transaction, Integer> timeStampStart = whereQueryWallet.between("time_in_millis", originalTimeMillis - 60 * 1000, batchTimeStampFirst + 30 * 1000);
                Where<Transaction, Integer> payment = whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE"));
                Where<Transaction, Integer> notCashback = whereQueryWallet.eq("mapped_trxn_id", -1);
                whereQueryWallet.and(noteMatch, amountMatch, cancelled, timeStampStart, payment, notCashback, whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));

                Transaction trxnWallets;
                // Any number of matches is accepted here. A row from the same bank, compared
                // case-insensitively, wins. Otherwise the newest row is taken.
                if (queryBuilderWallets.countOf() >= 1) {
                    trxnWallets = null;
                    boolean isFound = false;
                    try {
                        for (Transaction trxnMinus : queryBuilderWallets.query()) {
                            if (trxnMinus.getBankName().equalsIgnoreCase(bankName)) {
                                // Same bank account found. Lets assume this is the one we are looking for
                                trxnWallets = trxnMinus;
                                isFound = true;
                                break;
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    if (!isFound) {
                        // false sorts descending, so queryForFirst returns the newest match.
                        queryBuilderWallets.orderBy("time_in_millis", false);
                        trxnWallets = queryBuilderWallets.queryForFirst();
                    }
                } else {
                    // Nothing in the short window, widen it to the last 2 days
                    whereQueryWallet.reset();
                    queryBuilderWallets.reset();
                    whereQueryWallet = queryBuilderWallets.where();
                    // The widened window starts 2 days (172,800,000 ms) before originalTimeMillis.
                    // Here only a unique match is taken; two or more leave level 3 without a
                    // result.
                    whereQueryWallet.and(whereQueryWallet.or(
                            whereQueryWallet.like("note", "%" + bankName + "%"),
                            whereQueryWallet.like("note", "%" + matchLimit + "%"),
                            whereQueryWallet.like("note", matchName + "%")),
                            whereQueryWallet.ge("amount", amount),
                            whereQueryWallet.eq("is_cancelled", false),
                            whereQueryWallet.between("time_in_millis", originalTimeMillis - 2 * 24 * 60 * 60 * 1000, batchTimeStampFirst + 30 * 1000),
                            whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE")),
                            whereQueryWallet.eq("mapped_trxn_id", -1),
                            whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));
                    if (queryBuilderWallets.countOf() == 1) {
                        trxnWallets = queryBuilderWallets.queryForFirst();
                    } else {
                        trxnWallets = null;
                    }
                }

                // A null result falls through to level 4.
                if (trxnWallets != null) {
                    whereUpdateWallet.reset();
                    updateBuilderWallets.reset();
                    Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                    where2.eq("id", trxnWallets.getId());
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L3.1:" + cashbackTrxnId + ", " + trxnWallets.getHops());
                    if (!isSeen) {
                        updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() < originalTimeMillis);

                        if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        }
                    }
                    updateBuilderWallets.update();

                    // Now store in the trxnWallets to cashback with current transaction detail
                    where2.reset();
                    updateBuilderWallets.reset();
                    updateBuilderWallets.where().eq("id", cashbackTrxnId);
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", trxnWallets.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", trxnWallets.getCustomMonth()).updateColumnValue("custom_year", trxnWallets.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L3.1:" + trxnWallets.getId()).updateColumnValue("reim", trxnWallets.getReimbursable());
                    if (!isSeen) {
                        updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() >= originalTimeMillis);
                        if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        } else {
                            updateBuilderWallets.updateColumnValue("category", trxnWallets.getCategory());
                        }
                    }
                    updateBuilderWallets.update();
                    return trxnWallets.getId();
                }
            }
            // Level 4 ignores bank and note and relies on amount and time alone.
            whereQueryWallet.reset();
            queryBuilderWallets.reset();
            whereQueryWallet = queryBuilderWallets.where();
            // If nothing matched yet, look for a transaction right around the batch time
            Where<Transaction, Integer> amountMatch = whereQueryWallet.ge("amount", amount);
            Where<Transaction, Integer> cancelled = whereQueryWallet.eq("is_cancelled", false);
            // Check this cashback trxn timestamp to be later than this duration
            Where<Transaction, Integer> timeStampStart = whereQueryWallet.or(whereQueryWallet.between("time_in_millis", batchTimeStampFirst - 40 * 1000, batchTimeStampFirst + 30 * 1000), whereQueryWallet.and(whereQueryWallet.between("time_in_millis", batchTimeStampFirst - 1 * 60 * 1000, batchTimeStampFirst + 1 * 60 * 1000), whereQueryWallet.ne("category", "Misc"), whereQueryWallet.eq("category", category)));
            Where<Transaction, Integer> payment = whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE"));
            Where<Transaction, Integer> notCashback = whereQueryWallet.eq("mapped_trxn_id", -1);
            whereQueryWallet.and(amountMatch, cancelled, timeStampStart, payment, notCashback, whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));

            // Only a unique match is attached; otherwise the method goes on to level 5.
            if (queryBuilderWallets.countOf() == 1) {
                Transaction trxnWallets = queryBuilderWallets.queryForFirst();

                whereUpdateWallet.reset();
                updateBuilderWallets.reset();
                Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                where2.eq("id", trxnWallets.getId());
                updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L4:" + cashbackTrxnId + ", " + trxnWallets.getHops());
                if (!isSeen) {
                    updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() < originalTimeMillis);
                    if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                        updateBuilderWallets.updateColumnValue("category", category);
                    }
                }
                updateBuilderWallets.update();

                // Now store in the trxnWallets to cashback with current transaction detail
                where2.reset();
                updateBuilderWallets.reset();
                updateBuilderWallets.where().eq("id", cashbackTrxnId);
                updateBuilderWallets.updateColumnValue("mapped_trxn_id", trxnWallets.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", trxnWallets.getCustomMonth()).updateColumnValue("custom_year", trxnWallets.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L4:" + trxnWallets.getId()).updateColumnValue("reim", trxnWallets.getReimbursable());
                if (!isSeen) {
                    updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() >= originalTimeMillis);
                    if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                        updateBuilderWallets.updateColumnValue("category", category);
                    } else {
                        updateBuilderWallets.updateColumnValue("category", trxnWallets.getCategory());
                    }
                }

                updateBuilderWallets.update();
                return trxnWallets.getId();
            }
            // Level 5 is the only one that requires the no-SMS marker. It also requires the same
            // bank and type "WALLET EXPENSE".
            whereQueryWallet.reset();
            queryBuilderWallets.reset();
            whereQueryWallet = queryBuilderWallets.where();
            // Last try: a wallet expense without SMS whose amount is a multiple of the cashback amount
            Where<Transaction, Integer> bankNameCompare = whereQueryWallet.eq("bank_name", bankName);
            // The expense amount must be within ±0.05 of 20, 10, 6.67, 5 or 4 times the cashback.
            // A cashback of 10.0 accepts about 200, 100, 66.7, 50 or 40.
            Where<Transaction, Integer> amountMatchAZPay = whereQueryWallet.between("amount", (amount * 20) - 0.05f, (amount * 20) + 0.05f);
            Where<Transaction, Integer> amountMatchAZPay2 = whereQueryWallet.between("amount", (amount * 10) - 0.05f, (amount * 10) + 0.05f);
            Where<Transaction, Integer> amountMatchAZPay3 = whereQueryWallet.between("amount", (amount * 6.67) - 0.05f, (amount * 6.67) + 0.05f);
            Where<Transaction, Integer> amountMatchAZPay4 = whereQueryWallet.between("amount", (amount * 5) - 0.05f, (amount * 5) + 0.05f);
            Where<Transaction, Integer> amountMatchAZPay5 = whereQueryWallet.between("amount", (amount * 4) - 0.05f, (amount * 4) + 0.05f);
            Where<Transaction, Integer> amountMatchAnyAZPay = whereQueryWallet.or(amountMatchAZPay, amountMatchAZPay2, amountMatchAZPay3, amountMatchAZPay4, amountMatchAZPay5);
            Where<Transaction, Integer> cancelledWalletBal = whereQueryWallet.eq("is_cancelled", false);
            // The window runs from 1 day (86,400,000 ms) before originalTimeMillis to 30 seconds
            // after batchTimeStampFirst.
            Where<Transaction, Integer> timeStampStartWalletBal = whereQueryWallet.between("time_in_millis", originalTimeMillis - 24 * 60 * 60 * 1000, batchTimeStampFirst + 30 * 1000);
            Where<Transaction, Integer> paymentWalletBal = whereQueryWallet.eq("type", "WALLET EXPENSE");
            Where<Transaction, Integer> notCashbackWalletBal = whereQueryWallet.eq("mapped_trxn_id", -1);
            Where<Transaction, Integer> typeMatchAzPay = whereQueryWallet.like("merchant_details", "%NO SMS received for this transaction%");
            whereQueryWallet.and(bankNameCompare, amountMatchAnyAZPay, cancelledWalletBal, timeStampStartWalletBal, paymentWalletBal, notCashbackWalletBal, typeMatchAzPay);
            if (queryBuilderWallets.countOf() == 1) {
                Transaction trxnWallets = queryBuilderWallets.queryForFirst();

                whereUpdateWallet.reset();
                updateBuilderWallets.reset();
                Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                where2.eq("id", trxnWallets.getId());
                updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L5:" + cashbackTrxnId + ", " + trxnWallets.getHops());
                // Removes the marker text up to the last " and " and the last following period,
                // because .* is greedy. Without that shape, merchant_details stays unchanged. Once
                // the marker is removed, the row no longer matches this level.
                updateBuilderWallets.updateColumnValue("merchant_details", trxnWallets.getMerchantDetails().replaceAll("NO SMS received for this transaction.* and .*\\.", ""));
                if (!isSeen) {
                    updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() < originalTimeMillis);

                    if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                        updateBuilderWallets.updateColumnValue("category", category);
                    }
                }
                updateBuilderWallets.update();

                // Now store in the trxnWallets to cashback with current transaction detail
                where2.reset();
                updateBuilderWallets.reset();
                updateBuilderWallets.where().eq("id", cashbackTrxnId);
                updateBuilderWallets.updateColumnValue("mapped_trxn_id", trxnWallets.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", trxnWallets.getCustomMonth()).updateColumnValue("custom_year", trxnWallets.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L5:" + trxnWallets.getId()).updateColumnValue("reim", trxnWallets.getReimbursable());
                if (!isSeen) {
                    updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() >= originalTimeMillis);
                    if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                        updateBuilderWallets.updateColumnValue("category", category);
                    } else {
                        updateBuilderWallets.updateColumnValue("category", trxnWallets.getCategory());
                    }
                }

                updateBuilderWallets.update();
                return trxnWallets.getId();
            }
        } catch (Exception e) {
            // Any failure, including a null string argument or a database error, is reported with
            // the prefix "EXCEPTION 501: ". The method then returns -1.
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
            QueryHelper.logError(e, new StringBuilder("EXCEPTION 501: "), updateServerFlags);
        }


        // Reached when no level found a match. Callers see the same -1 as for an ambiguous match
        // or an error.
        return -1;
    }

/*
 * Matches refund transactions to the expense they reverse, in stored transactions.
 */
    // Returns the id of the base transaction the refund was attached to, or -1 if none was attached
    public int attachRefundkWithBaseTransaction(int refundId, String refundMerchantName,
                                                String refundMerchantCategory, long refundTimeInMillis,
                                                long refundSmsTimeInMillis, float refundAmount,
                                                String refundTrxnId, String refundOrderId,
                                                String refundPnr, float refundOrderAmount,
                                                String refundTransactionType, String refundMode,
                                                boolean doNotMarkUnseen, String refundCategory) {
        // One query builder and one update builder are reused through every case. Each case resets
        // them and takes a new Where before adding conditions.
        QueryBuilder baseTrxnQueryBuilder =  getDatabaseHelper().getTransactionDao().queryBuilder();
        Where baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
        UpdateBuilder baseTrxnUpdateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
        Where baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
        try {
            // Null strings throw here or below. The catch then reports the exception and the
            // method returns -1.
            if (!refundOrderId.isEmpty() || !refundPnr.isEmpty() || !refundTrxnId.isEmpty()) {
                if (!refundOrderId.isEmpty()) {
                    // The stored order id only has to end with the refund's order id. For example,
                    // "4521" matches "OD4521". A base of at least the refund amount allows partial
                    // refunds. The window looks back 365 days. Rows whose details say no SMS was
                    // received are excluded in every case except 3a.
                    baseTrxnQueryWhere.and(
                            baseTrxnQueryWhere.like("order_id", "%" + refundOrderId),
                            baseTrxnQueryWhere.or(
                                    baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                    baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                            ),
                            baseTrxnQueryWhere.ge("amount", refundAmount),
                            baseTrxnQueryWhere.gt("time_in_millis", refundTimeInMillis - 365 * DateUtils.DAY_IN_MILLIS),
                            baseTrxnQueryWhere.eq("is_cancelled", false),
                            baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                    );
                } else if (!refundPnr.isEmpty()) {
                    // The PNR is tried only when the order id is empty. It uses the same suffix
                    // match and the same limits.
                    baseTrxnQueryWhere.and(
                            baseTrxnQueryWhere.like("pnr", "%" + refundPnr),
                            baseTrxnQueryWhere.or(
                                    baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                    baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                            ),
                            baseTrxnQueryWhere.ge("amount", refundAmount),
                            baseTrxnQueryWhere.gt("time_in_millis", refundTimeInMillis - 365 * DateUtils.DAY_IN_MILLIS),
                            baseTrxnQueryWhere.eq("is_cancelled", false),
                            baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                    );
                } else {
                    // The transaction id needs an exact match, unlike the suffix match on order id
                    // and PNR.
                    baseTrxnQueryWhere.and(
                            baseTrxnQueryWhere.eq("trxn_id", refundTrxnId),
                            baseTrxnQueryWhere.or(
                                    baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                    baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                            ),
                            baseTrxnQueryWhere.ge("amount", refundAmount),
                            baseTrxnQueryWhere.gt("time_in_millis", refundTimeInMillis - 365 * DateUtils.DAY_IN_MILLIS),
                            baseTrxnQueryWhere.eq("is_cancelled", false),
                            baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                    );
                }
                baseTrxnQueryBuilder.orderBy("time_in_millis", true);
                // Exactly one match attaches. More than one returns -1 at once and skips every
                // later case. Zero matches, or a rejected single match, fall through to the
                // merchant cases. Each countOf call runs its own query.
                if (baseTrxnQueryBuilder.countOf() == 1) {
                    // Case 1: a single match on order id, PNR or transaction id
                    Transaction baseTransaction = (Transaction) baseTrxnQueryBuilder.queryForFirst();
                    // Attachment goes ahead only when this returns true. Otherwise the later cases
                    // are tried for the refund.
                    if (Utils.deleteAttachedCBForRE(context, baseTransaction)) {
                        // Sync status of refund with base transaction
                        baseTrxnUpdateWhere.reset();
                        baseTrxnUpdateBuilder.reset();
                        baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                        baseTrxnUpdateWhere.eq("id", baseTransaction.getId());
                        baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", refundId)
                                .updateColumnValue("is_sent_to_server", false)
                                .updateColumnValue("hops", "RE-ATCH:L1:" + refundId + ", " + baseTransaction.getHops());
                        // A refund amount of 0 counts as a full refund, so the base is cancelled.
                        // Otherwise the amounts must agree to within 1, as in Utils.attachExpense.
                        if (Math.abs(baseTransaction.getAmount() - refundAmount) <= 1 || refundAmount == 0)
                            baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                        if(!doNotMarkUnseen) {
                            // Exactly one row of the pair is left unseen: the later one. The base
                            // is seen only if it is strictly older than the refund, and the refund
                            // is seen otherwise. On equal times the base stays unseen.
                            baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() < refundTimeInMillis);
                            // The category is copied only from a non-Misc refund onto a Misc base.
                            // This depends on doNotMarkUnseen being false, like is_seen.
                            if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                            }
                        }
                        // The two updates are separate statements. An exception between them
                        // leaves the base linked and the refund not, and -1 is returned.
                        baseTrxnUpdateBuilder.update();
                        // Sync status of base transaction with refund
                        baseTrxnUpdateWhere.reset();
                        baseTrxnUpdateBuilder.reset();
                        baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                        baseTrxnUpdateWhere.eq("id", refundId);
                        // The refund takes the base's custom month, custom year and reimbursable
                        // flag, so both rows fall in the same period.
                        baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", baseTransaction.getId())
                                .updateColumnValue("is_sent_to_server", false)
                                .updateColumnValue("custom_month", baseTransaction.getCustomMonth())
                                .updateColumnValue("custom_year", baseTransaction.getCustomYear())
                                .updateColumnValue("hops", "EX-ATCH:L1:" + baseTransaction.getId())
                                .updateColumnValue("reim", baseTransaction.getReimbursable());
                        // The refund is cancelled with a tolerance of ±1, as the base above is.
                        // For example, base 500 with refund 499.5 cancels both. A zero refund
                        // amount cancels both.
                        if (baseTransaction.getAmount() >= refundAmount - 1 && baseTransaction.getAmount() <= refundAmount + 1 || refundAmount == 0)
                            baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                        if(!doNotMarkUnseen) {
                            baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() >= refundTimeInMillis);
                            // Both rows end with the same category: the refund's if the base was
                            // Misc and the refund isn't, otherwise the base's.
                            if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                            } else {
                                baseTrxnUpdateBuilder.updateColumnValue("category", baseTransaction.getCategory());
                            }
                        }
                        baseTrxnUpdateBuilder.update();
                        return baseTransaction.getId();
                    }
                } else if (baseTrxnQueryBuilder.countOf() > 1) {
                    return -1;
                }
            }
            baseTrxnQueryBuilder.reset();
            baseTrxnQueryWhere.reset();
            baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
            boolean isRefundMatched = false;
            // Merchant-type refunds first look for the merchant name in the note, then fall back
            // to the category.
            if (refundTransactionType.equalsIgnoreCase("Merchant")) {
                // Case 2: merchant name in note + Expense + Amount (+-1) + not cancelled + within 35 days,
                //      else merchant category in note
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.like("note", "%" + refundMerchantName + "%"),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                        ),
                        baseTrxnQueryWhere.between("amount", refundAmount - 1, refundAmount + 1),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis",
                                refundTimeInMillis - 35 * DateUtils.DAY_IN_MILLIS,
                                refundTimeInMillis + 2 * DateUtils.MINUTE_IN_MILLIS),
                        baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                );
                if (baseTrxnQueryBuilder.countOf() <= 0 && !refundMerchantCategory.isEmpty()) {
                    baseTrxnQueryBuilder.reset();
                    baseTrxnQueryWhere.reset();
                    baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
                    // The category fallback accepts only plain EXPENSE rows with ack_template_id
                    // 0. Wallet expenses are left out here.
                    baseTrxnQueryWhere.and(
                            baseTrxnQueryWhere.like("note", "%" + refundMerchantCategory + "%"),
                            baseTrxnQueryWhere.eq("type", "EXPENSE"),
                            baseTrxnQueryWhere.between("amount", refundAmount - 1, refundAmount + 1),
                            baseTrxnQueryWhere.eq("is_cancelled", false),
                            baseTrxnQueryWhere.eq("ack_template_id", 0),
                            baseTrxnQueryWhere.between("time_in_millis",
                                    refundTimeInMillis - 35 * DateUtils.DAY_IN_MILLIS,
                                    refundTimeInMillis + 2 * DateUtils.MINUTE_IN_MILLIS),
                            baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                    );
                }
                // This flag only records that a merchant or category query was built, even when it
                // finds nothing. So a merchant-type refund, or one with a non-empty category,
                // never reaches the Paytm case below.
                isRefundMatched = true;
            } else if (!refundMerchantCategory.isEmpty()) {
                // Case 3: merchant category in note + Bank + Expense + Amount (+-1) + not cancelled + within 35 days
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.like("note", "%" + refundMerchantCategory + "%"),
                        baseTrxnQueryWhere.eq("bank_name", refundMerchantName),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                        ),
                        baseTrxnQueryWhere.between("amount", refundAmount - 1, refundAmount + 1),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis",
                                refundTimeInMillis - 35 * DateUtils.DAY_IN_MILLIS,
                                refundTimeInMillis + 2 * DateUtils.MINUTE_IN_MILLIS),
                        baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                );
                isRefundMatched = true;
            }
            if (isRefundMatched) {
                // Newest candidates come first, and the first one accepted is returned.
                baseTrxnQueryBuilder.orderBy("time_in_millis", false);
                if (baseTrxnQueryBuilder.countOf() > 0) {
                    List<Transaction> baseTransactionsList = baseTrxnQueryBuilder.query();
                    for (Transaction baseTransaction : baseTransactionsList) {
                        // Removing an attached refund from the base is only tried when there is a
                        // single candidate. With several candidates, only the first check decides.
                        if (Utils.deleteAttachedCBForRE(context, baseTransaction) ||
                                (baseTransactionsList.size() == 1 && Utils.deleteAttachedREForRE(context, baseTransaction))) {
                            // Sync status of refund with base transaction
                            baseTrxnUpdateWhere.reset();
                            baseTrxnUpdateBuilder.reset();
                            baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                            // The refund row is read again because Utils.attachExpense takes both
                            // entities. If the row is gone, nothing is written, but the base id is
                            // still returned.
                            Transaction refundTransaction = (Transaction) getDatabaseHelper().getTransactionDao()
                                    .queryBuilder().where().eq("id", refundId).queryForFirst();
                            if(refundTransaction != null) {
                                Utils.attachExpense(context, baseTransaction, refundTransaction, "RE-ATCH:L3:" + refundId + ", ");
                            }
                            return baseTransaction.getId();
                        }
                    }
                }
            }
            // Only tried when no merchant or category query was built and the merchant is "PAYTM"
            // in any case.
            if (!isRefundMatched && refundMerchantName.equalsIgnoreCase("PAYTM")) {
                // Case 3a: Paytm wallet expense + Amount (+-1) + not cancelled + within 2 days
                baseTrxnQueryBuilder.reset();
                baseTrxnQueryWhere.reset();
                baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.eq("note", "Paytm Wallet Expense(s)"),
                        baseTrxnQueryWhere.eq("type", "WALLET EXPENSE"),
                        baseTrxnQueryWhere.between("amount", refundAmount - 1, refundAmount + 1),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis",
                                refundTimeInMillis - 2 * DateUtils.DAY_IN_MILLIS,
                                refundTimeInMillis + 2 * DateUtils.MINUTE_IN_MILLIS)
                );
                baseTrxnQueryBuilder.orderBy("time_in_millis", false);
                if (baseTrxnQueryBuilder.countOf() > 0) {
                    List<Transaction> baseTransactionsList =  baseTrxnQueryBuilder.query();
                    // Last digit of the refund's integer part. For example, 250.0 gives 0 and
                    // 249.75 gives 9. A negative amount gives a negative digit.
                    int orderIdDigitAnalysis = ((int) refundAmount) % 10;
                    for (Transaction baseTransaction : baseTransactionsList) {
                        if (Utils.deleteAttachedCBForRE(context, baseTransaction)) {
                            // Skips a candidate when the refund equals the candidate's amount
                            // rounded up and the refund's integer part ends in 0. For example, a
                            // base of 249.30 or 250.00 against a refund of 250 is skipped, while a
                            // refund of 249 is not. The delete check above has already run for a
                            // skipped candidate.
                            if ((refundAmount == Math.ceil(baseTransaction.getAmount())) && (orderIdDigitAnalysis == 0))
                                continue;
                            // Sync status of refund with base transaction
                            baseTrxnUpdateWhere.reset();
                            baseTrxnUpdateBuilder.reset();
                            baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                            baseTrxnUpdateWhere.eq("id", baseTransaction.getId());
                            baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", refundId)
                                    .updateColumnValue("is_sent_to_server", false)
                                    .updateColumnValue("hops", "RE-ATCH:L3a:" + refundId + ", " + baseTransaction.getHops());
                            // Removes the "NO SMS received for this transaction" text, from that
                            // phrase through a later " and " up to the last period. Details
                            // without that text are left unchanged. Case 3a is the only case that
                            // does not exclude such placeholder rows.
                            String newPaytmMerchDetails = baseTransaction.getMerchantDetails().replaceAll("NO SMS received for this transaction.* and .*\\.", "");
                            baseTrxnUpdateBuilder.updateColumnValue("merchant_details", newPaytmMerchDetails);
                            // In case 3a both rows are always cancelled, whatever the amount
                            // difference within ±1.
                            baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                            if(!doNotMarkUnseen) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() < refundTimeInMillis);
                                if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                                }
                            }
                            baseTrxnUpdateBuilder.update();
                            // Sync status of base transaction with refund
                            baseTrxnUpdateWhere.reset();
                            baseTrxnUpdateBuilder.reset();
                            baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                            baseTrxnUpdateWhere.eq("id", refundId);
                            baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", baseTransaction.getId())
                                    .updateColumnValue("is_sent_to_server", false)
                                    .updateColumnValue("custom_month", baseTransaction.getCustomMonth())
                                    .updateColumnValue("custom_year", baseTransaction.getCustomYear())
                                    .updateColumnValue("hops", "EX-ATCH:L3a:" + baseTransaction.getId())
                                    .updateColumnValue("reim", baseTransaction.getReimbursable());
                            baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                            if(!doNotMarkUnseen) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() >= refundTimeInMillis);
                                if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                                } else {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", baseTransaction.getCategory());
                                }
                            }
                            baseTrxnUpdateBuilder.update();
                            return baseTransaction.getId();
                        }
                    }
                }
            }
            baseTrxnQueryBuilder.reset();
            baseTrxnQueryWhere.reset();
            baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
            // Prefixes used to match the category in the note. For example, "Electronics" gives
            // "Elec" and "Electr", "Food" gives "Food" for both, and "Gym" stays "Gym" for both.
            String refundCategoryShortPrefix = refundMerchantCategory;
            String refundMerchantCategoryPrefix = refundMerchantCategory;
            if (refundMerchantCategory.length() >= 4) {
                refundCategoryShortPrefix = refundMerchantCategory.substring(0, 4);
                if (refundMerchantCategory.length() >= 6) {
                    refundMerchantCategoryPrefix = refundMerchantCategory.substring(0, 6);
                }
            }
            // Case 4 is skipped when the category prefix is empty. It is also skipped when the
            // prefix and merchant name contain each other, ignoring case; an empty merchant name
            // always does. It is skipped as well for a nonzero "REFUND EXACT" refund, because this
            // case matches only larger base amounts.
            if (refundMerchantCategoryPrefix.isEmpty() ||
                    refundMerchantCategoryPrefix.toUpperCase().contains(refundMerchantName.toUpperCase()) ||
                    refundMerchantName.toUpperCase().contains(refundMerchantCategoryPrefix.toUpperCase()) ||
                    (refundMode.equalsIgnoreCase("REFUND EXACT") && refundAmount != 0)) {
                // Category is empty, overlaps the merchant name, or an exact refund amount is required: skip this case
            } else {
                // Case 4: category prefix in note + merchant name in note or Bank + Expense + greater Amount
                //      + not cancelled + within 35 days
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.like("note", "%" + refundMerchantCategoryPrefix + "%"),
                                baseTrxnQueryWhere.like("note", refundCategoryShortPrefix + "%")
                        ),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.like("note", "%" + refundMerchantName + "%"),
                                baseTrxnQueryWhere.eq("bank_name", refundMerchantName)
                        ),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                        ),
                        baseTrxnQueryWhere.gt("amount", refundAmount),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis",
                                refundTimeInMillis - 35 * DateUtils.DAY_IN_MILLIS,
                                refundTimeInMillis + 2 * DateUtils.MINUTE_IN_MILLIS),
                        baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                );
                // Case 4 only accepts bases strictly larger than the refund, and the newest comes
                // first.
                baseTrxnQueryBuilder.orderBy("time_in_millis", false);
                if (baseTrxnQueryBuilder.countOf() > 0) {
                    List<Transaction> baseTransactionsList =  baseTrxnQueryBuilder.query();
                    for (Transaction baseTransaction : baseTransactionsList) {
                        if (Utils.deleteAttachedCBForRE(context, baseTransaction)) {
                            // Sync status of refund with base transaction
                            baseTrxnUpdateWhere.reset();
                            baseTrxnUpdateBuilder.reset();
                            baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                            baseTrxnUpdateWhere.eq("id", baseTransaction.getId());
                            baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", refundId)
                                    .updateColumnValue("is_sent_to_server", false)
                                    .updateColumnValue("hops", "RE-ATCH:L4:" + refundId + ", " + baseTransaction.getHops());
                            if(!doNotMarkUnseen) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() < refundTimeInMillis);
                                if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                                }
                            }
                            if (baseTransaction.getAmount() >= refundAmount - 1 && baseTransaction.getAmount() <= refundAmount + 1 || refundAmount == 0) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", false);
                            }
                            baseTrxnUpdateBuilder.update();
                            // Sync status of base transaction with refund
                            baseTrxnUpdateWhere.reset();
                            baseTrxnUpdateBuilder.reset();
                            baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                            baseTrxnUpdateWhere.eq("id", refundId);
                            baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", baseTransaction.getId())
                                    .updateColumnValue("is_sent_to_server", false)
                                    .updateColumnValue("custom_month", baseTransaction.getCustomMonth())
                                    .updateColumnValue("custom_year", baseTransaction.getCustomYear())
                                    .updateColumnValue("hops", "EX-ATCH:L4:" + baseTransaction.getId())
                                    .updateColumnValue("reim", baseTransaction.getReimbursable());
                            if(!doNotMarkUnseen) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() >= refundTimeInMillis);
                                if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                                } else {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", baseTransaction.getCategory());
                                }
                            }
                            // The base here is strictly larger than the refund, so this holds only
                            // for a difference under 0.01 or a zero refund. Otherwise the refund
                            // stays active as a partial refund.
                            if ((baseTransaction.getAmount() >= refundAmount - 0.01 && baseTransaction.getAmount() <= refundAmount + 0.01) || refundAmount == 0) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                            }
                            baseTrxnUpdateBuilder.update();
                            return baseTransaction.getId();
                        }
                    }
                }
            }
            baseTrxnQueryBuilder.reset();
            baseTrxnQueryWhere.reset();
            baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
            // Matching is done on the SMS time, not the transaction time. Either the name or bank
            // matches with a base amount at least the refund, within 40 s before to 30 s after the
            // SMS. Or the amount is within ±0.1, within ±30 s. For example, a base 35 s before the
            // SMS can only match through the name or bank branch.
            baseTrxnQueryWhere.and(
                    baseTrxnQueryWhere.or(
                            baseTrxnQueryWhere.and(
                                    baseTrxnQueryWhere.or(
                                            baseTrxnQueryWhere.like("note", "%" + refundMerchantName + "%"),
                                            baseTrxnQueryWhere.eq("bank_name", refundMerchantName)
                                    ),
                                    baseTrxnQueryWhere.ge("amount", refundAmount),
                                    baseTrxnQueryWhere.between("time_in_millis", refundSmsTimeInMillis - 40*DateUtils.SECOND_IN_MILLIS, refundSmsTimeInMillis + 30*DateUtils.SECOND_IN_MILLIS)
                            ),
                            baseTrxnQueryWhere.and(
                                    baseTrxnQueryWhere.between("amount", refundAmount - 0.1, refundAmount + 0.1),
                                    baseTrxnQueryWhere.between("time_in_millis", refundSmsTimeInMillis - 30*DateUtils.SECOND_IN_MILLIS, refundSmsTimeInMillis + 30*DateUtils.SECOND_IN_MILLIS)
                            )
                    ),
                    baseTrxnQueryWhere.or(
                            baseTrxnQueryWhere.eq("type", "EXPENSE"),
                            baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                    ),
                    baseTrxnQueryWhere.eq("is_cancelled", false),
                    baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
            );
            baseTrxnQueryBuilder.orderBy("time_in_millis", false);
            // Only an unambiguous single match is attached. Several matches fall through to case
            // 6.
            if(baseTrxnQueryBuilder.countOf() == 1) {
                // Case 5: a single expense close to the refund SMS time, matched either by
                //      merchant name in note or Bank + greater Amount, or by Amount (+-0.1)
                Transaction baseTransaction = (Transaction) baseTrxnQueryBuilder.queryForFirst();
                if (Utils.deleteAttachedCBForRE(context, baseTransaction)) {
                    // Sync status of refund with base transaction
                    baseTrxnUpdateWhere.reset();
                    baseTrxnUpdateBuilder.reset();
                    baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                    baseTrxnUpdateWhere.eq("id", baseTransaction.getId());
                    baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", refundId)
                            .updateColumnValue("is_sent_to_server", false)
                            .updateColumnValue("hops", "RE-ATCH:L5:" + refundId + ", " + baseTransaction.getHops());
                    if(!doNotMarkUnseen) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() < refundTimeInMillis);
                        if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                            baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                        }
                    }
                    if ((baseTransaction.getAmount() >= refundAmount - 0.01 && baseTransaction.getAmount() <= refundAmount + 0.01) || refundAmount == 0) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                    }
                    baseTrxnUpdateBuilder.update();
                    // Sync status of base transaction with refund
                    baseTrxnUpdateWhere.reset();
                    baseTrxnUpdateBuilder.reset();
                    baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                    baseTrxnUpdateWhere.eq("id", refundId);
                    baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", baseTransaction.getId())
                            .updateColumnValue("is_sent_to_server", false)
                            .updateColumnValue("custom_month", baseTransaction.getCustomMonth())
                            .updateColumnValue("custom_year", baseTransaction.getCustomYear())
                            .updateColumnValue("hops", "EX-ATCH:L5:" + baseTransaction.getId())
                            .updateColumnValue("reim", baseTransaction.getReimbursable());
                    if(!doNotMarkUnseen) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() >= refundTimeInMillis);
                        if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                            baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                        } else {
                            baseTrxnUpdateBuilder.updateColumnValue("category", baseTransaction.getCategory());
                        }
                    }
                    if ((baseTransaction.getAmount() >= refundAmount - 0.01 && baseTransaction.getAmount() <= refundAmount + 0.01) || refundAmount == 0) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                    }
                    baseTrxnUpdateBuilder.update();
                    return baseTransaction.getId();
                }
            }
            baseTrxnQueryBuilder.reset();
            baseTrxnQueryWhere.reset();
            baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
            // Case 6 looks back 7 days up to the refund time, with no 2-minute allowance after it.
            if(refundMerchantCategory.isEmpty()) {
                // Case 6a: Bank + Expense + Amount (+-1) + not cancelled + within the last 7 days
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.eq("bank_name", refundMerchantName),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                        ),
                        baseTrxnQueryWhere.between("amount", refundAmount - 1, refundAmount + 1),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis", refundTimeInMillis - 7*DateUtils.DAY_IN_MILLIS, refundTimeInMillis),
                        baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                );
            } else {
                refundCategoryShortPrefix = refundMerchantCategory;
                refundMerchantCategoryPrefix = refundMerchantCategory;
                if (refundMerchantCategory.length() >= 4) {
                    refundCategoryShortPrefix = refundMerchantCategory.substring(0, 4);
                    if (refundMerchantCategory.length() >= 6) {
                        refundMerchantCategoryPrefix = refundMerchantCategory.substring(0, 6);
                    }
                }
                // Case 6b: Bank + category prefix in note + Expense + greater Amount + not cancelled
                //      + within the last 7 days
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.eq("bank_name", refundMerchantName),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.like("note", "%" + refundMerchantCategoryPrefix + "%"),
                                baseTrxnQueryWhere.like("note", refundCategoryShortPrefix + "%")
                        ),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                        ),
                        baseTrxnQueryWhere.ge("amount", refundAmount),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis", refundTimeInMillis - 7*DateUtils.DAY_IN_MILLIS, refundTimeInMillis),
                        baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                );
            }
            baseTrxnQueryBuilder.orderBy("time_in_millis", false);
            // As in case 5, only a single match is attached.
            if(baseTrxnQueryBuilder.countOf() == 1) {
                Transaction baseTransaction = (Transaction) baseTrxnQueryBuilder.queryForFirst();
                if(Utils.deleteAttachedCBForRE(context, baseTransaction)) {
                    // Sync status of refund with base transaction
                    baseTrxnUpdateWhere.reset();
                    baseTrxnUpdateBuilder.reset();
                    baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                    baseTrxnUpdateWhere.eq("id", baseTransaction.getId());
                    baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", refundId)
                            .updateColumnValue("is_sent_to_server", false)
                            .updateColumnValue("hops", "RE-ATCH:L6:" + refundId + ", " + baseTransaction.getHops());
                    if(!doNotMarkUnseen) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() < refundTimeInMillis);
                        if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                            baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                        }
                    }
                    if ((baseTransaction.getAmount() >= refundAmount - 0.01 && baseTransaction.getAmount() <= refundAmount + 0.01) || refundAmount == 0) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                    }
                    baseTrxnUpdateBuilder.update();
                    // Sync status of base transaction with refund
                    baseTrxnUpdateWhere.reset();
                    baseTrxnUpdateBuilder.reset();
                    baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                    baseTrxnUpdateWhere.eq("id", refundId);
                    baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", baseTransaction.getId())
                            .updateColumnValue("is_sent_to_server", false)
                            .updateColumnValue("custom_month", baseTransaction.getCustomMonth())
                            .updateColumnValue("custom_year", baseTransaction.getCustomYear())
                            .updateColumnValue("hops", "EX-ATCH:L6:" + baseTransaction.getId())
                            .updateColumnValue("reim", baseTransaction.getReimbursable());
                    if(!doNotMarkUnseen) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() >= refundTimeInMillis);
                        if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                            baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                        } else {
                            baseTrxnUpdateBuilder.updateColumnValue("category", baseTransaction.getCategory());
                        }
                    }
                    if ((baseTransaction.getAmount() >= refundAmount - 0.01 && baseTransaction.getAmount() <= refundAmount + 0.01) || refundAmount == 0) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                    }
                    baseTrxnUpdateBuilder.update();
                    return baseTransaction.getId();
                }
            }
        } catch (Exception e) {
            // Any failure is reported as "EXCEPTION 503" and the method returns -1. Updates
            // already run are kept.
            new UpdateServerFlags(context,null).sendExceptionToServer("EXCEPTION 503: "+e.toString());
        }
        // -1 means no case attached the refund.
        return -1;
    }

    /**
     * Builds a Transaction in memory only. Nothing is saved here. The currency is stored in
     * canonical form and the tags are taken from the merchant details.
     */
    public Transaction createTransactionEntry(String note,
                                               String merchant,
                                               String bankName,
                                               String account,
                                               String category,
                                               long timeInMillis,
                                               String currency,
                                               long smsTimeStamp,
                                               String day,
                                               float amount,
                                               int month,
                                               int year,
                                               int templateId,
                                               String specialBankTemplate,
                                               String cardAccountThingyChutiyaSpecial,
                                               String cityName,
                                               String trxnId,
                                               String pnr,
                                               String orderId,
                                               float walletBalance,
                                               float currencyNeutralAmount,
                                               boolean isSeenByUser,
                                               int smsId,
                                               boolean isFilterOut){

        Transaction obj = new Transaction();
        obj.setNote(note);
        obj.setDate(merchant);
        obj.setBankName(bankName);
        obj.setAccount(account);
        obj.setTimeInMillis(timeInMillis);
        obj.setCategory(category);
        obj.setCurrency(Utils.getCanonicalCurrencyCode(context, currency));
        obj.setSmsTimeStamp(smsTimeStamp);
        obj.setDay(day);
        obj.setAmount(amount);
        obj.setCurrencyNeutralAmount(currencyNeutralAmount);
        obj.setMonth(month);
        obj.setYear(year);
        obj.setTemplateId(templateId);
        obj.setType(specialBankTemplate);
        obj.setMerchantDetails(cardAccountThingyChutiyaSpecial);
        obj.setTags(Utils.extractTagsCsv(cardAccountThingyChutiyaSpecial));
        obj.setCity(cityName);
        obj.setTrxn_id(trxnId);
        obj.setPnr(pnr);
        obj.setOrderId(orderId);
        obj.setWalletbalance(walletBalance);
        obj.setSmsId(smsId);
        // Both sms id fields get the same id
        obj.setSmsId2(smsId);
        obj.setFilterOut(isFilterOut);

        // A false flag is only replaced for transactions older than a day. Newer ones keep
        // whatever a new Transaction holds.
        if(!isSeenByUser)
        {
            // Transactions older than 24 hours count as seen
            if(timeInMillis < (Calendar.getInstance().getTimeInMillis() - 86400000L))
                obj.setIsSeenByUser(true);
        }
        else
            obj.setIsSeenByUser(true);

        // Index 0 is the month and index 1 is the year. The graph queries group by these custom
        // values, not by month and year.
        int[] updatedDate = Utils.getUpdatedMonthYear(context, timeInMillis, month, year);
        obj.setCustomMonth(updatedDate[0]);
        obj.setCustomYear(updatedDate[1]);

        return obj;
    }

    /**
     * Builds a Subscriptions object in memory only. The at value becomes its amount.
     */
    public Subscriptions createSubscriptionEntry(String utilityName,
                                                 String subNote,
                                                 String subType,
                                                 String recurringCycle,
                                                 long updateTime,
                                                 long lastPaymentTime,
                                                 int status,
                                                 String paymentBank,
                                                 String paymentAccount,
                                                 long firstPayment,
                                                 float paidTotal,
                                                 float at,
                                                 String currency,
                                                 int source){

        Subscriptions obj = new Subscriptions();
        obj.setMerchant(utilityName);
        obj.setDisplayName(subNote);
        obj.setLastPaymentTime(lastPaymentTime);
        obj.setStatus(status);
        obj.setType(subType);
        obj.setUpdateTime(updateTime);
        obj.setRecurringCycle(recurringCycle);
        obj.setPaymentBank(paymentBank);
        obj.setPaymentAccount(paymentAccount);
        obj.setFirstPayment(firstPayment);
        obj.setPaidTotal(paidTotal);
        obj.setAmount(at);
        obj.setCurrency(Utils.getCanonicalCurrencyCode(context, currency));
        obj.setSource(source);

        return obj;
    }

    /**
     * Rebuilds GRAPHMODEL_TB from scratch. It stores positive per-month category totals of
     * currency-neutral amounts, counting only non-cancelled rows with reim and fo equal to '0' and
     * no future timestamps.
     */
    public void bulkUpdateInGraphTable(){

        // One timestamp is shared by every query here, so all of them exclude the same
        // future-dated transactions.
        long currentTime=Calendar.getInstance().getTimeInMillis();

        // The table is emptied before the insert. If the insert then fails, the error is only
        // logged and the graph table stays empty.
        getDatabaseHelper().clearGraphTable();

        String qry="INSERT INTO GRAPHMODEL_TB (month,year,category,amount)"
                +" SELECT custom_month,custom_year,category,SUM(cn_amount)"
                +" FROM TRANSACTION_TB"
                +" WHERE is_cancelled='0'"
                +" AND reim='0'"
                +" AND fo='0'"
                +" AND time_in_millis<="+currentTime
                +ExpenseReportQueryHelper.getReportCategoryExclusionSql(context, "TRANSACTION_TB.category")
                +" GROUP BY custom_month,custom_year,category"
                +" HAVING SUM(cn_amount) > 0";

        try {
            getDatabaseHelper().getGraphModelDao().updateRaw(qry);
        } catch (SQLException e) {
            e.printStackTrace();
            // Errors reach the server log only when a context is set. The numbers tell the queries
            // apart.
            if(context!=null){
                UpdateServerFlags updateServerFlags= new UpdateServerFlags(context,null);
                updateServerFlags.updateClientLogOnServer("EXCEPTION 64: " + e + " - " + Log.getStackTraceString(e));
            }
        }

        // The preference defaults to false, so Cash In Hand rows are built unless a user turns
        // this off.
        boolean excludeCIH = DataHolder.getInstance().getPreferences(context).getBoolean("prefExcludeCIHFromReports", false);
        if(!excludeCIH) {
            // Subtract the cash spends from the 'Cash In Hand' entries of the months that have cash transactions
            String qry2 = "UPDATE GRAPHMODEL_TB SET amount =  amount " +
                    "- (SELECT SUM(cn_amount) FROM TRANSACTION_TB  WHERE GRAPHMODEL_TB.month = TRANSACTION_TB.custom_month" +
                    " AND GRAPHMODEL_TB.year = TRANSACTION_TB.custom_year  and TRANSACTION_TB.bank_name='Cash' and TRANSACTION_TB.is_cancelled = '0' and TRANSACTION_TB.fo = '0' AND TRANSACTION_TB.time_in_millis <="+currentTime+") " +
                    "where category='Cash In Hand' and  (GRAPHMODEL_TB.month||GRAPHMODEL_TB.year) in " +
                    "(select distinct TRANSACTION_TB.custom_month||TRANSACTION_TB.custom_year from TRANSACTION_TB  where TRANSACTION_TB.bank_name='Cash');";


            String qry3 = "INSERT INTO GRAPHMODEL_TB (month,year,category,amount)" +
                    " SELECT custom_month,custom_year,'Cash In Hand',SUM(cn_amount)" +
                    " FROM CASHINFLOW_TB" +
                    " WHERE fo='0' AND is_cancelled='0'" +
                    " GROUP BY custom_month,custom_year" +
                    " HAVING SUM(cn_amount) > 0";


            // qry3 runs before qry2 even though qry2 is built first. qry2 only changes rows whose
            // category is 'Cash In Hand', so the inflow rows must already exist for the cash
            // spends to be subtracted from them.
            try {getDatabaseHelper().getGraphModelDao().updateRaw(qry3);
            } catch (SQLException e) {
                e.printStackTrace();
                if(context!=null){
                    UpdateServerFlags updateServerFlags= new UpdateServerFlags(context,null);
                    updateServerFlags.updateClientLogOnServer("EXCEPTION 65: " + e + " - " + Log.getStackTraceString(e));
                }
            }

            try {
                getDatabaseHelper().getGraphModelDao().updateRaw(qry2);
                // This removes every graph row below 0.20 in any category, not only Cash In Hand.
                // For example, an inflow of 5000 minus cash spends of 4999.9 leaves 0.1, and that
                // row is dropped. It only runs when the Cash In Hand step is enabled and qry2
                // succeeded.
                DeleteBuilder<GraphModel, Integer> deleteqry = getDatabaseHelper().getGraphModelDao().deleteBuilder();
                Where<GraphModel, Integer> query = deleteqry.where();
                query.lt("amount", 0.20);
                deleteqry.delete();

            } catch (SQLException e) {
                e.printStackTrace();
                if (context != null) {
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                    updateServerFlags.updateClientLogOnServer("EXCEPTION 66: " + e + " - " + Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Reads the amounts left by bulkUpdateInGraphTable, so it must run after that rebuild.
     */
    public void calculatePercentageInGraphTable(){

        // Sets each row's whole-number share of its own month's total. For example, amounts of 150
        // and 50 in one month give 75 and 25. Multiplying by 100.0 keeps the division from being
        // integer-only. Rounded shares may not add up to 100: three equal rows give 33 each.
        String qry="UPDATE GRAPHMODEL_TB " +
                "SET percentage = ROUND((amount*100.0) / " +
                "(SELECT SUM(amount) FROM GRAPHMODEL_TB graphObj WHERE graphObj.month = GRAPHMODEL_TB.month " +
                "AND graphObj.year = GRAPHMODEL_TB.year GROUP BY month,year))";

        try {
            getDatabaseHelper().getGraphModelDao().updateRaw(qry);
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
                UpdateServerFlags updateServerFlags= new UpdateServerFlags(context,null);
                updateServerFlags.updateClientLogOnServer("EXCEPTION 63: " + e + " - " + Log.getStackTraceString(e));
            }
        }
    }

    public void autoUpdateAccountBalance(){
        QueryBuilder<Accounts, Integer> transactionsQueryBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
        Where<Accounts, Integer> where = transactionsQueryBuilder.where();
        UpdateBuilder<Accounts, Integer> updateBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();
        Where<Accounts, Integer> updateWhere = updateBuilder.where();

        try {
            //Get all the accounts with isAutoUpdateBalance set to true and without any parent account
            where.and(where.eq("isAutoUpdateBalance", true), where.eq("parent_account", ""), where.eq("pd",""));
            transactionsQueryBuilder.orderBy("last_update_date", false);
            List<Accounts> autoAccounts = transactionsQueryBuilder.query();
            if(autoAccounts!=null && autoAccounts.size()>0){
                // we have accounts to process with isAutoUpdateBalance set to true
                for(Accounts account: autoAccounts){
                    long lastUpdateTime_bal;

                    //Check if we have a valid balance available. If balance_amount is -999 we need to find an account linked to this account
                    //to retrieve the balance from
                    float balance_bal;
                    // -999 marks an account with no known balance. Such an account borrows the
                    // balance and baseline time of its most recently updated linked account that
                    // has a real balance.
                    if(account.getBalanceAmount()==-999){
                        //Get the first account that is linked to this mother account. We will need this balance to update for this mother account
                        where.reset();
                        transactionsQueryBuilder.reset();
                        where=transactionsQueryBuilder.where();
                        where.and(where.eq("parent_account",account.getBankName()+account.getAccount()), where.ne("balance_amount",-999f), where.eq("pd",""));
                        transactionsQueryBuilder.orderBy("last_update_date", false);
                        // countOf and queryForFirst are two separate queries over the same
                        // conditions.
                        long countForlinkedAccount = transactionsQueryBuilder.countOf();

                        if(countForlinkedAccount>0) {
                            Accounts importantAccount=null;
                            // queryForFirst keeps the descending last_update_date order, so the
                            // newest valid child is used.
                            importantAccount = transactionsQueryBuilder.queryForFirst();

                            balance_bal = importantAccount.getBalanceAmount();
                            lastUpdateTime_bal = importantAccount.getLastUpdateDate();
                        }else {
                            //No linked account has a valid balance, so this account is skipped
                            continue;
                        }
                    }else {
                        balance_bal = account.getBalanceAmount();
                        lastUpdateTime_bal = account.getLastUpdateDate();
                    }

                    //If this is a mother account, find the children accounts.
                    where.reset();
                    transactionsQueryBuilder.reset();
                    where=transactionsQueryBuilder.where();
                    where.and(where.eq("parent_account",account.getBankName()+account.getAccount()), where.eq("pd",""));
                    List<Accounts> relatedchildrenAccounts = transactionsQueryBuilder.query();
                    int relatedCount=0;
                    if(relatedchildrenAccounts!=null){
                        relatedCount = relatedchildrenAccounts.size();
                    }

                    int index=-1;
                    long update_run_time = lastUpdateTime_bal;
                    String bankNameToCheck = account.getBankName();
                    String accountToCheck = account.getAccount();
                    String currencyCode = account.getCurrency();
                    //The first pass checks the transactions of this account itself, the following passes
                    //check the transactions of each of its children accounts
                    do{
                        // Every pass, including the passes for children, uses the parent's account
                        // type.
                        List<Transaction> trnsscionList = getAllTransactionsForBankAccount(bankNameToCheck, accountToCheck, account.getAccountType(), lastUpdateTime_bal);
                        if(trnsscionList!=null && trnsscionList.size()>0) {
                            for(Transaction trnscn:trnsscionList){
                                String currencyCode2 = trnscn.getCurrency();
                                float conversionMultiplier=1;
                                try {
                                    // If the conversion throws, the multiplier stays 1 and the
                                    // amount is used without conversion.
                                    conversionMultiplier = Utils.getCurrencyUnit(context, currencyCode2, currencyCode);
                                } catch (Exception e) {
                                    System.out.println("");
                                }
                                String upperCase = trnscn.getType().toUpperCase();
                                switch (upperCase) {
                                    case "WALLET RECHARGE":
                                        //A recharge noted as coming from this bank adds to the balance, any other recharge takes money out of it
                                        if (trnscn.getNote().equalsIgnoreCase(bankNameToCheck + " - WALLET RECHARGE")) {
                                            //this is like money has come in cash
                                            balance_bal = balance_bal + (trnscn.getAmount() * conversionMultiplier);
                                        } else {
                                            //this is like the money has gone out of bank account into wallet
                                            balance_bal = balance_bal - (trnscn.getAmount() * conversionMultiplier);
                                        }
                                        break;
                                    case "WALLET TRANSFER IN":
                                    case "INCOME":
                                    case "PAYMENT RECEIPT":
                                        balance_bal = balance_bal + (trnscn.getAmount() * conversionMultiplier);
                                        break;
                                    // Any type other than the listed inflows counts as an outflow.
                                    // For example, a balance of 1000 followed by INCOME 200 and
                                    // then any other type of 50 gives 1150.
                                    default:
                                        balance_bal = balance_bal - (trnscn.getAmount() * conversionMultiplier);
                                        break;
                                }

                                // update_run_time only moves forward when a transaction is
                                // strictly later than the baseline. Without such a transaction
                                // nothing is written below.
                                if (update_run_time < trnscn.getTimeInMillis()) {
                                    update_run_time = trnscn.getTimeInMillis();
                                }
                            }
                        }
                        // The do-while always makes the first pass before relatedCount is checked.
                        index++;
                        try { // get the connected accounts and check if transaction exists with those also to check balance
                            // The loop runs once for the account itself (index -1) and then once
                            // per child. With two children it makes three passes, and with no
                            // children only one.
                            if(index < relatedCount) {
                                bankNameToCheck = relatedchildrenAccounts.get(index).getBankName();
                                accountToCheck = relatedchildrenAccounts.get(index).getAccount();
                            }
                        } catch (Exception e) {
                        }
                    }while (index < relatedCount);
                    // now set the values
                    if(update_run_time > lastUpdateTime_bal){
                        // update this account and all accounts linked to it with the new balance and the last update run time
                        updateWhere.reset();
                        updateBuilder.reset();
                        updateWhere = updateBuilder.where();
                        // This matches the account itself (same bank name and account) and every
                        // row whose parent key is the bank name and account joined with no
                        // separator. Rows with a non-empty pd are excluded.
                        updateWhere.and(
                                updateWhere.or(
                                updateWhere.eq("parent_account", account.getBankName() + account.getAccount()),
                                updateWhere.and(updateWhere.eq("bank_name", account.getBankName()), updateWhere.eq("account",account.getAccount()))
                                ),
                                updateWhere.eq("pd",""));
                        // Only backup_balance and update_runtime are written, so balance_amount
                        // and last_update_date keep their old values. The next run starts again
                        // from that same baseline and the same transactions instead of adding them
                        // twice.
                        updateBuilder.updateColumnValue("backup_balance", balance_bal).updateColumnValue("update_runtime", update_run_time);
                        updateBuilder.update();
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed. One failure stops processing of all remaining accounts.
            e.printStackTrace();
        }
    }

    /**
     * Handles one bank's single top-level credit card. A given balance is stored directly. Without
     * one, the stored balance is recalculated from transactions into balance_amount itself, unlike
     * autoUpdateAccountBalance.
     */
    public void autoUpdateBalanceSpecialCase(String bankName,
                                             float balanceAmount,
                                             long balanceTime){
        QueryBuilder<Accounts, Integer> transactionsQueryBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
        Where<Accounts, Integer> where = transactionsQueryBuilder.where();
        UpdateBuilder<Accounts, Integer> updateBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();
        Where<Accounts, Integer> updateWhere = updateBuilder.where();

        try {
            //Get the credit card accounts of this bank without any parent account
            where.and(where.eq("bank_name", bankName),
                    where.eq("account_type", "Credit Card"),
                    where.eq("parent_account", ""),
                    where.eq("pd",""));

            //Proceed only when exactly one such account is found
            if(transactionsQueryBuilder.countOf()!=1){
                return;
            }

            Accounts account = transactionsQueryBuilder.queryForFirst();

            if(balanceAmount!=-999){
                //If this a valid balance, immediately update the balance instead of the complex recalculation in next section
                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();
                updateWhere.and(
                        updateWhere.or(
                                updateWhere.eq("parent_account", account.getBankName() + account.getAccount()),
                                updateWhere.and(updateWhere.eq("bank_name", account.getBankName()), updateWhere.eq("account",account.getAccount()))
                        ),
                        updateWhere.eq("pd",""),
                        updateWhere.lt("last_update_date",balanceTime));
                updateBuilder.updateColumnValue("balance_amount", balanceAmount).updateColumnValue("last_update_date", balanceTime);
                updateBuilder.update();
                return;
            }

            //If isAutoUpdateBalance for this account is not set, then do nothing just return
            if(!account.getIsAutoUpdateBalance())
                return;
            else if(account.getBalanceAmount()==-999) //invalid balance set for this account. Can't do anything
                return;

            //If this is a mother account, find the children accounts.
            where.reset();
            transactionsQueryBuilder.reset();
            where=transactionsQueryBuilder.where();
            where.and(where.eq("parent_account",account.getBankName()+account.getAccount()), where.eq("pd",""));
            List<Accounts> relatedchildrenAccounts = transactionsQueryBuilder.query();
            int relatedCount=0;
            if(relatedchildrenAccounts!=null){
                relatedCount = relatedchildrenAccounts.size();
            }

            int index=-1;
            long update_run_time = account.getLastUpdateDate();
            long lastUpdateTime_bal = account.getLastUpdateDate();
            float balance_bal = account.getBalanceAmount();
            String bankNameToCheck = bankName;
            String accountToCheck = account.getAccount();
            //The first pass checks the transactions of this account itself, the following passes
            //check the transactions of each of its children accounts
            do{
                List<Transaction> trnsscionList = getAllTransactionsForBankAccount(bankNameToCheck, accountToCheck, account.getAccountType(), lastUpdateTime_bal);
                String currencyCode = account.getCurrency();
                if(trnsscionList!=null && trnsscionList.size()>0) {
                    for(Transaction trnscn:trnsscionList){
                        String currencyCode2 = trnscn.getCurrency();
                        float conversionMultiplier=1;
                        try {
                            conversionMultiplier = Utils.getCurrencyUnit(context, currencyCode2, currencyCode);
                        } catch (Exception e) {
                        }
                        String upperCase = trnscn.getType().toUpperCase();
                        switch (upperCase) {
                            case "WALLET RECHARGE":
                                //A recharge noted as coming from this bank adds to the balance, any other recharge takes money out of it
                                if (trnscn.getNote().equalsIgnoreCase(bankNameToCheck + " - WALLET RECHARGE")) {
                                    //this is like money has come in cash
                                    balance_bal = balance_bal + (trnscn.getAmount() * conversionMultiplier);
                                } else {
                                    //this is like the money has gone out of bank account into wallet
                                    balance_bal = balance_bal - (trnscn.getAmount() * conversionMultiplier);
                                }
                                break;
                            case "WALLET TRANSFER IN":
                            case "INCOME":
                            case "PAYMENT RECEIPT":
                                balance_bal = balance_bal + (trnscn.getAmount() * conversionMultiplier);
                                break;
                            default:
                                balance_bal = balance_bal - (trnscn.getAmount() * conversionMultiplier);
                                break;
                        }

                        if (update_run_time < trnscn.getTimeInMillis()) {
                            update_run_time = trnscn.getTimeInMillis();
                        }
                    }
                }
                index++;
                try { // get the connected accounts and check if transaction exists with those also to check balance
                    if(index < relatedCount) {
                        // Only the account changes for children. They are searched under the same
                        // bankName as the parent.
                        accountToCheck = relatedchildrenAccounts.get(index).getAccount();
                    }
                } catch (Exception e) {
                }
            }while (index < relatedCount);
            // now set the values
            if(update_run_time > lastUpdateTime_bal){
                // update this account and all accounts linked to it with the new balance and the last update time
                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();
                updateWhere.and(
                        updateWhere.or(
                                updateWhere.eq("parent_account", bankName + account.getAccount()),
                                updateWhere.and(updateWhere.eq("bank_name", bankName), updateWhere.eq("account", account.getAccount()))
                        ),
                        updateWhere.eq("account_type", "Credit Card"),
                        updateWhere.lt("last_update_date", update_run_time),
                        updateWhere.eq("pd",""));
                updateBuilder.updateColumnValue("balance_amount", balance_bal).updateColumnValue("last_update_date", update_run_time);
                updateBuilder.update();
            }
        } catch (Exception e) {
        }
    }

    public void bulkUpdateUnknownIncome() {
        /*
        Runs from one month before the earliest transaction in the DB up to one month after now,
        one month at a time, starting on the configured month start day
        */

        Calendar instance = Calendar.getInstance();
        // The end bound is one month after now.
        instance.add(Calendar.MONTH, 1);

        long endTimeInMillis = instance.getTimeInMillis();

        instance.setTimeInMillis(getMinTimeInMillisFromDB());
        int startDay = DataHolder.getInstance().getPreferences(context).getInt("monthStartDay", 1);
        // Calendar is lenient by default, so a start day past the month's end rolls into the next
        // month. For example, day 31 in a 30-day month becomes the 1st of the next month.
        instance.set(Calendar.DAY_OF_MONTH, startDay);
        // The day is set before the month is subtracted. Otherwise the subtraction could clamp the
        // day first.
        instance.add(Calendar.MONTH, -1);

        while(instance.getTimeInMillis()<endTimeInMillis){
            long startTimeInMillis = instance.getTimeInMillis();
            // Calendar.MONTH is zero-based, so January is passed as 0.
            updateUnknownIncome(context, startTimeInMillis, instance.get(Calendar.MONTH),instance.get(Calendar.YEAR));
            // Adding a month clamps to the month's last day, and later steps keep that smaller
            // day. For example, 31 Jan becomes 28 Feb and then 28 Mar.
            instance.add(Calendar.MONTH, 1);
        }
    }


    /**
     * True when a non-cancelled, unfiltered ATMWDL, CASHRCVD or Cash Transfer Income transaction
     * falls within the last 30 days up to now.
     */
    public boolean cashWithdrawnRecently() {
        QueryBuilder<Transaction, Integer> transactionsQueryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = transactionsQueryBuilder.where();
        try {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.add(Calendar.DAY_OF_YEAR, -30);

            // Each call pushes one clause onto the same Where. The or() takes the three type
            // clauses, and the and() below joins the five remaining ones, so the order of these
            // calls matters.
            Where<Transaction, Integer> eq = where.ge("time_in_millis", cal1.getTimeInMillis());
            Where<Transaction, Integer> eq2 = where.le("time_in_millis", cal2.getTimeInMillis());
            Where<Transaction, Integer> eq3 = where.or(where.eq("type", "ATMWDL"), where.eq("type", "CASHRCVD"), where.eq("type", "Cash Transfer Income"));
            Where<Transaction, Integer> eq4 = where.eq("is_cancelled", false);
            Where<Transaction, Integer> eq5 = where.eq("fo", false);

            where.and(eq, eq2, eq3, eq4, eq5);
            long countOf = transactionsQueryBuilder.countOf();
            return countOf > 0;
        }catch (Exception e){
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateClientLogOnServer("EXCEPTION 333: " + e + " - " + Log.getStackTraceString(e));
            }
        }
        // An error also returns false, the same as when no such transaction exists.
        return false;
    }

    /**
     * Removes every expense, transfer and cash entry created by the custom import. For each table
     * the ids are collected and sent to the server before the rows are deleted, since the ids
     * cannot be read back afterwards. Errors are ignored, and no toast is shown when silent is
     * true.
     */
    public void deleteAllCustomImportTransactions(boolean silent) {
        DeleteBuilder<Transaction, Integer> transactionDeleteBuilder = databaseHelper.getTransactionDao().deleteBuilder();
        Where<Transaction, Integer> transactionWhere = transactionDeleteBuilder.where();
        QueryBuilder<Transaction, Integer> transactionQueryBuilder = databaseHelper.getTransactionDao().queryBuilder();
        DeleteBuilder<Transfers, Integer> transfersDeleteBuilder = databaseHelper.getTransfersDao().deleteBuilder();
        Where<Transfers, Integer> transfersWhere = transfersDeleteBuilder.where();
        QueryBuilder<Transfers, Integer> transfersQueryBuilder = databaseHelper.getTransfersDao().queryBuilder();
        DeleteBuilder<CashInFlow, Integer> cashInFlowDeleteBuilder = databaseHelper.getCashInFlowDao().deleteBuilder();
        Where<CashInFlow, Integer> cashInFlowWhere = cashInFlowDeleteBuilder.where();
        QueryBuilder<CashInFlow, Integer> cashInFlowQueryBuilder = databaseHelper.getCashInFlowDao().queryBuilder();
        try {
            // records created by the custom import carry the template id 887654321
            List<Transaction> expenseList = transactionQueryBuilder.where().eq("template_id", 887654321).query();
            ArrayList<Integer> idList = new ArrayList<>();
            for (Transaction expense : expenseList) {
                idList.add(expense.getId());
            }
            Utils.sendDeletedBulkDataToWeb(context, idList, "EXPENSE");
            transactionWhere.eq("template_id", 887654321);
            int deletedCount = transactionDeleteBuilder.delete();

            List<Transfers> transferList = transfersQueryBuilder.where().eq("template_id", 887654321).query();
            // The id list is reused, so it is cleared to keep each server call limited to its own
            // record type.
            idList.clear();
            for (Transfers transfer : transferList) {
                idList.add(transfer.getId());
            }
            Utils.sendDeletedBulkDataToWeb(context, idList, "TRANSFER");
            transfersWhere.eq("template_id", 887654321);
            deletedCount = deletedCount + transfersDeleteBuilder.delete();
            // Khata balances are recalculated once the transfer rows are gone.
            KhataManager.recalculateKhataAccountBalance(context, transferList);

            List<CashInFlow> cashInFlowList = cashInFlowQueryBuilder.where().eq("template_id", 887654321).query();
            idList.clear();
            for (CashInFlow cashInFlow : cashInFlowList) {
                idList.add(cashInFlow.getId());
            }
            Utils.sendDeletedBulkDataToWeb(context, idList, "Cash");
            cashInFlowWhere.eq("template_id", 887654321);
            deletedCount = deletedCount + cashInFlowDeleteBuilder.delete();

            // deletedCount sums the rows removed from all three tables.
            if (!silent) {
                if (deletedCount > 0) {
                    Utils.showToastLong(context, deletedCount + " transactions deleted");
                    return;
                }
                Utils.showToastLong(context, "No transactions found");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes a category and its merchant mappings and report preference, then moves its expenses
     * to "Misc". Those expenses are marked unsent so the change reaches the server again.
     */
    public void deleteCategory(final String category) {
        try {
            DeleteBuilder<Category, Integer> categoryDeleteBuilder = databaseHelper.getCategoryDao().deleteBuilder();
            Where<Category, Integer> categoryIntegerWhere = categoryDeleteBuilder.where();
            categoryIntegerWhere.eq("category", category);
            categoryDeleteBuilder.delete();

            DeleteBuilder<MerchantMapping, Integer> merchantMappingDeleteBuilder = databaseHelper.getMerchantMappingDao().deleteBuilder();
            Where<MerchantMapping, Integer> merchantMappingWhere = merchantMappingDeleteBuilder.where();
            merchantMappingWhere.eq("category_name", category);
            merchantMappingDeleteBuilder.delete();

            ReportCategoryExclusionRepository.deleteCategoryPreference(context, category);

            UpdateBuilder<Transaction, Integer> transactionIntegerUpdateBuilder = databaseHelper.getTransactionDao().updateBuilder();
            Where<Transaction, Integer> transactionIntegerWhere = transactionIntegerUpdateBuilder.where();
            transactionIntegerWhere.eq("category", category);
            transactionIntegerUpdateBuilder.updateColumnValue("category", "Misc")
                    .updateColumnValue("is_sent_to_server", false);
            int noOfRows = transactionIntegerUpdateBuilder.update();
            if (noOfRows > 0) {
                Utils.showToastLong(context, "Category of " + noOfRows
                        + " existing Expenses is updated from '" + category + "' to 'Misc'");
            }
            // The graph and category maps are rebuilt after the rows change, so they reflect the
            // new categories.
            refreshGraphTable();
            Utils.populateCategoryHashmaps(context);
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 104-a: "), updateServerFlags);
            }
        }
    }


    /**
     * Deletes later occurrences of a recurring expense: template 987654324, same sms_time_stamp,
     * and time strictly after recurrenceTime. The occurrence at recurrenceTime itself is kept. Ids
     * are read first with the same filter so the server can be told.
     */
    public void deleteExpensesRecurringTransactions(final long messageId, final long recurrenceTime) {
        DeleteBuilder<Transaction, Integer> deleteBuilder = getDatabaseHelper().getTransactionDao().deleteBuilder();
        QueryBuilder<Transaction, Integer> queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        try {
            List<Transaction> expenseList = queryBuilder.where().eq("template_id", 987654324)
                    .and()
                    .eq("sms_time_stamp", messageId)
                    .and()
                    .gt("time_in_millis", recurrenceTime).query();

            deleteBuilder.where().eq("template_id", 987654324)
                    .and()
                    .eq("sms_time_stamp", messageId)
                    .and()
                    .gt("time_in_millis", recurrenceTime);
            deleteBuilder.delete();
            ArrayList<Integer> idList = new ArrayList<>();
            for (Transaction expense : expenseList) {
                idList.add(expense.getId());
            }
            Utils.sendDeletedBulkDataToWeb(context, idList,
                    "EXPENSE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces a matching existing subscription, then inserts the new one. Returns the new id, or
     * -1 on SQL failure.
     */
    public int deleteAndinsertDataIntoSubscriptionTable(Subscriptions subscriptions) {
        try {
            String mainCurrency = "";
            float currencyRelationShip = 0;
            DeleteBuilder<Subscriptions, Integer> deleteBuilder = databaseHelper.getSubscriptionssDao().deleteBuilder();
            try{
                mainCurrency = Utils.getConfiguredCurrency(context);
                currencyRelationShip = Utils.getCurrencyUnit(context, subscriptions.getCurrency(),mainCurrency);
            }catch (Exception e){
                System.out.println("");
            }
            QueryBuilder<Subscriptions, Integer> queryBuilder = databaseHelper.getSubscriptionssDao().queryBuilder();
            queryBuilder.where().eq("displayName", subscriptions.getDisplayName());
            List<Subscriptions> subscriptionslist = queryBuilder.query();
            List<Subscriptions> listtodelete = new ArrayList<>();
            // A factor of exactly 1 replaces by merchant. Any other factor, including 0 when the
            // currency lookup failed, compares converted amounts. Example: a new 100 at factor 80
            // is 8000, and an existing converted 7000 gives a band of 5600 to 8400, so that row is
            // replaced.
            if(currencyRelationShip != 1) {
                // an existing subscription of the same name whose converted amount lies within 20% is replaced
                for (Subscriptions sub : subscriptionslist) {
                    float existingAmountcurrency = Utils.getCurrencyUnit(context, sub.getCurrency(), mainCurrency);
                    float dbAmount = existingAmountcurrency * (sub).getAmount();
                    if(((subscriptions.getAmount()*currencyRelationShip) >(dbAmount*0.8f)) && subscriptions.getAmount()*currencyRelationShip <(dbAmount*1.2f)
                            && subscriptions.getDisplayName().equalsIgnoreCase(sub.getDisplayName()))
                    {
                        // The row is matched by name and by its stored amount within ±0.01, to
                        // allow for float rounding.
                        deleteBuilder.where().eq("displayName", sub.getDisplayName()).and().between("amount", sub.getAmount() - 0.01f, sub.getAmount() + 0.01f);
                        deleteBuilder.delete();
                    }
                }
            }else{
                deleteBuilder.where().eq("merchant", subscriptions.getMerchant());
                deleteBuilder.delete();
            }
            databaseHelper.getSubscriptionssDao().create(subscriptions);
            return subscriptions.getId();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 74_s: "), updateServerFlags);
            }
        }
        return -1;
    }

    /**
     * Decides whether a bank debit message matches an expense already recorded, and if so turns
     * that expense into a transfer or credit card payment. It returns true only when an expense
     * was rewritten or moved. It returns false when nothing matched, when the credit card fallback
     * was ambiguous, when the first candidate was not eligible, or when SQL failed.
     */
    public boolean deleteIfTransactionExistInTable(final long smsTimeInMillis, final long timeInMillisBank, final float amountBank,
                                                   String bankName, String accountNumber, int ackTemplateId, String accountType,
                                                   int accountTemplateId, boolean saveDeleted, String currencyType) {
        QueryBuilder<Transaction, Integer> transactionIntegerQueryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        StatementBuilder otherQueryBuilder = QueryHelper.transfersQueryBuilder(this);
        // The search window runs from 120 hours before to 1 hour after the bank time.
        // 120*60*60*1000 = 432,000,000 ms, which still fits in int arithmetic.
        long startTimePeriod = timeInMillisBank - (120 * 60 * 60 * 1000);
        long endTimePeriod = timeInMillisBank + (60 * 60 * 1000);
        Where<Transaction, Integer> transactionIntegerWhere = transactionIntegerQueryBuilder.where();
        otherQueryBuilder.where();
        int enteredTemplateId = ackTemplateId;
        try {
            // Amounts match within ±0.5. OMR and BHD use ±0.005 instead.
            float difference = 0.5f;
            if (currencyType.equalsIgnoreCase("OMR") || currencyType.equalsIgnoreCase("BHD")) {
                difference = 0.005f;
            }
            // Small INR or currency-less amounts (under 200) only look back 1 hour instead of 120
            // hours.
            if ((currencyType.equalsIgnoreCase("INR") || currencyType.isEmpty()) && amountBank < 200f) {
                transactionIntegerWhere.and(transactionIntegerWhere.between("amount", amountBank - difference, amountBank + difference),
                        transactionIntegerWhere.eq("is_cancelled", false),
                        transactionIntegerWhere.eq("ack_template_id", 0),
                        transactionIntegerWhere.between("time_in_millis", timeInMillisBank - (60 * 60 * 1000), endTimePeriod));
            } else {
                transactionIntegerWhere.and(transactionIntegerWhere.between("amount", amountBank - difference, amountBank + difference),
                        transactionIntegerWhere.eq("is_cancelled", false),
                        transactionIntegerWhere.eq("ack_template_id", 0),
                        transactionIntegerWhere.between("time_in_millis", startTimePeriod, endTimePeriod));

                try {
                    // If nothing matched for an INR credit card account, a looser search is tried.
                    // The amount may be lower by 1% below 5000, or by a flat 200 at 5000 and
                    // above, and the note must mention "cred" or "dream". Example: amountBank 3000
                    // gives a range of 2970 to 3000.5.
                    if (transactionIntegerQueryBuilder.countOf() == 0
                            && accountType.equalsIgnoreCase("Credit Card") && currencyType.equalsIgnoreCase("INR")) {
                        // The reset drops the first clauses, so only the fallback conditions below
                        // apply.
                        transactionIntegerWhere.reset();
                        float lowerDifference;
                        if (amountBank < 5000) {
                            lowerDifference = amountBank * 0.01f ;
                        } else {
                            lowerDifference = 200f ;
                        }
                        transactionIntegerWhere = transactionIntegerQueryBuilder.where();
                        transactionIntegerWhere.and(transactionIntegerWhere.between("amount", amountBank - lowerDifference, amountBank + difference),
                                transactionIntegerWhere.eq("is_cancelled", false),
                                transactionIntegerWhere.or(transactionIntegerWhere.like("note", "%cred%"),
                                        transactionIntegerWhere.like("note", "%dream%")),
                                transactionIntegerWhere.eq("ack_template_id", 0),
                                transactionIntegerWhere.between("time_in_millis", startTimePeriod, endTimePeriod));
                        // Anything other than exactly one fallback hit is treated as no match, so
                        // an ambiguous payment is never picked.
                        if (transactionIntegerQueryBuilder.countOf() != 1) {
                            return false;
                        }
                    }
                } catch (Exception e) {
                }
            }
            try {
                // Newest first. Every branch below returns, so only the first candidate that is
                // not skipped decides the outcome.
                transactionIntegerQueryBuilder.orderBy("time_in_millis", false);
                if (transactionIntegerQueryBuilder.countOf() > 0) {
                    List<Transaction> list = transactionIntegerQueryBuilder.query();
                    for (Transaction expense : list) {
                        // For a credit card account, an expense already on a credit card of the
                        // same bank is skipped and the next candidate is tried.
                        if (accountType.equalsIgnoreCase("Credit Card")
                                && Utils.getAccountType(instance, expense.getTemplateId(), saveDeleted).equalsIgnoreCase("Credit Card")
                                && expense.getBankName().equalsIgnoreCase(bankName)) {
                            continue;
                        }
                        String hops = expense.getHops();
                        boolean isCreditCard = accountType.equalsIgnoreCase("Credit Card");
                        String transferType = isCreditCard ? "Credit Card Payment" : "TRANSFER";
                        String note = bankName + " - " + (isCreditCard ? "Credit Card" : accountType) + " Payment";
                        // A single candidate the user already moved by hand is rewritten in place
                        // instead of being moved again. The old note is kept in merchant_details,
                        // the row is marked unsent, and BA-MVD-EXST is prepended to hops.
                        if (list.size() == 1 && expense.isMovedByUser() && (hops.contains("TYPEMV") || hops.contains("EXMV-TR-EXAVL")) && !expense.getNote().equalsIgnoreCase(note)) {
                            UpdateBuilder<Transaction, Integer> transactionUpdateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
                            Where<Transaction, Integer> updateBuilderWhere = transactionUpdateBuilder.where();
                            updateBuilderWhere.eq("id", expense.getId());
                            transactionUpdateBuilder.updateColumnValue("note", note)
                                    .updateColumnValue("merchant_details", expense.getNote() + ", " + expense.getMerchantDetails())
                                    .updateColumnValue("is_sent_to_server", false)
                                    .updateColumnValue("ack_template_id", enteredTemplateId)
                                    .updateColumnValue("ackTimestamp", smsTimeInMillis)
                                    .updateColumnValue("hops", "BA-MVD-EXST, " + hops);
                            transactionUpdateBuilder.update();
                            return true;
                        }
                        // Only automatically created expenses without a user mapping are moved. An
                        // empty currency on either side counts as a match.
                        if (!expense.isCreatedByUser() && !expense.isUserDefinedMapping()
                                && (currencyType.isEmpty() || expense.getCurrency().isEmpty() || currencyType.equalsIgnoreCase(expense.getCurrency()))) {
                            // The original expense id is recorded in hops before the move, so the
                            // new transfer row still names its source.
                            expense.setHops("BA-EX-TID:" + expense.getId() + ", " + hops);
                            Utils.detachExpense(context, expense, "BA-DTCH");
                            moveTransactionToTransferTable(expense, accountNumber,
                                    transferType.equalsIgnoreCase("Credit Card Payment") ? "Bills" : "TRANSFER",
                                    note, transferType, enteredTemplateId, smsTimeInMillis, accountTemplateId);
                            // The notification id is the string hash of "transaction" plus the SMS
                            // timestamp. A hash of 0 is not cancelled.
                            int notificationId = ("transaction" + expense.getSmsTimeStamp()).hashCode();
                            if (notificationId != 0) {
                                NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                nMgr.cancel(notificationId);
                            }
                            // The server is told of the deletion before the local row is removed.
                            Utils.sendDeletedDataToWeb(context, expense.getId(),
                                    "EXPENSE");
                            getDatabaseHelper().getTransactionDao().delete(expense);
                            return true;
                        }
                        return false;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                if (context != null) {
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                    QueryHelper.logError(e, new StringBuilder("EXCEPTION 82: "), updateServerFlags);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 82: "), updateServerFlags);
            }
        }
        return false;
    }

    /**
     * EXPENSE removes any mapping whose merchant or standard name matches. TRANSFER removes only
     * matching mappings in "Misc". Any other type removes nothing.
     */
    public void deleteMerchantMappingEntry(String merchantCodeName, String type) {
        DeleteBuilder<MerchantMapping, Integer> mappingDeleteBuilder = getDatabaseHelper().getMerchantMappingDao()
                .deleteBuilder();
        Where<MerchantMapping, Integer> where = mappingDeleteBuilder.where();
        try {
            if (type.equalsIgnoreCase("EXPENSE")) {
                where.or(where.eq("merchant_name", merchantCodeName),
                        where.eq("standard_name", merchantCodeName));
            } else if (type.equalsIgnoreCase("TRANSFER")) {
                where.and(where.eq("category_name", "Misc"),
                        where.or(where.eq("merchant_name", merchantCodeName),
                                where.eq("standard_name", merchantCodeName)));
            } else {
                return;
            }
            mappingDeleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 111a: "), updateServerFlags);
            }
        }
    }


    public void deleteExpenses(ArrayList<Integer> expenseIds){
        try {
            databaseHelper.getTransactionDao().deleteIds(expenseIds);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION deleteExpenses: "), updateServerFlags);
            }
        }
    }

    /**
     * trxn_id is stored as text, so the id is compared as a string. Unknown income and the graph
     * are refreshed even when the delete fails.
     */
    public void deleteCIHMappedWithTransfer(int id, final long smsTimeInMillis, int sourceTemplateId, int targetTemplateId) {
        List<CashInFlow> cashInFlowList;
        try {
            cashInFlowList = getDatabaseHelper().getCashInFlowDao().queryBuilder()
                    .where().eq("trxn_id", "" + id).query();
            DeleteBuilder<CashInFlow, Integer> cashInflowDeleteBuilder = getDatabaseHelper().getCashInFlowDao().deleteBuilder();
            cashInflowDeleteBuilder.where().eq("trxn_id", "" + id);
            cashInflowDeleteBuilder.delete();
        } catch (Exception e) {
            e.printStackTrace();
            updateUnknownIncome(context, smsTimeInMillis, sourceTemplateId, targetTemplateId);
            refreshGraphTable();
            return;
        }
        try {
            List<Transaction> transactionList = new ArrayList<>();
            // Deleted cash entries are reported as Transaction objects carrying only type "Cash"
            // and the id.
            for (CashInFlow cashInFlow : cashInFlowList) {
                Transaction transaction = new Transaction();
                transaction.setType("Cash");
                transaction.setId(cashInFlow.getId());
                transactionList.add(transaction);
            }
            Utils.syncDeletedRecordsToFirebase(context, transactionList);
        } catch (Exception e) {
        }
        updateUnknownIncome(context, smsTimeInMillis, sourceTemplateId, targetTemplateId);
        refreshGraphTable();
    }

    public void deleteSmsFromTempSmsTable(int id, int actedUpon, int templateId, String hopTag) {
        UpdateBuilder<TempSms, Integer> tempSmsUpdateBuilder = getDatabaseHelper().getTempSmsDao().updateBuilder();
        Where<TempSms, Integer> where = tempSmsUpdateBuilder.where();
        QueryBuilder<TempSms, Integer> tempSmsQueryBuilder = getDatabaseHelper().getTempSmsDao().queryBuilder();
        try {
            tempSmsQueryBuilder.where().eq("id", id);
            // Only updated when exactly one row has this id. parsingCount is reset to 1 and au is
            // set to actedUpon.
            if (tempSmsQueryBuilder.countOf() == 1) {
                TempSms tempSms = tempSmsQueryBuilder.queryForFirst();
                where.eq("id", id);
                tempSmsUpdateBuilder.updateColumnValue("au", actedUpon).updateColumnValue("parsingCount", 1);
                // long hops already tagged with this hop are not extended further
                if (tempSms.getHops().startsWith(hopTag) && tempSms.getHops().length() >= 25) {
                    if (tempSms.getHops().length() >= 25) {
                        tempSmsUpdateBuilder.updateColumnValue("hops",
                                hopTag + ", OF:" + tempSms.getActed_upon() + ", OC:" + tempSms.getParsingCount());
                    }
                } else {
                    tempSmsUpdateBuilder.updateColumnValue("hops",
                            hopTag + ", OF:" + tempSms.getActed_upon() + ", OC:" + tempSms.getParsingCount() + tempSms.getHops());
                }
                // A templateId of 0 or below leaves the stored tid unchanged.
                if (templateId > 0) {
                    tempSmsUpdateBuilder.updateColumnValue("tid", templateId);
                }
                tempSmsUpdateBuilder.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
            QueryHelper.logError(e, new StringBuilder("EXCEPTION 33: "), updateServerFlags);
        }
    }

    /**
     * A soft delete: matching subscriptions get status 2 and keep their rows, then the
     * #subscription hashtag is removed. Errors are ignored.
     */
    public void deleteSubscription(Context context, String merchant){
        try {
            DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(context);
            UpdateBuilder<Subscriptions, Integer> subscriptionsIntegerUpdateBuilder = dataBaseManager.getDatabaseHelper().getSubscriptionssDao().updateBuilder();
            subscriptionsIntegerUpdateBuilder.where().eq("displayName", merchant);
            subscriptionsIntegerUpdateBuilder.updateColumnValue("status", 2);
            subscriptionsIntegerUpdateBuilder.update();
            removeHashtag(context, merchant, "#subscription");
        }catch (Exception e){

        }

    }
    /**
     * Only acts on bills with a recurring id above 0. Bills due strictly after this bill are
     * deleted, while this bill and earlier ones stay. A failed sync does not stop the retagging
     * below.
     */
    public void deleteFutureRecurringBills(Bills bills) {
        if (bills.getRecurringID() > 0) {
            try {
                List<Bills> listOfFutureBills = getDatabaseHelper().getBillDao().queryBuilder()
                        .where().eq("recurring_id", bills.getRecurringID())
                        .and()
                        .gt("bill_due_time_in_millis", bills.getBillDueTimeInMillis()).query();
                DeleteBuilder<Bills, Integer> deleteBuilder = getDatabaseHelper().getBillDao().deleteBuilder();
                deleteBuilder.where().eq("recurring_id", bills.getRecurringID())
                        .and()
                        .gt("bill_due_time_in_millis", bills.getBillDueTimeInMillis());
                deleteBuilder.delete();
                try {
                    List<Transaction> deletedRecords = new ArrayList<>();
                    for (Bills bill : listOfFutureBills) {
                        Transaction transaction = new Transaction();
                        transaction.setType("BILL");
                        transaction.setId(bill.getId());
                        deletedRecords.add(transaction);
                    }
                    Utils.syncDeletedRecordsToFirebase(context, deletedRecords);
                } catch (Exception e) {
                }

                // remaining bills of the series get the bill template id 987654331
                UpdateBuilder<Bills, Integer> updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
                updateBuilder.where().eq("recurring_id", bills.getRecurringID());
                updateBuilder.updateColumnValue("template_id_bill", 987654331);
                updateBuilder.update();
            } catch (Exception e) {
            }
        }
    }

    /**
     * method use to delete row from db
     *
     * @param context       context object
     * @param type          sourceType of transaction
     * @param id            row id of db
     * @param templateId    template id
     * @param bankName      bank name
     * @param account       account
     * @param amount        amount
     * @param khataMapping  string values of mapping
     * @param timeInMillis  timeInMillis
     * @param extraUpdation extraUpdation
     */
    public void deleteTableEntry(Context context, String type, int id, int templateId,
                                 String bankName, String account, float amount,
                                 String khataMapping, long timeInMillis, int defaultFrom,
                                 int extraUpdation) {
        try {
            Transaction transaction = null;
            System.out.println("deleteTableEntry " + type);
            switch (type) {
                case "Cash":
                    getDatabaseHelper().getCashInFlowDao().deleteById(id);
                    break;
                case "EXPENSE":
                    try {
                        // The row is read before it is deleted so the Khata recalculation below
                        // still knows its bank and account. If the read fails, transaction stays
                        // null and the recalculation is skipped.
                        transaction = getDatabaseHelper().getTransactionDao().queryForId(id);
                    } catch (Exception ignored) {
                    }
                    try {
                        // A templateId of -1 means no template link. Only linked rows are
                        // detached, and this must happen while the row still exists.
                        if (templateId != -1) {
                            QueryBuilder<Transaction, Integer> queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
                            queryBuilder.where().eq("id", id);
                            Transaction transactionToBeDeleted = queryBuilder.queryForFirst();
                            if (transactionToBeDeleted != null) {
                                Utils.detachExpense(context, transactionToBeDeleted, "DEL_TB_E");
                            }
                        }
                        // The delete comes before the recalculation so the recomputed Khata
                        // balance no longer includes this row.
                        getDatabaseHelper().getTransactionDao().deleteById(id);
                        // recalculate Khata Balance
                        if (transaction != null) {
                            if (KhataManager.isKhataAccount(context, transaction.getBankName(), transaction.getAccount())) {
                                KhataManager.recalculateKhataAccountBalance(context, transaction.getBankName(), transaction.getAccount());
                            }
                        }
                    } catch (Exception exception) {
                        // Any failure in this block returns at once. That skips the web sync, the
                        // manual balance update, the unknown-income update and the data flag that
                        // run after the switch.
                        return;
                    }
                    break;
                case "TRANSFER":
                    // Cash transfers also remove the cash-in-hand entries mapped to them, before
                    // the transfer row itself is deleted.
                    if (bankName.equals("Cash")) {
                        deleteCIHMappedWithTransfer(id, timeInMillis, defaultFrom, extraUpdation);
                    }
                    // This stays "" when the transfer is missing or the lookup fails. The
                    // recalculation is still called, with "".
                    String khataAccountName = "";
                    try {
                        Transfers transfers = getDatabaseHelper().getTransfersDao()
                                .queryBuilder()
                                .where()
                                .eq("id", id)
                                .queryForFirst();
                        if (transfers != null) {
                            khataAccountName = transfers.getKhataMapping();
                        }
                    } catch (Exception ignored) {
                    }
                    getDatabaseHelper().getTransfersDao().deleteById(id);
                    // recalculate Khata Balance
                    KhataManager.recalculateKhataAccountBalance(context, khataAccountName);
                    break;
            }
            // These steps run for every type, including one that matched no case and deleted
            // nothing.
            Utils.sendDeletedDataToWeb(context, id, type);
            updateBalanceManually(bankName, account, amount, khataMapping);
            updateUnknownIncome(context, timeInMillis, defaultFrom, extraUpdation);
            Utils.updateDataUpdateFlag(context);
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes only user-defined transaction types with this note whose source_type is in the same
     * group as type. The groups are the outflow list here and the inflow list below. A type in
     * neither group deletes nothing.
     */
    public void deleteTransactionType(String transactionType, String type) {
        DeleteBuilder<TransactionType, Integer> deleteBuilder = databaseHelper.getTransactionTypesDao()
                .deleteBuilder();
        Where<TransactionType, Integer> where = deleteBuilder.where();

        ArrayList<String> deletionTypes = new ArrayList<>(Arrays.asList("EXPENSE", "WALLET EXPENSE", "TRANSFER",
                "Credit Card Payment", "WALLET RECHARGE"));
        try {
            if (deletionTypes.contains(type)) {
                where.and(where.eq("note", transactionType), where.in("source_type", deletionTypes), where.eq("is_user_defined", true));
                deleteBuilder.delete();
            } else {
                deletionTypes = new ArrayList<>(Arrays.asList("WALLET TRANSFER IN", "INCOME", "CASHBACK", "REFUND"));
                if (deletionTypes.contains(type)) {
                    where.and(where.eq("note", transactionType), where.in("source_type", deletionTypes), where.eq("is_user_defined", true));
                    deleteBuilder.delete();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 631: "), updateServer);
            }
        }
    }

    /**
     * method use to delete multiple transfer entry
     *
     * @param rowSelectionIDList list of id
     */
    public void deleteTransfers(ArrayList<Integer> rowSelectionIDList) {
        // The Khata recalculation runs only if the delete did not throw.
        try {
            databaseHelper.getTransfersDao().deleteIds(rowSelectionIDList);
            KhataManager.recalculateKhataAccountBalance(context, rowSelectionIDList);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION deleteTransfers: "), updateServer);
            }
        }
    }

    public void excludeAllSelectedAccounts(Context context) {
        String filteredAccounts = DataHolder.getInstance().getPreferences(context).getString("filtered_accounts",
                "");
        // A value of two characters or fewer is treated as no selection.
        if (filteredAccounts != null && filteredAccounts.length() > 2) {
            try {
                String[] accountsArray = filteredAccounts.split(",");
                if (accountsArray.length > 0) {
                    for (String account : accountsArray) {
                        account = account.trim();
                        if (!account.isEmpty() && !account.equalsIgnoreCase(",")) {
                            String accountName = "";
                            // Entries have the form "bank-account" and are split at the first
                            // dash; the account keeps any later dash. For example, "HDFC-1234,
                            // Cash" gives ("HDFC", "1234") and ("Cash", "").
                            if (account.contains("-")) {
                                accountName = account.split("-", 2)[1];
                                account = account.split("-", 2)[0];
                            }
                            updateFilterOutFlag(account, accountName, true);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public void excludeAllSelectedHashTags(Context context) {
        String filteredHashTags = DataHolder.getInstance().getPreferences(context).getString("filtered_hash_tags",
                "");
        if (filteredHashTags != null) {
            try {
                String[] hashTagArray = filteredHashTags.split("#");
                if (hashTagArray.length > 0) {
                    // The preference is emptied before the tags are flagged. If flagging fails
                    // partway, the stored list is already gone.
                    DataHolder.getInstance().getPreferences(context).edit().putString("filtered_hash_tags", "").apply();
                    for (String hashTag : hashTagArray) {
                        if (!hashTag.trim().isEmpty() && !hashTag.trim().equalsIgnoreCase("#")) {
                            // Splitting on '#' removed the marker, so it is put back. For example,
                            // "#food#travel" gives "#food" and "#travel". The untrimmed piece is
                            // used.
                            hashTag = "#" + hashTag;
                            updateFilterOutFlag(hashTag, "", true);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * use to fetch all ACK based template from DB
     */
    public List<Template> fetchAckTemplateFromDB() {
        try {
            QueryBuilder<Template, Integer> templateQueryBuilder = getDatabaseHelper().getTemplateDao()
                    .queryBuilder();
            templateQueryBuilder.where()
                    .eq("template_type", "BILL ACK")
                    .or()
                    .eq("template_type", "WALLET RECHARGE")
                    .or()
                    .eq("template_type", "CASHBACK")
                    .or()
                    .eq("template_type", "REFUND")
                    .or()
                    .eq("template_type", "REFUND EXACT")
                    .or()
                    .eq("template_type", "REFUND ATMWDL")
                    .or()
                    .eq("template_type", "WALLET EXPENSE ACK")
                    .or()
                    .eq("template_type", "WALLET EXPENSE SP1")
                    .or()
                    .eq("template_type", "MERCHANT ACK")
                    .or()
                    .eq("template_type", "MERCHANT ACK HP")
                    .or()
                    .eq("template_type", "BANK ACK")
                    .or()
                    .eq("template_type", "BILL INFO")
                    .or()
                    .eq("template_type", "BILL PAYMENT")
                    .or()
                    .eq("template_type", "WALLET TRANSFER IN")
                    .or()
                    .eq("template_type", "TRANSFER ACK");
            // The result may be empty. On failure null is returned instead, so callers must handle
            // both.
            return templateQueryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 107: "), updateServer);
            }
        }
        return null;
    }

    /**
     * Fetch Cash In Flow balance value
     *
     * @param currentMonth viewing month
     * @param currentYear  viewing year
     * @return Cash In Flow balance value
     */
    public float fetchBalanceCashInFlow(int currentMonth, int currentYear, boolean overall) {
        /**
         * cash in flow balance value use to fetch all created cash in hand entry of current month
         * transfer entry of Cash as bank will consider as expense
         * then it will detect the difference of it and return as balance
         * NOTE: cashInflow balance cannot be negative
         *
         * here overall flag will ignore current month condition else current month
         * return overall balance
         */

        float cashInHandAmount = 0;
        float cashTransferAmount = 0;
        QueryBuilder cashQueryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where cashWhere = cashQueryBuilder.where();

        QueryBuilder<Transfers, Integer> transfersBuilder = getDatabaseHelper().getTransfersDao()
                .queryBuilder();
        Where<Transfers, Integer> transferWhere = transfersBuilder.where();
        Calendar calendar = Calendar.getInstance();
        try {
            // Entries dated after now are excluded in both modes. The overall mode drops only the
            // month and year filter.
            if (!overall) {
                cashWhere.and(cashWhere.eq("custom_month", currentMonth),
                        cashWhere.eq("custom_year", currentYear), cashWhere.eq("is_cancelled", false),
                        cashWhere.eq("fo", false),
                        cashWhere.le("time_in_millis", calendar.getTimeInMillis()));
            } else {
                cashWhere.and(cashWhere.eq("is_cancelled", false),
                        cashWhere.eq("fo", false),
                        cashWhere.le("time_in_millis", calendar.getTimeInMillis()));
            }
            cashQueryBuilder.selectRaw("SUM( cn_amount)");
            // The sum is read only when rows match, so an empty set leaves the amount at 0.
            if (cashQueryBuilder.countOf() > 0) {
                cashInHandAmount = Utils.getRawResultValue(cashQueryBuilder.queryRaw());
            }

            // A transfer whose bank_name is "Cash" is money leaving cash in hand.
            if (overall) {
                transferWhere.and(
                        transferWhere.eq("bank_name", "Cash"),
                        transferWhere.eq("is_cancelled", false),
                        transferWhere.eq("fo", false),
                        transferWhere.le("time_in_millis", calendar.getTimeInMillis()));
            } else {
                transferWhere.and(
                        transferWhere.eq("custom_month", currentMonth),
                        transferWhere.eq("custom_year", currentYear),
                        transferWhere.eq("bank_name", "Cash"),
                        transferWhere.eq("is_cancelled", false),
                        transferWhere.eq("fo", false),
                        transferWhere.le("time_in_millis", calendar.getTimeInMillis()));
            }
            transfersBuilder.selectRaw("SUM( cn_amount )");
            if (transfersBuilder.countOf() > 0) {
                cashTransferAmount = Utils.getRawResultValue(transfersBuilder.queryRaw());
            }
        } catch (SQLException e) {
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 130: "), updateServer);
            }
        }
        // Cash-in-hand minus cash transfers and the same period's cash expenses (as
        // fetchSumOfCashExpenses sums them), floored at zero. For example, 500 in and 800
        // transferred out gives 0, not -300. If the second query fails, the first sum is kept and
        // transfers count as 0.
        float availableBalance = cashInHandAmount - cashTransferAmount - fetchSumOfCashExpenses(currentMonth, currentYear, overall);
        if (availableBalance <= 0f) {
            availableBalance = 0f;
        }
        return availableBalance;
    }

    /**
     * this method use to fetch all bank and it's associated account number from account table
     *
     * @return ArrayList
     */
    public ArrayList<String> fetchBankAndAccountsFromDB() {
        ArrayList<String> bankAndAccountList = new ArrayList<>();
        try {
            QueryBuilder<Accounts, Integer> builder = getDatabaseHelper().getAccountsDao().queryBuilder();
            builder.where().eq("af", false)
                    .and()
                    .ne("account_type", "KHATA");
            List<Accounts> accountsResults = builder.orderBy("bank_name", true).query();

            // "Cash" always comes first, followed by accounts ordered by bank_name, without Khata
            // accounts or rows whose af is true. Names use the same "bank-account" form that
            // excludeAllSelectedAccounts parses. If the query fails, the list comes back empty,
            // without Cash.
            bankAndAccountList.add("Cash");
            for (Accounts accounts : accountsResults) {
                String bankName = accounts.getBankName();
                if (bankName != null) {
                    String accountName = accounts.getAccount();
                    if (!accountName.trim().isEmpty()) {
                        bankName = bankName + "-" + accountName;
                        bankAndAccountList.add(bankName);
                    } else {
                        bankAndAccountList.add(bankName);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bankAndAccountList;
    }

    public List<Bills> fetchBillTypeOptions() {
        QueryBuilder<Bills, Integer> builder = getDatabaseHelper().getBillsDao().queryBuilder();
        try {
            builder.where().ne("account_type", "");
            // Only account_type is filled in the returned objects, one per distinct non-empty
            // value. Null is returned on failure.
            builder.distinct().selectColumns("account_type");
            return builder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * use to fetch all category color from DB
     *
     * @param context context object of calling activity
     */
    public HashMap<String, Integer> fetchCategoryColorFromDB(Context context) {
        HashMap<String, Integer> categoryColorHashMap = new HashMap<>();
        try {
            List<String> predefinedSubList = Arrays.asList(context.getResources().getStringArray(R.array.category_array));
            for (Category category : getDataBaseManager(context).getDatabaseHelper().getCategoryDao().queryBuilder().query()) {
                int categoryColor = ContextCompat.getColor(context, R.color.CategoryColorMisc);
                String colorValue = category.getCategoryColor();
                try {
                    // Predefined categories, the names in category_array, store a color resource
                    // name. Custom ones store a number as decimal text. An unknown resource name
                    // (0) or unparsable text falls back to the misc color.
                    if (predefinedSubList.contains(category.getCategory())) {
                        categoryColor = context.getResources().getIdentifier(colorValue, "color", context.getPackageName());
                        if (categoryColor == 0) {
                            categoryColor = ContextCompat.getColor(context, R.color.CategoryColorMisc);
                        }
                    } else {
                        categoryColor = Integer.parseInt(colorValue);
                    }
                } catch (Exception e) {
                    categoryColor = ContextCompat.getColor(context, R.color.CategoryColorMisc);
                }
                // If category names repeat, the last row wins. The map is also cached in
                // DataHolder.
                categoryColorHashMap.put(category.getCategory(), categoryColor);
            }
            DataHolder.getInstance().setCategoryColorHashMap(categoryColorHashMap);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 106: "), updateServer);
            }
        }
        return categoryColorHashMap;
    }

    public MerchantMapping fetchCategoryFromDB(String categoryName, float amount) {
        QueryBuilder<MerchantMapping, Integer> merchantQueryBuilder = getDatabaseHelper().getMerchantMappingDao()
                .queryBuilder();

        Where<MerchantMapping, Integer> merchantWhere = merchantQueryBuilder.where();
        try {
            merchantWhere.eq("merchant_name", categoryName);
            if (merchantQueryBuilder.countOf() > 0) {
                MerchantMapping mm = merchantQueryBuilder.queryForFirst();
                if (mm.getCategoryName().equalsIgnoreCase("House Rent")) {
                    // A House Rent mapping is accepted only for amounts from 2000 to 50000,
                    // inclusive. Outside that range nothing is returned, even though the merchant
                    // matched exactly.
                    if (amount >= (float) 2000 && amount <= (float) 50000) {
                        return mm;
                    }
                    return null;
                }
                return mm;
            }

            // Fuzzy match on at most the first 12 characters of the trimmed name. Up to 4
            // characters, it matches as a prefix; longer text may appear anywhere. For example,
            // "AMAZON PAY INDIA" becomes "%AMAZON PAY I%".
            int len = categoryName.trim().length();
            len = len > 12 ? 12 : len;
            String merchant = categoryName.trim().substring(0, len);
            if (merchant.length() <= 4) {
                merchantQueryBuilder.where().like("merchant_name", merchant + "%");
            } else {
                merchantQueryBuilder.where().like("merchant_name", "%" + merchant + "%");
            }
            merchantQueryBuilder.distinct().selectColumns("category_name");
            List<MerchantMapping> merchantMappingList = merchantQueryBuilder.query();
            if (merchantMappingList == null || merchantMappingList.size() == 0) {
                // retry without trailing digits, spaces, dashes and dots
                String strippedName = categoryName.trim().replaceFirst("[\\d\\s-.]+$", "");
                merchantQueryBuilder.where().like("merchant_name", strippedName + "%");
                merchantMappingList = merchantQueryBuilder.query();
            }

            // A fuzzy result is used only when exactly one distinct category matches. Several
            // categories count as no match.
            if (merchantMappingList != null && merchantMappingList.size() == 1) {
                // The returned mapping is a new object built from the input name, not a stored
                // row.
                MerchantMapping merchantMapping = new MerchantMapping();
                MerchantMapping merchantMappingResults = merchantQueryBuilder.queryForFirst();
                // House Rent is never assigned through a fuzzy match.
                if (merchantMappingResults.getCategoryName().equalsIgnoreCase("House Rent")) {
                    return null;
                }
                merchantMapping.setMerchantName(categoryName);
                merchantMapping.setCategoryName(merchantMappingResults.getCategoryName());
                // The standard name is copied only when the matched merchant name contains it,
                // ignoring case.
                if (merchantMappingResults.getMerchantName().toUpperCase().contains(merchantMappingResults.getStandardName().toUpperCase())) {
                    merchantMapping.setStandardName(merchantMappingResults.getStandardName());
                }
                return merchantMapping;
            }
        } catch (SQLException | NumberFormatException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 109: "), updateServer);
            }
        }
        return null;
    }

    public String fetchCategoryFromMerchantMapping(String merchantName, boolean equalsMatch) {
        String categoryName = "";
        QueryBuilder<MerchantMapping, Integer> queryBuilder = getDatabaseHelper().getMerchantMappingDao().queryBuilder();
        try {
            if (equalsMatch) {
                queryBuilder.where().eq("merchant_name", merchantName);
            } else {
                queryBuilder.where().like("merchant_name", merchantName + "%");
            }
            queryBuilder.selectColumns("category_name");
            // A category is returned only when exactly one row matches. Two rows with the same
            // category still give "".
            if (queryBuilder.countOf() == 1) {
                MerchantMapping merchantMapping = queryBuilder.queryForFirst();
                categoryName = merchantMapping.getCategoryName();
            }
        } catch (SQLException | NumberFormatException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 112: "), updateServer);
            }
        }
        return categoryName;
    }

    public HashMap<String, Integer> fetchCategoryImageFromDB(Context context) {
        HashMap<String, Integer> categoryImageHashMap = new HashMap<>();
        try {
            List<String> predefinedSubList = Arrays.asList(context.getResources().getStringArray(R.array.category_array));
            for (Category category : getDataBaseManager(context).getDatabaseHelper().getCategoryDao()
                    .queryBuilder().query()) {
                // -1 means no image. Predefined names resolve to a drawable resource id, which
                // stays 0 if not found. For example, "ICONLIB12" gives 12, and unparsable text
                // leaves -1.
                int categoryImage = -1;
                String imageName = category.getImageName();
                if (imageName != null && !imageName.trim().isEmpty() && predefinedSubList.contains(category.getCategory())) {
                    // predefined categories use drawable resources
                    categoryImage = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
                } else if (imageName != null && !imageName.trim().isEmpty() && imageName.startsWith("ICONLIB")) {
                    try {
                        // custom categories store an icon library index
                        categoryImage = Integer.parseInt(imageName.replace("ICONLIB", ""));
                    } catch (Exception ignored) {
                    }
                }
                categoryImageHashMap.put(category.getCategory(), categoryImage);
            }
            DataHolder.getInstance().setCategoryImageHashMap(categoryImageHashMap);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 105: "), updateServer);
            }
        }
        return categoryImageHashMap;
    }

    public long fetchCountOfTransfers(boolean lastWeek) {
        Calendar calendar = Calendar.getInstance();
        long fromMillis, toMillis;

        // The last-week window starts 6 days back at 00:00:00.001 and ends now, covering seven
        // calendar days including today. Otherwise only today is counted.
        if (lastWeek) {
            toMillis = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_YEAR, -6);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 1);
            fromMillis = calendar.getTimeInMillis();
        } else {
            toMillis = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 1);
            fromMillis = calendar.getTimeInMillis();
        }

        QueryBuilder<Transfers, Integer> transfersQueryBuilder = getDatabaseHelper().getTransfersDao()
                .queryBuilder();
        try {
            // Transfers whose merchant_details carry the no-SMS marker text are not counted. The
            // result is 0 on failure.
            transfersQueryBuilder.where()
                    .between("time_in_millis", fromMillis, toMillis)
                    .and()
                    .eq("is_cancelled", false)
                    .and()
                    .eq("fo", false)
                    .and()
                    .not()
                    .like("merchant_details", "%NO SMS received for this transaction%");
            return transfersQueryBuilder.countOf();
        } catch (SQLException e) {
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 314: "), updateServer);
            }
        }
        return 0;
    }

/*
 * Query helpers over the bills, subscription, transfer, transaction and cash-in-flow DAOs. A
 * failed query is reported through UpdateServerFlags, only when a context is set, and the caller
 * gets null or 0 instead of an exception.
 */
    public List<Bills> fetchDataFromBillsTable() {
        List<Bills> listBills = null;
        QueryBuilder<Bills, Integer> queryBuilderBills = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> whereBills = queryBuilderBills.where();
        try {
            // With the preference off, there is no status filter. With it on, only statuses 0, 1
            // and 2 are returned. Both branches need bills that are already generated and not
            // flagged fo.
            if (!DataHolder.getInstance().getPreferences(context).getBoolean("DueBillsCB", false)) {
                queryBuilderBills.where().eq("fo", false)
                        .and()
                        .le("bill_generate_time_in_millis", System.currentTimeMillis());
            } else {
                whereBills.and(
                        whereBills.eq("fo", false),
                        whereBills.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                        whereBills.or(
                                whereBills.eq("bill_status", 2),
                                whereBills.eq("bill_status", 1),
                                whereBills.eq("bill_status", 0)));
            }
            // Latest due date first. On a SQLException the method returns null.
            queryBuilderBills.orderBy("bill_due_time_in_millis", false);
            listBills = queryBuilderBills.query();

        } catch (SQLException e) {
            // The number in each report message identifies which query failed.
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 156: " + e.getMessage(), "EXCEPTION");
            }
        }
        return listBills;
    }

    public List<Subscriptions> fetchDataFromSubscriptionTable() {
        List<Subscriptions> listSubscriptions = null;
        QueryBuilder<Subscriptions, Integer> queryBuilderSubscriptions = getDatabaseHelper().getSubscriptionssDao().queryBuilder();
        try {
            // Subscriptions that were never paid (last_payment_time 0) or have status 2 are left
            // out. The most recent payment comes first.
            queryBuilderSubscriptions.where().ne("last_payment_time", 0).
                    and().
                    ne("status", 2);
            queryBuilderSubscriptions.orderBy("last_payment_time", false);
            listSubscriptions = queryBuilderSubscriptions.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 156_s: " + e.getMessage(), "EXCEPTION");
            }
        }
        return listSubscriptions;
    }

    public long fetchDueBillsCount() {
        long count = 0;

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // The window starts one millisecond after local midnight. between() is inclusive at both
        // ends, so a bill due at exactly 00:00:00.000 today falls outside it. One due at
        // 00:00:00.001 five days on falls inside.
        c.set(Calendar.MILLISECOND, 1);
        long from = c.getTimeInMillis();

        // add() carries into the next month or year, so the end stays five calendar days later, at
        // the same local wall time.
        c.add(Calendar.DAY_OF_YEAR, 5);
        long to = c.getTimeInMillis();

        QueryBuilder<Bills, Integer> queryBuilder = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> where = queryBuilder.where();

        // Statuses 2 through 5 are excluded, so any other status within the window is counted.
        try {

            where.and(where.between("bill_due_time_in_millis", from, to),
                    where.ne("bill_status", 3),
                    where.ne("bill_status", 4),
                    where.ne("bill_status", 5),
                    where.ne("bill_status", 2),
                    where.eq("fo", false));

            // The count is the size of the fully loaded list. On a SQLException it stays 0, which
            // looks the same as no due bills.
            count = queryBuilder.query().size();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 161: " + e.getMessage(), "EXCEPTION");
            }
        }


        return count;
    }

    //---------------------------------------------------------------------------------------------------------------------------
    public long fetchOverDueBillsCount(boolean isCallingFromHeaderView) {
        long count = 0;

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 1);
        long today = c.getTimeInMillis();

        QueryBuilder<Bills, Integer> queryBuilder = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> where = queryBuilder.where();

        try {
            // The header count keeps only overdue bills whose due date is no earlier than three
            // days before today's 00:00:00.001. They must also already be generated and have
            // amount_due above 10. Otherwise every overdue bill not flagged fo counts.
            if (isCallingFromHeaderView) {
                where.and(where.eq("bill_status", 2),
                        where.ge("bill_due_time_in_millis", today - 259200000L),// 3 days
                        where.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                        where.eq("fo", false),
                        where.gt("amount_due", 10));
            } else {
                where.and(where.eq("bill_status", 2),
                        where.eq("fo", false));
            }

            count = queryBuilder.query().size();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 160: " + e.getMessage(), "EXCEPTION");
            }
        }
        return count;
    }

    //==================================================================================================================
    public ArrayList<Bills> fetchDueOrOverDueBills() {

        ArrayList<Bills> finalListBills = new ArrayList<>();

        QueryBuilder<Bills, Integer> queryBuilderBills = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> whereBills = queryBuilderBills.where();

        try {
            // 2678400000 = 31 * 86400000, so bills due more than 31 days ago are left out.
            long oneMonth = System.currentTimeMillis() - 2678400000L;// 31 days before now in millis
            whereBills.and(whereBills.ne("bill_status", 4),
                    whereBills.ge("bill_due_time_in_millis", oneMonth),
                    whereBills.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                    whereBills.eq("fo", false)
            );

            // Earliest due first, which is what the selection loop below relies on. For equal due
            // times, the most recently paid comes first.
            queryBuilderBills.orderBy("bill_due_time_in_millis", true).orderBy("bill_paid_time_in_millis", false);
            List<Bills> listBills = queryBuilderBills.query();

            // The three most recently seen bills that are not pending, newest first
            Bills billFirst = null;
            Bills billSecond = null;
            Bills billThird = null;
            // Lists of three rows or fewer skip this pass and come back whole, in query order,
            // with no status filter. For longer lists, status 0, 1 or 2 rows are taken in query
            // order and the method returns as soon as three are held. Every other row shifts
            // through first/second/third, so billFirst ends as the last such row seen, which has
            // the latest due time. Example: statuses 3(A), 1(B), 4(C), 3(D), 2(E) give [B, E] plus
            // D, so the result is [B, E, D].
            if (listBills != null && listBills.size() > 3) {

                for (Bills bills : listBills) {
                    if (bills.getBillStatus() == 1 || bills.getBillStatus() == 2 || bills.getBillStatus() == 0) {
                        finalListBills.add(bills);
                    } else {
                        billThird = billSecond;
                        billSecond = billFirst;
                        billFirst = bills;
                    }
                    if (finalListBills.size() == 3) {
                        return finalListBills;
                    }
                }
                // Remaining slots are filled with the latest other-status bills, latest first, so
                // the result never exceeds three here.
                if (billFirst != null) {
                    finalListBills.add(billFirst);
                    if (finalListBills.size() != 3 && billSecond != null) {
                        finalListBills.add(billSecond);
                        if (finalListBills.size() != 3 && billThird != null) {
                            finalListBills.add(billThird);
                        }
                    }
                }
            } else {
                if (listBills != null)
                    finalListBills.addAll(listBills);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one after rows were added, yields null rather than a partial
            // list.
            return null;
        }
        return finalListBills;
    }

    public List<Bills> fetchDueBills() {
        List<Bills> listBills = null;
        QueryBuilder<Bills, Integer> queryBuilderBills = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> whereBills = queryBuilderBills.where();
        try {

            Calendar c1 = Calendar.getInstance();
            c1.set(Calendar.HOUR_OF_DAY, 0);
            c1.set(Calendar.MINUTE, 0);
            c1.set(Calendar.SECOND, 0);
            c1.set(Calendar.MILLISECOND, 1);
            long from = c1.getTimeInMillis();

            c1.add(Calendar.DAY_OF_YEAR, 5);
            long to = c1.getTimeInMillis();

            // Only status 1 bills due within the same five-day window used by fetchDueBillsCount
            // and with amount_due above 10. Soonest due first.
            whereBills.and(whereBills.eq("bill_status", 1),
                    whereBills.between("bill_due_time_in_millis", from, to),
                    whereBills.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                    whereBills.gt("amount_due", 10),
                    whereBills.eq("fo", false));
            queryBuilderBills.orderBy("bill_due_time_in_millis", true);
            listBills = queryBuilderBills.query();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 158: " + e.getMessage(), "EXCEPTION");
            }
        }

        return listBills;
    }

    public List<Bills> fetchOverDueBills() {
        List<Bills> listBills = null;
        QueryBuilder<Bills, Integer> queryBuilderBills = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> whereBills = queryBuilderBills.where();

        try {
            // Unlike the count variant, there is no date limit here, only status 2 and amount_due
            // above 10.
            whereBills.and(whereBills.eq("bill_status", 2),
                    whereBills.gt("amount_due", 10),
                    whereBills.eq("fo", false));
            queryBuilderBills.orderBy("bill_due_time_in_millis", true);
            listBills = queryBuilderBills.query();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 157: " + e.getMessage(), "EXCEPTION");
            }
        }

        return listBills;
    }

    public List<CashInFlow> fetchDistinctAccountFromCashInFlowTable() {

        List<CashInFlow> listBankAccounts = null;
        QueryBuilder<CashInFlow, Integer> queryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        try {
            queryBuilder.where().eq("type", "ATMWDL");
            // Only the account and bank_name columns are selected, so the returned objects carry
            // just those two fields. Each distinct pair comes back once.
            queryBuilder.distinct().selectColumns("account").distinct().selectColumns("bank_name");
            listBankAccounts = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 124: " + e.getMessage(), "EXCEPTION");
            }
        }
        return listBankAccounts;
    }

    public List<Transfers> fetchDistinctAccountFromTransferTable() {

        List<Transfers> listBankWiseCreditCards = null;
        QueryBuilder<Transfers, Integer> queryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        try {
            // Rows whose bank_name holds the text "null" are dropped. Rows whose bank_name is SQL
            // NULL are dropped as well, because the comparison yields NULL.
            queryBuilder.where().not().eq("bank_name", "null");
            queryBuilder.distinct().selectColumns("account").distinct().selectColumns("bank_name");
            listBankWiseCreditCards = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 143: " + e.getMessage(), "EXCEPTION");
            }
        }
        return listBankWiseCreditCards;
    }

    public List<CashInFlow> fetchDuplicateCashWithdrawl() {
        // Rows that share the same bank name and date

        List<CashInFlow> result = null;
        QueryBuilder<CashInFlow, Integer> queryBuilder = databaseHelper.getCashInFlowDao().queryBuilder();
        // One row is returned per bank_name and date group, not every duplicate. SQLite supplies
        // the other columns from one row of the group. count(bank_name) ignores NULLs, so a group
        // with a NULL bank_name never qualifies.
        queryBuilder.groupBy("bank_name").groupBy("date");
        try {
            queryBuilder.having("count(bank_name) > 1");
            result = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 123: " + e.getMessage(), "EXCEPTION");
            }
        }
        return result;
    }

    public List<Transaction> fetchDuplicateTransaction() {
        // Rows that share the same bank name and date

        List<Transaction> result = null;
        QueryBuilder<Transaction, Integer> queryBuilder = databaseHelper.getTransactionDao().queryBuilder();
        queryBuilder.groupBy("bank_name").groupBy("date");
        try {
            queryBuilder.having("count(bank_name) > 1");
            result = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 77: " + e.getMessage(), "EXCEPTION");
            }
        }
        return result;
    }

    public List<Transfers> fetchDuplicateTransfers() {
        // Rows that share the same bank name and date

        List<Transfers> result = null;
        QueryBuilder<Transfers, Integer> queryBuilder = databaseHelper.getTransfersDao().queryBuilder();
        queryBuilder.groupBy("bank_name").groupBy("date");
        try {
            queryBuilder.having("count(bank_name) > 1");
            result = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 80: " + e.getMessage(), "EXCEPTION");
            }
        }
        return result;
    }

    /**
     * Income for one custom month and year: INCOME transfers plus cash-in-flow rows of type "Cash
     * Transfer Income". Any exception gives 0.
     */
    public float fetchIncome(int month, int year) {
        float total = 0;
        float totalTransferIncome = 0;
        float totalIncomeExpense = 0;

        QueryBuilder<Transfers, Integer> queryBuilderTransaction = getDatabaseHelper().getTransfersDao().queryBuilder();
        queryBuilderTransaction.where();

        QueryBuilder<CashInFlow, Integer> queryBuilderCashInFlow = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        try {

            queryBuilderTransaction.selectRaw("SUM( cn_amount) ");
            queryBuilderTransaction.where().eq("type", "INCOME")
                    .and()
                    .eq("fo", false)
                    .and()
                    .eq("custom_month", month)
                    .and()
                    .eq("custom_year", year);

            queryBuilderCashInFlow.reset();
            queryBuilderCashInFlow.selectRaw("SUM( cn_amount) ");
            queryBuilderCashInFlow.where()
                    .eq("fo", false)
                    .and()
                    .eq("custom_month", month)
                    .and()
                    .eq("custom_year", year)
                    .and()
                    .eq("type", "Cash Transfer Income");

            // Each sum is read only when at least one row matches, since SQL SUM over no rows
            // gives NULL rather than 0. queryRawValue returns a long, so each part is a whole
            // number before the two are added.
            totalTransferIncome = queryBuilderTransaction.countOf() > 0 ? getDatabaseHelper().getGraphModelDao().queryRawValue(queryBuilderTransaction.prepareStatementString()) : 0;
            totalIncomeExpense = queryBuilderCashInFlow.countOf() > 0 ? getDatabaseHelper().getGraphModelDao().queryRawValue(queryBuilderCashInFlow.prepareStatementString()) : 0;
            total = totalTransferIncome + totalIncomeExpense;

        } catch (Exception e) {
            return 0;
        }

        return total;
    }

    //--------------------------------------------------------------------------------------------------------------------------
    public float fetchSumOfCashExpenses(int month, int year, boolean isFromCashView) {
        QueryBuilder<Transaction, Integer> queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = queryBuilder.where();

        Calendar c = Calendar.getInstance();
        try {
            // From the cash view, month and year are ignored and every cash expense up to now is
            // summed. Rows timed in the future are never included.
            if (isFromCashView) {
                where.and(where.eq("bank_name", "Cash"),
                        where.eq("is_cancelled", false),
                        where.eq("fo", false),
                        where.le("time_in_millis", c.getTimeInMillis()));
            } else {
                where.and(where.eq("bank_name", "Cash"),
                        where.eq("custom_month", month),
                        where.eq("custom_year", year),
                        where.eq("is_cancelled", false),
                        where.eq("fo", false),
                        where.le("time_in_millis", c.getTimeInMillis()));
            }

            queryBuilder.selectRaw("SUM( cn_amount)");

            // The raw SUM is read only when rows match. Both no rows and a SQLException return 0.
            if (queryBuilder.countOf() > 0) {
                return Utils.getRawResultValue(queryBuilder.queryRaw());
            }

        } catch (SQLException e) {
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 125: " + e.getMessage(), "EXCEPTION");
            }
        }


        return 0;
    }

    public float fetchSumOfCashInFlow(int month, int year, boolean isFromCashView) {
        QueryBuilder<CashInFlow, Integer> queryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where<CashInFlow, Integer> where = queryBuilder.where();

        Calendar c = Calendar.getInstance();

        try {
            // The flag is tested negated here, but as in fetchSumOfCashExpenses, the cash view
            // sums all time and otherwise one month and year are summed. "Unknown Income" rows
            // never count.
            if (!isFromCashView) {
                where.and(where.eq("custom_month", month),
                        where.eq("custom_year", year),
                        where.eq("is_cancelled", false),
                        where.ne("type", "Unknown Income"),
                        where.eq("fo", false),
                        where.le("time_in_millis", c.getTimeInMillis()));


            } else {
                where.and(where.eq("is_cancelled", false),
                        where.ne("type", "Unknown Income"),
                        where.eq("fo", false),
                        where.le("time_in_millis", c.getTimeInMillis()));
            }


            queryBuilder.selectRaw("SUM( cn_amount)");

            if (queryBuilder.countOf() > 0) {
                return Utils.getRawResultValue(queryBuilder.queryRaw());
            }

        } catch (SQLException e) {
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 127: " + e.getMessage(), "EXCEPTION");
            }
        }


        return 0;
    }

    public List<Transaction> fetchExpensesWithMatchingDescription(String description) {
        QueryBuilder<Transaction, Integer> queryBuilder = databaseHelper.getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = queryBuilder.where();

        try {
            where.and(where.eq("note", description),
                    where.eq("is_cancelled", false),
                    where.eq("fo", false));
            queryBuilder.orderBy("time_in_millis", false);
            return queryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 78: " + e.getMessage(), "EXCEPTION");
            }
        }

        return null;
    }

    /**
     * The list is cleared, then filled in three blocks: transactions, then transfers, then
     * cash-in-flow. Each block is sorted newest first, but the blocks are not merged by time.
     * Limits are 6, 5 and 3 (at most 14 entries) or 10 each for the widget (at most 30).
     */
    public void fetchRecentTransactionList(Context context, ArrayList<Transaction> list, boolean isFromWidget) {
        list.clear();
        // One timestamp bounds all three queries, so they share a single "now" cutoff and
        // future-dated rows are excluded.
        Calendar c = Calendar.getInstance();
        try {
            //--------------------Getting data from Transaction table--------------
            QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction, Integer> where = queryBuilder.where();
            where.and(where.eq("fo", false), where.le("time_in_millis", c.getTimeInMillis()));
            queryBuilder.orderBy("time_in_millis", false);


            if (isFromWidget) {
                queryBuilder.limit(10l);
            } else {
                queryBuilder.limit(6l);
            }

            List<Transaction> transactionList = queryBuilder.query();
            if (transactionList != null && transactionList.size() > 0)
                list.addAll(transactionList);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Each table is read in its own try, so a failure in one leaves the rows already added and
        // still lets the later tables run.
        try {
            //-------------------Getting data from Transfer table------------------

            QueryBuilder<Transfers, Integer> queryBuilderforTransaction = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
            Where<Transfers, Integer> whereTransaction = queryBuilderforTransaction.where();
            // Transfers with bank_name "Others" never appear in the recent list.
            whereTransaction.and(whereTransaction.ne("bank_name", "Others"), whereTransaction.eq("fo", false), whereTransaction.le("time_in_millis", c.getTimeInMillis()));
            queryBuilderforTransaction.orderBy("time_in_millis", false);

            if (isFromWidget) {
                queryBuilderforTransaction.limit(10l);
            } else {
                queryBuilderforTransaction.limit(5l);
            }

            List<Transfers> transferList = queryBuilderforTransaction.query();
            if (transferList != null && transferList.size() > 0)
                list.addAll(Utils.convertTransferListToTransaction(transferList));
        } catch (Exception e) {
        }
        try {
            //-----------------Getting data from CashInFlow table------------------

            QueryBuilder<CashInFlow, Integer> queryBuilderforCashInFlow = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCashInFlowDao().queryBuilder();
            Where<CashInFlow, Integer> whereCashInFlow = queryBuilderforCashInFlow.where();
            // "Unknown Income" and "Cash Transfer" cash-in-flow rows are left out of the recent
            // list.
            whereCashInFlow.and(whereCashInFlow.ne("type", "Unknown Income"),
                    whereCashInFlow.ne("type", "Cash Transfer"),
                    whereCashInFlow.eq("fo", false),
                    whereCashInFlow.le("time_in_millis", c.getTimeInMillis()));
            queryBuilderforCashInFlow.orderBy("time_in_millis", false);
            if (isFromWidget) {
                queryBuilderforCashInFlow.limit(10l);
            } else {
                queryBuilderforCashInFlow.limit(3l);
            }
            List<CashInFlow> cashInFlowList = queryBuilderforCashInFlow.query();
            if (cashInFlowList != null && cashInFlowList.size() > 0)
                list.addAll(Utils.convertCIHListToTransactions(cashInFlowList));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

/*
 * Each method builds an ORMLite query and sums cn_amount. A SQLException is swallowed and, where a
 * context exists, reported through UpdateServerFlags with a numbered tag; the value gathered so
 * far is returned.
 */
    /**
     * This sums non-cancelled cash inflows in the window, then subtracts reimbursable cash
     * spending and excluded cash expenses.
     */
    public float fetchSumOfCashInFlowPositivEntries(long startTime, long endTime, boolean allTime, List<String> bankNames, List<String> accountNames) {
        float f = 0.0f;
        QueryBuilder<CashInFlow, Integer> cashInFlowQueryBuilder = QueryHelper.cashInFlowQueryBuilder(this);
        Where<CashInFlow, Integer> where = cashInFlowQueryBuilder.where();
        Calendar calendar = Calendar.getInstance();
        try {
            SharedPreferences sharedPreferences = DataHolder.getInstance().getPreferences(this.context);
            // With cash-in-hand excluded from reports, no cash inflow is counted at all.
            if (sharedPreferences.getBoolean("prefExcludeCIHFromReports", false)) {
                return 0.0f;
            }
            // Account filtering applies only when both lists are non-empty. Otherwise every cash
            // inflow in the window is summed, with an added bound of not later than now.
            if (bankNames != null && accountNames != null && bankNames.size() != 0 && accountNames.size() != 0) {
                where.and(where.between("time_in_millis", Long.valueOf(startTime), Long.valueOf(endTime)), where.in("bank_name", bankNames), where.eq("is_cancelled", false), where.eq("fo", false));
                List<CashInFlow> cashInFlows = cashInFlowQueryBuilder.query();
                int size = bankNames.size();
                for (CashInFlow cashInFlow : cashInFlows) {
                    int i = 0;
                    while (true) {
                        if (i < size) {
                            // Bank and account names are paired by index, so accountNames needs at
                            // least as many entries as bankNames. Matching ignores case, and the
                            // break counts each inflow at most once even if several pairs match.
                            if (bankNames.get(i).equalsIgnoreCase(cashInFlow.getBankName()) && accountNames.get(i).equalsIgnoreCase(cashInFlow.getAccount())) {
                                f += cashInFlow.getCurrencyNeutralAmount();
                                break;
                            }
                            i++;
                        } else {
                            break;
                        }
                    }
                }
            } else {
                if (allTime) {
                    where.and(where.eq("is_cancelled", false), where.eq("fo", false), where.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis())));
                } else {
                    where.and(where.between("time_in_millis", Long.valueOf(startTime), Long.valueOf(endTime)), where.eq("is_cancelled", false), where.eq("fo", false), where.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis())));
                }
                cashInFlowQueryBuilder.selectRaw("SUM( cn_amount)");
                // SUM over no rows yields NULL, so the row count is checked first and f stays 0
                // for an empty set.
                if (cashInFlowQueryBuilder.countOf() > 0) {
                    f = Utils.getRawResultValue(cashInFlowQueryBuilder.queryRaw());
                }
            }
            if (f > 0.0f) {
                QueryBuilder<Transaction, Integer> queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
                Where<Transaction, Integer> where2 = queryBuilder.where();
                if (allTime) {
                    where2.and(where2.eq("bank_name", "Cash"), where2.eq("is_cancelled", false), where2.ne("reim", 0), where2.eq("fo", false), where2.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis())));
                } else {
                    where2.and(where2.between("time_in_millis", Long.valueOf(startTime), Long.valueOf(endTime)), where2.eq("bank_name", "Cash"), where2.eq("is_cancelled", false), where2.ne("reim", 0), where2.eq("fo", false), where2.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis())));
                }
                queryBuilder.selectRaw("SUM( cn_amount)");
                if (queryBuilder.countOf() > 0) {
                    float rawResultValue = Utils.getRawResultValue(queryBuilder.queryRaw());
                    // A deduction larger than the running total is skipped entirely rather than
                    // clamped, so f never goes negative. With f = 500 and a reimbursable sum of
                    // 700, f stays 500, not 0.
                    if (rawResultValue <= f) {
                        f -= rawResultValue;
                    }
                }
                float excludedCashExpenseSum = ExpenseReportQueryHelper.fetchExcludedCashExpenseSum(this.context, this, startTime, endTime, allTime, bankNames, accountNames);
                if (excludedCashExpenseSum <= f) {
                    f -= excludedCashExpenseSum;
                }
            }
            return f;
        } catch (SQLException e) {
            if (this.context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(this.context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 126: "), flags);
            }
            // On failure the value summed so far is returned, which may still lack the deductions.
            return f;
        }
    }

    /**
     * This gives the non-reimbursable spending for the given custom month, year and category
     * exclusions, adjusted for cashbacks and refunds.
     */
    public float fetchSumOfExpenseTable(Context context, int month, int year) {
        float sum = 0.0f;
        QueryBuilder<Transaction,Integer> transactionQueryBuilder = QueryHelper.transactionQueryBuilder(this);
        Where<Transaction,Integer> where = transactionQueryBuilder.where();
        Calendar calendar = Calendar.getInstance();
        try {
            Where<Transaction, Integer> categoryExclusionWhere = ExpenseReportQueryHelper.addCategoryExclusionWhere(context, where);
            // A null result means no category exclusion applies, and the two branches are
            // otherwise identical. The +60000 admits entries up to one minute after now.
            if (categoryExclusionWhere == null) {
                where.and(where.eq("custom_month", Integer.valueOf(month)), where.eq("custom_year", Integer.valueOf(year)), where.eq("is_cancelled", false), where.eq("reim", 0), where.eq("fo", false), where.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis() + 60000)));
            } else {
                where.and(where.eq("custom_month", Integer.valueOf(month)), where.eq("custom_year", Integer.valueOf(year)), where.eq("is_cancelled", false), where.eq("reim", 0), where.eq("fo", false), where.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis() + 60000)), categoryExclusionWhere);
            }
            // The rows must be fetched before selectRaw, because after it the builder returns only
            // the sum column. The list feeds the cashback/refund adjustment.
            List<Transaction> transactions = transactionQueryBuilder.query();
            transactionQueryBuilder.selectRaw("SUM( cn_amount)");
            if (transactionQueryBuilder.countOf() > 0) {
                sum = Utils.getRawResultValue(transactionQueryBuilder.queryRaw());
            }
            return adjustCBREOutsideWindow(transactions, sum);
        } catch (SQLException e) {
            // Failures are not reported here; the result is 0 or the unadjusted sum.
            return sum;
        }
    }

    public float fetchSumOfMonthlyCashInFlow() {
        float f = 0.0f;
        QueryBuilder<CashInFlow,Integer> cashInFlowQueryBuilder = QueryHelper.cashInFlowQueryBuilder(this);
        Where<CashInFlow,Integer> where = cashInFlowQueryBuilder.where();
        Calendar calendar = Calendar.getInstance();
        // Calendar field 2 is MONTH (zero-based) and field 1 is YEAR. The returned array is read
        // as [month, year].
        int[] updatedMonthYear = Utils.getUpdatedMonthYear(this.context, calendar.getTimeInMillis(), calendar.get(2), calendar.get(1));
        List<String> budgetOwnerIdsForExpenseFilter = getBudgetOwnerIdsForExpenseFilter(this.context);
        try {
            where.and(where.eq("custom_month", Integer.valueOf(updatedMonthYear[0])), where.eq("custom_year", Integer.valueOf(updatedMonthYear[1])), where.eq("is_cancelled", false), where.eq("fo", false), where.in("owner_id", budgetOwnerIdsForExpenseFilter), where.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis() + 60000)));
            cashInFlowQueryBuilder.selectRaw("SUM( cn_amount)");
            if (cashInFlowQueryBuilder.countOf() > 0) {
                f = Utils.getRawResultValue(cashInFlowQueryBuilder.queryRaw());
            }
        } catch (SQLException e) {
            if (this.context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(this.context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 128: "), flags);
            }
        }
        return f;
    }

    public float fetchSumOfMonthlyCashInFlowWOUNK(int month, int year) {
        float f = 0.0f;
        QueryBuilder<CashInFlow,Integer> cashInFlowQueryBuilder = QueryHelper.cashInFlowQueryBuilder(this);
        Where<CashInFlow,Integer> where = cashInFlowQueryBuilder.where();
        Calendar calendar = Calendar.getInstance();
        // "Unknown Income" is excluded, and unlike the transaction queries there is no one-minute
        // allowance past now.
        try {
            where.and(where.eq("custom_month", Integer.valueOf(month)), where.eq("custom_year", Integer.valueOf(year)), where.ne("type", "Unknown Income"), where.eq("is_cancelled", false), where.eq("fo", false), where.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis())));
            cashInFlowQueryBuilder.selectRaw("SUM( cn_amount)");
            if (cashInFlowQueryBuilder.countOf() > 0) {
                f = Utils.getRawResultValue(cashInFlowQueryBuilder.queryRaw());
            }
        } catch (SQLException e) {
            if (this.context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(this.context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 129: "), flags);
            }
        }
        return f;
    }

    /**
     * This gives the current custom month's non-reimbursable spending for the budget owners, net
     * of cashbacks and refunds whose original transaction is outside the month.
     */
    public float fetchSumOfMonthlyTransaction(Context context) {
        QueryBuilder<Transaction, Integer> transactionQueryBuilder = QueryHelper.transactionQueryBuilder(this);
        Where<Transaction, Integer> where = transactionQueryBuilder.where();
        Calendar calendar = Calendar.getInstance();
        int[] updatedMonthYear = Utils.getUpdatedMonthYear(context, calendar.getTimeInMillis(), calendar.get(2), calendar.get(1));
        SharedPreferences sharedPreferences = DataHolder.getInstance().getPreferences(context);
        // Only rows with reim equal to 0, the non-reimbursable ones, are summed.
        Integer notReimbursable = 0;
        String excludedBankName;
        if (sharedPreferences.getBoolean("prefExcludeCIHFromReports", false)) {
            excludedBankName = "";
        } else {
            excludedBankName = "Cash";
        }
        List<String> budgetOwnerIdsForExpenseFilter = getBudgetOwnerIdsForExpenseFilter(context);
        float f = 0.0f;
        try {
            Where<Transaction, Integer> categoryExclusionWhere = ExpenseReportQueryHelper.addCategoryExclusionWhere(context, where);
            if (categoryExclusionWhere == null) {
                where.and(where.eq("custom_month", Integer.valueOf(updatedMonthYear[0])), where.eq("custom_year", Integer.valueOf(updatedMonthYear[1])), where.ne("bank_name", excludedBankName), where.eq("is_cancelled", false), where.eq("fo", false), where.eq("reim", notReimbursable), where.in("owner_id", budgetOwnerIdsForExpenseFilter), where.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis() + 60000)));
            } else {
                where.and(where.eq("custom_month", Integer.valueOf(updatedMonthYear[0])), where.eq("custom_year", Integer.valueOf(updatedMonthYear[1])), where.ne("bank_name", excludedBankName), where.eq("is_cancelled", false), where.eq("fo", false), where.eq("reim", notReimbursable), where.in("owner_id", budgetOwnerIdsForExpenseFilter), where.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis() + 60000)), categoryExclusionWhere);
            }
            // The rows are fetched before selectRaw for the same reason. When nothing matches, the
            // list is null and the cashback/refund pass below is skipped.
            List<Transaction> transactions = transactionQueryBuilder.countOf() > 0 ? transactionQueryBuilder.query() : null;
            transactionQueryBuilder.selectRaw("SUM( cn_amount)");
            if (transactionQueryBuilder.countOf() > 0) {
                f = Utils.getRawResultValue(transactionQueryBuilder.queryRaw());
                // This clears the SUM select and the earlier conditions so the second query starts
                // from scratch.
                transactionQueryBuilder.reset();
                where.reset();
                Where<Transaction, Integer> where2 = transactionQueryBuilder.where();
                Where<Transaction, Integer> categoryExclusionWhere2 = ExpenseReportQueryHelper.addCategoryExclusionWhere(context, where2);
                if (categoryExclusionWhere2 == null) {
                    // Only cashbacks and refunds that point at another transaction (mapped_trxn_id
                    // not -1) are candidates for deduction.
                    where2.and(where2.eq("custom_month", Integer.valueOf(updatedMonthYear[0])), where2.eq("custom_year", Integer.valueOf(updatedMonthYear[1])), where2.ne("bank_name", excludedBankName), where2.or(where2.eq("type", "CASHBACK"), where2.eq("type", "REFUND")), where2.eq("is_cancelled", false), where2.eq("fo", false), where2.eq("reim", notReimbursable), where2.ne("mapped_trxn_id", Integer.valueOf(-1)), where2.in("owner_id", budgetOwnerIdsForExpenseFilter), where2.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis() + 60000)));
                } else {
                    where2.and(where2.eq("custom_month", Integer.valueOf(updatedMonthYear[0])), where2.eq("custom_year", Integer.valueOf(updatedMonthYear[1])), where2.ne("bank_name", excludedBankName), where2.or(where2.eq("type", "CASHBACK"), where2.eq("type", "REFUND")), where2.eq("is_cancelled", false), where2.eq("fo", false), where2.eq("reim", notReimbursable), where2.ne("mapped_trxn_id", Integer.valueOf(-1)), where2.in("owner_id", budgetOwnerIdsForExpenseFilter), where2.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis() + 60000)), categoryExclusionWhere2);
                }
                List<Transaction> cashbacksAndRefunds = transactionQueryBuilder.query();
                if (cashbacksAndRefunds != null && transactions != null) {
                    // Cashbacks and refunds whose original transaction is not in this month's list reduce the total.
                    outer:
                    for (Transaction transaction : cashbacksAndRefunds) {
                        for (Transaction mappedTransaction : transactions) {
                            if (transaction.getMappedTrxnID() == mappedTransaction.getId()) {
                                continue outer;
                            }
                        }
                        // A month sum of 1000 and a 150 refund mapped to a transaction outside the
                        // list gives 850. The scan compares every candidate against every listed
                        // transaction.
                        f -= transaction.getCurrencyNeutralAmount();
                    }
                }
            }
            return f;
        } catch (SQLException e) {
            // context is used here without the null check the other methods make.
            UpdateServerFlags flags = new UpdateServerFlags(context, null);
            QueryHelper.logError(e, new StringBuilder("EXCEPTION 86: "), flags);
            return f;
        }
    }

    public float fetchSumOfMonthlyTransactionForCategoryDisplay(Context context, String str) {
        return fetchSumOfMonthlyTransaction(context, str, true);
    }

    /**
     * This is the same as the expense table sum, but leaves out rows whose bank is "Cash".
     */
    public float fetchSumOfNonCashExpenses(Context context, int month, int year) {
        float sum = 0.0f;
        QueryBuilder<Transaction,Integer> transactionQueryBuilder = QueryHelper.transactionQueryBuilder(this);
        Where<Transaction,Integer> where = transactionQueryBuilder.where();
        Calendar calendar = Calendar.getInstance();
        try {
            Where<Transaction, Integer> categoryExclusionWhere = ExpenseReportQueryHelper.addCategoryExclusionWhere(context, where);
            if (categoryExclusionWhere == null) {
                where.and(where.eq("custom_month", Integer.valueOf(month)), where.eq("custom_year", Integer.valueOf(year)), where.ne("bank_name", "Cash"), where.eq("is_cancelled", false), where.eq("reim", 0), where.eq("fo", false), where.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis() + 60000)));
            } else {
                where.and(where.eq("custom_month", Integer.valueOf(month)), where.eq("custom_year", Integer.valueOf(year)), where.ne("bank_name", "Cash"), where.eq("is_cancelled", false), where.eq("reim", 0), where.eq("fo", false), where.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis() + 60000)), categoryExclusionWhere);
            }
            List<Transaction> transactions = transactionQueryBuilder.query();
            transactionQueryBuilder.selectRaw("SUM( cn_amount)");
            if (transactionQueryBuilder.countOf() > 0) {
                sum = Utils.getRawResultValue(transactionQueryBuilder.queryRaw());
            }
            return adjustCBREOutsideWindow(transactions, sum);
        } catch (SQLException e) {
            return sum;
        }
    }

    /**
     * Returns the expense sum, the number of transactions and a flag that is 1 when the
     * recorded cash expenses fall short of the cash received.
     */
    public float[] fetchSumOfTransaction(boolean lastSevenDays) {
        float expenseSum = 0.0f;
        long count = 0L;
        float cashFlag = 0.0f;
        Calendar calendar = Calendar.getInstance();
        long timeInMillis = calendar.getTimeInMillis();
        if (lastSevenDays) {
            // Field 6 is DAY_OF_YEAR. Going back six days plus today spans seven days.
            calendar.add(6, -6);
        }
        // Hour (11) and minute (12) are zeroed so the window starts at the beginning of the first
        // day.
        calendar.set(11, 0);
        calendar.set(12, 0);
        long startTimeInMillis = QueryHelper.timeInMillisWith(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 1);
        QueryBuilder<Transaction,Integer> transactionQueryBuilder = QueryHelper.transactionQueryBuilder(this);
        Where<Transaction,Integer> where = transactionQueryBuilder.where();
        QueryBuilder<CashInFlow,Integer> cashInFlowQueryBuilder = QueryHelper.cashInFlowQueryBuilder(this);
        try {
            // Entries whose merchant details contain the no-SMS marker text are left out of both
            // the sum and the count.
            transactionQueryBuilder.where().between("time_in_millis", Long.valueOf(startTimeInMillis), Long.valueOf(timeInMillis)).and().eq("is_cancelled", false).and().eq("fo", false).and().eq("reim", 0).and().not().like("merchant_details", "%NO SMS received for this transaction%");
            transactionQueryBuilder.selectRaw("SUM( cn_amount)");
            count = transactionQueryBuilder.countOf();
            if (count > 0) {
                expenseSum = Utils.getRawResultValue(transactionQueryBuilder.queryRaw());
                transactionQueryBuilder.reset();
                transactionQueryBuilder.where().between("time_in_millis", Long.valueOf(startTimeInMillis), Long.valueOf(timeInMillis)).and().eq("is_cancelled", false).and().eq("fo", false).and().not().like("merchant_details", "%NO SMS received for this transaction%");
                transactionQueryBuilder.selectRaw("COUNT( cn_amount)");
                // This replaces the earlier row count with one that has no reim filter, so
                // reimbursable transactions are counted too. It is reached only when at least one
                // non-reimbursable row exists; otherwise count stays 0.
                count = getDatabaseHelper().getTransactionDao().queryRawValue(transactionQueryBuilder.prepareStatementString());
            }
            cashInFlowQueryBuilder.where().between("time_in_millis", Long.valueOf(startTimeInMillis), Long.valueOf(timeInMillis)).and().ne("type", "Unknown Income").and().eq("fo", false).and().eq("is_cancelled", false);
            cashInFlowQueryBuilder.selectRaw("SUM( cn_amount)");
            if (cashInFlowQueryBuilder.countOf() > 0) {
                float cashInFlowSum = Utils.getRawResultValue(cashInFlowQueryBuilder.queryRaw());
                transactionQueryBuilder.reset();
                where.reset();
                Where<Transaction, Integer> where2 = transactionQueryBuilder.where();
                where2.and(where2.between("time_in_millis", Long.valueOf(startTimeInMillis), Long.valueOf(timeInMillis)), where2.eq("bank_name", "Cash"), where2.eq("is_cancelled", false), where2.eq("fo", false), where2.ne("reim", 0));
                transactionQueryBuilder.selectRaw("SUM( cn_amount)");
                float reimbursableCashSum = Utils.getRawResultValue(transactionQueryBuilder.queryRaw());
                // Reimbursable cash spending is taken off the inflow only when it is smaller.
                // Inflow 1000 with 300 reimbursable gives 700, while 1000 or 1200 reimbursable
                // leaves the full 1000.
                float availableCash = reimbursableCashSum < cashInFlowSum ? cashInFlowSum - reimbursableCashSum : cashInFlowSum;
                cashInFlowQueryBuilder.reset();
                Where<CashInFlow, Integer> where3 = cashInFlowQueryBuilder.where();
                where3.and(where3.between("time_in_millis", Long.valueOf(startTimeInMillis), Long.valueOf(timeInMillis)), where3.or(where3.eq("type", "ATMWDL"), where3.eq("type", "Cash Transfer Income"), where3.eq("type", "CASHRCVD")), where3.eq("fo", false), where3.eq("is_cancelled", false));
                cashInFlowQueryBuilder.selectRaw("COUNT( amount)");
                // ATM withdrawals, cash transfer income and cash received are added on top, so the
                // second element counts transactions plus these inflows.
                count += getDatabaseHelper().getCashInFlowDao().queryRawValue(cashInFlowQueryBuilder.prepareStatementString());
                transactionQueryBuilder.reset();
                where2.reset();
                Where<Transaction, Integer> where4 = transactionQueryBuilder.where();
                where4.and(where4.between("time_in_millis", Long.valueOf(startTimeInMillis), Long.valueOf(timeInMillis)), where4.eq("bank_name", "Cash"), where4.eq("is_cancelled", false), where4.eq("fo", false), where4.eq("reim", 0));
                transactionQueryBuilder.selectRaw("SUM( cn_amount)");
                // The SUM is read only when rows exist, through short-circuiting. Having no
                // non-reimbursable cash expense at all also sets the flag.
                if (transactionQueryBuilder.countOf() <= 0 || Utils.getRawResultValue(transactionQueryBuilder.queryRaw()) < availableCash) {
                    cashFlag = 1.0f;
                }
            }
        } catch (SQLException e) {
            if (this.context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(this.context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 83: "), flags);
            }
        }
        // count is stored as a float, so counts above 16,777,216 lose exactness.
        return new float[]{expenseSum, count, cashFlag};
    }

    /**
     * This counts bills with a generate time up to now whose status is not 3, 4 or 5. It loads
     * every row just to count them.
     */
    public long fetchTotalBillsCount() {
        QueryBuilder billQueryBuilder = QueryHelper.billsQueryBuilder(this);
        Where where = billQueryBuilder.where();
        List bills = null;
        try {
            Boolean bool = false;
            where.and(where.ne("bill_status", 4), where.ne("bill_status", 3), where.ne("bill_status", 5), where.le("bill_generate_time_in_millis", Long.valueOf(System.currentTimeMillis())), where.eq("fo", bool));
            bills = billQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (this.context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(this.context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 162: "), flags);
            }
        }
        // bills is null only after a failure, which yields 0.
        if (bills != null) {
            return bills.size();
        }
        return 0L;
    }

/*
 * Query helpers over the ORMLite DAOs in DatabaseHelper. Most methods catch the SQL error, print
 * it, and send it with a numbered tag to the server only when context is set. They then return
 * null, 0 or -1 instead of throwing.
 */
    /**
     * A TRANSFER can take EXPENSE or WALLET EXPENSE rows, and a WALLET TRANSFER IN can take
     * CASHBACK or REFUND rows. Any other type returns null, as does a query error. type must be
     * non-null. Matches need the exact note, must be neither cancelled nor fo, and come newest
     * first.
     */
    public List<Transaction> fetchTransactionWhichCanBeMoveToTransfer(String note, String type) {
        QueryBuilder<Transaction, Integer> txBuilder = databaseHelper.getTransactionDao().queryBuilder();
        Where<Transaction, Integer> w = txBuilder.where();
        try {
            List<String> transactionTypes = new ArrayList<>();
            if (type.equalsIgnoreCase("TRANSFER")) {
                transactionTypes.add("EXPENSE");
                transactionTypes.add("WALLET EXPENSE");
            } else if (type.equalsIgnoreCase("WALLET TRANSFER IN")) {
                transactionTypes.add("CASHBACK");
                transactionTypes.add("REFUND");
            } else {
                return null;
            }
            w.and(w.in("type", transactionTypes), w.eq("note", note), w.eq("is_cancelled", false), w.eq("fo", false));
            txBuilder.orderBy("time_in_millis", false);
            List<Transaction> cashbackTxMatches = txBuilder.query();
            return cashbackTxMatches;
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 78: " + e);
            }
        }
        return null;
    }

    public Transfers fetchTransferFromDB(int id) {
        Transfers tx = null;
        try {
            tx = (Transfers) getDatabaseHelper().getTransfersDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 149: " + e);
            }
        }
        return tx;
    }

    /**
     * This is the reverse of fetchTransactionWhichCanBeMoveToTransfer. CASHBACK and REFUND map to
     * WALLET TRANSFER IN, and EXPENSE and WALLET EXPENSE map to TRANSFER. Other types return null,
     * and type must be non-null.
     */
    public List<Transfers> fetchTransfersWhichCanBeMoveToTransaction(String note, String type) {
        QueryBuilder<Transfers, Integer> txBuilder = databaseHelper.getTransfersDao().queryBuilder();
        try {
            List<String> transferTypes = new ArrayList<>();
            if (type.equalsIgnoreCase("CASHBACK") || type.equalsIgnoreCase("REFUND")) {
                transferTypes.add("WALLET TRANSFER IN");
            } else if (type.equalsIgnoreCase("EXPENSE") || type.equalsIgnoreCase("WALLET EXPENSE")) {
                transferTypes.add("TRANSFER");
            } else {
                return null;
            }
            Where<Transfers, Integer> w = txBuilder.where();
            w.eq("note", note).and().in("type", transferTypes).and().eq("is_cancelled", false).and().eq("fo", false);
            txBuilder.orderBy("time_in_millis", false);
            List<Transfers> cashbackTxMatches = txBuilder.query();
            return cashbackTxMatches;
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 81: " + e);
            }
        }
        return null;
    }

    /**
     * Finds other live TRANSFER and WALLET TRANSFER IN rows with exactly this note, newest first,
     * or returns null on error.
     */
    public List<Transfers> fetchTransfersWithMatchingDescription(String note, String tag, int tid, boolean isTxOrTrf) {
        QueryBuilder<Transfers, Integer> txBuilder = databaseHelper.getTransfersDao().queryBuilder();
        Where<Transfers, Integer> w = txBuilder.where();
        try {
            if (!isTxOrTrf) {
                // With isTxOrTrf false, rows whose khata_mapping equals tag are excluded. The row
                // with id tid is always excluded, so the caller's own row never matches itself.
                w.and(w.eq("note", note), w.in("type", "TRANSFER", "WALLET TRANSFER IN"), w.ne("id", tid), w.ne("khata_mapping", tag), w.eq("is_cancelled", false), w.eq("fo", false));
            } else {
                // tag must be non-null here because isEmpty is called on it.
                if (tag.isEmpty()) {
                    // no khata mapping filter when the passed tag is empty
                    w.and(w.eq("note", note), w.in("type", "TRANSFER", "WALLET TRANSFER IN"), w.ne("id", tid), w.eq("is_cancelled", false), w.eq("fo", false));
                } else {
                    w.and(w.eq("note", note), w.in("type", "TRANSFER", "WALLET TRANSFER IN"), w.ne("id", tid), w.eq("khata_mapping", tag), w.eq("is_cancelled", false), w.eq("fo", false));
                }
            }
            txBuilder.orderBy("time_in_millis", false);
            List<Transfers> cashbackTxMatches = txBuilder.query();
            return cashbackTxMatches;
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 78XER: " + e);
            }
        }
        return null;
    }

    /**
     * Cash Transfer Income rows are never counted. isAllMonth ignores the month and year
     * arguments.
     */
    public long fetchUnSeenCashInFlowCount(int monthSelected, int yearSelected, boolean isAllMonth) {
        // Select all unseen cash inflows
        QueryBuilder<CashInFlow, Integer> txBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where<CashInFlow, Integer> w = txBuilder.where();
        try {
            if (isAllMonth) {
                txBuilder.where().eq("is_seen", false).and().ne("type", "Cash Transfer Income").and().eq("fo", false);
            } else {
                w.and(w.eq("is_seen", false), w.eq("custom_month", monthSelected), w.eq("custom_year", yearSelected), w.ne("type", "Cash Transfer Income"), w.eq("fo", false));
            }
            List<CashInFlow> billPaidTx = txBuilder.query();
            return billPaidTx.size();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 132: " + e);
            }
        }
        return 0;
    }

    public long fetchUnSeenIncomeCount(int monthSelected, int yearSelected, boolean isAllMonths) {
        // Select all unseen incomes
        QueryBuilder<Transfers, Integer> txBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers, Integer> w = txBuilder.where();
        try {
            if (isAllMonths) {
                w.and(w.eq("is_seen", false), w.eq("fo", false), w.eq("type", "INCOME"));
            } else {
                w.and(w.eq("is_seen", false), w.eq("custom_month", monthSelected), w.eq("custom_year", yearSelected), w.eq("fo", false), w.eq("type", "INCOME"));
            }
            // countOf is checked first so an empty result returns 0 without loading rows.
            if (txBuilder.countOf() > 0) {
                List<Transfers> billPaidTx = txBuilder.query();
                return billPaidTx.size();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 150.a: " + e);
            }
        }
        return 0;
    }

    public long fetchUnSeenTransactionCount(int monthSelected, int yearSelected, boolean isAllMonths) {
        // Select all unseen transactions
        QueryBuilder<Transaction, Integer> txBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> w = txBuilder.where();
        try {
            if (isAllMonths) {
                w.and(w.eq("is_seen", false), w.eq("fo", false));
            } else {
                // Only the month branch filters out cancelled rows. The all-months count above
                // includes them.
                w.and(w.eq("is_seen", false), w.eq("custom_month", monthSelected), w.eq("custom_year", yearSelected), w.eq("fo", false), w.eq("is_cancelled", false));
            }
            return txBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 97: " + e);
            }
        }
        return 0;
    }

    public long fetchUnSeenTransferCount(int monthSelected, int yearSelected, boolean isAllMonths) {
        // Select all unseen transfers
        QueryBuilder<Transfers, Integer> txBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers, Integer> w = txBuilder.where();
        try {
            if (isAllMonths) {
                // Counts every unseen type except INCOME, the complement of
                // fetchUnSeenIncomeCount.
                w.and(w.eq("is_seen", false), w.eq("fo", false), w.ne("type", "INCOME"));
            } else {
                w.and(w.eq("is_seen", false), w.eq("custom_month", monthSelected), w.eq("custom_year", yearSelected), w.eq("fo", false), w.ne("type", "INCOME"));
            }
            if (txBuilder.countOf() > 0) {
                List<Transfers> billPaidTx = txBuilder.query();
                return billPaidTx.size();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 150: " + e);
            }
        }
        return 0;
    }

    public List<Bills> fetchUniqueBillerAccounts(String billerName) {
        QueryBuilder<Bills, Integer> txBuilder = getDatabaseHelper().getBillDao().queryBuilder();
        try {
            txBuilder.where().ne("Account", "");
            // Only the Account column is selected, so the returned Bills have every other field
            // unset.
            txBuilder.distinct().selectColumns("Account");
            return txBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Bills> fetchUniqueBillerNames() {
        QueryBuilder<Bills, Integer> txBuilder = getDatabaseHelper().getBillDao().queryBuilder();
        try {
            txBuilder.where().ne("biller_name", "");
            // Only biller_name is selected, so the other fields of the returned Bills are unset.
            txBuilder.distinct().selectColumns("biller_name");
            return txBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Bills> fetchUnpaidBills() {
        QueryBuilder<Bills, Integer> txBuilder = getDatabaseHelper().getBillDao().queryBuilder();
        Where<Bills, Integer> w = txBuilder.where();
        try {
            // A bill is kept when its status is neither 3 nor 5, or when template_id_bill_paid is
            // 0. It must also have a generate time at or before now and fo false. Results are
            // ordered by due time, earliest first.
            w.and(w.or(w.and(w.ne("bill_status", 3), w.ne("bill_status", 5)), w.eq("template_id_bill_paid", 0)), w.le("bill_generate_time_in_millis", System.currentTimeMillis()), w.eq("fo", false));
            txBuilder.orderBy("bill_due_time_in_millis", true);
            List<Bills> datas = txBuilder.query();
            return datas;
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 159: " + e);
            }
        }
        return null;
    }

    public long fetchcountOfMonthlyTransfers(int monthSelected, int yearSelected) {
        QueryBuilder<Transfers, Integer> trfBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        Calendar now = Calendar.getInstance();
        long sum = 0;
        try {
            Where<Transfers, Integer> w = trfBuilder.where();
            // Future-dated transfers and rows whose merchant_details carry the no-SMS marker text
            // are left out. Despite its name, sum holds a row count, and it stays 0 on error.
            w.and(w.eq("custom_month", monthSelected), w.eq("custom_year", yearSelected), w.eq("is_cancelled", false), w.eq("fo", false), w.le("time_in_millis", now.getTimeInMillis()), w.not().like("merchant_details", "%NO SMS received for this transaction%"));
            sum = trfBuilder.countOf();
        } catch (SQLException e) {
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 311: " + e.toString());
            }
        }
        return sum;
    }

    /**
     * Sets af on every account and fo on every transaction, transfer, cash inflow and bill, with
     * no where clause. The five updates do not run in one database transaction, so a failure
     * partway leaves the earlier tables changed and the later ones not. The error is only printed.
     */
    public void filterOutAllTransactions(boolean lock) {
        UpdateBuilder<Accounts, Integer> accBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();
        UpdateBuilder<Transaction, Integer> txBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
        UpdateBuilder<Transfers, Integer> trfBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();
        UpdateBuilder<CashInFlow, Integer> receivedCashBuilder = getDatabaseHelper().getCashInFlowDao().updateBuilder();
        UpdateBuilder<Bills, Integer> billBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        try {
            accBuilder.updateColumnValue("af", lock);
            accBuilder.update();

            txBuilder.updateColumnValue("fo", lock);
            txBuilder.update();

            trfBuilder.updateColumnValue("fo", lock);
            trfBuilder.update();

            receivedCashBuilder.updateColumnValue("fo", lock);
            receivedCashBuilder.update();

            billBuilder.updateColumnValue("fo", lock);
            billBuilder.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts accounts with af set by filterOutAllTransactions(true). Returns 0 on any error.
     */
    public long filteredAccountCount() {
        QueryBuilder<Accounts, Integer> txBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
        Where<Accounts, Integer> w = txBuilder.where();
        try {
            w.eq("af", true);
            return txBuilder.countOf();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Finds the newest non-cancelled expense or transfer whose note contains uniqueString, tags
     * every match with #subscription, and builds an unsaved Subscriptions from the newer of the
     * two. uniqueString goes into LIKE unescaped, so a % or _ in it acts as a wildcard.
     */
    public Subscriptions findLatestSubscriptionEntry(Context context, String uniqueString) {
        QueryBuilder<Transaction, Integer> txQb;
        QueryBuilder<Transfers, Integer> trfQb;
        Transaction tx = null;
        Transfers transfers = null;
        Subscriptions sub = null;

        // Step 1: latest matching expense transaction
        try {
            txQb = getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction, Integer> where = txQb.where();

            where.and(
                    where.like("note", "%" + uniqueString + "%"),
                    where.le("time_in_millis", System.currentTimeMillis()),
                    where.eq("is_cancelled", false),
                    where.or(
                            where.eq("type", "EXPENSE"),
                            where.eq("type", "WALLET EXPENSE")
                    ),
                    // either currency != INR or amount >= 20
                    where.or(
                            where.ne("currency", "INR"),
                            where.ge("amount", 20)
                    )
            );
            txQb.orderBy("time_in_millis", false);

            if (txQb.countOf() > 0) {
                tx = txQb.queryForFirst();

                // tag every match as a subscription; failures here are ignored
                try {
                    List<Transaction> transactions = txQb.query();
                    UpdateBuilder<Transaction, Integer> updateBuilder =
                            getDataBaseManager(context).getDatabaseHelper().getTransactionDao().updateBuilder();
                    for (Transaction tx_ : transactions) {
                        String tags = Utils.addHashTagToTags(tx_.getTags(), "#subscription");
                        // Rows are written only when adding the tag changes the normalized tag
                        // list. Rows already tagged are left untouched, so repeated calls do not
                        // keep appending to merchant_details.
                        if (!tags.equalsIgnoreCase(Utils.normalizeTagsCsv(tx_.getTags()))) {
                            updateBuilder.where().eq("id", tx_.getId());
                            if (!tx_.getMerchantDetails().toLowerCase().contains("#subscription")) {
                                updateBuilder.updateColumnValue("merchant_details", tx_.getMerchantDetails() + " #subscription");
                            }
                            updateBuilder.updateColumnValue("tags", tags);
                            updateBuilder.update();
                            // reset() clears both the where clause and the queued column values,
                            // so the next row's update does not carry this row's id or
                            // merchant_details change.
                            updateBuilder.reset();
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
            return sub;
        }

        // Step 2: latest matching transfer
        try {
            trfQb = getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
            Where<Transfers, Integer> where = trfQb.where();

            where.and(
                    where.like("note", "%" + uniqueString + "%"),
                    where.le("time_in_millis", System.currentTimeMillis()),
                    where.eq("is_cancelled", false),
                    where.eq("type", "TRANSFER"),
                    // either currency != INR or amount >= 20
                    where.or(
                            where.ne("currency", "INR"),
                            where.ge("amount", 20)
                    )
            );
            trfQb.orderBy("time_in_millis", false);

            if (trfQb.countOf() > 0) {
                transfers = trfQb.queryForFirst();

                // tag every match as a subscription; failures here are ignored
                try {
                    List<Transfers> transfers_ = trfQb.query();
                    UpdateBuilder<Transfers, Integer> updateBuilder =
                            getDataBaseManager(context).getDatabaseHelper().getTransfersDao().updateBuilder();
                    for (Transfers tx_ : transfers_) {
                        String tags = Utils.addHashTagToTags(tx_.getTags(), "#subscription");
                        if (!tags.equalsIgnoreCase(Utils.normalizeTagsCsv(tx_.getTags()))) {
                            updateBuilder.where().eq("id", tx_.getId());
                            if (!tx_.getMerchantDetails().toLowerCase().contains("#subscription")) {
                                updateBuilder.updateColumnValue("merchant_details", tx_.getMerchantDetails() + " #subscription");
                            }
                            updateBuilder.updateColumnValue("tags", tags);
                            updateBuilder.update();
                            // reset() clears the where clause and queued columns so each loop pass
                            // updates only its own row.
                            updateBuilder.reset();
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
            return sub;
        }

        // Keep only the more recent of the transaction and the transfer
        if (!(transfers == null) && tx != null) {
            if (transfers.getTimeInMillis() < tx.getTimeInMillis()) {
                transfers = null;
            }else{
                tx = null;
            }
        }

        // The fields are copied into a new Subscriptions that is returned unsaved. Status is
        // always 1.
        if (transfers != null) {
            try {
                sub = new Subscriptions();
                sub.setMerchant(transfers.getNote());
                sub.setDisplayName(transfers.getNote());
                sub.setPaymentBank(transfers.getBankName());
                sub.setPaymentAccount(transfers.getAccount());
                sub.setStatus(1);
                sub.setLastPaymentTime(transfers.getTimeInMillis());
                sub.setUpdateTime(transfers.getSmsTimeStamp());
                sub.setAmount(transfers.getAmount());
                sub.setCurrency(transfers.getCurrency());
            } catch (Exception ignore) {
            }
            return sub;
        }

        if (tx == null) {
            // nothing matches any more: drop the stored subscription
            try {
                // The delete matches merchant exactly against uniqueString, while both searches
                // above match note as a substring.
                DeleteBuilder<Subscriptions, Integer> deleteBuilder = databaseHelper.getSubscriptionssDao().deleteBuilder();
                deleteBuilder.where().eq("merchant", uniqueString);
                deleteBuilder.delete();
            }catch (Exception ignore){
            }
            return null;
        }

        // Step 3: Create subscription
        try {
            sub = new Subscriptions();
            sub.setMerchant(tx.getNote());
            sub.setDisplayName(tx.getNote());
            sub.setPaymentBank(tx.getBankName());
            sub.setPaymentAccount(tx.getAccount());
            sub.setStatus(1);
            sub.setLastPaymentTime(tx.getTimeInMillis());
            sub.setUpdateTime(tx.getSmsTimeStamp());
            sub.setAmount(tx.getAmount());
            sub.setCurrency(tx.getCurrency());
        } catch (Exception ignore) {
        }
        return sub;
    }

    /**
     * Returns the id of such a bill, or -1 when there is none or the query fails.
     */
    public int futureBillExist(String biller, String acc, long billGenerationTime) {
        try {
            QueryBuilder<Bills, Integer> txBuilder = getDatabaseHelper().getBillDao().queryBuilder();
            Where<Bills, Integer> w = txBuilder.where();
            // Matches any bill for this biller and account that is due at or after
            // billGenerationTime. The query has no ordering, so with several matches, which id
            // comes back is not fixed.
            w.and(w.eq("biller_name", biller), w.eq("Account", acc), w.ge("bill_due_time_in_millis", billGenerationTime));
            if (txBuilder.countOf() > 0) {
                Bills billPaidTx = txBuilder.queryForFirst();
                return billPaidTx.getId();
            } else {
                return -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 152: " + e);
            }
        }
        return -1;
    }

    /**
     * Returns the bill cycle day of the first account matching bank and account number. It falls
     * back to 1 when there is no match or the query fails.
     */
    public int getAccountBCD(String bankname, String acc) {
        try {
            QueryBuilder<Accounts, Integer> bCycleBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
            bCycleBuilder.where().eq("bank_name", bankname).and().eq("account", acc);
            if (bCycleBuilder.countOf() > 0) {
                Accounts acc_ = bCycleBuilder.queryForFirst();
                return acc_.getBillCycleDay();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 1;
    }

    public List<Transaction> getAllTransactionsForBank(String currentSelectedBankName) {
        QueryBuilder<Transaction, Integer> txBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        QueryBuilder<Transfers, Integer> txFTransfer = getDatabaseHelper().getTransfersDao().queryBuilder();
        QueryBuilder<CashInFlow, Integer> txCashBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        List<Transfers> transferList;
        List<Transaction> transactionList = null, walletTransfertsAs;
        List<CashInFlow> cashInFlowList;

        // If a later query throws, the list built so far is returned without sorting. If the first
        // query throws, null is returned.
        try {
            txBuilder.where().eq("bank_name", currentSelectedBankName);
            transactionList = txBuilder.query();

            Where<Transfers, Integer> ww = txFTransfer.where();
            // WALLET RECHARGE transfers need both the bank_name and a note equal to "<bank> -
            // WALLET RECHARGE" (LIKE with no wildcards). Every other transfer type needs only the
            // bank_name.
            ww.or(ww.and(ww.eq("type", "WALLET RECHARGE"), ww.like("note", currentSelectedBankName + " - WALLET RECHARGE"), ww.eq("bank_name", currentSelectedBankName)),
                    ww.and(ww.ne("type", "WALLET RECHARGE"), ww.eq("bank_name", currentSelectedBankName)));
            transferList = txFTransfer.query();
            walletTransfertsAs = Utils.convertTransferListToTransaction(transferList);

            if (transactionList != null) {
                transactionList.addAll(walletTransfertsAs);
            } else {
                transactionList = walletTransfertsAs;
            }

            txCashBuilder.where().eq("bank_name", currentSelectedBankName);
            cashInFlowList = txCashBuilder.query();
            List<Transaction> cashincom = Utils.convertCIHListToTransactions(cashInFlowList);
            transactionList.addAll(cashincom);
            // Sorted oldest first.
            Collections.sort(transactionList, new Comparator<Transaction>() {
                @Override
                public int compare(final Transaction object1, final Transaction object2) {
                    return Long.compare(object1.getTimeInMillis(), object2.getTimeInMillis());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return transactionList;
    }

/*
 * Read-only lookups over the transaction, transfer, cash-in-flow, account, category and bill
 * tables. Most methods catch their own errors and return an empty, zero, -1 or null result instead
 * of throwing.
 */
    /**
     * Returns the one distinct bank name seen on transactions whose account ends with the given
     * digits, "Multiple" when several banks match, and "" for null, blank or one-character input,
     * no match or a query error.
     */
    public String getBankNameFromAccount(String last4digits) {
        if (last4digits == null || last4digits.trim().length() <= 1) {
            return "";
        }
        QueryBuilder<Transaction, Integer> queryBuilder = databaseHelper.getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = queryBuilder.where();
        try {
            where.like("account", "%" + last4digits);
            queryBuilder.distinct().selectColumns("bank_name");
            List<Transaction> transList = queryBuilder.query();
            if (transList != null) {
                if (transList.size() == 1) {
                    return transList.get(0).getBankName();
                } else if (transList.size() > 1) {
                    return "Multiple";
                }
            }
        } catch (Exception e) {

        }

        return "";
    }

    public List<Transaction> getAllTransactionsForBankAccount(String bankName, String account, String tillMonthYear, long startTimeMillis) {
        QueryBuilder<Transaction, Integer> queryBuilder = QueryHelper.transactionQueryBuilder(this);
        QueryBuilder<Transfers, Integer> queryBuilderTrans = QueryHelper.transfersQueryBuilder(this);
        QueryBuilder<CashInFlow, Integer> queryBuilderCIH = QueryHelper.cashInFlowQueryBuilder(this);
        // SQL BETWEEN includes both ends, so adding 1 drops rows stamped exactly at the given
        // start. With a start of 1000, only rows at 1001 or later up to now are returned.
        startTimeMillis = startTimeMillis + 1;

        Calendar calendar = Calendar.getInstance();
        long timeInMillis = calendar.getTimeInMillis();
        List<Transaction> transactionList = null;

        try {
            queryBuilder.where().eq("bank_name", bankName).and().eq("account", account).and().between("time_in_millis", startTimeMillis, timeInMillis);
            transactionList = queryBuilder.query();

            Where whereTrans = queryBuilderTrans.where();
            // Wallet recharges are picked up either by bank and account or by a note of the form
            // "<bank> - WALLET RECHARGE". Every other transfer type must match bank and account
            // exactly.
            whereTrans.or(
                    whereTrans.and(
                            whereTrans.eq("type", "WALLET RECHARGE"),
                            whereTrans.or(
                                    whereTrans.and(whereTrans.eq("account", account), whereTrans.eq("bank_name", bankName)),
                                    whereTrans.like("note", bankName + " - WALLET RECHARGE")
                            ),
                            whereTrans.between("time_in_millis", startTimeMillis, timeInMillis)),
                    whereTrans.and(
                            whereTrans.ne("type", "WALLET RECHARGE"),
                            whereTrans.eq("bank_name", bankName),
                            whereTrans.eq("account", account),
                            whereTrans.between("time_in_millis", startTimeMillis, timeInMillis)));
            if (queryBuilderTrans.countOf() > 0) {
                QueryBuilder<Accounts, Integer> queryBuilderAccounts = getDatabaseHelper().getAccountsDao().queryBuilder();
                // Looks for other wallet accounts of the same bank, excluding this account and
                // wallets whose parent is bank name plus account.
                queryBuilderAccounts.where().eq("bank_name", bankName).and().ne("account", account).and().ne("parent_account", bankName + account).and().eq("account_type", "WALLET");
                boolean isWalletBackAccountsExists = queryBuilderAccounts.countOf() > 0;

                List<Transfers> transferList = queryBuilderTrans.query();
                List<Transfers> transferListModified = new ArrayList<>();
                if (transferList != null && transferList.size() > 0) {
                    for (Transfers transfer : transferList) {
                        // When such wallets exist, a wallet recharge is kept only if its own
                        // account equals this one (ignoring case), so recharges found only through
                        // the note are dropped. Non-recharge transfers are always kept.
                        if (!isWalletBackAccountsExists || !transfer.getType().equalsIgnoreCase("WALLET RECHARGE") || transfer.getAccount().equalsIgnoreCase(account)) {
                            transferListModified.add(transfer);
                        }
                    }
                }

                // Transfers are appended only when at least one matched. The list is created from
                // them if the transaction query gave none.
                if (transactionList != null) {
                    transactionList.addAll(Utils.convertTransferListToTransaction(transferListModified));
                } else {
                    transactionList = Utils.convertTransferListToTransaction(transferListModified);
                }
            }
            queryBuilderCIH.where().eq("bank_name", bankName).and().eq("account", account).and().between("time_in_millis", startTimeMillis, timeInMillis);

            if (transactionList != null) {
                transactionList.addAll(Utils.convertCIHListToTransactions(queryBuilderCIH.query()));
            } else {
                transactionList = Utils.convertCIHListToTransactions(queryBuilderCIH.query());
            }

            if (transactionList != null) {
                // Newest first, across transactions, transfers and cash-in-flow entries together.
                Collections.sort(transactionList, new Comparator<Transaction>() {
                    @Override
                    public int compare(final Transaction object1, final Transaction object2) {
                        return Long.compare(object2.getTimeInMillis(), object1.getTimeInMillis());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return transactionList;
    }

    /**
     * Budget of the first row with this category name, or 0 when there is none or the query fails.
     */
    public long getCategoryBudget(String category){
        QueryBuilder<Category, Integer> queryBuilder = databaseHelper.getCategoryDao().queryBuilder();
        try {
            queryBuilder.where().eq("category", category);
            if(queryBuilder.countOf() >= 1 ){
                Category categoryObj = queryBuilder.queryForFirst();
                return categoryObj.getBudget();
            }
        }catch (Exception e){
            // Nothing to do
        }
        return 0;
    }

    /**
     * Only the category column is filled in the returned rows. Returns null on a database error.
     */
    public List<Category> getDistinctCategoryList() {
        try {
            QueryBuilder<Category, Integer> queryBuilder = this.getDatabaseHelper().getCategoryDao().queryBuilder();
            queryBuilder.distinct().selectColumns("category");
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<Accounts> getDistinctBankList() {
        try {
            QueryBuilder<Accounts, Integer> queryBuilder = this.getDatabaseHelper().getAccountsDao().queryBuilder();
            // KHATA accounts are left out. Only bank_name is filled in the returned rows.
            queryBuilder.where().ne("account_type", "KHATA");
            queryBuilder.distinct().selectColumns("bank_name");
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a space-separated list of the currencies used in transactions, transfers and
     * cash-in-flow entries, then the selected one. Blank currency rows are skipped by the queries.
     */
    public String getDistintCurrencyMap(String selectedCurrency) {
        // Keeps first-seen order and drops repeats, so each currency appears once, in the order
        // the three tables yield them.
        LinkedHashSet<String> currencyList = new LinkedHashSet<>();
        try {
            String defaultCurrency = Utils.getConfiguredCurrency(context);

            QueryBuilder<Transaction, Integer> queryBuilder = this.getDatabaseHelper().getTransactionDao().queryBuilder();
            queryBuilder.where().ne("currency", "");
            queryBuilder.distinct().selectColumns("currency");

            List<Transaction> transList = queryBuilder.query();

            for (Transaction transaction : transList) {
                addCurrencyForMap(currencyList, transaction.getCurrency(), defaultCurrency);
            }

            QueryBuilder<Transfers, Integer> queryBuilderTransfer = this.getDatabaseHelper().getTransfersDao().queryBuilder();
            queryBuilderTransfer.where().ne("currency", "");
            queryBuilderTransfer.distinct().selectColumns("currency");

            List<Transfers> transListTransfer = queryBuilderTransfer.query();

            for (Transfers transaction : transListTransfer) {
                addCurrencyForMap(currencyList, transaction.getCurrency(), defaultCurrency);
            }

            QueryBuilder<CashInFlow, Integer> queryBuilderCashInHand = this.getDatabaseHelper().getCashInFlowDao().queryBuilder();
            queryBuilderCashInHand.where().ne("currency", "");
            queryBuilderCashInHand.distinct().selectColumns("currency");

            List<CashInFlow> cashInFlowList = queryBuilderCashInHand.query();

            for (CashInFlow cashInFlow : cashInFlowList) {
                addCurrencyForMap(currencyList, cashInFlow.getCurrency(), defaultCurrency);
            }

            // The selected currency is passed with "" in place of the configured default.
            addCurrencyForMap(currencyList, selectedCurrency, "");
        } catch (Exception e) {

        }
        // Joins whatever was gathered before any error, so a partial list can still be returned.
        StringBuilder builder = new StringBuilder();
        for (String strings : currencyList) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(strings);
        }
        return builder.toString().trim();
    }


    /**
     * Returns the bill only when exactly one row has this id, otherwise null.
     */
    public Bills getBill(int billID) {
        QueryBuilder<Bills, Integer> queryBuilderTrans = QueryHelper.billsQueryBuilder(this);
        Where whereTrans = queryBuilderTrans.where();
        try {
            whereTrans.eq("id", billID);
            if (queryBuilderTrans.countOf() == 1) {
                return queryBuilderTrans.queryForFirst();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Collects the distinct member names found in the notes of rows with this template id.
     * "myshare" is left out, ignoring case.
     */
    public ArrayList<String> getListOfGroupMembers() {
        QueryBuilder<Transaction, Integer> queryBuilder = QueryHelper.transactionQueryBuilder(this);
        ArrayList<String> membersList = new ArrayList<>();

        // Members are the trailing "  @name" part of the note
        String pattern = "  @[^@]*$";
        try {
            queryBuilder.where().eq("template_id", 987654325);
            queryBuilder.distinct().selectColumns("note");

            List<Transaction> transList = queryBuilder.query();
            if (transList != null && transList.size() > 0) {
                transList = queryBuilder.query();
                for (Transaction trans : transList) {
                    Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                    Matcher m = r.matcher(trans.getNote());
                    while (m.find()) {
                        String member = m.group().replace("@", "").trim();
                        // The repeat check is case-sensitive, so names differing only in case are
                        // both kept.
                        if (membersList.contains(member) == false && member.equalsIgnoreCase("myshare") == false) {
                            membersList.add(member);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return membersList;
    }

    /**
     * Returns "bank-account" for the most recent entry the user made by hand of the given kind,
     * the bank name alone when the account is empty, or "" when nothing is found. type must not be
     * null.
     */
    public String getBankForLatestManualEntry(String type) {
        Calendar calendar = Calendar.getInstance();

        try {
            // Income can come from a transfer or a cash transfer. The newer of the two latest ones
            // wins.
            if (type.equalsIgnoreCase("INCOME")) {
                QueryBuilder<Transfers, Integer> queryBuilderIncome = getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
                Where whereIncome = queryBuilderIncome.where();
                whereIncome.and(
                        whereIncome.eq("template_id", 0),
                        whereIncome.eq("is_created_by_user", true),
                        whereIncome.le("time_in_millis", calendar.getTimeInMillis()),
                        whereIncome.eq("fo", false),
                        whereIncome.eq("type", "INCOME"));
                queryBuilderIncome.orderBy("time_in_millis", false);
                Transfers transferIncome = null;
                if (queryBuilderIncome.countOf() > 0) {
                    transferIncome = queryBuilderIncome.queryForFirst();
                }

                CashInFlow cashInFlowIncome = null;
                QueryBuilder<CashInFlow, Integer> queryBuilderIncomeCIT = getDataBaseManager(context).getDatabaseHelper().getCashInFlowDao().queryBuilder();
                Where whereCITIncome = queryBuilderIncomeCIT.where();
                whereCITIncome.and(
                        whereCITIncome.eq("template_id", 0),
                        whereCITIncome.eq("icu", true),
                        whereCITIncome.le("time_in_millis", calendar.getTimeInMillis()),
                        whereCITIncome.eq("fo", false),
                        whereCITIncome.eq("type", "Cash Transfer Income"));
                queryBuilderIncomeCIT.orderBy("time_in_millis", false);
                if (queryBuilderIncomeCIT.countOf() > 0) {
                    cashInFlowIncome = queryBuilderIncomeCIT.queryForFirst();
                }

                if (transferIncome != null && cashInFlowIncome != null) {
                    // The transfer wins only when strictly later. On equal times the cash-in-flow
                    // entry is used.
                    if (transferIncome.getTimeInMillis() > cashInFlowIncome.getTimeInMillis()) {
                        return transferIncome.getAccount().isEmpty() ? transferIncome.getBankName() :
                                transferIncome.getBankName() + "-" + transferIncome.getAccount();
                    } else {
                        return cashInFlowIncome.getAccount().isEmpty() ? cashInFlowIncome.getBankName() :
                                cashInFlowIncome.getBankName() + "-" + cashInFlowIncome.getAccount();
                    }
                } else if (transferIncome != null) {
                    return transferIncome.getAccount().isEmpty() ? transferIncome.getBankName() :
                            transferIncome.getBankName() + "-" + transferIncome.getAccount();
                } else if (cashInFlowIncome != null) {
                    return cashInFlowIncome.getAccount().isEmpty() ? cashInFlowIncome.getBankName() :
                            cashInFlowIncome.getBankName() + "-" + cashInFlowIncome.getAccount();
                }

            } else if (type.equalsIgnoreCase("TRANSFER")) {
                QueryBuilder<Transfers, Integer> queryBuilderTransfer = getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
                Where whereTransfer = queryBuilderTransfer.where();
                whereTransfer.and(
                        whereTransfer.eq("template_id", 0),
                        whereTransfer.eq("is_created_by_user", true),
                        whereTransfer.le("time_in_millis", calendar.getTimeInMillis()),
                        whereTransfer.eq("fo", false),
                        whereTransfer.ne("type", "INCOME"));
                queryBuilderTransfer.orderBy("time_in_millis", false);
                if (queryBuilderTransfer.countOf() > 0) {
                    Transfers transfer = queryBuilderTransfer.queryForFirst();
                    return transfer.getAccount().isEmpty() ? transfer.getBankName() :
                            transfer.getBankName() + "-" + transfer.getAccount();
                }

            } else {
                QueryBuilder<Transaction, Integer> queryBuilderCashTransaction = getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
                Where whereCashTransaction = queryBuilderCashTransaction.where();
                // EXPENSE takes the latest manual transaction of any category. Any other type is
                // treated as a category name.
                if (type.equalsIgnoreCase("EXPENSE")) {
                    whereCashTransaction.and(
                            whereCashTransaction.eq("template_id", 0),
                            whereCashTransaction.eq("is_created_by_user", true),
                            whereCashTransaction.eq("fo", false),
                            whereCashTransaction.le("time_in_millis", calendar.getTimeInMillis()));
                } else {
                    whereCashTransaction.and(
                            whereCashTransaction.eq("template_id", 0),
                            whereCashTransaction.eq("is_created_by_user", true),
                            whereCashTransaction.eq("category", type),
                            whereCashTransaction.eq("fo", false),
                            whereCashTransaction.le("time_in_millis", calendar.getTimeInMillis()));
                }
                queryBuilderCashTransaction.orderBy("time_in_millis", false);
                if (queryBuilderCashTransaction.countOf() > 0) {
                    Transaction trans = queryBuilderCashTransaction.queryForFirst();
                    return trans.getAccount().isEmpty() ? trans.getBankName() :
                            trans.getBankName() + "-" + trans.getAccount();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Non-cancelled transfers in the inclusive time range, newest first, excluding those with fo
     * set or with placeholder merchant details. Returns null, not an empty list, when none match
     * or on error.
     */
    public List<Transfers> getListOfTranfers(long startTimeMillis, long endTimeMillis) {
        QueryBuilder<Transfers, Integer> queryBuilderTrans = QueryHelper.transfersQueryBuilder(this);
        try {
            Where whereTrans = queryBuilderTrans.where();
            whereTrans.and(whereTrans.between("time_in_millis", startTimeMillis, endTimeMillis),
                    whereTrans.eq("is_cancelled", false),
                    whereTrans.eq("fo", false),
                    whereTrans.not().like("merchant_details", "%NO SMS received for this transaction%"));
            queryBuilderTrans.orderBy("time_in_millis", false);
            if (queryBuilderTrans.countOf() > 0) {
                return queryBuilderTrans.query();
            } else {
                return null;
            }
        } catch (Exception e) {
            // The error is reported only when a context is available.
            if (context != null) {
                UpdateServerFlags serverFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 312: "), serverFlags);
            }
            return null;
        }
    }

    /**
     * Sums the non-cancelled, non-fo transactions and cash-in-flow entries in the inclusive range.
     * If the second count fails, the first count is still returned.
     */
    public long getCountOfTransactions(long startTimeMillis, long endTimeMillis) {
        QueryBuilder<Transaction, Integer> queryBuilderTrans = QueryHelper.transactionQueryBuilder(this);
        Where whereTrans = queryBuilderTrans.where();
        QueryBuilder<CashInFlow, Integer> queryBuilderCIH = QueryHelper.cashInFlowQueryBuilder(this);
        Where whereCIH = queryBuilderCIH.where();
        long count = 0;
        try {
            whereTrans.and(whereTrans.between("time_in_millis", startTimeMillis, endTimeMillis),
                    whereTrans.eq("is_cancelled", false),
                    whereTrans.eq("fo", false));
            count = queryBuilderTrans.countOf();

            whereCIH.and(whereCIH.between("time_in_millis", startTimeMillis, endTimeMillis),
                    whereCIH.eq("is_cancelled", false),
                    whereCIH.eq("fo", false));
            count = count + queryBuilderCIH.countOf();
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags serverFlags = new UpdateServerFlags(context, null);
            QueryHelper.logError(e, new StringBuilder("EXCEPTION 316: "), serverFlags);
        }
        return count;
    }

    /**
     * Counts non-cancelled transfers in the inclusive range. Unlike the transaction count, rows
     * are not filtered on fo.
     */
    public long getCountOfTransfers(long startTimeMillis, long endTimeMillis) {
        QueryBuilder<Transfers, Integer> queryBuilderTrans = QueryHelper.transfersQueryBuilder(this);
        Where whereTrans = queryBuilderTrans.where();
        long count = 0;
        try {
            whereTrans.and(whereTrans.between("time_in_millis", startTimeMillis, endTimeMillis),
                    whereTrans.eq("is_cancelled", false));
            count = queryBuilderTrans.countOf();
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags serverFlags = new UpdateServerFlags(context, null);
            QueryHelper.logError(e, new StringBuilder("EXCEPTION 319: "), serverFlags);
        }
        return count;
    }

    /**
     * Returns every hashtag seen across all three tables. Tags of the entry that best matches the
     * given note and category come first, then the rest by how often they occur.
     */
    public List<String> getListOfHashTags(String note, String category) {
        QueryBuilder<Transaction, Integer> queryBuilder = QueryHelper.transactionQueryBuilder(this);
        QueryBuilder<Transfers, Integer> queryBuilderTransfer = QueryHelper.transfersQueryBuilder(this);
        QueryBuilder<CashInFlow, Integer> queryBuilderCIH = QueryHelper.cashInFlowQueryBuilder(this);
        Map<String, Integer> map = new HashMap<String, Integer>();
        List<String> result = new ArrayList<>();
        try {
            queryBuilder.selectColumns("tags").selectColumns("merchant_details").selectColumns("note").selectColumns("category");

            List<Transaction> transList = queryBuilder.query();
            String tagsWithCategoryAndNote = "";
            String tagsWithCategoryOnly = "";
            String tagsWithNoteOnly = "";
            for (Transaction trans : transList) {
                // When the tags column gives nothing, tags are taken from the merchant details
                // instead.
                String transactionTagsCsv = Utils.normalizeTagsCsv(trans.getTags());
                if (transactionTagsCsv.isEmpty()) {
                    transactionTagsCsv = Utils.extractTagsCsv(trans.getMerchantDetails());
                }
                ArrayList<String> transTags = Utils.getHashTagListFromTags(transactionTagsCsv);
                for (String tag : transTags) {
                    // A repeated #emi or #GroupExpense tag on a transaction is reset to 1 rather
                    // than incremented.
                    if (map.containsKey(tag) && !tag.trim().equalsIgnoreCase("#emi") && !tag.trim().equalsIgnoreCase("#GroupExpense")) {
                        int occurance = map.get(tag);
                        map.put(tag, occurance + 1);
                    } else {
                        map.put(tag, 1);
                    }
                    // Best match order is category plus note, then category alone (never for
                    // "Misc"), then note alone. Later transactions overwrite earlier matches of
                    // the same level.
                    if (trans.getCategory().equalsIgnoreCase(category) && trans.getNote().equalsIgnoreCase(note)) {
                        tagsWithCategoryAndNote = Utils.tagsCsvToHashTagText(transactionTagsCsv);
                    } else if (!category.equalsIgnoreCase("Misc") && trans.getCategory().equalsIgnoreCase(category)) {
                        tagsWithCategoryOnly = Utils.tagsCsvToHashTagText(transactionTagsCsv);
                    } else if (trans.getNote().equalsIgnoreCase(note)) {
                        tagsWithNoteOnly = Utils.tagsCsvToHashTagText(transactionTagsCsv);
                    }
                }
            }

            queryBuilderTransfer.selectColumns("tags").selectColumns("merchant_details").selectColumns("note");

            List<Transfers> transListTrans = queryBuilderTransfer.query();

            for (Transfers trans : transListTrans) {
                String transactionTagsCsv = Utils.normalizeTagsCsv(trans.getTags());
                if (transactionTagsCsv.isEmpty()) {
                    transactionTagsCsv = Utils.extractTagsCsv(trans.getMerchantDetails());
                }
                ArrayList<String> transTags = Utils.getHashTagListFromTags(transactionTagsCsv);
                for (String tag : transTags) {
                    if (map.containsKey(tag)) {
                        int occurance = map.get(tag);
                        map.put(tag, occurance + 1);
                    } else {
                        map.put(tag, 1);
                    }
                    // Transfers and cash entries only fill the note-only match, and only when
                    // nothing has filled it yet.
                    if (tagsWithNoteOnly.isEmpty() && trans.getNote().equalsIgnoreCase(note)) {
                        tagsWithNoteOnly = Utils.tagsCsvToHashTagText(transactionTagsCsv);
                    }
                }
            }

            queryBuilderCIH.selectColumns("tags").selectColumns("merchant_details").selectColumns("note");

            List<CashInFlow> transListCIH = queryBuilderCIH.query();

            for (CashInFlow trans : transListCIH) {
                String transactionTagsCsv = Utils.normalizeTagsCsv(trans.getTags());
                if (transactionTagsCsv.isEmpty()) {
                    // Cash-in-flow entries fall back to the more-info field for tags.
                    transactionTagsCsv = Utils.extractTagsCsv(trans.getMoreInfo());
                }
                ArrayList<String> transTags = Utils.getHashTagListFromTags(transactionTagsCsv);
                for (String tag : transTags) {
                    // A cash-in-flow tag adds to an existing count only when the entry was created
                    // by the user. Otherwise the count is set to 1.
                    if (map.containsKey(tag) && trans.isCreatedByUser()) {
                        int occurance = map.get(tag);
                        map.put(tag, occurance + 1);
                    } else {
                        map.put(tag, 1);
                    }
                    // For cash-in-flow entries the note is compared against the ATM reference.
                    if (tagsWithNoteOnly.isEmpty() && trans.getAtmRef().equalsIgnoreCase(note)) {
                        tagsWithNoteOnly = Utils.tagsCsvToHashTagText(transactionTagsCsv);
                    }
                }
            }

            // The tag text of the best match. It is empty when nothing matched, and then only the
            // counts decide the order.
            String matchedEntryDetails;
            if (!tagsWithCategoryAndNote.isEmpty()) {
                matchedEntryDetails = tagsWithCategoryAndNote;
            } else if (!tagsWithCategoryOnly.isEmpty()) {
                matchedEntryDetails = tagsWithCategoryOnly;
            } else {
                matchedEntryDetails = tagsWithNoteOnly;
            }

            System.out.println(matchedEntryDetails);

            // Tags of the best matching entry first, then by how often they occur
            Object[] a = map.entrySet().toArray();
            Arrays.sort(a, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Map.Entry<String, Integer> e1 = (Map.Entry<String, Integer>) o1;
                    Map.Entry<String, Integer> e2 = (Map.Entry<String, Integer>) o2;
                    try {
                        // Tags found in the matched text sort before those that are not. Tags on
                        // the same side sort by count, highest first.
                        if (matchedEntryDetails.contains(e1.getKey()) == matchedEntryDetails.contains(e2.getKey())) {
                            return ((Integer) e2.getValue()).compareTo((Integer) e1.getValue());
                        } else if (matchedEntryDetails.contains(e1.getKey())) {
                            return -1;
                        }
                    } catch (Exception e) {
                        return ((Integer) e2.getValue()).compareTo((Integer) e1.getValue());
                    }
                    // Reached when only the second tag is in the matched text, so that tag goes
                    // first.
                    return 1;
                }
            });
            for (Object e : a) {
                result.add(((Map.Entry<String, Integer>) e).getKey());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * Id of a non-cancelled transaction with exactly this time, whose type column equals the
     * bankName argument and whose amount is within 0.5 either way, or -1 when none.
     */
    public int getExistingCashbackRefundID(long dateRefunded, String bankName, float amount) {
        QueryBuilder<Transaction, Integer> queryBuilderTrans = QueryHelper.transactionQueryBuilder(this);
        Where whereTrans = queryBuilderTrans.where();
        try {
            whereTrans.and(whereTrans.eq("time_in_millis", dateRefunded),
                    whereTrans.eq("type", bankName),
                    whereTrans.eq("is_cancelled", false),
                    whereTrans.between("amount", amount - 0.5, amount + 0.5));
            if (queryBuilderTrans.countOf() > 0) {
                return queryBuilderTrans.queryForFirst().getId();
            }
        } catch (Exception e) {
            UpdateServerFlags serverFlags = new UpdateServerFlags(context, null);
            QueryHelper.logError(e, new StringBuilder("EXCEPTION 500: "), serverFlags);
        }
        return -1;
    }

    /**
     * Merges non-cancelled transactions in [fromTime, toTime] with ATM withdrawals and cash
     * receipts from CashInFlow. On SQLException, whatever was collected so far is returned.
     */
    public List<Transaction> getListOfTransactions(long fromTime, long toTime) {
        QueryBuilder<Transaction, Integer> tqb = QueryHelper.transactionQueryBuilder(this);
        QueryBuilder<CashInFlow, Integer> cqb = QueryHelper.cashInFlowQueryBuilder(this);
        List<Transaction> list = new ArrayList<>();
        Where<Transaction, Integer> where = tqb.where();
        try {
            where.and(
                    where.between("time_in_millis", fromTime, toTime),
                    where.eq("is_cancelled", false),
                    where.eq("fo", false),
                    where.not().like("merchant_details", "%NO SMS received for this transaction%")
            );
            tqb.orderBy("time_in_millis", false);
            if (tqb.countOf() > 0) {
                list = tqb.query();
            }
            Where<CashInFlow, Integer> wcb = cqb.where();
            wcb.and(wcb.between("time_in_millis", fromTime, toTime),
                    wcb.or(wcb.eq("type", "ATMWDL"), wcb.eq("type", "Cash Transfer Income"), wcb.eq("type", "CASHRCVD")),
                    wcb.eq("is_cancelled", false),
                    wcb.eq("fo", false)
            );
            if (cqb.countOf() > 0) {
                List<CashInFlow> cashInFlows = cqb.query();
                for (CashInFlow cashInFlow : cashInFlows) {
                    Transaction transaction = new Transaction();
                    transaction.setNote(cashInFlow.getAtmRef());
                    float amount = cashInFlow.getAmount();
                    // Cash rows are stored with a sign. The sign is dropped on both amount fields
                    // so every row in the result carries a non-negative amount.
                    if (amount < 0) {
                        transaction.setAmount(-amount);
                        transaction.setCurrencyNeutralAmount(-cashInFlow.getCurrencyNeutralAmount());
                    } else {
                        transaction.setAmount(amount);
                        transaction.setCurrencyNeutralAmount(cashInFlow.getCurrencyNeutralAmount());
                    }
                    transaction.setBankName(cashInFlow.getBankName());
                    transaction.setTimeInMillis(cashInFlow.getTimeInMillis());
                    transaction.setType(cashInFlow.getType());
                    transaction.setCurrency(cashInFlow.getCurrency());
                    transaction.setReimbursable(0);
                    list.add(transaction);
                }
            }
            // The database rows come back newest first, but cash rows are appended after them. The
            // merged list is therefore re-sorted by time, newest first.
            if (list != null) {
                Collections.sort(list, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Transaction e1 = (Transaction) o1;
                        Transaction e2 = (Transaction) o2;

                        return Long.compare(e2.getTimeInMillis(), e1.getTimeInMillis());
                    }
                });
            }

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 85: "), updateServerFlags);
            }
        }
        return list;
    }

    /**
     * Returns an open bill matching this amount, or null when nothing fits or any exception
     * occurs.
     */
    public Bills getMatchingBill(float amt, String merchantName) {
        QueryBuilder<Bills, Integer> bqb = QueryHelper.billsQueryBuilder(this);
        Where<Bills, Integer> where = bqb.where();
        try {
            where.and(where.between("amount_due", amt - 0.5, amt + 0.5),
                    where.or(where.eq("bill_status", 0), where.eq("bill_status", 1), where.eq("bill_status", 2)),
                    where.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                    where.eq("fo", false),
                    where.eq("pd", "")

            );
            // Ascending due time makes queryForFirst return the bill due soonest.
            bqb.orderBy("bill_due_time_in_millis", true);

            if (bqb.countOf() > 0) {
                return bqb.queryForFirst();
            }
            // The looser second pass needs a name of at least three characters. Names over five
            // characters are cut to the part before the first "-" or, without a dash, to the first
            // four characters. For example, "AIRTEL-PREPAID" becomes "AIRTEL" and "ELECTRICITY"
            // becomes "ELEC". Names of 3 to 5 characters are used whole.
            if (merchantName.length() > 2) {

                where.reset();
                // Both the where and the builder are reset, so the first pass's conditions do not
                // carry into the second query.
                bqb.reset();
                where = bqb.where();

                if (merchantName.length() > 5) {
                    if (merchantName.contains("-")) {
                        try {
                            merchantName = merchantName.split("-")[0].trim();
                        } catch (Exception e) {

                        }
                    } else {
                        merchantName = merchantName.substring(0, 4).trim();
                    }
                }
                where.and(where.between("amount_due", amt * .8, amt * 1.2),
                        where.like("biller_name", merchantName + "%"),
                        where.or(where.eq("bill_status", 0), where.eq("bill_status", 1), where.eq("bill_status", 2)),
                        where.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                        where.eq("fo", false),
                        where.eq("pd", "")

                );
                bqb.orderBy("bill_due_time_in_millis", true);
                if (bqb.countOf() == 1) {
                    return bqb.queryForFirst();

                }

            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the latest SMS or bill time across the tables, or 0 when every table is empty. A
     * table that is empty or fails leaves t1 at the previous value, so it cannot raise the result.
     */
    public long getMaxTimeInMillisFromDB(boolean checkTempSms) {
        long temp = 0;
        if (checkTempSms) {
            QueryBuilder<TempSms, Integer> tsqb = getDatabaseHelper().getTempSmsDao().queryBuilder();
            tsqb.selectRaw("MAX( timeInMillis)");
            try {
                if (tsqb.countOf() > 0) {
                    temp = (long) getDatabaseHelper().getTempSmsDao().queryRawValue(tsqb.prepareStatementString());

                }
            } catch (SQLException e) {
                e.printStackTrace();
                if (context != null) {
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                    QueryHelper.logError(e, new StringBuilder("EXCEPTION 169: "), updateServerFlags);
                }
            }
        }
        // t1 starts at the TempSms maximum so that skipping the Transaction step leaves temp
        // unchanged.
        long t1 = temp;

        QueryBuilder<Transaction, Integer> tqb = QueryHelper.transactionQueryBuilder(this);
        tqb.selectRaw("MAX( sms_time_stamp)");
        try {
            if (tqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getTransactionDao().queryRawValue(tqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 170: "), updateServerFlags);
            }

        }

        if (temp < t1) {
            temp = t1;
        }
        QueryBuilder<Transfers, Integer> tfqb = QueryHelper.transfersQueryBuilder(this);
        tfqb.selectRaw("MAX( sms_time_stamp)");
        try {
            if (tfqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getTransfersDao().queryRawValue(tfqb.prepareStatementString());
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(sqle, new StringBuilder("EXCEPTION 171: "), updateServerFlags);
            }


        }

        if (temp < t1) {
            temp = t1;
        }

        QueryBuilder<CashInFlow, Integer> cqb = QueryHelper.cashInFlowQueryBuilder(this);
        cqb.selectRaw("MAX( sms_time_stamp)");
        try {
            if (cqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getCashInFlowDao().queryRawValue(cqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 172: "), updateServerFlags);
            }
        }

        if (temp < t1) {
            temp = t1;
        }
        QueryBuilder<Bills, Integer> bqb = QueryHelper.billsQueryBuilder(this);
        bqb.selectRaw("MAX( bill_generate_time_in_millis)");
        try {
            if (bqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getBillDao().queryRawValue(bqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 173: "), updateServerFlags);
            }
        }
        if (temp < t1) {
            temp = t1;
        }
        return temp;
    }

    /**
     * Returns the earliest SMS or bill time. Zero SMS timestamps are excluded so unset rows do not
     * win the minimum.
     */
    public long getMinTimeInMillisFromDB() {
        long temp = 0;
        QueryBuilder<TempSms, Integer> temsqb = getDatabaseHelper().getTempSmsDao().queryBuilder();

        try {
            temsqb.where().gt("timeInMillis", 0);
            temsqb.selectRaw("MIN(timeInMillis)");
            if (temsqb.countOf() > 0) {
                temp = (long) getDatabaseHelper().getTempSmsDao().queryRawValue(temsqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 174: "), updateServerFlags);
            }
        }
        // t1 carries the previous minimum forward, so a table that is empty or fails cannot lower
        // the result. While temp is still 0 no table has given a time, and the next one is taken.
        long t1 = temp;
        QueryBuilder<Transaction, Integer> tqb = QueryHelper.transactionQueryBuilder(this);
        try {
            tqb.where().gt("sms_time_stamp", 0);
            tqb.selectRaw("MIN(sms_time_stamp)");
            if (tqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getTransactionDao().queryRawValue(tqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 175: "), updateServerFlags);
            }
        }
        if (temp == 0 || t1 < temp) {
            temp = t1;
        }
        QueryBuilder<Transfers, Integer> tfqb = QueryHelper.transfersQueryBuilder(this);
        try {
            tfqb.where().gt("sms_time_stamp", 0);
            tfqb.selectRaw("MIN(sms_time_stamp)");
            if (tfqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getTransfersDao().queryRawValue(tfqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 176: "), updateServerFlags);
            }
        }

        if (temp == 0 || t1 < temp) {
            temp = t1;
        }

        QueryBuilder<CashInFlow, Integer> cqb = QueryHelper.cashInFlowQueryBuilder(this);
        try {
            cqb.where().gt("sms_time_stamp", 0);
            cqb.selectRaw("MIN(sms_time_stamp)");
            if (cqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getCashInFlowDao().queryRawValue(cqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 177: "), updateServerFlags);
            }
        }

        if (temp == 0 || t1 < temp) {
            temp = t1;
        }
        QueryBuilder<Bills, Integer> bqb = QueryHelper.billsQueryBuilder(this);
        bqb.selectRaw("MIN(bill_generate_time_in_millis)");
        try {
            if (bqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getBillDao().queryRawValue(bqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 178: "), updateServerFlags);
            }
        }
        if (temp == 0 || t1 < temp) {
            temp = t1;
        }
        return temp;
    }

    /**
     * Distinct notes of Misc transactions the user has not mapped, created or moved, leaving out
     * empty notes and generic merchant names. Only one column is selected, so each raw row's note
     * is at index 0.
     */
    public ArrayList<String> getMiscMerChantList() {
        ArrayList<String> miscList = new ArrayList<>();
        QueryBuilder<Transaction, Integer> qb = QueryHelper.transactionQueryBuilder(this);
        Where<Transaction, Integer> where = qb.where();
        List<String> genericMerchantList = Utils.getGenericMerchantList();
        try {
            where.and(where.eq("category", "Misc"), where.ne("note", ""), where.eq("is_user_defined_mapping", false), where.eq("is_created_by_user", false), where.eq("is_moved_by_user", false), where.not().in("note", genericMerchantList));
            qb.distinct().selectColumns("note");
            Iterator iterator = qb.queryRaw().iterator();
            while (iterator.hasNext()) {
                String[] abc = (String[]) iterator.next();
                miscList.add(abc[0]);

            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 76: "), updateServerFlags);
            }
        }
        return miscList;
    }

    // Decides whether a wallet credit is a cashback, a refund of an earlier expense or a plain wallet transfer in.
    public String getNewTypeForWTIN(String bankName, float amount, String smsBody, long timeInMillis, String type) {
        String refundType = "WALLET TRANSFER IN";
        Where<Transaction, Integer> where;

        try {
            // A type already resolved as CASHBACK or REFUND is returned before any lookup. Any
            // exception in this method, including a null here, falls through to WALLET TRANSFER
            // IN.
            String tempType = getTransactionType(type, "WALLET TRANSFER IN");
            if (tempType.equalsIgnoreCase("CASHBACK") ||
                    tempType.equalsIgnoreCase("REFUND")) {
                return tempType;
            }
            QueryBuilder<Transaction, Integer> tqb = getDatabaseHelper().getTransactionDao().queryBuilder();
            where = tqb.where();

            // The whole-number part decides the window for a matching CASHBACK or REFUND of the
            // opposite sign at another bank. A multiple of 100 gets one hour back; anything else
            // gets ten days. For example, 300.75 truncates to 300 and gets one hour, while 250
            // gets ten days. Both windows reach one minute ahead.
            if ((int) amount % 100 == 0) {
                where.and(where.or(where.eq("type", "CASHBACK"), where.eq("type", "REFUND")),
                        where.between("time_in_millis", (timeInMillis - (60 * 60 * 1000)), timeInMillis + (1000 * 60)),
                        where.between("amount", -amount - .05, -amount + .05),
                        where.ne("bank_name", bankName)
                );
            } else {
                where.and(where.or(where.eq("type", "CASHBACK"), where.eq("type", "REFUND")),
                        where.between("time_in_millis", (timeInMillis - (24 * 60 * 60 * 1000 * 10)), timeInMillis + (1000 * 60)),
                        where.between("amount", -amount - .05, -amount + .05),
                        where.ne("bank_name", bankName)
                );
            }

            // Every lookup in this method accepts only a single match. Zero or several matches
            // move on to the next, looser test.
            if (tqb.countOf() == 1) {
                return tqb.queryForFirst().getType();
            }

            where.reset();
            tqb.reset();
            where = tqb.where();
            // Only amounts whose whole part is not a multiple of 10 are matched against an equal
            // same-bank expense within the previous day. Round sums are too common to pair
            // reliably.
            if ((int) amount % 10 != 0) {
                where.and(where.or(where.eq("type", "EXPENSE"), where.eq("type", "WALLET EXPENSE")),
                        where.between("time_in_millis", (timeInMillis - (24 * 60 * 60 * 1000)), timeInMillis + (1000 * 60)),
                        where.between("amount", amount - .05, amount + .05),
                        where.eq("is_cancelled", false),
                        where.eq("bank_name", bankName)
                );

                if (tqb.countOf() == 1) {
                    return "REFUND";
                }

            }
            // The length must be over 4 because the note prefix below takes the first five
            // characters of type.
            if (type != null && type.length() > 4) {
                where.reset();
                tqb.reset();
                where = tqb.where();
                where.and(where.or(where.eq("type", "EXPENSE"), where.eq("type", "WALLET EXPENSE")),
                        where.and(where.between("time_in_millis", (timeInMillis - (24 * 60 * 60 * 1000)), timeInMillis + (1000 * 60)),
                                where.like("note", type.substring(0, 5) + "%"))
                        ,
                        where.ge("amount", amount),
                        where.eq("bank_name", bankName)
                );

                if (tqb.countOf() == 1) {
                    return "REFUND";
                }
            }
            where.reset();
            tqb.reset();
            where = tqb.where();
            where.and(where.or(where.eq("type", "EXPENSE"), where.eq("type", "WALLET EXPENSE")),
                    where.between("time_in_millis", (timeInMillis - (60 * 1000)), timeInMillis + (1000 * 60)),
                    where.ge("amount", amount),
                    where.eq("bank_name", bankName)
            );

            if (tqb.countOf() == 1) {
                return "REFUND";
            }
            return refundType;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return refundType;

    }

    /**
     * Looks up the record with this SMS timestamp and an amount within ±0.05. It checks
     * Transaction first, then Transfers, and a match counts only when it is the only one. Returns
     * a new Transaction copy, or null otherwise or on any exception.
     */
    public Transaction getRevisedTransaction(long id, float amt) {
        QueryBuilder<Transaction, Integer> qb = QueryHelper.transactionQueryBuilder(this);
        Transaction transaction = new Transaction();
        try {
            qb.where().eq("sms_time_stamp", id).and().between("amount", amt - .05, amt + .05);

            if (qb.countOf() == 1) {
                Transaction tempTrans = qb.queryForFirst();
                transaction.setNote(tempTrans.getNote());
                transaction.setId(tempTrans.getId());
                transaction.setCategory(tempTrans.getCategory());
                // The copy is always typed EXPENSE, whatever the stored type was.
                transaction.setType("EXPENSE");
                transaction.setCurrency(tempTrans.getCurrency());
                transaction.setAmount(tempTrans.getAmount());
                transaction.setBankName(tempTrans.getBankName());
                transaction.setAccount(tempTrans.getAccount());
                transaction.setSmsTimeStamp(tempTrans.getSmsTimeStamp());
                return transaction;
            } else {
                QueryBuilder<Transfers, Integer> tqb = getDatabaseHelper().getTransfersDao().queryBuilder();
                tqb.where().eq("sms_time_stamp", id).and().between("amount", amt - .05, amt + .05);
                if (tqb.countOf() == 1) {
                    Transfers tempTransfer = tqb.queryForFirst();
                    transaction.setNote(tempTransfer.getNote());
                    transaction.setId(tempTransfer.getId());
                    // Credit card payments are categorised as Bills and other transfers as
                    // TRANSFER. Only WALLET TRANSFER IN and INCOME keep their own type; everything
                    // else becomes NON EXPENSE.
                    if (tempTransfer.getType().equalsIgnoreCase("Credit Card Payment")) {
                        transaction.setCategory("Bills");
                    } else {
                        transaction.setCategory("TRANSFER");
                    }

                    if (tempTransfer.getType().equalsIgnoreCase("WALLET TRANSFER IN") ||
                            tempTransfer.getType().equalsIgnoreCase("INCOME")) {
                        transaction.setType(tempTransfer.getType());
                    } else {
                        transaction.setType("NON EXPENSE");
                    }
                    transaction.setCurrency(tempTransfer.getCurrency());
                    transaction.setAmount(tempTransfer.getAmount());
                    transaction.setBankName(tempTransfer.getBankName());
                    transaction.setAccount(tempTransfer.getAccount());
                    transaction.setSmsTimeStamp(tempTransfer.getSmsTimeStamp());
                    return transaction;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Sums the row counts of the four main tables. A table whose count fails adds 0 instead of
     * failing the total.
     */
    public long getSetupRecoveryUserDataCount() {
        long s = 0;
        try {
            s = getDatabaseHelper().getTransactionDao().queryBuilder().countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            s = s + getDatabaseHelper().getTransfersDao().queryBuilder().countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            s = s + getDatabaseHelper().getCashInFlowDao().queryBuilder().countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            s = s + getDatabaseHelper().getBillDao().queryBuilder().countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<Subscriptions> getSubscriptionList() {
        try {
            return databaseHelper.getSubscriptionssDao().queryForAll();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 117_s: "), updateServerFlags);
            }
        }
        return null;

    }

	//this method will be used to get the account type information
	public String getTemplateTypeForAccount(String bankName, String accountNumber) {
		Template template = null;
		int templateId = 0;
		QueryBuilder<Transaction, Integer> builder = QueryHelper.transactionQueryBuilder(this);
		try {
			builder.where().eq("bank_name",bankName).and().eq("account",accountNumber);
			// Tables are searched in order: transactions, then transfers, then cash inflows. The
			// first table holding any row for this bank and account decides the template id, even
			// when that id is 0, and the later tables are then skipped.
			if(builder.countOf() > 0) {
				templateId = builder.queryForFirst().getTemplateId();
			}
			else {
				QueryBuilder<Transfers, Integer> transfersBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
				transfersBuilder.where().eq("bank_name", bankName).and().eq("account", accountNumber);
				if (transfersBuilder.countOf() > 0) {
					templateId = transfersBuilder.queryForFirst().getTemplateId();
				} else {
					QueryBuilder<CashInFlow, Integer> cashInFlowBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
					cashInFlowBuilder.where().eq("bank_name", bankName).and().eq("account", accountNumber);
					if (cashInFlowBuilder.countOf() > 0)
						templateId = cashInFlowBuilder.queryForFirst().getTemplateId();
				}
			}
			if(templateId > 0) {
				QueryBuilder<Template, Integer> queryBuilder = getDatabaseHelper().getTemplateDao().queryBuilder();
				queryBuilder.where().eq("template_id", templateId);
				// A missing template id, or one stored more than once, gives "" just like a failed
				// lookup.
				if(queryBuilder.countOf() == 1) {
					template = queryBuilder.queryForFirst();
					return template.getAccountType();
				}
			}

		}catch (Exception e){
			e.printStackTrace();
		}
		return "";
	}


	public int getTotalMonthCount() {
		Calendar currentCal = Calendar.getInstance();
		long currentTime = currentCal.getTimeInMillis();
		// If the lookup throws, this stays at the current time, the difference is 0 and the result
		// becomes 5.
		long earlierTime = currentTime;
		try {
			//check when was the oldest expense data created on the device and compare it with today
			earlierTime = getMinTimeInMillisFromDB();
		}catch (Exception e){

		}
		Calendar earlierCal = Calendar.getInstance();
		earlierCal.setTimeInMillis(earlierTime);
		// Calendar months are zero-based, but only the difference matters. Example: current month
		// 2 and earliest month 10 of the previous year give 12 + 2 - 10 = 4, which is then raised
		// to 5. Days within the month are ignored.
		int monthDiff = (currentCal.get(Calendar.YEAR) - earlierCal.get(Calendar.YEAR)) * 12 +
				currentCal.get(Calendar.MONTH) - earlierCal.get(Calendar.MONTH);
		if(monthDiff < 5) {
			monthDiff = 5;		//default to 5 if the actual month count is less than 5
		}
		return monthDiff;
	}


	public Transaction getTransaction(Context context, int id)
	{
		QueryBuilder<Transaction, Integer> queryBuilder = QueryHelper.transactionQueryBuilder(this);
		Where whereTransaction = queryBuilder.where();
		try {
			whereTransaction.eq("id", id);
			if (queryBuilder.countOf() > 0) {
				return queryBuilder.queryForFirst();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null both when no row has this id and when the query fails.
		return null;
	}

	/**
	 * Gets transaction type from database based on merchant name passed as input
	 *
	 * @param merchantName
	 * @param source
	 * @return transaction type, or an empty string if none matches
	 */
	public String getTransactionType(String merchantName, String source) {
		Dao<TransactionType, Integer> transactionTypeDao = databaseHelper
				.getTransactionTypesDao();
		QueryBuilder<TransactionType, Integer> queryBuilder = transactionTypeDao
				.queryBuilder();
		try {
			ArrayList<String> listSourceTypeExpense = new ArrayList<>(Arrays.asList("EXPENSE", "WALLET EXPENSE", "TRANSFER", "Credit Card Payment", "WALLET RECHARGE"));
			ArrayList<String> listSourceTypeIncome = new ArrayList<>(Arrays.asList("WALLET TRANSFER IN", "INCOME", "CASHBACK", "REFUND"));
			String queryString = "";
			String rawTransactionType = "";
			merchantName = merchantName.toUpperCase();
			boolean isGenericName = Utils.isMerchantGenericName(merchantName);
			if (listSourceTypeExpense.contains(source)) {
				// A row matches when its note occurs anywhere inside the upper-cased merchant
				// name, and only rows of the five expense-side source types are searched.
				queryString = "SELECT note,type,is_user_defined FROM TRANSACTION_TYPE_DB WHERE ? LIKE '%'||note||'%' and (source_type=\"EXPENSE\" or source_type=\"WALLET EXPENSE\" or source_type=\"TRANSFER\" or source_type=\"Credit Card Payment\" or source_type=\"WALLET RECHARGE\")";

				GenericRawResults<String[]> transactionTypeResult;
				try {
					transactionTypeResult = getDatabaseHelper().getTransactionTypesDao().queryRaw(queryString, merchantName);
				}catch (Exception e){
					return "";
				}
				boolean isExpensePresent = false;

				// Rows arrive as note, type, is_user_defined. An exact user-defined match returns
				// at once. Otherwise any matching EXPENSE row makes the result "EXPENSE"; failing
				// that, the last other type seen is returned. For a generic merchant name only the
				// exact user-defined match counts, so anything else gives "".
				for (String[] result : transactionTypeResult) {
					//an exact user-defined match wins over partial matches
					if(result[0].equalsIgnoreCase(merchantName) && result[2].equalsIgnoreCase("1")) {
						return result[1];
					}
					if (!isGenericName) {
						if (result[1].equalsIgnoreCase("EXPENSE")) {
							isExpensePresent = true;
						} else {
							rawTransactionType = result[1];
						}
					}
				}
				if (isExpensePresent) {
					return "EXPENSE";
				}

				return rawTransactionType;
			}
			else if (listSourceTypeIncome.contains(source)) {
				queryString = "SELECT note,type,is_user_defined FROM TRANSACTION_TYPE_DB WHERE ? LIKE '%'||note||'%' and (source_type=\"WALLET TRANSFER IN\" or source_type=\"INCOME\" or source_type=\"CASHBACK\" or source_type=\"REFUND\")";

				GenericRawResults<String[]> transactionTypeResult;
				transactionTypeResult = getDatabaseHelper().getTransactionTypesDao().queryRaw(
						queryString, merchantName);
				boolean isWalletTransferPresent = false;

				for (String[] result : transactionTypeResult) {
					//an exact user-defined match wins over partial matches
					if(result[0].equalsIgnoreCase(merchantName) && result[2].equalsIgnoreCase("1")) {
						return result[1];
					}
					if (!isGenericName) {
						if (result[1].equalsIgnoreCase("WALLET TRANSFER IN")) {
							isWalletTransferPresent = true;
						} else {
							rawTransactionType = result[1];
						}
					}
				}
				if (isWalletTransferPresent) {
					rawTransactionType = "WALLET TRANSFER IN";
				}

				return rawTransactionType;
			}
			// A source outside both lists always gives "", as does a null merchant name, which
			// fails in the upper-casing and lands in the outer catch.
			return "";
		} catch (Exception e) {
			return "";
		}
	}


	public List<TransactionType> getUserDefinedTransactionTypeList() {
		QueryBuilder<TransactionType, Integer> queryBuilder = databaseHelper
				.getTransactionTypesDao().queryBuilder();
		Where<TransactionType, Integer> whereTransaction = queryBuilder.where();
		try {
			whereTransaction.eq("is_user_defined",true);
			if(queryBuilder.countOf() > 0)
				return queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
			// Reporting is skipped when this manager has no context; the failure is then only
			// printed.
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e,new StringBuilder("EXCEPTION 117: "),updateServerFlags);
			}
		}
		// Null, not an empty list, comes back when there are no user-defined types or the query
		// fails.
		return null;
	}


	public boolean hasEmailAutomationData() {
		// Tables are checked in turn and the first hit returns true; any query error reads as no
		// data.
		try {
			//sources 8 and 9 are the email automation sources
			if (databaseHelper.getTransactionDao().queryBuilder()
					.where().in("source", 8, 9).countOf() > 0) {
				return true;
			}
			if (databaseHelper.getTransfersDao().queryBuilder()
					.where().in("source", 8, 9).countOf() > 0) {
				return true;
			}
			return databaseHelper.getCashInFlowDao().queryBuilder()
					.where().in("source", 8, 9).countOf() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean hasHistoricalBudgetSpendingBefore(Context context, long beforeTimeInMillis,
			String budgetCategory) {
		QueryBuilder<Transaction, Integer> transactionQueryBuilder =
				QueryHelper.transactionQueryBuilder(this);
		Where<Transaction, Integer> where = transactionQueryBuilder.where();
		// When the preference is false, rows whose bank name is "Cash" are left out of the check.
		String bankNameFilter = DataHolder.getInstance().getPreferences(context)
				.getBoolean("prefExcludeCIHFromReports", false) ?
				"" : "Cash";
		List<String> ownerIds = getBudgetOwnerIdsForExpenseFilter(context);
		try {
			// Spending in an excluded category never counts, so an excluded budget category
			// answers false without querying.
			if (budgetCategory != null && !budgetCategory.isEmpty()
					&& ReportCategoryExclusionRepository.isCategoryExcluded(
					context, budgetCategory)) {
				return false;
			}
			// With no category given, spending in every category counts, narrowed by the exclusion
			// clause when one is returned. Only rows strictly before the cutoff time are counted
			// in every branch.
			if (budgetCategory == null || budgetCategory.isEmpty()) {
				Where<Transaction, Integer> exclusionWhere = ExpenseReportQueryHelper
						.addCategoryExclusionWhere(context, where);
				if (exclusionWhere != null) {
					where.and(
							where.ne("bank_name", bankNameFilter),
							where.eq("is_cancelled", false),
							where.eq("fo", false),
							where.eq("reim", 0),
							where.in("owner_id", ownerIds),
							where.lt("time_in_millis", beforeTimeInMillis),
							exclusionWhere
					);
					return transactionQueryBuilder.countOf() > 0;
				}
				where.and(
						where.ne("bank_name", bankNameFilter),
						where.eq("is_cancelled", false),
						where.eq("fo", false),
						where.eq("reim", 0),
						where.in("owner_id", ownerIds),
						where.lt("time_in_millis", beforeTimeInMillis)
				);
				return transactionQueryBuilder.countOf() > 0;
			} else {
				where.and(
						where.ne("bank_name", bankNameFilter),
						where.eq("is_cancelled", false),
						where.eq("fo", false),
						where.eq("reim", 0),
						where.eq("category", budgetCategory),
						where.in("owner_id", ownerIds),
						where.lt("time_in_millis", beforeTimeInMillis)
				);
				return transactionQueryBuilder.countOf() > 0;
			}
		} catch (SQLException e) {
			UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
			QueryHelper.logError(e, new StringBuilder("EXCEPTION histBudgetBefore: "), updateServerFlags);
			return false;
		}
	}

	public boolean hasSyncedAccounts() {
		QueryBuilder<Accounts, Integer> queryBuilder = getDatabaseHelper()
				.getAccountsDao().queryBuilder();
		try {
			// Rows whose pd is NULL do not satisfy a SQL not-equal test, so only accounts with a
			// non-empty pd count.
			queryBuilder.where().ne("pd","");
			if(queryBuilder.countOf() > 0)
				return true;
		} catch (Exception e){}
		return false;
	}

	/**
	 * Backup rows are stored as they are: no FASTAG naming and no initial-balance transaction. The
	 * result is -1 if the insert fails.
	 */
	public int inserrtDataIntoAccountTableFromBackup(Accounts accounts) {
		int accountId = -1;
		try {
			databaseHelper.getAccountsDao().create(accounts);
			accountId = accounts.getId();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return accountId;
	}

	public void insertDataInToBillsTable(Bills bills) {
		// Metadata is marked consumed only after a successful insert, so on failure it stays
		// pending.
		boolean hasProtectedMetadata = applyRawAutomationMetadata(bills);
		try {
			getDatabaseHelper().getBillDao().create(bills);
			markRawAutomationMetadataConsumed(hasProtectedMetadata);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e,new StringBuilder("EXCEPTION 151: "),updateServerFlags);
			}
		}
	}

	/*
	add an entry to the cash in flow table with the given type
	 */
	public void insertDataInToCashInFlowTable(int amount, String tags, String defaultType, Calendar cal, String bank_name) {
		int date = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		// The short weekday name is upper-cased in the default locale, e.g. "Mon" becomes "MON" in
		// English.
		String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
		String currency = Utils.getConfiguredCurrency(context);
		CashInFlow cashInFlow = new CashInFlow();
		cashInFlow.setAmount(amount);
		cashInFlow.setCurrencyNeutralAmount(amount);
		cashInFlow.setAtmRef(tags);
		cashInFlow.setMonth(month);
		cashInFlow.setYear(year);
		String profile = DataHolder.getInstance().getPreferences(context).getString("selected_profile", "All Accounts");
		if(profile != null && profile.equalsIgnoreCase("Business")) {
			cashInFlow.setMoreInfo("#business ");
		}
		// Tags are taken from the more-info text, so this must follow the "#business " step above.
		cashInFlow.setTags(Utils.extractTagsCsv(cashInFlow.getMoreInfo()));
		int[] monthYear = Utils.getUpdatedMonthYear(context, cal.getTimeInMillis(), month, year);
		cashInFlow.setCustomMonth(monthYear[0]);
		cashInFlow.setCustomYear(monthYear[1]);
		cashInFlow.setDate(date + "-" + Utils.getMonth(month) + "-" + year);
		cashInFlow.setTimeInMillis(cal.getTimeInMillis());
		cashInFlow.setBankName(bank_name);
		cashInFlow.setAccount("");
		cashInFlow.setType(defaultType);
		cashInFlow.setCurrency(Utils.getCanonicalCurrencyCode(context, currency));
		cashInFlow.setDay(day);
		//negative amounts are marked as already seen by the user
		if(amount < 0) {
			cashInFlow.setIsSeenByUser(true);
		}
		cashInFlow.setCity(DataHolder.getInstance().getPreferences(context).getString("subAdminArea",""));
		// Going through the object insert applies the same duplicate check and metadata handling
		// as every other cash-inflow insert.
		DatabaseManager.getDataBaseManager(context).insertDataIntoCashInFlowTable(cashInFlow );
	}

	public int insertDataIntoAccountTable(Accounts accounts) {
		int accountId = -1;
		try {
			// The FASTAG name is given only when the display name is an empty string; a null name
			// is left unchanged.
			if(accounts.getDisplayName() != null && accounts.getDisplayName().isEmpty() && accounts.getAccountType().equalsIgnoreCase("FASTAG")){
				accounts.setDisplayName("FASTAG");
			}
			databaseHelper.getAccountsDao().create(accounts);
			// The initial-balance transaction is written after the account is created so that it
			// can refer to the stored account. It is only written for manual accounts with a
			// non-zero balance.
			if(accounts.getIsManual()) {
				float initialAmount = accounts.getBalanceAmount();
				if (initialAmount != 0) {
					createInitialBalanceTransaction(accounts, initialAmount);
				}
			}
			accountId = accounts.getId();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return accountId;
	}

	public void insertDataIntoCashInFlowTable(CashInFlow cashInFlow) {
		boolean hasProtectedMetadata = applyRawAutomationMetadata(cashInFlow);
		try {
			// When a matching row from another automation source already exists, nothing is
			// inserted, but the metadata is still marked consumed so it is not applied again.
			CashInFlow duplicate = findCrossAutomationDuplicate(cashInFlow);
			if (duplicate != null) {
				markRawAutomationMetadataConsumed(hasProtectedMetadata);
				return;
			}
			databaseHelper.getCashInFlowDao().create(cashInFlow);
			markRawAutomationMetadataConsumed(hasProtectedMetadata);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e,new StringBuilder("EXCEPTION 120: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoCategoryTable(ArrayList<Category> categories) {
		try {
			databaseHelper.getCategoryDao().create(categories);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e,new StringBuilder("EXCEPTION 102: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoKhataAccountTable(ArrayList<Accounts> accounts){
		try{
			databaseHelper.getAccountsDao().create(accounts);
		} catch (SQLException e){
			e.printStackTrace();
			if(context != null){
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e, new StringBuilder("EXCEPTION khata 1: "), updateServerFlags);
			}
		}
	}

	public void insertDataIntoMerchantMappingTable(ArrayList<MerchantMapping> merchantMappings) {
		try {
			databaseHelper.getMerchantMappingDao().create(merchantMappings);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e,new StringBuilder("EXCEPTION 113: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoSubscriptionTable(ArrayList<Subscriptions> subscriptions) {
		try {
			databaseHelper.getSubscriptionssDao().create(subscriptions);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e,new StringBuilder("EXCEPTION 75_s: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoTempSmsTable(ArrayList<TempSms> tempSms) {
		try {
			databaseHelper.getTempSmsDao().create(tempSms);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e,new StringBuilder("EXCEPTION 99: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoTemplateTable(Context context, ArrayList<Template> templates){
		getDatabaseHelper().getTemplateDao().updateBuilder();
		QueryBuilder<Template, Integer> queryBuilder = getDatabaseHelper().getTemplateDao().queryBuilder();
		try {
			for(Template template : templates){
				// where() starts a fresh clause on the reused builder each pass. Templates whose
				// id already exists are skipped, and an exception stops the loop for the remaining
				// templates.
				queryBuilder.where().eq("template_id",template.getTemplateID() );
				if(queryBuilder.countOf() == 0)
					databaseHelper.getTemplateDao().create(template);
			}
		} catch (SQLException e){
			e.printStackTrace();
			// The context parameter is used for reporting here, not the field, so this runs even
			// when the field is null.
			UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
			QueryHelper.logError(e, new StringBuilder("Exception in insertDataIntoTemplateTable\n"), updateServerFlags);
		}
	}

	public int insertDataIntoTransactionTable(Transaction transaction) {
		int transactionId = -1;
		boolean hasProtectedMetadata = applyRawAutomationMetadata(transaction);
		try {
			// For a duplicate, the id of the existing row is returned instead of inserting, so
			// callers always get a usable id except on failure (-1).
			Transaction duplicate = findCrossAutomationDuplicate(transaction);
			if (duplicate != null) {
				markRawAutomationMetadataConsumed(hasProtectedMetadata);
				transactionId = duplicate.getId();
			} else {
				databaseHelper.getTransactionDao().create(transaction);
				markRawAutomationMetadataConsumed(hasProtectedMetadata);
				transactionId = transaction.getId();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e,new StringBuilder("EXCEPTION 74: "),updateServerFlags);
			}
		}
		return transactionId;
	}

	public void insertDataIntoTransactionTypeTable(TransactionType transactionType) {
		try {
			databaseHelper.getTransactionTypesDao().create(transactionType);
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e,new StringBuilder("EXCEPTION 118: "),updateServerFlags);
			}
		}
	}

	public void insertDataIntoTransferTable(Transfers transfers) {
		boolean hasProtectedMetadata = applyRawAutomationMetadata(transfers);
		try {
			// The amount is normalised before the duplicate check so the comparison uses the
			// stored form.
			normalizeKhataTransferAmount(transfers);
			Transfers duplicate = findCrossAutomationDuplicate(transfers);
			if (duplicate != null) {
				markRawAutomationMetadataConsumed(hasProtectedMetadata);
				return;
			}
			databaseHelper.getTransfersDao().create(transfers);
			markRawAutomationMetadataConsumed(hasProtectedMetadata);
			/*
			recalculate the balance amount for the linked khata account
			 */
			KhataManager.recalculateKhataAccountBalance(context, transfers.getKhataMapping());
		} catch (SQLException e) {
			e.printStackTrace();
			if(context!=null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e,new StringBuilder("EXCEPTION 134: "),updateServerFlags);
			}
		}
	}

	public boolean insertKhataAccount(Accounts account) {
		try {
			databaseHelper.getAccountsDao().create(account);
			// True only when the row was actually created.
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			if (context != null) {
				UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
				QueryHelper.logError(e, new StringBuilder("EXCEPTION khata insert: "), updateServerFlags);
			}
		}
		return false;
	}

/*
 * Database access bound to an Android Context, which is used here for notifications, Khata
 * recalculation and error reporting.
 */
    /**
     * Merges an incoming transfer acknowledgement with a matching transfer or expense already
     * stored. Returns true when an existing row was merged or updated. Returns false when nothing
     * matched (the acknowledgement may still be inserted as a new transfer) or when an exception
     * was caught.
     */
    public boolean insertTransferAck(Transfers transferAck, boolean fromManualEntry)
    {
        try {

            //Logic for merge transfer ---- start
            QueryBuilder queryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
            Where where = queryBuilder.where();
            // The delete builder is prepared up front but filtered and run only when a previously
            // acknowledged transfer absorbs the bank transfer.
            DeleteBuilder<Transfers,Integer> deleteBuilder = getDatabaseHelper().getTransfersDao().deleteBuilder();
            Where<Transfers,Integer> deleteBuilderWhere = deleteBuilder.where();


            // Captured before transferAck.setTimeInMillis takes over the expense's time. The
            // windows and updateBillPaidForMerchantName use this original value.
            long transferTime = transferAck.getTimeInMillis();
            // The window opens 50 hours before the acknowledgement: 50*60*60*1000 = 180,000,000
            // ms, which still fits in int before it widens to long.
            long minTransferTime = transferTime - (50 * 60 * 60) * 1000;
            // The window closes 90 minutes after: 90*60*1000 = 5,400,000 ms. A matching non-blank
            // trxn_id instead widens the upper edge to 50 hours after.
            long maxTransferTime = transferTime + (90 * 60) * 1000;
            float amount = transferAck.getAmount();
            // The tolerance is 0.5% either way, so an amount of 2000 matches 1990 to 2010. With a
            // negative amount the lower bound exceeds the upper one, and between matches nothing.
            float errorAmount = 0.005f * amount;
            String bankName = transferAck.getBankName();
            // account holds the note, not getAccount(). It is later replaced by a standard name or
            // "Merchant" and passed as the move note.
            String account = transferAck.getNote();
            // Captured before transferAck.setTemplateId overwrites the template. Every later use
            // of customTemplateId means the acknowledgement's own template.
            int customTemplateId = transferAck.getTemplateId();

            Transfers searchingTransferAck = null;

            // an already acknowledged transfer with the same template and time
            where.and(where.between("amount", amount - errorAmount, amount + errorAmount),
                    where.eq("template_id", customTemplateId),
                    where.eq("time_in_millis", transferTime),
                    where.ne("ack_template_id", 0),
                    where.eq("is_cancelled", false));
            // Newest first, so queryForFirst takes the latest match.
            queryBuilder.orderBy("time_in_millis", false);
            if(queryBuilder.countOf()>0)
            {
                searchingTransferAck = (Transfers) queryBuilder.queryForFirst();
            }
            // Both builders are reset so they can be reused for the next query; where is fetched
            // again below.
            queryBuilder.reset();
            where.reset();

            // The next query looks for an unacknowledged, non-cancelled transfer from the same
            // bank with a different template, excluding incoming types. Rows with a blank trxn_id
            // match only by time.
            String trxn_id = transferAck.getTrxn_id();

            where = queryBuilder.where();
            where.and(where.between("amount", amount - errorAmount, amount + errorAmount),
                    where.or(
                            where.between("time_in_millis", minTransferTime, maxTransferTime),
                            where.and(where.ne("trxn_id", ""), where.eq("trxn_id", trxn_id), where.between("time_in_millis", minTransferTime, transferTime + (50 * 60 * 60) * 1000))
                    ),
                    where.eq("bank_name", bankName),
                    where.and(
                            where.ne("type", "WALLET TRANSFER IN"),
                            where.ne("type", "PAYMENT RECEIPT"),
                            where.ne("type", "INCOME")),
                    where.ne("template_id", customTemplateId),
                    where.eq("ack_template_id", 0),
                    where.eq("is_cancelled", false));
            queryBuilder.orderBy("time_in_millis", false);

            int expenseId = -1;
            String expenseNote = "Misc";

            // No such transfer was found, so an expense is searched for instead.
            if(queryBuilder.countOf()<=0) {
                QueryBuilder<Transaction, Integer> queryTransactionSelf = getDatabaseHelper().getTransactionDao().queryBuilder();
                Where <Transaction, Integer> queryTransactionOtherWhere = queryTransactionSelf.where();
                queryTransactionOtherWhere.and(queryTransactionOtherWhere.between("amount", amount - errorAmount, amount + errorAmount),
                        queryTransactionOtherWhere.or(
                                queryTransactionOtherWhere.between("time_in_millis", minTransferTime, maxTransferTime),
                                queryTransactionOtherWhere.and(queryTransactionOtherWhere.ne("trxn_id", ""), queryTransactionOtherWhere.eq("trxn_id", trxn_id), queryTransactionOtherWhere.between("time_in_millis", minTransferTime, transferTime + (50 * 60 * 60) * 1000))
                        ),
                        queryTransactionOtherWhere.eq("bank_name", bankName),
                        queryTransactionOtherWhere.eq("type", "EXPENSE"),
                        queryTransactionOtherWhere.ne("template_id", customTemplateId),
                        queryTransactionOtherWhere.eq("is_cancelled", false));

                queryTransactionSelf.orderBy("time_in_millis", false);

                // Neither was found: the acknowledgement is inserted as a new transfer unless it
                // is already present.
                if (queryTransactionSelf.countOf() <= 0) {
                    // no matching transfer or expense was found
                    // so its a new transaction
                    if (!isTransferAckPresent(transferAck, fromManualEntry)) {
                        if (!fromManualEntry)
                        {
                            // We will only search for standardized name when fromManualEntry is false, else we will search for default merchant details.
                            MerchantMapping userMapping = fetchCategoryFromDB(transferAck.getNote(), amount);
                            if (userMapping != null && !userMapping.getStandardName().isEmpty())
                            {
                                // The original note is kept in merchant details and hops before
                                // the standard name replaces it. Later checks look for the "STDNM"
                                // tag in hops to tell that a name was standardized.
                                transferAck.setMerchantDetails(transferAck.getMerchantDetails() + ", " + transferAck.getNote());
                                transferAck.setHops("STDNM:" + transferAck.getNote() + ", " + transferAck.getHops());
                                transferAck.setNote(userMapping.getStandardName());
                            }
                        }

                        // expenseId is read from transferAck only after this insert.
                        insertDataIntoTransferTable(transferAck);
                        if(!fromManualEntry)
                        {
                            String accountFromText = Utils.getAccountFromtext(account);
                            updateBillPaidForMerchantName(DatabaseManager.getDataBaseManager(this.context),account + " "+
                                            transferAck.getMerchantDetails(),amount
                                    ,transferAck.getCurrency()
                                    ,accountFromText,customTemplateId,account + " " +
                                            transferAck.getMerchantDetails(),transferTime, -1,false,
                                    customTemplateId,"");

                            // A user's earlier move of this transfer to expenses decides its
                            // category.
                            Transaction expenseOfTransfer = isMovedToExpenseTableByUser(bankName, transferAck.getAccount(),
                                    account, transferAck.getTimeInMillis(), transferAck.getAmount(), transferAck.getTemplateId());
                            if (expenseOfTransfer != null) {
                                //Transaction of Look up from, to moved to Expense
                                expenseId = transferAck.getId();
                                expenseNote = expenseOfTransfer.getCategory();
                                Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, account, expenseNote, amount, "TA:TYPEMV");
                                return false;
                            }
                            // Without such a move, a note that types as EXPENSE moves the new row.
                            if (isMovedToTransferTableByUser(transferAck.getBankName(), transferAck.getAccount(), account,
                                    transferAck.getTimeInMillis(), transferAck.getAmount(), transferAck.getTemplateId()) == null
                                    && getTransactionType(transferAck.getNote(), "TRANSFER").equalsIgnoreCase("EXPENSE")) {
                                expenseId = transferAck.getId();
                                Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, transferAck.getNote(), expenseNote, amount, "TA:TYPEMV");
                                return false;
                            }
                        }
                    }
                    // Reached when the acknowledgement is already present, came from manual entry,
                    // or needed no move. expenseId is still -1 on every path into this line. The
                    // method returns false even though a row may have been inserted, so false
                    // means only that no merge happened.
                    Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, "Merchant", expenseNote, amount, "TA:TYPEMV");
                    return false;
                }

                Transaction searchingExpenseAck = queryTransactionSelf.queryForFirst();

                // entries that carry the same template and time as this acknowledgement
                Transfers sameTemplateTransfer;
                Transaction sameTemplateExpense = null;
                // The already acknowledged transfer is preferred. Otherwise a row with exactly
                // this template and time is searched for, transfers first.
                if (searchingTransferAck == null) {
                    // The reset clears the earlier filter. Every path in this branch returns, so
                    // the builder is not reused after it.
                    queryBuilder.reset();
                    queryBuilder.where().eq("template_id", transferAck.getTemplateId())
                            .and().eq("time_in_millis", transferAck.getTimeInMillis());
                    if (queryBuilder.countOf() <= 0) {
                        QueryBuilder<Transaction, Integer> queryTransactions = getDatabaseHelper().getTransactionDao().queryBuilder();
                        queryTransactions.where().eq("template_id", transferAck.getTemplateId())
                                .and().eq("time_in_millis", transferAck.getTimeInMillis());
                        if (queryTransactions.countOf() > 0) {
                            queryTransactions.orderBy("time_in_millis", false);
                            sameTemplateExpense = queryTransactions.queryForFirst();
                        }
                        sameTemplateTransfer = null;
                    } else {
                        queryBuilder.orderBy("time_in_millis", false);
                        sameTemplateTransfer = (Transfers) queryBuilder.queryForFirst();
                    }
                } else {
                    sameTemplateTransfer = searchingTransferAck;
                }

                // An expense is folded only if the user never created, mapped or moved it, it has
                // no acknowledgement yet, and its hops show no type move. Otherwise the expense
                // row is kept and only annotated below.
                if (searchingExpenseAck.getAckTemplateId() == 0 && !searchingExpenseAck.isCreatedByUser() &&
                        !searchingExpenseAck.isUserDefinedMapping() && !searchingExpenseAck.isMovedByUser()
                        && !searchingExpenseAck.getHops().contains("TYPEMV")) {

                    if (sameTemplateTransfer != null) {
                        // merge the expense into the existing transfer
                        UpdateBuilder<Transfers, Integer> updateTransfersBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();
                        String merchantDetails = sameTemplateTransfer.getMerchantDetails() + ", " + searchingExpenseAck.getNote()
                                + ", " + searchingExpenseAck.getMerchantDetails();
                        updateTransfersBuilder.where().eq("id", sameTemplateTransfer.getId());
                        updateTransfersBuilder.updateColumnValue("is_sent_to_server", false);
                        updateTransfersBuilder.updateColumnValue("template_id", searchingExpenseAck.getTemplateId());
                        // hops records the merge path and the amount of the folded expense.
                        String hops = "TA-EX-TABA-DELEX:" + searchingExpenseAck.getAmount() + ", " + sameTemplateTransfer.getHops();
                        String moveNote = "Merchant";
                        if (searchingTransferAck == null) {
                            updateTransfersBuilder.updateColumnValue("ack_template_id", customTemplateId);
                            if (!fromManualEntry && !sameTemplateTransfer.isCreatedByUser() && !sameTemplateTransfer.isMovedByUser()) {
                                if (!sameTemplateTransfer.getHops().contains("STDNM") && searchingExpenseAck.getHops().contains("STDNM")) {
                                    updateTransfersBuilder.updateColumnValue("note", searchingExpenseAck.getNote());
                                    merchantDetails = sameTemplateTransfer.getMerchantDetails() + ", " + sameTemplateTransfer.getNote()
                                            + ", " + searchingExpenseAck.getMerchantDetails();
                                }
                                if (getTransactionType(searchingExpenseAck.getNote(), "EXPENSE").equalsIgnoreCase("EXPENSE")) {
                                    expenseId = sameTemplateTransfer.getId();
                                    moveNote = transferAck.getNote();
                                }
                            }
                        }
                        updateTransfersBuilder.updateColumnValue("hops", hops);
                        updateTransfersBuilder.updateColumnValue("merchant_details", merchantDetails);
                        // -999 is treated as no wallet balance. The target's value is filled only
                        // when it is -999 and the source's is not.
                        if (sameTemplateTransfer.getWalletBalance() == -999 && searchingExpenseAck.getWalletBalance() != -999) {
                            updateTransfersBuilder.updateColumnValue("walletbalance", searchingExpenseAck.getWalletBalance());
                        }
                        updateTransfersBuilder.update();
                        Utils.detachExpense(this.context, searchingExpenseAck, "TA-DTCH");
                        getDatabaseHelper().getTransactionDao().deleteById(searchingExpenseAck.getId());
                        Utils.sendDeletedDataToWeb(this.context, searchingExpenseAck.getId(), "EXPENSE");
                        // The notification is cancelled by the hash of "transaction" plus the SMS
                        // timestamp, so the id must be built the same way wherever that
                        // notification is posted. A hash of 0 is skipped.
                        int notificationId = ("transaction" + searchingExpenseAck.getSmsTimeStamp()).hashCode();
                        if (notificationId != 0) {
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
                        }
                        // expenseId is still -1 here unless this was an automatic entry on a
                        // transfer not created or moved by the user, with no earlier
                        // acknowledgement, and the expense note types as EXPENSE.
                        Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, moveNote, "Misc", amount, "TA-EX-TABA-TYPEMV");
                        return true;
                    }

                    // The same merge as above, but into an expense row; this path makes no move
                    // call.
                    if (sameTemplateExpense != null) {
                        // merge the found expense into the expense with the same template
                        UpdateBuilder<Transaction, Integer> updateTransactionBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
                        String merchantDetails = sameTemplateExpense.getMerchantDetails() + ", " + searchingExpenseAck.getNote()
                                + ", " + searchingExpenseAck.getMerchantDetails();
                        updateTransactionBuilder.where().eq("id", sameTemplateExpense.getId());
                        updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);
                        updateTransactionBuilder.updateColumnValue("template_id", searchingExpenseAck.getTemplateId());
                        String hops = "TA-EX-TAEX-DELEX:" + searchingExpenseAck.getAmount() + ", " + sameTemplateExpense.getHops();
                        updateTransactionBuilder.updateColumnValue("ack_template_id", customTemplateId);
                        if (!fromManualEntry && !sameTemplateExpense.isCreatedByUser() && !sameTemplateExpense.isMovedByUser()
                                && !sameTemplateExpense.getHops().contains("STDNM") && searchingExpenseAck.getHops().contains("STDNM")) {
                            updateTransactionBuilder.updateColumnValue("note", searchingExpenseAck.getNote());
                            merchantDetails = sameTemplateExpense.getMerchantDetails() + ", " + sameTemplateExpense.getNote()
                                    + ", " + searchingExpenseAck.getMerchantDetails();
                        }
                        updateTransactionBuilder.updateColumnValue("hops", hops);
                        updateTransactionBuilder.updateColumnValue("merchant_details", merchantDetails);
                        if (sameTemplateExpense.getWalletBalance() == -999 && searchingExpenseAck.getWalletBalance() != -999) {
                            updateTransactionBuilder.updateColumnValue("walletbalance", searchingExpenseAck.getWalletBalance());
                        }
                        updateTransactionBuilder.update();
                        Utils.detachExpense(this.context, searchingExpenseAck, "TA-DTCH");
                        getDatabaseHelper().getTransactionDao().deleteById(searchingExpenseAck.getId());
                        Utils.sendDeletedDataToWeb(this.context, searchingExpenseAck.getId(), "EXPENSE");
                        int notificationId = ("transaction" + searchingExpenseAck.getSmsTimeStamp()).hashCode();
                        if (notificationId != 0) {
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
                        }
                        return true;
                    }

                    // take over the expense details into the new transfer
                    transferAck.setAckTemplateId(customTemplateId);
                    transferAck.setAckTimestamp(transferAck.getTimeInMillis());
                    transferAck.setTimeInMillis(searchingExpenseAck.getTimeInMillis());
                    transferAck.setTemplateId(searchingExpenseAck.getTemplateId());
                    transferAck.setSmsId2(transferAck.getSmsId());
                    transferAck.setSmsId(searchingExpenseAck.getSmsId());

                    String note = "";

                    if( !fromManualEntry && !searchingExpenseAck.getHops().contains("STDNM"))
                    {
                        // We will only search for standardized name when fromManualEntry is false, else we will search for default merchant details.
                        MerchantMapping userMapping = fetchCategoryFromDB(transferAck.getNote(), amount);
                        if (userMapping!= null && !userMapping.getStandardName().isEmpty())
                        {
                            note = transferAck.getNote();
                            transferAck.setHops("STDNM:" + transferAck.getNote() + ", " + transferAck.getHops());
                            transferAck.setNote(userMapping.getStandardName());
                        }
                    }

                    // A generic "Merchant" expense note is not carried over.
                    if( !searchingExpenseAck.getNote().equalsIgnoreCase("Merchant") )
                    {
                        // The transfer keeps its own note and the expense note is appended to
                        // merchant details. The expense note replaces it instead when the transfer
                        // note is "TRANSFER", or on an automatic entry where only the expense
                        // carries a standardized name.
                        if( !transferAck.getNote().equalsIgnoreCase("TRANSFER") && (fromManualEntry
                                || !searchingExpenseAck.getHops().contains("STDNM") || transferAck.getHops().contains("STDNM")))
                            note += ", " + searchingExpenseAck.getNote() + ", ";
                        else
                            transferAck.setNote(searchingExpenseAck.getNote());

                    }
                    transferAck.setMerchantDetails(note + searchingExpenseAck.getMerchantDetails() + ", " + transferAck.getMerchantDetails());
                    transferAck.setHops("EX-TA-DELEX:" + searchingExpenseAck.getAmount() + ", " + transferAck.getHops() + ", " + searchingExpenseAck.getHops());
                    if( transferAck.getWalletBalance() == -999 && searchingExpenseAck.getWalletBalance() != -999 )
                        transferAck.setWalletbalance(searchingExpenseAck.getWalletBalance());
                    // The row is inserted only after all merged fields are set. The id read below
                    // comes after this insert.
                    insertDataIntoTransferTable(transferAck);

                    String moveNote = "Merchant";
                    if(!fromManualEntry)
                    {
                        Transaction expenseOfTransfer = isMovedToExpenseTableByUser(transferAck.getBankName(), transferAck.getAccount(),
                                account, transferAck.getTimeInMillis(), transferAck.getAmount(), transferAck.getTemplateId());

                        if (expenseOfTransfer != null) {
                            expenseId = transferAck.getId();
                            expenseNote = expenseOfTransfer.getCategory();
                            moveNote = account;
                        } else if (isMovedToTransferTableByUser(transferAck.getBankName(), transferAck.getAccount(), account,
                                transferAck.getTimeInMillis(), transferAck.getAmount(), transferAck.getTemplateId()) == null
                                && getTransactionType(transferAck.getNote(), "TRANSFER").equalsIgnoreCase("EXPENSE")) {
                            expenseId = transferAck.getId();
                            moveNote = transferAck.getNote();
                        }
                    }

                    //Delete Transaction Entry
                    Utils.detachExpense(this.context, searchingExpenseAck, "TA-DTCH");
                    DeleteBuilder<Transaction,Integer> deleteTransactionBuilder = getDatabaseHelper().getTransactionDao().deleteBuilder();
                    deleteTransactionBuilder.where().eq("id", searchingExpenseAck.getId());
                    Utils.sendDeletedDataToWeb(this.context, searchingExpenseAck.getId(), "EXPENSE");
                    deleteTransactionBuilder.delete();
                    Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, moveNote, expenseNote, amount, "TA:TYPEMV");
                    return true;
                }

                // Reached when the expense was touched by the user or is already acknowledged. The
                // expense row stays and records the other side as its acknowledgement.
                UpdateBuilder<Transaction, Integer> updateTransactionBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
                updateTransactionBuilder.where().eq("id", searchingExpenseAck.getId());
                // A machine-created expense with this template and time is folded into the found
                // expense and then deleted.
                if (sameTemplateExpense != null && !sameTemplateExpense.isCreatedByUser()) {

                    updateTransactionBuilder.updateColumnValue("merchant_details", searchingExpenseAck.getMerchantDetails() + ", " +
                            sameTemplateExpense.getMerchantDetails() + ", " + sameTemplateExpense.getNote());
                    updateTransactionBuilder.updateColumnValue("s2", sameTemplateExpense.getSmsId());
                    updateTransactionBuilder.updateColumnValue("ack_template_id", sameTemplateExpense.getTemplateId());
                    updateTransactionBuilder.updateColumnValue("ackTimestamp", sameTemplateExpense.getTimeInMillis());
                    updateTransactionBuilder.updateColumnValue("hops", "TA-EX-TA, " + sameTemplateExpense.getHops() + ", " + searchingExpenseAck.getHops());
                    updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);
                    // A "Misc" category without a user mapping takes the category of a matching
                    // user move, if there is one.
                    if (!searchingExpenseAck.isUserDefinedMapping() && searchingExpenseAck.getCategory().equalsIgnoreCase("Misc"))
                    {
                        Transaction DefaultCategoryMap = isMovedToExpenseTableByUser(transferAck.getBankName(),
                                transferAck.getAccount(), transferAck.getNote(), transferAck.getTimeInMillis(),
                                transferAck.getAmount(), transferAck.getTemplateId());
                        if(DefaultCategoryMap != null)
                        {
                            updateTransactionBuilder.updateColumnValue("category", DefaultCategoryMap.getCategory());
                        }
                    }

                    if (searchingExpenseAck.getWalletBalance() == -999 && sameTemplateExpense.getWalletBalance() != -999) {
                        updateTransactionBuilder.updateColumnValue("walletbalance", sameTemplateExpense.getWalletBalance());
                    }

                    updateTransactionBuilder.update();
                    Utils.detachExpense(this.context, sameTemplateExpense, "TA-DTCH");
                    getDatabaseHelper().getTransactionDao().deleteById(sameTemplateExpense.getId());
                    Utils.sendDeletedDataToWeb(this.context, sameTemplateExpense.getId(), "EXPENSE");
                    int notificationId = ("transaction" + sameTemplateExpense.getSmsTimeStamp()).hashCode();
                    if (notificationId != 0) {
                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
                    }
                    return true;
                }

                // There is nothing to fold here, or the same-template transfer is user-created and
                // is kept. The acknowledgement itself is recorded on the expense and is never
                // inserted as a transfer.
                if (sameTemplateTransfer == null || sameTemplateTransfer.isCreatedByUser()) {

                    updateTransactionBuilder.updateColumnValue("merchant_details", searchingExpenseAck.getMerchantDetails() + ", " +
                            transferAck.getMerchantDetails() + ", " + transferAck.getNote());
                    updateTransactionBuilder.updateColumnValue("s2", transferAck.getSmsId());
                    updateTransactionBuilder.updateColumnValue("ack_template_id", transferAck.getTemplateId());
                    updateTransactionBuilder.updateColumnValue("ackTimestamp", transferAck.getTimeInMillis());
                    updateTransactionBuilder.updateColumnValue("hops", "EX-TA, " + transferAck.getHops() + ", " + searchingExpenseAck.getHops());
                    updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);

                    if (searchingExpenseAck.getWalletBalance() == -999 && transferAck.getWalletBalance() != -999) {
                        updateTransactionBuilder.updateColumnValue("walletbalance", transferAck.getWalletBalance());
                    }

                    updateTransactionBuilder.update();
                    return true;
                }

                updateTransactionBuilder.updateColumnValue("merchant_details", searchingExpenseAck.getMerchantDetails() + ", " +
                        sameTemplateTransfer.getMerchantDetails() + ", " + sameTemplateTransfer.getNote());
                updateTransactionBuilder.updateColumnValue("s2", sameTemplateTransfer.getSmsId());
                updateTransactionBuilder.updateColumnValue("ack_template_id", sameTemplateTransfer.getTemplateId());
                updateTransactionBuilder.updateColumnValue("ackTimestamp", sameTemplateTransfer.getTimeInMillis());
                updateTransactionBuilder.updateColumnValue("hops", "TA-TR-TA, " + sameTemplateTransfer.getHops() + ", " + searchingExpenseAck.getHops());
                updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);
                if (!searchingExpenseAck.isUserDefinedMapping() && searchingExpenseAck.getCategory().equalsIgnoreCase("Misc"))
                {
                    Transaction DefaultCategoryMap = isMovedToExpenseTableByUser(transferAck.getBankName(),
                            transferAck.getAccount(), transferAck.getNote(), transferAck.getTimeInMillis(),
                            transferAck.getAmount(), transferAck.getTemplateId());
                    if( DefaultCategoryMap != null)
                    {
                        updateTransactionBuilder.updateColumnValue("category", DefaultCategoryMap.getCategory());
                    }
                }

                if (searchingExpenseAck.getWalletBalance() == -999 && sameTemplateTransfer.getWalletBalance() != -999) {
                    updateTransactionBuilder.updateColumnValue("walletbalance", sameTemplateTransfer.getWalletBalance());
                }

                updateTransactionBuilder.update();
                // The Khata balance is recalculated after the transfer row is deleted.
                getDatabaseHelper().getTransfersDao().deleteById(sameTemplateTransfer.getId());
                KhataManager.recalculateKhataAccountBalance(context, sameTemplateTransfer.getKhataMapping());
                Utils.sendDeletedDataToWeb(this.context, sameTemplateTransfer.getId(), "TRANSFER");
                //Return from this method if merged a transfer to expense
                return true;
            }
            //Logic for merge transfer ---- finish

            // Logic for two self transfer acknowledgement merge ---- start
            Transfers queryTransfersBank = (Transfers) queryBuilder.queryForFirst();
            UpdateBuilder<Transfers, Integer> transfersIdQueryBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();

            if (searchingTransferAck == null) {
                QueryBuilder<Transfers, Integer> transfersQueryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
                transfersQueryBuilder.where().eq("template_id", transferAck.getTemplateId())
                        .and().eq("time_in_millis", transferAck.getTimeInMillis());
                QueryBuilder<Transaction, Integer> queryTransactions = getDatabaseHelper().getTransactionDao().queryBuilder();
                queryTransactions.where().eq("template_id", transferAck.getTemplateId())
                        .and().eq("time_in_millis", transferAck.getTimeInMillis());

                // The same message is already stored as a transfer. A machine-created copy is
                // deleted and the merge continues. A user-created copy absorbs the bank transfer
                // instead, and the method returns.
                if (transfersQueryBuilder.countOf() > 0) {
                    transfersQueryBuilder.orderBy("time_in_millis", false);
                    Transfers deleteInsteadOfUpdate = transfersQueryBuilder.queryForFirst();
                    boolean createdByUser = deleteInsteadOfUpdate.isCreatedByUser();
                    if (!createdByUser) {
                        getDatabaseHelper().getTransfersDao().deleteById(deleteInsteadOfUpdate.getId());
                        KhataManager.recalculateKhataAccountBalance(context, deleteInsteadOfUpdate.getKhataMapping());
                        Utils.sendDeletedDataToWeb(this.context, deleteInsteadOfUpdate.getId(), "TRANSFER");
                    } else {
                        if( !queryTransfersBank.isCreatedByUser())
                        {
                            transfersIdQueryBuilder.where().eq("id", deleteInsteadOfUpdate.getId());
                            transfersIdQueryBuilder.updateColumnValue("merchant_details", deleteInsteadOfUpdate.getMerchantDetails() + ", " +
                                    queryTransfersBank.getMerchantDetails() + ", " + queryTransfersBank.getNote());
                            transfersIdQueryBuilder.updateColumnValue("template_id", queryTransfersBank.getTemplateId());
                            transfersIdQueryBuilder.updateColumnValue("sms_id", queryTransfersBank.getSmsId());
                            transfersIdQueryBuilder.updateColumnValue("s2", deleteInsteadOfUpdate.getSmsId());
                            transfersIdQueryBuilder.updateColumnValue("ack_template_id", deleteInsteadOfUpdate.getTemplateId());
                            transfersIdQueryBuilder.updateColumnValue("ackTimestamp", deleteInsteadOfUpdate.getTimeInMillis());
                            transfersIdQueryBuilder.updateColumnValue("hops", "TA-TR-TA, " + deleteInsteadOfUpdate.getHops());
                            transfersIdQueryBuilder.updateColumnValue("is_sent_to_server", false);

                            if (deleteInsteadOfUpdate.getWalletBalance() == -999 && queryTransfersBank.getWalletBalance() != -999) {
                                transfersIdQueryBuilder.updateColumnValue("walletbalance", queryTransfersBank.getWalletBalance());
                            }

                            transfersIdQueryBuilder.update();

                            KhataManager.recalculateKhataAccountBalance(context, queryTransfersBank.getKhataMapping());
                            getDatabaseHelper().getTransfersDao().deleteById(queryTransfersBank.getId());
                            Utils.sendDeletedDataToWeb(this.context, queryTransfersBank.getId(), "TRANSFER");
                            return true;
                        }
                        // Both rows are user-created, so neither is changed.
                        return true;
                    }

                } else if (queryTransactions.countOf() > 0) {
                    queryTransactions.orderBy("time_in_millis", false);
                    Transaction sameTemplateExpense = queryTransactions.queryForFirst();
                    UpdateBuilder<Transaction, Integer> updateTransactionBuilder2 = getDatabaseHelper().getTransactionDao().updateBuilder();
                    if (sameTemplateExpense.isCreatedByUser()) {
                        if (!queryTransfersBank.isCreatedByUser()) {
                            updateTransactionBuilder2.where().eq("id", sameTemplateExpense.getId());
                            updateTransactionBuilder2.updateColumnValue("merchant_details", sameTemplateExpense.getMerchantDetails() + ", " +
                                    queryTransfersBank.getMerchantDetails() + ", " + queryTransfersBank.getNote());
                            updateTransactionBuilder2.updateColumnValue("template_id", queryTransfersBank.getTemplateId());
                            updateTransactionBuilder2.updateColumnValue("sms_id", queryTransfersBank.getSmsId());
                            updateTransactionBuilder2.updateColumnValue("s2", sameTemplateExpense.getSmsId());

                            updateTransactionBuilder2.updateColumnValue("ack_template_id", sameTemplateExpense.getTemplateId());
                            updateTransactionBuilder2.updateColumnValue("ackTimestamp", sameTemplateExpense.getTimeInMillis());
                            updateTransactionBuilder2.updateColumnValue("hops", "TAEX-TR-TA, " + sameTemplateExpense.getHops());
                            updateTransactionBuilder2.updateColumnValue("is_sent_to_server", false);

                            if (sameTemplateExpense.getWalletBalance() == -999 && queryTransfersBank.getWalletBalance() != -999) {
                                updateTransactionBuilder2.updateColumnValue("walletbalance", queryTransfersBank.getWalletBalance());
                            }

                            updateTransactionBuilder2.update();
                            //Delete entry from Transfer
                            KhataManager.recalculateKhataAccountBalance(context, queryTransfersBank.getKhataMapping());
                            getDatabaseHelper().getTransfersDao().deleteById(queryTransfersBank.getId());
                            Utils.sendDeletedDataToWeb(this.context, queryTransfersBank.getId(), "TRANSFER");
                            return true;
                        }
                        return true;
                    }

                    Utils.detachExpense(this.context, sameTemplateExpense, "TA-DTCH");
                    getDatabaseHelper().getTransactionDao().deleteById(sameTemplateExpense.getId());
                    Utils.sendDeletedDataToWeb(this.context, sameTemplateExpense.getId(), "EXPENSE");
                }

                //Update new transfer entry
                transfersIdQueryBuilder.where().eq("id", queryTransfersBank.getId());
                transfersIdQueryBuilder.updateColumnValue("ack_template_id", customTemplateId);
                transfersIdQueryBuilder.updateColumnValue("s2", transferAck.getSmsId());
                transfersIdQueryBuilder.updateColumnValue("ackTimestamp", transferAck.getTimeInMillis());

                // Both counts run again here, after any delete above, so they see only the rows
                // still present.
                if( queryTransactions.countOf() > 0 || transfersQueryBuilder.countOf() > 0 )
                    transfersIdQueryBuilder.updateColumnValue("is_seen", true);

                String note = transferAck.getMerchantDetails() + ", " + queryTransfersBank.getMerchantDetails();
                String merchantPrefix = "";
                // The note is standardized only for an automatic entry on a machine-created
                // transfer that carries no standard name yet. merchantPrefix keeps the old name in
                // hops.
                if( !fromManualEntry && !queryTransfersBank.isCreatedByUser() && !queryTransfersBank.getHops().contains("STDNM"))
                {
                    MerchantMapping userMapping = fetchCategoryFromDB(account,amount);
                    if (userMapping!= null && !userMapping.getStandardName().isEmpty()) {
                        merchantPrefix = "STDNM: " + account + ", ";
                        account = userMapping.getStandardName();
                    }
                }
                // Java binds && tighter than ||, so this reads as (account differs from the note
                // and a standard name was found) or (the bank transfer note lacks "a/c of"). The
                // second part alone is enough to overwrite the note with account.
                if(!account.equalsIgnoreCase(transferAck.getNote()) && merchantPrefix.contains("STDNM") || !queryTransfersBank.getNote().toLowerCase().contains("a/c of"))
                {
                    transfersIdQueryBuilder.updateColumnValue("note", account);
                    note += ", " + queryTransfersBank.getNote();
                }
                else
                    note += ", " + transferAck.getNote();

                transfersIdQueryBuilder.updateColumnValue("merchant_details", note);
                transfersIdQueryBuilder.updateColumnValue("hops", "TA-TR:" + queryTransfersBank.getAmount() + ", " + merchantPrefix + queryTransfersBank.getHops());
                transfersIdQueryBuilder.updateColumnValue("is_sent_to_server", false);

                if (queryTransfersBank.getWalletBalance() == -999 && transferAck.getWalletBalance() != -999)
                    transfersIdQueryBuilder.updateColumnValue("walletbalance", transferAck.getWalletBalance());

                transfersIdQueryBuilder.update();
                // Decides whether the merged transfer moves to expenses. It checks, in order, a
                // user move matching the acknowledgement, one matching the bank transfer, then the
                // note types. For user-created or manual rows expenseId stays -1.
                if (!queryTransfersBank.isCreatedByUser() && !fromManualEntry) {
                    Transaction expenseOfTransfer = isMovedToExpenseTableByUser(bankName, transferAck.getAccount(),
                            transferAck.getNote(), transferAck.getTimeInMillis(), transferAck.getAmount(), transferAck.getTemplateId());

                    if (expenseOfTransfer != null) {
                        expenseId = queryTransfersBank.getId();
                        expenseNote = expenseOfTransfer.getCategory();
                    } else {
                        expenseOfTransfer = isMovedToExpenseTableByUser(bankName, queryTransfersBank.getAccount(),
                                queryTransfersBank.getNote(), queryTransfersBank.getTimeInMillis(), queryTransfersBank.getAmount(), queryTransfersBank.getTemplateId());

                        if (expenseOfTransfer != null) {
                            expenseId = queryTransfersBank.getId();
                            expenseNote = expenseOfTransfer.getCategory();
                        }
                        else if(getTransactionType(transferAck.getNote(), "TRANSFER").equalsIgnoreCase("EXPENSE")) {
                            expenseId = queryTransfersBank.getId();
                            account = transferAck.getNote();
                        }
                        else if(!queryTransfersBank.getNote().equalsIgnoreCase(transferAck.getNote()) && getTransactionType(queryTransfersBank.getNote(), "TRANSFER").equalsIgnoreCase("EXPENSE")) {
                            expenseId = queryTransfersBank.getId();
                        }
                        else {
                            account = "Merchant";
                        }
                    }
                } else {
                    account = "Merchant";
                }
            } else {
                // The previously acknowledged transfer absorbs the bank transfer, which is then
                // deleted. A user-created bank transfer is left alone.
                if(!queryTransfersBank.isCreatedByUser())
                {
                    transfersIdQueryBuilder.where().eq("id",searchingTransferAck.getId());
                    transfersIdQueryBuilder.updateColumnValue("merchant_details", searchingTransferAck.getMerchantDetails() +
                            ", " + transferAck.getMerchantDetails()  + ", " + queryTransfersBank.getMerchantDetails() + ", " + queryTransfersBank.getNote());
                    transfersIdQueryBuilder.updateColumnValue("hops", "TA-BA:" + searchingTransferAck.getAmount() + "-TR:" + queryTransfersBank.getAmount() + ", " + queryTransfersBank.getHops());
                    transfersIdQueryBuilder.updateColumnValue("template_id",queryTransfersBank.getTemplateId());
                    KhataManager.recalculateKhataAccountBalance(context, queryTransfersBank.getKhataMapping());
                    //Delete Old Transfer Entry
                    deleteBuilderWhere.eq("id",queryTransfersBank.getId());
                    Utils.sendDeletedDataToWeb(this.context,queryTransfersBank.getId(),"TRANSFER");
                    deleteBuilder.delete();

                    // Columns still accumulate on the update builder after the delete; nothing is
                    // written until update().
                    transfersIdQueryBuilder.updateColumnValue("is_sent_to_server", false);

                    if (searchingTransferAck.getWalletBalance() == -999 && transferAck.getWalletBalance() != -999) {
                        transfersIdQueryBuilder.updateColumnValue("walletbalance", transferAck.getWalletBalance());
                    }

                    transfersIdQueryBuilder.update();
                }
                account = "Merchant";
            }

            // expenseId is -1 unless a branch above picked the merged row.
            Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, account, expenseNote, amount, "TA:TYPEMV");
            return true;
            // Logic for two self transfer acknowledgement merge ---- finish

        } catch (Exception e) {
            e.printStackTrace();
            if(context!=null){
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                flags.sendExceptionToServer("EXCEPTION 141: " + e);
            }
        }
        return false;
    }

    public void insertWalletExpenseSP1(DatabaseManager dbManager, Context context, float amount, String merchant, long timeMs, String bankName, String details, int source, String type, long matchingTimeForRepeatedTrxn, boolean isCancelled, String accntLastBit, String cur, String day, int month, int year, String trxnType, String smsSender, String smsString, float balance, int mappedTrxnId, String category, boolean skipTalk, String trxnId, String bankAccount, String skipTalkName, float amount_cn) {
        QueryBuilder walletExpenseSP1QB = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where walletExpenseSP1Where = walletExpenseSP1QB.where();

        UpdateBuilder transactionUpdtQb = getDatabaseHelper().getTransactionDao().updateBuilder();
        Where transactionUpdateWhere = transactionUpdtQb.where();
        try {
            // merchant name that was replaced by a standard name, if any
            String ogMerchantName = "";

            long beginTs = (timeMs - (10 * 60 * 1000));  // 10 mins behind the timestamp
            long endTs = (timeMs + (1 * 60 * 1000)); // 1 mins ahead the timestamp

            String uniqueMerchName;
            if(!merchant.isEmpty()) {
                if(!skipTalkName.isEmpty()) {
                    uniqueMerchName = merchant+" "+skipTalkName;
                }else{
                    uniqueMerchName = merchant;
                }

            }else{
                if(skipTalkName.isEmpty()) {
                    uniqueMerchName = "Merchant";
                }else{
                    uniqueMerchName = skipTalkName;
                }
            }

            if(!isCancelled) {
                MerchantMapping mm = dbManager.fetchCategoryFromDB(uniqueMerchName, amount);
                if (mm != null) {
                    if (!mm.isUserDefinedCategory()) {
                        if (category.equalsIgnoreCase("Misc"))
                            category = mm.getCategoryName();
                    } else {
                        category = mm.getCategoryName();
                    }
                    if (mm.getStandardName() != null && !mm.getStandardName().isEmpty()) {
                        ogMerchantName = uniqueMerchName;
                        uniqueMerchName = mm.getStandardName();
                    }
                }
            }

            if(category.equalsIgnoreCase("Misc") && Utils.isNumber(uniqueMerchName)){
                category = "Bills";
            }
            String accountFromText = Utils.getAccountFromtext(uniqueMerchName);

            Where type1 = walletExpenseSP1Where.eq("type", "EXPENSE");
            Where amount1 = walletExpenseSP1Where.between("amount", amount - 1, amount + 1);
            Where walletRechargeCond1a = walletExpenseSP1Where.between("time_in_millis", beginTs, endTs);
            Where walletRechargeCond1b = walletExpenseSP1Where.between("time_in_millis", timeMs - (15*60*1000), endTs);
            Where walletRechargeCond1c = walletExpenseSP1Where.like("note", "%"+bankName+"%");
            Where andCondition1 = walletExpenseSP1Where.and(walletRechargeCond1b, walletRechargeCond1c);
            Where orCondition1 = walletExpenseSP1Where.or(walletRechargeCond1a, andCondition1);
            walletExpenseSP1Where.and(type1, amount1, orCondition1);
            if (walletExpenseSP1QB.countOf() > 0) {
                walletExpenseSP1QB.orderBy("time_in_millis", false);
                Transaction walletExpenseSP1 = (Transaction) walletExpenseSP1QB.queryForFirst();

                if (category.equalsIgnoreCase("Misc") || walletExpenseSP1.isUserDefinedMapping()) {
                    category = walletExpenseSP1.getCategory();
                }
                String moreMerchDet = walletExpenseSP1.getMerchantDetails() + ", " + walletExpenseSP1.getNote() + ", " + details;
                String hops = "SP1-EX-TRID:" + walletExpenseSP1.getId() + ", " + walletExpenseSP1.getHops();
                if (!ogMerchantName.isEmpty())
                    hops += ", STD-UPD:" + ogMerchantName;

                Transaction newTrxn = dbManager.createTransactionEntry(uniqueMerchName, accntLastBit, bankName, bankAccount, category, walletExpenseSP1.getTimeInMillis(), walletExpenseSP1.getCurrency(), matchingTimeForRepeatedTrxn, walletExpenseSP1.getDay(), amount,
                        walletExpenseSP1.getMonth(), walletExpenseSP1.getYear(), source, "WALLET EXPENSE", moreMerchDet + ", " + walletExpenseSP1.getNote(),
                        walletExpenseSP1.getCity(), trxnId, smsSender, smsString, balance, walletExpenseSP1.getCurrencyNeutralAmount(),
                        isCancelled, mappedTrxnId, skipTalk);
                newTrxn.setLatitude(walletExpenseSP1.getLatitude());
                newTrxn.setLongitude(walletExpenseSP1.getLongitude());
                newTrxn.setHops(hops);
                if (!walletExpenseSP1.isCancelled()) {
                    Utils.updateWalletRechargeDetails(context, dbManager, walletExpenseSP1.getTimeInMillis() - 1, 0, bankName, amount, cur, "", 987654322, "", isCancelled, amount,walletExpenseSP1.getId(),"",-1,bankAccount);
                    if (walletExpenseSP1.getMappedTrxnID() != -1) {
                        newTrxn.setMappedTransactionId(walletExpenseSP1.getMappedTrxnID());
                    }
                    insertDataIntoTransactionTable(newTrxn);
                    if (walletExpenseSP1.getMappedTrxnID() != -1) {
                        transactionUpdtQb.where().eq("id", walletExpenseSP1.getMappedTrxnID());
                        transactionUpdtQb.updateColumnValue("mapped_trxn_id", newTrxn.getId());
                        transactionUpdtQb.update();
                        transactionUpdtQb.reset();
                    }
                    if (!isCancelled) {
                        updateBillPaidForMerchantName(dbManager, uniqueMerchName + " " + details, amount, cur, accountFromText, source, uniqueMerchName + " " + details, timeMs, newTrxn.getId(), false, source, trxnType);
                    }
                }
            } else {
                walletExpenseSP1QB.reset();
                walletExpenseSP1Where.reset();

                walletExpenseSP1Where = walletExpenseSP1QB.where();
                long beginTime = (timeMs - (70 * 1000));  // 70 sec behind the timestamp
                long endTime = (timeMs + (1 * 60 * 1000)); // 1 mins ahead the timestamp
                Where type3 = walletExpenseSP1Where.eq("type", "EXPENSE");
                Where amount3 = walletExpenseSP1Where.lt("amount", amount);
                Where walletRechargeCond3b = walletExpenseSP1Where.between("time_in_millis", beginTime, endTime);
                Where notcancelledCond3c = walletExpenseSP1Where.eq("is_cancelled", false);
                walletExpenseSP1Where.and(type3, amount3, walletRechargeCond3b, notcancelledCond3c);
                if (walletExpenseSP1QB.countOf() > 0 && (balance == -999 || (balance >= -1f && balance <= 1f)|| type.equalsIgnoreCase("WALLET EXPENSE ACK"))) {
                    String partialUpdateHops = "";
                    walletExpenseSP1QB.orderBy("time_in_millis", true);
                    Transaction walletExpenseSP1 = (Transaction) walletExpenseSP1QB.queryForFirst();
                    String moreMerchDet = walletExpenseSP1.getMerchantDetails() + ", " + walletExpenseSP1.getNote() + ", " + details;
                    String hops = "SP1-PEX-TRID:" + walletExpenseSP1.getId() + ", " + walletExpenseSP1.getHops();
                    if (!ogMerchantName.isEmpty())
                        hops += ", STD-UPD:" + ogMerchantName;

                    String orgCat;
                    if (!category.equalsIgnoreCase("Misc") && !walletExpenseSP1.isUserDefinedMapping()) {
                        orgCat = category;
                    } else {
                        orgCat = walletExpenseSP1.getCategory();
                    }
                    float newAmt = walletExpenseSP1.getAmount();
                    Utils.updateWalletRechargeDetails(context, dbManager, walletExpenseSP1.getTimeInMillis() - 1, 0, bankName, newAmt, cur, "", 987654322, "", isCancelled, amount,walletExpenseSP1.getId(),"",mappedTrxnId,bankAccount);

                    walletExpenseSP1QB.reset();
                    walletExpenseSP1Where.reset();
                    walletExpenseSP1Where = walletExpenseSP1QB.where();
                    // look for an earlier wallet expense covering the remaining amount
                    Where type4 = walletExpenseSP1Where.eq("type", "WALLET EXPENSE");
                    Where partialTrxnAmount4 = walletExpenseSP1Where.between("amount", (amount - newAmt - 1), (amount - newAmt + 1));
                    Where walletRechargeCond4b = walletExpenseSP1Where.between("time_in_millis", beginTime, endTime);
                    Where bankName1 = walletExpenseSP1Where.eq("bank_name", bankName);
                    Where notcancelledCond4c = walletExpenseSP1Where.eq("is_cancelled", false);
                    walletExpenseSP1Where.and(type4, partialTrxnAmount4, walletRechargeCond4b, bankName1, notcancelledCond4c);
                    Transaction newTrxn;
                    boolean updatedExisting;
                    if (walletExpenseSP1QB.countOf() > 0) {
                        walletExpenseSP1QB.orderBy("time_in_millis", false);
                        Transaction oldTxnTobeUpdate = (Transaction) walletExpenseSP1QB.queryForFirst();
                        String oldNote = oldTxnTobeUpdate.getNote();
                        String ogMerchantDetails = oldTxnTobeUpdate.getMerchantDetails();
                        partialUpdateHops = "PartialSP1" + ", " + oldTxnTobeUpdate.getHops();
                        transactionUpdtQb.reset();
                        transactionUpdateWhere.reset();
                        transactionUpdateWhere = transactionUpdtQb.where();
                        if (!ogMerchantName.isEmpty())
                            partialUpdateHops += ", STD-UPD:" + ogMerchantName;
                        transactionUpdateWhere.eq("id", oldTxnTobeUpdate.getId());
                        transactionUpdtQb.updateColumnValue("amount", amount).updateColumnValue("cn_amount", amount_cn)
                                .updateColumnValue("note", uniqueMerchName).updateColumnValue("is_sent_to_server", false)
                                .updateColumnValue("hops", partialUpdateHops);

                        if (!ogMerchantDetails.contains(oldNote))
                            transactionUpdtQb.updateColumnValue("merchant_details", details + ", " + oldNote + ", " + ogMerchantDetails);
                        else
                            transactionUpdtQb.updateColumnValue("merchant_details", details + ", " + ogMerchantDetails);
                        if (walletExpenseSP1.getMappedTrxnID() != -1)
                            transactionUpdtQb.updateColumnValue("mapped_trxn_id", walletExpenseSP1.getMappedTrxnID());
                        if(!trxnId.isEmpty())
                            transactionUpdtQb.updateColumnValue("trxn_id", trxnId);
                        transactionUpdtQb.update();
                        if(!skipTalk && !isCancelled && Utils.isInstaAlertEnabled(context)) {
                            MyNotifications myNotif = new MyNotifications();
                            String notifTitle = Utils.formatInstantNotificationTitle(context,
                                    oldTxnTobeUpdate.getCurrency(), oldTxnTobeUpdate.getAmount(),
                                    uniqueMerchName);
                            String secTitle = Utils.formatDisplayAccount(oldTxnTobeUpdate.getBankName(), oldTxnTobeUpdate.getAccount());
                            myNotif.sendTransactionNotification(notifTitle, secTitle, oldTxnTobeUpdate.getId(), category, "EXPENSE", oldTxnTobeUpdate.getSmsTimeStamp(), true, context);
                        }
                        if(walletExpenseSP1.getMappedTrxnID() != -1){
                            transactionUpdtQb.reset();
                            transactionUpdtQb.where().eq("id", walletExpenseSP1.getMappedTrxnID());
                            transactionUpdtQb.updateColumnValue("mapped_trxn_id", oldTxnTobeUpdate.getId());
                            transactionUpdtQb.update();
                            transactionUpdtQb.reset();
                        }
                        newTrxn = oldTxnTobeUpdate;
                        updatedExisting = true;
                    } else {
                        // no matching partial entry: create a new wallet expense
                        newTrxn = dbManager.createTransactionEntry(uniqueMerchName, accntLastBit, bankName, bankAccount, orgCat, walletExpenseSP1.getTimeInMillis(), walletExpenseSP1.getCurrency(), matchingTimeForRepeatedTrxn, walletExpenseSP1.getDay(), amount,
                                walletExpenseSP1.getMonth(), walletExpenseSP1.getYear(), source, "WALLET EXPENSE", moreMerchDet + ", " + walletExpenseSP1.getNote(),
                                walletExpenseSP1.getCity(), trxnId, smsSender, smsString, balance, amount_cn,
                                isCancelled, -1, skipTalk);
                        partialUpdateHops = "PartialCE" + ", " + hops;
                        if (dbManager.isTransactionExistInTable(context, walletExpenseSP1.getTimeInMillis(), amount, walletExpenseSP1.getCurrency(), uniqueMerchName, bankName, "", moreMerchDet, "WALLET EXPENSE", trxnId, source, newTrxn, balance, isCancelled)) {
                            return;
                        }
                        updatedExisting = false;
                    }
                    if (!updatedExisting) {
                        newTrxn.setLatitude(walletExpenseSP1.getLatitude());
                        newTrxn.setLongitude(walletExpenseSP1.getLongitude());
                        if (!ogMerchantName.isEmpty())
                            partialUpdateHops += ", STD-UPD:" + ogMerchantName;
                        newTrxn.setHops(partialUpdateHops);
                        insertDataIntoTransactionTable(newTrxn);
                    }
                    if (!isCancelled) {
                        updateBillPaidForMerchantName(dbManager, uniqueMerchName + " " + details, amount, cur, accountFromText, source, uniqueMerchName + " " + details, timeMs, newTrxn.getId(), false, source, trxnType);
                        if (!skipTalk && Utils.isInstaAlertEnabled(context)) {
                            MyNotifications myNotif = new MyNotifications();
                            String notifTitle = Utils.formatInstantNotificationTitle(context,
                                    newTrxn.getCurrency(), newTrxn.getAmount(), uniqueMerchName);
                            String secTitle = Utils.formatDisplayAccount(newTrxn.getBankName(), newTrxn.getAccount());
                            myNotif.sendTransactionNotification(notifTitle, secTitle, newTrxn.getId(), orgCat, "EXPENSE", newTrxn.getSmsTimeStamp(), false, context);
                        }
                    }
                } else {
                    Transaction newTrxn = dbManager.createTransactionEntry(uniqueMerchName, accntLastBit, bankName, bankAccount,category, timeMs, cur, matchingTimeForRepeatedTrxn, day, amount,
                            month, year, source, "WALLET EXPENSE", details,
                            "", trxnId, smsSender, smsString, balance, amount_cn,
                            isCancelled, mappedTrxnId, skipTalk);
                    if (dbManager.isTransactionExistInTable(context, timeMs, amount, cur, uniqueMerchName, bankName, bankAccount, details, "WALLET EXPENSE", trxnId, source, newTrxn, balance, isCancelled)) {
                        return;
                    }
                    if (isCancelled) {
                        try {
                            QueryBuilder<Transfers, Integer> capple = getDatabaseHelper().getTransfersDao().queryBuilder();
                            Where capplewhere = capple.where();
                            Where amt1 = capplewhere.between("amount", (amount - 1), (amount + 1));
                            Where timeCond = capplewhere.between("time_in_millis", (timeMs - (60 * 1000)), (timeMs + (1 * 60 * 1000)));
                            Where andCond1 = capplewhere.and(amt1, timeCond);
                            Where amt2 = capplewhere.le("amount", amount);
                            Where timeCond2 = capplewhere.between("time_in_millis", (timeMs - (10 * 1000)), (timeMs + (10 * 1000)));
                            Where andCond2 = capplewhere.and(amt2, timeCond2);
                            Where orCond = capplewhere.or(andCond1, andCond2);
                            Where typeCond = capplewhere.eq("type", "TRANSFER");
                            Where createdByUserCond = capplewhere.eq("is_created_by_user", false);
                            capplewhere.and(orCond, typeCond, createdByUserCond);
                            if (capple.countOf() > 0) {
                                int transferId = capple.queryForFirst().getId();
                                KhataManager.recalculateKhataAccountBalance(context, transferId);
                                getDatabaseHelper().getTransfersDao().deleteById(transferId);
                                Utils.sendDeletedDataToWeb(context, transferId, "TRANSFER");
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    insertDataIntoTransactionTable(newTrxn);
                    if (!isCancelled) {
                        if(Utils.isInstaAlertEnabled(context) && !skipTalk) {
                            MyNotifications myNotif = new MyNotifications();
                            String notifTitle = Utils.formatInstantNotificationTitle(context,
                                    newTrxn.getCurrency(), newTrxn.getAmount(), newTrxn.getNote());
                            String secTitle = Utils.formatDisplayAccount(newTrxn.getBankName(), newTrxn.getAccount());
                            myNotif.sendTransactionNotification(notifTitle, secTitle, newTrxn.getId(), newTrxn.getCategory(), "EXPENSE", newTrxn.getSmsTimeStamp(), false, context);
                        }
                        updateBillPaidForMerchantName(dbManager, uniqueMerchName + " " + details, amount, cur, accountFromText, source, uniqueMerchName + " " + details, timeMs, newTrxn.getId(), false, source, trxnType);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                flags.sendDBExceptionFlag(new StringBuilder("EXCEPTION 87: ").append(e.getMessage()).toString());
            }
        }
    }

    public boolean isAccountExistInAccountTable(String bankName, String account) {
        QueryBuilder<Accounts, Integer> qb = getDatabaseHelper().getAccountsDao().queryBuilder();
        // get the WHERE object to build our query
        Where<Accounts, Integer> where = qb.where();
        try {
            if (bankName.equalsIgnoreCase("Cash") || bankName.equalsIgnoreCase("Coupon")) {
                return true;
            } else {
                where.and(
                        where.eq("bank_name", bankName),
                        where.eq("account", account)
                );
                List<Accounts> values = qb.query();
                if (values.size() > 0) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                flags.sendDBExceptionFlag(new StringBuilder("EXCEPTION 110: ").append(e.getMessage()).toString());
            }
        }
        return false;
    }

    public boolean isBillAckEntryExisting(String bankName, String last4, String t_cur, float t_amt, int source, long timeMs, float amount_cn, String billerName){
        QueryBuilder billQb = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where billWhere = billQb.where();
        try {
            if (isTransferINExisting(t_amt, source, timeMs, amount_cn, bankName, "")) {
                return true;
            }
            if(billerName.equalsIgnoreCase("Credit Card") && t_cur.equalsIgnoreCase("INR") && t_amt > 200) {
                Where accountCond = billWhere.eq("bank_name", bankName);
                Where accountNumberCond = billWhere.like("account", "%" + last4);
                Where typeCond = billWhere.eq("type", "PAYMENT RECEIPT");
                Where amountCond = billWhere.between("amount", (t_amt - 0.05), (t_amt + 0.05));
                Where timeCond = billWhere.between("time_in_millis", (timeMs - (2 * 24 * 60 * 60 * 1000)), (timeMs + (2 * 24 * 60 * 60 * 1000)));
                Where cancelledCond = billWhere.eq("is_cancelled", false);
                billWhere.and(accountCond, accountNumberCond, typeCond, amountCond, timeCond, cancelledCond);
                if (billQb.countOf() > 0) {
                    return true;
                }
            }
        }catch (Exception ignored){
            ignored.printStackTrace();
        }
        return false;
    }

    public boolean isBillExistInTable(DatabaseManager dbManager, String billerName, long due_time_mills, float amount_due, String bill_type, String last4, boolean isNeglectbillerName) {
        //check if the bill is already in DB
        QueryBuilder transactionQb = dbManager.getDatabaseHelper().getBillDao().queryBuilder();
        Where transactionWhere = transactionQb.where();
        float amtMinus1 = amount_due - 1;
        float amtPlus1 = amount_due + 1;
        try {
            Where billCond1a = transactionWhere.between("amount_due", amtMinus1, amtPlus1);
            Where billCond1b = transactionWhere.ne("type", bill_type);
            Where billCond1c = transactionWhere.between("bill_due_time_in_millis",
                    due_time_mills- (24*60*60*1000)-1,
                    due_time_mills+ (24*60*60*1000)+1);
            Where itemCond1 = transactionWhere.and(billCond1a, billCond1b, billCond1c);
            Where billCond2a = transactionWhere.between("amount_due", amtMinus1, amtPlus1);
            Where billCond2b = transactionWhere.eq("biller_name", billerName);
            Where billCond2d = transactionWhere.between("bill_due_time_in_millis",
                    due_time_mills-(720*60*1000),
                    due_time_mills+(720*60*1000));
            Where cond2 = transactionWhere.ne("account_type", "SIP");
            Where cond3 = transactionWhere.eq("Account", last4);
            Where itemCond2 = transactionWhere.or(cond2, cond3);
            Where itemCond3 = transactionWhere.and(billCond2a, billCond2b, billCond2d, itemCond2);
            transactionWhere.or(itemCond1, itemCond3);
            if (transactionQb.countOf() == 0 && bill_type.equalsIgnoreCase("BANK BILL")) {
                transactionQb.reset();
                transactionWhere.reset();
                transactionWhere = transactionQb.where();
                Where billCond1 = transactionWhere.between("amount_due", amtMinus1, amtPlus1);
                Where billCond3 = transactionWhere.eq("type", "BANK BILL");
                Where billCond4 = transactionWhere.eq("bill_due_time_in_millis", due_time_mills);
                transactionWhere.and(billCond1, billCond3, billCond4);
            }
            if (transactionQb.countOf() == 0 && isNeglectbillerName) {
                transactionQb.reset();
                transactionWhere.reset();
                transactionWhere = transactionQb.where();
                Where billCond1 = transactionWhere.between("amount_due", amtMinus1, amtPlus1);
                Where billCond2 = transactionWhere.eq("Account", last4);
                Where billCond3 = transactionWhere.between("bill_due_time_in_millis",
                        due_time_mills - (24 * 60 * 60 * 1000) - 1,
                        due_time_mills + (24 * 60 * 60 * 1000) + 1);
                transactionWhere.and(billCond1, billCond2, billCond3);
            }
            transactionQb.orderBy("bill_generate_time_in_millis", false);
            if (transactionQb.countOf() > 0) {
                Bills oldBill = ((Bills) transactionQb.queryForFirst());
                if (!last4.isEmpty() && oldBill.getAccount().toUpperCase().contains(oldBill.getAccountType().toUpperCase())) {
                    UpdateBuilder billQb = dbManager.getDatabaseHelper().getBillDao().updateBuilder();
                    if (!oldBill.getType().equalsIgnoreCase(bill_type)) {
                        billQb.where().eq("Account", oldBill.getAccount()).and().eq("type", oldBill.getType());
                    } else {
                        billQb.where().eq("Account", oldBill.getAccount()).and().eq("biller_name", billerName);
                    }
                    billQb.updateColumnValue("Account", last4).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "DPL-ACT-UPDT:" + bill_type + ", " + oldBill.getHops());
                    billQb.update();
                }
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                flags.sendDBExceptionFlag(new StringBuilder("EXCEPTION 155: ").append(e.getMessage()).toString());
            }
        }
        return false;
    }

    public boolean isBusinessAccount(String bankName, String acctNumber) {
        try{
            Accounts acct = null;
            QueryBuilder<Accounts, Integer> qb = getDatabaseHelper().getAccountsDao().queryBuilder();
            // get the WHERE object to build our query
            Where<Accounts, Integer> where = qb.where();
            where.eq("bank_name", bankName).and().eq("account", acctNumber);
            if (qb.countOf() == 1) {
                acct = qb.queryForFirst();
                return acct.getIsBusiness();
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
        return false;
    }

    public boolean isCashInFLowExistInTable(long tm, float amount, String text, String bankName, String accountNumber, String trxnId, float walletBalance, int templateId)
    {
        QueryBuilder queryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where where = queryBuilder.where();
        try
        {
            // The first pass needs a transaction id and allows 5 hours before to 1 hour after tm;
            // a row matches if it is from another template, or from the same template and the same
            // account.
            if(!trxnId.isEmpty()) {
                where.and(
                        where.between("amount", amount - 0.05, amount + 0.05),
                        where.eq("bank_name", bankName),
                        where.or(
                                where.ne("template_id", templateId),
                                where.and(where.eq("account", accountNumber), where.eq("template_id", templateId))
                        ),
                        where.eq("trxn_id", trxnId),
                        where.between("time_in_millis", tm - 5 * 3600000, tm + 3600000),
                        where.eq("is_cancelled", false)
                        );

                if (queryBuilder.countOf() > 0)
                    return true;
            }

            // The builder keeps the previous clause, so it is reset before each pass.
            queryBuilder.reset();
            where.reset();

            where = queryBuilder.where();

            // -999 marks an unknown wallet balance, so this balance pass is skipped for it.
            if(walletBalance != -999)
            {
                where.and(
                        where.eq("bank_name", bankName),
                        where.or(
                                where.ne("template_id", templateId),
                                where.and(where.eq("account", accountNumber), where.eq("template_id", templateId))
                        ),
                        where.between("time_in_millis", tm - 3600000, tm),
                        where.eq("is_cancelled", false)
                );

                if(queryBuilder.countOf() > 0)
                {
                    queryBuilder.orderBy("time_in_millis", false);
                    CashInFlow cifCheck = (CashInFlow)queryBuilder.queryForFirst();

                    if(cifCheck.getAmount() <= (amount + 0.05) && cifCheck.getAmount() >= (amount - 0.05))
                    {
                        // A stored balance that differs and is known (not -999) ends the check as
                        // not existing; an unknown stored balance or a differing amount falls
                        // through to the last pass.
                        if(cifCheck.getWalletBalance() <= (walletBalance + 0.05) && cifCheck.getWalletBalance() >= (walletBalance - 0.05))
                        {
                            // Amount and balance both match the latest row of the last hour, which
                            // is a duplicate only if one of the two transaction ids is empty; two
                            // non-empty ids return false here without reaching the last pass.
                            return (trxnId.isEmpty() || cifCheck.getTrxn_id().isEmpty());
                        }
                        else if(cifCheck.getWalletBalance() != -999)
                            return false;
                    }
                }
            }

            queryBuilder.reset();
            where.reset();

            where = queryBuilder.where();
            where.and(
                    where.between("amount", amount - 0.05, amount + 0.05),
                    where.eq("bank_name", bankName),
                    where.between("time_in_millis", tm - 45000, tm + 45000),
                    where.eq("is_cancelled", false)
            );

            if (queryBuilder.countOf() > 0)
            {
                CashInFlow cifCheck = (CashInFlow)queryBuilder.queryForFirst();
                // Known balances are compared exactly here, not within the 0.05 tolerance used
                // above; no ordering is set, so which matching row comes first is not fixed.
                if (!(walletBalance == -999 || cifCheck.getWalletBalance() == -999) && (walletBalance > cifCheck.getWalletBalance() || walletBalance < cifCheck.getWalletBalance()))
                    return false;

                // An empty account on either side counts as a match.
                if(accountNumber.isEmpty() || cifCheck.getAccount().isEmpty() || accountNumber.equalsIgnoreCase(cifCheck.getAccount()))
                    return true;
            }

        }
        catch (SQLException e)
        {
            // Errors are reported and treated as not existing.
            e.printStackTrace();
            // context may be null, in which case the error is only printed.
            if(context != null) {
                UpdateServerFlags usf = new UpdateServerFlags(context, null);
                usf.execute("EXCEPTION 122: " + e);
            }
        }
        return false;
    }

    public boolean isCashIncomeOrRecvExists()
    {
        QueryBuilder queryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where where = queryBuilder.where();

        // Errors count as not existing.
        try
        {
            where.and(
                    where.or(
                            where.eq("type", "Cash Transfer Income"),
                            where.eq("type", "CASHRCVD")),
                    where.eq("fo", false)
            );
            if(queryBuilder.countOf() > 0)
                return true;
        }
        catch (SQLException ignored){}

        return false;
    }

    public boolean isCashbackRefundExisting(float amount, String bankName, String type, int templateId, long tm, float walletBalance, String trxnId, String pnr, String orderId, String statementBankName, boolean fo)
    {
        QueryBuilder queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where where = queryBuilder.where();

        DeleteBuilder<Transaction, Integer> tDeleteBuilder = getDatabaseHelper().getTransactionDao().deleteBuilder();
        UpdateBuilder<Transaction, Integer> updateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();

        try
        {
            // Runs when at least one of trxnId, pnr or orderId is set. A row matches if it carries
            // no ids and comes from another template within 90 s before to 60 s after with the
            // same balance, or comes from the same template with the same non-empty id within one
            // day either side.
            if (!(trxnId.isEmpty() && (pnr.isEmpty() && orderId.isEmpty())))
            {
                where.and(
                        where.eq("bank_name",bankName),
                        where.eq("type",type),
                        where.between("amount", amount - 1, amount + 1),
                        where.eq("is_cancelled", false),
                        where.or(
                                where.and(
                                        where.eq("trxn_id",""),
                                        where.eq("pnr",""),
                                        where.eq("order_id",""),
                                        where.ne("template_id",templateId),
                                        where.between("time_in_millis", tm - 90000, tm + 60000),
                                        where.between("walletbalance", walletBalance - 0.1, walletBalance + 0.1)
                                ),
                                where.and(
                                        where.eq("template_id",templateId),
                                        where.ne("trxn_id",""),
                                        where.eq("trxn_id",trxnId),
                                        where.between("time_in_millis", tm - 86400000, tm + 86400000)
                                ),
                                where.and(
                                        where.eq("template_id",templateId),
                                        where.ne("pnr", ""),
                                        where.eq("pnr",pnr),
                                        where.between("time_in_millis", tm - 86400000, tm + 86400000)
                                ),
                                where.and(
                                        where.eq("template_id",templateId),
                                        where.ne("order_id", ""),
                                        where.eq("order_id",orderId),
                                        where.between("time_in_millis", tm - 86400000, tm + 86400000)
                                )

                        )
                );

                if (queryBuilder.countOf() > 0)
                    return true;
            }

            queryBuilder.reset();
            where.reset();

            where = queryBuilder.where();

            // Default window is 90 s before to 60 s after tm; same-template rows always use it and
            // must also match the balance.
            long startTime = tm - 90000;
            long endTime = tm + 60000;

            // Merchant statements look a week back (and a week ahead when fo is set) for other templates
            if(statementBankName.equalsIgnoreCase("Merchant"))
            {
                // 604,800,000 ms is seven days; the forward week applies only when fo is set.
                startTime = tm - 604800000L;
                endTime = fo ? (tm + 604800000L) : endTime;
            }

            where.and(
                    where.eq("bank_name",bankName),
                    where.eq("type",type),
                    where.between("amount", amount - 0.1, amount + 0.1),
                    where.eq("is_cancelled", false),
                    where.or(
                            where.and(
                                    where.between("walletbalance", walletBalance - 0.1, walletBalance + 0.1),
                                    where.eq("template_id",templateId),
                                    where.between("time_in_millis", tm - 90000, tm + 60000)
                            ),
                            where.and(
                                    where.ne("template_id",templateId),
                                    where.between("time_in_millis", startTime, endTime)
                            )
                    )

            );

            if (queryBuilder.countOf() != 0)
                return true;

            queryBuilder.reset();
            where.reset();

            where = queryBuilder.where();

            // Ten days back (240 h = 864,000,000 ms, within int range) and six hours ahead;
            // Merchant statements swap this to six hours back and ten days ahead.
            startTime = tm - 240*60*60000;
            endTime = tm + 6*60*60000;

            if(statementBankName.equalsIgnoreCase("Merchant"))
            {
                startTime = tm - 6*60*60000;
                endTime = tm + 240*60*60000;
            }

            where.and(
                    where.or(
                        where.eq("type","CASHBACK"),
                        where.eq("type","REFUND")
                    ),
                    where.ne("bank_name", bankName),
                    where.between("amount", amount - 0.1, amount + 0.1),
                    where.between("time_in_millis", startTime, endTime)
            );

            queryBuilder.orderBy("time_in_millis", false);
            if(queryBuilder.countOf() > 0)
            {
                Transaction t = (Transaction)queryBuilder.queryForFirst();
                String accountType = Utils.getAccountType(getDataBaseManager(context), t.getTemplateId(), fo);
                // The matched cashback or refund counts only when exactly one side is a Merchant
                // account: either the incoming statement is from a Merchant and the matched row's
                // template is not, or the reverse.
                if(statementBankName.equalsIgnoreCase("Merchant") && !accountType.equalsIgnoreCase("Merchant")
                        || !statementBankName.equalsIgnoreCase("Merchant") && accountType.equalsIgnoreCase("Merchant")) {
                    // An incoming REFUND replaces an auto-created CASHBACK, and a non-merchant
                    // statement replaces an auto-created row from a merchant account. In both
                    // cases the row it was mapped to is restored (mapping set to -1, uncancelled,
                    // marked unsent), the matched row is reported to the server and deleted, and
                    // false lets the caller store the new one. Any other match, including
                    // user-created rows, is a duplicate.
                    if (type.equalsIgnoreCase("REFUND") && t.getType().equalsIgnoreCase("CASHBACK") && !t.isCreatedByUser())
                    {
                        if(t.getMappedTrxnID() != -1)
                        {
                            updateBuilder.where().eq("id", t.getMappedTrxnID());
                            updateBuilder.updateColumnValue("mapped_trxn_id", -1).updateColumnValue("is_cancelled", false).updateColumnValue("is_sent_to_server", false);
                            updateBuilder.update();
                        }

                        tDeleteBuilder.where().eq("id", t.getId());
                        Utils.sendDeletedDataToWeb(context, t.getId(), "EXPENSE");
                        tDeleteBuilder.delete();

                        return false;
                    }
                    else if(!statementBankName.equalsIgnoreCase("Merchant") && accountType.equalsIgnoreCase("Merchant")
                            && !t.isCreatedByUser())
                    {
                        if(t.getMappedTrxnID() != -1)
                        {
                            updateBuilder.where().eq("id", t.getMappedTrxnID());
                            updateBuilder.updateColumnValue("mapped_trxn_id", -1).updateColumnValue("is_cancelled", false).updateColumnValue("is_sent_to_server", false);
                            updateBuilder.update();
                        }

                        tDeleteBuilder.where().eq("id", t.getId());
                        Utils.sendDeletedDataToWeb(context, t.getId(), "EXPENSE");
                        tDeleteBuilder.delete();

                        return false;
                    }
                    return true;
                }
            }

            // This pass ignores bank and amount: any same-type row within a minute either side,
            // from another template or from this one with the same balance.
            queryBuilder.reset();
            where.reset();

            where = queryBuilder.where();
            where.and(
                    where.eq("type",type),
                    where.eq("is_cancelled", false),
                    where.between("time_in_millis", tm - 60000, tm + 60000),
                    where.or(
                            where.and(
                                    where.between("walletbalance", walletBalance-0.1, walletBalance+0.1),
                                    where.eq("template_id",templateId)
                            ),
                            where.ne("template_id", templateId)
                    )
            );

            // With exactly one match, a new zero amount never replaces a non-zero row, while a
            // stored zero-amount row is deleted and replaced unless it is mapped to another
            // transaction. One match where both or neither amount is zero falls through to false.
            if(queryBuilder.countOf() == 1) {
                Transaction t = (Transaction) queryBuilder.queryForFirst();
                if (amount == 0 && t.getAmount() != 0)
                    return true;
                else if (t.getAmount() == 0 && amount != 0) {
                    if (t.getMappedTrxnID() == -1) {
                        tDeleteBuilder.where().eq("id", t.getId());
                        Utils.sendDeletedDataToWeb(context, t.getId(), "EXPENSE");
                        tDeleteBuilder.delete();

                        return false;
                    } else
                        return true;
                }
            }
            else {
                // With zero or several matches, only the latest transaction at or before tm is
                // compared, regardless of the earlier filters: same type and bank, known balance
                // within 0.1, and no more than six hours old.
                try {
                    queryBuilder.reset();
                    where.reset();

                    queryBuilder.where().le("time_in_millis", tm);
                    queryBuilder.orderBy("time_in_millis", false);
                    if (queryBuilder.countOf() > 0) {
                        Transaction t = (Transaction) queryBuilder.queryForFirst();
                        if (t.getType().equalsIgnoreCase(type) && t.getWalletBalance() != -999
                                && t.getWalletBalance() <= walletBalance + 0.1 && t.getWalletBalance() >= walletBalance - 0.1
                                && t.getBankName().equalsIgnoreCase(bankName)
                                && t.getTimeInMillis() <= tm
                                && t.getTimeInMillis() >= tm - 6*60*60000)
                            return true;
                    }
                }catch (Exception e) {e.printStackTrace();}
            }
        }
        catch (Exception ignored){}

        // Any exception in the passes above also ends here as not existing.
        return false;
    }

    public boolean isCategoryExistsInDB(String category)
    {
        QueryBuilder<Category, Integer> queryBuilder = databaseHelper.getCategoryDao().queryBuilder();
        try {
            queryBuilder.where().eq("category", category);
            if(queryBuilder.countOf() > 0)
                return true;

        } catch (SQLException e) {
            e.printStackTrace();
            if(context != null) {
                UpdateServerFlags usf = new UpdateServerFlags(context, null);
                usf.execute("EXCEPTION 115a: " + e);
            }
        }

        return false;
    }

    public boolean isDuplicateSP3(Context context, long tm, String bank_name, float amount, float cnAmount)
    {
        QueryBuilder queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where where = queryBuilder.where();

        // The amount window is always ±10%; the cn_amount window widens from ±10% to ±30% when
        // amount and cnAmount differ, e.g. cnAmount 100 then matches 70 to 130.
        float start = 0.9f, end = 1.1f;

        if(amount != cnAmount)
        {
            start = 0.7f;
            end = 1.3f;
        }
        try{
            where.and(
                    where.eq("bank_name", bank_name),
                    where.between("time_in_millis", tm - 25*60000, tm),
                    where.or(
                            where.between("amount", amount * 0.9f, amount * 1.1f),
                            where.between("cn_amount", cnAmount * start, cnAmount * end)
                    ),
                    where.eq("is_cancelled",false)
            );
            if(queryBuilder.countOf() > 0) {
                Transaction t = (Transaction) queryBuilder.queryForFirst();
                // A row the user never created, moved or mapped is deleted, reported and its
                // notification cancelled, and false lets the new one replace it; a user-touched
                // row makes this a duplicate.
                if(!t.isCreatedByUser() && !t.isMovedByUser() && !t.isUserDefinedMapping()) {
                    getDatabaseHelper().getTransactionDao().deleteById(t.getId());
                    //delete from server
                    Utils.sendDeletedDataToWeb(context, t.getId(), "EXPENSE");
                    // The notification id is the hash of "transaction" plus the SMS timestamp; a
                    // zero hash is skipped.
                    int hashCode = ("transaction" + t.getSmsTimeStamp()).hashCode();
                    if(hashCode != 0) {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(hashCode);
                    }
                } else
                    return true;
            }

        }catch (Exception e){e.printStackTrace();}

        return false;
    }

    public boolean isMerchantMappingExists(String merchantName)
    {
        QueryBuilder<MerchantMapping, Integer> queryBuilder = databaseHelper.getMerchantMappingDao().queryBuilder();
        try {
            queryBuilder.where().eq("merchant_name", merchantName);
            if(queryBuilder.countOf() > 0)
                return true;

        } catch (SQLException e) {
            e.printStackTrace();
            if(context != null) {
                UpdateServerFlags usf = new UpdateServerFlags(context, null);
                usf.execute("EXCEPTION 115: " + e);
            }
        }

        return false;
    }

    public Transaction isMovedToExpenseTableByUser(String bankName, String accountNumber, String merchantDetails, long timeInMILLIS, float amount, int latestTemplateId){
        QueryBuilder<Transaction, Integer> queryBuilder = databaseHelper.getTransactionDao().queryBuilder();
        // Window runs from 33 days (2,851,200,000 ms) to 27 days (2,332,800,000 ms) before
        // timeInMILLIS.
        long startMillis = timeInMILLIS - 2851200000L;
        long endMillis = timeInMILLIS - 2332800000L;

        try{
            Where where = queryBuilder.where();
            where.and(
                    where.eq("bank_name", bankName),
                    where.eq("account", accountNumber),
                    where.eq("template_id", latestTemplateId),
                    where.between("time_in_millis", startMillis, endMillis),
                    where.between("amount", amount - 1, amount + 1),
                    where.eq("type","EXPENSE"),
                    where.eq("is_moved_by_user", true),
                    where.like("merchant_details", "%"+merchantDetails+"%")
            );
            queryBuilder.orderBy("time_in_millis", false);
            // Only a single match is returned; none or several give null. merchantDetails is
            // placed in the LIKE pattern as given, so % and _ inside it act as wildcards.
            if(queryBuilder.countOf() == 1)
                return queryBuilder.queryForFirst();

        }catch (SQLException e){
            e.printStackTrace();
            if(context != null) {
                UpdateServerFlags usf = new UpdateServerFlags(context, null);
                usf.execute("EXCEPTION 91: " + e);
            }
        }

        return null;
    }

    public Transfers isMovedToTransferTableByUser(String bankName, String accountNumber, String merchantDetails, long timeInMILLIS, float amount, int latestTemplateId) {
        QueryBuilder<Transfers, Integer> queryBuilder = databaseHelper.getTransfersDao().queryBuilder();
        Where where = queryBuilder.where();
        // Window runs from 32 days (2,764,800,000 ms) to 28 days (2,419,200,000 ms) before, for
        // amounts of 2000 or more within ±0.05.
        long startMillis = timeInMILLIS - 2764800000L;
        long endMillis = timeInMILLIS - 2419200000L;

        try{
            where.and(
                    where.eq("bank_name", bankName), where.eq("account", accountNumber), where.eq("template_id", latestTemplateId),
                    where.between("time_in_millis", startMillis, endMillis),
                    where.between("amount", amount - 0.05, amount + 0.05),
                    where.or(
                            where.eq("type","TRANSFER"),
                            where.eq("type","Credit Card Payment")),
                    where.like("merchant_details", "%"+merchantDetails+"%"),
                    where.ge("amount", 2000));

            queryBuilder.orderBy("time_in_millis", false);
            // Only a single match is returned; none or several give null.
            if(queryBuilder.countOf() == 1)
                return queryBuilder.queryForFirst();

        }catch (SQLException e){
            e.printStackTrace();
            if(context != null) {
                UpdateServerFlags usf = new UpdateServerFlags(context, null);
                usf.execute("EXCEPTION 139: " + e);
            }
        }

        return null;
    }

    public boolean isNoteBulkEligible(String note, String category, int id)
    {
        boolean catCheck = false;
        QueryBuilder<Transaction, Integer> queryBuilder = getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
        Where where = queryBuilder.where();
        try {
            where.and(
                    where.ne("id",id),
                    where.eq("note", note),
                    where.eq("is_user_defined_mapping", true),
                    where.eq("fo", false)
            );

            queryBuilder.distinct().selectColumns("category");
            List<Transaction> transactionList = queryBuilder.query();
            // Categories are distinct, so this needs at least two different categories on other
            // user-mapped rows with the same note; if the given category is among them, the note
            // is not eligible. Fewer categories or an error leave it eligible.
            if(transactionList != null && transactionList.size() >= 2) {
                for(Transaction transaction : transactionList)
                    if(transaction.getCategory().equalsIgnoreCase(category)) {
                        catCheck = true;
                        break;
                    }

                if(catCheck)
                    return false;
            }
        } catch (Exception ignored) {}

        return true;
    }

    public boolean isSubscriptionExists(Context context, String merchantName, String type, long epoch) {
        try {
            QueryBuilder<Subscriptions, Integer> subscriptionsDao = getDataBaseManager(context).getDatabaseHelper().getSubscriptionssDao().queryBuilder();
            // Rows with status 2 are excluded, and only payments at or after epoch count; any
            // error counts as not existing.
            subscriptionsDao.where().eq("merchant", merchantName)
                    .and().ge("last_payment_time", epoch)
                    .and().ne("status", 2)
                    .and().eq("type", type);
            if (subscriptionsDao.countOf() > 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

/*
 * This Class responsible for managing the local SQLite database
 * It uses ORMLite library
 */
    /**
     * Method to check if the transaction exiss or not
     * @param context   Context class
     * @param smsTimeInMillis   Time at which the SMS was recieved
     * @param amount    Amount of the transaction
     * @param currency  Currency of the transaction
     * @param note  Note of the transaction
     * @param bankName  Name of the bank
     * @param account   account in which transaction is done
     * @param merchantDetails   Merchant details of the transaction
     * @param transactionTypeString Type of the transaction
     * @param internalId    Internal ID (reference) of the transaction
     * @param templateId    Template ID of the transaction
     * @param nullTransaction   Transaction to insert when it is matched with a wallet expense, may be null
     * @param walletBalance    Wallet Balance left in account
     * @param isIncomeOrExpenseCheck    Flag passed on to the wallet recharge update
     * @return  {@literal true} if exists in any table otherwise return {@literal false}
     */

    public boolean isTransactionExistInTable(Context context, final long smsTimeInMillis, final float amount, String currency,
                                             final String note, final String bankName, final String account,
                                             final String merchantDetails, final String transactionTypeString,
                                             final String internalId, final int templateId, Transaction nullTransaction,
                                             float walletBalance, boolean isIncomeOrExpenseCheck) {
        // All offsets are computed in int before being added to the long time, and they fit: 24 h
        // is 86,400,000 ms, well below the int limit. The windows used below are: slot1 to slot2
        // from 24 h before to 1 h after, slot3 at 1 h before, slot4 to slot5 within 1 minute
        // either side, and slot6 to slot7 within 30 minutes either side.
        final long slot1 = smsTimeInMillis - (24 * 60 * 60 * 1000);
        final long slot2 = smsTimeInMillis + (1 * 60 * 60 * 1000);
        final long slot3 = smsTimeInMillis - (1 * 60 * 60 * 1000);
        final long slot4 = smsTimeInMillis - (1 * 60 * 1000);
        final long slot5 = smsTimeInMillis + (1 * 60 * 1000);
        final long slot6 = smsTimeInMillis - (30 * 60 * 1000);
        final long slot7 = smsTimeInMillis + (30 * 60 * 1000);
        try {
            QueryBuilder<Transaction, Integer> transactionQueryBuilder;
            Where<Transaction, Integer> whereClauseTransaction;
            transactionQueryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
            whereClauseTransaction = transactionQueryBuilder.where();
            // internalId must not be null. The NullPointerException it would raise is not caught
            // by the SQLException handler below.
            if (!internalId.isEmpty()) {
                // With a reference, the looser amount tolerance of 1 is used, because the
                // reference or the merchant text must also match. The time window runs from 24 h
                // before to 1 h after. Rows from another template match on any account, while rows
                // from the same template must also share the account.
                whereClauseTransaction.and(whereClauseTransaction.between("amount", amount - 1, amount + 1),
                        whereClauseTransaction.eq("bank_name", bankName),
                        whereClauseTransaction.or(whereClauseTransaction.ne("template_id", templateId),
                                whereClauseTransaction.and(whereClauseTransaction.eq("account", account),
                                        whereClauseTransaction.eq("template_id", templateId))),
                        whereClauseTransaction.or(whereClauseTransaction.eq("trxn_id", internalId),
                                whereClauseTransaction.like("merchant_details", "%" + internalId + "%")),
                        whereClauseTransaction.eq("is_cancelled", false),
                        whereClauseTransaction.between("time_in_millis", slot1, slot2));
                if (transactionQueryBuilder.countOf() > 0) {
                    return true;
                }
            }
            // This block is skipped when walletBalance equals -999. It inspects only the newest
            // row from the hour before the message.
            if (walletBalance != -999) {
                // Both the builder and the where are reset so that clauses from the previous query
                // do not carry over.
                transactionQueryBuilder.reset();
                whereClauseTransaction.reset();
                Where<Transaction, Integer> whereTransaction = transactionQueryBuilder.where();
                whereTransaction.and(whereTransaction.eq("bank_name", bankName),
                        whereTransaction.or(whereTransaction.ne("template_id", templateId),
                                whereTransaction.and(whereTransaction.eq("account", account),
                                        whereTransaction.eq("template_id", templateId))),
                        whereTransaction.between("time_in_millis", slot3, smsTimeInMillis),
                        whereTransaction.eq("is_cancelled", false));
                long okay = transactionQueryBuilder.countOf();

                if (okay > 0) {
                    // Ordering newest first makes queryForFirst return the latest row from the
                    // hour before the message.
                    transactionQueryBuilder.orderBy("time_in_millis", false);
                    Transaction transaction = transactionQueryBuilder.queryForFirst();
                    if ((float) (transaction.getAmount()) <= ((float) amount + 0.05)
                            && (float) (transaction.getAmount()) >= ((float) amount - 0.05)) {
                        if ((float) (transaction.getWalletBalance()) <= ((float) walletBalance + 0.05)
                                && (float) (transaction.getWalletBalance()) >= ((float) walletBalance - 0.05)) {
                            // When both amount and balance match, the message is a duplicate
                            // unless both sides carry a reference. Two references give false,
                            // which ends the search with no further checks.
                            return internalId.isEmpty() || transaction.getTrxn_id().isEmpty();
                        }
                        // A balance mismatch ends the search as not present. The exception is a
                        // stored row whose balance is -999, in which case the later checks still
                        // run.
                        if (transaction.getWalletBalance() != -999) {
                            return false;
                        }
                    }
                }
            }
            transactionQueryBuilder.reset();
            whereClauseTransaction.reset();
            whereClauseTransaction = transactionQueryBuilder.where();
            Where<Transaction, Integer> whereAmount = whereClauseTransaction.between("amount", amount - 0.05, amount + 0.05);
            // A note matches when both note and merchant details are the same, or when the
            // merchant details contain the note. Rows with the note "Paytm Wallet Expense(s)" are
            // left out of the second case.
            Where<Transaction, Integer> whereNote = whereClauseTransaction.or(whereClauseTransaction.and(whereClauseTransaction.eq("note", note),
                    whereClauseTransaction.eq("merchant_details", merchantDetails)),
                    whereClauseTransaction.and(whereClauseTransaction.like("merchant_details", "%" + note + "%"),
                            whereClauseTransaction.ne("note", "Paytm Wallet Expense(s)")));
            Where<Transaction, Integer> whereBank = whereClauseTransaction.eq("bank_name", bankName);
            Where<Transaction, Integer> whereAccount = whereClauseTransaction.or(whereClauseTransaction.ne("template_id", templateId),
                    whereClauseTransaction.and(whereClauseTransaction.eq("account", account),
                            whereClauseTransaction.eq("template_id", templateId)));
            Where<Transaction, Integer> whereSlot = whereClauseTransaction.between("time_in_millis", slot4, slot5);
            Where<Transaction, Integer> whereCancelled = whereClauseTransaction.eq("is_cancelled", false);
            // Every clause created above is consumed by this call. ORMLite refuses a query that is
            // left with more than one unconsumed clause, so any clause added here must also be
            // passed to this and().
            whereClauseTransaction.and(whereAmount, whereNote, whereBank, whereAccount, whereSlot, whereCancelled);
            long totalCount = transactionQueryBuilder.countOf();

            if (totalCount > 0) {
                return true;
            }

            if (currency != null && !currency.isEmpty()) {
                transactionQueryBuilder.reset();
                whereClauseTransaction.reset();
                whereClauseTransaction = transactionQueryBuilder.where();
                float newAmount;
                try {
                    // The amount is converted with the currency factor before it is compared with
                    // cn_amount. If the conversion throws, the unconverted amount is used.
                    newAmount = amount * Utils.getCurrencyUnit(context, currency, Utils.getConfiguredCurrency(context));
                } catch (Exception exx) {
                    newAmount = amount;
                }
                Where<Transaction, Integer> currencyCheck = whereClauseTransaction.ne("currency", currency);
                // cn_amount must lie within 10% of the converted amount. For example, 100 with a
                // factor of 80 gives a range of 7200 to 8800. Only rows in another currency within
                // 30 minutes qualify.
                Where<Transaction, Integer> belowAmount = whereClauseTransaction.between("cn_amount", newAmount * 0.9, newAmount * 1.1);
                Where<Transaction, Integer> bankCheck = whereClauseTransaction.eq("bank_name", bankName);
                Where<Transaction, Integer> slotCheck = whereClauseTransaction.between("time_in_millis", slot6, slot7);
                Where<Transaction, Integer> cancelledCheck = whereClauseTransaction.eq("is_cancelled", false);
                whereClauseTransaction.and(currencyCheck, belowAmount, bankCheck, slotCheck, cancelledCheck);
                if (transactionQueryBuilder.countOf() > 0) {
                    return true;
                }
            }

            // In the Transfers table, the types WALLET TRANSFER IN, PAYMENT RECEIPT and INCOME are
            // excluded. With a reference, the window is 24 h before to 1 h after; without one it
            // narrows to 1 minute either side.
            QueryBuilder<Transfers, Integer> transfersQueryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
            Where<Transfers, Integer> whereClauseTransfer = transfersQueryBuilder.where();
            long number;
            if (!internalId.isEmpty()) {
                whereClauseTransfer.and(whereClauseTransfer.eq("bank_name", bankName),
                        whereClauseTransfer.between("time_in_millis", slot1, slot2),
                        whereClauseTransfer.between("amount", amount - 0.05, amount + 0.05),
                        whereClauseTransfer.or(whereClauseTransfer.eq("trxn_id", internalId),
                                whereClauseTransfer.like("merchant_details", "%" + internalId + "%")),
                        whereClauseTransfer.eq("is_cancelled", false),
                        whereClauseTransfer.and(whereClauseTransfer.ne("type", "WALLET TRANSFER IN"),
                                whereClauseTransfer.ne("type", "PAYMENT RECEIPT"),
                                whereClauseTransfer.ne("type", "INCOME")));
                if (transfersQueryBuilder.countOf() > 0) {
                    return true;
                }
            } else {
                whereClauseTransfer.reset();
                transfersQueryBuilder.reset();
                Where<Transfers, Integer> whereClauseTransferTwo = transfersQueryBuilder.where();
                Where<Transfers, Integer> whereTransferBank = whereClauseTransferTwo.eq("bank_name", bankName);
                Where<Transfers, Integer> whereTransferSlot = whereClauseTransferTwo.between("time_in_millis", slot4, slot5);
                Where<Transfers, Integer> whereTransferAmount = whereClauseTransferTwo.between("amount", amount - 0.05, amount + 0.05);
                Where<Transfers, Integer> whereTransferCancelled = whereClauseTransferTwo.eq("is_cancelled", false);
                Where<Transfers, Integer> whereTypeFirst = whereClauseTransferTwo.ne("type", "WALLET TRANSFER IN");
                Where<Transfers, Integer> whereTypeSecond = whereClauseTransferTwo.ne("type", "PAYMENT RECEIPT");
                Where<Transfers, Integer> whereTypeThird = whereClauseTransferTwo.ne("type", "INCOME");
                Where<Transfers, Integer> whereType = whereClauseTransferTwo.and(whereTypeFirst, whereTypeSecond, whereTypeThird);
                whereClauseTransferTwo.and(whereTransferBank, whereTransferSlot, whereTransferAmount, whereTransferCancelled, whereType);
                if (transfersQueryBuilder.countOf() > 0) {
                    return true;
                }
            }

            transactionQueryBuilder.reset();
            whereClauseTransaction.reset();
            whereClauseTransaction = transactionQueryBuilder.where();
            whereAmount = whereClauseTransaction.between("amount", amount - 0.05, amount + 0.05);
            whereCancelled = whereClauseTransaction.eq("is_cancelled", false);
            whereSlot = whereClauseTransaction.between("time_in_millis", slot4, slot5);
            whereClauseTransaction.and(whereAmount, whereCancelled, whereSlot);
            transactionQueryBuilder.orderBy("time_in_millis", false);
            long walletRechargeNumber = transactionQueryBuilder.countOf();
            if (walletRechargeNumber > 0) {
                Transaction transaction = transactionQueryBuilder.queryForFirst();
                // The newest row with the same amount within 1 minute, from any bank, is compared
                // by type. When a non-wallet message meets a stored WALLET EXPENSE, one of two
                // things happens. If a transaction was given, it is inserted and linked as a
                // wallet recharge dated 1 ms before the stored row. If none was given, the stored
                // wallet expense is deleted and the checks carry on.
                if (!transactionTypeString.equalsIgnoreCase("WALLET EXPENSE")) {
                    if (transaction.getType().equalsIgnoreCase("WALLET EXPENSE")) {
                        if (nullTransaction != null) {
                            insertDataIntoTransactionTable(nullTransaction);
                            Utils.updateWalletRechargeDetails(context, this, transaction.getTimeInMillis() - 1, 0, transaction.getBankName(), amount, transaction.getCurrency(), "", 987654322, "", isIncomeOrExpenseCheck, amount, nullTransaction.getId(), "", transaction.getSmsId(), transaction.getAccount());
                            return true;
                        } else {
                            DeleteBuilder<Transaction, Integer> deleteBuilder = databaseHelper.getTransactionDao().deleteBuilder();
                            deleteBuilder.where().eq("id", transaction.getId());
                            Utils.sendDeletedDataToWeb(context, transaction.getId(), "EXPENSE");
                            deleteBuilder.delete();
                        }
                    }
                } else {
                    // For an incoming WALLET EXPENSE, a stored EXPENSE is kept and recorded as a
                    // wallet recharge, and false is returned. A stored row with the note "Paytm
                    // Wallet Expense(s)" is deleted and also gives false. Any other stored row
                    // counts as a duplicate only when the bank matches; otherwise the checks
                    // continue.
                    if (transaction.getType().equalsIgnoreCase("EXPENSE")) {
                        Utils.updateWalletRechargeDetails(context, this, transaction.getTimeInMillis() - 1, 0, bankName, amount, transaction.getCurrency(), "", 987654322, "", isIncomeOrExpenseCheck, amount, transaction.getId(), "", transaction.getSmsId(), account);
                        return false;
                    } else if (transaction.getNote().equalsIgnoreCase("Paytm Wallet Expense(s)")) {
                        DeleteBuilder<Transaction, Integer> deleteBuilder = databaseHelper.getTransactionDao().deleteBuilder();
                        deleteBuilder.where().eq("id", transaction.getId());
                        Utils.sendDeletedDataToWeb(context, transaction.getId(), "EXPENSE");
                        deleteBuilder.delete();
                        return false;
                    } else if (transaction.getBankName().equalsIgnoreCase(bankName)) {
                        return true;
                    }
                }
            } else if (transactionTypeString.equalsIgnoreCase("EXPENSE")) {
                transactionQueryBuilder.reset();
                whereClauseTransaction.reset();
                whereClauseTransaction = transactionQueryBuilder.where();
                whereClauseTransaction.and(whereClauseTransaction.gt("amount", amount),
                        whereClauseTransaction.between("time_in_millis", slot4, slot5),
                        whereClauseTransaction.eq("type", "WALLET EXPENSE"),
                        whereClauseTransaction.eq("is_cancelled", false));
                if (transactionQueryBuilder.countOf() > 0) {
                    Transaction transaction = transactionQueryBuilder.queryForFirst();
                    if (nullTransaction != null) {
                        insertDataIntoTransactionTable(nullTransaction);
                        Utils.updateWalletRechargeDetails(context, this, transaction.getTimeInMillis() - 1, 0, transaction.getBankName(), amount, transaction.getCurrency(), "", 987654322, "", isIncomeOrExpenseCheck, transaction.getAmount(), nullTransaction.getId(), "", transaction.getSmsId(), transaction.getAccount());
                        return true;
                    }
                }
            }
            transactionQueryBuilder.reset();
            whereClauseTransaction.reset();
            whereClauseTransaction = transactionQueryBuilder.where();
            whereBank = whereClauseTransaction.eq("bank_name", bankName);
            // 600,000 ms is 10 minutes, so this looks from 10 minutes before to 1 minute after.
            // Only the newest row from the same bank is compared. It counts only when its template
            // differs and its amount is within 0.05.
            Where<Transaction, Integer> whereSlotFirst = whereClauseTransaction.between("time_in_millis", smsTimeInMillis - 600000, slot5);
            whereCancelled = whereClauseTransaction.eq("is_cancelled", false);
            whereClauseTransaction.and(whereBank, whereSlotFirst, whereCancelled);
            transactionQueryBuilder.orderBy("time_in_millis", false);
            number = transactionQueryBuilder.countOf();
            if (number > 0) {
                Transaction transaction = transactionQueryBuilder.queryForFirst();
                if (transaction.getTemplateId() != templateId && transaction.getAmount() >= (amount - 0.05) && transaction.getAmount() <= (amount + 0.05)) {
                    return true;
                }
            }

            // This last check removes a row instead of reporting a match. It takes the newest row
            // with the same amount within 24 h either side that is from Cash or has " #exp# " in
            // its merchant details. The row must also come from a template (template_id not 0) and
            // never have been cancelled, created, moved or mapped by the user. That row is
            // deleted, the server is told, and false is returned.
            long slot8 = smsTimeInMillis + (24 * 60 * 60 * 1000);
            transactionQueryBuilder.reset();
            whereClauseTransaction.reset();
            QueryBuilder<Transaction, Integer> transactionDeletionBuilder = transactionQueryBuilder;
            Where<Transaction, Integer> whereClauseTransactionDeletion = transactionDeletionBuilder.where();
            Where<Transaction, Integer> deleteAmount = whereClauseTransactionDeletion.between("amount", amount - 0.05, amount + 0.05);
            Where<Transaction, Integer> deleteSlot = whereClauseTransactionDeletion.between("time_in_millis", slot1, slot8);

            Where<Transaction, Integer> deleteNote = whereClauseTransactionDeletion.or(whereClauseTransactionDeletion.eq("bank_name", "Cash"),
                    whereClauseTransactionDeletion.like("merchant_details", "% #exp# %"));

            Where<Transaction, Integer> deleteArray = whereClauseTransactionDeletion.ne("template_id", 0);
            Where<Transaction, Integer> deleteCancelled = whereClauseTransactionDeletion.eq("is_cancelled", false);
            Where<Transaction, Integer> deleteCreatedByUser = whereClauseTransactionDeletion.eq("is_created_by_user", false);
            Where<Transaction, Integer> deleteMoved = whereClauseTransactionDeletion.eq("is_moved_by_user", false);
            Where<Transaction, Integer> deleteUserDefined = whereClauseTransactionDeletion.eq("is_user_defined_mapping", false);

            whereClauseTransactionDeletion.and(deleteAmount, deleteSlot, deleteNote, deleteArray, deleteCancelled, deleteCreatedByUser, deleteMoved, deleteUserDefined);
            number = transactionDeletionBuilder.countOf();
            if (number > 0) {
                transactionDeletionBuilder.orderBy("time_in_millis", false);
                int id = transactionDeletionBuilder.queryForFirst().getId();
                databaseHelper.getTransactionDao().deleteById(id);
                Utils.sendDeletedDataToWeb(context, id, "EXPENSE");
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.postFlags("Error", "EXCEPTION 79: " + e.toString());
            }
        }
        return false;
    }

    /**
     * Checks whether the note already maps to a type in the same group as category. The outgoing
     * group is EXPENSE, TRANSFER, Credit Card Payment and WALLET RECHARGE; the incoming group is
     * WALLET TRANSFER IN, INCOME, CASHBACK and REFUND. Group membership is case-sensitive, and a
     * category in neither group gives false.
     */
    public boolean isTransactionTypeExists(final String note, final String category) {
        QueryBuilder<TransactionType, Integer> transactionQueryBuilder = databaseHelper.getTransactionTypesDao().queryBuilder();
        Where<TransactionType, Integer> whereClauseTransaction = transactionQueryBuilder.where();
        ArrayList<String> list = new ArrayList<>(Arrays.asList(new String[]{"EXPENSE", "TRANSFER", "Credit Card Payment",
                "WALLET RECHARGE"}));
        try {
            if (list.contains(category)) {
                whereClauseTransaction.and(whereClauseTransaction.eq("note", note), whereClauseTransaction.in("type", list));
                if (transactionQueryBuilder.countOf() > 0) {
                    if (category.equalsIgnoreCase("EXPENSE")) {
                        // For EXPENSE, the existing mapping is removed using the stored type of
                        // the first match, and false is returned so the note reads as unmapped.
                        // Other categories in this group report true.
                        deleteTransactionType(note, transactionQueryBuilder.queryForFirst().getType());
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                list = new ArrayList<>(Arrays.asList(new String[]{"WALLET TRANSFER IN", "INCOME", "CASHBACK",
                        "REFUND"}));
                if (list.contains(category)) {
                    whereClauseTransaction.and(whereClauseTransaction.eq("note", note), whereClauseTransaction.in("type", list));
                    if (transactionQueryBuilder.countOf() > 0) {
                        if (category.equalsIgnoreCase("WALLET TRANSFER IN")) {
                            // For WALLET TRANSFER IN, the existing mapping is removed in the same
                            // way and false is returned. Other incoming categories report true.
                            deleteTransactionType(note, transactionQueryBuilder.queryForFirst().getType());
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.postFlags("Error", "EXCEPTION 117: " + e.toString());
            }
        }
        return false;
    }

    /**
     * Reports whether a transfer is already stored, looking first in Transfers and then in
     * Transactions. A row with the same sms_id and bank always counts. Otherwise a row needs an
     * amount within 0.5%, the same bank, no cancellation, a time from 50 h before to 10 minutes
     * after, and an empty or equal reference.
     */
    public boolean isTransferAckPresent(Transfers transfers, boolean isFromWallet) {
        QueryBuilder<Transfers, Integer> transfersQueryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers, Integer> whereClauseTransfer = transfersQueryBuilder.where();
        long number;
        // 50 h is 180,000,000 ms, which still fits in int before widening. slot2 and slot3 sit 1
        // ms either side of the transfer time, so "between slot2 and slot3" means the same time
        // give or take 1 ms. slot4 is 10 minutes after.
        long slot1 = transfers.getTimeInMillis() - (50 * 60 * 60 * 1000);
        long slot2 = transfers.getTimeInMillis() - 1;
        long slot3 = transfers.getTimeInMillis() + 1;
        long slot4 = transfers.getTimeInMillis() + (10 * 60 * 1000);
        float diff = transfers.getAmount();
        // The amount tolerance is 0.5% of the transfer amount. For 2000 the match window is 1990
        // to 2010, and for 0 it shrinks to an exact match.
        diff = diff * 0.005f;

        try {
            Where<Transfers, Integer> whereTransactionId = whereClauseTransfer.eq("sms_id", transfers.getSmsId());
            Where<Transfers, Integer> whereBank = whereClauseTransfer.eq("bank_name", transfers.getBankName());
            Where<Transfers, Integer> whereCancelled = whereClauseTransfer.eq("is_cancelled", false);
            whereClauseTransfer.and(whereTransactionId, whereBank, whereCancelled);
            number = transfersQueryBuilder.countOf();
            if (number > 0)
                return true;
            transfersQueryBuilder.reset();
            whereClauseTransfer.reset();
            QueryBuilder<Transfers, Integer> transfersFilterQueryBuilder = transfersQueryBuilder;
            Where<Transfers, Integer> whereClauseTransfersFilter = transfersFilterQueryBuilder.where();
            // ORMLite combines clauses in the order they are created, so they are built in query order
            Where<Transfers, Integer> whereAmount = whereClauseTransfersFilter.between("amount", ((float) transfers.getAmount() - diff), ((float) transfers.getAmount() + diff));
            Where<Transfers, Integer> whereTimeInSlot = whereClauseTransfersFilter.between("time_in_millis", slot1, slot4);
            Where<Transfers, Integer> whereVoidReferenceIsEmpty = whereClauseTransfersFilter.eq("trxn_id", "");
            Where<Transfers, Integer> whereVoidReferenceIsEqualToVoid = whereClauseTransfersFilter.and(whereClauseTransfersFilter.ne("trxn_id", ""), whereClauseTransfersFilter.eq("trxn_id", transfers.getTrxn_id()));
            Where<Transfers, Integer> whereVoidReference = whereClauseTransfersFilter.or(whereVoidReferenceIsEmpty, whereVoidReferenceIsEqualToVoid);
            Where<Transfers, Integer> whereTimeSlotForNewTransaction = whereClauseTransfersFilter.and(whereTimeInSlot, whereVoidReference);
            // A range from slot1 to slot1 matches only rows timed exactly 50 h before the
            // transfer. This branch therefore needs that exact time plus an equal, non-empty
            // reference.
            Where<Transfers, Integer> whereSlotAndVoid = whereClauseTransfersFilter.and(whereClauseTransfersFilter.ne("trxn_id", ""),
                    whereClauseTransfersFilter.eq("trxn_id", transfers.getTrxn_id()),
                    whereClauseTransfersFilter.between("time_in_millis", slot1, slot1));
            Where<Transfers, Integer> whereSlotOrVoid = whereClauseTransfersFilter.or(whereTimeSlotForNewTransaction, whereSlotAndVoid);
            Where<Transfers, Integer> whereTypeFirst = whereClauseTransfersFilter.ne("type", "WALLET TRANSFER IN");
            Where<Transfers, Integer> whereTypeSecond = whereClauseTransfersFilter.ne("type", "PAYMENT RECEIPT");
            Where<Transfers, Integer> whereTypeThird = whereClauseTransfersFilter.ne("type", "INCOME");
            Where<Transfers, Integer> whereType = whereClauseTransfersFilter.and(whereTypeFirst, whereTypeSecond, whereTypeThird);
            whereBank = whereClauseTransfersFilter.eq("bank_name", transfers.getBankName());
            whereCancelled = whereClauseTransfersFilter.eq("is_cancelled", false);
            whereClauseTransfersFilter.and(whereAmount, whereSlotOrVoid, whereType, whereBank, whereCancelled);
            number = transfersFilterQueryBuilder.countOf();
            if (number > 0) {

                //Matching transfer found: it is the same one if the template differs, or the note is the same and it has a reference or the same time//
                Transfers transfers1 = transfersFilterQueryBuilder.queryForFirst();
                if (transfers.getTemplateId() != transfers1.getTemplateId()) {
                    return true;
                } else if (transfers.getNote().equalsIgnoreCase(transfers1.getNote())) {
                    // With the same template and note, a stored reference is enough. Without a
                    // reference, the two times must be within 1 ms.
                    if (!transfers1.getTrxn_id().isEmpty()) {
                        return true;
                    } else if (transfers1.getTimeInMillis() <= slot3 && transfers1.getTimeInMillis() >= slot2) {
                        return true;
                    }
                }
            }

            ///Finding in Transactions Table///
            QueryBuilder<Transaction, Integer> transactionQueryBuilder = null;

            transactionQueryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction, Integer> whereClauseTransaction = transactionQueryBuilder.where();
            Where<Transaction, Integer> whereTransactionSmsId = whereClauseTransaction.eq("sms_id", transfers.getSmsId());
            Where<Transaction, Integer> whereTransactionBank = whereClauseTransaction.eq("bank_name", transfers.getBankName());
            Where<Transaction, Integer> whereTransactionCancelled = whereClauseTransaction.eq("is_cancelled", false);
            whereClauseTransaction.and(whereTransactionSmsId, whereTransactionBank, whereTransactionCancelled);
            number = transactionQueryBuilder.countOf();
            if (number > 0)
                return true;
            transactionQueryBuilder.reset();
            whereClauseTransaction.reset();
            Where<Transaction, Integer> whereClauseTransactionFilter = transactionQueryBuilder.where();
            Where<Transaction, Integer> whereTransactionAmount = whereClauseTransactionFilter.between("amount", ((float) transfers.getAmount() - diff), ((float) transfers.getAmount() + diff));
            Where<Transaction, Integer> whereTransactionTimeInSlot = whereClauseTransactionFilter.between("time_in_millis", slot1, slot4);
            Where<Transaction, Integer> whereTransactionReferenceIsEmpty = whereClauseTransactionFilter.eq("trxn_id", "");
            Where<Transaction, Integer> whereTransactionReferenceIsEqual = whereClauseTransactionFilter.and(whereClauseTransactionFilter.ne("trxn_id", ""), whereClauseTransactionFilter.eq("trxn_id", transfers.getTrxn_id()));
            Where<Transaction, Integer> whereTransactionReference = whereClauseTransactionFilter.or(whereTransactionReferenceIsEmpty, whereTransactionReferenceIsEqual);
            Where<Transaction, Integer> whereTransactionNewTime = whereClauseTransactionFilter.and(whereTransactionTimeInSlot, whereTransactionReference);
            Where<Transaction, Integer> whereTransactionSlotAndReference = whereClauseTransactionFilter.and(whereClauseTransactionFilter.ne("trxn_id", ""),
                    whereClauseTransactionFilter.eq("trxn_id", transfers.getTrxn_id()),
                    whereClauseTransactionFilter.between("time_in_millis", slot1, slot1));
            Where<Transaction, Integer> whereTransactionSlotOrReference = whereClauseTransactionFilter.or(whereTransactionNewTime, whereTransactionSlotAndReference);
            Where<Transaction, Integer> whereTransactionFilterBank = whereClauseTransactionFilter.eq("bank_name", transfers.getBankName());
            Where<Transaction, Integer> whereTransactionFilterCancelled = whereClauseTransactionFilter.eq("is_cancelled", false);
            whereClauseTransactionFilter.and(whereTransactionAmount, whereTransactionSlotOrReference, whereTransactionFilterBank, whereTransactionFilterCancelled);
            number = transactionQueryBuilder.countOf();

            if (number > 0) {

                //SMS found with same amount, bank name, time slot and from same template//
                if (transfers.getTemplateId() == transactionQueryBuilder.queryForFirst().getTemplateId()) {

                    // In Transactions, a row from the same template with a different note means
                    // not present. Without a reference, its time must also be within 1 ms of the
                    // transfer. Any row from another template counts as present.
                    if (!transfers.getNote().equalsIgnoreCase(transactionQueryBuilder.queryForFirst().getNote())) {
                        return false;
                    }
                    if (transactionQueryBuilder.queryForFirst().getTrxn_id().isEmpty()) {
                        if (transactionQueryBuilder.queryForFirst().getTimeInMillis() > slot3) {
                            return false;
                        }
                        if (transactionQueryBuilder.queryForFirst().getTimeInMillis() < slot2) {
                            return false;
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.postFlags("Error", "EXCEPTION 142: " + e.toString());
            }
        }
        return false;
    }

/*
 * Runs ORMLite queries through DatabaseHelper DAOs. context may be null; errors are then only
 * printed, not reported.
 */
    /**
     * Returns true when an outgoing transfer is judged a duplicate of a stored Transfers or
     * Transaction row. The checks run from strongest evidence to weakest, and the first decisive
     * one wins. Amounts within ±0.05 count as equal, e.g. 100.00 matches 99.95 to 100.05.
     */
    public boolean isTransferExistInTable(long millis, float amount, String trxn_note, String bank_name, String account, String merchant_details, int template_id, String transactionId,float walletbalance) {
        QueryBuilder<Transfers,Integer> queryBuilder = this.getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers,Integer> trxnWhere = queryBuilder.where();

        try {

            long min_millis = millis - 60000; //60 sec before
            long max_millis = millis + 60000; //1 mins

            long min_DBTime = millis - (5*60*60*1000); // 5 hr before
            long max_DBTime = millis + (60*60*1000); // 1 hrs

            long second_1_DBTimeMIN = millis - (60*60*1000); // 1 hr before
            long second_1_DBTimeMAX = millis + (10*60*1000); // 10 mins

            float second_1_AmountMIN = amount - 0.05f;
            float second_1_AmountMAX = amount + 0.05f;

            // if TRANSACTION ID is not empty
            if (!transactionId.isEmpty()){
                // First check, by transaction id over -5 h / +1 h. Incoming types, cancelled rows
                // and hops "TA-NONE" are excluded. A row from another template matches on any
                // account, while a row from the same template must also match the account.
                trxnWhere.and(trxnWhere.between("amount", second_1_AmountMIN, second_1_AmountMAX), trxnWhere.eq("bank_name", bank_name),
                        trxnWhere.or(trxnWhere.ne("template_id", template_id), trxnWhere.and(trxnWhere.eq("account", account),trxnWhere.eq("template_id", template_id))),
                        trxnWhere.between("time_in_millis",min_DBTime,max_DBTime),
                        trxnWhere.and(trxnWhere.ne("type","WALLET TRANSFER IN"),trxnWhere.ne("type","PAYMENT RECEIPT"),trxnWhere.ne("type","INCOME")),
                        trxnWhere.eq("trxn_id", transactionId),
                        trxnWhere.ne("hops", "TA-NONE"),trxnWhere.eq("is_cancelled",false));

                long offersCount = queryBuilder.countOf();
                if (offersCount > 0) {
                    return true;  // SAVE TRUE
                }
            }

            // Skipped when walletbalance is -999. Only the newest transfer in the -1 h / +10 min
            // window is inspected. If both amount and balance are within 0.05, it counts as
            // existing only when the new id or the stored id is empty. If the amount matches but
            // the stored balance is known and differs, false is returned and every later check is
            // skipped.
            if(walletbalance != -999) {
                // USING TIME: [SECOND WAY, ONLY FOR WALLET TRANSFER OUT / OLA]
                trxnWhere.reset();
                queryBuilder.reset();
                trxnWhere = queryBuilder.where();

                trxnWhere.and(trxnWhere.eq("bank_name", bank_name),
                        trxnWhere.or(trxnWhere.ne("template_id", template_id), trxnWhere.and(trxnWhere.eq("account", account), trxnWhere.eq("template_id", template_id))),
                        trxnWhere.between("time_in_millis", second_1_DBTimeMIN, second_1_DBTimeMAX),
                        trxnWhere.and(trxnWhere.ne("type", "WALLET TRANSFER IN"), trxnWhere.ne("type", "PAYMENT RECEIPT"), trxnWhere.ne("type", "INCOME")),
                        trxnWhere.eq("is_cancelled",false));

                if (queryBuilder.countOf() > 0) {

                    // FALSE means descending order, so the newest row comes first.
                    queryBuilder.orderBy("time_in_millis", Boolean.FALSE);
                    Transfers item = queryBuilder.queryForFirst(); // Get First Item from Cursor

                    float currentTAmt = item.getAmount();

                    if (currentTAmt <= amount + 0.05 && currentTAmt >= amount - 0.05) {
                        if( item.getWalletBalance() <= walletbalance + 0.05 && item.getWalletBalance() >= walletbalance - 0.05 && !item.getHops().equalsIgnoreCase("TA-NONE")){
                            return transactionId.isEmpty() || item.getTrxn_id().isEmpty();
                        }
                        if(item.getWalletBalance() != -999){
                            // LET NEW TRANSACTION INSERT
                            return false;
                        }
                    }
                }
            }


            // Third check, over ±60 s. Either note and merchant both match, or the note appears
            // anywhere inside merchant_details.
            trxnWhere.reset();
            queryBuilder.reset();
            trxnWhere = queryBuilder.where();

            // USING AMOUNT & NOTE: [SECOND WAY, ONLY FOR WALLET TRANSFER OUT / OLA]
            // THIS WILL CHECK IF SENDER HAVE FILTERED SMS AS EXPENSE, THEN NEW SMS WILL BE TAKEN AS TRANSFER
            trxnWhere.and(
                    trxnWhere.between("amount", second_1_AmountMIN, second_1_AmountMAX),
                    trxnWhere.or(trxnWhere.and( trxnWhere.eq("note", trxn_note), trxnWhere.eq("merchant_details", merchant_details)), trxnWhere.like("merchant_details", "%" + trxn_note + "%")),
                    trxnWhere.eq("bank_name",bank_name),
                    trxnWhere.or(trxnWhere.ne("template_id",template_id), trxnWhere.and(trxnWhere.eq("template_id",template_id),trxnWhere.eq("account", account))),
                    trxnWhere.between("time_in_millis",min_millis,max_millis),
                    trxnWhere.and(trxnWhere.ne("type","WALLET TRANSFER IN"),trxnWhere.ne("type","PAYMENT RECEIPT"),trxnWhere.ne("type","INCOME")),
                    trxnWhere.ne("hops","TA-NONE"),
                    trxnWhere.eq("is_cancelled",false));

            if(queryBuilder.countOf() > 0){
                return true;
            }


            // This check writes as well as reads. When an expense matches on amount, note and
            // time, its merchant_details is extended and true is returned, so the Transaction
            // table changes before the caller learns the result.
            QueryBuilder<Transaction,Integer> transactionBuilder = this.getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction,Integer> transactionWhere = transactionBuilder.where();

            // USING AMOUNT & NOTE: [SECOND WAY, ONLY FOR WALLET TRANSFER OUT / OLA]
            // THIS WILL CHECK IF SENDER HAVE FILTERED SMS AS EXPENSE, THEN NEW SMS WILL BE TAKEN AS TRANSFER

            transactionWhere.and(
                    transactionWhere.between("amount", second_1_AmountMIN, second_1_AmountMAX),
                    transactionWhere.or(transactionWhere.and( transactionWhere.eq("note", trxn_note), transactionWhere.eq("merchant_details", merchant_details)), transactionWhere.like("merchant_details", "%" + trxn_note + "%")) ,
                    transactionWhere.eq("bank_name",bank_name),
                    transactionWhere.or(transactionWhere.ne("template_id",template_id), transactionWhere.and(transactionWhere.eq("template_id",template_id), transactionWhere.eq("account", account))),
                    transactionWhere.between("time_in_millis", min_millis,max_millis),
                    transactionWhere.eq("is_cancelled",false)
            );


            if(transactionBuilder.countOf() > 0){

                // GET ORDER BY LATEST ENTRY TO GET
                transactionBuilder.orderBy("time_in_millis", Boolean.FALSE);
                Transaction item = transactionBuilder.queryForFirst(); // Get First Item from Cursor

                // A balance within 0.05 falls through to the id comparison. A known balance on
                // both sides that differs returns false. If either balance is -999, balance is
                // ignored.
                if(walletbalance != -999 && (item.getWalletBalance() < walletbalance+ 0.05 && item.getWalletBalance() > walletbalance - 0.05)) {
                    // Continue to check transactionID
                }else if(walletbalance != -999 && item.getWalletBalance() != -999) {
                    return false;
                }

                // DIFFERENT TRANSACTION ID IN DB, LET TRANSFER ENTRY PROCEED
                if(!item.getTrxn_id().isEmpty() && !transactionId.isEmpty() && !item.getTrxn_id().equalsIgnoreCase(transactionId)){
                    return false;
                }

                // APPEND NOTE AND MERCHANT DETAILS TO THE EXISTING TRANSACTION
                UpdateBuilder<Transaction, Integer> updateBuilder1 = this.getDatabaseHelper().getTransactionDao().updateBuilder();
                updateBuilder1.where().eq("id", item.getId());

                // Example: note "TRANSFER" with merchant "ABC" gives "ABC", and note "RENT" with
                // merchant "ABC" gives "RENT, ABC". The stored value becomes that text + ", " +
                // the old merchant details. When both note and merchant are empty, no column is
                // set.
                String endMessage = trxn_note;
                if(trxn_note.equalsIgnoreCase("TRANSFER")){
                    endMessage = "";
                }

                if(!merchant_details.isEmpty()){
                    if(!endMessage.isEmpty()) {
                        endMessage = endMessage + ", " + merchant_details;
                    } else {
                        endMessage = merchant_details;
                    }
                }

                if(!endMessage.isEmpty()) {
                    updateBuilder1.updateColumnValue("merchant_details", endMessage  + ", " + item.getMerchantDetails());
                }

                updateBuilder1.update();
                return true;
            }

            // Last check, by id alone against expenses over -5 h / +1 h. It runs only when no note
            // or merchant match was found above.
            if(!transactionId.isEmpty()) {
                transactionWhere.reset();
                transactionBuilder.reset();
                transactionWhere = transactionBuilder.where();

                // SECOND TIME AFTER 60 SECOND
                transactionWhere.and(transactionWhere.between("amount", second_1_AmountMIN, second_1_AmountMAX),transactionWhere.eq("bank_name",bank_name),transactionWhere.eq("trxn_id",transactionId),transactionWhere.between("time_in_millis",min_DBTime,max_DBTime),transactionWhere.eq("is_cancelled",false));

                if (transactionBuilder.countOf() > 0) {
                    return true;  // SAVE TRUE
                }
            }

        }catch (SQLException e) {
            // Any SQL error ends in false, so the caller treats the transfer as new.
            e.printStackTrace();
            if(context != null) {
                new UpdateServerFlags(context, null).flagBugs("EXCEPTION 136: " + e.toString());
            }
        }

        return false;
    }

    /**
     * parentBalance is compared against the amount column. A -999 walletBalance still runs the
     * first query, which then only matches rows stored with a balance near -999.
     */
    public boolean isTransferINExisting(float parentBalance, int parentTemplateId, long smsDate, float walletBalance, String bankName, String transId) {
        QueryBuilder<Transfers,Integer> queryBuilder = this.getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers,Integer> trxnWhere = queryBuilder.where();

        try {
            trxnWhere.and(trxnWhere.eq("template_id", parentTemplateId),
                    trxnWhere.between("amount", parentBalance - 0.05, parentBalance + 0.05),
                    trxnWhere.between("time_in_millis", smsDate - (5 * 60 * 1000), smsDate + (60 * 1000)),
                    trxnWhere.eq("is_cancelled", false),
                    trxnWhere.between("walletbalance", walletBalance - 0.05f, walletBalance + 0.05f));


            // Only the first matching row's id is compared. Other rows in the window are not
            // consulted.
            if (queryBuilder.countOf() > 0) {
                Transfers oldTransfer = queryBuilder.queryForFirst(); // Get First Item from Cursor
                if (transId.isEmpty() || transId.equalsIgnoreCase(oldTransfer.getTrxn_id())) {
                    return true;
                }
            }

            if(!transId.isEmpty()) {
                queryBuilder.reset();
                trxnWhere.reset();

                trxnWhere = queryBuilder.where();

                // Without a balance match, a shared transaction id on an incoming type within ±24
                // h (86,400,000 ms, which fits in an int) is enough to count as existing.
                trxnWhere.and(trxnWhere.eq("bank_name", bankName),trxnWhere.between("amount", parentBalance - 0.05, parentBalance + 0.05), trxnWhere.between("time_in_millis", smsDate - (24 * 60 * 60 * 1000), smsDate + (24 * 60 * 60 * 1000)), trxnWhere.eq("is_cancelled", false),trxnWhere.eq("trxn_id", transId) ,trxnWhere.or(trxnWhere.eq("type", "INCOME"),trxnWhere.eq("type", "WALLET TRANSFER IN"),trxnWhere.eq("type", "PAYMENT RECEIPT")));

                if (queryBuilder.countOf() > 0) {
                    return true;
                }
            }else if(walletBalance != -999){

                    // Without an id, a known balance within 0.05 on an incoming type within ±60 s
                    // is required.
                    queryBuilder.reset();
                    trxnWhere.reset();

                    trxnWhere = queryBuilder.where();

                    trxnWhere.and(trxnWhere.eq("bank_name", bankName), trxnWhere.between("amount", parentBalance - 0.05, parentBalance + 0.05), trxnWhere.between("time_in_millis", smsDate - (60 * 1000), smsDate + (60 * 1000)), trxnWhere.eq("is_cancelled", false),trxnWhere.or(trxnWhere.eq("type", "INCOME"),trxnWhere.eq("type", "WALLET TRANSFER IN"),trxnWhere.eq("type", "PAYMENT RECEIPT")), trxnWhere.between("walletbalance", walletBalance - 0.05f, walletBalance + 0.05f));

                    if (queryBuilder.countOf() > 0) {

                        return true;
                    }

            }
        }catch (Exception e) {
            // Every exception, not only SQL ones, yields false without being reported.
            e.printStackTrace();
        }

        return false;
    }

    public boolean isValidTransactionForSubscription(String type){
        if (type.equalsIgnoreCase("EXPENSE") || type.equalsIgnoreCase("WALLET EXPENSE") || type.equalsIgnoreCase("TRANSFER")){
            return true;
        }
        return false;
    }

    public Transfers isWTINMovedToIncomeByUser(String bankName, String account, String merchno, long wallet_trxn_time, float wallet_trxn_amount, int templateId){
        QueryBuilder<Transfers,Integer> queryBuilder = databaseHelper.getTransfersDao().queryBuilder();
        Where<Transfers,Integer> trxnWhere = queryBuilder.where();

        // 2764800000 ms is 32 days (32 × 86,400,000) and 2419200000 ms is 28 days. Both are above
        // the int range, so the L suffix is required. The window therefore lies 28 to 32 days
        // before the wallet transaction and never after it.
        long wallet_trxn_time_min = wallet_trxn_time - 2764800000L; // 32 Days
        long wallet_trxn_time_max = wallet_trxn_time - 2419200000L; // 28 Days

        try {
            trxnWhere.and(trxnWhere.eq("bank_name", bankName),
                    trxnWhere.eq("account", account),
                    trxnWhere.eq("template_id", templateId),
                    trxnWhere.between("time_in_millis", wallet_trxn_time_min, wallet_trxn_time_max),
                    trxnWhere.between("amount", wallet_trxn_amount - 0.05, wallet_trxn_amount + 0.05),
                    trxnWhere.eq("type", "INCOME"),
                    trxnWhere.like("merchant_details", "%" + merchno + "%"),
                    trxnWhere.ge("amount", 2000)
            );

            queryBuilder.orderBy("time_in_millis", Boolean.FALSE);
            // Only a single match is accepted. With zero or several candidates, null is returned
            // rather than guessing.
            if(queryBuilder.countOf() == 1) {
                return queryBuilder.queryForFirst(); // Get First Item from Cursor
            }
        }catch (SQLException e) {
            e.printStackTrace();
            if(context != null) {
                new UpdateServerFlags(context, null).flagBugs("EXCEPTION 139 N: " + e.toString());
            }
        }
        return null;
    }

    /**
     * Joins child_account and everything already under it to parent_account for one account_type.
     * parent_account stores bank_name and account concatenated with no separator, e.g. "BANK" +
     * "1234" → "BANK1234". The order matters: re-parenting runs first so that each later group
     * query (the parent row or rows pointing at it) already includes the child. All exceptions are
     * swallowed, so a failure part-way leaves earlier updates in place.
     */
    public void linkChildParentAccounts(Context context, String bank_name, String child_account, String parent_account, String currency, int bcd, String account_type, String hops){

        UpdateBuilder<Accounts, Integer> updateBuilder = this.getDatabaseHelper().getAccountsDao().updateBuilder();
        Where<Accounts, Integer> updateWhere = updateBuilder.where();

        QueryBuilder<Accounts, Integer> queryBuilder = this.getDatabaseHelper().getAccountsDao().queryBuilder();
        Where<Accounts,Integer> accountsWhere = queryBuilder.where();

        try {
            updateWhere.and(
                    updateWhere.or(
                            updateWhere.and(
                                    updateWhere.eq("bank_name", bank_name),
                                    updateWhere.eq("account", child_account)),
                            updateWhere.eq("parent_account", bank_name + child_account)),
                    updateWhere.ne("account", parent_account),
                    updateWhere.eq("account_type",account_type)
            );

            updateBuilder.updateColumnValue("parent_account", bank_name + parent_account)
                    .updateColumnValue("currency", currency)
                    .updateColumnValue("bcd", bcd)
                    .updateColumnValue("hops",hops);

            updateBuilder.update();

            updateWhere.reset();
            updateBuilder.reset();

            updateWhere = updateBuilder.where();

            // If the parent was itself under the child, it is detached and marked as the base, so
            // the two never point at each other.
            updateWhere.and(
                    updateWhere.eq("parent_account", bank_name + child_account),
                    updateWhere.eq("account", parent_account),
                    updateWhere.eq("account_type",account_type));

            updateBuilder.updateColumnValue("parent_account", "")
                    .updateColumnValue("hops", hops + " BASE");
            updateBuilder.update();

            accountsWhere.reset();
            queryBuilder.reset();
            accountsWhere = queryBuilder.where();

            accountsWhere.and(
                    accountsWhere.or(
                            accountsWhere.and(
                                    accountsWhere.eq("bank_name", bank_name),
                                    accountsWhere.eq("account", parent_account)),
                            accountsWhere.eq("parent_account", bank_name + parent_account)),
                    accountsWhere.eq("isBusiness", true),
                    accountsWhere.eq("account_type",account_type));

            // A flag set on any member of the group is copied to every member: isBusiness true,
            // isAutoUpdateBalance false and af true each spread this way.
            if(queryBuilder.countOf() > 0){
                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();

                updateWhere.and(
                        updateWhere.or(
                                updateWhere.and(
                                        updateWhere.eq("bank_name", bank_name),
                                        updateWhere.eq("account", parent_account)),
                                updateWhere.eq("parent_account", bank_name + parent_account)),
                        updateWhere.eq("isBusiness", false),
                        updateWhere.eq("account_type",account_type)
                );

                updateBuilder.updateColumnValue("isBusiness", true);
                updateBuilder.update();
            }

            accountsWhere.reset();
            queryBuilder.reset();
            accountsWhere = queryBuilder.where();

            accountsWhere.and(
                    accountsWhere.or(
                            accountsWhere.and(
                                    accountsWhere.eq("bank_name", bank_name),
                                    accountsWhere.eq("account", parent_account)),
                            accountsWhere.eq("parent_account", bank_name + parent_account)),
                    accountsWhere.eq("isAutoUpdateBalance", false),
                    accountsWhere.eq("account_type",account_type)
            );

            if(queryBuilder.countOf() > 0){
                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();

                updateWhere.and(
                        updateWhere.or(
                                updateWhere.and(
                                        updateWhere.eq("bank_name", bank_name),
                                        updateWhere.eq("account", parent_account)),
                                updateWhere.eq("parent_account", bank_name + parent_account)),
                        updateWhere.eq("isAutoUpdateBalance", true),
                        updateWhere.eq("account_type",account_type)
                );

                updateBuilder.updateColumnValue("isAutoUpdateBalance", false);
                updateBuilder.update();
            }

            accountsWhere.reset();
            queryBuilder.reset();
            accountsWhere = queryBuilder.where();

            accountsWhere.and(
                    accountsWhere.or(
                            accountsWhere.and(
                                    accountsWhere.eq("bank_name", bank_name),
                                    accountsWhere.eq("account", parent_account)),
                            accountsWhere.eq("parent_account", bank_name + parent_account)),
                    accountsWhere.eq("af", true),
                    accountsWhere.eq("account_type",account_type)
            );

            if(queryBuilder.countOf() > 0){
                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();

                updateWhere.and(
                        updateWhere.or(
                                updateWhere.and(
                                        updateWhere.eq("bank_name", bank_name),
                                        updateWhere.eq("account", parent_account)),
                                updateWhere.eq("parent_account", bank_name + parent_account)),
                        updateWhere.eq("af", false),
                        updateWhere.eq("account_type",account_type)
                );

                updateBuilder.updateColumnValue("af", true);
                updateBuilder.update();
            }

            accountsWhere.reset();
            queryBuilder.reset();
            accountsWhere = queryBuilder.where();

            // The row updated most recently with a balance other than -999 supplies the balance
            // and date for the whole group.
            accountsWhere.and(
                    accountsWhere.or(
                            accountsWhere.and(
                                    accountsWhere.eq("bank_name", bank_name),
                                    accountsWhere.eq("account", parent_account)),
                            accountsWhere.eq("parent_account", bank_name + parent_account)),
                    accountsWhere.ne("balance_amount", -999f),
                    accountsWhere.eq("account_type",account_type)
            );

            queryBuilder.orderBy("last_update_date",false);

            if(queryBuilder.countOf() > 0) {
                Accounts latestAccount = queryBuilder.queryForFirst();

                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();

                updateWhere.and(
                        updateWhere.or(
                                updateWhere.and(
                                        updateWhere.eq("bank_name", bank_name),
                                        updateWhere.eq("account", parent_account)),
                                updateWhere.eq("parent_account", bank_name + parent_account)),
                        updateWhere.eq("account_type",account_type)
                );
                updateBuilder.updateColumnValue("balance_amount", latestAccount.getBalanceAmount())
                        .updateColumnValue("last_update_date", latestAccount.getLastUpdateDate());
                updateBuilder.update();
            }

            // This runs only after the group rows carry the shared balance.
            autoUpdateAccountBalance();

        }catch (Exception e){

        }
    }

    /**
     * The caller's Calendar is modified in place. Paid and ack times are both set to the start of
     * that day plus 1 ms. is_sent_to_server is set to false so the row can be picked up again.
     */
    public void markBillStatusPaidAck(int billId, float totalPayableAmount, Calendar cal){
        UpdateBuilder<Bills, Integer> updateBuilder = this.getDatabaseHelper().getBillDao().updateBuilder();
        try {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 1);
            long time_in_millis = cal.getTimeInMillis();

            updateBuilder
                    .updateColumnValue("bill_status", 5)
                    .updateColumnValue("bill_paid_time_in_millis", time_in_millis)
                    .updateColumnValue("bill_paid_ack_time_in_millis", time_in_millis)
                    .updateColumnValue("amount_paid", totalPayableAmount)
                    .updateColumnValue("is_sent_to_server", false);

            // update the bill with this id
            updateBuilder.where().idEq(billId);
            updateBuilder.update();

            // The next recurring bill is added only after this update succeeds. Any exception is
            // swallowed and skips it.
            addNextRecurringBill(billId);

        }catch (Exception e){

        }
    }

    /**
     * Expense or cashback rows whose note fits a rule for their family (its source type) that
     * gives a type of another family are turned into transfers and removed from the Transaction
     * table. A rule that keeps the row in its family wins and stops the search; otherwise the last
     * matching rule decides.
     */
    public void moveExpenseToTransfer(HashMap<Integer, Transaction> tempListMap, List<TransactionType> transactionTypeList){

        try{
            Set<Integer> keys = tempListMap.keySet();

            boolean isMatchFound;

            // kept across iterations: holds the note of the last matched type
            String matchedNote = "";
            String matchedTypeOne ;
            String matchedTypeTwo;

            ArrayList<Integer> deleteList = new ArrayList<>();

            ArrayList<String> queueTypes = new ArrayList<>(Arrays.asList("EXPENSE", "WALLET EXPENSE"));
            ArrayList<String> cashbackTypes = new ArrayList<>(Arrays.asList("CASHBACK", "REFUND"));

            for(Integer id : keys) {
                isMatchFound = false;
                matchedTypeOne = "";
                matchedTypeTwo = "";

                if (tempListMap.get(id) != null && queueTypes.contains(tempListMap.get(id).getType())) {
                    for (TransactionType regex : transactionTypeList) {
                        // The note is upper-cased before matching, so a rule note matches only if
                        // it is written in upper case.
                        if (tempListMap.get(id).getNote().toUpperCase().contains(regex.getNote()) && queueTypes.contains(regex.getSourcetype())) {
                            if (queueTypes.contains(regex.getType())) {
                                isMatchFound = true;
                                matchedNote = regex.getNote();
                                break;
                            }else{
                                matchedTypeOne = tempListMap.get(id).getType();
                                matchedTypeTwo = regex.getType();
                            }
                        }
                    }
                } else if (cashbackTypes.contains(tempListMap.get(id).getType())) {
                    for (TransactionType regex : transactionTypeList) {
                        if (tempListMap.get(id) != null && tempListMap.get(id).getNote().toUpperCase().contains(regex.getNote()) && cashbackTypes.contains(regex.getSourcetype())) {
                            if (cashbackTypes.contains(regex.getType())) {
                                isMatchFound = true;
                                matchedNote = regex.getNote();
                                break;
                            }else {
                                matchedTypeOne = tempListMap.get(id).getType();
                                matchedTypeTwo = regex.getType();
                            }
                        }
                    }
                }

                if(!isMatchFound && !matchedTypeOne.isEmpty()){
                    Utils.detachExpense(context, tempListMap.get(id), "TYPMV-DTCH");
                    Transfers newTransfer = Utils.convertExpenseToTransfer(tempListMap.get(id), "TYPEMV:"+ matchedNote);

                    // Cashback and refund amounts are negated. They become INCOME only if the
                    // matched rule type is INCOME; otherwise they become WALLET TRANSFER IN.
                    if (cashbackTypes.contains(matchedTypeOne)) {
                        newTransfer.setAmount(-newTransfer.getAmount());
                        newTransfer.setCurrencyNeutralAmount(-newTransfer.getCurrencyNeutralAmount());

                        if(matchedTypeTwo.equalsIgnoreCase("INCOME")){
                            newTransfer.setType("INCOME");
                            newTransfer.setCategory("INCOME");
                        }else {
                            newTransfer.setType("WALLET TRANSFER IN");
                            newTransfer.setCategory("TRANSFER");
                        }

                    }

                    insertDataIntoTransferTable(newTransfer);
                    deleteList.add(id);
                }
            }

            // The server is told of the deletions before the local delete, and a failure there
            // does not stop the delete.
            try {
                // mark these tx as DELETED in server
                Utils.sendDeletedBulkDataToWeb(context, deleteList, "EXPENSE");
            }catch (Exception e){}

            DeleteBuilder<Transaction, Integer> db = databaseHelper.getTransactionDao().deleteBuilder();
            // delete the expenses that were moved to transfers
            db.where().in("id", deleteList);
            db.delete();

        }catch (Exception e){
            e.printStackTrace();
            if(context != null) {
                new UpdateServerFlags(context, null).flagBugs("EXCEPTION 138: " + e.toString());
            }
        }
    }

	public void moveTransactionToTransferTable(Transaction trx, String notes, String category, String subcategory, String type, int filterOut, long filterOutTimeInMillis, int sms_id)
	{
		String oldMerchantDetails	= trx.getMerchantDetails();
		String oldNotes				= trx.getNote();
		// Empty rather than null so the contains checks and appends below work.
		if(oldMerchantDetails == null) { oldMerchantDetails = ""; }

		Transfers transfers					= new Transfers();
		transfers.setDate(trx.getDate());
		transfers.setTimeInMillis(trx.getTimeInMillis());
		transfers.setMonth(trx.getMonth());
		transfers.setYear(trx.getYear());
		transfers.setCustomMonth(trx.getCustomMonth());
		transfers.setCustomYear(trx.getCustomYear());
		transfers.setCategory(category);
		transfers.setTemplateId(trx.getTemplateId());
		transfers.setAckTemplateId(filterOut);
		transfers.setAckTimestamp(filterOutTimeInMillis);
		transfers.setSmsId(trx.getSmsId());
		transfers.setTrxn_id(trx.getTrxn_id());
		transfers.setFilterOut(trx.isFilterOut());
		transfers.setReimbursable(trx.getReimbursable());
		transfers.setsTime(trx.getsTime());
		transfers.setIsCancelled(trx.isCancelled());
		transfers.setIsMovedByUser(trx.isMovedByUser());
		// -1 means no new SMS id, so the transaction's second SMS id is kept.
		if(sms_id != -1)
		{
			transfers.setSmsId2(sms_id);
		}
		else
		{
			transfers.setSmsId2(trx.getSmsId2());
		}

		// A "Merchant" subcategory keeps the transaction's own note.
		if(!subcategory.equalsIgnoreCase("Merchant"))
		{
			transfers.setNote(subcategory);
		}
		else
		{
			transfers.setNote(oldNotes);
		}
		transfers.setSmsTimeStamp(trx.getSmsTimeStamp());

		transfers.setDay(trx.getDay());
		transfers.setAccount(trx.getAccount());
		transfers.setBankName(trx.getBankName());
		transfers.setAmount(trx.getAmount());
		transfers.setCurrencyNeutralAmount(trx.getCurrencyNeutralAmount());
		transfers.setCurrency(trx.getCurrency());
		transfers.setHasToDisplay(true);
		transfers.setLatitude(trx.getLatitude());
		transfers.setLongitude(trx.getLongitude());
		transfers.setCity(trx.getCity());
		transfers.setType(type);
		transfers.setWalletbalance(trx.getWalletBalance());
		// The new entry is prepended to the hops trail, recording the source expense id.
		transfers.setHops("MV-EX-to-TR-ExID-" + trx.getId() + ", " + trx.getHops());
		transfers.setIsSeenByUser(trx.isSeenByUser());

		// Card payments lead with the new notes and the upper-cased bank name, e.g. notes "Bill",
		// bank "abc", old notes "Fuel", merchant "Shop" gives "Bill, ABC Fuel Shop".
		if(type.equalsIgnoreCase("Credit Card Payment"))
		{
			// Old notes are left out when the merchant details or subcategory already contain
			// them, so the text is not repeated.
			if(oldMerchantDetails.contains(oldNotes) || subcategory.contains(oldNotes))
			{
				transfers.setMerchantDetails(new StringBuilder().append(notes).append(", ").append(trx.getBankName().toUpperCase()).append(" ").append(oldMerchantDetails).toString());
			}
			else
			{
				transfers.setMerchantDetails(new StringBuilder().append(notes).append(", ").append(trx.getBankName().toUpperCase()).append(" ").append(oldNotes).append(" ").append(oldMerchantDetails).toString());
			}
		}
		else
		{
			if(oldMerchantDetails.contains(oldNotes) || subcategory.contains(oldNotes))
			{
				transfers.setMerchantDetails(new StringBuilder().append(oldMerchantDetails).append(", ").append(notes).toString());
			}
			else
			{
				transfers.setMerchantDetails(new StringBuilder().append(oldNotes).append(", ").append(oldMerchantDetails).append(", ").append(notes).toString());
			}
		}
		insertDataIntoTransferTable(transfers);
	}

	public void moveTransferToExpense(HashMap<Integer, Transfers> transferHashMap, List<TransactionType> transactionTypeList)
	{
		try
		{
			Set<Integer> sets				= transferHashMap.keySet();
			ArrayList<Integer> delIds		= new ArrayList<Integer>();
			List<String> type1				= new ArrayList<String>(Arrays.asList("TRANSFER", "Credit Card Payment", "WALLET RECHARGE"));
			List<String> type2				= new ArrayList<String>(Arrays.asList("WALLET TRANSFER IN", "INCOME"));

			for(Integer id : sets)
			{
				String fullname = "";

				if(transferHashMap.get(id) != null && type1.contains(transferHashMap.get(id).getType()))
				{
					for(TransactionType transactionType : transactionTypeList)
					{
						// A rule matches when the upper-cased note contains its note and its
						// source type equals the transfer type; with several matches the last
						// non-EXPENSE type wins.
						if(transferHashMap.get(id).getNote().toUpperCase().contains(transactionType.getNote()) && transactionType.getSourcetype().equalsIgnoreCase(transferHashMap.get(id).getType()))
						{
							// An EXPENSE match converts the row at once and stops, overriding any
							// earlier match.
							if(transactionType.getType().equalsIgnoreCase("EXPENSE"))
							{
								Transaction trx				= Utils.convertTransferToExpense(transferHashMap.get(id), "TYPEMV");
								insertDataIntoTransactionTable(trx);
								delIds.add(id);
								fullname = "";
								break;
							}

							fullname = transactionType.getType();
						}
					}

					if(!fullname.isEmpty())
					{
						// Credit card payments get "Bills" as the third argument, all other
						// outgoing types "TRANSFER".
						String type	= transferHashMap.get(id).getType().equalsIgnoreCase("Credit Card Payment") ? "Bills" : "TRANSFER";
						updateTypeInTransferTableCategory(transferHashMap.get(id).getId(), fullname, type);
						fullname	= "";
					}
				}
				else if(type2.contains(transferHashMap.get(id).getType()))
				{
					for(TransactionType transactionType : transactionTypeList)
					{
						if(transferHashMap.get(id) != null && transferHashMap.get(id).getNote().toUpperCase().contains(transactionType.getNote()) && transactionType.getSourcetype().equalsIgnoreCase(transferHashMap.get(id).getType()))
						{
							if(transactionType.getType().equalsIgnoreCase("WALLET TRANSFER IN"))
							{
								updateTypeInTransferTableCategory(transferHashMap.get(id).getId(), "WALLET TRANSFER IN", "TRANSFER");
								fullname = "";
								break;
							}

							fullname = transactionType.getType();
						}
					}

					if(!fullname.isEmpty())
					{
						if(fullname.equalsIgnoreCase("CASHBACK") || fullname.equalsIgnoreCase("REFUND"))
						{
							Transaction trx		= Utils.convertTransferToExpense(transferHashMap.get(id), "TYPEMV");
							// Cashback and refund are stored as negative expenses so they reduce
							// spending totals.
							trx.setAmount(-transferHashMap.get(id).getAmount());
							trx.setCurrencyNeutralAmount(-transferHashMap.get(id).getCurrencyNeutralAmount());
							if(fullname.equalsIgnoreCase("CASHBACK"))
								trx.setType("CASHBACK");
							else
								trx.setType("REFUND");
							insertDataIntoTransactionTable(trx);
							delIds.add(id);
						}
						else
						{
							updateTypeInTransferTableCategory(transferHashMap.get(id).getId(), fullname, fullname);
						}
						fullname = "";
					}
				}
			}

			// A failed web deletion is ignored so the local delete still runs.
			try { Utils.sendDeletedBulkDataToWeb(context, delIds, "TRANSFER"); } catch (Exception e) {}

			// The rows are read before they are deleted, and balances recalculated after.
			List<Transfers> deletedTransfers = databaseHelper.getTransfersDao().queryBuilder().where().in("id", delIds).query();
			//Delete these transfers
			DeleteBuilder<Transfers, Integer> deleteBuilder = databaseHelper.getTransfersDao().deleteBuilder();
			deleteBuilder.where().in("id", delIds);
			deleteBuilder.delete();
			KhataManager.recalculateKhataAccountBalance(context, deletedTransfers);
		}
		catch(Exception e)
		{
			e.printStackTrace();

			if(context != null)
			{
				UpdateServerFlags updateServerFlags 	= new UpdateServerFlags(context, null);
				QueryHelper.logError(e, new StringBuilder("EXCEPTION 137: "), updateServerFlags);
			}
		}
	}

	public boolean moveWTIBaseExpenseToTransfer(float amount, long timeInMillis, String account)
	{
		QueryBuilder<Transaction, Integer> queryBuilder		= QueryHelper.transactionQueryBuilder(this);
		Where<Transaction, Integer> where					= queryBuilder.where();

		try
		{
			float amountRange = 0.05f;

			if(Utils.getConfiguredCurrency(context).equals("INR"))
			{
				// The window is asymmetric: for INR, 500 matches 499.95 to 506, and 200000 matches
				// 199999.95 to 200030.
				amountRange 	= (amount > 100000) ? 30 : 6;
			}

			where.and(
					where.between("cn_amount", amount - 0.05, amount + amountRange),
					where.between("time_in_millis", timeInMillis - 60000L, timeInMillis + 60000L),
					where.ne("bank_name", account),
					where.eq("is_created_by_user", false)
			);

			// Only an unambiguous match is moved; zero or several candidates leave everything as
			// is and return false.
			if(queryBuilder.countOf() == 1)
			{
				Transaction transaction = queryBuilder.queryForFirst();
				// The expense is detached before it is copied, and copied before it is deleted, so
				// the transfer row exists before the expense goes.
				Utils.detachExpense(context, transaction, "WTI-DTCH");
				moveTransactionToTransferTable(transaction, "", "TRANSFER", "Merchant", "TRANSFER", 0, transaction.getTimeInMillis(), -1);
				Utils.sendDeletedDataToWeb(context, transaction.getId(), "EXPENSE");
				getDatabaseHelper().getTransactionDao().delete(transaction);
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public void refreshGraphTable()
	{
		bulkUpdateInGraphTable();
		// Percentages run after the bulk update so they use the refreshed rows.
		calculatePercentageInGraphTable();
	}

	public void refreshSubscriptionList(Context context)
	{
		List<Subscriptions> subscriptionsList	= getSubscriptionList();
		String key;

		for(Subscriptions subscriptions : subscriptionsList)
		{
			key = subscriptions.getMerchant();
			// Subscriptions with status 2 are never refreshed.
			if(subscriptions.getStatus() == 2)
			{
				continue;
			}

			Subscriptions latest	= findLatestSubscriptionEntry(context, key);
			// Only a strictly newer payment replaces the entry; the user-facing name, type and
			// source carry over.
			if(latest != null && subscriptions.getLastPaymentTime() < latest.getLastPaymentTime())
			{
				latest.setDisplayName(subscriptions.getDisplayName());
				latest.setType(subscriptions.getType());
				latest.setSource(subscriptions.getSource());
				deleteAndinsertDataIntoSubscriptionTable(latest);
			}
		}
	}

	public void removeHashtag(Context context, String note, String tag)
	{
		String normalizedTag;
		QueryBuilder<Transaction, Integer> transactionBuilder;
		long transactionCount;

		try
		{
			normalizedTag = Utils.normalizeHashTagValue(tag);

			// A tag that normalizes to nothing would match every row, so nothing is changed.
			if(normalizedTag.isEmpty())
			{
				return;
			}

			transactionBuilder 								= getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
			Where<Transaction, Integer> transactionWhere 	= transactionBuilder.where();

			// Normalized tag is searched in tags, the raw tag in merchant details; only past,
			// non-cancelled expenses qualify.
			transactionWhere.and(
					transactionWhere.like("note", "%" + note + "%"),
					transactionWhere.or(
							transactionWhere.like("tags", "%" + normalizedTag + "%"),
							transactionWhere.like("merchant_details", "%" + tag + "%")
					),
					transactionWhere.le("time_in_millis", System.currentTimeMillis()),
					transactionWhere.eq("is_cancelled", false),
					transactionWhere.or(
							transactionWhere.eq("type", "EXPENSE"),
							transactionWhere.eq("type", "WALLET EXPENSE")
					)
			);

			transactionCount = transactionBuilder.countOf();
		}
		catch (Exception e)
		{
			// A failed lookup skips the transfers as well
			return;
		}

		if(transactionCount > 0)
		{
			try
			{
				List<Transaction> transactionList = transactionBuilder.query();

				UpdateBuilder<Transaction, Integer> transactionUpdate = getDataBaseManager(context).getDatabaseHelper().getTransactionDao().updateBuilder();
				String updatedTag;
				for(Transaction transaction : transactionList)
				{
					updatedTag	= Utils.removeHashTagFromTags(transaction.getTags(), tag);
					transactionUpdate.where().eq("id", transaction.getId());
					transactionUpdate.updateColumnValue("merchant_details", transaction.getMerchantDetails().replace(tag, ""));
					transactionUpdate.updateColumnValue("tags", updatedTag);
					transactionUpdate.update();
					// Reset clears the where clause and column values so the next row does not
					// inherit them.
					transactionUpdate.reset();
				}
			}
			catch (Exception e)
			{

			}
		}

		// Transfers are still processed when the transaction updates fail.
		try
		{

			QueryBuilder<Transfers, Integer> transferBuilder 		= getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
			Where<Transfers, Integer> transferWhere 				= transferBuilder.where();

			// Only rows of type TRANSFER are touched here.
			transferWhere.and(
					transferWhere.like("note", "%" + note + "%"),
					transferWhere.or(
							transferWhere.like("tags", "%" + normalizedTag + "%"),
							transferWhere.like("merchant_details", "%" + tag + "%")
					),
					transferWhere.le("time_in_millis", System.currentTimeMillis()),
					transferWhere.eq("is_cancelled", false),
					transferWhere.eq("type", "TRANSFER")
			);

			long transferCount = transferBuilder.countOf();

			if(transferCount > 0)
			{
				List<Transfers> transferList = transferBuilder.query();

				UpdateBuilder<Transfers, Integer> transferUpdate = getDataBaseManager(context).getDatabaseHelper().getTransfersDao().updateBuilder();
				String updatedTag;
				try
				{
					for(Transfers transfer : transferList)
					{
						updatedTag = Utils.removeHashTagFromTags(transfer.getTags(), tag);
						transferUpdate.where().eq("id", transfer.getId());
						transferUpdate.updateColumnValue("merchant_details", transfer.getMerchantDetails().replace(tag, ""));
						transferUpdate.updateColumnValue("tags", updatedTag);
						transferUpdate.update();
						transferUpdate.reset();
					}
				}
				catch (Exception e) { }
			}
		}
		catch (Exception e)
		{
		}
	}

	public void updateAccountBCD(String bankName, String accountNumber, int bcd)
	{
		try
		{
			UpdateBuilder<Accounts, Integer> updateAccountBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();
			// With no matching bank and account pair nothing is updated.
			updateAccountBuilder
					.where()
					.eq("bank_name", bankName)
					.and()
					.eq("account", accountNumber);
			updateAccountBuilder.updateColumnValue("bcd", bcd);
			updateAccountBuilder.update();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateAccountBalance(String bankName, String accountNumber, float amount, long date)
	{
		UpdateBuilder<Accounts, Integer> updateAccountBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();

		try
		{
			updateAccountBuilder
					.where()
					.eq("bank_name", bankName)
					.and()
					.eq("account", accountNumber)
					.and()
					.lt("last_update_date", date);

			updateAccountBuilder
					.updateColumnValue("balance_amount", amount)
					.updateColumnValue("last_update_date", date);

			updateAccountBuilder.update();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

/*
 * Account maintenance over the ORMLite DAOs. Balances use -999 to mean unknown.
 */
    // Updates account balances and currencies and links related accounts
    public void updateAccountBalanceFL(){
        QueryBuilder<Transaction, Integer> transactionBuilder = QueryHelper.transactionQueryBuilder(this);
        QueryBuilder<Transfers, Integer> transfersBuilder = QueryHelper.transfersQueryBuilder(this);
        QueryBuilder<CashInFlow, Integer> cihBuilder = QueryHelper.cashInFlowQueryBuilder(this);
        // This builder is reused for several queries. Each reuse resets it first so earlier where,
        // grouping and ordering clauses don't carry over.
        QueryBuilder<Accounts, Integer> accountBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
        UpdateBuilder<Accounts, Integer> accountUpdateBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();
        
        try {
            // banks having more than one account
            accountBuilder.groupBy("bank_name").having("count(*) > 1");
            // Grouped by bank, so this holds one row per bank that has several accounts. Only the
            // bank name is used from each row.
            List<Accounts> multiByAcctList = accountBuilder.query();
            ArrayList<String> alreadyProcessedList = new ArrayList<>();
            for(int i=0; i<multiByAcctList.size(); i++){
                List<Transaction> transactionsForCurrMultiByAcct = getAllTransactionsForBank(multiByAcctList.get(i).getBankName());
                // Cleared for each bank, so an account linked under one bank doesn't block pairs
                // under another. Keys are bank name plus account with no separator.
                alreadyProcessedList.clear();
                if(transactionsForCurrMultiByAcct != null) {
                    // Stops one short because each step compares entry x with x+1. Empty or
                    // single-entry lists make no pairs.
                    for (int x = 0; x < transactionsForCurrMultiByAcct.size() - 1; x++) {
                        // skip pairs in which an account was already linked
                        if(!alreadyProcessedList.isEmpty() &&
                                (alreadyProcessedList.contains(transactionsForCurrMultiByAcct.get(x).getBankName() + "" + transactionsForCurrMultiByAcct.get(x).getAccount()) ||
                                        alreadyProcessedList.contains(transactionsForCurrMultiByAcct.get(x+1).getBankName() + "" + transactionsForCurrMultiByAcct.get(x+1).getAccount())
                                )){
                            // Once an account has been paired, neighbouring pairs that include it
                            // are skipped, so each account is linked at most once per bank.
                            continue;
                        }
                        // two different accounts, both with a known wallet balance
                        if(!transactionsForCurrMultiByAcct.get(x).getAccount().equalsIgnoreCase(transactionsForCurrMultiByAcct.get(x+1).getAccount()) &&
                            transactionsForCurrMultiByAcct.get(x).getWalletBalance() != -999 && transactionsForCurrMultiByAcct.get(x+1).getWalletBalance() != -999 &&
                                // the next balance equals the previous balance minus the next amount
                                (transactionsForCurrMultiByAcct.get(x+1).getWalletBalance() <=
                                        transactionsForCurrMultiByAcct.get(x).getWalletBalance() - transactionsForCurrMultiByAcct.get(x+1).getAmount()+1 /* rounding adj */ &&
                                        transactionsForCurrMultiByAcct.get(x+1).getWalletBalance() >=
                                                transactionsForCurrMultiByAcct.get(x).getWalletBalance() - transactionsForCurrMultiByAcct.get(x+1).getAmount()-1 /* rounding adj */)) {
                            // Reset drops the groupBy and having clauses still set from the bank
                            // query; without it, this lookup would be grouped and filtered by
                            // count.
                            accountBuilder.reset();
                            accountBuilder.where().eq("bank_name", transactionsForCurrMultiByAcct.get(x).getBankName()).and().eq("account", transactionsForCurrMultiByAcct.get(x).getAccount());
                            String acctTypeFrom = "";
                            String parentAcctFrom = "";
                            // When no account row exists, type and parent stay empty, so two
                            // missing accounts count as the same type.
                            if (accountBuilder.countOf() > 0) {
                                acctTypeFrom = accountBuilder.queryForFirst().getAccountType();
                                parentAcctFrom = accountBuilder.queryForFirst().getParentAccount();
                            }
                            accountBuilder.reset();
                            accountBuilder.where().eq("bank_name", transactionsForCurrMultiByAcct.get(x+1).getBankName()).and().eq("account", transactionsForCurrMultiByAcct.get(x+1).getAccount());
                            String acctTypeTo = "";
                            String parentAcctTo = "";
                            if (accountBuilder.countOf() > 0) {
                                acctTypeTo = accountBuilder.queryForFirst().getAccountType();
                                parentAcctTo = accountBuilder.queryForFirst().getParentAccount();
                            }
                            // check if both accounts are of same type
                            // check one should not refer to other
                            if (acctTypeFrom.equalsIgnoreCase(acctTypeTo) && !parentAcctTo.equalsIgnoreCase(transactionsForCurrMultiByAcct.get(x).getBankName() + "" + transactionsForCurrMultiByAcct.get(x).getAccount()) &&
                                    !parentAcctFrom.equalsIgnoreCase(transactionsForCurrMultiByAcct.get(x+1).getBankName() + "" + transactionsForCurrMultiByAcct.get(x+1).getAccount())) {
                                alreadyProcessedList.add(transactionsForCurrMultiByAcct.get(x).getBankName() + "" + transactionsForCurrMultiByAcct.get(x).getAccount());
                                alreadyProcessedList.add(transactionsForCurrMultiByAcct.get(x+1).getBankName() + "" + transactionsForCurrMultiByAcct.get(x+1).getAccount());
                                // The record with an empty account number becomes the child.
                                // Otherwise the earlier record becomes the child of the later one.
                                // parent_account holds bank name and account joined with no
                                // separator.
                                if (transactionsForCurrMultiByAcct.get(x).getAccount().isEmpty()) {
                                    accountUpdateBuilder.where().eq("bank_name", transactionsForCurrMultiByAcct.get(x).getBankName()).and().eq("account", transactionsForCurrMultiByAcct.get(x).getAccount());
                                    accountUpdateBuilder.updateColumnValue("parent_account", transactionsForCurrMultiByAcct.get(x+1).getBankName() + "" + transactionsForCurrMultiByAcct.get(x+1).getAccount()
                                    ).updateColumnValue("hops", "FL_ADJ");
                                    accountUpdateBuilder.update();
                                } else if (transactionsForCurrMultiByAcct.get(x+1).getAccount().isEmpty()) {
                                    accountUpdateBuilder.where().eq("bank_name", transactionsForCurrMultiByAcct.get(x+1).getBankName()).and().eq("account", transactionsForCurrMultiByAcct.get(x+1).getAccount());
                                    accountUpdateBuilder.updateColumnValue("parent_account", transactionsForCurrMultiByAcct.get(x).getBankName() + "" + transactionsForCurrMultiByAcct.get(x).getAccount()
                                    ).updateColumnValue("hops", "FL_ADJ");
                                    accountUpdateBuilder.update();
                                } else {
                                    accountUpdateBuilder.where().eq("bank_name", transactionsForCurrMultiByAcct.get(x).getBankName()).and().eq("account", transactionsForCurrMultiByAcct.get(x).getAccount());
                                    accountUpdateBuilder.updateColumnValue("parent_account", transactionsForCurrMultiByAcct.get(x+1).getBankName() + "" + transactionsForCurrMultiByAcct.get(x+1).getAccount()
                                    ).updateColumnValue("hops", "FL_ADJ");
                                    accountUpdateBuilder.update();
                                }
                            }
                        }
                    }
                }
            }
            
            // Clear the list before next usage
            accountBuilder.reset();
            multiByAcctList.clear();
            
            // After reset this returns every account, including those just linked above.
            List<Accounts> accountsList = accountBuilder.query();
            // update account balance from respective modules activities
            Where<Transfers, Integer> where = transfersBuilder.where();
            String wBal = "";
            for (Accounts accounts : accountsList) {
                transactionBuilder.reset();
                // Newest transaction with a known balance first. queryForFirst then gives the
                // latest balance.
                transactionBuilder.where().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount()).and().ne("walletbalance", -999.0f);
                transactionBuilder.orderBy("time_in_millis", false);
                float walletBalance;
                long dateMillis;
                if (transactionBuilder.countOf() > 0) {
                    Transaction transaction = transactionBuilder.queryForFirst();
                    dateMillis = transaction.getTimeInMillis();
                    walletBalance = transaction.getWalletBalance();
                } else {
                    // With no known transaction balance, the time starts at 0, so any dated
                    // transfer or cash inflow below replaces these values.
                    walletBalance = -999;
                    dateMillis = 0;
                }
                // update balance from transfers
                transfersBuilder.reset();
                where.reset();
                where = transfersBuilder.where();
                where.and(
                        where.eq("account", accounts.getAccount()),
                        where.or(// wallet recharges are matched by their note, other transfers by bank name
                                where.and(where.eq("type", "WALLET RECHARGE"), where.eq("note", accounts.getBankName() + " - WALLET RECHARGE")),
                                where.and(where.ne("type", "WALLET RECHARGE"), where.eq("bank_name", accounts.getBankName()))),
                        where.ne("walletbalance", -999.0f)
                );
                transfersBuilder.orderBy("time_in_millis", false);
                if (transfersBuilder.countOf() > 0) {
                    Transfers transfers = transfersBuilder.queryForFirst();
                    // Strictly newer only, so on equal timestamps the transaction balance beats
                    // the transfer. Cash inflow wins only when it is strictly newest.
                    if(transfers.getTimeInMillis() > dateMillis) {
                        dateMillis = transfers.getTimeInMillis();
                        walletBalance = transfers.getWalletBalance();
                    }
                }

                // update balance from cih
                cihBuilder.reset();
                cihBuilder.where().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount()).and().ne("walletbalance", -999.0f);
                cihBuilder.orderBy("time_in_millis", false);
                if (cihBuilder.countOf() > 0) {
                    CashInFlow cih = cihBuilder.queryForFirst();
                    if(cih.getTimeInMillis() > dateMillis) {
                        dateMillis = cih.getTimeInMillis();
                        walletBalance = cih.getWalletBalance();
                    }
                }

                accountUpdateBuilder.reset();
                // update balance & last update date into accounts table
                if (walletBalance != -999) {
                    accountUpdateBuilder.where().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                    accountUpdateBuilder.updateColumnValue("balance_amount", walletBalance);
                    accountUpdateBuilder.updateColumnValue("last_update_date", dateMillis);
                    accountUpdateBuilder.update();
                }
                
                // dynamically find most frequent currency and assign to accounts table
                long currencyFqTX = 0;
                String currencyTX = "";
                transactionBuilder.reset();
                transactionBuilder.where().ne("currency", "").and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                transactionBuilder.distinct().selectColumns("currency");
                if (transactionBuilder.countOf() > 0) {
                    List<Transaction> txLst = transactionBuilder.query();
                    for (Transaction tx : txLst) {
                        // Reset clears the distinct and selected columns, so the count covers
                        // every row in that currency, not just one distinct value.
                        transactionBuilder.reset();
                        transactionBuilder.where().eq("currency", tx.getCurrency()).and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                        // Strict comparison, so on equal counts the currency seen first is kept.
                        if (currencyFqTX < transactionBuilder.countOf()) {
                            currencyFqTX = transactionBuilder.countOf();
                            currencyTX = tx.getCurrency();
                        }
                    }
                }
                long currencyFqTransfers = 0;
                String currencyTransfers = "";
                transfersBuilder.reset();
                transfersBuilder.where().ne("currency", "").and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                transfersBuilder.distinct().selectColumns("currency");
                if (transfersBuilder.countOf() > 0) {
                    List<Transfers> txLst = transfersBuilder.query();
                    for (Transfers tx : txLst) {
                        transfersBuilder.reset();
                        transfersBuilder.where().eq("currency", tx.getCurrency()).and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                        if (currencyFqTransfers < transfersBuilder.countOf()) {
                            currencyFqTransfers = transfersBuilder.countOf();
                            currencyTransfers = tx.getCurrency();
                        }
                    }
                }
                long currencyFqCIH = 0;
                String currencyCIH = "";
                cihBuilder.reset();
                cihBuilder.where().ne("currency", "").and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                cihBuilder.distinct().selectColumns("currency");
                if (cihBuilder.countOf() > 0) {
                    List<CashInFlow> cihLst = cihBuilder.query();
                    for (CashInFlow cih : cihLst) {
                        cihBuilder.reset();
                        cihBuilder.where().eq("currency", cih.getCurrency()).and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                        if (currencyFqCIH < cihBuilder.countOf()) {
                            currencyFqCIH = cihBuilder.countOf();
                            currencyCIH = cih.getCurrency();
                        }
                    }
                }
                String currencyFtTemp = "";
                // When all three sources agree, that currency wins, even when all are empty.
                // Otherwise the highest count wins and ties go to transfers. For example, TX 5,
                // transfers 5, CIH 3 gives transfers, and CIH 5, TX 5, transfers 2 gives TX.
                if (currencyTX.equalsIgnoreCase(currencyTransfers) && currencyTransfers.equalsIgnoreCase(currencyCIH)) {
                    currencyFtTemp = currencyCIH;
                } else {
                    if (currencyFqCIH > currencyFqTX) {
                        if (currencyFqCIH > currencyFqTransfers) {
                            currencyFtTemp = currencyCIH;
                        } else {
                            currencyFtTemp = currencyTransfers;
                        }
                    } else {
                        if (currencyFqTX > currencyFqTransfers) {
                            currencyFtTemp = currencyTX;
                        } else {
                            currencyFtTemp = currencyTransfers;
                        }
                    }
                }
                accountUpdateBuilder.reset();
                accountUpdateBuilder.where().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                // Written on every pass, so an account with no currency in any source ends up with
                // an empty currency.
                accountUpdateBuilder.updateColumnValue("currency", currencyFtTemp);
                accountUpdateBuilder.update();

                wBal = wBal + "bank: " + accounts.getBankName() + ", account: " + accounts.getAccount() + ", balance: " + walletBalance + ", time: " + dateMillis + ", curr: " + currencyFtTemp + "\n";
            }

            accountBuilder.reset();
            accountsList.clear();
            // Accounts linked to a parent, either from the pairing above or from earlier runs.
            List<Accounts> updatedAccountsLst = accountBuilder.where().ne("parent_account", "").query();
            if (updatedAccountsLst != null) {
                for (Accounts accounts : updatedAccountsLst) {
                    accountBuilder.reset();
                    accountBuilder.where()
                            .eq("bank_name", accounts.getBankName()).and()
                            .eq("account", accounts.getParentAccount().replace(accounts.getBankName(), "")).and()
                            .eq("account_type", accounts.getAccountType());
                    Accounts parentAcc = accountBuilder.queryForFirst();
                    // A child's balance is copied up only when it is newer than the parent's. An
                    // older child leaves the parent as it is.
                    if (parentAcc != null && accounts.getLastUpdateDate() > parentAcc.getLastUpdateDate()) {
                        accountUpdateBuilder.reset();
                        accountUpdateBuilder.where()
                                .eq("bank_name", parentAcc.getBankName()).and()
                                .eq("account", parentAcc.getAccount()).and()
                                .eq("account_type", accounts.getAccountType());
                        accountUpdateBuilder.updateColumnValue("balance_amount", accounts.getBalanceAmount());
                        accountUpdateBuilder.updateColumnValue("last_update_date", accounts.getLastUpdateDate());
                        accountUpdateBuilder.update();
                    }
                }
            }

            accountBuilder.reset();

            if (updatedAccountsLst != null)
                updatedAccountsLst.clear();
            // Between is inclusive, so balances from -2 to 2 are left out, along with unknown
            // (-999) balances and rows without a bank name.
            List<Accounts> linkedUnknownAccountsLst = accountBuilder.where().ne("bank_name", "").and()
                .ne("balance_amount", -999.0f).and()
                .not().between("balance_amount", -2, 2) // exclude balances close to zero
                    .query();

            if (linkedUnknownAccountsLst != null) {
                for (Accounts accounts : linkedUnknownAccountsLst) {
                    // Unlinked accounts pass "###" in place of a parent account number. Linked
                    // ones pass the parent with the bank name removed.
                    if (accounts.getParentAccount().isEmpty()) {
                        updateSimilarAcntsBasedOnBalance(this, accounts.getBalanceAmount(), accounts.getBankName(), accounts.getAccount(), "###", accounts.getAccountType());
                    } else {
                        updateSimilarAcntsBasedOnBalance(this, accounts.getBalanceAmount(), accounts.getBankName(), accounts.getAccount(), accounts.getParentAccount().replace(accounts.getBankName(), ""), accounts.getAccountType());
                    }
                }
            }

            updateAccountMappingForEndsWith(this, "");
        } catch (Exception e) {
            // Any failure stops every remaining step and is only printed.
            e.printStackTrace();
        }
        // The flag is set even when the try block stopped early on an exception.
        DataHolder.getInstance().getPreferences(context).edit().putBoolean("accountsAdded", true).apply();
    }

    /**
     * Links accounts of one bank and account type by balance continuity. The newest transaction,
     * transfer and cash inflow of each account are placed on one timeline. Banks with any manual
     * account are left untouched.
     */
    public void updateAccountMapping(String bankName, String accountType){
        QueryBuilder<Transaction, Integer> transactionBuilder = QueryHelper.transactionQueryBuilder(this);
        QueryBuilder<Transfers, Integer> transfersBuilder = QueryHelper.transfersQueryBuilder(this);
        QueryBuilder<CashInFlow, Integer> cihBuilder = QueryHelper.cashInFlowQueryBuilder(this);
        QueryBuilder<Accounts, Integer> accountBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
        getDatabaseHelper().getAccountsDao().updateBuilder();

        try {
            // manually added accounts of this bank are left untouched
            accountBuilder.where().eq("bank_name", bankName).and().eq("isManual", true);
            // A single manual account for the bank skips all linking, including the ends-with
            // mapping.
            if(accountBuilder.countOf() <= 0){
                accountBuilder.reset();
                accountBuilder.where().eq("bank_name", bankName).and().eq("account_type", accountType);
                // One row per distinct bank and account pair.
                accountBuilder.distinct().selectColumns("bank_name").distinct().selectColumns("account");
                List<Accounts> multiByAcctList = accountBuilder.query();
                List<Transaction> transactionsLst = new ArrayList<>();
                for(Accounts acct: multiByAcctList){
                    transactionBuilder.where().eq("bank_name", acct.getBankName()).and().eq("account", acct.getAccount());
                    transactionBuilder.orderBy("time_in_millis", false);

                    if(transactionBuilder.countOf() > 0)
                        transactionsLst.add(transactionBuilder.queryForFirst());
                    // update balance from transfers

                    transfersBuilder.reset();
                    Where<Transfers, Integer> where = transfersBuilder.where();
                    where.and(
                            where.eq("account", acct.getAccount()),
                            where.or(// wallet recharges are matched by their note, other transfers by bank name
                                    where.and(where.eq("type", "WALLET RECHARGE"), where.eq("note", acct.getBankName() + " - WALLET RECHARGE")),
                                    where.and(where.ne("type", "WALLET RECHARGE"), where.eq("bank_name", acct.getBankName())))
                    );
                    transfersBuilder.orderBy("time_in_millis", false);

                    // Transfers and cash inflows are converted to Transaction so all three sources
                    // can be sorted and compared as one list.
                    if(transfersBuilder.countOf() > 0)
                        transactionsLst.add(Utils.convertTransferToExpense(transfersBuilder.queryForFirst(), ""));

                    // update balance from cih
                    cihBuilder.where().eq("bank_name", acct.getBankName()).and().eq("account", acct.getAccount());
                    cihBuilder.orderBy("time_in_millis", false);
                    if(cihBuilder.countOf() > 0)
                        transactionsLst.add(Utils.convertCIHToTransaction(this, cihBuilder.queryForFirst().getId()));
                }

                // Sorted oldest first so adjacent entries are consecutive in time. Long.compare
                // avoids the overflow that subtracting times could cause.
                Collections.sort(transactionsLst, new Comparator<Transaction>() {
                    @Override
                    public int compare(final Transaction object1, final Transaction object2) {
                        return Long.compare(object1.getTimeInMillis(), object2.getTimeInMillis());
                    }
                });

                for (int x = 0; x < transactionsLst.size() - 1; x++) {
                    // These queries don't filter out -999 balances, so unknown balances are
                    // rejected here instead.
                    if (!transactionsLst.get(x).getAccount().equalsIgnoreCase(transactionsLst.get(x + 1).getAccount()) &&
                            transactionsLst.get(x).getWalletBalance() != -999 && transactionsLst.get(x + 1).getWalletBalance() != -999 &&
                            // the next balance equals the previous balance minus the next amount
                            (transactionsLst.get(x + 1).getWalletBalance() <=
                                    transactionsLst.get(x).getWalletBalance() - transactionsLst.get(x + 1).getAmount() + 1 /* rounding adj */ &&
                                    transactionsLst.get(x + 1).getWalletBalance() >=
                                            transactionsLst.get(x).getWalletBalance() - transactionsLst.get(x + 1).getAmount() - 1 /* rounding adj */)) {
                        // An earlier record with an empty account is passed before the later one.
                        // Otherwise the order swaps and the currency comes from the earlier
                        // record.
                        if (transactionsLst.get(x).getAccount().isEmpty()) {
                            linkChildParentAccounts(context, transactionsLst.get(x).getBankName(),
                                    transactionsLst.get(x).getAccount(),
                                    transactionsLst.get(x + 1).getAccount(),
                                    transactionsLst.get(x + 1).getCurrency(), 1, accountType, "NEW_ADJ");
                        } else {
                            linkChildParentAccounts(context, transactionsLst.get(x).getBankName(),
                                    transactionsLst.get(x + 1).getAccount(),
                                    transactionsLst.get(x).getAccount(),
                                    transactionsLst.get(x).getCurrency(), 1, accountType, "NEW_ADJ");
                        }
                    }
                }

                updateAccountMappingForEndsWith(this, bankName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Links each account to another account of the same bank whose number ends with its own. The
     * lookup uses the helper of the databaseManager argument, but linking uses this instance's
     * context. An empty bankName checks all banks.
     */
    public void updateAccountMappingForEndsWith(DatabaseManager databaseManager, String bankName) {

        try {
            QueryBuilder<Accounts, Integer> queryBuilder = databaseManager.getDatabaseHelper().getAccountsDao().queryBuilder();
            UpdateBuilder<Accounts, Integer> updateBuilder = databaseManager.getDatabaseHelper().getAccountsDao().updateBuilder();
            Where<Accounts, Integer> where = updateBuilder.where();
            // A null bankName throws here and ends up in the catch below.
            if(bankName.isEmpty()){
                queryBuilder.where().ne("account","");
            }
            else {
                queryBuilder.where().ne("account","").and().eq("bank_name",bankName);
            }
            // This list is read once and not refreshed, so later iterations compare against the
            // types and numbers from before this loop's updates.
            List<Accounts> accountsList = queryBuilder.query();
            if (accountsList != null) {
                for (int i = 0; i < accountsList.size(); i++) {
                    String accountType = accountsList.get(i).getAccountType();
                    String account = "";
                    String temp = "";
                    String accountType_ = "";

                    // Find the longest account of the same bank whose number ends with this account's number
                    for (int j = 0; j < accountsList.size(); j++) {

                        if (i != j) {
                            if (accountsList.get(i).getBankName().equalsIgnoreCase(accountsList.get(j).getBankName()) &&
                                    accountsList.get(j).getAccount().toUpperCase().endsWith(accountsList.get(i).getAccount().toUpperCase())) {
                                // Keeps the longest matching number, and on equal length the first
                                // one found. For example, in bank B with accounts 1234, 01234 and
                                // 9901234, account 1234 gets parent "B9901234".
                                if ((accountsList.get(j).getBankName() + accountsList.get(j).getAccount()).length() > temp.length()) {
                                    temp = accountsList.get(j).getBankName() + accountsList.get(j).getAccount();
                                    account = accountsList.get(j).getAccount();
                                    accountsList.get(j).getLastUpdateDate();
                                    accountType_ = accountsList.get(j).getAccountType();
                                }
                            }

                        }

                    }
                    if (!temp.isEmpty()) {

                        // The builder is reused for every account, so the update, the where clause
                        // and its reference must all be reset here; otherwise conditions from
                        // earlier accounts would pile onto this update.
                        updateBuilder.reset();
                        where.reset();
                        where = updateBuilder.where();
                        where.and(where.eq("bank_name", accountsList.get(i).getBankName()), where.eq("account_type", accountsList.get(i).getAccountType()),
                                where.ne("account", account),
                                where.or(where.eq("account", accountsList.get(i).getAccount()), where.eq("parent_account",
                                        accountsList.get(i).getBankName() + accountsList.get(i).getAccount())));
                        String finalAccountType = accountType;
                        if(accountType_.equalsIgnoreCase("Credit Card")){
                            finalAccountType = "Credit Card";
                        }
                        updateBuilder.updateColumnValue("parent_account", temp).updateColumnValue("hops", "ENDS").updateColumnValue("account_type", finalAccountType).update();
                        // A card number matched to a parent that is not a card promotes the
                        // parent's rows to "Credit Card" as well.
                        if (!accountType_.equalsIgnoreCase("Credit Card") && accountType.equalsIgnoreCase("Credit Card")) {
                            updateBuilder.reset();
                            where.reset();
                            where = updateBuilder.where();
                            where.and(where.eq("bank_name", accountsList.get(i).getBankName()), where.eq("account_type", accountType_),
                                    where.eq("account", account));
                            updateBuilder.updateColumnValue("account_type", "Credit Card");
                            updateBuilder.update();

                        }
                        linkChildParentAccounts(context, accountsList.get(i).getBankName(), accountsList.get(i).getAccount(), account, accountsList.get(i).getCurrency(), accountsList.get(i).getBillCycleDay(), finalAccountType, "ENDS");

                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    public void updateBalanceManually(String bankName, String accountNumber, float amount, String transactionType) {
        QueryBuilder<Accounts, Integer> queryBuilder = databaseHelper.getAccountsDao().queryBuilder();
        Where<Accounts, Integer> where = queryBuilder.where();

        try {
            where.eq("bank_name", bankName).and().eq("account", accountNumber).and().eq("isManual", true).and().eq("isAutoUpdateBalance", true);
            // The balance is changed only when exactly one manual, auto-updating account matches;
            // no match or several matches leave balances untouched.
            if (queryBuilder.countOf() == 1) {
                Accounts acc = queryBuilder.queryForFirst();
                float balanceAmount = 0f;
                // The base is the current balance only if it was written after the last update
                // run; otherwise the backup balance is used.
                if (acc.getLastUpdateDate() > acc.getUpdateRuntime()) {
                    balanceAmount = acc.getBalanceAmount();

                } else {
                    balanceAmount = acc.getBackupBalance();
                }

                UpdateBuilder<Accounts, Integer> updateBuilder = databaseHelper.getAccountsDao().updateBuilder();
                // This repeats the query's filter, so the update hits the same single row.
                updateBuilder.where().eq("bank_name", bankName).and().eq("account", accountNumber).and().eq("isManual", true).and().eq("isAutoUpdateBalance", true);

                switch (transactionType) {
                    case "PAYMENT RECEIPT":
                    case "CASHRCVD":
                    case "WALLET TRANSFER IN":
                    case "INCOME":
                        updateBuilder.updateColumnValue("balance_amount", balanceAmount - amount).updateColumnValue("last_update_date", System.currentTimeMillis());
                        break;
                    default:
                        updateBuilder.updateColumnValue("balance_amount", balanceAmount + amount).updateColumnValue("last_update_date", System.currentTimeMillis());
                }
                updateBuilder.update();
            }

        } catch (Exception ex) {

        }

    }

    /**
     * An id with no row changes nothing, and failures are dropped.
     */
    public void updateBillDueAmountCurrency(int id, float amountDue, String currency){
        UpdateBuilder<Bills, Integer> updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        try {
            updateBuilder.where().eq("id", id);
            updateBuilder.updateColumnValue("amount_due", amountDue).updateColumnValue("currency", currency);
            updateBuilder.update();
        }
        catch (Exception ignored){ }
    }
    /**
     * Only SQLException is caught, so a null merchantName or biller name propagates to the caller.
     */
    public void updateBillPaidForMerchantName(DatabaseManager databaseManager, String merchantName, float amount, String maskedAccount, String last6, int trantype,
                                              String ref, long transactionDate, int needsUpdate, boolean isMobileNumber, int mobileUID, String Web) {

        QueryBuilder<Bills, Integer> queryBuilder = databaseManager.getDatabaseHelper().getBillDao().queryBuilder();
        Where<Bills, Integer> where = queryBuilder.where();

        try {
            where.and(where.ne("bill_status", Integer.valueOf(3)),
                    where.ne("bill_status", Integer.valueOf(5)));
            queryBuilder.selectColumns("biller_name");
            List<Bills> results = queryBuilder.query();
            boolean flag = false;
            String lowerCaseMerchantName = merchantName.toLowerCase();
            // Matching runs in passes and stops at the first bill updated. First comes a pass by
            // last6 over every bill, then billers named inside the merchant name, then all the
            // others.
            if (!last6.isEmpty()) {

                for (Bills result : results) {
                    if (result.getCurrency() != null && !result.getCurrency().isEmpty()) {
                        if (!result.getCurrency().equalsIgnoreCase(maskedAccount)) {
                            continue;
                        }
                    }
                    flag = databaseManager.updateBillPaidIntoBillsTables(databaseManager, last6, result.getBillerName(),
                            amount, trantype, ref, transactionDate, true, needsUpdate, isMobileNumber, Web);
                    if (flag) {
                        return;
                    }
                }
            }

            for (Bills result : results) {
                String billName = result.getBillerName().toLowerCase();

                // A biller with an empty name is contained in every merchant name.
                if (lowerCaseMerchantName.toLowerCase().contains(billName)) {
                    if (result.getCurrency() != null && !result.getCurrency().isEmpty()) {
                        if (!result.getCurrency().equalsIgnoreCase(maskedAccount)) {
                            continue;
                        }
                    }
                    flag = databaseManager.updateBillPaidIntoBillsTables(databaseManager,
                            "", result.getBillerName(), amount, trantype, ref, transactionDate, false, needsUpdate, isMobileNumber, Web);
                    if (flag) {
                        return;
                    }
                }

            }

            // Fall back to the billers whose name does not appear in the merchant name
            for (Bills result : results) {
                String billerName = result.getBillerName().toLowerCase();

                if (!lowerCaseMerchantName.toLowerCase().contains(billerName)) {
                    if (result.getCurrency() != null && !result.getCurrency().isEmpty()) {

                        if (!result.getCurrency().equalsIgnoreCase(maskedAccount)) {
                            continue;
                        }
                    }

                    flag = databaseManager.updateBillPaidIntoBillsTables(databaseManager,
                            "", result.getBillerName(), amount, trantype, ref, transactionDate, false, needsUpdate, isMobileNumber, Web);
                    if (flag) {
                        return;
                    }
                }

            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            // Server reporting is skipped when no context is set.
            if(context!=null){
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder message = new StringBuilder("EXCEPTION 179: ");
                message.append(ex.getMessage());
                updateServerFlags.execute(message.toString());
            }
        }
    }

/*
 * Provide common storage & retrieve methods
 *
 */
/**
 * Matches a paid transaction to one bill, marks that bill paid (status 3) and relinks the expense
 * or transfer behind the payment. It returns true only when the bills row update changes a row,
 * and false when no bill matches, when the currency is BHD on the amount-matching path, or when a
 * SQLException occurs.
 */
public boolean updateBillPaidIntoBillsTables(DatabaseManager databaseManager, String accountNameWithoutTIDAppended, String BillerName, float amount, int TIDAppended, String bankNameOfSender,
		long exTransactionTimeStamp, boolean isCreditCardBillPaidWithoutBillAvailable, int category, boolean isBillSameObject, String exTransactionType) {

	try {
		QueryBuilder<Bills, Integer> billsQueryBuilder = databaseManager.getDatabaseHelper().getBillDao().queryBuilder();
		Where<Bills, Integer> where = billsQueryBuilder.where();

		String Hops = "";
		Bills bill = null;
		// amount_due may differ by 1, or by 0.01 in high-currency format. For example, 500 matches
		// 499..501, or 499.99..500.01.
		float allowance = 1f;
		boolean isHighCurrencyFormat = Utils.isHighCurrencyValue(context);
		if(isHighCurrencyFormat){
			allowance *= 0.01f;
		}

		UpdateBuilder<Bills, Integer> updateBuilder = databaseManager.getDatabaseHelper().getBillDao().updateBuilder();

		// On this path the bill is matched by account suffix and biller with no amount check.
		if(isCreditCardBillPaidWithoutBillAvailable) {
			//scenario 1 : bill available to update
			Hops = "ACT-BL-TID:"+TIDAppended;
			where.and(where.like("Account", "%" + accountNameWithoutTIDAppended), where.eq("biller_name", BillerName),
					where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
					where.ge("bill_due_time_in_millis", exTransactionTimeStamp),
					where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
							where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))));
			// Takes the newest generated bill whose due window still covers the transaction time.
			billsQueryBuilder.orderBy("bill_generate_time_in_millis", false);
			bill = billsQueryBuilder.queryForFirst();
			if (bill != null) {
				updateBuilder.where().eq("id", bill.getId());
			} else {
				// The fallback accepts bills due up to ten days (864,000,000 ms) before the
				// transaction and takes the oldest generated first.
				billsQueryBuilder.reset();
				where.reset();
				where = billsQueryBuilder.where();
				where.and(where.like("Account", "%" + accountNameWithoutTIDAppended), where.eq("biller_name", BillerName),
						where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
						where.ge("bill_due_time_in_millis", exTransactionTimeStamp - (10 * 24 * 60 * 60 * 1000L)),
						where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
								where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))));
				billsQueryBuilder.orderBy("bill_generate_time_in_millis", true);
				bill = billsQueryBuilder.queryForFirst();
				if (bill != null) {
					updateBuilder.where().eq("id", bill.getId());
				}
			}
		}else {
			//scenario 3 : no bill paid, but exp linked
			billsQueryBuilder.reset();
			where.reset();
			where = billsQueryBuilder.where();
			// This is a ±1% band used only for credit-card bills on this path. For example, 2500
			// gives 2475..2525.
			float minimumAmount = amount * (1-0.01f);
			float maximumAmount = amount * (1+0.01f);
			float Amount99Percent = minimumAmount;
			float Amount101Percent = maximumAmount;

			//if thousands, using allowance as 1
			if(amount%1000==0){
				Amount99Percent = amount-1f;
				Amount101Percent = amount+1f;
			}
			// The BHD check returns before any query, and only on this path.
			if(Utils.getConfiguredCurrency(context).equalsIgnoreCase("BHD")){
				return false;
			}
			// A credit-card transaction never pays a CREDIT CARD, SIP, EMI or LOAN bill here.
			if(exTransactionType.equalsIgnoreCase("Credit Card")){
				where.and(where.eq("biller_name", BillerName),
						where.between("amount_due", amount-allowance, amount+allowance),
						where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
						where.ge("bill_due_time_in_millis", exTransactionTimeStamp-(10*24*60*60*1000L)),
						where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
							where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
						where.ne("account_type", "Credit Card".toUpperCase()),
						where.ne("account_type", "SIP"),
						where.ne("account_type", "EMI"),
						where.ne("account_type", "LOAN"));

			}else{
				where.and(where.eq("biller_name", BillerName),
						where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
						where.ge("bill_due_time_in_millis", exTransactionTimeStamp-(10*24*60*60*1000L)),
						where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
								where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
						where.or(
								where.and(where.ne("account_type", "Credit Card".toUpperCase()), where.between("amount_due", amount - allowance, amount + allowance)),
								where.and(where.eq("account_type", "Credit Card".toUpperCase()), where.between("amount_due", Amount99Percent, Amount101Percent))));

			}
			billsQueryBuilder.orderBy("bill_generate_time_in_millis", false);
			// When the count is zero, bill stays null and the method returns false. Exactly one
			// match is taken directly, and more than one is narrowed below.
			long total = billsQueryBuilder.countOf();
			if(total == 1){
				bill = billsQueryBuilder.queryForFirst();
				if (bill != null) {
					updateBuilder.where().eq("id", bill.getId());
				}
			}else if(total > 1){
				// narrow down to bills still due at the transaction time
				if (exTransactionType.equalsIgnoreCase("Credit Card") ){
					// The builder is reset before every new where clause; otherwise conditions and
					// ordering from the previous query would carry over.
					billsQueryBuilder.reset();
					where.reset();
					where = billsQueryBuilder.where();

					where.and(where.eq("biller_name", BillerName),
							where.between("amount_due", amount - allowance, amount + allowance),
							where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
							where.ge("bill_due_time_in_millis", exTransactionTimeStamp),
							where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
									where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
							where.ne("account_type", "Credit Card".toUpperCase()),
							where.ne("account_type", "SIP"),
							where.ne("account_type", "EMI"),
							where.ne("account_type", "LOAN"));
				}else {
					billsQueryBuilder.reset();
					where.reset();
					where = billsQueryBuilder.where();
					where.and(where.eq("biller_name", BillerName),
							where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
							where.ge("bill_due_time_in_millis", exTransactionTimeStamp),
							where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
									where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
							where.or(
									where.and(where.between("amount_due", amount - allowance, amount + allowance), where.ne("account_type", "Credit Card".toUpperCase())),
									where.and(where.between("amount_due", Amount99Percent, Amount101Percent), where.eq("account_type", "Credit Card".toUpperCase()))));
				}
				// Ordering is re-added because the reset cleared it.
				billsQueryBuilder.orderBy("bill_generate_time_in_millis", false);
				long successMatchCount = billsQueryBuilder.countOf();
				if(successMatchCount >= 1){
					bill = billsQueryBuilder.queryForFirst();
					if (bill != null) {
						updateBuilder.where().eq("id", bill.getId());
					}
				}else {
					// nothing still due, fall back to bills due within the last ten days
					billsQueryBuilder.reset();
					where.reset();
					where = billsQueryBuilder.where();
					if (exTransactionType.equalsIgnoreCase("Credit Card")) {
						where.and(where.eq("biller_name", BillerName),
								where.between("amount_due", amount - allowance, amount + allowance),
								where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
								where.ge("bill_due_time_in_millis", exTransactionTimeStamp-(10*24*60*60*1000L)),
								where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
										where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
								where.ne("account_type", "Credit Card".toUpperCase()),
								where.ne("account_type", "SIP"),
								where.ne("account_type", "EMI"),
								where.ne("account_type", "LOAN"));
					} else {
						where.and(where.eq("biller_name", BillerName),
								where.le("bill_generate_time_in_millis", exTransactionTimeStamp),
								where.ge("bill_due_time_in_millis", exTransactionTimeStamp-(10*24*60*60*1000L)),
								where.or(where.and(where.ne("bill_status", 3), where.ne("bill_status", 5)),
										where.and(where.eq("bill_status", 3), where.eq("template_id_bill_paid", 0))),
								where.or(
										where.and(where.between("amount_due", amount - allowance, amount + allowance), where.ne("account_type", "Credit Card".toUpperCase())),
										where.and(where.between("amount_due", Amount99Percent, Amount101Percent), where.eq("account_type", "Credit Card".toUpperCase()))));
					}
					// The ten-day fallback takes the oldest generated bill first.
					billsQueryBuilder.orderBy("bill_generate_time_in_millis", true);
					bill = billsQueryBuilder.queryForFirst();
					if (bill != null) {
						updateBuilder.where().eq("id", bill.getId());
					}
				}
			}

		}

		if(bill != null) {
			String accountType = bill.getAccountType();
			String billReference = bankNameOfSender;
			// CREDIT CARD, EMI, SIP and LOAN bills turn the linked expense into a transfer; other
			// bill types keep it as an expense.
			if(accountType.equalsIgnoreCase("Credit Card") ||
					accountType.equalsIgnoreCase("EMI")||
					accountType.equalsIgnoreCase("SIP")||
					accountType.equalsIgnoreCase("LOAN")){
				// category is passed to queryForId on the transaction table, so it holds a
				// transaction id; -1 means no linked expense.
				if(category != -1) {
					Transaction tran = getDatabaseHelper().getTransactionDao().queryForId(category);
					Hops = "CC_E_S:TIDPOS:"+category;
					if(tran != null) {
						Hops = Hops + ", EX-BL-TID:" + category;
						String oldHops = tran.getHops();
						billReference = "Paid with " + tran.getBankName() + " " + tran.getAccount() + ", " + bankNameOfSender;
						String type1 = "TRANSFER";
						if (accountType.equalsIgnoreCase("Credit Card")) {
							accountType = "Credit Card";
							type1 = "Credit Card Payment";
						}
						String billNote = bill.getBillerName() + " - " + accountType + " Payment";
						// This only changes the in-memory hops. The contains checks below
						// therefore see the new prefix plus the old hops, and the auto-move update
						// writes this combined value.
						tran.setHops("EX-EX:"+category+" BID:"+bill.getId()+", "+oldHops);
						if(tran.isMovedByUser()){
							// A user-moved expense is only renamed when its hops carry a move
							// marker and its note differs, which prevents repeat rewrites.
							if((tran.getHops().contains("TYPEMV")||tran.getHops().contains("EXMV-TR-EXAVL"))&&!tran.getNote().equalsIgnoreCase(billNote)){
								UpdateBuilder<Transaction, Integer> expenseUpadteBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
								expenseUpadteBuilder.where().eq("id", tran.getId());

								expenseUpadteBuilder
										.updateColumnValue("note", billNote)
										.updateColumnValue("merchant_details", tran.getNote()+", "+tran.getMerchantDetails())
										.updateColumnValue("is_sent_to_server", false)
										.updateColumnValue("ack_template_id", bill.getTemplateIdBill())
										.updateColumnValue("ackTimestamp", bill.getBillDueTimeInMillis())
										.updateColumnValue("hops", "EX-BL-AUTOMV, "+tran.getHops());
								expenseUpadteBuilder.update();
							}
						} else {
							// The expense is detached and copied to transfers before the server is
							// told of the deletion and the row is deleted, so tran's fields are
							// still readable during the move.
							Utils.detachExpense(context, tran, "BP-DTCH");

							// Credit-card payments go into the Bills category; the other types go
							// into TRANSFER.
							this.moveTransactionToTransferTable(tran, "", type1.equalsIgnoreCase("Credit Card Payment")? "Bills":"TRANSFER",
									billNote, type1, bill.getTemplateIdBill(), bill.getBillDueTimeInMillis(), -1);

							Utils.sendDeletedDataToWeb(context, tran.getId(), "EXPENSE");
							getDatabaseHelper().getTransactionDao().delete(tran);
						}
					}
				}
			}

			// With a linked expense, the block above already handled the payment, so only the
			// no-expense case searches transfers.
			if(accountType.equalsIgnoreCase("Credit Card") ||
					accountType.equalsIgnoreCase("EMI")||
					accountType.equalsIgnoreCase("SIP")||
					accountType.equalsIgnoreCase("LOAN")){
				// with a linked expense the payment was already handled above
				if (category == -1) {
					UpdateBuilder<Transfers, Integer> trUpdateBuilder = databaseManager.getDatabaseHelper().getTransfersDao().updateBuilder();
					Where<Transfers, Integer> trWhere = trUpdateBuilder.where();
					QueryBuilder<Transfers, Integer> trQueryBuilder = this.getDatabaseHelper().getTransfersDao().queryBuilder();
					Where<Transfers, Integer> trQueryWhere = trQueryBuilder.where();
					// A transfer matches only on an amount within the allowance and the exact
					// transaction time. Notes already ending in " - <type> Payment" are excluded
					// so a transfer is not tagged twice.
					trQueryWhere.and(trQueryWhere.between("amount", amount - allowance, amount + allowance),
							trQueryWhere.eq("time_in_millis", exTransactionTimeStamp),
							trQueryWhere.not().like("note", "% - "+accountType+" Payment")
							);
					// Only an unambiguous single match is retagged; zero or several matches leave
					// transfers untouched and record CC_E_S:TIDNEG.
					if(trQueryBuilder.countOf()==1){
						Transfers tr = trQueryBuilder.queryForFirst();
						billReference = "Paid with " + tr.getBankName() + " " + tr.getAccount()+", "+bankNameOfSender;
						trWhere.eq("id", tr.getId());
						String note = tr.getNote();
						if(!note.isEmpty()){
							note = note+= ", " ;
						}
						String type = "TRANSFER";
						if (accountType.equalsIgnoreCase("Credit Card")) {
							accountType = "Credit Card";
							type = "Credit Card Payment";
						}
						trUpdateBuilder
								.updateColumnValue("type", type)
								.updateColumnValue("category", "Bills")
								.updateColumnValue("is_sent_to_server", false)
								.updateColumnValue("ack_template_id", bill.getTemplateIdBill())
								.updateColumnValue("ackTimestamp", bill.getBillDueTimeInMillis())
								.updateColumnValue("merchant_details", note+tr.getMerchantDetails())
								.updateColumnValue("hops", "TR-TR-BID:" + bill.getId()+", "+ tr.getHops())
								.updateColumnValue("note", bill.getBillerName() + " - " + accountType + " Payment");
						trUpdateBuilder.update();
						Hops = ", TR-BL-TID:" + "-1";
					}else{
						Hops = "CC_E_S:TIDNEG";
					}
				}
			}else{
				if (category != -1) {
					Transaction transaction = getDatabaseHelper().getTransactionDao().queryForId(category);
					Hops = "EX-BL-TID:" + category;
					if (transaction != null) { // If transaction is found
						UpdateBuilder<Transaction, Integer> expenseUpadteBuilder = databaseManager.getDatabaseHelper().getTransactionDao().updateBuilder();
						billReference = "Paid with " + transaction.getBankName() + " " + transaction.getAccount()+", "+bankNameOfSender;
						String note = transaction.getNote();
						if (!note.isEmpty()) note = note + ", ";
						note = note + transaction.getMerchantDetails();
						String oldHops = transaction.getHops();

						expenseUpadteBuilder.where().eq("id", transaction.getId());
						expenseUpadteBuilder
								.updateColumnValue("merchant_details", note)
								.updateColumnValue("is_sent_to_server", false)
								.updateColumnValue("ack_template_id", bill.getTemplateIdBill())
								.updateColumnValue("ackTimestamp", bill.getBillDueTimeInMillis())
								.updateColumnValue("hops", "EX-EX:" + category + " BID:" + bill.getId() + ", " + oldHops);
						// Only Misc expenses are recategorised to Bills; any other category is
						// kept.
						if(transaction.getCategory().equalsIgnoreCase("Misc")){
							expenseUpadteBuilder
									.updateColumnValue("category", "Bills");
						}
						// Mobile bills append the account to the note unless it already contains
						// the account type text.
						if(bill.getAccountType().equalsIgnoreCase("MOBILE BILL") && !bill.getAccount().contains(bill.getAccountType())){
							expenseUpadteBuilder.updateColumnValue("note", bill.getBillerName() + " - Bill Payment" + " (" + bill.getAccount() + ")");
						}else{
							expenseUpadteBuilder.updateColumnValue("note", bill.getBillerName() + " - Bill Payment");
						}
						expenseUpadteBuilder.update();
					}
				}
			}

			// Adding Account name while Bill is auto paid
			if (!accountNameWithoutTIDAppended.isEmpty()) {
				updateBuilder.updateColumnValue("Account", accountNameWithoutTIDAppended);
			}
			// New hops are prepended, so the most recent entry comes first.
			String oldHops = bill.getHops();
				// Update Bills Row
			updateBuilder
					.updateColumnValue("bill_status", 3)
					.updateColumnValue("bill_paid_time_in_millis", exTransactionTimeStamp)
					.updateColumnValue("amount_paid", amount)
					.updateColumnValue("template_id_bill_paid", TIDAppended)
					.updateColumnValue("bill_reference", billReference)
					.updateColumnValue("is_sent_to_server", false)
					.updateColumnValue("hops", Hops+", "+oldHops);
			int update = updateBuilder.update();
			// The next recurring bill is created only when the caller is not reusing the same bill
			// object.
			if(!isBillSameObject)
				this.addNextRecurringBill(bill.getId());
			return update != 0;
		}
	} catch (SQLException e) {
		e.printStackTrace();
		// Without a context the exception is only printed, and the method falls through to return
		// false.
		if (context != null) {
			UpdateServerFlags backgroundExecutor = new UpdateServerFlags(context, null);
			QueryHelper.logError(e, new StringBuilder("EXCEPTION 168: "), backgroundExecutor);
		}
	}
	return false;
    }

	/**
	 * Updates every category row with this name, then upserts the owner's budget. If the database
	 * update throws, the upsert is skipped, and all exceptions are discarded without signalling
	 * the caller.
	 */
	public void updateCategoryBudget(Category _category) {

	UpdateBuilder<Category, Integer> categoryUpdateBuilder = databaseHelper
		.getCategoryDao().updateBuilder();
	try {
	    categoryUpdateBuilder.where().eq("category", _category.getCategory());
	    categoryUpdateBuilder.updateColumnValue("category_budget", _category.getBudget());
	    categoryUpdateBuilder.update();
	    BudgetRepository.upsertCurrentOwnerCategoryBudget(context, _category.getCategory(), _category.getBudget());
	} catch (Exception e) {
	}
    }

    /**
     * Updates the mapping for this merchant, or inserts one when no row matched. The description
     * mapping is deleted only on insert.
     */
    public void updateCategoryInMerchantMappingTable(String categoryName, String accOrMerchant, String standardBillerName) {
        UpdateBuilder<MerchantMapping, Integer> updateBuilder = getDatabaseHelper().getMerchantMappingDao().updateBuilder();
        try {
            updateBuilder.updateColumnValue("category_name", categoryName).updateColumnValue("is_user_defined_category", true)
                    .updateColumnValue("standard_name", standardBillerName);
            updateBuilder.where().eq("merchant_name", accOrMerchant);
            int result = updateBuilder.update();
            if (result < 1) {
                MerchantMapping merchantMapping = new MerchantMapping();
                merchantMapping.setCategoryName(categoryName);
                merchantMapping.setMerchantName(accOrMerchant);
                merchantMapping.setStandardName(standardBillerName);
                merchantMapping.setIsUserDefinedCategory(true);
                databaseHelper.getMerchantMappingDao().create(merchantMapping);
                KhataAutoMappingHelper.deleteDescriptionMapping(context, accOrMerchant);
            }
        } catch (SQLException e) {
            // Errors are reported only when a context is set; otherwise they are dropped.
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 111: " + e.getMessage());
            }
        }
    }

    /**
     * Type 1 is a transaction, 2 a transfer and 3 a cash inflow. Any other type changes nothing,
     * and errors are swallowed. cn_amount receives multiplicationFactor as given.
     */
    public void updateCurrencyUnit(int id, int type, float multiplicationFactor) {

        try {
            if (type == 1) { //transaction
                UpdateBuilder<Transaction, Integer> transactionUpdateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
                transactionUpdateBuilder.where().eq("id", id);
                transactionUpdateBuilder.updateColumnValue("cn_amount", multiplicationFactor);
                transactionUpdateBuilder.update();
            } else if (type == 2) {
                UpdateBuilder<Transfers, Integer> transfersUpdateBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();
                transfersUpdateBuilder.where().eq("id", id);
                transfersUpdateBuilder.updateColumnValue("cn_amount", multiplicationFactor);
                transfersUpdateBuilder.update();
            } else if (type == 3) {
                UpdateBuilder<CashInFlow, Integer> cashInFlowUpdateBuilder = getDatabaseHelper().getCashInFlowDao().updateBuilder();
                cashInFlowUpdateBuilder.where().eq("id", id);
                cashInFlowUpdateBuilder.updateColumnValue("cn_amount", multiplicationFactor);
                cashInFlowUpdateBuilder.update();
            }
        } catch (Exception e) {
        }
    }

    public void updateDataIntoCategoryTable(Category category, String updatedCategoryName) {

        // A new name that differs only in letter case skips this cascade, so only the category row
        // itself is renamed.
        if (!category.getCategory().equalsIgnoreCase(updatedCategoryName)) {
            try {
                UpdateBuilder<Transaction, Integer> transactionUB = databaseHelper.getTransactionDao().updateBuilder();
                transactionUB.where().eq("category", category.getCategory());
                // Clearing is_sent_to_server marks each renamed transaction as unsent.
                transactionUB.updateColumnValue("category", updatedCategoryName).updateColumnValue("is_sent_to_server", false);
                transactionUB.update();

                UpdateBuilder<MerchantMapping, Integer> merchantMapUB = databaseHelper.getMerchantMappingDao().updateBuilder();
                merchantMapUB.where().eq("category_name", category.getCategory());
                merchantMapUB.updateColumnValue("category_name", updatedCategoryName);
                merchantMapUB.update();
                ReportCategoryExclusionRepository.renameCategoryPreference(context,
                        category.getCategory(),
                        updatedCategoryName);
            } catch (Exception e) {

            }
        }


        try {
            UpdateBuilder<Category, Integer> categoryUB = databaseHelper.getCategoryDao().updateBuilder();
            categoryUB.where().eq("category", category.getCategory());
            categoryUB.updateColumnValue("category", updatedCategoryName)
                    .updateColumnValue("category_color", category.getCategoryColor())
                    .updateColumnValue("image_name", category.getImageName());
            // A budget of 0 leaves the stored budget unchanged, so this method cannot set a budget
            // to 0.
            if (category.getBudget() != 0) {
                categoryUB.updateColumnValue("category_budget", category.getBudget());
            }
            categoryUB.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A value starting with "#" is a hashtag; anything else is a bank name used together with
     * account. A lone "#" and an empty string are ignored, and a null value throws.
     */
    public void updateFilterOutFlag(String bankOrHashTag, String account, boolean isFilterOut) {

        if (bankOrHashTag.equals("#") || bankOrHashTag.isEmpty())
            return;

        UpdateBuilder<Accounts, Integer> accountUB = getDatabaseHelper().getAccountsDao().updateBuilder();
        UpdateBuilder<Transaction, Integer> transactionUB = getDatabaseHelper().getTransactionDao().updateBuilder();
        UpdateBuilder<Transfers, Integer> transferUB = getDatabaseHelper().getTransfersDao().updateBuilder();
        UpdateBuilder<CashInFlow, Integer> cashInFlowUB = getDatabaseHelper().getCashInFlowDao().updateBuilder();
        UpdateBuilder<Bills, Integer> billUB = getDatabaseHelper().getBillDao().updateBuilder();

        try {
            String hashTags = DataHolder.getInstance().getPreferences(context).getString("filtered_hash_tags", "");
            if (hashTags == null)
                hashTags = "";

            if (!bankOrHashTag.startsWith("#")) {
                accountUB.where().eq("bank_name", bankOrHashTag).and().eq("account", account);
                accountUB.updateColumnValue("af", isFilterOut);
                accountUB.update();
            } else if (isFilterOut) {
                if (hashTags.isEmpty()) {
                    DataHolder.getInstance().getPreferences(context).edit()
                            .putString("filtered_hash_tags", bankOrHashTag.toLowerCase()).apply();
                } else {
                    DataHolder.getInstance().getPreferences(context).edit()
                            .putString("filtered_hash_tags", hashTags + bankOrHashTag.toLowerCase()).apply();
                }
            } else if (!hashTags.isEmpty()) {
                // Removal deletes every occurrence of the tag text exactly as passed.
                DataHolder.getInstance().getPreferences(context).edit()
                        .putString("filtered_hash_tags", hashTags.replace(bankOrHashTag, "")).apply();
            }

            if (!bankOrHashTag.startsWith("#")) {
                transactionUB.where().eq("bank_name", bankOrHashTag).and().eq("account", account);
            } else {
                // The tags column is matched against the normalized tag and merchant_details
                // against the raw tag. LIKE matches substrings, so "#food" also matches "#foodie".
                String normalizedTag = Utils.normalizeHashTagValue(bankOrHashTag);
                Where<Transaction, Integer> where = transactionUB.where();
                where.or(where.like("tags", "%" + normalizedTag + "%"),
                        where.like("merchant_details", "%" + bankOrHashTag + "%"));
            }
            transactionUB.updateColumnValue("fo", isFilterOut);
            transactionUB.updateColumnValue("is_sent_to_server", false);
            transactionUB.update();

            if (!bankOrHashTag.startsWith("#")) {
                transferUB.where().eq("bank_name", bankOrHashTag).and().eq("account", account);
            } else {
                String normalizedTag = Utils.normalizeHashTagValue(bankOrHashTag);
                Where<Transfers, Integer> where = transferUB.where();
                where.or(where.like("tags", "%" + normalizedTag + "%"),
                        where.like("merchant_details", "%" + bankOrHashTag + "%"));
            }
            transferUB.updateColumnValue("fo", isFilterOut);
            transferUB.updateColumnValue("is_sent_to_server", false);
            transferUB.update();

            if (!bankOrHashTag.startsWith("#")) {
                cashInFlowUB.where().eq("bank_name", bankOrHashTag).and().eq("account", account);
            } else {
                String normalizedTag = Utils.normalizeHashTagValue(bankOrHashTag);
                Where<CashInFlow, Integer> where = cashInFlowUB.where();
                where.or(where.like("tags", "%" + normalizedTag + "%"),
                        where.like("merchant_details", "%" + bankOrHashTag + "%"));
            }
            cashInFlowUB.updateColumnValue("fo", isFilterOut);
            cashInFlowUB.updateColumnValue("is_sent_to_server", false);
            cashInFlowUB.update();

            // Bills are matched by biller name only in the bank case; a hashtag never changes the
            // bill table.
            if (!bankOrHashTag.startsWith("#")) {
                billUB.where().eq("biller_name", bankOrHashTag).and().eq("Account", account);
                billUB.updateColumnValue("fo", isFilterOut);
                billUB.updateColumnValue("is_sent_to_server", false);
                billUB.update();
            }

            Utils.updateDataUpdateFlag(context);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies filtering for every account whose af flag is set. Each call also writes af as true
     * again and marks the matched rows unsent.
     */
    public void updateFilterOutFlagBulk() {

        QueryBuilder<Accounts, Integer> accountQB = getDatabaseHelper().getAccountsDao().queryBuilder();
        try {
            accountQB.where().eq("af", true);
            if (accountQB.countOf() > 0) {
                List<Accounts> accountList = accountQB.query();
                if (accountList.size() > 0) {
                    for (Accounts account : accountList) {
                        updateFilterOutFlag(account.getBankName(), account.getAccount(), true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateManualBill(Bills updatedBill) {
        try {
            UpdateBuilder<Bills, Integer> billUB = getDatabaseHelper().getBillDao().updateBuilder();
            Where<Bills, Integer> billWhere = billUB.where();
            if (updatedBill.getRecurringID() > 0) {
                // For a recurring series, amount and currency change only for bills generated at
                // or after this one. Earlier occurrences keep their amounts.
                billWhere.and(billWhere.eq("recurring_id", updatedBill.getRecurringID()), billWhere.ge("bill_generate_time_in_millis", updatedBill.getBillGenerateTimeInMillis()));
                billUB.updateColumnValue("amount_due", updatedBill.getAmountDue()).updateColumnValue("currency", updatedBill.getCurrency());
                billUB.update();
                // Both resets are needed, or the time bound and the amount columns would carry
                // into the second update.
                billWhere.reset();
                billUB.reset();
                // Name, account, image, type and colour are applied to every bill in the series.
                billUB.where().eq("recurring_id", updatedBill.getRecurringID());
                billUB.updateColumnValue("custom_image_id", updatedBill.getCustomImageID()).updateColumnValue("biller_name", updatedBill.getBillerName())
                        .updateColumnValue("account_type", updatedBill.getAccountType()).updateColumnValue("Account", updatedBill.getAccount()).updateColumnValue("custom_color_id", updatedBill.getCustomColorID());
                billUB.update();
            } else {
                // A recurringID of 0 or less means a single bill, which is matched by id.
                billWhere.eq("id", updatedBill.getId());
                billUB.updateColumnValue("amount_due", updatedBill.getAmountDue()).updateColumnValue("currency", updatedBill.getCurrency())
                        .updateColumnValue("custom_image_id", updatedBill.getCustomImageID()).updateColumnValue("biller_name", updatedBill.getBillerName())
                        .updateColumnValue("account_type", updatedBill.getAccountType()).updateColumnValue("Account", updatedBill.getAccount()).updateColumnValue("custom_color_id", updatedBill.getCustomColorID());
                billUB.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same type codes as updateCurrencyUnit.
     */
    public void updateSeenFlag(int id, int type) {

        try {
            if (type == 1) { //transaction
                UpdateBuilder<Transaction, Integer> transactionUpdateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
                transactionUpdateBuilder.where().eq("id", id);
                transactionUpdateBuilder.updateColumnValue("is_seen", true);
                transactionUpdateBuilder.update();
            } else if (type == 2) {
                UpdateBuilder<Transfers, Integer> transfersUpdateBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();
                transfersUpdateBuilder.where().eq("id", id);
                transfersUpdateBuilder.updateColumnValue("is_seen", true);
                transfersUpdateBuilder.update();
            } else if (type == 3) {
                UpdateBuilder<CashInFlow, Integer> cashInFlowUpdateBuilder = getDatabaseHelper().getCashInFlowDao().updateBuilder();
                cashInFlowUpdateBuilder.where().eq("id", id);
                cashInFlowUpdateBuilder.updateColumnValue("is_seen", true);
                cashInFlowUpdateBuilder.update();
            }
        } catch (Exception e) {
        }
    }

    /**
     * With isOverallMonth set, month and year are ignored and every unseen row is marked seen.
     */
    public void updateSeenFlagInCashInFlowTable(int month, int year, boolean isOverallMonth) {
        UpdateBuilder<CashInFlow, Integer> cashInFlowUB = getDatabaseHelper().getCashInFlowDao().updateBuilder();
        Where<CashInFlow, Integer> where = cashInFlowUB.where();
        try {
            cashInFlowUB.updateColumnValue("is_seen", true);
            if (isOverallMonth) {
                where.eq("is_seen", false);
            } else {
                where.and(where.eq("is_seen", false), where.eq("custom_month", month), where.eq("custom_year", year));
            }
            cashInFlowUB.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 131: " + e.getMessage());
            }
        }
    }

    /**
     * Income here means transfer rows whose type is "INCOME". updateSeenFlagInTransferTable
     * handles every other type.
     */
    public void updateSeenFlagInIncomeTable(int month, int year, boolean isOverallMonth) {
        UpdateBuilder<Transfers, Integer> transfersUB = getDatabaseHelper().getTransfersDao().updateBuilder();
        Where<Transfers, Integer> where = transfersUB.where();
        try {
            transfersUB.updateColumnValue("is_seen", true);
            if (!isOverallMonth) {
                where.and(where.eq("is_seen", false), where.eq("custom_month", month),
                        where.eq("custom_year", year), where.eq("type", "INCOME"));
            } else {
                where.and(where.eq("is_seen", false), where.eq("type", "INCOME"));
            }
            transfersUB.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 146: " + e.getMessage());
            }
        }
    }

    public void updateSeenFlagInTransactionTable(int month, int year, boolean isOverallMonth) {
        UpdateBuilder<Transaction, Integer> transactionUB = getDatabaseHelper().getTransactionDao().updateBuilder();
        Where<Transaction, Integer> where = transactionUB.where();
        try {
            transactionUB.updateColumnValue("is_seen", true);
            if (!isOverallMonth) {
                where.and(where.eq("is_seen", false), where.eq("custom_month", month), where.eq("custom_year", year));
            } else {
                transactionUB.where().eq("is_seen", false);
            }
            transactionUB.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 92: " + e.getMessage());
            }
        }
    }

    public void updateSeenFlagInTransferTable(int month, int year, boolean isOverallMonth) {
        UpdateBuilder<Transfers, Integer> transfersUB = getDatabaseHelper().getTransfersDao().updateBuilder();
        Where<Transfers, Integer> where = transfersUB.where();
        try {
            transfersUB.updateColumnValue("is_seen", true);
            if (!isOverallMonth) {
                where.and(where.eq("is_seen", false), where.eq("custom_month", month),
                        where.eq("custom_year", year), where.ne("type", "INCOME"));
            } else {
                where.and(where.eq("is_seen", false), where.ne("type", "INCOME"));
            }
            transfersUB.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 146: " + e.getMessage());
            }
        }
    }

    /**
     * There is no where clause, so every row in all four tables is marked unsent. Separate try
     * blocks let the other tables run when one fails.
     */
    public void updateSentFlagtoFalse() {
        UpdateBuilder<Bills, Integer> updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        UpdateBuilder<CashInFlow, Integer> updateBuilder1 = getDatabaseHelper().getCashInFlowDao().updateBuilder();
        UpdateBuilder<Transaction, Integer> updateBuilder2 = getDatabaseHelper().getTransactionDao().updateBuilder();
        UpdateBuilder<Transfers, Integer> updateBuilder3 = getDatabaseHelper().getTransfersDao().updateBuilder();
        try {
            updateBuilder.updateColumnValue("is_sent_to_server", false);
            updateBuilder.update();
        } catch (Exception e) {
        }
        try {
            updateBuilder1.updateColumnValue("is_sent_to_server", false);
            updateBuilder1.update();
        } catch (Exception e) {
        }
        try {
            updateBuilder2.updateColumnValue("is_sent_to_server", false);
            updateBuilder2.update();
        } catch (Exception e) {
        }
        try {
            updateBuilder3.updateColumnValue("is_sent_to_server", false);
            updateBuilder3.update();
        } catch (Exception e) {
        }
    }

    /**
     * Links accounts of the same bank whose balances agree by writing a shared parent key into
     * them. Nothing is linked if the bank has any manual account. The parent key is the bank name
     * followed by an account number, e.g. bank "ABC" with account "1234" gives "ABC1234".
     */
    public void updateSimilarAcntsBasedOnBalance(DatabaseManager databaseManager, float newBalance, String bankName, String account, String parentAccount, String accountType) {
        try {
            QueryBuilder<Accounts, Integer> accountsQB = databaseManager.getDatabaseHelper().getAccountsDao().queryBuilder();
            UpdateBuilder<Accounts, Integer> accountsUB = databaseManager.getDatabaseHelper().getAccountsDao().updateBuilder();
            accountsQB.where().eq("bank_name", bankName).and().eq("isManual", true);
            if (accountsQB.countOf() <= 0) {
                accountsQB.reset();
                // Candidates must share bank and type, must be neither this account nor its
                // parent, and must not already be linked to either. Their balance must lie within
                // 1 of newBalance, inclusive, so 500.0 matches 499.0 through 501.0.
                accountsQB.where().eq("bank_name", bankName).and().eq("account_type", accountType).and().ne("account", account).and().ne("account", parentAccount) //accNo
                        .and().not().like("parent_account", "%" + account + "%").and().not().like("parent_account", "%" + parentAccount + "%") //parentAcc
                        .and().between("balance_amount", newBalance - 1, newBalance + 1);
                if (accountsQB.countOf() > 0) {
                    List<Accounts> accountsList = accountsQB.query();
                    for (Accounts accounts : accountsList) {
                        String child = "", parent = "";
                        if (accounts.getParentAccount().isEmpty()) {
                            child = accounts.getAccount();
                            // When parentAccount is "###", this account becomes the parent.
                            // Otherwise the candidate joins this account's existing parent.
                            if (parentAccount.equalsIgnoreCase("###")) {
                                parent = bankName + account;
                            } else {
                                parent = bankName + parentAccount;
                            }
                        } else {
                            parent = accounts.getParentAccount();
                            // A candidate that already has a parent can only take in this account
                            // when this account has no parent of its own.
                            if (parentAccount.equalsIgnoreCase("###")) {
                                child = account;
                            } else {
                                // Both sides already have parents, so this ends the whole loop and
                                // any later candidates stay unlinked.
                                break;
                            }
                        }
                        // The builder is reused for each candidate, and reset drops the previous
                        // where clause and column values.
                        accountsUB.reset();
                        // Excluding the parent's own account number keeps an account from becoming
                        // its own parent.
                        accountsUB.where().eq("bank_name", bankName).and().eq("account", child).and().ne("account", parent.replace(bankName, ""));
                        accountsUB.updateColumnValue("parent_account", parent).updateColumnValue("hops", "FL_BAL");
                        accountsUB.update();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateStatusToAutoCancelIfBillTransactionExist(String billerName, String account, long dueBillTimeInMillis, String metaData) {
        try {
            UpdateBuilder<Bills, Integer> billUpdateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
            Where<Bills, Integer> where = billUpdateBuilder.where();
            // Single-account billers are matched by name alone; all other billers must match the
            // account too.
            if (Utils.isSingleAccountBiller(metaData, billerName)) {
                where.and(where.ne("bill_status", 3), where.ne("bill_status", 4),
                        where.ne("bill_status", 5), where.eq("biller_name", billerName),
                        where.le("bill_due_time_in_millis", dueBillTimeInMillis));
            } else {
                where.and(where.ne("bill_status", 3), where.ne("bill_status", 4),
                        where.ne("bill_status", 5), where.eq("biller_name", billerName),
                        where.eq("Account", account), where.le("bill_due_time_in_millis", dueBillTimeInMillis));
            }
            // Statuses 3, 4 and 5 are left alone. Every other matching bill due on or before
            // dueBillTimeInMillis becomes 4, with paid time 0 and the "BL-AUTOC ACT" hops tag.
            billUpdateBuilder.updateColumnValue("bill_status", 4).updateColumnValue("bill_paid_time_in_millis", 0)
                    .updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "BL-AUTOC ACT");
            billUpdateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 153: " + e.getMessage());
            }
        }
    }

    /**
     * The cutoff is 00:00:00.001 today, moved back one month. Calendar clamps the day, so a run on
     * the 31st lands on the 30th when the previous month has 30 days.
     */
    public void updateStatusToAutoCancelOfOldBill() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 1);
        cal.add(Calendar.MONTH, -1);
        final long today = cal.getTimeInMillis();
        UpdateBuilder<Bills, Integer> billUpdateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        Where<Bills, Integer> where = billUpdateBuilder.where();
        try {
            billUpdateBuilder.updateColumnValue("bill_status", 4);
            billUpdateBuilder.updateColumnValue("bill_paid_time_in_millis", 0);
            billUpdateBuilder.updateColumnValue("is_sent_to_server", false);
            where.and(where.lt("bill_due_time_in_millis", today), where.ne("bill_status", 4),
                    where.ne("bill_status", 3), where.ne("bill_status", 5));
            billUpdateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 164: " + e.getMessage());
            }
        }
    }

/*
 * Query and update helpers over the bill, merchant mapping, transaction, transfer, temp SMS and
 * transaction type tables. Errors are reported through UpdateServerFlags with a tagged message
 * only when context is set; otherwise they are only printed or dropped.
 */
    /**
     * For each biller_name and Account pair that has bills with status 4, finds the bill generated
     * most recently. The other status-4 bills of that pair, due no later than it, are set to 3 and
     * get "Auto Paid:BillID <id>" in hops. The newest bill keeps its own status.
     */
    public void updateStatusToAutoPaid(boolean is_update_server){

        QueryBuilder<Bills, Integer> queryBuilder = getDatabaseHelper().getBillDao().queryBuilder();
        Where where = queryBuilder.where();
        try {

            where.eq("bill_status", 4);
            // Grouping returns one row per biller and account, so each pair is handled once.
            queryBuilder.groupBy("biller_name").groupBy("Account");

            List<Bills> bills = queryBuilder.query();

            for (Bills bill : bills) {

                // Clears the status filter and grouping from the first query. The loop walks the
                // list that was already loaded.
                queryBuilder.reset();
                where.reset();
                where = queryBuilder.where();
                where.and(where.eq("biller_name", bill.getBillerName()),where.eq("Account", bill.getAccount()));
                // Newest generated bill first. It is chosen among bills of every status, not only
                // status 4.
                queryBuilder.orderBy("bill_generate_time_in_millis", false);
                //If There is a Bill
                if (queryBuilder.countOf()>0){
                    Bills latestBill = queryBuilder.queryForFirst();
                    UpdateBuilder<Bills, Integer> updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
                    Where updateWhere = updateBuilder.where();
                    updateWhere.and(updateWhere.eq("bill_status", 4)
                            , updateWhere.eq("biller_name", bill.getBillerName())
                            , updateWhere.eq("Account", bill.getAccount())
                            ,updateWhere.le("bill_due_time_in_millis",latestBill.getBillDueTimeInMillis()),updateWhere.ne("id",latestBill.getId()));
                    updateBuilder.updateColumnValue("bill_status", 3).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops","Auto Paid"+":"+"BillID "+latestBill.getId());
                    updateBuilder.update();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 166: " + e.getMessage());}

        }

    }

    public void updateStatusToBillDue(){
        UpdateBuilder<Bills, Integer> updateBuilder;
        Where where;

         // The window starts at today's 00:00:00.001 local time and ends at the same instant five
         // days later; between includes both ends.
         Calendar s2 = Calendar.getInstance();
        s2.set(Calendar.HOUR_OF_DAY, 0);
        s2.set(Calendar.MINUTE, 0);
        s2.set(Calendar.SECOND, 0);
        s2.set(Calendar.MILLISECOND, 1);
        long startDate = s2.getTimeInMillis();


        s2.add(Calendar.DAY_OF_YEAR,5);
        long endDate = s2.getTimeInMillis();
        updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        where = updateBuilder.where();
        try {
            where.and(where.between("bill_due_time_in_millis",startDate,endDate),where.ne("bill_status", 4),where.ne("bill_status", 3)
                    ,where.ne("bill_status", 5),where.ne("bill_status", 1),where.ne("bill_status", 2));
            // Only bills whose status is none of 1 to 5 move to 1.
            updateBuilder.updateColumnValue("bill_status",  1);
            updateBuilder.updateColumnValue("is_sent_to_server", false);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 165: " + e.getMessage());}
        }
    }

    public void updateStatusToBillOverDue(){
        Calendar s2 = Calendar.getInstance();
        s2.set(Calendar.HOUR_OF_DAY, 0);
        s2.set(Calendar.MINUTE, 0);
        s2.set(Calendar.SECOND, 0);
        s2.set(Calendar.MILLISECOND, 1);
        long s2InMillis = s2.getTimeInMillis();
        UpdateBuilder<Bills, Integer> updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        Where where = updateBuilder.where();
        try {
            // Bills due before today's 00:00:00.001 move to 2 unless their status is 2, 3, 4 or 5.
            updateBuilder.updateColumnValue("bill_status", 2);
            updateBuilder.updateColumnValue("is_sent_to_server", false);
            where.and(where.lt("bill_due_time_in_millis",s2InMillis),where.ne("bill_status", 4),where.ne("bill_status", 3)
                            ,where.ne("bill_status", 5),where.ne("bill_status", 2));
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 163: " + e.getMessage());}
        }
        // Runs even when the status update threw.
        addRecurringBills();
    }

    public void updateStdNameInMerchantMappingTable(String oldStdName, String newStdName) {
        UpdateBuilder<MerchantMapping, Integer> updateBuilder = getDatabaseHelper().getMerchantMappingDao().updateBuilder();
        try {
            updateBuilder.where().eq("standard_name", oldStdName);
            updateBuilder.updateColumnValue("standard_name",  newStdName);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 111d: " + e.getMessage());}
        }
    }

    /**
     * Adds or removes "#subscription" on every transaction and transfer whose note contains the
     * given text. A % or _ in note acts as a LIKE wildcard. If the filter check throws, nothing is
     * changed. Rows are read and written through the manager for the given context.
     */
    public void updateSubscriptionHashTag(Context context,boolean isAddTag,String note){
        boolean isFilteredTransaction;
        if (isAddTag) {
            try {
                isFilteredTransaction = Utils.isFilteredHashTag(context, "#subscription");
            } catch (Exception e) {
                return;
            }
        } else {
            isFilteredTransaction = false;
        }
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            QueryBuilder<Transaction, Integer> queryBuilder = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
            queryBuilder.where().like("note", "%" + note + "%");
            List<Transaction> transactions = queryBuilder.query();
            if (transactions != null) {
                UpdateBuilder<Transaction, Integer> updateBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao().updateBuilder();
                for (Transaction transaction1 : transactions) {
                    if (isAddTag) {

                        String newHashTags = Utils.addHashTagToTags(transaction1.getTags(), "#subscription");

                        updateBuilder.where().eq("id",transaction1.getId());

                        // This check ignores case, but removal strips only the exact lowercase
                        // tag.
                        if (!transaction1.getMerchantDetails().toLowerCase().contains("#subscription")) {
                            updateBuilder.updateColumnValue("merchant_details", transaction1.getMerchantDetails() + " " + "#subscription");
                        }
                        updateBuilder.updateColumnValue("tags", newHashTags);
                        if(isFilteredTransaction){
                            // Removing the tag leaves fo as it is.
                            updateBuilder.updateColumnValue("fo",true);
                        }
                        updateBuilder.update();

                    } else {

                        String newHashTags = Utils.removeHashTagFromTags(transaction1.getTags(), "#subscription");
                        updateBuilder.where().eq("id",transaction1.getId());
                        updateBuilder.updateColumnValue("merchant_details", transaction1.getMerchantDetails().replace("#subscription", ""));
                        updateBuilder.updateColumnValue("tags", newHashTags);
                        updateBuilder.update();
                    }
                    // Clears the id filter and column values so they do not carry over to the next
                    // row.
                    updateBuilder.reset();
                }
            }
        } catch (Exception e) {
            // A failure on the transactions still lets the transfers be updated
        }

        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            QueryBuilder<Transfers, Integer> queryBuilder1 = databaseManager.getDatabaseHelper().getTransfersDao().queryBuilder();
            queryBuilder1.where().like("note", "%" + note + "%");
            List<Transfers> transfersList = queryBuilder1.query();
            if (transfersList != null) {

                UpdateBuilder<Transfers, Integer> updateBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao().updateBuilder();
                for (Transfers transfer : transfersList) {
                    if (isAddTag) {

                        String newHashTags = Utils.addHashTagToTags(transfer.getTags(), "#subscription");

                        updateBuilder.where().eq("id",transfer.getId());

                        if (!transfer.getMerchantDetails().toLowerCase().contains("#subscription")) {
                            updateBuilder.updateColumnValue("merchant_details", transfer.getMerchantDetails() + " " + "#subscription");
                        }
                        updateBuilder.updateColumnValue("tags", newHashTags);
                        if(isFilteredTransaction) {
                            updateBuilder.updateColumnValue("fo", true);
                        }
                        updateBuilder.update();

                    } else {
                        String newHashTags = Utils.removeHashTagFromTags(transfer.getTags(), "#subscription");
                        updateBuilder.where().eq("id",transfer.getId());
                        updateBuilder.updateColumnValue("merchant_details", transfer.getMerchantDetails().replace("#subscription", ""));
                        updateBuilder.updateColumnValue("tags", newHashTags);
                        updateBuilder.update();
                    }
                    updateBuilder.reset();
                }

            }
        } catch (Exception e) {
            // Failures here are ignored
        }
    }

    public void updateTempSmsTable(ArrayList<Integer> ids, boolean isAutomated) {
        UpdateBuilder<TempSms, Integer> updateBuilder = getDatabaseHelper().getTempSmsDao().updateBuilder();
        Where where = updateBuilder.where();
        try {
            updateBuilder.updateColumnValue("isSmsParsed",  true);
            // au is written only for automated runs; otherwise the stored value stays.
            if(isAutomated){
                updateBuilder.updateColumnValue("au",  1);}
            where.in("id", ids);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 101: " + e.getMessage());}
        }
    }

    public void updateTransactionType(String note,String sourceType,String type){
        UpdateBuilder<TransactionType, Integer> updateBuilder = databaseHelper.getTransactionTypesDao().updateBuilder();
        Where where = updateBuilder.where();
        List<String> expenseType = new ArrayList<>(Arrays.asList("EXPENSE",
                "WALLET EXPENSE",
                "TRANSFER",
                "Credit Card Payment",
                "WALLET RECHARGE"));
        try {
            // type must equal one of these strings exactly, case included, and a type in neither
            // list changes nothing. Only rows whose source_type is in the same group are updated,
            // so an expense type never overwrites an income row.
            if(expenseType.contains(type)) {

                where.and(where.eq("note", note), where.in("source_type",expenseType));
                // Credit card payments and wallet recharges are written with type TRANSFER. If the
                // source type is TRANSFER for them, nothing is changed.
                if(type.equalsIgnoreCase("Credit Card Payment") || type.equalsIgnoreCase("WALLET RECHARGE") ){
                    if(sourceType.equalsIgnoreCase("TRANSFER")){
                        return;
                    }
                    updateBuilder.updateColumnValue("type",  "TRANSFER");
                }else{
                    updateBuilder.updateColumnValue("type",  type);
                }
                updateBuilder.updateColumnValue("source_type",  sourceType)
                        .updateColumnValue("is_user_defined",  true);
                updateBuilder.update();
            }else{
                List<String> incomeType = new ArrayList<>(Arrays.asList("WALLET TRANSFER IN",
                        "INCOME",
                        "CASHBACK",
                        "REFUND"));
                if(incomeType.contains(type)) {
                    where.and(where.eq("note", note), where.in("source_type",incomeType));

                    updateBuilder.updateColumnValue("type",  type).updateColumnValue("source_type",  sourceType)
                            .updateColumnValue("is_user_defined",  true);
                    updateBuilder.update();
                }else{
                    return;
                }
            }
            // Runs the same update again. rowsAffected counts the rows that match the note and
            // type group, so zero means no mapping exists for this note and a new one is inserted.
            long rowsAffected = updateBuilder.update();

            if(rowsAffected<1){

                // The inserted row keeps type exactly as passed, so "Credit Card Payment" and
                // "WALLET RECHARGE" are stored as they are here. The update path stores them as
                // "TRANSFER".
                TransactionType transactionType = new TransactionType();
                transactionType.setNote(note);
                transactionType.setSourcetype(sourceType);
                transactionType.setType(type);
                transactionType.setIsUserDefined(true);
                databaseHelper.getTransactionTypesDao().create(transactionType);

            }
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 631a: " + e.getMessage());}
        }
    }

    public boolean updateTransferIfExist(long ackId,long timeInMillis,float amount,String standardName,String accountNumber,int ack_template_id,String accountType,int sourceType,boolean isInstantNotification,String currency){

        QueryBuilder<Transfers, Integer> queryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        Where where = queryBuilder.where();
        // 5 * 24 * 60 * 60 * 1000 is 432,000,000, which still fits in int arithmetic. A transfer
        // can match if it falls between five days before timeInMillis and one hour after it.
        long timeInMillis5DayOld = timeInMillis - (5 * 24 * 60 * 60 * 1000);
        long timeInMillis1HourHead = timeInMillis + (60 * 60 * 1000);
        try {
            // Amounts match within ±0.5, so 100.0 matches anything from 99.5 to 100.5, both ends
            // included. OMR and BHD use three decimal places, so for them the window narrows to
            // ±0.005.
            float offset = 0.5f;

            if(currency.equalsIgnoreCase("OMR") || currency.equalsIgnoreCase("BHD")){
                offset = 0.005f;
            }

                queryBuilder.reset();
                where.reset();

                Where where1 = queryBuilder.where();

                float leftLimit = amount - offset;
                float rightLimit = amount + offset;

                Where betweenAmount = where1.between("amount", leftLimit, rightLimit);

                // The NOT LIKE skips transfers whose note already ends in " - <accountType>
                // Payment", as this method writes it. A transfer already rewritten for this
                // account type is not matched again.
                where1.and(betweenAmount, where1.between("time_in_millis", timeInMillis5DayOld, timeInMillis1HourHead), where1.eq("type", "TRANSFER"), where1.eq("is_cancelled", false),where1.not().like("note","% - "+accountType+" Payment"));

                queryBuilder.orderBy("time_in_millis", false);

                if (queryBuilder.countOf() > 0) {

                    Transfers latestTransfer = queryBuilder.queryForFirst();
                    // A transfer the user created or moved still counts as a match and returns
                    // true, but it is left unchanged and no notification is sent.
                    if(latestTransfer.isCreatedByUser() || latestTransfer.isMovedByUser()){
                        return true;
                    }
                    String oldMerchantDetails = latestTransfer.getMerchantDetails();
                    String oldNote = latestTransfer.getNote();
                    String s1 = latestTransfer.getHops();

                    UpdateBuilder<Transfers, Integer> transferIntegerUpdateBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();

                    transferIntegerUpdateBuilder.where().eq("id",latestTransfer.getId());
                    // If the old note is the bare "TRANSFER" or already appears in the merchant
                    // details, only the counterparty is appended, and only when its account number
                    // is not yet there. Otherwise the old note is carried into the new details.
                    // Example: bank "abc", details "A/c 12", standard name "card co" and account
                    // "9876" give "ABC A/c 12, CARD CO 9876".
                    if(oldNote.equalsIgnoreCase("TRANSFER") || oldMerchantDetails.contains(oldNote)){

                        if (!oldMerchantDetails.contains(accountNumber)) {
                            String newMerchantDetails = latestTransfer.getBankName().toUpperCase() + " " + oldMerchantDetails + ", " + standardName.toUpperCase() + " " + accountNumber;
                            transferIntegerUpdateBuilder.updateColumnValue("merchant_details", newMerchantDetails);
                        }
                    }else{

                        String newMerchantDetails = latestTransfer.getBankName().toUpperCase() + " " + oldMerchantDetails + " " + oldNote + ", " + standardName.toUpperCase()  + " " + accountNumber;
                        transferIntegerUpdateBuilder.updateColumnValue("merchant_details", newMerchantDetails);
                    }

                    String type;
                    if(accountType.equalsIgnoreCase("Credit Card")){
                        type = "Credit Card Payment";
                        // Fixes the casing, so the note reads "<standardName> - Credit Card
                        // Payment" even when accountType arrived as "credit card".
                        accountType = "Credit Card";
                    }else{
                        type = "TRANSFER";
                    }

                    String note = standardName+" - "+accountType+" Payment";
                    transferIntegerUpdateBuilder.updateColumnValue("note", note);
                    transferIntegerUpdateBuilder.updateColumnValue("type", type);
                    transferIntegerUpdateBuilder.updateColumnValue("category", type.equalsIgnoreCase("Credit Card Payment") ? "Bills": "TRANSFER");
                    transferIntegerUpdateBuilder.updateColumnValue("is_sent_to_server",false);
                    transferIntegerUpdateBuilder.updateColumnValue("ack_template_id",ack_template_id);
                    transferIntegerUpdateBuilder.updateColumnValue("ackTimestamp",ackId);
                    transferIntegerUpdateBuilder.updateColumnValue("s2",sourceType);
                    // Puts this step's marker in front of the existing hops trail instead of
                    // replacing it.
                    transferIntegerUpdateBuilder.updateColumnValue("hops","BA-TR-TID"+latestTransfer.getId()+", "+s1);

                    transferIntegerUpdateBuilder.update();

                    // The notification uses the stored transfer's currency and amount, not the
                    // values passed in. It is sent only when isInstantNotification is false and
                    // instant alerts are enabled.
                    if(!isInstantNotification && Utils.isInstaAlertEnabled(context)){

                        MyNotifications myNotifications = new MyNotifications();
                        String title = Utils.formatInstantNotificationTitle(context,latestTransfer.getCurrency(), latestTransfer.getAmount(),note);
                        String account = Utils.formatDisplayAccount(latestTransfer.getBankName(),latestTransfer.getAccount());
                        myNotifications.sendTransactionNotification(title,account,latestTransfer.getId(),"Credit Card Payment","NON EXPENSE",latestTransfer.getSmsTimeStamp(),true, context);
                    }
                    return true;
                }else{
                    return false;
                }
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 140: " + e.getMessage());}
        }
        return false;
    }

    /**
     * Clears is_sent_to_server together with writing the new type and category. A failure here is
     * reported but not printed.
     */
    public void updateTypeInTransferTableCategory(int id, String type, String category) {
        UpdateBuilder<Transfers, Integer> updateBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();
        try {
            updateBuilder.where().eq("id",id);
            updateBuilder.updateColumnValue("type", type).updateColumnValue("category", category).updateColumnValue("is_sent_to_server", false);
            updateBuilder.update();
        } catch (SQLException e) {

            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 92.a: " + e.getMessage());}

        }

    }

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

    private static final String CASH_BANK_NAME = "Cash";

    /**
     * Returns a non-cash expense total in one of three ways. With both unclassified lists given,
     * it sums matching rows one by one. For the current month it takes one SUM up to now.
     * Otherwise it takes a SUM over the window and then corrects it for cashbacks and refunds
     * whose mapped transaction lies outside the window.
     */
    public float fetchSumOfNonCashExpenses(Context context, long startTimeInMillis, long endTimeInMillis, boolean isCurrentMonth, List<String> couldntClassifyBanks, List<String> couldntClassifyAccountNames) {
        float total = 0;

        QueryBuilder<Transaction, Integer> queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where where = queryBuilder.where();
        total = 0;

        Calendar calendar = Calendar.getInstance();

        try {
            String cashBankName = DataHolder.getInstance().getPreferences(context).getBoolean("prefExcludeCIHFromReports", false) ? "" : CASH_BANK_NAME;

            // The two lists are parallel: bank j pairs with account name j. Both must be non-null
            // and non-empty for this path; otherwise the SUM paths below are used.
            if (couldntClassifyBanks != null && couldntClassifyAccountNames != null && couldntClassifyBanks.size() != 0 && couldntClassifyAccountNames.size() != 0) {
                Where<Transaction, Integer> excludeFilter = ExpenseReportQueryHelper.addCategoryExclusionWhere(context, where);
                if (excludeFilter == null) {
                    where.and(
                            where.between("time_in_millis", startTimeInMillis, endTimeInMillis),
                            where.ne("bank_name", cashBankName),
                            where.in("bank_name", couldntClassifyBanks),
                            where.eq("is_cancelled", false),
                            where.eq("fo", false),
                            where.eq("reim", 0)
                    );
                } else {
                    where.and(
                            where.between("time_in_millis", startTimeInMillis, endTimeInMillis),
                            where.ne("bank_name", cashBankName),
                            where.in("bank_name", couldntClassifyBanks),
                            where.eq("is_cancelled", false),
                            where.eq("fo", false),
                            where.eq("reim", 0),
                            excludeFilter
                    );
                }
                List<Transaction> list2 = queryBuilder.query();

                // The loop runs over the bank list's length, so the account list must be at least
                // as long or get(j) throws.
                int length = couldntClassifyBanks.size();
                for (Transaction t : list2) {
                    for (int j = 0; j < length; j++) {
                        if (couldntClassifyBanks.get(j).equalsIgnoreCase(t.getBankName()) && couldntClassifyAccountNames.get(j).equalsIgnoreCase(t.getAccount())) {
                            boolean processed = false;
                            // A cashback or refund with no mapping (-1) falls to the else branch
                            // and is always counted.
                            if ((t.getType().equalsIgnoreCase("CASHBACK") || t.getType().equalsIgnoreCase("REFUND")) && t.getMappedTrxnID() != -1) {
                                // a mapped cashback or refund counts only when its expense is in the same result
                                for (Transaction temp : list2) {
                                    if (temp.getId() == t.getMappedTrxnID() && (temp.getType().equalsIgnoreCase("EXPENSE") || temp.getType().equalsIgnoreCase("WALLET EXPENSE"))) {
                                        processed = true;
                                        break;
                                    }
                                }
                            } else {
                                if ((t.getType().equalsIgnoreCase("EXPENSE") || t.getType().equalsIgnoreCase("WALLET EXPENSE")) && t.getMappedTrxnID() != -1) {
                                    boolean mappedInList = false;
                                    for (Transaction temp : list2) {
                                        if (temp.getId() == t.getMappedTrxnID() && (temp.getType().equalsIgnoreCase("CASHBACK") || temp.getType().equalsIgnoreCase("REFUND"))) {
                                            mappedInList = true;
                                            break;
                                        }
                                    }
                                    if (!mappedInList) {
                                        // reset() rebuilds the shared builder for a lookup by id.
                                        // list2 was already fetched, so the outer loops are
                                        // unaffected.
                                        queryBuilder.reset();
                                        where.reset();

                                        where = queryBuilder.where();
                                        where.and(
                                                where.eq("id", t.getMappedTrxnID()),
                                                where.or(
                                                        where.eq("type", "CASHBACK"),
                                                        where.eq("type", "REFUND")
                                                )
                                        );

                                        // An id lookup gives 0 or 1 rows. The mapped cashback or
                                        // refund is added only when it exists and is not excluded
                                        // from reports.
                                        if (queryBuilder.countOf() == 1) {
                                            Transaction t2 = queryBuilder.queryForFirst();

                                            if (!ExpenseReportQueryHelper.isTransactionExcludedFromReports(context, t2)) {
                                                total += t2.getCurrencyNeutralAmount();
                                            }
                                        }
                                    }
                                }
                                processed = true;
                            }

                            if (processed) {
                                total += t.getCurrencyNeutralAmount();
                            }
                            // Stop at the first matching bank/account pair so a transaction is
                            // counted once even if the pair repeats in the lists.
                            break;
                        }
                    }
                }
                return total;
            }

            // This path ignores startTimeInMillis and endTimeInMillis. It sums every matching row
            // up to now with no lower bound and makes no cashback or refund correction.
            if (isCurrentMonth) {
                Where<Transaction, Integer> excludeFilter = ExpenseReportQueryHelper.addCategoryExclusionWhere(context, where);
                if (excludeFilter == null) {
                    where.and(

                            where.ne("bank_name", cashBankName),
                            where.eq("is_cancelled", false),
                            where.eq("fo", false),
                            where.eq("reim", 0),
                            where.le("time_in_millis", calendar.getTimeInMillis())
                    );
                } else {
                    where.and(
                            where.ne("bank_name", cashBankName),
                            where.eq("is_cancelled", false),
                            where.eq("fo", false),
                            where.eq("reim", 0),
                            where.le("time_in_millis", calendar.getTimeInMillis()),
                            excludeFilter
                    );
                }
                queryBuilder.selectRaw("SUM( cn_amount)");
                // countOf() guards against running SUM over no rows, which gives NULL in SQL; 0 is
                // returned instead.
                return queryBuilder.countOf() > 0 ? Utils.getRawResultValue(queryBuilder.queryRaw()) : 0;
            } else {

                Where<Transaction, Integer> excludeFilter = ExpenseReportQueryHelper.addCategoryExclusionWhere(context, where);
                if (excludeFilter == null) {
                    where.and(
                            where.between("time_in_millis", startTimeInMillis, endTimeInMillis),
                            where.ne("bank_name", cashBankName),
                            where.eq("is_cancelled", false),
                            where.eq("fo", false),
                            where.eq("reim", 0),
                            where.le("time_in_millis", calendar.getTimeInMillis())
                    );
                } else {
                    where.and(
                            where.between("time_in_millis", startTimeInMillis, endTimeInMillis),
                            where.ne("bank_name", cashBankName),
                            where.eq("is_cancelled", false),
                            where.eq("fo", false),
                            where.eq("reim", 0),
                            where.le("time_in_millis", calendar.getTimeInMillis()),
                            excludeFilter
                    );
                }
                // Rows are fetched before selectRaw, because after it the builder selects only the
                // SUM column.
                List list2 = queryBuilder.query();
                queryBuilder.selectRaw("SUM( cn_amount)");
                if (queryBuilder.countOf() > 0) {
                    total = Utils.getRawResultValue(queryBuilder.queryRaw());
                } else total = 0;

                Transaction t;

                for (Iterator iterator = list2.iterator(); iterator.hasNext(); ) {
                    t = (Transaction) iterator.next();
                    // A cashback or refund is already inside the SUM. If its mapped expense is not
                    // in the window, it is taken back out.
                    if (t.getType().equalsIgnoreCase("CASHBACK") || t.getType().equalsIgnoreCase("REFUND")) {
                        if (t.getMappedTrxnID() != -1) {
                            boolean processed = false;

                            for (Iterator iterator2 = list2.iterator(); iterator2.hasNext(); ) {
                                Transaction temp = (Transaction) iterator2.next();
                                if (temp.getId() == t.getMappedTrxnID() && (temp.getType().equalsIgnoreCase("EXPENSE") || temp.getType().equalsIgnoreCase("WALLET EXPENSE"))) {
                                    processed = true;
                                    break;
                                }
                            }
                            if (!processed) {
                                total += -t.getCurrencyNeutralAmount();
                            }
                        }
                    } else if (t.getType().equalsIgnoreCase("EXPENSE") || t.getType().equalsIgnoreCase("WALLET EXPENSE")) {
                        if (t.getMappedTrxnID() != -1) {
                            // Resetting drops the SUM select and the window filter. The total is
                            // already read, and later iterations rebuild the lookup each time.
                            queryBuilder.reset();
                            where.reset();

                            where = queryBuilder.where();
                            where.and(
                                    where.eq("id", t.getMappedTrxnID()),
                                    where.or(
                                            where.eq("type", "CASHBACK"),
                                            where.eq("type", "REFUND")),
                                    where.not().between("time_in_millis", startTimeInMillis, endTimeInMillis)
                            );

                            if (queryBuilder.countOf() == 1) {
                                Transaction t2 = queryBuilder.queryForFirst();

                                if (!ExpenseReportQueryHelper.isTransactionExcludedFromReports(context, t2)) {
                                    total += t2.getCurrencyNeutralAmount();
                                }
                            }
                        }
                    }
                }


            }
        } catch (SQLException sql) {
            // the sum gathered before the failure is returned
        }

        return total;
    }

    /**
     * Looks for an open bill from the biller due about one month before srcTime. When
     * recommendedMarkAccountAsPaid is set, it marks that bill status 4 and returns its account.
     * Otherwise it reuses an older bill's account or invents a name.
     */
    public String updateStatusToAutoCancelIfBillTransactionExist(String srcBillerName, long srcTime, float srcBillAmount, String accountType, boolean recommendedMarkAccountAsPaid, String account) {
        String result = "";

        try {
            String accountNumber = (account != null) ? account : "";

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(srcTime);
            // The window is centred one month back. For srcTime on 10 March, bills due 7 to 13
            // February match, since 259200000 ms is 3 days.
            calendar.add(Calendar.MONTH, -1);

            long timeInLong = calendar.getTimeInMillis();

            QueryBuilder<Bills, Integer> queryBuilder = null;
            Where where = null;
            UpdateBuilder<Bills, Integer> updateBuilder = null;

            Calendar nowCal = Calendar.getInstance();
            nowCal.set(Calendar.HOUR_OF_DAY, 0);
            nowCal.set(Calendar.MINUTE, 0);
            nowCal.set(Calendar.SECOND, 0);
            nowCal.set(Calendar.MILLISECOND, 1);

            queryBuilder = getDatabaseHelper().getBillDao().queryBuilder();
            where = queryBuilder.where();
            updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();

            // three days either side of the due date
            long startTimeMillis = timeInLong - 259200000L;
            long endTimeMillis = timeInLong + 259200000L;
            // With an account, a bill matches if its Account ends with the given number or is
            // empty.
            if (accountNumber.isEmpty())
                where.and(
                        where.ne("bill_status", 3),
                        where.ne("bill_status", 4),
                        where.ne("bill_status", 5),
                        where.eq("biller_name", srcBillerName),
                        where.between("bill_due_time_in_millis", startTimeMillis, endTimeMillis));
            else
                where.and(
                        where.ne("bill_status", 3),
                        where.ne("bill_status", 4),
                        where.ne("bill_status", 5),
                        where.eq("biller_name", srcBillerName),
                        where.between("bill_due_time_in_millis", startTimeMillis, endTimeMillis),
                        where.or(
                                where.like("Account", "%" + accountNumber)
                                , where.eq("Account", "")
                        ));

            if (queryBuilder.countOf() > 1) {
                List<Bills> b = queryBuilder.query();
                int len = b.size();
                int index = -1;
                String thisAccount = "";
                // A bill whose due amount is 99999 or more away from the paid amount is never
                // chosen, and index stays -1.
                float diff = 99999;

                // pick the bill whose due amount is closest to the paid amount
                for (int i = 0; i < len; i++) {
                    float temp = Math.abs(srcBillAmount - b.get(i).getAmountDue());

                    // A strict "<" keeps the first bill on a tie.
                    if (temp < diff) {
                        index = b.get(i).getId();
                        thisAccount = b.get(i).getAccount();
                        diff = temp;
                    }
                }
                // If recommendedMarkAccountAsPaid is false, result stays empty and the method
                // falls through to the generated account name.
                if (index != -1 && recommendedMarkAccountAsPaid ) {
                    result = thisAccount;

                    updateBuilder.where().eq("id", index);
                    // Clearing is_sent_to_server marks the row as changed since the last send. The
                    // hops value tags the row as auto-cancelled here.
                    updateBuilder
                            .updateColumnValue("bill_status", 4)
                            .updateColumnValue("bill_paid_time_in_millis", 0)
                            .updateColumnValue("is_sent_to_server", false)
                            .updateColumnValue("hops", "BL-AUTOC WOACT");

                    updateBuilder.update();
                }


            } else {
                if (queryBuilder.countOf() == 1 && recommendedMarkAccountAsPaid) {
                    Bills b = queryBuilder.queryForFirst();
                    result = b.getAccount();
                    updateBuilder.where().eq("id", b.getId());
                    updateBuilder
                            .updateColumnValue("bill_status", 4)
                            .updateColumnValue("bill_paid_time_in_millis", 0)
                            .updateColumnValue("is_sent_to_server", false)
                            .updateColumnValue("hops", "BL-AUTOC WOACT");

                    updateBuilder.update();

                } else
                {
                    // This branch is reached when no bill matched, or one matched but marking was
                    // not recommended. Its window is around srcTime itself, not one month back.
                    // Newest due date comes first, so the most recent matching account wins.
                    queryBuilder.reset();
                    where.reset();
                    where = queryBuilder.where();
                    where.and(
                            where.eq("biller_name", srcBillerName),
                            where.not().between("bill_due_time_in_millis", srcTime - 259200000L, srcTime + 259200000L));
                    queryBuilder.orderBy("bill_due_time_in_millis", false);

                    List<Bills> b = queryBuilder.query();
                    nowCal.setTimeInMillis(srcTime);
                    Calendar temp = Calendar.getInstance();

                    // reuse the account of an older bill that falls on the same day of its month
                    for (Bills bl : b) {
                        String thisAccount = bl.getAccount();
                        long thisTime = bl.getBillDueTimeInMillis();
                        temp.setTimeInMillis(thisTime);
                        // srcTime's day is moved into the bill's month and year and then compared
                        // within 3 days. The day-of-month tests also accept a month-end wrap, such
                        // as srcTime on the 1st and a bill on the 30th.
                        nowCal.set(Calendar.MONTH, temp.get(Calendar.MONTH));
                        nowCal.set(Calendar.YEAR, temp.get(Calendar.YEAR));
                        long tMillis = nowCal.getTimeInMillis();
                        // Bills with an empty account are never reused.
                        if (
                                (!thisAccount.isEmpty())
                                        && (Math.abs(tMillis - thisTime) <= 259200000L
                                        || (nowCal.get(Calendar.DAY_OF_MONTH) < 3
                                        && temp.get(Calendar.DAY_OF_MONTH) > 28)
                                        || (temp.get(Calendar.DAY_OF_MONTH) < 3
                                        && nowCal.get(Calendar.DAY_OF_MONTH) > 28)
                        )) {
                            result = thisAccount;
                            break;
                        }
                    }


                }

            }

            // no account found: name it after the account type and the count of known accounts
            if (result.isEmpty()) {
                // accountType must not be null here; toUpperCase() would throw outside the
                // SQLException catch. With two distinct accounts stored under "CARD", the result
                // is "CARD-3", and with none it is "CARD-1". Only the lookup uses upper case.
                queryBuilder.reset();
                where.reset();
                Where<Bills, Integer> accountTypeWhere = queryBuilder.where();
                accountTypeWhere.and(
                        accountTypeWhere.eq("biller_name", srcBillerName),
                        accountTypeWhere.eq("account_type", accountType.toUpperCase()));
                long accountCount = queryBuilder.countOf("DISTINCT(Account)");
                if (accountCount > 0) {
                    return accountType + "-" + (accountCount + 1);
                }
                return accountType + "-1";
            }
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                flags.sendFlags("EXCEPTION 154: " + e);
            }
        }

        return result;
    }

    /**
     * Marks only rows that are not yet seen. A null or empty list does nothing.
     */
    public void updateSeenFlagInTransactionTable(ArrayList<Integer> tids) {
        if (tids != null && tids.size() > 0) {
            UpdateBuilder<Transaction, Integer> updateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
            Where<Transaction, Integer> where = updateBuilder.where();
            try {
                updateBuilder.updateColumnValue("is_seen", true);
                where.and(
                        where.eq("is_seen", false),
                        where.in("id", tids)
                );

                updateBuilder.update();
            } catch (SQLException e) {
                e.printStackTrace();
                if (context != null) {
                    UpdateServerFlags flags = new UpdateServerFlags(context, null);
                    flags.sendFlags("EXCEPTION 144: " + e);
                }

            }
        }
    }

    /**
     * Returns the first non-cancelled inflow within 30 minutes (1800000 ms) and 0.05 of the amount
     * that comes from a different automation source group and the same known bank. For 500.00 at
     * 10:00, that is 499.95 to 500.05 between 09:30 and 10:30. It returns null when the record has
     * group 0 or no positive time.
     */
    private CashInFlow findCrossAutomationDuplicate(CashInFlow record) throws SQLException {
        int sourceGroup = getAutomationSourceGroup(record.getSource(), record.isCreatedByUser(), record.getTemplateId());
        if (sourceGroup == 0 || record.getTimeInMillis() <= 0L) {
            return null;
        }

        // candidates within thirty minutes and a few paise of the same amount
        QueryBuilder<CashInFlow, Integer> builder = this.databaseHelper.getCashInFlowDao().queryBuilder();
        // This reads the databaseHelper field directly rather than through getDatabaseHelper(), so
        // the field must already be set.
        Where<CashInFlow, Integer> where = builder.where();
        where.and(
                where.between("time_in_millis", record.getTimeInMillis() - 1800000L, record.getTimeInMillis() + 1800000L),
                where.between("amount", record.getAmount() - AUTOMATION_DUPLICATE_AMOUNT_TOLERANCE, record.getAmount() + AUTOMATION_DUPLICATE_AMOUNT_TOLERANCE),
                where.eq("is_cancelled", false)
        );

        for (CashInFlow candidate : builder.query()) {
            int candidateGroup = getAutomationSourceGroup(candidate.getSource(), candidate.isCreatedByUser(), candidate.getTemplateId());
            if (hasDifferentSmsEmailAutomationSource(sourceGroup, candidateGroup)
                    && isSameKnownBank(record.getBankName(), candidate.getBankName())) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Sums the month's cash inflows. It then subtracts reimbursed cash transactions and excluded
     * cash expenses. Each amount is subtracted only if it does not exceed the running total, so
     * these steps never push the total below zero.
     */
    public float fetchSumOfCashInFlowPositivEntries(int customMonth, int customYear) {
        QueryBuilder<CashInFlow, Integer> queryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where<CashInFlow, Integer> where = queryBuilder.where();
        Calendar calendar = Calendar.getInstance();
        float total =0;
        try {
            where.and(
                    where.eq("custom_month", customMonth),
                    where.eq("custom_year", customYear),
                    where.eq("is_cancelled", false),
                    where.eq("fo", false),
                    where.le("time_in_millis", calendar.getTimeInMillis() + 60000)
            );

            queryBuilder.selectRaw("SUM( cn_amount)");

            if (queryBuilder.countOf() <= 0) {
                // With no inflow rows, 0 is returned without looking at debits.
                return 0;
            }
            total = Utils.getRawResultValue(queryBuilder.queryRaw());

            float totalDebit = 0;
            QueryBuilder<Transaction, Integer> transactionQueryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction, Integer> transactionWhere = transactionQueryBuilder.where();

            transactionWhere.and(
                    transactionWhere.eq("custom_month", customMonth),
                    transactionWhere.eq("custom_year", customYear),
                    transactionWhere.eq("bank_name", "Cash"),
                    transactionWhere.eq("is_cancelled", false),
                    transactionWhere.ne("reim", 0),
                    transactionWhere.eq("fo", false),
                    transactionWhere.le("time_in_millis", calendar.getTimeInMillis() + 60000)
            );

            transactionQueryBuilder.selectRaw("SUM( cn_amount)");
            if (transactionQueryBuilder.countOf() > 0) {
                totalDebit = Utils.getRawResultValue(transactionQueryBuilder.queryRaw());
                if (totalDebit <= total) {
                    total -= totalDebit;
                }
            }

            float excludedCashExpense = ExpenseReportQueryHelper.fetchExcludedCashExpenseSum(context, this, customMonth, customYear);
            if (excludedCashExpense <= total) {
              total -= excludedCashExpense;
            }
        } catch (SQLException sql) {
            // The total reached before the failure is returned.
            if (context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                flags.sendFlags("EXCEPTION 126: " + sql);
            }
        }

        return total;
    }

    /**
     * All fields except consumed are fixed at construction. consumed starts false and can only be
     * set to true through markConsumed, never back. Every accessor takes the instance as an
     * argument, so passing null throws.
     */
    public static class RawAutomationInsertContext {
        private final String firebaseId;
        private final String ownerId;
        private final String updatedBy;
        private final long updatedAt;
        private final int source;
        private final boolean filterOut;
        private boolean consumed;

        public RawAutomationInsertContext(
                String firebaseId,
                String ownerId,
                String updatedBy,
                long updatedAt,
                int source,
                boolean filterOut) {
            this.firebaseId = firebaseId;
            this.ownerId = ownerId;
            this.updatedBy = updatedBy;
            this.updatedAt = updatedAt;
            this.source = source;
            this.filterOut = filterOut;
        }

        public static String getFirebaseId(RawAutomationInsertContext context) {
            return context.firebaseId;
        }

        public static String getOwnerId(RawAutomationInsertContext context) {
            return context.ownerId;
        }

        public static String getUpdatedBy(RawAutomationInsertContext context) {
            return context.updatedBy;
        }

        public static long getUpdatedAt(RawAutomationInsertContext context) {
            return context.updatedAt;
        }

        public static int getSource(RawAutomationInsertContext context) {
            return context.source;
        }

        public static boolean isFilterOut(RawAutomationInsertContext context) {
            return context.filterOut;
        }

        public static boolean isConsumed(RawAutomationInsertContext context) {
            return context.consumed;
        }

        public static void markConsumed(RawAutomationInsertContext context) {
            context.consumed = true;
        }
    }

    public float fetchSumOfMonthlyTransaction(Context context, long timeInMillis, long timeInMillis2, String category) {
        QueryBuilder queryBuilder = QueryHelper.transactionQueryBuilder(this);
        Where where = queryBuilder.where();
        Calendar.getInstance();
        float f = 0.0f;
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(context);
        // When the preference is set, rows with bank name "Cash" are no longer filtered out of the
        // sum.
        String str = preferences.getBoolean("prefExcludeCIHFromReports", false) ? "" : "Cash";
        List<String> budgetOwnerIdsForExpenseFilter = getBudgetOwnerIdsForExpenseFilter(context);
        try {
            // An empty category sums every category and adds the exclusion clause. A named
            // category that is excluded returns 0 without querying. A null category throws at
            // isEmpty().
            if (category.isEmpty()) {
                Where excludedExpenseCategoryWhere = ExpenseReportQueryHelper.addCategoryExclusionWhere(context, where);
                if (excludedExpenseCategoryWhere == null) {
                    where.and(where.ne("bank_name", str), where.eq("is_cancelled", false), where.eq("fo", false), where.eq("reim", 0), where.in("owner_id", budgetOwnerIdsForExpenseFilter), where.between("time_in_millis", Long.valueOf(timeInMillis), Long.valueOf(timeInMillis2)));
                } else {
                    where.and(where.ne("bank_name", str), where.eq("is_cancelled", false), where.eq("fo", false), where.eq("reim", 0), where.in("owner_id", budgetOwnerIdsForExpenseFilter), where.between("time_in_millis", Long.valueOf(timeInMillis), Long.valueOf(timeInMillis2)), excludedExpenseCategoryWhere);
                }
            } else if (ReportCategoryExclusionRepository.isCategoryExcluded(context, category)) {
                return 0.0f;
            } else {
                where.and(where.ne("bank_name", str), where.eq("is_cancelled", false), where.eq("fo", false), where.eq("reim", 0), where.eq("category", category), where.in("owner_id", budgetOwnerIdsForExpenseFilter), where.between("time_in_millis", Long.valueOf(timeInMillis), Long.valueOf(timeInMillis2)));
            }
            // The full rows are fetched before selectRaw turns this builder into a SUM query, so
            // the refund pass below can match against them. This is null when no rows match.
            List<Transaction> query = queryBuilder.countOf() > 0 ? queryBuilder.query() : null;
            queryBuilder.selectRaw("SUM( cn_amount)");
            if (queryBuilder.countOf() > 0) {
                f = Utils.getRawResultValue(queryBuilder.queryRaw());
                // Both the builder and the old Where are reset so the refund query starts from
                // empty conditions instead of being ANDed onto the expense filter.
                queryBuilder.reset();
                where.reset();
                Where where2 = queryBuilder.where();
                if (category.isEmpty()) {
                    Where excludedExpenseCategoryWhere2 = ExpenseReportQueryHelper.addCategoryExclusionWhere(context, where2);
                    if (excludedExpenseCategoryWhere2 == null) {
                        // Refunds and cashbacks linked to another transaction, in the same period
                        // and under the same filters.
                        where2.and(where2.ne("bank_name", str), where2.or(where2.eq("type", "CASHBACK"), where2.eq("type", "REFUND")), where2.eq("is_cancelled", false), where2.eq("fo", false), where2.eq("reim", 0), where2.ne("mapped_trxn_id", -1), where2.in("owner_id", budgetOwnerIdsForExpenseFilter), where2.between("time_in_millis", Long.valueOf(timeInMillis), Long.valueOf(timeInMillis2)));
                    } else {
                        where2.and(where2.ne("bank_name", str), where2.or(where2.eq("type", "CASHBACK"), where2.eq("type", "REFUND")), where2.eq("is_cancelled", false), where2.eq("fo", false), where2.eq("reim", 0), where2.ne("mapped_trxn_id", -1), where2.in("owner_id", budgetOwnerIdsForExpenseFilter), where2.between("time_in_millis", Long.valueOf(timeInMillis), Long.valueOf(timeInMillis2)), excludedExpenseCategoryWhere2);
                    }
                } else {
                    where2.and(where2.ne("bank_name", str), where2.or(where2.eq("type", "CASHBACK"), where2.eq("type", "REFUND")), where2.eq("is_cancelled", false), where2.eq("fo", false), where2.eq("reim", 0), where2.ne("mapped_trxn_id", -1), where2.eq("category", category), where2.in("owner_id", budgetOwnerIdsForExpenseFilter), where2.between("time_in_millis", Long.valueOf(timeInMillis), Long.valueOf(timeInMillis2)));
                }
                List<Transaction> query2 = queryBuilder.query();
                if (query2 != null && query != null) {
                    for (Transaction transaction : query2) {
                        boolean z = false;
                        Iterator<Transaction> it = query.iterator();
                        // This scans the whole first result list; the continue does not stop the
                        // scan, but the flag only needs one hit.
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            } else if (transaction.getMappedTrxnID() == it.next().getId()) {
                                z = true;
                                continue;
                            }
                        }
                        // A refund or cashback is subtracted only when its mapped transaction is
                        // not among the summed rows. For example, a sum of 1000 with an unmatched
                        // refund of 200 gives 800.
                        if (!z) {
                            f -= transaction.getCurrencyNeutralAmount();
                        }
                    }
                }
            }
            return f;
        } catch (SQLException e2) {
            UpdateServerFlags flags = new UpdateServerFlags(context, null);
            QueryHelper.logError(e2, new StringBuilder("EXCEPTION 86: "), flags);
            // On a SQL error this returns whatever was summed so far, which can be the total
            // before refunds were deducted.
            return f;
        }
    }

    /**
     * Returns {total spent, number of transactions, 1 if untracked cash spending was added to the total}.
     */
    public float[] fetchSumOfMonthlyTransaction(int i, int i2) {
        QueryBuilder queryBuilder = QueryHelper.transactionQueryBuilder(this);
        Where where = queryBuilder.where();
        QueryBuilder queryBuilder2 = QueryHelper.cashInFlowQueryBuilder(this);
        Where where2 = queryBuilder2.where();
        // The current time is the upper bound for time_in_millis in every query below, so
        // future-dated rows are left out.
        Calendar instance = Calendar.getInstance();
        float f = 0.0f;
        float f2 = 0.0f;
        long j = 0;
        try {
            Where excludedExpenseCategoryWhere = ExpenseReportQueryHelper.addCategoryExclusionWhere(context, where);
            if (excludedExpenseCategoryWhere == null) {
                where.and(where.eq("custom_month", Integer.valueOf(i)), where.eq("custom_year", Integer.valueOf(i2)), where.eq("is_cancelled", false), where.eq("fo", false), where.eq("reim", Integer.valueOf(0)), where.le("time_in_millis", Long.valueOf(instance.getTimeInMillis())), where.not().like("merchant_details", "%NO SMS received for this transaction%"));
            } else {
                where.and(where.eq("custom_month", Integer.valueOf(i)), where.eq("custom_year", Integer.valueOf(i2)), where.eq("is_cancelled", false), where.eq("fo", false), where.eq("reim", Integer.valueOf(0)), where.le("time_in_millis", Long.valueOf(instance.getTimeInMillis())), where.not().like("merchant_details", "%NO SMS received for this transaction%"), excludedExpenseCategoryWhere);
            }
            queryBuilder.selectRaw("SUM( cn_amount)");
            // j first holds the number of non-reimbursable matching rows. If any exist, it is
            // replaced below by a count that also includes reimbursable rows, because that query
            // drops the reim filter.
            j = queryBuilder.countOf();
            if (j > 0) {
                f = Utils.getRawResultValue(queryBuilder.queryRaw());
                queryBuilder.reset();
                where.reset();
                Where where3 = queryBuilder.where();
                Where excludedExpenseCategoryWhere2 = ExpenseReportQueryHelper.addCategoryExclusionWhere(context, where3);
                if (excludedExpenseCategoryWhere2 == null) {
                    where3.and(where3.eq("custom_month", Integer.valueOf(i)), where3.eq("custom_year", Integer.valueOf(i2)), where3.eq("is_cancelled", false), where3.eq("fo", false), where3.le("time_in_millis", Long.valueOf(instance.getTimeInMillis())), where3.not().like("merchant_details", "%NO SMS received for this transaction%"));
                } else {
                    where3.and(where3.eq("custom_month", Integer.valueOf(i)), where3.eq("custom_year", Integer.valueOf(i2)), where3.eq("is_cancelled", false), where3.eq("fo", false), where3.le("time_in_millis", Long.valueOf(instance.getTimeInMillis())), where3.not().like("merchant_details", "%NO SMS received for this transaction%"), excludedExpenseCategoryWhere2);
                }
                queryBuilder.selectRaw("COUNT( amount)");
                j = getDatabaseHelper().getTransactionDao().queryRawValue(queryBuilder.prepareStatementString());
            }
            // queryBuilder2 sums inflows for the month, excluding the "Unknown Income" type. This
            // branch runs even when no expenses matched.
            Where and = queryBuilder2.where().eq("custom_month", Integer.valueOf(i)).and().eq("custom_year", Integer.valueOf(i2)).and().ne("type", "Unknown Income").and();
            Boolean bool = Boolean.FALSE;
            and.eq("is_cancelled", bool).and().eq("fo", bool).and().le("time_in_millis", Long.valueOf(instance.getTimeInMillis()));
            queryBuilder2.selectRaw("SUM( cn_amount)");
            if (queryBuilder2.countOf() > 0) {
                float rawResultValue = Utils.getRawResultValue(queryBuilder2.queryRaw());
                queryBuilder.reset();
                where.reset();
                Where where4 = queryBuilder.where();
                // Reimbursable cash spends (reim not 0) are subtracted from the inflow only when
                // they are smaller than it. Otherwise the inflow is left unchanged rather than
                // going negative.
                where4.and(where4.eq("custom_month", Integer.valueOf(i)), where4.eq("custom_year", Integer.valueOf(i2)), where4.eq("bank_name", "Cash"), where4.eq("is_cancelled", bool), where4.eq("fo", bool), where4.ne("reim", Integer.valueOf(0)), where4.le("time_in_millis", Long.valueOf(instance.getTimeInMillis())));
                queryBuilder.selectRaw("SUM( cn_amount)");
                float rawResultValue2 = Utils.getRawResultValue(queryBuilder.queryRaw());
                if (rawResultValue2 < rawResultValue) {
                    rawResultValue -= rawResultValue2;
                }
                queryBuilder2.reset();
                where2 = queryBuilder2.where();
                // Only ATM withdrawals, cash transfers and cash received are counted here,
                // although the inflow sum above covers every type except "Unknown Income".
                where2.and(where2.eq("custom_month", Integer.valueOf(i)), where2.eq("custom_year", Integer.valueOf(i2)), where2.or(where2.eq("type", "ATMWDL"), where2.eq("type", "Cash Transfer Income"), where2.eq("type", "CASHRCVD")), where2.eq("is_cancelled", bool), where2.eq("fo", bool), where2.le("time_in_millis", Long.valueOf(instance.getTimeInMillis())));
                queryBuilder2.selectRaw("COUNT( amount)");
                // The statement is built on queryBuilder2 and run through the cash-inflow DAO, and
                // its count is added to the expense count.
                j += getDatabaseHelper().getCashInFlowDao().queryRawValue(queryBuilder2.prepareStatementString());
                queryBuilder.reset();
                where4.reset();
                Where where5 = queryBuilder.where();
                // Non-reimbursable cash spends recorded this month.
                where5.and(where5.eq("custom_month", Integer.valueOf(i)), where5.eq("custom_year", Integer.valueOf(i2)), where5.eq("bank_name", "Cash"), where5.eq("is_cancelled", bool), where5.eq("fo", bool), where5.eq("reim", Integer.valueOf(0)), where5.le("time_in_millis", Long.valueOf(instance.getTimeInMillis())));
                queryBuilder.selectRaw("SUM( cn_amount)");
                if (queryBuilder.countOf() > 0) {
                    float rawResultValue3 = Utils.getRawResultValue(queryBuilder.queryRaw());
                    // Cash taken in but not recorded as spent counts as spending
                    if (rawResultValue3 < rawResultValue) {
                        // For example, an inflow of 5000 minus 1000 reimbursable gives 4000. With
                        // 2500 of cash spends recorded, 1500 is added to f and the flag is set to
                        // 1.
                        f = f + rawResultValue - rawResultValue3;
                        f2 = 1.0f;
                    }
                }
            }
        } catch (SQLException e) {
            // The context field can be null. The error is then not reported, and the partial
            // values are still returned.
            if (context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                QueryHelper.logError(e, new StringBuilder("EXCEPTION 84: "), flags);
            }
        }
        // The row count is returned as a float, so very large counts lose precision.
        return new float[]{f, (float) j, f2};
    }

    /**
     * Convenience overload: performs exclusion logic by default.
     */
    public float fetchSumOfMonthlyTransaction(Context context, String category) {
        return fetchSumOfMonthlyTransaction(context, category, /*skipExcludeCheck=*/false);
    }

    /**
     * @param skipExcludeCheck if true, do NOT consult ReportCategoryExclusionRepository.
     */
    private float fetchSumOfMonthlyTransaction(Context context,
                                               String category,
                                               boolean skipExcludeCheck) {
        // Zero is returned when the category is excluded, when nothing matches, or when a query
        // fails before the sum is read.
        float result = 0.0f;

        // (1) Exclusion check (only if caller did not explicitly say "skip")
        if (!skipExcludeCheck
                && ReportCategoryExclusionRepository.isCategoryExcluded(context, category)) {
            return result;
        }

        // (2) Build the Transaction QueryBuilder for the correct month/year
        QueryBuilder qb = QueryHelper.transactionQueryBuilder(this);
        Where wh = qb.where();

        Calendar calendar = Calendar.getInstance();
        int customMonth = calendar.get(Calendar.MONTH);
        int customYear = calendar.get(Calendar.YEAR);
        // The calendar month and year are mapped to the custom month/year columns. Element 0 is
        // the month and element 1 is the year.
        int[] updatedDetails = Utils.getUpdatedMonthYear(
                context,
                calendar.getTimeInMillis(),
                customMonth,
                customYear
        );

        List<String> ownerIds = getBudgetOwnerIdsForExpenseFilter(context);

        try {
            // (3) Filter by month, year, cancellations, category, owners, time‐in‐millis
            wh.and(
                    wh.eq("custom_month", updatedDetails[0]),
                    wh.eq("custom_year", updatedDetails[1]),
                    wh.eq("is_cancelled", false),
                    wh.eq("fo", false),
                    wh.eq("reim", 0),
                    wh.eq("category", category),
                    wh.in("owner_id", ownerIds),
                    wh.le("time_in_millis", (calendar.getTimeInMillis() + 60_000L))
            );

            // (4) Gather the matching transactions, if any
            List<Transaction> refunds = qb.countOf() > 0 ? qb.query() : null;

            // (5) Sum up raw amounts for all matching transactions
            qb.selectRaw("SUM( cn_amount)");
            if (qb.countOf() > 0) {
                result = Utils.getRawResultValue(qb.queryRaw());

                // (6) Now subtract any “refund/cashback” whose original transaction is not among the matches
                qb.reset();

                // The old Where is cleared and a fresh one taken from the reset builder, so the
                // refund conditions do not combine with the first filter.
                wh.reset();
                wh = qb.where();

                wh.and(
                        wh.eq("custom_month", Integer.valueOf(updatedDetails[0])),
                        wh.eq("custom_year", Integer.valueOf(updatedDetails[1])),
                        wh.or(
                                wh.eq("type", "CASHBACK"),
                                wh.eq("type", "REFUND")
                        ),
                        wh.eq("is_cancelled", false),
                        wh.eq("fo", false),
                        wh.eq("reim", Integer.valueOf(0)),
                        wh.eq("category", category),
                        wh.ne("mapped_trxn_id", Integer.valueOf(-1)),
                        wh.in("owner_id", ownerIds),
                        wh.le("time_in_millis", Long.valueOf(calendar.getTimeInMillis() + 60_000L))
                );

                List<Transaction> refundedList = qb.query();
                // Deduct each refund whose mapped transaction is not in the matched list
                if (refundedList != null && refunds != null) {
                    for (Transaction t : refundedList) {
                        boolean alreadyMapped = false;
                        for (Transaction mapped : refunds) {
                            // Refunds are compared by mapped id against the ids of the summed
                            // rows. The first hit is enough.
                            if (t.getMappedTrxnID() == mapped.getId()) {
                                alreadyMapped = true;
                                break;
                            }
                        }
                        if (!alreadyMapped) {
                            result -= t.getCurrencyNeutralAmount();
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            UpdateServerFlags flags = new UpdateServerFlags(context, null);
            QueryHelper.logError(ex, new StringBuilder("EXCEPTION 86.new: "), flags);
        }

        return result;
    }

    /**
     * Group: 1 for sources 4 and 6, or for source 0 when it does not match the pending
     * transaction and a pending source is set; 2 for sources 8 and 9; otherwise 0.
     */
    private int getAutomationSourceGroup(
            int source,
            boolean matchesPendingMainTrxn,
            int pendingAutoSource) {
        if (source == 4 || source == 6) {
            return 1;
        }
        if (source == 8 || source == 9) {
            return 2;
        }
        // Sources 4, 6, 8 and 9 are checked first, so this rule applies only to source 0. Source 0
        // that matches the pending transaction, or that has no pending source, falls to group 0.
        if (source == 0 &&
                !matchesPendingMainTrxn &&
                pendingAutoSource != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * True when both sources are set (non-zero) and differ.
     */
    private boolean hasDifferentSmsEmailAutomationSource(int firstSource, int secondSource) {
        // Zero counts as "no source", so a pair where either side is 0 is never treated as
        // different.
        return firstSource != 0
                && secondSource != 0
                && firstSource != secondSource;
    }

}
