package com.dalsaro.activities;

import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.dalsaro.R;
import com.dalsaro.adapter.ListDropDownAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.maltaisn.icondialog.IconDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * This screen adds or edits an expense, income, transfer, cash entry or khata entry. The kind of
 * entry and whether it is new or edited come from the launching intent extras.
 */
public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener, DatePickerFragment.OnDateValueSelectedListener,
        TimePickerDialog.OnTimeSetListener, CategoryPickerFragment.OnCategoryItemClickListener,
        IconDialog.Callback, View.OnClickListener, ResponseListener {
    private DatabaseManager databaseManager = null;

    private ArrayList<String> transferTypeSpinnerValues;

    /**
     * Stored expense frequencies are matched against these exact strings when a record is edited.
     * Changing the text breaks the match for existing rows.
     */
    private final String[] frequencySpinnerValues =
            {"No", "Daily", "Weekly", "Monthly", "Every 3 months", "Every 6 months", "Yearly"};
    private Spinner accountSpinner, accountSpinner2, frequencySpinner, transferTypeSpinner, categoryTypeSpinner;
    private ArrayList<String> accountArrayList, accountBankArrayList;
    private RelativeLayout addExpenseRelLay;
    private long selectedTimeInMillis;
    private int transactionId;
    private EditText categoryPickerET, datePickerET, amountPickerET;
    private AutoCompleteTextView expenseNoteET;
    private EditText extraInfoTagsET;
    private TextView extraInfoTagsTV, extraInfoTagsBtnTV, account_label, account_label2, recurringFlagTV;
    private TextView moreHideShowTV;
    private boolean isKhataTransaction = false;
    private boolean isKhataQuickAction = false;
    private boolean lockKhataTypeSelectors = false;
    private boolean shouldPrefillKhataPrimaryAccount = false;
    private String khataQuickActionType = "TRANSFER";
    private String khataQuickActionPrimaryBank = "";
    private String khataQuickActionPrimaryAccount = "";
    private String selectedKhataBankName = "";
    private String selectedKhataAccount = "";
    private String originalKhataMapping = "";
    private String originalNoteForKhataMapping = "";
    private RelativeLayout extraRL;
    private CheckBox billUpdateCB;
    private Transaction transaction;
    private Transfers transfers;
    private CashInFlow cihEntry;
    private ListDropDownAdapter adapterAccounts;
    private String selectedCategory, profile, defCurrency;
    private TextView addCategoryLabel, addNoteLabel, addFrequencyLabel, txtExpenseImageCount, dummyTV;
    private boolean isPerformUpdate, isFromCategoryDetailActivity;
    private TextView backButtonTV;
    private int primaryColor, subTextColor;
    private TransactionTypeEnum transactionType;
    /**
     * The loaded amount, with its sign flipped for cashback and refund.
     */
    private float mPreviousAmount = 0;
    private ImageView deleteTrxnIV, recurringIcon;
    private LinearLayout AddButtonHolder;
    private ScrollView addExpenseSV;


    private int amountDialogCounter = 0, year, month, day, hour, minute, second, milliSecond;
    private String formattedAmountString, currency = "INR";
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean calledFomWidget = false;


    /**
     * This is the kind of entry being built. TRANSFER_SELF is set only by the SELF TRANSFER
     * subtype, and TRANSFER_SELF and TYPE_CREDIT_CARD are never loaded from stored records here.
     */
    public enum TransactionTypeEnum {
        EXPENSE,
        TRANSFER,
        TRANSFER_SELF,
        WALLET_TRANSFER_IN,
        TYPE_CREDIT_CARD,
        WALLET_RECHARGE,
        ATM_WITHDRAWAL,
        CASHBACK,
        REFUND,
        INCOME
    }

    /**
     * The order matters: account lists, then views and adapters, then record or intent state, then
     * listeners, and finally the timestamp built from the collected date fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        overridePendingTransition(R.anim.pull_from_bottom,
                android.R.anim.fade_out);
        setContentView(R.layout.activity_add_expense);
        // The order of these values is a contract: EXPENSE 0, INCOME 1, TRANSFER 2, ATM Withdrawal
        // 3, Cash Received 4, CASHBACK 5, REFUND 6, the khata label 7. Every setSelection call on
        // transferTypeSpinner in this class uses these positions, and the type listener switches
        // on the same strings, so reordering, renaming or inserting an item breaks both.
        transferTypeSpinnerValues = new ArrayList<>(Arrays.asList("EXPENSE", "INCOME", "TRANSFER", "ATM Withdrawal", "Cash Received", "CASHBACK", "REFUND", getKhataTypeDisplayLabel()));
        // Offset the button bar by the bottom window inset
        AddButtonHolder = findViewById(R.id.AddButtonHolder);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) AddButtonHolder.getLayoutParams();
        int layoutMarginBottom = mlp.bottomMargin;
        dummyTV = findViewById(R.id.dummyTV);
        final View rootView = findViewById(android.R.id.content);
        // The bottom margin is read once, before the listener is installed, so the listener always
        // works from the layout's own margin.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new UploaderCriticalSection(this, mlp, layoutMarginBottom));
        databaseManager = DatabaseManager.getDataBaseManager(getApplicationContext());
        final Intent intent = getIntent();
        isKhataQuickAction = intent.getBooleanExtra("extra_khata_quick_action", false);
        lockKhataTypeSelectors = intent.getBooleanExtra("extra_khata_lock_type", false);
        shouldPrefillKhataPrimaryAccount = intent.getBooleanExtra("extra_khata_prefill_accounts", false);
        String khataQuickActionTypeExtra = intent.getStringExtra("extra_khata_quick_action_type");
        // A blank quick-action type is ignored and "TRANSFER" stays. Bank and account extras are
        // taken even when empty, but not when null.
        if (khataQuickActionTypeExtra != null && !khataQuickActionTypeExtra.trim().isEmpty()) {
            khataQuickActionType = khataQuickActionTypeExtra;
        }
        String khataQuickActionPrimaryBankExtra = intent.getStringExtra("extra_khata_prefill_primary_bank");
        if (khataQuickActionPrimaryBankExtra != null) {
            khataQuickActionPrimaryBank = khataQuickActionPrimaryBankExtra;
        }
        String khataQuickActionPrimaryAccountExtra = intent.getStringExtra("extra_khata_prefill_primary_account");
        if (khataQuickActionPrimaryAccountExtra != null) {
            khataQuickActionPrimaryAccount = khataQuickActionPrimaryAccountExtra;
        }
        // This runs before the account adapter is built and before the index lookups below, both
        // of which read accountArrayList and accountBankArrayList.
        loadPrimaryAccountList(true);
        backButtonTV = findViewById(R.id.backButton);
        backButtonTV.setOnClickListener(new AddExpenseClickListener(this, 0));
        categoryPickerET = findViewById(R.id.categoryPickerET);
        datePickerET = findViewById(R.id.datePickerET);
        amountPickerET = findViewById(R.id.amountPickerET);
        accountSpinner = findViewById(R.id.account_spinner);
        accountSpinner2 = findViewById(R.id.account_spinner2);
        Button addButton = findViewById(R.id.addButton);
        Button cancelButton = findViewById(R.id.cancelButton);
        TextView transferTypeLabel = findViewById(R.id.transfer_type_label);
        account_label = findViewById(R.id.account_label);
        account_label2 = findViewById(R.id.account_label2);
        TextView categoryTypeLabel = findViewById(R.id.category_type_label);
        frequencySpinner = findViewById(R.id.frequencySpinner);
        transferTypeSpinner = findViewById(R.id.transfer_type_spinner);
        categoryTypeSpinner = findViewById(R.id.category_type_spinner);
        extraRL = findViewById(R.id.extraRL);
        moreHideShowTV = findViewById(R.id.moreHideShowTV);
        moreHideShowTV.setOnClickListener(new AddExpenseClickListener(this, 1));
        expenseNoteET = findViewById(R.id.expenseNoteET);
        extraInfoTagsET = findViewById(R.id.extraInfoTagsET);
        extraInfoTagsTV = findViewById(R.id.extraInfoTagsTV);
        extraInfoTagsBtnTV = findViewById(R.id.extraInfoTagsBtnTV);
        recurringFlagTV = findViewById(R.id.recurringFlagTV);
        ImageView addDateLabelIcon = findViewById(R.id.addDateLabelIcon);
        Utils.setImageForTheme(addDateLabelIcon, this,
                R.drawable.ic_add_date, R.drawable.ic_add_date_dark);
        recurringIcon = findViewById(R.id.recurringIcon);
        addExpenseRelLay = findViewById(R.id.addExpenseRelLay);
        addExpenseSV = findViewById(R.id.addExpenseSV);
        addCategoryLabel = findViewById(R.id.addCategoryLabel);
        addNoteLabel = findViewById(R.id.addNoteLabel);
        addFrequencyLabel = findViewById(R.id.addFrequencyLabel);
        txtExpenseImageCount = findViewById(R.id.txtExpenseImageCount);
        TextView addAmountHeadline = findViewById(R.id.addAmountHeadline);
        primaryColor = ContextCompat.getColor(this, R.color.ColorPrimary);
        subTextColor = ContextCompat.getColor(this, R.color.TextColorSub);
        ImageView expenseImageView = findViewById(R.id.imgExpenseImage);
        billUpdateCB = findViewById(R.id.checkBoxBalance);

        expenseImageView.setTag(0);
        expenseImageView.setOnClickListener(new AddExpenseClickListener(this, 2));
        txtExpenseImageCount.setOnClickListener(new AddExpenseClickListener(this, 3));

        ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<>(this,
                R.layout.row_recurring_spinner_item, frequencySpinnerValues);
        frequencyAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        frequencySpinner.setAdapter(frequencyAdapter);
        deleteTrxnIV = findViewById(R.id.deleteIV);
        deleteTrxnIV.setOnClickListener(new AddExpenseClickListener(this, 4));
        amountPickerET.requestFocus();

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);
        // The calendar is cleared here so that the later set calls are the only fields that decide
        // selectedTimeInMillis.
        calendar.clear();

        adapterAccounts = new ListDropDownAdapter(this,
                R.layout.row_dropdown_list_imgtv, accountBankArrayList);
        adapterAccounts.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        accountSpinner.setAdapter(adapterAccounts);


        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                invokeRefreshAccountBalanceViews(AddExpenseActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        // Both account spinners share one adapter, so they always list the same accounts. A
        // selection in either one refreshes the balance views.
        accountSpinner2.setAdapter(adapterAccounts);


        accountSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                invokeRefreshAccountBalanceViews(AddExpenseActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        ArrayAdapter<String> transferTypeAdapter = new ArrayAdapter<>(this,
                R.layout.row_spinner_item, transferTypeSpinnerValues);
        transferTypeAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        transferTypeSpinner.setAdapter(transferTypeAdapter);

        setStandardCategoryTypeAdapter();

        // Without these extras, the requested period defaults to today's month and year.
        int month_local = intent.getIntExtra("month", month);
        int year_local = intent.getIntExtra("year", year);
        calledFomWidget = intent.getBooleanExtra("hasToShowWidgetAddExpenseActivity", false);
        // Zero means no notification; otherwise the notification that launched this screen is
        // dismissed.
        int notificationId = getIntent().getIntExtra("notificationId", 0);
        if (notificationId != 0) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
        currency = Utils.getConfiguredCurrency(getApplicationContext());
        defCurrency = currency;
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(
                getApplicationContext());
        // The null check covers a preference stored as null, which bypasses the default.
        profile = preferences.getString("selected_profile", "All Accounts");
        if (profile == null) {
            profile = "All Accounts";
        }

        // The record kind comes from the first extra present, checked in this order:
        // transactionId, cihId, transferId, categoryName, then a new entry. A negative id under
        // any of the first three keys opens a new entry of that kind, dated from the day, month
        // and year extras; the day defaults to 1.
        if (intent.hasExtra("transactionId")) {
            addAmountHeadline.setText(R.string.edit_amount_headline);
            Bundle extras = intent.getExtras();
            transactionId = extras.getInt("transactionId");
            if (transactionId >= 0) {
                isPerformUpdate = true;
                transaction = fetchTransactionData(transactionId);
                // A record id with no stored row closes the screen at once. The return keeps the
                // rest of setup from touching the missing record.
                if (transaction == null) {
                    finish();
                    return;
                }
                originalNoteForKhataMapping = transaction.getNote() != null ? transaction.getNote() : "";
                int bankIndex;
                // An account that is empty or the literal text "null" is matched by bank name
                // alone in accountArrayList. Otherwise the key is "bank-account" with both parts
                // trimmed, looked up in accountBankArrayList; for example, bank "BankA" and
                // account " 1234" give "BankA-1234".
                if (transaction.getAccount().isEmpty() || transaction.getAccount().equalsIgnoreCase("null")) {
                    bankIndex = accountArrayList.indexOf(transaction.getBankName());
                } else {
                    String combinedAccount = transaction.getBankName().trim() + "-" + transaction.getAccount().trim();
                    bankIndex = accountBankArrayList.indexOf(combinedAccount);
                }
                if (bankIndex >= 0) {
                    accountSpinner.setSelection(bankIndex);
                } else {
                    // When the record's account is not in the list, getSelectedSpinnerPosition
                    // decides the position from the not-found index.
                    accountSpinner.setSelection(getSelectedSpinnerPosition(bankIndex));
                }

                // A note equal to the filler text is the stored placeholder for "no note", so the
                // field stays empty.
                if (!transaction.getNote().equalsIgnoreCase(
                        getResources().getString(R.string.empty_expense_note_filler))) {
                    expenseNoteET.setText(transaction.getNote());
                }
                extraInfoTagsTV.setText(transaction.getMerchantDetails());

                selectedCategory = transaction.getCategory();
                categoryPickerET.setText(selectedCategory);
                selectedTimeInMillis = transaction.getTimeInMillis();
                datePickerET.setText(formatDate(selectedTimeInMillis));
                // indexOf matches exactly, so the stored frequency must equal one of
                // frequencySpinnerValues, including case.
                int index = Arrays.asList(frequencySpinnerValues).indexOf(transaction.getExpenseFrequency());
                frequencySpinner.setSelection(index);

                if (intent.hasExtra("isFromCategoryDetailActivity")) {
                    isFromCategoryDetailActivity = intent.getBooleanExtra(
                            "isFromCategoryDetailActivity", false);
                }

                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTimeInMillis(selectedTimeInMillis);
                day = calendar1.get(Calendar.DAY_OF_MONTH);
                month = calendar1.get(Calendar.MONTH);
                year = calendar1.get(Calendar.YEAR);
                hour = calendar1.get(Calendar.HOUR_OF_DAY);
                minute = calendar1.get(Calendar.MINUTE);
                second = calendar1.get(Calendar.SECOND);
                milliSecond = calendar1.get(Calendar.MILLISECOND);

                if (transaction.getType().equalsIgnoreCase("CASHBACK")) {
                    transactionType = TransactionTypeEnum.CASHBACK;
                    // For cashback and refund, the amount is shown with its sign flipped, so a
                    // stored -150 appears as 150. mPreviousAmount keeps the flipped value.
                    mPreviousAmount = -transaction.getAmount();
                    transferTypeSpinner.setSelection(5);
                } else if (transaction.getType().equalsIgnoreCase("REFUND")) {
                    transactionType = TransactionTypeEnum.REFUND;
                    mPreviousAmount = -transaction.getAmount();
                    transferTypeSpinner.setSelection(6);
                } else {
                    transactionType = TransactionTypeEnum.EXPENSE;
                    mPreviousAmount = transaction.getAmount();
                    transferTypeSpinner.setSelection(0);
                }
                currency = transaction.getCurrency();
                // Only these currency codes go through Utils.getAmountFormatted. That call formats
                // in defCurrency, and its spaces are stripped. Any other currency shows the raw
                // float text, so 1250 becomes "1250.0".
                if (currency.equalsIgnoreCase("INR") || currency.equalsIgnoreCase("AED") || currency.equalsIgnoreCase("ZAR") || currency.equalsIgnoreCase("OMR") || currency.equalsIgnoreCase("BHD") || currency.equalsIgnoreCase("SAR") || currency.equalsIgnoreCase("LKR") || currency.equalsIgnoreCase("BAH") || currency.equalsIgnoreCase("USD")) {
                    formattedAmountString = Utils.getAmountFormatted(
                            getApplicationContext(), mPreviousAmount, defCurrency
                    ).replace(" ", "");
                } else {
                    formattedAmountString = mPreviousAmount + "";
                }

                String amountString = Utils.getCurrencySymbol(currency) + formattedAmountString;
                // The counter is the length of the full displayed text including the symbol. A
                // one-character symbol plus "1,250" gives 6.
                amountDialogCounter = amountString.length();
                amountPickerET.setText(amountString);
            } else {
                day = intent.getIntExtra("day", 1);
                month = intent.getIntExtra("month", month);
                year = intent.getIntExtra("year", year);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(selectedTimeInMillis);
                hour = intent.getIntExtra("hour", cal.get(Calendar.HOUR_OF_DAY));
                minute = intent.getIntExtra("minute", cal.get(Calendar.MINUTE));
                second = intent.getIntExtra("second", cal.get(Calendar.SECOND));
                milliSecond = intent.getIntExtra("milliSecond", cal.get(Calendar.MILLISECOND));
                transactionType = TransactionTypeEnum.EXPENSE;
                transferTypeSpinner.setSelection(0);
            }
        } else if (intent.hasExtra("cihId")) {
            addAmountHeadline.setText(R.string.edit_amount_headline);
            Bundle extras = intent.getExtras();
            transactionId = extras.getInt("cihId");
            if (transactionId >= 0) {
                isPerformUpdate = true;
                cihEntry = fetchCIHData(transactionId);
                if (cihEntry == null) {
                    finish();
                    return;
                }
                currency = cihEntry.getCurrency();
                int bankIndex;
                if (cihEntry.getAccount().isEmpty() || cihEntry.getAccount().equalsIgnoreCase("null")) {
                    bankIndex = accountArrayList.indexOf(cihEntry.getBankName());
                } else {
                    String combinedAccount = cihEntry.getBankName().trim() + "-" + cihEntry.getAccount().trim();
                    bankIndex = accountBankArrayList.indexOf(combinedAccount);
                }
                if (bankIndex >= 0) {
                    accountSpinner.setSelection(bankIndex);
                } else {
                    accountSpinner.setSelection(getSelectedSpinnerPosition(bankIndex));
                }

                // The loaded cash entry gets its moreInfo copied into atmRef before editing
                // starts.
                cihEntry.setAtmRef(cihEntry.getMoreInfo());

                mPreviousAmount = cihEntry.getAmount();
                if (currency.equalsIgnoreCase("INR") || currency.equalsIgnoreCase("AED") || currency.equalsIgnoreCase("ZAR") || currency.equalsIgnoreCase("OMR") || currency.equalsIgnoreCase("BHD") || currency.equalsIgnoreCase("SAR") || currency.equalsIgnoreCase("LKR") || currency.equalsIgnoreCase("BAH") || currency.equalsIgnoreCase("USD")) {
                    formattedAmountString = Utils.getAmountFormatted(
                            getApplicationContext(), mPreviousAmount, defCurrency
                    ).replace(" ", "");
                } else {
                    formattedAmountString = mPreviousAmount + "";
                }
                String amountString = Utils.getCurrencySymbol(currency) + formattedAmountString;
                amountDialogCounter = amountString.length();
                amountPickerET.setText(amountString);
                selectedTimeInMillis = cihEntry.getTimeInMillis();
                datePickerET.setText(formatDate(selectedTimeInMillis));
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTimeInMillis(selectedTimeInMillis);
                day = calendar1.get(Calendar.DAY_OF_MONTH);
                month = calendar1.get(Calendar.MONTH);
                year = calendar1.get(Calendar.YEAR);
                hour = calendar1.get(Calendar.HOUR_OF_DAY);
                minute = calendar1.get(Calendar.MINUTE);
                second = calendar1.get(Calendar.SECOND);
                milliSecond = calendar1.get(Calendar.MILLISECOND);

                if (cihEntry != null) {
                    // Cash entries map by stored type: "ATMWDL" goes to ATM Withdrawal. "Cash
                    // Transfer Income" goes to INCOME with the account at position 0. "CASHRCVD"
                    // goes to Cash Received with the account fixed at position 0 and disabled.
                    // Matching ignores case.
                    if (cihEntry.getType().equalsIgnoreCase("ATMWDL")) {
                        transactionType = TransactionTypeEnum.ATM_WITHDRAWAL;
                        transferTypeSpinner.setSelection(3);
                    } else if (cihEntry.getType().equalsIgnoreCase("Cash Transfer Income")) {
                        transactionType = TransactionTypeEnum.INCOME;
                        accountSpinner.setSelection(0);
                        transferTypeSpinner.setSelection(1);
                    } else if (cihEntry.getType().equalsIgnoreCase("CASHRCVD")) {
                        transactionType = TransactionTypeEnum.WALLET_TRANSFER_IN;
                        accountSpinner.setSelection(0);
                        accountSpinner.setEnabled(false);
                        transferTypeSpinner.setSelection(4);
                    }
                }
            } else {
                day = intent.getIntExtra("day", 1);
                month = intent.getIntExtra("month", month);
                year = intent.getIntExtra("year", year);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(selectedTimeInMillis);
                hour = intent.getIntExtra("hour", cal.get(Calendar.HOUR_OF_DAY));
                minute = intent.getIntExtra("minute", cal.get(Calendar.MINUTE));
                second = intent.getIntExtra("second", cal.get(Calendar.SECOND));
                milliSecond = intent.getIntExtra("milliSecond", cal.get(Calendar.MILLISECOND));
                transactionType = TransactionTypeEnum.ATM_WITHDRAWAL;
                transferTypeSpinner.setSelection(3);
            }
            if (cihEntry != null) {
                extraInfoTagsTV.setText(cihEntry.getMoreInfo());
            }
        } else if (intent.hasExtra("transferId")) {
            addAmountHeadline.setText(R.string.edit_amount_headline);
            Bundle extras = intent.getExtras();
            transactionId = extras.getInt("transferId");
            if (transactionId >= 0) {
                transfers = databaseManager.fetchTransferFromDB(transactionId);
                if (transfers == null) {
                    finish();
                    return;
                }
                currency = transfers.getCurrency();
                int bankIndex;
                if (transfers.getAccount().isEmpty() || transfers.getAccount().equalsIgnoreCase("null")) {
                    bankIndex = accountArrayList.indexOf(transfers.getBankName());
                } else {
                    String combinedAccount = transfers.getBankName().trim() + "-" + transfers.getAccount().trim();
                    bankIndex = accountBankArrayList.indexOf(combinedAccount);
                }
                if (bankIndex >= 0) {
                    accountSpinner.setSelection(bankIndex);
                } else {
                    accountSpinner.setSelection(getSelectedSpinnerPosition(bankIndex));
                }
                isPerformUpdate = true;
                expenseNoteET.setText(transfers.getNote());
                extraInfoTagsTV.setText(transfers.getMerchantDetails());
                mPreviousAmount = transfers.getAmount();
                if (currency.equalsIgnoreCase("INR") || currency.equalsIgnoreCase("AED") || currency.equalsIgnoreCase("ZAR") || currency.equalsIgnoreCase("OMR") || currency.equalsIgnoreCase("BHD") || currency.equalsIgnoreCase("SAR") || currency.equalsIgnoreCase("LKR") || currency.equalsIgnoreCase("BAH") || currency.equalsIgnoreCase("USD")) {
                    formattedAmountString = Utils.getAmountFormatted(
                            getApplicationContext(), mPreviousAmount, defCurrency
                    ).replace(" ", "");
                } else {
                    formattedAmountString = mPreviousAmount + "";
                }
                String amountString = Utils.getCurrencySymbol(currency) + formattedAmountString;
                amountDialogCounter = amountString.length();
                amountPickerET.setText(amountString);
                selectedCategory = transfers.getCategory();
                selectedTimeInMillis = transfers.getTimeInMillis();
                datePickerET.setText(formatDate(selectedTimeInMillis));
                int index = Arrays.asList(frequencySpinnerValues).indexOf(transfers.getExpenseFrequency());
                frequencySpinner.setSelection(index);

                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTimeInMillis(selectedTimeInMillis);
                day = calendar1.get(Calendar.DAY_OF_MONTH);
                month = calendar1.get(Calendar.MONTH);
                year = calendar1.get(Calendar.YEAR);
                hour = calendar1.get(Calendar.HOUR_OF_DAY);
                minute = calendar1.get(Calendar.MINUTE);
                second = calendar1.get(Calendar.SECOND);
                milliSecond = calendar1.get(Calendar.MILLISECOND);

                if (transfers != null) {
                    // The switch compares exact, case-sensitive strings, unlike the
                    // equalsIgnoreCase checks used elsewhere. Any unlisted type opens as a plain
                    // TRANSFER. Every branch except INCOME selects position 2, so the visible type
                    // alone does not show which transfer kind was loaded.
                    switch (transfers.getType()) {
                        case "TRANSFER":
                            transactionType = TransactionTypeEnum.TRANSFER;
                            transferTypeSpinner.setSelection(2);
                            break;
                        case "PAYMENT RECEIPT":
                        case "WALLET TRANSFER IN":
                            transactionType = TransactionTypeEnum.WALLET_TRANSFER_IN;
                            transferTypeSpinner.setSelection(2);
                            break;
                        case "Credit Card Payment":
                            transactionType = TransactionTypeEnum.TYPE_CREDIT_CARD;
                            transferTypeSpinner.setSelection(2);
                            break;
                        case "INCOME":
                            transactionType = TransactionTypeEnum.INCOME;
                            transferTypeSpinner.setSelection(1);
                            break;
                        case "WALLET RECHARGE":
                            transactionType = TransactionTypeEnum.WALLET_RECHARGE;
                            transferTypeSpinner.setSelection(2);
                            break;
                        default:
                            transactionType = TransactionTypeEnum.TRANSFER;
                            transferTypeSpinner.setSelection(2);
                            break;
                    }
                }
                selectedTimeInMillis = transfers.getTimeInMillis();
                // The original mapping and note are kept so that, at save time, they can be
                // compared with what the user entered.
                originalKhataMapping = transfers.getKhataMapping() != null ? transfers.getKhataMapping() : "";
                originalNoteForKhataMapping = transfers.getNote() != null ? transfers.getNote() : "";

                // A khata mapping is "bank-account" or just "bank". For example, "BankA-1234"
                // gives bank "BankA" and account "1234", while "BankA" gives an empty account.
                if (KhataManager.isTransferMappedToKhata(this, transfers.getId())) {
                    isKhataTransaction = true;
                    String mapping = KhataManager.getKhataMappingForTransfer(this, transfers.getId());
                    if (mapping != null && !mapping.isEmpty()) {
                        if (mapping.contains("-")) {
                            String[] parts = mapping.split("-");
                            selectedKhataBankName = parts[0];
                            selectedKhataAccount = parts[1];
                        } else {
                            selectedKhataBankName = mapping;
                            selectedKhataAccount = "";
                        }
                    }
                    transferTypeSpinner.setSelection(7);
                    if (transfers.getType().equalsIgnoreCase("TRANSFER")) {
                        // These positions index whichever adapter the category spinner holds when
                        // the selection is applied. Position 0 is meant for outgoing transfers and
                        // position 1 for incoming ones.
                        categoryTypeSpinner.setSelection(0);
                    } else if (transfers.getType().equalsIgnoreCase("WALLET TRANSFER IN")) {
                        categoryTypeSpinner.setSelection(1);
                    }
                }

                // A transaction_type extra equal to the khata label forces the khata type. The
                // khata_bank_name and khata_account extras then replace the bank and account read
                // from the stored mapping, and a missing account becomes empty.
                if (this.getIntent() != null && this.getIntent().hasExtra("transaction_type")) {
                    String extraType = this.getIntent().getStringExtra("transaction_type");
                    if (isKhataTypeDisplayLabel(extraType)) {
                        transferTypeSpinner.setSelection(7);
                        if (this.getIntent().hasExtra("khata_bank_name")) {
                            selectedKhataBankName = this.getIntent().getStringExtra("khata_bank_name");
                            String extraAccount = this.getIntent().getStringExtra("khata_account");
                            selectedKhataAccount = extraAccount != null ? extraAccount : "";
                        }
                    }
                }
            } else {
                day = intent.getIntExtra("day", 1);
                month = intent.getIntExtra("month", month);
                year = intent.getIntExtra("year", year);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(selectedTimeInMillis);
                hour = intent.getIntExtra("hour", cal.get(Calendar.HOUR_OF_DAY));
                minute = intent.getIntExtra("minute", cal.get(Calendar.MINUTE));
                second = intent.getIntExtra("second", cal.get(Calendar.SECOND));
                milliSecond = intent.getIntExtra("milliSecond", cal.get(Calendar.MILLISECOND));
                transactionType = TransactionTypeEnum.TRANSFER;
                transferTypeSpinner.setSelection(2);
            }
        } else if (intent.hasExtra("categoryName")) {
            selectedCategory = intent.getStringExtra("categoryName");
            amountPickerET.setText(Utils.getCurrencySymbol(currency));
            categoryPickerET.setText(selectedCategory);
            isFromCategoryDetailActivity = true;
            transactionType = TransactionTypeEnum.EXPENSE;
            SharedPreferences sharedPreferences = DataHolder.getInstance().getPreferences(getApplicationContext());
            int monthStartDay = sharedPreferences.getInt("monthStartDay", 1);
            Calendar calendar1 = Calendar.getInstance();
            int[] monthYear = Utils.getUpdatedMonthYear(
                    getApplicationContext(), calendar1.getTimeInMillis(), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.YEAR)
            );
            // If the requested month and year match the period that holds today, the entry is
            // dated today at the current time. Otherwise it is dated at 23:59:59.000 on the last
            // day of the requested period, unless the intent supplies its own time extras.
            if (monthYear[0] == month_local && monthYear[1] == year_local) {
                day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                month = Calendar.getInstance().get(Calendar.MONTH);
                year = Calendar.getInstance().get(Calendar.YEAR);
                hour = intent.getIntExtra("hour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                minute = intent.getIntExtra("minute", Calendar.getInstance().get(Calendar.MINUTE));
                second = intent.getIntExtra("second", Calendar.getInstance().get(Calendar.SECOND));
                milliSecond = intent.getIntExtra("milliSecond", Calendar.getInstance().get(Calendar.MILLISECOND));
            } else {
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(Calendar.YEAR, year_local);
                // A start day of 15 or less makes the period named by month_local run into the
                // next month, so its last day is the day before monthStartDay in month_local + 1.
                // A later start day makes the period end in month_local itself. With month index 2
                // and start day 1, the calendar lands on day 1 of month 3, and stepping back one
                // day gives the last day of month 2. With start day 20, it lands on day 20 of
                // month 2 and steps back to day 19. month_local + 1 can be 12; after clear() the
                // calendar is lenient, so that rolls into January of the next year.
                if (monthStartDay <= 15) {
                    cal.set(Calendar.MONTH, month_local + 1);
                } else {
                    cal.set(Calendar.MONTH, month_local);
                }
                cal.set(Calendar.DATE, monthStartDay);
                // DAY_OF_YEAR is used with add(), so stepping back from day 1 of January carries
                // into December of the year before.
                cal.add(Calendar.DAY_OF_YEAR, -1);
                day = cal.get(Calendar.DAY_OF_MONTH);
                hour = intent.getIntExtra("hour", 23);
                minute = intent.getIntExtra("minute", 59);
                second = intent.getIntExtra("second", 59);
                milliSecond = intent.getIntExtra("milliSecond", 0);
                month = cal.get(Calendar.MONTH);
                year = cal.get(Calendar.YEAR);
            }
            // The account of the latest manual entry in this category is preselected when it still
            // appears in the account list.
            String latestBankActivity = databaseManager.getBankForLatestManualEntry(selectedCategory);
            if (!latestBankActivity.isEmpty()) {
                try {
                    int idx = accountBankArrayList.indexOf(latestBankActivity);
                    if (idx >= 0) {
                        accountSpinner.setSelection(idx);
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }
        } else {
            amountPickerET.setText(Utils.getCurrencySymbol(currency));
            String latestBankActivity = "";
            // Khata mode starts from any of three signals. The bank comes from "extra_khata_bank",
            // or from "khataBank" when that is null or blank. The account falls back to
            // "khataAccount" only when it is null, so an empty account extra is kept as empty.
            if (intent.hasExtra("khataList") || isKhataQuickAction || intent.hasExtra("extra_khata_bank")) {
                transactionType = TransactionTypeEnum.TRANSFER;
                transferTypeSpinner.setSelection(7);
                selectedKhataBankName = intent.getStringExtra("extra_khata_bank");
                if (selectedKhataBankName == null || selectedKhataBankName.trim().isEmpty()) {
                    selectedKhataBankName = intent.getStringExtra("khataBank");
                }
                selectedKhataAccount = intent.getStringExtra("extra_khata_account");
                if (selectedKhataAccount == null) {
                    selectedKhataAccount = intent.getStringExtra("khataAccount");
                }
                // The quick-action primary account is applied only when prefill is requested and a
                // non-blank bank was passed. Otherwise the latestNormalBank extra picks the
                // account when it appears in the list.
                if (shouldPrefillKhataPrimaryAccount && !khataQuickActionPrimaryBank.trim().isEmpty()) {
                    setPrimaryAccountSelection(khataQuickActionPrimaryBank, khataQuickActionPrimaryAccount);
                } else {
                    String latestNormalBank = intent.getStringExtra("latestNormalBank");
                    if (latestNormalBank != null && !latestNormalBank.trim().isEmpty()) {
                        try {
                            int idx = accountBankArrayList.indexOf(latestNormalBank);
                            if (idx >= 0) {
                                accountSpinner.setSelection(idx);
                            }
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }
                }
            } else {
                String transferTypeValue = "EXPENSE";
                if (intent.hasExtra("transferList")) {
                    transactionType = TransactionTypeEnum.TRANSFER;
                    transferTypeSpinner.setSelection(2);
                    transferTypeValue = "TRANSFER";
                }
                // When both incomeList and transferList are present, incomeList takes the spinner
                // position and the type.
                if (intent.hasExtra("incomeList")) {
                    transactionType = TransactionTypeEnum.INCOME;
                    transferTypeSpinner.setSelection(1);
                    transferTypeValue = "INCOME";
                } else {
                    transactionType = TransactionTypeEnum.EXPENSE;
                }

                // The account used for the latest manual entry of this kind is preselected. If it
                // is not in the current list, the spinner keeps its default.
                latestBankActivity = databaseManager.getBankForLatestManualEntry(transferTypeValue);
                if (!latestBankActivity.isEmpty()) {
                    try {
                        int idx = accountBankArrayList.indexOf(latestBankActivity);
                        if (idx >= 0) {
                            accountSpinner.setSelection(idx);
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }
            SharedPreferences sharedPreferences = DataHolder.getInstance().getPreferences(getApplicationContext());
            int monthStartDay = sharedPreferences.getInt("monthStartDay", 1);
            Calendar calendar1 = Calendar.getInstance();
            int[] monthYear = Utils.getUpdatedMonthYear(
                    getApplicationContext(), calendar1.getTimeInMillis(), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.YEAR)
            );
            // If the requested month and year are the current period, the entry is dated now.
            // Otherwise it gets the last day of that period.
            if (monthYear[0] == month_local && monthYear[1] == year_local) {
                day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                month = Calendar.getInstance().get(Calendar.MONTH);
                year = Calendar.getInstance().get(Calendar.YEAR);
                hour = intent.getIntExtra("hour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                minute = intent.getIntExtra("minute", Calendar.getInstance().get(Calendar.MINUTE));
                second = intent.getIntExtra("second", Calendar.getInstance().get(Calendar.SECOND));
                milliSecond = intent.getIntExtra("milliSecond", Calendar.getInstance().get(Calendar.MILLISECOND));
            } else {
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(Calendar.YEAR, year_local);
                // This uses the same period arithmetic as the category branch above: a start day
                // of 15 or less ends the period in month_local + 1, a later one ends it in
                // month_local, and the time defaults to 23:59:59.000.
                if (monthStartDay <= 15) {
                    cal.set(Calendar.MONTH, month_local + 1);
                } else {
                    cal.set(Calendar.MONTH, month_local);
                }
                cal.set(Calendar.DATE, monthStartDay);
                cal.add(Calendar.DAY_OF_YEAR, -1);
                day = cal.get(Calendar.DAY_OF_MONTH);
                hour = intent.getIntExtra("hour", 23);
                minute = intent.getIntExtra("minute", 59);
                second = intent.getIntExtra("second", 59);
                milliSecond = intent.getIntExtra("milliSecond", 0);
                month = cal.get(Calendar.MONTH);
                year = cal.get(Calendar.YEAR);
            }
        }

        // Edit mode hides the image attach controls and shows delete.
        if (isPerformUpdate) {
            cancelButton.setText("CANCEL");
            addButton.setText("SAVE");
            expenseImageView.setVisibility(View.GONE);
            txtExpenseImageCount.setVisibility(View.GONE);
            deleteTrxnIV.setVisibility(View.VISIBLE);
        } else {
            deleteTrxnIV.setVisibility(View.GONE);
        }

        // The Business profile recolours the buttons and the status bar. The translucent flag must
        // be cleared before setStatusBarColor takes effect.
        if (profile.equalsIgnoreCase("Business")) {
            addButton.setBackgroundColor(
                    ContextCompat.getColor(getApplicationContext(), R.color.md_blue_500)
            );
            cancelButton.setBackgroundColor(
                    ContextCompat.getColor(getApplicationContext(), R.color.md_blue_300)
            );
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.md_blue_700));
        }
        // Images are looked up only for a loaded record.
        if (transaction != null || transfers != null || cihEntry != null) {
            fetchImagePathIfExist();
        }
        // This listener is attached after the initial setSelection calls above. A Spinner reports
        // its selection once it is laid out, so the initial type still passes through this switch
        // and sets the visibility, labels and subtype.
        transferTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String typeValue = parent.getAdapter().getItem(position).toString();
                // The khata label is shown through getKhataTypeDisplayLabel, so it is mapped to
                // the fixed key "KHATA ENTRY" before the switch. The other case strings must match
                // the spinner values exactly, because a String switch is case-sensitive.
                String typeStr = checkKhataTypeLabel(AddExpenseActivity.this, typeValue) ? "KHATA ENTRY" : typeValue;
                System.out.println("transferTypeSpinner tapped " + typeValue);
                // Every type change first restores the common state: the primary account is
                // enabled and the second account row is hidden. Each case then shows only what it
                // needs, so a case that forgets to re-show a view leaves it hidden.
                getAccountSpinner(AddExpenseActivity.this).setEnabled(true);
                getAccountLabel2(AddExpenseActivity.this).setVisibility(View.GONE);
                getAccountSpinner2(AddExpenseActivity.this).setVisibility(View.GONE);
                switch (typeStr) {
                    case "EXPENSE":
                    case "CASHBACK":
                    case "REFUND":
                        invokeResetKhataModeForStandardTransactions(AddExpenseActivity.this);
                        getCategoryPickerET(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        getAddCategoryLabel(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        categoryTypeLabel.setVisibility(View.GONE);
                        getCategoryTypeSpinner(AddExpenseActivity.this).setVisibility(View.GONE);
                        getAddNoteLabel(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        getExpenseNoteET(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        // Recurring setup is offered only for new entries. On edit, it is hidden
                        // and its flag is cleared.
                        if (!isPerformUpdate(AddExpenseActivity.this)) {
                            getRecurringIcon(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            getRecurringFlagTV(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        } else {
                            getRecurringIcon(AddExpenseActivity.this).setVisibility(View.GONE);
                            getRecurringFlagTV(AddExpenseActivity.this).setVisibility(View.GONE);
                            getRecurringFlagTV(AddExpenseActivity.this).setText("");
                            resetRecurringFlag(AddExpenseActivity.this);
                        }
                        if (typeValue.equalsIgnoreCase("CASHBACK")) {
                            setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.CASHBACK);
                            getExpenseNoteET(AddExpenseActivity.this).setHint("Cashback received for/from etc");
                            getAccountLabel(AddExpenseActivity.this).setText("Credit A/c");
                        } else if (typeValue.equalsIgnoreCase("REFUND")) {
                            setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.REFUND);
                            getExpenseNoteET(AddExpenseActivity.this).setHint("Refund received for/from etc");
                            getAccountLabel(AddExpenseActivity.this).setText("Credit A/c");
                        } else {
                            setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.EXPENSE);
                            getExpenseNoteET(AddExpenseActivity.this).setHint("Name of shop, brand or product");
                            getAccountLabel(AddExpenseActivity.this).setText("Debit A/c");
                        }
                        invokeRefreshPrimaryAccountListForCurrentTransactionType(AddExpenseActivity.this);
                        invokeRefreshNoteDropDownList(AddExpenseActivity.this);
                        String prevCategoryStr;
                        if (!getExpenseNoteET(AddExpenseActivity.this).getText().toString().isEmpty()) {
                            prevCategoryStr = getDatabaseManager(AddExpenseActivity.this).fetchCategoryFromMerchantMapping(
                                    getExpenseNoteET(AddExpenseActivity.this).getText().toString(), true
                            );
                        } else {
                            prevCategoryStr = "";
                        }
                        // A category from the merchant mapping fills the picker only when no
                        // category is set, so a user's choice is never replaced here.
                        if (!prevCategoryStr.isEmpty() && getCategoryPickerET(AddExpenseActivity.this).getText().toString().isEmpty()) {
                            getCategoryPickerET(AddExpenseActivity.this).setText(prevCategoryStr);
                        }
                        // This undoes the "note, " prefix that the INCOME, ATM/Cash and Credit
                        // Card/Wallet branches add to the tags. With note "Salary" and tags
                        // "Salary, #work", removing "Salary," and trimming leaves "#work". Only
                        // the text with a trailing comma is removed, so a tag equal to the note
                        // without a comma stays.
                        if (getExtraInfoTagsEditText(AddExpenseActivity.this).getVisibility() == View.VISIBLE) {
                            if (getExtraInfoTagsEditText(AddExpenseActivity.this).getText().toString().contains(getExpenseNoteET(AddExpenseActivity.this).getText().toString() + ",")) {
                                getExtraInfoTagsEditText(AddExpenseActivity.this).setText(
                                        getExtraInfoTagsEditText(AddExpenseActivity.this).getText().toString().replace(
                                                getExpenseNoteET(AddExpenseActivity.this).getText().toString() + ",", ""
                                        ).trim()
                                );
                            }
                        } else {
                            if (getExtraInfoTagsTextView(AddExpenseActivity.this).getText().toString().contains(getExpenseNoteET(AddExpenseActivity.this).getText().toString() + ",")) {
                                getExtraInfoTagsTextView(AddExpenseActivity.this).setText(
                                        getExtraInfoTagsTextView(AddExpenseActivity.this).getText().toString().replace(
                                                getExpenseNoteET(AddExpenseActivity.this).getText().toString() + ",", ""
                                        ).trim()
                                );
                            }
                        }
                        // For a new cashback or refund still on account position 0, the account
                        // picker opens once. markAccountSelectionDone stops it from opening again
                        // on later type changes.
                        if (!isPerformUpdate(AddExpenseActivity.this) && (typeValue.equalsIgnoreCase("REFUND") || typeValue.equalsIgnoreCase("CASHBACK"))) {
                            try {
                                if (getAccountSpinner(AddExpenseActivity.this).getSelectedItemPosition() == 0 && !isAccountSelectionDone(AddExpenseActivity.this)) {
                                    markAccountSelectionDone(AddExpenseActivity.this);
                                    Utils.showToast(getApplicationContext(), "Select Credited Account");
                                    getAccountSpinner(AddExpenseActivity.this).performClick();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        invokeRefreshAccountBalanceViews(AddExpenseActivity.this);
                        break;
                    case "TRANSFER":
                        // The current type is read before the khata reset and the list refresh.
                        // This lets the subtype reflect what the screen held when TRANSFER was
                        // picked. Incoming types map to TRANSFER IN. An edit with no matching type
                        // opens as TRANSFER OUT. A new entry with no matching type defaults to
                        // SELF TRANSFER.
                        TransactionTypeEnum currentType = getTransactionType(AddExpenseActivity.this);
                        invokeResetKhataModeForStandardTransactions(AddExpenseActivity.this);
                        invokeRefreshPrimaryAccountList(AddExpenseActivity.this);
                        invokeSetStandardCategoryTypeAdapter(AddExpenseActivity.this);
                        getCategoryPickerET(AddExpenseActivity.this).setVisibility(View.GONE);
                        getAddCategoryLabel(AddExpenseActivity.this).setVisibility(View.GONE);
                        getAddNoteLabel(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        getExpenseNoteET(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        categoryTypeLabel.setVisibility(View.VISIBLE);
                        getCategoryTypeSpinner(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        getRecurringIcon(AddExpenseActivity.this).setVisibility(View.GONE);
                        getRecurringFlagTV(AddExpenseActivity.this).setVisibility(View.GONE);
                        getRecurringFlagTV(AddExpenseActivity.this).setText("");
                        resetRecurringFlag(AddExpenseActivity.this);
                        if (currentType == TransactionTypeEnum.WALLET_TRANSFER_IN || currentType == TransactionTypeEnum.CASHBACK || currentType == TransactionTypeEnum.REFUND || currentType == TransactionTypeEnum.INCOME) {
                            invokeSetCategoryTypeSelection(AddExpenseActivity.this, "TRANSFER IN");
                        } else if (currentType == TransactionTypeEnum.TYPE_CREDIT_CARD) {
                            invokeSetCategoryTypeSelection(AddExpenseActivity.this, "Credit Card Payment");
                        } else if (currentType == TransactionTypeEnum.WALLET_RECHARGE) {
                            invokeSetCategoryTypeSelection(AddExpenseActivity.this, "WALLET RECHARGE");
                        } else if (currentType == TransactionTypeEnum.TRANSFER) {
                            invokeSetCategoryTypeSelection(AddExpenseActivity.this, "TRANSFER OUT");
                        } else if (isPerformUpdate(AddExpenseActivity.this)) {
                            invokeSetCategoryTypeSelection(AddExpenseActivity.this, "TRANSFER OUT");
                        } else {
                            invokeSetCategoryTypeSelection(AddExpenseActivity.this, "SELF TRANSFER");
                        }
                        break;
                    case "INCOME":
                        invokeResetKhataModeForStandardTransactions(AddExpenseActivity.this);
                        getCategoryPickerET(AddExpenseActivity.this).setVisibility(View.GONE);
                        getAddCategoryLabel(AddExpenseActivity.this).setVisibility(View.GONE);
                        setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.INCOME);
                        invokeRefreshPrimaryAccountList(AddExpenseActivity.this);
                        getRecurringIcon(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        getRecurringFlagTV(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        categoryTypeLabel.setVisibility(View.GONE);
                        getCategoryTypeSpinner(AddExpenseActivity.this).setVisibility(View.GONE);
                        getAddNoteLabel(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        getExpenseNoteET(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                        getExpenseNoteET(AddExpenseActivity.this).setHint("Income source, type etc");
                        getAccountLabel(AddExpenseActivity.this).setText("Credit A/c");
                        invokeRefreshNoteDropDownList(AddExpenseActivity.this);
                        try {
                            if (getExtraInfoTagsEditText(AddExpenseActivity.this).getVisibility() == View.VISIBLE) {
                                // The note is prepended to the tags as "note, tags" only when the
                                // note is non-empty and not already inside the tags, so switching
                                // types back and forth does not stack copies. With note "Rent" and
                                // tags "#home", the result is "Rent, #home".
                                if (!getExtraInfoTagsEditText(AddExpenseActivity.this).getText().toString().contains(getExpenseNoteET(AddExpenseActivity.this).getText().toString()) && !getExpenseNoteET(AddExpenseActivity.this).getText().toString().isEmpty()) {
                                    getExtraInfoTagsEditText(AddExpenseActivity.this).setText(
                                            getExpenseNoteET(AddExpenseActivity.this).getText().toString() + ", " + getExtraInfoTagsEditText(AddExpenseActivity.this).getText().toString()
                                    );
                                }
                            } else {
                                if (!getExtraInfoTagsTextView(AddExpenseActivity.this).getText().toString().contains(getExpenseNoteET(AddExpenseActivity.this).getText().toString()) && !getExpenseNoteET(AddExpenseActivity.this).getText().toString().isEmpty()) {
                                    getExtraInfoTagsTextView(AddExpenseActivity.this).setText(
                                            getExpenseNoteET(AddExpenseActivity.this).getText().toString() + ", " + getExtraInfoTagsTextView(AddExpenseActivity.this).getText().toString()
                                    );
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        invokeRefreshAccountBalanceViews(AddExpenseActivity.this);
                        break;
                    case "KHATA ENTRY":
                    case "LOAN":
                        // If an edited record cannot take a khata mapping, the spinner is moved
                        // back to TRANSFER at position 2, which triggers this listener again. The
                        // return skips the label colour refresh for this pass only.
                        if (isPerformUpdate(AddExpenseActivity.this) && !canUseKhataForTransaction(AddExpenseActivity.this)) {
                            Utils.showToast(getApplicationContext(), Utils.labelForKhataAccounts(AddExpenseActivity.this) + " mapping is not allowed for this transaction type");
                            getTransferTypeSpinner(AddExpenseActivity.this).setSelection(2);
                            return;
                        } else {
                            markKhataTransaction(AddExpenseActivity.this);
                            invokeRefreshPrimaryAccountList(AddExpenseActivity.this);
                            getCategoryPickerET(AddExpenseActivity.this).setVisibility(View.GONE);
                            getAddCategoryLabel(AddExpenseActivity.this).setVisibility(View.GONE);
                            categoryTypeLabel.setVisibility(View.VISIBLE);
                            getCategoryTypeSpinner(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            getAddNoteLabel(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            getExpenseNoteET(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            getExpenseNoteET(AddExpenseActivity.this).setHint("Transaction description");
                            getRecurringIcon(AddExpenseActivity.this).setVisibility(View.GONE);
                            getRecurringFlagTV(AddExpenseActivity.this).setVisibility(View.GONE);
                            getRecurringFlagTV(AddExpenseActivity.this).setText("");
                            resetRecurringFlag(AddExpenseActivity.this);
                            // With no khata accounts, the dialog is shown and the method returns
                            // before the khata subtype adapter is installed. The category spinner
                            // keeps its previous adapter.
                            if (KhataManager.getAllKhataAccounts(AddExpenseActivity.this).isEmpty()) {
                                Utils.addAccountDialog(AddExpenseActivity.this, Utils.labelForKhataAccounts(AddExpenseActivity.this).toUpperCase());
                                Utils.showToastLong(getApplicationContext(), "No valid account found");
                                return;
                            }
                            ArrayAdapter<String> khataTypeAdapter = new ArrayAdapter<>(
                                    AddExpenseActivity.this,
                                    R.layout.row_spinner_item, getKhataSubtypeValues(AddExpenseActivity.this)
                            );
                            khataTypeAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
                            getCategoryTypeSpinner(AddExpenseActivity.this).setAdapter(khataTypeAdapter);
                            // An edit derives the khata subtype from the stored type. A new entry
                            // starts on the first subtype and is treated as TRANSFER.
                            if (isPerformUpdate(AddExpenseActivity.this)) {
                                invokeSetKhataSubtypeBasedOnTransactionType(AddExpenseActivity.this);
                            } else {
                                getCategoryTypeSpinner(AddExpenseActivity.this).setSelection(0);
                                setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.TRANSFER);
                            }
                            onKhataQuickActionRequested(AddExpenseActivity.this);
                            invokeRefreshAccountBalanceViews(AddExpenseActivity.this);
                        }
                        break;
                    case "ATM Withdrawal":
                    case "Cash Received":
                        invokeResetKhataModeForStandardTransactions(AddExpenseActivity.this);
                        disableAmountPicker(AddExpenseActivity.this);
                        getCategoryPickerET(AddExpenseActivity.this).setVisibility(View.GONE);
                        getAddCategoryLabel(AddExpenseActivity.this).setVisibility(View.GONE);
                        categoryTypeLabel.setVisibility(View.GONE);
                        getCategoryTypeSpinner(AddExpenseActivity.this).setVisibility(View.GONE);
                        if (typeValue.equalsIgnoreCase("ATM Withdrawal")) {
                            setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.ATM_WITHDRAWAL);
                            getAddNoteLabel(AddExpenseActivity.this).setVisibility(View.GONE);
                            getExpenseNoteET(AddExpenseActivity.this).setVisibility(View.GONE);
                            getAccountLabel(AddExpenseActivity.this).setText("Debit A/c");
                        } else {
                            setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.WALLET_TRANSFER_IN);
                            // Cash Received always uses the account at position 0 and locks the
                            // spinner. Every type change re-enables the spinner first.
                            getAccountSpinner(AddExpenseActivity.this).setSelection(0);
                            getAccountSpinner(AddExpenseActivity.this).setEnabled(false);
                            getAddNoteLabel(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            getExpenseNoteET(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            getExpenseNoteET(AddExpenseActivity.this).setHint("Received from, purpose etc");
                            getAccountLabel(AddExpenseActivity.this).setText("A/c");
                        }
                        invokeRefreshPrimaryAccountList(AddExpenseActivity.this);
                        getRecurringIcon(AddExpenseActivity.this).setVisibility(View.GONE);
                        getRecurringFlagTV(AddExpenseActivity.this).setVisibility(View.GONE);
                        getRecurringFlagTV(AddExpenseActivity.this).setText("");
                        resetRecurringFlag(AddExpenseActivity.this);
                        try {
                            if (getExtraInfoTagsEditText(AddExpenseActivity.this).getVisibility() == View.VISIBLE) {
                                if (!getExtraInfoTagsEditText(AddExpenseActivity.this).getText().toString().contains(getExpenseNoteET(AddExpenseActivity.this).getText().toString()) && !getExpenseNoteET(AddExpenseActivity.this).getText().toString().isEmpty()) {
                                    getExtraInfoTagsEditText(AddExpenseActivity.this).setText(
                                            getExpenseNoteET(AddExpenseActivity.this).getText().toString() + ", " + getExtraInfoTagsEditText(AddExpenseActivity.this).getText().toString()
                                    );
                                }
                            } else {
                                if (!getExtraInfoTagsTextView(AddExpenseActivity.this).getText().toString().contains(getExpenseNoteET(AddExpenseActivity.this).getText().toString()) && !getExpenseNoteET(AddExpenseActivity.this).getText().toString().isEmpty()) {
                                    getExtraInfoTagsTextView(AddExpenseActivity.this).setText(
                                            getExpenseNoteET(AddExpenseActivity.this).getText().toString() + ", " + getExtraInfoTagsTextView(AddExpenseActivity.this).getText().toString()
                                    );
                                }
                            }
                            // Unlike the other prompts, the ATM prompt has no one-time flag. It
                            // opens each time a new ATM Withdrawal is picked while the account is
                            // at position 0.
                            if (!isPerformUpdate(AddExpenseActivity.this) && typeValue.equalsIgnoreCase("ATM Withdrawal") && (getAccountSpinner(AddExpenseActivity.this).getSelectedItemPosition() == 0)) {
                                Utils.showToast(getApplicationContext(), "Select Debited Account");
                                getAccountSpinner(AddExpenseActivity.this).performClick();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        invokeRefreshAccountBalanceViews(AddExpenseActivity.this);
                        break;
                }
                refreshAccountRoleLabelColors(AddExpenseActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        categoryTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String subtype = parent.getAdapter().getItem(position).toString();
                String currentAction = "";
                getAccountLabel2(AddExpenseActivity.this).setVisibility(View.GONE);
                getAccountSpinner2(AddExpenseActivity.this).setVisibility(View.GONE);
                switch (subtype) {
                    case "YOU GAVE":
                        // YOU GAVE and YOU RECEIVED act only in khata mode. Otherwise they leave
                        // the type and labels unchanged.
                        if (isKhataTransactionOf(AddExpenseActivity.this)) {
                            setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.TRANSFER);
                            getExpenseNoteET(AddExpenseActivity.this).setHint("Money given to (person/purpose)");
                            currentAction = "Debited";
                            getAccountLabel(AddExpenseActivity.this).setText("Debit A/c\n");
                            getAccountLabel2(AddExpenseActivity.this).setText("Credit A/c\n(" + Utils.labelForKhataAccounts(AddExpenseActivity.this) + ')');
                            getAccountLabel2(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            getAccountSpinner2(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            invokeSetupKhataAccountSpinner(AddExpenseActivity.this);
                        }
                        break;
                    case "YOU RECEIVED":
                        if (isKhataTransactionOf(AddExpenseActivity.this)) {
                            setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.WALLET_TRANSFER_IN);
                            getExpenseNoteET(AddExpenseActivity.this).setHint("Money received from (person/purpose)");
                            currentAction = "Credited";
                            getAccountLabel(AddExpenseActivity.this).setText("Credit A/c\n");
                            getAccountLabel2(AddExpenseActivity.this).setText("Debit A/c\n(" + Utils.labelForKhataAccounts(AddExpenseActivity.this) + ')');
                            getAccountLabel2(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            getAccountSpinner2(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            invokeSetupKhataAccountSpinner(AddExpenseActivity.this);
                        }
                        break;
                    case "TRANSFER OUT":
                        setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.TRANSFER);
                        getExpenseNoteET(AddExpenseActivity.this).setHint("Recipient name, purpose etc");
                        currentAction = "Debited";
                        getAccountLabel(AddExpenseActivity.this).setText("Debit A/c");
                        break;
                    case "TRANSFER IN":
                        setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.WALLET_TRANSFER_IN);
                        getExpenseNoteET(AddExpenseActivity.this).setHint("Money received from, purpose etc");
                        currentAction = "Credited";
                        getAccountLabel(AddExpenseActivity.this).setText("Credit A/c");
                        break;
                    case "SELF TRANSFER":
                        // An edit cannot become a self transfer. The selection is moved back to
                        // TRANSFER OUT, and the return skips the prompt and refreshes for this
                        // pass.
                        if (isPerformUpdate(AddExpenseActivity.this)) {
                            Utils.showToastLong(getApplicationContext(), "This transaction can not be changed to Self Transfer");
                            invokeSetCategoryTypeSelection(AddExpenseActivity.this, "TRANSFER OUT");
                            return;
                        } else {
                            setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.TRANSFER_SELF);
                            getExpenseNoteET(AddExpenseActivity.this).setHint("Purpose of Transfer etc");
                            currentAction = "Debited & Credited";
                            getAccountLabel(AddExpenseActivity.this).setText("Debit A/c");
                            getAccountSpinner2(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            getAccountLabel2(AddExpenseActivity.this).setVisibility(View.VISIBLE);
                            getAccountLabel2(AddExpenseActivity.this).setText("Credit A/c");
                        }
                        break;
                    case "Credit Card Payment":
                    case "WALLET RECHARGE":
                        if (subtype.equalsIgnoreCase("WALLET RECHARGE")) {
                            setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.WALLET_RECHARGE);
                            getExpenseNoteET(AddExpenseActivity.this).setHint("Wallet name etc");
                        } else {
                            setTransactionType(AddExpenseActivity.this, TransactionTypeEnum.TYPE_CREDIT_CARD);
                            getExpenseNoteET(AddExpenseActivity.this).setHint("Credit card bank name etc");
                        }
                        currentAction = "Debited";
                        getAccountLabel(AddExpenseActivity.this).setText("Debit A/c");
                        try {
                            if (getExtraInfoTagsEditText(AddExpenseActivity.this).getVisibility() == View.VISIBLE) {
                                if (!getExtraInfoTagsEditText(AddExpenseActivity.this).getText().toString().contains(getExpenseNoteET(AddExpenseActivity.this).getText().toString()) && !getExpenseNoteET(AddExpenseActivity.this).getText().toString().isEmpty()) {
                                    getExtraInfoTagsEditText(AddExpenseActivity.this).setText(
                                            getExpenseNoteET(AddExpenseActivity.this).getText().toString() + ", " + getExtraInfoTagsEditText(AddExpenseActivity.this).getText().toString()
                                    );
                                }
                            } else {
                                if (!getExtraInfoTagsTextView(AddExpenseActivity.this).getText().toString().contains(getExpenseNoteET(AddExpenseActivity.this).getText().toString()) && !getExpenseNoteET(AddExpenseActivity.this).getText().toString().isEmpty()) {
                                    getExtraInfoTagsTextView(AddExpenseActivity.this).setText(
                                            getExpenseNoteET(AddExpenseActivity.this).getText().toString() + ", " + getExtraInfoTagsTextView(AddExpenseActivity.this).getText().toString());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                refreshAccountRoleLabelColors(AddExpenseActivity.this);
                if (!isPerformUpdate(AddExpenseActivity.this)) {
                    // The account prompt runs only for new entries, only when a subtype set an
                    // action, never for TRANSFER OUT, and only once. It is also skipped when
                    // Utils.isCashTransferPresent reports a TRANSFER cash entry.
                    if (!currentAction.isEmpty() && !subtype.equalsIgnoreCase("TRANSFER OUT")) {
                        try {
                            if (!Utils.isCashTransferPresent(getApplicationContext(), "TRANSFER") && getAccountSpinner(AddExpenseActivity.this).getSelectedItemPosition() == 0 && !isAccountSelectionDone(AddExpenseActivity.this)) {
                                markAccountSelectionDone(AddExpenseActivity.this);
                                Utils.showToast(getApplicationContext(), "Select " + currentAction + " Account");
                                getAccountSpinner(AddExpenseActivity.this).performClick();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                invokeRefreshNoteDropDownList(AddExpenseActivity.this);
                invokeRefreshAccountBalanceViews(AddExpenseActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // This builds the final timestamp from the fields filled by whichever branch ran. The
        // calendar was cleared earlier, so no leftover fields affect the result. In edit mode the
        // fields were split out of the stored time in the same time zone, so the original
        // millisecond value comes back unchanged.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, milliSecond);
        selectedTimeInMillis = calendar.getTimeInMillis();
        datePickerET.setText(formatDate(selectedTimeInMillis));

        // The amount picker opens on its own only for new entries, and only when
        // Utils.isUserAuthorised passes.
        if (Utils.isUserAuthorised(getApplicationContext()) && !isPerformUpdate) {
            AmountPickerFragment pickerFragment = new AmountPickerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "Amount");
            bundle.putString("currency", currency);
            pickerFragment.setArguments(bundle);
            pickerFragment.show(getSupportFragmentManager(), "amountPicker");
        }
        // TYPE_NULL keeps the soft keyboard away, so the amount and category come only from their
        // pickers.
        amountPickerET.setInputType(InputType.TYPE_NULL);
        categoryPickerET.setInputType(InputType.TYPE_NULL);
        amountPickerET.setOnClickListener(this);
        categoryPickerET.setOnClickListener(this);
        addDateLabelIcon.setOnClickListener(this);
        recurringIcon.setOnClickListener(this);
        datePickerET.setOnClickListener(this);
        addButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        expenseNoteET.setOnClickListener(this);
        amountPickerET.setOnFocusChangeListener(new AddExpenseFocusListener(this, 1));
        categoryPickerET.setOnFocusChangeListener(new AddExpenseFocusListener(this, 2));
        amountPickerET.setOnTouchListener(new AddExpenseTouchListener(
                this, transferTypeLabel, categoryTypeLabel, 6));
        extraInfoTagsBtnTV.setOnClickListener(new AddExpenseClickListener(this, 5));

        extraInfoTagsET.setOnFocusChangeListener(new AddExpenseFocusListener(this, 0));
        extraInfoTagsET.setOnTouchListener(new AddExpenseTouchListener(
                this, transferTypeLabel, categoryTypeLabel, 0));
        extraInfoTagsET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // before <= count means the edit kept or grew the text. A deletion, such as
                // removing a '#' (before 1, count 0), sets the flag false, so backspacing over a
                // '#' does not reopen the tag picker.
                setShowTagPopup(AddExpenseActivity.this, before <= count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The tag start is reset on every change and set again only when the character
                // just before the cursor is '#'. For "lunch #" with the cursor at 7, the character
                // at 6 is '#', so the start index becomes 6.
                setTagStartIndex(AddExpenseActivity.this, -1);

                // A '#' just typed opens the tag picker
                if ((getExtraInfoTagsEditText(AddExpenseActivity.this).getSelectionStart() > 0) &&
                        (s.toString().charAt(getExtraInfoTagsEditText(AddExpenseActivity.this).getSelectionStart() - 1) == '#')) {

                    if (getShowTagPopup(AddExpenseActivity.this)) {
                        setTagStartIndex(AddExpenseActivity.this,
                                getExtraInfoTagsEditText(AddExpenseActivity.this).getSelectionStart() - 1);
                        invokeShowTagsDialog(AddExpenseActivity.this);
                    }
                }
            }
        });


        categoryPickerET.setOnTouchListener(new AddExpenseTouchListener(
                this, transferTypeLabel, categoryTypeLabel, 1));
        expenseNoteET.setOnEditorActionListener((v, actionId, event) -> onExpenseNoteEditorAction(v, actionId, event));
        expenseNoteET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The category is filled automatically only for expense, cashback and refund. The
                // bill checkbox refreshes after every note change, whatever the type.
                if ((getTransactionType(AddExpenseActivity.this) == TransactionTypeEnum.EXPENSE) || (getTransactionType(AddExpenseActivity.this) == TransactionTypeEnum.CASHBACK)
                        || (getTransactionType(AddExpenseActivity.this) == TransactionTypeEnum.REFUND)) {
                    String prevCategoryStr;
                    // Notes of three or more characters call the merchant lookup with false, and
                    // shorter ones with true. A non-empty result replaces the category.
                    if (s.toString().length() >= 3) {
                        prevCategoryStr = getDatabaseManager(AddExpenseActivity.this).fetchCategoryFromMerchantMapping(s.toString(), false);
                    } else {
                        prevCategoryStr = getDatabaseManager(AddExpenseActivity.this).fetchCategoryFromMerchantMapping(s.toString(), true);
                    }
                    if (!prevCategoryStr.isEmpty()) {
                        getCategoryPickerET(AddExpenseActivity.this).setText(prevCategoryStr);
                    }
                }
                invokeRefreshBillUpdateCB(AddExpenseActivity.this);
            }
        });
        expenseNoteET.setOnTouchListener(new AddExpenseTouchListener(
                this, transferTypeLabel, categoryTypeLabel, 2));
        frequencySpinner.setOnTouchListener(new AddExpenseTouchListener(
                this, transferTypeLabel, categoryTypeLabel, 3));
        transferTypeSpinner.setOnTouchListener(new AddExpenseTouchListener(
                this, transferTypeLabel, categoryTypeLabel, 4));
        categoryTypeSpinner.setOnTouchListener(new AddExpenseTouchListener(
                this, transferTypeLabel, categoryTypeLabel, 5));

        // The first-open event is logged once per install. The flag is written before logging, so
        // a logging failure does not repeat the event.
        if (!DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("addEXActivityShown", false)) {
            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("addEXActivityShown", true).apply();
            Utils.logChurnEvent(getApplicationContext(), "add ex opened");
            try {
                mFirebaseAnalytics.logEvent("AEAShown", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This runs last, after all labels and selections above have been set.
        applyAccountRoleLabelColors();
    }

}
