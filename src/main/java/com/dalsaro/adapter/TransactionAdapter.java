package com.dalsaro.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.fragments.TransactionOverviewDetailFragment;

import java.util.ArrayList;

// One detail page per entry of the overview list, in list order; each page loads its entry by type and id.
public class TransactionAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<Transaction> transactions;

    public TransactionAdapter(FragmentManager fragmentManager, ArrayList<Transaction> transactions, FragmentActivity activity) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.transactions = transactions;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Transaction transaction = transactions.get(position);
        // The page shows its position 1-based, as "n/total".
        return TransactionOverviewDetailFragment.newInstance(transaction.getType(), transaction.getId(), position + 1, transactions.size());
    }

    @Override
    public int getCount() {
        return transactions == null ? 0 : transactions.size();
    }
}
