package com.dalsaro.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsaro.R;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.fragments.ExpenseImageFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.KhataAutoMappingHelper;
import com.dalsaro.util.Utils;
import com.maltaisn.icondialog.IconDialog;
import java.util.ArrayList;

public class AddExpenseActivity extends BaseActivity implements
    AmountPickerFragment.OnValueSetListener, DatePickerFragment.OnDateValueSelectedListener, TimePickerDialog.OnTimeSetListener,
    CategoryPickerFragment.OnCategoryItemClickListener, IconDialog.Callback, View.OnClickListener, ResponseListener

{
    /**
     * This is the mode the screen is editing in. handleNewKhataMapping turns some of these values
     * into stored type labels.
     */
    public enum TransactionTypeEnum {EXPENSE, TRANSFER, TRANSFER_SELF, WALLET_TRANSFER_IN, TYPE_CREDIT_CARD, WALLET_RECHARGE, ATM_WITHDRAWAL, CASHBACK, REFUND, INCOME}

    private DatabaseManager databaseManager = null;
    private ScrollView addExpenseSV  = null;

    private TextView addCategoryLabel = null;
    private TextView addNoteLabel = null;
    private TextView addFrequencyLabel = null;
    private int primaryColor;
    private int subTextColor;

    private boolean accountSelectionDone = false;

    private LinearLayout AddButtonHolder = null;
    private TextView dummyTV = null;
    private RelativeLayout extraRL = null;
    private TextView moreHideShowTV = null;

    private AutoCompleteTextView expenseNoteET = null;
    private TextView extraInfoTagsBtnTV = null;
    private EditText extraInfoTagsET = null;
    private TextView extraInfoTagsTV = null;
    private int cursorPostion = 0;
    private boolean showTagPopup = true;

    private ArrayList<String> imagePathList = new ArrayList<>();

    private Transaction transaction = null;
    private CashInFlow cihEntry = null;
    private Transfers transfers = null;
    private boolean isPerformUpdate = false;
    private TransactionTypeEnum transactionType;
    private Spinner transferTypeSpinner = null;

    private TextView recurringFlagTV = null;
    /**
     * Flag values 0 to 6 mean none, daily, weekly, monthly, every 3 months, every 6 months and
     * yearly. The count stays -1 until confirmed.
     */
    private int recurringFlag = 0;
    private int recurringCount = -1;

    private boolean calledFomWidget = false;

    /**
     * This is true from the moment the auto-mapping dialog is shown until its completion callback
     * resets it.
     */
    private boolean khataDialogShown = false;
    /**
     * These hold the mapping and note that handleNewKhataMapping compares against the current
     * values and uses for its lookups.
     */
    private String originalKhataMapping = "";
    private String originalNoteForKhataMapping = "";

    // Offers to carry a khata mapping change over to other entries with the same note.
    // Returns true when the auto-mapping dialog was shown.
    private boolean handleNewKhataMapping(String khataMapping, int excludeTransferId, boolean isMappingAdded, boolean skipExpenseMatches) {
        String crrentNoteDescrioon = getCrrentNoteDescrioon();
        System.out.println("handleNewKhataMapping descriptionNew " + crrentNoteDescrioon + " khataMapping " + khataMapping
                + " excludeTransferId " + excludeTransferId);

        Accounts khataAccount = null;
        // An added mapping needs a resolvable khata account and a TRANSFER or WALLET_TRANSFER_IN
        // screen, or it returns false and no dialog appears.
        if (isMappingAdded) {
            khataAccount = getKhataAccountFromMapping(khataMapping);
            if (khataAccount == null) {
                return false;
            }
            if (transactionType != TransactionTypeEnum.TRANSFER && transactionType != TransactionTypeEnum.WALLET_TRANSFER_IN) {
                return false;
            }
        }

        ArrayList<Transfers> matchingTransfers = new ArrayList<>();
        if (isMappingAdded) {
            System.out.println(" originalNoteForKhataMapping " + originalNoteForKhataMapping + " descriptionNew " + crrentNoteDescrioon
                    + " originalKhataMapping " + originalKhataMapping + " " + khataMapping + " khataMapping " + khataMapping);
            // Only when the note is unchanged and no mapping existed before does the lookup pass
            // the new mapping with the flag false. Any other added mapping searches with an empty
            // mapping and the flag true.
            if (originalNoteForKhataMapping.equalsIgnoreCase(crrentNoteDescrioon) && originalKhataMapping.isEmpty()) {
                matchingTransfers.addAll(databaseManager.fetchTransfersWithMatchingDescription(originalNoteForKhataMapping,
                        khataMapping, excludeTransferId, false));
            } else {
                matchingTransfers.addAll(databaseManager.fetchTransfersWithMatchingDescription(originalNoteForKhataMapping,
                        "", excludeTransferId, true));
            }
        } else {
            // A removed mapping looks for transfers that still carry the old mapping under the
            // original note.
            matchingTransfers.addAll(databaseManager.fetchTransfersWithMatchingDescription(originalNoteForKhataMapping,
                    originalKhataMapping, excludeTransferId, true));
        }

        ArrayList<Transaction> matchingExpenses = new ArrayList<>();
        // Expense matches are gathered only for an added mapping that is not told to skip them. A
        // failed fetch leaves the list empty, so transfer matches alone can still open the dialog.
        if (isMappingAdded && !skipExpenseMatches) {
            try {
                matchingExpenses.addAll(databaseManager.fetchExpensesWithMatchingDescription(originalNoteForKhataMapping));
            } catch (Exception e) {
            }
        }

        // These strings follow the stored type labels, such as "WALLET TRANSFER IN" with spaces.
        // Any other screen type sends an empty string.
        String currentType = "";
        if (transactionType == TransactionTypeEnum.EXPENSE) {
            currentType = "EXPENSE";
        } else if (transactionType == TransactionTypeEnum.TRANSFER) {
            currentType = "TRANSFER";
        } else if (transactionType == TransactionTypeEnum.WALLET_TRANSFER_IN) {
            currentType = "WALLET TRANSFER IN";
        } else if (transactionType == TransactionTypeEnum.REFUND) {
            currentType = "REFUND";
        } else if (transactionType == TransactionTypeEnum.CASHBACK) {
            currentType = "CASHBACK";
        }

        // With nothing to offer, khataDialogShown stays as it was and the caller learns no dialog
        // was shown.
        if (matchingTransfers.isEmpty() && matchingExpenses.isEmpty()) {
            return false;
        }

        // This is set before the dialog opens and cleared only in the completion callback. It
        // stays true while the dialog is up.
        khataDialogShown = true;
        System.out.println("unmappedTransfers or otherMappedTransfers is not empty");
        KhataAutoMappingHelper.showKhataAutoMappingDialog(this, matchingTransfers, matchingExpenses, originalNoteForKhataMapping,
                crrentNoteDescrioon, khataAccount, currentType, isMappingAdded, skipExpenseMatches,
                new KhataAutoMappingHelper.KhataAutoMappingCallback() {
                    @Override
                    public void onMappingCompleted(String message, long mappedCount, boolean success) {
                        System.out.println("onMappingCompleted " + message + " " + mappedCount + " " + success);
                        AddExpenseActivity.resetKhataDialogShown(AddExpenseActivity.this);
                        // The toast appears only when at least one entry was mapped. The snackbar
                        // refresh runs on every completion.
                        if (success && mappedCount > 0L) {
                            Utils.showToast(AddExpenseActivity.this, message);
                        }
                        AddExpenseActivity.invokeShowUpdatedSnackBar(AddExpenseActivity.this);
                    }
                });
        return true;
    }

    /**
     * These static helpers let code holding an activity reference reach its private state and
     * handlers.
     */
    public static void dispatchTagsDialogDismissed(AddExpenseActivity activity, DialogInterface dialogInterface) {
        activity.handleTagsDialogDismissed(dialogInterface);
    }

    public static boolean isShowTagPopup(AddExpenseActivity activity) {
        return activity.showTagPopup;
    }

    public static void dispatchMoveTransactionSelection(AddExpenseActivity activity, TextView view, View view1) {
        activity.handleMoveTransactionSelection(view, view1);
    }

    public static TransactionTypeEnum getTransactionType(AddExpenseActivity activity) {
        return activity.transactionType;
    }

    public static void dispatchToggleExtraDetails(AddExpenseActivity activity, View view) {
        activity.toggleExtraDetails(view);
    }

    public static Spinner getTransferTypeSpinner(AddExpenseActivity activity) {
        return activity.transferTypeSpinner;
    }

    public static void dispatchExtraInfoTagsFocus(AddExpenseActivity activity, View view, boolean hasFocus) {
        activity.handleExtraInfoTagsFocus(view, hasFocus);
    }

    public static void markAccountSelectionDone(AddExpenseActivity activity) {
        activity.accountSelectionDone = true;
    }

    // When the "add account" option is shown it takes the first position of the list
    private boolean isKhataAddAccountPosition(int position) {
        return shouldShowKhataAddAccountOption() && position == 0;
    }

    /**
     * Expense and cash entries always allow khata. A loaded transfer allows it only for TRANSFER,
     * WALLET TRANSFER IN or INCOME. An update with none of the three records loaded is refused,
     * while a new entry is allowed.
     */
    private boolean isKhataAllowedForCurrentTransaction() {
        if (transaction == null && cihEntry == null) {
            if (transfers != null) {
                String type = transfers.getType();
                return type.equalsIgnoreCase("TRANSFER") || type.equalsIgnoreCase("WALLET TRANSFER IN")
                        || type.equalsIgnoreCase("INCOME");
            }
            if (isPerformUpdate) {
                return false;
            }
        }
        return true;
    }

    private boolean isKhataTypeDisplayLabel(String label) {
        return label != null && (label.equalsIgnoreCase(getKhataTypeDisplayLabel()) || label.equalsIgnoreCase("KHATA ENTRY"));
    }

    /**
     * This checks the screen type against the stored record's type. Once a transfer is loaded, the
     * transaction is not consulted. For example, a TRANSFER screen over a stored EXPENSE or WALLET
     * EXPENSE transaction qualifies.
     */
    private boolean isValidTransactionTypeForKhataMapping() {
        switch (transactionType) {
            case EXPENSE:
                if (transfers != null && transfers.getType().equalsIgnoreCase("TRANSFER")) {
                    return true;
                }
                break;
            case TRANSFER:
                if (transfers != null) {
                    if (transfers.getType().equalsIgnoreCase("TRANSFER")) {
                        return true;
                    }
                } else if (transaction != null && (transaction.getType().equalsIgnoreCase("EXPENSE")
                        || transaction.getType().equalsIgnoreCase("WALLET EXPENSE"))) {
                    return true;
                }
                break;
            case WALLET_TRANSFER_IN:
                if (transfers != null) {
                    if (transfers.getType().equalsIgnoreCase("WALLET TRANSFER IN")) {
                        return true;
                    }
                } else if (transaction != null && (transaction.getType().equalsIgnoreCase("CASHBACK")
                        || transaction.getType().equalsIgnoreCase("REFUND"))) {
                    return true;
                }
                break;
            case CASHBACK:
            case REFUND:
                if (transfers != null && transfers.getType().equalsIgnoreCase("WALLET TRANSFER IN")) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static void focusNumberOfEntriesField(EditText numberOfEntriesET, DialogInterface dialogInterface) {
        numberOfEntriesET.requestFocus();
    }

    private void confirmNumberOfEntries(EditText numberOfEntriesET, Dialog dialog, View view) {

        try {
            recurringCount = Integer.parseInt(numberOfEntriesET.getText().toString().trim());
        } catch (Exception e) {
            recurringCount = 1;
            e.printStackTrace();
        }

        // The accepted range is 2 to 999 inclusive. Unparsable input becomes 1, so it is rejected
        // here. A rejected value stays in recurringCount, and the dialog stays open.
        if (recurringCount > 999 || recurringCount < 2) {
            Utils.showToastLong(getApplicationContext(), "Enter repetitions between 2 and 999");
            return;
        }

        // The label reads as a frequency plus a count, such as "Weekly (4)". Flag 0 clears it. A
        // flag outside 0 to 6 leaves the label as it was, but the dialog is still dismissed.
        switch (recurringFlag) {
            case 0:
                recurringFlagTV.setText("");
                break;
            case 1:
                recurringFlagTV.setText("Daily" + " (" + recurringCount + ")");
                break;
            case 2:
                recurringFlagTV.setText("Weekly" + " (" + recurringCount + ")");
                break;
            case 3:
                recurringFlagTV.setText("Monthly" + " (" + recurringCount + ")");
                break;
            case 4:
                recurringFlagTV.setText("Every 3 months" + " (" + recurringCount + ")");
                break;
            case 5:
                recurringFlagTV.setText("Every 6 months" + " (" + recurringCount + ")");
                break;
            case 6:
                recurringFlagTV.setText("Yearly" + " (" + recurringCount + ")");
                break;
        }

        dialog.dismiss();
    }

    // Keeps the top spacer and the bottom button bar clear of the system bars
    private WindowInsetsCompat insetDummyAndButtons(ViewGroup.MarginLayoutParams addButtonLP, int originalBottomMargin, View view, WindowInsetsCompat windowInsets) {
        // The bottom margin is rebuilt from the margin captured before any insets were applied, so
        // repeated inset passes do not stack. For example, 16 + 48 gives 64 px every time, not 112
        // on the second pass.
        Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        dummyTV.getLayoutParams().height = systemInsets.top;
        dummyTV.requestLayout();

        addButtonLP.bottomMargin = originalBottomMargin + systemInsets.bottom;

        AddButtonHolder.requestLayout();
        return windowInsets;
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Every touch handler here returns false, so the touched view still gets its normal focus and
     * click handling.
     */
    private boolean resetAllLabelColors(TextView categoryCreationDateTV, TextView categoryIconTV, View view, MotionEvent motionEvent) {
        addCategoryLabel.setTextColor(subTextColor);
        addNoteLabel.setTextColor(subTextColor);
        addFrequencyLabel.setTextColor(subTextColor);
        categoryCreationDateTV.setTextColor(subTextColor);
        applyAccountRoleLabelColors();
        categoryIconTV.setTextColor(subTextColor);
        return false;
    }

    private void onExtraInfoTagsButtonClicked(View view) {

        extraInfoTagsET.setVisibility(View.VISIBLE);
        extraInfoTagsTV.setVisibility(View.GONE);

        // The display text may start with the newline that handleExtraInfoTagsFocus prepends. One
        // leading newline is dropped before the text goes into the editor.
        if(extraInfoTagsTV.getText().toString().startsWith("\n"))
        {
            extraInfoTagsET.setText(extraInfoTagsTV.getText().toString().substring(1));
        }
        else
        {
            extraInfoTagsET.setText(extraInfoTagsTV.getText());
        }
        extraInfoTagsET.requestFocus();

        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The button stays disabled while the tags field is being edited.
        extraInfoTagsBtnTV.setText("Enter # to get list of hash-tags");
        extraInfoTagsBtnTV.setEnabled(false);
    }

    private void handleExtraInfoTagsFocus(View view, boolean hasFocus) {
        if (hasFocus) {
            // Non-empty text that does not start with "\n#" gets a newline prepended, but only
            // while cursorPostion is 0.
            if(!extraInfoTagsET.getText().toString().startsWith("\n#") && !extraInfoTagsET.getText().toString().isEmpty())
            {
                if(cursorPostion == 0)
                {
                    extraInfoTagsET.setText("\n" + extraInfoTagsET.getText().toString());
                }
            }
            extraInfoTagsET.setCursorVisible(true);
            try {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if( extraInfoTagsET.getText().toString().trim().equalsIgnoreCase("\n"))
            {
                extraInfoTagsET.setText("");
            }

        }
    }

    private boolean onTouchScrollToBottom(TextView categoryCreationDateTV, TextView categoryIconTV, View view, MotionEvent motionEvent) {
        addCategoryLabel.setTextColor(subTextColor);
        addNoteLabel.setTextColor(subTextColor);
        addFrequencyLabel.setTextColor(subTextColor);
        categoryCreationDateTV.setTextColor(subTextColor);
        applyAccountRoleLabelColors();
        categoryIconTV.setTextColor(subTextColor);
        addExpenseSV.smoothScrollTo(0, addExpenseSV.getBottom());
        return false;
    }

    private boolean highlightCategoryLabel(TextView categoryCreationDateTV, TextView categoryIconTV, View view, MotionEvent motionEvent) {
        addCategoryLabel.setTextColor(primaryColor);
        addNoteLabel.setTextColor(subTextColor);
        addFrequencyLabel.setTextColor(subTextColor);
        categoryCreationDateTV.setTextColor(subTextColor);
        applyAccountRoleLabelColors();
        categoryIconTV.setTextColor(subTextColor);
        return false;
    }

    private boolean highlightNoteLabel(TextView categoryCreationDateTV, TextView categoryIconTV, View view, MotionEvent motionEvent) {
        addCategoryLabel.setTextColor(subTextColor);
        addNoteLabel.setTextColor(primaryColor);
        addFrequencyLabel.setTextColor(subTextColor);
        categoryCreationDateTV.setTextColor(subTextColor);
        applyAccountRoleLabelColors();
        categoryIconTV.setTextColor(subTextColor);

        // The placeholder note is cleared on touch so typing starts from an empty field.
        if(expenseNoteET.getText().toString().equalsIgnoreCase(getResources().getString(R.string.empty_expense_note_filler)))
        {
            expenseNoteET.setText("");
        }
        addExpenseSV.smoothScrollTo(0, addExpenseSV.getBottom());

        return false;
    }

    private boolean highlightFrequencyLabel(TextView categoryCreationDateTV, TextView categoryIconTV, View view, MotionEvent motionEvent) {
        addCategoryLabel.setTextColor(subTextColor);
        addNoteLabel.setTextColor(subTextColor);
        addFrequencyLabel.setTextColor(primaryColor);
        categoryCreationDateTV.setTextColor(subTextColor);
        applyAccountRoleLabelColors();
        categoryIconTV.setTextColor(subTextColor);
        return false;
    }

    private boolean highlightFirstLabel(TextView categoryCreationDateTV, TextView categoryIconTV, View view, MotionEvent motionEvent) {
        addCategoryLabel.setTextColor(subTextColor);
        addNoteLabel.setTextColor(subTextColor);
        addFrequencyLabel.setTextColor(subTextColor);
        categoryCreationDateTV.setTextColor(primaryColor);
        applyAccountRoleLabelColors();
        categoryIconTV.setTextColor(subTextColor);
        return false;
    }

    private boolean highlightSecondLabel(TextView categoryCreationDateTV, TextView categoryIconTV, View view, MotionEvent motionEvent) {
        addCategoryLabel.setTextColor(subTextColor);
        addNoteLabel.setTextColor(subTextColor);
        addFrequencyLabel.setTextColor(subTextColor);
        categoryCreationDateTV.setTextColor(subTextColor);
        applyAccountRoleLabelColors();
        categoryIconTV.setTextColor(primaryColor);
        return false;
    }

    private void toggleExtraDetails(View view) {

        // This flips the extra section and keeps the toggle text in step with it.
        if(extraRL.getVisibility() == View.VISIBLE)
        {
            extraRL.setVisibility(View.GONE);

            moreHideShowTV.setText( "+ More details");
        }
        else
        {
            extraRL.setVisibility(View.VISIBLE);

            moreHideShowTV.setText( "- Less details");
        }
    }

    private void onImageButtonClicked(View view) {
        selectImageDialog();
    }

    private void showImagePicker(View view)
    {
        ExpenseImageFragment imageFragment = ExpenseImageFragment.getInstance(0, "");
        imageFragment.setImagePathList(imagePathList);
        imageFragment.show(getSupportFragmentManager(), "image");
    }

    private void confirmDeleteTransaction(Dialog dialog, View view) {

         // This uses a manager fetched here, not the field.
         DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getApplicationContext());

        try {

            // Only one record is deleted, checked in this order: transaction, then cash entry,
            // then transfer. Only the expense passes a mapped id; the others pass -1.
            if (transaction != null) {

                databaseManager.deleteTableEntry(getApplicationContext(), "EXPENSE", transaction.getId(),
                        transaction.getMappedTrxnID(),
                        transaction.getBankName(), transaction.getAccount(), transaction.getCurrencyNeutralAmount(),
                        transaction.getType(), transaction.getTimeInMillis(), transaction.getMonth(), transaction.getYear());

            } else if (cihEntry != null)
            {
                databaseManager.deleteTableEntry(getApplicationContext(), "Cash", cihEntry.getId(),
                        -1,
                        cihEntry.getBankName(), cihEntry.getAccount(), cihEntry.getCurrencyNeutralAmount(),
                        cihEntry.getType(), cihEntry.getTimeInMillis(), cihEntry.getMonth(), cihEntry.getYear());

            }
            else if(transfers != null) {

                databaseManager.deleteTableEntry(getApplicationContext(), "TRANSFER", transfers.getId(),
                        -1,
                        transfers.getBankName(), transfers.getAccount(), transfers.getCurrencyNeutralAmount(),
                        transfers.getType(), transfers.getTimeInMillis(), transfers.getMonth(), transfers.getYear());

            }
            else
            {
                // With no record loaded, nothing is refreshed or broadcast and the activity stays
                // open.
                Utils.showToastLong(getApplicationContext(), "Transaction could not be deleted");
                dialog.dismiss();

                return;
            }

            // The graph table is refreshed and the local "removeTransferFragment" broadcast goes
            // out before the screen closes. A launch from the widget closes the app instead of
            // just finishing.
            databaseManager.refreshGraphTable();
            Intent intent2 = new Intent("removeTransferFragment");

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

            dialog.dismiss();

            if (calledFomWidget) {
                Utils.closeTheApp(AddExpenseActivity.this);
            } else {

                finish();
            }
        }
        catch (Exception e)
        {

        }
        // This runs after success as well as after a swallowed failure, so the dialog is closed
        // either way. After a failure the activity stays open.
        try
        {
            dialog.dismiss();
        }
        catch (Exception ex)
        {

        }
    }

}
