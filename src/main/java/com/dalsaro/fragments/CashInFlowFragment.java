/*
 * Shows the cash-in-hand screen: cash inflow entries and cash expense transactions for one month
 * or for all months, with their totals and the remaining balance. The user picks the month through
 * the spinner and arrow controls owned by HomeActivity, which onCreateView wires to this fragment.
 * onStart loads the month held in the fragment arguments. Later spinner selections reload both
 * lists and write the new choice back into those arguments, so the next onStart shows the same
 * month. Month and year sit in shared fields used by the loaders, the click handlers and the
 * seen-flag updates, which mark shown entries as seen in the database when the user changes month,
 * clicks, or leaves the screen.
 */
package com.dalsaro.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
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
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.adapter.AllExpensesAdapter;
import com.dalsaro.adapter.CashInFlowAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.Utils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own click listener for the two collapsible list headers and the add button, and as
 * the item click and long-click callback for both list adapters.
 */
public class CashInFlowFragment extends Fragment implements View.OnClickListener, OnItemClickListener.OnItemClickCallback, OnItemLongClickListener {

    private ImageView mExpandedRVIndicator, mExpandedRVIndicatorCashInHand;
    private RecyclerView mCashInHandRecyclerView, mAlltransactionRecyclerView;
    /**
     * Cash inflow rows currently shown. Each load replaces it with a new list object, so the
     * adapter is rebuilt after every reload.
     */
    public List<CashInFlow> cashInFlowList;
    /**
     * Current month and year from Utils.getUpdatedMonthYear, read as arr[0] month and arr[1] year.
     * The newest spinner label is built from it, and the carry-forward link is hidden when this
     * month is shown.
     */
    private int[] arr;
    private float totalCashInHand;
    private TextView txt_remaining_cash_in_flow_value, txt_cash_in_flow_value, txt_carry_forwaed, txt_cash_expenses_value;
    private String defCurrency;
    public ArrayList<Transaction> transactionArrayList;
    private boolean isCashListExpanded;
    /**
     * Static, so every instance shares it and the most recent newInstance call sets it.
     * onCreateView builds totalMonths + 1 month labels from it.
     */
    private static int totalMonths;
    /**
     * True from onCreateView until the spinner's first selection callback, which it suppresses
     * because onStart already loads that data.
     */
    private boolean isFirstCreate;
    private Spinner monthSpinner;
    private TextView help_text, dummyTV, increaseMonthTV, decreaseMonthTV;
    private SwitchCompat cih_expense_sw;
    /**
     * Spinner labels: index 0 is "All Months", index 1 the current month, and higher indexes older
     * months, each written as month name, a space, then the year.
     */
    private ArrayList<String> monthYearArrayList;
    /**
     * Month and year on screen. In All Months mode they keep the last single month and are still
     * passed to the loaders, whose local queries ignore them in that mode.
     */
    private int month, year;
    private CashInFlowAdapter mCashInHandAdapter;
    private AllExpensesAdapter allExpensesAdapter;
    public ArrayList<Integer> seenCIHArrayList;
    /**
     * Values collected for updateSeenFlagInTransactionTable. onPause and updateUnseenFlagInDB
     * write them to the database and then empty the list.
     */
    public ArrayList<Integer> seenTrxnArrayList;
    /**
     * Set after a spinner change. updateUnseenFlagInDB does nothing until it is true, and resets
     * it once the flags are written.
     */
    public boolean seenTrxnFlag = false;
    String currencySymbol;

    /**
     * Read from preferences in onResume and applied to the three amount views.
     */
    private boolean privacyBlurEnabled = false;

    /**
     * Loads cash inflow rows newest first. In all-records mode no filter is applied. Otherwise
     * rows must match the given month and year, must not be of type "Unknown Income", must not be
     * dated after the current clock, and must have fo false. The result is stored in
     * cashInFlowList as well as returned, and on SQLException the list held before the call is
     * returned unchanged.
     */
    private List<CashInFlow> fetchCashInFlowDataFromDB(int month, int year, boolean isShowAllRecord) {
        QueryBuilder<CashInFlow, Integer> queryBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getCashInFlowDao().queryBuilder();
        try {
            queryBuilder.orderBy("time_in_millis", false);
            if (!isShowAllRecord) {
                queryBuilder.where().eq("custom_month", month).and().eq("custom_year", year).and().ne("type", "Unknown Income").and()
                        .le("time_in_millis", System.currentTimeMillis()).and().eq("fo", false);
            }
            cashInFlowList = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cashInFlowList;

    }

    /**
     * Loads cash expense transactions newest first. They are always restricted to bank_name
     * "Cash", to time_in_millis no later than now and to fo false; month mode also matches
     * custom_month and custom_year. Returns null when the query throws SQLException.
     */
    private List<Transaction> fetchTransactionDataFromDB(int month, int year, boolean isShowAllRecord) {
        QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransactionDao().queryBuilder();
        try {
            Calendar calendar = Calendar.getInstance();
            queryBuilder.orderBy("time_in_millis", false);
            if (isShowAllRecord) {
                queryBuilder.where().eq("bank_name", "Cash").and().le("time_in_millis", calendar.getTimeInMillis())
                        .and().eq("fo", false);
            } else {
                queryBuilder.where().eq("bank_name", "Cash")
                        .and().eq("custom_month", month).and().eq("custom_year", year)
                        .and().le("time_in_millis", calendar.getTimeInMillis())
                        .and().eq("fo", false);
            }
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Applying Window Insets to only bottom of the list
     */
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {

        // Only the bottom system bar inset is used. It becomes the height of the spacer view
        // dummyTV, so the last list rows stay above the navigation bar.
        Insets innerPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        ((HomeActivity) getActivity()).hideEdgeToEdgeTop(false);

        dummyTV.getLayoutParams().height = innerPadding.bottom;
        dummyTV.requestLayout();

        // Insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    /**
     * Stores month, year, diffInMonth and the all-months flag as arguments, read later by onStart,
     * onPause and onItemLongClick. It also sets the static totalMonths to the database month count
     * when that exceeds 6, otherwise to diffInMonth. For example, a count of 10 gives 10, while a
     * count of 4 with diffInMonth 5 gives 5.
     */
    public static CashInFlowFragment newInstance(int month, int year, boolean isShowAll, int diffInMonth) {
        CashInFlowFragment fragment = new CashInFlowFragment();
        Bundle args = new Bundle();
        args.putInt("month", month);
        args.putInt("year", year);
        args.putInt("diffInMonth", diffInMonth);
        args.putBoolean("isShowAllTransaction", isShowAll);
        fragment.setArguments(args);
        //get total months count
        int monthCount = 0;
        // The new fragment is not attached yet here. Any exception leaves monthCount at 0, so
        // diffInMonth is used.
        try {
            monthCount = DatabaseManager.getDataBaseManager(fragment.getContext()).getTotalMonthCount();
        } catch (Exception e) {
        }
        totalMonths = (monthCount > 6) ? (monthCount) : diffInMonth;
        return fragment;
    }

    /**
     * Shows fragmentObject in containerID under tag. If a fragment with that tag already exists,
     * the back stack is popped back to the entry named tag (flag 0 keeps that entry) instead of
     * stacking a second copy. Otherwise the container is replaced with a slide animation, and the
     * change is recorded on the back stack under the same tag so back navigation returns here.
     */
    public void letsHaveSomeTransactions(int containerID, Fragment fragmentObject, String tag) {
        try {
            if (getActivity().getSupportFragmentManager().findFragmentByTag(tag) == null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.pull_in_right, R.anim.pull_out_left);
                ft.replace(containerID, fragmentObject, tag);
                ft.addToBackStack(tag);
                ft.commit();

            } else {
                getActivity().getSupportFragmentManager().popBackStack(tag, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are reported through UpdateServerFlags with a fixed code prefix followed by
            // the exception text.
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION 21a: " + e.toString());
        }


    }

    /**
     * Clears the toolbar title because onCreateView puts the month spinner in the action bar.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((HomeActivity) getActivity()).updateToolbarTitle("");
    }

    /**
     * The first header toggles the cash inflow list and records the state in isCashListExpanded,
     * which onCreateView reapplies. The second header toggles the expense list without storing its
     * state. The add button opens AddExpenseActivity for the month and year on screen. After any
     * of these, pending seen flags are flushed.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.atm_frag_total_holder) {
            if (mCashInHandRecyclerView.getVisibility() == View.VISIBLE) {
                isCashListExpanded = false;
                mExpandedRVIndicator.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_down_black_18dp));
                mCashInHandRecyclerView.setVisibility(View.GONE);
            } else {
                isCashListExpanded = true;
                mExpandedRVIndicator.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_up_black_18dp));
                mCashInHandRecyclerView.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.atm_frag_cash_in_hand_holder) {
            if (mAlltransactionRecyclerView.getVisibility() == View.VISIBLE) {
                mExpandedRVIndicatorCashInHand.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_down_black_18dp));
                mAlltransactionRecyclerView.setVisibility(View.GONE);
            } else {
                mExpandedRVIndicatorCashInHand.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_up_black_18dp));
                mAlltransactionRecyclerView.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.floating_icon) {
            Intent intent = new Intent(getActivity(), AddExpenseActivity.class);
            intent.putExtra("atmTransactionsFragment", "atmTransactionsFragment");
            intent.putExtra("month", month);
            intent.putExtra("year", year);
            startActivity(intent);
        }

        updateUnseenFlagInDB();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isFirstCreate is set before the spinner listener is attached, so the spinner's first
        // selection callback is ignored.
        View v = inflater.inflate(R.layout.fragment_cash_in_flow_1, container, false);
        setHasOptionsMenu(true);
        isFirstCreate = true;

        defCurrency = Utils.getConfiguredCurrency(getContext());
        seenCIHArrayList = new ArrayList<>();
        seenTrxnArrayList = new ArrayList<>();

        // Resolved once per view creation and prefixed to every amount shown.
        currencySymbol = Utils.getCurrencySymbol(defCurrency);

        LinearLayout mTotalBalRVHolder = (LinearLayout) v.findViewById(R.id.atm_frag_total_holder);
        LinearLayout mCashInHandRVHolder = (LinearLayout) v.findViewById(R.id.atm_frag_cash_in_hand_holder);
        mExpandedRVIndicator = (ImageView) v.findViewById(R.id.atm_frag_expanded_state_indicator);
        mExpandedRVIndicatorCashInHand = (ImageView) v.findViewById(R.id.atm_frag_expanded_state_indicator_cash_in_hand);
        FloatingActionButton mFAB = (FloatingActionButton) v.findViewById(R.id.floating_icon);
        mCashInHandRecyclerView = (RecyclerView) v.findViewById(R.id.atm_frag_total_rv);
        mAlltransactionRecyclerView = (RecyclerView) v.findViewById(R.id.atm_frag_cash_in_hand_transcations_rv);
        txt_cash_expenses_value = v.findViewById(R.id.txt_cash_expenses_value);
        txt_cash_in_flow_value = v.findViewById(R.id.txt_cash_in_flow_value);
        txt_remaining_cash_in_flow_value = v.findViewById(R.id.txt_remaining_cash_in_flow_value);
        txt_carry_forwaed = v.findViewById(R.id.txt_carry_forwaed);
        dummyTV = v.findViewById(R.id.dummyTV);
        help_text = v.findViewById(R.id.help_text);
        cih_expense_sw = v.findViewById(R.id.cih_expense_sw);
        // The preference stores the opposite of the switch: checked means cash in hand is counted
        // in reports, so the preference is false.
        boolean excludeCIHFlag = DataHolder.getInstance().getPreferences(getActivity()).getBoolean("prefExcludeCIHFromReports", false);

        cih_expense_sw.setChecked(!excludeCIHFlag);
        //Set - prefExcludeCIHFromReports  as !cih_expense_sw.isChecked() when it changes
        cih_expense_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes synchronously, so the widget refresh broadcast sent just after
                // reads the new value.
                DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("prefExcludeCIHFromReports", !isChecked).commit();

                String infoMessage = "";
                if (isChecked == false) {//user selected FALSE
                    infoMessage = "Your cash-in-hand amount WILL NOT be added in monthly total expense figure but cash expenses WILL be included.\n\nAt end of the month, you will be reminded to either mark the remaining cash-in-hand as spent in current month or carry forward to next month";
                } else {//user selects TRUE
                    infoMessage = "Your cash-in-hand amount WILL be added in monthly total expense figure but cash expenses WILL NOT be included.\n\nAt end of the month, you will be reminded to either mark the remaining cash-in-hand as spent in current month or carry forward to next month";
                }
                Utils.sendWidgetBroadcast(getContext()); //broadcast to refresh widget content
                //Show alert with option
                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                        .setMessage(infoMessage)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
        });

        //change in action bar
        if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
            ((HomeActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // These controls belong to HomeActivity, not to this layout, so onDestroyView hides them
        // and removes their listeners.
        monthSpinner = ((HomeActivity) getActivity()).monthSpinner;
        monthSpinner.setVisibility(View.VISIBLE);
        decreaseMonthTV = ((HomeActivity) getActivity()).decreaseMonthTV;
        decreaseMonthTV.setVisibility(View.VISIBLE);
        increaseMonthTV = ((HomeActivity) getActivity()).increaseMonthTV;
        increaseMonthTV.setVisibility(View.VISIBLE);
        // Index 0 is All Months and higher indexes are older months. The increase arrow moves one
        // index down to a newer month and stops at 0; the decrease arrow moves one index up and
        // stops at the last entry.
        increaseMonthTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (monthSpinner.getSelectedItemPosition() > 0) {
                    monthSpinner.setSelection(monthSpinner.getSelectedItemPosition() - 1);
                }
            }
        });
        decreaseMonthTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (monthSpinner.getSelectedItemPosition() < (monthSpinner.getCount() - 1)) {
                    monthSpinner.setSelection(monthSpinner.getSelectedItemPosition() + 1);
                }
            }
        });
        //month spinner - start
        Calendar instance = Calendar.getInstance();
        // The spinner counts back from the month Utils.getUpdatedMonthYear derives from the
        // current time, not from the calendar month.
        arr = Utils.getUpdatedMonthYear(getContext(), instance.getTimeInMillis(), instance.get(Calendar.MONTH), instance.get(Calendar.YEAR));
        //set up array for spinner
        monthYearArrayList = new ArrayList<>();
        // Resetting to epoch 0 before setting year and month clears the time-of-day fields, so
        // only the chosen date counts.
        instance.setTimeInMillis(0);
        instance.set(Calendar.YEAR, arr[1]);
        instance.set(Calendar.MONTH, arr[0]);
        instance.set(Calendar.DAY_OF_MONTH, 20); //SET WITHIN CYCLE

        // Adds totalMonths + 1 labels, newest first. With totalMonths 5 that is the current month
        // and the five before it; once All Months is inserted, the spinner holds seven entries.
        for (int i = totalMonths; i >= 0; i--) {
            monthYearArrayList.add(Utils.getMonth(instance.get(Calendar.MONTH)) + " " + instance.get(Calendar.YEAR));
            instance.add(Calendar.MONTH, -1);
        }
        //add all-months option
        monthYearArrayList.add(0, "All Months");
        //set adapter
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_month_spinner_item, monthYearArrayList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.row_month_item_dropdown); // The drop down view
        monthSpinner.setAdapter(spinnerArrayAdapter);
        //set up OnItemListener for spinner
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback only clears isFirstCreate, since onStart loads the same data.
                if (!isFirstCreate) {
                    final DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getActivity());
                    // Runs before month and year change, so pending flags are written for the
                    // month being left. seenTrxnFlag is then armed for the newly shown month.
                    updateUnseenFlagInDB();
                    seenTrxnFlag = true;

                    // Both lists are cleared first. cashInFlowList is then replaced by the query
                    // result, while transactionArrayList is refilled with addAll and stays the
                    // same object.
                    cashInFlowList.clear();
                    transactionArrayList.clear();
                    float sumOfCashInFlow = 0, sumOfCashExpenses = 0;
                    if (position > 0) {
                        // Labels read "<month name> <year>", so splitting on the space gives the
                        // name for Utils.getMonthIndex and the year for parseInt. A label that
                        // cannot be parsed falls back to the calendar's current month and year.
                        String date = monthYearArrayList.get(position);
                        String[] values = date.split(" ");
                        try {
                            month = Utils.getMonthIndex(values[0]);
                            year = Integer.parseInt(values[1]);
                            Bundle bundle = new Bundle();
                            bundle.putInt("month", month);
                            bundle.putInt("year", year);
                            bundle.putBoolean("isShowAllTransaction", false);
                            // Writing the choice into the arguments makes a later onStart reload
                            // this month instead of the one passed to newInstance.
                            getArguments().putAll(bundle);
                        } catch (NumberFormatException | IndexOutOfBoundsException e) {
                            month = Calendar.getInstance().get(Calendar.MONTH);
                            year = Calendar.getInstance().get(Calendar.YEAR);
                            e.printStackTrace();
                        }
                        cashInFlowList = fetchCashInFlowDataFromDB(month, year, false);
                        // A failed transaction query leaves the expense list empty instead of
                        // stopping the refresh.
                        try {
                            transactionArrayList.addAll(fetchTransactionDataFromDB(month, year, false));
                        } catch (Exception e) {
                        }
                        //total incoming cash
                        sumOfCashInFlow = dataBaseManager.fetchSumOfCashInFlow(month, year, false);
                        //total expenses
                        sumOfCashExpenses = dataBaseManager.fetchSumOfCashExpenses(month, year, false);
                        //update remaining cash in hand for given month/year
                        try {
                            // If this throws, totalCashInHand keeps its previous value.
                            totalCashInHand = dataBaseManager.fetchBalanceCashInFlow(month, year, false);
                        } catch (Exception e) {

                        }
                        // The carry-forward link appears only for a positive balance in a month
                        // other than the one in arr. For example, a balance of 500 in the previous
                        // month shows it, but the same balance in the current month hides it.
                        if (totalCashInHand > 0 && (arr[0] != month || arr[1] != year)) {
                            txt_carry_forwaed.setVisibility(View.VISIBLE);
                        } else {
                            txt_carry_forwaed.setVisibility(View.GONE);
                        }

                        txt_cash_in_flow_value.setText(currencySymbol + Utils.getAmountFormatted(getContext(),sumOfCashInFlow, defCurrency));
                        txt_cash_expenses_value.setText(currencySymbol + Utils.getAmountFormatted(getContext(),sumOfCashExpenses, defCurrency));
                        txt_remaining_cash_in_flow_value.setText(currencySymbol + Utils.getAmountFormatted(getContext(),totalCashInHand, defCurrency));
                    } else if (position == 0) {
                        txt_carry_forwaed.setVisibility(View.GONE);
                        cashInFlowList = fetchCashInFlowDataFromDB(month, year, true);
                        transactionArrayList.addAll(fetchTransactionDataFromDB(month, year, true));
                        //total incoming cash
                        sumOfCashInFlow = dataBaseManager.fetchSumOfCashInFlow(month, year, true);
                        //total expenses
                        sumOfCashExpenses = dataBaseManager.fetchSumOfCashExpenses(month, year, true);
                        //total - overall
                        totalCashInHand = dataBaseManager.fetchBalanceCashInFlow(month, year, true);
                        //update views
                        txt_cash_in_flow_value.setText(currencySymbol + Utils.getAmountFormatted(getContext(),sumOfCashInFlow, defCurrency));
                        txt_cash_expenses_value.setText(currencySymbol + Utils.getAmountFormatted(getContext(),sumOfCashExpenses, defCurrency));
                        txt_remaining_cash_in_flow_value.setText(currencySymbol + Utils.getAmountFormatted(getContext(),totalCashInHand, defCurrency));
                        Bundle bundle = new Bundle();
                        bundle.putInt("month", month);
                        bundle.putInt("year", year);
                        bundle.putBoolean("isShowAllTransaction", true);
                        getArguments().putAll(bundle);
                    }

                    /** Adapter for All recyclerview */
                    mCashInHandAdapter = new CashInFlowAdapter(cashInFlowList, getActivity(), CashInFlowFragment.this, CashInFlowFragment.this);
                    mCashInHandRecyclerView.setAdapter(mCashInHandAdapter);

                    /** Adapter for Expenses recyclerview */
                    allExpensesAdapter = new AllExpensesAdapter(transactionArrayList, getActivity(), CashInFlowFragment.this, CashInFlowFragment.this);
                    mAlltransactionRecyclerView.setAdapter(allExpensesAdapter);

                    //show appropriate help text
                    if(totalCashInHand > 0)
                        help_text.setText(Utils.fromHtml("Click on <font color='"+String.valueOf(ContextCompat.getColor(getContext(), R.color.AccentColor))+"'>+ button </font> to add Cash Expenses for above amount"));
                    else
                        help_text.setText(Utils.fromHtml("Click on <font color='"+String.valueOf(ContextCompat.getColor(getContext(), R.color.AccentColor))+"'>+ button </font> to add Cash Expenses"));
                } else {
                    isFirstCreate = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //month spinner - end
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Each RecyclerView needs its own layout manager, since one instance cannot be attached to
        // two views.
        LinearLayoutManager expensesLayoutManager = new LinearLayoutManager(getActivity());
        mCashInHandRecyclerView.setLayoutManager(layoutManager);
        mAlltransactionRecyclerView.setLayoutManager(expensesLayoutManager);

        mTotalBalRVHolder.setOnClickListener(this);
        mCashInHandRVHolder.setOnClickListener(this);
        mFAB.setOnClickListener(this);

        // isCashListExpanded survives view recreation on the same instance, so the inflow list
        // reopens the way the user left it. The expense list has no stored state.
        if (!isCashListExpanded) {
            mExpandedRVIndicator.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_down_black_18dp));
            mCashInHandRecyclerView.setVisibility(View.GONE);
        } else {
            mExpandedRVIndicator.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_keyboard_arrow_up_black_18dp));
            mCashInHandRecyclerView.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Asks DatabaseManager to refresh its graph table only when the fragment itself is destroyed,
     * not on each view teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DatabaseManager.getDataBaseManager(getContext()).refreshGraphTable();
    }

    /**
     * Restores the action bar title, then hides and unhooks the shared month controls so they
     * cannot call into this fragment after its views are gone. Finally it sends the updateBadge
     * and updateCIHBadge actions to local receivers.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
            ((HomeActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        monthSpinner.setVisibility(View.GONE); //hide month spinner
        increaseMonthTV.setVisibility(View.GONE); //hide month pick controls on home activity
        decreaseMonthTV.setVisibility(View.GONE);
        monthSpinner.setOnItemSelectedListener(null);
        increaseMonthTV.setOnClickListener(null);
        decreaseMonthTV.setOnClickListener(null);

        Intent intent = new Intent("updateBadge");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        Intent intent1 = new Intent("updateCIHBadge");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent1);
    }

    /**
     * Each row's view tag is a Boolean that is true for cash inflow rows. Inflow rows are
     * converted to Transaction objects, so either list reaches TransactionOverviewFragment through
     * DataHolder as a Transaction list, opened at the clicked position.
     */
    @Override
    public void onItemClicked(View view, int position) {
        boolean isCashInFlowItem = (Boolean) view.getTag();
        if (isCashInFlowItem) {
            //convert cih list to transaction list
            DataHolder.getInstance().setTransactionArrayList(Utils.convertCIHListToTransactions(cashInFlowList));
        } else {
            DataHolder.getInstance().setTransactionArrayList(transactionArrayList);
        }
        ((HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, TransactionOverviewFragment.newInstance(position), "expense_over_view");
        updateUnseenFlagInDB();
    }

    /**
     * Opens TransactionLineChartFragment as a dialog. Inflow rows pass their ATM reference with
     * fixed "Cash In Hand" labels; expense rows pass their note, "EXPENSE" and their category.
     * diffInMonth falls back to 5 when the argument is absent.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        boolean isCashInFlowItem = (Boolean) view.getTag();
        TransactionLineChartFragment dialog;
        if (isCashInFlowItem) {
            dialog = TransactionLineChartFragment.newInstance(cashInFlowList.get(position).getAtmRef(), "Cash In Hand", "Cash In Hand", getArguments().getInt("diffInMonth", 5));
        } else {
            dialog = TransactionLineChartFragment.newInstance(transactionArrayList.get(position).getNote(), "EXPENSE", transactionArrayList.get(position).getCategory(), getArguments().getInt("diffInMonth", 5));
        }
        dialog.show(getActivity().getSupportFragmentManager(), "transactionLineChartDialog");
    }


    /**
     * Writes seen flags when the screen goes to the background. Cash inflow flags follow the
     * spinner: at index 0 (All Months) every entry is marked, otherwise only those of month and
     * year. The collected transaction values are then written and the list emptied, so they are
     * not written again.
     */
    @Override
    public void onPause() {
        super.onPause();
        DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getActivity());
        boolean isShowAllTrxn = getArguments().getBoolean("isShowAllTransactions");
        dataBaseManager.updateSeenFlagInCashInFlowTable(month, year, isShowAllTrxn);
        //Check if we are under AllMonth mode if yes then update flag for all entries
        if(monthSpinner != null && monthSpinner.getSelectedItemPosition() == 0)
            dataBaseManager.updateSeenFlagInCashInFlowTable(month, year, true);
        else
            dataBaseManager.updateSeenFlagInCashInFlowTable(month, year, false);
        seenCIHArrayList.clear();

        dataBaseManager.updateSeenFlagInTransactionTable(seenTrxnArrayList);
        seenTrxnArrayList.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume, so a privacy setting changed elsewhere applies at once to the
        // three amounts.
        privacyBlurEnabled = DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false);
        Utils.makeTextViewBlur(txt_cash_in_flow_value, privacyBlurEnabled);
        Utils.makeTextViewBlur(txt_remaining_cash_in_flow_value, privacyBlurEnabled);
        Utils.makeTextViewBlur(txt_cash_expenses_value, privacyBlurEnabled);
    }

    /**
     * Reloads the view chosen in the arguments each time the fragment starts, so returning from
     * AddExpenseActivity or another fragment shows fresh totals. It then moves the spinner to the
     * matching entry; because isFirstCreate ignores the first selection callback, this does not
     * cause a second load.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(DataHolder.getInstance() == null){
            Utils.restartApp(getActivity(),"13"); //will restart app
        }

        float sumOfCashInFlow = 0, sumOfCashExpenses = 0;
        DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            month = bundle.getInt("month");
            year = bundle.getInt("year");

            //ADDING UNKNOWN INCOME TO MONTHLY INFLOW INCOME
            DatabaseManager.getDataBaseManager(getActivity()).updateUnknownIncome(getContext(),0, month, year);

            if (bundle.getBoolean("isShowAllTransaction")) {
                txt_carry_forwaed.setVisibility(View.GONE);
                cashInFlowList = fetchCashInFlowDataFromDB(month, year, true);
                // Copied into a new ArrayList so the spinner handler can clear and refill it in
                // place.
                transactionArrayList = new ArrayList<>(fetchTransactionDataFromDB(month, year, true));
                //total incoming cash
                sumOfCashInFlow = dataBaseManager.fetchSumOfCashInFlow(month, year, true);
                //total expenses
                sumOfCashExpenses = dataBaseManager.fetchSumOfCashExpenses(month, year, true);
                //total - overall
                totalCashInHand = dataBaseManager.fetchBalanceCashInFlow(month, year, true);
                monthSpinner.setSelection(0);
            } else {
                cashInFlowList = fetchCashInFlowDataFromDB(month, year, false);
                transactionArrayList = new ArrayList<>(fetchTransactionDataFromDB(month, year, false));
                //total incoming cash
                sumOfCashInFlow = dataBaseManager.fetchSumOfCashInFlow(month, year, false);
                //total expenses
                sumOfCashExpenses = dataBaseManager.fetchSumOfCashExpenses(month, year,false);
                //total remaining
                totalCashInHand = dataBaseManager.fetchBalanceCashInFlow(month, year, false);

                if (totalCashInHand > 0 && (arr[0] != month || arr[1] != year)) {
                    txt_carry_forwaed.setVisibility(View.VISIBLE);
                } else {
                    txt_carry_forwaed.setVisibility(View.GONE);
                }
                //update spinner
                String date = Utils.getMonth(month) + " " + year;
                try {
                    int index = monthYearArrayList.indexOf(date);
                    monthSpinner.setSelection(index >= 0 ? index : 0);
                } catch (IndexOutOfBoundsException e) {
                    monthSpinner.setSelection(0);
                    e.printStackTrace();
                }
            }
            /** Adapter for All recyclerview */
            mCashInHandAdapter = new CashInFlowAdapter(cashInFlowList, getActivity(), this, this);
            mCashInHandRecyclerView.setAdapter(mCashInHandAdapter);
            txt_cash_in_flow_value.setText(currencySymbol + Utils.getAmountFormatted(getContext(),sumOfCashInFlow, defCurrency));

            /** Adapter for Expenses recyclerview */
            allExpensesAdapter = new AllExpensesAdapter(transactionArrayList, getActivity(), this, this);
            mAlltransactionRecyclerView.setAdapter(allExpensesAdapter);

            txt_cash_expenses_value.setText(currencySymbol + Utils.getAmountFormatted(getContext(),sumOfCashExpenses, defCurrency));
            txt_remaining_cash_in_flow_value.setText(currencySymbol + Utils.getAmountFormatted(getContext(),totalCashInHand, defCurrency));

            //show appropriate help text
            if(totalCashInHand > 0)
                help_text.setText(Utils.fromHtml("Click on <font color='"+String.valueOf(ContextCompat.getColor(getContext(), R.color.AccentColor))+"'>+ button </font> to add Cash Expenses for above amount"));
            else
                help_text.setText(Utils.fromHtml("Click on <font color='"+String.valueOf(ContextCompat.getColor(getContext(), R.color.AccentColor))+"'>+ button </font> to add Cash Expenses"));
        }
        //setting click listener on carry forward
        txt_carry_forwaed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Math.round turns the float balance into a whole amount (1234.6 becomes 1235),
                // which is passed with the month and year shown.
                letsHaveSomeTransactions(R.id.fragmentContainer, CashForwardFragment.newInstance(Math.round(totalCashInHand), month, year), "inter_bank_expenses");
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registers the inset listener on the root view, so applyWindowInsets runs whenever system
        // bar insets are dispatched.
        super.onViewCreated(view, savedInstanceState);

        /** Applying bottom inset to the listview */
        ViewCompat.setOnApplyWindowInsetsListener(view, this::applyWindowInsets);
    }

    /**
     * Flushes seen flags only after a spinner change has set seenTrxnFlag. It writes the collected
     * transaction values, marks cash inflow entries seen in the database using the same All Months
     * rule as onPause, and sets isSeenByUser on every loaded row so the in-memory rows match the
     * database.
     */
    public void updateUnseenFlagInDB(){
        if(seenTrxnFlag){
            final DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getActivity());

            dataBaseManager.updateSeenFlagInTransactionTable(seenTrxnArrayList);
            //Check if we are under AllMonth mode if yes then update flag for all entries
            if(monthSpinner != null && monthSpinner.getSelectedItemPosition() == 0)
                dataBaseManager.updateSeenFlagInCashInFlowTable(month, year, true);
            else
                dataBaseManager.updateSeenFlagInCashInFlowTable(month, year, false);
            int cihListSize = cashInFlowList.size();
            for(int x=0; x< cihListSize;x++)
                cashInFlowList.get(x).setIsSeenByUser(true);
            seenTrxnFlag = false;
            seenTrxnArrayList.clear();
        }
    }

}
