/*
 * Opens the app's SQLite database through OrmLite, builds its tables from the model classes in
 * TABLES, and hands out a DAO per model. The same create-if-missing routine serves both first open
 * and every version bump, so adding a class to TABLES and raising DATABASE_VERSION creates its
 * table on existing installs. DAO lookups and table clearing log SQLException instead of throwing;
 * table creation is the one step that throws.
 */
package com.dalsaro.databasemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.Budget;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.CategoryReportPreference;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.databasemodel.KhataDescriptionMapping;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Template;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database: one table per model class. DAO getters return null when OrmLite
 * cannot build the DAO; the cause is logged.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "money_manager.db";
    /**
     * Raising this makes Android call onUpgrade on existing databases. That only creates missing
     * tables, so this code does not apply new or changed columns in an existing table.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Walked in order by createTables and clearAllTableData. A model left out of this array gets
     * no table on create or upgrade and is not emptied by a full clear.
     */
    private static final Class<?>[] TABLES = {Transaction.class, Transfers.class, CashInFlow.class, Accounts.class,
            Bills.class, Category.class, MerchantMapping.class, GraphModel.class, TempSms.class, TransactionType.class,
            Subscriptions.class, Template.class, KhataDescriptionMapping.class, Budget.class,
            CategoryReportPreference.class};

    public DatabaseHelper(Context context) {
        // A null cursor factory lets SQLite use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createTables(connectionSource);
    }

    // Tables a newer version adds are created; existing ones keep their rows.
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        createTables(connectionSource);
    }

    /**
     * Stops at the first failing class, and tables created earlier in the loop stay. The checked
     * exception is rethrown unchecked because the overridden callbacks cannot declare
     * SQLException, so the failure escapes the database open.
     */
    private void createTables(ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create the tables", e);
        }
    }

    /**
     * Shared by every DAO getter. OrmLite caches DAOs per class, so repeated getter calls return
     * the same instance rather than building a new one.
     */
    private <T> Dao<T, Integer> dao(Class<T> type) {
        try {
            return getDao(type);
        } catch (SQLException e) {
            Log.e(TAG, "No DAO for " + type.getSimpleName(), e);
            // Callers get null rather than an exception when the DAO can't be built, and must
            // check before use.
            return null;
        }
    }

    public Dao<Transaction, Integer> getTransactionDao() {
        return dao(Transaction.class);
    }

    public Dao<Transfers, Integer> getTransfersDao() {
        return dao(Transfers.class);
    }

    public Dao<Transfers, Integer> getTransferDao() {
        return getTransfersDao();
    }

    public Dao<CashInFlow, Integer> getCashInFlowDao() {
        return dao(CashInFlow.class);
    }

    public Dao<Accounts, Integer> getAccountsDao() {
        return dao(Accounts.class);
    }

    public Dao<Bills, Integer> getBillDao() {
        return dao(Bills.class);
    }

    public Dao<Bills, Integer> getBillsDao() {
        return getBillDao();
    }

    public Dao<Category, Integer> getCategoryDao() {
        return dao(Category.class);
    }

    public Dao<MerchantMapping, Integer> getMerchantMappingDao() {
        return dao(MerchantMapping.class);
    }

    public Dao<GraphModel, Integer> getGraphModelDao() {
        return dao(GraphModel.class);
    }

    public Dao<TempSms, Integer> getTempSmsDao() {
        return dao(TempSms.class);
    }

    public Dao<TransactionType, Integer> getTransactionTypesDao() {
        return dao(TransactionType.class);
    }

    public Dao<Subscriptions, Integer> getSubscriptionssDao() {
        return dao(Subscriptions.class);
    }

    public Dao<Template, Integer> getTemplateDao() {
        return dao(Template.class);
    }

    public Dao<KhataDescriptionMapping, Integer> getKhataDescriptionMappingDao() {
        return dao(KhataDescriptionMapping.class);
    }

    public Dao<Budget, Integer> getBudgetDao() {
        return dao(Budget.class);
    }

    public Dao<CategoryReportPreference, Integer> getCategoryReportPreferenceDao() {
        return dao(CategoryReportPreference.class);
    }

    /** Empties every table; used when setup starts over. */
    public void clearAllTableData() {
        // Each table is cleared on its own, so a failure on one is logged and the rest are still
        // emptied. The call can return with some tables cleared and others not.
        for (Class<?> table : TABLES) {
            clearTable(table);
        }
    }

    public void clearGraphTable() {
        clearTable(GraphModel.class);
    }

    private void clearTable(Class<?> table) {
        try {
            // Deletes every row but keeps the table and its columns.
            TableUtils.clearTable(getConnectionSource(), table);
        } catch (SQLException e) {
            Log.e(TAG, "Could not clear " + table.getSimpleName(), e);
        }
    }
}
