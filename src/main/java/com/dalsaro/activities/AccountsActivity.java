/*
 * Shows the user's accounts with a combined balance, a cash-in-hand row, a khata summary card, an
 * add-account dialog and a dialog for excluding accounts or hashtags from reports. On each
 * onStart, balances are auto-updated, updateAccountList rebuilds accountList from the database, a
 * new AccountsAdapter is set on the RecyclerView, the khata card is refreshed and local broadcast
 * receivers are registered; onStop unregisters them. The detail editor is a fragment tagged
 * "Account Details Fragment": amount-picker and date-picker callbacks forward their values to it.
 * The filter dialog stores its entries and adapter in static fields, which the apply handler hands
 * to FilterAccountsAsyncTask; when that task finishes, refreshData reruns onStart.
 */
package com.dalsaro.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.adapter.AccountsAdapter;
import com.dalsaro.adapter.DialogAllAccountsAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AccountDetailsFragment;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.fragments.KhataListFragment;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.SyncOwnerUtils;
import com.dalsaro.util.Utils;
import com.google.android.material.color.MaterialColors;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AccountsActivity extends BaseActivity implements OnItemClickListener.OnItemClickCallback, AmountPickerFragment.OnValueSetListener, AccountDetailsFragment.refreshDataListener, DatePickerFragment.OnDateValueSelectedListener {

    /**
     * Rows shown in rvAccounts, rebuilt by updateAccountList. It can include a synthetic "Cash In
     * Hand" row that is not stored in the database.
     */
    private List<Accounts> accountList = null;
    private RecyclerView rvAccounts;
    /**
     * Static so the static onApplyFilterClicked can reach the adapter built by
     * showAccountFilterDialog. Its checkbox states line up by index with accountBankArrayList. It
     * is cleared in onDestroy.
     */
    private static DialogAllAccountsAdapter dialogAccountsAdapter;
    private AccountsAdapter accountsAdapter = null;
    /**
     * Holds -999.0F when no account in the list carried a real balance. Every other value is the
     * sum of converted balances from updateAccountList.
     */
    private float totalBankBalance;
    /**
     * Set to 1 by onStart, so updateAccountList may re-run itself at most once after it links
     * duplicate accounts.
     */
    private int refreshCounter;
    private String defCurrency;
    private static FirebaseAnalytics mFirebaseAnalytics;
    private TextView count_badge = null;
    private ProgressBar progressBar = null;
    private TextView progress_bar_title_tv = null;
    private String profile;
    /**
     * Filter-dialog entries in the same order as the adapter's checkboxes. Each entry is
     * "BANK-ACCOUNT", "BANK" or a "#tag". FilterAccountsAsyncTask parses them back by index.
     */
    private static ArrayList<String> accountBankArrayList;
    private BroadcastReceiver balanceUpdateReceiver;
    private BroadcastReceiver khataDataChangeReceiver;

    public float getTotalBankBalance() {
        return totalBankBalance;
    }

    /**
     * Lets other classes that hold this activity force a full reload (balances, list, badge, khata
     * card, receivers) without a lifecycle change.
     */
    public void callOnStart(){
        this.onStart();
    }

    /**
     * Shows a fragment at most once per tag. If the tag is absent, the fragment is added with a
     * slide animation and a back-stack entry named after the tag. If the tag is present, the back
     * stack is popped down to that entry, so repeated taps do not stack copies of the same screen.
     */
    public  void letsAddSearchFragment(int id, Fragment fragment, String tag) {
        try {
            Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
            if (frag == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.pull_in_right, R.anim.pull_out_left);
                ft.add(id, fragment, tag);
                ft.addToBackStack(tag);
                ft.commit();
            } else {
                // Flag 0 pops only the entries above the named one and leaves the tagged fragment
                // itself visible.
                getSupportFragmentManager().popBackStack(tag, 0);
            }
        }catch (Exception e){
            e.printStackTrace();
            // Failures are sent to the server with a fixed label instead of crashing the activity.
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION 22.w: "+e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_right, android.R.anim.fade_out);
        setContentView(R.layout.activity_accounts);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        final TextView addTextView = (TextView) findViewById(R.id.addTV);
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.titleRL);

        //account rview
        rvAccounts = (RecyclerView) findViewById(R.id.rvAccounts);
        rvAccounts.setLayoutManager(new LinearLayoutManager(this));

        // The original paddings are captured once, so each insets callback adds system-bar sizes
        // to fixed base values. Reading the current padding inside the callback would add them
        // again on every dispatch.
        final int topPadding = titleLayout.getPaddingTop();
        final int bottomPadding = rvAccounts.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content),
                (v, insets) -> applyWindowInsets(this, titleLayout, topPadding, bottomPadding, v, insets));

        final TextView howItWorks = (TextView) findViewById(R.id.how_it_works_tv);
        howItWorks.setOnClickListener(v -> onHowItWorksClicked(this, v));

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        try {
            // mutate() gives this progress bar its own drawable copy, so the tint does not spread
            // to other views that share the same resource.
            Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.ColorPrimary),
                    PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(drawable);
        }catch (Exception ignored){}

        progress_bar_title_tv = (TextView) findViewById(R.id.progress_bar_title);

        try {
            final Button backButton = (Button) findViewById(R.id.backButton);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(v -> onBackClicked(this, v));
        }catch (Exception ignored){}

        addTextView.setOnClickListener(v -> onAddAccountClicked(this, v));

        count_badge = (TextView) findViewById(R.id.count_badge);

        final ImageView filterImage = (ImageView) findViewById(R.id.accountFilterIcon);
        filterImage.setOnClickListener(v -> onFilterIconClicked(this, v));

        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(!Utils.isUserSubscribed(getApplicationContext())){
            howItWorks.setVisibility(View.VISIBLE);
        }else {
            howItWorks.setVisibility(View.GONE);
        }

        // Without a stored profile, the default "All Accounts" is used. That profile is the only
        // one under which the filter icon opens the exclusion dialog.
        try {
            profile = DataHolder.getInstance().getPreferences(getApplicationContext()).
                    getString("selected_profile", "All Accounts");
        }catch (Exception ignored){ }

        if(profile==null){
            profile = "All Accounts";
        }
        // The Business profile switches the title bar and status bar to blue. onDestroy puts the
        // status bar back to the primary dark colour.
        if(profile.equalsIgnoreCase("Business")){
            titleLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.md_blue_500));
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.md_blue_700));

        }
        Utils.logChurnEvent(this,"account opened");
    }

    /**
     * Second step of a manual balance edit: onValueSet opens the date picker, and the chosen time
     * is passed to the open details fragment as the balance's effective date.
     */
    @Override
    public void onDateSelected(long time_in_mill, String dateString) {
        try {
            Fragment mDetailsFragment = getSupportFragmentManager().findFragmentByTag("Account Details Fragment");
            if (mDetailsFragment != null) {
                    ((AccountDetailsFragment) mDetailsFragment).updateBalanceTime(time_in_mill);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorPrimaryDark));
        // Drops the static reference so the adapter, and the activity context it was built with,
        // are not kept after the screen is gone.
        dialogAccountsAdapter = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar home arrow acts like the system back button and pops any open detail
        // fragment first.
        if(menuItem.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds and shows the add-account dialog. The account type spinner changes the hints, the
     * note text, whether the khata direction row shows, and whether the balance field accepts a
     * sign. Saving is handled by onSaveAccountClicked.
     */
    private void addAccount()
    {
        LayoutInflater li = LayoutInflater.from(this);
        View hintView = li.inflate(R.layout.dialog_add_account, null);

        final AutoCompleteTextView bankNameET = (AutoCompleteTextView) hintView.findViewById(R.id.bankName);
        List<Accounts> allAccounts = null;
        ArrayList<String> bankName = new ArrayList<>();

        final Spinner accountTypeSpinner = (Spinner) hintView.findViewById(R.id.accountTypeSpinner);
        // The fourth entry is the configurable khata label, upper-cased. The listener and the save
        // handler test it with Utils.isKhataAccountDisplayType, not against a fixed string.
        final String[] accountTypeArray = new String[]{"BANK ACCOUNT", "CREDIT CARD", "WALLET", 
            Utils.labelForKhataAccounts(getApplicationContext()).toUpperCase(), "BNPL", "LOAN A/C", "INVESTMENT", "FIXED DEPOSIT", "RECURRING DEPOSIT", "PF", "PPF", "GRATUITY"};
        final TextView accountNote = (TextView) hintView.findViewById(R.id.text2);
        final EditText initialBalance = (EditText) hintView.findViewById(R.id.initialBalance);
        final View khataDirectionRow = hintView.findViewById(R.id.khataDirectionRow);
        final Spinner khataDirectionSpinner = (Spinner) hintView.findViewById(R.id.khataDirectionSpinner);
        ArrayAdapter<String> khataDirectionAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_custom,
                getResources().getStringArray(R.array.khata_balance_directions));
        khataDirectionAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        khataDirectionSpinner.setAdapter(khataDirectionAdapter);

        ArrayAdapter<String> accountTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_custom, accountTypeArray)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View mView = super.getDropDownView(position, convertView, parent);

                // Paints the popup's parent with the themed popup background each time a row is
                // drawn, so the dropdown matches the current theme.
                parent.setBackgroundColor(MaterialColors.getColor(parent, R.attr.backgroundColorPPopupAmoled));
                return mView;
            }
        };

        accountTypeAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        accountTypeSpinner.setAdapter(accountTypeAdapter);

        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String accountT = accountTypeSpinner.getSelectedItem().toString();
                // Loan accounts allow a signed starting balance, because the amount can be owed
                // either way. The note text tells the user to record payments as transfers.
                if(accountT.equals("LOAN A/C")){
                    accountNote.setVisibility(View.VISIBLE);
                    accountNote.setText("You can manage loan accounts by adding Transfer-Out and Transfer-In transactions for payments and receipts");
                    bankNameET.setHint("Bank or Person Name");
                    initialBalance.setHint("Initial Balance");
                    khataDirectionRow.setVisibility(View.GONE);
                    initialBalance.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED |
                            InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }else if(Utils.isKhataAccountDisplayType(getApplicationContext(), accountT)){
                    accountNote.setVisibility(View.VISIBLE);
                    accountNote.setText(Utils.labelForKhataAccounts(getApplicationContext()) + " accounts help you track lending and borrowing with friends, family, and businesses");
                    bankNameET.setHint("Person or lender Name");
                    initialBalance.setHint("Initial Amount");
                    khataDirectionRow.setVisibility(View.VISIBLE);
                    khataDirectionSpinner.setSelection(0);
                    initialBalance.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }else{
                    accountNote.setVisibility(View.GONE);
                    bankNameET.setHint("Bank Name");
                    initialBalance.setHint("Initial Balance");
                    khataDirectionRow.setVisibility(View.GONE);
                    initialBalance.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED |
                            InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        accountTypeSpinner.setOnItemSelectedListener(listener);

        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(this);
        QueryBuilder<Accounts, Integer> accountsQueryBuilder = databaseManager.getDatabaseHelper().getAccountsDao().queryBuilder();
        Where<Accounts, Integer> where = accountsQueryBuilder.where();
        // Suggestions are the distinct bank names, leaving out the "Cash" row and khata accounts.
        // Only the bank_name column is selected, so the returned Accounts objects carry nothing
        // else useful.
        try {
            where.ne("bank_name", "Cash").and().
                    ne("account_type", "KHATA");
            //to get only bank names
            accountsQueryBuilder.distinct().selectColumns("bank_name");
            allAccounts = accountsQueryBuilder.query();
        }catch (Exception ignored){}

        // If the query fails, allAccounts stays null and the field simply has no suggestions. A
        // threshold of 1 shows matches after the first typed character.
        if(allAccounts!=null) {
            for (Accounts item : allAccounts) {
                bankName.add(item.getBankName());
            }

            ArrayAdapter<String> autoCompleteAdapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, bankName);
            bankNameET.setThreshold(1);
            bankNameET.setAdapter(autoCompleteAdapter);
        }
        bankNameET.hasFocus();
        final EditText account = (EditText)hintView.findViewById(R.id.account);

        final Button save=(Button)hintView.findViewById(R.id.save);
        if(profile.equalsIgnoreCase("Business")){
            save.setBackgroundColor(ContextCompat.getColor(this, R.color.md_blue_500));
        }

        final Dialog dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(hintView);

        save.setOnClickListener(v -> onSaveAccountClicked(this, accountTypeSpinner, initialBalance,
                khataDirectionSpinner, bankNameET, account, dialog, v));


        // The dialog takes 90% of the screen width. Its height is read before show(), and
        // setLayout runs only when that height could be read and is non-zero.
        final int dialogWidth = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.90);
        int dialogHeight = 0;
        try{
            dialogHeight = dialog.getWindow().getAttributes().height;
        }catch(Exception ignored){}

        dialog.show();
        if(dialogHeight != 0)
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
    }

    /**
     * Saves the exclusion choices from the filter dialog. Unchecked entries get their filter flag
     * cleared, checked entries get it set, the graph table is rebuilt off the main thread, and
     * then the list reloads and the checked entries are stored in preferences.
     */
    public class FilterAccountsAsyncTask extends AsyncTask<Void, Void, Void>{

        private final DialogAllAccountsAdapter adapter;
        private final ArrayList<String> accountBankArrayList;
        DatabaseManager databaseManager;
        String checkedAccounts = "";

        /**
         * Both stored filter strings are cleared up front, so a run in which nothing is checked
         * leaves them empty. onPostExecute writes "filtered_accounts" again only when something
         * was checked.
         */
        public FilterAccountsAsyncTask(DialogAllAccountsAdapter adapter, ArrayList<String> accountBankArrayList){
            this.adapter = adapter;
            this.accountBankArrayList = accountBankArrayList;
            DataHolder.getInstance().getPreferences(getApplicationContext())
                    .edit().putString("filtered_hash_tags", "").apply();
            DataHolder.getInstance().getPreferences(getApplicationContext())
                    .edit().putString("filtered_accounts", "").apply();
            try {
                mFirebaseAnalytics.logEvent("excludeAcHashtagUpdated", null);
            }catch (Exception ignored){}
        }

        @Override
        public void onPreExecute(){
            super.onPreExecute();
            progress_bar_title_tv.setText("Updating all reports");
            progressBar.setVisibility(View.VISIBLE);
            progress_bar_title_tv.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... params) {
            // First loop: every unchecked entry gets updateFilterOutFlag with false. The entry
            // index i is shared by the checkbox array and accountBankArrayList, so the two must
            // have equal length and order.
            databaseManager = DatabaseManager.getDataBaseManager(getApplicationContext());

            //clearing the filter flag of all unchecked entries
            for(int i=0; i < adapter.checkBoxStateArr.length; i++)
            {
                if(!adapter.checkBoxStateArr[i])
                {
                    try {
                        String bankName ="";
                        String accountName ="";

                        // A "#" entry is a hashtag and goes in as bankName unchanged. A hyphenated
                        // entry is split at its first hyphen only (limit 2), so "HDFC-12-34" gives
                        // bank "HDFC" and account "12-34". Any other entry is a bank with no
                        // account number.
                        if(accountBankArrayList.get(i).startsWith("#")){
                            bankName = accountBankArrayList.get(i);
                        }else if(accountBankArrayList.get(i).contains("-")){
                            bankName = accountBankArrayList.get(i).split("-", 2)[0].trim();
                            accountName = accountBankArrayList.get(i).split("-", 2)[1].trim();
                        }else{
                            bankName = accountBankArrayList.get(i).trim();
                        }
                        databaseManager.updateFilterOutFlag(bankName, accountName, adapter.checkBoxStateArr[i]);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

            }
            // filterAccount ends up reflecting the last checked entry: 1 for an account and 2 for
            // a hashtag. It stays 0 when nothing is checked, so no analytics property is set.
            int filterAccount =0;
            for(int i=0; i < adapter.checkBoxStateArr.length; i++)
            {
                if(adapter.checkBoxStateArr[i])
                {
                    try {
                        String bankName ="";
                        String accountName ="";
                        filterAccount =1;
                        if(accountBankArrayList.get(i).startsWith("#")){
                            bankName = accountBankArrayList.get(i);
                            filterAccount =2;
                        }else if(accountBankArrayList.get(i).contains("-")){
                            bankName = accountBankArrayList.get(i).split("-", 2)[0].trim();
                            accountName = accountBankArrayList.get(i).split("-", 2)[1].trim();
                        }else{
                            bankName = accountBankArrayList.get(i).trim();
                        }

                        // Builds a comma-separated list such as "HDFC-1234,CASH,#travel,".
                        // onPostExecute removes the trailing comma.
                        if(accountName.isEmpty()){
                            checkedAccounts = checkedAccounts + bankName + ",";
                        }else{
                            checkedAccounts = checkedAccounts + bankName + "-" + accountName + ",";
                        }
                        // Each checked entry is passed with its true checkbox state, which marks
                        // it excluded.
                        databaseManager.updateFilterOutFlag(bankName, accountName, adapter.checkBoxStateArr[i]);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

            }

            try {
                if (filterAccount == 1) {
                    mFirebaseAnalytics.setUserProperty("haveExcludedAccounts", "true");
                } else if (filterAccount == 2) {
                    mFirebaseAnalytics.setUserProperty("haveExcludedHashtags", "true");
                }
            }catch(Exception ignored){}
            // Reports are read from the graph table, so it is rebuilt after the flags change and
            // before the UI reloads.
            databaseManager.refreshGraphTable();
            return null;
        }

        @Override
        public void onPostExecute(Void result){
            super.onPostExecute(result);
            // refreshData reruns onStart, which reloads the list and updates the badge count of
            // filtered accounts.
            refreshData();
            // The check requires at least three characters, e.g. "AB,". Stripping the last
            // character removes the trailing comma before the string is saved.
            if(checkedAccounts.length()>2){
                checkedAccounts = checkedAccounts.substring(0, checkedAccounts.length() - 1);
                DataHolder.getInstance().getPreferences(getApplicationContext())
                        .edit().putString("filtered_accounts", checkedAccounts).apply();
                Utils.showToast(AccountsActivity.this, "Selected accounts/tags are excluded from all reports");
            }
            progressBar.setVisibility(View.GONE);
            progress_bar_title_tv.setVisibility(View.GONE);
        }

    }

    /**
     * Runs on every return to the screen and also by hand through refreshData and callOnStart. For
     * that reason each step here must be safe to repeat: the adapter is rebuilt and the receivers
     * are re-registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        defCurrency = Utils.getConfiguredCurrency(getApplicationContext());
        // Balances are brought up to date before updateAccountList reads them, so the totals and
        // rows reflect the latest values.
        DatabaseManager.getDataBaseManager(getApplicationContext()).autoUpdateAccountBalance();
        // Resetting the counter to 1 allows exactly one re-run inside updateAccountList after
        // duplicate accounts are linked.
        refreshCounter =1;
        updateAccountList();
        // The badge shows how many accounts are currently excluded from reports and is hidden when
        // there are none.
        long count = DatabaseManager.getDataBaseManager(getApplicationContext()).filteredAccountCount();
        if(count>0){
            count_badge.setVisibility(View.VISIBLE);
            count_badge.setText(count+"");
        }else{
            count_badge.setVisibility(View.GONE);
        }

        accountsAdapter = new AccountsAdapter(accountList, AccountsActivity.this,
                AccountsActivity.this);
        rvAccounts.setAdapter(accountsAdapter);

        updateKhataSummary();
        registerLocalReceivers();
    }

    @Override
    public void onStop() {
        unregisterLocalReceivers();
        super.onStop();
    }

    @Override
    public void onItemClicked(View view, int position) {
        //not required
    }

    /**
     * Receives the amount chosen in the picker for a manual balance. The value is sent to the
     * details fragment, and then a date picker opens for the effective date, which comes back
     * through onDateSelected.
     */
    @Override
    public void onValueSet(String value, int position, String category, String formula) {
        try {
            // A value with a leading currency symbol keeps only the second space-separated token.
            // For example "₹ 1,200.50" becomes "1,200.50", and after the commas are removed below,
            // "1200.50". If the split fails, the value becomes an empty string.
            if(value.contains(" ")) {
                value = value.split(" ")[1];
            }
        }catch(Exception e){
            e.printStackTrace();
            value ="";
        }
        try {
            Fragment mDetailsFragment = getSupportFragmentManager().findFragmentByTag("Account Details Fragment");
            if (mDetailsFragment != null)
            {
                ((AccountDetailsFragment) mDetailsFragment).updateBalanceAmount(value.replace(",", ""));
            }
            // The date picker starts on today's date.
            Calendar cal = Calendar.getInstance();
            DatePickerFragment.newInstance("datePickerET", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                    .show(getSupportFragmentManager(), "datePicker");
            Utils.showToastLong(this, "Select effective date for this balance");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called by the details fragment and by FilterAccountsAsyncTask after a change. It reuses
     * onStart for the full reload.
     */
    @Override
    public void refreshData() {
        //to reload accounts and amount
        this.onStart();
        Utils.showToast(this, "Account updated");
    }

    /**
     * Opens the detail editor for one account through letsAddSearchFragment, so tapping the same
     * or another account while the editor is open pops back to the existing instance instead of
     * adding a new one.
     */
    public void openDetailsFragment(String bankName, String accountNumber, String accountTypeStr, String parentAccountNo, float initialBalance,
                                    String currency, long time_in_millis, boolean isAutoUpdate, boolean isManual, boolean isBusiness, String alias, int bill_cycle_day){
        AccountDetailsFragment detailsFragment = AccountDetailsFragment.newInstance(bankName, accountNumber, accountTypeStr, parentAccountNo,
                initialBalance, currency, time_in_millis, isAutoUpdate, isManual, isBusiness, alias, bill_cycle_day);
        letsAddSearchFragment(R.id.accountsDetailsFragment, detailsFragment, "Account Details Fragment");
    }

    /**
     * Rebuilds accountList in three parts. First the bank-like accounts (bank, investment,
     * deposits, PF, PPF, gratuity, NPS), de-duplicated and totalled into totalBankBalance. Then a
     * synthetic cash-in-hand row. Then all other non-khata accounts, de-duplicated and sorted by
     * recent activity. Every query keeps only rows with af false and an empty parent_account.
     */
    private void updateAccountList() {
        //populating accounts list
        QueryBuilder<Accounts, Integer> queryBuilder = DatabaseManager.getDataBaseManager(this).getDatabaseHelper()
                .getAccountsDao().queryBuilder();
        Where<Accounts, Integer> where = queryBuilder.where();
        boolean isOptimized = false;
        // -999.0F doubles as the "no balance" marker on account rows and as the starting value of
        // the running total.
        totalBankBalance = -999.0F;
        final boolean includeSharedAccounts = shouldIncludeSharedAccounts();

        try {
            accountList = new ArrayList<>();
            // With shared entries hidden, rows also need an empty "pd" and an owner_id that
            // belongs to the current sync user (or is blank). With shared entries shown, those two
            // conditions are dropped. A CARD bank row is kept only if it has a balance.
            if(!includeSharedAccounts){
                where.and(where.or(where.eq("account_type", "BANK ACCOUNT"), where.eq("account_type", "INVESTMENT"), 
                            where.eq("account_type", "FIXED DEPOSIT"), where.eq("account_type", "RECURRING DEPOSIT"),
                            where.eq("account_type", "PF"), where.eq("account_type", "PPF"), where.eq("account_type", "GRATUITY"), where.eq("account_type", "NPS")),
                            where.eq("af", false),
                            where.eq("parent_account", "")
                            , where.or(where.ne("bank_name", "CARD"), where.ne("balance_amount", -999.0F))
                            , where.eq("pd", "")
                            , createVisibleAccountOwnerClause(where));
            }else{
                where.and(where.or(where.eq("account_type", "BANK ACCOUNT"), where.eq("account_type", "INVESTMENT"), 
                            where.eq("account_type", "FIXED DEPOSIT"), where.eq("account_type", "RECURRING DEPOSIT"),
                            where.eq("account_type", "PF"), where.eq("account_type", "PPF"), where.eq("account_type", "GRATUITY"), where.eq("account_type", "NPS")),
                            where.eq("af", false),
                            where.eq("parent_account", "")
                            , where.or(where.ne("bank_name", "CARD"), where.ne("balance_amount", -999.0F)));
            }

            // Sorted by balance, highest first. Rows without a balance (-999) sink to the bottom.
            queryBuilder.orderBy("balance_amount", false);
            accountList = queryBuilder.query();

            if (accountList != null && accountList.size() > 1) {

                List<Accounts> accountListTemp = null;
                int count =0;

                // A second query returns an identical list in the same order. That list is scanned
                // read-only while rows are removed from accountList, and count shifts each index
                // to match. For example, after one removal, row i=3 of the copy is found at 3-1=2
                // in accountList.
                accountListTemp = queryBuilder.query(); //to compare the items

                for (int i = 0; i < accountListTemp.size(); i++) {
                    // Only rows with a real balance count toward the total. If the last balance
                    // update is newer than updateRuntime, the live balance is used; otherwise the
                    // backup balance is used. The amount is multiplied by the currency unit for
                    // the default currency, or added as-is when no unit is found.
                    if (accountListTemp.get(i).getBalanceAmount() != -999.0F) {
                        Float conversionUnit = Utils.getCurrencyUnit(getApplicationContext(),
                                accountListTemp.get(i).getCurrency(), defCurrency);
                        float balanceAmount =0;
                        if(accountListTemp.get(i).getLastUpdateDate() > accountListTemp.get(i).getUpdateRuntime()){
                            balanceAmount = accountListTemp.get(i).getBalanceAmount();
                        }else{
                            balanceAmount = accountListTemp.get(i).getBackupBalance();
                        }

                        if(conversionUnit !=null){
                            totalBankBalance += conversionUnit*balanceAmount;
                        }else{
                            totalBankBalance += balanceAmount;
                        }
                    }

                    String acType = accountListTemp.get(i).getAccountType();
                    // SIP rows without a balance are dropped from the display only; the database
                    // is not changed.
                    if ((acType.equalsIgnoreCase("SIP")) && accountListTemp.get(i).getBalanceAmount() == -999.0F) {
                        accountList.remove(i-count); // just removing from our listable adapter
                        count++;
                    } else if (accountListTemp.get(i).getBalanceAmount() != -999.0F || !accountListTemp.get(i).getAccount().isEmpty()) {


                        for (int j = 0; j < accountListTemp.size(); j++) {
                            if (i != j && (accountListTemp.get(j).getBankName().equalsIgnoreCase(accountListTemp.get(i).getBankName())
                                    && accountListTemp.get(j).getAccount().endsWith(accountListTemp.get(i).getAccount()) &&
                                    accountListTemp.get(j).getAccountType().equalsIgnoreCase(accountListTemp.get(i).getAccountType()) &&
                                    (accountListTemp.get(j).getLastUpdateDate() <= accountListTemp.get(i).getLastUpdateDate() + (1000 * 60) &&
                                            accountListTemp.get(j).getLastUpdateDate() >= accountListTemp.get(i).getLastUpdateDate() - (1000 * 60)))) {
                                accountList.remove(i-count); // just removing from our listable adapter
                                count++;
                                isOptimized = true;
                                DatabaseManager.getDataBaseManager(this).linkChildParentAccounts(getApplicationContext(), accountListTemp.get(i).getBankName(),
                                        accountListTemp.get(i).getAccount(), accountListTemp.get(j).getAccount(), accountListTemp.get(j).getCurrency(),
                                        accountListTemp.get(j).getBillCycleDay(), accountListTemp.get(j).getAccountType(), "ACNT_LST_UPD_TM");
                                // Blanking the bank name in the scan copy stops the other row of
                                // the pair from matching this one later in the loop, so only one
                                // of the two is hidden.
                                accountListTemp.get(i).setBankName("");
                                break;
                            }
                        }
                    } else {
                        // A row with neither a balance nor an account number is hidden when
                        // another row from the same bank exists.
                        for (int j = 0; j < accountListTemp.size(); j++) {
                            if (i != j && accountListTemp.get(j).getBankName().equalsIgnoreCase(accountListTemp.get(i).getBankName())) {
                                accountList.remove(i-count);
                                count++;
                                break;
                            }
                        }
                    }
                }

                // remove the initial placeholder value from the total
                if (totalBankBalance != -999.0F) {
                    // Subtracting the -999 start value adds 999 back, so only real balances
                    // remain. For example, balances 100 and 50 give -999+100+50 = -849, and -849 -
                    // (-999) = 150. If no row had a balance, the total stays at -999.
                    totalBankBalance = totalBankBalance - -999.0F;
                }
            }
            else {
                // With exactly one row, the total is set directly from its balance, using the same
                // live/backup choice and currency conversion as above. With no rows, or one row
                // without a balance, it stays at -999.
                if (accountList != null && accountList.size() == 1 && accountList.get(0).getBalanceAmount() != -999.0F) {
                    
                    Float conversionUnit = Utils.getCurrencyUnit(getApplicationContext(),
                            accountList.get(0).getCurrency(), defCurrency);
                    float balanceAmount =0;
                    if(accountList.get(0).getLastUpdateDate() > accountList.get(0).getUpdateRuntime()){
                        balanceAmount = accountList.get(0).getBalanceAmount();
                    }else{
                        balanceAmount = accountList.get(0).getBackupBalance();
                    }
                    
                    if(conversionUnit !=null){
                        totalBankBalance = conversionUnit*balanceAmount;
                    }else{
                        totalBankBalance = balanceAmount;
                    }
                }
            }


            //for getting cash in hand data
            try {
                Calendar mCalendar = Calendar.getInstance();
                // Cash flow is measured over the month and year returned by
                // Utils.getUpdatedMonthYear for today. The row appears only when the result is at
                // least 1, it goes first in the list, and it is not added to totalBankBalance.
                int date[] = Utils.getUpdatedMonthYear(getApplicationContext(), mCalendar.getTimeInMillis(), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.YEAR));

                float calculatedCashBalance = DatabaseManager.getDataBaseManager(getApplicationContext()).fetchBalanceCashInFlow(date[0], date[1], false);

                if (calculatedCashBalance >= 1) {
                    Accounts calculatedCashAccounts = new Accounts();
                    calculatedCashAccounts.setAccountType("Cash In Hand");
                    calculatedCashAccounts.setBankName("Cash In Hand");
                    calculatedCashAccounts.setBalanceAmount(calculatedCashBalance);
                    calculatedCashAccounts.setBackupBalance(calculatedCashBalance);
                    calculatedCashAccounts.setLastUpdateDate(0);
                    calculatedCashAccounts.setUpdateRuntimeDate(0);
                    calculatedCashAccounts.setDisplayName("");
                    calculatedCashAccounts.setIsBusiness(false);
                    calculatedCashAccounts.setAccount("");
                    calculatedCashAccounts.setCurrency(Utils.getConfiguredCurrency(getApplicationContext()));
                    if(accountList !=null && accountList.size()>0){
                        accountList.add(0, calculatedCashAccounts);
                    }else { 
                        if(accountList==null) {
                            accountList = new ArrayList<>();
                        }
                        accountList.add(calculatedCashAccounts);
                    }
                }
            } catch (Exception ignored) {
            }

            // all other (non-bank, non-khata) accounts
            try {
                // The same builder is reused for the second query, so both it and the old where
                // are reset before a fresh clause is built.
                queryBuilder.reset();
                where.reset();
                Where<Accounts, Integer> where1 = queryBuilder.where();

                QueryBuilder<Transaction, Integer> queryBuilder1 =
                        DatabaseManager.getDataBaseManager(this).getDatabaseHelper().getTransactionDao().queryBuilder();

                // Selects every account type outside the bank-like group and outside KHATA. The
                // visibility filters here match the first query.
                if (includeSharedAccounts) {
                    where1.and(where1.and(where1.ne("account_type", "BANK ACCOUNT"), where1.ne("account_type", "INVESTMENT"), 
                                where1.ne("account_type", "FIXED DEPOSIT"), where1.ne("account_type", "RECURRING DEPOSIT"),
                                where1.ne("account_type", "PF"), where1.ne("account_type", "PPF"), where1.ne("account_type", "GRATUITY"), where1.ne("account_type", "NPS"), 
                                where1.ne("account_type", "KHATA")), where1.eq("af", false),
                            where1.eq("parent_account", ""), where1.or(where1.ne("bank_name", "CARD"), where1.ne("balance_amount", -999.0F)));
                } else {
                    where1.and(where1.and(where1.ne("account_type", "BANK ACCOUNT"), where1.ne("account_type", "INVESTMENT"), 
                                where1.ne("account_type", "FIXED DEPOSIT"), where1.ne("account_type", "RECURRING DEPOSIT"),
                                where1.ne("account_type", "PF"), where1.ne("account_type", "PPF"), where1.ne("account_type", "GRATUITY"), where1.ne("account_type", "NPS"),
                                where1.ne("account_type", "KHATA")), where1.eq("af", false),
                            where1.eq("parent_account", "")
                            , where1.or(where1.ne("bank_name", "CARD"), where1.ne("balance_amount", -999.0F))
                            ,
                            where1.eq("pd", "")
                            , createVisibleAccountOwnerClause(where1));
                }

                List<Accounts> creditCardList = queryBuilder.query();

                if (creditCardList != null && creditCardList.size() > 0) {
                    // A single row is appended as-is. Two or more go through the same
                    // de-duplication as above, followed by an activity sort.
                    if (creditCardList.size() == 1) {
                        accountList.add(creditCardList.get(0));
                    } else {
                        List<Accounts> creditCardListTemp = null;
                        int count =0;
                        creditCardListTemp = queryBuilder.query(); //to compare the items in accountlist

                        for (int i = 0; i < creditCardListTemp.size(); i++) {
                            // A row with no balance and no account number is hidden when another
                            // row from the same bank exists. continue skips the duplicate checks
                            // below for it.
                            if((creditCardListTemp.get(i).getBalanceAmount()==-999.0F)
                                    && creditCardListTemp.get(i).getAccount().isEmpty()) {
                                for (int j = 0; j < creditCardListTemp.size(); j++) {
                                    if (i != j && creditCardListTemp.get(j).getBankName().equalsIgnoreCase(creditCardListTemp.get(i).getBankName())) {
                                        creditCardList.remove(i-count);
                                        count++;
                                        break;
                                    }
                                }
                                continue;
                            }
                            for (int j = 0; j < creditCardListTemp.size(); j++) {
                                if (i != j && creditCardListTemp.get(j).getBankName().equalsIgnoreCase(creditCardListTemp.get(i).getBankName())) {

                                    // Two duplicate rules for rows from the same bank. The first:
                                    // j's account ends with i's number, the type matches, and the
                                    // update times are within one minute. The second: the account
                                    // numbers are equal once spaces are removed and the type
                                    // matches. In either case row i is hidden and linked, and row
                                    // j in the scan copy gets balance 0 and a blank bank name so
                                    // it cannot pair again.
                                    if(creditCardListTemp.get(j).getAccount().endsWith(creditCardListTemp.get(i).getAccount()) &&
                                            creditCardListTemp.get(j).getAccountType().equalsIgnoreCase(creditCardListTemp.get(i).getAccountType()) &&
                                            (creditCardListTemp.get(j).getLastUpdateDate() <= creditCardListTemp.get(i).getLastUpdateDate() + (1000 * 60) &&
                                                    creditCardListTemp.get(j).getLastUpdateDate() >= creditCardListTemp.get(i).getLastUpdateDate() - (1000 * 60))){
                                        creditCardList.remove(i-count);// just removing from listable adapter
                                        count++;
                                        isOptimized = true;
                                        DatabaseManager.getDataBaseManager(this).linkChildParentAccounts(getApplicationContext(), creditCardListTemp.get(i).getBankName(),
                                                creditCardListTemp.get(i).getAccount(), creditCardListTemp.get(j).getAccount(), creditCardListTemp.get(j).getCurrency(),
                                                creditCardListTemp.get(j).getBillCycleDay(), creditCardListTemp.get(j).getAccountType(), "ACNT_LST_UPD_TM");
                                        creditCardListTemp.get(j).setBalanceAmount(0.0F);
                                        creditCardListTemp.get(j).setBankName("");
                                        break;
                                    }
                                    else if (creditCardListTemp.get(j).getAccount().replace(" ", "")
                                            .equalsIgnoreCase(creditCardListTemp.get(i).getAccount().replace(" ", ""))) {
                                        if (creditCardListTemp.get(j).getAccountType().equalsIgnoreCase(creditCardListTemp.get(i).getAccountType())){
                                            creditCardList.remove(i-count);// just removing from listable adapter
                                            count++;
                                            isOptimized = true;
                                            DatabaseManager.getDataBaseManager(this).linkChildParentAccounts(getApplicationContext(), creditCardListTemp.get(i).getBankName(),
                                                    creditCardListTemp.get(i).getAccount(), creditCardListTemp.get(j).getAccount(), creditCardListTemp.get(j).getCurrency(),
                                                    creditCardListTemp.get(j).getBillCycleDay(), creditCardListTemp.get(j).getAccountType(), "ACNT_LST_UPD_TM");
                                            creditCardListTemp.get(j).setBalanceAmount(0.0F);
                                            creditCardListTemp.get(j).setBankName("");
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // From here the variable refers to the same list as creditCardList, so the
                        // sort below reorders the rows that are later appended.
                        creditCardListTemp = creditCardList;
                        // sort by number of transactions in the last 30 days
                        ArrayList<Integer> sortByTxnNo = new ArrayList<>();
                        for (int i = 0; i < creditCardListTemp.size(); i++) {
                            queryBuilder1.reset();
                            // 2592000000 ms is 30 days. Each row gets the number of transactions
                            // it had with its bank and account in that window, stored in parallel
                            // with the list.
                            queryBuilder1.where().gt("time_in_millis", System.currentTimeMillis() - (2592000000l))
                                             .and().eq("bank_name", creditCardListTemp.get(i).getBankName()).and().eq("account", creditCardListTemp.get(i).getAccount());
                            sortByTxnNo.add((int) queryBuilder1.countOf());
                        }

                        // Bubble sort by descending transaction count. Counts and rows are swapped
                        // together so they stay aligned. A swap happens only when the later row
                        // has a real balance, so a row without a balance never moves forward. For
                        // example, with counts [2,5] and a second row holding a balance, the rows
                        // swap to [5,2].
                        for (int i = 0; i < creditCardListTemp.size() - 1; i++) {
                            for (int j = 0; j < creditCardListTemp.size() - i - 1; j++) {
                                //Comparing two items
                                try {
                                    if (sortByTxnNo.get(j) < sortByTxnNo.get(j + 1) && creditCardListTemp.get(j+1).getBalanceAmount() != -999.0F) {
                                        Accounts temp = creditCardListTemp.get(j);
                                        creditCardListTemp.set(j, creditCardListTemp.get(j + 1));
                                        creditCardListTemp.set(j + 1, temp);// switching
                                        int temp0 = sortByTxnNo.get(j);
                                        sortByTxnNo.set(j, sortByTxnNo.get(j + 1));
                                        sortByTxnNo.set(j + 1, temp0);// switching
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        accountList.addAll(creditCardListTemp);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // linkChildParentAccounts changes parent_account in the database, and the query keeps only
        // rows with an empty parent_account. So after a link the list is rebuilt once to drop the
        // now-child rows. The counter stops a second re-run.
        if (refreshCounter == 1 && isOptimized) {
            refreshCounter += 1;
            updateAccountList();//recursive call to update account
        }
    }

    /**
     * Shows or hides the khata card. The card is hidden when no khata accounts exist; otherwise it
     * shows the totals to receive and to give in the default currency, and tapping it opens the
     * khata list.
     */
    private void updateKhataSummary() {
        View khataSummary = findViewById(R.id.khata_summary);
        if (khataSummary == null) {
            return;
        }

        if (KhataManager.getAllKhataAccounts(this).isEmpty()) {
            khataSummary.setVisibility(View.GONE);
            return;
        }

        khataSummary.setVisibility(View.VISIBLE);
        ((TextView) khataSummary.findViewById(R.id.khata_summary_title)).setText(Utils.labelForKhataAccounts(getApplicationContext()) + " Summary");
        ((TextView) khataSummary.findViewById(R.id.khata_summary_footer)).setText("Tap to view all " + Utils.labelForKhataAccounts(getApplicationContext()).toLowerCase() + " accounts");

        TextView tvToReceive = (TextView) khataSummary.findViewById(R.id.tvToReceiveAmount);
        TextView tvToGive = (TextView) khataSummary.findViewById(R.id.tvToGiveAmount);
        float toReceive = KhataManager.getTotalAmountToReceive(this);
        float toGive = KhataManager.getTotalAmountToGive(this);
        // defCurrency is set in onStart, so this must run after onStart has set it.
        String currencySymbol = Utils.getCurrencySymbol(defCurrency);

        tvToReceive.setText(currencySymbol + Utils.getAmountFormatted(this, toReceive, defCurrency));
        tvToGive.setText(currencySymbol + Utils.getAmountFormatted(this, toGive, defCurrency));
        khataSummary.setOnClickListener(v -> onKhataSummaryClicked(this, v));
    }

    /**
     * Receivers are created once and reused. Each call unregisters before registering, because
     * onStart can run again through refreshData or callOnStart without an onStop in between, and
     * registering the same receiver twice would deliver each broadcast twice.
     */
    private void registerLocalReceivers() {
        if (balanceUpdateReceiver == null) {
            
            balanceUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A balance update rebuilds the list and hands it to the existing adapter
                    // instead of creating a new one.
                    updateAccountList();
                    if (accountsAdapter != null) {
                        accountsAdapter.updateAccontList(accountList);
                        accountsAdapter.notifyDataSetChanged();
                    }
                    updateKhataSummary();
                }
            };
        }

        if (khataDataChangeReceiver == null) {
            khataDataChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateKhataSummary();
                }
            };
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            // Unregistering a receiver that was never registered throws, so the failure is
            // ignored.
            localBroadcastManager.unregisterReceiver(balanceUpdateReceiver);
        } catch (Exception ignored) {
        }
        try {
            localBroadcastManager.unregisterReceiver(khataDataChangeReceiver);
        } catch (Exception ignored) {
        }
        localBroadcastManager.registerReceiver(balanceUpdateReceiver, new IntentFilter("updateBalanceIntent"));
        localBroadcastManager.registerReceiver(khataDataChangeReceiver, new IntentFilter("khataDataChangedIntent"));
    }

    /**
     * Each receiver is unregistered only if it was created. Failures are ignored because a
     * receiver may already have been removed.
     */
    private void unregisterLocalReceivers() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (balanceUpdateReceiver != null) {
            try {
                localBroadcastManager.unregisterReceiver(balanceUpdateReceiver);
            } catch (Exception ignored) {
            }
        }
        if (khataDataChangeReceiver != null) {
            try {
                localBroadcastManager.unregisterReceiver(khataDataChangeReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Unlike the detail screen, this uses replace with an unnamed back-stack entry, so back
     * returns to the accounts list.
     */
    private void openKhataListFragment() {
        KhataListFragment khataListFragment = KhataListFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.accountsDetailsFragment, khataListFragment)
                .addToBackStack(null)
                .commit();
    }

    static void onBackClicked(AccountsActivity context, View view) {
        try {
            context.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    /**
     * Exclusion flags apply across profiles, so the dialog is offered only under the "All
     * Accounts" profile.
     */
    static void onFilterIconClicked(AccountsActivity context, View view) {
        if (context.profile.equalsIgnoreCase("All Accounts")) {
            context.showAccountFilterDialog();
        } else {
            Utils.showToastLong(context, "You should select \"All Accounts\" profile to use this feature");
        }
    }

    
    /**
     * The title bar's top padding becomes its original padding plus the status bar height, and the
     * list's bottom padding becomes its original padding plus the bottom system bar height. The
     * title's left, right and bottom padding are copied from the content view v. The insets are
     * returned unconsumed.
     */
    static WindowInsetsCompat applyWindowInsets(AccountsActivity context, RelativeLayout titleLayout, int topPadding, int bottomPadding, View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        titleLayout.setPadding(v.getPaddingLeft(), topPadding + systemBars.top,
                v.getPaddingRight(), v.getPaddingBottom());
        context.rvAccounts.setPadding(context.rvAccounts.getPaddingLeft(), context.rvAccounts.getPaddingTop(),
                context.rvAccounts.getPaddingRight(), bottomPadding + systemBars.bottom);
        return insets;
    }

    /**
     * The add button opens the dialog built by Utils.addAccountDialog, not the addAccount method
     * in this class.
     */
    static void onAddAccountClicked(AccountsActivity context, View view) {
        Utils.addAccountDialog(context, "");
    }

    static void onHowItWorksClicked(AccountsActivity context, View view) {
        Utils.showHowItWorksDialog(context);
    }

    static void onKhataSummaryClicked(AccountsActivity context, View view) {
        context.openKhataListFragment();
    }

    static void onCancelFilterClicked(Dialog dialog, View view) {
        dialog.dismiss();
    }

    
    /**
     * The dialog is dismissed first. The static adapter and entry list filled by
     * showAccountFilterDialog are then handed to a new task. Nothing runs if the adapter was
     * cleared by onDestroy.
     */
    static void onApplyFilterClicked(AccountsActivity context, Dialog dialog, View view) {
        dialog.dismiss();
        try{
            if(dialogAccountsAdapter!=null)
                context.new FilterAccountsAsyncTask(dialogAccountsAdapter, accountBankArrayList).execute();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Validates and stores the account entered in the add dialog. If the bank and account already
     * exist, the existing row is made top-level and visible again instead of being duplicated.
     * After either outcome the screen reloads through onStart.
     */
    static void onSaveAccountClicked(AccountsActivity context, Spinner accountTypeSpinner, EditText initialBalance,
                                             Spinner khataDirectionSpinner, AutoCompleteTextView bankNameET, EditText account,
                                             Dialog dialog, View view) {
        try {
            float balanceFloat = 0;
            String accountTypeStr = accountTypeSpinner.getSelectedItem().toString();
            // The spinner text "CREDIT CARD" is stored as "Credit Card". Every other type is
            // stored as shown, except khata types, which are stored as "KHATA".
            if(accountTypeStr.equalsIgnoreCase("Credit Card") ){
                accountTypeStr = "Credit Card";
            }
            
            final boolean isKhataAccount = Utils.isKhataAccountDisplayType(context.getApplicationContext(), accountTypeStr);
            // An empty balance field saves 0. Khata amounts are made positive, then negated when
            // the second direction is chosen. For example, "500" with direction position 1 saves
            // -500. Text that cannot be parsed shows a toast and returns with the dialog still
            // open.
            if(!initialBalance.getText().toString().isEmpty()) {
                try {
                    balanceFloat =
                            Float.parseFloat(initialBalance.getText().toString());
                    if (isKhataAccount) {
                        balanceFloat = Math.abs(balanceFloat);
                        if (khataDirectionSpinner.getSelectedItemPosition() == 1) {
                            balanceFloat = -balanceFloat;
                        }
                    }
                }catch(NumberFormatException nfe){
                    Utils.showToast(context, "Please enter a valid initial balance");
                    return;
                }
            }

            // Bank names are trimmed and upper-cased before the checks and the lookup. Hyphens and
            // apostrophes are rejected, and the filter dialog and task use the hyphen as the
            // bank/account separator.
            final String bankName = bankNameET.getText().toString().trim().toUpperCase();
            final String accountNo = account.getText().toString().trim();

            if(!bankName.isEmpty()){
                if(!bankName.contains("-") && !bankName.contains("'")) {
                    // Existence is checked by the pair of bank name and account number, so the
                    // same bank with a different number is a new account.
                    boolean isAccountExist = DatabaseManager.getDataBaseManager(context).isAccountExistInAccountTable(bankName, accountNo);
                    if (!isAccountExist) {

                        Accounts accounts = new Accounts();
                        accounts.setBankName(bankName);
                        accounts.setAccount(accountNo);
                        accounts.setBalanceAmount(balanceFloat);
                        // New accounts are manual, auto-updating, stamped with the current time
                        // and set to the default currency.
                        accounts.setLastUpdateDate(System.currentTimeMillis());
                        accounts.setCurrency(context.defCurrency);
                        accounts.setIsAutoUpdateBalance(true);
                        accounts.setIsManual(true);
                        accounts.setAccountType(isKhataAccount ? "KHATA" : accountTypeStr);
                        if (context.profile.equalsIgnoreCase("Business")) {
                            accounts.setIsBusiness(true);
                        }

                        DatabaseManager.getDataBaseManager(context).insertDataIntoAccountTable(accounts);
                        Utils.updateDataUpdateFlag(context.getApplicationContext());
                        dialog.dismiss();
                        Utils.showToast(context, "Account is added successfully");
                        context.onStart();
                    } else {
                        // For an existing account, parent_account is cleared and af set to false,
                        // the two conditions updateAccountList needs to show the row. If the
                        // update fails, it is ignored and the "already exists" toast still
                        // appears.
                        UpdateBuilder<Accounts, Integer> accountsUpdateBuilder = DatabaseManager.getDataBaseManager(context.getApplicationContext()).getDatabaseHelper().getAccountsDao().updateBuilder();
                        try {
                            Where<Accounts, Integer> where2 = accountsUpdateBuilder.where();
                            where2.eq("bank_name", bankName).and().eq("account", accountNo);
                            accountsUpdateBuilder.updateColumnValue("parent_account", "").updateColumnValue("af", false);
                            accountsUpdateBuilder.update();
                        } catch (Exception ignored) {
                        }
                        Utils.updateDataUpdateFlag(context.getApplicationContext());
                        dialog.dismiss();
                        Utils.showToast(context, "This account already exists");
                        context.onStart();
                    }
                }
                else{
                    Utils.showToast(context, "Hyphen (-) and/or Apostrophe (') is not allowed in bank name");
                }
            }
            else {
                Utils.showToast(context, "Enter Bank Name");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true: synced entries are shown unless the user turned the preference off. When
     * it is false, updateAccountList also applies the owner clause and requires an empty pd.
     */
    private boolean shouldIncludeSharedAccounts() {
        return DataHolder.getInstance().getPreferences(getApplicationContext())
                .getBoolean("prefShowFirebaseSyncedEntries", true);
    }

    /**
     * Builds an OR on owner_id: blank owners always match, along with whichever of the sync user
     * id and email are set. When the id and email are both set but equal ignoring case, only the
     * id is added. With neither set, only blank owners match.
     */
    private Where<Accounts, Integer> createVisibleAccountOwnerClause(Where<Accounts, Integer> where) throws SQLException {
        final String currentSyncUserId =
                SyncOwnerUtils.getCurrentSyncUserId(getApplicationContext());
        final String currentSyncUserEmail =
                SyncOwnerUtils.getCurrentSyncUserEmail(getApplicationContext());

        if (!TextUtils.isEmpty(currentSyncUserId) && !TextUtils.isEmpty(currentSyncUserEmail)
                && !currentSyncUserId.equalsIgnoreCase(currentSyncUserEmail)) {
            return where.or(
                    where.eq("owner_id", ""),
                    where.eq("owner_id", currentSyncUserId),
                    where.eq("owner_id", currentSyncUserEmail));
        }
        if (!TextUtils.isEmpty(currentSyncUserId)) {
            return where.or(
                    where.eq("owner_id", ""),
                    where.eq("owner_id", currentSyncUserId));
        }
        if (!TextUtils.isEmpty(currentSyncUserEmail)) {
            return where.or(
                    where.eq("owner_id", ""),
                    where.eq("owner_id", currentSyncUserEmail));
        }
        return where.eq("owner_id", "");
    }

    /**
     * Lists every non-khata account, followed by the hashtags, as checkable entries. It also
     * collects, one per line, those already excluded, and passes the list, that text and the order
     * of entries to a new DialogAllAccountsAdapter. The static fields set here are what
     * onApplyFilterClicked later reads.
     */
    private void showAccountFilterDialog(){
        try{
            //populating accounts list
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getApplicationContext());
            QueryBuilder<Accounts, Integer> queryBuilder = databaseManager.getDatabaseHelper().getAccountsDao().queryBuilder();
            queryBuilder.where().ne("account_type", "KHATA");
            queryBuilder.orderBy("bank_name", true);
            List<Accounts> accountArrayList = queryBuilder.query();
            List<String> hashTagArrayList = databaseManager.getListOfHashTags("", "");

            // With no non-khata accounts the dialog is not shown at all, even if hashtags exist.
            if(accountArrayList==null || accountArrayList.size()==0){
                Utils.showToast(this, "No account available");
                return;
            }

            // A fresh list is created on each opening, so the entries always match the adapter
            // built at the end of this method.
            accountBankArrayList = new ArrayList<>();
            LayoutInflater li = LayoutInflater.from(this);
            View datDialogView = li.inflate(R.layout.dialog_filter_accounts, null);
            Dialog mBottomSheetDialog = new Dialog(this);
            mBottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mBottomSheetDialog.setContentView(datDialogView);

            final  Button cancelBtn = (Button) datDialogView.findViewById(R.id.cancelButton);
            final Button addBtn = (Button) datDialogView.findViewById(R.id.addButton);
            TextView txtTitle = (TextView) datDialogView.findViewById(R.id.txt_title);

            CheckBox atmExclusionCheckbox = (CheckBox) datDialogView.findViewById(R.id.checkBoxATMExclude);

            atmExclusionCheckbox.setVisibility(View.GONE);
            txtTitle.setText("Select accounts/#tags to exclude from all reports");
            txtTitle.setVisibility(View.VISIBLE);

            //Setting up dialog recyclerview for list view of accounts
            RecyclerView recyclerView = (RecyclerView) datDialogView.findViewById(R.id.recycler_view);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);

            String accountNameStr="";
            for (Accounts item : accountArrayList) {
                String name = item.getBankName();
                // Rows with a null bank name get no entry. Rows with a blank account become a
                // plain bank entry; others become "BANK-ACCOUNT", matching the parsing in
                // FilterAccountsAsyncTask.
                if(name!=null) {
                    String accountNumber = item.getAccount();
                    if(!accountNumber.trim().isEmpty()){
                        accountBankArrayList.add(name+"-"+accountNumber);
                        if(item.isAccountFilter()){
                            accountNameStr = accountNameStr + name + " "+accountNumber +"\n";
                        }
                    }else {
                        accountBankArrayList.add(name);
                        if(item.isAccountFilter()){
                            accountNameStr = accountNameStr + name +"\n";
                        }
                    }
                }
            }

            // Saved hashtags are lower-cased, and each tag is matched by substring against that
            // string.
            String hashTagStr = DataHolder.getInstance().getPreferences(getApplicationContext())
                    .getString("filtered_hash_tags", "");
            if(hashTagStr!=null){
                hashTagStr =hashTagStr.toLowerCase();
            }else{
                hashTagStr="";
            }

            if(hashTagArrayList!=null) {
                for (String hashTag : hashTagArrayList) {
                    // Under the Business profile, the "#business" tag is left out of the list.
                    if(profile.equalsIgnoreCase("Business") && hashTag.equalsIgnoreCase("#business")){
                        continue;
                    }
                    accountBankArrayList.add(hashTag);
                    if (hashTagStr.contains(hashTag)) {
                        accountNameStr = accountNameStr + hashTag +"\n";
                    }
                }
            }

            // Replaces the static adapter so a later apply uses this dialog's checkbox states and
            // entries.
            dialogAccountsAdapter = new DialogAllAccountsAdapter(accountBankArrayList, this, false, accountNameStr, -1);
            recyclerView.setAdapter(dialogAccountsAdapter);

            addBtn.setOnClickListener(v -> onApplyFilterClicked(this, mBottomSheetDialog, v));
            cancelBtn.setOnClickListener(v -> onCancelFilterClicked(mBottomSheetDialog, v));
            mBottomSheetDialog.show();// To show popup
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
