package com.dalsaro.databasemanager;
import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Runs ORMLite queries through DatabaseHelper DAOs. context may be null; errors are then only
 * printed, not reported.
 */
public class DatabaseManager {

    private DatabaseHelper databaseHelper;

    private Context context;



    /**
     * Returns true when an outgoing transfer is judged a duplicate of a stored Transfers or
     * Transaction row. The checks run from strongest evidence to weakest, and the first decisive
     * one wins. Amounts within ±0.05 count as equal, e.g. 100.00 matches 99.95 to 100.05.
     */
    public boolean isTransferExistInTable(long millis, float amount, String trxn_note, String bank_name, String account, String merchant_details, int template_id, String transactionId,float walletbalance) {
        QueryBuilder<Transfers,Integer> queryBuilder = this.getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers,Integer> trxnWhere = queryBuilder.where();

        try {

            long min_millis = millis - 60000; //60 sec before
            long max_millis = millis + 60000; //1 mins

            long min_DBTime = millis - (5*60*60*1000); // 5 hr before
            long max_DBTime = millis + (60*60*1000); // 1 hrs

            long second_1_DBTimeMIN = millis - (60*60*1000); // 1 hr before
            long second_1_DBTimeMAX = millis + (10*60*1000); // 10 mins

            float second_1_AmountMIN = amount - 0.05f;
            float second_1_AmountMAX = amount + 0.05f;

            // if TRANSACTION ID is not empty
            if (!transactionId.isEmpty()){
                // First check, by transaction id over -5 h / +1 h. Incoming types, cancelled rows
                // and hops "TA-NONE" are excluded. A row from another template matches on any
                // account, while a row from the same template must also match the account.
                trxnWhere.and(trxnWhere.between("amount", second_1_AmountMIN, second_1_AmountMAX), trxnWhere.eq("bank_name", bank_name),
                        trxnWhere.or(trxnWhere.ne("template_id", template_id), trxnWhere.and(trxnWhere.eq("account", account),trxnWhere.eq("template_id", template_id))),
                        trxnWhere.between("time_in_millis",min_DBTime,max_DBTime),
                        trxnWhere.and(trxnWhere.ne("type","WALLET TRANSFER IN"),trxnWhere.ne("type","PAYMENT RECEIPT"),trxnWhere.ne("type","INCOME")),
                        trxnWhere.eq("trxn_id", transactionId),
                        trxnWhere.ne("hops", "TA-NONE"),trxnWhere.eq("is_cancelled",false));

                long offersCount = queryBuilder.countOf();
                if (offersCount > 0) {
                    return true;  // SAVE TRUE
                }
            }

            // Skipped when walletbalance is -999. Only the newest transfer in the -1 h / +10 min
            // window is inspected. If both amount and balance are within 0.05, it counts as
            // existing only when the new id or the stored id is empty. If the amount matches but
            // the stored balance is known and differs, false is returned and every later check is
            // skipped.
            if(walletbalance != -999) {
                // USING TIME: [SECOND WAY, ONLY FOR WALLET TRANSFER OUT / OLA]
                trxnWhere.reset();
                queryBuilder.reset();
                trxnWhere = queryBuilder.where();

                trxnWhere.and(trxnWhere.eq("bank_name", bank_name),
                        trxnWhere.or(trxnWhere.ne("template_id", template_id), trxnWhere.and(trxnWhere.eq("account", account), trxnWhere.eq("template_id", template_id))),
                        trxnWhere.between("time_in_millis", second_1_DBTimeMIN, second_1_DBTimeMAX),
                        trxnWhere.and(trxnWhere.ne("type", "WALLET TRANSFER IN"), trxnWhere.ne("type", "PAYMENT RECEIPT"), trxnWhere.ne("type", "INCOME")),
                        trxnWhere.eq("is_cancelled",false));

                if (queryBuilder.countOf() > 0) {

                    // FALSE means descending order, so the newest row comes first.
                    queryBuilder.orderBy("time_in_millis", Boolean.FALSE);
                    Transfers item = queryBuilder.queryForFirst(); // Get First Item from Cursor

                    float currentTAmt = item.getAmount();

                    if (currentTAmt <= amount + 0.05 && currentTAmt >= amount - 0.05) {
                        if( item.getWalletBalance() <= walletbalance + 0.05 && item.getWalletBalance() >= walletbalance - 0.05 && !item.getHops().equalsIgnoreCase("TA-NONE")){
                            return transactionId.isEmpty() || item.getTrxn_id().isEmpty();
                        }
                        if(item.getWalletBalance() != -999){
                            // LET NEW TRANSACTION INSERT
                            return false;
                        }
                    }
                }
            }


            // Third check, over ±60 s. Either note and merchant both match, or the note appears
            // anywhere inside merchant_details.
            trxnWhere.reset();
            queryBuilder.reset();
            trxnWhere = queryBuilder.where();

            // USING AMOUNT & NOTE: [SECOND WAY, ONLY FOR WALLET TRANSFER OUT / OLA]
            // THIS WILL CHECK IF SENDER HAVE FILTERED SMS AS EXPENSE, THEN NEW SMS WILL BE TAKEN AS TRANSFER
            trxnWhere.and(
                    trxnWhere.between("amount", second_1_AmountMIN, second_1_AmountMAX),
                    trxnWhere.or(trxnWhere.and( trxnWhere.eq("note", trxn_note), trxnWhere.eq("merchant_details", merchant_details)), trxnWhere.like("merchant_details", "%" + trxn_note + "%")),
                    trxnWhere.eq("bank_name",bank_name),
                    trxnWhere.or(trxnWhere.ne("template_id",template_id), trxnWhere.and(trxnWhere.eq("template_id",template_id),trxnWhere.eq("account", account))),
                    trxnWhere.between("time_in_millis",min_millis,max_millis),
                    trxnWhere.and(trxnWhere.ne("type","WALLET TRANSFER IN"),trxnWhere.ne("type","PAYMENT RECEIPT"),trxnWhere.ne("type","INCOME")),
                    trxnWhere.ne("hops","TA-NONE"),
                    trxnWhere.eq("is_cancelled",false));

            if(queryBuilder.countOf() > 0){
                return true;
            }


            // This check writes as well as reads. When an expense matches on amount, note and
            // time, its merchant_details is extended and true is returned, so the Transaction
            // table changes before the caller learns the result.
            QueryBuilder<Transaction,Integer> transactionBuilder = this.getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction,Integer> transactionWhere = transactionBuilder.where();

            // USING AMOUNT & NOTE: [SECOND WAY, ONLY FOR WALLET TRANSFER OUT / OLA]
            // THIS WILL CHECK IF SENDER HAVE FILTERED SMS AS EXPENSE, THEN NEW SMS WILL BE TAKEN AS TRANSFER

            transactionWhere.and(
                    transactionWhere.between("amount", second_1_AmountMIN, second_1_AmountMAX),
                    transactionWhere.or(transactionWhere.and( transactionWhere.eq("note", trxn_note), transactionWhere.eq("merchant_details", merchant_details)), transactionWhere.like("merchant_details", "%" + trxn_note + "%")) ,
                    transactionWhere.eq("bank_name",bank_name),
                    transactionWhere.or(transactionWhere.ne("template_id",template_id), transactionWhere.and(transactionWhere.eq("template_id",template_id), transactionWhere.eq("account", account))),
                    transactionWhere.between("time_in_millis", min_millis,max_millis),
                    transactionWhere.eq("is_cancelled",false)
            );


            if(transactionBuilder.countOf() > 0){

                // GET ORDER BY LATEST ENTRY TO GET
                transactionBuilder.orderBy("time_in_millis", Boolean.FALSE);
                Transaction item = transactionBuilder.queryForFirst(); // Get First Item from Cursor

                // A balance within 0.05 falls through to the id comparison. A known balance on
                // both sides that differs returns false. If either balance is -999, balance is
                // ignored.
                if(walletbalance != -999 && (item.getWalletBalance() < walletbalance+ 0.05 && item.getWalletBalance() > walletbalance - 0.05)) {
                    // Continue to check transactionID
                }else if(walletbalance != -999 && item.getWalletBalance() != -999) {
                    return false;
                }

                // DIFFERENT TRANSACTION ID IN DB, LET TRANSFER ENTRY PROCEED
                if(!item.getTrxn_id().isEmpty() && !transactionId.isEmpty() && !item.getTrxn_id().equalsIgnoreCase(transactionId)){
                    return false;
                }

                // APPEND NOTE AND MERCHANT DETAILS TO THE EXISTING TRANSACTION
                UpdateBuilder<Transaction, Integer> updateBuilder1 = this.getDatabaseHelper().getTransactionDao().updateBuilder();
                updateBuilder1.where().eq("id", item.getId());

                // Example: note "TRANSFER" with merchant "ABC" gives "ABC", and note "RENT" with
                // merchant "ABC" gives "RENT, ABC". The stored value becomes that text + ", " +
                // the old merchant details. When both note and merchant are empty, no column is
                // set.
                String endMessage = trxn_note;
                if(trxn_note.equalsIgnoreCase("TRANSFER")){
                    endMessage = "";
                }

                if(!merchant_details.isEmpty()){
                    if(!endMessage.isEmpty()) {
                        endMessage = endMessage + ", " + merchant_details;
                    } else {
                        endMessage = merchant_details;
                    }
                }

                if(!endMessage.isEmpty()) {
                    updateBuilder1.updateColumnValue("merchant_details", endMessage  + ", " + item.getMerchantDetails());
                }

                updateBuilder1.update();
                return true;
            }

            // Last check, by id alone against expenses over -5 h / +1 h. It runs only when no note
            // or merchant match was found above.
            if(!transactionId.isEmpty()) {
                transactionWhere.reset();
                transactionBuilder.reset();
                transactionWhere = transactionBuilder.where();

                // SECOND TIME AFTER 60 SECOND
                transactionWhere.and(transactionWhere.between("amount", second_1_AmountMIN, second_1_AmountMAX),transactionWhere.eq("bank_name",bank_name),transactionWhere.eq("trxn_id",transactionId),transactionWhere.between("time_in_millis",min_DBTime,max_DBTime),transactionWhere.eq("is_cancelled",false));

                if (transactionBuilder.countOf() > 0) {
                    return true;  // SAVE TRUE
                }
            }

        }catch (SQLException e) {
            // Any SQL error ends in false, so the caller treats the transfer as new.
            e.printStackTrace();
            if(context != null) {
                new UpdateServerFlags(context, null).flagBugs("EXCEPTION 136: " + e.toString());
            }
        }

        return false;
    }

    /**
     * parentBalance is compared against the amount column. A -999 walletBalance still runs the
     * first query, which then only matches rows stored with a balance near -999.
     */
    public boolean isTransferINExisting(float parentBalance, int parentTemplateId, long smsDate, float walletBalance, String bankName, String transId) {
        QueryBuilder<Transfers,Integer> queryBuilder = this.getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers,Integer> trxnWhere = queryBuilder.where();

        try {
            trxnWhere.and(trxnWhere.eq("template_id", parentTemplateId),
                    trxnWhere.between("amount", parentBalance - 0.05, parentBalance + 0.05),
                    trxnWhere.between("time_in_millis", smsDate - (5 * 60 * 1000), smsDate + (60 * 1000)),
                    trxnWhere.eq("is_cancelled", false),
                    trxnWhere.between("walletbalance", walletBalance - 0.05f, walletBalance + 0.05f));


            // Only the first matching row's id is compared. Other rows in the window are not
            // consulted.
            if (queryBuilder.countOf() > 0) {
                Transfers oldTransfer = queryBuilder.queryForFirst(); // Get First Item from Cursor
                if (transId.isEmpty() || transId.equalsIgnoreCase(oldTransfer.getTrxn_id())) {
                    return true;
                }
            }

            if(!transId.isEmpty()) {
                queryBuilder.reset();
                trxnWhere.reset();

                trxnWhere = queryBuilder.where();

                // Without a balance match, a shared transaction id on an incoming type within ±24
                // h (86,400,000 ms, which fits in an int) is enough to count as existing.
                trxnWhere.and(trxnWhere.eq("bank_name", bankName),trxnWhere.between("amount", parentBalance - 0.05, parentBalance + 0.05), trxnWhere.between("time_in_millis", smsDate - (24 * 60 * 60 * 1000), smsDate + (24 * 60 * 60 * 1000)), trxnWhere.eq("is_cancelled", false),trxnWhere.eq("trxn_id", transId) ,trxnWhere.or(trxnWhere.eq("type", "INCOME"),trxnWhere.eq("type", "WALLET TRANSFER IN"),trxnWhere.eq("type", "PAYMENT RECEIPT")));

                if (queryBuilder.countOf() > 0) {
                    return true;
                }
            }else if(walletBalance != -999){

                    // Without an id, a known balance within 0.05 on an incoming type within ±60 s
                    // is required.
                    queryBuilder.reset();
                    trxnWhere.reset();

                    trxnWhere = queryBuilder.where();

                    trxnWhere.and(trxnWhere.eq("bank_name", bankName), trxnWhere.between("amount", parentBalance - 0.05, parentBalance + 0.05), trxnWhere.between("time_in_millis", smsDate - (60 * 1000), smsDate + (60 * 1000)), trxnWhere.eq("is_cancelled", false),trxnWhere.or(trxnWhere.eq("type", "INCOME"),trxnWhere.eq("type", "WALLET TRANSFER IN"),trxnWhere.eq("type", "PAYMENT RECEIPT")), trxnWhere.between("walletbalance", walletBalance - 0.05f, walletBalance + 0.05f));

                    if (queryBuilder.countOf() > 0) {

                        return true;
                    }

            }
        }catch (Exception e) {
            // Every exception, not only SQL ones, yields false without being reported.
            e.printStackTrace();
        }

        return false;
    }

    public boolean isValidTransactionForSubscription(String type){
        if (type.equalsIgnoreCase("EXPENSE") || type.equalsIgnoreCase("WALLET EXPENSE") || type.equalsIgnoreCase("TRANSFER")){
            return true;
        }
        return false;
    }

    public Transfers isWTINMovedToIncomeByUser(String bankName, String account, String merchno, long wallet_trxn_time, float wallet_trxn_amount, int templateId){
        QueryBuilder<Transfers,Integer> queryBuilder = databaseHelper.getTransfersDao().queryBuilder();
        Where<Transfers,Integer> trxnWhere = queryBuilder.where();

        // 2764800000 ms is 32 days (32 × 86,400,000) and 2419200000 ms is 28 days. Both are above
        // the int range, so the L suffix is required. The window therefore lies 28 to 32 days
        // before the wallet transaction and never after it.
        long wallet_trxn_time_min = wallet_trxn_time - 2764800000L; // 32 Days
        long wallet_trxn_time_max = wallet_trxn_time - 2419200000L; // 28 Days

        try {
            trxnWhere.and(trxnWhere.eq("bank_name", bankName),
                    trxnWhere.eq("account", account),
                    trxnWhere.eq("template_id", templateId),
                    trxnWhere.between("time_in_millis", wallet_trxn_time_min, wallet_trxn_time_max),
                    trxnWhere.between("amount", wallet_trxn_amount - 0.05, wallet_trxn_amount + 0.05),
                    trxnWhere.eq("type", "INCOME"),
                    trxnWhere.like("merchant_details", "%" + merchno + "%"),
                    trxnWhere.ge("amount", 2000)
            );

            queryBuilder.orderBy("time_in_millis", Boolean.FALSE);
            // Only a single match is accepted. With zero or several candidates, null is returned
            // rather than guessing.
            if(queryBuilder.countOf() == 1) {
                return queryBuilder.queryForFirst(); // Get First Item from Cursor
            }
        }catch (SQLException e) {
            e.printStackTrace();
            if(context != null) {
                new UpdateServerFlags(context, null).flagBugs("EXCEPTION 139 N: " + e.toString());
            }
        }
        return null;
    }

    /**
     * Joins child_account and everything already under it to parent_account for one account_type.
     * parent_account stores bank_name and account concatenated with no separator, e.g. "BANK" +
     * "1234" → "BANK1234". The order matters: re-parenting runs first so that each later group
     * query (the parent row or rows pointing at it) already includes the child. All exceptions are
     * swallowed, so a failure part-way leaves earlier updates in place.
     */
    public void linkChildParentAccounts(Context context, String bank_name, String child_account, String parent_account, String currency, int bcd, String account_type, String hops){

        UpdateBuilder<Accounts, Integer> updateBuilder = this.getDatabaseHelper().getAccountsDao().updateBuilder();
        Where<Accounts, Integer> updateWhere = updateBuilder.where();

        QueryBuilder<Accounts, Integer> queryBuilder = this.getDatabaseHelper().getAccountsDao().queryBuilder();
        Where<Accounts,Integer> accountsWhere = queryBuilder.where();

        try {
            updateWhere.and(
                    updateWhere.or(
                            updateWhere.and(
                                    updateWhere.eq("bank_name", bank_name),
                                    updateWhere.eq("account", child_account)),
                            updateWhere.eq("parent_account", bank_name + child_account)),
                    updateWhere.ne("account", parent_account),
                    updateWhere.eq("account_type",account_type)
            );

            updateBuilder.updateColumnValue("parent_account", bank_name + parent_account)
                    .updateColumnValue("currency", currency)
                    .updateColumnValue("bcd", bcd)
                    .updateColumnValue("hops",hops);

            updateBuilder.update();

            updateWhere.reset();
            updateBuilder.reset();

            updateWhere = updateBuilder.where();

            // If the parent was itself under the child, it is detached and marked as the base, so
            // the two never point at each other.
            updateWhere.and(
                    updateWhere.eq("parent_account", bank_name + child_account),
                    updateWhere.eq("account", parent_account),
                    updateWhere.eq("account_type",account_type));

            updateBuilder.updateColumnValue("parent_account", "")
                    .updateColumnValue("hops", hops + " BASE");
            updateBuilder.update();

            accountsWhere.reset();
            queryBuilder.reset();
            accountsWhere = queryBuilder.where();

            accountsWhere.and(
                    accountsWhere.or(
                            accountsWhere.and(
                                    accountsWhere.eq("bank_name", bank_name),
                                    accountsWhere.eq("account", parent_account)),
                            accountsWhere.eq("parent_account", bank_name + parent_account)),
                    accountsWhere.eq("isBusiness", true),
                    accountsWhere.eq("account_type",account_type));

            // A flag set on any member of the group is copied to every member: isBusiness true,
            // isAutoUpdateBalance false and af true each spread this way.
            if(queryBuilder.countOf() > 0){
                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();

                updateWhere.and(
                        updateWhere.or(
                                updateWhere.and(
                                        updateWhere.eq("bank_name", bank_name),
                                        updateWhere.eq("account", parent_account)),
                                updateWhere.eq("parent_account", bank_name + parent_account)),
                        updateWhere.eq("isBusiness", false),
                        updateWhere.eq("account_type",account_type)
                );

                updateBuilder.updateColumnValue("isBusiness", true);
                updateBuilder.update();
            }

            accountsWhere.reset();
            queryBuilder.reset();
            accountsWhere = queryBuilder.where();

            accountsWhere.and(
                    accountsWhere.or(
                            accountsWhere.and(
                                    accountsWhere.eq("bank_name", bank_name),
                                    accountsWhere.eq("account", parent_account)),
                            accountsWhere.eq("parent_account", bank_name + parent_account)),
                    accountsWhere.eq("isAutoUpdateBalance", false),
                    accountsWhere.eq("account_type",account_type)
            );

            if(queryBuilder.countOf() > 0){
                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();

                updateWhere.and(
                        updateWhere.or(
                                updateWhere.and(
                                        updateWhere.eq("bank_name", bank_name),
                                        updateWhere.eq("account", parent_account)),
                                updateWhere.eq("parent_account", bank_name + parent_account)),
                        updateWhere.eq("isAutoUpdateBalance", true),
                        updateWhere.eq("account_type",account_type)
                );

                updateBuilder.updateColumnValue("isAutoUpdateBalance", false);
                updateBuilder.update();
            }

            accountsWhere.reset();
            queryBuilder.reset();
            accountsWhere = queryBuilder.where();

            accountsWhere.and(
                    accountsWhere.or(
                            accountsWhere.and(
                                    accountsWhere.eq("bank_name", bank_name),
                                    accountsWhere.eq("account", parent_account)),
                            accountsWhere.eq("parent_account", bank_name + parent_account)),
                    accountsWhere.eq("af", true),
                    accountsWhere.eq("account_type",account_type)
            );

            if(queryBuilder.countOf() > 0){
                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();

                updateWhere.and(
                        updateWhere.or(
                                updateWhere.and(
                                        updateWhere.eq("bank_name", bank_name),
                                        updateWhere.eq("account", parent_account)),
                                updateWhere.eq("parent_account", bank_name + parent_account)),
                        updateWhere.eq("af", false),
                        updateWhere.eq("account_type",account_type)
                );

                updateBuilder.updateColumnValue("af", true);
                updateBuilder.update();
            }

            accountsWhere.reset();
            queryBuilder.reset();
            accountsWhere = queryBuilder.where();

            // The row updated most recently with a balance other than -999 supplies the balance
            // and date for the whole group.
            accountsWhere.and(
                    accountsWhere.or(
                            accountsWhere.and(
                                    accountsWhere.eq("bank_name", bank_name),
                                    accountsWhere.eq("account", parent_account)),
                            accountsWhere.eq("parent_account", bank_name + parent_account)),
                    accountsWhere.ne("balance_amount", -999f),
                    accountsWhere.eq("account_type",account_type)
            );

            queryBuilder.orderBy("last_update_date",false);

            if(queryBuilder.countOf() > 0) {
                Accounts latestAccount = queryBuilder.queryForFirst();

                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();

                updateWhere.and(
                        updateWhere.or(
                                updateWhere.and(
                                        updateWhere.eq("bank_name", bank_name),
                                        updateWhere.eq("account", parent_account)),
                                updateWhere.eq("parent_account", bank_name + parent_account)),
                        updateWhere.eq("account_type",account_type)
                );
                updateBuilder.updateColumnValue("balance_amount", latestAccount.getBalanceAmount())
                        .updateColumnValue("last_update_date", latestAccount.getLastUpdateDate());
                updateBuilder.update();
            }

            // This runs only after the group rows carry the shared balance.
            autoUpdateAccountBalance();

        }catch (Exception e){

        }
    }

    /**
     * The caller's Calendar is modified in place. Paid and ack times are both set to the start of
     * that day plus 1 ms. is_sent_to_server is set to false so the row can be picked up again.
     */
    public void markBillStatusPaidAck(int billId, float totalPayableAmount, Calendar cal){
        UpdateBuilder<Bills, Integer> updateBuilder = this.getDatabaseHelper().getBillDao().updateBuilder();
        try {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 1);
            long time_in_millis = cal.getTimeInMillis();

            updateBuilder
                    .updateColumnValue("bill_status", 5)
                    .updateColumnValue("bill_paid_time_in_millis", time_in_millis)
                    .updateColumnValue("bill_paid_ack_time_in_millis", time_in_millis)
                    .updateColumnValue("amount_paid", totalPayableAmount)
                    .updateColumnValue("is_sent_to_server", false);

            // update the bill with this id
            updateBuilder.where().idEq(billId);
            updateBuilder.update();

            // The next recurring bill is added only after this update succeeds. Any exception is
            // swallowed and skips it.
            addNextRecurringBill(billId);

        }catch (Exception e){

        }
    }

    /**
     * Expense or cashback rows whose note fits a type rule of another family are turned into
     * transfers and removed from the Transaction table. A rule of the same family wins and stops
     * the search. Otherwise the last rule from another family that matched decides.
     */
    public void moveExpenseToTransfer(HashMap<Integer, Transaction> tempListMap, List<TransactionType> transactionTypeList){

        try{
            Set<Integer> keys = tempListMap.keySet();

            boolean isMatchFound;

            // kept across iterations: holds the note of the last matched type
            String matchedNote = "";
            String matchedTypeOne ;
            String matchedTypeTwo;

            ArrayList<Integer> deleteList = new ArrayList<>();

            ArrayList<String> queueTypes = new ArrayList<>(Arrays.asList("EXPENSE", "WALLET EXPENSE"));
            ArrayList<String> cashbackTypes = new ArrayList<>(Arrays.asList("CASHBACK", "REFUND"));

            for(Integer id : keys) {
                isMatchFound = false;
                matchedTypeOne = "";
                matchedTypeTwo = "";

                if (tempListMap.get(id) != null && queueTypes.contains(tempListMap.get(id).getType())) {
                    for (TransactionType regex : transactionTypeList) {
                        // The note is upper-cased before matching, so a rule note matches only if
                        // it is written in upper case.
                        if (tempListMap.get(id).getNote().toUpperCase().contains(regex.getNote()) && (!queueTypes.contains(regex.getSourcetype()))) {
                            if (queueTypes.contains(regex.getType())) {
                                isMatchFound = true;
                                matchedNote = regex.getNote();
                                break;
                            }else{
                                matchedTypeOne = tempListMap.get(id).getType();
                                matchedTypeTwo = regex.getType();
                            }
                        }
                    }
                } else if (cashbackTypes.contains(tempListMap.get(id).getType())) {
                    for (TransactionType regex : transactionTypeList) {
                        if (tempListMap.get(id) != null && tempListMap.get(id).getNote().toUpperCase().contains(regex.getNote()) && (!cashbackTypes.contains(regex.getSourcetype()))) {
                            if (cashbackTypes.contains(regex.getType())) {
                                isMatchFound = true;
                                matchedNote = regex.getNote();
                                break;
                            }else {
                                matchedTypeOne = tempListMap.get(id).getType();
                                matchedTypeTwo = regex.getType();
                            }
                        }
                    }
                }

                if(!isMatchFound && !matchedTypeOne.isEmpty()){
                    Utils.detachExpense(context, tempListMap.get(id), "TYPMV-DTCH");
                    Transfers newTransfer = Utils.convertExpenseToTransfer(tempListMap.get(id), "TYPEMV:"+ matchedNote);

                    // Cashback and refund amounts are negated. They become INCOME only if the
                    // matched rule type is INCOME; otherwise they become WALLET TRANSFER IN.
                    if (cashbackTypes.contains(matchedTypeOne)) {
                        newTransfer.setAmount(-newTransfer.getAmount());
                        newTransfer.setCurrencyNeutralAmount(-newTransfer.getCurrencyNeutralAmount());

                        if(matchedTypeTwo.equalsIgnoreCase("INCOME")){
                            newTransfer.setType("INCOME");
                            newTransfer.setCategory("INCOME");
                        }else {
                            newTransfer.setType("WALLET TRANSFER IN");
                            newTransfer.setCategory("TRANSFER");
                        }

                    }

                    insertDataIntoTransferTable(newTransfer);
                    deleteList.add(id);
                }
            }

            // The server is told of the deletions before the local delete, and a failure there
            // does not stop the delete.
            try {
                // mark these tx as DELETED in server
                Utils.sendDeletedBulkDataToWeb(context, deleteList, "EXPENSE");
            }catch (Exception e){}

            DeleteBuilder<Transaction, Integer> db = databaseHelper.getTransactionDao().deleteBuilder();
            // delete the expenses that were moved to transfers
            db.where().in("id", deleteList);
            db.delete();

        }catch (Exception e){
            e.printStackTrace();
            if(context != null) {
                new UpdateServerFlags(context, null).flagBugs("EXCEPTION 138: " + e.toString());
            }
        }
    }
}
