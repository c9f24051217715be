package com.dalsaro.databasemanager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.constraintlayout.core.parser.a_2;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.BudgetRepository;
import com.dalsaro.util.ExpenseReportQueryHelper;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;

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
    private DatabaseHelper databaseHelper;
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
                RawAutomationInsertContext.setConsumed(context);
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
        QueryBuilder queryBuilder = a_2.d(this);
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
            queryBuilder.countOf();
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
        QueryBuilder queryBuilder = a_2.D(this);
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
        QueryBuilder queryBuilder = a_2.D(this);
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
        QueryBuilder queryBuilder = a_2.d(this);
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

}
