package com.dalsaro.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.adapter.DialogRecurringTransactionAdapter;
import com.dalsaro.adapter.ListDropDownAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.DividerItemDecoration;
import com.dalsaro.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.maltaisn.icondialog.IconDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

/**
 * Screen for adding or editing an expense, transfer, income or cash entry, including khata
 * accounts, bill matching, recurring setup and attachments.
 */
public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener,
        DatePickerFragment.OnDateValueSelectedListener, TimePickerDialog.OnTimeSetListener, CategoryPickerFragment.OnCategoryItemClickListener,
        IconDialog.Callback, View.OnClickListener, ResponseListener {

    /**
     * The selected type decides which tables supply note suggestions and whether bill matching
     * runs.
     */
    public enum TransactionTypeEnum {
        EXPENSE, TRANSFER, TRANSFER_SELF, WALLET_TRANSFER_IN, TYPE_CREDIT_CARD, WALLET_RECHARGE,
        ATM_WITHDRAWAL, CASHBACK, REFUND, INCOME
    }

    private ArrayList<String> accountBankArrayList;

    private Spinner accountSpinner;
    private Spinner transferTypeSpinner;
    private Spinner categoryTypeSpinner;
    private Spinner accountSpinner2;
    private TextView account_label;
    private ListDropDownAdapter adapterAccounts;

    private long selectedTimeInMillis;
    private AutoCompleteTextView expenseNoteET;
    private CheckBox billUpdateCB;
    private Transaction transaction;
    private Transfers transfers;
    private CashInFlow cihEntry;
    private TransactionTypeEnum transactionType;
    private Bills matchingBill;
    private String defCurrency;
    private DatabaseManager databaseManager = null;
    private Dialog recurringDialog;
    private int recurringFlag = 0;
    private boolean isPerformUpdate;
    private int subTextColor;
    private boolean isKhataTransaction = false;
    private String selectedKhataBankName = "";
    private String selectedKhataAccount = "";
    private boolean primaryAccountListIncludesKhata = false;
    private boolean khataDataReceiverRegistered = false;

    /**
     * This does nothing outside khata mode. Otherwise it clears the khata selection and puts the
     * shared account list back on the second spinner.
     */
    private void resetKhataModeForStandardTransactions() {
        if (!isKhataTransaction) {
            return;
        }

        isKhataTransaction = false;
        selectedKhataBankName = "";
        selectedKhataAccount = "";
        if (adapterAccounts != null) {
            accountSpinner2.setAdapter(adapterAccounts);
        }
    }

    /**
     * The flag stops repeated calls from registering the same receiver a second time.
     */
    private void registerKhataDataReceiverIfRequired() {
        if (khataDataReceiverRegistered) {
            return;
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(
                khataDataChangeReceiver,
                new IntentFilter("khataDataChangedIntent")
        );
        khataDataReceiverRegistered = true;
    }

    private void refreshAccountBalanceViews() {
        // Balances are not refreshed in update mode, while a recurring frequency is set, or when
        // position 0 or nothing is selected.
        if (isPerformUpdate || accountSpinner.getSelectedItemPosition() <= 0 || recurringFlag > 0) {
            return;
        }

        String selectedAccount = accountSpinner.getSelectedItem().toString();
        try {
            String accountPart = selectedAccount.split("-")[0];
        } catch (PatternSyntaxException | ArrayIndexOutOfBoundsException ignored) {

        }
        try {
            String accountPart = selectedAccount.split("-")[1];
        } catch (PatternSyntaxException | ArrayIndexOutOfBoundsException ignored) {

        }

    }

    private void refreshBillUpdateCB() {

        try {
            float expenseAmount = parseAmount();
            // A non-positive amount or update mode leaves the checkbox as it is. Any exception
            // during matching is swallowed, which also leaves the checkbox unchanged.
            if (expenseAmount <= 0 || isPerformUpdate) {
                return;
            }
            if (transactionType == TransactionTypeEnum.EXPENSE || transactionType == TransactionTypeEnum.TRANSFER || transactionType == TransactionTypeEnum.TYPE_CREDIT_CARD) {

                matchingBill = databaseManager.getMatchingBill(expenseAmount, expenseNoteET.getText().toString());
                if (matchingBill != null) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(matchingBill.getBillDueTimeInMillis());
                    // Calendar.MONTH is zero-based, so January is passed as 0.
                    String date = calendar.get(Calendar.DAY_OF_MONTH) + "-" + com.dalsaro.util.Utils.getMonth(calendar.get(Calendar.MONTH));
                    billUpdateCB.setText("Also mark matching bill as paid\n[ " + matchingBill.getBillerName() + " ( " + com.dalsaro.util.Utils.getAmountFormatted(getApplicationContext(), matchingBill.getAmountDue(), defCurrency) + " ) due on " + date + " ]");
                    billUpdateCB.setVisibility(View.VISIBLE);
                    return;
                }

                // A bill the user has already ticked is kept even when the current amount or note
                // no longer matches one.
                if (!billUpdateCB.isChecked()) {
                    matchingBill = null;
                    billUpdateCB.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
        }

    }

    private void refreshPrimaryAccountList(boolean includeKhataAccounts) {
        // This returns early when the list already matches the requested mode, so repeated calls
        // do not rebuild the adapter. It also returns before the adapter and spinner exist.
        if (primaryAccountListIncludesKhata == includeKhataAccounts || adapterAccounts == null || accountSpinner == null) {
            return;
        }

        // The current selection is saved as text before the list is reloaded and looked up again
        // afterwards. If it is no longer in the list, the selection falls back to position 0.
        String selectedAccount = accountSpinner.getSelectedItem() == null ? "" : accountSpinner.getSelectedItem().toString();
        loadPrimaryAccountList(includeKhataAccounts);
        adapterAccounts.clear();
        adapterAccounts.addAll(accountBankArrayList);
        adapterAccounts.notifyDataSetChanged();
        // In khata mode the second spinner has its own adapter, so the shared list is only
        // reattached outside that mode.
        if (!isKhataTransaction && accountSpinner2 != null) {
            accountSpinner2.setAdapter(adapterAccounts);
        }

        int selectedPosition = accountBankArrayList.indexOf(selectedAccount);
        if (selectedPosition < 0) {
            selectedPosition = 0;
        }
        accountSpinner.setSelection(selectedPosition);
    }

    private void refreshPrimaryAccountListForCurrentTransactionType() {
        refreshPrimaryAccountList(shouldIncludeKhataAccountsInPrimarySpinner());
    }


    private void refreshNoteDropDownList() {

        try {

            if (transactionType == TransactionTypeEnum.TRANSFER
                    || transactionType == TransactionTypeEnum.TYPE_CREDIT_CARD
                    || transactionType == TransactionTypeEnum.WALLET_TRANSFER_IN
                    || transactionType == TransactionTypeEnum.WALLET_RECHARGE) {
                List<String> noteList = new ArrayList<>();

                // Notes of transfers from the last 45 days
                QueryBuilder<Transfers, Integer> transfersIntegerQueryBuilder = databaseManager.getDatabaseHelper().getTransfersDao().queryBuilder();
                // 3888000000 ms is 45 days (45 × 86,400,000). The window ends at the chosen
                // transaction time, not at the current time, and "fo" = false keeps flagged rows
                // out of the suggestions.
                transfersIntegerQueryBuilder.where().between("time_in_millis", selectedTimeInMillis - 3888000000L, selectedTimeInMillis).and().eq("fo", false);
                transfersIntegerQueryBuilder.distinct().selectColumns("note");
                List<Transfers> transfers = transfersIntegerQueryBuilder.query();
                if (null != transfers) {
                    for (Transfers transfer : transfers) {
                        noteList.add(transfer.getNote());
                    }
                }

                // Cash received entries from the last 45 days
                QueryBuilder<CashInFlow, Integer> cashInFlowIntegerQueryBuilder = databaseManager.getDatabaseHelper().getCashInFlowDao().queryBuilder();
                Where<CashInFlow, Integer> cashInFlowWhere = cashInFlowIntegerQueryBuilder.where();
                // All three conditions are joined with AND: within 45 days, type CASHRCVD, and not
                // flagged.
                cashInFlowWhere.and(cashInFlowWhere.between("time_in_millis", selectedTimeInMillis - 3888000000L, selectedTimeInMillis),
                        cashInFlowWhere.eq("type", "CASHRCVD"), cashInFlowWhere.eq("fo", false));
                cashInFlowIntegerQueryBuilder.distinct().selectColumns("note");
                List<CashInFlow> cashInFlows = cashInFlowIntegerQueryBuilder.query();
                if (null != cashInFlows) {
                    for (CashInFlow cashInFlow : cashInFlows) {
                        noteList.add(cashInFlow.getAtmRef());
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.text_dropdown, noteList);
                // Suggestions appear after the first typed character.
                expenseNoteET.setThreshold(1);
                expenseNoteET.setAdapter(adapter);
            } else if (transactionType == TransactionTypeEnum.INCOME) {
                List<String> noteList = new ArrayList<>();

                // Income transfers from the last 45 days
                QueryBuilder<Transfers, Integer> transfersIntegerQueryBuilder = databaseManager.getDatabaseHelper().getTransfersDao().queryBuilder();
                Where<Transfers, Integer> transfersWhere = transfersIntegerQueryBuilder.where();
                // This keeps unflagged entries from the last 45 days whose type is either INCOME
                // or WALLET TRANSFER IN.
                transfersWhere.and(transfersWhere.between("time_in_millis", selectedTimeInMillis - 3888000000L, selectedTimeInMillis),
                        transfersWhere.eq("fo", false),
                        transfersWhere.or(transfersWhere.eq("type", "INCOME"), transfersWhere.eq("type", "WALLET TRANSFER IN")));
                transfersIntegerQueryBuilder.distinct().selectColumns("note");
                List<Transfers> transfers = transfersIntegerQueryBuilder.query();
                if (null != transfers) {
                    for (Transfers transfer : transfers) {
                        noteList.add(transfer.getNote());
                    }
                }

                // Cash income entries from the last 90 days
                QueryBuilder<CashInFlow, Integer> cashInFlowIntegerQueryBuilder = databaseManager.getDatabaseHelper().getCashInFlowDao().queryBuilder();
                Where<CashInFlow, Integer> cashInFlowWhere = cashInFlowIntegerQueryBuilder.where();
                // Cash income looks back 7776000000 ms, which is 90 days (90 × 86,400,000), twice
                // the window used for the income transfers above.
                cashInFlowWhere.and(cashInFlowWhere.between("time_in_millis", selectedTimeInMillis - 7776000000L, selectedTimeInMillis),
                        cashInFlowWhere.eq("fo", false), cashInFlowWhere.eq("type", "Cash Transfer Income"));
                cashInFlowIntegerQueryBuilder.distinct().selectColumns("note");
                List<CashInFlow> cashInFlows = cashInFlowIntegerQueryBuilder.query();
                if (null != cashInFlows) {
                    for (CashInFlow cashInFlow : cashInFlows) {
                        noteList.add(cashInFlow.getAtmRef());
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.text_dropdown, noteList);
                expenseNoteET.setThreshold(1);
                expenseNoteET.setAdapter(adapter);
            } else {
                List<String> noteList = new ArrayList<>();

                QueryBuilder<Transaction, Integer> transactionIntegerQueryBuilder = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
                Where<Transaction, Integer> integerWhere = transactionIntegerQueryBuilder.where();
                // Cashback and refund suggestions take notes from any transaction type in the last
                // 45 days and never fall back to the one-year window.
                if (transactionType == TransactionTypeEnum.CASHBACK || transactionType == TransactionTypeEnum.REFUND) {
                    integerWhere
                            .and(integerWhere.eq("fo", false), integerWhere.between("time_in_millis", selectedTimeInMillis - 3888000000L, selectedTimeInMillis));
                } else {
                    integerWhere
                            .and(integerWhere.or(integerWhere.eq("type", "EXPENSE"),
                                    integerWhere.eq("type", "WALLET EXPENSE")), integerWhere.eq("fo", false)
                                    , integerWhere.between("time_in_millis", selectedTimeInMillis - 3888000000L, selectedTimeInMillis));

                    // Nothing in the last 45 days: look back a whole year instead
                    long count = transactionIntegerQueryBuilder.distinct().selectColumns("note").countOf();
                    if (count == 0) {
                        // Both the Where and the builder are reset so that the 45-day clause and
                        // the earlier distinct/selectColumns settings do not carry over. Otherwise
                        // the one-year clause would be added to the old one and still return
                        // nothing.
                        integerWhere.reset();
                        transactionIntegerQueryBuilder.reset();
                        integerWhere = transactionIntegerQueryBuilder.where();
                        integerWhere
                                .and(integerWhere.or(integerWhere.eq("type", "EXPENSE"),
                                        integerWhere.eq("type", "WALLET EXPENSE")), integerWhere.eq("fo", false)
                                        , integerWhere.between("time_in_millis", selectedTimeInMillis - 31536000000L, selectedTimeInMillis));
                    }
                }


                // Distinct and selectColumns are set again here because the reset on the fallback
                // path cleared them. The other paths simply set them a second time.
                transactionIntegerQueryBuilder.distinct().selectColumns("note");
                List<Transaction> transactions = transactionIntegerQueryBuilder.query();
                if (null != transactions) {
                    for (Transaction transaction : transactions) {
                        noteList.add(transaction.getNote());
                    }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.text_dropdown, noteList);
                expenseNoteET.setThreshold(1);
                expenseNoteET.setAdapter(adapter);
            }

        } catch (Exception e) {
            // Query failures are reported rather than thrown. The note field keeps whatever
            // adapter it had before.
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.sendException("Exception AA " + e.getMessage());
        }
    }

    /**
     * The check ignores case and uses Locale.ROOT so that lowercasing does not depend on the
     * device language. "debit" is checked first, so text containing both words gets the debit
     * colour. Null text or text with neither word gets the sub-text colour.
     */
    private int resolveAccountRoleColor(CharSequence accountText, int debitColor, int creditColor) {
        if (accountText == null) {
            return subTextColor;
        }
        String lowerText = accountText.toString().toLowerCase(Locale.ROOT);
        if (lowerText.contains("debit")) {
            return debitColor;
        }
        if (lowerText.contains("credit")) {
            return creditColor;
        }
        return subTextColor;
    }

    /**
     * When the add-account option occupies the first row, spinner positions are one ahead of the
     * list. With that row shown, position 3 maps to index 2 and position 0 maps to -1. Any index
     * outside the list returns -1.
     */
    private int resolveKhataAccountIndex(int selectedPosition, List<Accounts> khataAccounts) {
        if (khataAccounts == null || khataAccounts.isEmpty()) {
            return -1;
        }

        int index = selectedPosition;
        if (shouldShowKhataAddAccountOption()) {
            index = index - 1;
        }

        if (index < 0 || index >= khataAccounts.size()) {
            return -1;
        }

        return index;
    }

    /**
     * Setting a Spinner to its current position does not fire onItemSelected, so the listener is
     * called directly to rerun the khata entry-type flow. Nothing happens unless a khata type
     * label is selected and a listener is attached.
     */
    private void retriggerKhataEntryTypeFlow() {
        if (transferTypeSpinner == null || transferTypeSpinner.getAdapter() == null) {
            return;
        }

        Object selectedTypeItem = transferTypeSpinner.getSelectedItem();
        if (selectedTypeItem == null || !isKhataTypeDisplayLabel(selectedTypeItem.toString())) {
            return;
        }

        AdapterView.OnItemSelectedListener selectedListener = transferTypeSpinner.getOnItemSelectedListener();
        if (selectedListener == null) {
            return;
        }

        selectedListener.onItemSelected(
                transferTypeSpinner,
                transferTypeSpinner.getSelectedView(),
                transferTypeSpinner.getSelectedItemPosition(),
                transferTypeSpinner.getSelectedItemId()
        );
    }

    /**
     * Spinner entries read "name-number", or just the name when there is no number. The bare name
     * is tried only when no number was given. With no match, the current selection is left
     * unchanged.
     */
    private void setPrimaryAccountSelection(String accountName, String accountNumber) {
        if (accountName == null || accountName.trim().isEmpty() || accountBankArrayList == null || accountBankArrayList.isEmpty()) {
            return;
        }

        String normalizedName = accountName.trim();
        String normalizedNumber = accountNumber == null ? "" : accountNumber.trim();
        String composed = normalizedName + (normalizedNumber.isEmpty() ? "" : "-" + normalizedNumber);

        int selectedIndex = accountBankArrayList.indexOf(composed);
        if (selectedIndex < 0 && normalizedNumber.isEmpty()) {
            selectedIndex = accountBankArrayList.indexOf(normalizedName);
        }
        if (selectedIndex >= 0) {
            accountSpinner.setSelection(selectedIndex);
        }
    }

    /**
     * The name comparison ignores case, and null items are skipped. False means no spinner, no
     * adapter, no type given, or no match, and in each case the selection is unchanged.
     */
    private boolean setCategoryTypeSelection(String categoryType) {
        if (categoryTypeSpinner == null || categoryTypeSpinner.getAdapter() == null || categoryType == null) {
            return false;
        }

        for (int position = 0; position < categoryTypeSpinner.getAdapter().getCount(); position++) {
            Object itemAtPosition = categoryTypeSpinner.getAdapter().getItem(position);
            if (itemAtPosition == null) {
                continue;
            }
            if (categoryType.equalsIgnoreCase(itemAtPosition.toString())) {
                categoryTypeSpinner.setSelection(position);
                return true;
            }
        }

        return false;
    }

    /**
     * The first non-null source wins, in the order transaction, transfers, cash entry. Position 0
     * is the debit subtype and position 1 the credit subtype. A cash entry always maps to credit,
     * whatever its type.
     */
    private void setKhataSubtypeBasedOnTransactionType() {
        if (transaction != null) {
            String txnType = transaction.getType();

            if (txnType.equalsIgnoreCase("CASHBACK") || txnType.equalsIgnoreCase("REFUND")) {
                categoryTypeSpinner.setSelection(1);
                transactionType = TransactionTypeEnum.WALLET_TRANSFER_IN;
                account_label.setText("Credit A/c");
            } else {
                categoryTypeSpinner.setSelection(0);
                transactionType = TransactionTypeEnum.TRANSFER;
                account_label.setText("Debit A/c");
            }

            return;
        }

        if (transfers != null) {
            String txnType = transfers.getType();

            if (txnType.equalsIgnoreCase("WALLET TRANSFER IN") || txnType.equalsIgnoreCase("INCOME")) {
                categoryTypeSpinner.setSelection(1);
                transactionType = TransactionTypeEnum.WALLET_TRANSFER_IN;
                account_label.setText("Credit A/c");
            } else {
                categoryTypeSpinner.setSelection(0);
                transactionType = TransactionTypeEnum.TRANSFER;
                account_label.setText("Debit A/c");
            }

            return;
        }

        if (cihEntry != null) {
            String txnType = cihEntry.getType();

            categoryTypeSpinner.setSelection(1);
            transactionType = TransactionTypeEnum.WALLET_TRANSFER_IN;
            account_label.setText("Credit A/c");
        }
    }

    private void recurringPopup() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_recurring_transaction, null);
        TextView titleTV = contentView.findViewById(R.id.title);
        recurringDialog = new Dialog(this);
        titleTV.setText("Select recurring frequency to add this transaction automatically in future");
        recurringDialog.setContentView(contentView);
        RecyclerView recyclerView = contentView.findViewById(R.id.recycler_view);

        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter receives the current recurringFlag.
        DialogRecurringTransactionAdapter recurringTransactionAdapter = new DialogRecurringTransactionAdapter(this, recurringFlag);
        recyclerView.setAdapter(recurringTransactionAdapter);

        recurringDialog.show();
    }

    private void selectImageDialog() {

        // On Android Q and later the user chooses between camera and file picker. Earlier versions
        // go straight to the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final CharSequence[] items = {"Take Photo",
                    "Select Document/Image"};

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(AddExpenseActivity.this,
                    R.style.ThemeOverlay_MyMaterialAlertDialog);
            builder.setTitle("Attach Receipts, Documents or Warranty");

            builder.setItems(items, (dialog, which) -> {
                if (items[which].equals("Take Photo")) {
                    checkCameraPermission();
                } else if (items[which].equals("Select Document/Image")) {
                    selectImage();
                }
            });

            builder.show();
        } else {
            try {
                checkCameraPermission();
            } catch (ActivityNotFoundException anfe) {
                //display an error message
                Utils.showToast(this, "Your phone doesn't support it");
            }
        }


    }

    private void selectImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});

        startActivityForResult(Intent.createChooser(intent, "Select Document or Image"), 2);
    }


}
