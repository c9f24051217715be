/*
 * Shows one stored account's settings and edits them: type, currency, balance, display name, a
 * billing-day number, the exclude, business and auto-update flags, and links to other accounts of
 * the same bank. The edits are written to the accounts table through ORMLite query, update and
 * delete builders. newInstance packs the row's values into fragment arguments, and onStart reads
 * them back, fills the views and runs two queries: one for accounts already linked to this one,
 * and one for the candidates that can be linked. Field listeners call showButtons to swap the back
 * button for Cancel and Save. Save runs saveData, which compares each field with its starting
 * value and updates rows, then refreshes AccountsActivity and pops the back stack. The Cash In
 * Hand account is special: a balance change there becomes an inserted inflow or expense record
 * instead of a column update.
 */
package com.dalsaro.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.AccountsActivity;
import com.dalsaro.adapter.CurrencyAdapter;
import com.dalsaro.adapter.DialogAllAccountsAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Must be hosted by AccountsActivity, because Save and delete cast getActivity() to it to call
 * refreshData; any other host fails with ClassCastException.
 */
public class AccountDetailsFragment extends Fragment {

    public static interface refreshDataListener {
        void refreshData();
    }
    /**
     * bankName and account together identify the row. Their concatenation, bank name followed by
     * account number, is the key stored in other rows' parent_account column.
     */
    private String bankName = "";
    private String account= "";
    private String linkedAccounts = "";
    private String type = "";
    private String currency = "";
    /**
     * Stays null unless the incoming parent key is non-empty. The null check in onStart chooses
     * which candidate query runs.
     */
    private String parentAccount = null;
    /**
     * The parent key passed in, in the same bank-name-plus-account form as parent_account. If it
     * is non-empty, this account is a linked child.
     */
    private String incomingParentAccount = "";
    private FirebaseAnalytics mFirebaseAnalytics;
    private CheckBox excludeCB = null,isBusinessAccountCB=null,autoUpdateBalanceCB=null;

    /**
     * Starting states of the three checkboxes, taken from the arguments. saveData compares the
     * current checkbox states with these to decide what changed and which analytics properties to
     * set.
     */
    private boolean excludeFlag = false,isBusinessFlag=false,isAutoUpdateBalanceFlag=true;
    private Spinner accountTypeSpinner;
    /**
     * Starting balance from the arguments. A value of -999 is handled separately throughout: it
     * displays as "0", it forces auto-update off in newInstance, and it suppresses a write of 0 in
     * saveData.
     */
    private float balance = 0;
    /**
     * Time in milliseconds of the stored balance. When it is 0, no "as on" suffix is added to the
     * balance title.
     */
    private long updateTime;
    private ImageView editLinkedAccounts = null;
    private TextView backButton,title_bank_text,balanceTitle=null,linkedActValueTV=null,deleteTV=null,autoUpdateBalanceHelpTV=null,dummyTV=null, businessTagHelpTV =null;
    private LinearLayout buttonHolder;
    private Button cancel,save;
    private EditText displayNameET=null,bcdET=null;
    private RelativeLayout typeRL,currencyRL,titleRL,balanceRL=null,linkedAccountsRL=null,bcdRL;
    private View linkedAccountsSeparator=null,displayNameSeparator=null,bcdSeparator=null;
    private DatabaseManager databaseManager = null;
    /**
     * A single query builder and where clause are shared by onStart and showLinkedAccounts. Both
     * reset them before each use so that conditions from an earlier query do not carry over.
     */
    private QueryBuilder<Accounts,Integer> queryBuilder=null;
    private TextView balanceValue = null,currencyValue=null,displayNameTV=null;
    Where<Accounts, Integer> where=null;
    /**
     * primaryAccountIndex indexes accountList and marks the account the others link to. It is -1
     * until showLinkedAccounts finds it, and saveData then updates that row instead of this one.
     * bcd is the starting value shown in bcdET.
     */
    private int primaryAccountIndex=-1,bcd=1;
    /**
     * globalFlag is set once the linking dialog is confirmed; later openings then rebuild only the
     * summary from the adapter's checkbox states. pixelateAmount comes from the privacyBlurEnabled
     * preference.
     */
    private boolean globalFlag=false,pixelateAmount=false;
    /**
     * Account number, with the bank name removed, of the account that the others in the group link
     * to. It is found in onStart or chosen in the linking dialog.
     */
    private String localPrimaryAccount=null;
    private String displayNameValue="";
    /**
     * Balance time set through updateBalanceTime; 0 means no new time was chosen. It also decides
     * whether turning on auto-update triggers the missing-balance dialog.
     */
    private long updateNewTime=0;
    /**
     * Set by saveData when an exception reaches its outer catch. The Save listener reads it to
     * stay open and show a toast instead of closing.
     */
    private boolean saveFailed=false;
    /**
     * The argument keys written here must match those read back in onStart. Nothing is applied to
     * the views until onStart runs.
     */
    public static AccountDetailsFragment newInstance(String bankName, String account, String type, String currency, float
            balance, String parentAccount, long updateTime, boolean exclude, boolean isBusiness, boolean
            isAutoUpdateBalance, String displayName,int bcd)
    {
        AccountDetailsFragment fragment = new AccountDetailsFragment();
        Bundle args = new Bundle();
        args.putString("bank", bankName);
        args.putString("account", account);
        args.putString("type", type);
        args.putString("currency",currency);
        args.putString("parentAccount",parentAccount);
        args.putFloat("balance", balance);
        args.putBoolean("exclude",exclude);
        args.putBoolean("isBusiness",isBusiness);
        // A balance of -999 always stores auto-update as false, whatever flag is passed in.
        args.putBoolean("isAutoUpdateBalance",balance==-999?false:isAutoUpdateBalance);
        args.putString("displayName",displayName);
        args.putLong("updateTime",updateTime);
        args.putInt("bcd",bcd);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Static, so it is shared by every instance and outlives any one fragment. showLinkedAccounts
     * builds it, and its size bounds the loops in saveData and the confirm handler.
     */
    private static ArrayList<String> accountBankArrayList=null;
    /**
     * Created anew each time the linking dialog opens. saveData reads its checkBoxStateArr and
     * primaryAccountIndex, and skips the whole linking step while it is still null.
     */
    private DialogAllAccountsAdapter accountsAdapter=null;
    /**
     * Checkbox states of the link list as first shown in the dialog. onStart sizes it to
     * accountList and sets it all false. saveData compares the adapter's states against it to
     * detect link changes.
     */
    public boolean[] originalCheckBoxArray=null;
    /**
     * accountList holds the link candidates ordered by bank_name. saveData and the confirm handler
     * index it with the same i as accountBankArrayList and the adapter's arrays. linkedAccountList
     * holds the rows already linked to this account and is only used to build the summary text.
     */
    private List<Accounts> accountList =null,linkedAccountList=null;
    private String[] accountTypeSpinnerValues=null;
    private ArrayAdapter<String> accountTypeAdapter = null;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_details, container, false);
        // Sets up analytics, the database manager and the shared accounts query builder before any
        // listener can run a query.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        databaseManager = DatabaseManager.getDataBaseManager(getActivity().getApplicationContext());
        queryBuilder = databaseManager.getDatabaseHelper().getAccountsDao().queryBuilder();
        where=queryBuilder.where();
        accountTypeSpinner=(Spinner)rootView.findViewById(R.id.accountTypeSpinner);
        // The order matters: onStart maps the stored type to these indexes, index 1 switches the
        // balance title to "Available Limit", and saveData writes the selected item's text to
        // account_type.
        accountTypeSpinnerValues = new String[]{"BANK ACCOUNT", "CREDIT CARD", "WALLET", "INVESTMENT","LOAN A/C"};
        excludeCB = (CheckBox)rootView.findViewById(R.id.excludeCB);
        // isPressed separates a user tap from the setChecked calls in onStart and elsewhere, which
        // also fire this listener. Only a tap reveals Cancel and Save.
        excludeCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                showButtons();
            }
        });
        pixelateAmount= DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled",false);
        dummyTV=(TextView)rootView.findViewById(R.id.dummyTV);
        businessTagHelpTV =(TextView)rootView.findViewById(R.id. businessTagHelp);
        isBusinessAccountCB = (CheckBox)rootView.findViewById(R.id.isBusiness);
        // Checking the business box recolors the status bar, the top strip under it and the two
        // buttons in blue; unchecking restores the default theme colors. The recoloring runs on
        // programmatic changes too, but only a tap shows the buttons.
        isBusinessAccountCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(isChecked){
                    Window decorWindow = getActivity().getWindow();
                    decorWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    decorWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    decorWindow.setStatusBarColor(ContextCompat.getColor(getActivity(),R.color.md_blue_700));

                    dummyTV.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.md_blue_500));
                    titleRL.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.md_blue_500));
                    save.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.md_blue_500));
                    // Clearing the tint list lets the plain background color set on the line above
                    // show instead of the button's tint.
                    save.setBackgroundTintList(null);
                    cancel.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.md_blue_300));
                    cancel.setBackgroundTintList(null);
                }else{
                    Window decorWindow = getActivity().getWindow();
                    decorWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    decorWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    decorWindow.setStatusBarColor(ContextCompat.getColor(getActivity(),R.color.ColorPrimaryDark));

                    dummyTV.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ColorPrimary));
                    titleRL.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.ColorPrimary));
                    save.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.ColorPrimary));
                    save.setBackgroundTintList(null);
                    cancel.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.ColorPrimaryLight));
                    cancel.setBackgroundTintList(null);
                }
            if (buttonView.isPressed()) {
                showButtons();
            }
        });

        linkedAccountsSeparator=rootView.findViewById(R.id.linkAccountsLine);
        displayNameSeparator=rootView.findViewById(R.id.displayNameLine);
        bcdSeparator=rootView.findViewById(R.id.bcdLine);
        autoUpdateBalanceHelpTV=(TextView)rootView.findViewById(R.id.autoUpdateBalanceHelpTV);
        autoUpdateBalanceCB = (CheckBox)rootView.findViewById(R.id.autoUpdateBalanceCB);
        // Sets the help text for the current auto-update state. When the account number is empty,
        // the help text turns to the alert color while auto-update is on.
        autoUpdateBalanceCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                    if(account.isEmpty()){
                        autoUpdateBalanceHelpTV.setTextColor(ContextCompat.getColor(getContext(),R.color.red_alert));
                        autoUpdateBalanceHelpTV.setText("Account balance will be auto-adjusted for each debit/credit transaction");
                    }else{
                        autoUpdateBalanceHelpTV.setText("Account balance will be auto-adjusted for each debit/credit transaction");
                    }
            }else{
                autoUpdateBalanceHelpTV.setText("Account balance will be adjusted only when updated balance is received in SMS or App notification text");
            }
            if (buttonView.isPressed()) {
                // A user toggle when no new balance time has been chosen and the shown balance is
                // empty or "0" opens the missing-balance dialog instead of the buttons. Both of
                // that dialog's buttons uncheck the box again.
                if(updateNewTime==0 && (balanceValue.getText().toString().isEmpty()||balanceValue.getText().toString().equalsIgnoreCase("0"))) {
                    showAutoBalanceDialog();
                }else{
                    showButtons();
                }
            }
        });
        bcdRL = (RelativeLayout)rootView.findViewById(R.id.bcdRL);
        bcdET = (EditText)rootView.findViewById(R.id.bcdET);
        // Enter is handled by a static method so that it can hide the keyboard and compare the
        // text with the starting value.
        bcdET.setOnKeyListener((view, keyCode, event) -> onAccountNumberKey(this, view, keyCode, event));
        displayNameTV=(TextView)rootView.findViewById(R.id.displayNameTV);
        displayNameET=(EditText)rootView.findViewById(R.id.displayNameET);
        displayNameET.setOnKeyListener((view, keyCode, event) -> onAccountNameKey(this, view, keyCode, event));
        // getDropDownView is overridden so that each time a row is drawn, the popup's parent is
        // painted with the theme's backgroundColorPrimaryAmoled attribute.
        accountTypeAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_custom,accountTypeSpinnerValues){            // Initialising adapter
            @Override                                                        // Changing the default layout
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getDropDownView(position, convertView, parent);
                parent.setBackgroundColor(MaterialColors.getColor(parent, R.attr.backgroundColorPrimaryAmoled));
                return view;
            }
        };
        accountTypeAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        accountTypeSpinner.setAdapter(accountTypeAdapter);
        deleteTV=(TextView)rootView.findViewById(R.id.deleteTV);
        deleteTV.setOnClickListener(view -> dialogDelete());
        titleRL=(RelativeLayout)rootView.findViewById(R.id.title);
        title_bank_text=(TextView)rootView.findViewById(R.id.title_text);
        linkedActValueTV=(TextView)rootView.findViewById(R.id.linkedActValueTV);
        buttonHolder=(LinearLayout)rootView.findViewById(R.id.buttonHolder);
        cancel=(Button)rootView.findViewById(R.id.cancel);
        // Cancel and back only pop the back stack, so any unsaved edits in the views are
        // discarded.
        cancel.setOnClickListener(view->{
            getActivity().getSupportFragmentManager().popBackStack();
        });
        backButton=(TextView)rootView.findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        save=(Button)rootView.findViewById(R.id.save);
        // saveData runs first. Only if it did not set saveFailed is the activity refreshed and the
        // fragment closed; on failure the screen stays open so the edits can be corrected.
        save.setOnClickListener(v -> {
            saveData();
            if(saveFailed){
                Utils.showToastLong(getContext(),"Changes could not be saved");
                return;
            }
            ((AccountsActivity)getActivity()).refreshData();
            getActivity().getSupportFragmentManager().popBackStack();
        });
        balanceValue = (TextView)rootView.findViewById(R.id.balanceValue);
        Utils.makeTextViewBlur(balanceValue, pixelateAmount);
        balanceTitle=(TextView)rootView.findViewById(R.id.balanceTitle);
        balanceRL=(RelativeLayout)rootView.findViewById(R.id.balanceRL);
        // Opens the amount picker with a title, the current shown amount and the currency.
        // updateBalanceAmount and updateBalanceTime are the public methods that set a new balance
        // and its time on this fragment.
        balanceRL.setOnClickListener(v -> {
            AmountPickerFragment dialog = new AmountPickerFragment();
            Bundle args= new Bundle();
            args.putString("title","A/c Balance Amount");
            args.putString("amount",balanceValue.getText().toString());
            args.putString("currency", currencyValue.getText().toString());

            dialog.setArguments(args);

            FragmentManager manager = getActivity().getSupportFragmentManager();
            dialog.show(manager, "amountPicker");
        });
        typeRL=(RelativeLayout)rootView.findViewById(R.id.typeRL);
        // Opens the spinner's dropdown and shows the buttons even if the selection is then left
        // unchanged.
        typeRL.setOnClickListener(v -> {
            accountTypeSpinner.performClick();
            showButtons();
        });

        // Returning false lets the spinner still handle the touch and open its popup.
        accountTypeSpinner.setOnTouchListener((view, motionEvent) -> {
            showButtons();
            return false;
        });

        linkedAccountsRL=(RelativeLayout)rootView.findViewById(R.id.linkAccountsRL);
        // An exception while building the linking dialog is reported through UpdateServerFlags
        // with a fixed prefix and the exception text, and the click otherwise does nothing.
        linkedAccountsRL.setOnClickListener(v -> {
            try {
                showLinkedAccounts();
            }catch (Exception e){
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
                updateServerFlags.prepareApiRequest("ADF Exception 2019: " + e.toString());
            }
        });
        currencyValue = (TextView)rootView.findViewById(R.id.currencyValue);
        currencyRL=(RelativeLayout)rootView.findViewById(R.id.currencyRL);
        currencyRL.setOnClickListener(v -> {
            // The chosen currency is only shown in currencyValue; saveData canonicalizes it and
            // writes it.
            showSelectCurrencyDialog();
        });
        Utils.logChurnEvent(getContext(),"a/c details opened");
        return rootView;
    }

    @Override
    public void onDestroy(){
        // Restores the status bar color from the selected_profile preference, which defaults to
        // "All Accounts". Only "Business" gives the blue color, which replaces whatever color the
        // business checkbox left here.
        SharedPreferences pref = DataHolder.getInstance().getPreferences(getContext());
        String profile = pref.getString("selected_profile", "All Accounts");

        if (profile.equalsIgnoreCase("Business")) {
            Window decorWindow = getActivity().getWindow();
            decorWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            decorWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            decorWindow.setStatusBarColor(ContextCompat.getColor(getActivity(),R.color.md_blue_700));
        } else {
            Window decorWindow = getActivity().getWindow();
            decorWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            decorWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            decorWindow.setStatusBarColor(ContextCompat.getColor(getActivity(),R.color.ColorPrimaryDark));
        }
        super.onDestroy();
    }
    @Override
    public void onStart(){
        super.onStart();
        try {
            mFirebaseAnalytics.logEvent("accountDetailsVisited",null);
        }catch (Exception e){}

        // A single try covers the whole setup. An exception at any step skips every later view
        // setup and query, and is only printed.
        try {
            Bundle args = getArguments();
            bankName = args.getString("bank", "");
            account = args.getString("account", "");
            type = args.getString("type", "");
            currency = args.getString("currency", "");
            incomingParentAccount = args.getString("parentAccount", "");
            balance = args.getFloat("balance", 0.0f);
            excludeFlag = args.getBoolean("exclude", false);
            isBusinessFlag=args.getBoolean("isBusiness",false);
            isAutoUpdateBalanceFlag=args.getBoolean("isAutoUpdateBalance",true);
            displayNameValue=args.getString("displayName","");
            bcd=args.getInt("bcd",1);
            bcdET.setText(""+bcd);
            // The billing-day row is shown only when the type is credit card, compared
            // case-insensitively so that the spinner's "CREDIT CARD" also matches.
            if(type.equalsIgnoreCase("Credit Card")){
                bcdRL.setVisibility(View.VISIBLE);
            }else{
                bcdRL.setVisibility(View.GONE);
            }


            if (isBusinessFlag) {
                titleRL.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.md_blue_500));
                save.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.md_blue_500));
                save.setBackgroundTintList(null);
                cancel.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.md_blue_300));
                cancel.setBackgroundTintList(null);

                Window decorWindow = getActivity().getWindow();
                decorWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                decorWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                decorWindow.setStatusBarColor(ContextCompat.getColor(getActivity(),R.color.md_blue_700));
            } else {
                titleRL.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.ColorPrimary));
                save.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.ColorPrimary));
                save.setBackgroundTintList(null);
                cancel.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.ColorPrimaryLight));
                cancel.setBackgroundTintList(null);

                Window decorWindow = getActivity().getWindow();
                decorWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                decorWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                decorWindow.setStatusBarColor(ContextCompat.getColor(getActivity(),R.color.ColorPrimaryDark));
            }

            // Each color pairs with the state set at the same index in states below.
            int[] colors = new int[]{
                    ContextCompat.getColor(getContext(),R.color.md_blue_500),
                    Color.GRAY,
            };

            // The first matching state set wins, so the checked state must come before the empty
            // set, which matches every state. Checked shows blue and anything else gray.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            };

            isBusinessAccountCB.setButtonTintList(new ColorStateList(states, colors));

            updateTime = args.getLong("updateTime", 0);

            // A linked child, meaning one with a non-empty parent key, cannot be deleted from
            // here.
            if (!incomingParentAccount.isEmpty())
                deleteTV.setVisibility(View.GONE);

            // For Cash In Hand only the balance stays editable. Every other control, including
            // delete, is hidden, and saveData handles this account through updateCIHTable.
            if (bankName.equalsIgnoreCase("Cash In Hand")) {
                currencyRL.setVisibility(View.GONE);
                linkedAccountsRL.setVisibility(View.GONE);
                typeRL.setVisibility(View.GONE);
                excludeCB.setVisibility(View.GONE);
                isBusinessAccountCB.setVisibility(View.GONE);
                businessTagHelpTV.setVisibility(View.GONE);
                displayNameET.setVisibility(View.GONE);
                displayNameTV.setVisibility(View.GONE);
                deleteTV.setVisibility(View.GONE);
                autoUpdateBalanceCB.setVisibility(View.GONE);
                autoUpdateBalanceHelpTV.setVisibility(View.GONE);
            }
            // Resets the title before the type check so that only credit cards show "Available
            // Limit".
            balanceTitle.setText("A/c Balance");
            if (type.equalsIgnoreCase(accountTypeSpinnerValues[0]))
                accountTypeSpinner.setSelection(0);
            else if (type.equalsIgnoreCase(accountTypeSpinnerValues[1])) {
                balanceTitle.setText("Available Limit");
                accountTypeSpinner.setSelection(1);
            }
            else if (type.equalsIgnoreCase(accountTypeSpinnerValues[2]))
                accountTypeSpinner.setSelection(2);
            else if (type.equalsIgnoreCase(accountTypeSpinnerValues[3]))
                accountTypeSpinner.setSelection(3);
            else if (type.equalsIgnoreCase(accountTypeSpinnerValues[4]))
                accountTypeSpinner.setSelection(4);
            else {
                // A stored type not in the list is added as a sixth entry and selected, so the
                // spinner shows it and saving without a change keeps it. The replacement adapter's
                // dropdown uses a color resource instead of the theme attribute.
                accountTypeSpinnerValues = new String[]{"BANK ACCOUNT", "CREDIT CARD", "WALLET", "INVESTMENT","LOAN A/C", type};
                accountTypeAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_custom,accountTypeSpinnerValues){            // Initialising adapter
                    @Override                                                        // Changing the default layout
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        View view = super.getDropDownView(position, convertView, parent);
                        parent.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.slight_grey_ting_custom_bg));
                        return view;
                    }
                };
                accountTypeAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
                accountTypeSpinner.setAdapter(accountTypeAdapter);
                accountTypeSpinner.setSelection(5);
            }
            // The title is just the bank name when the account number is empty, otherwise "bank -
            // account".
            if (account.isEmpty())
                title_bank_text.setText(bankName);
            else
                title_bank_text.setText(bankName + " - " + account);


            excludeCB.setChecked(excludeFlag);
            isBusinessAccountCB.setChecked(isBusinessFlag);
            autoUpdateBalanceCB.setChecked(isAutoUpdateBalanceFlag);
            // With no custom name the field shows the account number. saveData treats text equal
            // to the account number as "no custom name".
            if (displayNameValue.isEmpty())
                displayNameET.setText(account);
            else
                displayNameET.setText(displayNameValue);
            currencyValue.setText(currency);
            // A -999 balance shows "0" with no time suffix. Otherwise the balance is shown, and a
            // non-zero updateTime adds " (as on ...)" in the upper-cased 12-hour format.
            if (balance != -999) {
                balanceValue.setText("" + balance);

                if (updateTime != 0) {
                    // hh with "a" gives a 12-hour clock followed by an AM/PM marker, and the whole
                    // result is upper-cased.
                    DateFormat formatter = new SimpleDateFormat("d-MMM-yy hh:mm:ss a", Locale.getDefault());
                    balanceTitle.setText(balanceTitle.getText().toString() + " (as on "+formatter.format(new Date(updateTime)).toUpperCase()+")");
                }
            } else {
                balanceValue.setText("0");
            }

            // The shared builder still holds conditions from any earlier query, so both it and the
            // where clause are reset and the where is re-obtained.
            queryBuilder.reset();
            where.reset();
            where = queryBuilder.where();

            try {
                // Looks for linked accounts of the same type where af is false. For a child with
                // key "BankA9876", it matches rows whose parent is this account's key or
                // "BankA9876", plus the parent row itself (bank "BankA", account "9876"). For a
                // non-child, it matches only rows whose parent is this account's key, such as
                // "BankA1234".
                if (!incomingParentAccount.isEmpty()) {
                    where.and(where.or(where.eq("parent_account", bankName + account), where.eq("parent_account", incomingParentAccount),
                            where.and(where.eq("bank_name", bankName), where.eq("account", incomingParentAccount.replace(bankName, "")))), where.eq("account_type", type), where.eq("af", false));
                } else {
                    where.and(where.eq("parent_account", bankName + account), where.eq("account_type", type), where.eq("af", false));
                }
                // Each linked row adds "( xx" plus its account number and ") ", or "(<empty a/c>)
                // " when the number is empty. No rows gives "No linked accounts".
                linkedAccountList = queryBuilder.query();
                if (linkedAccountList != null) {
                    String linkedAccountString = "";
                    for (Accounts obj : linkedAccountList) {
                        if (obj.getAccount().isEmpty())
                            linkedAccountString += "(<empty a/c>) ";
                        else
                            linkedAccountString += "( xx" + obj.getAccount() + ") ";
                    }
                    if (linkedAccountString.isEmpty())
                        linkedActValueTV.setText("No linked accounts");
                    else
                        linkedActValueTV.setText(linkedAccountString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Removes the bank name from the parent key: for bank "BankA", "BankA9876" becomes
            // "9876". String.replace removes every occurrence, not just the prefix.
            if (!incomingParentAccount.isEmpty()) {
                parentAccount = incomingParentAccount.replace(bankName, "");
            }

            queryBuilder.reset();
            where.reset();
            where = queryBuilder.where();
            try {
                // Candidates are rows of the same bank and type where af is false, and whose
                // parent is empty or is the group key: the incoming parent for a child, or this
                // account's key otherwise.
                if (parentAccount != null)
                    where.and(where.eq("bank_name", bankName), where.eq("account_type", type), where.eq("af", false), where.or(where.eq("parent_account", incomingParentAccount), where.eq("parent_account", "")));
                else {
                    where.and(where.eq("bank_name", bankName), where.eq("account_type", type), where.eq("af", false), where.or(where.eq("parent_account", bankName + account), where.eq("parent_account", "")));
                }
                queryBuilder.orderBy("bank_name", true);
                accountList = queryBuilder.query();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The first candidate that has a parent supplies localPrimaryAccount. If the query
            // above failed, accountList is null, and this loop throws into the outer catch.
            for (final Accounts obj : accountList) {
                if (!obj.getParentAccount().isEmpty()) {
                    localPrimaryAccount = obj.getParentAccount().replace(bankName, "");
                    break;
                }
            }
            // Sized to accountList at this point. showLinkedAccounts may later remove entries from
            // accountList, leaving this array longer than the list.
            originalCheckBoxArray = new boolean[accountList.size()];
            for (int i = 0; i < accountList.size(); i++) {
                originalCheckBoxArray[i] = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The top inset is not padded; instead it becomes dummyTV's height, so the colored strip
        // fills the area behind the status bar. The sides and bottom get padding, and the insets
        // are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            dummyTV.getLayoutParams().height = systemBars.top;
            dummyTV.requestLayout();

            return insets;
        });
    }

    /**
     * Asks for confirmation in a custom dialog. Deleting removes the account's rows and detaches
     * any accounts linked to it.
     */
    public void dialogDelete(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_transaction_delete);

        final Button cancel = (Button)dialog.findViewById(R.id.cancel_button);
        cancel.setBackgroundTintList(null);
        final Button delete = (Button)dialog.findViewById(R.id.delete_button);
        delete.setBackgroundTintList(null);

        TextView description=(TextView)dialog.findViewById(R.id.description);
        description.setText("If app has detected multiple redundant account entries for a bank, we strongly recommend you to use \"Linked accounts\" option to link these accounts instead of deleting them.\n\nDeleted account can not be recovered later.\n\nDo you wish to continue & delete this account?");

        dialog.show();
        
        // Each step catches and ignores its own exception, so the refresh, the data-update flag
        // and closing the fragment still happen even if the delete or unlink failed.
        delete.setOnClickListener(v -> {
            DatabaseManager dbManager=DatabaseManager.getDataBaseManager(getContext());
            DeleteBuilder<Accounts, Integer> deleteDummyConditionBuilder = dbManager.getDatabaseHelper().getAccountsDao().deleteBuilder();
            Where<Accounts, Integer> where = deleteDummyConditionBuilder.where();
            // Matches on bank and account number only, so rows of every type and af value with
            // that pair are deleted.
            try {
                where.and(where.eq("bank_name", bankName),where.eq("account", account));
                deleteDummyConditionBuilder.delete();
            } catch (Exception e) {}

            UpdateBuilder updateLinkedActBuilder = dbManager.getDatabaseHelper().getAccountsDao().updateBuilder();
            try {
                // Rows of the same bank whose parent was this account get an empty parent and
                // become standalone accounts again.
                updateLinkedActBuilder.where().eq("bank_name", bankName).and().eq("parent_account", bankName+account);
                updateLinkedActBuilder.updateColumnValue("parent_account", "");
                updateLinkedActBuilder.update();
            } catch (Exception e) {}

            dialog.dismiss();
            ((AccountsActivity)getActivity()).refreshData();
            Utils.updateDataUpdateFlag(getContext());
            getActivity().getSupportFragmentManager().popBackStack();
        });
        cancel.setOnClickListener(v -> dialog.dismiss());

    }
    /**
     * A different amount string turns auto-update on, except for Cash In Hand. Because the
     * comparison is on text, "100" and "100.0" count as different. The setChecked call is not a
     * press, so it does not open the missing-balance dialog.
     */
    public void updateBalanceAmount(String amount){
        if(!balanceValue.getText().toString().equalsIgnoreCase(amount) && !bankName.equalsIgnoreCase("Cash In Hand")){
            autoUpdateBalanceCB.setChecked(true);
        }
        balanceValue.setText(amount);
        showButtons();
    }
    /**
     * Hides the back button and shows Cancel and Save. It is called after any edit, whether or not
     * a value really changed.
     */
    private void showButtons(){
        backButton.setVisibility(View.INVISIBLE);
        if(cancel!=null)
            cancel.setVisibility(View.VISIBLE);
        if(save!=null)
            save.setVisibility(View.VISIBLE);
    }
    /**
     * A time of 0 leaves the title and updateNewTime unchanged but still shows the buttons.
     * Otherwise the title is rebuilt from the currently loaded type, not the spinner, with the
     * same "as on" format used in onStart.
     */
    public void updateBalanceTime(long creationTimeMillis){
        if(creationTimeMillis!=0) {
            balanceTitle.setText("A/c Balance");
            if(type.equalsIgnoreCase(accountTypeSpinnerValues[1]))
                balanceTitle.setText("Available Limit");
            DateFormat formatter = new SimpleDateFormat("d-MMM-yy hh:mm:ss a", Locale.getDefault());
            balanceTitle.setText(balanceTitle.getText().toString() + " (as on " + formatter.format(new Date(creationTimeMillis)).toUpperCase()+")");
            updateNewTime=creationTimeMillis;
        }
        showButtons();
    }

    // Hides the linking, display name and auto-update fields for loan accounts
    private void handleLoanAccountFields(String accountType){
        // Compared case-insensitively against the spinner's "LOAN A/C". For any other type, every
        // view is made visible again and the listed controls are clickable again. Each view is
        // null-checked before use.
        boolean isLoan = accountType.equalsIgnoreCase("LOAN A/C");
        if(linkedAccountsSeparator!=null)
            linkedAccountsSeparator.setVisibility(isLoan?View.GONE:View.VISIBLE);
        if(displayNameSeparator!=null)
            displayNameSeparator.setVisibility(isLoan?View.GONE:View.VISIBLE);
        if(bcdSeparator!=null)
            bcdSeparator.setVisibility(isLoan?View.GONE:View.VISIBLE);
        if(linkedAccountsRL!=null){
            linkedAccountsRL.setVisibility(isLoan?View.GONE:View.VISIBLE);
            linkedAccountsRL.setClickable(!isLoan);
        }
        if(editLinkedAccounts!=null){
            editLinkedAccounts.setVisibility(isLoan?View.GONE:View.VISIBLE);
            editLinkedAccounts.setClickable(!isLoan);
        }
        if(linkedActValueTV!=null)
            linkedActValueTV.setVisibility(isLoan?View.GONE:View.VISIBLE);
        if(displayNameET!=null)
            displayNameET.setVisibility(isLoan?View.GONE:View.VISIBLE);
        if(displayNameTV!=null)
            displayNameTV.setVisibility(isLoan?View.GONE:View.VISIBLE);
        if(autoUpdateBalanceCB!=null){
            autoUpdateBalanceCB.setVisibility(isLoan?View.GONE:View.VISIBLE);
            autoUpdateBalanceCB.setClickable(!isLoan);
        }
        if(autoUpdateBalanceHelpTV!=null)
            autoUpdateBalanceHelpTV.setVisibility(isLoan?View.GONE:View.VISIBLE);
    }

    private void saveData(){
        // Cleared first so that a failure from an earlier save does not block this one.
        saveFailed=false;
        UpdateBuilder updateBuilder = databaseManager.getDatabaseHelper().getAccountsDao().updateBuilder();
        try{
            // The spinner's displayed text becomes the new type. Any casing of credit card is
            // stored as "Credit Card".
            String accountType = accountTypeSpinner.getSelectedItem().toString();
            if(accountType.equalsIgnoreCase("Credit Card"))
                accountType = "Credit Card";
            // Field updates go to this account's row unless the linking dialog picked a primary,
            // in which case they go to that account's row.
            String mainAccount=account;
            if(primaryAccountIndex!=-1){
                mainAccount=accountList.get(primaryAccountIndex).getAccount();
            }
            SharedPreferences pref = DataHolder.getInstance().getPreferences(getContext());
            String profile = pref.getString("selected_profile", "All Accounts");
            boolean manualLinkActChanged=false;

            // For Cash In Hand, a changed balance only inserts an adjustment record; no account
            // columns are updated. Non-numeric balance text throws NumberFormatException here,
            // which sets saveFailed.
            if(bankName.equalsIgnoreCase("Cash In Hand") && balance!=Float.parseFloat(balanceValue.getText().toString())){
                try{
                    mFirebaseAnalytics.logEvent("cihAdjusted",null);
                    mFirebaseAnalytics.setUserProperty("haveAdjustedCIH","true");
                }catch (Exception e){}
                updateCIHTable(balanceValue.getText().toString());
            }
            else if(!currency.equalsIgnoreCase(currencyValue.getText().toString()) || excludeCB.isChecked()!=excludeFlag || isBusinessAccountCB.isChecked()!=isBusinessFlag || autoUpdateBalanceCB.isChecked()!=isAutoUpdateBalanceFlag|| !bcdET.getText().toString().trim().equalsIgnoreCase(""+bcd) || !displayNameET.getText().toString().trim().equalsIgnoreCase(account.trim()) || (!displayNameValue.isEmpty() && !displayNameET.getText().toString().trim().equalsIgnoreCase(displayNameValue.trim())) || updateNewTime!=0 || !accountType.equalsIgnoreCase(type) || balance!=Float.parseFloat(balanceValue.getText().toString())){
                if(!currency.equalsIgnoreCase(currencyValue.getText().toString())){
                    try{mFirebaseAnalytics.setUserProperty("haveUpdatedAcCurrency","true");}catch (Exception e){}
                }
                if(excludeCB.isChecked()!=excludeFlag){
                    try{if(excludeCB.isChecked())mFirebaseAnalytics.setUserProperty("haveExcludedAccounts","true");}catch (Exception e){}
                }
                if(isBusinessAccountCB.isChecked()!=isBusinessFlag){
                    try{if(isBusinessAccountCB.isChecked())mFirebaseAnalytics.setUserProperty("haveBusinessAccounts","true");}catch (Exception e){}
                }
                if(!displayNameET.getText().toString().trim().equalsIgnoreCase(account.trim())){
                    try{mFirebaseAnalytics.setUserProperty("haveCustomAccountName","true");}catch (Exception e){}
                }

                if(!bcdET.getText().toString().trim().equalsIgnoreCase(""+bcd)){
                    try{mFirebaseAnalytics.setUserProperty("updatedBCD","true");}catch (Exception e){}
                }

                // Analytics only: it records a manual balance edit unless the starting value was
                // -999 and the entry is still 0.
                if(balance!=Float.parseFloat(balanceValue.getText().toString()) && !(balance==-999 && Float.parseFloat(balanceValue.getText().toString())==0)){
                    try{mFirebaseAnalytics.setUserProperty("updateBalanceManually","true");}catch (Exception e){}
                }

                // The row is matched on the original type, so it is found before any account_type
                // change below is applied.
                updateBuilder.where().eq("bank_name", bankName).and().eq("account_type",type).and().eq("af",false).and().eq("account",mainAccount);
                // The shown code is canonicalized first, and only a real difference from the
                // starting currency is written.
                String currentCurrency=Utils.getCanonicalCurrencyCode(this.getContext(),currencyValue.getText().toString());
                if(!currency.equalsIgnoreCase(currentCurrency)){
                    updateBuilder.updateColumnValue("currency", currentCurrency);
                }
                if(!accountType.equalsIgnoreCase(type)){
                    updateBuilder.updateColumnValue("account_type", accountType);
                }
                // The balance is written only when it changed, with one exception: a start of
                // -999, an entry of 0 and auto-update unchecked writes nothing. The same case with
                // auto-update checked does write 0.
                if(balance!=Float.parseFloat(balanceValue.getText().toString()) && !(balance==-999 && Float.parseFloat(balanceValue.getText().toString())==0 && !autoUpdateBalanceCB.isChecked())){
                    updateBuilder.updateColumnValue("balance_amount",Float.valueOf(balanceValue.getText().toString()));
                }
                if(updateNewTime!=0){
                    updateBuilder.updateColumnValue("last_update_date", updateNewTime);
                }
                // Both flags are written on every save that enters this branch, whether or not
                // they changed.
                updateBuilder.updateColumnValue("isBusiness", isBusinessAccountCB.isChecked());
                updateBuilder.updateColumnValue("isAutoUpdateBalance", autoUpdateBalanceCB.isChecked());
                // Text different from the account number is stored trimmed as the custom name.
                // Text equal to the account number clears a stored custom name to "".
                if(!displayNameET.getText().toString().trim().equalsIgnoreCase(account.trim()))
                    updateBuilder.updateColumnValue("displayName",displayNameET.getText().toString().trim());
                else if(!displayNameValue.isEmpty())
                    updateBuilder.updateColumnValue("displayName","");
                if(!bcdET.getText().toString().trim().equalsIgnoreCase(""+bcd)){
                        // A non-integer BCD throws here before update() runs, so none of this
                        // row's changes are stored. The outer catch records the failure.
                        int bcd = Integer.parseInt(bcdET.getText().toString().trim());
                        updateBuilder.updateColumnValue("bcd", bcd);
                }
                // Every update made in this branch marks the row isManual.
                updateBuilder.updateColumnValue("isManual",true);
                updateBuilder.update();
                // Excluding or re-including sets the row's filter-out flag through
                // DatabaseManager.
                if(excludeCB.isChecked()!=excludeFlag)
                    databaseManager.updateFilterOutFlag(bankName, mainAccount, excludeCB.isChecked());


                // Under the Business profile, a non-business account is filtered out. Under
                // Personal, a business account is filtered out. With any other profile, the filter
                // flag is left as it is. For example, turning the business box on under Personal
                // sets the filter flag to true.
                if (isBusinessAccountCB.isChecked() != isBusinessFlag) {
                    if (profile.equalsIgnoreCase("Business")) {
                        databaseManager.updateFilterOutFlag(bankName, mainAccount, !isBusinessAccountCB.isChecked());
                    } else if (profile.equalsIgnoreCase("Personal")) {
                        databaseManager.updateFilterOutFlag(bankName, mainAccount, isBusinessAccountCB.isChecked());
                    }

                }
                // Any field change above also marks every listed link row isManual in the loop
                // further down.
                manualLinkActChanged=true;
            }
            // Runs only after the linking dialog was opened in this fragment. Before that the
            // adapter is null, and link rows are left untouched.
            if(accountsAdapter!=null && accountBankArrayList!=null){
                // These locals shadow the fields. They track the newest balance among checked rows
                // and the primary whose balance is not -999; -9999 is their start value.
                float balance=(float)-9999;
                long updateTime=0;
                for (int i = 0; i < accountBankArrayList.size(); i++) {
                    updateBuilder.reset();
                    // Example: if checked rows have update times 100 and 250, the balance of the
                    // row at 250 is kept.
                    if ((accountsAdapter.checkBoxStateArr[i]||i==accountsAdapter.primaryAccountIndex) && accountList.get(i).getBalanceAmount()!=-999){
                        if(accountList.get(i).getLastUpdateDate()>updateTime) {
                            balance=accountList.get(i).getBalanceAmount();
                            updateTime=accountList.get(i).getLastUpdateDate();
                        }
                    }
                    // A time chosen through updateBalanceTime overrides the loop's time on every
                    // iteration. The balance still comes from the newest row.
                    if(updateNewTime!=0){
                        updateTime=updateNewTime;
                    }
                    // reset() above clears the builder's previous where and column values, so each
                    // iteration updates only row i.
                    updateBuilder.where().eq("bank_name", bankName).and().eq("account_type",type).and().eq("af",false).and().eq("account", accountList.get(i).getAccount());
                    // A checked row that is not the primary gets the primary's key as its parent
                    // and copies the business and auto-update flags. Its filter flag follows the
                    // profile rule used above, without checking whether the flag changed.
                    if (i != accountsAdapter.primaryAccountIndex && accountsAdapter.checkBoxStateArr[i] == true) {
                        updateBuilder.updateColumnValue("parent_account",bankName+accountList.get(accountsAdapter.primaryAccountIndex).getAccount());
                        updateBuilder.updateColumnValue("isBusiness", isBusinessAccountCB.isChecked());
                        updateBuilder.updateColumnValue("isAutoUpdateBalance", autoUpdateBalanceCB.isChecked());
                        updateBuilder.update();

                        if (profile.equalsIgnoreCase("Business")) {
                            databaseManager.updateFilterOutFlag(bankName, accountList.get(i).getAccount(), !isBusinessAccountCB.isChecked());
                        } else if (profile.equalsIgnoreCase("Personal")) {
                            databaseManager.updateFilterOutFlag(bankName, accountList.get(i).getAccount(), isBusinessAccountCB.isChecked());
                        }

                    } else{
                        // The primary and any unchecked rows are cleared to have no parent.
                        updateBuilder.updateColumnValue("parent_account","");
                        updateBuilder.update();
                    }

                    // Any difference from the states recorded when the dialog first opened counts
                    // as a manual link change.
                    if(accountsAdapter.checkBoxStateArr[i]!=originalCheckBoxArray[i]){
                        manualLinkActChanged=true;
                    }
                }

                if(manualLinkActChanged){
                    // Marks every listed row isManual, not only the rows whose links changed.
                    for (int i = 0; i < accountBankArrayList.size(); i++) {
                        updateBuilder.reset();
                        updateBuilder.where().eq("bank_name", bankName).and().eq("account_type",type).and().eq("af",false).and().eq("account", accountList.get(i).getAccount());
                        updateBuilder.updateColumnValue("isManual",true);
                        updateBuilder.update();
                    }
                }

                // Compares the field balance, not the local one. Only when the shown balance was
                // left unchanged and a time was found does the main row take the newest linked
                // balance and its time.
                if(this.balance==Float.parseFloat(balanceValue.getText().toString()) && updateTime>0) {
                    updateBuilder.reset();
                    updateBuilder.where().eq("bank_name", bankName).and().eq("account_type", type).and().eq("af", false).and().eq("account", mainAccount);
                    updateBuilder.updateColumnValue("balance_amount", balance).updateColumnValue("last_update_date", updateTime);
                    updateBuilder.update();
                }
            }

        }catch(Exception e){
            e.printStackTrace();
            saveFailed=true;
        }
        // The graph table refresh and the data-update flag run even when the save failed.
        databaseManager.refreshGraphTable();
        Utils.updateDataUpdateFlag(getContext());
    }

    /**
     * Records a Cash In Hand balance change as a dated entry with the difference from the starting
     * balance. For example, going from 500 to 800 inserts a 300 inflow, and going from 500 to 350
     * inserts a 150 expense.
     */
    private void updateCIHTable(String newAmount){
        float newBalance = Float.parseFloat(newAmount);
        // Uses the app's configured currency, not the account's, for both record kinds.
        String currency = Utils.getConfiguredCurrency(getContext());
        DateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so it is stored as returned, with January as 0.
        int month=calendar.get(Calendar.MONTH);
        int year=calendar.get(Calendar.YEAR);
        String accountName="ACCOUNT";
        String day=calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
        // The date is formatted as day-month-year and upper-cased. The day of the week is the
        // short name, also upper-cased.
        String date=df.format(new Date(calendar.getTimeInMillis())).toUpperCase();

        // A strictly larger balance inserts inflow; otherwise an expense is inserted. The caller
        // only arrives here when the two balances differ.
        if (newBalance>balance){
            CashInFlow cashInFlow = new CashInFlow();
            cashInFlow.setAmount(newBalance-balance);
            cashInFlow.setCurrencyNeutralAmount(newBalance-balance);
            cashInFlow.setCurrency(currency);
            cashInFlow.setDate(date);
            cashInFlow.setAtmRef("Cash-in-hand adjustment by me");
            cashInFlow.setType("CASHRCVD");
            cashInFlow.setTimeInMillis(calendar.getTimeInMillis());
            cashInFlow.setSmsTimeStamp(calendar.getTimeInMillis());
            cashInFlow.setMonth(month);
            cashInFlow.setYear(year);
            cashInFlow.setDay(day);
            cashInFlow.setBankName(accountName);
            cashInFlow.setIsSeenByUser(true);
            cashInFlow.setTemplateId(0);
            cashInFlow.setHops("MNL-CIH-ADJST");
            // The custom month and year pair comes back as a two-element array: month at index 0,
            // year at index 1.
            int[] customMonthYear=Utils.getUpdatedMonthYear(getContext(),calendar.getTimeInMillis(),month,year);
            cashInFlow.setCustomMonth(customMonthYear[0]);
            cashInFlow.setCustomYear(customMonthYear[1]);
            SharedPreferences pref = DataHolder.getInstance().getPreferences(getContext());
            String profile = pref.getString("selected_profile", "All Accounts");
            // Under the Business profile, the record is tagged "#business " so that it falls under
            // that profile.
            if(profile.equalsIgnoreCase("Business")){
                cashInFlow.setMoreInfo("#business ");
            }
            DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getContext());
            dbManager.insertDataIntoCashInFlowTable(cashInFlow);
        }else{
            // The expense mirrors the inflow but is filed under category "Misc" with bank name
            // "Cash" and type "EXPENSE".
            Transaction transaction = new Transaction();
            transaction.setAmount(balance-newBalance);
            transaction.setCurrencyNeutralAmount(balance-newBalance);
            transaction.setCurrency(currency);
            transaction.setDate(date);
            transaction.setCategory("Misc");
            transaction.setNote("Cash-in-hand adjustment by me");
            transaction.setTimeInMillis(calendar.getTimeInMillis());
            transaction.setSmsTimeStamp(calendar.getTimeInMillis());
            transaction.setMonth(month);
            transaction.setYear(year);
            transaction.setDay(day);
            transaction.setBankName("Cash");
            transaction.setIsSeenByUser(true);
            transaction.setTemplateId(0);
            transaction.setHops("MNL-CIH-ADJST");
            transaction.setType("EXPENSE");
            int[] customMonthYear=Utils.getUpdatedMonthYear(getContext(),calendar.getTimeInMillis(),month,year);
            transaction.setCustomMonth(customMonthYear[0]);
            transaction.setCustomYear(customMonthYear[1]);
            SharedPreferences pref = DataHolder.getInstance().getPreferences(getContext());
            String profile = pref.getString("selected_profile", "All Accounts");
            if(profile.equalsIgnoreCase("Business")){
                transaction.setMerchantDetails("#business ");
            }
            DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getContext());
            dbManager.insertDataIntoTransactionTable(transaction);
        }
    }

    /**
     * Warns that the account has no balance. Both answers uncheck auto-update; the positive one
     * also opens the balance picker.
     */
    private void showAutoBalanceDialog(){
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog);

        builder.setTitle("Update account balance")
                .setMessage("This account does not has balance information.\n\nIf current balance is not updated, auto-update balance feature may not work properly")
                .setPositiveButton("Ok, I'll update", (dialog, which) -> onAccountDialogPositive(this, dialog, which))
                .setNegativeButton("Cancel", (dialog, which) -> onAccountDialogNegative(this, dialog, which))
                .create();
        builder.show();
    }

    /**
     * Unchecks auto-update, then opens the amount picker through balanceRL's click listener.
     * Picking a different amount re-checks auto-update through updateBalanceAmount.
     */
    static void onAccountDialogPositive(AccountDetailsFragment f, DialogInterface dialog, int which) {
        dialog.dismiss();
        f.autoUpdateBalanceCB.setChecked(false);
        f.balanceRL.performClick();
    }

    /**
     * Declining leaves auto-update off and reveals no buttons.
     */
    static void onAccountDialogNegative(AccountDetailsFragment f, DialogInterface dialog, int which) {
        f.autoUpdateBalanceCB.setChecked(false);
        dialog.dismiss();
    }

    // Cancel of the delete and linked-accounts dialogs: each only closes its dialog.
    static void onAccountDialogClick(Dialog dialog, View view) { dialog.dismiss(); }
    static void onAccountDialogCloseClick(Dialog dialog, View view) { dialog.dismiss(); }

    /**
     * Enter hides the keyboard and drops focus: setFocusable(false) clears it, and
     * setFocusableInTouchMode(true) lets a later tap focus the field again. The action is not
     * checked, so both the key-down and key-up events run this. Returning true consumes Enter;
     * other keys return false and type normally.
     */
    static boolean onAccountNumberKey(AccountDetailsFragment f, View view, int keyCode, KeyEvent event) {
        if (keyCode == event.KEYCODE_ENTER){
            try{
                InputMethodManager imm = (InputMethodManager) f.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(f.bcdET.getWindowToken(), 0);
                f.bcdET.setFocusable(false);
                f.bcdET.setFocusableInTouchMode(true);
                // Buttons appear only if the trimmed text differs from the starting value,
                // compared as text. For a start of 1, typing "01" counts as a change.
                if(!f.bcdET.getText().toString().trim().equalsIgnoreCase(""+f.bcd)){
                    f.showButtons();
                }
            }catch(Exception e){}
            return true;
        }
        return false;
    }

    /**
     * Works like onAccountNumberKey, but for the display name field.
     */
    static boolean onAccountNameKey(AccountDetailsFragment f, View view, int keyCode, KeyEvent event) {
        if (keyCode == event.KEYCODE_ENTER){
            try{
                InputMethodManager imm = (InputMethodManager) f.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(f.displayNameET.getWindowToken(), 0);
                f.displayNameET.setFocusable(false);
                f.displayNameET.setFocusableInTouchMode(true);
                // This only controls button visibility. saveData writes displayName when the
                // text differs from the account number or a custom name is stored.
                if(!f.displayNameET.getText().toString().trim().equalsIgnoreCase(f.displayNameValue)){
                    f.showButtons();
                }
            }catch(Exception e){}
            return true;
        }
        return false;
    }
    /**
     * Builds the linking dialog whenever the candidate list is not exactly one entry long. A null
     * list or a single candidate shows a toast instead.
     */
    private void showLinkedAccounts() {
        if(accountList!=null && accountList.size() != 1) {
            String finalAccountListString="";
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_linked_accounts, null);
            final Dialog dialog=new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);

            Button cancel = (Button) view.findViewById(R.id.cancelButton);
            Button confirm = (Button) view.findViewById(R.id.addButton);
            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);

            // The first opening builds the labels and finds the primary. Openings after a confirm
            // only rebuild the summary from the current adapter's checkbox states.
            if (!globalFlag) {
                accountBankArrayList = new ArrayList<String>();
                String localAccount = localPrimaryAccount != null ? localPrimaryAccount : "#####@@####";

                // Iterates over a copy because matching entries are removed from accountList
                // inside the loop, which would otherwise throw ConcurrentModificationException.
                List<Accounts> tempAccountsList = new ArrayList<>(accountList);

                int i = -1;

                for (Accounts accounts : tempAccountsList) {
                    i++;
                    // A candidate with no parent that is neither this account nor the known
                    // primary is dropped if other rows list it as their parent. Each check runs a
                    // countOf query on the shared builder.
                    if (accounts.getParentAccount().isEmpty()) {
                        queryBuilder.reset();
                        where.reset();
                        where = queryBuilder.where();
                        if (!accounts.getAccount().equalsIgnoreCase(account) && !accounts.getAccount().equalsIgnoreCase(localAccount)) {
                            try {
                                where.and
                                        (
                                                where.eq("bank_name", bankName),
                                                where.eq("account_type", type),
                                                where.eq("af", false),
                                                where.eq("parent_account", bankName + accounts.getAccount())
                                        );
                                if (queryBuilder.countOf() > 0) {
                                    this.accountList.remove(accounts);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The summary passed to the adapter starts with this account, followed by each row
                // that has a parent or is the primary.
                finalAccountListString = bankName + " " + account + "\n";

                accountBankArrayList.clear();
                i = -1;
                // primaryAccountIndex takes the index of the first row, in list order, that is
                // this account or localPrimaryAccount. Once set, it is kept across openings.
                for (Accounts accounts : this.accountList) {
                    String bank = accounts.getBankName();
                    i++;
                    if (bank != null) {
                        String accountNo = accounts.getAccount();
                        if (primaryAccountIndex == -1) {
                            if (accountNo.equalsIgnoreCase(account) && bank.equalsIgnoreCase(bankName)) {
                                primaryAccountIndex = i;
                            }
                        }
                        // Labels take the form "bank-account", or just the bank name when the
                        // account number is blank.
                        if (!accountNo.trim().isEmpty()) {
                            accountBankArrayList.add(bank + "-" + accountNo);
                            if (!accounts.getParentAccount().isEmpty() || (localPrimaryAccount != null && accountNo.equalsIgnoreCase(localPrimaryAccount))) {
                                finalAccountListString += bank + " " + accountNo + "\n";

                                if (primaryAccountIndex == -1) {
                                    if (localPrimaryAccount != null && accountNo.equalsIgnoreCase(localPrimaryAccount)) {
                                        primaryAccountIndex = i;
                                    }
                                }
                            }
                        } else {
                            accountBankArrayList.add(bank);
                            if (!accounts.getParentAccount().isEmpty() || (localPrimaryAccount != null && accountNo.equalsIgnoreCase(localPrimaryAccount))) {
                                finalAccountListString += bank + "\n";

                                if (primaryAccountIndex == -1) {
                                    if (localPrimaryAccount != null && accountNo.equalsIgnoreCase(localPrimaryAccount)) {
                                        primaryAccountIndex = i;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // After a confirm, the summary lists only the rows checked in the previous
                // adapter.
                finalAccountListString = "";
                for (int i = 0; i < accountList.size(); i++) {
                    if (accountsAdapter.checkBoxStateArr[i] == true) {
                        if (!accountList.get(i).getAccount().trim().isEmpty()) {
                            finalAccountListString += accountList.get(i).getBankName() + " " + accountList.get(i).getAccount() + "\n";
                        } else {
                            finalAccountListString += accountList.get(i).getBankName() + "\n";
                        }
                    }
                }
            }
            // A new adapter is created on every opening. The confirm handler and saveData read its
            // checkbox states and chosen primary index.
            accountsAdapter = new DialogAllAccountsAdapter(accountBankArrayList, getActivity(), false, finalAccountListString, primaryAccountIndex);
            recyclerView.setAdapter(accountsAdapter);
            // Only changes parent values in memory; the database is not touched until saveData.
            // Checked rows other than this account get the chosen primary's key as parent, and
            // unchecked rows get "".
            confirm.setOnClickListener(v -> {
                String tempFinalString="";
                for (int i = 0; i < accountBankArrayList.size(); i++) {
                    if (accountsAdapter.checkBoxStateArr[i] == true && !accountList.get(i).getAccount().equalsIgnoreCase(account)) {
                        accountList.get(i).setParentAccount(bankName + accountList.get(accountsAdapter.primaryAccountIndex).getAccount());
                        if (accountList.get(i).getAccount().isEmpty()) {
                            tempFinalString += "(<empty a/c>) ";
                        } else
                            tempFinalString += "( xx" + accountList.get(i).getAccount() + ") ";
                    } else if (accountsAdapter.checkBoxStateArr[i] == false) {
                        accountList.get(i).setParentAccount("");
                    }
                    // Stores the adapter's chosen primary in the fields, so saveData updates that
                    // row and later openings start from it.
                    if (i == accountsAdapter.primaryAccountIndex) {
                        localPrimaryAccount = accountList.get(i).getAccount();
                        primaryAccountIndex = i;
                    }
                }
                globalFlag = true;
                // The summary lists each newly linked row as "( xx" plus its account number and
                // ")". No linked rows shows "No linked accounts".
                if (tempFinalString.isEmpty())
                    tempFinalString = "No linked accounts";
                linkedActValueTV.setText(tempFinalString);
                dialog.dismiss();
                showButtons();
                try{mFirebaseAnalytics.setUserProperty("haveManualLnkdActs","true");}catch (Exception e){}
            });
            cancel.setOnClickListener(v -> {
                dialog.dismiss();
            });
            // On openings before a confirm, the adapter's initial checked states are copied into
            // originalCheckBoxArray, the baseline that saveData compares against.
            if (!globalFlag) {
                for (int i = 0; i < accountBankArrayList.size(); i++) {
                    if (accountsAdapter.checkBoxStateArr[i] == true)
                        originalCheckBoxArray[i] = true;
                }
            }
            dialog.show();
        }else{
            // The toast names the bank-account case specially and otherwise uses the lower-cased
            // type.
            if(type.equalsIgnoreCase("BANK ACCOUNT"))
                Utils.showToastLong(getContext(),"You have only 1 Bank Account with this bank");
            else
                Utils.showToastLong(getContext(),"You have only 1 "+type.toLowerCase()+" account with this bank");
        }

    }

    private void showSelectCurrencyDialog() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dialog_country, null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        builder.setView(view);
        View title = LayoutInflater.from(getActivity()).inflate(R.layout.custom_title, null);
        builder.setCustomTitle(title);
        AlertDialog dialog = builder.create();
        recyclerView.setLayoutManager(linearLayoutManager);
        String[] currencyList = getResources().getStringArray(R.array.country_array);
        // Each country_array entry holds a code in parentheses, and the text between the first "("
        // and the first ")" becomes the currency. For example, "Name (XYZ)" gives "XYZ". Without a
        // "(", the substring starts at index 0.
        CurrencyAdapter adapter = new CurrencyAdapter(getActivity(), currencyList, (v, position) -> {
            String currency = currencyList[position];
            int bracketPosition = currency.indexOf("(");
            currency = currency.substring(bracketPosition + 1, currencyList[position].indexOf(")"));
            currencyValue.setText(currency);
            dialog.dismiss();
            showButtons();
        });
        recyclerView.setAdapter(adapter);
        dialog.show();
    }
}
