package com.dalsaro.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.maltaisn.icondialog.IconDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public class AddExpenseActivity extends BaseActivity
        implements AmountPickerFragment.OnValueSetListener,
        DatePickerFragment.OnDateValueSelectedListener,
        TimePickerDialog.OnTimeSetListener,
        CategoryPickerFragment.OnCategoryItemClickListener,
        IconDialog.Callback, View.OnClickListener, ResponseListener {

    private Spinner categoryTypeSpinner;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * 0 means not recurring; 1 to 6 choose the frequency used in addDataToTransactionTable.
     */
    private int recurringFlag = 0;
    /**
     * total number of occurrences including the first; -1 means no limit was set, and each save
     * decrements it.
     */
    private int recurringCount = -1;

    private boolean isKhataTransaction = false;
    private boolean isKhataQuickAction = false;
    private boolean lockKhataTypeSelectors = false;
    private boolean shouldPrefillKhataPrimaryAccount = false;
    private String khataQuickActionType = "TRANSFER";
    private String khataQuickActionPrimaryBank = "";
    private String khataQuickActionPrimaryAccount = "";

    private TextView account_label, account_label2;
    /**
     * currency-neutral amount written alongside the entered amount; cashback and refund negate it.
     */
    private float updatedAmount = 0;

    private TransactionTypeEnum transactionType;

    private boolean isPerformUpdate;

    private TextView extraInfoTagsTV;
    private EditText extraInfoTagsET;

    private ArrayList<String> imagePathList = new ArrayList<>();
    private ArrayList<String> deletedImagePathList = new ArrayList<>();

    public enum TransactionTypeEnum {
        EXPENSE, TRANSFER, TRANSFER_SELF, WALLET_TRANSFER_IN,
        TYPE_CREDIT_CARD, WALLET_RECHARGE, ATM_WITHDRAWAL, CASHBACK, REFUND, INCOME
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
                (DialogInterface dialogInterface) -> handleDialogShow(accounts, dialogInterface));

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

}
