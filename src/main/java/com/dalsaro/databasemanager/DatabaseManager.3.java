package com.dalsaro.databasemanager;
import android.content.Context;
import android.text.format.DateUtils;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import java.util.List;

/**
 * Matches refund transactions to the expense they reverse, in stored transactions.
 */
public class DatabaseManager
{
    private Context context;

    // Returns the id of the base transaction the refund was attached to, or -1 if none was attached
    public int attachRefundkWithBaseTransaction(int refundId, String refundMerchantName,
                                                String refundMerchantCategory, long refundTimeInMillis,
                                                long refundSmsTimeInMillis, float refundAmount,
                                                String refundTrxnId, String refundOrderId,
                                                String refundPnr, float refundOrderAmount,
                                                String refundTransactionType, String refundMode,
                                                boolean doNotMarkUnseen, String refundCategory) {
        // One query builder and one update builder are reused through every case. Each case resets
        // them and takes a new Where before adding conditions.
        QueryBuilder baseTrxnQueryBuilder =  getDatabaseHelper().getTransactionDao().queryBuilder();
        Where baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
        UpdateBuilder baseTrxnUpdateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
        Where baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
        try {
            // Null strings throw here or below. The catch then reports the exception and the
            // method returns -1.
            if (!refundOrderId.isEmpty() || !refundPnr.isEmpty() || !refundTrxnId.isEmpty()) {
                if (!refundOrderId.isEmpty()) {
                    // The stored order id only has to end with the refund's order id. For example,
                    // "4521" matches "OD4521". A base of at least the refund amount allows partial
                    // refunds. The window looks back 365 days. Rows whose details say no SMS was
                    // received are excluded in every case except 3a.
                    baseTrxnQueryWhere.and(
                            baseTrxnQueryWhere.like("order_id", "%" + refundOrderId),
                            baseTrxnQueryWhere.or(
                                    baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                    baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                            ),
                            baseTrxnQueryWhere.ge("amount", refundAmount),
                            baseTrxnQueryWhere.gt("time_in_millis", refundTimeInMillis - 365 * DateUtils.DAY_IN_MILLIS),
                            baseTrxnQueryWhere.eq("is_cancelled", false),
                            baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                    );
                } else if (!refundPnr.isEmpty()) {
                    // The PNR is tried only when the order id is empty. It uses the same suffix
                    // match and the same limits.
                    baseTrxnQueryWhere.and(
                            baseTrxnQueryWhere.like("pnr", "%" + refundPnr),
                            baseTrxnQueryWhere.or(
                                    baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                    baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                            ),
                            baseTrxnQueryWhere.ge("amount", refundAmount),
                            baseTrxnQueryWhere.gt("time_in_millis", refundTimeInMillis - 365 * DateUtils.DAY_IN_MILLIS),
                            baseTrxnQueryWhere.eq("is_cancelled", false),
                            baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                    );
                } else {
                    // The transaction id needs an exact match, unlike the suffix match on order id
                    // and PNR.
                    baseTrxnQueryWhere.and(
                            baseTrxnQueryWhere.eq("trxn_id", refundTrxnId),
                            baseTrxnQueryWhere.or(
                                    baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                    baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                            ),
                            baseTrxnQueryWhere.ge("amount", refundAmount),
                            baseTrxnQueryWhere.gt("time_in_millis", refundTimeInMillis - 365 * DateUtils.DAY_IN_MILLIS),
                            baseTrxnQueryWhere.eq("is_cancelled", false),
                            baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                    );
                }
                baseTrxnQueryBuilder.orderBy("time_in_millis", true);
                // Exactly one match attaches. More than one returns -1 at once and skips every
                // later case. Zero matches, or a rejected single match, fall through to the
                // merchant cases. Each countOf call runs its own query.
                if (baseTrxnQueryBuilder.countOf() == 1) {
                    // Case 1: a single match on order id, PNR or transaction id
                    Transaction baseTransaction = (Transaction) baseTrxnQueryBuilder.queryForFirst();
                    // Attachment goes ahead only when this returns true. Otherwise the later cases
                    // are tried for the refund.
                    if (Utils.deleteAttachedCBForRE(context, baseTransaction)) {
                        // Sync status of refund with base transaction
                        baseTrxnUpdateWhere.reset();
                        baseTrxnUpdateBuilder.reset();
                        baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                        baseTrxnUpdateWhere.eq("id", baseTransaction.getId());
                        baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", refundId)
                                .updateColumnValue("is_sent_to_server", false)
                                .updateColumnValue("hops", "RE-ATCH:L1:" + refundId + ", " + baseTransaction.getHops());
                        // A refund amount of 0 counts as a full refund, so the base is cancelled.
                        // Otherwise exact float equality is needed.
                        if (baseTransaction.getAmount() == refundAmount || refundAmount == 0)
                            baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                        if(!doNotMarkUnseen) {
                            // Exactly one row of the pair is left unseen: the later one. The base
                            // is seen only if it is strictly older than the refund, and the refund
                            // is seen otherwise. On equal times the base stays unseen.
                            baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() < refundTimeInMillis);
                            // The category is copied only from a non-Misc refund onto a Misc base.
                            // This depends on doNotMarkUnseen being false, like is_seen.
                            if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                            }
                        }
                        // The two updates are separate statements. An exception between them
                        // leaves the base linked and the refund not, and -1 is returned.
                        baseTrxnUpdateBuilder.update();
                        // Sync status of base transaction with refund
                        baseTrxnUpdateWhere.reset();
                        baseTrxnUpdateBuilder.reset();
                        baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                        baseTrxnUpdateWhere.eq("id", refundId);
                        // The refund takes the base's custom month, custom year and reimbursable
                        // flag, so both rows fall in the same period.
                        baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", baseTransaction.getId())
                                .updateColumnValue("is_sent_to_server", false)
                                .updateColumnValue("custom_month", baseTransaction.getCustomMonth())
                                .updateColumnValue("custom_year", baseTransaction.getCustomYear())
                                .updateColumnValue("hops", "EX-ATCH:L1:" + baseTransaction.getId())
                                .updateColumnValue("reim", baseTransaction.getReimbursable());
                        // The refund is cancelled with a tolerance of ±1, while the base above
                        // needs an exact float match. For example, base 500 with refund 499.5
                        // cancels the refund but not the base. A zero refund amount cancels both.
                        if (baseTransaction.getAmount() >= refundAmount - 1 && baseTransaction.getAmount() <= refundAmount + 1 || refundAmount == 0)
                            baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                        if(!doNotMarkUnseen) {
                            baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() >= refundTimeInMillis);
                            // Both rows end with the same category: the refund's if the base was
                            // Misc and the refund isn't, otherwise the base's.
                            if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                            } else {
                                baseTrxnUpdateBuilder.updateColumnValue("category", baseTransaction.getCategory());
                            }
                        }
                        baseTrxnUpdateBuilder.update();
                        return baseTransaction.getId();
                    }
                } else if (baseTrxnQueryBuilder.countOf() > 1) {
                    return -1;
                }
            }
            baseTrxnQueryBuilder.reset();
            baseTrxnQueryWhere.reset();
            baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
            boolean isRefundMatched = false;
            // Merchant-type refunds first look for the merchant name in the note, then fall back
            // to the category.
            if (refundTransactionType.equalsIgnoreCase("Merchant")) {
                // Case 2: merchant name in note + Expense + Amount (+-1) + not cancelled + within 35 days,
                //      else merchant category in note
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.like("note", "%" + refundMerchantName + "%"),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                        ),
                        baseTrxnQueryWhere.between("amount", refundAmount - 1, refundAmount + 1),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis",
                                refundTimeInMillis - 35 * DateUtils.DAY_IN_MILLIS,
                                refundTimeInMillis + 2 * DateUtils.MINUTE_IN_MILLIS),
                        baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                );
                if (baseTrxnQueryBuilder.countOf() <= 0 && !refundMerchantCategory.isEmpty()) {
                    baseTrxnQueryBuilder.reset();
                    baseTrxnQueryWhere.reset();
                    baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
                    // The category fallback accepts only plain EXPENSE rows with ack_template_id
                    // 0. Wallet expenses are left out here.
                    baseTrxnQueryWhere.and(
                            baseTrxnQueryWhere.like("note", "%" + refundMerchantCategory + "%"),
                            baseTrxnQueryWhere.eq("type", "EXPENSE"),
                            baseTrxnQueryWhere.between("amount", refundAmount - 1, refundAmount + 1),
                            baseTrxnQueryWhere.eq("is_cancelled", false),
                            baseTrxnQueryWhere.eq("ack_template_id", 0),
                            baseTrxnQueryWhere.between("time_in_millis",
                                    refundTimeInMillis - 35 * DateUtils.DAY_IN_MILLIS,
                                    refundTimeInMillis + 2 * DateUtils.MINUTE_IN_MILLIS),
                            baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                    );
                }
                // This flag only records that a merchant or category query was built, even when it
                // finds nothing. So a merchant-type refund, or one with a non-empty category,
                // never reaches the Paytm case below.
                isRefundMatched = true;
            } else if (!refundMerchantCategory.isEmpty()) {
                // Case 3: merchant category in note + Bank + Expense + Amount (+-1) + not cancelled + within 35 days
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.like("note", "%" + refundMerchantCategory + "%"),
                        baseTrxnQueryWhere.eq("bank_name", refundMerchantName),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                        ),
                        baseTrxnQueryWhere.between("amount", refundAmount - 1, refundAmount + 1),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis",
                                refundTimeInMillis - 35 * DateUtils.DAY_IN_MILLIS,
                                refundTimeInMillis + 2 * DateUtils.MINUTE_IN_MILLIS),
                        baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                );
                isRefundMatched = true;
            }
            if (isRefundMatched) {
                // Newest candidates come first, and the first one accepted is returned.
                baseTrxnQueryBuilder.orderBy("time_in_millis", false);
                if (baseTrxnQueryBuilder.countOf() > 0) {
                    List<Transaction> baseTransactionsList = baseTrxnQueryBuilder.query();
                    for (Transaction baseTransaction : baseTransactionsList) {
                        // Removing an attached refund from the base is only tried when there is a
                        // single candidate. With several candidates, only the first check decides.
                        if (Utils.deleteAttachedCBForRE(context, baseTransaction) ||
                                (baseTransactionsList.size() == 1 && Utils.deleteAttachedREForRE(context, baseTransaction))) {
                            // Sync status of refund with base transaction
                            baseTrxnUpdateWhere.reset();
                            baseTrxnUpdateBuilder.reset();
                            baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                            // The refund row is read again because Utils.attachExpense takes both
                            // entities. If the row is gone, nothing is written, but the base id is
                            // still returned.
                            Transaction refundTransaction = (Transaction) getDatabaseHelper().getTransactionDao()
                                    .queryBuilder().where().eq("id", refundId).queryForFirst();
                            if(refundTransaction != null) {
                                Utils.attachExpense(context, baseTransaction, refundTransaction, "RE-ATCH:L3:" + refundId + ", ");
                            }
                            return baseTransaction.getId();
                        }
                    }
                }
            }
            // Only tried when no merchant or category query was built and the merchant is "PAYTM"
            // in any case.
            if (!isRefundMatched && refundMerchantName.equalsIgnoreCase("PAYTM")) {
                // Case 3a: Paytm wallet expense + Amount (+-1) + not cancelled + within 2 days
                baseTrxnQueryBuilder.reset();
                baseTrxnQueryWhere.reset();
                baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.eq("note", "Paytm Wallet Expense(s)"),
                        baseTrxnQueryWhere.eq("type", "WALLET EXPENSE"),
                        baseTrxnQueryWhere.between("amount", refundAmount - 1, refundAmount + 1),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis",
                                refundTimeInMillis - 2 * DateUtils.DAY_IN_MILLIS,
                                refundTimeInMillis + 2 * DateUtils.MINUTE_IN_MILLIS)
                );
                baseTrxnQueryBuilder.orderBy("time_in_millis", false);
                if (baseTrxnQueryBuilder.countOf() > 0) {
                    List<Transaction> baseTransactionsList =  baseTrxnQueryBuilder.query();
                    // Last digit of the refund's integer part. For example, 250.0 gives 0 and
                    // 249.75 gives 9. A negative amount gives a negative digit.
                    int orderIdDigitAnalysis = ((int) refundAmount) % 10;
                    for (Transaction baseTransaction : baseTransactionsList) {
                        if (Utils.deleteAttachedCBForRE(context, baseTransaction)) {
                            // Skips a candidate when the refund equals the candidate's amount
                            // rounded up and the refund's integer part ends in 0. For example, a
                            // base of 249.30 or 250.00 against a refund of 250 is skipped, while a
                            // refund of 249 is not. The delete check above has already run for a
                            // skipped candidate.
                            if ((refundAmount == Math.ceil(baseTransaction.getAmount())) && (orderIdDigitAnalysis == 0))
                                continue;
                            // Sync status of refund with base transaction
                            baseTrxnUpdateWhere.reset();
                            baseTrxnUpdateBuilder.reset();
                            baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                            baseTrxnUpdateWhere.eq("id", baseTransaction.getId());
                            baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", refundId)
                                    .updateColumnValue("is_sent_to_server", false)
                                    .updateColumnValue("hops", "RE-ATCH:L3a:" + refundId + ", " + baseTransaction.getHops());
                            // Removes the "NO SMS received for this transaction" text, from that
                            // phrase through a later " and " up to the last period. Details
                            // without that text are left unchanged. Case 3a is the only case that
                            // does not exclude such placeholder rows.
                            String newPaytmMerchDetails = baseTransaction.getMerchantDetails().replaceAll("NO SMS received for this transaction.* and .*\\.", "");
                            baseTrxnUpdateBuilder.updateColumnValue("merchant_details", newPaytmMerchDetails);
                            // In case 3a both rows are always cancelled, whatever the amount
                            // difference within ±1.
                            baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                            if(!doNotMarkUnseen) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() < refundTimeInMillis);
                                if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                                }
                            }
                            baseTrxnUpdateBuilder.update();
                            // Sync status of base transaction with refund
                            baseTrxnUpdateWhere.reset();
                            baseTrxnUpdateBuilder.reset();
                            baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                            baseTrxnUpdateWhere.eq("id", refundId);
                            baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", baseTransaction.getId())
                                    .updateColumnValue("is_sent_to_server", false)
                                    .updateColumnValue("custom_month", baseTransaction.getCustomMonth())
                                    .updateColumnValue("custom_year", baseTransaction.getCustomYear())
                                    .updateColumnValue("hops", "EX-ATCH:L3a:" + baseTransaction.getId())
                                    .updateColumnValue("reim", baseTransaction.getReimbursable());
                            baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                            if(!doNotMarkUnseen) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() >= refundTimeInMillis);
                                if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                                } else {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", baseTransaction.getCategory());
                                }
                            }
                            baseTrxnUpdateBuilder.update();
                            return baseTransaction.getId();
                        }
                    }
                }
            }
            baseTrxnQueryBuilder.reset();
            baseTrxnQueryWhere.reset();
            baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
            // Prefixes used to match the category in the note. For example, "Electronics" gives
            // "Elec" and "Electr", "Food" gives "Food" for both, and "Gym" stays "Gym" for both.
            String refundCategoryShortPrefix = refundMerchantCategory;
            String refundMerchantCategoryPrefix = refundMerchantCategory;
            if (refundMerchantCategory.length() >= 4) {
                refundCategoryShortPrefix = refundMerchantCategory.substring(0, 4);
                if (refundMerchantCategory.length() >= 6) {
                    refundMerchantCategoryPrefix = refundMerchantCategory.substring(0, 6);
                }
            }
            // Case 4 is skipped when the category prefix is empty. It is also skipped when the
            // prefix and merchant name contain each other, ignoring case; an empty merchant name
            // always does. It is skipped as well for a nonzero "REFUND EXACT" refund, because this
            // case matches only larger base amounts.
            if (refundMerchantCategoryPrefix.isEmpty() ||
                    refundMerchantCategoryPrefix.toUpperCase().contains(refundMerchantName.toUpperCase()) ||
                    refundMerchantName.toUpperCase().contains(refundMerchantCategoryPrefix.toUpperCase()) ||
                    (refundMode.equalsIgnoreCase("REFUND EXACT") && refundAmount != 0)) {
                // Category is empty, overlaps the merchant name, or an exact refund amount is required: skip this case
            } else {
                // Case 4: category prefix in note + merchant name in note or Bank + Expense + greater Amount
                //      + not cancelled + within 35 days
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.like("note", "%" + refundMerchantCategoryPrefix + "%"),
                                baseTrxnQueryWhere.like("note", refundCategoryShortPrefix + "%")
                        ),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.like("note", "%" + refundMerchantName + "%"),
                                baseTrxnQueryWhere.eq("bank_name", refundMerchantName)
                        ),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                        ),
                        baseTrxnQueryWhere.gt("amount", refundAmount),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis",
                                refundTimeInMillis - 35 * DateUtils.DAY_IN_MILLIS,
                                refundTimeInMillis + 2 * DateUtils.MINUTE_IN_MILLIS),
                        baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                );
                // Case 4 only accepts bases strictly larger than the refund, and the newest comes
                // first.
                baseTrxnQueryBuilder.orderBy("time_in_millis", false);
                if (baseTrxnQueryBuilder.countOf() > 0) {
                    List<Transaction> baseTransactionsList =  baseTrxnQueryBuilder.query();
                    for (Transaction baseTransaction : baseTransactionsList) {
                        if (Utils.deleteAttachedCBForRE(context, baseTransaction)) {
                            // Sync status of refund with base transaction
                            baseTrxnUpdateWhere.reset();
                            baseTrxnUpdateBuilder.reset();
                            baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                            baseTrxnUpdateWhere.eq("id", baseTransaction.getId());
                            baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", refundId)
                                    .updateColumnValue("is_sent_to_server", false)
                                    .updateColumnValue("hops", "RE-ATCH:L4:" + refundId + ", " + baseTransaction.getHops());
                            if(!doNotMarkUnseen) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() < refundTimeInMillis);
                                if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                                }
                            }
                            if (baseTransaction.getAmount() >= refundAmount - 1 && baseTransaction.getAmount() <= refundAmount + 1 || refundAmount == 0) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", false);
                            }
                            baseTrxnUpdateBuilder.update();
                            // Sync status of base transaction with refund
                            baseTrxnUpdateWhere.reset();
                            baseTrxnUpdateBuilder.reset();
                            baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                            baseTrxnUpdateWhere.eq("id", refundId);
                            baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", baseTransaction.getId())
                                    .updateColumnValue("is_sent_to_server", false)
                                    .updateColumnValue("custom_month", baseTransaction.getCustomMonth())
                                    .updateColumnValue("custom_year", baseTransaction.getCustomYear())
                                    .updateColumnValue("hops", "EX-ATCH:L4:" + baseTransaction.getId())
                                    .updateColumnValue("reim", baseTransaction.getReimbursable());
                            if(!doNotMarkUnseen) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() >= refundTimeInMillis);
                                if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                                } else {
                                    baseTrxnUpdateBuilder.updateColumnValue("category", baseTransaction.getCategory());
                                }
                            }
                            // The base here is strictly larger than the refund, so this holds only
                            // for a difference under 0.01 or a zero refund. Otherwise the refund
                            // stays active as a partial refund.
                            if ((baseTransaction.getAmount() >= refundAmount - 0.01 && baseTransaction.getAmount() <= refundAmount + 0.01) || refundAmount == 0) {
                                baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                            }
                            baseTrxnUpdateBuilder.update();
                            return baseTransaction.getId();
                        }
                    }
                }
            }
            baseTrxnQueryBuilder.reset();
            baseTrxnQueryWhere.reset();
            baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
            // Matching is done on the SMS time, not the transaction time. Either the name or bank
            // matches with a base amount at least the refund, within 40 s before to 30 s after the
            // SMS. Or the amount is within ±0.1, within ±30 s. For example, a base 35 s before the
            // SMS can only match through the name or bank branch.
            baseTrxnQueryWhere.and(
                    baseTrxnQueryWhere.or(
                            baseTrxnQueryWhere.and(
                                    baseTrxnQueryWhere.or(
                                            baseTrxnQueryWhere.like("note", "%" + refundMerchantName + "%"),
                                            baseTrxnQueryWhere.eq("bank_name", refundMerchantName)
                                    ),
                                    baseTrxnQueryWhere.ge("amount", refundAmount),
                                    baseTrxnQueryWhere.between("time_in_millis", refundSmsTimeInMillis - 40*DateUtils.SECOND_IN_MILLIS, refundSmsTimeInMillis + 30*DateUtils.SECOND_IN_MILLIS)
                            ),
                            baseTrxnQueryWhere.and(
                                    baseTrxnQueryWhere.between("amount", refundAmount - 0.1, refundAmount + 0.1),
                                    baseTrxnQueryWhere.between("time_in_millis", refundSmsTimeInMillis - 30*DateUtils.SECOND_IN_MILLIS, refundSmsTimeInMillis + 30*DateUtils.SECOND_IN_MILLIS)
                            )
                    ),
                    baseTrxnQueryWhere.or(
                            baseTrxnQueryWhere.eq("type", "EXPENSE"),
                            baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                    ),
                    baseTrxnQueryWhere.eq("is_cancelled", false),
                    baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
            );
            baseTrxnQueryBuilder.orderBy("time_in_millis", false);
            // Only an unambiguous single match is attached. Several matches fall through to case
            // 6.
            if(baseTrxnQueryBuilder.countOf() == 1) {
                // Case 5: a single expense close to the refund SMS time, matched either by
                //      merchant name in note or Bank + greater Amount, or by Amount (+-0.1)
                Transaction baseTransaction = (Transaction) baseTrxnQueryBuilder.queryForFirst();
                if (Utils.deleteAttachedCBForRE(context, baseTransaction)) {
                    // Sync status of refund with base transaction
                    baseTrxnUpdateWhere.reset();
                    baseTrxnUpdateBuilder.reset();
                    baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                    baseTrxnUpdateWhere.eq("id", baseTransaction.getId());
                    baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", refundId)
                            .updateColumnValue("is_sent_to_server", false)
                            .updateColumnValue("hops", "RE-ATCH:L5:" + refundId + ", " + baseTransaction.getHops());
                    if(!doNotMarkUnseen) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() < refundTimeInMillis);
                        if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                            baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                        }
                    }
                    if ((baseTransaction.getAmount() >= refundAmount - 0.01 && baseTransaction.getAmount() <= refundAmount + 0.01) || refundAmount == 0) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                    }
                    baseTrxnUpdateBuilder.update();
                    // Sync status of base transaction with refund
                    baseTrxnUpdateWhere.reset();
                    baseTrxnUpdateBuilder.reset();
                    baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                    baseTrxnUpdateWhere.eq("id", refundId);
                    baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", baseTransaction.getId())
                            .updateColumnValue("is_sent_to_server", false)
                            .updateColumnValue("custom_month", baseTransaction.getCustomMonth())
                            .updateColumnValue("custom_year", baseTransaction.getCustomYear())
                            .updateColumnValue("hops", "EX-ATCH:L5:" + baseTransaction.getId())
                            .updateColumnValue("reim", baseTransaction.getReimbursable());
                    if(!doNotMarkUnseen) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() >= refundTimeInMillis);
                        if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                            baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                        } else {
                            baseTrxnUpdateBuilder.updateColumnValue("category", baseTransaction.getCategory());
                        }
                    }
                    if ((baseTransaction.getAmount() >= refundAmount - 0.01 && baseTransaction.getAmount() <= refundAmount + 0.01) || refundAmount == 0) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                    }
                    baseTrxnUpdateBuilder.update();
                    return baseTransaction.getId();
                }
            }
            baseTrxnQueryBuilder.reset();
            baseTrxnQueryWhere.reset();
            baseTrxnQueryWhere = baseTrxnQueryBuilder.where();
            // Case 6 looks back 7 days up to the refund time, with no 2-minute allowance after it.
            if(refundMerchantCategory.isEmpty()) {
                // Case 6a: Bank + Expense + Amount (+-1) + not cancelled + within the last 7 days
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.eq("bank_name", refundMerchantName),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                        ),
                        baseTrxnQueryWhere.between("amount", refundAmount - 1, refundAmount + 1),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis", refundTimeInMillis - 7*DateUtils.DAY_IN_MILLIS, refundTimeInMillis),
                        baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                );
            } else {
                refundCategoryShortPrefix = refundMerchantCategory;
                refundMerchantCategoryPrefix = refundMerchantCategory;
                if (refundMerchantCategory.length() >= 4) {
                    refundCategoryShortPrefix = refundMerchantCategory.substring(0, 4);
                    if (refundMerchantCategory.length() >= 6) {
                        refundMerchantCategoryPrefix = refundMerchantCategory.substring(0, 6);
                    }
                }
                // Case 6b: Bank + category prefix in note + Expense + greater Amount + not cancelled
                //      + within the last 7 days
                baseTrxnQueryWhere.and(
                        baseTrxnQueryWhere.eq("bank_name", refundMerchantName),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.like("note", "%" + refundMerchantCategoryPrefix + "%"),
                                baseTrxnQueryWhere.like("note", refundCategoryShortPrefix + "%")
                        ),
                        baseTrxnQueryWhere.or(
                                baseTrxnQueryWhere.eq("type", "EXPENSE"),
                                baseTrxnQueryWhere.eq("type", "WALLET EXPENSE")
                        ),
                        baseTrxnQueryWhere.ge("amount", refundAmount),
                        baseTrxnQueryWhere.eq("is_cancelled", false),
                        baseTrxnQueryWhere.between("time_in_millis", refundTimeInMillis - 7*DateUtils.DAY_IN_MILLIS, refundTimeInMillis),
                        baseTrxnQueryWhere.not().like("merchant_details", "%" + "NO SMS received for this transaction" + "%")
                );
            }
            baseTrxnQueryBuilder.orderBy("time_in_millis", false);
            // As in case 5, only a single match is attached.
            if(baseTrxnQueryBuilder.countOf() == 1) {
                Transaction baseTransaction = (Transaction) baseTrxnQueryBuilder.queryForFirst();
                if(Utils.deleteAttachedCBForRE(context, baseTransaction)) {
                    // Sync status of refund with base transaction
                    baseTrxnUpdateWhere.reset();
                    baseTrxnUpdateBuilder.reset();
                    baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                    baseTrxnUpdateWhere.eq("id", baseTransaction.getId());
                    baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", refundId)
                            .updateColumnValue("is_sent_to_server", false)
                            .updateColumnValue("hops", "RE-ATCH:L6:" + refundId + ", " + baseTransaction.getHops());
                    if(!doNotMarkUnseen) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() < refundTimeInMillis);
                        if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                            baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                        }
                    }
                    if ((baseTransaction.getAmount() >= refundAmount - 0.01 && baseTransaction.getAmount() <= refundAmount + 0.01) || refundAmount == 0) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                    }
                    baseTrxnUpdateBuilder.update();
                    // Sync status of base transaction with refund
                    baseTrxnUpdateWhere.reset();
                    baseTrxnUpdateBuilder.reset();
                    baseTrxnUpdateWhere = baseTrxnUpdateBuilder.where();
                    baseTrxnUpdateWhere.eq("id", refundId);
                    baseTrxnUpdateBuilder.updateColumnValue("mapped_trxn_id", baseTransaction.getId())
                            .updateColumnValue("is_sent_to_server", false)
                            .updateColumnValue("custom_month", baseTransaction.getCustomMonth())
                            .updateColumnValue("custom_year", baseTransaction.getCustomYear())
                            .updateColumnValue("hops", "EX-ATCH:L6:" + baseTransaction.getId())
                            .updateColumnValue("reim", baseTransaction.getReimbursable());
                    if(!doNotMarkUnseen) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_seen", baseTransaction.getTimeInMillis() >= refundTimeInMillis);
                        if (baseTransaction.getCategory().equalsIgnoreCase("Misc") && !refundCategory.equalsIgnoreCase("Misc")) {
                            baseTrxnUpdateBuilder.updateColumnValue("category", refundCategory);
                        } else {
                            baseTrxnUpdateBuilder.updateColumnValue("category", baseTransaction.getCategory());
                        }
                    }
                    if ((baseTransaction.getAmount() >= refundAmount - 0.01 && baseTransaction.getAmount() <= refundAmount + 0.01) || refundAmount == 0) {
                        baseTrxnUpdateBuilder.updateColumnValue("is_cancelled", true);
                    }
                    baseTrxnUpdateBuilder.update();
                    return baseTransaction.getId();
                }
            }
        } catch (Exception e) {
            // Any failure is reported as "EXCEPTION 503" and the method returns -1. Updates
            // already run are kept.
            new UpdateServerFlags(context,null).sendExceptionToServer("EXCEPTION 503: "+e.toString());
        }
        // -1 means no case attached the refund.
        return -1;
    }
}
