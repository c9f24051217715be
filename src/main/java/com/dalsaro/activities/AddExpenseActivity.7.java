package com.dalsaro.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.adapter.DialogAllExpensesAdapter;
import com.dalsaro.adapter.DialogTagsAdapter;
import com.dalsaro.adapter.DialogTransferAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.maltaisn.icondialog.IconDialog;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener,
        DatePickerFragment.OnDateValueSelectedListener, TimePickerDialog.OnTimeSetListener,
        CategoryPickerFragment.OnCategoryItemClickListener, IconDialog.Callback, View.OnClickListener, ResponseListener {

    private EditText amountPickerET, extraInfoTagsET;
    private TextView recurringFlagTV;
    private TransactionTypeEnum transactionType;
    private DatabaseManager databaseManager = null;
    private ArrayList<String> tagsArrayList;
    private RelativeLayout addExpenseRelLay;
    private ScrollView addExpenseSV;
    private Spinner categoryTypeSpinner;
    private Spinner accountSpinner2;
    private String formattedAmountString;
    private int transactionId;
    private boolean saveAndClose = true;
    private AutoCompleteTextView expenseNoteET;
    private ImageView recurringIcon;
    private CashInFlow cihEntry;
    private Transaction transaction;
    private Transfers transfers;
    private int recurringFlag = 0;
    private boolean khataDialogShown = false;
    private boolean isKhataTransaction = false;
    private String selectedKhataBankName = "";
    private String selectedKhataAccount = "";
    private float updatedAmount = 0;
    private DialogAllExpensesAdapter expensesAdapter = null;
    private DialogTransferAdapter transferAdapter = null;
    private ArrayList<String> imagePathList = new ArrayList<>();
    private boolean calledFomWidget = false;

    private boolean khataDataReceiverRegistered = false;

    public enum TransactionTypeEnum {
        EXPENSE, TRANSFER, TRANSFER_SELF, WALLET_TRANSFER_IN, TYPE_CREDIT_CARD, WALLET_RECHARGE, ATM_WITHDRAWAL, CASHBACK, REFUND, INCOME
    }

    private void setStandardCategoryTypeAdapter() {
        ArrayAdapter dataAdapter = new ArrayAdapter<>(this, R.layout.row_spinner_item, getStandardCategoryTypeValues());
        dataAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        categoryTypeSpinner.setAdapter(dataAdapter);
    }

    private void setupKhataAccountSpinner() {
        List<Accounts> khataAccounts = KhataManager.getAllKhataAccounts(this);
        // With no khata accounts, the remembered selection is cleared and the spinner keeps
        // whatever adapter it already had.
        if (khataAccounts == null || khataAccounts.isEmpty()) {
            selectedKhataBankName = "";
            selectedKhataAccount = "";
            return;
        }

        ArrayList<String> khataAccountLabels = new ArrayList<>();
        boolean includeAddAccountOption = shouldShowKhataAddAccountOption();
        if (includeAddAccountOption) {
            khataAccountLabels.add("+ add account");
        }
        for (Accounts account : khataAccounts) {
            // A null or blank account number shows the bank name alone, without a trailing " - ".
            String accountLabel = account.getAccount() == null ? "" : account.getAccount().trim();
            if (accountLabel.isEmpty()) {
                khataAccountLabels.add(account.getBankName());
            } else {
                khataAccountLabels.add(account.getBankName() + " - " + accountLabel);
            }
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.row_spinner_item, khataAccountLabels);
        arrayAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        accountSpinner2.setAdapter(arrayAdapter);

        // The "+ add account" entry takes spinner position 0, so account positions are shifted by
        // one. For example, with that entry present, the account at list index 2 appears at
        // position 3. With no remembered account, or no match, the first real account is selected.
        int selectedIndex = includeAddAccountOption ? 1 : 0;
        if (!selectedKhataBankName.isEmpty()) {
            for (int index = 0; index < khataAccounts.size(); index++) {
                Accounts account = khataAccounts.get(index);
                if (account.getBankName().equals(selectedKhataBankName) && account.getAccount().equals(selectedKhataAccount)) {
                    // The list index is added to the offset from the "+ add account" entry, so the
                    // position matches the label list built above.
                    selectedIndex += index;
                    break;
                }
            }
        }
        accountSpinner2.setSelection(selectedIndex);
        // The spinner position, not the list index, is passed here, so the add-account offset must
        // be included.
        updateSelectedKhataAccount(selectedIndex);
    }

    private boolean shouldIncludeKhataAccountsInPrimarySpinner() {
        // Khata accounts join the main spinner only for a plain expense that is not already a
        // khata entry.
        return !isKhataTransaction && transactionType == TransactionTypeEnum.EXPENSE;
    }

    private boolean shouldShowKhataAddAccountOption() {
        // Returns false before the category spinner exists or has a selection. The add option is
        // offered only for khata entries in the YOU GAVE or YOU RECEIVED categories, matched
        // case-insensitively.
        if (!isKhataTransaction || categoryTypeSpinner == null || categoryTypeSpinner.getSelectedItem() == null) {
            return false;
        }
        String selectedCategory = categoryTypeSpinner.getSelectedItem().toString();
        return "YOU GAVE".equalsIgnoreCase(selectedCategory)
                || "YOU RECEIVED".equalsIgnoreCase(selectedCategory);
    }

    private void showMoveTransactionDialog(ArrayList<Transaction> transactionsList, ArrayList<Transfers> transferArrayList,
                                           boolean isExpense, String uniqueMerchants, DatabaseManager databaseManager, String merchant, String moveCategory) {
        View dialogLayout = LayoutInflater.from(AddExpenseActivity.this).inflate(R.layout.dialog_all_transactions, null);

        TextView successTextview = (TextView) dialogLayout.findViewById(R.id.success_tv);
        TextView titleText = (TextView) dialogLayout.findViewById(R.id.txt_title);
        titleText.setText(uniqueMerchants);
        TextView selectAllTextview = (TextView) dialogLayout.findViewById(R.id.selectAll);
        Button cancel = (Button) dialogLayout.findViewById(R.id.cancelButton);
        Button add = (Button) dialogLayout.findViewById(R.id.addButton);
        cancel.setText("No");
        add.setText("Yes");
        Dialog dialog = new Dialog(AddExpenseActivity.this);
        dialog.setContentView(dialogLayout);
        dialog.setTitle("Found similar transactions");
        final CheckBox checkBoxBulkUpdate = dialogLayout.findViewById(R.id.checkBoxBulkUpdate);


        // The current transaction takes precedence over the transfer. The rename option appears
        // only when the stored note differs from the merchant, ignoring case.
        if (transaction != null) {
            if (!transaction.getNote().equalsIgnoreCase(merchant)) {
                checkBoxBulkUpdate.setVisibility(View.VISIBLE);
                checkBoxBulkUpdate.setText(Utils.fromHtml("Also update the description from  <font color=red>"
                        + transaction.getNote() + "</font>"
                        + "   to   <font color=green>" + merchant + "</font>  for selected transactions"));
            }

        } else if (transfers != null) {
            if (!transfers.getNote().equalsIgnoreCase(merchant)) {
                checkBoxBulkUpdate.setVisibility(View.VISIBLE);
                checkBoxBulkUpdate.setText(Utils.fromHtml("Also update the description from  <font color=red>"
                        + transfers.getNote() + "</font>"
                        + "   to   <font color=green>" + merchant + "</font>  for selected transactions"));
            }
        }
        // A hidden checkbox is forced unchecked, so confirming cannot rename notes when the note
        // already equals the merchant.
        if (checkBoxBulkUpdate.getVisibility() != View.VISIBLE) {
            checkBoxBulkUpdate.setChecked(false);
        }

        selectAllTextview.setOnClickListener(new ActivityClickListener(AddExpenseActivity.this, selectAllTextview, 1));
        cancel.setOnClickListener(new MoveDialogCancelListener(this, databaseManager, dialog, 0));
        RecyclerView recyclerView = dialogLayout.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(AddExpenseActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        if (isExpense) {
            // Generic merchant names are shown unmasked. Any other note, or a missing transaction,
            // gets maskName true. Rows start unchecked in both cases.
            boolean isGenericMerchantTransaction = transaction != null && !transaction.getNote().isEmpty() && Utils.isMerchantGenericName(transaction.getNote());
            if (isGenericMerchantTransaction) {
                boolean maskName = false;
                boolean checked = false;
                expensesAdapter = new DialogAllExpensesAdapter(transactionsList, AddExpenseActivity.this, maskName, checked);
            } else {
                boolean maskName = true;
                boolean checked = false;
                expensesAdapter = new DialogAllExpensesAdapter(transactionsList, AddExpenseActivity.this, maskName, checked);
            }
            recyclerView.setAdapter(expensesAdapter);
        } else {
            // Same masking rule as the expense branch, applied to the transfer's note.
            boolean isGenericMerchantTransfer = transfers != null && !transfers.getNote().isEmpty() && Utils.isMerchantGenericName(transfers.getNote());
            if (isGenericMerchantTransfer) {
                boolean maskName = false;
                boolean checked = false;
                transferAdapter = new DialogTransferAdapter(transferArrayList, AddExpenseActivity.this, maskName, checked);
            } else {
                boolean maskName = true;
                boolean checked = false;
                transferAdapter = new DialogTransferAdapter(transferArrayList, AddExpenseActivity.this, maskName, checked);
            }
            recyclerView.setAdapter(transferAdapter);
        }
        successTextview.setVisibility(View.VISIBLE);

        add.setOnClickListener(view -> {
            confirmMoveTransactionUpdate(isExpense, transactionsList, checkBoxBulkUpdate, merchant, transferArrayList, databaseManager, moveCategory, "Transaction(s) have been updated", dialog, view);
        });

        dialog.show();
        dialog.setOnDismissListener(new DialogDismissListener(this, 1));
    }


    private void showSnackBarAndFinish(String message, long m) {
        System.out.println("showSnackBarAndFinish" + khataDialogShown);
        // While the khata dialog is showing, saving neither finishes the screen nor resets the
        // form.
        if (khataDialogShown) return;
        Utils.updateDataUpdateFlag(getApplicationContext());
        if (saveAndClose) {
            Intent intent = new Intent("removeTransferFragment");
            LocalBroadcastManager.getInstance(AddExpenseActivity.this).sendBroadcast(intent);
            Snackbar.make(addExpenseRelLay, message, Snackbar.LENGTH_LONG).show();
            // When opened from the widget, the app closes at once and skips the delayed close.
            if (calledFomWidget) {
                Utils.closeTheApp(AddExpenseActivity.this);
            } else {
                // m is the delay in milliseconds before the close action runs, which leaves time
                // for the snackbar to show.
                new Handler().postDelayed(new ActionRunnable(this, 14), m);
            }
        } else {
            // "Save and add another" lasts for one save only. The flag goes back to true, and the
            // form fields, images and recurrence are cleared for the next entry.
            saveAndClose = true;
            Utils.showToastLong(getApplicationContext(), message);
            expenseNoteET.setText("");
            amountPickerET.setText("");
            formattedAmountString = "";
            extraInfoTagsET.setText("");
            imagePathList.clear();
            recurringFlag = 0;
            recurringFlagTV.setText("");
            recurringIcon.requestFocus();
        }
    }


    private void showTagsDialog() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(addExpenseSV.getWindowToken(), 0);
            // The list is rebuilt on every open, so tags removed earlier reappear.
            tagsArrayList = new ArrayList<>();

            View dialog_layout = LayoutInflater.from(AddExpenseActivity.this).inflate(R.layout.dialog_tags, null);
            final Dialog dialog = new Dialog(AddExpenseActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialog_layout);
            Button cancel = (Button) dialog_layout.findViewById(R.id.cancelButton);
            Button add = (Button) dialog_layout.findViewById(R.id.addButton);
            TextView titleText = (TextView) dialog_layout.findViewById(R.id.txt_title);
            titleText.setVisibility(View.VISIBLE);
            final TextView customTagET = (TextView) dialog_layout.findViewById(R.id.customTag);
            RecyclerView recyclerView = dialog_layout.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(AddExpenseActivity.this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            String merchant = "", category = "";

            if (transaction != null) {
                merchant = transaction.getNote();
                category = transaction.getCategory();
            }
            tagsArrayList.addAll(databaseManager.getListOfHashTags(merchant, category));

            Utils.addPredefinedHashtags(tagsArrayList);

            // Remove #subscription for non-expense / non-transfer types
            if (transactionType != TransactionTypeEnum.EXPENSE && transactionType != TransactionTypeEnum.TRANSFER) {
                // List.remove matches with equals, so this only removes an entry spelled exactly
                // like this, trailing space included.
                tagsArrayList.remove("#subscription ");
            }

            // Removal runs over a copy, because removing from the list being iterated would throw
            // ConcurrentModificationException.
            ArrayList<String> tagsListCopy = new ArrayList<>(tagsArrayList);
            for (String tag : tagsListCopy) {
                // This is a substring match on lowercased, trimmed text. For example, typed text
                // "#foodie" also hides a suggested "#food".
                if (extraInfoTagsET.getText().toString().toLowerCase().contains(tag.toLowerCase().trim()))
                    tagsArrayList.remove(tag);
            }
            final DialogTagsAdapter tagsAdapter = new DialogTagsAdapter(tagsArrayList, AddExpenseActivity.this);
            recyclerView.setAdapter(tagsAdapter);

            customTagET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    tagsAdapter.filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            add.setOnClickListener(new DeleteConfirmClickListener(AddExpenseActivity.this, tagsAdapter, customTagET, dialog, 0));
            cancel.setOnClickListener(new TagsCancelClickListener(this, dialog, 0));

            dialog.show();
            dialog.setOnDismissListener(new DialogDismissListener(this, 0));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These static entry points let the separate listener and runnable classes reach private
     * instance methods.
     */
    public static void onMoveDialogCancel(AddExpenseActivity addExpenseActivity, DatabaseManager databaseManager, Dialog dialog, View view) {
        addExpenseActivity.cancelMoveTransactionDialog(databaseManager, dialog, view);
    }

    public static void refreshAccountRoleLabelColors(AddExpenseActivity addExpenseActivity) {
        addExpenseActivity.applyAccountRoleLabelColors();
    }

    public static void onAskNumberOfEntriesConfirmed(AddExpenseActivity addExpenseActivity, EditText numberOfEntriesET, Dialog dialog, View view) {
        addExpenseActivity.confirmNumberOfEntries(numberOfEntriesET, dialog, view);
    }

    public static void onKhataQuickActionRequested(AddExpenseActivity addExpenseActivity) {
        addExpenseActivity.applyKhataQuickActionIfNeeded();
    }

    private void unregisterKhataDataReceiverIfRequired() {
        // The flag stops a second unregister. It is cleared even when unregistering throws.
        if (!khataDataReceiverRegistered) {
            return;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(khataDataChangeReceiver);
        } catch (Exception ignored) {
        }
        khataDataReceiverRegistered = false;
    }

    // Helper method for updating CashInFlow (CIH type) transactions
    private void updateCIHTableData(DatabaseManager databaseManager, String note, float newAmount, String date, String account,
                                    String merchantDetailsStr, long timeInMillis, String currency, int month, int year, String day, String bankName) {

        UpdateBuilder<CashInFlow, Integer> updateBuilder = databaseManager.getDatabaseHelper().getCashInFlowDao().updateBuilder();
        try {
            // Only the row with the edited entry's id is updated.
            updateBuilder.where().idEq(transactionId);

            // Set amount (user-entered amount)
            updateBuilder.updateColumnValue("amount", newAmount);

            int[] updatedMonthYear = Utils.getUpdatedMonthYear(this, timeInMillis, month, year);
            // "amount" holds the entered value, while cn_amount takes the updatedAmount field. The
            // custom period comes from getUpdatedMonthYear, with index 0 as the month and index 1
            // as the year.
            updateBuilder.updateColumnValue("cn_amount", updatedAmount)
                    .updateColumnValue("account", account)
                    .updateColumnValue("currency", currency)
                    .updateColumnValue("date", date)
                    .updateColumnValue("year", year)
                    .updateColumnValue("month", month)
                    .updateColumnValue("custom_year", updatedMonthYear[1])
                    .updateColumnValue("custom_month", updatedMonthYear[0])
                    .updateColumnValue("day", day)
                    .updateColumnValue("time_in_millis", timeInMillis)
                    .updateColumnValue("is_sent_to_server", false)
                    .updateColumnValue("hops", "MNL-UPD, " + cihEntry.getHops())
                    .updateColumnValue("image_path", getImageListToSave(cihEntry.getSmsTimeStamp(), cihEntry.getImagePath()))
                    .updateColumnValue("fo", Utils.isAccountFilteredOut(getApplicationContext(), bankName, account, Utils.extractTagsCsv(merchantDetailsStr)));

            // Apply different updates based on transaction type for column : type, merchant_details
            if (transactionType == TransactionTypeEnum.ATM_WITHDRAWAL) {
                // #atm is appended only if it is missing, ignoring case, so repeated edits do not
                // stack it. It is then included in the tags and in the fo check.
                if (!merchantDetailsStr.toLowerCase().contains("#atm")) {
                    merchantDetailsStr = merchantDetailsStr.concat(" #atm");
                }
                String mergedTags = Utils.extractTagsCsv(merchantDetailsStr);
                updateBuilder.updateColumnValue("type", "ATMWDL")
                        .updateColumnValue("merchant_details", merchantDetailsStr)
                        .updateColumnValue("tags", mergedTags)
                        .updateColumnValue("fo", Utils.isAccountFilteredOut(getApplicationContext(), bankName, account, mergedTags))
                        .updateColumnValue("note", "ATM Withdrawal");
                // A "Cash" source is stored as bank_name "ACCOUNT". Any other bank name is kept.
                if (!bankName.equalsIgnoreCase("Cash")) {
                    updateBuilder.updateColumnValue("bank_name", bankName);
                } else {
                    updateBuilder.updateColumnValue("bank_name", "ACCOUNT");
                }

            } else if (transactionType == TransactionTypeEnum.WALLET_TRANSFER_IN) {
                String mergedTags = Utils.extractTagsCsv(merchantDetailsStr);
                updateBuilder.updateColumnValue("type", "CASHRCVD")
                        .updateColumnValue("merchant_details", merchantDetailsStr)
                        .updateColumnValue("tags", mergedTags)
                        .updateColumnValue("fo", Utils.isAccountFilteredOut(getApplicationContext(), bankName, account, mergedTags))
                        .updateColumnValue("note", note);
                updateBuilder.updateColumnValue("bank_name", "ACCOUNT");
            } else if (transactionType == TransactionTypeEnum.INCOME) {
                String mergedTags = Utils.extractTagsCsv(merchantDetailsStr);
                updateBuilder.updateColumnValue("type", "Cash Transfer Income")
                        .updateColumnValue("merchant_details", merchantDetailsStr)
                        .updateColumnValue("tags", mergedTags)
                        .updateColumnValue("fo", Utils.isAccountFilteredOut(getApplicationContext(), bankName, account, mergedTags))
                        .updateColumnValue("note", note);
                updateBuilder.updateColumnValue("bank_name", "ACCOUNT");
            }

            // icu is set on every edit, whatever the type.
            updateBuilder.updateColumnValue("icu", true);
            updateBuilder.update();

            // If the time is unchanged, only the new period's unknown income is recomputed.
            // Otherwise the old period, taken from cihEntry's stored month and year, is recomputed
            // first so it no longer counts this entry.
            if (cihEntry.getTimeInMillis() == timeInMillis) {
                databaseManager.updateUnknownIncome(getApplicationContext(), timeInMillis, month, year);

            } else {
                databaseManager.updateUnknownIncome(getApplicationContext(), cihEntry.getTimeInMillis(), cihEntry.getMonth(), cihEntry.getYear());
                databaseManager.updateUnknownIncome(getApplicationContext(), timeInMillis, month, year);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
