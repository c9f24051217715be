package com.dalsaro.databasemanager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.constraintlayout.core.parser.a_2;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.ExpenseReportQueryHelper;
import com.dalsaro.util.ReportCategoryExclusionRepository;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DatabaseManager {
    private Context context;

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
        QueryBuilder queryBuilder = a_2.d(this);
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
            a_2.x(e2, new StringBuilder("EXCEPTION 86: "), flags);
            // On a SQL error this returns whatever was summed so far, which can be the total
            // before refunds were deducted.
            return f;
        }
    }

    /**
     * Returns {total spent, number of transactions, 1 if untracked cash spending was added to the total}.
     */
    public float[] fetchSumOfMonthlyTransaction(int i, int i2) {
        QueryBuilder queryBuilder = a_2.d(this);
        Where where = queryBuilder.where();
        QueryBuilder queryBuilder2 = a_2.C(this);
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
                a_2.x(e, new StringBuilder("EXCEPTION 84: "), flags);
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
        QueryBuilder qb = a_2.d(this);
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
            a_2.x(ex, new StringBuilder("EXCEPTION 86.new: "), flags);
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
