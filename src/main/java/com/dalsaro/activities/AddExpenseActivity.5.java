package com.dalsaro.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsaro.R;
import com.dalsaro.adapter.DialogAllExpensesAdapter;
import com.dalsaro.adapter.DialogTagsAdapter;
import com.dalsaro.adapter.DialogTransferAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.maltaisn.icondialog.IconDialog;
import java.util.ArrayList;
import java.util.Arrays;

public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener,
        DatePickerFragment.OnDateValueSelectedListener,
        TimePickerDialog.OnTimeSetListener,
        CategoryPickerFragment.OnCategoryItemClickListener,
        IconDialog.Callback, View.OnClickListener,
        ResponseListener {
    private ArrayList<String> accountArrayList;
    private ArrayList<String> tagsArrayList;
    private int amountDialogCounter = 0;
    private EditText categoryPickerET, amountPickerET;
    private Spinner accountSpinner;
    private Transaction transaction;
    private Transfers transfers;
    private EditText extraInfoTagsET;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ArrayList<String> accountBankArrayList;
    private String currency = "INR";
    private final String[] accountTypes = {"Cash", "Coupon"};

    /**
     * These static helpers let the listener classes reach private members and handlers of the
     * activity.
     */
    public static void handleImageDialogChoice(AddExpenseActivity activity, CharSequence[] choices, DialogInterface dialog, int which) {
        activity.onImageDialogChoice(choices, dialog, which);
    }

    public static void handleViewClick(AddExpenseActivity activity, View clickedView) {
        activity.onViewClick(clickedView);
    }

    public static void setTagStartIndex(AddExpenseActivity activity, int tagStartIndex) {
        activity.tagStartIndex = tagStartIndex;
    }

    public static void setShowTagPopup(AddExpenseActivity activity, boolean showTagPopup) {
        activity.showTagPopup = showTagPopup;
    }

    public static void disableAmountPicker(AddExpenseActivity activity) {
        activity.dontShowAmountPicker = true;
    }

    public static void handleDeleteCancel(AddExpenseActivity activity, Dialog dialog, View view) {
        activity.onDeleteCancelClick(dialog, view);
    }

    public static void handleAmountFocus(AddExpenseActivity activity, View focusedHintView, boolean focusStateChanged) {
        activity.onAmountFocusChanged(focusedHintView, focusStateChanged);
    }

    public static void handleValidationCancel(AddExpenseActivity activity, boolean secondPass, DialogInterface dialog, int which) {
        activity.onValidationCancel(secondPass, dialog, which);
    }

    public static void resetKhataDialogShown(AddExpenseActivity activity) {
        activity.khataDialogShown = false;
    }

    public static void markKhataTransaction(AddExpenseActivity activity) {
        activity.isKhataTransaction = true;
    }

    public static void resetRecurringFlag(AddExpenseActivity activity) {
        activity.recurringFlag = 0;
    }

    public static boolean handleLabelTouch(AddExpenseActivity activity, TextView formAheadNewLine,
                                           TextView formAheadSameLine, View rootView, MotionEvent event) {
        return activity.onLabelTouch(formAheadNewLine, formAheadSameLine, rootView, event);
    }

    private DialogAllExpensesAdapter expensesAdapter = null;
    private DialogTransferAdapter transferAdapter = null;


    private TransactionTypeEnum transactionType;
    private Spinner categoryTypeSpinner;
    private Spinner transferTypeSpinner;

    private boolean showTagPopup = true;
    private boolean dontShowAmountPicker = false;
    private String formattedAmountString;

    private int recurringFlag = 0;
    private boolean khataDialogShown = false;
    private boolean isKhataTransaction = false;
    /**
     * -1 means no tag start position has been recorded.
     */
    private int tagStartIndex = -1;
    /**
     * Recomputed on every tag insert. It is the caret offset applied to the notes field.
     */
    private int cursorPostion = 0;
    private boolean primaryAccountListIncludesKhata = false;

    private float parseAmount() {
        return Utils.parseAmountForPicker(amountPickerET.getText().toString());
    }

    private void preValidationCheck(boolean secondPass) {
        // Khata selection is checked before any dialog, so an invalid khata entry never raises the
        // cash-in-hand prompt.
        if (!validateKhataSelectionBeforeSave()) {
            return;
        }

        // The cash-in-hand prompt appears only on the first pass of an expense saved against list
        // position 0, which is "Cash" because loadPrimaryAccountList puts the fixed account types
        // first. It is also skipped once either of the two preferences is set.
        if (!secondPass && transactionType == TransactionTypeEnum.EXPENSE && this.accountSpinner.getSelectedItemPosition() == 0) {
            boolean shouldExcludeCIH = DataHolder.getInstance().getPreferences(this.getApplicationContext()).getBoolean("prefExcludeCIHFromReports", false);
            if (!DataHolder.getInstance().getPreferences(this.getApplicationContext()).getBoolean("manualCashExpenseAdded", false) && !shouldExcludeCIH) {
                AlertDialog alertDialog = new MaterialAlertDialogBuilder(AddExpenseActivity.this, R.style.ThemeOverlay_MyMaterialAlertDialog).setMessage("You have just added a manual entry for cash expense.\n" +
                        "\n" +
                        "As per default setting, your manual cash expenses will not be included in your monthly total expense figure if it is less than cash-in-hand amount because your entire cash-in-hand amount (including ATM Withdrawals) is already treated as expense.\n" +
                        "\n" +
                        "Do you want to change this setting so that manual cash expenses are included in monthly total expense figure instead of entire cash-in-hand amount ?").setPositiveButton("Yes, Change it", new PreValidationClickListener(this, secondPass, 0)).setNegativeButton("No, Keep default", new PreValidationClickListener(this, secondPass, 1)).create();
                alertDialog.show();
                // The save pauses here. The dialog's buttons resume it through validateData, so
                // nothing is saved twice.
                return;
            }
            validateData(secondPass);
        } else {
            // The first income ever saved switches income tracking on. Both branches still go on
            // to validateData.
            if (transactionType == TransactionTypeEnum.INCOME) {
                boolean isEnabled = DataHolder.getInstance().getPreferences(this.getApplicationContext()).getBoolean("income_tracking_enabled", false);
                if (!isEnabled) {
                    //set flag to true
                    DataHolder.getInstance().getPreferences(this.getApplicationContext()).edit().putBoolean("income_tracking_enabled", true).apply();
                    validateData(secondPass);
                } else {
                    validateData(secondPass);
                }

            } else {

                validateData(secondPass);
            }
        }
    }

    private void onDeleteCancelClick(Dialog dialog, View view) {
        Utils.showToastLong(getApplicationContext(), "Delete Cancelled");
        dialog.dismiss();
    }

    private void onDeleteButtonClick(View view) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_transaction_delete);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        cancelButton.setBackgroundTintList(null);
        Button deleteButton = (Button) dialog.findViewById(R.id.delete_button);
        deleteButton.setBackgroundTintList(null);
        ((TextView) dialog.findViewById(R.id.description)).setText("Do you want to delete this transaction?");
        // Listeners are attached after show(). Tints are cleared so the layout's own button
        // backgrounds show.
        dialog.show();
        deleteButton.setOnClickListener(new DeleteDialogClickListener(this, dialog, 1));
        cancelButton.setOnClickListener(new DeleteDialogClickListener(this, dialog, 2));
    }

    private void onAmountFocusChanged(View view, boolean hasFocus) {
        // disableAmountPicker sets this flag so a focus change does not reopen the picker.
        if (hasFocus && !dontShowAmountPicker) {
            AmountPickerFragment fragment = new AmountPickerFragment();
            // Arguments, including currency and counter, are attached only when an amount has
            // already been formatted. Otherwise the picker opens with no arguments.
            if (formattedAmountString != null && !formattedAmountString.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("amount", formattedAmountString);
                bundle.putString("currency", currency);
                // Passed to the picker so it can tell repeated openings apart.
                bundle.putInt("counter", amountDialogCounter);
                bundle.putString("title", "Amount");
                fragment.setArguments(bundle);
            }
            fragment.show(getSupportFragmentManager(), "amountPicker");
        }
    }

    private void onCategoryFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            CategoryPickerFragment.newInstance("").show(getSupportFragmentManager(), "categoryPicker");
        }
    }

    private void onValidationConfirm(boolean secondPass, DialogInterface dialog, int which) {
        // The preference is written before validation runs, so the new setting applies to this
        // save too.
        DataHolder.getInstance().getPreferences(getApplicationContext()).edit()
                .putBoolean("prefExcludeCIHFromReports", true).apply();
        Utils.showToastLong(getApplicationContext(), "Cash-in-hand setting has been changed");
        validateData(secondPass);
    }

    private void onValidationCancel(boolean secondPass, DialogInterface dialog, int which) {
        Utils.showToastLong(getApplicationContext(), "Cash-in-hand setting not changed");
        validateData(secondPass);
    }

    private void onImageDialogChoice(CharSequence[] choices, DialogInterface dialog, int which) {
        // Choices are matched by label text. Any other label does nothing.
        if (choices[which].equals("Take Photo")) {
            try {
                checkCameraPermission();
                return;
            } catch (ActivityNotFoundException e) {
                Utils.showToast(this, "Your phone doesn't support it");
                return;
            }
        }
        if (choices[which].equals("Select Document/Image")) {
            try {
                selectImage();
                return;
            } catch (Exception e) {
                Utils.showToast(this, "Error accessing files");
                return;
            }
        }
    }

    private void onSelectAllClick(TextView selectAllView, View clickedView) {
        // The label text decides the direction and is flipped afterwards. The expenses adapter
        // takes priority when both adapters are set.
        if (selectAllView.getText().toString().equalsIgnoreCase("SELECT ALL")) {
            if (expensesAdapter != null) {
                Arrays.fill(expensesAdapter.checkBoxStateArr, true);
                expensesAdapter.notifyDataSetChanged();
            } else if (transferAdapter != null) {
                Arrays.fill(transferAdapter.checkBoxStateArr, true);
                transferAdapter.notifyDataSetChanged();
            }
            selectAllView.setText("DE-SELECT ALL");
            return;
        }
        if (expensesAdapter != null) {
            Arrays.fill(expensesAdapter.checkBoxStateArr, false);
            expensesAdapter.notifyDataSetChanged();
        } else if (transferAdapter != null) {
            Arrays.fill(transferAdapter.checkBoxStateArr, false);
            transferAdapter.notifyDataSetChanged();
        }
        selectAllView.setText("SELECT ALL");
    }

    private void onDeleteTransactionTypeClick(DatabaseManager manager, Dialog dialog, View view) {
        if (expensesAdapter != null) {
            // The expenses adapter decides which record's note and type are removed, the same
            // priority used elsewhere.
            manager.deleteTransactionType(transaction.getNote(), transaction.getType());
        } else if (transferAdapter != null) {
            manager.deleteTransactionType(transfers.getNote(), transfers.getType());
        }
        showSnackBarAndFinish("", 10L);
        dialog.dismiss();
    }

    // Moves the checked items from expenses to transfers (or back) and, if all were moved, updates the type mapping
    private void onMoveTransactionsClick(boolean moveExpenses, ArrayList expenseList, CheckBox applyNoteCheckBox, String newNote,
            ArrayList transferList, DatabaseManager manager, String newType, String message, Dialog dialog, View view) {
        String category = categoryPickerET.getText().toString().trim();
        if (category.isEmpty()) {
            category = "Misc";
        }
        int movedCount = 0;
        // Index i in the checkbox array must match index i in expenseList or transferList. The
        // lists and adapter arrays have to be built in the same order.
        if (moveExpenses) {
            if (this.expensesAdapter != null) {
                boolean[] checkBoxStateArr = this.expensesAdapter.checkBoxStateArr;
                for (int i = 0; i < checkBoxStateArr.length; i++) {
                    if (checkBoxStateArr[i]) {
                        Transaction expense = (Transaction) expenseList.get(i);
                        String note = applyNoteCheckBox.isChecked() ? newNote : expense.getNote();
                        // The filter-out flag is worked out again from bank, account and merchant
                        // before the move, so the moved row follows the current account filters.
                        expense.setFilterOut(Utils.isAccountFilteredOut(getApplicationContext(),
                                expense.getBankName(), expense.getAccount(), expense.getMerchantDetails()));
                        moveExpenseToTransfer(expense, expense.getAmount(), expense.getAccount(), note,
                                expense.getMerchantDetails(), expense.getBankName(), true);
                        movedCount++;
                    }
                    checkBoxStateArr = this.expensesAdapter.checkBoxStateArr;
                }
            }
        } else if (this.transferAdapter != null) {
            long earliestTime = Long.MAX_VALUE;
            boolean[] checkBoxStateArr = this.transferAdapter.checkBoxStateArr;
            for (int i = 0; i < checkBoxStateArr.length; i++) {
                if (checkBoxStateArr[i]) {
                    Transfers transfer = (Transfers) transferList.get(i);
                    if (transfer.getTimeInMillis() < earliestTime) {
                        earliestTime = transfer.getTimeInMillis();
                    }
                    String note = applyNoteCheckBox.isChecked() ? newNote : transfer.getNote();
                    transfer.setFilterOut(Utils.isAccountFilteredOut(getApplicationContext(), transfer.getBankName(),
                            transfer.getAccount(), transfer.getMerchantDetails()));
                    moveTransferToExpense(transfer, transfer.getAmount(), transfer.getAccount(), note,
                            transfer.getMerchantDetails(), category, transfer.getBankName(), true);
                    movedCount++;
                }
                checkBoxStateArr = this.transferAdapter.checkBoxStateArr;
            }
        }
        // The graph table is refreshed once after all moves rather than once per item.
        manager.refreshGraphTable();
        DialogAllExpensesAdapter expensesAdapter = this.expensesAdapter;
        // The type mapping is changed only when every listed item was moved. For example, 3 of 5
        // checked gives movedCount 3, which is not 5, so the mapping is deleted. With 5 of 5 it is
        // rewritten to newType. An empty list with nothing moved counts as all moved.
        if (expensesAdapter == null || expensesAdapter.checkBoxStateArr.length != movedCount) {
            DialogTransferAdapter transferAdapter = this.transferAdapter;
            if (transferAdapter == null || transferAdapter.checkBoxStateArr.length != movedCount) {
                if (expensesAdapter == null && transferAdapter == null) {
                    showSnackBarAndFinish(message, 1000L);
                    dialog.dismiss();
                    return;
                }
                if (expensesAdapter != null) {
                    manager.deleteTransactionType(this.transaction.getNote(), this.transaction.getType());
                    showSnackBarAndFinish(message, 1000L);
                    dialog.dismiss();
                    return;
                }
                manager.deleteTransactionType(this.transfers.getNote(), this.transfers.getType());
                showSnackBarAndFinish(message, 1000L);
                dialog.dismiss();
                return;
            }
        }
        new TransactionType().setIsUserDefined(true);
        if (this.expensesAdapter != null) {
            manager.updateTransactionType(this.transaction.getNote(), this.transaction.getType(), newType);
            if (applyNoteCheckBox.isChecked()) {
                // Expenses moved to transfers are mapped under "Misc". Transfers moved to expenses
                // use the chosen category, which itself falls back to "Misc" when blank.
                manager.updateCategoryInMerchantMappingTable("Misc", this.transaction.getNote(), newNote);
            }
        } else if (this.transferAdapter != null) {
            manager.updateTransactionType(this.transfers.getNote(), this.transfers.getType(), newType);
            if (applyNoteCheckBox.isChecked()) {
                manager.updateCategoryInMerchantMappingTable(category, this.transfers.getNote(), newNote);
            } else {
                // Without the new note, the mapping gets an empty note string rather than keeping
                // the old one.
                manager.updateCategoryInMerchantMappingTable(category, this.transfers.getNote(), "");
            }
        }
        showSnackBarAndFinish(message, 1000L);
        dialog.dismiss();
    }

    private void onMoveDialogDismiss(DialogInterface dialog) {
        // Listeners are told to drop the transfer screen and the data-update flag is set before
        // closing.
        Intent intent = new Intent("removeTransferFragment");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Utils.updateDataUpdateFlag(getApplicationContext());
        finish();
    }

    private void finishAfterSnackBar() {
        finish();
    }

    /**
     * Analytics failures are swallowed so the tag dialog always finishes its work.
     */
    private void onTagsDoneClick(DialogTagsAdapter adapter, TextView newTagView, Dialog dialog, View clickedView) {
        try {
            mFirebaseAnalytics.logEvent("addHashTag", null);
        } catch (Exception e) {}
        try {
            cursorPostion = 0;
            String prefix = "";
            String tags = "";
            // Only checked tags not already present in the text are added, compared
            // case-insensitively as substrings. Each tag is followed by a space.
            for (int i = 0; i < tagsArrayList.size(); i++) {
                if (adapter.checkBoxStateArr[i] && !extraInfoTagsET.getText().toString().toLowerCase()
                        .contains(tagsArrayList.get(i).toLowerCase().trim())) {
                    tags = tags + tagsArrayList.get(i).trim() + " ";
                }
            }
            String newTag = newTagView.getText().toString();
            // A typed tag is used only when no listed tag was added. A missing '#' is prepended.
            if (!newTag.isEmpty() && tags.isEmpty()) {
                tags = tags + (!newTag.startsWith("#") ? "#" + newTag : newTag) + " ";
            }
            if (!tags.isEmpty()) {
                String textBefore;
                // Text is split around tagStartIndex, and the character at that index is dropped.
                // With the -1 default and text longer than one character, substring(0) makes the
                // whole text the part after.
                if (tagStartIndex > 0) {
                    textBefore = extraInfoTagsET.getText().toString().substring(0, tagStartIndex);
                } else {
                    textBefore = "";
                }
                String textAfter;
                if (extraInfoTagsET.getText().toString().length() > 1) {
                    textAfter = extraInfoTagsET.getText().toString().substring(tagStartIndex + 1);
                } else {
                    textAfter = "";
                }
                if (!textBefore.isEmpty()) {
                    prefix = textBefore;
                }
                if (!textAfter.isEmpty()) {
                    if (prefix.isEmpty()) {
                        tags = tags + " " + textAfter;
                    } else {
                        tags = prefix + " " + tags + " " + textAfter;
                    }
                    // The cursor lands right after the inserted tags, before any text that
                    // followed them.
                    cursorPostion = tags.length() - textAfter.length();
                } else {
                    if (!prefix.isEmpty()) {
                        tags = prefix + " " + tags + " ";
                    }
                    cursorPostion = tags.length();
                }
                extraInfoTagsET.getSelectionStart();
                extraInfoTagsET.setText(tags);
                // An out-of-range cursor is caught here so the text change still stands. Any other
                // failure is caught below, and the dialog is always dismissed.
                try {
                    extraInfoTagsET.setSelection(cursorPostion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }

    private void onTagsCancelClick(Dialog dialog, View view) {
        try {
            // This steps the cursor one character forward. Going past the end throws, which is
            // ignored.
            extraInfoTagsET.setSelection(extraInfoTagsET.getSelectionStart() + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }

    private void onTagsDialogDismiss(DialogInterface dialog) {
        // Focus is returned to the notes field and the keyboard is forced open, so typing can
        // continue after the dialog closes.
        extraInfoTagsET.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void loadPrimaryAccountList(boolean primaryAccountListIncludesKhata) {
        this.primaryAccountListIncludesKhata = primaryAccountListIncludesKhata;
        accountArrayList = fetchAccountsFromDB(primaryAccountListIncludesKhata);
        // "Cash" and "Coupon" are prepended to both lists so the account and bank lists stay
        // index-aligned. Position 0 is always "Cash" and position 1 "Coupon".
        accountArrayList.addAll(0, Arrays.asList(accountTypes));
        accountBankArrayList.addAll(0, Arrays.asList(accountTypes));
        // This runs after the fixed types are inserted, so the transaction's account is checked
        // against the full list.
        ensureTransactionAccountInPrimaryList();
    }

    private void lockKhataTypeAndSubtype() {
        // Both spinners are disabled, made unclickable and dimmed, so the khata type and subtype
        // cannot be changed.
        transferTypeSpinner.setEnabled(false);
        transferTypeSpinner.setClickable(false);
        transferTypeSpinner.setAlpha(0.75F);
        categoryTypeSpinner.setEnabled(false);
        categoryTypeSpinner.setClickable(false);
        categoryTypeSpinner.setAlpha(0.75F);
    }

    public enum TransactionTypeEnum {
        EXPENSE, TRANSFER, TRANSFER_SELF, WALLET_TRANSFER_IN, TYPE_CREDIT_CARD, WALLET_RECHARGE, ATM_WITHDRAWAL, CASHBACK, REFUND, INCOME
    }

}
