/*
 * Runs a one-time set of migrations on the local SQLite data, gated by a completed flag and a
 * version number kept in shared preferences. executeMigrationsIfNeeded runs three steps in order:
 * the source update, then copying hashtags into tags, then assigning UUIDs. It records completion
 * only if none of them throws. The source step uses a single transaction across four tables. The
 * tag step goes through ORMLite DAOs and updates one record at a time. The id step commits per
 * 500-row batch and handles its own errors for each table. Each step selects only rows that still
 * need its change, so a retry does not redo finished rows.
 */
package com.dalsaro.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for Firebase Sync migrations.
 * Handles the migration of existing data to support Firebase Sync feature.
 *
 * Migrations performed:
 * 1. Update source field for records created from a template (source 0 -> 6)
 * 2. Populate tags field from merchant_details hashtags (#TAG -> tags)
 * 3. Populate firebase_id with UUID for existing records
 */
public class FirebaseSyncMigrationHelper {

    private static final String TAG = "FirebaseSyncMigration";
    private static final String PREF_KEY_MIGRATION_COMPLETED = "firebase_sync_migration_completed";
    private static final String PREF_KEY_MIGRATION_VERSION = "firebase_sync_migration_version";
    /**
     * Saved alongside the completed flag after a successful run. Raising this number makes
     * executeMigrationsIfNeeded rerun every step on devices that saved a lower version, even
     * though their completed flag is true.
     */
    private static final int CURRENT_MIGRATION_VERSION = 1;

    /**
     * Used only to reach DatabaseManager and the DataHolder preferences.
     */
    private final Context context;

    public FirebaseSyncMigrationHelper(Context context) {
        this.context = context;
    }

    /**
     * Populate firebase_id with UUID for existing records
     */
    private void generateFirebaseIds() {
        Log.d(TAG, "Generating firebase_ids for existing records...");
        // The six tables are handled one after another, each with its own transactions, so an
        // error in one table does not roll back the tables before it. The logged total is the sum
        // of the per-table return values.
        int generated = 0;
        generated += this.generateFirebaseIdsForTable("TRANSACTION_TB");
        generated += this.generateFirebaseIdsForTable("CASHINFLOW_TB");
        generated += this.generateFirebaseIdsForTable("TRANSFERS_TB");
        generated += this.generateFirebaseIdsForTable("BILLS_TB");
        generated += this.generateFirebaseIdsForTable("ACCOUNTS");
        generated += this.generateFirebaseIdsForTable("CATEGORY");
        Log.d(TAG, "Firebase IDs generated: " + generated + " total records");
    }

    /**
     * Generate firebase_ids for a specific table, in batches of 500 rows per transaction
     */
    private int generateFirebaseIdsForTable(String tableName) {
        SQLiteDatabase db = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getWritableDatabase();
        try {
            // The count bounds the batch loop below. NULL and the empty string both count as a
            // missing id.
            Cursor countCursor = db.rawQuery(
                    "SELECT COUNT(*) FROM " + tableName + " WHERE firebase_id IS NULL OR firebase_id = ''", null);
            int missingCount;
            if (countCursor.moveToFirst()) {
                missingCount = countCursor.getInt(0);
            } else {
                missingCount = 0;
            }
            countCursor.close();

            if (missingCount == 0) {
                Log.d(TAG, tableName + ": All records already have firebase_id");
                return 0;
            }

            Log.d(TAG, tableName + ": Generating firebase_id for " + missingCount + " records");

            int generated = 0;
            // Each pass selects up to 500 rows that are still unfilled. Updated rows stop matching
            // the WHERE clause, so the next SELECT returns fresh rows without an offset. For
            // example, 1200 missing rows are filled in batches of 500, 500 and 200, after which
            // generated equals 1200 and the loop ends.
            while (generated < missingCount) {
                db.beginTransaction();
                Cursor cursor = null;
                int batchCount = 0;
                try {
                    cursor = db.rawQuery("SELECT id FROM " + tableName
                            + " WHERE firebase_id IS NULL OR firebase_id = '' LIMIT 500", null);
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        // Every row gets its own random UUID string. The id column is read as an
                        // int.
                        String firebaseId = UUID.randomUUID().toString();
                        db.execSQL("UPDATE " + tableName + " SET firebase_id = ? WHERE id = ?",
                                new Object[]{firebaseId, Integer.valueOf(id)});
                        generated++;
                        batchCount++;
                    }
                    // Reached only if every UPDATE in the batch succeeded. If one throws,
                    // endTransaction rolls back just this batch and the outer catch returns 0 for
                    // the table, while batches committed earlier stay in place.
                    db.setTransactionSuccessful();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.endTransaction();
                }
                // A pass that finds no rows ends the loop even while generated is below
                // missingCount. This keeps the loop from spinning when the counted rows are no
                // longer there.
                if (batchCount == 0) {
                    break;
                }
            }

            Log.d(TAG, tableName + ": " + generated + " firebase_ids generated");
            return generated;
        } catch (Exception e) {
            Log.e(TAG, "Error generating firebase_ids for " + tableName, e);
            return 0;
        }
    }

    /**
     * Update the source field of records created from a template
     */
    private void migrateSourceField() {
        Log.d(TAG, "Migrating source field...");

        SQLiteDatabase db = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getWritableDatabase();

        try {
            // All four tables share one transaction. If any UPDATE throws,
            // setTransactionSuccessful is skipped, endTransaction rolls back all four, and the
            // exception reaches executeMigrationsIfNeeded, which then leaves the flags unset.
            db.beginTransaction();

            this.executeSourceMigration(db, "TRANSACTION_TB", "template_id");
            this.executeSourceMigration(db, "CASHINFLOW_TB", "template_id");
            this.executeSourceMigration(db, "TRANSFERS_TB", "template_id");
            // Bills keep their template reference in a differently named column.
            this.executeSourceMigration(db, "BILLS_TB", "template_id_bill");

            db.setTransactionSuccessful();
            Log.d(TAG, "Source field migration statements completed");

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Execute source migration for a specific table
     */
    private void executeSourceMigration(SQLiteDatabase db, String tableName, String templateColumn) {
        // Only rows still at source 0 are touched. A template column of 0 keeps 0, and any other
        // value becomes 6. A NULL template column also keeps 0. Rerunning
        // is harmless because rows already at 6 no longer match.
        String sql = "UPDATE " + tableName + " " +
                "SET source = CASE WHEN " + templateColumn + " IS NULL OR " + templateColumn + " = 0 THEN 0 ELSE 6 END " +
                "WHERE source = 0";
        db.execSQL(sql);
    }

    /**
     * Populate the tags field from hashtags in the source text
     */
    private void migrateTagsField() throws SQLException {
        Log.d(TAG, "Migrating tags field...");

        // Group 1 captures the word characters after a '#'. For example, "Lunch #food #work!"
        // yields "food,work", while a bare "#" or "# x" yields no match.
        Pattern pattern = Pattern.compile("#(\\w+)");
        int totalMigrated = 0;

        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(context);

        // Each call returns how many records it updated, and the three results are summed only for
        // the log.
        totalMigrated += this.migrateTagsForTable(
                dbManager.getDatabaseHelper().getTransactionDao(),
                pattern,
                "Transaction",
                new TagFieldExtractor<Transaction>() {
                    @Override
                    public String extract(Transaction t) { return t.getMerchantDetails(); }
                },
                new TagFieldSetter<Transaction>() {
                    @Override
                    public void set(Transaction t, String tags) { t.setTags(tags); }
                },
                "merchant_details"
        );

        totalMigrated += this.migrateTagsForTable(
                dbManager.getDatabaseHelper().getCashInFlowDao(),
                pattern,
                "CashInFlow",
                new TagFieldExtractor<CashInFlow>() {
                    @Override
                    public String extract(CashInFlow c) { return c.getMoreInfo(); }
                },
                new TagFieldSetter<CashInFlow>() {
                    @Override
                    public void set(CashInFlow c, String tags) { c.setTags(tags); }
                },
                "merchant_details"
        );

        totalMigrated += this.migrateTagsForTable(
                dbManager.getDatabaseHelper().getTransfersDao(),
                pattern,
                "Transfers",
                new TagFieldExtractor<Transfers>() {
                    @Override
                    public String extract(Transfers t) { return t.getMerchantDetails(); }
                },
                new TagFieldSetter<Transfers>() {
                    @Override
                    public void set(Transfers t, String tags) { t.setTags(tags); }
                },
                "merchant_details"
        );

        Log.d(TAG, "Tags field migrated: " + totalMigrated + " total records updated");
    }

    /**
     * Migrate tags for a specific table using DAO
     */
    private <T> int migrateTagsForTable(
            Dao<T, Integer> dao,
            Pattern hashtagPattern,
            String tableName,
            TagFieldExtractor<T> extractor,
            TagFieldSetter<T> setter,
            String sourceFieldName) throws SQLException {

        int migrated = 0;

        // Selects records whose tags column is NULL or empty and whose source column contains a
        // '#'. The or() and like() clauses are built on the same Where object and then combined by
        // and(). All matching records are loaded into memory at once.
        QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
        Where<T, Integer> where = queryBuilder.where();
        where.and(
                where.or(
                        where.isNull("tags"),
                        where.eq("tags", "")
                ),
                where.like(sourceFieldName, "%#%")
        );

        List<T> records = queryBuilder.query();

        if (records.isEmpty()) {
            Log.d(TAG, tableName + ": No hashtags found to migrate");
            return 0;
        }

        // The batches only split the in-memory list. Each dao.update is its own call with no
        // surrounding transaction, so an exception keeps the records already updated. Those
        // records are skipped on a rerun because their tags are no longer empty.
        final int BATCH_SIZE = 100;
        for (int i = 0; i < records.size(); i += BATCH_SIZE) {
            int end = Math.min(i + BATCH_SIZE, records.size());
            List<T> batch = records.subList(i, end);

            for (T record : batch) {
                String sourceField = extractor.extract(record);

                // The value from the extractor is checked again before parsing. A null, empty or
                // '#'-free value leaves the record unchanged and uncounted.
                if (!TextUtils.isEmpty(sourceField) && sourceField.contains("#")) {
                    StringBuilder tags = new StringBuilder();
                    Matcher matcher = hashtagPattern.matcher(sourceField);

                    while (matcher.find()) {
                        if (tags.length() > 0) {
                            tags.append(",");
                        }
                        tags.append(matcher.group(1));
                    }

                    // When a '#' appears but no word character follows it, as in "#!", tags stays
                    // empty and the record is not updated. Such a record matches the query again
                    // on every run.
                    if (tags.length() > 0) {
                        setter.set(record, tags.toString());
                        dao.update(record);
                        migrated++;
                    }
                }
            }
        }

        Log.d(TAG, tableName + ": " + migrated + " records migrated");
        return migrated;
    }

    /**
     * Helper interface for extracting fields from different entity types
     */
    public interface TagFieldExtractor<T> {
        String extract(T entity);
    }

    /**
     * Helper interface for setting tags on different entity types
     */
    public interface TagFieldSetter<T> {
        void set(T entity, String tags);
    }

    /**
     * Check if migrations have already been completed
     */
    public boolean areMigrationsCompleted() {
        SharedPreferences prefs = DataHolder.getInstance().getPreferences(context);
        return prefs.getBoolean(PREF_KEY_MIGRATION_COMPLETED, false);
    }

    /**
     * Execute all pending migrations
     */
    public void executeMigrationsIfNeeded() {
        SharedPreferences prefs = DataHolder.getInstance().getPreferences(context);
        boolean migrationCompleted = prefs.getBoolean(PREF_KEY_MIGRATION_COMPLETED, false);
        int savedVersion = prefs.getInt(PREF_KEY_MIGRATION_VERSION, 0);

        // Both conditions must hold. A missing version defaults to 0, so a true flag with no saved
        // version still reruns every step.
        if (migrationCompleted && savedVersion >= CURRENT_MIGRATION_VERSION) {
            Log.d(TAG, "Migrations already completed (version " + savedVersion + ")");
            return;
        }

        Log.i(TAG, "Starting Firebase Sync migrations...");
        long startTime = System.currentTimeMillis();

        try {
            // Exceptions from the source and tag steps land in the catch below and skip the
            // remaining steps. The id step catches its own errors per table.
            this.migrateSourceField();

            this.migrateTagsField();

            this.generateFirebaseIds();

            // Written only after all three steps return. apply() saves asynchronously, so the
            // flags may not be on disk yet when this method returns.
            prefs.edit()
                    .putBoolean(PREF_KEY_MIGRATION_COMPLETED, true)
                    .putInt(PREF_KEY_MIGRATION_VERSION, CURRENT_MIGRATION_VERSION)
                    .apply();

            long duration = System.currentTimeMillis() - startTime;
            Log.i(TAG, "Migrations completed successfully in " + duration + "ms");

        } catch (Exception e) {
            // With the flags left unset, the next call starts again from the source step. Because
            // each step picks only rows that still need work, the retry is harmless.
            Log.e(TAG, "Migration failed", e);
            // Don't mark as completed so it can be retried
        }
    }

    /**
     * Reset migration flags
     */
    public void resetMigrations() {
        // Clears both keys so the next executeMigrationsIfNeeded call runs every step again. Data
        // already changed stays as it is.
        SharedPreferences prefs = DataHolder.getInstance().getPreferences(context);
        prefs.edit()
                .remove(PREF_KEY_MIGRATION_COMPLETED)
                .remove(PREF_KEY_MIGRATION_VERSION)
                .apply();
        Log.w(TAG, "Migration flags reset");
    }
}
