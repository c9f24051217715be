/*
 * Keeps khata accounts in step with the transfers and expenses booked against them, using OrmLite
 * DAOs for the Accounts, Transfers, Transaction and KhataDescriptionMapping tables. A transfer
 * belongs to an account when its khata_mapping column holds the account key: the bank name, a
 * hyphen and the account number, or the bank name alone when the account is blank. An empty string
 * marks an unmapped transfer. A balance is derived rather than trusted as stored.
 * getTransfersForKhataAccount merges mapped transfers with in-memory entries built from the
 * account's expenses, and the recalculation paths sum their signed, currency-converted amounts up
 * to now and write the total back. Deleting or updating an account sends a local
 * khataDataChangedIntent, and failed queries are logged and turned into empty, false, zero or null
 * results.
 */
package com.dalsaro.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.KhataDescriptionMapping;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manager class for handling Khata functionality and operations.
 */
public class KhataManager {
    private static final String TAG = "KhataManager";
    /**
     * Bank name stamped on transfers this class creates itself, such as balance adjustments;
     * deleteKhataAccount also uses it, together with the note below, to find opening-balance rows.
     */
    private static final String INTERNAL_ACCOUNT_BANK = "ACCOUNT";
    /**
     * Note text that, together with the internal bank name and the account's key, identifies the
     * opening-balance transfer that deleteKhataAccount removes outright instead of unmapping.
     */
    private static final String OPENING_BALANCE_NOTE = "Initial a/c balance entry";
    /**
     * Marker put in front of the hops text of entries built from expenses;
     * isExpenseBackedKhataEntry looks for it to tell those in-memory rows from stored transfers.
     */
    private static final String KHATA_EXPENSE_VIEW_HOP = "KHATA-EXPENSE-VIEW";

    /**
     * Newest first: the arguments are swapped into Long.compare, so a transfer at 2000 ms sorts
     * before one at 1000 ms.
     */
    private static int compareTransfersByTimeDescending(Transfers lhs, Transfers rhs) {
        return Long.compare(rhs.getTimeInMillis(), lhs.getTimeInMillis());
    }

    /**
     * Same newest-first ordering, applied to the list of transfers not yet assigned to any
     * account.
     */
    private static int compareUnmappedTransfersByTimeDescending(Transfers lhs, Transfers rhs) {
        return Long.compare(rhs.getTimeInMillis(), lhs.getTimeInMillis());
    }

    /**
     * Only entries dated at or before the current clock count, so a transfer dated in the future
     * leaves the balance unchanged until its time passes; null entries are skipped.
     */
    private static boolean shouldIncludeInBalance(Transfers transfer) {
        return transfer != null && transfer.getTimeInMillis() <= System.currentTimeMillis();
    }

    /**
     * Returns the amount unchanged when there is nothing to convert: no context, a zero amount, a
     * blank currency on either side, or both currencies equal ignoring case. It is also unchanged
     * when the rate lookup throws, gives null or gives zero. Otherwise the amount is multiplied by
     * the factor that Utils.getCurrencyUnit returns, so 100 with a factor of 0.5 gives 50.
     */
    private static float convertAmount(Context context, float amount, String fromCurrency, String toCurrency) {
        if (context == null || amount == 0 || fromCurrency == null || fromCurrency.trim().isEmpty()
                || toCurrency == null || toCurrency.trim().isEmpty()
                || fromCurrency.equalsIgnoreCase(toCurrency)) {
            return amount;
        }

        try {
            Float convertValue = Utils.getCurrencyUnit(context, fromCurrency, toCurrency);
            // A zero factor is treated as missing, so the amount is kept rather than collapsed to
            // zero.
            if (convertValue != null && convertValue != 0) {
                return amount * convertValue;
            }
        } catch (Exception ignored) {
        }
        return amount;
    }

    /**
     * Sets the sign convention of a khata balance. The absolute amount, converted into the account
     * currency, is added for every type except WALLET TRANSFER IN, which is subtracted. Example: a
     * TRANSFER of -40 contributes +40 and a WALLET TRANSFER IN of 40 contributes -40, so the two
     * cancel out. A null transfer contributes 0.
     */
    private static float getKhataSignedDelta(Context context, Transfers transfer, String targetCurrency) {
        if (transfer == null) {
            return 0;
        }
        // The absolute value is taken first, so the stored sign of the amount never affects the
        // result; only the type decides the sign.
        float amountInAccountCurrency = convertAmount(context, Math.abs(transfer.getAmount()),
                transfer.getCurrency(), targetCurrency);
        if (transfer.getType() != null && transfer.getType().equalsIgnoreCase("WALLET TRANSFER IN")) {
            return -amountInAccountCurrency;
        }
        return amountInAccountCurrency;
    }

    /**
     * Sums signed deltas over the merged ledger from getTransfersForKhataAccount, skipping entries
     * dated in the future. The result fills balances on loaded account objects and is not written
     * back here.
     */
    private static float calculateCurrentBalance(Context context, String bankName, String account, String currency) {
        float totalBalance = 0.0f;
        List<Transfers> transfers = getTransfersForKhataAccount(context, bankName, account);
        if (transfers != null) {
            for (Transfers transfer : transfers) {
                if (shouldIncludeInBalance(transfer)) {
                    totalBalance += getKhataSignedDelta(context, transfer, currency);
                }
            }
        }
        return totalBalance;
    }

    /**
     * Create a khata_mapping string from bank name and account
     * @param bankName Bank name
     * @param account Account number
     * @return Khata mapping string (bankName-account or just bankName if account is empty)
     */
    private static String createKhataMapping(String bankName, String account) {
        // Null parts become empty strings and both parts are trimmed. Example: bank ' Cash ' and
        // account ' 12 ' give 'Cash-12', while a blank account gives 'Cash'.
        String normalizedBankName = bankName != null ? bankName.trim() : "";
        String normalizedAccount = account != null ? account.trim() : "";
        return !normalizedAccount.isEmpty() ? normalizedBankName + "-" + normalizedAccount : normalizedBankName;
    }

    /**
     * Returns the bank name and account of the khata account whose key equals the given mapping,
     * so hyphens inside either part are kept; otherwise splits at the first hyphen.
     */
    public static String[] splitKhataMapping(Context context, String khataMapping) {
        try {
            Dao<Accounts, Integer> accountsDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getAccountsDao();
            // Scans every KHATA account and compares the key with both the untrimmed and the
            // trimmed form, so a key built either way resolves to the stored parts even when they
            // contain hyphens. Example: 'A-B-C' resolves to bank 'A-B' and account 'C' if such an
            // account exists.
            for (Accounts khataAccount : accountsDao.queryForEq("account_type", "KHATA")) {
                String bankName = khataAccount.getBankName() != null ? khataAccount.getBankName() : "";
                String account = khataAccount.getAccount() != null ? khataAccount.getAccount() : "";
                String rawMapping = !account.trim().isEmpty() ? bankName + "-" + account : bankName;
                if (khataMapping.equals(rawMapping) || khataMapping.equals(createKhataMapping(bankName, account))) {
                    return new String[]{bankName, account};
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Error resolving Khata mapping: " + e.getMessage());
        }
        // Fallback when no account matches or the query fails. The limit of 2 keeps any later
        // hyphens in the account part, so 'A-B-C' gives ['A', 'B-C']. A key without a hyphen
        // yields a one-element array, which the callers shown here avoid by checking contains("-")
        // first.
        return khataMapping.split("-", 2);
    }

    /**
     * Records the difference between the entered and the previous balance as a transfer, so the
     * derived balance moves by exactly that amount. A positive change is stored as TRANSFER, which
     * is added, and a negative one as WALLET TRANSFER IN, which is subtracted, always with the
     * absolute amount. Example: old 100 and new 70 store 30 as WALLET TRANSFER IN. A zero change
     * writes nothing.
     */
    private static void createBalanceAdjustmentTransaction(Context context, String bankName, String account, float newBalance, float oldBalance) {
        try {
            Dao<Transfers, Integer> transfersDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao();

            float balanceChange = newBalance - oldBalance;
            if (balanceChange == 0) {
                return;
            }

            // The new row must carry the account's key so that getTransfersForKhataAccount picks
            // it up when the balance is next derived.
            String khataMapping = !account.trim().isEmpty() ? bankName + "-" + account : bankName;

            Transfers transfer = new Transfers();
            // Stamped with the current time so shouldIncludeInBalance counts it straight away.
            transfer.setTimeInMillis(System.currentTimeMillis());
            transfer.setAmount(Math.abs(balanceChange));
            transfer.setNote("Balance adjustment for " + bankName + (account.isEmpty() ? "" : " (" + account + ")"));

            transfer.setKhataMapping(khataMapping);
            if (balanceChange > 0) {
                transfer.setType("TRANSFER");
            } else {
                transfer.setType("WALLET TRANSFER IN");
            }
            transfer.setCategory("TRANSFER");
            // The internal bank name marks this row as one created by this class.
            transfer.setBankName(INTERNAL_ACCOUNT_BANK);
            transfersDao.create(transfer);
        } catch (SQLException e) {
            Log.e(TAG, "Error creating balance adjustment transaction: " + e.getMessage());
        }
    }

    /**
     * Stores a rule that rewrites a transfer description for one khata account, then applies it at
     * once. Returns false when the account does not exist, when a rule with the same original
     * description already exists for it, or on a database error. Returns true once the rule is
     * saved, however many transfers the auto-mapping step matched.
     */
    public static boolean addDescriptionMapping(Context context, String originalDescription, String cleanedDescription, String bankName, String account) {
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            Accounts khataAccount = getKhataAccountByBankAndAccount(context, bankName, account);
            if (khataAccount == null) {
                return false;
            }

            Dao<KhataDescriptionMapping, Integer> mappingDao = databaseManager.getDatabaseHelper().getKhataDescriptionMappingDao();

            // Check if mapping already exists
            QueryBuilder<KhataDescriptionMapping, Integer> queryBuilder = mappingDao.queryBuilder();
            queryBuilder.where()
                    .eq("originalDescription", originalDescription)
                    .and().eq("bank_name", bankName)
                    .and().eq("account", account);

            // Duplicate rules are refused rather than overwritten, so the cleaned text of an
            // existing rule is never changed here.
            if (queryBuilder.countOf() > 0) {
                // Mapping already exists
                return false;
            }
            
            // Create new mapping
            KhataDescriptionMapping mapping = new KhataDescriptionMapping(originalDescription, cleanedDescription, bankName, account);
            mappingDao.create(mapping);

            // Auto-map unmapped transfers with matching description
            autoMapTransfersByDescription(context, originalDescription, cleanedDescription, bankName, account);
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Error adding description mapping: " + e.getMessage());
            return false;
        }
    }

    /**
     * Assigns every unmapped transfer whose note contains originalDescription to the account and,
     * when a cleaned description is given, replaces the note with it. The match is a SQL LIKE with
     * the text wrapped in percent signs and bound as a SelectArg parameter; percent or underscore
     * characters in the text still act as wildcards. Returns the number of rows changed, or 0 on
     * error. The stored balance is recalculated only when something changed.
     */
    public static int autoMapTransfersByDescription(Context context, String originalDescription, String cleanedDescription, String bankName, String account) {
        try {
            Dao<Transfers, Integer> transfersDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao();
            String khataMapping = !account.trim().isEmpty() ? bankName + "-" + account : bankName;

            UpdateBuilder<Transfers, Integer> updateBuilder = transfersDao.updateBuilder();
            // Only rows with an empty key are touched, so transfers already assigned to another
            // account keep their mapping.
            updateBuilder.where()
                    .eq("khata_mapping", "")
                    .and()
                    .like("note", new SelectArg("%" + originalDescription + "%"));
            updateBuilder.updateColumnValue("khata_mapping", khataMapping);
            if (cleanedDescription != null && !cleanedDescription.isEmpty()) {
                updateBuilder.updateColumnValue("note", cleanedDescription);
            }
            int updatedCount = updateBuilder.update();

            // If any transfers were updated, recalculate the balance
            if (updatedCount > 0) {
                recalculateKhataAccountBalance(context, bankName, account);
            }

            return updatedCount;
        } catch (SQLException e) {
            Log.e(TAG, "Error auto-mapping transfers by description: " + e.getMessage());
            return 0;
        }
    }
    
    /**
     * Removes an account and detaches its data in this order: opening-balance rows are deleted,
     * every other transfer with its key is set back to unmapped so it reappears in
     * getKhataUnmappedTransfers, its description rules are deleted, and finally the account row is
     * deleted. Returns false when the account is missing or the final delete removes nothing.
     * Broadcasts khataDeleted only when the account row was removed.
     */
    public static boolean deleteKhataAccount(Context context, String bankName, String account) {
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            Dao<Accounts, Integer> accountsDao = databaseManager.getDatabaseHelper().getAccountsDao();
            Dao<Transfers, Integer> transfersDao = databaseManager.getDatabaseHelper().getTransfersDao();
            Dao<KhataDescriptionMapping, Integer> mappingDao = databaseManager.getDatabaseHelper().getKhataDescriptionMappingDao();

            // Get the Khata account
            Accounts khataAccount = getKhataAccountByBankAndAccount(context, bankName, account);
            if (khataAccount == null) {
                return false;
            }

            String khataMapping = !account.trim().isEmpty() ? bankName + "-" + account : bankName;
            DeleteBuilder<Transfers, Integer> builder = transfersDao.deleteBuilder();
            // All three conditions must hold, so a transfer with the same note but another bank
            // name is not deleted; it is only unmapped below.
            Where<Transfers, Integer> where = builder.where();
            where.and(
                    where.eq("khata_mapping", khataMapping),
                    where.eq("note", OPENING_BALANCE_NOTE),
                    where.eq("bank_name", INTERNAL_ACCOUNT_BANK)
            );
            builder.delete();
            
            // Runs after the delete, so only the remaining rows with this key are released to the
            // unmapped pool.
            UpdateBuilder<Transfers, Integer> updateBuilder = transfersDao.updateBuilder();
            updateBuilder.where().eq("khata_mapping", khataMapping);
            updateBuilder.updateColumnValue("khata_mapping", "");
            updateBuilder.update();
            
            QueryBuilder<KhataDescriptionMapping, Integer> mappingBuilder = mappingDao.queryBuilder();
            mappingBuilder.where().eq("bank_name", bankName).and().eq("account", account);
            List<KhataDescriptionMapping> mappings = mappingBuilder.query();
            
            if (!mappings.isEmpty()) {
                mappingDao.delete(mappings);
            }

            boolean deleted = accountsDao.delete(khataAccount) > 0;
            if (deleted) {
                // For a delete event the new bank name and account are sent as empty strings.
                notifyKhataDataChanged(context, "khataDeleted", bankName, account, "", "");
            }
            return deleted;
        } catch (SQLException e) {
            Log.e(TAG, "Error deleting Khata account: " + e.getMessage());
            return false;
        }
    }

    /**
     * Loads every KHATA account and sets each balance by deriving it from its transfers and
     * expenses in the account's own currency. The derived values are set only on the returned
     * objects and are not saved. Any exception during loading yields an empty list.
     */
    public static List<Accounts> getAllKhataAccounts(Context context) {
        try {
            Dao<Accounts, Integer> accountsDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getAccountsDao();
            QueryBuilder<Accounts, Integer> queryBuilder = accountsDao.queryBuilder();
            try {
                queryBuilder.where().eq("account_type", "KHATA");
                List<Accounts> khataAccounts = queryBuilder.query();
                if (khataAccounts != null) {
                    for (Accounts khataAccount : khataAccounts) {
                        khataAccount.setBalanceAmount(calculateCurrentBalance(context,
                                khataAccount.getBankName(),
                                khataAccount.getAccount(),
                                khataAccount.getCurrency()));
                    }
                }
                return khataAccounts;
            } catch (Exception e) {
                Log.e(TAG, "Error loading Khata accounts: " + e.getMessage());
                return new ArrayList<>();
            }
        } catch (Exception e) {
            System.out.println("getAllKhataAccounts ");
            Log.e(TAG, "Error getting all Khata accounts: " + e.getMessage());
            return new ArrayList<>();
        }
    }
    
    /**
     * Adds the magnitudes of negative balances after converting each one into the app's configured
     * currency. Example: balances of -50 and 30 in the app currency give 50. Positive balances are
     * ignored here and counted by getTotalAmountToReceive.
     */
    public static float getTotalAmountToGive(Context context) {
        List<Accounts> khataAccounts = getAllKhataAccounts(context);
        String appCurrency = Utils.getConfiguredCurrency(context);
        float totalAmountToGive = 0;
        if (khataAccounts != null) {
            for (Accounts account : khataAccounts) {
                float convertedBalance = convertAmount(context, account.getBalanceAmount(), account.getCurrency(), appCurrency);
                if (convertedBalance < 0) {
                    totalAmountToGive += Math.abs(convertedBalance);
                }
            }
        }
        return totalAmountToGive;
    }
    
    /**
     * Mirror of getTotalAmountToGive that sums only positive converted balances, so -50 and 30
     * give 30. Each call reloads every account and derives its balance again.
     */
    public static float getTotalAmountToReceive(Context context) {
        List<Accounts> khataAccounts = getAllKhataAccounts(context);
        String appCurrency = Utils.getConfiguredCurrency(context);
        float totalAmountToReceive = 0;
        if (khataAccounts != null) {
            for (Accounts account : khataAccounts) {
                float convertedBalance = convertAmount(context, account.getBalanceAmount(), account.getCurrency(), appCurrency);
                if (convertedBalance > 0) {
                    totalAmountToReceive += convertedBalance;
                }
            }
        }
        return totalAmountToReceive;
    }

    /**
     * Rules are matched by exact bank name and account, so callers must pass the same strings the
     * rules were saved with; an error yields an empty list.
     */
    public static List<KhataDescriptionMapping> getDescriptionMappingsForAccount(Context context, String bankName, String account) {
        try {
            Dao<KhataDescriptionMapping, Integer> mappingDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getKhataDescriptionMappingDao();
            
            QueryBuilder<KhataDescriptionMapping, Integer> queryBuilder = mappingDao.queryBuilder();
            queryBuilder.where().eq("bank_name", bankName).and().eq("account", account);
            
            return queryBuilder.query();
        } catch (SQLException e) {
            Log.e(TAG, "Error getting description mappings for account: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Exact match on bank name, account and the KHATA type. The returned object carries a freshly
     * derived balance in place of the stored one. Null means the account was not found or the
     * query failed.
     */
    public static Accounts getKhataAccountByBankAndAccount(Context context, String bankName, String account) {
        try {
            Dao<Accounts, Integer> accountsDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getAccountsDao();
            QueryBuilder<Accounts, Integer> queryBuilder = accountsDao.queryBuilder();
            queryBuilder.where()
                    .eq("bank_name", bankName)
                    .and()
                    .eq("account", account)
                    .and()
                    .eq("account_type", "KHATA");

            Accounts khataAccount = queryBuilder.queryForFirst();
            if (khataAccount != null) {
                khataAccount.setBalanceAmount(calculateCurrentBalance(context,
                        bankName,
                        account,
                        khataAccount.getCurrency()));
            }
            return khataAccount;
        } catch (SQLException e) {
            Log.e(TAG, "Error getting Khata account by bank and account: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the stored key of a transfer, or an empty string when the id is unknown or the query
     * fails. Callers therefore see the same empty value for an unknown id as for an unmapped
     * transfer.
     */
    public static String getKhataMappingForTransfer(Context context, int transferId) {
        try {
            Dao<Transfers, Integer> transfersDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao();
            Transfers transfer = transfersDao.queryForId(transferId);

            if (transfer != null) {
                return transfer.getKhataMapping();
            }
            return "";
        } catch (SQLException e) {
            Log.e(TAG, "Error getting Khata mapping for transfer: " + e.getMessage());
            return "";
        }
    }

    /**
     * Lists candidates for assignment: transfers with an empty key whose type is TRANSFER or
     * WALLET TRANSFER IN, newest first. A SQL NULL key does not equal the empty string, so such
     * rows are not listed. On error the empty list created above is returned.
     */
    public static List<Transfers> getKhataUnmappedTransfers(Context context) {
        List<Transfers> accountUnmappedTransfers = new ArrayList<>();
        
        try {
            Dao<Transfers, Integer> transfersDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao();

            QueryBuilder<Transfers, Integer> queryBuilder = transfersDao.queryBuilder();
            Where<Transfers, Integer> where = queryBuilder.where();
            where.and(
                    where.eq("khata_mapping", ""),
                    where.or(
                            where.eq("type", "TRANSFER"),
                            where.eq("type", "WALLET TRANSFER IN")
                    )
            );

            accountUnmappedTransfers = queryBuilder.query();
            
            Collections.sort(accountUnmappedTransfers, KhataManager::compareUnmappedTransfersByTimeDescending);
        } catch (SQLException e) {
            Log.e(TAG, "Error getting unmapped transfers: " + e.getMessage());
        }
        
        return accountUnmappedTransfers;
    }
    
    /**
     * Builds the full ledger of one account: stored transfers whose key matches plus entries
     * derived from the account's expenses, sorted newest first. Only the bank name is trimmed when
     * building the key, while expenses are matched on the bank name as passed. If a query fails,
     * the error is logged and whatever list the method held at that point is returned, possibly
     * empty.
     */
    public static List<Transfers> getTransfersForKhataAccount(Context context, String bankName, String account) {
        List<Transfers> transfers = new ArrayList<>();
        
        try {
            Dao<Transfers, Integer> transfersDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao();
            String normalizedBankName = bankName.trim();
            String khataMapping = !account.trim().isEmpty() ? normalizedBankName + "-" + account : normalizedBankName;

            QueryBuilder<Transfers, Integer> queryBuilder = transfersDao.queryBuilder();
            queryBuilder.where().eq("khata_mapping", khataMapping);

            transfers = queryBuilder.query();
            // Appended before sorting, so expense entries interleave with stored transfers by
            // time.
            transfers.addAll(getExpenseBackedTransfersForKhataAccount(context, bankName, account));

            Collections.sort(transfers, KhataManager::compareTransfersByTimeDescending);
        } catch (SQLException e) {
            Log.e(TAG, "Error getting transfers for Khata account by bank and account: " + e.getMessage());
        }
        
        return transfers;
    }

    /**
     * A negative id and the hops marker must both be present. A row whose hops text happens to
     * contain the marker still counts as a real transfer as long as its id is not negative.
     */
    public static boolean isExpenseBackedKhataEntry(Transfers transfer) {
        return transfer != null
                && transfer.getId() < 0
                && transfer.getHops() != null
                && transfer.getHops().contains(KHATA_EXPENSE_VIEW_HOP);
    }

    /**
     * Recovers the expense id from the negated transfer id, so an entry with id -17 gives expense
     * 17; any other transfer gives -1.
     */
    public static int getExpenseIdForKhataEntry(Transfers transfer) {
        return isExpenseBackedKhataEntry(transfer) ? Math.abs(transfer.getId()) : -1;
    }

    /**
     * Presents the account's non-cancelled EXPENSE and WALLET EXPENSE transactions as transfers,
     * so they can be listed and summed with stored ones. Each copy gets the negated expense id,
     * absolute amounts, the account's key, the marker in front of its hops, and type WALLET
     * TRANSFER IN. Nothing is written to the database. A null context or bank name yields an empty
     * list, and query errors pass to the caller.
     */
    private static List<Transfers> getExpenseBackedTransfersForKhataAccount(Context context, String bankName, String account) throws SQLException {
        List<Transfers> expenseEntries = new ArrayList<>();
        if (context == null || bankName == null) {
            return expenseEntries;
        }

        Dao<Transaction, Integer> transactionDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao();
        QueryBuilder<Transaction, Integer> queryBuilder = transactionDao.queryBuilder();
        Where<Transaction, Integer> where = queryBuilder.where();
        where.and(
                where.eq("bank_name", bankName),
                where.eq("account", account == null ? "" : account),
                where.or(
                        where.eq("type", "EXPENSE"),
                        where.eq("type", "WALLET EXPENSE")
                ),
                where.eq("is_cancelled", false)
        );

        List<Transaction> expenses = queryBuilder.query();
        if (expenses == null || expenses.isEmpty()) {
            return expenseEntries;
        }

        String khataMapping = createKhataMapping(bankName, account);
        for (Transaction expense : expenses) {
            Transfers transfer = new Transfers();
            // Math.abs before negating makes the id non-positive even when the expense id is
            // already negative, so isExpenseBackedKhataEntry and getExpenseIdForKhataEntry can
            // undo it.
            transfer.setId(-Math.abs(expense.getId()));
            transfer.setAccount(expense.getAccount());
            transfer.setAmount(Math.abs(expense.getAmount()));
            transfer.setBankName(expense.getBankName());
            transfer.setCategory(expense.getCategory());
            transfer.setCity(expense.getCity());
            transfer.setCurrency(expense.getCurrency());
            transfer.setCurrencyNeutralAmount(Math.abs(expense.getCurrencyNeutralAmount()));
            transfer.setDate(expense.getDate());
            transfer.setDay(expense.getDay());
            transfer.setFilterOut(expense.isFilterOut());
            // The marker is joined to the expense's own hops, which Java string concatenation
            // prints as 'null' when the expense has none; detection relies only on contains().
            transfer.setHops(KHATA_EXPENSE_VIEW_HOP + ", " + expense.getHops());
            transfer.setImagePath(expense.getImagePath());
            transfer.setIsCancelled(expense.isCancelled());
            transfer.setIsCreatedByUser(expense.isCreatedByUser());
            transfer.setIsMovedByUser(expense.isMovedByUser());
            transfer.setIsSeenByUser(expense.isSeenByUser());
            transfer.setKhataMapping(khataMapping);
            transfer.setLatitude(expense.getLatitude());
            transfer.setLongitude(expense.getLongitude());
            transfer.setMerchantDetails(expense.getMerchantDetails());
            transfer.setMonth(expense.getMonth());
            transfer.setCustomMonth(expense.getCustomMonth());
            transfer.setCustomYear(expense.getCustomYear());
            transfer.setNote(expense.getNote());
            transfer.setPeerDevice(expense.getPeerDevice());
            transfer.setReimbursable(expense.getReimbursable());
            transfer.setSmsId(expense.getSmsId());
            transfer.setSmsId2(expense.getSmsId2());
            transfer.setSmsTimeStamp(expense.getSmsTimeStamp());
            transfer.setTags(expense.getTags());
            transfer.setTemplateId(expense.getTemplateId());
            transfer.setTimeInMillis(expense.getTimeInMillis());
            transfer.setTrxn_id(expense.getTrxn_id());
            // A fixed type, so getKhataSignedDelta subtracts every expense from the khata balance,
            // whatever its original type.
            transfer.setType("WALLET TRANSFER IN");
            transfer.setWalletbalance(expense.getWalletBalance());
            transfer.setYear(expense.getYear());
            expenseEntries.add(transfer);
        }

        return expenseEntries;
    }

    /**
     * Existence test only: unlike getKhataAccountByBankAndAccount it derives no balance. A null
     * context or bank name returns false without running a query.
     */
    public static boolean isKhataAccount(Context context, String bankName, String account) {
        if (context == null || bankName == null) {
            return false;
        }
        try {
            Dao<Accounts, Integer> accountsDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getAccountsDao();
            QueryBuilder<Accounts, Integer> queryBuilder = accountsDao.queryBuilder();
            queryBuilder.where()
                    .eq("bank_name", bankName)
                    .and()
                    .eq("account", account == null ? "" : account)
                    .and()
                    .eq("account_type", "KHATA");
            return queryBuilder.countOf() > 0;
        } catch (SQLException e) {
            Log.e(TAG, "Error checking Khata account: " + e.getMessage());
            return false;
        }
    }

    /**
     * True only for a stored transfer whose key is non-null and non-empty; an unknown id or a
     * query error gives false.
     */
    public static boolean isTransferMappedToKhata(Context context, int transferId) {
        try {
            Dao<Transfers, Integer> transfersDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao();
            Transfers transfer = transfersDao.queryForId(transferId);

            return transfer != null && transfer.getKhataMapping() != null && !transfer.getKhataMapping().isEmpty();
        } catch (SQLException e) {
            Log.e(TAG, "Error checking if transfer is mapped to Khata: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Assigns a transfer to an account by writing the key and forcing the amount positive, because
     * in a khata balance only the type sets the sign. Returns true whenever the transfer exists,
     * even if the update changed no row; the stored balance is refreshed only when a row changed.
     * No check is made that the target account exists.
     */
    public static boolean mapTransferToKhataAccount(Context context, int transferId, String bankName, String account) {
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            Dao<Transfers, Integer> transfersDao = databaseManager.getDatabaseHelper().getTransfersDao();

            QueryBuilder<Transfers, Integer> queryBuilder = transfersDao.queryBuilder();
            queryBuilder.where().eq("id", transferId);
            Transfers transfer = queryBuilder.queryForFirst();
            
            if (transfer != null) {
                String normalizedBankName = bankName.trim();
                String khataMapping = !account.trim().isEmpty() ? normalizedBankName + "-" + account : normalizedBankName;
                transfer.setAmount(Math.abs(transfer.getAmount()));
                transfer.setKhataMapping(khataMapping);

                int updateCount = transfersDao.update(transfer);
                if (updateCount > 0) {
                    updateKhataAccountBalance(context, bankName, account);
                }
                return true;
            }
        } catch (SQLException e) {
            Log.e(TAG, "Error mapping transaction to Khata account: " + e.getMessage());
        }
        
        return false;
    }
    
    /**
     * Clears the key of a mapped transfer, then recomputes the stored balance of the account it
     * belonged to. The account comes from the old key: without a hyphen the whole key is the bank
     * name, otherwise splitKhataMapping resolves the parts. Returns false when the transfer is
     * missing, already unmapped, or not updated.
     */
    public static boolean unmapTransferFromKhataAccount(Context context, int transferId) {
        try {
            Dao<Transfers, Integer> transfersDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao();
            
            Transfers transfer = transfersDao.queryForId(transferId);
            if (transfer != null && !transfer.getKhataMapping().isEmpty()) {
                String khataMapping = transfer.getKhataMapping();

                UpdateBuilder<Transfers, Integer> updateBuilder = transfersDao.updateBuilder();
                updateBuilder.where().eq("id", transferId);
                updateBuilder.updateColumnValue("khata_mapping", "");
                int updateCount = updateBuilder.update();
                if (updateCount > 0) {
                    String bankName = khataMapping;
                    String account = "";

                    if (khataMapping.contains("-")) {
                        String[] parts = splitKhataMapping(context, khataMapping);
                        bankName = parts[0];
                        account = parts[1];
                    }
                    updateKhataAccountBalance(context, bankName, account);
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            Log.e(TAG, "Error unmapping transfer from Khata account: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Deletes the rule for this original description and account; transfers already mapped or
     * rewritten by it are left as they are. Returns true only when at least one rule row was
     * deleted, and false when the account is missing.
     */
    public static boolean removeDescriptionMapping(Context context, String originalDescription, String bankName, String account) {
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            Dao<KhataDescriptionMapping, Integer> mappingDao = databaseManager.getDatabaseHelper().getKhataDescriptionMappingDao();

            Accounts khataAccount = getKhataAccountByBankAndAccount(context, bankName, account);
            if (khataAccount == null) {
                return false;
            }

            QueryBuilder<KhataDescriptionMapping, Integer> queryBuilder = mappingDao.queryBuilder();
            queryBuilder.where()
                .eq("originalDescription", originalDescription)
                .and().eq("bank_name", bankName)
                    .and().eq("account", account);

            List<KhataDescriptionMapping> mappings = queryBuilder.query();
            if (mappings != null && !mappings.isEmpty()) {
                mappingDao.delete(mappings);
                return true;
            }

            return false;
        } catch (SQLException e) {
            Log.e(TAG, "Error removing description mapping: " + e.getMessage());
            return false;
        }
    }

    /**
     * The ledger arrives sorted newest first, so the first stored transfer dated at or before now
     * is the latest. Expense-backed entries are skipped, and null is returned when no stored
     * transfer qualifies.
     */
    public static Transfers getLatestKhataTransferForAccount(Context context, String bankName, String account) {
        List<Transfers> accountTransfers = getTransfersForKhataAccount(context, bankName, account);
        if (accountTransfers == null || accountTransfers.isEmpty()) {
            return null;
        }

        long currentTimeInMillis = System.currentTimeMillis();
        for (Transfers transfer : accountTransfers) {
            if (transfer == null || isExpenseBackedKhataEntry(transfer)) {
                continue;
            }
            if (transfer.getTimeInMillis() <= currentTimeInMillis) {
                return transfer;
            }
        }
        return null;
    }
    
    /**
     * Saves a new identity, currency and balance for an account and carries the change through
     * dependent rows. When the bank name or account changes, transfers move to the new key, the
     * account's EXPENSE and WALLET EXPENSE transactions take the new bank name and account with
     * is_sent_to_server set to false, and description rules are renamed. A changed balance is
     * recorded as an adjustment transfer under the new identity. Returns false, touching nothing
     * else, when the account is missing or its row was not updated.
     */
    public static boolean updateKhataAccount(Context context, String oldBankName, String oldAccount,
                                        String newBankName, String newAccount, String currency, float newBalanceAmount, float oldBalanceAmount) {
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            Dao<Accounts, Integer> accountsDao = databaseManager.getDatabaseHelper().getAccountsDao();
            Dao<Transfers, Integer> transfersDao = databaseManager.getDatabaseHelper().getTransfersDao();
            Dao<Transaction, Integer> transactionDao = databaseManager.getDatabaseHelper().getTransactionDao();
            Dao<KhataDescriptionMapping, Integer> mappingDao = databaseManager.getDatabaseHelper().getKhataDescriptionMappingDao();
            
            Accounts khataAccount = getKhataAccountByBankAndAccount(context, oldBankName, oldAccount);
            if (khataAccount == null) {
                return false;
            }

            // Compared before the setters run, because the loaded account object is overwritten
            // just below.
            boolean identifierChanged = !newBankName.equals(oldBankName) || !newAccount.equals(oldAccount);
            // Exact float comparison, so any difference, however small, produces an adjustment
            // transfer for that difference.
            boolean balanceChanged = newBalanceAmount != oldBalanceAmount;
            System.out.println("old balance "+oldBalanceAmount+" new balance "+newBalanceAmount);
            khataAccount.setBankName(newBankName);
            khataAccount.setAccount(newAccount);
            khataAccount.setCurrency(currency);
            // The entered value is stored now, and later recalculations replace it with the
            // derived sum, which includes the adjustment created below. Example: with a derived
            // 100 passed as oldBalanceAmount and 70 entered, an adjustment of 30 is subtracted, so
            // the next derived sum is also 70.
            khataAccount.setBalanceAmount(newBalanceAmount);
            khataAccount.setLastUpdateDate(System.currentTimeMillis());
            
            int updateCount = accountsDao.update(khataAccount);
            if (updateCount == 0) {
                return false;
            }

            if (identifierChanged) {
                String oldKhataMapping = !oldAccount.trim().isEmpty() ? oldBankName + "-" + oldAccount : oldBankName;
                String newKhataMapping = !newAccount.trim().isEmpty() ? newBankName + "-" + newAccount : newBankName;

                // Transfers move first so the account's ledger follows it under the new key. The
                // renamed expenses then match the new identity in
                // getExpenseBackedTransfersForKhataAccount.
                UpdateBuilder<Transfers, Integer> transfersUpdateBuilder = transfersDao.updateBuilder();
                transfersUpdateBuilder.where().eq("khata_mapping", oldKhataMapping);
                transfersUpdateBuilder.updateColumnValue("khata_mapping", newKhataMapping);
                transfersUpdateBuilder.update();

                UpdateBuilder<Transaction, Integer> transactionUpdateBuilder = transactionDao.updateBuilder();
                Where<Transaction, Integer> transactionWhere = transactionUpdateBuilder.where();
                transactionWhere.and(
                        transactionWhere.eq("bank_name", oldBankName),
                        transactionWhere.eq("account", oldAccount),
                        transactionWhere.or(
                                transactionWhere.eq("type", "EXPENSE"),
                                transactionWhere.eq("type", "WALLET EXPENSE")
                        )
                );
                transactionUpdateBuilder.updateColumnValue("bank_name", newBankName);
                transactionUpdateBuilder.updateColumnValue("account", newAccount);
                transactionUpdateBuilder.updateColumnValue("is_sent_to_server", false);
                transactionUpdateBuilder.update();

                UpdateBuilder<KhataDescriptionMapping, Integer> mappingUpdateBuilder = mappingDao.updateBuilder();
                mappingUpdateBuilder.where()
                        .eq("bank_name", oldBankName)
                        .and()
                        .eq("account", oldAccount);
                mappingUpdateBuilder.updateColumnValue("bank_name", newBankName);
                mappingUpdateBuilder.updateColumnValue("account", newAccount);
                mappingUpdateBuilder.update();
            }

            if (balanceChanged) {
                // Runs after the rename, so the adjustment carries the new key and is counted in
                // the renamed account's ledger.
                createBalanceAdjustmentTransaction(context, newBankName, newAccount, newBalanceAmount, oldBalanceAmount);
            }

            // khataUpdated is broadcast with both the old and the new identity, whether or not
            // either of them changed.
            notifyKhataDataChanged(context, "khataUpdated", oldBankName, oldAccount, newBankName, newAccount);
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Error updating Khata account: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Rewrites the stored balance of the first account matching the bank name and account, with no
     * account-type filter. The new balance is the sum of signed, converted deltas over the merged
     * ledger up to now. Does nothing when no account matches; errors are logged.
     */
    public static void updateKhataAccountBalance(Context context, String bankName, String account) {
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            Dao<Accounts, Integer> accountsDao = databaseManager.getDatabaseHelper().getAccountsDao();
            Dao<Transfers, Integer> transfersDao = databaseManager.getDatabaseHelper().getTransfersDao();

            QueryBuilder<Accounts, Integer> queryBuilder = accountsDao.queryBuilder();
            queryBuilder.where()
                    .eq("bank_name", bankName)
                    .and().eq("account", account);
            Accounts khataAccount = queryBuilder.queryForFirst();
            if (khataAccount != null) {
                String khataMapping = !account.trim().isEmpty() ? bankName + "-" + account : bankName;

                QueryBuilder<Transfers, Integer> transfersQueryBuilder = transfersDao.queryBuilder();
                transfersQueryBuilder.where().eq("khata_mapping", khataMapping);
                
                float totalBalance = 0.0f;
                // Sums transfers stored with this mapping together with derived expense entries,
                // as recalculateKhataAccountBalance does.
                for (Transfers transfer : getTransfersForKhataAccount(context, bankName, account)) {
                    if (shouldIncludeInBalance(transfer)) {
                        totalBalance += getKhataSignedDelta(context, transfer, khataAccount.getCurrency());
                    }
                }
                
                // Also stamps the update time and saves the whole account object, whereas
                // recalculateKhataAccountBalance writes only the balance column.
                khataAccount.setBalanceAmount(totalBalance);
                khataAccount.setLastUpdateDate(System.currentTimeMillis());
                accountsDao.update(khataAccount);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Error updating Khata account balance: " + e.getMessage());
        }
    }
    
    /**
     * Returns false only when the KHATA account is missing or a query fails. The update filters on
     * bank name and account alone, so any account row sharing those values receives the same
     * balance.
     */
    public static boolean recalculateKhataAccountBalance(Context context, String bankName, String account) {
        try {
            System.out.println("recalculateKhataAccountBalance "+bankName +" a/c "+account);
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            Accounts khataAccount = getKhataAccountByBankAndAccount(context, bankName, account);
            if (khataAccount == null) {
                return false;
            }

            List<Transfers> transfers = getTransfersForKhataAccount(context, bankName, account);
            float totalBalance = 0.0f;
            for (Transfers transfer : transfers) {
                if (shouldIncludeInBalance(transfer)) {
                    totalBalance += getKhataSignedDelta(context, transfer, khataAccount.getCurrency());
                }
            }

            Dao<Accounts, Integer> accountsDao = databaseManager.getDatabaseHelper().getAccountsDao();
            UpdateBuilder<Accounts, Integer> updateBuilder = accountsDao.updateBuilder();
            updateBuilder.where()
                    .eq("bank_name", bankName)
                    .and()
                    .eq("account", account);
            updateBuilder.updateColumnValue("balance_amount", totalBalance);
            updateBuilder.update();
            
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Error recalculating Khata account balance: " + e.getMessage());
            return false;
        }
    }

    /**
     * Turns a key back into a bank name and account and recalculates that account. A null or empty
     * key does nothing, and a key without a hyphen is taken as the bank name with an empty
     * account.
     */
    public static void recalculateKhataAccountBalance(Context context,String khataMapping){
        if(khataMapping==null || khataMapping.isEmpty()){
            return;
        }
        String bankName = khataMapping;
        String account = "";

        if (khataMapping.contains("-")) {
            String[] parts = splitKhataMapping(context, khataMapping);
            bankName = parts[0];
            account = parts[1];
        }
        recalculateKhataAccountBalance(context, bankName,account);
    }

    /**
     * Recalculates the account of one stored transfer. The query returns no row for an unmapped or
     * unknown id, so nothing happens in that case, and any exception is logged.
     */
    public static void recalculateKhataAccountBalance(Context context,int id){
        System.out.println("recalculateKhataAccountBalance id "+id);
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
        QueryBuilder<Transfers, Integer> queryBuilder = databaseManager.getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers, Integer> where = queryBuilder.where();
        try {
            where.and(
                    where.eq("id", id),
                    where.ne("khata_mapping", ""));
            recalculateKhataAccountBalance(context,queryBuilder.query());
        }catch (Exception ex){
            Log.e(TAG, "Error recalculating Khata balance for transfer id: " + ex.getMessage());
        }
    }

    /**
     * Recalculates the account of each mapped transfer in the list. An account referenced by
     * several transfers is recalculated once per transfer, and null or unmapped entries are
     * skipped.
     */
    public static void recalculateKhataAccountBalance(Context context,List<Transfers> transfersList){
        if(transfersList==null || transfersList.size() <=0){
            return ;
        }
        for (Transfers transfers:transfersList){
            if(transfers==null || transfers.getKhataMapping().isEmpty()){
                continue;
            }
            String khataMapping = transfers.getKhataMapping();
            String bankName = khataMapping;
            String account = "";
            if (khataMapping.contains("-")) {
                String[] parts = splitKhataMapping(context, khataMapping);
                bankName = parts[0];
                account = parts[1];
            }
            recalculateKhataAccountBalance(context,bankName,account);
        }
    }

    /**
     * Batch form of the single-id overload: one IN query loads every listed transfer that is
     * mapped, and the list overload then recalculates each one.
     */
    public static void recalculateKhataAccountBalance(Context context,ArrayList<Integer> ids){
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
        QueryBuilder<Transfers, Integer> queryBuilder = databaseManager.getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers, Integer> where = queryBuilder.where();
        try {
            where.and(
                    where.in("id", ids),
                    where.ne("khata_mapping", ""));
            recalculateKhataAccountBalance(context,queryBuilder.query());
        }catch (Exception ex){
            Log.e(TAG, "Error recalculating Khata balances for transfer ids: " + ex.getMessage());
        }
    }

    /**
     * Sends the event type and the old and new bank name and account as extras through
     * LocalBroadcastManager, so only receivers registered in this app's process get it. A null
     * context sends nothing.
     */
    private static void notifyKhataDataChanged(Context context, String eventType,
                                               String oldBankName, String oldAccount,
                                               String newBankName, String newAccount) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("khataDataChangedIntent");
        intent.putExtra("khataChangeEventType", eventType);
        intent.putExtra("khataOldBankName", oldBankName);
        intent.putExtra("khataOldAccount", oldAccount);
        intent.putExtra("khataNewBankName", newBankName);
        intent.putExtra("khataNewAccount", newAccount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


}
