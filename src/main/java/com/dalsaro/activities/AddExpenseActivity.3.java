package com.dalsaro.activities;
import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.dalsaro.adapter.ListDropDownAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.maltaisn.icondialog.IconDialog;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class AddExpenseActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener, DatePickerFragment.OnDateValueSelectedListener, TimePickerDialog.OnTimeSetListener, CategoryPickerFragment.OnCategoryItemClickListener , IconDialog.Callback, View.OnClickListener, ResponseListener {


    private Transaction transaction;
    private TextView recurringFlagTV;
    private ImageView recurringIcon;
    private DatabaseManager databaseManager = null;
    private Transfers transfers;
    private CashInFlow cihEntry;
    private boolean isPerformUpdate;
    private final ArrayList<String> categorySpinnerValues = new ArrayList<>(Arrays.asList("SELF TRANSFER", "TRANSFER OUT", "TRANSFER IN", "Credit Card Payment", "WALLET RECHARGE"));

    // Standard categories available in khata popups for "you gave/you received" flows.
    private final ArrayList<String> khataSubtypeValues = new ArrayList<>(Arrays.asList("YOU GAVE", "YOU RECEIVED"));
    
    // Khata transaction fields
    private boolean isKhataTransaction = false;
    private String selectedKhataBankName = "";
    private String selectedKhataAccount = "";
    private String originalKhataMapping = ""; // Store original mapping for comparison in updates
    private String originalNoteForKhataMapping = ""; // Store original note for comparison in updates
    private String imagePathForCamera = "";
    private ArrayList<String> imagePathList = new ArrayList<>();
    private ArrayList<String> accountArrayList;
    private ArrayList<String> accountBankArrayList;
    private ListDropDownAdapter adapterAccounts;
    private AutoCompleteTextView expenseNoteET;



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
                    System.out.println("");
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
        
        // Only the first two hyphen-separated pieces are used. A mapping without "-" is looked up
        // by bank name with an empty account.
        if (khataMapping.contains("-")) {
            String[] parts = khataMapping.split("-");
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
        return obj.handleTouchEvent(dateFilterTV, dateRangeFilterTV, dismissView, event);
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
}
