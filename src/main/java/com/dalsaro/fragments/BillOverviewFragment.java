/*
 * Hosts a ViewPager over the bill list that DataHolder supplies. When that list exists, this
 * fragment uses the same instance, so replacing a bill here replaces it there too. The host calls
 * the public methods for actions on the shown page. Those that change a bill write it to the
 * database, set the data-updated flag and call reloadBill, which builds a fresh adapter that stays
 * on the current page. After each swipe settles, the home toolbar is hidden again.
 */
package com.dalsaro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Swipeable bill details: one BillOverviewDetailFragment page per bill of the list the bills
 * screen handed to DataHolder, opened at the tapped position. Changes made from a page's dialogs
 * are written here and the pages are rebuilt from the database.
 */
public class BillOverviewFragment extends Fragment {
    private ViewPager pager;
    private FragmentStatePagerAdapter adapter;
    /**
     * The list starts empty, so the pager has no pages when DataHolder holds no list.
     */
    private ArrayList<Bills> billsArrayList = new ArrayList<>();

    public static Fragment newInstance(int position) {
        BillOverviewFragment fragment = new BillOverviewFragment();
        Bundle args = new Bundle();
        args.putInt("selectedPos", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bill_overview, container, false);
        if (DataHolder.getInstance().getBillsArrayList() != null) {
            billsArrayList = DataHolder.getInstance().getBillsArrayList();
        }
        pager = view.findViewById(R.id.bill_overview_pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Pages leaving the pager give the toolbar back when destroyed; the shown page keeps it hidden.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    pager.post(BillOverviewFragment.this::hideHomeToolbar);
                }
            }
        });
        // The requested position is clamped to the last page, and it becomes 0 when there are no
        // bills. For example, selectedPos 7 with 5 bills opens page 4.
        resetAdapter(Math.min(requireArguments().getInt("selectedPos"), Math.max(billsArrayList.size() - 1, 0)));
        return view;
    }

    private void hideHomeToolbar() {
        if (isResumed() && getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).disableToolbar();
        }
    }

    private void resetAdapter(int position) {
        // Only the visible page is resumed, and hideHomeToolbar checks whether this fragment
        // itself is resumed before acting.
        adapter = new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int page) {
                // Each page gets only the bill id and its index. The page itself loads the bill's
                // other details.
                return BillOverviewDetailFragment.newInstance(billsArrayList.get(page).getId(), page);
            }

            @Override
            public int getCount() {
                return billsArrayList.size();
            }
        };
        // A new adapter drops every page, so each page is re-created from billsArrayList and shows
        // the reloaded data.
        pager.setAdapter(adapter);
        pager.setCurrentItem(position, false);
    }

    // Re-reads the bill at this position from the database and rebuilds the pages on the same one.
    private void reloadBill(int position, int billId) {
        Bills bill = DatabaseManager.getDataBaseManager(getContext()).getBill(billId);
        // A bill that can no longer be found, or an out-of-range position, leaves the list as it
        // is. The pages are rebuilt either way.
        if (bill != null && position >= 0 && position < billsArrayList.size()) {
            billsArrayList.set(position, bill);
        }
        resetAdapter(pager.getCurrentItem());
    }

    private Bills currentBill() {
        int position = pager.getCurrentItem();
        // This returns null when there are no bills, because the current item is then 0 and the
        // size is 0.
        return position < billsArrayList.size() ? billsArrayList.get(position) : null;
    }

    public void deleteExpenseImage(int path) {
        try {
            ((BillOverviewDetailFragment) adapter.instantiateItem(pager, pager.getCurrentItem())).deleteImageData(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A status change from BillStatusFragment for the bill at position. */
    public void notifyData(int id, int status, long paidTime, int position, boolean isPaid, int amountPaid) {
        // Only id and position are used here, because reloadBill reads the bill's new state back
        // from the database.
        reloadBill(position, id);
    }

    public void updateDueAmount(float amount, String currency) {
        Bills bill = currentBill();
        if (bill == null) {
            return;
        }
        DatabaseManager.getDataBaseManager(getContext()).updateBillDueAmountCurrency(bill.getId(), amount, currency);
        Utils.updateDataUpdateFlag(getContext());
        reloadBill(pager.getCurrentItem(), bill.getId());
    }

    public void updatePaidDate(long timeInMillis) {
        Bills bill = currentBill();
        if (bill == null) {
            return;
        }
        try {
            UpdateBuilder<Bills, Integer> updateBuilder = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getBillDao().updateBuilder();
            // Setting is_sent_to_server to false marks the row as not yet sent.
            updateBuilder.updateColumnValue("bill_paid_time_in_millis", timeInMillis).updateColumnValue("is_sent_to_server", false);
            updateBuilder.where().eq("id", bill.getId());
            updateBuilder.update();
            Utils.updateDataUpdateFlag(getContext());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The reload runs even when the update threw, so the page shows whatever is stored.
        reloadBill(pager.getCurrentItem(), bill.getId());
    }
}
