package com.dalsaro.activities;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsaro.R;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.maltaisn.icondialog.IconDialog;
import com.maltaisn.icondialog.pack.IconPack;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * <h1>Add Expense Activity class</h1>
 * <p>
 * This class is used to add new transaction/Expense entry to the database with
 * all the necessary details.
 */

public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener,
        DatePickerFragment.OnDateValueSelectedListener,
        TimePickerDialog.OnTimeSetListener,
        CategoryPickerFragment.OnCategoryItemClickListener,
        IconDialog.Callback,
        View.OnClickListener,
        ResponseListener {

    private long selectedTimeInMillis;
    private DatabaseManager databaseManager = null;

    private Transaction transaction;
    private CashInFlow cihEntry;
    private Spinner accountSpinner2;
    private boolean isFromCategoryDetailActivity;
    private String selectedCategory;

    private boolean isKhataTransaction = false;
    private String selectedKhataBankName = "";
    private String selectedKhataAccount = "";

    private float updatedAmount = 0;
    private TransactionTypeEnum transactionType;
    private String currency = "INR";

    private ArrayList<String> imagePathList = new ArrayList<>();
    private ArrayList<String> deletedImagePathList = new ArrayList<>();

    public void deleteImagePathList(String imagePath) {
        deletedImagePathList.add(imagePath);
    }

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

}
