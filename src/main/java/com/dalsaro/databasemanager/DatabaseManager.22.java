package com.dalsaro.databasemanager;
import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.KhataAutoMappingHelper;
import com.dalsaro.util.ReportCategoryExclusionRepository;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class DatabaseManager {

    private Context context;

    private DatabaseHelper databaseHelper;

    /**
     * Updates the mapping for this merchant, or inserts one when no row matched. The description
     * mapping is deleted only on insert.
     */
    public void updateCategoryInMerchantMappingTable(String categoryName, String accOrMerchant, String standardBillerName) {
        UpdateBuilder<MerchantMapping, Integer> updateBuilder = getDatabaseHelper().getMerchantMappingDao().updateBuilder();
        try {
            updateBuilder.updateColumnValue("category_name", categoryName).updateColumnValue("is_user_defined_category", true)
                    .updateColumnValue("standard_name", standardBillerName);
            updateBuilder.where().eq("merchant_name", accOrMerchant);
            int result = updateBuilder.update();
            if (result < 1) {
                MerchantMapping merchantMapping = new MerchantMapping();
                merchantMapping.setCategoryName(categoryName);
                merchantMapping.setMerchantName(accOrMerchant);
                merchantMapping.setStandardName(standardBillerName);
                merchantMapping.setIsUserDefinedCategory(true);
                databaseHelper.getMerchantMappingDao().create(merchantMapping);
                KhataAutoMappingHelper.deleteDescriptionMapping(context, accOrMerchant);
            }
        } catch (SQLException e) {
            // Errors are reported only when a context is set; otherwise they are dropped.
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 111: " + e.getMessage());
            }
        }
    }

    /**
     * Type 1 is a transaction, 2 a transfer and 3 a cash inflow. Any other type changes nothing,
     * and errors are swallowed. cn_amount receives multiplicationFactor as given.
     */
    public void updateCurrencyUnit(int id, int type, float multiplicationFactor) {

        try {
            if (type == 1) { //transaction
                UpdateBuilder<Transaction, Integer> transactionUpdateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
                transactionUpdateBuilder.where().eq("id", id);
                transactionUpdateBuilder.updateColumnValue("cn_amount", multiplicationFactor);
                transactionUpdateBuilder.update();
            } else if (type == 2) {
                UpdateBuilder<Transfers, Integer> transfersUpdateBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();
                transfersUpdateBuilder.where().eq("id", id);
                transfersUpdateBuilder.updateColumnValue("cn_amount", multiplicationFactor);
                transfersUpdateBuilder.update();
            } else if (type == 3) {
                UpdateBuilder<CashInFlow, Integer> cashInFlowUpdateBuilder = getDatabaseHelper().getCashInFlowDao().updateBuilder();
                cashInFlowUpdateBuilder.where().eq("id", id);
                cashInFlowUpdateBuilder.updateColumnValue("cn_amount", multiplicationFactor);
                cashInFlowUpdateBuilder.update();
            }
        } catch (Exception e) {
        }
    }

    public void updateDataIntoCategoryTable(Category category, String updatedCategoryName) {

        // A new name that differs only in letter case skips this cascade, so only the category row
        // itself is renamed.
        if (!category.getCategory().equalsIgnoreCase(updatedCategoryName)) {
            try {
                UpdateBuilder<Transaction, Integer> transactionUB = databaseHelper.getTransactionDao().updateBuilder();
                transactionUB.where().eq("category", category.getCategory());
                // Clearing is_sent_to_server marks each renamed transaction as unsent.
                transactionUB.updateColumnValue("category", updatedCategoryName).updateColumnValue("is_sent_to_server", false);
                transactionUB.update();

                UpdateBuilder<MerchantMapping, Integer> merchantMapUB = databaseHelper.getMerchantMappingDao().updateBuilder();
                merchantMapUB.where().eq("category_name", category.getCategory());
                merchantMapUB.updateColumnValue("category_name", updatedCategoryName);
                merchantMapUB.update();
                ReportCategoryExclusionRepository.renameCategoryPreference(context,
                        category.getCategory(),
                        updatedCategoryName);
            } catch (Exception e) {

            }
        }


        try {
            UpdateBuilder<Category, Integer> categoryUB = databaseHelper.getCategoryDao().updateBuilder();
            categoryUB.where().eq("category", category.getCategory());
            categoryUB.updateColumnValue("category", updatedCategoryName)
                    .updateColumnValue("category_color", category.getCategoryColor())
                    .updateColumnValue("image_name", category.getImageName());
            // A budget of 0 leaves the stored budget unchanged, so this method cannot set a budget
            // to 0.
            if (category.getBudget() != 0) {
                categoryUB.updateColumnValue("category_budget", category.getBudget());
            }
            categoryUB.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A value starting with "#" is a hashtag; anything else is a bank name used together with
     * account. A lone "#" and an empty string are ignored, and a null value throws.
     */
    public void updateFilterOutFlag(String bankOrHashTag, String account, boolean isFilterOut) {

        if (bankOrHashTag.equals("#") || bankOrHashTag.isEmpty())
            return;

        UpdateBuilder<Accounts, Integer> accountUB = getDatabaseHelper().getAccountsDao().updateBuilder();
        UpdateBuilder<Transaction, Integer> transactionUB = getDatabaseHelper().getTransactionDao().updateBuilder();
        UpdateBuilder<Transfers, Integer> transferUB = getDatabaseHelper().getTransfersDao().updateBuilder();
        UpdateBuilder<CashInFlow, Integer> cashInFlowUB = getDatabaseHelper().getCashInFlowDao().updateBuilder();
        UpdateBuilder<Bills, Integer> billUB = getDatabaseHelper().getBillDao().updateBuilder();

        try {
            String hashTags = DataHolder.getInstance().getPreferences(context).getString("filtered_hash_tags", "");
            if (hashTags == null)
                hashTags = "";

            if (!bankOrHashTag.startsWith("#")) {
                accountUB.where().eq("bank_name", bankOrHashTag).and().eq("account", account);
                accountUB.updateColumnValue("af", isFilterOut);
                accountUB.update();
            } else if (isFilterOut) {
                if (hashTags.isEmpty()) {
                    DataHolder.getInstance().getPreferences(context).edit()
                            .putString("filtered_hash_tags", bankOrHashTag.toLowerCase()).apply();
                } else {
                    DataHolder.getInstance().getPreferences(context).edit()
                            .putString("filtered_hash_tags", hashTags + bankOrHashTag.toLowerCase()).apply();
                }
            } else if (!hashTags.isEmpty()) {
                // Removal deletes every occurrence of the tag text exactly as passed.
                DataHolder.getInstance().getPreferences(context).edit()
                        .putString("filtered_hash_tags", hashTags.replace(bankOrHashTag, "")).apply();
            }

            if (!bankOrHashTag.startsWith("#")) {
                transactionUB.where().eq("bank_name", bankOrHashTag).and().eq("account", account);
            } else {
                // The tags column is matched against the normalized tag and merchant_details
                // against the raw tag. LIKE matches substrings, so "#food" also matches "#foodie".
                String normalizedTag = Utils.normalizeHashTagValue(bankOrHashTag);
                Where<Transaction, Integer> where = transactionUB.where();
                where.or(where.like("tags", "%" + normalizedTag + "%"),
                        where.like("merchant_details", "%" + bankOrHashTag + "%"));
            }
            transactionUB.updateColumnValue("fo", isFilterOut);
            transactionUB.updateColumnValue("is_sent_to_server", false);
            transactionUB.update();

            if (!bankOrHashTag.startsWith("#")) {
                transferUB.where().eq("bank_name", bankOrHashTag).and().eq("account", account);
            } else {
                String normalizedTag = Utils.normalizeHashTagValue(bankOrHashTag);
                Where<Transfers, Integer> where = transferUB.where();
                where.or(where.like("tags", "%" + normalizedTag + "%"),
                        where.like("merchant_details", "%" + bankOrHashTag + "%"));
            }
            transferUB.updateColumnValue("fo", isFilterOut);
            transferUB.updateColumnValue("is_sent_to_server", false);
            transferUB.update();

            if (!bankOrHashTag.startsWith("#")) {
                cashInFlowUB.where().eq("bank_name", bankOrHashTag).and().eq("account", account);
            } else {
                String normalizedTag = Utils.normalizeHashTagValue(bankOrHashTag);
                Where<CashInFlow, Integer> where = cashInFlowUB.where();
                where.or(where.like("tags", "%" + normalizedTag + "%"),
                        where.like("merchant_details", "%" + bankOrHashTag + "%"));
            }
            cashInFlowUB.updateColumnValue("fo", isFilterOut);
            cashInFlowUB.updateColumnValue("is_sent_to_server", false);
            cashInFlowUB.update();

            // Bills are matched by biller name only in the bank case; a hashtag never changes the
            // bill table.
            if (!bankOrHashTag.startsWith("#")) {
                billUB.where().eq("biller_name", bankOrHashTag).and().eq("Account", account);
                billUB.updateColumnValue("fo", isFilterOut);
                billUB.updateColumnValue("is_sent_to_server", false);
                billUB.update();
            }

            Utils.updateDataUpdateFlag(context);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies filtering for every account whose af flag is set. Each call also writes af as true
     * again and marks the matched rows unsent.
     */
    public void updateFilterOutFlagBulk() {

        QueryBuilder<Accounts, Integer> accountQB = getDatabaseHelper().getAccountsDao().queryBuilder();
        try {
            accountQB.where().eq("af", true);
            if (accountQB.countOf() > 0) {
                List<Accounts> accountList = accountQB.query();
                if (accountList.size() > 0) {
                    for (Accounts account : accountList) {
                        updateFilterOutFlag(account.getBankName(), account.getAccount(), true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateManualBill(Bills updatedBill) {
        try {
            UpdateBuilder<Bills, Integer> billUB = getDatabaseHelper().getBillDao().updateBuilder();
            Where<Bills, Integer> billWhere = billUB.where();
            if (updatedBill.getRecurringID() > 0) {
                // For a recurring series, amount and currency change only for bills generated at
                // or after this one. Earlier occurrences keep their amounts.
                billWhere.and(billWhere.eq("recurring_id", updatedBill.getRecurringID()), billWhere.ge("bill_generate_time_in_millis", updatedBill.getBillGenerateTimeInMillis()));
                billUB.updateColumnValue("amount_due", updatedBill.getAmountDue()).updateColumnValue("currency", updatedBill.getCurrency());
                billUB.update();
                // Both resets are needed, or the time bound and the amount columns would carry
                // into the second update.
                billWhere.reset();
                billUB.reset();
                // Name, account, image, type and colour are applied to every bill in the series.
                billUB.where().eq("recurring_id", updatedBill.getRecurringID());
                billUB.updateColumnValue("custom_image_id", updatedBill.getCustomImageID()).updateColumnValue("biller_name", updatedBill.getBillerName())
                        .updateColumnValue("account_type", updatedBill.getAccountType()).updateColumnValue("Account", updatedBill.getAccount()).updateColumnValue("custom_color_id", updatedBill.getCustomColorID());
                billUB.update();
            } else {
                // A recurringID of 0 or less means a single bill, which is matched by id.
                billWhere.eq("id", updatedBill.getId());
                billUB.updateColumnValue("amount_due", updatedBill.getAmountDue()).updateColumnValue("currency", updatedBill.getCurrency())
                        .updateColumnValue("custom_image_id", updatedBill.getCustomImageID()).updateColumnValue("biller_name", updatedBill.getBillerName())
                        .updateColumnValue("account_type", updatedBill.getAccountType()).updateColumnValue("Account", updatedBill.getAccount()).updateColumnValue("custom_color_id", updatedBill.getCustomColorID());
                billUB.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same type codes as updateCurrencyUnit.
     */
    public void updateSeenFlag(int id, int type) {

        try {
            if (type == 1) { //transaction
                UpdateBuilder<Transaction, Integer> transactionUpdateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
                transactionUpdateBuilder.where().eq("id", id);
                transactionUpdateBuilder.updateColumnValue("is_seen", true);
                transactionUpdateBuilder.update();
            } else if (type == 2) {
                UpdateBuilder<Transfers, Integer> transfersUpdateBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();
                transfersUpdateBuilder.where().eq("id", id);
                transfersUpdateBuilder.updateColumnValue("is_seen", true);
                transfersUpdateBuilder.update();
            } else if (type == 3) {
                UpdateBuilder<CashInFlow, Integer> cashInFlowUpdateBuilder = getDatabaseHelper().getCashInFlowDao().updateBuilder();
                cashInFlowUpdateBuilder.where().eq("id", id);
                cashInFlowUpdateBuilder.updateColumnValue("is_seen", true);
                cashInFlowUpdateBuilder.update();
            }
        } catch (Exception e) {
        }
    }

    /**
     * With isOverallMonth set, month and year are ignored and every unseen row is marked seen.
     */
    public void updateSeenFlagInCashInFlowTable(int month, int year, boolean isOverallMonth) {
        UpdateBuilder<CashInFlow, Integer> cashInFlowUB = getDatabaseHelper().getCashInFlowDao().updateBuilder();
        Where<CashInFlow, Integer> where = cashInFlowUB.where();
        try {
            cashInFlowUB.updateColumnValue("is_seen", true);
            if (isOverallMonth) {
                where.eq("is_seen", false);
            } else {
                where.and(where.eq("is_seen", false), where.eq("custom_month", month), where.eq("custom_year", year));
            }
            cashInFlowUB.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 131: " + e.getMessage());
            }
        }
    }

    /**
     * Income here means transfer rows whose type is "INCOME". updateSeenFlagInTransferTable
     * handles every other type.
     */
    public void updateSeenFlagInIncomeTable(int month, int year, boolean isOverallMonth) {
        UpdateBuilder<Transfers, Integer> transfersUB = getDatabaseHelper().getTransfersDao().updateBuilder();
        Where<Transfers, Integer> where = transfersUB.where();
        try {
            transfersUB.updateColumnValue("is_seen", true);
            if (!isOverallMonth) {
                where.and(where.eq("is_seen", false), where.eq("custom_month", month),
                        where.eq("custom_year", year), where.eq("type", "INCOME"));
            } else {
                where.and(where.eq("is_seen", false), where.eq("type", "INCOME"));
            }
            transfersUB.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 146: " + e.getMessage());
            }
        }
    }

    public void updateSeenFlagInTransactionTable(int month, int year, boolean isOverallMonth) {
        UpdateBuilder<Transaction, Integer> transactionUB = getDatabaseHelper().getTransactionDao().updateBuilder();
        Where<Transaction, Integer> where = transactionUB.where();
        try {
            transactionUB.updateColumnValue("is_seen", true);
            if (!isOverallMonth) {
                where.and(where.eq("is_seen", false), where.eq("custom_month", month), where.eq("custom_year", year));
            } else {
                transactionUB.where().eq("is_seen", false);
            }
            transactionUB.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 92: " + e.getMessage());
            }
        }
    }

    public void updateSeenFlagInTransferTable(int month, int year, boolean isOverallMonth) {
        UpdateBuilder<Transfers, Integer> transfersUB = getDatabaseHelper().getTransfersDao().updateBuilder();
        Where<Transfers, Integer> where = transfersUB.where();
        try {
            transfersUB.updateColumnValue("is_seen", true);
            if (!isOverallMonth) {
                where.and(where.eq("is_seen", false), where.eq("custom_month", month),
                        where.eq("custom_year", year), where.ne("type", "INCOME"));
            } else {
                where.and(where.eq("is_seen", false), where.ne("type", "INCOME"));
            }
            transfersUB.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 146: " + e.getMessage());
            }
        }
    }

    /**
     * There is no where clause, so every row in all four tables is marked unsent. Separate try
     * blocks let the other tables run when one fails.
     */
    public void updateSentFlagtoFalse() {
        UpdateBuilder<Bills, Integer> updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        UpdateBuilder<CashInFlow, Integer> updateBuilder1 = getDatabaseHelper().getCashInFlowDao().updateBuilder();
        UpdateBuilder<Transaction, Integer> updateBuilder2 = getDatabaseHelper().getTransactionDao().updateBuilder();
        UpdateBuilder<Transfers, Integer> updateBuilder3 = getDatabaseHelper().getTransfersDao().updateBuilder();
        try {
            updateBuilder.updateColumnValue("is_sent_to_server", false);
            updateBuilder.update();
        } catch (Exception e) {
        }
        try {
            updateBuilder1.updateColumnValue("is_sent_to_server", false);
            updateBuilder1.update();
        } catch (Exception e) {
        }
        try {
            updateBuilder2.updateColumnValue("is_sent_to_server", false);
            updateBuilder2.update();
        } catch (Exception e) {
        }
        try {
            updateBuilder3.updateColumnValue("is_sent_to_server", false);
            updateBuilder3.update();
        } catch (Exception e) {
        }
    }

    /**
     * Links accounts of the same bank whose balances agree by writing a shared parent key into
     * them. Nothing is linked if the bank has any manual account. The parent key is the bank name
     * followed by an account number, e.g. bank "ABC" with account "1234" gives "ABC1234".
     */
    public void updateSimilarAcntsBasedOnBalance(DatabaseManager databaseManager, float newBalance, String bankName, String account, String parentAccount, String accountType) {
        try {
            QueryBuilder<Accounts, Integer> accountsQB = databaseManager.getDatabaseHelper().getAccountsDao().queryBuilder();
            UpdateBuilder<Accounts, Integer> accountsUB = databaseManager.getDatabaseHelper().getAccountsDao().updateBuilder();
            accountsQB.where().eq("bank_name", bankName).and().eq("isManual", true);
            if (accountsQB.countOf() <= 0) {
                accountsQB.reset();
                // Candidates must share bank and type, must be neither this account nor its
                // parent, and must not already be linked to either. Their balance must lie within
                // 1 of newBalance, inclusive, so 500.0 matches 499.0 through 501.0.
                accountsQB.where().eq("bank_name", bankName).and().eq("account_type", accountType).and().ne("account", account).and().ne("account", parentAccount) //accNo
                        .and().not().like("parent_account", "%" + account + "%").and().not().like("parent_account", "%" + parentAccount + "%") //parentAcc
                        .and().between("balance_amount", newBalance - 1, newBalance + 1);
                if (accountsQB.countOf() > 0) {
                    List<Accounts> accountsList = accountsQB.query();
                    for (Accounts accounts : accountsList) {
                        String child = "", parent = "";
                        if (accounts.getParentAccount().isEmpty()) {
                            child = accounts.getAccount();
                            // When parentAccount is "###", this account becomes the parent.
                            // Otherwise the candidate joins this account's existing parent.
                            if (parentAccount.equalsIgnoreCase("###")) {
                                parent = bankName + account;
                            } else {
                                parent = bankName + parentAccount;
                            }
                        } else {
                            parent = accounts.getParentAccount();
                            // A candidate that already has a parent can only take in this account
                            // when this account has no parent of its own.
                            if (parentAccount.equalsIgnoreCase("###")) {
                                child = account;
                            } else {
                                // Both sides already have parents, so this ends the whole loop and
                                // any later candidates stay unlinked.
                                break;
                            }
                        }
                        // The builder is reused for each candidate, and reset drops the previous
                        // where clause and column values.
                        accountsUB.reset();
                        // Excluding the parent's own account number keeps an account from becoming
                        // its own parent.
                        accountsUB.where().eq("bank_name", bankName).and().eq("account", child).and().ne("account", parent.replace(bankName, ""));
                        accountsUB.updateColumnValue("parent_account", parent).updateColumnValue("hops", "FL_BAL");
                        accountsUB.update();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateStatusToAutoCancelIfBillTransactionExist(String billerName, String account, long dueBillTimeInMillis, String metaData) {
        try {
            UpdateBuilder<Bills, Integer> billUpdateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
            Where<Bills, Integer> where = billUpdateBuilder.where();
            // Single-account billers are matched by name alone; all other billers must match the
            // account too.
            if (Utils.isSingleAccountBiller(metaData, billerName)) {
                where.and(where.ne("bill_status", 3), where.ne("bill_status", 4),
                        where.ne("bill_status", 5), where.eq("biller_name", billerName),
                        where.le("bill_due_time_in_millis", dueBillTimeInMillis));
            } else {
                where.and(where.ne("bill_status", 3), where.ne("bill_status", 4),
                        where.ne("bill_status", 5), where.eq("biller_name", billerName),
                        where.eq("Account", account), where.le("bill_due_time_in_millis", dueBillTimeInMillis));
            }
            // Statuses 3, 4 and 5 are left alone. Every other matching bill due on or before
            // dueBillTimeInMillis becomes 4, with paid time 0 and the "BL-AUTOC ACT" hops tag.
            billUpdateBuilder.updateColumnValue("bill_status", 4).updateColumnValue("bill_paid_time_in_millis", 0)
                    .updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "BL-AUTOC ACT");
            billUpdateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 153: " + e.getMessage());
            }
        }
    }

    /**
     * The cutoff is 00:00:00.001 today, moved back one month. Calendar clamps the day, so a run on
     * the 31st lands on the 30th when the previous month has 30 days.
     */
    public void updateStatusToAutoCancelOfOldBill() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 1);
        cal.add(Calendar.MONTH, -1);
        final long today = cal.getTimeInMillis();
        UpdateBuilder<Bills, Integer> billUpdateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        Where<Bills, Integer> where = billUpdateBuilder.where();
        try {
            billUpdateBuilder.updateColumnValue("bill_status", 4);
            billUpdateBuilder.updateColumnValue("bill_paid_time_in_millis", 0);
            billUpdateBuilder.updateColumnValue("is_sent_to_server", false);
            where.and(where.lt("bill_due_time_in_millis", today), where.ne("bill_status", 4),
                    where.ne("bill_status", 3), where.ne("bill_status", 5));
            billUpdateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlagsTask = new UpdateServerFlags(context, null);
                updateServerFlagsTask.execute("EXCEPTION 164: " + e.getMessage());
            }
        }
    }
}
