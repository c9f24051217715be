package com.dalsaro.databasemanager;
import android.content.Context;

import androidx.constraintlayout.core.parser.a_2;
import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Template;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class DatabaseManager {
    /**
     * context object of application
     */
    private Context context;
    /**
     * app database interface
     */
    private DatabaseHelper databaseHelper;


    /**
     * method use to delete row from db
     *
     * @param context       context object
     * @param type          sourceType of transaction
     * @param id            row id of db
     * @param templateId    template id
     * @param bankName      bank name
     * @param account       account
     * @param amount        amount
     * @param khataMapping  string values of mapping
     * @param timeInMillis  timeInMillis
     * @param extraUpdation extraUpdation
     */
    public void deleteTableEntry(Context context, String type, int id, int templateId,
                                 String bankName, String account, float amount,
                                 String khataMapping, long timeInMillis, int defaultFrom,
                                 int extraUpdation) {
        try {
            Transaction transaction = null;
            System.out.println("deleteTableEntry " + type);
            switch (type) {
                case "Cash":
                    getDatabaseHelper().getCashInFlowDao().deleteById(id);
                    break;
                case "EXPENSE":
                    try {
                        // The row is read before it is deleted so the Khata recalculation below
                        // still knows its bank and account. If the read fails, transaction stays
                        // null and the recalculation is skipped.
                        transaction = getDatabaseHelper().getTransactionDao().queryForId(id);
                    } catch (Exception ignored) {
                    }
                    try {
                        // A templateId of -1 means no template link. Only linked rows are
                        // detached, and this must happen while the row still exists.
                        if (templateId != -1) {
                            QueryBuilder<Transaction, Integer> queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
                            queryBuilder.where().eq("id", id);
                            Transaction transactionToBeDeleted = queryBuilder.queryForFirst();
                            if (transactionToBeDeleted != null) {
                                Utils.detachExpense(context, transactionToBeDeleted, "DEL_TB_E");
                            }
                        }
                        // The delete comes before the recalculation so the recomputed Khata
                        // balance no longer includes this row.
                        getDatabaseHelper().getTransactionDao().deleteById(id);
                        // recalculate Khata Balance
                        if (transaction != null) {
                            if (KhataManager.isKhataAccount(context, transaction.getBankName(), transaction.getAccount())) {
                                KhataManager.recalculateKhataAccountBalance(context, transaction.getBankName(), transaction.getAccount());
                            }
                        }
                    } catch (Exception exception) {
                        // Any failure in this block returns at once. That skips the web sync, the
                        // manual balance update, the unknown-income update and the data flag that
                        // run after the switch.
                        return;
                    }
                    break;
                case "TRANSFER":
                    // Cash transfers also remove the cash-in-hand entries mapped to them, before
                    // the transfer row itself is deleted.
                    if (bankName.equals("Cash")) {
                        deleteCIHMappedWithTransfer(id, timeInMillis, defaultFrom, extraUpdation);
                    }
                    // This stays "" when the transfer is missing or the lookup fails. The
                    // recalculation is still called, with "".
                    String khataAccountName = "";
                    try {
                        Transfers transfers = getDatabaseHelper().getTransfersDao()
                                .queryBuilder()
                                .where()
                                .eq("id", id)
                                .queryForFirst();
                        if (transfers != null) {
                            khataAccountName = transfers.getKhataMapping();
                        }
                    } catch (Exception ignored) {
                    }
                    getDatabaseHelper().getTransfersDao().deleteById(id);
                    // recalculate Khata Balance
                    KhataManager.recalculateKhataAccountBalance(context, khataAccountName);
                    break;
            }
            // These steps run for every type, including one that matched no case and deleted
            // nothing.
            Utils.sendDeletedDataToWeb(context, id, type);
            updateBalanceManually(bankName, account, amount, khataMapping);
            updateUnknownIncome(context, timeInMillis, defaultFrom, extraUpdation);
            Utils.updateDataUpdateFlag(context);
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes only user-defined transaction types with this note whose source_type is in the same
     * group as type. The groups are the outflow list here and the inflow list below. A type in
     * neither group deletes nothing.
     */
    public void deleteTransactionType(String transactionType, String type) {
        DeleteBuilder<TransactionType, Integer> deleteBuilder = databaseHelper.getTransactionTypesDao()
                .deleteBuilder();
        Where<TransactionType, Integer> where = deleteBuilder.where();

        ArrayList<String> deletionTypes = new ArrayList<>(Arrays.asList("EXPENSE", "WALLET EXPENSE", "TRANSFER",
                "Credit Card Payment", "WALLET RECHARGE"));
        try {
            if (deletionTypes.contains(type)) {
                where.and(where.eq("note", transactionType), where.in("source_type", deletionTypes), where.eq("is_user_defined", true));
                deleteBuilder.delete();
            } else {
                deletionTypes = new ArrayList<>(Arrays.asList("WALLET TRANSFER IN", "INCOME", "CASHBACK", "REFUND"));
                if (deletionTypes.contains(type)) {
                    where.and(where.eq("note", transactionType), where.in("source_type", deletionTypes), where.eq("is_user_defined", true));
                    deleteBuilder.delete();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 631: "), updateServer);
            }
        }
    }

    /**
     * method use to delete multiple transfer entry
     *
     * @param rowSelectionIDList list of id
     */
    public void deleteTransfers(ArrayList<Integer> rowSelectionIDList) {
        // The Khata recalculation runs only if the delete did not throw.
        try {
            databaseHelper.getTransfersDao().deleteIds(rowSelectionIDList);
            KhataManager.recalculateKhataAccountBalance(context, rowSelectionIDList);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION deleteTransfers: "), updateServer);
            }
        }
    }

    public void excludeAllSelectedAccounts(Context context) {
        String filteredAccounts = DataHolder.getInstance().getPreferences(context).getString("filtered_accounts",
                "");
        // A value of two characters or fewer is treated as no selection.
        if (filteredAccounts != null && filteredAccounts.length() > 2) {
            try {
                String[] accountsArray = filteredAccounts.split(",");
                if (accountsArray.length > 0) {
                    for (String account : accountsArray) {
                        account = account.trim();
                        if (!account.isEmpty() && !account.equalsIgnoreCase(",")) {
                            String accountName = "";
                            // Entries have the form "bank-account" and are split at the first
                            // dash; text after a second dash is dropped. For example, "HDFC-1234,
                            // Cash" gives ("HDFC", "1234") and ("Cash", "").
                            if (account.contains("-")) {
                                accountName = account.split("-")[1];
                                account = account.split("-")[0];
                            }
                            updateFilterOutFlag(account, accountName, true);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public void excludeAllSelectedHashTags(Context context) {
        String filteredHashTags = DataHolder.getInstance().getPreferences(context).getString("filtered_hash_tags",
                "");
        if (filteredHashTags != null) {
            try {
                String[] hashTagArray = filteredHashTags.split("#");
                if (hashTagArray.length > 0) {
                    // The preference is emptied before the tags are flagged. If flagging fails
                    // partway, the stored list is already gone.
                    DataHolder.getInstance().getPreferences(context).edit().putString("filtered_hash_tags", "").apply();
                    for (String hashTag : hashTagArray) {
                        if (!hashTag.trim().isEmpty() && !hashTag.trim().equalsIgnoreCase("#")) {
                            // Splitting on '#' removed the marker, so it is put back. For example,
                            // "#food#travel" gives "#food" and "#travel". The untrimmed piece is
                            // used.
                            hashTag = "#" + hashTag;
                            updateFilterOutFlag(hashTag, "", true);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * use to fetch all ACK based template from DB
     */
    public List<Template> fetchAckTemplateFromDB() {
        try {
            QueryBuilder<Template, Integer> templateQueryBuilder = getDatabaseHelper().getTemplateDao()
                    .queryBuilder();
            templateQueryBuilder.where()
                    .eq("template_type", "BILL ACK")
                    .or()
                    .eq("template_type", "WALLET RECHARGE")
                    .or()
                    .eq("template_type", "CASHBACK")
                    .or()
                    .eq("template_type", "REFUND")
                    .or()
                    .eq("template_type", "REFUND EXACT")
                    .or()
                    .eq("template_type", "REFUND ATMWDL")
                    .or()
                    .eq("template_type", "WALLET EXPENSE ACK")
                    .or()
                    .eq("template_type", "WALLET EXPENSE SP1")
                    .or()
                    .eq("template_type", "MERCHANT ACK")
                    .or()
                    .eq("template_type", "MERCHANT ACK HP")
                    .or()
                    .eq("template_type", "BANK ACK")
                    .or()
                    .eq("template_type", "BILL INFO")
                    .or()
                    .eq("template_type", "BILL PAYMENT")
                    .or()
                    .eq("template_type", "WALLET TRANSFER IN")
                    .or()
                    .eq("template_type", "TRANSFER ACK");
            // The result may be empty. On failure null is returned instead, so callers must handle
            // both.
            return templateQueryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                a_2.v(e, new StringBuilder("EXCEPTION 107: "), updateServer);
            }
        }
        return null;
    }

    /**
     * Fetch Cash In Flow balance value
     *
     * @param currentMonth viewing month
     * @param currentYear  viewing year
     * @return Cash In Flow balance value
     */
    public float fetchBalanceCashInFlow(int currentMonth, int currentYear, boolean overall) {
        /**
         * cash in flow balance value use to fetch all created cash in hand entry of current month
         * transfer entry of Cash as bank will consider as expense
         * then it will detect the difference of it and return as balance
         * NOTE: cashInflow balance cannot be negative
         *
         * here overall flag will ignore current month condition else current month
         * return overall balance
         */

        float cashInHandAmount = 0;
        float cashTransferAmount = 0;
        QueryBuilder cashQueryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where cashWhere = cashQueryBuilder.where();

        QueryBuilder<Transfers, Integer> transfersBuilder = getDatabaseHelper().getTransfersDao()
                .queryBuilder();
        Where<Transfers, Integer> transferWhere = transfersBuilder.where();
        Calendar calendar = Calendar.getInstance();
        try {
            // Entries dated after now are excluded in both modes. The overall mode drops only the
            // month and year filter.
            if (!overall) {
                cashWhere.and(cashWhere.eq("custom_month", currentMonth),
                        cashWhere.eq("custom_year", currentYear), cashWhere.eq("is_cancelled", false),
                        cashWhere.eq("fo", false),
                        cashWhere.le("time_in_millis", calendar.getTimeInMillis()));
            } else {
                cashWhere.and(cashWhere.eq("is_cancelled", false),
                        cashWhere.eq("fo", false),
                        cashWhere.le("time_in_millis", calendar.getTimeInMillis()));
            }
            cashQueryBuilder.selectRaw("SUM( cn_amount)");
            // The sum is read only when rows match, so an empty set leaves the amount at 0.
            if (cashQueryBuilder.countOf() > 0) {
                cashInHandAmount = Utils.getRawResultValue(cashQueryBuilder.queryRaw());
            }

            // A transfer whose bank_name is "Cash" is money leaving cash in hand.
            if (overall) {
                transferWhere.and(
                        transferWhere.eq("bank_name", "Cash"),
                        transferWhere.eq("is_cancelled", false),
                        transferWhere.eq("fo", false),
                        transferWhere.le("time_in_millis", calendar.getTimeInMillis()));
            } else {
                transferWhere.and(
                        transferWhere.eq("custom_month", currentMonth),
                        transferWhere.eq("custom_year", currentYear),
                        transferWhere.eq("bank_name", "Cash"),
                        transferWhere.eq("is_cancelled", false),
                        transferWhere.eq("fo", false),
                        transferWhere.le("time_in_millis", calendar.getTimeInMillis()));
            }
            transfersBuilder.selectRaw("SUM( cn_amount )");
            if (transfersBuilder.countOf() > 0) {
                cashTransferAmount = Utils.getRawResultValue(transfersBuilder.queryRaw());
            }
        } catch (SQLException e) {
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 130: "), updateServer);
            }
        }
        // Cash-in-hand minus cash transfers, floored at zero. For example, 500 in and 800
        // transferred out gives 0, not -300. If the second query fails, the first sum is kept and
        // transfers count as 0.
        float availableBalance = cashInHandAmount - cashTransferAmount;
        if (availableBalance <= 0f) {
            availableBalance = 0f;
        }
        return availableBalance;
    }

    /**
     * this method use to fetch all bank and it's associated account number from account table
     *
     * @return ArrayList
     */
    public ArrayList<String> fetchBankAndAccountsFromDB() {
        ArrayList<String> bankAndAccountList = new ArrayList<>();
        try {
            QueryBuilder<Accounts, Integer> builder = getDatabaseHelper().getAccountsDao().queryBuilder();
            builder.where().eq("af", false)
                    .and()
                    .ne("account_type", "KHATA");
            List<Accounts> accountsResults = builder.orderBy("bank_name", true).query();

            // "Cash" always comes first, followed by accounts ordered by bank_name, without Khata
            // accounts or rows whose af is true. Names use the same "bank-account" form that
            // excludeAllSelectedAccounts parses. If the query fails, the list comes back empty,
            // without Cash.
            bankAndAccountList.add("Cash");
            for (Accounts accounts : accountsResults) {
                String bankName = accounts.getBankName();
                if (bankName != null) {
                    String accountName = accounts.getAccount();
                    if (!accountName.trim().isEmpty()) {
                        bankName = bankName + "-" + accountName;
                        bankAndAccountList.add(bankName);
                    } else {
                        bankAndAccountList.add(bankName);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bankAndAccountList;
    }

    public List<Bills> fetchBillTypeOptions() {
        QueryBuilder<Bills, Integer> builder = getDatabaseHelper().getBillsDao().queryBuilder();
        try {
            builder.where().ne("account_type", "");
            // Only account_type is filled in the returned objects, one per distinct non-empty
            // value. Null is returned on failure.
            builder.distinct().selectColumns("account_type");
            return builder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * use to fetch all category color from DB
     *
     * @param context context object of calling activity
     */
    public HashMap<String, Integer> fetchCategoryColorFromDB(Context context) {
        HashMap<String, Integer> categoryColorHashMap = new HashMap<>();
        try {
            List<String> predefinedSubList = Arrays.asList(context.getResources().getStringArray(R.array.category_array));
            for (Category category : getDataBaseManager(context).getDatabaseHelper().getCategoryDao().queryBuilder().query()) {
                int categoryColor = ContextCompat.getColor(context, R.color.CategoryColorMisc);
                String colorValue = category.getCategoryColor();
                try {
                    // Predefined categories, the names in category_array, store a color resource
                    // name. Custom ones store a number as decimal text. An unknown resource name
                    // (0) or unparsable text falls back to the misc color.
                    if (predefinedSubList.contains(category.getCategory())) {
                        categoryColor = context.getResources().getIdentifier(colorValue, "color", context.getPackageName());
                        if (categoryColor == 0) {
                            categoryColor = ContextCompat.getColor(context, R.color.CategoryColorMisc);
                        }
                    } else {
                        categoryColor = Integer.parseInt(colorValue);
                    }
                } catch (Exception e) {
                    categoryColor = ContextCompat.getColor(context, R.color.CategoryColorMisc);
                }
                // If category names repeat, the last row wins. The map is also cached in
                // DataHolder.
                categoryColorHashMap.put(category.getCategory(), categoryColor);
            }
            DataHolder.getInstance().setCategoryColorHashMap(categoryColorHashMap);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 106: "), updateServer);
            }
        }
        return categoryColorHashMap;
    }

    public MerchantMapping fetchCategoryFromDB(String categoryName, float amount) {
        QueryBuilder<MerchantMapping, Integer> merchantQueryBuilder = getDatabaseHelper().getMerchantMappingDao()
                .queryBuilder();

        Where<MerchantMapping, Integer> merchantWhere = merchantQueryBuilder.where();
        try {
            merchantWhere.eq("merchant_name", categoryName);
            if (merchantQueryBuilder.countOf() > 0) {
                MerchantMapping mm = merchantQueryBuilder.queryForFirst();
                if (mm.getCategoryName().equalsIgnoreCase("House Rent")) {
                    // A House Rent mapping is accepted only for amounts from 2000 to 50000,
                    // inclusive. Outside that range nothing is returned, even though the merchant
                    // matched exactly.
                    if (amount >= (float) 2000 && amount <= (float) 50000) {
                        return mm;
                    }
                    return null;
                }
                return mm;
            }

            // Fuzzy match on at most the first 12 characters of the trimmed name. Up to 4
            // characters, it matches as a prefix; longer text may appear anywhere. For example,
            // "AMAZON PAY INDIA" becomes "%AMAZON PAY I%".
            int len = categoryName.trim().length();
            len = len > 12 ? 12 : len;
            String merchant = categoryName.trim().substring(0, len);
            if (merchant.length() <= 4) {
                merchantQueryBuilder.where().like("merchant_name", merchant + "%");
            } else {
                merchantQueryBuilder.where().like("merchant_name", "%" + merchant + "%");
            }
            merchantQueryBuilder.distinct().selectColumns("category_name");
            List<MerchantMapping> merchantMappingList = merchantQueryBuilder.query();
            if (merchantMappingList == null || merchantMappingList.size() == 0) {
                // retry without trailing digits, spaces, dashes and dots
                String strippedName = categoryName.trim().replaceFirst("[\\d\\s-.]+$", "");
                merchantQueryBuilder.where().like("merchant_name", strippedName + "%");
                merchantMappingList = merchantQueryBuilder.query();
            }

            // A fuzzy result is used only when exactly one distinct category matches. Several
            // categories count as no match.
            if (merchantMappingList != null && merchantMappingList.size() == 1) {
                // The returned mapping is a new object built from the input name, not a stored
                // row.
                MerchantMapping merchantMapping = new MerchantMapping();
                MerchantMapping merchantMappingResults = merchantQueryBuilder.queryForFirst();
                // House Rent is never assigned through a fuzzy match.
                if (merchantMappingResults.getCategoryName().equalsIgnoreCase("House Rent")) {
                    return null;
                }
                merchantMapping.setMerchantName(categoryName);
                merchantMapping.setCategoryName(merchantMappingResults.getCategoryName());
                // The standard name is copied only when the matched merchant name contains it,
                // ignoring case.
                if (merchantMappingResults.getMerchantName().toUpperCase().contains(merchantMappingResults.getStandardName().toUpperCase())) {
                    merchantMapping.setStandardName(merchantMappingResults.getStandardName());
                }
                return merchantMapping;
            }
        } catch (SQLException | NumberFormatException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                a_2.v(e, new StringBuilder("EXCEPTION 109: "), updateServer);
            }
        }
        return null;
    }

    public String fetchCategoryFromMerchantMapping(String merchantName, boolean equalsMatch) {
        String categoryName = "";
        QueryBuilder<MerchantMapping, Integer> queryBuilder = getDatabaseHelper().getMerchantMappingDao().queryBuilder();
        try {
            if (equalsMatch) {
                queryBuilder.where().eq("merchant_name", merchantName);
            } else {
                queryBuilder.where().like("merchant_name", merchantName + "%");
            }
            queryBuilder.selectColumns("category_name");
            // A category is returned only when exactly one row matches. Two rows with the same
            // category still give "".
            if (queryBuilder.countOf() == 1) {
                MerchantMapping merchantMapping = queryBuilder.queryForFirst();
                categoryName = merchantMapping.getCategoryName();
            }
        } catch (SQLException | NumberFormatException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                a_2.v(e, new StringBuilder("EXCEPTION 112: "), updateServer);
            }
        }
        return categoryName;
    }

    public HashMap<String, Integer> fetchCategoryImageFromDB(Context context) {
        HashMap<String, Integer> categoryImageHashMap = new HashMap<>();
        try {
            List<String> predefinedSubList = Arrays.asList(context.getResources().getStringArray(R.array.category_array));
            for (Category category : getDataBaseManager(context).getDatabaseHelper().getCategoryDao()
                    .queryBuilder().query()) {
                // -1 means no image. Predefined names resolve to a drawable resource id, which
                // stays 0 if not found. For example, "ICONLIB12" gives 12, and unparsable text
                // leaves -1.
                int categoryImage = -1;
                String imageName = category.getImageName();
                if (imageName != null && !imageName.trim().isEmpty() && predefinedSubList.contains(category.getCategory())) {
                    // predefined categories use drawable resources
                    categoryImage = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
                } else if (imageName != null && !imageName.trim().isEmpty() && imageName.startsWith("ICONLIB")) {
                    try {
                        // custom categories store an icon library index
                        categoryImage = Integer.parseInt(imageName.replace("ICONLIB", ""));
                    } catch (Exception ignored) {
                    }
                }
                categoryImageHashMap.put(category.getCategory(), categoryImage);
            }
            DataHolder.getInstance().setCategoryImageHashMap(categoryImageHashMap);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 105: "), updateServer);
            }
        }
        return categoryImageHashMap;
    }

    public long fetchCountOfTransfers(boolean lastWeek) {
        Calendar calendar = Calendar.getInstance();
        long fromMillis, toMillis;

        // The last-week window starts 6 days back at 00:00:00.001 and ends now, covering seven
        // calendar days including today. Otherwise only today is counted.
        if (lastWeek) {
            toMillis = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_YEAR, -6);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 1);
            fromMillis = calendar.getTimeInMillis();
        } else {
            toMillis = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 1);
            fromMillis = calendar.getTimeInMillis();
        }

        QueryBuilder<Transfers, Integer> transfersQueryBuilder = getDatabaseHelper().getTransfersDao()
                .queryBuilder();
        try {
            // Transfers whose merchant_details carry the no-SMS marker text are not counted. The
            // result is 0 on failure.
            transfersQueryBuilder.where()
                    .between("time_in_millis", fromMillis, toMillis)
                    .and()
                    .eq("is_cancelled", false)
                    .and()
                    .eq("fo", false)
                    .and()
                    .not()
                    .like("merchant_details", "%NO SMS received for this transaction%");
            return transfersQueryBuilder.countOf();
        } catch (SQLException e) {
            if (context != null) {
                UpdateServerFlags updateServer = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 314: "), updateServer);
            }
        }
        return 0;
    }

}
