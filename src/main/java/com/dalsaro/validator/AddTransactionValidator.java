package com.dalsaro.validator;

import android.content.Context;

import com.dalsaro.R;
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.util.Utils;

/**
 * Checks a new entry from AddExpenseActivity and has the activity write it to the table its flags
 * choose.
 */
public class AddTransactionValidator {
    private final Context context;
    private final AddExpenseActivity activity;

    public AddTransactionValidator(Context context, AddExpenseActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    // An empty amount parses as 0, so it is refused together with negative ones.
    public boolean isValidData(float amount) {
        if (amount > 0) {
            return true;
        }
        Utils.showToastLong(context, context.getString(R.string.add_expense_invalid_amount));
        return false;
    }

    /**
     * Writes the entry once the amount is valid: to the transfer table when moneyTransfer is set,
     * to cash-in-hand when cashEntry is set, and to the transaction table otherwise. tags go with
     * the first account, tags2 with the second; the activity keeps the currency.
     */
    public void validateData(float amount, String account, String account2, String category, String note, String tags,
                             String tags2, long timeInMillis, String currency, String bankName, String bankName2,
                             boolean moneyTransfer, boolean isCashAccount, boolean cashEntry) {
        if (!isValidData(amount)) {
            return;
        }
        if (moneyTransfer) {
            activity.insertDataInTransferTable(amount, account, account2, note, tags, tags2, timeInMillis, bankName, bankName2, isCashAccount);
        } else if (cashEntry) {
            activity.addUpdateCIHTransaction(false, note, amount, account, tags, timeInMillis, bankName);
        } else {
            activity.addUpdateTransaction(false, amount, account, category, note, tags, timeInMillis, bankName);
        }
    }
}
