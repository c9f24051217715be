/*
 * Shows one category's transactions for a chosen month, either as a sortable list or as a budget
 * summary drawn around a percentage circle. onStart reads the arguments and calls
 * fetchTransactionDataFromDB, which refills the shared transactionArrayList, sorts it by the
 * activity's sortOrder, totals it for the title and refreshes the adapter; onResume sorts again
 * and copies the list into the adapter's filtered list. The list or budget mode is kept in the
 * "categoryScreenBudgetMode" preference. A new budget comes in as a local broadcast whose amount
 * and category are passed through preferences and then written to the category table. The
 * category's transactions for the month are marked seen when the fragment stops or is hidden.
 */
package com.dalsaro.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.CategoryDetailsActivity;
import com.dalsaro.activities.SplashActivity;
import com.dalsaro.adapter.AllExpensesAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.customviews.CircleView;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CategoryDetailsFragment extends Fragment implements OnItemClickListener.OnItemClickCallback, OnItemLongClickListener {

    private CircleView budgetCircle;
    private TextView backButton;
    private ImageView listOptionImage;
    private ImageView budgetOptionImage;
    /**
     * Cleared each time the seen flags are written, in onStop and when the fragment becomes
     * hidden.
     */
    public ArrayList<Integer> seenTrxnArrayList;
    /**
     * Set from the "category" argument in onStart. It stays empty until then, and
     * setUserVisibleHint checks for that before it writes seen flags.
     */
    public String categoryName = "";
    /**
     * Turned into a month index with Utils.getMonthIndex for each query and seen-flag update.
     */
    public String selectedMonthName = "";
    /**
     * Refilled in place by fetchTransactionDataFromDB and handed to the adapter. Click callbacks
     * index it by adapter position, so its order must match the order the adapter shows.
     */
    public ArrayList<Transaction> transactionArrayList = new ArrayList<>();
    /**
     * Set to true when the fragment becomes visible and never set back to false here.
     */
    public boolean isVisibleToUser;

    public TextView categoryNameTV;
    private TextView unread_count_tv, no_data_available, no_data_available_currency;
    private RelativeLayout no_transaction_rellay, no_transaction_rellay_currency;

    private RecyclerView mRecyclerView;
    private LinearLayout budget_LL;
    private View lineview, lineview2;
    private TextView categoryBudgetText;
    // budget amount variables
    private TextView modify_budget;
    private TextView budget_information_title;
    private TextView budgeted_amount;
    private TextView budget_spent_amount;
    private TextView budget_remaining_amount;
    private TextView budget_remaining_amount_txt;
    private TextView budgeted_amount_txt;
    private TextView budget_spent_amount_txt;

    private ImageView sortIcon;
    /**
     * Centre of categoryBudgetText, measured once after layout. x still at 0 means it has not been
     * measured yet, which is what the layout listener checks.
     */
    private float x = 0;
    private float y = 0;
    /**
     * Kept so it can be unregistered when the view is recreated or the fragment is destroyed.
     */
    private BroadcastReceiver updateBudgetBroadcastReceiver;

    private AllExpensesAdapter mAdapter;
    /**
     * The default is replaced in onCreateView. updateTitle and updateVisibility read the
     * configured currency again into their own locals.
     */
    private String defCurrency = "INR";

    @Override
    public void onItemClicked(View v, int position) {
        // Only a tap on the row container opens the overview. The full list goes through
        // DataHolder so the overview can page from the tapped position.
        if (v.getId() == R.id.all_expense_view_container) {
            // open the transaction overview fragment
            DataHolder.getInstance().setTransactionArrayList(transactionArrayList);
            ((CategoryDetailsActivity) getActivity())
                    .letsHaveSomeTransactions(R.id.categoryDetailsHolder,
                            TransactionOverviewFragment.newInstance(position), "expense_over_view");
        }
    }

    @Override
    public void onItemLongClick(View v, int position) {
        // The chart dialog opens only for a positive amount, so a long press on a zero or negative
        // amount does nothing. It passes the note, category and the activity's diffInMonth.
        if (transactionArrayList.get(position).getAmount() > 0)
            TransactionLineChartFragment.newInstance(transactionArrayList.get(position).getNote(), "EXPENSE",
                    transactionArrayList.get(position).getCategory(),
                    ((CategoryDetailsActivity) getActivity()).diffInMonth)
                    .show(getActivity().getSupportFragmentManager(), "transactionLineChartDialog");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The currency is read on each view creation and used by the budget amount texts.
        defCurrency = Utils.getConfiguredCurrency(getContext());

        View v = inflater.inflate(R.layout.fragment_category_details, container, false);
        mRecyclerView = v.findViewById(R.id.categoryDetailsList);
        budget_LL = v.findViewById(R.id.budget_LL);
        categoryBudgetText = v.findViewById(R.id.category_budget_text);

        modify_budget = v.findViewById(R.id.modify_budget);
        // Opens the amount picker, whose result comes back through the budget broadcast registered
        // below.
        modify_budget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAmountPicker();
            }
        });
        // budget amount variables
        budget_information_title = v.findViewById(R.id.budget_information_title);
        budgeted_amount = v.findViewById(R.id.budgeted_amount);
        budget_spent_amount = v.findViewById(R.id.budget_spent_amount);
        budget_remaining_amount = v.findViewById(R.id.budget_remaining_amount);
        budget_remaining_amount_txt = v.findViewById(R.id.budget_remaining_amount_txt);
        budgeted_amount_txt = v.findViewById(R.id.budgeted_amount_txt);
        budget_spent_amount_txt = v.findViewById(R.id.budget_spent_amount_txt);
        lineview = v.findViewById(R.id.lineview);
        lineview2 = v.findViewById(R.id.lineview2);
        budgetCircle = v.findViewById(R.id.budgetCircle);

        try {

            // Any failure while wiring the back button is swallowed, so view creation goes on
            // without it.
            backButton = v.findViewById(R.id.backButton);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        getActivity().onBackPressed();
                    } catch (Exception e) {

                    }
                }
            });

        }
        catch (Exception e){

        }
        // This fragment is passed as both the click callback and the long-click callback.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new AllExpensesAdapter(transactionArrayList, getActivity(), this, this);
        mRecyclerView.setAdapter(mAdapter);
        unread_count_tv = v.findViewById(R.id.unread_count_tv);
        categoryNameTV = v.findViewById(R.id.categoryNameTV);
        no_data_available = v.findViewById(R.id.no_data_available);
        no_data_available_currency = v.findViewById(R.id.no_data_available_currency);
        no_transaction_rellay = v.findViewById(R.id.no_transaction_rellay);
        no_transaction_rellay_currency = v.findViewById(R.id.no_transaction_rellay_currency);
        sortIcon = v.findViewById(R.id.sortIcon);
        sortIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show sorting dialog here
                SortingDialogFragment.newInstance(((CategoryDetailsActivity) getActivity()).sortOrder)
                        .show(getActivity().getSupportFragmentManager(), "sortOrderPicker");
            }
        });

        listOptionImage = v.findViewById(R.id.listOptionImage);
        // Saves list mode first, so the next onResume does not bring the budget screen back.
        listOptionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // list option clicked
                DataHolder.getInstance().getPreferences(getContext()).edit()
                        .putBoolean("categoryScreenBudgetMode", false).apply();
                // Only the budget panel and the list are toggled here. The "no transaction"
                // layouts keep whatever visibility they had.
                budget_LL.setVisibility(View.GONE);mRecyclerView.setVisibility(View.VISIBLE);
                listOptionImage.setAlpha(1f);
                budgetOptionImage.setAlpha(0.5f);
                ImageViewCompat.setImageTintList(listOptionImage, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.dark_gray_color)));
                ImageViewCompat.setImageTintList(budgetOptionImage, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.dark_gray_color)));
            }
        });

        budgetOptionImage = v.findViewById(R.id.budgetOptionImage);
        // Budget mode is saved before the availability check. If the budget fragment is shown
        // instead, the next onResume still opens the budget screen, because onResume checks only
        // the mode flag.
        budgetOptionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // budget option clicked
                DataHolder.getInstance().getPreferences(getContext()).edit()
                        .putBoolean("categoryScreenBudgetMode", true).apply();
                if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("isBudgetAvailable", false))
                    setupBudgetScreen();
                else
                    Utils.showBudgetFragment(getActivity().getApplicationContext(), getActivity());
            }
        });

        // This action string has to match the sender's action. onReceive compares it again,
        // ignoring case.
        IntentFilter filter = new IntentFilter();
        filter.addAction("updateBudgetBAmountCategoryroadcast");

        // A fragment instance can create its view more than once. Removing the previous receiver
        // keeps just one registered, so a broadcast does not update the budget twice.
        if (updateBudgetBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(updateBudgetBroadcastReceiver);
        }
        updateBudgetBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("updateBudgetBAmountCategoryroadcast")) {
                    // The amount comes from the "updatedBudgetAmountStr" preference, defaulting to
                    // empty. updateBudgetAmount ignores it unless the category preference names
                    // this category.
                    updateBudgetAmount(DataHolder.getInstance().getPreferences(context).getString("updatedBudgetAmountStr", ""));
                }
            }
        };

        // Registered through the application context. LocalBroadcastManager is a process-wide
        // singleton, so onDestroy can reach the same instance through the activity.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(updateBudgetBroadcastReceiver, filter);

        return v;
    }

    @Override
    public void onDestroy() {
        if (updateBudgetBroadcastReceiver != null) {
            // Unregistering here, rather than on view destruction, matches the registration in
            // onCreateView together with the guard at its start.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateBudgetBroadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * The circle radius is half the parent's width less four 6dp margins. For example, a 600px
     * parent at density 2 gives h = 12 and radius (600 − 48) / 2 = 276. The fallback of 50 is used
     * only when categoryBudgetText is null.
     */
    private void drawBudgetCircle() {
        try {
            float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, getActivity().getResources().getDisplayMetrics());
            float midRadius = 50;
            if (categoryBudgetText != null)
                midRadius = (((View) categoryBudgetText.getParent()).getWidth() - (h*4))/2f;

            budgetCircle.setCircleRadiusInPixels(midRadius);
            // Uses the centre saved by the layout listener. Before that listener runs, x and y are
            // still 0.
            budgetCircle.setCirclePosition(x, y);
            float[] percentageArray = Utils.isBudgetExceeded(getActivity().getApplicationContext(),
                    DatabaseManager.getDataBaseManager(getActivity().getApplicationContext()), categoryName);
            // The percentage is truncated toward zero, so 87.9 becomes 87.
            long percentage = (long) percentageArray[2];
            budgetCircle.setPercentage(percentage);
            budgetCircle.isCircleForPie = true;
            budgetCircle.isClickable = true;
            budgetCircle.invalidate();

        } catch (Exception e) {
            // Any failure is reported through UpdateServerFlags with a short tag and the exception
            // text, not thrown.
            UpdateServerFlags update = new UpdateServerFlags(getContext(),null);
            update.prepareApiRequest("EXCEPTION CDF DBC: "+e);
        }
    }

    /**
     * Sizes are known only after layout, so the centre is taken from the first global-layout pass.
     */
    private void drawCustomViewsUsingObserver() {
        final TextView iv = categoryBudgetText;
        iv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The guard keeps the first measured centre. getX is relative to the parent, and
                // width / 2 is integer division: a view at x = 100 that is 201px wide gives x =
                // 100 + 100 = 200.
                if (x == 0) {
                    x = (iv.getX() + (iv.getWidth() / 2));
                    y = (iv.getY() + (iv.getHeight() / 2));

                    budgetCircle.setCategoryBudgetCircle(true);
                    budgetCircle.setBGCircle(true);
                    budgetCircle.isCircleForPie = true;
                    budgetCircle.isClickable = true;

                    // The circle is drawn now only if the budget panel is already showing.
                    // Otherwise setupBudgetScreen draws it later with the saved centre.
                    if (budget_LL.getVisibility() == View.VISIBLE)
                        drawBudgetCircle();
                }
                // Remove the listener afterwards
                iv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Does nothing unless the view is visible. The fade takes 1500 ms from opaque to clear with an
     * accelerating curve.
     */
    private void fadeOutAndHide(final TextView v) {
        if (v.getVisibility() == View.VISIBLE) {
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setDuration(1500);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    // Setting GONE at the end means the label also stops taking space once it has
                    // faded.
                    v.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            v.startAnimation(fadeOut);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the activity's current sortOrder on each resume. Values other than 0 to 3 leave
        // the order unchanged.
        int sortOrder = ((CategoryDetailsActivity) getActivity()).sortOrder;
        switch (sortOrder) {
            case 0:
                // sort according to highest amount first
                sortListAccordingToHighestAmountFirst();
                break;
            case 1:
                // sort according to lowest amount first
                sortListAccordingToLowestAmountFirst();
                break;
            case 2:
                // sort according to newest date first
                Utils.sortListAccordingToNewestDateFirst(transactionArrayList);
                break;
            case 3:
                // sort according to oldest date first
                sortListAccordingToOldestDateFirst();
                break;
        }
        // The adapter shows filteredArrayList, so the sorted list is copied into it before
        // notifying.
        mAdapter.filteredArrayList.clear();
        mAdapter.filteredArrayList.addAll(transactionArrayList);
        mAdapter.notifyDataSetChanged();

        // If the budget panel is already up, the list and both empty layouts stay hidden.
        // Otherwise the saved budget mode reopens it.
        if (budget_LL.getVisibility() == View.VISIBLE) {
            this.mRecyclerView.setVisibility(View.GONE);
            no_transaction_rellay.setVisibility(View.GONE);
            no_transaction_rellay_currency.setVisibility(View.GONE);
        } else {
            if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("categoryScreenBudgetMode", false))
                setupBudgetScreen();
        }
    }

    /**
     * Starts SplashActivity in a new task with clear-top and finishes the host activity.
     * fetchTransactionDataFromDB calls this when it hits a NullPointerException.
     */
    private void restartApp() {
        Intent mStartActivity = new Intent(getActivity(), SplashActivity.class);
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);
        getActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The layout listener is added before the data load so it catches the layout pass that
        // follows.
        drawCustomViewsUsingObserver();
        // "14" is the code handed to Utils.restartApp for this call site.
        if (DataHolder.getInstance() == null)
            Utils.restartApp(getActivity(), "14");

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            categoryName = bundle.getString("category");
            selectedMonthName = bundle.getString("selectedMonthName");
            Calendar calendar = Calendar.getInstance();
            int[] monthYear = Utils.getUpdatedMonthYear(getContext(), calendar.getTimeInMillis(),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
            // The budget toggle appears only when the selected month and the DataHolder year equal
            // the current month and year from Utils.getUpdatedMonthYear. For any other month both
            // toggles are hidden.
            if (monthYear[0] == Utils.getMonthIndex(selectedMonthName)
                    && monthYear[1] == DataHolder.getInstance().getYear())
                budgetOptionImage.setVisibility(View.VISIBLE);
            else {
                listOptionImage.setVisibility(View.INVISIBLE);budgetOptionImage.setVisibility(View.INVISIBLE);
            }
            fetchTransactionDataFromDB(categoryName, Utils.getMonthIndex(selectedMonthName),
                    DataHolder.getInstance().getYear());
            // When unseen transactions exist, the label shows the count, for example "3 new", and
            // the method returns with the label visible. Otherwise the label is hidden.
            long count = DatabaseManager.getDataBaseManager(getActivity()).fetchUnSeenTransactionCount(categoryName,
                    Utils.getMonthIndex(selectedMonthName), DataHolder.getInstance().getYear());
            if (count > 0) {
                unread_count_tv.setText(String.valueOf(count) +" new");
                return;
            }
            unread_count_tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks this category's month as seen whenever the fragment stops.
        DatabaseManager.getDataBaseManager(getActivity()).updateSeenFlagInTransactionTable(categoryName,
                Utils.getMonthIndex(selectedMonthName), DataHolder.getInstance().getYear());
        if (seenTrxnArrayList != null)
            seenTrxnArrayList.clear();
    }

    /**
     * Only hides the label. Passing true leaves it as it is.
     */
    public void setUnseenTitleVisibility(boolean visibility) {
        if (!visibility) {
            unread_count_tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean userVisibleHint) {
        super.setUserVisibleHint(userVisibleHint);
        // Writing seen flags needs a category name. The non-short-circuit & evaluates both sides,
        // which is harmless because categoryName starts as an empty string.
        if (!userVisibleHint & !categoryName.isEmpty()) {
            DatabaseManager.getDataBaseManager(getActivity()).updateSeenFlagInTransactionTable(categoryName,
                    Utils.getMonthIndex(selectedMonthName), DataHolder.getInstance().getYear());

            if (seenTrxnArrayList != null)
                seenTrxnArrayList.clear();
        }

        if (userVisibleHint) {
            isVisibleToUser = true;

            // The activity may be absent or have no action bar when the hint arrives, so both are
            // checked before setting the title.
            if (getActivity() != null &&
                    ((CategoryDetailsActivity) getActivity()).getSupportActionBar() != null) {
                ((CategoryDetailsActivity) getActivity()).getSupportActionBar().setTitle(categoryName);
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the category and month name as arguments, which onStart reads. mainCategory is not
     * put into the bundle.
     */
    public static CategoryDetailsFragment newInstance(String categoryName, int mainCategory, String selectedMonthName) {
        CategoryDetailsFragment fragment = new CategoryDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category", categoryName);
        bundle.putString("selectedMonthName", selectedMonthName);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Hides the list and both empty layouts and then fills the budget panel. The list toggle is
     * made visible again at half opacity, since onStart may have hidden it.
     */
    private void setupBudgetScreen() {
        budget_LL.setVisibility(View.VISIBLE);mRecyclerView.setVisibility(View.GONE);
        no_transaction_rellay.setVisibility(View.GONE);no_transaction_rellay_currency.setVisibility(View.GONE);

        updateBudgetListScreen();
        budgetOptionImage.setAlpha(1f);
        listOptionImage.setAlpha(0.5f);listOptionImage.setVisibility(View.VISIBLE);
        ImageViewCompat.setImageTintList(budgetOptionImage, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.dark_gray_color)));
        ImageViewCompat.setImageTintList(listOptionImage, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.dark_gray_color)));
    }

    private void showAmountPicker() {
        AmountPickerFragment amountPickerFragment = new AmountPickerFragment();
        Bundle bundle = new Bundle();
        // Index 1 of the returned array is used as the budget amount. A non-zero budget prefills
        // the picker truncated, so 2500.75 becomes "2500".
        float[] percentageArray = Utils.isBudgetExceeded(getContext(),
                DatabaseManager.getDataBaseManager(getContext()), categoryName);

        if (percentageArray[1] != 0) {
            bundle.putString("amount", "" + (int) percentageArray[1]);
        }
        bundle.putString("title", categoryName + " Budget Amount");
        // The category name is passed as "calledFrom". updateBudgetAmount applies a result only
        // when the "updatedBudgetCategoryStr" preference equals this categoryName.
        bundle.putString("calledFrom", categoryName);
        amountPickerFragment.setArguments(bundle);
        amountPickerFragment.show(getActivity().getSupportFragmentManager(), "amountPicker");
    }

    private void sortListAccordingToHighestAmountFirst() {
        if (transactionArrayList != null && transactionArrayList.size() > 1) {
            // Sorts by the absolute currency-neutral amount, largest first, so −300 comes before
            // 200. Equal magnitudes compare as 0.
            Collections.sort(
                    transactionArrayList,
                    new Comparator<Transaction>() {
                        @Override
                        public int compare(Transaction v1, Transaction v2) {
                            try {
                                if (Math.abs(v1.getCurrencyNeutralAmount()) == Math.abs(v2.getCurrencyNeutralAmount()))
                                    return 0;

                                return Math.abs(v1.getCurrencyNeutralAmount()) < Math.abs(v2.getCurrencyNeutralAmount()) ? 1 : -1;
                            } catch (Exception e) {
                                e.printStackTrace();
                                UpdateServerFlags update = new UpdateServerFlags(getActivity(),null);
                                update.prepareApiRequest("EXCEPTION sort: "+v1.getCurrencyNeutralAmount()+" "+
                                        v2.getCurrencyNeutralAmount()+" "+e);
                            }
                            return 1;
                        }
                    }
            );
        }
    }

    private void sortListAccordingToLowestAmountFirst() {
        if (transactionArrayList != null && transactionArrayList.size() > 1) {
            // Sorts by the absolute currency-neutral amount, smallest first. A failure only prints
            // the stack trace and returns 1.
            Collections.sort(
                    transactionArrayList,
                    new Comparator<Transaction>() {
                        @Override
                        public int compare(Transaction v1, Transaction v2) {
                            try {
                                if (Math.abs(v1.getCurrencyNeutralAmount()) == Math.abs(v2.getCurrencyNeutralAmount()))
                                    return 0;
                                return Math.abs(v1.getCurrencyNeutralAmount()) > Math.abs(v2.getCurrencyNeutralAmount()) ? 1 : -1;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 1;
                        }
                    }
            );
        }
    }

    private void sortListAccordingToOldestDateFirst() {
        if (transactionArrayList != null && transactionArrayList.size() > 1) {
            // Sorts by timeInMillis, earliest first. Equal times compare as 0.
            Collections.sort(
                    transactionArrayList,
                    new Comparator<Transaction>() {
                        @Override
                        public int compare(Transaction v1, Transaction v2) {
                            try {
                                if (v1.getTimeInMillis() == v2.getTimeInMillis())
                                    return 0;
                                return v1.getTimeInMillis() > v2.getTimeInMillis() ? 1 : -1;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 1;
                        }
                    }
            );
        }
    }

    private void updateBudgetListScreen() {
        try {
            // The array is used as [spent, budget, percent used].
            float[] percentageArray = Utils.isBudgetExceeded(getActivity(),
                    DatabaseManager.getDataBaseManager(getActivity()), categoryName);

            // set the budget amount ratio data
            drawBudgetCircle();
            // The percentage is truncated for the label, so 87.9 shows as "87%" over "used".
            categoryBudgetText.setText((int)percentageArray[2] + "%\nused");

            // A budget of zero or less counts as "not set". All amount rows and divider lines are
            // hidden and the button invites the user to set one.
            if (percentageArray[1] > 0) {
                // set budget amount related data

                budgeted_amount.setVisibility(View.VISIBLE);
                budget_spent_amount.setVisibility(View.VISIBLE);
                budget_remaining_amount.setVisibility(View.VISIBLE);
                budget_remaining_amount_txt.setVisibility(View.VISIBLE);
                budgeted_amount_txt.setVisibility(View.VISIBLE);
                budget_spent_amount_txt.setVisibility(View.VISIBLE);
                lineview.setVisibility(View.VISIBLE);
                lineview2.setVisibility(View.VISIBLE);
                modify_budget.setText("Edit Budget");

                budget_information_title.setText("Your " + categoryName + " budget");

                budgeted_amount.setText(Utils.getCurrencySymbol(defCurrency) +
                        Utils.getFormattedValue(getActivity(), (long) percentageArray[1]));

                budget_spent_amount.setText(Utils.getCurrencySymbol(defCurrency) +
                        Utils.getFormattedValue(getActivity(), (long) percentageArray[0]));

                // need to show the remaining balance amount
                int remainingTxt = (int) (percentageArray[1] - percentageArray[0]);
                if (remainingTxt < 0) {
                    budget_remaining_amount.setTextColor(ContextCompat.getColor(requireContext(), R.color.red_alert));
                    budget_remaining_amount_txt.setTextColor(ContextCompat.getColor(requireContext(), R.color.red_alert));
                    budget_remaining_amount_txt.setText("Overspent");
                    budget_remaining_amount.setText(Utils.getCurrencySymbol(defCurrency) +
                            Utils.getFormattedValue(getActivity().getApplicationContext(), -remainingTxt));
                } else {
                    budget_remaining_amount.setTextColor(ContextCompat.getColor(requireContext(), R.color.transaction_text_color));
                    budget_remaining_amount_txt.setTextColor(ContextCompat.getColor(requireContext(), R.color.transaction_text_color));
                    budget_remaining_amount_txt.setText("Safe to spend");
                    budget_remaining_amount.setText(Utils.getCurrencySymbol(defCurrency) +
                            Utils.getFormattedValue(getActivity().getApplicationContext(), remainingTxt));
                }
            } else {
                budgeted_amount.setVisibility(View.GONE);
                budget_spent_amount.setVisibility(View.GONE);
                budget_remaining_amount.setVisibility(View.GONE);
                budget_remaining_amount_txt.setVisibility(View.GONE);
                budgeted_amount_txt.setVisibility(View.GONE);
                budget_spent_amount_txt.setVisibility(View.GONE);
                lineview.setVisibility(View.GONE);
                lineview2.setVisibility(View.GONE);
                budget_information_title.setText("Your " + categoryName + " budget is not set");
                modify_budget.setText("Set your budget now");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTitle(int month, int year, float totalAmt) {
        String defCurrency = Utils.getConfiguredCurrency(getContext());
        String formattedAmount = "";
        // INR amounts use getFormattedValue. Every other currency goes through getAmountFormatted
        // with its code.
        if (defCurrency.equalsIgnoreCase("INR"))
            formattedAmount = Utils.getFormattedValue(getActivity().getApplicationContext(), totalAmt);
        else
            formattedAmount = Utils.getAmountFormatted(getActivity().getApplicationContext(), totalAmt, defCurrency);

        // With privacy blur on, the total is replaced by asterisks and only the currency symbol
        // stays. year % 100 keeps two digits without zero padding, so a year ending in 05 shows as
        // 5.
        if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false)) {// hide
            String title = Utils.getMonth(month) + "'" + year % 100 + "  ( " +
                    Utils.getCurrencySymbol(defCurrency) + "**** )";
            categoryNameTV.setText(title);
        } else {
            String title = Utils.getMonth(month) + "'" + year % 100 + "  ( " +
                    Utils.getCurrencySymbol(defCurrency) + formattedAmount + " )";
            categoryNameTV.setText(title);
        }
    }

    public void fetchTransactionDataFromDB(String categoryName, int monthValue, int year) {
        float totalAmount = 0;
        try {
            // The list is cleared first, so a failed query leaves it empty rather than stale.
            transactionArrayList.clear();
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getActivity());
            QueryBuilder<Transaction, Integer> queryBuilder = databaseManager
                    .getDatabaseHelper().getTransactionDao().queryBuilder();
            Calendar calendar = Calendar.getInstance();
            // The database orders newest first, but the switch below sorts again by the activity's
            // sortOrder.
            queryBuilder.orderBy("time_in_millis", false);
            try {
                // Only rows for this category, custom month and custom year with "fo" false are
                // kept. time_in_millis ≤ now drops future-dated transactions.
                queryBuilder.where().eq("category", categoryName)
                        .and().eq("fo", false)
                        .and().eq("custom_month", monthValue)
                        .and().eq("custom_year", year)
                        .and().le("time_in_millis", calendar.getTimeInMillis());

                List<Transaction> cursor = queryBuilder.query();
                transactionArrayList.addAll(cursor);
                int sortOrder = ((CategoryDetailsActivity) getActivity()).sortOrder;
                switch (sortOrder) {
                    case 0:
                        // sort according to highest amount first
                        sortListAccordingToHighestAmountFirst();
                        break;
                    case 1:
                        // sort according to lowest amount first
                        sortListAccordingToLowestAmountFirst();
                        break;
                    case 2:
                        // sort according to newest date first
                        Utils.sortListAccordingToNewestDateFirst(transactionArrayList);
                        break;
                    case 3:
                        // sort according to oldest date first
                        sortListAccordingToOldestDateFirst();
                        break;
                }

                // The total counts every listed transaction except in these cases. Reimbursable
                // ones are skipped. A cashback or refund mapped to a transaction in another custom
                // month or year is skipped. An expense mapped to a transaction in another month
                // also adds that transaction's amount.
                if (transactionArrayList != null) {
                    QueryBuilder<Transaction, Integer> qb = databaseManager
                            .getDatabaseHelper().getTransactionDao().queryBuilder();
                    for (Transaction model : transactionArrayList) {
                        if (model.getReimbursable() != 0) {
                            // Leave reimbursable transactions out of the total amount
                            continue;
                        }
                        else if ((model.getType().equalsIgnoreCase("CASHBACK") ||
                                model.getType().equalsIgnoreCase("REFUND")) &&
                                model.getMappedTrxnID() != -1) {
                            // One query builder is reused for each mapped lookup, so it has to be
                            // reset before each new where clause.
                            qb.reset();
                            qb.where().eq("id", model.getMappedTrxnID());
                            // A lookup that does not match exactly one row leaves the transaction
                            // counted normally.
                            if (qb.countOf() == 1) {
                                Transaction trxn = qb.queryForFirst();
                                if (trxn.getCustomMonth() != model.getCustomMonth() ||
                                        trxn.getCustomYear() != model.getCustomYear())
                                    continue;
                            }
                        } else if ((model.getType().equalsIgnoreCase("EXPENSE") ||
                                model.getType().equalsIgnoreCase("WALLET EXPENSE")) &&
                                model.getMappedTrxnID() != -1) {
                            qb.reset();
                            qb.where().eq("id", model.getMappedTrxnID());
                            if (qb.countOf() == 1) {
                                Transaction trxn = qb.queryForFirst();
                                if (trxn.getCustomMonth() != model.getCustomMonth() ||
                                        trxn.getCustomYear() != model.getCustomYear())
                                    totalAmount += trxn.getCurrencyNeutralAmount();
                            }
                        }

                        totalAmount += model.getCurrencyNeutralAmount();
                    }
                    // After sorting, cashback and refund rows are placed by
                    // Utils.adjustDisplayOrderForCashbackRefund, and the list is refilled in
                    // place.
                    ArrayList<Transaction> adjustedList = Utils.adjustDisplayOrderForCashbackRefund(transactionArrayList);
                    transactionArrayList.clear();
                    transactionArrayList.addAll(adjustedList);
                }

                queryBuilder.reset();
                // Emptiness is judged from the raw query result. With no rows the title shows only
                // month and year, and the empty message is shown.
                if (!(cursor.size() > 0)) {
                    categoryNameTV.setText(Utils.getMonth(monthValue) + "'" + year % 100);
                    updateVisibility(Utils.getMonth(monthValue), year, categoryName);
                } else {
                    updateTitle(monthValue, year, totalAmount);
                    updateVisibility();
                }

            } catch (SQLException ignored) {
            }
            mAdapter.notifyDataSetChanged();
        } catch (NullPointerException e) {
            e.printStackTrace();
            restartApp();
        }
    }

    public void updateBudgetAmount(String amount) {
        System.out.println(amount);
        // The update builder is created before the category check, but it is only run when the
        // broadcast targets this category.
        UpdateBuilder<Category, Integer> updateBuilder = DatabaseManager.getDataBaseManager(getContext())
                .getDatabaseHelper().getCategoryDao().updateBuilder();

        try {
            String categoryStr = DataHolder.getInstance().getPreferences(getContext())
                    .getString("updatedBudgetCategoryStr", "");
            // Both preferences are cleared before writing. A repeated broadcast then finds an
            // empty category and does nothing until new values are stored.
            if (categoryStr.equalsIgnoreCase(categoryName)) {
                // consider the broadcast is targeted to this fragment
                DataHolder.getInstance().getPreferences(getContext()).edit()
                        .putString("updatedBudgetAmountStr", "").apply();
                DataHolder.getInstance().getPreferences(getContext()).edit()
                        .putString("updatedBudgetCategoryStr", "").apply();

                // An empty amount becomes 0, which the budget panel shows as "not set".
                if (amount.isEmpty())
                    amount = "0";

                long updateAmount = 0;
                try {
                    // The amount is parsed as a float and truncated, so "1234.9" becomes 1234.
                    // Text that does not parse leaves 0, which clears the budget.
                    updateAmount = (long) Float.parseFloat(amount);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Every category row with this name gets the new budget.
                updateBuilder.where().eq("category", categoryName);
                updateBuilder.updateColumnValue("category_budget", updateAmount);
                updateBuilder.update();

                // update the data update flag value
                Utils.updateDataUpdateFlag(getContext());
                updateBudgetListScreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateUnseenTransactionFlag() {
        // The Handler uses the calling thread's looper. The 100 ms delay runs the fade after the
        // current message finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeOutAndHide(unread_count_tv);
            }
        }, 100);
    }

    public void updateVisibility(String month, int year, String category) {
        // INR and other currencies have separate empty layouts with the same label, for example
        // "No 'Food' transaction in " followed by the month and a two-digit year. Only the
        // matching layout is shown.
        mRecyclerView.setVisibility(View.GONE);
        String defCurrency = Utils.getConfiguredCurrency(getContext());
        if (defCurrency.equalsIgnoreCase("INR")) {
            String label = "No '" + category + "' transaction in " + month + "'" + year % 100;
            no_data_available.setText(label);
            no_transaction_rellay.setVisibility(View.VISIBLE);
        } else {
            String label = "No '" + category + "' transaction in " + month + "'" + year % 100;
            no_data_available_currency.setText(label);
            no_transaction_rellay_currency.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the list and hides both empty layouts, whichever currency layout was used.
     */
    public void updateVisibility() {
        mRecyclerView.setVisibility(View.VISIBLE);
        no_transaction_rellay.setVisibility(View.GONE);
        no_transaction_rellay_currency.setVisibility(View.GONE);
    }
}
