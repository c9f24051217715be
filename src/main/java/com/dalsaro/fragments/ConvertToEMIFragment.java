/*
 * Replaces one stored transaction, looked up by the id given to newInstance, with several new
 * transactions: monthly installments, equal parts, or group shares. The checkbox handlers set
 * splitFlag and reset the count buttons. A count button or the custom field then calls one of the
 * three refresh methods, which rebuild transactionArrayList from the original and show it through
 * a new ConvertToEMIAdapter that receives this fragment. The public methods updateCategory,
 * updateAmount, changeDistribution and the picker-result methods edit rows by index, and
 * checkTotalMatching compares their sum with the original. saveSplitAction writes the rows,
 * deletes the original and closes the screen, either by finishing the host activity or by a
 * delayed back-stack pop.
 */
package com.dalsaro.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.CategoryDetailsActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.adapter.ConvertToEMIAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.util.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The loaded original, the chosen mode and the draft rows are shared state, so the handlers must
 * run in this order: mode, then count, then row edits, then save. As the date picker's listener it
 * only affects EMI mode, where a new first date rebuilds the installment rows.
 */
public class ConvertToEMIFragment extends DialogFragment implements DatePickerFragment.OnDateValueSelectedListener {

    private RecyclerView mRecyclerView;
    private EditText customMonths;
    private TextView nineMonthButton;
    private TextView tweleveMonthButton;
    private TextView threeMonthButton;
    private TextView sixMonthButton;
    private TextView firstEmiDate;
    private TextView goButton;
    /**
     * Id of the transaction being split, read from the arguments in onCreate, or -1 when the
     * argument is absent. saveSplitAction deletes the row with this same id.
     */
    public int trxnID;
    private ConvertToEMIAdapter mAdapter;
    private TextView mListTitle;
    private TextView save;
    private CheckBox groupCB;
    private CheckBox trxnCB;
    private CheckBox emiCB;
    private TextView expand;
    private TextView screenTitle;
    private RelativeLayout emiOptionContainer;
    private RelativeLayout title;
    private LinearLayout cbLL;
    private TextView dummyTV;
    private RelativeLayout internalContainer;

    private RelativeLayout emi_fragment;

    /**
     * Original row loaded in onCreateView. Every draft row copies its fields, and the amount
     * checks and redistributions compare against its getAmount().
     */
    private Transaction transaction;

    /**
     * Count last passed to a refresh method, stored even when that call built no rows.
     * onDateSelected rebuilds the installments with it, and the snackbar text reports it.
     */
    private int glselectedCount;

    /**
     * Draft rows shown in the list and written on save. Every refresh and every mode change clears
     * it first, so it holds rows of one mode only.
     */
    public ArrayList<Transaction> transactionArrayList;

    private boolean emiFlag = false;
    /**
     * Mode set by the checkbox handlers: 0 group split, 1 split into parts, 2 EMIs. Until a
     * checkbox is picked it stays 0, so the count buttons then build a group split.
     */
    private int splitFlag;

    private float currentShareUnit = 1;
    /**
     * Start date for the first installment. It starts as the original's time and is replaced by a
     * picked date. Only the EMI list and its date label read it.
     */
    private long selectedTimeInMillis = 0;

    /**
     * Row index being edited, set before a picker opens and read when its result comes back.
     */
    private int selectedIndex;

    /**
     * Number of equal units the total is divided into in group mode. changeDistribution divides by
     * it and moves it up or down by one per toggle.
     */
    private int currentUnits = 1;

    /**
     * Main-thread handler that delays closing the screen after a save. onDestroyView removes the
     * pending runnable.
     */
    private final Handler finishHandler = new Handler(Looper.getMainLooper());
    private final Runnable finishAfterSnackBarRunnable = this::finishFromHost;

    /**
     * The id travels in the arguments bundle, so onCreate can read it again when the system
     * recreates the fragment.
     */
    public static ConvertToEMIFragment newInstance(int trxnID) {
        ConvertToEMIFragment fragment = new ConvertToEMIFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("trxnID", trxnID);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, which newInstance guarantees; a bundle without the
        // key yields -1.
        trxnID = getArguments().getInt("trxnID", -1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_convert_to_emi, container, false);

        // Setting a click listener makes the root clickable, so taps on empty parts of the dialog
        // are consumed rather than reaching views beneath it.
        rootView.setOnClickListener(ConvertToEMIFragment::doNothing);

        emiOptionContainer = rootView.findViewById(R.id.emiOptionContainer);
        dummyTV = rootView.findViewById(R.id.dummyTV);

        cbLL = rootView.findViewById(R.id.cbLL);
        title = rootView.findViewById(R.id.title);
        internalContainer= rootView.findViewById(R.id.internalContainer);

        emi_fragment = rootView.findViewById(R.id.emi_fragment);

        // Loads the original by primary key. When no row matches, queryForFirst gives null and the
        // following getTimeInMillis call throws. A failed query and a missing row therefore both
        // reach the catch, which pops the back stack and returns the view with none of the
        // listeners below attached.
        QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> selectedFilterWhere = queryBuilder.where();

        try {
            selectedFilterWhere.eq("id", trxnID);
            transaction = queryBuilder.queryForFirst();
            // The first installment date defaults to the original transaction's own time until a
            // date is picked.
            selectedTimeInMillis = transaction.getTimeInMillis();
        } catch (Exception e) {
            getActivity().getSupportFragmentManager().popBackStack();
            return rootView;
        }

        groupCB = rootView.findViewById(R.id.groupCB);
        // The mode checkboxes are wired here; the count handlers branch on the splitFlag value
        // they set.
        groupCB.setOnClickListener(this::applyGroupSplit);
        trxnCB = rootView.findViewById(R.id.trxnCB);
        trxnCB.setOnClickListener(this::applyTrxnSplit);
        emiCB = rootView.findViewById(R.id.emiCB);
        emiCB.setOnClickListener(this::applyEmiSplit);

        mRecyclerView = rootView.findViewById(R.id.emi_recycler_view);
        expand = rootView.findViewById(R.id.expand);
        expand.setOnClickListener(this::toggleOptionsVisibility);

        screenTitle = rootView.findViewById(R.id.transactionDetails);
        screenTitle.setText(transaction.getNote() + "  -  " + Utils.getCurrencySymbol(transaction.getCurrency()) + Utils.getAmountFormatted(getContext(), transaction.getAmount(), transaction.getCurrency()));
        mListTitle = rootView.findViewById(R.id.emi_list_title);

        firstEmiDate = rootView.findViewById(R.id.firstEMIDate);
        firstEmiDate.setOnClickListener(this::showFirstEmiDatePicker);

        threeMonthButton = rootView.findViewById(R.id.three_month);
        threeMonthButton.setOnClickListener(this::applyThreeMonths);
        sixMonthButton = rootView.findViewById(R.id.six_month);
        sixMonthButton.setOnClickListener(this::applySixMonths);
        nineMonthButton = rootView.findViewById(R.id.nine_month);
        nineMonthButton.setOnClickListener(this::applyNineMonths);
        tweleveMonthButton = rootView.findViewById(R.id.twelve_month);
        tweleveMonthButton.setOnClickListener(this::applyTwelveMonths);

        customMonths = rootView.findViewById(R.id.custom_months);
        goButton = rootView.findViewById(R.id.ok_custom_months);
        goButton.setOnClickListener(this::applyCustomMonths);

        // The list starts empty; rows appear only after a count is chosen and a refresh method
        // builds them.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        transactionArrayList = new ArrayList<>();

        save = rootView.findViewById(R.id.save);
        save.setOnClickListener(this::saveSplitAction);

        TextView cancel = rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(this::cancelSplitAction);

        return rootView;
    }

    /**
     * Sizes the spacer view to the top system-bar inset, so an inset of 24 px gives it a height of
     * 24 px and pushes the content below the status bar. requestLayout makes the changed height
     * take effect.
     */
    private void applyInsetsToDummy(View root, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        dummyTV.getLayoutParams().height = systemBars.top;
        dummyTV.requestLayout();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int initialPadding = this.title.getPaddingTop();
        // The listener returns the insets unchanged, so child views still receive them after the
        // spacer is sized.
        ViewCompat.setOnApplyWindowInsetsListener(view, this::applyWindowInsets);
    }

    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        applyInsetsToDummy(view, windowInsets);
        return windowInsets;
    }

    /**
     * Runs about a second after a save through finishHandler, so it first checks that the fragment
     * is still attached and the activity is neither finishing nor destroyed. Any exception while
     * popping is reported through UpdateServerFlags rather than thrown.
     */
    private void finishFromHost() {
        FragmentActivity activity = getActivity();
        if (!isAdded() || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (activity instanceof HomeActivity) {
                int backStackCount = fragmentManager.getBackStackEntryCount();
                // With two or more entries inside HomeActivity, it pops inclusively up to the
                // second entry from the top, which removes the top two. For example, with 5
                // entries it pops entry index 3 and everything above it; with fewer entries, or in
                // another host, one entry is popped.
                if (backStackCount >= 2) {
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(backStackCount - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    fragmentManager.popBackStack();
                }
            } else {
                fragmentManager.popBackStack();
            }
        } catch (Exception e) {
            UpdateServerFlags u = new UpdateServerFlags(getContext(), null);
            u.getMessage("Exception Cnvrt EMI 2019: " + e.getMessage(), "");

        }
    }

    /**
     * The three checkboxes act as a single choice: checking one clears the other two. Unchecking
     * the active one does nothing, so splitFlag keeps its value.
     */
    // Static entry points for ConvertToEMIClickListener.
    static void selectThreeMonths(ConvertToEMIFragment f, View v) { f.applyThreeMonths(v); }
    static void selectSixMonths(ConvertToEMIFragment f, View v) { f.applySixMonths(v); }
    static void selectNineMonths(ConvertToEMIFragment f, View v) { f.applyNineMonths(v); }
    static void selectTwelveMonths(ConvertToEMIFragment f, View v) { f.applyTwelveMonths(v); }
    /**
     * Static and taking the fragment as its first parameter, so it overloads the instance
     * applyCustomMonths without clashing.
     */
    static void applyCustomMonths(ConvertToEMIFragment f, View v) { f.applyCustomMonths(v); }
    static void saveSplit(ConvertToEMIFragment f, View v) { f.saveSplitAction(v); }
    static void onCancelClick(ConvertToEMIFragment f, View v) { f.cancelSplitAction(v); }
    static void selectGroupSplit(ConvertToEMIFragment f, View v) { f.applyGroupSplit(v); }
    static void selectTrxnSplit(ConvertToEMIFragment f, View v) { f.applyTrxnSplit(v); }
    static void selectEmiSplit(ConvertToEMIFragment f, View v) { f.applyEmiSplit(v); }
    static void toggleOptions(ConvertToEMIFragment f, View v) { f.toggleOptionsVisibility(v); }
    static void pickFirstEmiDate(ConvertToEMIFragment f, View v) { f.showFirstEmiDatePicker(v); }

    /**
     * Group mode hides the 9 and 12 buttons, leaving the two buttons that refershInputViews labels
     * 2 and 3 plus the custom field to choose a count.
     */
    private void applyGroupSplit(View view) {
        if (groupCB.isChecked()) {
            emiCB.setChecked(false);
            emiCB.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bg_hashtag_unselected));
            trxnCB.setChecked(false);
            trxnCB.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bg_hashtag_unselected));
            groupCB.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bg_hashtag_selected));

            splitFlag = 0;
            firstEmiDate.setVisibility(View.GONE);
            mListTitle.setVisibility(View.GONE);

            nineMonthButton.setVisibility(View.GONE);
            tweleveMonthButton.setVisibility(View.GONE);

            // Resets labels and highlights and discards draft rows from the previous mode, so rows
            // of two modes never mix.
            refershInputViews();

        }
    }

    /**
     * Works like group mode but sets splitFlag 1. On save these rows take the adapter's names as
     * their notes instead of group tags.
     */
    private void applyTrxnSplit(View view){
        if (trxnCB.isChecked()) {
            emiCB.setChecked(false);
            emiCB.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bg_hashtag_unselected));
            groupCB.setChecked(false);
            groupCB.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bg_hashtag_unselected));
            trxnCB.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bg_hashtag_selected));

            splitFlag = 1;
            firstEmiDate.setVisibility(View.GONE);
            mListTitle.setVisibility(View.GONE);

            nineMonthButton.setVisibility(View.GONE);
            tweleveMonthButton.setVisibility(View.GONE);
            refershInputViews();
        }
    }

    /**
     * EMI mode shows all four count buttons, which refershInputViews labels 3, 6, 9 and 12.
     */
    private void applyEmiSplit(View view){
        if (emiCB.isChecked()) {
            groupCB.setChecked(false);
            groupCB.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bg_hashtag_unselected));
            trxnCB.setChecked(false);
            trxnCB.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bg_hashtag_unselected));
            emiCB.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.bg_hashtag_selected));

            splitFlag = 2;
            firstEmiDate.setVisibility(View.GONE);
            mListTitle.setVisibility(View.GONE);

            // The label text comes from selectedTimeInMillis, so a date picked earlier is kept
            // when the user returns to EMI mode.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yy", Locale.getDefault());
            String dateString = simpleDateFormat.format(new Date(selectedTimeInMillis));
            firstEmiDate.setText(dateString);

            nineMonthButton.setVisibility(View.VISIBLE);
            tweleveMonthButton.setVisibility(View.VISIBLE);

            refershInputViews();

        }
    }

    /**
     * Third count button. In EMI mode it builds 9 installments; in the other modes its label reads
     * 4 and it builds 4 rows. The custom field is cleared so that it and a button are never both
     * shown as chosen.
     */
    private void applyNineMonths(View view){
        nineMonthButton.setBackgroundResource(R.drawable.circle_filled);
        nineMonthButton.setTextColor(getContext().getResources().getColor(R.color.WhiteAlways));

        threeMonthButton.setBackgroundResource(R.drawable.circle_border);
        threeMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        sixMonthButton.setBackgroundResource(R.drawable.circle_border);
        sixMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        tweleveMonthButton.setBackgroundResource(R.drawable.circle_border);
        tweleveMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        customMonths.setText("");
        mListTitle.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));
        if (splitFlag==2) {
            mListTitle.setText("Following " + "9 EMIs/Installments will be added");
            firstEmiDate.setVisibility(View.VISIBLE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshEMIList(9);
        } else if(splitFlag==1){
            mListTitle.setText("Following " + "4 expenses will be added");
            firstEmiDate.setVisibility(View.GONE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshTrxnList(4);
        } else {
            mListTitle.setText("Following " + "4 expenses will be added");
            firstEmiDate.setVisibility(View.GONE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshGroupList(4);
            // Group mode resets the share basis to 4 equal units, so later changeDistribution
            // toggles start from a unit of a quarter; for example, 100 gives 25.
            currentShareUnit = transaction.getAmount()/4;
            currentUnits = 4;
        }


    }

    /**
     * Fourth count button: 12 installments in EMI mode, 5 rows otherwise, matching the labels from
     * refershInputViews.
     */
    private void applyTwelveMonths(View view){
        tweleveMonthButton.setBackgroundResource(R.drawable.circle_filled);
        tweleveMonthButton.setTextColor(getContext().getResources().getColor(R.color.WhiteAlways));

        threeMonthButton.setBackgroundResource(R.drawable.circle_border);
        threeMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        sixMonthButton.setBackgroundResource(R.drawable.circle_border);
        sixMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        nineMonthButton.setBackgroundResource(R.drawable.circle_border);
        nineMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        customMonths.setText("");
        mListTitle.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));
        if (splitFlag==2) {
            mListTitle.setText("Following " + "12 EMIs/Installments will be added");
            firstEmiDate.setVisibility(View.VISIBLE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshEMIList(12);
        } else if(splitFlag==1){
            mListTitle.setText("Following " + "5 expenses will be added");
            firstEmiDate.setVisibility(View.GONE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshTrxnList(5);
        } else {
            mListTitle.setText("Following " + "5 expenses will be added");
            firstEmiDate.setVisibility(View.GONE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshGroupList(5);
            currentShareUnit = transaction.getAmount()/5;
            currentUnits = 5;
        }


    }

    /**
     * Parses the typed count. Empty or non-numeric text throws NumberFormatException into the
     * outer catch, which shows a toast, and zero gets its own toast. A negative value still sets
     * the title, but the refresh methods build rows only for counts above one, so the list keeps
     * its previous contents.
     */
    private void  applyCustomMonths(View view){

        try {
            int months = Integer.parseInt(customMonths.getText().toString());
            if(months == 0){
                Utils.showToast(getContext(),"Enter valid number of EMIs before proceeding");
                return;
            }
            try {
                // Closes the keyboard through the clicked view's window token and removes focus
                // from the field before the list is rebuilt.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                customMonths.clearFocus();


                // All four fixed buttons lose their highlight because a custom count replaces any
                // fixed choice.
                threeMonthButton.setBackgroundResource(R.drawable.circle_border);
                threeMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

                sixMonthButton.setBackgroundResource(R.drawable.circle_border);
                sixMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

                nineMonthButton.setBackgroundResource(R.drawable.circle_border);
                nineMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

                tweleveMonthButton.setBackgroundResource(R.drawable.circle_border);
                tweleveMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));
                mListTitle.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

                if (splitFlag==2) {
                    mListTitle.setText("Following " + months + " EMIs/Installments will be added");
                    firstEmiDate.setVisibility(View.VISIBLE);
                    mListTitle.setVisibility(View.VISIBLE);
                    refreshEMIList(months);
                } else if(splitFlag==1){
                    mListTitle.setText("Following " + months + " expenses will be added");
                    firstEmiDate.setVisibility(View.GONE);
                    firstEmiDate.setVisibility(View.VISIBLE);
                    mListTitle.setVisibility(View.VISIBLE);
                    refreshTrxnList(months);
                } else {
                    mListTitle.setText("Following " + months + " expenses will be added");
                    firstEmiDate.setVisibility(View.GONE);
                    mListTitle.setVisibility(View.VISIBLE);
                    refreshGroupList(months);
                    // Group mode also takes the custom count as its share basis; for example, 7
                    // rows of a 70 total give a unit of 10.
                    currentShareUnit = transaction.getAmount()/months;
                    currentUnits = months;
                }
            } catch (Exception e) {
                UpdateServerFlags u = new UpdateServerFlags(getContext(), null);
                u.getMessage("EXCEPTION 372: "+e.getMessage(),"");
            }

        } catch (Exception e) {
            try {
                Utils.showToast(getContext(),"Enter number of EMIs before proceeding");
            } catch (Exception e1) {
                UpdateServerFlags u = new UpdateServerFlags(getContext(), null);
                u.getMessage("EXCEPTION 372: "+e1.getMessage(),"");
            }
        }

    }

    /**
     * Second count button: 6 installments in EMI mode, 3 rows otherwise.
     */
    private void applySixMonths(View view){
        sixMonthButton.setBackgroundResource(R.drawable.circle_filled);
        sixMonthButton.setTextColor(getContext().getResources().getColor(R.color.WhiteAlways));

        threeMonthButton.setBackgroundResource(R.drawable.circle_border);
        threeMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        nineMonthButton.setBackgroundResource(R.drawable.circle_border);
        nineMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        tweleveMonthButton.setBackgroundResource(R.drawable.circle_border);
        tweleveMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        customMonths.setText("");
        mListTitle.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));
        if (splitFlag==2) {
            mListTitle.setText("Following " + "6 EMIs/Installments will be added");
            firstEmiDate.setVisibility(View.VISIBLE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshEMIList(6);
        } else if(splitFlag==1){
            mListTitle.setText("Following " + "3 expenses will be added");
            firstEmiDate.setVisibility(View.GONE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshTrxnList(3);
        } else {
            mListTitle.setText("Following " + "3 expenses will be added");
            firstEmiDate.setVisibility(View.GONE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshGroupList(3);
            currentShareUnit = transaction.getAmount()/3;
            currentUnits = 3;
        }


    }

    /**
     * Saves the draft rows. If none were built yet, the custom field is parsed as a fallback, but
     * only EMI mode builds rows from it. In the other modes a typed count with an empty list
     * leaves nothing to save, and the method ends without writing. Zero or unparsable text shows a
     * toast and stops.
     */
    private void saveSplitAction(View view){
        DatabaseManager dataBaseManager = DatabaseManager
                .getDataBaseManager(getContext());

        if (transactionArrayList == null || transactionArrayList.size() <=0) {
            int months;
            try {
                months = Integer.parseInt(customMonths.getText().toString());
                if(months == 0){
                    if(splitFlag==2) {
                        Utils.showToast(getContext(), "Enter valid number of EMIs before proceeding");
                    } else {
                        Utils.showToast(getContext(), "Enter valid number before proceeding");
                    }
                    return;
                }
            }catch(Exception e){
                Utils.showToast(getContext(),"Select a number before proceeding");
                return;
            }
            if(months>0){
                if(splitFlag ==2) {
                    refreshEMIList(months);
                }
            }

        }

        if(transactionArrayList!=null && transactionArrayList.size()>0){

            // Base for the staggered times below. Each non-EMI row after the first gets one
            // millisecond less than the row before, so original time T gives T, T-1 and T-2 for
            // three rows, and the rows have distinct, ordered times.
            long transactionLongFormat = transaction.getTimeInMillis();

        for(int i=0;i<transactionArrayList.size();i++){
            // Group mode: the first row is the user's own share and gets '  @myshare'. Later rows
            // get '  @' plus the trimmed name from the adapter, or keep the bare note when that
            // name is empty. Names are read from mAdapter.personNames by row index, so the adapter
            // must hold at least as many entries as the list.
            if(splitFlag==0){


               String displayName = transaction.getNote();
               if(i==0){
                   displayName = displayName + "  @myshare";
               } else{
                   if(!mAdapter.personNames[i].isEmpty()) {
                       displayName = displayName + "  @" + (mAdapter.personNames[i].trim());
                   }
                   transactionArrayList.get(i).setTimeInMillis(--transactionLongFormat);
                }
               transactionArrayList.get(i).setNote(displayName);

               // Rows after the first take their reimbursable value from the adapter's box: 2 when
               // checked, 1 otherwise. The user's own share keeps the value it was created with.
               if(i>0){
                   if(mAdapter.reimburseStatus[i]){
                       transactionArrayList.get(i).setReimbursable(2);
                   } else {
                       transactionArrayList.get(i).setReimbursable(1);
                   }
               }

                // Both sides are lowercased, so an existing '#groupexpense' tag in any letter case
                // stops a second tag from being appended.
                String merchantDetails = transactionArrayList.get(i).getMerchantDetails();
                if(!merchantDetails.toLowerCase().contains("#GroupExpense".toLowerCase())){
                    transactionArrayList.get(i).setMerchantDetails(merchantDetails+" #GroupExpense");
                }



            } else if(splitFlag==1){
                // Parts mode: each row's note becomes exactly the adapter's name for that row,
                // replacing the original note even when the name is empty.
                String displayName = mAdapter.personNames[i];
                if(i!=0){
                    transactionArrayList.get(i).setTimeInMillis(--transactionLongFormat);
                }
                transactionArrayList.get(i).setNote(displayName);
            } else{
                // EMI mode keeps the generated '# EMI j/n' notes and appends the '#emi' tag only
                // when it is absent, checked case-insensitively.
                String merchantDetails = transactionArrayList.get(i).getMerchantDetails();
                if(!merchantDetails.toLowerCase().contains("#emi".toLowerCase())){
                    transactionArrayList.get(i).setMerchantDetails(merchantDetails+" #emi ");
                }
            }
        }

        // The new rows are inserted before the original is deleted. The delete and the bookkeeping
        // that follows share one try, so an exception skips the remaining steps and is only
        // reported, and closing the screen still runs.
        dataBaseManager
                .insertDataIntoTransactionTable(transactionArrayList);
        DeleteBuilder<Transaction, Integer> statementBuilder = dataBaseManager.getDatabaseHelper().getTransactionDao().deleteBuilder();
        try {
            Where<Transaction, Integer> where = statementBuilder.where();
            where.eq("id", trxnID);
            statementBuilder.delete();

            // After the local delete, the removal is reported with the original id and type
            // EXPENSE. The graph table is then refreshed and the update flag set.
            Utils.sendDeletedDataToWeb(getContext(), trxnID, "EXPENSE");

            dataBaseManager.refreshGraphTable();

            Utils.updateDataUpdateFlag(getContext());

            String sourceFilter = "SPLT";
            dataBaseManager.deleteSmsFromTempSmsTable(transaction.getSmsId(), 4, transaction.getTemplateId(), sourceFilter);
        } catch (Exception e) {
            UpdateServerFlags u = new UpdateServerFlags(getContext(), null);
            u.getMessage("EXCEPTION 374: "+e.getMessage(),"");
        }

        // In CategoryDetailsActivity the whole activity finishes at once. Elsewhere a snackbar is
        // shown and the back stack is popped a second later.
        if (getActivity() instanceof CategoryDetailsActivity) {
            ((CategoryDetailsActivity) getActivity()).finish();
        } else {
            showSnackBarAndFinish();
        }
        }
    }

    /**
     * Cancel writes nothing and leaves the original transaction untouched; the draft rows are
     * simply dropped with the screen.
     */
    private void cancelSplitAction(View view){
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private static void doNothing(View v) {
        // Intentionally no action
    }

    /**
     * Builds i monthly installments of amount/i each, starting at selectedTimeInMillis and moving
     * one calendar month per row. For example, 1200 over 12 gives twelve rows of 100 noted '# EMI
     * 1/12' to '# EMI 12/12'. A count of one or less, or a missing original, changes only
     * glselectedCount.
     */
    private void refreshEMIList(int i) {
        glselectedCount = i;    //Global selected count for EMIs necessary for display purpose
        if(i>1 && transaction!=null) {
            expandedView(false);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(selectedTimeInMillis);

            DateFormat formatter = new SimpleDateFormat("dd-MMM-yy", Locale.getDefault());
            // Float division, so 100/3 gives 33.333334 per row and the sum can drift slightly from
            // the original total.
            float headAmount = transaction.getAmount()/i;
            float headCurrencyNeutralAmount = transaction.getCurrencyNeutralAmount()/i;

            // Old rows are cleared first, so choosing a new count replaces the list rather than
            // appending to it.
            transactionArrayList.clear();

            DatabaseManager dataBaseManager = DatabaseManager
                    .getDataBaseManager(getContext());

            for (int j = 1; j <= i; j++) {
                try {
                    Transaction sampleTransaction = new Transaction();

                    String emiNote = transaction.getNote() + " # EMI " + j + "/" + i;
                    String transactionLongFormat = formatter.format(new Date(calendar.getTimeInMillis())).toUpperCase();

                    // Each row copies bank, account, category, currency, template id and type from
                    // the original but takes this row's time, day name, month, year and share. Its
                    // description adds a line stating the original total, the count and the amount
                    // per installment.
                    sampleTransaction = dataBaseManager.createTransactionEntry(
                            emiNote, transactionLongFormat,
                            transaction.getBankName(), transaction.getAccount(),
                            transaction.getCategory(),
                            calendar.getTimeInMillis(), transaction.getCurrency(),
                            transaction
                                    .getSmsTimeStamp(),
                            calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase(), headAmount,
                            calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR),
                            transaction.getTemplateId(), transaction.getType(),
                            transaction.getMerchantDetails() + "\nTotal amount of transaction was "+Utils.getCurrencySymbol(transaction.getCurrency()) + Utils.getAmountFormatted(getContext(),transaction.getCurrencyNeutralAmount(),transaction.getCurrency()) + ", it was converted into " + i + " EMIs of " + Utils.getCurrencySymbol(transaction.getCurrency()) + Utils.getAmountFormatted(getContext(),headAmount,transaction.getCurrency()) + " each.", transaction.getCity(),
                            transaction.getTrxn_id(), transaction.getPnr(),
                            transaction.getOrderId(), -999.0F, headCurrencyNeutralAmount,
                            false, -1, transaction.isFilterOut());

                    sampleTransaction.setId(-1);
                    sampleTransaction.setIsSentToServer(false);
                    sampleTransaction.setIsCreatedByUser(true);
                    sampleTransaction.setIsUserDefinedMapping(true);
                    sampleTransaction.setAckTemplateId(999999);
                    sampleTransaction.setHops("Cnvrt-EMI," + transaction.getHops());

                    // Advanced after the row is built, so the first installment falls on the start
                    // date itself. Calendar clamps a start on the 31st to the last day of a
                    // shorter next month, and later rows keep that clamped day.
                    calendar.add(Calendar.MONTH, 1);

                    transactionArrayList.add(sampleTransaction);
                } catch (Exception e) {
                    UpdateServerFlags u = new UpdateServerFlags(getContext(), null);
                    u.getMessage("EXCEPTION 371: "+e.getMessage(),"");
                }

            }
            mAdapter = null;

            // A new adapter is created over the rebuilt list and receives this fragment along with
            // the current mode.
            mAdapter = new ConvertToEMIAdapter(transactionArrayList, getActivity(), transaction, splitFlag,this);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds i equal group shares, each keeping the original's note, date, day, month, year and
     * time; saveSplitAction later adds names, tags and staggered times. The group id comes from
     * one Utils call on the original's timestamp, so every row of the split carries the same id.
     * For example, 90 among 3 gives three rows of 30.
     */
    private void refreshGroupList(int i) {
        glselectedCount = i;    //Global selected count for EMIs necessary for display purpose

        if(i>1 && transaction!=null) {

            expandedView(false);
            float headAmount = transaction.getAmount()/i;
            float headCurrencyNeutralAmount = transaction.getCurrencyNeutralAmount()/i;
            String groupDate = Utils.createExpenseGroupId(transaction.getSmsTimeStamp());
            transactionArrayList.clear();

            DatabaseManager dataBaseManager = DatabaseManager
                    .getDataBaseManager(getContext());

            for (int j = 0; j < i; j++) {
                try {
                    Transaction sampleTransaction = new Transaction();

                    // A fixed template id takes the place of the original's here, whereas the EMI
                    // rows keep the original's.
                    sampleTransaction = dataBaseManager.createTransactionEntry(
                            transaction.getNote(), transaction.getDate(),
                            transaction.getBankName(), transaction.getAccount(),
                            transaction.getCategory(),
                            transaction.getTimeInMillis(), transaction.getCurrency(),
                            transaction
                                    .getSmsTimeStamp(),
                            transaction.getDay(), headAmount,
                            transaction.getMonth(), transaction.getYear(),
                            987654325, transaction.getType(),
                            transaction.getMerchantDetails() + "\nTotal amount of transaction was "+Utils.getCurrencySymbol(transaction.getCurrency()) + Utils.getAmountFormatted(getContext(),transaction.getCurrencyNeutralAmount(),transaction.getCurrency()) + ", it was splitted among a group " + groupDate, transaction.getCity(),
                            transaction.getTrxn_id(), transaction.getPnr(),
                            transaction.getOrderId(), -999.0F, headCurrencyNeutralAmount,
                            false, -1, transaction.isFilterOut());

                    sampleTransaction.setId(-1);
                    sampleTransaction.setIsSentToServer(false);
                    sampleTransaction.setIsCreatedByUser(true);
                    sampleTransaction.setIsUserDefinedMapping(true);
                    sampleTransaction.setAckTemplateId(999999);
                    // The hop prefix differs per mode: Grp-splt here, Cnvrt-EMI for installments
                    // and Ctgry-splt for parts, each prepended to the original's hops.
                    sampleTransaction.setHops("Grp-splt," + transaction.getHops());

                    transactionArrayList.add(sampleTransaction);
                } catch (Exception e) {
                    UpdateServerFlags u = new UpdateServerFlags(getContext(), null);
                    u.getMessage("EXCEPTION 371G: "+e.getMessage(),"");
                }

            }
            mAdapter = null;

            mAdapter = new ConvertToEMIAdapter(transactionArrayList, getActivity(), transaction, splitFlag,this);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Splits into i equal parts with the same copied fields as group rows, but with a different
     * fixed template id and a description giving the part count. For example, 250 in 5 parts gives
     * five rows of 50.
     */
    private void refreshTrxnList(int i) {
        glselectedCount = i;    //Global selected count for EMIs necessary for display purpose

        if(i>1 && transaction!=null) {
            expandedView(false);

            float headAmount = transaction.getAmount()/i;
            float headCurrencyNeutralAmount = transaction.getCurrencyNeutralAmount()/i;
            transactionArrayList.clear();

            DatabaseManager dataBaseManager = DatabaseManager
                    .getDataBaseManager(getContext());

            for (int j = 0; j < i; j++) {
                try {
                    Transaction sampleTransaction = new Transaction();

                    sampleTransaction = dataBaseManager.createTransactionEntry(
                            transaction.getNote(), transaction.getDate(),
                            transaction.getBankName(), transaction.getAccount(),
                            transaction.getCategory(),
                            transaction.getTimeInMillis(), transaction.getCurrency(),
                            transaction
                                    .getSmsTimeStamp(),
                            transaction.getDay(), headAmount,
                            transaction.getMonth(), transaction.getYear(),
                            987654332, transaction.getType(),
                            transaction.getMerchantDetails() + "\nTotal amount of transaction was "+Utils.getCurrencySymbol(transaction.getCurrency()) + Utils.getAmountFormatted(getContext(),transaction.getCurrencyNeutralAmount(),transaction.getCurrency()) + ", it was splitted in " + i + " parts.", transaction.getCity(),
                            transaction.getTrxn_id(), transaction.getPnr(),
                            transaction.getOrderId(), -999.0F, headCurrencyNeutralAmount,
                            false, -1, transaction.isFilterOut());

                    sampleTransaction.setId(-1);
                    sampleTransaction.setIsSentToServer(false);
                    sampleTransaction.setIsCreatedByUser(true);
                    sampleTransaction.setIsUserDefinedMapping(true);
                    sampleTransaction.setAckTemplateId(999999);
                    sampleTransaction.setHops("Ctgry-splt," + transaction.getHops());

                    transactionArrayList.add(sampleTransaction);
                } catch (Exception e) {
                    UpdateServerFlags u = new UpdateServerFlags(getContext(), null);
                    u.getMessage("EXCEPTION 371G: "+e.getMessage(),"");
                }

            }
            mAdapter = null;

            mAdapter = new ConvertToEMIAdapter(transactionArrayList, getActivity(), transaction, splitFlag, this);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a local broadcast with action 'emi' and shows a snackbar with glselectedCount. It then
     * clears the original's temporary record and schedules finishFromHost one second later. Any
     * pending finish is removed first, so repeated calls leave a single delayed finish.
     */
    private void showSnackBarAndFinish() {

        Intent i = new Intent("emi");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

        if(splitFlag!=2){
            Snackbar.make(emi_fragment, "Transaction splitted into " + glselectedCount + " parts", Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(emi_fragment, glselectedCount + " EMIs Added", Snackbar.LENGTH_LONG).show();
        }

        if (transaction != null) {
            Utils.deleteTempSMS(getContext(), transaction.getSmsId(), transaction.getSmsId2(), "CTOEMI:" + transaction.getId());
        }

        finishHandler.removeCallbacks(finishAfterSnackBarRunnable);
        finishHandler.postDelayed(finishAfterSnackBarRunnable, 1000);
    }

    /**
     * First count button: 3 installments in EMI mode, 2 rows otherwise.
     */
    private void applyThreeMonths(View view){
        threeMonthButton.setBackgroundResource(R.drawable.circle_filled);
        threeMonthButton.setTextColor(getContext().getResources().getColor(R.color.WhiteAlways));

        sixMonthButton.setBackgroundResource(R.drawable.circle_border);
        sixMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        nineMonthButton.setBackgroundResource(R.drawable.circle_border);
        nineMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        tweleveMonthButton.setBackgroundResource(R.drawable.circle_border);
        tweleveMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        customMonths.setText("");
        mListTitle.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));
        if (splitFlag==2) {
            mListTitle.setText("Following " + "3 EMIs/Installments will be added");
            firstEmiDate.setVisibility(View.VISIBLE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshEMIList(3);
        } else if(splitFlag==1){
            mListTitle.setText("Following " + "2 expenses will be added");
            firstEmiDate.setVisibility(View.GONE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshTrxnList(2);
        } else {
            mListTitle.setText("Following " + "2 expenses will be added");
            firstEmiDate.setVisibility(View.GONE);
            mListTitle.setVisibility(View.VISIBLE);
            refreshGroupList(2);
            // Group mode takes two equal units as its share basis; for example, 100 gives a unit
            // of 50 for changeDistribution.
            currentShareUnit = transaction.getAmount()/2;
            currentUnits = 2;
        }


    }

    /**
     * Shows the list and its title and either collapses or expands the option area. The refresh
     * methods pass false, so the options fold away once rows exist, and the expand label then
     * offers the opposite action. The date label appears only in EMI mode.
     */
    private void expandedView(boolean expand){
        mRecyclerView.setVisibility(View.VISIBLE);
        mListTitle.setVisibility(View.VISIBLE);

        if(splitFlag==2) {
            firstEmiDate.setVisibility(View.VISIBLE);
        } else{
            firstEmiDate.setVisibility(View.GONE);
        }
        this.expand.setVisibility(View.VISIBLE);
        if(!expand){
            emiOptionContainer.setVisibility(View.GONE);
            cbLL.setVisibility(View.GONE);
            internalContainer.setVisibility(View.GONE);
            this.expand.setText("show options");
        } else {
            emiOptionContainer.setVisibility(View.VISIBLE);
            cbLL.setVisibility(View.VISIBLE);
            internalContainer.setVisibility(View.VISIBLE);
            this.expand.setText("hide options");
        }
    }

    /**
     * Relabels the count buttons for the current mode: 3/6/9/12 for EMIs and 2/3/4/5 otherwise,
     * matching the counts their handlers build. It then clears the highlights, the custom field
     * and the draft list, and hides the list until a new count is picked.
     */
    private void refershInputViews(){
        if (splitFlag == 2) {
            threeMonthButton.setText("3");
            sixMonthButton.setText("6");
            nineMonthButton.setText("9");
            tweleveMonthButton.setText("12");
        }
        else {
            threeMonthButton.setText("2");
            sixMonthButton.setText("3");
            nineMonthButton.setText("4");
            tweleveMonthButton.setText("5");
        }

        tweleveMonthButton.setBackgroundResource(R.drawable.circle_border);
        tweleveMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        threeMonthButton.setBackgroundResource(R.drawable.circle_border);
        threeMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        sixMonthButton.setBackgroundResource(R.drawable.circle_border);
        sixMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        nineMonthButton.setBackgroundResource(R.drawable.circle_border);
        nineMonthButton.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));

        customMonths.setText("");
        mRecyclerView.setVisibility(View.GONE);
        transactionArrayList.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Remembers the row and opens the category picker with that row's current category. The picked
     * value is applied in onCategoryItemClick to the row at selectedIndex.
     */
    public void updateCategory(int position) {
        selectedIndex = position;
        CategoryPickerFragment categoryPickerFragment = CategoryPickerFragment.newInstance(transactionArrayList.get(position).getCategory());
        categoryPickerFragment.show(getActivity().getSupportFragmentManager(),"categoryPicker");
    }

    /**
     * Sets the picked category on the remembered row. It then copies every non-empty adapter name
     * into its row's note before a new adapter replaces the old one, because the replacement is
     * built only from transactionArrayList and the original. The adapter's personNames must hold
     * at least as many entries as the list.
     */
    public void onCategoryItemClick(String category) {
        transactionArrayList.get(selectedIndex).setCategory(category);
        for(int i=0;i<transactionArrayList.size();i++) {

            if(!mAdapter.personNames[i].isEmpty()) {
                transactionArrayList.get(i).setNote(mAdapter.personNames[i]);
            }
        }
        mAdapter = null;
        mAdapter = new ConvertToEMIAdapter(transactionArrayList, getActivity(), transaction, splitFlag, this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Opens the amount picker for one row. The current amount is prefilled with its currency
     * symbol and at most two decimals, so 33.333334 shows as 33.33 and 50.0 as 50. A zero amount
     * leaves the field empty.
     */
    public void updateAmount(int position) {

        selectedIndex = position;
        AmountPickerFragment amountPickerFragment = new AmountPickerFragment();
        Bundle bundle = new Bundle();

        NumberFormat df = new DecimalFormat("########.##");

        if (transactionArrayList.get(position).getAmount() != 0) {
            bundle.putString("amount", Utils.getCurrencySymbol(transactionArrayList.get(position).getCurrency()) + df.format(transactionArrayList.get(position).getAmount()));
        }
        bundle.putString("title", "Amount");
        bundle.putString("calledFrom","EMIFragment");
        amountPickerFragment.setArguments(bundle);

        amountPickerFragment.show(getActivity().getSupportFragmentManager(),"amountPicker");

    }

    /**
     * Applies a picked amount to the remembered row and ignores values above the original total.
     * The currency-neutral amount follows the original's ratio: a total of 100 with a neutral
     * amount of 80 gives 0.8, so entering 30 stores 30 and 24.
     */
    public void updateAmountFromPicker(String amountFromPicker){

        int i;


        if(Utils.parseAmountForPicker(amountFromPicker)>transaction.getAmount()){
            return;
        }

        float conversionFactor = transaction.getCurrencyNeutralAmount()/transaction.getAmount();

        transactionArrayList.get(selectedIndex).setAmount(Utils.parseAmountForPicker(amountFromPicker));
        transactionArrayList.get(selectedIndex).setCurrencyNeutralAmount(Utils.parseAmountForPicker(amountFromPicker)*conversionFactor);
        // Before the adapter is rebuilt, names and reimbursable boxes are copied from it into the
        // rows. Group rows after the first get the original note plus '  @' and the name, while
        // the other modes take the name alone.
        for(i=0;i<transactionArrayList.size();i++){
            if(i!=0 && splitFlag==0) {
                transactionArrayList.get(i).setNote(transaction.getNote() + "  @" + mAdapter.personNames[i]);
            } else if(splitFlag!=0){
                transactionArrayList.get(i).setNote(mAdapter.personNames[i]);
            }

            if(splitFlag==0 && i!=0){
                if(mAdapter.reimburseStatus[i]){
                    transactionArrayList.get(i).setReimbursable(2);
                } else {
                    transactionArrayList.get(i).setReimbursable(1);
                }
            }

        }
        // With exactly two rows, the other row takes the remainder, so entering 30 of 100 leaves
        // 70. With more rows the others keep their amounts, and checkTotalMatching reports any
        // gap.
        if(transactionArrayList.size()==2){
            if(selectedIndex==0) {
                transactionArrayList.get(1).setAmount(transaction.getAmount() - Utils.parseAmountForPicker(amountFromPicker));
                transactionArrayList.get(1).setCurrencyNeutralAmount((transaction.getAmount() - Utils.parseAmountForPicker(amountFromPicker))*conversionFactor);
            } else {
                transactionArrayList.get(0).setAmount(transaction.getAmount() - Utils.parseAmountForPicker(amountFromPicker));
                transactionArrayList.get(0).setCurrencyNeutralAmount((transaction.getAmount() - Utils.parseAmountForPicker(amountFromPicker))*conversionFactor);
            }

        }

        checkTotalMatching();
        mAdapter = null;
        mAdapter = new ConvertToEMIAdapter(transactionArrayList, getActivity(), transaction, splitFlag,this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Hides the soft keyboard for whichever view holds focus as the fragment goes away. Without an
     * activity or a focused view there is nothing to hide.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        // Removing the delayed finish here stops finishFromHost from running after the view is
        // gone; that method also checks isAdded itself.
        finishHandler.removeCallbacks(finishAfterSnackBarRunnable);
        super.onDestroyView();
    }

    /**
     * Opens the picker at the current first-installment date as a child fragment, passing
     * 'firstEmiDate' as its purpose.
     */
    private void showFirstEmiDatePicker(View view) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedTimeInMillis);
        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance("firstEmiDate", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        datePickerFragment.show(getChildFragmentManager(), "datePicker");
    }

    /**
     * Stores the picked date as the new start, updates the label and rebuilds the installments
     * with glselectedCount. The purpose string is not checked. If no count above one has been
     * chosen yet, only the start date and label change, though the toast is still shown.
     */
    @Override
    public void onDateSelected(long timeInMillis, String purpose) {
        selectedTimeInMillis = timeInMillis;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yy", Locale.getDefault());
        String date = simpleDateFormat.format(new Date(selectedTimeInMillis));
        firstEmiDate.setText(date);
        refreshEMIList(glselectedCount);

        Utils.showToastLong(getContext(),"Transaction date adjusted for all installments");
    }

    /**
     * Group-mode share toggle. The total is treated as currentUnits equal units, and each row's
     * unit count is its amount divided by the old unit, rounded. Checking adds a unit to row pos
     * and re-divides by currentUnits+1; unchecking removes one and divides by currentUnits-1. For
     * example, with 100 over 4 rows the unit is 25, and checking row 1 gives 20, 40, 20, 20;
     * unchecking it instead gives 33.33 for three rows and 0 for row 1.
     */
    public void changeDistribution(int pos, boolean checked) {
        float conversionFactor = transaction.getCurrencyNeutralAmount()/transaction.getAmount();
        float sumTotal = transaction.getAmount();
        float pivotAmount = transaction.getAmount()/currentUnits;
        float updatedAmount;
        int factor;

        // A zero or negative total leaves the rows untouched.
        if(pivotAmount<=0){
            //dont divide anything
            return;
        }

        if(checked) {
            updatedAmount = transaction.getAmount()/(currentUnits+1);
        } else {
            // At a single unit, removing another would leave no divisor, so the call returns
            // without changes.
            if(currentUnits<=1){
                //dont divide anything
                return;
            }
            updatedAmount = transaction.getAmount()/(currentUnits-1);
        }

        for(int i=0;i<transactionArrayList.size();i++){
            // Rounding recovers whole unit counts despite float drift, so 33.333332 over a unit of
            // 33.333332 gives 1. A row already at 0 stays at 0 unless it is the toggled row.
            factor = Math.round(transactionArrayList.get(i).getAmount()/pivotAmount);

            if(i==pos) {
                if (checked) {
                    factor = factor + 1;
                } else {
                    factor = factor - 1;
                }
            }

            transactionArrayList.get(i).setAmount(updatedAmount*factor);
            transactionArrayList.get(i).setCurrencyNeutralAmount(updatedAmount*factor*conversionFactor);

            // Rows after the first get '  @name' appended to the original note, unless the
            // adapter's name already starts with that prefix. They take their reimbursable value
            // from the adapter, as on save.
            if(i!=0){
                //retrieve name and update to the trasaction note
                if(!mAdapter.personNames[i].isEmpty()) {
                    if(!mAdapter.personNames[i].startsWith(transaction.getNote()+"  @")) {
                        transactionArrayList.get(i).setNote(transaction.getNote() + "  @" + mAdapter.personNames[i]);
                    }
                }

                if(mAdapter.reimburseStatus[i]){
                    transactionArrayList.get(i).setReimbursable(2);
                } else {
                    transactionArrayList.get(i).setReimbursable(1);
                }

            }
        }
        // currentUnits changes only after every row has used the old value for its rounding.
        if(checked) {
            currentUnits++;
        } else {
            currentUnits--;
        }
        checkTotalMatching();
        mAdapter = null;

        mAdapter = new ConvertToEMIAdapter(transactionArrayList, getActivity(), transaction, splitFlag,this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();


    }

    /**
     * Expands the options when they are currently hidden and collapses them otherwise.
     */
    private void toggleOptionsVisibility(View view) {

        expandedView(emiOptionContainer.getVisibility() != View.VISIBLE);
    }

    /**
     * Sums the draft rows and compares the result with the original total, allowing 0.005 either
     * way. On a mismatch the title turns red and shows the sum rounded to three places, so rows of
     * 30 and 60 against 100 show 90.0. Otherwise the normal count title returns in the default
     * colour.
     */
    private void checkTotalMatching(){
        int i;
        float total = 0;
        for(i=0;i<transactionArrayList.size();i++){
            total += transactionArrayList.get(i).getAmount();
        }
        if(total > transaction.getAmount()+0.005 || total < transaction.getAmount()-0.005){

            mListTitle.setTextColor(getContext().getResources().getColor(R.color.red_alert));
            total = new BigDecimal(total).setScale(3, RoundingMode.HALF_UP).floatValue();
            mListTitle.setText("Sum of splitted transactions' ( "+ total +" ) is not matching with original transaction amount ( "+transaction.getAmount()+" )");
        } else {
            mListTitle.setTextColor(getContext().getResources().getColor(R.color.TextColorSub));
            if(splitFlag==2) {
                mListTitle.setText("Following " + transactionArrayList.size() + " EMIs/Installments will be added");
            } else {
                mListTitle.setText("Following " + transactionArrayList.size() + " expenses will be added");
            }
        }
    }
}
