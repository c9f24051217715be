package com.dalsaro.util;

import android.content.Context;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CategoryReportPreference;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores which categories are left out of reports, budgets and totals. Rows are soft-deleted so
 * that sync can pass deletions on.
 */
public final class ReportCategoryExclusionRepository {
    private ReportCategoryExclusionRepository() {
    }

    /** Trims and collapses inner white space; null gives "". */
    public static String normalizeCategoryName(String categoryName) {
        return categoryName == null ? "" : categoryName.trim().replaceAll("\\s+", " ");
    }

    /** Categories the app itself relies on; these always count and cannot be excluded. */
    public static boolean isReservedCategory(String categoryName) {
        String name = normalizeCategoryName(categoryName);
        return name.equalsIgnoreCase("Misc") || name.equalsIgnoreCase("Multiple") || name.equalsIgnoreCase("Cash In Hand");
    }

    public static boolean isCategoryExcluded(Context context, String categoryName) {
        CategoryReportPreference preference = find(context, categoryName);
        return preference != null && !preference.isDeleted() && preference.isExcludeFromReports();
    }

    public static List<String> getExcludedCategoryNames(Context context) {
        List<String> names = new ArrayList<>();
        try {
            List<CategoryReportPreference> rows = getDao(context).queryBuilder().where()
                    .eq("exclude_from_reports", true).and().eq("is_deleted", false).query();
            for (CategoryReportPreference row : rows) {
                if (!names.contains(row.getCategory())) {
                    names.add(row.getCategory());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return names;
    }

    public static void setCategoryExcluded(Context context, String categoryName, boolean excluded) {
        String name = normalizeCategoryName(categoryName);
        if (name.isEmpty() || isReservedCategory(name)) {
            return;
        }
        CategoryReportPreference preference = find(context, name);
        if (preference == null) {
            preference = new CategoryReportPreference();
            preference.setCategory(name);
            preference.setOwnerId(SyncOwnerUtils.getCurrentSyncUserId(context));
        }
        preference.setExcludeFromReports(excluded);
        preference.setDeleted(false);
        save(context, preference);
    }

    /** Marks the category's preference deleted when the category itself is deleted. */
    public static void deleteCategoryPreference(Context context, String categoryName) {
        CategoryReportPreference preference = find(context, categoryName);
        if (preference != null && !preference.isDeleted()) {
            preference.setDeleted(true);
            save(context, preference);
        }
    }

    /** Carries the preference over to the category's new name. */
    public static void renameCategoryPreference(Context context, String oldName, String newName) {
        CategoryReportPreference preference = find(context, oldName);
        if (preference == null || preference.isDeleted()) {
            return;
        }
        boolean excluded = preference.isExcludeFromReports();
        preference.setDeleted(true);
        save(context, preference);
        setCategoryExcluded(context, newName, excluded);
    }

    /** Applies a restored or synced row unless the stored row for that category is newer. */
    public static void upsertFromSync(Context context, CategoryReportPreference incoming) {
        String name = normalizeCategoryName(incoming.getCategory());
        if (name.isEmpty() || isReservedCategory(name)) {
            return;
        }
        CategoryReportPreference existing = find(context, name);
        if (existing != null && existing.getUpdatedAt() > incoming.getUpdatedAt()) {
            return;
        }
        CategoryReportPreference target = existing == null ? new CategoryReportPreference() : existing;
        target.setCategory(name);
        target.setExcludeFromReports(incoming.isExcludeFromReports());
        target.setDeleted(incoming.isDeleted());
        target.setFirebaseId(incoming.getFirebaseId());
        target.setOwnerId(incoming.getOwnerId());
        target.setUpdatedAt(incoming.getUpdatedAt());
        target.setUpdatedBy(incoming.getUpdatedBy());
        target.setSource(incoming.getSource());
        try {
            getDao(context).createOrUpdate(target);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static CategoryReportPreference find(Context context, String categoryName) {
        String name = normalizeCategoryName(categoryName);
        if (name.isEmpty()) {
            return null;
        }
        try {
            return getDao(context).queryBuilder().orderBy("updated_at", false).where().eq("category", name).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void save(Context context, CategoryReportPreference preference) {
        preference.setUpdatedAt(System.currentTimeMillis());
        preference.setUpdatedBy(SyncOwnerUtils.getCurrentSyncUserEmail(context));
        try {
            getDao(context).createOrUpdate(preference);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    static Dao<CategoryReportPreference, Integer> getDao(Context context) {
        return DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCategoryReportPreferenceDao();
    }
}
