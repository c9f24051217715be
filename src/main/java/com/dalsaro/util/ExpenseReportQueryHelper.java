package com.dalsaro.util;

import android.content.Context;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Applies the categories excluded from reports to the report and budget queries. */
public final class ExpenseReportQueryHelper {
    private ExpenseReportQueryHelper() {
    }

    /** A category's total for one report month. */
    public static class CategoryAmount {
        private final String categoryName;
        private final float amount;

        public CategoryAmount(String categoryName, float amount) {
            this.categoryName = categoryName;
            this.amount = amount;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public float getAmount() {
            return amount;
        }
    }

    public static boolean isTransactionExcludedFromReports(Context context, Transaction transaction) {
        return transaction != null && ReportCategoryExclusionRepository.isCategoryExcluded(context, transaction.getCategory());
    }

    /**
     * Pushes one "category NOT IN (excluded)" clause on the where and returns it, for the caller
     * to combine with its other clauses; null when no category is excluded.
     */
    public static <T, ID> Where<T, ID> addCategoryExclusionWhere(Context context, Where<T, ID> where) throws SQLException {
        List<String> excluded = ReportCategoryExclusionRepository.getExcludedCategoryNames(context);
        return excluded.isEmpty() ? null : where.notIn("category", excluded);
    }

    /**
     * SQL to append to a raw WHERE on the given category column; it reads the excluded names from
     * the preference table itself, so no value goes into the text. Empty when nothing is excluded.
     */
    public static String getReportCategoryExclusionSql(Context context, String categoryColumn) {
        if (ReportCategoryExclusionRepository.getExcludedCategoryNames(context).isEmpty()) {
            return "";
        }
        String table = ReportCategoryExclusionRepository.getDao(context).getTableName();
        return " AND " + categoryColumn + " NOT IN (SELECT category FROM " + table
                + " WHERE exclude_from_reports=1 AND is_deleted=0)";
    }

    /** Cash spending of a custom month in excluded categories. */
    public static float fetchExcludedCashExpenseSum(Context context, DatabaseManager databaseManager, int customMonth, int customYear) {
        try {
            Where<Transaction, Integer> where = excludedCashExpenses(context, databaseManager);
            if (where == null) {
                return 0f;
            }
            where.and().eq("custom_month", customMonth).and().eq("custom_year", customYear)
                    .and().le("time_in_millis", Calendar.getInstance().getTimeInMillis() + 60000);
            return sum(where.query(), null, null);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0f;
        }
    }

    /**
     * Cash spending in excluded categories between the two times, or up to now when allTime is
     * set. Non-empty bank and account lists (paired by index) keep only the selected accounts.
     */
    public static float fetchExcludedCashExpenseSum(Context context, DatabaseManager databaseManager, long startTime, long endTime,
                                                    boolean allTime, List<String> bankNames, List<String> accountNames) {
        try {
            Where<Transaction, Integer> where = excludedCashExpenses(context, databaseManager);
            if (where == null) {
                return 0f;
            }
            where.and().le("time_in_millis", Calendar.getInstance().getTimeInMillis());
            if (!allTime) {
                where.and().between("time_in_millis", startTime, endTime);
            }
            boolean filter = bankNames != null && accountNames != null && !bankNames.isEmpty() && !accountNames.isEmpty();
            return sum(where.query(), filter ? bankNames : null, filter ? accountNames : null);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0f;
        }
    }

    /** Totals per excluded category for a custom month, largest first, built like the graph table rows. */
    public static List<CategoryAmount> fetchNotCountedCategoryAmountsForReportMonth(Context context, DatabaseManager databaseManager, int customMonth, int customYear) {
        List<CategoryAmount> result = new ArrayList<>();
        List<String> excluded = ReportCategoryExclusionRepository.getExcludedCategoryNames(context);
        if (excluded.isEmpty()) {
            return result;
        }
        try {
            Where<Transaction, Integer> where = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder().where();
            where.in("category", excluded).and().eq("custom_month", customMonth).and().eq("custom_year", customYear)
                    .and().eq("is_cancelled", false).and().eq("reim", 0).and().eq("fo", false)
                    .and().le("time_in_millis", Calendar.getInstance().getTimeInMillis());
            Map<String, Float> totals = new LinkedHashMap<>();
            for (Transaction transaction : where.query()) {
                Float total = totals.get(transaction.getCategory());
                totals.put(transaction.getCategory(), (total == null ? 0f : total) + transaction.getCurrencyNeutralAmount());
            }
            for (Map.Entry<String, Float> entry : totals.entrySet()) {
                if (entry.getValue() > 0) {
                    result.add(new CategoryAmount(entry.getKey(), entry.getValue()));
                }
            }
            result.sort((a, b) -> Float.compare(b.getAmount(), a.getAmount()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Non-reimbursable, counted cash expenses in excluded categories; null when none is excluded. */
    private static Where<Transaction, Integer> excludedCashExpenses(Context context, DatabaseManager databaseManager) throws SQLException {
        List<String> excluded = ReportCategoryExclusionRepository.getExcludedCategoryNames(context);
        if (excluded.isEmpty()) {
            return null;
        }
        return databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder().where().in("category", excluded)
                .and().eq("bank_name", "Cash").and().eq("is_cancelled", false).and().eq("reim", 0).and().eq("fo", false);
    }

    private static float sum(List<Transaction> transactions, List<String> bankNames, List<String> accountNames) {
        float total = 0f;
        for (Transaction transaction : transactions) {
            if (bankNames == null || isSelectedAccount(transaction, bankNames, accountNames)) {
                total += transaction.getCurrencyNeutralAmount();
            }
        }
        return total;
    }

    private static boolean isSelectedAccount(Transaction transaction, List<String> bankNames, List<String> accountNames) {
        for (int i = 0; i < bankNames.size() && i < accountNames.size(); i++) {
            if (bankNames.get(i).equalsIgnoreCase(transaction.getBankName()) && accountNames.get(i).equalsIgnoreCase(transaction.getAccount())) {
                return true;
            }
        }
        return false;
    }
}
