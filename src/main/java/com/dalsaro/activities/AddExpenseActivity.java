package com.dalsaro.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.TimePicker;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.adapter.DialogAllExpensesAdapter;
import com.dalsaro.adapter.DialogRecurringTransactionAdapter;
import com.dalsaro.adapter.DialogTagsAdapter;
import com.dalsaro.adapter.DialogTransferAdapter;
import com.dalsaro.adapter.ListDropDownAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.fragments.ExpenseImageFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.DividerItemDecoration;
import com.dalsaro.util.ImageCompression;
import com.dalsaro.util.KhataAutoMappingHelper;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.dalsaro.validator.AddTransactionValidator;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.maltaisn.icondialog.IconDialog;
import com.maltaisn.icondialog.data.Icon;
import com.maltaisn.icondialog.pack.IconPack;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

/**
 * This screen adds or edits an expense, income, transfer, cash entry or khata entry. The kind of
 * entry and whether it is new or edited come from the launching intent extras.
 */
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
    /**
     * Flag values 0 to 6 mean none, daily, weekly, monthly, every 3 months, every 6 months and
     * yearly. The count stays -1 until confirmed.
     */
    private int recurringFlag = 0;
    /**
     * total number of occurrences including the first; -1 means no limit was set, and each save
     * decrements it.
     */
    private int recurringCount = -1;
    /**
     * This is true from the moment the auto-mapping dialog is shown until its completion callback
     * resets it.
     */
    private boolean khataDialogShown = false;
    /**
     * Stored expense frequencies are matched against these exact strings when a record is edited.
     * Changing the text breaks the match for existing rows.
     */
    private final String[] frequencySpinnerValues = {"No", "Daily", "Weekly", "Monthly", "Every 3 months", "Every 6 months", "Yearly"};
    private int primaryColor, subTextColor;
    private ScrollView addExpenseSV;
    private final ArrayList<String> categorySpinnerValues = new ArrayList<>(Arrays.asList("SELF TRANSFER","TRANSFER OUT", "TRANSFER IN","Credit Card Payment","WALLET RECHARGE"));
    // Standard categories available in khata popups for "you gave/you received" flows.
    private final ArrayList<String> khataSubtypeValues = new ArrayList<>(Arrays.asList("YOU GAVE", "YOU RECEIVED"));
    /**
     * A Khata mapping is written only when this flag is set and selectedKhataBankName is
     * non-empty.
     */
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
    /**
     * Empty means the loaded entry had no khata mapping. Together with isKhataTransaction it gates
     * the similar-entry suggestions.
     */
    private String originalKhataMapping = "";
    private String originalNoteForKhataMapping = ""; // Store original note for comparison in updates

    private TextView txtExpenseImageCount;
    private Dialog recurringDialog;
    private int year, month, day, hour, minute, second, milliSecond, transactionId;
    /**
     * Time given to the record created by each move method, except moveExpenseToTransfer with
     * isTransfer set, which keeps the expense's own time.
     */
    private long selectedTimeInMillis;
    private final String[] accountTypes = {"Cash", "Coupon"};
    /**
     * The loaded amount, with its sign flipped for cashback and refund.
     */
    private float mPreviousAmount = 0;
    private int amountDialogCounter = 0;
    private CashInFlow cihEntry;
    private String formattedAmountString;
    private String defCurrency;
    private boolean saveAndClose = true;
    /**
     * -1 means no tag start position has been recorded.
     */
    private int tagStartIndex = -1;
    private ArrayList<String> tagsArrayList;
    private String selectedCategory;
    /**
     * Recomputed on every tag insert. It is the caret offset applied to the notes field.
     */
    private int cursorPostion = 0;
    /**
     * Currency neutral amount written to every moved record. moveExpenseToTransfer overwrites it
     * when isTransfer is set, so later moves in the same activity see that value.
     */
    private float updatedAmount = 0;
    private boolean primaryAccountListIncludesKhata = false;
    private boolean dontShowAmountPicker = false;
    private boolean showTagPopup = true;
    private DialogAllExpensesAdapter expensesAdapter = null;
    private DialogTransferAdapter transferAdapter = null;
    private String imagePathForCamera = "";

    private boolean isFromCategoryDetailActivity;

    private TextView dummyTV;

    /**
     * Passed to the amount conversion and the validator. defCurrency is used only for formatting
     * messages.
     */
    private String currency = "INR";
    private String profile;
    private ArrayList<String> imagePathList = new ArrayList<>();
    private ArrayList<String> deletedImagePathList = new ArrayList<>();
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
        boolean isTrxnFilteredOut = Utils.isAccountFilteredOut(getApplicationContext(), bankName, acName, cashInFlowObj.getTags());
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

    /**
     * inserts one manual expense, cashback or refund and, when recurring, its future copies; it
     * decrements recurringCount.
     */
    private void addDataToTransactionTable(DatabaseManager dbInstance, float amount, String originalText, String accountNumber, String category, String note, long smsReceivedTimeInMillis, String currency, int month, int year, String dayOfWeek, String bankName, boolean isCreatedByUser, String merchantDetails, float updatedBalance, boolean isMovedByUser, int templateId, int ackTemplateId) {

        if (recurringFlag > 0) {
            // recurring entries entered after 20:00 are moved back to 20:00 of the same day
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(smsReceivedTimeInMillis);
            cal.set(Calendar.HOUR_OF_DAY, 20);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // the first entry keeps its milliseconds and lands at 20:00:00 plus those
            // milliseconds; for example 21:15:30.250 becomes 20:00:00.250, while 19:59 is left
            // unchanged.
            if (cal.getTimeInMillis() < smsReceivedTimeInMillis)
                smsReceivedTimeInMillis = smsReceivedTimeInMillis % 1000 + cal.getTimeInMillis();
        }

        Transaction transaction = new Transaction();

        float actualAmount;
        float currencyNeutralAmount;
        String transactionType;

        // cashback and refund are stored as negative amounts; the currency-neutral value comes
        // from the updatedAmount field, not the amount parameter, so that field must be set before
        // this call.
        if (this.transactionType == TransactionTypeEnum.CASHBACK || this.transactionType == TransactionTypeEnum.REFUND) {
            actualAmount = -amount;
            currencyNeutralAmount = -updatedAmount;
            transactionType = this.transactionType == TransactionTypeEnum.CASHBACK ? "CASHBACK" : "REFUND";
        } else {
            actualAmount = amount;
            currencyNeutralAmount = updatedAmount;
            boolean isWalletAccount = Utils.isWalletAccount(dbInstance, bankName);
            transactionType = isWalletAccount ? "WALLET EXPENSE" : "EXPENSE";
        }

        transaction.setAmount(actualAmount);
        transaction.setCurrencyNeutralAmount(currencyNeutralAmount);
        transaction.setType(transactionType);
        transaction.setCurrency(Utils.getCanonicalCurrencyCode(getApplicationContext(), currency));
        transaction.setAccount(accountNumber);
        transaction.setDate(originalText);
        transaction.setCategory(category);
        transaction.setNote(note);
        transaction.setTimeInMillis(smsReceivedTimeInMillis);
        transaction.setSmsTimeStamp(smsReceivedTimeInMillis);
        transaction.setMonth(month);
        transaction.setYear(year);
        transaction.setDay(dayOfWeek);
        transaction.setBankName(bankName);
        transaction.setIsSeenByUser(true);
        transaction.setIsMovedByUser(isMovedByUser);

        // existing #recurring or #repeating tags are matched case-insensitively, so the tag is not
        // added twice; merchantDetails must not be null here.
        if (recurringFlag > 0) {
            if (merchantDetails.isEmpty())
                merchantDetails = "#recurring";
            else if (!merchantDetails.toLowerCase().contains("#recurring") && !merchantDetails.toLowerCase().contains("#repeating"))
                merchantDetails = merchantDetails + " #recurring";
            // the copies below are built with the same template id and the "MNL:REC" hops, so
            // change these values together.
            transaction.setTemplateId(987654324);
            transaction.setHops("MNL:REC");
        } else {
            transaction.setTemplateId(templateId);
            transaction.setHops("MNL");
        }
        // images are saved only for this first entry, keyed by the possibly adjusted time.
        transaction.setImagePath(Utils.saveImagesAndGetFileNames(getApplicationContext(), imagePathList, smsReceivedTimeInMillis));
        transaction.setMerchantDetails(merchantDetails);
        // tags are extracted after the recurring tag is appended, so #recurring also reaches the
        // tags and the filter check below.
        String plainText = Utils.extractTagsCsv(merchantDetails);
        transaction.setTags(plainText);
        transaction.setAckTemplateId(ackTemplateId);
        boolean shouldKeepFiltered = Utils.isAccountFilteredOut(this, bankName, accountNumber, plainText);
        transaction.setFilterOut(shouldKeepFiltered);
        transaction.setIsCreatedByUser(isCreatedByUser);
        transaction.setWalletbalance(updatedBalance);
        transaction.setCity("");
        transaction.setIsUserDefinedMapping(true);
        int[] monthYear = Utils.getUpdatedMonthYear(this, smsReceivedTimeInMillis, month, year);
        transaction.setCustomMonth(monthYear[0]);
        transaction.setCustomYear(monthYear[1]);
        dbInstance.insertDataIntoTransactionTable(transaction);

        if (Utils.hasHashTag(plainText, "#subscription")) {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getApplicationContext());
            // the note serves as the subscription name, and an entry is only written when no
            // subscription with that name and time exists.
            if (!databaseManager.isSubscriptionExists(getApplicationContext(), note, "", smsReceivedTimeInMillis)) {
                dbInstance.deleteAndinsertDataIntoSubscriptionTable(dbInstance.createSubscriptionEntry(note, note, "", "", smsReceivedTimeInMillis, smsReceivedTimeInMillis, 1, bankName, accountNumber, 0L, 0f, amount, currency, 2));
            }
        }

        // recurringCount counts the entry just inserted, so N occurrences give one insert here
        // plus N-1 copies below; the default of -1 drops to -2, and then no copies are made.
        recurringCount--;

        if (recurringFlag > 0 && recurringCount > 0) {
            String _format = "dd-MMM-yyyy";

            SimpleDateFormat dateFormat = new SimpleDateFormat(_format, Locale.getDefault());
            Calendar calendar = Calendar.getInstance();

            Transaction transactionEntry;
            ArrayList<Transaction> transactionList = new ArrayList<>();
            // recurringFlag values 1 to 6 mean daily, weekly, monthly, quarterly, half-yearly and
            // yearly, matching askNumberOfEntries; any other value makes no copies.
            switch (recurringFlag) {
                case 1:
                    long copiedIn = smsReceivedTimeInMillis;
                    for (int i = 0; i < recurringCount; i++) {
                        // daily and weekly copies step by fixed milliseconds from the adjusted
                        // first time, not by calendar days.
                        copiedIn = copiedIn + (24 * 60 * 60 * 1000);
                        originalText = dateFormat.format(copiedIn);
                        calendar.setTimeInMillis(copiedIn);
                        month = calendar.get(Calendar.MONTH);
                        year = calendar.get(Calendar.YEAR);
                        // the day name is the short name in the default locale, upper-cased, for
                        // example "MON" in English.
                        String vvDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
                        // every copy reuses the sign, type and filter flag worked out for the
                        // first entry; none of these is evaluated again per date.
                        transactionEntry = dbInstance.createTransactionEntry(note, originalText, bankName, accountNumber, category, copiedIn, currency, smsReceivedTimeInMillis, vvDay, actualAmount, month, year, 987654324, transactionType, merchantDetails, "", "", "", "", -999, currencyNeutralAmount, false, -1, shouldKeepFiltered);
                        transactionEntry.setIsSeenByUser(true);
                        transactionEntry.setIsMovedByUser(false);
                        transactionEntry.setIsCreatedByUser(true);
                        transactionEntry.setIsUserDefinedMapping(true);
                        transactionEntry.setHops("MNL:REC");
                        transactionList.add(transactionEntry);
                    }
                    // analytics failures are swallowed so they cannot stop the copies from being
                    // inserted.
                    try {
                        mFirebaseAnalytics.logEvent("addRecurringDaily", null);
                    } catch (Exception ignored) {
                    }
                    break;
                case 2:
                    long copiedIn2 = smsReceivedTimeInMillis;
                    for (int i = 0; i < recurringCount; i++) {
                        // 7*24*60*60*1000 = 604,800,000 is int arithmetic and fits; a step of 25
                        // days or more (2,160,000,000) would overflow int before the widening to
                        // long.
                        copiedIn2 = copiedIn2 + (7 * 24 * 60 * 60 * 1000);
                        originalText = dateFormat.format(copiedIn2);
                        calendar.setTimeInMillis(copiedIn2);
                        month = calendar.get(Calendar.MONTH);
                        year = calendar.get(Calendar.YEAR);
                        String vvDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
                        transactionEntry = dbInstance.createTransactionEntry(note, originalText, bankName, accountNumber, category, copiedIn2, currency, smsReceivedTimeInMillis, vvDay, actualAmount, month, year, 987654324, transactionType, merchantDetails, "", "", "", "", -999, currencyNeutralAmount, false, -1, shouldKeepFiltered);
                        transactionEntry.setIsSeenByUser(true);
                        transactionEntry.setIsMovedByUser(false);
                        transactionEntry.setIsCreatedByUser(true);
                        transactionEntry.setIsUserDefinedMapping(true);
                        transactionEntry.setHops("MNL:REC");
                        transactionList.add(transactionEntry);
                    }
                    try {
                        mFirebaseAnalytics.logEvent("addRecurringWeekly", null);
                    } catch (Exception ignored) {
                    }
                    break;
                case 3:
                    calendar.setTimeInMillis(smsReceivedTimeInMillis);
                    for (int i = 0; i < recurringCount; i++) {
                        // calendar.add works on the running calendar, so a clamped month end
                        // carries forward: Jan 31 becomes Feb 28 (non-leap year), and every later
                        // month stays on the 28th.
                        calendar.add(Calendar.MONTH, 1);
                        long copiedIn3 = calendar.getTimeInMillis();
                        originalText = dateFormat.format(copiedIn3);
                        month = calendar.get(Calendar.MONTH);
                        year = calendar.get(Calendar.YEAR);
                        String vvDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
                        transactionEntry = dbInstance.createTransactionEntry(note, originalText, bankName, accountNumber, category, copiedIn3, currency, smsReceivedTimeInMillis, vvDay, actualAmount, month, year, 987654324, transactionType, merchantDetails, "", "", "", "", -999, currencyNeutralAmount, false, -1, shouldKeepFiltered);
                        transactionEntry.setIsSeenByUser(true);
                        transactionEntry.setIsMovedByUser(false);
                        transactionEntry.setIsCreatedByUser(true);
                        transactionEntry.setIsUserDefinedMapping(true);
                        transactionEntry.setHops("MNL:REC");
                        transactionList.add(transactionEntry);
                    }
                    try {
                        mFirebaseAnalytics.logEvent("addRecurringMonthly", null);
                    } catch (Exception ignored) {
                    }
                    break;
                case 4:
                    calendar.setTimeInMillis(smsReceivedTimeInMillis);
                    for (int i = 0; i < recurringCount; i++) {
                        calendar.add(Calendar.MONTH, 3);
                        long copiedIn4 = calendar.getTimeInMillis();
                        originalText = dateFormat.format(copiedIn4);
                        month = calendar.get(Calendar.MONTH);
                        year = calendar.get(Calendar.YEAR);
                        String vvDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
                        transactionEntry = dbInstance.createTransactionEntry(note, originalText, bankName, accountNumber, category, copiedIn4, currency, smsReceivedTimeInMillis, vvDay, actualAmount, month, year, 987654324, transactionType, merchantDetails, "", "", "", "", -999, currencyNeutralAmount, false, -1, shouldKeepFiltered);
                        transactionEntry.setIsSeenByUser(true);
                        transactionEntry.setIsMovedByUser(false);
                        transactionEntry.setIsCreatedByUser(true);
                        transactionEntry.setIsUserDefinedMapping(true);
                        transactionEntry.setHops("MNL:REC");
                        transactionList.add(transactionEntry);
                    }
                    try {
                        mFirebaseAnalytics.logEvent("addRecurring3Monthly", null);
                    } catch (Exception ignored) {
                    }
                    break;
                case 5:
                    calendar.setTimeInMillis(smsReceivedTimeInMillis);
                    for (int i = 0; i < recurringCount; i++) {
                        calendar.add(Calendar.MONTH, 6);
                        long copiedIn5 = calendar.getTimeInMillis();
                        originalText = dateFormat.format(copiedIn5);
                        month = calendar.get(Calendar.MONTH);
                        year = calendar.get(Calendar.YEAR);
                        String vvDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
                        transactionEntry = dbInstance.createTransactionEntry(note, originalText, bankName, accountNumber, category, copiedIn5, currency, smsReceivedTimeInMillis, vvDay, actualAmount, month, year, 987654324, transactionType, merchantDetails, "", "", "", "", -999, currencyNeutralAmount, false, -1, shouldKeepFiltered);
                        transactionEntry.setIsSeenByUser(true);
                        transactionEntry.setIsMovedByUser(false);
                        transactionEntry.setIsCreatedByUser(true);
                        transactionEntry.setIsUserDefinedMapping(true);
                        transactionEntry.setHops("MNL:REC");
                        transactionList.add(transactionEntry);
                    }
                    try {
                        mFirebaseAnalytics.logEvent("addRecurring6Monthly", null);
                    } catch (Exception ignored) {
                    }
                    break;
                case 6:
                    calendar.setTimeInMillis(smsReceivedTimeInMillis);
                    for (int i = 0; i < recurringCount; i++) {
                        calendar.add(Calendar.YEAR, 1);
                        long copiedIn6 = calendar.getTimeInMillis();
                        originalText = dateFormat.format(copiedIn6);
                        month = calendar.get(Calendar.MONTH);
                        year = calendar.get(Calendar.YEAR);
                        String vvDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
                        transactionEntry = dbInstance.createTransactionEntry(note, originalText, bankName, accountNumber, category, copiedIn6, currency, smsReceivedTimeInMillis, vvDay, actualAmount, month, year, 987654324, transactionType, merchantDetails, "", "", "", "", -999, currencyNeutralAmount, false, -1, shouldKeepFiltered);
                        transactionEntry.setIsSeenByUser(true);
                        transactionEntry.setIsMovedByUser(false);
                        transactionEntry.setIsCreatedByUser(true);
                        transactionEntry.setIsUserDefinedMapping(true);
                        transactionEntry.setHops("MNL:REC");
                        transactionList.add(transactionEntry);
                    }
                    try {
                        mFirebaseAnalytics.logEvent("addRecurringYearly", null);
                    } catch (Exception ignored) {
                    }
                    break;
            }

            // the copies go in one batch after the first entry has already been inserted on its
            // own.
            if (transactionList.size() > 0)
                dbInstance.insertDataIntoTransactionTable(transactionList);
        }

        // the khata balance is recalculated once, after the first entry and all copies are stored.
        if (KhataManager.isKhataAccount(getApplicationContext(), bankName, accountNumber))
            KhataManager.recalculateKhataAccountBalance(getApplicationContext(), bankName, accountNumber);

    }

    private void applyAccountRoleLabelColors() {
        int alertColor = ContextCompat.getColor(this, R.color.red_alert);
        int greenColor = ContextCompat.getColor(this, R.color.md_green_600);
        if(account_label != null)
            account_label.setTextColor(resolveAccountRoleColor(account_label.getText(), alertColor, greenColor));
        if(account_label2 != null)
            account_label2.setTextColor(resolveAccountRoleColor(account_label2.getText(), alertColor, greenColor));
    }

    /**
     * the quick action presets only apply to new entries, never to an update.
     */
    private void applyKhataQuickActionIfNeeded() {
        if(isKhataQuickAction && !isPerformUpdate) {
            // index 1 and 0 rely on the item order of the type spinner.
            if(khataQuickActionType.equalsIgnoreCase("WALLET TRANSFER IN"))
                categoryTypeSpinner.setSelection(1);
            else
                categoryTypeSpinner.setSelection(0);

            // the primary account is only prefilled when a non-blank bank was supplied.
            if(shouldPrefillKhataPrimaryAccount && !khataQuickActionPrimaryBank.trim().isEmpty())
                setPrimaryAccountSelection(khataQuickActionPrimaryBank, khataQuickActionPrimaryAccount);

            // locking comes last, after the type and account have been set.
            if(lockKhataTypeSelectors)
                lockKhataTypeAndSubtype();
        }
    }

    /**
     * reuses the add-account layout with the bank and account-type fields hidden; the frequency
     * text stays empty for a flag outside 1 to 6.
     */
    private void askNumberOfEntries() {

        View emailRegisterPromptView = LayoutInflater.from(this).inflate(R.layout.dialog_add_account, null);

        AutoCompleteTextView autoBank = emailRegisterPromptView.findViewById(R.id.bankName);
        autoBank.setVisibility(View.GONE);
        Spinner spinner = emailRegisterPromptView.findViewById(R.id.accountTypeSpinner);
        spinner.setVisibility(View.GONE);

        String freq = "";

        switch (recurringFlag) {

            case 1:
                freq = "Daily";
                break;
            case 2:
                freq = "Weekly";
                break;
            case 3:
                freq = "Monthly";
                break;
            case 4:
                freq = "Quarterly";
                break;
            case 5:
                freq = "Half-yearly";
                break;
            case 6:
                freq = "Yearly";
                break;
        }

        ((TextView) emailRegisterPromptView.findViewById(R.id.title)).setText("Specify the number of occurrences for this " + freq + " recurring transaction");
        EditText accounts = emailRegisterPromptView.findViewById(R.id.account);
        accounts.setHint("Number of repetitions (2 to 999)");
        accounts.setInputType(InputType.TYPE_CLASS_NUMBER);
        accounts.setText("");
        Button save = emailRegisterPromptView.findViewById(R.id.save);
        save.setText("Set Limit");

        Dialog accountPromptDialog = new Dialog(this);

        accountPromptDialog.setTitle("Set Recurrence Limit");
        accountPromptDialog.setContentView(emailRegisterPromptView);

        save.setOnClickListener(
                new MoveDialogCancelListener(
                        this, accounts, accountPromptDialog, 1));
        // the dialog is set to 90% of the screen width; for example, a 1080 px screen gives 972
        // px.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = 0;
        try {
            // if reading the height fails, height stays 0 and the dialog keeps its default size.
            height = accountPromptDialog.getWindow().getAttributes().height;
        } catch (Exception ignored) {
        }

        accountPromptDialog.setOnShowListener(
                (DialogInterface dialogInterface) -> focusNumberOfEntriesField(accounts, dialogInterface));

        accountPromptDialog.show();

        // the layout is applied after show so it overrides the size the window gets when shown.
        if (height != 0)
            accountPromptDialog.getWindow().setLayout(width, height);
    }

    /**
     * exposes the private field to other classes; it is null until the view is assigned.
     */
    public static TextView getExtraInfoTagsTextView(AddExpenseActivity context) {
        return context.extraInfoTagsTV;
    }

    public static EditText getExtraInfoTagsEditText(AddExpenseActivity context) {
        return context.extraInfoTagsET;
    }

    /**
     * capture starts at once only when the camera permission is already granted; otherwise the
     * request uses code 102.
     */
    private void checkCameraPermission() {
        int cameraCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        ArrayList<String> permissionsToCheck = new ArrayList<>();

        if (cameraCheck != PackageManager.PERMISSION_GRANTED)
            permissionsToCheck.add(Manifest.permission.CAMERA);

        if (permissionsToCheck.size() > 0) {
            requestPermissions(permissionsToCheck.toArray(new String[permissionsToCheck.size()]), 102);
        } else {
            dispatchTakePictureIntent();
        }
    }

    public static boolean isKhataTransactionOf(AddExpenseActivity context) {
        return context.isKhataTransaction;
    }

    /**
     * only .jpg paths stay queued for deletion; other paths are removed from the list for good.
     */
    private void deleteImagesIfRequired() {
        Iterator<String> iterator = deletedImagePathList.iterator();
        while (iterator.hasNext()) {
            String path = iterator.next();
            if (!path.endsWith(".jpg")) {
                iterator.remove();
            }
        }
        deleteTempImages();
    }

    /**
     * each file is tried on its own, so a failure is logged and the rest are still deleted; the
     * result of delete is not checked.
     */
    private void deleteTempImages() {
        if (deletedImagePathList.size() > 0) {
            for (String path : deletedImagePathList) {
                try {
                    File folder = new File(path);
                    if (folder.exists())
                        folder.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing when no camera app can take the intent or the pictures directory does not
     * exist.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            String imgName = System.currentTimeMillis()+"";
            File dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if(dir.exists()) {
                try {
                    // createTempFile needs a prefix of at least three characters; a millisecond
                    // timestamp has 13 digits. The random part it adds keeps names unique even
                    // within one millisecond.
                    File imageFile = File.createTempFile(imgName, /* prefix */
                            ".jpg", /* suffix */
                            dir /* directory */);
                    // The path is stored before the camera starts so the result for request code 1
                    // can find the file.
                    imagePathForCamera = imageFile.getAbsolutePath();
                    // The authority must match a FileProvider declared for the app, or
                    // getUriForFile throws. The catch below then returns without starting the
                    // camera.
                    Uri imageUri = FileProvider.getUriForFile(this, "com.dalsaro.provider", imageFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,  imageUri);
                    startActivityForResult(takePictureIntent, 1);
                }catch (Exception e){
                    Utils.showToast(this, "Your phone doesn't support it");
                    return;
                }
            }
        }
    }

    /**
     * Ensures the transaction's account is in the primary account list (visible in spinner).
     * Adds it if missing.
     * Call only when transaction/transfers/cihEntry is non-null.
     * @return position in list, or -1 if no match/add
     */
    private int ensureTransactionAccountInPrimaryList() {
        // accountBankArrayList (labels) and accountArrayList (bank names) are indexed in step, so
        // both are appended together.
        String accountName = getTransactionAccount();
        if (accountName.isEmpty()) {
            return -1;
        }
        int pos = accountBankArrayList.indexOf(accountName);
        if (pos >= 0) {
            return pos;
        }

        // Add to both lists
        int newIndex = accountBankArrayList.size();
        // Falls back to cihEntry last, so at least one of the three must be set.
        String bankName = transaction != null ? transaction.getBankName() :
                (transfers != null ? transfers.getBankName() : cihEntry.getBankName());
        accountBankArrayList.add(accountName);
        accountArrayList.add(bankName.trim());

        return newIndex;
    }

    /**
     * Loads top-level accounts whose "af" flag is false, most used in the last 30 days first.
     * Khata accounts are included only when isFromContact is true. Rebuilds accountBankArrayList
     * in the same order as the returned bank names.
     */
    private ArrayList<String> fetchAccountsFromDB(boolean isFromContact) {
        // Fetch Account list from DB
        ArrayList<String> bankArrayList = new ArrayList();
        accountBankArrayList = new ArrayList<>();
        try {
            QueryBuilder<Accounts, Integer> queryBuilder = databaseManager.getDatabaseHelper().getAccountsDao().queryBuilder();
            Where<Accounts, Integer> where = queryBuilder.where();
            if(isFromContact) {
                where.eq("af", Boolean.FALSE).and().eq("parent_account", "");
            } else {
                // Exclude KHATA accounts when called for regular transactions
                where.eq("af", Boolean.FALSE).and().eq("parent_account", "").and().ne("account_type", "KHATA");
            }
            List<Accounts> accountList = queryBuilder.query();
            if(accountList!= null) {

                // Count user-created transactions per account over the last 30 days
                QueryBuilder usedCount = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
                ArrayList<Integer> count = new ArrayList<>();
                for (int i = 0; i < accountList.size(); i++) {
                    long currentTime = System.currentTimeMillis();
                    // The 1000L makes this long arithmetic: 30*24*3600 is 2,592,000, and times
                    // 1000 gives 2,592,000,000, which is past the int maximum of 2,147,483,647.
                    long oneMonthBackTime = currentTime - (30 * 24 * 3600 * 1000L);
                    // The builder is reused across accounts, so reset clears the previous
                    // account's where clause instead of stacking it onto the next query.
                    usedCount.reset();
                    usedCount.where().gt("time_in_millis", oneMonthBackTime).and().eq("bank_name", accountList.get(i).getBankName()).and().eq("account", accountList.get(i).getAccount())
                            .    and().eq("is_created_by_user", true);
                    count.add((int) usedCount.countOf());
                }

                int n = accountList.size();

                // Bubble sort accounts by usage count, most used first
                for (int i = 0; i < n - 1; i++) {
                    for (int j = 0; j < n - i - 1; j++)
                        if (count.get(j) < count.get(j + 1)) {
                            // swap entries j and j+1
                            Accounts accTemp = accountList.get(j);
                            accountList.set(j, accountList.get(j + 1));
                            accountList.set(j + 1, accTemp);

                            int temp = count.get(j);
                            count.set(j, count.get(j + 1));
                            count.set(j + 1, temp);
                        }
                }
                for (Accounts account : accountList) {
                    String bankName = account.getBankName();
                    // Accounts with no bank name are skipped in both lists, so the returned bank
                    // list and accountBankArrayList keep the same length and order.
                    if (bankName != null) {
                        bankArrayList.add(bankName);
                        String accountName = account.getAccount();
                        if (!accountName.trim().isEmpty()) {
                            // Labels are "bank-account", e.g. "BANK-1234", or just the bank name
                            // when the account is blank. getTransactionAccount builds the same
                            // shape so indexOf can find it.
                            accountName = bankName + "-" + accountName;
                            accountBankArrayList.add(accountName);
                        } else {
                            accountBankArrayList.add(bankName);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bankArrayList;
    }

    /**
     * Returns null when no row has the id or the query fails.
     */
    private CashInFlow fetchCIHData(int id) {
        QueryBuilder<CashInFlow, Integer> queryBuilder = databaseManager.getDatabaseHelper().getCashInFlowDao().queryBuilder();
        try {
            queryBuilder.where().idEq(id);
            CashInFlow cihTobj = queryBuilder.queryForFirst();
            return cihTobj;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the image string from transaction, then transfers, then cihEntry. It keeps only names
     * whose files still exist in the app's pictures directory and stores them as absolute paths.
     */
    private void fetchImagePathIfExist(){
        imagePathList.clear();
        String imagePath = "";
        if(transaction != null) {
            imagePath = transaction.getImagePath();
        } else if(transfers != null) {
            imagePath = transfers.getImagePath();
        } else if(cihEntry != null) {
            imagePath = cihEntry.getImagePath();
        }

        if(!imagePath.isEmpty()) {
            String[] imagePaths = Utils.getImageNameArray(imagePath);
            for (String path: imagePaths) {
                File imageFile = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), path);
                if(imageFile.exists()){
                    imagePathList.add(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)+ "/"+path);
                }
            }
        }

        updateUIForImage();
    }

    /**
     * Returns null when no row has the id or the query fails.
     */
    private Transaction fetchTransactionData(int id) {
        QueryBuilder<Transaction, Integer> queryBuilder = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();


        try {
            queryBuilder.where().idEq(id);
            Transaction txnTobj = queryBuilder.queryForFirst();
            return txnTobj;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Today gives "Today 03:45 PM". Other days this year give "day-month time", and earlier or
     * later years add a two-digit year. For example, 2023 % 100 gives 23, and 2005 gives 5 with no
     * leading zero.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(long timeInMillis){
        // Get the Calendar instance for the timestamp
        Calendar timestampCalendar = Calendar.getInstance();
        timestampCalendar.setTimeInMillis(timeInMillis);

        // Get the Calendar instance for the current date
        Calendar currentDate = Calendar.getInstance();


        Date date = new Date(timeInMillis);
        // "hh" is a 12-hour clock, so "a" is needed to tell AM from PM.
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a");
        String outputTime = "";
        if(DateUtils.isToday(timeInMillis)) {
            outputTime = "Today "+ outputFormat.format(date);
        } else if(timestampCalendar.get(Calendar.YEAR) != currentDate.get(Calendar.YEAR)) {
            outputTime = timestampCalendar.get(Calendar.DAY_OF_MONTH)+"-"+Utils.getMonth(timestampCalendar.get(Calendar.MONTH)) +"-"+timestampCalendar.get(Calendar.YEAR)%100+" "+ outputFormat.format(date);
        } else {
            outputTime = timestampCalendar.get(Calendar.DAY_OF_MONTH)+"-"+Utils.getMonth(timestampCalendar.get(Calendar.MONTH)) + " "+ outputFormat.format(date);
        }
        return outputTime;
    }

    /**
     * Trimmed note with every apostrophe removed. Note comparisons in the khata mapping checks use
     * this form.
     */
    private String getCrrentNoteDescrioon(){
        return expenseNoteET.getText().toString().trim().replace("'", "");
    }

    /**
     * Builds the "$%^"-separated image list to save. It starts from getImagePath, then appends
     * each stored name that still has a file in imagePathList and is not already in the string.
     * The default {""} never appends anything, because the empty name is always contained.
     */
    private String getImageListToSave(long id, String dbImagePath) {
        String[] imageNameArray = {""};
        if(dbImagePath != null && !dbImagePath.isEmpty()) {
            imageNameArray = Utils.getImageNameArray(dbImagePath);
        }
        String imagePath = getImagePath(id, imageNameArray);

        for (String imageName : imageNameArray) {
            boolean entryFound = false;
            for (String path : imagePathList) {
                if(path.endsWith(imageName)){
                    entryFound = true;
                    break;
                }
            }
            if(entryFound){
                if(!imagePath.contains(imageName)) {
                    imagePath = imagePath + "$%^" + imageName;
                }
            }
        }
        // Removes the three-character separator left at the start when the base path was empty.
        // For example, "$%^a.jpg" becomes "a.jpg".
        imagePath = imagePath.startsWith("$%^") ? imagePath.substring(3) : imagePath;
        return imagePath;
    }

    // Method to get khata account from mapping
    private Accounts getKhataAccountFromMapping(String khataMapping) {
        if (khataMapping == null || khataMapping.isEmpty()) {
            return null;
        }
        
        String bankName = khataMapping;
        String accountNumber = "";
        
        // A mapping is split as KhataManager splits it. A mapping without "-" is looked up by bank
        // name with an empty account.
        if (khataMapping.contains("-")) {
            String[] parts = KhataManager.splitKhataMapping(this, khataMapping);
            bankName = parts[0];
            accountNumber = parts[1];
        }
        
        return KhataManager.getKhataAccountByBankAndAccount(this, bankName, accountNumber);
    }

    /**
     * Finds the khata spinner row matching the selected bank and account, ignoring case, with a
     * null account treated as "". Rows shift by one when the add-account option is shown. With no
     * match it returns that offset, which is the first khata account row.
     */
    private int getKhataFallbackSpinnerPosition() {
        List<Accounts> khataAccounts = KhataManager.getAllKhataAccounts(this);
        if (khataAccounts == null || khataAccounts.isEmpty()) {
            return 0;
        }

        int khataOptionOffset = shouldShowKhataAddAccountOption() ? 1 : 0;
        String targetBank = selectedKhataBankName == null ? "" : selectedKhataBankName.trim();
        String targetAccount = selectedKhataAccount == null ? "" : selectedKhataAccount.trim();

        if (!targetBank.isEmpty()) {
            for (int i = 0; i < khataAccounts.size(); i++) {
                Accounts account = khataAccounts.get(i);
                String accName = account.getAccount() == null ? "" : account.getAccount().trim();
                if (account.getBankName().equalsIgnoreCase(targetBank) && accName.equalsIgnoreCase(targetAccount)) {
                    return i + (shouldShowKhataAddAccountOption() ? 1 : 0);
                }
            }
        }

        return khataOptionOffset;
    }

    public static boolean isPerformUpdate(AddExpenseActivity obj){
        return obj.isPerformUpdate;
    }

    private String getKhataTypeDisplayLabel() {
        return (Utils.labelForKhataAccounts(this)).toUpperCase() + " ENTRY";
    }

    public static ArrayList getKhataSubtypeValues(AddExpenseActivity obj){return obj.khataSubtypeValues;};

    public static boolean dispatchOnTouch(AddExpenseActivity obj, TextView dateFilterTV, TextView dateRangeFilterTV, View dismissView , MotionEvent event){
        return obj.highlightFrequencyLabel(dateFilterTV, dateRangeFilterTV, dismissView, event);
    }

    public static TextView getRecurringFlagTV(AddExpenseActivity obj){
        return obj.recurringFlagTV;
    };

    public static ImageView getRecurringIcon(AddExpenseActivity obj){
        return obj.recurringIcon;
    };

    /**
     * Returns true only when handleNewKhataMapping reports success. It covers four changes on
     * update: mapping added, removed, switched to another account, or kept with an edited note.
     * New entries and generic merchant notes always return false.
     */
    private boolean handleKhataAutoMapping(Transfers transfers){
        // Checking for khata auto mapping on update transactions inner implemntation
        if(originalKhataMapping.isEmpty() && transfers.getKhataMapping().isEmpty()){
            System.out.println("handleKhataAutoMapping returning 1 false");
            return false;
        }

        // Do not perform khata mapping unless valid transaction type
        if(isPerformUpdate && isValidTransactionTypeForKhataMapping() == false) {
            System.out.println("handleKhataAutoMapping returning 2 false");
            return false;
        }

        // If merchant name is geeneric then do not perform auto khata mapping
        if(isPerformUpdate && !Utils.isMerchantGenericName(originalNoteForKhataMapping)) {
            // Same "bank" or "bank-account" format that getKhataAccountFromMapping parses.
            String updatedMapping = "";
            if (isKhataTransaction && !selectedKhataBankName.isEmpty()) {
                updatedMapping = selectedKhataBankName;
                if (!selectedKhataAccount.isEmpty()) {
                    updatedMapping += "-" + selectedKhataAccount;
                }
            }

            System.out.println("handleKhataAutoMapping " + updatedMapping);
            if ((originalKhataMapping == null || originalKhataMapping.isEmpty()) && updatedMapping != null && !updatedMapping.isEmpty()) {
                System.out.println("calling handleNewKhataMapping");
                // Create new khata mapping
                if (handleNewKhataMapping(updatedMapping, transfers.getId(), true, false)) {
                    return true;
                }
            } else if ((originalKhataMapping != null && !originalKhataMapping.isEmpty()) && (updatedMapping == null || updatedMapping.isEmpty())) {
                System.out.println("calling handleKhataUnmapping");
                if (handleNewKhataMapping(updatedMapping, transfers.getId(), false, false)) {
                    return true;
                }
            } else if ((originalKhataMapping != null && !originalKhataMapping.isEmpty()) && (updatedMapping != null && !updatedMapping.isEmpty()) && (!originalKhataMapping.equals(updatedMapping))) {
                System.out.println("calling unmap and handleKhataUnmapping");
                if (handleNewKhataMapping(updatedMapping, transfers.getId(), true, false)) {
                    return true;
                }
            } else if ((originalKhataMapping != null && !originalKhataMapping.isEmpty()) && (updatedMapping != null && !updatedMapping.isEmpty()) && (originalKhataMapping.equals(updatedMapping)) && (!originalNoteForKhataMapping.equalsIgnoreCase(getCrrentNoteDescrioon()))) {
                if (handleNewKhataMapping(updatedMapping, transfers.getId(), true, true)) {
                    return true;
                }
            }
        } else {
            System.out.println("handleKhataAutoMapping returning 3 false");
            return false;
        }
        System.out.println("handleKhataAutoMapping returning final false");
        return false;
    }

    // Account part of the "bank-account" entry at the given position, or empty.
    private String getRegularAccountForPosition(int position) {
        // Positions 0 and 1 always give an empty account. Only the piece after the first "-" is
        // returned, so "BANK-12-34" gives "12".
        if (position > 1 && position < accountBankArrayList.size()) {
            try {
                String[] parts = accountBankArrayList.get(position).split("-");
                if (parts.length > 1) {
                    return parts[1];
                }
            } catch (PatternSyntaxException ignored) {
                // Fallback to empty account if format is unexpected.
            }
        }
        return "";
    }

    private String getRegularBankNameForPosition(int position) {
        if (position >= 0 && position < accountArrayList.size()) {
            return accountArrayList.get(position).trim();
        }
        return "";
    }

    /**
     * In khata mode the selected khata account is used and the position is ignored.
     */
    private String getSecondaryAccountForPosition(int position) {
        if (isKhataTransaction) {
            return selectedKhataAccount == null ? "" : selectedKhataAccount.trim();
        }
        return getRegularAccountForPosition(position);
    }

    private String getSecondaryBankNameForPosition(int position) {
        if (isKhataTransaction) {
            return selectedKhataBankName == null ? "" : selectedKhataBankName.trim();
        }
        return getRegularBankNameForPosition(position);
    }

    /**
     * Get selected spinner position, falling back to transaction account if needed.
     * @param spinnerPosition position from adapter (-1 if invalid)
     * @return spinner position to set, 0 if no valid match
     */
    private int getSelectedSpinnerPosition(int spinnerPosition) {
        // -1 means the adapter found no match. The account is then appended to the lists and the
        // adapter is notified, so the new row exists before it is selected.
        if (spinnerPosition >= 0) {
            return spinnerPosition;
        }

        int pos = ensureTransactionAccountInPrimaryList();
        adapterAccounts.notifyDataSetChanged();
        if (pos >= 0) {
            return pos;
        }
        return 0;
    }

    private ArrayList<String> getStandardCategoryTypeValues() {
        ArrayList<String> categoryValues = new ArrayList<>(categorySpinnerValues);
        // Removed on update only. The copy leaves categorySpinnerValues unchanged for later calls.
        if (isPerformUpdate) {
            categoryValues.remove("SELF TRANSFER");
        }
        return categoryValues;
    }

    private String getTransactionAccount(){
        if(transaction != null) {
            // The literal text "null" is treated the same as an empty account.
            if(!transaction.getAccount().isEmpty() && !transaction.getAccount().equalsIgnoreCase("null")){
                return transaction.getBankName().trim()+"-"+transaction.getAccount().trim();
            } else {
                return transaction.getBankName().trim();
            }
        } else if(transfers != null) {
            if(!transfers.getAccount().isEmpty() && !transfers.getAccount().equalsIgnoreCase("null")){
                return transfers.getBankName().trim()+"-"+transfers.getAccount().trim();
            } else {
                return transfers.getBankName().trim();
            }
        } else if(cihEntry != null) {
            if(!cihEntry.getAccount().isEmpty() && !cihEntry.getAccount().equalsIgnoreCase("null")){
                return cihEntry.getBankName().trim()+"-"+cihEntry.getAccount().trim();
            } else {
                return cihEntry.getBankName().trim();
            }
        }
        return "";
    }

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
                        showSnackBarAndFinish("Transaction has been updated", 1000);
                    }
                });
        return true;
    }

    /**
     * These static helpers let code holding an activity reference reach its private state and
     * handlers.
     */
    public static void dispatchTagsDialogDismissed(AddExpenseActivity activity, DialogInterface dialogInterface) {
        activity.onTagsDialogDismiss(dialogInterface);
    }

    public static boolean isShowTagPopup(AddExpenseActivity activity) {
        return activity.showTagPopup;
    }

    public static void dispatchMoveTransactionSelection(AddExpenseActivity activity, TextView view, View view1) {
        activity.onSelectAllClick(view, view1);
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

    /**
     * These static helpers let the listener classes reach private members and handlers of the
     * activity.
     */
    public static void handleImageDialogChoice(AddExpenseActivity activity, CharSequence[] choices, DialogInterface dialog, int which) {
        activity.onImageDialogChoice(choices, dialog, which);
    }

    public static void handleViewClick(AddExpenseActivity activity, View clickedView) {
        activity.showImagePicker(clickedView);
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
        return activity.highlightNoteLabel(formAheadNewLine, formAheadSameLine, rootView, event);
    }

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
        deleteButton.setOnClickListener(new TagsCancelClickListener(this, dialog, 1));
        cancelButton.setOnClickListener(new TagsCancelClickListener(this, dialog, 2));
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
            updateServerFlags.prepareApiRequest("Exception AA " + e.getMessage());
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
            onMoveTransactionsClick(isExpense, transactionsList, checkBoxBulkUpdate, merchant, transferArrayList, databaseManager, moveCategory, "Transaction(s) have been updated", dialog, view);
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
        addExpenseActivity.onDeleteTransactionTypeClick(databaseManager, dialog, view);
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

    public static void invokeOnCreateClick(AddExpenseActivity activity, View view) {
        activity.onBackClicked(view);
    }

    public static void invokeOnCreateClick3(AddExpenseActivity activity, View view) {
        activity.onImageButtonClicked(view);
    }

    public static void handleViewClick2(AddExpenseActivity activity, View view) {
        activity.onDeleteButtonClick(view);
    }

    public static void invokeOnCreateClick11(AddExpenseActivity activity, View view) {
        activity.onExtraInfoTagsButtonClicked(view);
    }

    public static void invokeOnCreateFocusChange9(AddExpenseActivity activity, View view, boolean hasFocus) {
        activity.onCategoryFocusChanged(view, hasFocus);
    }

    public static boolean handleDropdownTouch(AddExpenseActivity activity, TextView first, TextView second, View view, MotionEvent event) {
        return activity.onTouchScrollToBottom(first, second, view, event);
    }

    public static boolean invokeOnCreateTouch14(AddExpenseActivity activity, TextView first, TextView second, View view, MotionEvent event) {
        return activity.highlightCategoryLabel(first, second, view, event);
    }

    public static boolean invokeOnCreateTouch18(AddExpenseActivity activity, TextView first, TextView second, View view, MotionEvent event) {
        return activity.highlightFirstLabel(first, second, view, event);
    }

    public static boolean invokeOnCreateTouch19(AddExpenseActivity activity, TextView first, TextView second, View view, MotionEvent event) {
        return activity.highlightSecondLabel(first, second, view, event);
    }

    public static boolean invokeOnCreateTouch10(AddExpenseActivity activity, TextView first, TextView second, View view, MotionEvent event) {
        return activity.resetAllLabelColors(first, second, view, event);
    }

    public static void invokePreValidationCallback(AddExpenseActivity activity, boolean secondPass, DialogInterface dialog, int which) {
        activity.onValidationConfirm(secondPass, dialog, which);
    }

    public static void invokeTagsDialogDismiss29(AddExpenseActivity activity, Dialog dialog, View view) {
        activity.onTagsCancelClick(dialog, view);
    }

    public static void invokeOnCreateClick5(AddExpenseActivity activity, Dialog dialog, View view) {
        activity.confirmDeleteTransaction(dialog, view);
    }

    public static void invokeMoveTransactionDialogDismiss27(AddExpenseActivity activity, DialogInterface dialog) {
        activity.onMoveDialogDismiss(dialog);
    }

    public static void onMoveTransactionClicked(AddExpenseActivity activity, TextView selectAllView, View view) {
        activity.onSelectAllClick(selectAllView, view);
    }

    public static void invokeTagsDialogItemClick28(AddExpenseActivity activity, DialogTagsAdapter adapter, TextView newTagView, Dialog dialog, View view) {
        activity.onTagsDoneClick(adapter, newTagView, dialog, view);
    }

    public static void showErrorAndFinish(AddExpenseActivity activity) {
        activity.finishAfterSnackBar();
    }

    public static WindowInsetsCompat applyInsetsToMargins(AddExpenseActivity activity, ViewGroup.MarginLayoutParams params, int bottomMargin, View view, WindowInsetsCompat insets) {
        return activity.insetDummyAndButtons(params, bottomMargin, view, insets);
    }

    public static AutoCompleteTextView getExpenseNoteET(AddExpenseActivity activity) {
        return activity.expenseNoteET;
    }

    public static void setTransactionType(AddExpenseActivity activity, TransactionTypeEnum type) {
        activity.transactionType = type;
    }

    public static TextView getAccountLabel(AddExpenseActivity activity) {
        return activity.account_label;
    }

    public static TextView getAccountLabel2(AddExpenseActivity activity) {
        return activity.account_label2;
    }

    public static Spinner getAccountSpinner(AddExpenseActivity activity) {
        return activity.accountSpinner;
    }

    public static Spinner getAccountSpinner2(AddExpenseActivity activity) {
        return activity.accountSpinner2;
    }

    public static EditText getCategoryPickerET(AddExpenseActivity activity) {
        return activity.categoryPickerET;
    }

    public static Spinner getCategoryTypeSpinner(AddExpenseActivity activity) {
        return activity.categoryTypeSpinner;
    }

    public static TextView getAddNoteLabel(AddExpenseActivity activity) {
        return activity.addNoteLabel;
    }

    public static TextView getAddCategoryLabel(AddExpenseActivity activity) {
        return activity.addCategoryLabel;
    }

    public static void invokeRefreshAccountBalanceViews(AddExpenseActivity activity) {
        activity.refreshAccountBalanceViews();
    }

    public static boolean invokeSetCategoryTypeSelection(AddExpenseActivity activity, String categoryType) {
        return activity.setCategoryTypeSelection(categoryType);
    }

    public static void invokeResetKhataModeForStandardTransactions(AddExpenseActivity activity) {
        activity.resetKhataModeForStandardTransactions();
    }

    // The list outside plain expenses: khata accounts left out.
    public static void invokeRefreshPrimaryAccountList(AddExpenseActivity activity) {
        activity.refreshPrimaryAccountList(false);
    }

    // The done key on the note closes the keyboard.
    private boolean onExpenseNoteEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        return true;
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

    /**
     * Rewrites an existing transfer row from the edited values, then re-syncs Khata balances and
     * cash-in-flow entries for the old and new account and time.
     */
    private void updateDataInTransferTable(DatabaseManager databaseManager, Transfers transfers,
                                            float amount, String selectedCategory, String note, String contactName,
                                            long selectedTimeInMillis, String selectedAccountName,
                                            String selectedReminderDateTime, int selectedReminderYear,
                                            String selectedReminderTime, int oldReminderYear) {
        UpdateBuilder<Transfers, Integer> builder = databaseManager.getDatabaseHelper().getTransfersDao().updateBuilder();

        try {
            System.out.println("updateDataInTransferTable");
            boolean updateGraphTable = false;
            String updatedNote = contactName;
            // An empty stored note is never appended, since every string contains "". For example,
            // contact "Grocer", stored note "Store" and new note "Fuel" give "Grocer, Store".
            if (!contactName.contains(transfers.getNote()) && !note.equalsIgnoreCase(transfers.getNote())) {
                updatedNote += ", " + transfers.getNote();
            }
            String tags = Utils.extractTagsCsv(contactName);
            String imageList = getImageListToSave(transfers.getSmsTimeStamp(), transfers.getImagePath());
            builder.where().idEq(transfers.getId());

            // Khata transactions keep the absolute amount
            float savedAmount = amount;
            // Khata amounts are stored unsigned, e.g. -250.0 becomes 250.0. This applies only when
            // a Khata bank name is selected.
            if (isKhataTransaction && !selectedKhataBankName.isEmpty()) {
                savedAmount = Math.abs(amount);
            }
            builder.updateColumnValue("amount", savedAmount);
            // Index 0 is the custom month and index 1 the custom year, derived from the chosen
            // time and the reminder fields.
            int[] updatedMonthYear = Utils.getUpdatedMonthYear(this, selectedTimeInMillis, selectedReminderYear, oldReminderYear);
            int updatedCustomMonth = updatedMonthYear[0];
            int updatedCustomYear = updatedMonthYear[1];

            // cn_amount comes from the updatedAmount field, not the amount parameter. "MNL-UPD, "
            // is prepended so the newest hop comes first, and is_sent_to_server is reset so the
            // edited row is sent again.
            builder.updateColumnValue("cn_amount", updatedAmount)
                    .updateColumnValue("account", selectedCategory)
                    .updateColumnValue("currency", currency)
                    .updateColumnValue("bank_name", selectedAccountName)
                    .updateColumnValue("date", selectedReminderDateTime)
                    .updateColumnValue("day", selectedReminderTime)
                    .updateColumnValue("is_created_by_user", true)
                    .updateColumnValue("month", selectedReminderYear)
                    .updateColumnValue("year", oldReminderYear)
                    .updateColumnValue("custom_month", updatedCustomMonth)
                    .updateColumnValue("custom_year", updatedCustomYear)
                    .updateColumnValue("time_in_millis", selectedTimeInMillis)
                    .updateColumnValue("merchant_details", updatedNote)
                    .updateColumnValue("tags", tags)
                    .updateColumnValue("hops", "MNL-UPD, "+transfers.getHops())
                    .updateColumnValue("is_sent_to_server", false)
                    .updateColumnValue("image_path", imageList)
                    .updateColumnValue("fo", Utils.isAccountFilteredOut(this, selectedAccountName, selectedCategory, tags));
            // Any type other than TRANSFER, TYPE_CREDIT_CARD, INCOME or WALLET_TRANSFER_IN,
            // including EXPENSE, falls through to WALLET RECHARGE.
            if (transactionType == TransactionTypeEnum.TRANSFER) {
                builder.updateColumnValue("type", "TRANSFER")
                        .updateColumnValue("category", "TRANSFER")
                        .updateColumnValue("note", note);
            } else if (transactionType == TransactionTypeEnum.TYPE_CREDIT_CARD) {
                builder.updateColumnValue("type", "Credit Card Payment")
                        .updateColumnValue("category", "Bills");
                // The suffix is added only once. If the note already contains "Credit Card
                // Payment", the note column is not set in this update and keeps its stored value.
                if (!note.contains("Credit Card Payment")) {
                    builder.updateColumnValue("note", note.concat(" - Credit Card Payment"));
                }
            } else if (transactionType == TransactionTypeEnum.INCOME) {
                builder.updateColumnValue("type", "INCOME")
                        .updateColumnValue("category", "INCOME")
                        .updateColumnValue("note", note);
                // Retyping to INCOME also retypes every other WALLET TRANSFER IN transaction with
                // the same note. This happens only when the note is non-empty and not a generic
                // merchant name.
                if (!transfers.getNote().isEmpty()) {
                    if (!Utils.isMerchantGenericName(transfers.getNote())) {
                        if (transfers.getType().equalsIgnoreCase("WALLET TRANSFER IN")) {
                            databaseManager.updateTransactionType(transfers.getNote(), "WALLET TRANSFER IN", "INCOME");
                        }
                    }
                }
            } else if (transactionType == TransactionTypeEnum.WALLET_TRANSFER_IN) {
                builder.updateColumnValue("type", "WALLET TRANSFER IN")
                        .updateColumnValue("category", "TRANSFER")
                        .updateColumnValue("note", note);
                // This mirrors the INCOME branch: matching INCOME transactions with the same
                // non-generic note become WALLET TRANSFER IN.
                if (!transfers.getNote().isEmpty()) {
                    if (!Utils.isMerchantGenericName(transfers.getNote())) {
                        if (transfers.getType().equalsIgnoreCase("INCOME")) {
                            databaseManager.updateTransactionType(transfers.getNote(), "INCOME", "WALLET TRANSFER IN");
                        }
                    }
                }
            }  else {
                builder.updateColumnValue("type", "WALLET RECHARGE")
                        .updateColumnValue("category", "TRANSFER");
                // The suffix is skipped when either marker is already present, so repeated edits
                // do not stack it.
                if (!note.contains("Recharge/Cashback/Transfer-In")) {
                    if (!note.contains(" - Wallet Recharge")) {
                        builder.updateColumnValue("note", note.concat(" - Wallet Recharge"));
                    }
                }
            }

            // For PAYTM rows this overwrites the merchant_details set above, working from the
            // stored text rather than updatedNote. The greedy pattern removes everything from the
            // "NO SMS received" phrase through the last " and ... ." that follows it.
            if (transfers.getBankName().equalsIgnoreCase("PAYTM") && transfers.getMerchantDetails().contains("NO SMS received for this transaction")) {
                builder.updateColumnValue("merchant_details", transfers.getMerchantDetails().replaceAll("NO SMS received for this transaction.* and .*\\.", ""));
                builder.updateColumnValue("hops", "PAYTM-AUTO-TO-NRML, "+transfers.getHops());
            }


            if (transfers.getBankName().equalsIgnoreCase("PAYTM") || Utils.isPaytmTemplate(getApplicationContext(), databaseManager, transfers.getAckTemplateId())) {
                builder.updateColumnValue("is_created_by_user", true);
            }
            // Handle Khata mapping
            String oldKhataMapping = "";
            // The Khata key is the bank name, or "bank-account" when an account is set, e.g.
            // "Ledger" and "42" give "Ledger-42".
            if (isKhataTransaction && !selectedKhataBankName.isEmpty()) {
                // Khata account selected - update mapping
                String khataAccountName = selectedKhataBankName;
                if (!selectedKhataAccount.isEmpty()) {
                    khataAccountName += "-" + selectedKhataAccount;
                }
                oldKhataMapping = khataAccountName;
                builder.updateColumnValue("khata_mapping", khataAccountName);
                System.out.println("KhataTransaction  updateDataInTransferTable: Mapping to Khata account: " + khataAccountName);
                // Update the local object to reflect Khata mapping
                transfers.setKhataMapping(khataAccountName);
                transfers.setAmount(savedAmount); // store absolute amount for Khata
            } else if (KhataManager.isTransferMappedToKhata(this, transfers.getId())) {
                // Khata was unchecked - clear mapping
                builder.updateColumnValue("khata_mapping", "");
                System.out.println("KhataTransaction  updateDataInTransferTable: Unmapping from Khata account");
            }
            System.out.println("transfers.getKhataMapping() " +(transfers.getKhataMapping() == null ? "null" : transfers.getKhataMapping()));
            // Execute update
            builder.update();
            // When Khata was just unchecked, the local object still holds its previous mapping, so
            // that Khata account is recalculated even though the stored row was cleared.
            if (!transfers.getKhataMapping().isEmpty()) {
                KhataManager.recalculateKhataAccountBalance(getApplicationContext(), transfers.getKhataMapping());
            }
            if (!oldKhataMapping.isEmpty()) {
                KhataManager.recalculateKhataAccountBalance(getApplicationContext(), oldKhataMapping);
            }
            System.out.println("before calling handleKhataAutoMapping");
            // Khata auto-mapping
            handleKhataAutoMapping(transfers);

            // Cash-in-flow sync depends on whether the time changed. With the same time, an
            // existing Cash entry is deleted and re-added, or only deleted when moving away from
            // Cash. With a new time, the old Cash entry is deleted first and then added for Cash.
            if (transfers.getTimeInMillis() == selectedTimeInMillis) {
                if (selectedAccountName.equalsIgnoreCase("Cash")) {
                    if (transfers.getBankName().equalsIgnoreCase("Cash")) {
                        // Remove the existing Cash In flow entry before adding it again
                        try {
                            CashInFlow cashInFlowInformation = databaseManager.getDatabaseHelper().getCashInFlowDao().queryBuilder().where().eq("trxn_id", ""+transfers.getId()).queryForFirst();
                            DeleteBuilder<CashInFlow, ?> cashInFlowBuilder = databaseManager.getDatabaseHelper().getCashInFlowDao().deleteBuilder();
                            cashInFlowBuilder.where().eq("trxn_id", ""+transfers.getId());
                            cashInFlowBuilder.delete();
                            if (cashInFlowInformation != null) {
                                Utils.sendDeletedDataToWeb(getApplicationContext(), cashInFlowInformation.getId(), "Cash");
                            }
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                    // Add in Cash In flow
                    transfers.setAmount(amount);
                    transfers.setCurrencyNeutralAmount(updatedAmount);
                    transfers.setNote(note);
                    transfers.setIsSentToServer(false);
                    transfers.setDay(selectedReminderTime);
                    transfers.setMonth(selectedReminderYear);
                    transfers.setYear(oldReminderYear);
                    transfers.setTimeInMillis(selectedTimeInMillis);
                    updatedMonthYear = Utils.getUpdatedMonthYear(this, selectedTimeInMillis, selectedReminderYear, oldReminderYear);
                    transfers.setCustomMonth(updatedMonthYear[0]);
                    transfers.setCustomYear(updatedMonthYear[1]);
                    databaseManager.addTransferInCIH(databaseManager, transfers);
                    databaseManager.updateUnknownIncome(getApplicationContext(), transfers.getTimeInMillis(), transfers.getMonth(), transfers.getYear());
                    updateGraphTable = true;
                } else if (transfers.getBankName().equalsIgnoreCase("Cash")) {

                    // Delete from Cash In flow
                    try {
                        CashInFlow cashInFlowInformation = databaseManager.getDatabaseHelper().getCashInFlowDao().queryBuilder().where().eq("trxn_id", ""+transfers.getId()).queryForFirst();
                        DeleteBuilder<CashInFlow, ?> cashInFlowBuilder = databaseManager.getDatabaseHelper().getCashInFlowDao().deleteBuilder();
                        cashInFlowBuilder.where().eq("trxn_id", ""+transfers.getId());
                        cashInFlowBuilder.delete();
                        // This runs before the local object is overwritten, so unknown income is
                        // recomputed for the stored month and year.
                        databaseManager.updateUnknownIncome(getApplicationContext(), transfers.getTimeInMillis(), transfers.getMonth(), transfers.getYear());
                        if (cashInFlowInformation != null) {
                            Utils.sendDeletedDataToWeb(getApplicationContext(), cashInFlowInformation.getId(), "Cash");
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    updateGraphTable = true;
                }
            } else {
                if (transfers.getBankName().equalsIgnoreCase("Cash")) {
                    // Delete from Cash In flow
                    try {
                        CashInFlow cashInFlowInformation = databaseManager.getDatabaseHelper().getCashInFlowDao().queryBuilder().where().eq("trxn_id", ""+transfers.getId()).queryForFirst();
                        DeleteBuilder<CashInFlow, ?> cashInFlowBuilder = databaseManager.getDatabaseHelper().getCashInFlowDao().deleteBuilder();
                        cashInFlowBuilder.where().eq("trxn_id", ""+transfers.getId());
                        cashInFlowBuilder.delete();
                        databaseManager.updateUnknownIncome(getApplicationContext(), transfers.getTimeInMillis(), transfers.getMonth(), transfers.getYear());
                        if (cashInFlowInformation != null) {
                            Utils.sendDeletedDataToWeb(getApplicationContext(), cashInFlowInformation.getId(), "Cash");
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    updateGraphTable = true;
                }
                if (selectedAccountName.equalsIgnoreCase("Cash")) {
                    // Add in Cash In flow
                    transfers.setAmount(amount);
                    transfers.setCurrencyNeutralAmount(updatedAmount);
                    transfers.setNote(note);
                    transfers.setDate(selectedReminderDateTime);
                    transfers.setDay(selectedReminderTime);
                    transfers.setMonth(selectedReminderYear);
                    transfers.setYear(oldReminderYear);
                    transfers.setTimeInMillis(selectedTimeInMillis);
                    transfers.setIsSentToServer(false);
                    updatedMonthYear = Utils.getUpdatedMonthYear(this, selectedTimeInMillis, selectedReminderYear, oldReminderYear);
                    transfers.setCustomMonth(updatedMonthYear[0]);
                    transfers.setCustomYear(updatedMonthYear[1]);
                    databaseManager.addTransferInCIH(databaseManager, transfers);
                    // Unknown income is recomputed again for the new period after the entry is
                    // added.
                    databaseManager.updateUnknownIncome(getApplicationContext(), selectedTimeInMillis, selectedReminderYear, oldReminderYear);
                    updateGraphTable = true;
                }
            }
            // The graph is refreshed only when a cash-in-flow entry was added or removed.
            if (updateGraphTable) {
                databaseManager.refreshGraphTable();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void updateMatchingBill() {
        try {
            // The bill is marked paid only when the checkbox is shown and checked and a bill was
            // matched. It uses the selected time as the paid date and the parsed amount.
            if (billUpdateCB.getVisibility() == View.VISIBLE && billUpdateCB.isChecked() && matchingBill != null) {
                Calendar paidDate = Calendar.getInstance();
                paidDate.setTimeInMillis(selectedTimeInMillis);
                databaseManager.markBillStatusPaidAck(matchingBill.getId(), parseAmount(), paidDate);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the bank name and account of the Khata account at the given position, or clears them.
     */
    private void updateSelectedKhataAccount(int spinnerPosition) {
        List<Accounts> khataAccounts = KhataManager.getAllKhataAccounts(this);
        // The spinner position is not used directly as a list index; it is translated first.
        int khataIndex = resolveKhataAccountIndex(spinnerPosition, khataAccounts);
        // A null list or an out-of-range index clears both fields, which makes the Khata branches
        // that check selectedKhataBankName skip.
        if (khataAccounts != null && khataIndex >= 0 && khataIndex < khataAccounts.size()) {
            Accounts selectedAccount = khataAccounts.get(khataIndex);
            selectedKhataBankName = selectedAccount.getBankName();
            selectedKhataAccount = selectedAccount.getAccount();
        } else {
            selectedKhataBankName = "";
            selectedKhataAccount = "";
        }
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

    /**
     * Saves the form. edit true updates the loaded entry, possibly moving it between the
     * transaction, transfer and cash-in-hand tables. edit false adds a new entry. Every refusal
     * shows a toast and returns without writing.
     */
    private void validateData(boolean edit ){
        // The validator and the writes below use the raw parsed amount. Only updatedAmount holds
        // the value converted from currency.
        float amount=parseAmount();
        updatedAmount=Utils.getUpdatedAmount(this.getApplicationContext(),amount,currency);
        String category = categoryPickerET.getText()
                .toString()
                .trim();
        // A blank category falls back to "Misc". That fallback still has to pass the existence
        // check below, or the save is refused.
        if(category.isEmpty())
            category = "Misc";
        if(!DatabaseManager.getDataBaseManager(getApplicationContext()).isCategoryExistsInDB(category)){
            Utils.showToastLong(getApplicationContext(),"Selected category is not available");
        }else{
            // Single quotes are removed from the note, so "Joe's" is stored and later matched as
            // "Joes".
            String expenseNote = expenseNoteET.getText()
                    .toString()
                    .trim()
                    .replace("'","");
            // An empty note is replaced by the filler string, which the add path compares against
            // before touching merchant mappings.
            if(expenseNote.isEmpty()){
                expenseNote=this.getResources().getString(R.string.empty_expense_note_filler);
            }
            String extraInfoTags ;
            // Tags are read from whichever view is currently visible. Their single quotes are
            // removed the same way.
            if(extraInfoTagsET.getVisibility()== View.VISIBLE){
                extraInfoTags=extraInfoTagsET.getText()
                        .toString()
                        .replace("'","");
            }
            else{
                extraInfoTags=extraInfoTagsTV.getText()
                        .toString()
                        .replace("'","");
            }
            int pos = accountSpinner.getSelectedItemPosition();
            String bankAcc = getRegularAccountForPosition( pos);
            String bankAcc2 = "";
            int pos2=0;
            // If reading the second spinner throws, bankAcc2 stays empty and pos2 stays 0, so the
            // second bank name is looked up for position 0.
            try {
                pos2=accountSpinner2.getSelectedItemPosition();
                bankAcc2=getSecondaryAccountForPosition( pos2);
            }catch (Exception ignored){

            }
            String bankName1 = getRegularBankNameForPosition( pos);
            String bankName2 = getSecondaryBankNameForPosition( pos2);

            // A khata account may be the debit account only for a plain expense that is not
            // already a khata transaction. Every other type is rejected before anything is
            // written.
            if(KhataManager.isKhataAccount(this,bankName1,bankAcc) && (isKhataTransaction || this.transactionType != TransactionTypeEnum.EXPENSE)){
                Utils.showToastLong(getApplicationContext(),Utils.labelForKhataAccounts(this)+" accounts can be used as debit A/c only for Expense entries");
                return;
            }
            boolean isCashAccount=false;
            String type = "";

            // A missing or non-positive time means now.
            if(selectedTimeInMillis<=0){
                selectedTimeInMillis = (new Date()).getTime();
            }
            // Spinner position 0 is the cash account.
            if(accountSpinner.getSelectedItemPosition()==0)
                isCashAccount=true;

            // An existing entry cannot become a self transfer. The selector is put back to
            // "TRANSFER OUT" and nothing is saved.
            if(edit && transactionType==TransactionTypeEnum.TRANSFER_SELF){
                Utils.showToastLong(getApplicationContext(),"This transaction can not be changed to Self Transfer");
                setCategoryTypeSelection("TRANSFER OUT");
                return ;
            }

            boolean moneyTransfer=false;
            // entry goes to the cash-in-hand table
            boolean cashEntry=false;

            // Branch order matters. A cash account with WALLET_TRANSFER_IN or INCOME must be
            // caught here, before the general income and transfer branch, or it would go to the
            // transfer table. Khata entries skip this branch and become transfers. Afterwards
            // moneyTransfer means the transfer table, cashEntry means cash-in-hand, and neither
            // means the transaction table (EXPENSE, CASHBACK, REFUND).
            if(transactionType==TransactionTypeEnum.TRANSFER_SELF){
                // The same position in both spinners is treated as the same account and rejected.
                if(accountSpinner2.getSelectedItemPosition()==accountSpinner.getSelectedItemPosition()){
                    Utils.showToastLong(getApplicationContext(),"Debit and Credit account can not be same");
                    return ;
                }

                // These type strings are stored values and are compared case-insensitively further
                // down. A changed spelling has to change in every comparison below.
                type="SELF TRANSFER";
                moneyTransfer=true;
            }else if(!isKhataTransaction && isCashAccount && (transactionType==TransactionTypeEnum.WALLET_TRANSFER_IN||transactionType==TransactionTypeEnum.INCOME )){
                if(transactionType==TransactionTypeEnum.WALLET_TRANSFER_IN){
                    type="CASHRCVD";
                }else{
                    type="Cash Transfer Income";
                }
                cashEntry=true;
            }else if(transactionType==TransactionTypeEnum.INCOME || transactionType==TransactionTypeEnum.TRANSFER || transactionType  == TransactionTypeEnum.TYPE_CREDIT_CARD|| transactionType  == TransactionTypeEnum.WALLET_TRANSFER_IN || transactionType  == TransactionTypeEnum.WALLET_RECHARGE){
                if(transactionType  ==TransactionTypeEnum.INCOME){
                    type="INCOME";
                }else if(transactionType==TransactionTypeEnum.TRANSFER){
                    type="TRANSFER";
                }else if(transactionType==TransactionTypeEnum.TYPE_CREDIT_CARD){
                    type="Credit Card Payment";
                }
                else if(transactionType==TransactionTypeEnum.WALLET_TRANSFER_IN){
                    type="WALLET TRANSFER IN";
                }
                else if(transactionType==TransactionTypeEnum.WALLET_RECHARGE){
                    type="WALLET RECHARGE";
                }
                moneyTransfer=true;
            }else if(transactionType==TransactionTypeEnum.ATM_WITHDRAWAL){
                type="ATMWDL";
                cashEntry=true;
            }else if(transactionType==TransactionTypeEnum.CASHBACK){
                type="CASHBACK";
            }else if(transactionType==TransactionTypeEnum.REFUND){
                type="REFUND";
            }else if(transactionType==TransactionTypeEnum.EXPENSE){
                type="EXPENSE";
            }


            // tags for the regular (debit) account; extraInfoTags keeps the ones for the secondary account
            String regularExtraInfoTags = extraInfoTags;
            // In the Business profile, " #business " is appended for each account that is not a
            // business account. For example, tags "trip" become "trip #business ".
            // regularExtraInfoTags serves the debit account and extraInfoTags the second account.
            if(profile.equalsIgnoreCase("Business")){
                if(!bankName1.isEmpty() && !DatabaseManager.getDataBaseManager(getApplicationContext()).isBusinessAccount(bankName1,bankAcc))
                    regularExtraInfoTags=extraInfoTags+" #business ";
                if(!bankName2.isEmpty() && !DatabaseManager.getDataBaseManager(getApplicationContext()).isBusinessAccount(bankName2,bankAcc2))
                    extraInfoTags=extraInfoTags+" #business ";
            }



            Bundle params;
            // delete old entry and add new
            if(edit && type.equalsIgnoreCase("SELF TRANSFER")){
                try {
                    if(transfers!=null)
                        databaseManager.deleteTableEntry(getApplicationContext(),"TRANSFER",transfers.getId(),-1,transfers.getBankName(),transfers.getAccount(),transfers.getCurrencyNeutralAmount(),transfers.getType(), transfers.getTimeInMillis(), transfers.getMonth(),transfers.getYear());
                    else if(transaction!=null)
                        databaseManager.deleteTableEntry(getApplicationContext(),"EXPENSE",this.transaction.getId(),this.transaction.getMappedTrxnID(),this.transaction.getBankName(),this.transaction.getAccount(),transaction.getCurrencyNeutralAmount(),transaction.getType(), transaction.getTimeInMillis(), transaction.getMonth(),transaction.getYear());
                    else if(cihEntry!=null)
                        databaseManager.deleteTableEntry(getApplicationContext(),"Cash",cihEntry.getId(),-1,cihEntry.getBankName(),cihEntry.getAccount(),cihEntry.getCurrencyNeutralAmount(),cihEntry.getType(), cihEntry.getTimeInMillis(), cihEntry.getMonth(),cihEntry.getYear());

                }catch (Exception ignored){}
                edit=false;
            }

            // Editing: which of transaction, transfers or cihEntry is set decides the source
            // table, and the flags above decide the target table.
            if(edit){

                // Nothing is changed unless the validator accepts the amount. The "update"
                // analytics below are logged either way.
                boolean ok=new AddTransactionValidator(this,this).isValidData(amount);
                if(ok) {


                    if (transaction!=null){

                        if (moneyTransfer){

                            // The note is read before moveExpenseToTransfer. The similarity lookup
                            // and the type update then key on the note the entry had when it was
                            // loaded.
                            String previousNote = transaction.getNote();
                            // The filter-out flag is set from the new account and tags before the
                            // move, so the moved entry keeps it.
                            boolean isFilterOut = Utils.isAccountFilteredOut(this,accountArrayList.get(pos).trim(),bankAcc,regularExtraInfoTags);
                            transaction.setFilterOut(isFilterOut);
                            moveExpenseToTransfer(this.transaction,amount,bankAcc,expenseNote,regularExtraInfoTags,accountArrayList.get(pos).trim(),false);
                            try {
                                mFirebaseAnalytics.logEvent("moveTransaction", null);
                            }catch (Exception ignored){}

                            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("ShowRateApp",true).apply();

                            databaseManager.refreshGraphTable();
                            // Khata entries, and entries that had a khata mapping when loaded,
                            // never get similar-entry suggestions.
                            if(!isKhataTransaction && originalKhataMapping.isEmpty()) {
                                // Similar entries are offered only when the note is specific and
                                // amount, account and time are all unchanged. The change must also
                                // be Expense or Wallet Expense to TRANSFER, or Cashback or Refund
                                // to WALLET TRANSFER IN. Any other edit just finishes.
                                if (transaction.getNote().isEmpty() || Utils.isMerchantGenericName(transaction.getNote()) || transaction.getAmount() != amount ||
                                        !(transaction.getAccount().equalsIgnoreCase(bankAcc) && transaction.getBankName().equalsIgnoreCase(accountArrayList.get(pos).trim()))
                                        || !(transaction.getTimeInMillis() == selectedTimeInMillis)
                                        || !((transaction.getType().equalsIgnoreCase("EXPENSE") || transaction.getType().equalsIgnoreCase("WALLET EXPENSE")) && type.equalsIgnoreCase("TRANSFER")
                                        || ((transaction.getType().equalsIgnoreCase("CASHBACK") || transaction.getType().equalsIgnoreCase("REFUND")) && type.equalsIgnoreCase("WALLET TRANSFER IN")))) {
                                    showSnackBarAndFinish("Transaction has been updated", 1000);

                                } else {
                                    ArrayList<Transaction> similarExpensesList = new ArrayList<>();
                                    try {
                                        similarExpensesList.addAll(databaseManager.fetchTransactionWhichCanBeMoveToTransfer(previousNote, type));
                                    } catch (Exception ignored) {
                                    }
                                    String oldType = "";
                                    String newType = "";
                                    if ((transaction.getType().equalsIgnoreCase("EXPENSE") || transaction.getType().equalsIgnoreCase("WALLET EXPENSE")) && type.equalsIgnoreCase("TRANSFER")) {
                                        oldType = "Expense";
                                        newType = "Transfer";
                                    } else {
                                        oldType = "Cashback/Refund";
                                        newType = "Transfer-In";
                                    }

                                    // With no similar entries, the type change is applied by note
                                    // straight away. With similar entries, the user picks them in
                                    // the dialog.
                                    if (similarExpensesList.size() > 0) {
                                        showMoveTransactionDialog(similarExpensesList, null, true, "Select other similar " + oldType + " which you may want to convert to '" + newType + "'", databaseManager, expenseNote, type);
                                    } else {
                                        databaseManager.updateTransactionType(previousNote, transaction.getType(), type);
                                        showSnackBarAndFinish("Transaction has been updated", 1000);
                                    }
                                }
                            }else{
                                showSnackBarAndFinish("Transaction has been updated", 1000);
                            }

                        }else if(cashEntry) {

                            moveExpenseToCIH(this.transaction, expenseNote, amount, bankAcc, regularExtraInfoTags, this.accountArrayList.get(pos).trim());
                            try {
                                mFirebaseAnalytics.logEvent("moveTransaction", null);
                            }catch (Exception ignored){}
                            showSnackBarAndFinish("Transaction has been updated", 1000);


                        }else {

                            // The edited row is saved first. The query below only decides between
                            // the bulk dialog and a plain mapping update.
                            addUpdateTransaction(true, amount, bankAcc, category, expenseNote, regularExtraInfoTags, selectedTimeInMillis, accountArrayList.get(pos).trim());

                            QueryBuilder<Transaction, Integer> builder = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
                            try {
                                // EMI notes share the prefix before " # EMI ". For example, "Loan
                                // # EMI 3" gives the prefix "Loan", and the LIKE pattern "Loan #
                                // EMI %" then matches every other instalment of that loan as well.
                                if (this.transaction.getNote().contains(" # EMI ")) {
                                    String modifiedNote = this.transaction.getNote().substring(0, this.transaction.getNote().indexOf(" # EMI "));
                                    // Matches exclude this entry's own id, cancelled rows and rows
                                    // with fo set. They are ordered newest first.
                                    builder.where().like("note", new SelectArg(modifiedNote + " # EMI %")).and().ne("id", this.transaction.getId()).and().eq("is_cancelled", false).and().eq("fo", false);
                                } else {
                                    builder.where().eq("note", new SelectArg(this.transaction.getNote())).and().ne("id", this.transaction.getId()).and().eq("is_cancelled", false).and().eq("fo", false);
                                }
                                builder.orderBy("time_in_millis", false);
                                List<Transaction> existingData = builder.query();
                                // The bulk dialog is offered only when other matching entries
                                // exist and either the note changed or the category changed for a
                                // note that is bulk-eligible. Otherwise only the merchant mapping
                                // is updated.
                                if (existingData != null && existingData.size() > 0 && (!expenseNote.equalsIgnoreCase(this.transaction.getNote()) || (!category.equalsIgnoreCase(this.transaction.getCategory()) && databaseManager.isNoteBulkEligible(this.transaction.getNote(), category, this.transaction.getId())))) {
                                    Utils.showBulkUpdateDialog(this, new ArrayList<>(existingData), databaseManager, this.transaction.getNote(), expenseNote, category, this.transaction, true);
                                } else{

                                    // On a rename, the category mapping is written for both the
                                    // old note and the new note. Empty or generic merchant names
                                    // are never mapped.
                                    if(!this.transaction.getNote().equals(expenseNote)) {
                                        if (!this.transaction.getNote().isEmpty() && !Utils.isMerchantGenericName(this.transaction.getNote())) {
                                            databaseManager.updateCategoryInMerchantMappingTable(category, this.transaction.getNote(),"");
                                        }
                                        if (!expenseNote.isEmpty() && !Utils.isMerchantGenericName(expenseNote)) {
                                            databaseManager.updateCategoryInMerchantMappingTable(category, expenseNote,"");
                                        }
                                    } else if (!this.transaction.getNote().isEmpty() && !Utils.isMerchantGenericName(this.transaction.getNote())) {
                                        databaseManager.updateCategoryInMerchantMappingTable(category, this.transaction.getNote(),"");
                                    }

                                    databaseManager.refreshGraphTable();
                                    showSnackBarAndFinish("Transaction Updated", 1000);

                                }

                            } catch (Exception e) {
                                System.out.println("e "+e);
                            }

                        }
                    }else if(transfers!=null){

                        // Month is 0-based from Calendar. The date and day-of-week strings use the
                        // default locale and are uppercased before they are stored.
                        SimpleDateFormat date = new SimpleDateFormat("dd-MMM-yyyy",Locale.getDefault());
                        String sdate;
                        Calendar calendar = Calendar.getInstance();
                        int month;
                        int year;

                        calendar.setTimeInMillis(selectedTimeInMillis);
                        month = calendar.get(Calendar.MONTH);
                        year = calendar.get(Calendar.YEAR);
                        sdate = date.format(new Date(selectedTimeInMillis));
                        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                        day=day.toUpperCase();
                        sdate=sdate.toUpperCase();
                        if(moneyTransfer){

                            updateDataInTransferTable(databaseManager,transfers,amount,bankAcc,expenseNote,regularExtraInfoTags,selectedTimeInMillis,accountArrayList.get(pos).trim(),sdate,month,day,year);

                            if(!isKhataTransaction && originalKhataMapping.isEmpty()) {
                                // The bulk transfer dialog applies when the note was renamed
                                // within the same type, or when the entry switches between WALLET
                                // TRANSFER IN and INCOME.
                                if ((!transfers.getNote().equalsIgnoreCase(expenseNote) && transfers.getType().equalsIgnoreCase(type)) || (transfers.getType().equalsIgnoreCase("WALLET TRANSFER IN") && type.equalsIgnoreCase("INCOME")) || (transfers.getType().equalsIgnoreCase("INCOME") && type.equalsIgnoreCase("WALLET TRANSFER IN"))) {

                                    QueryBuilder<Transfers, Integer> builder3 = databaseManager.getDatabaseHelper().getTransferDao().queryBuilder();
                                    try {
                                        // Candidates share both the old note and the old type.
                                        // This entry, cancelled rows and rows with fo set are
                                        // excluded.
                                        builder3.where().eq("note", transfers.getNote()).and().eq("type", transfers.getType()).and().eq("is_cancelled", false).and().eq("fo", false).and().ne("id", this.transfers.getId());
                                        builder3.orderBy("time_in_millis",false);
                                        List<Transfers> usageList2 = builder3.query();
                                        if (usageList2 != null && usageList2.size() > 0) {

                                            Utils.showBulkUpdateTransferDialog(this, new ArrayList<>(usageList2), databaseManager, transfers.getNote(), expenseNote, transfers.getType(), type);
                                        }else {

                                            if (!transfers.getNote().isEmpty() && !Utils.isMerchantGenericName(transfers.getNote())) {
                                                // With no similar transfers, only the WALLET
                                                // TRANSFER IN to INCOME switch also updates the type
                                                // by note.
                                                if(transfers.getType().equalsIgnoreCase("WALLET TRANSFER IN")&& type.equalsIgnoreCase("INCOME"))
                                                    databaseManager.updateTransactionType(transfers.getNote(), "WALLET TRANSFER IN", "INCOME");
                                            }
                                            showSnackBarAndFinish("Transaction has been updated", 1000);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    showSnackBarAndFinish("Transaction has been updated",1000);
                                }

                            }else{
                                showSnackBarAndFinish("Transaction has been updated",1000);
                            }

                        }else if(cashEntry){
                            // The message depends on the cash type. For ATMWDL it reads as a
                            // conversion to ATM Withdrawal.
                            moveTransferToCIH(this.transfers,expenseNote,amount,bankAcc,regularExtraInfoTags,this.accountArrayList.get(pos).trim());
                            try {
                                mFirebaseAnalytics.logEvent("moveTransaction", null);
                            }catch (Exception ignored){}
                            if(type.equalsIgnoreCase("ATMWDL"))
                                showSnackBarAndFinish("Transfer converted to ATM Withdrawal",1000);
                            else if(type.equalsIgnoreCase("CASHRCVD"))
                                showSnackBarAndFinish("Transfer converted to Cash Received",1000);
                            else if(type.equalsIgnoreCase("Cash Transfer Income"))
                                showSnackBarAndFinish("Transfer converted to Cash Income",1000);


                        }else{
                            String bankName = this.accountArrayList.get(pos).trim();
                            // The filter-out flag is computed from the new account and tags before
                            // the transfer is moved into the transaction table.
                            this.transfers.setFilterOut(Utils.isAccountFilteredOut(getApplicationContext(),bankName,bankAcc,regularExtraInfoTags));
                            moveTransferToExpense(this.transfers,amount,bankAcc,expenseNote,regularExtraInfoTags,category,bankName,false);
                            try {
                                mFirebaseAnalytics.logEvent("moveTransaction", null);
                            }catch (Exception ignored){}


                            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("ShowRateApp",true).apply();

                            databaseManager.refreshGraphTable();

                            if(!isKhataTransaction && originalKhataMapping.isEmpty()) {
                                try {

                                    // Empty or generic notes get no merchant mapping and no bulk
                                    // suggestion.
                                    if (expenseNote.isEmpty() || Utils.isMerchantGenericName(expenseNote)) {
                                        showSnackBarAndFinish("Transaction has been updated", 1000);
                                    } else {
                                        QueryBuilder<MerchantMapping, Integer> builder2 = databaseManager.getDatabaseHelper().getMerchantMappingDao().queryBuilder();
                                        builder2.where().eq("merchant_name", expenseNote);
                                        MerchantMapping model = null;
                                        if (builder2.countOf() > 0) {
                                            model = builder2.queryForFirst();
                                        }
                                        // An existing mapping with a different category is reset
                                        // to "Misc" rather than overwritten. A missing mapping is
                                        // created with the chosen category.
                                        if (model != null && !model.getCategoryName().equalsIgnoreCase(category)) {
                                            databaseManager.updateCategoryInMerchantMappingTable("Misc", expenseNote,"");
                                        } else if (model == null) {
                                            databaseManager.updateCategoryInMerchantMappingTable(category, expenseNote,"");
                                        }

                                        // Bulk conversion is offered only for an unchanged amount,
                                        // account and time. It also needs TRANSFER to EXPENSE,
                                        // WALLET TRANSFER IN to CASHBACK, or any change to REFUND.
                                        if (transfers.getAmount() != amount || !(transfers.getAccount().equalsIgnoreCase(bankAcc) && transfers.getBankName().equalsIgnoreCase(accountArrayList.get(pos).trim()))
                                                || !(transfers.getTimeInMillis() == selectedTimeInMillis)
                                                || !((transfers.getType().equalsIgnoreCase("TRANSFER") && type.equalsIgnoreCase("EXPENSE")) || (transfers.getType().equalsIgnoreCase("WALLET TRANSFER IN") && type.equalsIgnoreCase("CASHBACK")) || type.equalsIgnoreCase("REFUND"))) {
                                            showSnackBarAndFinish("Transaction has been updated", 1000);


                                        } else {
                                            ArrayList<Transfers> transferList = new ArrayList<>();
                                            try {
                                                transferList.addAll(databaseManager.fetchTransfersWhichCanBeMoveToTransaction(transfers.getNote(), type));
                                            } catch (Exception ignored) {
                                            }

                                            try {

                                                if (transferList.size() > 0) {
                                                    showMoveTransactionDialog(null, transferList, false, "Select other similar Transfers which you may want to convert to '" + type + "'", databaseManager, expenseNote, type);
                                                } else {
                                                    databaseManager.updateTransactionType(transfers.getNote(), transfers.getType(), type);
                                                    showSnackBarAndFinish("Transaction has been updated", 1000);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }else{
                                showSnackBarAndFinish("Transaction has been updated", 1000);
                            }

                        }
                    }else if(cihEntry!=null){

                        Calendar.getInstance().setTimeInMillis(selectedTimeInMillis);
                        if(cashEntry){
                            addUpdateCIHTransaction(true,expenseNote,amount,bankAcc,regularExtraInfoTags,selectedTimeInMillis,accountArrayList.get(pos).trim());
                            showSnackBarAndFinish("Transaction has been updated",1000);

                        }else if(moneyTransfer){

                            moveCIHToTransfer(this.cihEntry,amount,bankAcc,expenseNote,accountArrayList.get(pos).trim(),regularExtraInfoTags);
                            try {
                                mFirebaseAnalytics.logEvent("moveTransaction", null);
                            }catch (Exception ignored){}

                            showSnackBarAndFinish("Transaction has been updated",1000);
                        }else{
                            moveCIHToExpense(amount,bankAcc,expenseNote,category,accountArrayList.get(pos).trim(),regularExtraInfoTags);
                            try {
                                mFirebaseAnalytics.logEvent("moveTransaction", null);
                            }catch (Exception ignored){}
                            showSnackBarAndFinish("Transaction has been updated",1000);

                        }
                    }

                }

                // Analytics are sent for every edit attempt, including one the validator refused.
                params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "update");
                mFirebaseAnalytics.logEvent("p1", params);
                mFirebaseAnalytics.logEvent("update", null);
            } else {

                // An amount of zero or less adds nothing and shows no message. The "add" analytics
                // below are still logged.
                if(amount>0) {
                    // The validator writes the new entry. The first-account tags and the
                    // second-account tags are passed separately, together with the flags chosen
                    // above.
                    new AddTransactionValidator(this, this).validateData(amount, bankAcc,bankAcc2, category, expenseNote, regularExtraInfoTags, extraInfoTags, selectedTimeInMillis,currency, bankName1,bankName2,moneyTransfer, isCashAccount,cashEntry);
                    if (moneyTransfer) {

                        if( transactionType  == TransactionTypeEnum.TRANSFER_SELF){
                            showSnackBarAndFinish("Self Transfer Added",2000);
                        }else if(isCashAccount) {
                            if(transactionType  == TransactionTypeEnum.WALLET_TRANSFER_IN ||transactionType  == TransactionTypeEnum.INCOME )
                                showSnackBarAndFinish("Cash Transaction Added. Your cash-in-hand is increased by " + Utils.getAmountFormatted(this.getApplicationContext(), amount,defCurrency),2000);
                            else
                                showSnackBarAndFinish("Cash Transaction Added. Your cash-in-hand is reduced by " + Utils.getAmountFormatted(this.getApplicationContext(), amount,defCurrency),2000);

                        }else if(transactionType  == TransactionTypeEnum.INCOME){
                            showSnackBarAndFinish("Income Added",1000);
                        }else {
                            showSnackBarAndFinish("Transaction Added",1000);
                        }
                    } else if(cashEntry){ //ATM withdrawal, cash received and cash income go to Cash In Hand

                        // An ATM withdrawal increases cash-in-hand even though it leaves the bank
                        // account.
                        if(transactionType  == TransactionTypeEnum.ATM_WITHDRAWAL)
                            showSnackBarAndFinish("ATM Withdrawal Added. Your cash-in-hand is increased by " + Utils.getAmountFormatted(this.getApplicationContext(), amount,defCurrency),2000);
                        else
                            if(transactionType  == TransactionTypeEnum.WALLET_TRANSFER_IN)
                                showSnackBarAndFinish("Cash Received Added. Your cash-in-hand is increased by " + Utils.getAmountFormatted(this.getApplicationContext(), amount,defCurrency),2000);
                            else if(transactionType  == TransactionTypeEnum.INCOME)
                                showSnackBarAndFinish("Cash Income Added. Your cash-in-hand is increased by " + Utils.getAmountFormatted(this.getApplicationContext(), amount,defCurrency),2000);

                    } else {
                        // The filler note stands for an empty note, so it never gets a merchant
                        // mapping.
                        if (!expenseNote.equalsIgnoreCase(this.getResources().getString(R.string.empty_expense_note_filler))) {
                            QueryBuilder<MerchantMapping, Integer> builder = databaseManager.getDatabaseHelper().getMerchantMappingDao().queryBuilder();
                            QueryBuilder<Transaction, Integer> builder2 = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
                            try {
                                builder.where().eq("merchant_name", expenseNote);
                                // Exactly one mapping with a different category is rewritten only
                                // if no other active entry of this note, at another time, uses a
                                // different category. One mapping with the same category is
                                // rewritten only when it was not user-defined.
                                if (builder.countOf() == 1) {
                                    MerchantMapping model = builder.queryForFirst();
                                    if (model != null && !model.getCategoryName().equalsIgnoreCase(category)) {
                                        // merchant mapping is updated only when no other entry of this note has a different category
                                        builder2.where().eq("note", expenseNote).and().ne("category", category).and().eq("is_cancelled", false).and().eq("fo", false).and().ne("time_in_millis", selectedTimeInMillis);
                                        builder2.orderBy("time_in_millis", false);
                                        List<Transaction> usageList = builder2.query();
                                        if ((usageList == null || usageList.size() == 0)) {
                                            databaseManager.updateCategoryInMerchantMappingTable(category, expenseNote, "");
                                        }
                                    }else if(model!=null && !model.isUserDefinedCategory()){
                                        databaseManager.updateCategoryInMerchantMappingTable(category, expenseNote,"");
                                    }
                                } else if (builder.countOf() == 0) {
                                    databaseManager.updateCategoryInMerchantMappingTable(category, expenseNote,"");
                                } else {
                                    databaseManager.deleteMerchantMappingEntry(expenseNote, "EXPENSE");
                                    databaseManager.updateCategoryInMerchantMappingTable(category, expenseNote,"");
                                }

                            } catch (Exception e) {

                                // Mapping failures are reported to the server and do not stop the
                                // confirmation message below.
                                UpdateServerFlags req= new UpdateServerFlags(this.getApplicationContext(),null);
                                req.prepareApiRequest("Exception AC "+e);
                            }
                        }
                        String finalType="";
                        String op="";
                        // finalType and op only shape the message. The stored type was already
                        // chosen above.
                        if(transactionType  == TransactionTypeEnum.CASHBACK) {
                            finalType="CASHBACK";
                            op="increased";
                        }else if(transactionType  == TransactionTypeEnum.REFUND) {
                            finalType="REFUND";
                            op="increased";
                        }else {
                            finalType="EXPENSE";
                            op="reduced";
                        }
                        if (isCashAccount) {

                            try {
                                QueryBuilder<GraphModel, Integer> builder = databaseManager.getDatabaseHelper().getGraphModelDao().queryBuilder();
                                GraphModel mod = null;
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(selectedTimeInMillis);
                                // results[0] is the month and results[1] is the year after Utils
                                // adjusts them for selectedTimeInMillis. The raw Calendar month is
                                // 0-based, so January is 0.
                                int results[] = Utils.getUpdatedMonthYear(this,selectedTimeInMillis,cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));

                                builder.where().eq("month", results[0]).and().eq("year",results[1]).and().eq("category", "Cash In Hand");
                                if (builder.countOf() == 1) {
                                    mod = builder.queryForFirst();
                                }
                                // A value of -1 means there is no single "Cash In Hand" graph row
                                // for that month. The message then leaves out how the balance
                                // changed.
                                float remAmount = -1;
                                if (mod != null) {
                                    remAmount =mod.getAmount();
                                }
                                // recurringFlag 0 or below means not recurring. Values 1 to 6 mean
                                // daily, weekly, monthly, 3-monthly, 6-monthly and yearly. A
                                // recurring entry shows its schedule instead of the balance
                                // change.
                                if(remAmount>=0 && recurringFlag<=0){
                                    showSnackBarAndFinish("Cash "+ Utils.capitalizeFirstLetter(finalType)+" Added. Your cash-in-hand is "+Utils.capitalizeFirstLetter(op)+" by "+ Utils.getAmountFormatted(this.getApplicationContext(), amount, defCurrency),2000);
                                }
                                else if(recurringFlag<=0){
                                    showSnackBarAndFinish("Cash "+Utils.capitalizeFirstLetter(finalType)+" Added",1000);
                                }
                                else if(recurringFlag==1){
                                    showSnackBarAndFinish("Cash "+Utils.capitalizeFirstLetter(finalType)+" Added. Also this is scheduled as daily recurring",3000);
                                }
                                else if(recurringFlag==2){
                                    showSnackBarAndFinish("Cash "+Utils.capitalizeFirstLetter(finalType)+" Added. Also this is scheduled as weekly recurring",3000);
                                }
                                else if(recurringFlag==3){
                                    showSnackBarAndFinish("Cash "+Utils.capitalizeFirstLetter(finalType)+" Added Also this is scheduled as monthly recurring",3000);
                                }
                                else if(recurringFlag==4){
                                    showSnackBarAndFinish("Cash "+Utils.capitalizeFirstLetter(finalType)+" Added Also this is scheduled as 3-monthly recurring",3000);
                                }
                                else if(recurringFlag==5){
                                    showSnackBarAndFinish("Cash "+Utils.capitalizeFirstLetter(finalType)+" Added Also this is scheduled as 6-monthly recurring",3000);
                                }
                                else  if(recurringFlag==6){
                                    showSnackBarAndFinish("Cash "+Utils.capitalizeFirstLetter(finalType)+" Added Also this is scheduled as yearly recurring",3000);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }else{

                            if(recurringFlag<=0){
                                showSnackBarAndFinish(Utils.capitalizeFirstLetter(finalType)+" Added",1000);
                            }
                            else if(recurringFlag==1){
                                showSnackBarAndFinish(Utils.capitalizeFirstLetter(finalType)+" Added. Also this is scheduled as daily recurring",3000);
                            }
                            else if(recurringFlag==2){
                                showSnackBarAndFinish(Utils.capitalizeFirstLetter(finalType)+" Added. Also this is scheduled as weekly recurring",3000);
                            }
                            else if(recurringFlag==3){
                                showSnackBarAndFinish(Utils.capitalizeFirstLetter(finalType)+" Added. Also this is scheduled as monthly recurring",3000);
                            }
                            else if(recurringFlag==4){
                                showSnackBarAndFinish(Utils.capitalizeFirstLetter(finalType)+" Added. Also this is scheduled as 3-monthly recurring",3000);
                            }
                            else if(recurringFlag==5){
                                showSnackBarAndFinish(Utils.capitalizeFirstLetter(finalType)+" Added. Also this is scheduled as 6-monthly recurring",3000);
                            }
                            else  if(recurringFlag==6){
                                showSnackBarAndFinish(Utils.capitalizeFirstLetter(finalType)+" Added. Also this is scheduled as yearly recurring",3000);
                            }

                        }
                    }
                }

                params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "add");
                mFirebaseAnalytics.logEvent("p1", params);
                mFirebaseAnalytics.logEvent("add", null);

            }
        }

    }

    public void deleteImagePathList(String imagePath) {
        deletedImagePathList.add(imagePath);
    }

    // Makes sure a khata transaction is mapped to an existing khata account before saving.
    private boolean validateKhataSelectionBeforeSave() {
        if (!isKhataTransaction) {
            return true;
        }
        List<Accounts> khataAccounts = KhataManager.getAllKhataAccounts(this);
        // With no khata accounts at all, it offers the add-account dialog and refuses the save.
        if (khataAccounts == null || khataAccounts.isEmpty()) {
            Utils.addAccountDialog(this, Utils.labelForKhataAccounts(this).toUpperCase());
            Utils.showToastLong(getApplicationContext(), "No valid account found");
            return false;
        }
        // Null selections become "" and both sides are trimmed, so the match below ignores case
        // and surrounding spaces.
        String khataBankName = selectedKhataBankName == null ? "" : selectedKhataBankName.trim();
        String khataAccount = selectedKhataAccount == null ? "" : selectedKhataAccount.trim();
        for (Accounts account : khataAccounts) {
            String accountName = account.getAccount() == null ? "" : account.getAccount().trim();
            if (account.getBankName().equalsIgnoreCase(khataBankName) && accountName.equalsIgnoreCase(khataAccount)) {
                return true;
            }
        }
        // If the stored names match no account, it falls back to the spinner position. When that
        // works, it overwrites the stored names so the khata mapping written later uses the
        // resolved account.
        if (accountSpinner2 != null) {
            int khataAccountIndex = resolveKhataAccountIndex(accountSpinner2.getSelectedItemPosition(), khataAccounts);
            if (khataAccountIndex >= 0 && khataAccountIndex < khataAccounts.size()) {
                Accounts account = khataAccounts.get(khataAccountIndex);
                selectedKhataBankName = account.getBankName();
                selectedKhataAccount = account.getAccount();
                return true;
            }
        }
        Utils.showToastLong(getApplicationContext(), "Select " + Utils.labelForKhataAccounts(this) + " account");
        // The spinner is opened only when visible, so the user is never sent to a hidden picker.
        if (accountSpinner2 != null && accountSpinner2.getVisibility() == View.VISIBLE) {
            accountSpinner2.performClick();
        }
        return false;
    }

    /**
     * Clears queued deletions and temp images first. Each name in imageList then removes at most
     * one path ending with that name, and empty names remove nothing. Example: paths [a/1.jpg,
     * b/2.jpg] with imageList ["2.jpg"] saves only a/1.jpg.
     */
    public String getImagePath(long timeInMillis, String[] imageList) {
        deleteTempImages();
        deletedImagePathList.clear();

        // Works on a copy so imagePathList itself is not changed by the removals.
        ArrayList<String> transactionImageArray = new ArrayList<>(imagePathList);

        for (String s : imageList) {
            for (Iterator<String> iterator = transactionImageArray.iterator(); iterator.hasNext(); ) {
                String currentImagePath = iterator.next();
                if (!s.isEmpty() && currentImagePath.endsWith(s)) {
                    iterator.remove();
                    break;
                }
            }
        }

        return Utils.saveImagesAndGetFileNames(getApplicationContext(), transactionImageArray, timeInMillis);
    }

    @Override
    @Nullable
    public IconPack getIconDialogIconPack() {
        return DataHolder.getInstance().getIconPack(getApplicationContext());
    }

    /**
     * Category, type and note follow transactionType. Any type not listed, such as EXPENSE,
     * CASHBACK or REFUND, falls into the WALLET RECHARGE branch.
     */
    public void insertDataInTransferTable(float amount, String fromAccount, String toAccount,
                                           String note, String primaryMerchant_info, String secondaryMerchant_info,
                                           long timeInMillis, String primaryBankName, String secondaryBankName, boolean isCIHEntry) {
        System.out.println("insertDataInTransferTable");
        String currency_code = currency;
        String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date(timeInMillis));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        // Calendar.MONTH is zero-based: January is 0.
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // Short weekday name in the default locale, upper-cased, for example "MON" for English.
        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
        Transfers transfers = new Transfers();
        transfers.setAmount(amount);
        transfers.setCurrencyNeutralAmount(updatedAmount);
        transfers.setAccount(fromAccount);
        transfers.setCurrency(Utils.getCanonicalCurrencyCode(getApplicationContext(), currency_code));

        if (transactionType == TransactionTypeEnum.TRANSFER || transactionType == TransactionTypeEnum.TRANSFER_SELF) {
            transfers.setCategory("TRANSFER");
            if (note.equalsIgnoreCase(getResources().getString(R.string.empty_expense_note_filler)))
                note = "TRANSFER";
            transfers.setType("TRANSFER");
        } else if (transactionType == TransactionTypeEnum.TYPE_CREDIT_CARD) {
            transfers.setCategory("Bills");
            // The placeholder note is replaced outright. Any other note gets the suffix once.
            // "HDFC" becomes "HDFC - Credit Card Payment", and a note already ending in the suffix
            // is kept.
            if (note.equalsIgnoreCase(getResources().getString(R.string.empty_expense_note_filler)))
                note = "Credit Card Payment";
            else if (!note.endsWith("Credit Card Payment"))
                note = note + " - Credit Card Payment";
            transfers.setType("Credit Card Payment");
        } else if (transactionType == TransactionTypeEnum.INCOME) {
            transfers.setCategory("INCOME");
            if (note.equalsIgnoreCase(getResources().getString(R.string.empty_expense_note_filler)))
                note = "INCOME";
            transfers.setType("INCOME");
        } else if (transactionType == TransactionTypeEnum.WALLET_TRANSFER_IN) {
            transfers.setCategory("TRANSFER");
            transfers.setType("WALLET TRANSFER IN");
        } else {
            transfers.setCategory("TRANSFER");
            if (note.equalsIgnoreCase(getResources().getString(R.string.empty_expense_note_filler)))
                note = "WALLET RECHARGE";
            else if (!note.endsWith("WALLET RECHARGE"))
                note = note + " - WALLET RECHARGE";
            transfers.setType("WALLET RECHARGE");
        }

        transfers.setNote(note);
        transfers.setMerchantDetails(primaryMerchant_info);
        String primaryMerchantInfoTags = Utils.extractTagsCsv(primaryMerchant_info);
        transfers.setTags(primaryMerchantInfoTags);
        transfers.setTimeInMillis(timeInMillis);
        transfers.setBankName(primaryBankName);
        transfers.setSmsTimeStamp(timeInMillis);
        transfers.setIsCreatedByUser(true);
        transfers.setDate(date);
        transfers.setDay(day);
        transfers.setIsSeenByUser(true);
        transfers.setMonth(month);
        transfers.setYear(year);
        transfers.setHops("MNL");
        transfers.setImagePath(Utils.saveImagesAndGetFileNames(getApplicationContext(), imagePathList, timeInMillis));
        transfers.setFilterOut(Utils.isAccountFilteredOut(this, primaryBankName, fromAccount, primaryMerchantInfoTags));
        // Index 0 is the custom month and index 1 is the custom year.
        int[] updatedMonthYear = Utils.getUpdatedMonthYear(this, timeInMillis, month, year);
        transfers.setCustomMonth(updatedMonthYear[0]);
        transfers.setCustomYear(updatedMonthYear[1]);

        // Stored as "bank-account", or just "bank" when no account is set. Bank "Shop" with
        // account "A1" gives "Shop-A1".
        if (isKhataTransaction && !selectedKhataBankName.isEmpty()) {
            String khataMapping = selectedKhataBankName;
            if (!selectedKhataAccount.isEmpty()) {
                khataMapping += "-" + selectedKhataAccount;
            }
            transfers.setKhataMapping(khataMapping);
            Log.d("KhataTransaction", "Mapping transfer to Khata account: " + khataMapping);
        }

        databaseManager.insertDataIntoTransferTable(transfers);
        // A subscription is created only for the #subscription tag and only when none exists yet
        // for this note at this time.
        if (Utils.hasHashTag(transfers.getTags(), "#subscription") && !DatabaseManager.getDataBaseManager(getApplicationContext()).isSubscriptionExists(getApplicationContext(), note, "", timeInMillis)) {
            Subscriptions subscriptions = this.databaseManager.createSubscriptionEntry(note, note, "", "", timeInMillis, timeInMillis, 1, primaryBankName, fromAccount, 0, 0, amount, currency, 2);
            this.databaseManager.deleteAndinsertDataIntoSubscriptionTable(subscriptions);
        }
        // CIH entries are also mirrored in CIH, after which unknown income and the graph are
        // recomputed for that month.
        if (isCIHEntry) {
            this.databaseManager.addTransferInCIH(databaseManager, transfers);
            this.databaseManager.updateUnknownIncome(getApplicationContext(), transfers.getTimeInMillis(), transfers.getMonth(), transfers.getYear());
            this.databaseManager.refreshGraphTable();
        }

        if (transactionType == TransactionTypeEnum.TRANSFER_SELF) {
            // Spinner position 0 sends the receiving leg to the CIH table. Any other position
            // inserts a second transfer row. Both legs are stamped 1 ms later, so they never share
            // a timestamp.
            if (accountSpinner2.getSelectedItemPosition() == 0) {
                addDataToCIHTable(this.databaseManager, note, amount, date, toAccount, transfers.getTimeInMillis() + 1, currency_code, transfers.getMonth(), transfers.getYear(), transfers.getDay(), secondaryBankName, secondaryMerchant_info, -999, 0, TransactionTypeEnum.WALLET_TRANSFER_IN);
                this.databaseManager.updateUnknownIncome(getApplicationContext(), transfers.getTimeInMillis() + 1, transfers.getMonth(), transfers.getYear());
                this.databaseManager.refreshGraphTable();

            } else {

                // Reuses the Transfers object already inserted above. Note, amount, category,
                // image path and khata mapping carry over unchanged to the incoming row.
                transfers.setType("WALLET TRANSFER IN");
                transfers.setAccount(toAccount);
                transfers.setBankName(secondaryBankName);
                transfers.setMerchantDetails(secondaryMerchant_info);
                transfers.setTags(Utils.extractTagsCsv(secondaryMerchant_info));
                transfers.setTimeInMillis(transfers.getTimeInMillis() + 1);
                databaseManager.insertDataIntoTransferTable(transfers);
            }
        }
    }

    /**
     * The expense takes the time the user picked (selectedTimeInMillis), not the CIH entry's own
     * time.
     */
    public void moveCIHToExpense(float amount, String fromAccount, String note, String category, String bankName, String merchantDetails) {
        long timeInMillis = selectedTimeInMillis;
        String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date(timeInMillis));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();

        try {
            // If deleting the CIH row fails, the error is only logged and the move still inserts
            // the transaction. Fields below come from the in-memory cihEntry.
            databaseManager.getDatabaseHelper().getCashInFlowDao().deleteById(cihEntry.getId());
            Utils.sendDeletedDataToWeb(getApplicationContext(), cihEntry.getId(), "Cash");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Transaction transaction = new Transaction();
        // Cashback and refund are stored with both amounts negated, so they offset expenses.
        if (transactionType == TransactionTypeEnum.CASHBACK || transactionType == TransactionTypeEnum.REFUND) {
            transaction.setCurrencyNeutralAmount(-updatedAmount);
            transaction.setAmount(-amount);
            if (transactionType == TransactionTypeEnum.CASHBACK)
                transaction.setType("CASHBACK");
            else
                transaction.setType("REFUND");
        } else {
            transaction.setCurrencyNeutralAmount(updatedAmount);
            transaction.setAmount(amount);
            if (Utils.isWalletAccount(databaseManager, cihEntry.getBankName())) {
                transaction.setType("WALLET EXPENSE");
            } else {
                transaction.setType("EXPENSE");
            }
        }

        transaction.setAccount(fromAccount);
        // Drops the #atm tag before tags are extracted, so the moved expense carries no #atm tag.
        if (merchantDetails.toLowerCase().contains("#atm"))
            merchantDetails = merchantDetails.replaceAll("#atm", "");
        transaction.setMerchantDetails(merchantDetails);
        String merchantInfoTags = Utils.extractTagsCsv(merchantDetails);
        transaction.setTags(merchantInfoTags);
        transaction.setIsMovedByUser(true);
        transaction.setLatitude(cihEntry.getLatitude());
        transaction.setLongitude(cihEntry.getLongitude());
        transaction.setCity(cihEntry.getCity());
        transaction.setCurrency(cihEntry.getCurrency());
        transaction.setTemplateId(cihEntry.getTemplateId());
        transaction.setWalletbalance(cihEntry.getWalletBalance());
        transaction.setSmsId(cihEntry.getSmsId());
        // Images are keyed by the CIH entry's SMS timestamp, not the new time.
        transaction.setImagePath(getImageListToSave(cihEntry.getSmsTimeStamp(), cihEntry.getImagePath()));
        transaction.setNote(note);
        transaction.setCategory(category);
        transaction.setTimeInMillis(timeInMillis);
        transaction.setBankName(bankName);
        transaction.setSmsTimeStamp(timeInMillis);
        transaction.setIsCreatedByUser(true);
        transaction.setDate(date);
        transaction.setDay(day);
        transaction.setIsSeenByUser(true);
        transaction.setMonth(month);
        transaction.setYear(year);
        transaction.setFilterOut(Utils.isAccountFilteredOut(getApplicationContext(), bankName, fromAccount, transaction.getTags()));
        transaction.setPeerDevice(cihEntry.getPeerDevice());
        int[] updatedMonthYear = Utils.getUpdatedMonthYear(this, timeInMillis, month, year);
        transaction.setCustomMonth(updatedMonthYear[0]);
        transaction.setCustomYear(updatedMonthYear[1]);


        databaseManager.insertDataIntoTransactionTable(transaction);
        // Unknown income is recomputed for the month the CIH entry came from, which can differ
        // from the new transaction's month.
        databaseManager.updateUnknownIncome(getApplicationContext(), cihEntry.getTimeInMillis(), cihEntry.getMonth(), cihEntry.getYear());
        databaseManager.refreshGraphTable();
        // The "MV:" prefix plus the new id marks the temp SMS as moved.
        Utils.deleteTempSMS(getApplicationContext(), transaction.getSmsId(), 0, "MV:" + transaction.getId());

    }

    /**
     * When replaceViewIfCaller is set, the screen closes without a snackbar.
     */
    public void bulkTransferUpdateCallback(String event, long timeInMillis, boolean replaceViewIfCaller){
        Utils.updateDataUpdateFlag(getApplicationContext());
        if(replaceViewIfCaller){
            finish();
        }else{
            showSnackBarAndFinish(event, timeInMillis);
        }
    }

    public void addUpdateCIHTransaction(boolean isUpdateTransaction, String fromAccount, float amount,
                                        String note,  String merchantName, long timeInMillis, String merchantDetails) {
        String currency_code = currency;
        String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date(timeInMillis));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();

        // The update path does not recompute unknown income. Only a new CIH entry does. The graph
        // refresh below runs either way.
        if (isUpdateTransaction) {
            updateCIHTableData(databaseManager, fromAccount, amount, date, note, merchantName, timeInMillis, currency_code, month, year, day, merchantDetails);
        } else {
            addDataToCIHTable(this.databaseManager,
                    fromAccount, amount, date, note, timeInMillis,
                    currency_code, month, year, day, merchantDetails, merchantName, -999, 0, transactionType);
            databaseManager.updateUnknownIncome(getApplicationContext(), timeInMillis, month, year);
        }
        databaseManager.refreshGraphTable();

    }

    public void addUpdateTransaction(boolean isUpdateTransaction, float amount,
                                      String note, String category, String fromAccount, String merchantName,
                                      long timeInMillis, String merchantDetails) {
        String currency_code = currency;
        String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date(timeInMillis));
        Calendar calendar = Calendar.getInstance();
        Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
        int[] updatedMonthYear = Utils.getUpdatedMonthYear(this, timeInMillis, month, year);

        if (isUpdateTransaction) {
            updateTransactionTableData(databaseManager, amount, date, note, category, fromAccount,  merchantName, timeInMillis, currency_code, month, year, day, merchantDetails);
            // An edit raises a budget alert only when the amount moves by more than 1 either way.
            // Stored 100 with new 100.8 gives no alert; new 98.5 does.
            if ((transaction.getAmount() > amount + 1) || (transaction.getAmount() < amount -1))
                Utils.budgetAlert(getApplicationContext(), databaseManager, false, timeInMillis, category, updatedMonthYear[0], updatedMonthYear[1]);
        } else {
            addDataToTransactionTable(this.databaseManager,
                    amount, date, note, category, fromAccount, timeInMillis,
                    currency_code, month, year, day, merchantDetails, true, merchantName, -999, false, 0, 0);
            // Only entries whose merchant details equal "Cash" (any case) affect unknown income
            // and set the manualCashExpenseAdded flag.
            if (merchantDetails.equalsIgnoreCase("Cash")){
                databaseManager.updateUnknownIncome(getApplicationContext(), timeInMillis, month, year);
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("manualCashExpenseAdded", true).apply();
            }
                Utils.budgetAlert(getApplicationContext(), databaseManager, false, timeInMillis, category, updatedMonthYear[0], updatedMonthYear[1]);

        }
        databaseManager.refreshGraphTable();
        // The broadcast goes out only when this screen was opened from category details and the
        // category changed, so that screen can refresh for the new category and month.
        if (isFromCategoryDetailActivity && !category.equalsIgnoreCase(selectedCategory)) {
            Intent intent = new Intent("updateView");
            intent.putExtra("category", category);
            intent.putExtra("month", month);
            intent.putExtra("year", year);
            LocalBroadcastManager.getInstance(AddExpenseActivity.this).sendBroadcast(intent);
        }
    }

    /**
     * Move CIH to Transfer.
     *
     * @param cashInFlow  the cash in flow
     * @param amount      the amount
     * @param account     the account
     * @param note        the note
     * @param bankname    the bankname
     * @param tagsComment the tags comment
     */
    public void moveCIHToTransfer(CashInFlow cashInFlow, float amount, String account, String note, String bankname, String tagsComment) {
        long time = selectedTimeInMillis;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());

        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(cashInFlow.getTimeInMillis());
        // Month and year of the record being replaced, taken before it is deleted, so unknown
        // income can be recomputed for the period it leaves.
        int oldAtmMonthIndex = cal1.get(Calendar.MONTH);
        int oldAtmYear = cal1.get(Calendar.YEAR);

        String currentDateAndTime = sdf.format(time);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int monthIndex = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // Style 1 is Calendar.SHORT, so the stored day is the short name in upper case, such as
        // "MON" in English.
        String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, 1, Locale.getDefault()).toUpperCase();

        // The old row is deleted before the new one is built. A failure here is only logged, and
        // the new transfer is still inserted.
        try {
            databaseManager.getDatabaseHelper().getCashInFlowDao().deleteById(cashInFlow.getId());
            Utils.sendDeletedDataToWeb(getApplicationContext(), cashInFlow.getId(), "Cash");
        } catch (Exception e) {
            e.printStackTrace();
        }


        Transfers transfers = new Transfers();

        transfers.setAmount(amount);
        transfers.setCurrencyNeutralAmount(this.updatedAmount);
        transfers.setAccount(account);

        String transferMerchantDetails = tagsComment;
        // Any "#atm" tag added when the entry was made an ATM withdrawal is dropped, so the
        // transfer does not carry it.
        if (tagsComment.toLowerCase().contains("#atm")) {
            transferMerchantDetails = tagsComment.replaceAll("#atm", "");
        }
        transfers.setMerchantDetails(transferMerchantDetails);
        transfers.setTags(Utils.extractTagsCsv(transferMerchantDetails));
        transfers.setIsMovedByUser(true);
        transfers.setLatitude(cashInFlow.getLatitude());
        transfers.setLongitude(cashInFlow.getLongitude());

        transfers.setCity(cashInFlow.getCity());
        transfers.setCurrency(cashInFlow.getCurrency());
        transfers.setTemplateId(cashInFlow.getTemplateId());
        transfers.setWalletbalance(cashInFlow.getWalletBalance());
        transfers.setSmsId(cashInFlow.getSmsId());
        transfers.setImagePath(getImageListToSave(cashInFlow.getSmsTimeStamp(), cashInFlow.getImagePath()));

        if (transactionType == TransactionTypeEnum.TRANSFER) {
            transfers.setCategory("TRANSFER");
            transfers.setType("TRANSFER");
        } else if (transactionType == TransactionTypeEnum.TYPE_CREDIT_CARD) {
            transfers.setCategory("Bills");
            if (!note.endsWith("Credit Card Payment")) {
                // A note still equal to the ATM ref is replaced by the suffix text. Otherwise the
                // suffix is appended, so "Rent" becomes "Rent - Credit Card Payment". A note
                // already ending with it is kept as is.
                if (cashInFlow.getAtmRef().equals(note)) {
                    note = "Credit Card Payment";
                } else {
                    note += " - Credit Card Payment";
                }
            }
            transfers.setType("Credit Card Payment");
        } else if (transactionType == TransactionTypeEnum.INCOME) {
            transfers.setCategory("INCOME");
            transfers.setType("INCOME");
        } else if (transactionType == TransactionTypeEnum.WALLET_TRANSFER_IN) {
            transfers.setCategory("TRANSFER");
            transfers.setType("WALLET TRANSFER IN");
        } else {
            transfers.setCategory("TRANSFER");
            if (!note.endsWith("WALLET RECHARGE")) {
                if (cashInFlow.getAtmRef().equals(note)) {
                    note = "WALLET RECHARGE";
                } else {
                    note += " - WALLET RECHARGE";
                }
            }
            transfers.setType("WALLET RECHARGE");
        }
        transfers.setNote(note);
        transfers.setTimeInMillis(time);
        transfers.setBankName(bankname);
        transfers.setSmsTimeStamp(time);
        transfers.setIsCreatedByUser(true);
        transfers.setDate(currentDateAndTime);
        transfers.setDay(dayName);
        transfers.setIsSeenByUser(true);
        transfers.setMonth(monthIndex);
        transfers.setYear(year);
        // The new hop is prepended, so the record keeps the full chain of moves it came through.
        transfers.setHops("MNL:MV-CIH-TR, " + cashInFlow.getHops());

        int[] updatedMonthYearTransfer = Utils.getUpdatedMonthYear(AddExpenseActivity.this, time, monthIndex, year);
        int customMonth = updatedMonthYearTransfer[0];
        int customYear = updatedMonthYearTransfer[1];

        transfers.setCustomMonth(customMonth);
        transfers.setCustomYear(customYear);

        String account_filter = bankname;
        String account_filter_1 = account;
        String tags_filter = transferMerchantDetails;
        boolean is_filteredOut = Utils.isAccountFilteredOut(getApplicationContext(), account_filter, account_filter_1, tags_filter);
        transfers.setFilterOut(is_filteredOut);
        transfers.setPeerDevice(cashInFlow.getPeerDevice());

        // Set Khata mapping if transaction is marked for Khata
        if (isKhataTransaction && !selectedKhataBankName.isEmpty()) {
            String khataAccount = selectedKhataBankName;
            if (!selectedKhataAccount.isEmpty()) {
                khataAccount += "-" + selectedKhataAccount;
            }
            transfers.setKhataMapping(khataAccount);
            Log.d("KhataTransaction", "moveCIHToTransfer: Mapping to Khata account: " + khataAccount);
        }

        databaseManager.insertDataIntoTransferTable(transfers);
        // Income is recomputed for the month the cash entry left. This uses its original time, not
        // the new one.
        databaseManager.updateUnknownIncome(getApplicationContext(), cashInFlow.getTimeInMillis(), oldAtmMonthIndex, oldAtmYear);

        // A transfer into Cash is also added to cash in hand, and the new month's unknown income
        // is recomputed.
        if (transfers.getBankName().equalsIgnoreCase("Cash")) {
            databaseManager.addTransferInCIH(databaseManager, transfers);
            databaseManager.updateUnknownIncome(getApplicationContext(), transfers.getTimeInMillis(), transfers.getMonth(), transfers.getYear());
        }
        databaseManager.refreshGraphTable();
        // Tag "MV:<id>" names the record that was moved. The second SMS id is passed as 0 here.
        Utils.deleteTempSMS(getApplicationContext(), cashInFlow.getSmsId(), 0, "MV:" + cashInFlow.getId());
    }

    /**
     * Move expense to CIH.
     *
     * @param expense    the expense
     * @param otherFor   the other for
     * @param amount     the amount
     * @param account    the account
     * @param noteDetail the note detail
     * @param bankname   the bankname
     */
    public void moveExpenseToCIH(Transaction expense, String otherFor, float amount, String account, String noteDetail, String bankname) {
        long time = selectedTimeInMillis;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(time);
        int monthIndex = cal1.get(Calendar.MONTH);
        int year = cal1.get(Calendar.YEAR);
        String currentDateAndTime = sdf.format(time);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, 1, Locale.getDefault()).toUpperCase();

        try {
            Utils.detachExpense(this, expense, "MNLMV-DTCH");
            databaseManager.getDatabaseHelper().getTransactionDao().deleteById(expense.getId());
            Utils.sendDeletedDataToWeb(getApplicationContext(), expense.getId(), "EXPENSE");

        } catch (Exception e) {
            e.printStackTrace();
        }

        CashInFlow cashInFlow = new CashInFlow();
        cashInFlow.setAmount(amount);
        cashInFlow.setCurrencyNeutralAmount(this.updatedAmount);
        cashInFlow.setAccount(account);
        cashInFlow.setLatitude(expense.getLatitude());
        cashInFlow.setLongitude(expense.getLongitude());
        cashInFlow.setCity(expense.getCity());
        cashInFlow.setCurrency(expense.getCurrency());
        cashInFlow.setTemplateId(expense.getTemplateId());
        cashInFlow.setWalletbalance(expense.getWalletBalance());
        cashInFlow.setSmsId(expense.getSmsId());
        cashInFlow.setImagePath(getImageListToSave(expense.getSmsTimeStamp(), expense.getImagePath()));

        // Only these three types set atmRef, type and moreInfo. Any other type leaves them unset
        // before tags are extracted from moreInfo.
        if (transactionType == TransactionTypeEnum.ATM_WITHDRAWAL) {
            cashInFlow.setAtmRef("ATM Withdrawal");
            cashInFlow.setType("ATMWDL");

            String moreInfo = noteDetail;
            // "#atm" is added at most once. A check that ignores case keeps it from repeating on a
            // second move.
            if (!moreInfo.toLowerCase().contains("#atm")) {
                moreInfo += " #atm";
            }
            cashInFlow.setMoreInfo(moreInfo);
        } else if (transactionType == TransactionTypeEnum.WALLET_TRANSFER_IN) {
            cashInFlow.setAtmRef(otherFor);
            cashInFlow.setType("CASHRCVD");
            cashInFlow.setMoreInfo(noteDetail);
        } else if (transactionType == TransactionTypeEnum.INCOME) {
            cashInFlow.setAtmRef(otherFor);
            cashInFlow.setType("Cash Transfer Income");
            cashInFlow.setMoreInfo(noteDetail);
        }
        cashInFlow.setTags(Utils.extractTagsCsv(cashInFlow.getMoreInfo()));
        cashInFlow.setTimeInMillis(time);
        // A cash source is stored under bank name "ACCOUNT" in the cash table.
        if (bankname.equalsIgnoreCase("Cash")) {
            cashInFlow.setBankName("ACCOUNT");
        } else {
            cashInFlow.setBankName(bankname);
        }
        cashInFlow.setSmsTimeStamp(time);
        cashInFlow.setIsCreatedByUser(true);

        cashInFlow.setDate(currentDateAndTime);
        cashInFlow.setDay(dayName);
        cashInFlow.setIsSeenByUser(true);
        cashInFlow.setMonth(monthIndex);
        cashInFlow.setYear(year);
        cashInFlow.setHops("MNL:MV-EX-CIH, " + expense.getHops());
        int[] updatedMonthYear = Utils.getUpdatedMonthYear(this, time, monthIndex, year);

        int customMonth = updatedMonthYear[0];
        int customYear = updatedMonthYear[1];

        cashInFlow.setCustomMonth(customMonth);
        cashInFlow.setCustomYear(customYear);
        cashInFlow.setFilterOut(Utils.isAccountFilteredOut(this, bankname, account, cashInFlow.getTags()));

        cashInFlow.setPeerDevice(expense.getPeerDevice());

        databaseManager.insertDataIntoCashInFlowTable(cashInFlow);
        // Income is recomputed only for the new record's month. The expense's old month is not
        // recomputed here.
        databaseManager.updateUnknownIncome(getApplicationContext(), time, monthIndex, year);

        Utils.deleteTempSMS(getApplicationContext(), expense.getSmsId(), expense.getSmsId2(), "MV:" + expense.getId());
    }

    /**
     * Move expense to transfer.
     *
     * @param expense     the expense
     * @param amount      the amount
     * @param account     the account
     * @param note        the note
     * @param tagsComment the tags comment
     * @param bankname    the bankname
     * @param isTransfer  keep the expense's own time and recompute the currency neutral amount
     */
    public void moveExpenseToTransfer(Transaction expense, float amount, String account, String note, String tagsComment, String bankname, boolean isTransfer) {
        System.out.println("moveExpenseToTransfer");
        long time = selectedTimeInMillis;
        // A transfer keeps the expense's own time, and its neutral amount is recomputed from
        // amount and the activity's currency.
        if (isTransfer) {
            time = expense.getTimeInMillis();
            this.updatedAmount = Utils.getUpdatedAmount(getApplicationContext(), amount, currency);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());

        Calendar cal1 = Calendar.getInstance();
        // The expense's original month and year, used to recompute income for the period it leaves
        // when it was a cash expense.
        cal1.setTimeInMillis(expense.getTimeInMillis());
        int oldMonthIndex = cal1.get(Calendar.MONTH);
        int oldYear = cal1.get(Calendar.YEAR);

        String currentDateAndTime = sdf.format(time);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int monthIndex = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, 1, Locale.getDefault()).toUpperCase();

        boolean isCash = false;
        if (bankname.equalsIgnoreCase("Cash")) {
            isCash = true;
        }

        // Delete errors are swallowed silently, and the transfer is inserted anyway.
        try {
            Utils.detachExpense(this, expense, "MNLMV-DTCH");
            databaseManager.getDatabaseHelper().getTransactionDao().deleteById(expense.getId());
            Utils.sendDeletedDataToWeb(getApplicationContext(), expense.getId(), "EXPENSE");
        } catch (Exception e) {
        }
        Transfers transfers = new Transfers();
        transfers.setAmount(amount);
        transfers.setCurrencyNeutralAmount(this.updatedAmount);
        transfers.setAccount(account);

        // When tagsComment lacks the note, the expense's original note is prepended. Expense note
        // "Groceries" with tags "#home" gives "Groceries, #home".
        if (!tagsComment.contains(note)) {
            transfers.setMerchantDetails(expense.getNote() + ", " + tagsComment);
        } else {
            transfers.setMerchantDetails(tagsComment);
        }
        transfers.setTags(Utils.extractTagsCsv(transfers.getMerchantDetails()));

        transfers.setIsMovedByUser(true);
        transfers.setLatitude(expense.getLatitude());
        transfers.setLongitude(expense.getLongitude());
        transfers.setCity(expense.getCity());
        transfers.setCurrency(expense.getCurrency());
        transfers.setTemplateId(expense.getTemplateId());
        transfers.setAckTemplateId(expense.getAckTemplateId());
        transfers.setWalletbalance(expense.getWalletBalance());
        transfers.setSmsId(expense.getSmsId());
        transfers.setSmsId2(expense.getSmsId2());
        transfers.setImagePath(getImageListToSave(expense.getSmsTimeStamp(), expense.getImagePath()));

        // Unlike moveCIHToTransfer, this chain has no fallback branch. Types not listed, EXPENSE
        // included, leave category and type unset.
        if (transactionType == TransactionTypeEnum.TRANSFER) {
            transfers.setCategory("TRANSFER");
            transfers.setType("TRANSFER");
        } else if (transactionType == TransactionTypeEnum.TYPE_CREDIT_CARD) {
            transfers.setCategory("Bills");
            if (!note.endsWith("Credit Card Payment")) {
                // The suffix replaces the note only when the note still matches the expense's
                // original note. An edited note gets the suffix appended instead.
                if (expense.getNote().equals(note)) {
                    note = "Credit Card Payment";
                } else {
                    note += " - Credit Card Payment";
                }
            }
            transfers.setType("Credit Card Payment");
        } else if (transactionType == TransactionTypeEnum.WALLET_RECHARGE) {
            transfers.setCategory("TRANSFER");
            if (!note.endsWith("WALLET RECHARGE")) {
                if (expense.getNote().equals(note)) {
                    note = "WALLET RECHARGE";
                } else {
                    note += " - WALLET RECHARGE";
                }
            }
            transfers.setType("WALLET RECHARGE");
        } else if (transactionType == TransactionTypeEnum.INCOME) {
            transfers.setCategory("INCOME");
            transfers.setType("INCOME");
        } else if (transactionType == TransactionTypeEnum.WALLET_TRANSFER_IN) {
            transfers.setCategory("TRANSFER");
            transfers.setType("WALLET TRANSFER IN");
        }
        transfers.setNote(note);

        transfers.setTimeInMillis(time);
        transfers.setBankName(bankname);

        transfers.setSmsTimeStamp(time);

        transfers.setIsCreatedByUser(true);
        transfers.setDate(currentDateAndTime);
        transfers.setDay(dayName);
        transfers.setIsSeenByUser(true);
        transfers.setMonth(monthIndex);
        transfers.setYear(year);
        transfers.setHops("MNL:MV-EX-TR, " + expense.getHops());

        transfers.setPeerDevice(expense.getPeerDevice());

        int[] updatedMonthYearTransfer = Utils.getUpdatedMonthYear(this, time, monthIndex, year);
        int customMonth = updatedMonthYearTransfer[0];
        int customYear = updatedMonthYearTransfer[1];

        transfers.setCustomMonth(customMonth);
        transfers.setCustomYear(customYear);

        // Set Khata mapping if transaction is marked for Khata
        if (isKhataTransaction && !selectedKhataBankName.isEmpty()) {
            String khataAccount = selectedKhataBankName;
            if (!selectedKhataAccount.isEmpty()) {
                khataAccount += "-" + selectedKhataAccount;
            }
            transfers.setKhataMapping(khataAccount);
            Log.d("KhataTransaction", "moveExpenseToTransfer: Mapping to Khata account: " + khataAccount);
        }

        databaseManager.insertDataIntoTransferTable(transfers);
        // Runs after the insert, so the mapping step sees the stored transfer. Only this move path
        // calls it.
        handleKhataAutoMapping(transfers);

        // isCash was taken from bankname before the transfer was built. A cash destination is also
        // added to cash in hand.
        if (isCash) {
            databaseManager.addTransferInCIH(databaseManager, transfers);
            databaseManager.updateUnknownIncome(getApplicationContext(), transfers.getTimeInMillis(), monthIndex, year);
        }

        // A cash expense that left also changes cash-in-hand income for its old month.
        if (expense.getBankName().equalsIgnoreCase("Cash")) {
            databaseManager.updateUnknownIncome(getApplicationContext(), expense.getTimeInMillis(), oldMonthIndex, oldYear);
        }

        // Uses the deleted expense's original note and type. The edited note is not used.
        databaseManager.deleteTransactionType(expense.getNote(), expense.getType());

        Utils.deleteTempSMS(getApplicationContext(), expense.getSmsId(), expense.getSmsId2(), "MV:" + expense.getId());
    }

	/**
	 * Turns a transfer into a cash inflow row. It removes the transfer, inserts the inflow,
	 * recalculates unknown income and refreshes the graph table. Only ATM_WITHDRAWAL,
	 * WALLET_TRANSFER_IN and INCOME set a type and note.
	 */
	public void moveTransferToCIH(Transfers transfer, String billDate, float amount, String account, String note,
			String bankName) {
		long timeInMillisLong = selectedTimeInMillis;

		String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(timeInMillisLong);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillisLong);
		// Calendar.MONTH is zero-based, so January is 0.
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		// Short weekday in the default locale, upper-cased, for example "MON".
		String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();

		try {
			this.databaseManager.getDatabaseHelper().getTransfersDao().deleteById(transfer.getId());
			KhataManager.recalculateKhataAccountBalance(this.getApplicationContext(), transfer.getKhataMapping());
			Utils.sendDeletedDataToWeb(getApplicationContext(), transfer.getId(), "TRANSFER");
		}catch (Exception e) {
			e.printStackTrace();
		}

		CashInFlow cashInFlow = new CashInFlow();
		cashInFlow.setAmount(amount);
		cashInFlow.setCurrencyNeutralAmount(updatedAmount);
		cashInFlow.setAccount(account);
		cashInFlow.setLatitude(transfer.getLatitude());
		cashInFlow.setLongitude(transfer.getLongitude());
		cashInFlow.setCity(transfer.getCity());
		cashInFlow.setCurrency(transfer.getCurrency());
		cashInFlow.setTemplateId(transfer.getTemplateId());
		cashInFlow.setWalletbalance(transfer.getWalletBalance());
		cashInFlow.setImagePath(getImageListToSave(transfer.getSmsTimeStamp(), transfer.getImagePath()));
		// The move marker goes in front, so the latest step comes first in the hops list.
		cashInFlow.setHops("MNL:MV-TR-CIH, " + transfer.getHops());

		if (transactionType == TransactionTypeEnum.ATM_WITHDRAWAL) {
			cashInFlow.setAtmRef("ATM Withdrawal");
			cashInFlow.setType("ATMWDL");
			// The case-insensitive check keeps "#atm" from being appended twice.
			if (!note.toLowerCase().contains("#atm"))
				note = note + " #atm";
			cashInFlow.setMoreInfo(note);
		} else if (transactionType == TransactionTypeEnum.WALLET_TRANSFER_IN) {
			cashInFlow.setAtmRef(billDate);
			cashInFlow.setType("CASHRCVD");
			cashInFlow.setMoreInfo(note);
		} else if (transactionType == TransactionTypeEnum.INCOME) {
			cashInFlow.setAtmRef(billDate);
			cashInFlow.setType("Cash Transfer Income");
			cashInFlow.setMoreInfo(note);
		}

		// Tags come from the final note, so this must follow the type branch that edits the note.
		cashInFlow.setTags(Utils.extractTagsCsv(cashInFlow.getMoreInfo()));

		cashInFlow.setTimeInMillis(timeInMillisLong);
		// A bank name of "Cash" is stored as "ACCOUNT".
		if(bankName.equalsIgnoreCase("Cash")) {
			cashInFlow.setBankName("ACCOUNT");
		}else {
			cashInFlow.setBankName(bankName);
		}
		cashInFlow.setSmsTimeStamp(timeInMillisLong);
		cashInFlow.setIsCreatedByUser(true);
		cashInFlow.setDate(date);
		cashInFlow.setDay(day);
		cashInFlow.setIsSeenByUser(true);
		cashInFlow.setMonth(month);
		cashInFlow.setYear(year);
		cashInFlow.setFilterOut(Utils.isAccountFilteredOut(this,bankName,account,cashInFlow.getTags()));
		cashInFlow.setPeerDevice(transfer.getPeerDevice());
		cashInFlow.setSmsId(transfer.getSmsId());
		// Index 0 holds the custom month and index 1 the custom year.
		int[] updatedMonthYear = Utils.getUpdatedMonthYear(this,timeInMillisLong,month,year);
		cashInFlow.setCustomMonth(updatedMonthYear[0]);
		cashInFlow.setCustomYear(updatedMonthYear[1]);

		this.databaseManager.insertDataIntoCashInFlowTable(cashInFlow);
		this.databaseManager.updateUnknownIncome(this.getApplicationContext(),cashInFlow.getTimeInMillis(),month, year);

		// For a cash transfer, inflow rows linked by trxn_id are removed, and unknown income is
		// recalculated for the transfer's original month.
		if(transfer.getBankName().equalsIgnoreCase("Cash")) {
			try {
				CashInFlow cashInFlowDelete = this.databaseManager.getDatabaseHelper()
						.getCashInFlowDao()
						.queryBuilder()
						.where()
						.eq("trxn_id", "" + transfer.getId()).queryForFirst();
				DeleteBuilder<CashInFlow, Integer> deleteQuery =
						this.databaseManager.getDatabaseHelper().getCashInFlowDao().deleteBuilder();
				deleteQuery.where().eq("trxn_id", "" + transfer.getId());
				deleteQuery.delete();
				this.databaseManager.updateUnknownIncome(this.getApplicationContext(),transfer.getTimeInMillis(),transfer.getMonth(),transfer.getYear());
				if (cashInFlowDelete != null) {
					Utils.sendDeletedDataToWeb(getApplicationContext(), cashInFlowDelete.getId(), "Cash");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.databaseManager.refreshGraphTable();
		// The temp SMS entry is keyed with "MV:" plus the transfer id.
		Utils.deleteTempSMS(this.getApplicationContext(),transfer.getSmsId(),transfer.getSmsId2(), "MV:" + transfer.getId());
	}

	/**
	 * Turns a transfer into an expense, cashback or refund row in the transaction table, carrying
	 * over its location, template, SMS ids and images.
	 */
	public void moveTransferToExpense(Transfers transfer, float amount, String account, String paymentMode, String merchantDetails, String categoryName,
			String bankName, boolean offlineEntry) {
		System.out.println("moveTransferToExpense");

		long timeInMillisLong = selectedTimeInMillis;

		// Offline entries keep the transfer's own time and recompute the currency-neutral amount.
		// Otherwise the screen's selected time and the existing updatedAmount are used.
		if (offlineEntry) {
			timeInMillisLong = transfer.getTimeInMillis();
			updatedAmount = Utils.getUpdatedAmount(this.getApplicationContext(), amount, currency);
		}

		String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(timeInMillisLong);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillisLong);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();

		// The transfer is removed before the replacement row is inserted. A failure here is only
		// logged, so the insert still goes ahead.
		try {
			this.databaseManager.getDatabaseHelper().getTransfersDao().deleteById(transfer.getId());
			KhataManager.recalculateKhataAccountBalance(this.getApplicationContext(), transfer.getKhataMapping());
			Utils.sendDeletedDataToWeb(getApplicationContext(), transfer.getId(), "TRANSFER");
		}catch (Exception e) {
			e.printStackTrace();
		}

		Transaction transaction = new Transaction();

		if(transactionType == TransactionTypeEnum.CASHBACK || transactionType == TransactionTypeEnum.REFUND) {
			if (transactionType == TransactionTypeEnum.CASHBACK) {
				transaction.setType("CASHBACK");
			}else {
				transaction.setType("REFUND");
			}
			// Cashback and refund are stored with a negated sign on both amounts. For example, a
			// refund of 150 is saved as -150.
			transaction.setAmount(- amount);
			transaction.setCurrencyNeutralAmount(- updatedAmount);
		}else {
			transaction.setAmount(amount);
			transaction.setCurrencyNeutralAmount(updatedAmount);
			if(Utils.isWalletAccount(databaseManager,transfer.getBankName())) {
				transaction.setType("WALLET EXPENSE");
			}else {
				transaction.setType("EXPENSE");
			}
		}

		transaction.setAccount(account);

		// The merchant text is the transfer note, a comma, then the given details. Tags are
		// extracted from this combined text, so it must be set first.
		transaction.setMerchantDetails(transfer.getNote() + ", " + merchantDetails);
		transaction.setTags(Utils.extractTagsCsv(transaction.getMerchantDetails()));
		transaction.setIsMovedByUser(true);
		transaction.setLatitude(transfer.getLatitude());
		transaction.setLongitude(transfer.getLongitude());
		transaction.setCity(transfer.getCity());
		transaction.setCurrency(transfer.getCurrency());
		transaction.setTemplateId(transfer.getTemplateId());
		transaction.setAckTemplateId(transfer.getAckTemplateId());
		transaction.setWalletbalance(transfer.getWalletBalance());
		transaction.setSmsId(transfer.getSmsId());
		transaction.setSmsId2(transfer.getSmsId2());
		transaction.setImagePath(getImageListToSave(transfer.getSmsTimeStamp(), transfer.getImagePath()));
		transaction.setHops("MNL:MV-TR-EX, " + transfer.getHops());

		transaction.setNote(paymentMode);
		transaction.setCategory(categoryName);

		transaction.setTimeInMillis(timeInMillisLong);
		transaction.setBankName(bankName);

		transaction.setSmsTimeStamp(timeInMillisLong);

		// A PAYTM bank name or a Paytm acknowledgement template always marks the entry as
		// user-created. Otherwise the transfer's flag is copied.
		if (transfer.getBankName().equalsIgnoreCase("PAYTM") || Utils.isPaytmTemplate(this.getApplicationContext(), this.databaseManager, transfer.getAckTemplateId())) {
			transaction.setIsCreatedByUser(true);
		} else {
			transaction.setIsCreatedByUser(transfer.isCreatedByUser());
		}

		transaction.setDate(date);
		transaction.setDay(day);
		transaction.setIsSeenByUser(true);
		transaction.setMonth(month);
		transaction.setYear(year);
		transaction.setPeerDevice(transfer.getPeerDevice());
		// The filter check reads the tags, so it has to run after setTags.
		transaction.setFilterOut(Utils.isAccountFilteredOut(this.getApplicationContext(),bankName,account,transaction.getTags()));
		int[] updatedMonthYear = Utils.getUpdatedMonthYear(this,timeInMillisLong,month,year);
		transaction.setCustomMonth(updatedMonthYear[0]);
		transaction.setCustomYear(updatedMonthYear[1]);

		this.databaseManager.insertDataIntoTransactionTable(transaction);
		handleKhataAutoMapping(transfer);

		if(transfer.getBankName().equalsIgnoreCase("Cash")) {
			try {
				CashInFlow cashInFlowDelete = this.databaseManager.getDatabaseHelper()
						.getCashInFlowDao()
						.queryBuilder()
						.where()
						.eq("trxn_id", "" + transfer.getId()).queryForFirst();
				DeleteBuilder<CashInFlow, Integer> deleteQuery = this.databaseManager.getDatabaseHelper().getCashInFlowDao().deleteBuilder();
				deleteQuery.where().eq("trxn_id", "" + transfer.getId());
				deleteQuery.delete();
				this.databaseManager.updateUnknownIncome(this.getApplicationContext(),transfer.getTimeInMillis(),transfer.getMonth(),transfer.getYear());
				if (cashInFlowDelete != null) {
					Utils.sendDeletedDataToWeb(getApplicationContext(), cashInFlowDelete.getId(), "Cash");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A cash expense triggers a recomputation of unknown income for the new entry's month and
		// year.
		if(bankName.equalsIgnoreCase("Cash")) {
			this.databaseManager.updateUnknownIncome(this.getApplicationContext(),timeInMillisLong,month,year);
		}

		this.databaseManager.deleteTransactionType(transfer.getNote(), transfer.getType());

		// Offline entries skip the budget alert.
		if(!offlineEntry) {
			Utils.budgetAlert(this.getApplicationContext(), this.databaseManager, false, timeInMillisLong, categoryName,updatedMonthYear[0],updatedMonthYear[1]);
		}

		Utils.deleteTempSMS(this.getApplicationContext(),transfer.getSmsId(),transfer.getSmsId2(),"MV:" + transfer.getId());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request 1 is the camera capture; request 2 is the file picker.
			if (requestCode == 1) {
				// An empty path means no capture file was prepared.
				if (imagePathForCamera.length() <= 0) {
					Utils.showToast(this, "Error while capturing image");
					updateUIForImage();
				} else {
					ImageCompression compression = new ImageCompression(this);
					File capturedfile = new File(imagePathForCamera);
					if (capturedfile.exists()) {
						String imagePathForCameraTemp = capturedfile.toString();
						// The compressed bitmap is written back over the captured file. If
						// compression returns null, the image is not attached, but the path is
						// still cleared.
						Bitmap imageBitmap = compression.compressImage(imagePathForCamera);
						if (imageBitmap != null) {
							Utils.createFileFromBitmap(getApplicationContext(), imageBitmap, imagePathForCameraTemp);
							imagePathList.add(imagePathForCameraTemp);
							Utils.showToast(this, "Receipt Attached");
						}
						imagePathForCamera = "";
						mFirebaseAnalytics.logEvent("image", null);
					} else {
						Utils.showToast(this, "Error while capturing image");
					}
					updateUIForImage();
				}
			}
			else if (requestCode == 2) {
				Utils.showToastLong(this.getApplicationContext(),"Attaching the file...");
				if (data != null) {
					Uri selectedFileUri = data.getData();
					try {
						String mimeType = getContentResolver().getType(selectedFileUri);
						if (mimeType != null && mimeType.startsWith("image/")) {
							Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedFileUri);

							if (imageBitmap != null) {
								String imageGalleryPath = Utils.getSingleImagePath(this.getApplicationContext(), imageBitmap, System.currentTimeMillis());
								// Gallery images are saved under the app's pictures directory. The
								// same path is never added twice.
								String imagePathToSave = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imageGalleryPath;
								if (!imagePathList.contains(imagePathToSave))
									imagePathList.add(imagePathToSave);

								updateUIForImage();
							}
						} else if (mimeType != null && mimeType.equals("application/pdf")) {
							File directory = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
							if (!directory.exists()) {
								directory.mkdirs();
							}
							File file = Utils.createUniqueDocumentFile(directory, Long.parseLong("" + System.currentTimeMillis()), "pdf");
							try (InputStream inputStream = getContentResolver().openInputStream(selectedFileUri);
								 FileOutputStream outputStream = new FileOutputStream(file)) {
								byte[] buffer = new byte[1024];
								int length;
								// Copies in 1024-byte chunks until read returns 0 or -1.
								while ((length = inputStream.read(buffer)) > 0) {
									outputStream.write(buffer, 0, length);
								}
							}

							// Opening the copy with PdfRenderer checks that it parses. Only a PDF
							// with at least one page is attached, and a parse error reaches the
							// catch and its toast.
							try (ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
								PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
								try {
									if (pdfRenderer.getPageCount() > 0) {
										if (!imagePathList.contains(file.toString()))
											imagePathList.add(file.toString());
										updateUIForImage();
										mFirebaseAnalytics.logEvent("document_attached", null);
									}
								} finally {
									pdfRenderer.close();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.showToast(this,"Error processing file");
					}
					// The camera path is cleared after a picker result as well.
					imagePathForCamera = "";
				}
			}
			else {
				Utils.showToast(this, "Error while capturing image");
			}
		}
	}

	@Override
	public void onCategoryItemClick(String categoryName, String categoryId, long categoryCust) {
		// "NEW" and "Modify Category" are menu entries that open dialogs. Any other name is
		// written into the field.
		if (categoryName.equalsIgnoreCase("NEW")) {
			Utils.newCategoryDialog(AddExpenseActivity.this);
		} else if(categoryName.equalsIgnoreCase("Modify Category")) {
			Utils.modifyCategoryDialog(AddExpenseActivity.this,categoryId);
		} else {
			categoryPickerET.setText(categoryName);
		}
	}

	@Override
	public void onClick(View view) {
		// When editing, cancel only closes the screen and nothing is saved.
		if(view.getId() == R.id.cancelButton) {
			if(isPerformUpdate) {
				this.finish();
				return;
			}
		}

		// For a new entry, every save moves the selected time 5 ms later, so entries saved one
		// after another from this screen never share a timestamp. Edits keep their original time.
		if(view.getId() == R.id.cancelButton || view.getId() == R.id.addButton) {
			if (!isPerformUpdate) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(selectedTimeInMillis);
				cal.add(Calendar.MILLISECOND, 5);
				selectedTimeInMillis = cal.getTimeInMillis();
			}
			// Add saves and closes. Cancel on a new entry still falls through to the save path,
			// but with saveAndClose false.
			if(view.getId() == R.id.addButton)
				saveAndClose = true;
			else
				saveAndClose = false;

			preValidationCheck(isPerformUpdate);
			updateMatchingBill();
			try {
				// A value of -1 means no earlier entry. The first non-null of transaction,
				// transfers and cihEntry supplies the ids, but temp SMS cleanup runs only for a
				// transaction.
				int previousSmsId = -1;
				int previousSmsId2 = -1;
				if (transaction != null) {
					previousSmsId = transaction.getSmsId();
					previousSmsId2 = transaction.getSmsId2();
				} else if (transfers != null) {
					previousSmsId = transfers.getSmsId();
					previousSmsId2 = transfers.getSmsId2();
				} else if (cihEntry != null) {
					previousSmsId = cihEntry.getSmsId();
					previousSmsId2 = cihEntry.getSmsId2();
				}
				if (transaction != null) {
					Utils.deleteTempSMS(this, previousSmsId, previousSmsId2, "EDIT:" + transaction.getId());
				}
			}catch (Exception e) {
				new UpdateServerFlags(getApplicationContext(),null).prepareApiRequest("Exception AB " + e);
			}
		} else if (view.getId() == R.id.amountPickerET) {
			AmountPickerFragment amountPickerFragment = new AmountPickerFragment();
			String amount = amountPickerET.getText().toString();
			// The picker is prefilled only when the field already has an amount; otherwise it
			// opens with no arguments.
			if(!amount.isEmpty()) {
				Bundle bundle = new Bundle();
				bundle.putString("amount",amount);
				bundle.putString("currency",currency);
				bundle.putString("title","Amount");
				amountPickerFragment.setArguments(bundle);
			}
			amountPickerFragment.show(getSupportFragmentManager(), "amountPicker");
		} else if (view.getId() == R.id.datePickerET || view.getId() == R.id.addDateLabelIcon) {
			DatePickerFragment datePickerFragment = DatePickerFragment.newInstance("datePickerET", year, month, day);
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
		} else if (view.getId() == R.id.categoryPickerET) {
			CategoryPickerFragment categoryPickerFragment = CategoryPickerFragment.newInstance("");
			categoryPickerFragment.show(getSupportFragmentManager(), "");
		}  else if (view.getId() == R.id.recurringIcon) {
			recurringPopup();
		}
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
                cal.setTimeInMillis(System.currentTimeMillis());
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
                cal.setTimeInMillis(System.currentTimeMillis());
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
                cal.setTimeInMillis(System.currentTimeMillis());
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
                String typeStr = isKhataTypeDisplayLabel(typeValue) ? "KHATA ENTRY" : typeValue;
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
                        refreshPrimaryAccountListForCurrentTransactionType();
                        refreshNoteDropDownList();
                        String prevCategoryStr;
                        if (!getExpenseNoteET(AddExpenseActivity.this).getText().toString().isEmpty()) {
                            prevCategoryStr = databaseManager.fetchCategoryFromMerchantMapping(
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
                                if (getAccountSpinner(AddExpenseActivity.this).getSelectedItemPosition() == 0 && !accountSelectionDone) {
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
                        setStandardCategoryTypeAdapter();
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
                        refreshNoteDropDownList();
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
                        if (isPerformUpdate(AddExpenseActivity.this) && !isKhataAllowedForCurrentTransaction()) {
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
                                setKhataSubtypeBasedOnTransactionType();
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
                            setupKhataAccountSpinner();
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
                            setupKhataAccountSpinner();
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
                            if (!Utils.isCashTransferPresent(getApplicationContext(), "TRANSFER") && getAccountSpinner(AddExpenseActivity.this).getSelectedItemPosition() == 0 && !accountSelectionDone) {
                                markAccountSelectionDone(AddExpenseActivity.this);
                                Utils.showToast(getApplicationContext(), "Select " + currentAction + " Account");
                                getAccountSpinner(AddExpenseActivity.this).performClick();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                refreshNoteDropDownList();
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

                    if (isShowTagPopup(AddExpenseActivity.this)) {
                        setTagStartIndex(AddExpenseActivity.this,
                                getExtraInfoTagsEditText(AddExpenseActivity.this).getSelectionStart() - 1);
                        showTagsDialog();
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
                        prevCategoryStr = databaseManager.fetchCategoryFromMerchantMapping(s.toString(), false);
                    } else {
                        prevCategoryStr = databaseManager.fetchCategoryFromMerchantMapping(s.toString(), true);
                    }
                    if (!prevCategoryStr.isEmpty()) {
                        getCategoryPickerET(AddExpenseActivity.this).setText(prevCategoryStr);
                    }
                }
                refreshBillUpdateCB();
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // camera permission request
            case 102:
                String permissionError = "";
                // With two results, only the first one is checked before the picture intent is
                // sent.
                if (grantResults.length == 2) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        permissionError = getString(R.string.error_access_camera);
                    }

                    if (!permissionError.isEmpty()) {
                        Utils.showToast(this, permissionError);
                    } else {
                        dispatchTakePictureIntent();
                    }
                } else if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        dispatchTakePictureIntent();
                    } else {
                        Utils.showToast(this, getString(R.string.error_access_camera));
                    }
                } else {
                    Utils.showToast(this, getString(R.string.error_permission));
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Images are cleaned up before super.onDestroy() while the activity state is still usable.
        deleteImagesIfRequired();
        // Business profile only: the status bar colour is reset when this screen closes.
        if (profile.equalsIgnoreCase("Business")) {
//            Over ride new color to status bar after we exit from this activity
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorPrimaryDark));
        }
        super.onDestroy();
    }

    @Override
    public void onIconDialogCancelled() {

    }

    public void updateUIForImage() {
        int count = imagePathList.size();
        // The count badge is hidden when there are no images and always while updating an existing
        // entry.
        if(count != 0 && !isPerformUpdate){
            txtExpenseImageCount.setVisibility(View.VISIBLE);
            txtExpenseImageCount.setText(String.valueOf(count));
        }else{
            txtExpenseImageCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onIconDialogIconsSelected(@NonNull IconDialog dialog, @NonNull List<Icon> icons) {
        // Only the first selected icon is stored
        for (Icon icon : icons) {
            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putInt("selectedIconId", icon.getId()).apply();
            break;
        }
        SharedPreferences selectedCategoryPrefs = DataHolder.getInstance().getPreferences(getApplicationContext());
        String selectedCategory = "";
        String storedCategory = selectedCategoryPrefs.getString("selecteExistingCategory", "");
        if (storedCategory != null) {
            selectedCategory = storedCategory;
        }
        // An empty stored category opens the new-category dialog. Any other value opens the edit
        // dialog for that name.
        if (selectedCategory.isEmpty()) {
            Utils.newCategoryDialog(this);
        } else {
            Utils.modifyCategoryDialog(this, selectedCategory);
        }
    }

    @Override
    public void onPause() {
        try {

            // The keyboard is hidden before the activity pauses. Any failure is only logged, so
            // super.onPause() always runs.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(addExpenseSV.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is paired with the unregister in onStop.
        registerKhataDataReceiverIfRequired();
        if (DataHolder.getInstance() != null) {
        } else {
            // A missing DataHolder singleton triggers an app restart.
            Utils.restartApp(this, "1");
        }
    }

    @Override
    public void onStop() {
        // Unregistering happens before super.onStop() to match the register in onStart.
        unregisterKhataDataReceiverIfRequired();
        super.onStop();
    }

    @Override
    public void onDateSelected(long selectedDate, String formattedDate) {
/*  Updated timestamp from previous time picker value*/
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(selectedTimeInMillis);

        // The previous time of day is read into calendar1 before this overwrite, so the new date
        // keeps it. Swapping these steps would lose the earlier time.
        selectedTimeInMillis = selectedDate;

/* Set calendar to selectedTimeInMillis */
        Calendar calendar6 = Calendar.getInstance();
        calendar6.setTimeInMillis(selectedTimeInMillis);

/*   Now set seconds, minutes & hours from existing time in millis*/
        calendar6.set(Calendar.HOUR_OF_DAY, calendar1.get(Calendar.HOUR_OF_DAY));
        calendar6.set(Calendar.MINUTE, calendar1.get(Calendar.MINUTE));
        calendar6.set(Calendar.SECOND, calendar1.get(Calendar.SECOND));
        calendar6.set(Calendar.MILLISECOND, calendar1.get(Calendar.MILLISECOND));

        selectedTimeInMillis = calendar6.getTimeInMillis();

/* Initiate time picker dialog */
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(selectedTimeInMillis);
        // These fields seed the time picker, so they must follow the merge above.
        month = instance.get(Calendar.MONTH);
        year = instance.get(Calendar.YEAR);
        day = instance.get(Calendar.DAY_OF_MONTH);
        hour = instance.get(Calendar.HOUR_OF_DAY);
        minute = instance.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.AppTheme_DialogTheme, this, hour, minute,DateFormat.is24HourFormat(this));
        timePickerDialog.show();

        Window window = timePickerDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            float widthMultiplier = 0.8F; //%80
            // On a 1080 px wide screen this gives 864 px.
            layoutParams.width = (int) (width * widthMultiplier);
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(R.color.slight_grey_ting_bg);
        }
    }

    @Override
    public void onError(String err) {
    Utils.showToast(this,err);
    }

    @Override
    public void onSuccess(int af) {

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        hour = hourOfDay;
        this.minute = minute;

        Calendar instance = Calendar.getInstance();
        // Only hour and minute change here, so seconds and milliseconds carried over from
        // onDateSelected stay in the timestamp.
        instance.setTimeInMillis(selectedTimeInMillis);
        instance.set(Calendar.HOUR_OF_DAY, hour);
        instance.set(Calendar.MINUTE, minute);
        selectedTimeInMillis = instance.getTimeInMillis();
        String selectedNewDateWithTime = formatDate(selectedTimeInMillis);
        datePickerET.setText(selectedNewDateWithTime);
        refreshAccountBalanceViews();
    }

    @Override
    public void onValueSet(String totalCost, int counterValue, String currencyCode, String currencyName) {
        // The currency code is normalised before it is stored in currency.
        String selectedCurrency = Utils.getCanonicalCurrencyCode(getApplicationContext(), currencyCode);
        currency = selectedCurrency;
        amountPickerET.setText(totalCost);
        formattedAmountString = totalCost;
        amountDialogCounter = counterValue;
        // Focus moves to the note and its label is highlighted only while the note is still empty.
        // An existing note keeps the current focus.
        if (expenseNoteET.getText().toString().isEmpty()) {
            addCategoryLabel.setTextColor(subTextColor);
            addNoteLabel.setTextColor(primaryColor);
            addFrequencyLabel.setTextColor(subTextColor);
            expenseNoteET.requestFocus();
        }
        refreshBillUpdateCB();
    }

    public void updateCategoryEditText(String categoryItemName) {
        categoryPickerET.setText(categoryItemName);
    }

    public void updateRecurringFlag(int recurringFlag) {
        this.recurringFlag = recurringFlag;
        // recurringDialog must already have been created, or this call throws.
        recurringDialog.dismiss();
        askNumberOfEntries();
    }

}
