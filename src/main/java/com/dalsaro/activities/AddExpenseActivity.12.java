package com.dalsaro.activities;
import android.app.TimePickerDialog;
import android.util.Log;
import android.view.View;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.Utils;
import com.maltaisn.icondialog.IconDialog;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Screen that also moves an existing record between the expense, CashInFlow and transfer tables,
 * according to transactionType.
 */
public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener,
        DatePickerFragment.OnDateValueSelectedListener, TimePickerDialog.OnTimeSetListener, CategoryPickerFragment.OnCategoryItemClickListener, IconDialog.Callback, View.OnClickListener, ResponseListener {
    private DatabaseManager databaseManager = null;
    private TransactionTypeEnum transactionType;
    /**
     * Time given to the record created by each move method, except moveExpenseToTransfer with
     * isTransfer set, which keeps the expense's own time.
     */
    private long selectedTimeInMillis;

    /**
     * A Khata mapping is written only when this flag is set and selectedKhataBankName is
     * non-empty.
     */
    private boolean isKhataTransaction = false;
    private String selectedKhataBankName = "";
    private String selectedKhataAccount = "";

    /**
     * Currency neutral amount written to every moved record. moveExpenseToTransfer overwrites it
     * when isTransfer is set, so later moves in the same activity see that value.
     */
    private float updatedAmount = 0;
    private String currency = "INR";

    public enum TransactionTypeEnum {EXPENSE, TRANSFER, TRANSFER_SELF, WALLET_TRANSFER_IN, TYPE_CREDIT_CARD, WALLET_RECHARGE, ATM_WITHDRAWAL, CASHBACK, REFUND, INCOME}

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

}
