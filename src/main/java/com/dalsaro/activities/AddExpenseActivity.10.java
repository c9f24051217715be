package com.dalsaro.activities;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.dalsaro.validator.AddTransactionValidator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.maltaisn.icondialog.IconDialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Class to add and modify expenses
 *
 */
public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener, DatePickerFragment.OnDateValueSelectedListener,
        TimePickerDialog.OnTimeSetListener, CategoryPickerFragment.OnCategoryItemClickListener,
        IconDialog.Callback, View.OnClickListener, ResponseListener {


    private DatabaseManager databaseManager = null;
    private long selectedTimeInMillis;
    private String profile;
    private ArrayList<String> accountArrayList;
    private String defCurrency;
    /**
     * Values 1 to 6 select the recurring schedule named in the add messages. 0 means not
     * recurring.
     */
    private int recurringFlag = 0;
    private boolean isKhataTransaction=false;
    /**
     * Empty means the loaded entry had no khata mapping. Together with isKhataTransaction it gates
     * the similar-entry suggestions.
     */
    private String originalKhataMapping="";
    /**
     * Set from the parsed amount on each save.
     */
    private float updatedAmount=0;

    private Transfers transfers;
    private Transaction transaction;
    private CashInFlow cihEntry;
    private EditText categoryPickerET;
    private AutoCompleteTextView expenseNoteET;
    private EditText extraInfoTagsET;
    private TextView extraInfoTagsTV;
    private Spinner accountSpinner;
    private Spinner accountSpinner2;
    private TransactionTypeEnum transactionType;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Passed to the amount conversion and the validator. defCurrency is used only for formatting
     * messages.
     */
    private String currency="INR";

    /**
     * Each value maps to one stored type string in validateData. TRANSFER_SELF cannot be chosen
     * while editing.
     */
    public enum TransactionTypeEnum{
        EXPENSE ,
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
                                    builder.where().like("note", modifiedNote + " # EMI %").and().ne("id", this.transaction.getId()).and().eq("is_cancelled", false).and().eq("fo", false);
                                } else {
                                    builder.where().eq("note", this.transaction.getNote()).and().ne("id", this.transaction.getId()).and().eq("is_cancelled", false).and().eq("fo", false);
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
                                req.sendException("Exception AC "+e);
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


}
