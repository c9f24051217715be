package com.dalsaro.databasemanager;

import android.app.NotificationManager;
import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

/**
 * Database access bound to an Android Context, which is used here for notifications, Khata
 * recalculation and error reporting.
 */
public class DatabaseManager {

    private Context context;

    /**
     * Merges an incoming transfer acknowledgement with a matching transfer or expense already
     * stored. Returns true when an existing row was merged or updated. Returns false when nothing
     * matched (the acknowledgement may still be inserted as a new transfer) or when an exception
     * was caught.
     */
    public boolean insertTransferAck(Transfers transferAck, boolean fromManualEntry)
    {
        try {

            //Logic for merge transfer ---- start
            QueryBuilder queryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
            Where where = queryBuilder.where();
            // The delete builder is prepared up front but filtered and run only when a previously
            // acknowledged transfer absorbs the bank transfer.
            DeleteBuilder<Transfers,Integer> deleteBuilder = getDatabaseHelper().getTransfersDao().deleteBuilder();
            Where<Transfers,Integer> deleteBuilderWhere = deleteBuilder.where();


            // Captured before transferAck.setTimeInMillis takes over the expense's time. The
            // windows and updateBillPaidForMerchantName use this original value.
            long transferTime = transferAck.getTimeInMillis();
            // The window opens 50 hours before the acknowledgement: 50*60*60*1000 = 180,000,000
            // ms, which still fits in int before it widens to long.
            long minTransferTime = transferTime - (50 * 60 * 60) * 1000;
            // The window closes 90 minutes after: 90*60*1000 = 5,400,000 ms. A matching non-blank
            // trxn_id instead widens the upper edge to 50 hours after.
            long maxTransferTime = transferTime + (90 * 60) * 1000;
            float amount = transferAck.getAmount();
            // The tolerance is 0.5% either way, so an amount of 2000 matches 1990 to 2010. With a
            // negative amount the lower bound exceeds the upper one, and between matches nothing.
            float errorAmount = 0.005f * amount;
            String bankName = transferAck.getBankName();
            // account holds the note, not getAccount(). It is later replaced by a standard name or
            // "Merchant" and passed as the move note.
            String account = transferAck.getNote();
            // Captured before transferAck.setTemplateId overwrites the template. Every later use
            // of customTemplateId means the acknowledgement's own template.
            int customTemplateId = transferAck.getTemplateId();

            Transfers searchingTransferAck = null;

            // an already acknowledged transfer with the same template and time
            where.and(where.between("amount", amount - errorAmount, amount + errorAmount),
                    where.eq("template_id", customTemplateId),
                    where.eq("time_in_millis", transferTime),
                    where.ne("ack_template_id", 0),
                    where.eq("is_cancelled", false));
            // Newest first, so queryForFirst takes the latest match.
            queryBuilder.orderBy("time_in_millis", false);
            if(queryBuilder.countOf()>0)
            {
                searchingTransferAck = (Transfers) queryBuilder.queryForFirst();
            }
            // Both builders are reset so they can be reused for the next query; where is fetched
            // again below.
            queryBuilder.reset();
            where.reset();

            // The next query looks for an unacknowledged, non-cancelled transfer from the same
            // bank with a different template, excluding incoming types. Rows with a blank trxn_id
            // match only by time.
            String trxn_id = transferAck.getTrxn_id();

            where = queryBuilder.where();
            where.and(where.between("amount", amount - errorAmount, amount + errorAmount),
                    where.or(
                            where.between("time_in_millis", minTransferTime, maxTransferTime),
                            where.and(where.ne("trxn_id", ""), where.eq("trxn_id", trxn_id), where.between("time_in_millis", minTransferTime, transferTime + (50 * 60 * 60) * 1000))
                    ),
                    where.eq("bank_name", bankName),
                    where.and(
                            where.ne("type", "WALLET TRANSFER IN"),
                            where.ne("type", "PAYMENT RECEIPT"),
                            where.ne("type", "INCOME")),
                    where.ne("template_id", customTemplateId),
                    where.eq("ack_template_id", 0),
                    where.eq("is_cancelled", false));
            queryBuilder.orderBy("time_in_millis", false);

            int expenseId = -1;
            String expenseNote = "Misc";

            // No such transfer was found, so an expense is searched for instead.
            if(queryBuilder.countOf()<=0) {
                QueryBuilder<Transaction, Integer> queryTransactionSelf = getDatabaseHelper().getTransactionDao().queryBuilder();
                Where <Transaction, Integer> queryTransactionOtherWhere = queryTransactionSelf.where();
                queryTransactionOtherWhere.and(queryTransactionOtherWhere.between("amount", amount - errorAmount, amount + errorAmount),
                        queryTransactionOtherWhere.or(
                                queryTransactionOtherWhere.between("time_in_millis", minTransferTime, maxTransferTime),
                                queryTransactionOtherWhere.and(queryTransactionOtherWhere.ne("trxn_id", ""), queryTransactionOtherWhere.eq("trxn_id", trxn_id), queryTransactionOtherWhere.between("time_in_millis", minTransferTime, transferTime + (50 * 60 * 60) * 1000))
                        ),
                        queryTransactionOtherWhere.eq("bank_name", bankName),
                        queryTransactionOtherWhere.eq("type", "EXPENSE"),
                        queryTransactionOtherWhere.ne("template_id", customTemplateId),
                        queryTransactionOtherWhere.eq("is_cancelled", false));

                queryTransactionSelf.orderBy("time_in_millis", false);

                // Neither was found: the acknowledgement is inserted as a new transfer unless it
                // is already present.
                if (queryTransactionSelf.countOf() <= 0) {
                    // no matching transfer or expense was found
                    // so its a new transaction
                    if (!isTransferAckPresent(transferAck, fromManualEntry)) {
                        if (!fromManualEntry)
                        {
                            // We will only search for standardized name when fromManualEntry is false, else we will search for default merchant details.
                            MerchantMapping userMapping = fetchCategoryFromDB(transferAck.getNote(), amount);
                            if (userMapping != null && !userMapping.getStandardName().isEmpty())
                            {
                                // The original note is kept in merchant details and hops before
                                // the standard name replaces it. Later checks look for the "STDNM"
                                // tag in hops to tell that a name was standardized.
                                transferAck.setMerchantDetails(transferAck.getMerchantDetails() + ", " + transferAck.getNote());
                                transferAck.setHops("STDNM:" + transferAck.getNote() + ", " + transferAck.getHops());
                                transferAck.setNote(userMapping.getStandardName());
                            }
                        }

                        // expenseId is read from transferAck only after this insert.
                        insertDataIntoTransferTable(transferAck);
                        if(!fromManualEntry)
                        {
                            String accountFromText = Utils.getAccountFromtext(account);
                            updateBillPaidForMerchantName(DatabaseManager.getDataBaseManager(this.context),account + " "+
                                            transferAck.getMerchantDetails(),amount
                                    ,transferAck.getCurrency()
                                    ,accountFromText,customTemplateId,account + " " +
                                            transferAck.getMerchantDetails(),transferTime, -1,false,
                                    customTemplateId,"");

                            // A user's earlier move of this transfer to expenses decides its
                            // category.
                            Transaction expenseOfTransfer = isMovedToExpenseTableByUser(bankName, transferAck.getAccount(),
                                    account, transferAck.getTimeInMillis(), transferAck.getAmount(), transferAck.getTemplateId());
                            if (expenseOfTransfer != null) {
                                //Transaction of Look up from, to moved to Expense
                                expenseId = transferAck.getId();
                                expenseNote = expenseOfTransfer.getCategory();
                                Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, account, expenseNote, amount, "TA:TYPEMV");
                                return false;
                            }
                            // Without such a move, a note that types as EXPENSE moves the new row.
                            if (isMovedToTransferTableByUser(transferAck.getBankName(), transferAck.getAccount(), account,
                                    transferAck.getTimeInMillis(), transferAck.getAmount(), transferAck.getTemplateId()) == null
                                    && getTransactionType(transferAck.getNote(), "TRANSFER").equalsIgnoreCase("EXPENSE")) {
                                expenseId = transferAck.getId();
                                Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, transferAck.getNote(), expenseNote, amount, "TA:TYPEMV");
                                return false;
                            }
                        }
                    }
                    // Reached when the acknowledgement is already present, came from manual entry,
                    // or needed no move. expenseId is still -1 on every path into this line. The
                    // method returns false even though a row may have been inserted, so false
                    // means only that no merge happened.
                    Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, "Merchant", expenseNote, amount, "TA:TYPEMV");
                    return false;
                }

                Transaction searchingExpenseAck = queryTransactionSelf.queryForFirst();

                // entries that carry the same template and time as this acknowledgement
                Transfers sameTemplateTransfer;
                Transaction sameTemplateExpense = null;
                // The already acknowledged transfer is preferred. Otherwise a row with exactly
                // this template and time is searched for, transfers first.
                if (searchingTransferAck == null) {
                    // The reset clears the earlier filter. Every path in this branch returns, so
                    // the builder is not reused after it.
                    queryBuilder.reset();
                    queryBuilder.where().eq("template_id", transferAck.getTemplateId())
                            .and().eq("time_in_millis", transferAck.getTimeInMillis());
                    if (queryBuilder.countOf() <= 0) {
                        QueryBuilder<Transaction, Integer> queryTransactions = getDatabaseHelper().getTransactionDao().queryBuilder();
                        queryTransactions.where().eq("template_id", transferAck.getTemplateId())
                                .and().eq("time_in_millis", transferAck.getTimeInMillis());
                        if (queryTransactions.countOf() > 0) {
                            queryTransactions.orderBy("time_in_millis", false);
                            sameTemplateExpense = queryTransactions.queryForFirst();
                        }
                        sameTemplateTransfer = null;
                    } else {
                        queryBuilder.orderBy("time_in_millis", false);
                        sameTemplateTransfer = (Transfers) queryBuilder.queryForFirst();
                    }
                } else {
                    sameTemplateTransfer = searchingTransferAck;
                }

                // An expense is folded only if the user never created, mapped or moved it, it has
                // no acknowledgement yet, and its hops show no type move. Otherwise the expense
                // row is kept and only annotated below.
                if (searchingExpenseAck.getAckTemplateId() == 0 && !searchingExpenseAck.isCreatedByUser() &&
                        !searchingExpenseAck.isUserDefinedMapping() && !searchingExpenseAck.isMovedByUser()
                        && !searchingExpenseAck.getHops().contains("TYPEMV")) {

                    if (sameTemplateTransfer != null) {
                        // merge the expense into the existing transfer
                        UpdateBuilder<Transfers, Integer> updateTransfersBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();
                        String merchantDetails = sameTemplateTransfer.getMerchantDetails() + ", " + searchingExpenseAck.getNote()
                                + ", " + searchingExpenseAck.getMerchantDetails();
                        updateTransfersBuilder.where().eq("id", sameTemplateTransfer.getId());
                        updateTransfersBuilder.updateColumnValue("is_sent_to_server", false);
                        updateTransfersBuilder.updateColumnValue("template_id", searchingExpenseAck.getTemplateId());
                        // hops records the merge path and the amount of the folded expense.
                        String hops = "TA-EX-TABA-DELEX:" + searchingExpenseAck.getAmount() + ", " + sameTemplateTransfer.getHops();
                        String moveNote = "Merchant";
                        if (searchingTransferAck == null) {
                            updateTransfersBuilder.updateColumnValue("ack_template_id", customTemplateId);
                            if (!fromManualEntry && !sameTemplateTransfer.isCreatedByUser() && !sameTemplateTransfer.isMovedByUser()) {
                                if (!sameTemplateTransfer.getHops().contains("STDNM") && searchingExpenseAck.getHops().contains("STDNM")) {
                                    updateTransfersBuilder.updateColumnValue("note", searchingExpenseAck.getNote());
                                    merchantDetails = sameTemplateTransfer.getMerchantDetails() + ", " + sameTemplateTransfer.getNote()
                                            + ", " + searchingExpenseAck.getMerchantDetails();
                                }
                                if (getTransactionType(searchingExpenseAck.getNote(), "EXPENSE").equalsIgnoreCase("EXPENSE")) {
                                    expenseId = sameTemplateTransfer.getId();
                                    moveNote = transferAck.getNote();
                                }
                            }
                        }
                        updateTransfersBuilder.updateColumnValue("hops", hops);
                        updateTransfersBuilder.updateColumnValue("merchant_details", merchantDetails);
                        // -999 is treated as no wallet balance. The target's value is filled only
                        // when it is -999 and the source's is not.
                        if (sameTemplateTransfer.getWalletBalance() == -999 && searchingExpenseAck.getWalletBalance() != -999) {
                            updateTransfersBuilder.updateColumnValue("walletbalance", searchingExpenseAck.getWalletBalance());
                        }
                        updateTransfersBuilder.update();
                        Utils.detachExpense(this.context, searchingExpenseAck, "TA-DTCH");
                        getDatabaseHelper().getTransactionDao().deleteById(searchingExpenseAck.getId());
                        Utils.sendDeletedDataToWeb(this.context, searchingExpenseAck.getId(), "EXPENSE");
                        // The notification is cancelled by the hash of "transaction" plus the SMS
                        // timestamp, so the id must be built the same way wherever that
                        // notification is posted. A hash of 0 is skipped.
                        int notificationId = ("transaction" + searchingExpenseAck.getSmsTimeStamp()).hashCode();
                        if (notificationId != 0) {
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
                        }
                        // expenseId is still -1 here unless this was an automatic entry on a
                        // transfer not created or moved by the user, with no earlier
                        // acknowledgement, and the expense note types as EXPENSE.
                        Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, moveNote, "Misc", amount, "TA-EX-TABA-TYPEMV");
                        return true;
                    }

                    // The same merge as above, but into an expense row; this path makes no move
                    // call.
                    if (sameTemplateExpense != null) {
                        // merge the found expense into the expense with the same template
                        UpdateBuilder<Transaction, Integer> updateTransactionBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
                        String merchantDetails = sameTemplateExpense.getMerchantDetails() + ", " + searchingExpenseAck.getNote()
                                + ", " + searchingExpenseAck.getMerchantDetails();
                        updateTransactionBuilder.where().eq("id", sameTemplateExpense.getId());
                        updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);
                        updateTransactionBuilder.updateColumnValue("template_id", searchingExpenseAck.getTemplateId());
                        String hops = "TA-EX-TAEX-DELEX:" + searchingExpenseAck.getAmount() + ", " + sameTemplateExpense.getHops();
                        updateTransactionBuilder.updateColumnValue("ack_template_id", customTemplateId);
                        if (!fromManualEntry && !sameTemplateExpense.isCreatedByUser() && !sameTemplateExpense.isMovedByUser()
                                && !sameTemplateExpense.getHops().contains("STDNM") && searchingExpenseAck.getHops().contains("STDNM")) {
                            updateTransactionBuilder.updateColumnValue("note", searchingExpenseAck.getNote());
                            merchantDetails = sameTemplateExpense.getMerchantDetails() + ", " + sameTemplateExpense.getNote()
                                    + ", " + searchingExpenseAck.getMerchantDetails();
                        }
                        updateTransactionBuilder.updateColumnValue("hops", hops);
                        updateTransactionBuilder.updateColumnValue("merchant_details", merchantDetails);
                        if (sameTemplateExpense.getWalletBalance() == -999 && searchingExpenseAck.getWalletBalance() != -999) {
                            updateTransactionBuilder.updateColumnValue("walletbalance", searchingExpenseAck.getWalletBalance());
                        }
                        updateTransactionBuilder.update();
                        Utils.detachExpense(this.context, searchingExpenseAck, "TA-DTCH");
                        getDatabaseHelper().getTransactionDao().deleteById(searchingExpenseAck.getId());
                        Utils.sendDeletedDataToWeb(this.context, searchingExpenseAck.getId(), "EXPENSE");
                        int notificationId = ("transaction" + searchingExpenseAck.getSmsTimeStamp()).hashCode();
                        if (notificationId != 0) {
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
                        }
                        return true;
                    }

                    // take over the expense details into the new transfer
                    transferAck.setAckTemplateId(customTemplateId);
                    transferAck.setAckTimestamp(transferAck.getTimeInMillis());
                    transferAck.setTimeInMillis(searchingExpenseAck.getTimeInMillis());
                    transferAck.setTemplateId(searchingExpenseAck.getTemplateId());
                    transferAck.setSmsId2(transferAck.getSmsId());
                    transferAck.setSmsId(searchingExpenseAck.getSmsId());

                    String note = "";

                    if( !fromManualEntry && !searchingExpenseAck.getHops().contains("STDNM"))
                    {
                        // We will only search for standardized name when fromManualEntry is false, else we will search for default merchant details.
                        MerchantMapping userMapping = fetchCategoryFromDB(transferAck.getNote(), amount);
                        if (userMapping!= null && !userMapping.getStandardName().isEmpty())
                        {
                            note = transferAck.getNote();
                            transferAck.setHops("STDNM:" + transferAck.getNote() + ", " + transferAck.getHops());
                            transferAck.setNote(userMapping.getStandardName());
                        }
                    }

                    // A generic "Merchant" expense note is not carried over.
                    if( !searchingExpenseAck.getNote().equalsIgnoreCase("Merchant") )
                    {
                        // The transfer keeps its own note and the expense note is appended to
                        // merchant details. The expense note replaces it instead when the transfer
                        // note is "TRANSFER", or on an automatic entry where only the expense
                        // carries a standardized name.
                        if( !transferAck.getNote().equalsIgnoreCase("TRANSFER") && (fromManualEntry
                                || !searchingExpenseAck.getHops().contains("STDNM") || transferAck.getHops().contains("STDNM")))
                            note += ", " + searchingExpenseAck.getNote() + ", ";
                        else
                            transferAck.setNote(searchingExpenseAck.getNote());

                    }
                    transferAck.setMerchantDetails(note + searchingExpenseAck.getMerchantDetails() + ", " + transferAck.getMerchantDetails());
                    transferAck.setHops("EX-TA-DELEX:" + searchingExpenseAck.getAmount() + ", " + transferAck.getHops() + ", " + searchingExpenseAck.getHops());
                    if( transferAck.getWalletBalance() == -999 && searchingExpenseAck.getWalletBalance() != -999 )
                        transferAck.setWalletbalance(searchingExpenseAck.getWalletBalance());
                    // The row is inserted only after all merged fields are set. The id read below
                    // comes after this insert.
                    insertDataIntoTransferTable(transferAck);

                    String moveNote = "Merchant";
                    if(!fromManualEntry)
                    {
                        Transaction expenseOfTransfer = isMovedToExpenseTableByUser(transferAck.getBankName(), transferAck.getAccount(),
                                account, transferAck.getTimeInMillis(), transferAck.getAmount(), transferAck.getTemplateId());

                        if (expenseOfTransfer != null) {
                            expenseId = transferAck.getId();
                            expenseNote = expenseOfTransfer.getCategory();
                            moveNote = account;
                        } else if (isMovedToTransferTableByUser(transferAck.getBankName(), transferAck.getAccount(), account,
                                transferAck.getTimeInMillis(), transferAck.getAmount(), transferAck.getTemplateId()) == null
                                && getTransactionType(transferAck.getNote(), "TRANSFER").equalsIgnoreCase("EXPENSE")) {
                            expenseId = transferAck.getId();
                            moveNote = transferAck.getNote();
                        }
                    }

                    //Delete Transaction Entry
                    Utils.detachExpense(this.context, searchingExpenseAck, "TA-DTCH");
                    DeleteBuilder<Transaction,Integer> deleteTransactionBuilder = getDatabaseHelper().getTransactionDao().deleteBuilder();
                    deleteTransactionBuilder.where().eq("id", searchingExpenseAck.getId());
                    Utils.sendDeletedDataToWeb(this.context, searchingExpenseAck.getId(), "EXPENSE");
                    deleteTransactionBuilder.delete();
                    Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, moveNote, expenseNote, amount, "TA:TYPEMV");
                    return true;
                }

                // Reached when the expense was touched by the user or is already acknowledged. The
                // expense row stays and records the other side as its acknowledgement.
                UpdateBuilder<Transaction, Integer> updateTransactionBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
                updateTransactionBuilder.where().eq("id", searchingExpenseAck.getId());
                // A machine-created expense with this template and time is folded into the found
                // expense and then deleted.
                if (sameTemplateExpense != null && !sameTemplateExpense.isCreatedByUser()) {

                    updateTransactionBuilder.updateColumnValue("merchant_details", searchingExpenseAck.getMerchantDetails() + ", " +
                            sameTemplateExpense.getMerchantDetails() + ", " + sameTemplateExpense.getNote());
                    updateTransactionBuilder.updateColumnValue("s2", sameTemplateExpense.getSmsId());
                    updateTransactionBuilder.updateColumnValue("ack_template_id", sameTemplateExpense.getTemplateId());
                    updateTransactionBuilder.updateColumnValue("ackTimestamp", sameTemplateExpense.getTimeInMillis());
                    updateTransactionBuilder.updateColumnValue("hops", "TA-EX-TA, " + sameTemplateExpense.getHops() + ", " + searchingExpenseAck.getHops());
                    updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);
                    // A "Misc" category without a user mapping takes the category of a matching
                    // user move, if there is one.
                    if (!searchingExpenseAck.isUserDefinedMapping() && searchingExpenseAck.getCategory().equalsIgnoreCase("Misc"))
                    {
                        Transaction DefaultCategoryMap = isMovedToExpenseTableByUser(transferAck.getBankName(),
                                transferAck.getAccount(), transferAck.getNote(), transferAck.getTimeInMillis(),
                                transferAck.getAmount(), transferAck.getTemplateId());
                        if(DefaultCategoryMap != null)
                        {
                            updateTransactionBuilder.updateColumnValue("category", DefaultCategoryMap.getCategory());
                        }
                    }

                    if (searchingExpenseAck.getWalletBalance() == -999 && sameTemplateExpense.getWalletBalance() != -999) {
                        updateTransactionBuilder.updateColumnValue("walletbalance", sameTemplateExpense.getWalletBalance());
                    }

                    updateTransactionBuilder.update();
                    Utils.detachExpense(this.context, sameTemplateExpense, "TA-DTCH");
                    getDatabaseHelper().getTransactionDao().deleteById(sameTemplateExpense.getId());
                    Utils.sendDeletedDataToWeb(this.context, sameTemplateExpense.getId(), "EXPENSE");
                    int notificationId = ("transaction" + sameTemplateExpense.getSmsTimeStamp()).hashCode();
                    if (notificationId != 0) {
                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
                    }
                    return true;
                }

                // There is nothing to fold here, or the same-template transfer is user-created and
                // is kept. The acknowledgement itself is recorded on the expense and is never
                // inserted as a transfer.
                if (sameTemplateTransfer == null || sameTemplateTransfer.isCreatedByUser()) {

                    updateTransactionBuilder.updateColumnValue("merchant_details", searchingExpenseAck.getMerchantDetails() + ", " +
                            transferAck.getMerchantDetails() + ", " + transferAck.getNote());
                    updateTransactionBuilder.updateColumnValue("s2", transferAck.getSmsId());
                    updateTransactionBuilder.updateColumnValue("ack_template_id", transferAck.getTemplateId());
                    updateTransactionBuilder.updateColumnValue("ackTimestamp", transferAck.getTimeInMillis());
                    updateTransactionBuilder.updateColumnValue("hops", "EX-TA, " + transferAck.getHops() + ", " + searchingExpenseAck.getHops());
                    updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);

                    if (searchingExpenseAck.getWalletBalance() == -999 && transferAck.getWalletBalance() != -999) {
                        updateTransactionBuilder.updateColumnValue("walletbalance", transferAck.getWalletBalance());
                    }

                    updateTransactionBuilder.update();
                    return true;
                }

                updateTransactionBuilder.updateColumnValue("merchant_details", searchingExpenseAck.getMerchantDetails() + ", " +
                        sameTemplateTransfer.getMerchantDetails() + ", " + sameTemplateTransfer.getNote());
                updateTransactionBuilder.updateColumnValue("s2", sameTemplateTransfer.getSmsId());
                updateTransactionBuilder.updateColumnValue("ack_template_id", sameTemplateTransfer.getTemplateId());
                updateTransactionBuilder.updateColumnValue("ackTimestamp", sameTemplateTransfer.getTimeInMillis());
                updateTransactionBuilder.updateColumnValue("hops", "TA-TR-TA, " + sameTemplateTransfer.getHops() + ", " + searchingExpenseAck.getHops());
                updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);
                if (!searchingExpenseAck.isUserDefinedMapping() && searchingExpenseAck.getCategory().equalsIgnoreCase("Misc"))
                {
                    Transaction DefaultCategoryMap = isMovedToExpenseTableByUser(transferAck.getBankName(),
                            transferAck.getAccount(), transferAck.getNote(), transferAck.getTimeInMillis(),
                            transferAck.getAmount(), transferAck.getTemplateId());
                    if( DefaultCategoryMap != null)
                    {
                        updateTransactionBuilder.updateColumnValue("category", DefaultCategoryMap.getCategory());
                    }
                }

                if (searchingExpenseAck.getWalletBalance() == -999 && sameTemplateTransfer.getWalletBalance() != -999) {
                    updateTransactionBuilder.updateColumnValue("walletbalance", sameTemplateTransfer.getWalletBalance());
                }

                updateTransactionBuilder.update();
                // The Khata balance is recalculated while the transfer row still exists; the row
                // is deleted afterwards.
                KhataManager.recalculateKhataAccountBalance(context, sameTemplateTransfer.getKhataMapping());
                getDatabaseHelper().getTransfersDao().deleteById(sameTemplateTransfer.getId());
                Utils.sendDeletedDataToWeb(this.context, sameTemplateTransfer.getId(), "TRANSFER");
                //Return from this method if merged a transfer to expense
                return true;
            }
            //Logic for merge transfer ---- finish

            // Logic for two self transfer acknowledgement merge ---- start
            Transfers queryTransfersBank = (Transfers) queryBuilder.queryForFirst();
            UpdateBuilder<Transfers, Integer> transfersIdQueryBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();

            if (searchingTransferAck == null) {
                QueryBuilder<Transfers, Integer> transfersQueryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
                transfersQueryBuilder.where().eq("template_id", transferAck.getTemplateId())
                        .and().eq("time_in_millis", transferAck.getTimeInMillis());
                QueryBuilder<Transaction, Integer> queryTransactions = getDatabaseHelper().getTransactionDao().queryBuilder();
                queryTransactions.where().eq("template_id", transferAck.getTemplateId())
                        .and().eq("time_in_millis", transferAck.getTimeInMillis());

                // The same message is already stored as a transfer. A machine-created copy is
                // deleted and the merge continues. A user-created copy absorbs the bank transfer
                // instead, and the method returns.
                if (transfersQueryBuilder.countOf() > 0) {
                    transfersQueryBuilder.orderBy("time_in_millis", false);
                    Transfers deleteInsteadOfUpdate = transfersQueryBuilder.queryForFirst();
                    boolean createdByUser = deleteInsteadOfUpdate.isCreatedByUser();
                    if (!createdByUser) {
                        KhataManager.recalculateKhataAccountBalance(context, deleteInsteadOfUpdate.getKhataMapping());
                        getDatabaseHelper().getTransfersDao().deleteById(deleteInsteadOfUpdate.getId());
                        Utils.sendDeletedDataToWeb(this.context, deleteInsteadOfUpdate.getId(), "TRANSFER");
                    } else {
                        if( !queryTransfersBank.isCreatedByUser())
                        {
                            transfersIdQueryBuilder.where().eq("id", deleteInsteadOfUpdate.getId());
                            transfersIdQueryBuilder.updateColumnValue("merchant_details", deleteInsteadOfUpdate.getMerchantDetails() + ", " +
                                    queryTransfersBank.getMerchantDetails() + ", " + queryTransfersBank.getNote());
                            transfersIdQueryBuilder.updateColumnValue("template_id", queryTransfersBank.getTemplateId());
                            transfersIdQueryBuilder.updateColumnValue("sms_id", queryTransfersBank.getSmsId());
                            transfersIdQueryBuilder.updateColumnValue("s2", deleteInsteadOfUpdate.getSmsId());
                            transfersIdQueryBuilder.updateColumnValue("ack_template_id", deleteInsteadOfUpdate.getTemplateId());
                            transfersIdQueryBuilder.updateColumnValue("ackTimestamp", deleteInsteadOfUpdate.getTimeInMillis());
                            transfersIdQueryBuilder.updateColumnValue("hops", "TA-TR-TA, " + deleteInsteadOfUpdate.getHops());
                            transfersIdQueryBuilder.updateColumnValue("is_sent_to_server", false);

                            if (deleteInsteadOfUpdate.getWalletBalance() == -999 && queryTransfersBank.getWalletBalance() != -999) {
                                transfersIdQueryBuilder.updateColumnValue("walletbalance", queryTransfersBank.getWalletBalance());
                            }

                            transfersIdQueryBuilder.update();

                            KhataManager.recalculateKhataAccountBalance(context, queryTransfersBank.getKhataMapping());
                            getDatabaseHelper().getTransfersDao().deleteById(queryTransfersBank.getId());
                            Utils.sendDeletedDataToWeb(this.context, queryTransfersBank.getId(), "TRANSFER");
                            return true;
                        }
                        // Both rows are user-created, so neither is changed.
                        return true;
                    }

                } else if (queryTransactions.countOf() > 0) {
                    queryTransactions.orderBy("time_in_millis", false);
                    Transaction sameTemplateExpense = queryTransactions.queryForFirst();
                    UpdateBuilder<Transaction, Integer> updateTransactionBuilder2 = getDatabaseHelper().getTransactionDao().updateBuilder();
                    if (sameTemplateExpense.isCreatedByUser()) {
                        if (!queryTransfersBank.isCreatedByUser()) {
                            updateTransactionBuilder2.where().eq("id", sameTemplateExpense.getId());
                            updateTransactionBuilder2.updateColumnValue("merchant_details", sameTemplateExpense.getMerchantDetails() + ", " +
                                    queryTransfersBank.getMerchantDetails() + ", " + queryTransfersBank.getNote());
                            updateTransactionBuilder2.updateColumnValue("template_id", queryTransfersBank.getTemplateId());
                            updateTransactionBuilder2.updateColumnValue("sms_id", queryTransfersBank.getSmsId());
                            updateTransactionBuilder2.updateColumnValue("s2", sameTemplateExpense.getSmsId());

                            updateTransactionBuilder2.updateColumnValue("ack_template_id", sameTemplateExpense.getTemplateId());
                            updateTransactionBuilder2.updateColumnValue("ackTimestamp", sameTemplateExpense.getTimeInMillis());
                            updateTransactionBuilder2.updateColumnValue("hops", "TAEX-TR-TA, " + sameTemplateExpense.getHops());
                            updateTransactionBuilder2.updateColumnValue("is_sent_to_server", false);

                            if (sameTemplateExpense.getWalletBalance() == -999 && queryTransfersBank.getWalletBalance() != -999) {
                                updateTransactionBuilder2.updateColumnValue("walletbalance", queryTransfersBank.getWalletBalance());
                            }

                            updateTransactionBuilder2.update();
                            //Delete entry from Transfer
                            KhataManager.recalculateKhataAccountBalance(context, queryTransfersBank.getKhataMapping());
                            getDatabaseHelper().getTransfersDao().deleteById(queryTransfersBank.getId());
                            Utils.sendDeletedDataToWeb(this.context, queryTransfersBank.getId(), "TRANSFER");
                            return true;
                        }
                        return true;
                    }

                    Utils.detachExpense(this.context, sameTemplateExpense, "TA-DTCH");
                    getDatabaseHelper().getTransactionDao().deleteById(sameTemplateExpense.getId());
                    Utils.sendDeletedDataToWeb(this.context, sameTemplateExpense.getId(), "EXPENSE");
                }

                //Update new transfer entry
                transfersIdQueryBuilder.where().eq("id", queryTransfersBank.getId());
                transfersIdQueryBuilder.updateColumnValue("ack_template_id", customTemplateId);
                transfersIdQueryBuilder.updateColumnValue("s2", transferAck.getSmsId());
                transfersIdQueryBuilder.updateColumnValue("ackTimestamp", transferAck.getTimeInMillis());

                // Both counts run again here, after any delete above, so they see only the rows
                // still present.
                if( queryTransactions.countOf() > 0 || transfersQueryBuilder.countOf() > 0 )
                    transfersIdQueryBuilder.updateColumnValue("is_seen", true);

                String note = transferAck.getMerchantDetails() + ", " + queryTransfersBank.getMerchantDetails();
                String merchantPrefix = "";
                // The note is standardized only for an automatic entry on a machine-created
                // transfer that carries no standard name yet. merchantPrefix keeps the old name in
                // hops.
                if( !fromManualEntry && !queryTransfersBank.isCreatedByUser() && !queryTransfersBank.getHops().contains("STDNM"))
                {
                    MerchantMapping userMapping = fetchCategoryFromDB(account,amount);
                    if (userMapping!= null && !userMapping.getStandardName().isEmpty()) {
                        merchantPrefix = "STDNM: " + account + ", ";
                        account = userMapping.getStandardName();
                    }
                }
                // Java binds && tighter than ||, so this reads as (account differs from the note
                // and a standard name was found) or (the bank transfer note lacks "a/c of"). The
                // second part alone is enough to overwrite the note with account.
                if(!account.equalsIgnoreCase(transferAck.getNote()) && merchantPrefix.contains("STDNM") || !queryTransfersBank.getNote().toLowerCase().contains("a/c of"))
                {
                    transfersIdQueryBuilder.updateColumnValue("note", account);
                    note += ", " + queryTransfersBank.getNote();
                }
                else
                    note += ", " + transferAck.getNote();

                transfersIdQueryBuilder.updateColumnValue("merchant_details", note);
                transfersIdQueryBuilder.updateColumnValue("hops", "TA-TR:" + queryTransfersBank.getAmount() + ", " + merchantPrefix + queryTransfersBank.getHops());
                transfersIdQueryBuilder.updateColumnValue("is_sent_to_server", false);

                if (queryTransfersBank.getWalletBalance() == -999 && transferAck.getWalletBalance() != -999)
                    transfersIdQueryBuilder.updateColumnValue("walletbalance", transferAck.getWalletBalance());

                transfersIdQueryBuilder.update();
                // Decides whether the merged transfer moves to expenses. It checks, in order, a
                // user move matching the acknowledgement, one matching the bank transfer, then the
                // note types. For user-created or manual rows expenseId stays -1.
                if (!queryTransfersBank.isCreatedByUser() && !fromManualEntry) {
                    Transaction expenseOfTransfer = isMovedToExpenseTableByUser(bankName, transferAck.getAccount(),
                            transferAck.getNote(), transferAck.getTimeInMillis(), transferAck.getAmount(), transferAck.getTemplateId());

                    if (expenseOfTransfer != null) {
                        expenseId = queryTransfersBank.getId();
                        expenseNote = expenseOfTransfer.getCategory();
                    } else {
                        expenseOfTransfer = isMovedToExpenseTableByUser(bankName, queryTransfersBank.getAccount(),
                                queryTransfersBank.getNote(), queryTransfersBank.getTimeInMillis(), queryTransfersBank.getAmount(), queryTransfersBank.getTemplateId());

                        if (expenseOfTransfer != null) {
                            expenseId = queryTransfersBank.getId();
                            expenseNote = expenseOfTransfer.getCategory();
                        }
                        else if(getTransactionType(transferAck.getNote(), "TRANSFER").equalsIgnoreCase("EXPENSE")) {
                            expenseId = queryTransfersBank.getId();
                            account = transferAck.getNote();
                        }
                        else if(!queryTransfersBank.getNote().equalsIgnoreCase(transferAck.getNote()) && getTransactionType(queryTransfersBank.getNote(), "TRANSFER").equalsIgnoreCase("EXPENSE")) {
                            expenseId = queryTransfersBank.getId();
                        }
                        else {
                            account = "Merchant";
                        }
                    }
                } else {
                    account = "Merchant";
                }
            } else {
                // The previously acknowledged transfer absorbs the bank transfer, which is then
                // deleted. A user-created bank transfer is left alone.
                if(!queryTransfersBank.isCreatedByUser())
                {
                    transfersIdQueryBuilder.where().eq("id",searchingTransferAck.getId());
                    transfersIdQueryBuilder.updateColumnValue("merchant_details", searchingTransferAck.getMerchantDetails() +
                            ", " + transferAck.getMerchantDetails()  + ", " + queryTransfersBank.getMerchantDetails() + ", " + queryTransfersBank.getNote());
                    transfersIdQueryBuilder.updateColumnValue("hops", "TA-BA:" + searchingTransferAck.getAmount() + "-TR:" + queryTransfersBank.getAmount() + ", " + queryTransfersBank.getHops());
                    transfersIdQueryBuilder.updateColumnValue("template_id",queryTransfersBank.getTemplateId());
                    KhataManager.recalculateKhataAccountBalance(context, queryTransfersBank.getKhataMapping());
                    //Delete Old Transfer Entry
                    deleteBuilderWhere.eq("id",queryTransfersBank.getId());
                    Utils.sendDeletedDataToWeb(this.context,queryTransfersBank.getId(),"TRANSFER");
                    deleteBuilder.delete();

                    // Columns still accumulate on the update builder after the delete; nothing is
                    // written until update().
                    transfersIdQueryBuilder.updateColumnValue("is_sent_to_server", false);

                    if (searchingTransferAck.getWalletBalance() == -999 && transferAck.getWalletBalance() != -999) {
                        transfersIdQueryBuilder.updateColumnValue("walletbalance", transferAck.getWalletBalance());
                    }

                    transfersIdQueryBuilder.update();
                }
                account = "Merchant";
            }

            // expenseId is -1 unless a branch above picked the merged row.
            Utils.moveTransferToExpense(DatabaseManager.getDataBaseManager(this.context), expenseId, account, expenseNote, amount, "TA:TYPEMV");
            return true;
            // Logic for two self transfer acknowledgement merge ---- finish

        } catch (Exception e) {
            e.printStackTrace();
            if(context!=null){
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                flags.sendExceptionToServer("EXCEPTION 141: " + e);
            }
        }
        return false;
    }
}
