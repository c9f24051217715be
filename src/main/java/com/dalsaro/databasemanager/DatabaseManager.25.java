package com.dalsaro.databasemanager;
import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.ExpenseReportQueryHelper;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DatabaseManager {
    private static final float AUTOMATION_DUPLICATE_AMOUNT_TOLERANCE = 0.05f;
    private static final String CASH_BANK_NAME = "Cash";

    private static DatabaseManager instance;

    private Context context;
    private DatabaseHelper databaseHelper;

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

}
