package com.dalsaro.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Budget;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.dataholder.DataHolder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BudgetRepository {
    private static final String TAG = "BudgetRepository";

    private BudgetRepository() {
        // utility class
    }

    public static class OwnerOption {
        private final String ownerId;
        private final String label;
        private final boolean combined;

        public OwnerOption(String ownerId, String label, boolean combined) {
            this.ownerId = ownerId;
            this.label = label;
            this.combined = combined;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public String getLabel() {
            return label;
        }

        public boolean isCombined() {
            return combined;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static class BudgetPeriod {
        final int year;
        final int month; // 1-based (1=Jan)

        public BudgetPeriod(int year, int month) {
            this.year = year;
            this.month = month;
        }
    }

    public static class RestoreResult {
        private final boolean restored;
        private final int restoredCount;
        private final int removedCount;
        private final int sourceYear;
        private final int sourceMonth;
        private final int targetYear;
        private final int targetMonth;

        public RestoreResult(boolean restored, int restoredCount, int removedCount, BudgetPeriod source, BudgetPeriod target) {
            this.restored = restored;
            this.restoredCount = restoredCount;
            this.removedCount = removedCount;
            this.sourceYear = source == null ? 0 : source.year;
            this.sourceMonth = source == null ? 0 : source.month;
            this.targetYear = target == null ? 0 : target.year;
            this.targetMonth = target == null ? 0 : target.month;
        }

        public boolean isRestored() { return restored; }
        public int getRestoredCount() { return restoredCount; }
        public int getRemovedCount() { return removedCount; }
        public int getSourceYear() { return sourceYear; }
        public int getSourceMonth() { return sourceMonth; }
        public int getTargetYear() { return targetYear; }
        public int getTargetMonth() { return targetMonth; }
    }

    public static void rebuildLegacyBudgetCache(Context context) {
        if (context == null) return;
        try {
            String selectedOwnerId = getSelectedOwnerId(context);
            boolean isCombined = "__combined_budget_owners__".equals(selectedOwnerId);
            BudgetPeriod period = getCurrentBudgetPeriod(context);
            ensureCurrentPeriodBudgetsForSelection(context, selectedOwnerId, period);
            Map<String, Long> categoryBudgets = isCombined
                    ? getCombinedCategoryBudgets(context, period.year, period.month)
                    : getCategoryBudgetsForOwner(context, normalizeOwnerId(context, selectedOwnerId), period.year, period.month);

            Dao<Category, Integer> categoryDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCategoryDao();
            UpdateBuilder<Category, Integer> clearBuilder = categoryDao.updateBuilder();
            Where<Category, Integer> where = clearBuilder.where();
            where.not().eq("category", "Multiple");
            where.and().not().eq("category", "Cash In Hand");
            clearBuilder.updateColumnValue("category_budget", 0L);
            clearBuilder.update();

            for (Map.Entry<String, Long> entry : categoryBudgets.entrySet()) {
                if (TextUtils.isEmpty(entry.getKey())) continue;
                ensureCategoryExists(context, entry.getKey());
                UpdateBuilder<Category, Integer> updateBuilder = categoryDao.updateBuilder();
                updateBuilder.where().eq("category", entry.getKey());
                updateBuilder.updateColumnValue("category_budget", entry.getValue());
                updateBuilder.update();
            }

            long totalBudget = isCombined
                    ? getCombinedMonthlyBudget(context, period.year, period.month)
                    : getMonthlyBudgetForOwner(context, normalizeOwnerId(context, selectedOwnerId), period.year, period.month);
            boolean isMonthlySumMode = !isCombined && isMonthlySumModeForOwner(context, normalizeOwnerId(context, selectedOwnerId), period.year, period.month);
            boolean isBudgetAvailable = totalBudget > 0 || !categoryBudgets.isEmpty();
            DataHolder.getInstance().getPreferences(context)
                    .edit()
                    .putBoolean("isBudgetAvailable", isBudgetAvailable)
                    .putLong("budget", Math.max(0, totalBudget))
                    .putLong("budgetBackup", Math.max(0, totalBudget))
                    .putBoolean("monthlyBudgetSumFlag", isMonthlySumMode)
                    .apply();
        } catch (Exception ignored) { }
    }

    public static void recalculateMonthlySumBudgets(Context context) {
        if (context == null) return;
        Set<String> ownerIds = new HashSet<>();
        String currentOwnerId = normalizeOwnerId(context, getCurrentOwnerId(context));
        if (!TextUtils.isEmpty(currentOwnerId)) {
            ownerIds.add(currentOwnerId);
        }
        recalculateMonthlySumBudgets(context, ownerIds);
    }

    public static List<OwnerOption> getOwnerOptions(Context context) {
        List<OwnerOption> options = new ArrayList<>();
        String selfOwnerId = getCurrentOwnerId(context);
        options.add(new OwnerOption(selfOwnerId, getOwnerDisplayLabel(context, selfOwnerId), false));

        Set<String> sharedOwnerIds = getSharedBudgetOwnerIds(context);
        List<String> sortedOwnerIds = new ArrayList<>(sharedOwnerIds);
        Collections.sort(sortedOwnerIds);
        for (String ownerId : sortedOwnerIds) {
            options.add(new OwnerOption(ownerId, getOwnerDisplayLabel(context, ownerId), false));
        }
        if (options.size() > 1) {
            options.add(new OwnerOption("__combined_budget_owners__", getOwnerDisplayLabel(context, "__combined_budget_owners__"), true));
        }
        return options;
    }

    public static boolean hasSharedBudgetOwners(Context context) {
        return !getSharedBudgetOwnerIds(context).isEmpty();
    }

    public static String getSelectedOwnerId(Context context) {
        String value = DataHolder.getInstance().getPreferences(context)
                .getString("prefBudgetSelectedOwnerId", "");
        if (TextUtils.isEmpty(value)) return getCurrentOwnerId(context);
        return value;
    }

    public static List<String> getSelectedOwnerIdsForSpending(Context context) {
        List<String> ownerIds = new ArrayList<>();
        String selectedOwnerId = getSelectedOwnerId(context);
        if ("__combined_budget_owners__".equals(selectedOwnerId)) {
            for (OwnerOption option : getOwnerOptions(context)) {
                if (option.isCombined()) continue;
                SyncOwnerUtils.addExpandedOwnerAliases(ownerIds, context, normalizeOwnerId(context, option.getOwnerId()));
            }
            return ownerIds;
        }
        SyncOwnerUtils.addExpandedOwnerAliases(ownerIds, context, normalizeOwnerId(context, selectedOwnerId));
        return ownerIds;
    }

    public static String getCurrentOwnerId(Context context) {
        if (context == null) return "";
        return SyncOwnerUtils.getCurrentSyncUserId(context);
    }

    public static void rememberOwnerEmail(Context context, String ownerId, String email) {
        if (context == null || TextUtils.isEmpty(ownerId) || TextUtils.isEmpty(email)) {
            return;
        }
        DataHolder.getInstance().getPreferences(context)
                .edit()
                .putString(getOwnerEmailPreferenceKey(ownerId), email.trim().toLowerCase(Locale.ENGLISH))
                .apply();
    }

    private static String getOwnerEmailPreferenceKey(String ownerId) {
        return "prefBudgetOwnerEmail_" + ownerId;
    }

    private static String getOwnerDisplayLabel(Context context, String ownerId) {
        if ("__combined_budget_owners__".equals(ownerId)) {
            return "Combined (All users)";
        }
        if (isCurrentOwnerId(context, ownerId)) {
            return "Self (My Budgets)";
        }
        String storedEmail = context == null ? "" : DataHolder.getInstance().getPreferences(context)
                .getString(getOwnerEmailPreferenceKey(ownerId), "");
        if (!TextUtils.isEmpty(storedEmail)) {
            return storedEmail;
        }
        return ownerId;
    }

    public static String getSelectedOwnerDisplayLabel(Context context) {
        return getOwnerDisplayLabel(context, getSelectedOwnerId(context));
    }

    public static String getCappedSelectedOwnerDisplayLabel(Context context, int maxLabelLength) {
        return capLabel(getSelectedOwnerDisplayLabel(context), maxLabelLength);
    }

    private static String capLabel(String label, int maxLabelLength) {
        if (TextUtils.isEmpty(label) || maxLabelLength <= 0 || label.length() <= maxLabelLength) {
            return label;
        }
        if (maxLabelLength <= 3) {
            return label.substring(0, maxLabelLength);
        }
        return label.substring(0, maxLabelLength - 3) + "...";
    }

    public static boolean isCombinedSelected(Context context) {
        return "__combined_budget_owners__".equals(getSelectedOwnerId(context));
    }

    public static void setSelectedOwner(Context context, OwnerOption option) {
        if (context == null || option == null) return;
        DataHolder.getInstance().getPreferences(context)
                .edit()
                .putString("prefBudgetSelectedOwnerId", option.getOwnerId())
                .putString("prefBudgetSelectedOwnerLabel", option.getLabel())
                .apply();
        rebuildLegacyBudgetCache(context);
    }

    public static void selectCurrentOwner(Context context) {
        if (context == null) return;
        String currentOwnerId = getCurrentOwnerId(context);
        setSelectedOwner(context, new OwnerOption(currentOwnerId, getOwnerDisplayLabel(context, currentOwnerId), false));
    }

    public static void ensureLegacyBudgetsSeeded(Context context, String ownerId) {
        if (context == null) return;
        String targetOwnerId = normalizeOwnerId(context, ownerId);
        try {
            if (!TextUtils.isEmpty(targetOwnerId)) {
                claimBlankOwnerBudgets(context, targetOwnerId);
            }
            BudgetPeriod period = getCurrentBudgetPeriod(context);
            boolean hasMonthlyRows = hasMonthlyBudgetRowsForOwner(context, targetOwnerId, period);
            boolean hasCarryForward = backfillMissingCurrentPeriodBudgetsFromLatestPrevious(context, targetOwnerId, period);
            if (hasMonthlyRows || hasCarryForward || hasMonthlyBudgetRowsForOwner(context, targetOwnerId, period)) {
                return;
            }
            long now = System.currentTimeMillis();
            long legacyBudget = DataHolder.getInstance().getPreferences(context).getLong("budget", 0L);
            boolean isSum = DataHolder.getInstance().getPreferences(context).getBoolean("monthlyBudgetSumFlag", false);
            if (legacyBudget > 0 || isSum) {
                upsertBudget(context, "", "MONTHLY", period.year, period.month, legacyBudget, targetOwnerId, isSum, false, "", now, now, now, "", 0);
            }

            Dao<Category, Integer> categoryDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCategoryDao();
            QueryBuilder<Category, Integer> builder = categoryDao.queryBuilder();
            Where<Category, Integer> where = builder.where();
            where.not().eq("category", "Multiple");
            where.and().not().eq("category", "Cash In Hand");
            where.and().gt("category_budget", 0L);
            List<Category> categories = builder.query();
            if (categories != null) {
                for (Category category : categories) {
                    upsertBudget(context, category.getCategory(), "MONTHLY", period.year, period.month, category.getBudget(), targetOwnerId, false, false, "", now, now, now, "", 0);
                }
            }
        } catch (Exception ignored) { }
    }

    private static String normalizeOwnerId(Context context, String ownerId) {
        if (!TextUtils.isEmpty(ownerId)) return ownerId.trim();
        String currentOwnerId = getCurrentOwnerId(context);
        return currentOwnerId == null ? "" : currentOwnerId;
    }

    private static boolean isCurrentOwnerId(Context context, String ownerId) {
        return SyncOwnerUtils.isCurrentSyncUserOwner(context, ownerId);
    }

    private static Set<String> getSharedBudgetOwnerIds(Context context) {
        Set<String> ownerIds = new HashSet<>();
        try {
            List<Budget> budgets = getBudgetDao(context).queryForAll();
            if (budgets == null) return ownerIds;
            for (Budget budget : budgets) {
                if (budget.isDeleted()) continue;
                String ownerId = normalizeOwnerId(context, budget.getOwnerId());
                if (!TextUtils.isEmpty(ownerId) && !isCurrentOwnerId(context, ownerId)) {
                    ownerIds.add(ownerId);
                }
            }
        } catch (Exception ignored) { }
        return ownerIds;
    }

    private static BudgetPeriod getCurrentBudgetPeriod(Context context) {
        Calendar now = Calendar.getInstance();
        try {
            int[] updatedMY = Utils.getUpdatedMonthYear(context, now.getTimeInMillis(), now.get(Calendar.MONTH), now.get(Calendar.YEAR));
            return new BudgetPeriod(updatedMY[1], updatedMY[0] + 1);
        } catch (Exception ignored) {
            return new BudgetPeriod(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        }
    }

    private static void ensureCurrentPeriodBudgetsForSelection(Context context, String selectedOwnerId, BudgetPeriod period) throws SQLException {
        if ("__combined_budget_owners__".equals(selectedOwnerId)) {
            for (OwnerOption option : getOwnerOptions(context)) {
                if (option.isCombined()) continue;
                String ownerId = normalizeOwnerId(context, option.getOwnerId());
                if (isCurrentOwnerId(context, ownerId)) {
                    ensureLegacyBudgetsSeeded(context, ownerId);
                } else {
                    ensureCurrentPeriodBudgetsFromStoredRows(context, ownerId, period);
                }
            }
            return;
        }
        String targetOwnerId = normalizeOwnerId(context, selectedOwnerId);
        if (isCurrentOwnerId(context, targetOwnerId)) {
            ensureLegacyBudgetsSeeded(context, targetOwnerId);
        } else {
            ensureCurrentPeriodBudgetsFromStoredRows(context, targetOwnerId, period);
        }
    }

    private static void ensureCurrentPeriodBudgetsFromStoredRows(Context context, String ownerId, BudgetPeriod period) throws SQLException {
        String targetOwnerId = normalizeOwnerId(context, ownerId);
        if (!TextUtils.isEmpty(targetOwnerId) && isCurrentOwnerId(context, targetOwnerId)) {
            claimBlankOwnerBudgets(context, targetOwnerId);
        }
        backfillMissingCurrentPeriodBudgetsFromLatestPrevious(context, targetOwnerId, period);
    }

    private static void ensureCategoryExists(Context context, String category) throws SQLException {
        if (TextUtils.isEmpty(category)) return;
        Dao<Category, Integer> categoryDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCategoryDao();
        QueryBuilder<Category, Integer> builder = categoryDao.queryBuilder();
        builder.where().eq("category", category);
        if (builder.queryForFirst() == null) {
            Category newCategory = new Category();
            newCategory.setCategory(category);
            newCategory.setCategoryColor("-23438");
            newCategory.setImageName("");
            newCategory.setBudget(0L);
            categoryDao.create(newCategory);
        }
    }

    public static RestoreResult restoreSelectedOwnerBudgetsFromPreviousPeriod(Context context) throws SQLException {
        if (context == null) return new RestoreResult(false, 0, 0, null, null);
        String selectedOwnerId = getSelectedOwnerId(context);
        if ("__combined_budget_owners__".equals(selectedOwnerId)) {
            return new RestoreResult(false, 0, 0, null, getCurrentBudgetPeriod(context));
        }
        String ownerId = normalizeOwnerId(context, selectedOwnerId);
        if (!isCurrentOwnerId(context, ownerId)) {
            return new RestoreResult(false, 0, 0, null, getCurrentBudgetPeriod(context));
        }
        if (!TextUtils.isEmpty(ownerId)) {
            claimBlankOwnerBudgets(context, ownerId);
        }
        BudgetPeriod targetPeriod = getCurrentBudgetPeriod(context);
        BudgetPeriod sourcePeriod = findLatestPreviousBudgetPeriod(context, ownerId, targetPeriod);
        if (sourcePeriod == null) {
            return new RestoreResult(false, 0, 0, null, targetPeriod);
        }

        List<Budget> sourceRows = getActiveMonthlyBudgets(context, ownerId, sourcePeriod.year, sourcePeriod.month);
        if (sourceRows == null || sourceRows.isEmpty()) {
            return new RestoreResult(false, 0, 0, sourcePeriod, targetPeriod);
        }

        Map<String, Budget> sourceByKey = new HashMap<>();
        for (Budget source : sourceRows) {
            sourceByKey.put(getBudgetNaturalKey(source), source);
        }

        Dao<Budget, Integer> dao = getBudgetDao(context);
        List<Budget> currentRows = getMonthlyBudgetsForOwnerPeriod(context, ownerId, targetPeriod.year, targetPeriod.month);
        long now = System.currentTimeMillis();
        int removedCount = 0;
        if (currentRows != null) {
            for (Budget current : currentRows) {
                if (sourceByKey.containsKey(getBudgetNaturalKey(current))) continue;
                if (!current.isDeleted()) {
                    current.setAmount(0);
                    current.setDeleted(true);
                    current.setUpdatedAt(now);
                    dao.update(current);
                    removedCount++;
                }
            }
        }

        int restoredCount = 0;
        for (Budget source : sourceRows) {
            String budgetType = TextUtils.isEmpty(source.getBudgetType()) ? "MONTHLY" : source.getBudgetType();
            upsertBudget(context, source.getCategory(), budgetType, targetPeriod.year, targetPeriod.month,
                    source.getAmount(), ownerId, source.isSum(), false, "", now, now,
                    now, "", source.getSource());
            restoredCount++;
        }

        recalculateMonthlySumBudgetForOwnerPeriod(context, ownerId, targetPeriod.year, targetPeriod.month);
        rebuildLegacyBudgetCache(context);
        Log.i(TAG, "Budget restore copied " + restoredCount + " rows from " + sourcePeriod.year + "/" + sourcePeriod.month
                + " to " + targetPeriod.year + "/" + targetPeriod.month + ", removed " + removedCount + " current rows");
        return new RestoreResult(true, restoredCount, removedCount, sourcePeriod, targetPeriod);
    }

    private static boolean hasMonthlyBudgetRowsForOwner(Context context, String ownerId, BudgetPeriod period) throws SQLException {
        QueryBuilder<Budget, Integer> builder = getBudgetDao(context).queryBuilder();
        Where<Budget, Integer> where = builder.where();
        where.eq("budget_type", "MONTHLY");
        where.and().eq("year", period.year);
        where.and().eq("month", period.month);
        where.and().eq("owner_id", ownerId);
        return builder.countOf() > 0;
    }

    private static boolean hasBudgetRowForPeriodKey(Context context, String ownerId, String budgetType, String category,
                                                    BudgetPeriod period) throws SQLException {
        QueryBuilder<Budget, Integer> builder = getBudgetDao(context).queryBuilder();
        Where<Budget, Integer> where = builder.where();
        where.eq("budget_type", TextUtils.isEmpty(budgetType) ? "MONTHLY" : budgetType);
        where.and().eq("category", category == null ? "" : category.trim());
        where.and().eq("year", period.year);
        where.and().eq("month", period.month);
        where.and().eq("owner_id", ownerId);
        return builder.countOf() > 0;
    }

    private static boolean backfillMissingCurrentPeriodBudgetsFromLatestPrevious(Context context, String ownerId, BudgetPeriod targetPeriod) throws SQLException {
        BudgetPeriod sourcePeriod = findLatestPreviousBudgetPeriod(context, ownerId, targetPeriod);
        if (sourcePeriod == null) return false;
        List<Budget> sourceRows = getActiveMonthlyBudgets(context, ownerId, sourcePeriod.year, sourcePeriod.month);
        if (sourceRows == null || sourceRows.isEmpty()) return false;

        long now = System.currentTimeMillis();
        int copied = 0;
        for (Budget source : sourceRows) {
            String budgetType = TextUtils.isEmpty(source.getBudgetType()) ? "MONTHLY" : source.getBudgetType();
            String category = source.getCategory() == null ? "" : source.getCategory().trim();
            if (hasBudgetRowForPeriodKey(context, ownerId, budgetType, category, targetPeriod)) {
                continue;
            }
            upsertBudget(context, category, budgetType, targetPeriod.year, targetPeriod.month,
                    source.getAmount(), ownerId, source.isSum(), false, "", now, now,
                    now, "", source.getSource());
            copied++;
        }
        if (copied <= 0) return false;
        recalculateMonthlySumBudgetForOwnerPeriod(context, ownerId, targetPeriod.year, targetPeriod.month);
        Log.i(TAG, "Budget carry-forward copied " + copied + " rows from " + sourcePeriod.year + "/" + sourcePeriod.month
                + " to " + targetPeriod.year + "/" + targetPeriod.month);
        return true;
    }

    private static BudgetPeriod findLatestPreviousBudgetPeriod(Context context, String ownerId, BudgetPeriod targetPeriod) throws SQLException {
        List<Budget> rows = getActiveMonthlyBudgetsForOwner(context, ownerId);
        if (rows == null) return null;
        BudgetPeriod latest = null;
        for (Budget row : rows) {
            if (row.getYear() <= 0 || row.getMonth() <= 0) continue;
            BudgetPeriod candidate = new BudgetPeriod(row.getYear(), row.getMonth());
            if (!isBeforePeriod(candidate, targetPeriod)) continue;
            if (latest == null || isAfterPeriod(candidate, latest)) {
                latest = candidate;
            }
        }
        return latest;
    }

    private static boolean isBeforePeriod(BudgetPeriod left, BudgetPeriod right) {
        return left.year < right.year
                || (left.year == right.year && left.month < right.month);
    }

    private static boolean isAfterPeriod(BudgetPeriod left, BudgetPeriod right) {
        return left.year > right.year
                || (left.year == right.year && left.month > right.month);
    }

    private static List<Budget> getActiveMonthlyBudgets(Context context, String ownerId, int year, int month) throws SQLException {
        QueryBuilder<Budget, Integer> builder = getBudgetDao(context).queryBuilder();
        Where<Budget, Integer> where = builder.where();
        where.eq("budget_type", "MONTHLY");
        where.and().eq("year", year);
        where.and().eq("month", month);
        where.and().eq("owner_id", ownerId);
        where.and().eq("is_deleted", Boolean.FALSE);
        return builder.query();
    }

    private static List<Budget> getActiveMonthlyBudgetsForOwner(Context context, String ownerId) throws SQLException {
        QueryBuilder<Budget, Integer> builder = getBudgetDao(context).queryBuilder();
        Where<Budget, Integer> where = builder.where();
        where.eq("budget_type", "MONTHLY");
        where.and().eq("owner_id", ownerId);
        where.and().eq("is_deleted", Boolean.FALSE);
        return builder.query();
    }

    private static List<Budget> getMonthlyBudgetsForOwnerPeriod(Context context, String ownerId, int year, int month) throws SQLException {
        QueryBuilder<Budget, Integer> builder = getBudgetDao(context).queryBuilder();
        Where<Budget, Integer> where = builder.where();
        where.eq("budget_type", "MONTHLY");
        where.and().eq("year", year);
        where.and().eq("month", month);
        where.and().eq("owner_id", ownerId);
        return builder.query();
    }

    private static String getBudgetNaturalKey(Budget budget) {
        if (budget == null) return "";
        return (TextUtils.isEmpty(budget.getBudgetType()) ? "MONTHLY" : budget.getBudgetType())
                + "\u0001" + (budget.getCategory() == null ? "" : budget.getCategory().trim());
    }

    private static Dao<Budget, Integer> getBudgetDao(Context context) {
        return DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getBudgetDao();
    }

    public static Budget upsertBudget(Context context, String category, String budgetType, int year, int month,
                                      double amount, String ownerId, boolean isSum, boolean isDeleted,
                                      String firebaseId, long setDate, long creationAt, long updatedAt,
                                      String updatedBy, int source) throws SQLException {
        Dao<Budget, Integer> dao = getBudgetDao(context);
        String targetOwnerId = normalizeOwnerId(context, ownerId);
        String targetCategory = category == null ? "" : category.trim();
        String targetType = TextUtils.isEmpty(budgetType) ? "MONTHLY" : budgetType;

        Budget existing = null;
        if (!TextUtils.isEmpty(firebaseId)) {
            QueryBuilder<Budget, Integer> builder = dao.queryBuilder();
            builder.where().eq("firebase_id", firebaseId).and().eq("owner_id", targetOwnerId);
            existing = builder.queryForFirst();
        }
        if (existing == null) {
            QueryBuilder<Budget, Integer> builder = dao.queryBuilder();
            Where<Budget, Integer> where = builder.where();
            where.eq("budget_type", targetType);
            where.and().eq("category", targetCategory);
            where.and().eq("year", year);
            where.and().eq("month", month);
            where.and().eq("owner_id", targetOwnerId);
            existing = builder.queryForFirst();
        }

        long now = System.currentTimeMillis();
        Budget budget = existing == null ? new Budget() : existing;
        if (existing == null) {
            budget.setCreationAt(creationAt > 0 ? creationAt : now);
        }
        budget.setBudgetType(targetType);
        budget.setCategory(targetCategory);
        budget.setYear(year);
        budget.setMonth(month);
        budget.setOwnerId(targetOwnerId);
        budget.setAmount(Math.max(0.0, amount));
        budget.setSum(isSum);
        budget.setDeleted(isDeleted);
        if (!TextUtils.isEmpty(firebaseId)) {
            budget.setFirebaseId(firebaseId);
        }
        budget.setSetDate(setDate > 0 ? setDate : now);
        budget.setUpdatedAt(updatedAt > 0 ? updatedAt : now);
        budget.setUpdatedBy(updatedBy);
        budget.setSource(source);

        if (budget.getId() == 0) {
            dao.create(budget);
        } else {
            dao.update(budget);
        }
        return budget;
    }

    public static void upsertCurrentOwnerMonthlyBudget(Context context, long amount, boolean isSum) {
        upsertOwnerMonthlyBudget(context, amount, isSum, getCurrentOwnerId(context));
    }

    public static void upsertSelectedOwnerMonthlyBudget(Context context, long amount, boolean isSum) {
        upsertOwnerMonthlyBudget(context, amount, isSum, getWritableSelectedOwnerId(context));
    }

    private static void upsertOwnerMonthlyBudget(Context context, long amount, boolean isSum, String ownerId) {
        try {
            BudgetPeriod period = getCurrentBudgetPeriod(context);
            upsertBudget(context, "", "MONTHLY", period.year, period.month,
                    amount, ownerId, isSum, amount <= 0 && !isSum, "",
                    System.currentTimeMillis(), System.currentTimeMillis(), System.currentTimeMillis(), "", 0);
            rebuildLegacyBudgetCache(context);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save monthly budget", e);
        }
    }

    public static void upsertCurrentOwnerCategoryBudget(Context context, String category, long amount) {
        upsertOwnerCategoryBudget(context, category, amount, getCurrentOwnerId(context));
    }

    public static void upsertSelectedOwnerCategoryBudget(Context context, String category, long amount) {
        upsertOwnerCategoryBudget(context, category, amount, getWritableSelectedOwnerId(context));
    }

    private static void upsertOwnerCategoryBudget(Context context, String category, long amount, String ownerId) {
        try {
            BudgetPeriod period = getCurrentBudgetPeriod(context);
            upsertBudget(context, category, "MONTHLY", period.year, period.month,
                    amount, ownerId, false, amount <= 0, "",
                    System.currentTimeMillis(), System.currentTimeMillis(), System.currentTimeMillis(), "", 0);
            rebuildLegacyBudgetCache(context);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save category budget", e);
        }
    }

    public static List<Budget> getBudgetsForOwnerUpload(Context context, String ownerId) throws SQLException {
        ensureLegacyBudgetsSeeded(context, ownerId);
        QueryBuilder<Budget, Integer> builder = getBudgetDao(context).queryBuilder();
        builder.where().eq("owner_id", normalizeOwnerId(context, ownerId));
        return builder.query();
    }

    private static String getWritableSelectedOwnerId(Context context) {
        String selectedOwnerId = getSelectedOwnerId(context);
        if ("__combined_budget_owners__".equals(selectedOwnerId)) {
            return normalizeOwnerId(context, getCurrentOwnerId(context));
        }
        return normalizeOwnerId(context, selectedOwnerId);
    }

    private static void claimBlankOwnerBudgets(Context context, String ownerId) throws SQLException {
        Dao<Budget, Integer> dao = getBudgetDao(context);
        QueryBuilder<Budget, Integer> builder = dao.queryBuilder();
        builder.where().eq("owner_id", "");
        List<Budget> blankOwnerRows = builder.query();
        if (blankOwnerRows == null) return;
        for (Budget row : blankOwnerRows) {
            row.setOwnerId(ownerId);
            dao.update(row);
        }
    }

    private static Map<String, Long> getCategoryBudgetsForOwner(Context context, String ownerId, int year, int month) throws SQLException {
        Map<String, Long> result = new HashMap<>();
        List<Budget> budgets = getActiveMonthlyBudgets(context, ownerId, year, month);
        for (Budget budget : budgets) {
            if (!TextUtils.isEmpty(budget.getCategory())) {
                result.put(budget.getCategory(), Math.round(budget.getAmount()));
            }
        }
        return result;
    }

    private static Map<String, Long> getCombinedCategoryBudgets(Context context, int year, int month) throws SQLException {
        Map<String, Long> result = new HashMap<>();
        for (OwnerOption option : getOwnerOptions(context)) {
            if (option.isCombined()) continue;
            List<Budget> ownerBudgets = getActiveMonthlyBudgets(context, normalizeOwnerId(context, option.getOwnerId()), year, month);
            for (Budget budget : ownerBudgets) {
                if (TextUtils.isEmpty(budget.getCategory())) continue;
                long existing = result.containsKey(budget.getCategory()) ? result.get(budget.getCategory()) : 0L;
                result.put(budget.getCategory(), Math.round(budget.getAmount()) + existing);
            }
        }
        return result;
    }

    private static long getMonthlyBudgetForOwner(Context context, String ownerId, int year, int month) throws SQLException {
        Budget overallBudget = getOverallMonthlyBudget(context, ownerId, year, month);
        if (overallBudget == null) return 0;
        if (overallBudget.isSum()) {
            long sum = 0;
            Map<String, Long> categoryBudgets = getCategoryBudgetsForOwner(context, ownerId, year, month);
            for (Map.Entry<String, Long> entry : categoryBudgets.entrySet()) {
                if (!ReportCategoryExclusionRepository.isCategoryExcluded(context, entry.getKey())) {
                    sum += entry.getValue();
                }
            }
            return sum;
        }
        return Math.round(overallBudget.getAmount());
    }

    private static boolean isMonthlySumModeForOwner(Context context, String ownerId, int year, int month) throws SQLException {
        Budget overallBudget = getOverallMonthlyBudget(context, ownerId, year, month);
        return overallBudget != null && overallBudget.isSum();
    }

    private static long getCombinedMonthlyBudget(Context context, int year, int month) throws SQLException {
        long total = 0;
        for (OwnerOption option : getOwnerOptions(context)) {
            if (option.isCombined()) continue;
            total += getMonthlyBudgetForOwner(context, normalizeOwnerId(context, option.getOwnerId()), year, month);
        }
        return total;
    }

    private static Budget getOverallMonthlyBudget(Context context, String ownerId, int year, int month) throws SQLException {
        QueryBuilder<Budget, Integer> builder = getBudgetDao(context).queryBuilder();
        Where<Budget, Integer> where = builder.where();
        where.eq("budget_type", "MONTHLY");
        where.and().eq("category", "");
        where.and().eq("year", year);
        where.and().eq("month", month);
        where.and().eq("owner_id", ownerId);
        where.and().eq("is_deleted", Boolean.FALSE);
        return builder.queryForFirst();
    }

    public static void recalculateMonthlySumBudgets(Context context, Set<String> ownerIds) {
        if (context == null) return;
        try {
            Set<String> targetOwnerIds = new HashSet<>();
            if (ownerIds != null) {
                for (String ownerId : ownerIds) {
                    String normalized = normalizeOwnerId(context, ownerId);
                    if (!TextUtils.isEmpty(normalized)) {
                        targetOwnerIds.add(normalized);
                    }
                }
            }
            if (targetOwnerIds.isEmpty()) return;
            Dao<Budget, Integer> dao = getBudgetDao(context);
            QueryBuilder<Budget, Integer> builder = dao.queryBuilder();
            Where<Budget, Integer> where = builder.where();
            where.eq("budget_type", "MONTHLY");
            where.and().eq("category", "");
            where.and().eq("is_sum", Boolean.TRUE);
            where.and().eq("is_deleted", Boolean.FALSE);
            List<Budget> sumBudgets = builder.query();
            if (sumBudgets == null || sumBudgets.isEmpty()) return;

            long now = System.currentTimeMillis();
            for (Budget sumBudget : sumBudgets) {
                if (!targetOwnerIds.contains(normalizeOwnerId(context, sumBudget.getOwnerId()))) {
                    continue;
                }
                List<Budget> categoryBudgets = getActiveMonthlyBudgets(context, sumBudget.getOwnerId(), sumBudget.getYear(), sumBudget.getMonth());
                long total = 0;
                for (Budget categoryBudget : categoryBudgets) {
                    if (!TextUtils.isEmpty(categoryBudget.getCategory())) {
                        total += Math.round(categoryBudget.getAmount());
                    }
                }
                if (Math.round(sumBudget.getAmount()) != total) {
                    sumBudget.setAmount(total);
                    sumBudget.setUpdatedAt(now);
                    dao.update(sumBudget);
                }
            }
        } catch (Exception ignored) { }
    }

    private static void recalculateMonthlySumBudgetForOwnerPeriod(Context context, String ownerId, int year, int month) throws SQLException {
        Budget sumBudget = getOverallMonthlyBudget(context, ownerId, year, month);
        if (sumBudget == null || !sumBudget.isSum()) return;
        long total = 0;
        for (Budget categoryBudget : getActiveMonthlyBudgets(context, ownerId, year, month)) {
            if (!TextUtils.isEmpty(categoryBudget.getCategory())) {
                total += Math.round(categoryBudget.getAmount());
            }
        }
        if (Math.round(sumBudget.getAmount()) != total) {
            sumBudget.setAmount(total);
            sumBudget.setUpdatedAt(System.currentTimeMillis());
            getBudgetDao(context).update(sumBudget);
        }
    }
}
