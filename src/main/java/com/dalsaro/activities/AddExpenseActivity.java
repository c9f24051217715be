package com.dalsaro.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalsaro.adapter.DialogAllExpensesAdapter;
import com.dalsaro.adapter.DialogTransferAdapter;
import com.dalsaro.adapter.ListDropDownAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.maltaisn.icondialog.IconDialog;
import java.util.ArrayList;
import java.util.Arrays;

public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener, DatePickerFragment.OnDateValueSelectedListener, TimePickerDialog.OnTimeSetListener, CategoryPickerFragment.OnCategoryItemClickListener, IconDialog.Callback, View.OnClickListener, ResponseListener {

    private static final String KHATA_ADD_ACCOUNT_LABEL = "+ add account";
    private static final int PERMISSION_REQUEST_CODE = 101;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 102;

    private ImageView recurringIcon;
    private TextView moreHideShowTV;
    private ImageView deleteTrxnIV;
    private EditText amountPickerET;
    private EditText datePickerET;
    private TextView addNoteLabel;
    private EditText extraInfoTagsET;
    private TextView extraInfoTagsBtnTV;
    private TextView extraInfoTagsTV;
    private EditText categoryPickerET;
    private TextView addCategoryLabel;
    private RelativeLayout extraRL;
    private RelativeLayout addExpenseRelLay;
    private Spinner categoryTypeSpinner;
    private Spinner transferTypeSpinner;
    private TextView backButtonTV;
    private CheckBox billUpdateCB;
    private AutoCompleteTextView expenseNoteET;
    private LinearLayout AddButtonHolder;
    private ArrayList<String> transferTypeSpinnerValues;
    private Transaction transaction;
    private Transfers transfers;
    private Bills matchingBill;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TransactionTypeEnum transactionType;
    private DatabaseManager databaseManager = null;
    private TextView account_label, account_label2;
    private Spinner accountSpinner, accountSpinner2, frequencySpinner;
    private ListDropDownAdapter adapterAccounts;

    private ArrayList<String> accountArrayList;
    private ArrayList<String> accountBankArrayList;
    private TextView recurringFlagTV;
    private TextView addFrequencyLabel;
    private int recurringFlag = 0;
    private int recurringCount = -1;
    private boolean khataDialogShown = false;
    private final String[] frequencySpinnerValues = {"No", "Daily", "Weekly", "Monthly", "Every 3 months", "Every 6 months", "Yearly"};
    private int primaryColor, subTextColor;
    private ScrollView addExpenseSV;
    private final ArrayList<String> categorySpinnerValues = new ArrayList<>(Arrays.asList("SELF TRANSFER","TRANSFER OUT", "TRANSFER IN","Credit Card Payment","WALLET RECHARGE"));
    private final ArrayList<String> khataSubtypeValues = new ArrayList<>(Arrays.asList("YOU GAVE", "YOU RECEIVED"));
    private boolean isKhataTransaction = false;
    private boolean isKhataQuickAction = false;
    private boolean lockKhataTypeSelectors = false;
    private boolean shouldPrefillKhataPrimaryAccount = false;
    private String khataQuickActionType = "TRANSFER";
    private String khataQuickActionPrimaryBank = "";
    private String khataQuickActionPrimaryAccount = "";
    private boolean khataDataReceiverRegistered = false;
    private String selectedKhataBankName = "";
    private String selectedKhataAccount = "";
    private String originalKhataMapping = "";
    private String originalNoteForKhataMapping = "";

    private TextView txtExpenseImageCount;
    private Dialog recurringDialog;
    private int year, month, day, hour, minute, second, milliSecond, transactionId;
    private long selectedTimeInMillis;
    private final String[] accountTypes = {"Cash", "Coupon"};
    private float mPreviousAmount = 0;
    private int amountDialogCounter = 0;
    private CashInFlow cihEntry;
    private String formattedAmountString;
    private String defCurrency;
    private boolean saveAndClose = true;
    private int tagStartIndex = -1;
    private ArrayList<String> tagsArrayList;
    private String selectedCategory;
    private int cursorPostion = 0;
    private float updatedAmount = 0;
    private boolean primaryAccountListIncludesKhata = false;
    private boolean dontShowAmountPicker = false;
    private boolean showTagPopup = true;
    private DialogAllExpensesAdapter expensesAdapter = null;
    private DialogTransferAdapter transferAdapter = null;
    private String imagePathForCamera = "";

    private boolean isFromCategoryDetailActivity;

    private TextView dummyTV;

    private String currency = "INR";
    private String profile;
    private ArrayList<String> imagePathList = new ArrayList<>();
    private ArrayList<String> deletedImagePathList = new ArrayList<>();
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

    private boolean isPerformUpdate;
    private boolean accountSelectionDone = false;
    private boolean calledFomWidget = false;

    // Re-runs the khata entry flow when a khata is created elsewhere (or the event type is unknown)
    private final BroadcastReceiver khataDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and any action other than the khata-changed broadcast.
            if (intent == null || !"khataDataChangedIntent".equals(intent.getAction())) {
                return;
            }
            String eventType = intent.getStringExtra("khataChangeEventType");
            // A missing event type falls through and still retriggers the flow.
            if (eventType != null && !eventType.equalsIgnoreCase("khataCreated")) {
                return;
            }
            retriggerKhataEntryTypeFlow();
        }
    };

    /**
     * Builds one CashInFlow row from a manual entry and inserts it. moreInfo and bankName must be
     * non-null, since both are dereferenced. The row keeps the raw bankName for filtering but may
     * store a different bank label.
     */
    private void addDataToCIHTable(DatabaseManager databaseManager, String smsRef, float amountFloat, String date, String acName, long timeInMillis, String currencyCode, int month, int year, String day, String bankName, String moreInfo, float balanceFloat, int templateId, TransactionTypeEnum assetTransactionTypeEnum) {
        CashInFlow cashInFlowObj = new CashInFlow();
        cashInFlowObj.setAmount(amountFloat);
        // The currency-neutral amount comes from the updatedAmount field, not from amountFloat, so
        // the caller must set that field before calling.
        cashInFlowObj.setCurrencyNeutralAmount(updatedAmount);
        cashInFlowObj.setCurrency(Utils.getCanonicalCurrencyCode(getApplicationContext(), currencyCode));
        cashInFlowObj.setAccount(acName);
        cashInFlowObj.setDate(date);
        if (assetTransactionTypeEnum == TransactionTypeEnum.ATM_WITHDRAWAL) {
            cashInFlowObj.setAtmRef("ATM Withdrawal");
            cashInFlowObj.setType("ATMWDL");
            // Appends the #atm tag only if it is missing in any case, so repeat saves never
            // duplicate it. This must run before the tags are extracted below, so the tag reaches
            // the tags CSV and the filter check.
            if (!moreInfo.toLowerCase().contains("#atm")) moreInfo = moreInfo.concat(" #atm");
        } else if (assetTransactionTypeEnum == TransactionTypeEnum.INCOME) {
            cashInFlowObj.setAtmRef(smsRef);
            cashInFlowObj.setType("Cash Transfer Income");
            // The preference is only ever switched on here, never off. Once it is true, the lookup
            // is skipped on later entries.
            boolean isCIHFilterEnabled = DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("prefExcludeCIHFromReports", false);
            if (!isCIHFilterEnabled) {
                // The existence check runs before this row is inserted. So it reflects only
                // entries already stored, and the preference flips to true only when this is the
                // first cash income or received entry.
                boolean exists = databaseManager.isCashIncomeOrRecvExists();
                if (!exists) {
                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("prefExcludeCIHFromReports", true).apply();
                }
            }
        } else {
            cashInFlowObj.setAtmRef(smsRef);
            cashInFlowObj.setType("CASHRCVD");
            // The same one-way preference switch as the INCOME branch, applied to received cash.
            boolean isCIHFilterEnabled = DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("prefExcludeCIHFromReports", false);
            if (!isCIHFilterEnabled) {
                boolean exists = databaseManager.isCashIncomeOrRecvExists();
                if (!exists) {
                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("prefExcludeCIHFromReports", true).apply();
                }
            }
        }
        cashInFlowObj.setMoreInfo(moreInfo);
        cashInFlowObj.setTags(Utils.extractTagsCsv(moreInfo));
        cashInFlowObj.setTimeInMillis(timeInMillis);
        // Both timestamps take the same value, so sorting by either field orders this row the same
        // way.
        cashInFlowObj.setSmsTimeStamp(timeInMillis);
        cashInFlowObj.setMonth(month);
        cashInFlowObj.setYear(year);
        cashInFlowObj.setDay(day);
        // A "Cash" bank name in any case is stored as "ACCOUNT". The filter check below still
        // receives the original bankName.
        if (bankName.equalsIgnoreCase("Cash")) {
            cashInFlowObj.setBankName("ACCOUNT");
        } else {
            cashInFlowObj.setBankName(bankName);
        }
        // Runs after setTags, so the filter sees the final tags, including any #atm added above.
        int isTrxnFilteredOut = Utils.isAccountFilteredOut(getApplicationContext(), bankName, acName, cashInFlowObj.getTags());
        cashInFlowObj.setFilterOut(isTrxnFilteredOut);
        cashInFlowObj.setIsSeenByUser(true);
        cashInFlowObj.setTemplateId(templateId);
        cashInFlowObj.setHops("MNL");
        cashInFlowObj.setWalletbalance(balanceFloat);
        // Images are saved under names derived from timeInMillis. The returned file names are
        // stored, not the source paths.
        String imageFileNames = Utils.saveImagesAndGetFileNames(getApplicationContext(), imagePathList, timeInMillis);
        cashInFlowObj.setImagePath(imageFileNames);
        cashInFlowObj.setCity("");
        cashInFlowObj.setIsCreatedByUser(true);
        // Index 0 holds the custom month and index 1 the custom year, derived from the timestamp
        // and the given month and year.
        int[] updatedMonthYear = Utils.getUpdatedMonthYear(AddExpenseActivity.this, timeInMillis, month, year);
        cashInFlowObj.setCustomMonth(updatedMonthYear[0]);
        cashInFlowObj.setCustomYear(updatedMonthYear[1]);
        databaseManager.insertDataIntoCashInFlowTable(cashInFlowObj);
    }

}
