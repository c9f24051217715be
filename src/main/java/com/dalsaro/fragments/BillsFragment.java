/*
 * Shows the user's bills and subscriptions as two tabs in one screen, with one RecyclerView per
 * tab. A tab switch swaps which list is visible and recolours the header, the pill buttons and the
 * status bar. Bills are reloaded from DatabaseManager after their due and overdue statuses are
 * refreshed, then reordered and totalled. Subscriptions show the stored table at once, and an
 * AsyncTask rebuilds that table in the background and reloads the list. selectedTab lets onStart
 * and onResume restore whichever tab was open, and the "selectedBillPosition" preference carries a
 * clicked row's position so the next reload scrolls back to it.
 */
package com.dalsaro.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.adapter.BillsAdapter;
import com.dalsaro.adapter.SubscriptionAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.Utils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself with BillsAdapter as both the click and the long-click callback, so row taps
 * come back through onItemClicked.
 */
public class BillsFragment extends Fragment implements OnItemClickListener.OnItemClickCallback, OnItemLongClickListener {

    private RecyclerView mRecyclerView;
    private BillsAdapter mBillsAdapter;
    private RecyclerView mRecyclerViewSubscriptions;
    private SubscriptionAdapter mSubscriptionAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RelativeLayout no_transaction_rellay, topRL;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Rebuilt in place by fetchBillDataFromDB. The same instance is handed to DataHolder, so
     * positions sent to BillOverviewFragment index into this list in its sorted order.
     */
    private ArrayList<Bills> billsArrayList;
    private ArrayList<Subscriptions> subscriptionsArrayList;
    private ProgressBar progressBar;
    private Button billsBtn, subscriptionBtn;
    private TextView due_total_text, subs_help_text, dummyTV;
    private FloatingActionButton FAB;
    private TextView backTV;
    private CheckBox onlyDueBillsCheckBox;
    /**
     * Read by onStart to decide which tab to reload, and by onResume to pick the status bar
     * colour.
     */
    private int selectedTab = 0; // 0 for bills, 1 for subscriptions

    /**
     * Orders the later due time first. Any exception while reading either time makes the pair
     * compare as equal, so the sort still finishes.
     */
    private static int compareDueDateDescending(final Bills b1, final Bills b2) {
        try {
            return Long.compare(b2.getBillDueTimeInMillis(), b1.getBillDueTimeInMillis());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Orders the earlier due time first, with the same fallback of 0 on any exception.
     */
    private static int compareDueDateAscending(final Bills b1, final Bills b2) {
        try {
            return Long.compare(b1.getBillDueTimeInMillis(), b2.getBillDueTimeInMillis());
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * The "billID" argument is read in onStart. -1, which is also the fallback when it is absent,
     * means no bill should be opened automatically.
     */
    public static BillsFragment newInstance(int billID) {
        BillsFragment f = new BillsFragment();
        Bundle bdl = new Bundle();
        bdl.putInt("billID", billID);
        f.setArguments(bdl);
        return f;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bills_fragment, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        setHasOptionsMenu(true);
        mRecyclerView = view.findViewById(R.id.biller_recycler_view);
        topRL = view.findViewById(R.id.topRL);
        dummyTV = view.findViewById(R.id.dummyTV);
        FAB = view.findViewById(R.id.floating_icon);
        FAB.setOnClickListener(v -> openAddBill(v));
        backTV = view.findViewById(R.id.backTV);
        backTV.setOnClickListener(v -> onBackClicked(v));
        onlyDueBillsCheckBox = view.findViewById(R.id.onlyDueBillsChkbox);
        // The listener is attached only after this call, so restoring the saved state shows no
        // toast and does not reload.
        onlyDueBillsCheckBox.setChecked(DataHolder.getInstance().getPreferences(getContext()).getBoolean("DueBillsCB", false));
        onlyDueBillsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Utils.showToast(getContext(), "Showing only due bills");
            } else {
                Utils.showToast(getContext(), "Showing all bills");
            }
            // commit() writes synchronously, so the preference is already stored when the reload
            // on the next line runs.
            DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("DueBillsCB", isChecked).commit();
            fetchBillDataFromDB();
        });
        billsBtn = view.findViewById(R.id.billsBtn);
        // Clearing the tint lets the pill drawables set below show in their own colours rather
        // than being tinted by the button theme.
        billsBtn.setBackgroundTintList(null);
        billsBtn.setOnClickListener(v -> showBillsTab(v));
        due_total_text = view.findViewById(R.id.due_total_text);
        subs_help_text = view.findViewById(R.id.subs_help_text);
        subs_help_text.setOnClickListener(v -> {
            new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                    .setTitle("Subscription Manager")
                    .setMessage("Subscription manager helps you track all your subscriptions (e.g. Amazon Prime, Netflix, iTunes, Web" +
                            " Hosting etc) at one place.\nYou can save money by cancelling the subscriptions which are not in active use.\n\n" +
                            "Subscription manager detects your ongoing and past subscriptions based on auto-debit payments.\n\n" +
                            "Also you can add subscriptions manually by adding a hashtag '#subscription' to any of your transactions")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.ic_subscription_manager)
                    .show();
        });
        // Starts in the bills state: the subscription help link is hidden and the due total is
        // shown.
        subs_help_text.setVisibility(View.GONE);
        due_total_text.setVisibility(View.VISIBLE);
        subscriptionBtn = view.findViewById(R.id.subscriptionBtn);
        subscriptionBtn.setBackgroundTintList(null);
        // Switches to the subscriptions tab. It starts the refresh first, then hides the bill-only
        // controls, recolours the screen and swaps the lists. onStart also triggers this handler
        // through callOnClick when selectedTab is 1.
        subscriptionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show subscription list
                fetchSubscriptionDataFromDB();
                subs_help_text.setVisibility(View.VISIBLE);
                due_total_text.setVisibility(View.GONE);
                FAB.setVisibility(View.GONE);
                onlyDueBillsCheckBox.setVisibility(View.GONE);
                topRL.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.SubscriptionManagerColor));
                dummyTV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.SubscriptionManagerColor));
                ((HomeActivity) getActivity()).updateEdgeToEdgeTopColor(ContextCompat.getColor(getContext(), R.color.SubscriptionManagerColor));
                billsBtn.setBackgroundTintList(null);
                billsBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_pill_tab_inactive));
                billsBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_grey_500));
                billsBtn.setTypeface(billsBtn.getTypeface(), Typeface.NORMAL); // Not bold
                subscriptionBtn.setBackgroundTintList(null);
                subscriptionBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_pill_tab_active_subs));
                subscriptionBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.SubscriptionManagerColor));
                subscriptionBtn.setTypeface(subscriptionBtn.getTypeface(), Typeface.BOLD); // Bold

                // Must be set here so that a later onStart re-opens this tab instead of the bills
                // list.
                selectedTab = 1;
                mRecyclerView.setVisibility(View.GONE);
                mRecyclerViewSubscriptions.setVisibility(View.VISIBLE);
                // A new LinearLayoutManager is attached on every click, replacing any previous
                // one.
                mRecyclerViewSubscriptions.setLayoutManager(new LinearLayoutManager(getActivity()));

                Window window = getActivity().getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The transparent colour is overwritten at once by the next line, so the
                // subscription colour is what stays.
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.SubscriptionManagerColor));
            }
        });
        // Assigned after the click handler above is registered. That works because the handler
        // reads the field only when clicked.
        mRecyclerViewSubscriptions = view.findViewById(R.id.subscription_recycler_view);
        no_transaction_rellay = view.findViewById(R.id.no_transaction_rellay);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        progressBar = view.findViewById(R.id.subs_pb);
        billsArrayList = new ArrayList<>();
        // Clears any stored row position, so the first bill reload of this view does not scroll to
        // a stale row.
        DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillPosition", -1).apply();

        // Set initial edge-to-edge status bar color for Bills tab
        ((HomeActivity) getActivity()).updateEdgeToEdgeTopColor(ContextCompat.getColor(getContext(), R.color.CategoryColorBills));
        // Set initial tab state - Bills tab is active
        billsBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_pill_tab_active));
        billsBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.CategoryColorBills));
        billsBtn.setTypeface(billsBtn.getTypeface(), Typeface.BOLD); // Bold
        subscriptionBtn.setBackgroundTintList(null);
        subscriptionBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_pill_tab_inactive));
        subscriptionBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_grey_500));
        subscriptionBtn.setTypeface(subscriptionBtn.getTypeface(), Typeface.NORMAL); // Not bold

        // Applies the bills colour to the status bar to match the initial active tab.
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.CategoryColorBills));
        return view;
    }

    // Static entry points for BillsClickListener: add, the due-only filter, and a re-sorted reload.
    static void onAddBillClick(BillsFragment f, View v) { f.openAddBill(v); }
    /**
     * Toggling the checkbox fires its change listener, which saves the new state and reloads the
     * bills.
     */
    static void onBillsFilterClick(BillsFragment f, View v) { f.onlyDueBillsCheckBox.toggle(); }
    /**
     * A full reload re-runs sortBillsByStatus, which rebuilds the displayed order.
     */
    static void onBillsSortClick(BillsFragment f, View v) { f.fetchBillDataFromDB(); }

    private void onBackClicked(View v) {
        getActivity().onBackPressed();
    }

    /**
     * Mirrors the subscription click handler for the bills tab. It reloads first, so the adapter
     * exists before runLayoutAnimation reads it.
     */
    private void showBillsTab(View v) {
        fetchBillDataFromDB();
        subs_help_text.setVisibility(View.GONE);
        due_total_text.setVisibility(View.VISIBLE);
        FAB.setVisibility(View.VISIBLE);
        onlyDueBillsCheckBox.setVisibility(View.VISIBLE);
        ((HomeActivity) getActivity()).updateEdgeToEdgeTopColor(ContextCompat.getColor(getContext(), R.color.CategoryColorBills));
        topRL.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.CategoryColorBills));
        dummyTV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.CategoryColorBills));
        billsBtn.setBackgroundTintList(null);
        billsBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_pill_tab_active));
        billsBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.CategoryColorBills));
        billsBtn.setTypeface(billsBtn.getTypeface(), Typeface.BOLD); // Bold
        subscriptionBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_pill_tab_inactive));
        subscriptionBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_grey_500));
        subscriptionBtn.setTypeface(subscriptionBtn.getTypeface(), Typeface.NORMAL); // Not bold
        selectedTab = 0;
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerViewSubscriptions.setVisibility(View.GONE);
        runLayoutAnimation(mRecyclerView);
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.CategoryColorBills));
    }

    /**
     * -1 is passed as the id for the new-bill form.
     */
    private void openAddBill(View view) {
        ((HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, AddBillFragment.newInstance(-1), "add_biller" + " fragment");
    }

    /**
     * Reloads the bills list and the due total from the database, then replaces the adapter. It
     * runs from onStart, from tab switches and from the filter and sort entry points.
     */
    public void fetchBillDataFromDB() {
        DatabaseManager dbMgr = DatabaseManager.getDataBaseManager(getActivity());
        if (billsArrayList == null) {
            billsArrayList = new ArrayList<>();
        }
        // Statuses are recomputed before the read, so the grouping and the total below use current
        // values.
        dbMgr.updateStatusToBillOverDue();
        dbMgr.updateStatusToBillDue();
        // The list is emptied even when the query returns null, which leaves an empty adapter and
        // an unchanged total text.
        billsArrayList.clear();
        List<Bills> insertedData = dbMgr.fetchDataFromBillsTable();
        if (insertedData != null) {
            // Sums in the configured currency. Each bill's amount is multiplied by the unit factor
            // for its own currency: 100 with a factor of 0.5 adds 50.
            float totalDueAmount = 0;
            billsArrayList.addAll(insertedData);
            sortBillsByStatus(); // Sort by status: due bills first, paid bills last
            String currencyName = Utils.getConfiguredCurrency(getContext());
            for (Bills b : insertedData) {
                // Only statuses 0, 1 and 2 count toward the total, while sortBillsByStatus puts
                // every status except 3, 4 and 5 in the leading group.
                if (b.getBillStatus() == 1 || b.getBillStatus() == 2 || b.getBillStatus() == 0) {
                    float keyvalue = b.getAmountDue();
                    totalDueAmount += keyvalue * Utils.getCurrencyUnit(getContext(), b.getCurrency(), currencyName);
                }
            }

            due_total_text.setText("Total due  " + Utils.getCurrencySymbol(currencyName) + Utils.getAmountFormatted(getContext(), totalDueAmount, currencyName));
        }
        // A new adapter is created on each reload and bound to the freshly sorted list.
        mBillsAdapter = new BillsAdapter(billsArrayList, getActivity(), this, this);
        mRecyclerView.setAdapter(mBillsAdapter);
        try {
            // A stored position comes from onItemClicked. The list scrolls there once and the
            // value is reset to -1 so it does not apply again.
            int pos = DataHolder.getInstance().getPreferences(getContext()).getInt("selectedBillPosition", -1);
            if (pos != -1 && mRecyclerView != null) {
                mRecyclerView.getLayoutManager().scrollToPosition(pos);
                DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillPosition", -1).apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits the list into two groups. Statuses 3, 4 and 5 go to the trailing group, sorted latest
     * due first. Every other status goes to the leading group, sorted earliest due first. For
     * example, due times 30, 10 and 20 with status 1, and 50 and 40 with status 3, end up as 10,
     * 20, 30, 50, 40.
     */
    private void sortBillsByStatus() {
        // Nothing to sort for a null or empty list.
        if (billsArrayList == null || billsArrayList.isEmpty()) {
            return;
        }
        ArrayList<Bills> dueBills = new ArrayList<>();
        ArrayList<Bills> paidBills = new ArrayList<>();
        for (Bills bill : billsArrayList) {
            if (bill.getBillStatus() == 3 ||
                    bill.getBillStatus() == 5 ||
                    bill.getBillStatus() == 4) {
                paidBills.add(bill);
            } else {
                dueBills.add(bill);
            }
        }

        // Sort due bills by due date ascending (earliest due date first)
        Collections.sort(dueBills, BillsFragment::compareDueDateAscending);
        // Sort paid/completed bills by due date descending (latest due date first)
        Collections.sort(paidBills, BillsFragment::compareDueDateDescending);
        // Clear the original list and add bills in the correct order
        billsArrayList.clear();
        // The list is refilled in place, so any holder of this same instance sees the new order.
        billsArrayList.addAll(dueBills);
        billsArrayList.addAll(paidBills);
    }

    /**
     * Starts the background rebuild, then at once shows the subscriptions already stored. When the
     * task ends, onPostExecute refills this same list and notifies the adapter created here.
     */
    public void fetchSubscriptionDataFromDB() {
        RefreshSubscriptionTask t = new RefreshSubscriptionTask();
        t.execute();
        DatabaseManager dbMgr = DatabaseManager.getDataBaseManager(getActivity());
        if (subscriptionsArrayList == null) {
            subscriptionsArrayList = new ArrayList<>();
        }
        subscriptionsArrayList.clear();
        List<Subscriptions> insertedData = dbMgr.fetchDataFromSubscriptionTable();
        if (insertedData != null) {
            subscriptionsArrayList.addAll(insertedData);
        }
        // The adapter keeps a reference to subscriptionsArrayList, which is why the task can
        // refresh it with notifyDataSetChanged alone.
        mSubscriptionAdapter = new SubscriptionAdapter(subscriptionsArrayList, getActivity());
        mRecyclerViewSubscriptions.setAdapter(mSubscriptionAdapter);
        runLayoutAnimation(mRecyclerViewSubscriptions);
    }

    /**
     * Long presses are accepted but do nothing.
     */
    @Override
    public void onItemLongClick(View v, int position) {
    }

    /**
     * Dispatches on the id of the tapped view. The status control opens the status dialog and the
     * row container opens the bill overview.
     */
    @Override
    public void onItemClicked(View v, int position) {
        if (v.getId() == R.id.bill_status) {
            Bills b = billsArrayList.get(position);
            // Saved so the reload after the dialog scrolls back to this row.
            DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillPosition", position).apply();
            // Passes false for every status except 3 and 5, and true for those two. Status 4
            // therefore takes the first branch.
            if (b.getBillStatus() != 3 && b.getBillStatus() != 5)
                BillStatusFragment.newInstance(b.getId(), b.getBillerName(), b.getCurrency(), b.getAmountDue(), b.getAccount(), false, b.getBillDueTimeInMillis(), -1, b.getAccountType()).show(getActivity().getSupportFragmentManager(), "billStatusDialog");
            else
                BillStatusFragment.newInstance(b.getId(), b.getBillerName(), b.getCurrency(), b.getAmountDue(), b.getAccount(), true, b.getBillDueTimeInMillis(), -1, b.getAccountType()).show(getActivity().getSupportFragmentManager(), "billStatusDialog");
        } else if (v.getId() == R.id.biller_row_view_container) {
            // Shares the list through DataHolder, because the overview receives only the position.
            DataHolder.getInstance().setBillsArrayList(billsArrayList);
            ((HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, BillOverviewFragment.newInstance(position), "biller" + " fragment");
        }
    }


    @Override
    public void onPause() {
        // Updates the bill badge in HomeActivity whenever this screen leaves the foreground.
        super.onPause();
        ((HomeActivity) getActivity()).updateBillBadge();
    }

    @Override
    public void onResume() {
        // Hides the activity toolbar and recolours the status bar for the current tab each time
        // the screen returns.
        super.onResume();
        ((HomeActivity) getActivity()).disableToolbar();
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Set status bar color based on which tab is selected
        if (selectedTab == 1) {
            // Subscription manager tab
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.SubscriptionManagerColor));
        } else {
            // Bills tab
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.CategoryColorBills));
        }
    }

    @Override
    public void onDestroy() {
        // Brings back the toolbar and the primary status bar colour that the rest of the activity
        // uses.
        super.onDestroy();
        ((HomeActivity) getActivity()).updateBillBadge();
        ((HomeActivity) getActivity()).enableToolbar(ContextCompat.getColor(getContext(), R.color.ColorPrimary));

        // Reset status bar color when leaving bills page
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.ColorPrimary));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Apply window insets for edge-to-edge support
        ViewCompat.setOnApplyWindowInsetsListener(view, this::applyWindowInsets);
    }

    /**
     * Uses dummyTV as a spacer as tall as the top system bar inset, and pads the root on the other
     * three sides. Returning the insets unconsumed lets child views receive them too.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

        ViewGroup.LayoutParams params = dummyTV.getLayoutParams();
        params.height = insets.top;
        dummyTV.requestLayout();

        // Apply padding to main layout (top is handled by dummyTV)
        view.setPadding(insets.left, 0, insets.right, insets.bottom);

        return windowInsets;
    }

    /**
     * Requires the RecyclerView to have an adapter already, since it calls notifyDataSetChanged on
     * it. That call rebinds the rows so the fall-down animation plays.
     */
    private void runLayoutAnimation(RecyclerView recyclerView) {
        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.layout_animation_fall_down);
        recyclerView.setLayoutAnimation(controller);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stays -1 when there are no arguments, because the exception from the lookup is
        // swallowed.
        int billId = -1;
        try {
            billId = getArguments().getInt("billID", -1);
        } catch (Exception e) {
        }
        no_transaction_rellay.setVisibility(View.GONE);
        // The "BillListShown" flag makes the analytics event fire at most once per stored
        // preferences.
        if (!DataHolder.getInstance().getPreferences(getContext()).getBoolean("BillListShown", false)) {
            DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("BillListShown", true).apply();
            try {
                mFirebaseAnalytics.logEvent("BillFragmentShown", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Utils.logChurnEvent(getContext(), "EVENT: bill opened");
        // Restores the open tab. For subscriptions this runs the whole click handler, including
        // recolouring and the refresh task.
        if(selectedTab==1) {
            subscriptionBtn.callOnClick();
        } else {
            fetchBillDataFromDB();
        }
        // Continues only when a bill id was passed and "new_bill_notif_shown" is stored as false.
        // A missing key defaults to true and returns here.
        if (billId == -1 || DataHolder.getInstance().getPreferences(getContext()).getBoolean("new_bill_notif_shown", true)) {
            return;
        }
        // The flag is set before navigating, so the automatic opening happens only once.
        DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("new_bill_notif_shown", true).apply();
        DataHolder.getInstance().setBillsArrayList(billsArrayList);
        // po counts rows until the bill with the given id. The index refers to the sorted list
        // just shared with DataHolder.
        int po = 0;
        for (Bills b : billsArrayList) {
            if (b.getId() == billId) {
                break;
            }
            po++;
        }
        ((HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, BillOverviewFragment.newInstance(po), "biller" + " fragment");
    }

    /**
     * Inner task that reads the fragment's fields, so it needs the fragment's views to exist. Its
     * constructor shows the spinner on the thread that creates it, the background step rebuilds
     * the subscription table, and onPostExecute reloads the list and hides the spinner.
     */
    public class RefreshSubscriptionTask extends AsyncTask<Void, Void, Void> {
        long lastRefreshTime;

        public RefreshSubscriptionTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... unused) {
            // Runs off the main thread. It only updates the database and leaves the lists alone.
            DatabaseManager mDb = DatabaseManager.getDataBaseManager(getContext());
            mDb.refreshSubscriptionList(getContext());
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Refreshes only when the list exists. It already does when this task is started from
            // fetchSubscriptionDataFromDB.
            if (subscriptionsArrayList != null) {
                subscriptionsArrayList.clear();
                DatabaseManager mDb = DatabaseManager.getDataBaseManager(getContext());
                List<Subscriptions> insertedData = mDb.fetchDataFromSubscriptionTable();
                if (insertedData != null) {
                    subscriptionsArrayList.addAll(insertedData);
                }
                if (mSubscriptionAdapter != null) {
                    mSubscriptionAdapter.notifyDataSetChanged();
                }
            }
            // Hidden whether or not the list was refreshed, which ends the progress shown in the
            // constructor.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Forwards an edited due amount to the bill overview. It finds that fragment by the same tag
     * used when opening it, and does nothing if it is not present.
     */
    public void updateDueAmount(String amount, String description) {
        BillOverviewFragment allbillfrag = (BillOverviewFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag("biller" + " fragment");
        if (allbillfrag != null) {
            allbillfrag.updateDueAmount(Utils.parseAmountForPicker(amount), description);
        }
    }

    /**
     * Forwards a paid time in milliseconds to the open bill overview, found by the same tag, and
     * is ignored if none is present.
     */
    public void updatePaidDate(long timeInmillis) {
        BillOverviewFragment allbillfrag = (BillOverviewFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag("biller" + " fragment");
        if (allbillfrag != null) {
            allbillfrag.updatePaidDate(timeInmillis);
        }
    }
}
