package com.dalsaro.databasemanager;

import android.content.Context;

import androidx.constraintlayout.core.parser.a_2;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Transaction;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

public class DatabaseManager {
    private Context context;


    /**
     * Tries to link a cashback transaction to the expense it pays back, going through stricter to
     * looser levels that are recorded in hops as L1, L2, L2a, L3.1, L4 and L5. On a match, both
     * rows are updated and the expense id is returned. Otherwise it returns -1, which covers no
     * match, an ambiguous id match and any exception. orderId, pnr, trxnId, merchantName and
     * cashbackType are always dereferenced, so a null one ends in the catch and returns -1.
     */
    public int attachCashbackWithBaseTransaction(int cashbackTrxnId, String bankName, String merchantName, long originalTimeMillis, long batchTimeStampFirst, float amount, String trxnId, String orderId, String pnr, float cashbackAmount, String cashbackType, boolean isSeen, String category) {
        String matchLimit = merchantName;
        // One query builder and one update builder are reused by every level. Each is reset before
        // reuse so clauses from an earlier level never combine with the next one.
        QueryBuilder<Transaction, Integer> queryBuilderWallets = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> whereQueryWallet = queryBuilderWallets.where();
        UpdateBuilder<Transaction, Integer> updateBuilderWallets= getDatabaseHelper().getTransactionDao().updateBuilder();
        Where<Transaction, Integer> whereUpdateWallet = updateBuilderWallets.where();


        try {
            // Level 1 matches by identifier. trxnId has priority over pnr, and pnr over orderId.
            // Only one of them is used even when several are given.
            if (!orderId.isEmpty() || !pnr.isEmpty() || !trxnId.isEmpty()) {
                if (!trxnId.isEmpty()) {
                    whereQueryWallet.and(whereQueryWallet.eq("bank_name", bankName), whereQueryWallet.eq("trxn_id", trxnId), whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE")), whereQueryWallet.eq("is_cancelled", false), whereQueryWallet.eq("mapped_trxn_id", -1), whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));
                } else if (!pnr.isEmpty()) {
                    whereQueryWallet.and(whereQueryWallet.eq("bank_name", bankName), whereQueryWallet.eq("pnr", pnr), whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE")), whereQueryWallet.eq("is_cancelled", false), whereQueryWallet.eq("mapped_trxn_id", -1), whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));
                } else {
                    // The order id is matched as a suffix. For example, orderId "789" matches a
                    // stored "OD123789".
                    whereQueryWallet.and(whereQueryWallet.eq("bank_name", bankName), whereQueryWallet.like("order_id", "%" + orderId), whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE")), whereQueryWallet.eq("is_cancelled", false), whereQueryWallet.eq("mapped_trxn_id", -1), whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));
                }
                queryBuilderWallets.orderBy("time_in_millis", true);
                // Only a unique match is attached. Zero matches fall through to the merchant-name
                // levels.
                if (queryBuilderWallets.countOf() == 1) {
                    Transaction trxnDB = queryBuilderWallets.queryForFirst();

                    // Reset before building the update so the builder carries only the id clause
                    // added below.
                    whereUpdateWallet.reset();
                    updateBuilderWallets.reset();
                    Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                    where2.eq("id", trxnDB.getId());
                    // Every level keeps this pattern. The expense gets mapped_trxn_id set to the
                    // cashback id, and the cashback gets the expense id. Both are flagged for
                    // resending to the server. The expense's hops is prefixed, so "X" becomes
                    // "CB-ATCH:L1:42, X" for cashback 42. The cashback's hops is overwritten, not
                    // prefixed.
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L1:" + cashbackTrxnId + ", " + trxnDB.getHops());
                    if (!isSeen) {
                        // Exactly one row of the pair ends up seen. The expense is seen when it is
                        // older than originalTimeMillis, and the cashback is seen otherwise.
                        updateBuilderWallets.updateColumnValue("is_seen", trxnDB.getTimeInMillis() < originalTimeMillis);
                        // The expense takes the cashback's category only when the expense is
                        // "Misc" and the cashback is not. The cashback branch below mirrors this,
                        // so both rows end with the same category.
                        if (trxnDB.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        }
                    }
                    updateBuilderWallets.update();

                    // Now store in the trxnDB to cashback with current transaction detail
                    where2.reset();
                    updateBuilderWallets.reset();
                    updateBuilderWallets.where().eq("id", cashbackTrxnId);
                    // The cashback copies custom_month, custom_year and reim from the expense so
                    // both count in the same period.
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", trxnDB.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", trxnDB.getCustomMonth()).updateColumnValue("custom_year", trxnDB.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L1:" + trxnDB.getId()).updateColumnValue("reim", trxnDB.getReimbursable());
                    if (!isSeen) {
                        updateBuilderWallets.updateColumnValue("is_seen", trxnDB.getTimeInMillis() >= originalTimeMillis);

                        if (trxnDB.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        } else {
                            updateBuilderWallets.updateColumnValue("category", trxnDB.getCategory());
                        }
                    }
                    updateBuilderWallets.update();
                    return trxnDB.getId();
                } else {
                    // Several rows sharing one identifier are treated as ambiguous. The method
                    // returns -1 at once instead of trying looser levels.
                    if (queryBuilderWallets.countOf() > 1) {
                        return -1;
                    }
                }
                // Clears the identifier clauses so the merchant-name level starts from an empty
                // where.
                whereQueryWallet.reset();
                queryBuilderWallets.reset();
                whereQueryWallet = queryBuilderWallets.where();
            }
            // Prefixes of the merchant name used to match the note
            String matchName;
            // For "AMAZONPAY", matchName is "AMAZ" and matchLimit is "AMAZON". With 4 or 5
            // characters, matchLimit stays the full name. Under 4 characters, both are the full
            // name.
            if (merchantName.length() >= 4) {
                matchName = merchantName.substring(0, 4);
                if (merchantName.length() >= 6) {
                    matchLimit = merchantName.substring(0, 6);
                }
            } else {
                matchName = matchLimit;
            }
            // This level is skipped for an empty merchant name. It is also skipped when the bank
            // name contains the merchant prefix, compared case-insensitively.
            if (!matchLimit.isEmpty() && !bankName.toUpperCase().contains(matchLimit.toUpperCase())) {

                Where<Transaction, Integer> smsMatch = whereQueryWallet.eq("bank_name", bankName);
                // The note must contain the 6-character prefix or start with the 4-character
                // prefix.
                Where<Transaction, Integer> noteMatch = whereQueryWallet.or(whereQueryWallet.like("note", "%" + matchLimit + "%"), whereQueryWallet.like("note", matchName + "%"));
                Where<Transaction, Integer> amountMatch = whereQueryWallet.ge("amount", amount);
                Where<Transaction, Integer> cancelled = whereQueryWallet.eq("is_cancelled", false);
                // Check this cashback trxn timestamp to be later than this duration
                Where<Transaction, Integer> timeStampStart = whereQueryWallet.between("time_in_millis", originalTimeMillis - 7 * 24 * 60 * 60 * 1000, batchTimeStampFirst + 2 * 60 * 1000);
                Where<Transaction, Integer> payment = whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE"));
                Where<Transaction, Integer> notCashback = whereQueryWallet.eq("mapped_trxn_id", -1);
                // Every level except the last excludes rows carrying the no-SMS marker. Every
                // level requires mapped_trxn_id -1, so an expense is linked at most once.
                whereQueryWallet.and(smsMatch, noteMatch, amountMatch, cancelled, timeStampStart, payment, notCashback, whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));

                if (queryBuilderWallets.countOf() == 1) {
                    Transaction trxnWallets = queryBuilderWallets.queryForFirst();

                    whereUpdateWallet.reset();
                    updateBuilderWallets.reset();
                    Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                    where2.eq("id", trxnWallets.getId());
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L2:" + cashbackTrxnId + ", " + trxnWallets.getHops());
                    if (!isSeen) {
                        updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() < originalTimeMillis);

                        if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        }
                    }
                    updateBuilderWallets.update();

                    // Now store in the trxnWallets to cashback with current transaction detail
                    where2.reset();
                    updateBuilderWallets.reset();
                    updateBuilderWallets.where().eq("id", cashbackTrxnId);
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", trxnWallets.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", trxnWallets.getCustomMonth()).updateColumnValue("custom_year", trxnWallets.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L2:" + trxnWallets.getId()).updateColumnValue("reim", trxnWallets.getReimbursable());
                    if (!isSeen) {
                        updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() >= originalTimeMillis);
                        if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        } else {
                            updateBuilderWallets.updateColumnValue("category", trxnWallets.getCategory());
                        }
                    }

                    updateBuilderWallets.update();
                    return trxnWallets.getId();

                } else {
                    // Several candidates are resolved by time here, unlike the identifier level.
                    if (queryBuilderWallets.countOf() > 1) {
                        // More than one match: take the one closest in time to the batch timestamp
                        long delta = 60 * 24 * 60 * 60 * 1000L; // 60 days
                        // Candidates more than 60 days from batchTimeStampFirst are never picked.
                        // The L makes the product 5,184,000,000 a long, which exceeds the int
                        // range. The strict < keeps the first of equally close rows.
                        Transaction mostLikelyTrxn = null;
                        for (Transaction trxnDB : queryBuilderWallets.query()) {
                            long timeDelta = Math.abs(trxnDB.getTimeInMillis() - batchTimeStampFirst);
                            if (timeDelta < delta) {
                                delta = timeDelta;
                                mostLikelyTrxn = trxnDB;
                            }
                        }
                        if (mostLikelyTrxn != null) {
                            // The mostLikelyTrxn is found. Lets try to attach the CB with this
                            whereUpdateWallet.reset();
                            updateBuilderWallets.reset();
                            Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                            where2.eq("id", mostLikelyTrxn.getId());
                            updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L2a:" + cashbackTrxnId + ", " + mostLikelyTrxn.getHops());
                            if (!isSeen) {
                                updateBuilderWallets.updateColumnValue("is_seen", mostLikelyTrxn.getTimeInMillis() < originalTimeMillis);

                                if (mostLikelyTrxn.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                                    updateBuilderWallets.updateColumnValue("category", category);
                                }

                            }
                            updateBuilderWallets.update();

                            // Now store in the mostLikelyTrxn to cashback with current transaction detail
                            where2.reset();
                            updateBuilderWallets.reset();
                            updateBuilderWallets.where().eq("id", cashbackTrxnId);

                            updateBuilderWallets.updateColumnValue("mapped_trxn_id", mostLikelyTrxn.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", mostLikelyTrxn.getCustomMonth()).updateColumnValue("custom_year", mostLikelyTrxn.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L2a:" + mostLikelyTrxn.getId()).updateColumnValue("reim", mostLikelyTrxn.getReimbursable());
                            if (!isSeen) {
                                updateBuilderWallets.updateColumnValue("is_seen", mostLikelyTrxn.getTimeInMillis() >= originalTimeMillis);
                                if (mostLikelyTrxn.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                                    updateBuilderWallets.updateColumnValue("category", category);
                                } else {
                                    updateBuilderWallets.updateColumnValue("category", mostLikelyTrxn.getCategory());
                                }
                            }
                            updateBuilderWallets.update();
                            return mostLikelyTrxn.getId();
                        }
                    }
                }
            }
            // Drops the merchant-name clauses, whether or not that level ran, before the next
            // level.
            whereQueryWallet.reset();
            queryBuilderWallets.reset();
            whereQueryWallet = queryBuilderWallets.where();
            // Level 3 runs only for cashback type "Merchant", compared case-insensitively.
            if (cashbackType.equalsIgnoreCase("Merchant")) {
                if (merchantName.length() >= 4) {
                    matchName = merchantName.substring(0, 4);
                    if (merchantName.length() >= 6) {
                        matchLimit = merchantName.substring(0, 6);
                    }
                }
                // An empty bankName turns the first pattern into "%%", which matches every
                // non-null note.
                Where<Transaction, Integer> noteMatch = whereQueryWallet.or(
                        whereQueryWallet.like("note", "%" + bankName + "%"),
                        whereQueryWallet.like("note", "%" + matchLimit + "%"),
                        whereQueryWallet.like("note", matchName + "%"));
                Where<Transaction, Integer> amountMatch = whereQueryWallet.ge("amount", amount);
                Where<Transaction, Integer> cancelled = whereQueryWallet.eq("is_cancelled", false);
                // The short window runs from 1 minute before originalTimeMillis to 30 seconds
                // after batchTimeStampFirst.
                Where<Transaction, Integer> timeStampStart = whereQueryWallet.between("time_in_millis", originalTimeMillis - 60 * 1000, batchTimeStampFirst + 30 * 1000);
                Where<Transaction, Integer> payment = whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE"));
                Where<Transaction, Integer> notCashback = whereQueryWallet.eq("mapped_trxn_id", -1);
                whereQueryWallet.and(noteMatch, amountMatch, cancelled, timeStampStart, payment, notCashback, whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));

                Transaction trxnWallets;
                // Any number of matches is accepted here. A row from the same bank, compared
                // case-insensitively, wins. Otherwise the newest row is taken.
                if (queryBuilderWallets.countOf() >= 1) {
                    trxnWallets = null;
                    boolean isFound = false;
                    try {
                        for (Transaction trxnMinus : queryBuilderWallets.query()) {
                            if (trxnMinus.getBankName().equalsIgnoreCase(bankName)) {
                                // Same bank account found. Lets assume this is the one we are looking for
                                trxnWallets = trxnMinus;
                                isFound = true;
                                break;
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    if (!isFound) {
                        // false sorts descending, so queryForFirst returns the newest match.
                        queryBuilderWallets.orderBy("time_in_millis", false);
                        trxnWallets = queryBuilderWallets.queryForFirst();
                    }
                } else {
                    // Nothing in the short window, widen it to the last 2 days
                    whereQueryWallet.reset();
                    queryBuilderWallets.reset();
                    whereQueryWallet = queryBuilderWallets.where();
                    // The widened window starts 2 days (172,800,000 ms) before originalTimeMillis.
                    // Here only a unique match is taken; two or more leave level 3 without a
                    // result.
                    whereQueryWallet.and(whereQueryWallet.or(
                            whereQueryWallet.like("note", "%" + bankName + "%"),
                            whereQueryWallet.like("note", "%" + matchLimit + "%"),
                            whereQueryWallet.like("note", matchName + "%")),
                            whereQueryWallet.ge("amount", amount),
                            whereQueryWallet.eq("is_cancelled", false),
                            whereQueryWallet.between("time_in_millis", originalTimeMillis - 2 * 24 * 60 * 60 * 1000, batchTimeStampFirst + 30 * 1000),
                            whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE")),
                            whereQueryWallet.eq("mapped_trxn_id", -1),
                            whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));
                    if (queryBuilderWallets.countOf() == 1) {
                        trxnWallets = queryBuilderWallets.queryForFirst();
                    } else {
                        trxnWallets = null;
                    }
                }

                // A null result falls through to level 4.
                if (trxnWallets != null) {
                    whereUpdateWallet.reset();
                    updateBuilderWallets.reset();
                    Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                    where2.eq("id", trxnWallets.getId());
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L3.1:" + cashbackTrxnId + ", " + trxnWallets.getHops());
                    if (!isSeen) {
                        updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() < originalTimeMillis);

                        if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        }
                    }
                    updateBuilderWallets.update();

                    // Now store in the trxnWallets to cashback with current transaction detail
                    where2.reset();
                    updateBuilderWallets.reset();
                    updateBuilderWallets.where().eq("id", cashbackTrxnId);
                    updateBuilderWallets.updateColumnValue("mapped_trxn_id", trxnWallets.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", trxnWallets.getCustomMonth()).updateColumnValue("custom_year", trxnWallets.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L3.1:" + trxnWallets.getId()).updateColumnValue("reim", trxnWallets.getReimbursable());
                    if (!isSeen) {
                        updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() >= originalTimeMillis);
                        if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                            updateBuilderWallets.updateColumnValue("category", category);
                        } else {
                            updateBuilderWallets.updateColumnValue("category", trxnWallets.getCategory());
                        }
                    }
                    updateBuilderWallets.update();
                    return trxnWallets.getId();
                }
            }
            // Level 4 ignores bank and note and relies on amount and time alone.
            whereQueryWallet.reset();
            queryBuilderWallets.reset();
            whereQueryWallet = queryBuilderWallets.where();
            // If nothing matched yet, look for a transaction right around the batch time
            Where<Transaction, Integer> amountMatch = whereQueryWallet.ge("amount", amount);
            Where<Transaction, Integer> cancelled = whereQueryWallet.eq("is_cancelled", false);
            // Check this cashback trxn timestamp to be later than this duration
            Where<Transaction, Integer> timeStampStart = whereQueryWallet.or(whereQueryWallet.between("time_in_millis", batchTimeStampFirst - 40 * 1000, batchTimeStampFirst + 30 * 1000), whereQueryWallet.and(whereQueryWallet.between("time_in_millis", batchTimeStampFirst - 1 * 60 * 1000, batchTimeStampFirst + 1 * 60 * 1000), whereQueryWallet.ne("category", "Misc"), whereQueryWallet.eq("category", category)));
            Where<Transaction, Integer> payment = whereQueryWallet.or(whereQueryWallet.eq("type", "EXPENSE"), whereQueryWallet.eq("type", "WALLET EXPENSE"));
            Where<Transaction, Integer> notCashback = whereQueryWallet.eq("mapped_trxn_id", -1);
            whereQueryWallet.and(amountMatch, cancelled, timeStampStart, payment, notCashback, whereQueryWallet.not().like("merchant_details", "%NO SMS received for this transaction%"));

            // Only a unique match is attached; otherwise the method goes on to level 5.
            if (queryBuilderWallets.countOf() == 1) {
                Transaction trxnWallets = queryBuilderWallets.queryForFirst();

                whereUpdateWallet.reset();
                updateBuilderWallets.reset();
                Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                where2.eq("id", trxnWallets.getId());
                updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L4:" + cashbackTrxnId + ", " + trxnWallets.getHops());
                if (!isSeen) {
                    updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() < originalTimeMillis);
                    if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                        updateBuilderWallets.updateColumnValue("category", category);
                    }
                }
                updateBuilderWallets.update();

                // Now store in the trxnWallets to cashback with current transaction detail
                where2.reset();
                updateBuilderWallets.reset();
                updateBuilderWallets.where().eq("id", cashbackTrxnId);
                updateBuilderWallets.updateColumnValue("mapped_trxn_id", trxnWallets.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", trxnWallets.getCustomMonth()).updateColumnValue("custom_year", trxnWallets.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L4:" + trxnWallets.getId()).updateColumnValue("reim", trxnWallets.getReimbursable());
                if (!isSeen) {
                    updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() >= originalTimeMillis);
                    if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                        updateBuilderWallets.updateColumnValue("category", category);
                    } else {
                        updateBuilderWallets.updateColumnValue("category", trxnWallets.getCategory());
                    }
                }

                updateBuilderWallets.update();
                return trxnWallets.getId();
            }
            // Level 5 is the only one that requires the no-SMS marker. It also requires the same
            // bank and type "WALLET EXPENSE".
            whereQueryWallet.reset();
            queryBuilderWallets.reset();
            whereQueryWallet = queryBuilderWallets.where();
            // Last try: a wallet expense without SMS whose amount is a multiple of the cashback amount
            Where<Transaction, Integer> bankNameCompare = whereQueryWallet.eq("bank_name", bankName);
            // The expense amount must be within ±0.05 of 20, 10, 6.67, 5 or 4 times the cashback.
            // A cashback of 10.0 accepts about 200, 100, 66.7, 50 or 40.
            Where<Transaction, Integer> amountMatchAZPay = whereQueryWallet.between("amount", (amount * 20) - 0.05f, (amount * 20) + 0.05f);
            Where<Transaction, Integer> amountMatchAZPay2 = whereQueryWallet.between("amount", (amount * 10) - 0.05f, (amount * 10) + 0.05f);
            Where<Transaction, Integer> amountMatchAZPay3 = whereQueryWallet.between("amount", (amount * 6.67) - 0.05f, (amount * 6.67) + 0.05f);
            Where<Transaction, Integer> amountMatchAZPay4 = whereQueryWallet.between("amount", (amount * 5) - 0.05f, (amount * 5) + 0.05f);
            Where<Transaction, Integer> amountMatchAZPay5 = whereQueryWallet.between("amount", (amount * 4) - 0.05f, (amount * 4) + 0.05f);
            Where<Transaction, Integer> amountMatchAnyAZPay = whereQueryWallet.or(amountMatchAZPay, amountMatchAZPay2, amountMatchAZPay3, amountMatchAZPay4, amountMatchAZPay5);
            Where<Transaction, Integer> cancelledWalletBal = whereQueryWallet.eq("is_cancelled", false);
            // The window runs from 1 day (86,400,000 ms) before originalTimeMillis to 30 seconds
            // after batchTimeStampFirst.
            Where<Transaction, Integer> timeStampStartWalletBal = whereQueryWallet.between("time_in_millis", originalTimeMillis - 24 * 60 * 60 * 1000, batchTimeStampFirst + 30 * 1000);
            Where<Transaction, Integer> paymentWalletBal = whereQueryWallet.eq("type", "WALLET EXPENSE");
            Where<Transaction, Integer> notCashbackWalletBal = whereQueryWallet.eq("mapped_trxn_id", -1);
            Where<Transaction, Integer> typeMatchAzPay = whereQueryWallet.like("merchant_details", "%NO SMS received for this transaction%");
            whereQueryWallet.and(bankNameCompare, amountMatchAnyAZPay, cancelledWalletBal, timeStampStartWalletBal, paymentWalletBal, notCashbackWalletBal, typeMatchAzPay);
            if (queryBuilderWallets.countOf() == 1) {
                Transaction trxnWallets = queryBuilderWallets.queryForFirst();

                whereUpdateWallet.reset();
                updateBuilderWallets.reset();
                Where<Transaction, Integer> where2 = updateBuilderWallets.where();
                where2.eq("id", trxnWallets.getId());
                updateBuilderWallets.updateColumnValue("mapped_trxn_id", cashbackTrxnId).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "CB-ATCH:L5:" + cashbackTrxnId + ", " + trxnWallets.getHops());
                // Removes the marker text up to the last " and " and the last following period,
                // because .* is greedy. Without that shape, merchant_details stays unchanged. Once
                // the marker is removed, the row no longer matches this level.
                updateBuilderWallets.updateColumnValue("merchant_details", trxnWallets.getMerchantDetails().replaceAll("NO SMS received for this transaction.* and .*\\.", ""));
                if (!isSeen) {
                    updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() < originalTimeMillis);

                    if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                        updateBuilderWallets.updateColumnValue("category", category);
                    }
                }
                updateBuilderWallets.update();

                // Now store in the trxnWallets to cashback with current transaction detail
                where2.reset();
                updateBuilderWallets.reset();
                updateBuilderWallets.where().eq("id", cashbackTrxnId);
                updateBuilderWallets.updateColumnValue("mapped_trxn_id", trxnWallets.getId()).updateColumnValue("is_sent_to_server", false).updateColumnValue("custom_month", trxnWallets.getCustomMonth()).updateColumnValue("custom_year", trxnWallets.getCustomYear()).updateColumnValue("hops", "EX-ATCH:L5:" + trxnWallets.getId()).updateColumnValue("reim", trxnWallets.getReimbursable());
                if (!isSeen) {
                    updateBuilderWallets.updateColumnValue("is_seen", trxnWallets.getTimeInMillis() >= originalTimeMillis);
                    if (trxnWallets.getCategory().equalsIgnoreCase("Misc") && !category.equalsIgnoreCase("Misc")) {
                        updateBuilderWallets.updateColumnValue("category", category);
                    } else {
                        updateBuilderWallets.updateColumnValue("category", trxnWallets.getCategory());
                    }
                }

                updateBuilderWallets.update();
                return trxnWallets.getId();
            }
        } catch (Exception e) {
            // Any failure, including a null string argument or a database error, is reported with
            // the prefix "EXCEPTION 501: ". The method then returns -1.
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
            a_2.v(e, new StringBuilder("EXCEPTION 501: "), updateServerFlags);
        }


        // Reached when no level found a match. Callers see the same -1 as for an ambiguous match
        // or an error.
        return -1;
    }
}
