package com.dalsaro.databasemanager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.constraintlayout.core.parser.a_2;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.ExpenseReportQueryHelper;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * Each method builds an ORMLite query and sums cn_amount. A SQLException is swallowed and, where a
 * context exists, reported through UpdateServerFlags with a numbered tag; the value gathered so
 * far is returned.
 */
public class DatabaseManager {
    private Context context;

    /**
     * This sums non-cancelled cash inflows in the window, then subtracts reimbursable cash
     * spending and excluded cash expenses.
     */
    public float fetchSumOfCashInFlowPositivEntries(long startTime, long endTime, boolean allTime, List<String> bankNames, List<String> accountNames) {
        float f = 0.0f;
        QueryBuilder<CashInFlow, Integer> cashInFlowQueryBuilder = a_2.C(this);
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
                a_2.x(e, new StringBuilder("EXCEPTION 126: "), flags);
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
        QueryBuilder<Transaction,Integer> transactionQueryBuilder = a_2.d(this);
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
        QueryBuilder<CashInFlow,Integer> cashInFlowQueryBuilder = a_2.C(this);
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
                a_2.x(e, new StringBuilder("EXCEPTION 128: "), flags);
            }
        }
        return f;
    }

    public float fetchSumOfMonthlyCashInFlowWOUNK(int month, int year) {
        float f = 0.0f;
        QueryBuilder<CashInFlow,Integer> cashInFlowQueryBuilder = a_2.C(this);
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
                a_2.x(e, new StringBuilder("EXCEPTION 129: "), flags);
            }
        }
        return f;
    }

    /**
     * This gives the current custom month's non-reimbursable spending for the budget owners, net
     * of cashbacks and refunds whose original transaction is outside the month.
     */
    public float fetchSumOfMonthlyTransaction(Context context) {
        QueryBuilder<Transaction, Integer> transactionQueryBuilder = a_2.d(this);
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
            a_2.x(e, new StringBuilder("EXCEPTION 86: "), flags);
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
        QueryBuilder<Transaction,Integer> transactionQueryBuilder = a_2.d(this);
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
        long startTimeInMillis = a_2.a(calendar, 13, 0, 14, 1);
        QueryBuilder<Transaction,Integer> transactionQueryBuilder = a_2.d(this);
        Where<Transaction,Integer> where = transactionQueryBuilder.where();
        QueryBuilder<CashInFlow,Integer> cashInFlowQueryBuilder = a_2.C(this);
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
                a_2.x(e, new StringBuilder("EXCEPTION 83: "), flags);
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
        QueryBuilder billQueryBuilder = a_2.D(this);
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
                a_2.x(e, new StringBuilder("EXCEPTION 162: "), flags);
            }
        }
        // bills is null only after a failure, which yields 0.
        if (bills != null) {
            return bills.size();
        }
        return 0L;
    }
}
