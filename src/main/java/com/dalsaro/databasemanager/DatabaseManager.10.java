package com.dalsaro.databasemanager;

import android.content.Context;

import androidx.constraintlayout.core.parser.a_2;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read-only lookups over the transaction, transfer, cash-in-flow, account, category and bill
 * tables. Most methods catch their own errors and return an empty, zero, -1 or null result instead
 * of throwing.
 */
public class DatabaseManager {
    private DatabaseHelper databaseHelper;

    private Context context;

    /**
     * Returns the one distinct bank name seen on transactions whose account ends with the given
     * digits, "Multiple" when several banks match, and "" for null, blank or one-character input,
     * no match or a query error.
     */
    public String getBankNameFromAccount(String last4digits) {
        if (last4digits == null || last4digits.trim().length() <= 1) {
            return "";
        }
        QueryBuilder<Transaction, Integer> queryBuilder = databaseHelper.getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = queryBuilder.where();
        try {
            where.like("account", "%" + last4digits);
            queryBuilder.distinct().selectColumns("bank_name");
            List<Transaction> transList = queryBuilder.query();
            if (transList != null) {
                if (transList.size() == 1) {
                    return transList.get(0).getBankName();
                } else if (transList.size() > 1) {
                    return "Multiple";
                }
            }
        } catch (Exception e) {

        }

        return "";
    }

    public List<Transaction> getAllTransactionsForBankAccount(String bankName, String account, String tillMonthYear, long startTimeMillis) {
        QueryBuilder<Transaction, Integer> queryBuilder = a_2.d(this);
        QueryBuilder<Transfers, Integer> queryBuilderTrans = a_2.A(this);
        QueryBuilder<CashInFlow, Integer> queryBuilderCIH = a_2.C(this);
        // SQL BETWEEN includes both ends, so adding 1 drops rows stamped exactly at the given
        // start. With a start of 1000, only rows at 1001 or later up to now are returned.
        startTimeMillis = startTimeMillis + 1;

        Calendar calendar = Calendar.getInstance();
        long timeInMillis = calendar.getTimeInMillis();
        List<Transaction> transactionList = null;

        try {
            queryBuilder.where().eq("bank_name", bankName).and().eq("account", account).and().between("time_in_millis", startTimeMillis, timeInMillis);
            transactionList = queryBuilder.query();

            Where whereTrans = queryBuilderTrans.where();
            // Wallet recharges are picked up either by bank and account or by a note of the form
            // "<bank> - WALLET RECHARGE". Every other transfer type must match bank and account
            // exactly.
            whereTrans.or(
                    whereTrans.and(
                            whereTrans.eq("type", "WALLET RECHARGE"),
                            whereTrans.or(
                                    whereTrans.and(whereTrans.eq("account", account), whereTrans.eq("bank_name", bankName)),
                                    whereTrans.like("note", bankName + " - WALLET RECHARGE")
                            ),
                            whereTrans.between("time_in_millis", startTimeMillis, timeInMillis)),
                    whereTrans.and(
                            whereTrans.ne("type", "WALLET RECHARGE"),
                            whereTrans.eq("bank_name", bankName),
                            whereTrans.eq("account", account),
                            whereTrans.between("time_in_millis", startTimeMillis, timeInMillis)));
            if (queryBuilderTrans.countOf() > 0) {
                QueryBuilder<Accounts, Integer> queryBuilderAccounts = getDatabaseHelper().getAccountsDao().queryBuilder();
                // Looks for other wallet accounts of the same bank, excluding this account and
                // wallets whose parent is bank name plus account.
                queryBuilderAccounts.where().eq("bank_name", bankName).and().ne("account", account).and().ne("parent_account", bankName + account).and().eq("account_type", "WALLET");
                boolean isWalletBackAccountsExists = queryBuilderAccounts.countOf() > 0;

                List<Transfers> transferList = queryBuilderTrans.query();
                List<Transfers> transferListModified = new ArrayList<>();
                if (transferList != null && transferList.size() > 0) {
                    for (Transfers transfer : transferList) {
                        // When such wallets exist, a wallet recharge is kept only if its own
                        // account equals this one (ignoring case), so recharges found only through
                        // the note are dropped. Non-recharge transfers are always kept.
                        if (!isWalletBackAccountsExists || !transfer.getType().equalsIgnoreCase("WALLET RECHARGE") || transfer.getAccount().equalsIgnoreCase(account)) {
                            transferListModified.add(transfer);
                        }
                    }
                }

                // Transfers are appended only when at least one matched. The list is created from
                // them if the transaction query gave none.
                if (transactionList != null) {
                    transactionList.addAll(Utils.convertTransferListToTransaction(transferListModified));
                } else {
                    transactionList = Utils.convertTransferListToTransaction(transferListModified);
                }
            }
            queryBuilderCIH.where().eq("bank_name", bankName).and().eq("account", account).and().between("time_in_millis", startTimeMillis, timeInMillis);

            if (transactionList != null) {
                transactionList.addAll(Utils.convertCIHListToTransactions(queryBuilderCIH.query()));
            } else {
                transactionList = Utils.convertCIHListToTransactions(queryBuilderCIH.query());
            }

            if (transactionList != null) {
                // Newest first, across transactions, transfers and cash-in-flow entries together.
                Collections.sort(transactionList, new Comparator<Transaction>() {
                    @Override
                    public int compare(final Transaction object1, final Transaction object2) {
                        return Long.compare(object2.getTimeInMillis(), object1.getTimeInMillis());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return transactionList;
    }

    /**
     * Budget of the first row with this category name, or 0 when there is none or the query fails.
     */
    public long getCategoryBudget(String category){
        QueryBuilder<Category, Integer> queryBuilder = databaseHelper.getCategoryDao().queryBuilder();
        try {
            queryBuilder.where().eq("category", category);
            if(queryBuilder.countOf() >= 1 ){
                Category categoryObj = queryBuilder.queryForFirst();
                return categoryObj.getBudget();
            }
        }catch (Exception e){
            // Nothing to do
        }
        return 0;
    }

    /**
     * Only the category column is filled in the returned rows. Returns null on a database error.
     */
    public List<Category> getDistinctCategoryList() {
        try {
            QueryBuilder<Category, Integer> queryBuilder = this.getDatabaseHelper().getCategoryDao().queryBuilder();
            queryBuilder.distinct().selectColumns("category");
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<Accounts> getDistinctBankList() {
        try {
            QueryBuilder<Accounts, Integer> queryBuilder = this.getDatabaseHelper().getAccountsDao().queryBuilder();
            // KHATA accounts are left out. Only bank_name is filled in the returned rows.
            queryBuilder.where().ne("account_type", "KHATA");
            queryBuilder.distinct().selectColumns("bank_name");
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a space-separated list of the currencies used in transactions, transfers and
     * cash-in-flow entries, then the selected one. Blank currency rows are skipped by the queries.
     */
    public String getDistintCurrencyMap(String selectedCurrency) {
        // Keeps first-seen order and drops repeats, so each currency appears once, in the order
        // the three tables yield them.
        LinkedHashSet<String> currencyList = new LinkedHashSet<>();
        try {
            String defaultCurrency = Utils.getConfiguredCurrency(context);

            QueryBuilder<Transaction, Integer> queryBuilder = this.getDatabaseHelper().getTransactionDao().queryBuilder();
            queryBuilder.where().ne("currency", "");
            queryBuilder.distinct().selectColumns("currency");

            List<Transaction> transList = queryBuilder.query();

            for (Transaction transaction : transList) {
                addCurrencyForMap(currencyList, transaction.getCurrency(), defaultCurrency);
            }

            QueryBuilder<Transfers, Integer> queryBuilderTransfer = this.getDatabaseHelper().getTransfersDao().queryBuilder();
            queryBuilderTransfer.where().ne("currency", "");
            queryBuilderTransfer.distinct().selectColumns("currency");

            List<Transfers> transListTransfer = queryBuilderTransfer.query();

            for (Transfers transaction : transListTransfer) {
                addCurrencyForMap(currencyList, transaction.getCurrency(), defaultCurrency);
            }

            QueryBuilder<CashInFlow, Integer> queryBuilderCashInHand = this.getDatabaseHelper().getCashInFlowDao().queryBuilder();
            queryBuilderCashInHand.where().ne("currency", "");
            queryBuilderCashInHand.distinct().selectColumns("currency");

            List<CashInFlow> cashInFlowList = queryBuilderCashInHand.query();

            for (CashInFlow cashInFlow : cashInFlowList) {
                addCurrencyForMap(currencyList, cashInFlow.getCurrency(), defaultCurrency);
            }

            // The selected currency is passed with "" in place of the configured default.
            addCurrencyForMap(currencyList, selectedCurrency, "");
        } catch (Exception e) {

        }
        // Joins whatever was gathered before any error, so a partial list can still be returned.
        StringBuilder builder = new StringBuilder();
        for (String strings : currencyList) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(strings);
        }
        return builder.toString().trim();
    }


    /**
     * Returns the bill only when exactly one row has this id, otherwise null.
     */
    public Bills getBill(int billID) {
        QueryBuilder<Bills, Integer> queryBuilderTrans = a_2.D(this);
        Where whereTrans = queryBuilderTrans.where();
        try {
            whereTrans.eq("id", billID);
            if (queryBuilderTrans.countOf() == 1) {
                return queryBuilderTrans.queryForFirst();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Collects the distinct member names found in the notes of rows with this template id.
     * "myshare" is left out, ignoring case.
     */
    public ArrayList<String> getListOfGroupMembers() {
        QueryBuilder<Transaction, Integer> queryBuilder = a_2.d(this);
        ArrayList<String> membersList = new ArrayList<>();

        // Members are the trailing "  @name" part of the note
        String pattern = "  @[^@]*$";
        try {
            queryBuilder.where().eq("template_id", 987654325);
            queryBuilder.distinct().selectColumns("note");

            List<Transaction> transList = queryBuilder.query();
            if (transList != null && transList.size() > 0) {
                transList = queryBuilder.query();
                for (Transaction trans : transList) {
                    Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                    Matcher m = r.matcher(trans.getNote());
                    while (m.find()) {
                        String member = m.group().replace("@", "").trim();
                        // The repeat check is case-sensitive, so names differing only in case are
                        // both kept.
                        if (membersList.contains(member) == false && member.equalsIgnoreCase("myshare") == false) {
                            membersList.add(member);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return membersList;
    }

    /**
     * Returns "bank-account" for the most recent entry the user made by hand of the given kind,
     * the bank name alone when the account is empty, or "" when nothing is found. type must not be
     * null.
     */
    public String getBankForLatestManualEntry(String type) {
        Calendar calendar = Calendar.getInstance();

        try {
            // Income can come from a transfer or a cash transfer. The newer of the two latest ones
            // wins.
            if (type.equalsIgnoreCase("INCOME")) {
                QueryBuilder<Transfers, Integer> queryBuilderIncome = getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
                Where whereIncome = queryBuilderIncome.where();
                whereIncome.and(
                        whereIncome.eq("template_id", 0),
                        whereIncome.eq("is_created_by_user", true),
                        whereIncome.le("time_in_millis", calendar.getTimeInMillis()),
                        whereIncome.eq("fo", false),
                        whereIncome.eq("type", "INCOME"));
                queryBuilderIncome.orderBy("time_in_millis", false);
                Transfers transferIncome = null;
                if (queryBuilderIncome.countOf() > 0) {
                    transferIncome = queryBuilderIncome.queryForFirst();
                }

                CashInFlow cashInFlowIncome = null;
                QueryBuilder<CashInFlow, Integer> queryBuilderIncomeCIT = getDataBaseManager(context).getDatabaseHelper().getCashInFlowDao().queryBuilder();
                Where whereCITIncome = queryBuilderIncomeCIT.where();
                whereCITIncome.and(
                        whereCITIncome.eq("template_id", 0),
                        whereCITIncome.eq("icu", true),
                        whereCITIncome.le("time_in_millis", calendar.getTimeInMillis()),
                        whereCITIncome.eq("fo", false),
                        whereCITIncome.eq("type", "Cash Transfer Income"));
                queryBuilderIncomeCIT.orderBy("time_in_millis", false);
                if (queryBuilderIncomeCIT.countOf() > 0) {
                    cashInFlowIncome = queryBuilderIncomeCIT.queryForFirst();
                }

                if (transferIncome != null && cashInFlowIncome != null) {
                    // The transfer wins only when strictly later. On equal times the cash-in-flow
                    // entry is used.
                    if (transferIncome.getTimeInMillis() > cashInFlowIncome.getTimeInMillis()) {
                        return transferIncome.getAccount().isEmpty() ? transferIncome.getBankName() :
                                transferIncome.getBankName() + "-" + transferIncome.getAccount();
                    } else {
                        return cashInFlowIncome.getAccount().isEmpty() ? cashInFlowIncome.getBankName() :
                                cashInFlowIncome.getBankName() + "-" + cashInFlowIncome.getAccount();
                    }
                } else if (transferIncome != null) {
                    return transferIncome.getAccount().isEmpty() ? transferIncome.getBankName() :
                            transferIncome.getBankName() + "-" + transferIncome.getAccount();
                } else if (cashInFlowIncome != null) {
                    return cashInFlowIncome.getAccount().isEmpty() ? cashInFlowIncome.getBankName() :
                            cashInFlowIncome.getBankName() + "-" + cashInFlowIncome.getAccount();
                }

            } else if (type.equalsIgnoreCase("TRANSFER")) {
                QueryBuilder<Transfers, Integer> queryBuilderTransfer = getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
                Where whereTransfer = queryBuilderTransfer.where();
                whereTransfer.and(
                        whereTransfer.eq("template_id", 0),
                        whereTransfer.eq("is_created_by_user", true),
                        whereTransfer.le("time_in_millis", calendar.getTimeInMillis()),
                        whereTransfer.eq("fo", false),
                        whereTransfer.ne("type", "INCOME"));
                queryBuilderTransfer.orderBy("time_in_millis", false);
                if (queryBuilderTransfer.countOf() > 0) {
                    Transfers transfer = queryBuilderTransfer.queryForFirst();
                    return transfer.getAccount().isEmpty() ? transfer.getBankName() :
                            transfer.getBankName() + "-" + transfer.getAccount();
                }

            } else {
                QueryBuilder<Transaction, Integer> queryBuilderCashTransaction = getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
                Where whereCashTransaction = queryBuilderCashTransaction.where();
                // EXPENSE takes the latest manual transaction of any category. Any other type is
                // treated as a category name.
                if (type.equalsIgnoreCase("EXPENSE")) {
                    whereCashTransaction.and(
                            whereCashTransaction.eq("template_id", 0),
                            whereCashTransaction.eq("is_created_by_user", true),
                            whereCashTransaction.eq("fo", false),
                            whereCashTransaction.le("time_in_millis", calendar.getTimeInMillis()));
                } else {
                    whereCashTransaction.and(
                            whereCashTransaction.eq("template_id", 0),
                            whereCashTransaction.eq("is_created_by_user", true),
                            whereCashTransaction.eq("category", type),
                            whereCashTransaction.eq("fo", false),
                            whereCashTransaction.le("time_in_millis", calendar.getTimeInMillis()));
                }
                queryBuilderCashTransaction.orderBy("time_in_millis", false);
                if (queryBuilderCashTransaction.countOf() > 0) {
                    Transaction trans = queryBuilderCashTransaction.queryForFirst();
                    return trans.getAccount().isEmpty() ? trans.getBankName() :
                            trans.getBankName() + "-" + trans.getAccount();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Non-cancelled transfers in the inclusive time range, newest first, excluding those with fo
     * set or with placeholder merchant details. Returns null, not an empty list, when none match
     * or on error.
     */
    public List<Transfers> getListOfTranfers(long startTimeMillis, long endTimeMillis) {
        QueryBuilder<Transfers, Integer> queryBuilderTrans = a_2.A(this);
        try {
            Where whereTrans = queryBuilderTrans.where();
            whereTrans.and(whereTrans.between("time_in_millis", startTimeMillis, endTimeMillis),
                    whereTrans.eq("is_cancelled", false),
                    whereTrans.eq("fo", false),
                    whereTrans.not().like("merchant_details", "%NO SMS received for this transaction%"));
            queryBuilderTrans.orderBy("time_in_millis", false);
            if (queryBuilderTrans.countOf() > 0) {
                return queryBuilderTrans.query();
            } else {
                return null;
            }
        } catch (Exception e) {
            // The error is reported only when a context is available.
            if (context != null) {
                UpdateServerFlags serverFlags = new UpdateServerFlags(context, null);
                a_2.v(e, new StringBuilder("EXCEPTION 312: "), serverFlags);
            }
            return null;
        }
    }

    /**
     * Sums the non-cancelled, non-fo transactions and cash-in-flow entries in the inclusive range.
     * If the second count fails, the first count is still returned.
     */
    public long getCountOfTransactions(long startTimeMillis, long endTimeMillis) {
        QueryBuilder<Transaction, Integer> queryBuilderTrans = a_2.d(this);
        Where whereTrans = queryBuilderTrans.where();
        QueryBuilder<CashInFlow, Integer> queryBuilderCIH = a_2.C(this);
        Where whereCIH = queryBuilderCIH.where();
        long count = 0;
        try {
            whereTrans.and(whereTrans.between("time_in_millis", startTimeMillis, endTimeMillis),
                    whereTrans.eq("is_cancelled", false),
                    whereTrans.eq("fo", false));
            count = queryBuilderTrans.countOf();

            whereCIH.and(whereCIH.between("time_in_millis", startTimeMillis, endTimeMillis),
                    whereCIH.eq("is_cancelled", false),
                    whereCIH.eq("fo", false));
            count = count + queryBuilderCIH.countOf();
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags serverFlags = new UpdateServerFlags(context, null);
            a_2.v(e, new StringBuilder("EXCEPTION 316: "), serverFlags);
        }
        return count;
    }

    /**
     * Counts non-cancelled transfers in the inclusive range. Unlike the transaction count, rows
     * are not filtered on fo.
     */
    public long getCountOfTransfers(long startTimeMillis, long endTimeMillis) {
        QueryBuilder<Transfers, Integer> queryBuilderTrans = a_2.A(this);
        Where whereTrans = queryBuilderTrans.where();
        long count = 0;
        try {
            whereTrans.and(whereTrans.between("time_in_millis", startTimeMillis, endTimeMillis),
                    whereTrans.eq("is_cancelled", false));
            count = queryBuilderTrans.countOf();
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags serverFlags = new UpdateServerFlags(context, null);
            a_2.v(e, new StringBuilder("EXCEPTION 319: "), serverFlags);
        }
        return count;
    }

    /**
     * Returns every hashtag seen across all three tables. Tags of the entry that best matches the
     * given note and category come first, then the rest by how often they occur.
     */
    public List<String> getListOfHashTags(String note, String category) {
        QueryBuilder<Transaction, Integer> queryBuilder = a_2.d(this);
        QueryBuilder<Transfers, Integer> queryBuilderTransfer = a_2.A(this);
        QueryBuilder<CashInFlow, Integer> queryBuilderCIH = a_2.C(this);
        Map<String, Integer> map = new HashMap<String, Integer>();
        List<String> result = new ArrayList<>();
        try {
            queryBuilder.selectColumns("tags").selectColumns("merchant_details").selectColumns("note").selectColumns("category");

            List<Transaction> transList = queryBuilder.query();
            String tagsWithCategoryAndNote = "";
            String tagsWithCategoryOnly = "";
            String tagsWithNoteOnly = "";
            for (Transaction trans : transList) {
                // When the tags column gives nothing, tags are taken from the merchant details
                // instead.
                String transactionTagsCsv = Utils.normalizeTagsCsv(trans.getTags());
                if (transactionTagsCsv.isEmpty()) {
                    transactionTagsCsv = Utils.extractTagsCsv(trans.getMerchantDetails());
                }
                ArrayList<String> transTags = Utils.getHashTagListFromTags(transactionTagsCsv);
                for (String tag : transTags) {
                    // A repeated #emi or #GroupExpense tag on a transaction is reset to 1 rather
                    // than incremented.
                    if (map.containsKey(tag) && !tag.trim().equalsIgnoreCase("#emi") && !tag.trim().equalsIgnoreCase("#GroupExpense")) {
                        int occurance = map.get(tag);
                        map.put(tag, occurance + 1);
                    } else {
                        map.put(tag, 1);
                    }
                    // Best match order is category plus note, then category alone (never for
                    // "Misc"), then note alone. Later transactions overwrite earlier matches of
                    // the same level.
                    if (trans.getCategory().equalsIgnoreCase(category) && trans.getNote().equalsIgnoreCase(note)) {
                        tagsWithCategoryAndNote = Utils.tagsCsvToHashTagText(transactionTagsCsv);
                    } else if (!category.equalsIgnoreCase("Misc") && trans.getCategory().equalsIgnoreCase(category)) {
                        tagsWithCategoryOnly = Utils.tagsCsvToHashTagText(transactionTagsCsv);
                    } else if (trans.getNote().equalsIgnoreCase(note)) {
                        tagsWithNoteOnly = Utils.tagsCsvToHashTagText(transactionTagsCsv);
                    }
                }
            }

            queryBuilderTransfer.selectColumns("tags").selectColumns("merchant_details").selectColumns("note");

            List<Transfers> transListTrans = queryBuilderTransfer.query();

            for (Transfers trans : transListTrans) {
                String transactionTagsCsv = Utils.normalizeTagsCsv(trans.getTags());
                if (transactionTagsCsv.isEmpty()) {
                    transactionTagsCsv = Utils.extractTagsCsv(trans.getMerchantDetails());
                }
                ArrayList<String> transTags = Utils.getHashTagListFromTags(transactionTagsCsv);
                for (String tag : transTags) {
                    if (map.containsKey(tag)) {
                        int occurance = map.get(tag);
                        map.put(tag, occurance + 1);
                    } else {
                        map.put(tag, 1);
                    }
                    // Transfers and cash entries only fill the note-only match, and only when
                    // nothing has filled it yet.
                    if (tagsWithNoteOnly.isEmpty() && trans.getNote().equalsIgnoreCase(note)) {
                        tagsWithNoteOnly = Utils.tagsCsvToHashTagText(transactionTagsCsv);
                    }
                }
            }

            queryBuilderCIH.selectColumns("tags").selectColumns("merchant_details").selectColumns("note");

            List<CashInFlow> transListCIH = queryBuilderCIH.query();

            for (CashInFlow trans : transListCIH) {
                String transactionTagsCsv = Utils.normalizeTagsCsv(trans.getTags());
                if (transactionTagsCsv.isEmpty()) {
                    // Cash-in-flow entries fall back to the more-info field for tags.
                    transactionTagsCsv = Utils.extractTagsCsv(trans.getMoreInfo());
                }
                ArrayList<String> transTags = Utils.getHashTagListFromTags(transactionTagsCsv);
                for (String tag : transTags) {
                    // A cash-in-flow tag adds to an existing count only when the entry was created
                    // by the user. Otherwise the count is set to 1.
                    if (map.containsKey(tag) && trans.isCreatedByUser()) {
                        int occurance = map.get(tag);
                        map.put(tag, occurance + 1);
                    } else {
                        map.put(tag, 1);
                    }
                    // For cash-in-flow entries the note is compared against the ATM reference.
                    if (tagsWithNoteOnly.isEmpty() && trans.getAtmRef().equalsIgnoreCase(note)) {
                        tagsWithNoteOnly = Utils.tagsCsvToHashTagText(transactionTagsCsv);
                    }
                }
            }

            // The tag text of the best match. It is empty when nothing matched, and then only the
            // counts decide the order.
            String matchedEntryDetails;
            if (!tagsWithCategoryAndNote.isEmpty()) {
                matchedEntryDetails = tagsWithCategoryAndNote;
            } else if (!tagsWithCategoryOnly.isEmpty()) {
                matchedEntryDetails = tagsWithCategoryOnly;
            } else {
                matchedEntryDetails = tagsWithNoteOnly;
            }

            System.out.println(matchedEntryDetails);

            // Tags of the best matching entry first, then by how often they occur
            Object[] a = map.entrySet().toArray();
            Arrays.sort(a, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Map.Entry<String, Integer> e1 = (Map.Entry<String, Integer>) o1;
                    Map.Entry<String, Integer> e2 = (Map.Entry<String, Integer>) o2;
                    try {
                        // Tags found in the matched text sort before those that are not. Tags on
                        // the same side sort by count, highest first.
                        if (matchedEntryDetails.contains(e1.getKey()) == matchedEntryDetails.contains(e2.getKey())) {
                            return ((Integer) e2.getValue()).compareTo((Integer) e1.getValue());
                        } else if (matchedEntryDetails.contains(e1.getKey())) {
                            return -1;
                        }
                    } catch (Exception e) {
                        return ((Integer) e2.getValue()).compareTo((Integer) e1.getValue());
                    }
                    // Reached when only the second tag is in the matched text, so that tag goes
                    // first.
                    return 1;
                }
            });
            for (Object e : a) {
                result.add(((Map.Entry<String, Integer>) e).getKey());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * Id of a non-cancelled transaction with exactly this time, whose type column equals the
     * bankName argument and whose amount is within 0.5 either way, or -1 when none.
     */
    public int getExistingCashbackRefundID(long dateRefunded, String bankName, float amount) {
        QueryBuilder<Transaction, Integer> queryBuilderTrans = a_2.d(this);
        Where whereTrans = queryBuilderTrans.where();
        try {
            whereTrans.and(whereTrans.eq("time_in_millis", dateRefunded),
                    whereTrans.eq("type", bankName),
                    whereTrans.eq("is_cancelled", false),
                    whereTrans.between("amount", amount - 0.5, amount + 0.5));
            if (queryBuilderTrans.countOf() > 0) {
                return queryBuilderTrans.queryForFirst().getId();
            }
        } catch (Exception e) {
            UpdateServerFlags serverFlags = new UpdateServerFlags(context, null);
            a_2.v(e, new StringBuilder("EXCEPTION 500: "), serverFlags);
        }
        return -1;
    }
}
