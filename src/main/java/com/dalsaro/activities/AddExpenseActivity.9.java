package com.dalsaro.activities;
import android.app.TimePickerDialog;
import android.view.View;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.maltaisn.icondialog.IconDialog;
import java.sql.SQLException;

public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener,
        DatePickerFragment.OnDateValueSelectedListener,
        TimePickerDialog.OnTimeSetListener,
        CategoryPickerFragment.OnCategoryItemClickListener,
        IconDialog.Callback,
        View.OnClickListener, ResponseListener {

    private int transactionId;
    private TransactionTypeEnum transactionType;
    private float updatedAmount = 0f;
    private Transaction transaction;

    public enum TransactionTypeEnum {
        EXPENSE, TRANSFER, TRANSFER_SELF, WALLET_TRANSFER_IN, TYPE_CREDIT_CARD, WALLET_RECHARGE, ATM_WITHDRAWAL, CASHBACK, REFUND, INCOME
    }

    /**
     * Saves the edited values to the row with id transactionId, then recalculates the affected
     * khata and cash balances, updates the mapped transaction and puts the stored row into
     * DataHolder. SQLExceptions are only printed, so the caller cannot tell whether the update
     * happened.
     */
    private void updateTransactionTableData(DatabaseManager databaseManager,
                                            float amount, String date, String account, String updatedCategory,
                                            String note, String merchantDetails, long updatedTimeMillis,
                                            String currency, int updatedMonth, int updatedYear, String updatedDay, String bankName) {
        try {
            UpdateBuilder<Transaction, Integer> updateBuilder = databaseManager.getDatabaseHelper().getTransactionDao().updateBuilder();

            // The old bank and account are read before the update so the old account's balance can
            // be recalculated after the transaction leaves it.
            final String oldBankName = transaction != null ? transaction.getBankName() : "";
            final String oldAccount = transaction != null ? transaction.getAccount() : "";

            final boolean wasKhata = KhataManager.isKhataAccount(this, oldBankName, oldAccount);
            final boolean isKhata = KhataManager.isKhataAccount(this, bankName, account);

            String oldNote = "";
            /*Keep the old note in the merchant details unless it is already there or the note is unchanged.*/
            if (!merchantDetails.contains(transaction.getNote()) && !note.equalsIgnoreCase(transaction.getNote())) {
                oldNote = ", " + transaction.getNote();
            }
            String richTags = Utils.extractTagsCsv(merchantDetails);

            updateBuilder.where().idEq(transactionId);
            String updatedType;
            // Cashback and refund are stored with a negative sign, so an entry of 50 is saved as
            // -50 in both amount and cn_amount.
            if (transactionType == TransactionTypeEnum.CASHBACK || transactionType == TransactionTypeEnum.REFUND) {
                amount = -amount;
                // updatedAmount is a field and is negated in place, so it keeps the negative sign
                // after this call returns.
                updatedAmount = -updatedAmount;
                updatedType = transactionType == TransactionTypeEnum.CASHBACK ? "CASHBACK" : "REFUND";
            } else if (Utils.isWalletAccount(databaseManager, bankName)) {
                updatedType = "WALLET EXPENSE";
            } else {
                updatedType = "EXPENSE";
            }
            updateBuilder.updateColumnValue("amount", amount);
            // dateArr[0] holds the custom month and dateArr[1] the custom year.
            int[] dateArr = Utils.getUpdatedMonthYear(this, updatedTimeMillis, updatedMonth, updatedYear);
            int updatedCustomMonth = dateArr[0];
            int updatedCustomYear = dateArr[1];

            long currentTimestamp = System.currentTimeMillis();
            updateBuilder.updateColumnValue("category", updatedCategory)
                    .updateColumnValue("cn_amount", updatedAmount)
                    .updateColumnValue("type", updatedType)
                    .updateColumnValue("account", account)
                    .updateColumnValue("currency", currency)
                    .updateColumnValue("date", date)
                    .updateColumnValue("note", note)
                    .updateColumnValue("year", updatedYear)
                    .updateColumnValue("month", updatedMonth)
                    .updateColumnValue("custom_year", updatedCustomYear)
                    .updateColumnValue("custom_month", updatedCustomMonth)
                    .updateColumnValue("day", updatedDay)
                    .updateColumnValue("bank_name", bankName)
                    .updateColumnValue("time_in_millis", updatedTimeMillis)
                    .updateColumnValue("merchant_details", merchantDetails + oldNote)
                    .updateColumnValue("tags", richTags)
                    .updateColumnValue("is_sent_to_server", false)
                    .updateColumnValue("updated_at", currentTimestamp)
                    .updateColumnValue("image_path", getImageListToSave(transaction.getSmsTimeStamp(), transaction.getImagePath()))
                    .updateColumnValue("hops", "MNL-UPD, " + transaction.getHops())
                    .updateColumnValue("fo", Utils.isAccountFilteredOut(this, bankName, account, richTags));

            /*Paytm transaction with an auto-generated description being edited.*/
            if (bankName.equalsIgnoreCase("PAYTM")) {
                // The stored row is read again so the check below uses the merchant details as
                // saved, not the edited text.
                final QueryBuilder<Transaction, Integer> trnxIdQueryBuilder = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
                trnxIdQueryBuilder.where().eq("id", transactionId);
                if (trnxIdQueryBuilder.countOf() > 0) {
                    final Transaction transactionById = trnxIdQueryBuilder.queryForFirst();
                    if (transactionById.getMerchantDetails().contains("NO SMS received for this transaction")) {
                        /*Trying to remove missed sms part from merchant details after user changes anything.*/
                        final String modifiedDesc = transactionById.getMerchantDetails().replaceAll("NO SMS received for this transaction.* and .*\\.", "");
                        updateBuilder.updateColumnValue("merchant_details", modifiedDesc + oldNote);

                        /*Adding hops info so that we know this was automatic Paytm insight now turned into manual insight.*/
                        updateBuilder.updateColumnValue("hops", "PAYTM-AUTO-TO-NRML, " + transactionById.getHops());
                    }
                }
            }

            if (!transaction.getCategory().equalsIgnoreCase(updatedCategory)) {
                // Update is_user_defined_mapping only if user changed the category
                updateBuilder.updateColumnValue("is_user_defined_mapping", true);
            }

            updateBuilder.updateColumnValue("is_created_by_user", true);
            updateBuilder.update();
            // Balances are recalculated only after update() so they include the edited row.
            if (wasKhata) {
                KhataManager.recalculateKhataAccountBalance(getApplicationContext(), oldBankName, oldAccount);
            }
            // When the account is unchanged, the recalculation above already covers it, so it is
            // skipped here.
            if (isKhata && (!oldBankName.equalsIgnoreCase(bankName) || !oldAccount.equalsIgnoreCase(account))) {
                KhataManager.recalculateKhataAccountBalance(getApplicationContext(), bankName, account);
            }
            // When the time is unchanged, one recalculation covers both the old and the new cash
            // entry. When the time changes, each date is recalculated separately.
            if (transaction.getTimeInMillis() == updatedTimeMillis) {
                if (bankName.equalsIgnoreCase("Cash") || transaction.getBankName().equalsIgnoreCase("Cash")) {
                    /*Cash balance is affected if the old or the new bank is cash.*/
                    databaseManager.updateUnknownIncome(this.getApplicationContext(), updatedTimeMillis, updatedMonth, updatedYear);
                }
            } else {
                if (transaction.getBankName().equalsIgnoreCase("Cash")) {
                    /*Due to timestamp change, previous time's cash balance may change.*/
                    databaseManager.updateUnknownIncome(this.getApplicationContext(), transaction.getTimeInMillis(), transaction.getMonth(), transaction.getYear());
                }
                if (bankName.equalsIgnoreCase("Cash")) {
                    /*Cash transaction moved to a new date: update the balance for that date.*/
                    databaseManager.updateUnknownIncome(this.getApplicationContext(), updatedTimeMillis, updatedMonth, updatedYear);
                }
            }
            // Any failure on the mapped transaction is only printed. The main row is already saved
            // by this point.
            try {
                /*Also update the mapped transaction*/
                if (transaction.getMappedTrxnID() != -1) {
                    // reset() clears the where clause and the column values from the first update,
                    // so only the category fields below are written to the mapped row.
                    updateBuilder.reset();
                    updateBuilder.where().eq("id", transaction.getMappedTrxnID());
                    updateBuilder.updateColumnValue("category", updatedCategory)
                            .updateColumnValue("updated_at", currentTimestamp)
                            .updateColumnValue("is_sent_to_server", false);
                    if (!transaction.getCategory().equalsIgnoreCase(updatedCategory)) {
                        // Update is_user_defined_mapping only if user changed the category
                        updateBuilder.updateColumnValue("is_user_defined_mapping", true);
                    }
                    updateBuilder.update();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        } catch (SQLException exp) {
            exp.printStackTrace();
        }
        // This runs even when the update failed, so DataHolder gets whatever row is stored. It
        // gets null if no row has this id.
        try {
            /*Store the updated transaction object in DataHolder.*/
            DataHolder.getInstance().setTransaction(databaseManager.getDatabaseHelper()
                    .getTransactionDao().queryBuilder().where().idEq(transactionId).queryForFirst());
        } catch (SQLException exp) {
            exp.printStackTrace();
        }
    }
}
