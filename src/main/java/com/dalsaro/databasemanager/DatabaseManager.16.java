package com.dalsaro.databasemanager;
import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This Class responsible for managing the local SQLite database
 * It uses ORMLite library
 */
public class DatabaseManager {

    private DatabaseHelper databaseHelper;
    private Context context;

    /**
     * Method to check if the transaction exiss or not
     * @param context   Context class
     * @param smsTimeInMillis   Time at which the SMS was recieved
     * @param amount    Amount of the transaction
     * @param currency  Currency of the transaction
     * @param note  Note of the transaction
     * @param bankName  Name of the bank
     * @param account   account in which transaction is done
     * @param merchantDetails   Merchant details of the transaction
     * @param transactionTypeString Type of the transaction
     * @param internalId    Internal ID (reference) of the transaction
     * @param templateId    Template ID of the transaction
     * @param nullTransaction   Transaction to insert when it is matched with a wallet expense, may be null
     * @param walletBalance    Wallet Balance left in account
     * @param isIncomeOrExpenseCheck    Flag passed on to the wallet recharge update
     * @return  {@literal true} if exists in any table otherwise return {@literal false}
     */

    public boolean isTransactionExistInTable(Context context, final long smsTimeInMillis, final float amount, String currency,
                                             final String note, final String bankName, final String account,
                                             final String merchantDetails, final String transactionTypeString,
                                             final String internalId, final int templateId, Transaction nullTransaction,
                                             float walletBalance, boolean isIncomeOrExpenseCheck) {
        // All offsets are computed in int before being added to the long time, and they fit: 24 h
        // is 86,400,000 ms, well below the int limit. The windows used below are: slot1 to slot2
        // from 24 h before to 1 h after, slot3 at 1 h before, slot4 to slot5 within 1 minute
        // either side, and slot6 to slot7 within 30 minutes either side.
        final long slot1 = smsTimeInMillis - (24 * 60 * 60 * 1000);
        final long slot2 = smsTimeInMillis + (1 * 60 * 60 * 1000);
        final long slot3 = smsTimeInMillis - (1 * 60 * 60 * 1000);
        final long slot4 = smsTimeInMillis - (1 * 60 * 1000);
        final long slot5 = smsTimeInMillis + (1 * 60 * 1000);
        final long slot6 = smsTimeInMillis - (30 * 60 * 1000);
        final long slot7 = smsTimeInMillis + (30 * 60 * 1000);
        try {
            QueryBuilder<Transaction, Integer> transactionQueryBuilder;
            Where<Transaction, Integer> whereClauseTransaction;
            transactionQueryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
            whereClauseTransaction = transactionQueryBuilder.where();
            // internalId must not be null. The NullPointerException it would raise is not caught
            // by the SQLException handler below.
            if (!internalId.isEmpty()) {
                // With a reference, the looser amount tolerance of 1 is used, because the
                // reference or the merchant text must also match. The time window runs from 24 h
                // before to 1 h after. Rows from another template match on any account, while rows
                // from the same template must also share the account.
                whereClauseTransaction.and(whereClauseTransaction.between("amount", amount - 1, amount + 1),
                        whereClauseTransaction.eq("bank_name", bankName),
                        whereClauseTransaction.or(whereClauseTransaction.ne("template_id", templateId),
                                whereClauseTransaction.and(whereClauseTransaction.eq("account", account),
                                        whereClauseTransaction.eq("template_id", templateId))),
                        whereClauseTransaction.or(whereClauseTransaction.eq("trxn_id", internalId),
                                whereClauseTransaction.like("merchant_details", "%" + internalId + "%")),
                        whereClauseTransaction.eq("is_cancelled", false),
                        whereClauseTransaction.between("time_in_millis", slot1, slot2));
                if (transactionQueryBuilder.countOf() > 0) {
                    return true;
                }
            }
            // This block is skipped when walletBalance equals -999. It inspects only the newest
            // row from the hour before the message.
            if (walletBalance != -999) {
                // Both the builder and the where are reset so that clauses from the previous query
                // do not carry over.
                transactionQueryBuilder.reset();
                whereClauseTransaction.reset();
                Where<Transaction, Integer> whereTransaction = transactionQueryBuilder.where();
                whereTransaction.and(whereTransaction.eq("bank_name", bankName),
                        whereTransaction.or(whereTransaction.ne("template_id", templateId),
                                whereTransaction.and(whereTransaction.eq("account", account),
                                        whereTransaction.eq("template_id", templateId))),
                        whereTransaction.between("time_in_millis", slot3, smsTimeInMillis),
                        whereTransaction.eq("is_cancelled", false));
                long okay = transactionQueryBuilder.countOf();

                if (okay > 0) {
                    // Ordering newest first makes queryForFirst return the latest row from the
                    // hour before the message.
                    transactionQueryBuilder.orderBy("time_in_millis", false);
                    Transaction transaction = transactionQueryBuilder.queryForFirst();
                    if ((float) (transaction.getAmount()) <= ((float) amount + 0.05)
                            && (float) (transaction.getAmount()) >= ((float) amount - 0.05)) {
                        if ((float) (transaction.getWalletBalance()) <= ((float) walletBalance + 0.05)
                                && (float) (transaction.getWalletBalance()) >= ((float) walletBalance - 0.05)) {
                            // When both amount and balance match, the message is a duplicate
                            // unless both sides carry a reference. Two references give false,
                            // which ends the search with no further checks.
                            return internalId.isEmpty() || transaction.getTrxn_id().isEmpty();
                        }
                        // A balance mismatch ends the search as not present. The exception is a
                        // stored row whose balance is -999, in which case the later checks still
                        // run.
                        if (transaction.getWalletBalance() != -999) {
                            return false;
                        }
                    }
                }
            }
            transactionQueryBuilder.reset();
            whereClauseTransaction.reset();
            whereClauseTransaction = transactionQueryBuilder.where();
            Where<Transaction, Integer> whereAmount = whereClauseTransaction.between("amount", amount - 0.05, amount + 0.05);
            // A note matches when both note and merchant details are the same, or when the
            // merchant details contain the note. Rows with the note "Paytm Wallet Expense(s)" are
            // left out of the second case.
            Where<Transaction, Integer> whereNote = whereClauseTransaction.or(whereClauseTransaction.and(whereClauseTransaction.eq("note", note),
                    whereClauseTransaction.eq("merchant_details", merchantDetails)),
                    whereClauseTransaction.and(whereClauseTransaction.like("merchant_details", "%" + note + "%"),
                            whereClauseTransaction.ne("note", "Paytm Wallet Expense(s)")));
            Where<Transaction, Integer> whereBank = whereClauseTransaction.eq("bank_name", bankName);
            Where<Transaction, Integer> whereAccount = whereClauseTransaction.or(whereClauseTransaction.ne("template_id", templateId),
                    whereClauseTransaction.and(whereClauseTransaction.eq("account", account),
                            whereClauseTransaction.eq("template_id", templateId)));
            Where<Transaction, Integer> whereSlot = whereClauseTransaction.between("time_in_millis", slot4, slot5);
            Where<Transaction, Integer> whereCancelled = whereClauseTransaction.eq("is_cancelled", false);
            // Every clause created above is consumed by this call. ORMLite refuses a query that is
            // left with more than one unconsumed clause, so any clause added here must also be
            // passed to this and().
            whereClauseTransaction.and(whereAmount, whereNote, whereBank, whereAccount, whereSlot, whereCancelled);
            long totalCount = transactionQueryBuilder.countOf();

            if (totalCount > 0) {
                return true;
            }

            if (currency != null && !currency.isEmpty()) {
                transactionQueryBuilder.reset();
                whereClauseTransaction.reset();
                whereClauseTransaction = transactionQueryBuilder.where();
                float newAmount;
                try {
                    // The amount is converted with the currency factor before it is compared with
                    // cn_amount. If the conversion throws, the unconverted amount is used.
                    newAmount = amount * Utils.getCurrencyUnit(context, currency, Utils.getConfiguredCurrency(context));
                } catch (Exception exx) {
                    newAmount = amount;
                }
                Where<Transaction, Integer> currencyCheck = whereClauseTransaction.ne("currency", currency);
                // cn_amount must lie within 10% of the converted amount. For example, 100 with a
                // factor of 80 gives a range of 7200 to 8800. Only rows in another currency within
                // 30 minutes qualify.
                Where<Transaction, Integer> belowAmount = whereClauseTransaction.between("cn_amount", newAmount * 0.9, newAmount * 1.1);
                Where<Transaction, Integer> bankCheck = whereClauseTransaction.eq("bank_name", bankName);
                Where<Transaction, Integer> slotCheck = whereClauseTransaction.between("time_in_millis", slot6, slot7);
                Where<Transaction, Integer> cancelledCheck = whereClauseTransaction.eq("is_cancelled", false);
                whereClauseTransaction.and(currencyCheck, belowAmount, bankCheck, slotCheck, cancelledCheck);
                if (transactionQueryBuilder.countOf() > 0) {
                    return true;
                }
            }

            // In the Transfers table, the types WALLET TRANSFER IN, PAYMENT RECEIPT and INCOME are
            // excluded. With a reference, the window is 24 h before to 1 h after; without one it
            // narrows to 1 minute either side.
            QueryBuilder<Transfers, Integer> transfersQueryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
            Where<Transfers, Integer> whereClauseTransfer = transfersQueryBuilder.where();
            long number;
            if (!internalId.isEmpty()) {
                whereClauseTransfer.and(whereClauseTransfer.eq("bank_name", bankName),
                        whereClauseTransfer.between("time_in_millis", slot1, slot2),
                        whereClauseTransfer.between("amount", amount - 0.05, amount + 0.05),
                        whereClauseTransfer.or(whereClauseTransfer.eq("trxn_id", internalId),
                                whereClauseTransfer.like("merchant_details", "%" + internalId + "%")),
                        whereClauseTransfer.eq("is_cancelled", false),
                        whereClauseTransfer.and(whereClauseTransfer.ne("type", "WALLET TRANSFER IN"),
                                whereClauseTransfer.ne("type", "PAYMENT RECEIPT"),
                                whereClauseTransfer.ne("type", "INCOME")));
                if (transfersQueryBuilder.countOf() > 0) {
                    return true;
                }
            } else {
                whereClauseTransfer.reset();
                transfersQueryBuilder.reset();
                Where<Transfers, Integer> whereClauseTransferTwo = transfersQueryBuilder.where();
                Where<Transfers, Integer> whereTransferBank = whereClauseTransferTwo.eq("bank_name", bankName);
                Where<Transfers, Integer> whereTransferSlot = whereClauseTransferTwo.between("time_in_millis", slot4, slot5);
                Where<Transfers, Integer> whereTransferAmount = whereClauseTransferTwo.between("amount", amount - 0.05, amount + 0.05);
                Where<Transfers, Integer> whereTransferCancelled = whereClauseTransferTwo.eq("is_cancelled", false);
                Where<Transfers, Integer> whereTypeFirst = whereClauseTransferTwo.ne("type", "WALLET TRANSFER IN");
                Where<Transfers, Integer> whereTypeSecond = whereClauseTransferTwo.ne("type", "PAYMENT RECEIPT");
                Where<Transfers, Integer> whereTypeThird = whereClauseTransferTwo.ne("type", "INCOME");
                Where<Transfers, Integer> whereType = whereClauseTransferTwo.and(whereTypeFirst, whereTypeSecond, whereTypeThird);
                whereClauseTransferTwo.and(whereTransferBank, whereTransferSlot, whereTransferAmount, whereTransferCancelled, whereType);
                if (transfersQueryBuilder.countOf() > 0) {
                    return true;
                }
            }

            transactionQueryBuilder.reset();
            whereClauseTransaction.reset();
            whereClauseTransaction = transactionQueryBuilder.where();
            whereAmount = whereClauseTransaction.between("amount", amount - 0.05, amount + 0.05);
            whereCancelled = whereClauseTransaction.eq("is_cancelled", false);
            whereSlot = whereClauseTransaction.between("time_in_millis", slot4, slot5);
            whereClauseTransaction.and(whereAmount, whereCancelled, whereSlot);
            transactionQueryBuilder.orderBy("time_in_millis", false);
            long walletRechargeNumber = transactionQueryBuilder.countOf();
            if (walletRechargeNumber > 0) {
                Transaction transaction = transactionQueryBuilder.queryForFirst();
                // The newest row with the same amount within 1 minute, from any bank, is compared
                // by type. When a non-wallet message meets a stored WALLET EXPENSE, one of two
                // things happens. If a transaction was given, it is inserted and linked as a
                // wallet recharge dated 1 ms before the stored row. If none was given, the stored
                // wallet expense is deleted and the checks carry on.
                if (!transactionTypeString.equalsIgnoreCase("WALLET EXPENSE")) {
                    if (transaction.getType().equalsIgnoreCase("WALLET EXPENSE")) {
                        if (nullTransaction != null) {
                            insertDataIntoTransactionTable(nullTransaction);
                            Utils.updateWalletRechargeDetails(context, this, transaction.getTimeInMillis() - 1, 0, transaction.getBankName(), amount, transaction.getCurrency(), "", 987654322, "", isIncomeOrExpenseCheck, amount, nullTransaction.getId(), "", transaction.getSmsId(), transaction.getAccount());
                            return true;
                        } else {
                            DeleteBuilder<Transaction, Integer> deleteBuilder = databaseHelper.getTransactionDao().deleteBuilder();
                            deleteBuilder.where().eq("id", transaction.getId());
                            Utils.sendDeletedDataToWeb(context, transaction.getId(), "EXPENSE");
                            deleteBuilder.delete();
                        }
                    }
                } else {
                    // For an incoming WALLET EXPENSE, a stored EXPENSE is kept and recorded as a
                    // wallet recharge, and false is returned. A stored row with the note "Paytm
                    // Wallet Expense(s)" is deleted and also gives false. Any other stored row
                    // counts as a duplicate only when the bank matches; otherwise the checks
                    // continue.
                    if (transaction.getType().equalsIgnoreCase("EXPENSE")) {
                        Utils.updateWalletRechargeDetails(context, this, transaction.getTimeInMillis() - 1, 0, bankName, amount, transaction.getCurrency(), "", 987654322, "", isIncomeOrExpenseCheck, amount, transaction.getId(), "", transaction.getSmsId(), account);
                        return false;
                    } else if (transaction.getNote().equalsIgnoreCase("Paytm Wallet Expense(s)")) {
                        DeleteBuilder<Transaction, Integer> deleteBuilder = databaseHelper.getTransactionDao().deleteBuilder();
                        deleteBuilder.where().eq("id", transaction.getId());
                        Utils.sendDeletedDataToWeb(context, transaction.getId(), "EXPENSE");
                        deleteBuilder.delete();
                        return false;
                    } else if (transaction.getBankName().equalsIgnoreCase(bankName)) {
                        return true;
                    }
                }
            } else if (transactionTypeString.equalsIgnoreCase("EXPENSE")) {
                transactionQueryBuilder.reset();
                whereClauseTransaction.reset();
                whereClauseTransaction = transactionQueryBuilder.where();
                whereClauseTransaction.and(whereClauseTransaction.gt("amount", amount),
                        whereClauseTransaction.between("time_in_millis", slot4, slot5),
                        whereClauseTransaction.eq("type", "WALLET EXPENSE"),
                        whereClauseTransaction.eq("is_cancelled", false));
                if (transactionQueryBuilder.countOf() > 0) {
                    Transaction transaction = transactionQueryBuilder.queryForFirst();
                    if (nullTransaction != null) {
                        insertDataIntoTransactionTable(nullTransaction);
                        Utils.updateWalletRechargeDetails(context, this, transaction.getTimeInMillis() - 1, 0, transaction.getBankName(), amount, transaction.getCurrency(), "", 987654322, "", isIncomeOrExpenseCheck, transaction.getAmount(), nullTransaction.getId(), "", transaction.getSmsId(), transaction.getAccount());
                        return true;
                    }
                }
            }
            transactionQueryBuilder.reset();
            whereClauseTransaction.reset();
            whereClauseTransaction = transactionQueryBuilder.where();
            whereBank = whereClauseTransaction.eq("bank_name", bankName);
            // 600,000 ms is 10 minutes, so this looks from 10 minutes before to 1 minute after.
            // Only the newest row from the same bank is compared. It counts only when its template
            // differs and its amount is within 0.05.
            Where<Transaction, Integer> whereSlotFirst = whereClauseTransaction.between("time_in_millis", smsTimeInMillis - 600000, slot5);
            whereCancelled = whereClauseTransaction.eq("is_cancelled", false);
            whereClauseTransaction.and(whereBank, whereSlotFirst, whereCancelled);
            transactionQueryBuilder.orderBy("time_in_millis", false);
            number = transactionQueryBuilder.countOf();
            if (number > 0) {
                Transaction transaction = transactionQueryBuilder.queryForFirst();
                if (transaction.getTemplateId() != templateId && transaction.getAmount() >= (amount - 0.05) && transaction.getAmount() <= (amount + 0.05)) {
                    return true;
                }
            }

            // This last check removes a row instead of reporting a match. It takes the newest row
            // with the same amount within 24 h either side that is from Cash or has " #exp# " in
            // its merchant details. The row must also come from a template (template_id not 0) and
            // never have been cancelled, created, moved or mapped by the user. That row is
            // deleted, the server is told, and false is returned.
            long slot8 = smsTimeInMillis + (24 * 60 * 60 * 1000);
            transactionQueryBuilder.reset();
            whereClauseTransaction.reset();
            QueryBuilder<Transaction, Integer> transactionDeletionBuilder = transactionQueryBuilder;
            Where<Transaction, Integer> whereClauseTransactionDeletion = transactionDeletionBuilder.where();
            Where<Transaction, Integer> deleteAmount = whereClauseTransactionDeletion.between("amount", amount - 0.05, amount + 0.05);
            Where<Transaction, Integer> deleteSlot = whereClauseTransactionDeletion.between("time_in_millis", slot1, slot8);

            Where<Transaction, Integer> deleteNote = whereClauseTransactionDeletion.or(whereClauseTransactionDeletion.eq("bank_name", "Cash"),
                    whereClauseTransactionDeletion.like("merchant_details", "% #exp# %"));

            Where<Transaction, Integer> deleteArray = whereClauseTransactionDeletion.ne("template_id", 0);
            Where<Transaction, Integer> deleteCancelled = whereClauseTransactionDeletion.eq("is_cancelled", false);
            Where<Transaction, Integer> deleteCreatedByUser = whereClauseTransactionDeletion.eq("is_created_by_user", false);
            Where<Transaction, Integer> deleteMoved = whereClauseTransactionDeletion.eq("is_moved_by_user", false);
            Where<Transaction, Integer> deleteUserDefined = whereClauseTransactionDeletion.eq("is_user_defined_mapping", false);

            whereClauseTransactionDeletion.and(deleteAmount, deleteSlot, deleteNote, deleteArray, deleteCancelled, deleteCreatedByUser, deleteMoved, deleteUserDefined);
            number = transactionDeletionBuilder.countOf();
            if (number > 0) {
                transactionDeletionBuilder.orderBy("time_in_millis", false);
                int id = transactionDeletionBuilder.queryForFirst().getId();
                databaseHelper.getTransactionDao().deleteById(id);
                Utils.sendDeletedDataToWeb(context, id, "EXPENSE");
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.postFlags("Error", "EXCEPTION 79: " + e.toString());
            }
        }
        return false;
    }

    /**
     * Checks whether the note already maps to a type in the same group as category. The outgoing
     * group is EXPENSE, TRANSFER, Credit Card Payment and WALLET RECHARGE; the incoming group is
     * WALLET TRANSFER IN, INCOME, CASHBACK and REFUND. Group membership is case-sensitive, and a
     * category in neither group gives false.
     */
    public boolean isTransactionTypeExists(final String note, final String category) {
        QueryBuilder<TransactionType, Integer> transactionQueryBuilder = databaseHelper.getTransactionTypesDao().queryBuilder();
        Where<TransactionType, Integer> whereClauseTransaction = transactionQueryBuilder.where();
        ArrayList<String> list = new ArrayList<>(Arrays.asList(new String[]{"EXPENSE", "TRANSFER", "Credit Card Payment",
                "WALLET RECHARGE"}));
        try {
            if (list.contains(category)) {
                whereClauseTransaction.and(whereClauseTransaction.eq("note", note), whereClauseTransaction.in("type", list));
                if (transactionQueryBuilder.countOf() > 0) {
                    if (category.equalsIgnoreCase("EXPENSE")) {
                        // For EXPENSE, the existing mapping is removed using the stored type of
                        // the first match, and false is returned so the note reads as unmapped.
                        // Other categories in this group report true.
                        deleteTransactionType(note, transactionQueryBuilder.queryForFirst().getType());
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                list = new ArrayList<>(Arrays.asList(new String[]{"WALLET TRANSFER IN", "INCOME", "CASHBACK",
                        "REFUND"}));
                if (list.contains(category)) {
                    whereClauseTransaction.and(whereClauseTransaction.eq("note", note), whereClauseTransaction.in("type", list));
                    if (transactionQueryBuilder.countOf() > 0) {
                        if (category.equalsIgnoreCase("WALLET TRANSFER IN")) {
                            // For WALLET TRANSFER IN, the existing mapping is removed in the same
                            // way and false is returned. Other incoming categories report true.
                            deleteTransactionType(note, transactionQueryBuilder.queryForFirst().getType());
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.postFlags("Error", "EXCEPTION 117: " + e.toString());
            }
        }
        return false;
    }

    /**
     * Reports whether a transfer is already stored, looking first in Transfers and then in
     * Transactions. A row with the same sms_id and bank always counts. Otherwise a row needs an
     * amount within 0.5%, the same bank, no cancellation, a time from 50 h before to 10 minutes
     * after, and an empty or equal reference.
     */
    public boolean isTransferAckPresent(Transfers transfers, boolean isFromWallet) {
        QueryBuilder<Transfers, Integer> transfersQueryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers, Integer> whereClauseTransfer = transfersQueryBuilder.where();
        long number;
        // 50 h is 180,000,000 ms, which still fits in int before widening. slot2 and slot3 sit 1
        // ms either side of the transfer time, so "between slot2 and slot3" means the same time
        // give or take 1 ms. slot4 is 10 minutes after.
        long slot1 = transfers.getTimeInMillis() - (50 * 60 * 60 * 1000);
        long slot2 = transfers.getTimeInMillis() - 1;
        long slot3 = transfers.getTimeInMillis() + 1;
        long slot4 = transfers.getTimeInMillis() + (10 * 60 * 1000);
        float diff = transfers.getAmount();
        // The amount tolerance is 0.5% of the transfer amount. For 2000 the match window is 1990
        // to 2010, and for 0 it shrinks to an exact match.
        diff = diff * 0.005f;

        try {
            Where<Transfers, Integer> whereTransactionId = whereClauseTransfer.eq("sms_id", transfers.getSmsId());
            Where<Transfers, Integer> whereBank = whereClauseTransfer.eq("bank_name", transfers.getBankName());
            Where<Transfers, Integer> whereCancelled = whereClauseTransfer.eq("is_cancelled", false);
            whereClauseTransfer.and(whereTransactionId, whereBank, whereCancelled);
            number = transfersQueryBuilder.countOf();
            if (number > 0)
                return true;
            transfersQueryBuilder.reset();
            whereClauseTransfer.reset();
            QueryBuilder<Transfers, Integer> transfersFilterQueryBuilder = transfersQueryBuilder;
            Where<Transfers, Integer> whereClauseTransfersFilter = transfersFilterQueryBuilder.where();
            // ORMLite combines clauses in the order they are created, so they are built in query order
            Where<Transfers, Integer> whereAmount = whereClauseTransfersFilter.between("amount", ((float) transfers.getAmount() - diff), ((float) transfers.getAmount() + diff));
            Where<Transfers, Integer> whereTimeInSlot = whereClauseTransfersFilter.between("time_in_millis", slot1, slot4);
            Where<Transfers, Integer> whereVoidReferenceIsEmpty = whereClauseTransfersFilter.eq("trxn_id", "");
            Where<Transfers, Integer> whereVoidReferenceIsEqualToVoid = whereClauseTransfersFilter.and(whereClauseTransfersFilter.ne("trxn_id", ""), whereClauseTransfersFilter.eq("trxn_id", transfers.getTrxn_id()));
            Where<Transfers, Integer> whereVoidReference = whereClauseTransfersFilter.or(whereVoidReferenceIsEmpty, whereVoidReferenceIsEqualToVoid);
            Where<Transfers, Integer> whereTimeSlotForNewTransaction = whereClauseTransfersFilter.and(whereTimeInSlot, whereVoidReference);
            // A range from slot1 to slot1 matches only rows timed exactly 50 h before the
            // transfer. This branch therefore needs that exact time plus an equal, non-empty
            // reference.
            Where<Transfers, Integer> whereSlotAndVoid = whereClauseTransfersFilter.and(whereClauseTransfersFilter.ne("trxn_id", ""),
                    whereClauseTransfersFilter.eq("trxn_id", transfers.getTrxn_id()),
                    whereClauseTransfersFilter.between("time_in_millis", slot1, slot1));
            Where<Transfers, Integer> whereSlotOrVoid = whereClauseTransfersFilter.or(whereTimeSlotForNewTransaction, whereSlotAndVoid);
            Where<Transfers, Integer> whereTypeFirst = whereClauseTransfersFilter.ne("type", "WALLET TRANSFER IN");
            Where<Transfers, Integer> whereTypeSecond = whereClauseTransfersFilter.ne("type", "PAYMENT RECEIPT");
            Where<Transfers, Integer> whereTypeThird = whereClauseTransfersFilter.ne("type", "INCOME");
            Where<Transfers, Integer> whereType = whereClauseTransfersFilter.and(whereTypeFirst, whereTypeSecond, whereTypeThird);
            whereBank = whereClauseTransfersFilter.eq("bank_name", transfers.getBankName());
            whereCancelled = whereClauseTransfersFilter.eq("is_cancelled", false);
            whereClauseTransfersFilter.and(whereAmount, whereSlotOrVoid, whereType, whereBank, whereCancelled);
            number = transfersFilterQueryBuilder.countOf();
            if (number > 0) {

                //Matching transfer found: it is the same one if the template differs, or the note is the same and it has a reference or the same time//
                Transfers transfers1 = transfersFilterQueryBuilder.queryForFirst();
                if (transfers.getTemplateId() != transfers1.getTemplateId()) {
                    return true;
                } else if (transfers.getNote().equalsIgnoreCase(transfers1.getNote())) {
                    // With the same template and note, a stored reference is enough. Without a
                    // reference, the two times must be within 1 ms.
                    if (!transfers1.getTrxn_id().isEmpty()) {
                        return true;
                    } else if (transfers1.getTimeInMillis() <= slot3 && transfers1.getTimeInMillis() >= slot2) {
                        return true;
                    }
                }
            }

            ///Finding in Transactions Table///
            QueryBuilder<Transaction, Integer> transactionQueryBuilder = null;

            transactionQueryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction, Integer> whereClauseTransaction = transactionQueryBuilder.where();
            Where<Transaction, Integer> whereTransactionSmsId = whereClauseTransaction.eq("sms_id", transfers.getSmsId());
            Where<Transaction, Integer> whereTransactionBank = whereClauseTransaction.eq("bank_name", transfers.getBankName());
            Where<Transaction, Integer> whereTransactionCancelled = whereClauseTransaction.eq("is_cancelled", false);
            whereClauseTransaction.and(whereTransactionSmsId, whereTransactionBank, whereTransactionCancelled);
            number = transactionQueryBuilder.countOf();
            if (number > 0)
                return true;
            transactionQueryBuilder.reset();
            whereClauseTransaction.reset();
            Where<Transaction, Integer> whereClauseTransactionFilter = transactionQueryBuilder.where();
            Where<Transaction, Integer> whereTransactionAmount = whereClauseTransactionFilter.between("amount", ((float) transfers.getAmount() - diff), ((float) transfers.getAmount() + diff));
            Where<Transaction, Integer> whereTransactionTimeInSlot = whereClauseTransactionFilter.between("time_in_millis", slot1, slot4);
            Where<Transaction, Integer> whereTransactionReferenceIsEmpty = whereClauseTransactionFilter.eq("trxn_id", "");
            Where<Transaction, Integer> whereTransactionReferenceIsEqual = whereClauseTransactionFilter.and(whereClauseTransactionFilter.ne("trxn_id", ""), whereClauseTransactionFilter.eq("trxn_id", transfers.getTrxn_id()));
            Where<Transaction, Integer> whereTransactionReference = whereClauseTransactionFilter.or(whereTransactionReferenceIsEmpty, whereTransactionReferenceIsEqual);
            Where<Transaction, Integer> whereTransactionNewTime = whereClauseTransactionFilter.and(whereTransactionTimeInSlot, whereTransactionReference);
            Where<Transaction, Integer> whereTransactionSlotAndReference = whereClauseTransactionFilter.and(whereClauseTransactionFilter.ne("trxn_id", ""),
                    whereClauseTransactionFilter.eq("trxn_id", transfers.getTrxn_id()),
                    whereClauseTransactionFilter.between("time_in_millis", slot1, slot1));
            Where<Transaction, Integer> whereTransactionSlotOrReference = whereClauseTransactionFilter.or(whereTransactionNewTime, whereTransactionSlotAndReference);
            Where<Transaction, Integer> whereTransactionFilterBank = whereClauseTransactionFilter.eq("bank_name", transfers.getBankName());
            Where<Transaction, Integer> whereTransactionFilterCancelled = whereClauseTransactionFilter.eq("is_cancelled", false);
            whereClauseTransactionFilter.and(whereTransactionAmount, whereTransactionSlotOrReference, whereTransactionFilterBank, whereTransactionFilterCancelled);
            number = transactionQueryBuilder.countOf();

            if (number > 0) {

                //SMS found with same amount, bank name, time slot and from same template//
                if (transfers.getTemplateId() == transactionQueryBuilder.queryForFirst().getTemplateId()) {

                    // In Transactions, a row from the same template with a different note means
                    // not present. Without a reference, its time must also be within 1 ms of the
                    // transfer. Any row from another template counts as present.
                    if (!transfers.getNote().equalsIgnoreCase(transactionQueryBuilder.queryForFirst().getNote())) {
                        return false;
                    }
                    if (transactionQueryBuilder.queryForFirst().getTrxn_id().isEmpty()) {
                        if (transactionQueryBuilder.queryForFirst().getTimeInMillis() > slot3) {
                            return false;
                        }
                        if (transactionQueryBuilder.queryForFirst().getTimeInMillis() < slot2) {
                            return false;
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.postFlags("Error", "EXCEPTION 142: " + e.toString());
            }
        }
        return false;
    }
}
