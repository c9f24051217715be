/*
 * Shows khata accounts loaded on a worker thread and filtered on the main thread. onStart
 * registers for two local broadcasts and starts a load, and either broadcast starts another. Each
 * load bumps loadGeneration and passes it with the application context to a ProgressUpdateRunnable
 * on a new thread. loadKhataList builds a KhataListSnapshot and posts it back through mainHandler.
 * applyKhataListSnapshot drops stale generations, sets the two totals and stores the full list in
 * allAccounts. showAccounts then filters that list into the adapter by the search text. The add
 * and search buttons reach the static handlers through KhataListClickListener with indexes 0 and
 * 1.
 */
package com.dalsaro.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsaro.R;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the khata (personal ledger) accounts with what the user will give and receive. The list
 * is read off the main thread; a tap opens the account's details.
 */
public class KhataListFragment extends Fragment {

    /** One load result: the accounts with their balances and the two totals in the app currency. */
    public static final class KhataListSnapshot {
        /**
         * Built on the worker thread and only read on the main thread; a null list from
         * KhataManager is replaced with an empty one before it gets here.
         */
        final List<Accounts> accounts;
        final float toGive;
        final float toReceive;

        KhataListSnapshot(List<Accounts> accounts, float toGive, float toReceive) {
            this.accounts = accounts;
            this.toGive = toGive;
            this.toReceive = toReceive;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The full, unfiltered result of the last applied load; the adapter only ever holds the
     * filtered part of it.
     */
    private final List<Accounts> allAccounts = new ArrayList<>();
    private ArrayAdapter<Accounts> adapter;
    private TextView toGiveTV, toReceiveTV, emptyTV;
    private EditText searchET;
    /** Only the newest load is applied; older results arriving late are dropped. */
    private int loadGeneration;

    /**
     * Any matching broadcast starts a fresh load; it is registered only between onStart and
     * onStop.
     */
    private final BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    public static KhataListFragment newInstance() {
        return new KhataListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_khata_list, container, false);
        String label = Utils.labelForKhataAccounts(requireContext());
        ((TextView) view.findViewById(R.id.khata_list_title)).setText(label);
        toGiveTV = view.findViewById(R.id.khata_list_to_give);
        toReceiveTV = view.findViewById(R.id.khata_list_to_receive);
        emptyTV = view.findViewById(R.id.khata_list_empty);
        searchET = view.findViewById(R.id.khata_list_search);
        view.findViewById(R.id.khata_list_back).setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
        view.findViewById(R.id.khata_list_search_icon).setOnClickListener(new KhataListClickListener(this, 1));
        view.findViewById(R.id.khata_list_add).setOnClickListener(new KhataListClickListener(this, 0));
        // Every edit refilters the accounts already loaded; typing never queries the database.
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showAccounts();
            }
        });
        // super.getView fills khata_row_name from the item's toString, and bindRow then overwrites
        // it and the other row fields.
        adapter = new ArrayAdapter<Accounts>(requireContext(), R.layout.row_khata_account, R.id.khata_row_name) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                bindRow(row, getItem(position));
                return row;
            }
        };
        ListView listView = view.findViewById(R.id.khata_list_view);
        listView.setAdapter(adapter);
        // The adapter holds the filtered list, so the tapped position matches the row shown even
        // while a search is active.
        listView.setOnItemClickListener((parent, v, position, id) -> openAccount(adapter.getItem(position)));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Accounts added from the add dialog or changed on other screens announce themselves here.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(requireContext());
        // One receiver is registered for two filters, so the single unregister in onStop removes
        // both.
        manager.registerReceiver(dataChangeReceiver, new IntentFilter("khataDataChangedIntent"));
        manager.registerReceiver(dataChangeReceiver, new IntentFilter("updateBalanceIntent"));
        // Each start reloads, so changes made while the screen was stopped appear when it returns.
        refreshList();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(dataChangeReceiver);
        super.onStop();
    }

    private void refreshList() {
        // The counter is bumped on the main thread, so every result posted later can be compared
        // with the newest request.
        new Thread(new ProgressUpdateRunnable(this, requireContext().getApplicationContext(), ++loadGeneration)).start();
    }

    // Runs on a worker thread.
    static void loadKhataList(KhataListFragment fragment, Context context, int generation) {
        List<Accounts> accounts = KhataManager.getAllKhataAccounts(context);
        // The totals are read in calls separate from the account list.
        KhataListSnapshot snapshot = new KhataListSnapshot(accounts == null ? new ArrayList<>() : accounts,
                KhataManager.getTotalAmountToGive(context), KhataManager.getTotalAmountToReceive(context));
        fragment.mainHandler.post(new ProgressUpdateRunnable(fragment, generation, snapshot, 1));
    }

    static void applyKhataListSnapshot(KhataListFragment fragment, int generation, KhataListSnapshot snapshot) {
        // Stale results are skipped, and so are results that arrive before the view exists or
        // after the fragment is detached.
        if (generation != fragment.loadGeneration || fragment.adapter == null || !fragment.isAdded()) {
            return;
        }
        String currency = Utils.getConfiguredCurrency(fragment.requireContext());
        fragment.toGiveTV.setText(fragment.formatAmount(snapshot.toGive, currency));
        fragment.toReceiveTV.setText(fragment.formatAmount(snapshot.toReceive, currency));
        fragment.allAccounts.clear();
        fragment.allAccounts.addAll(snapshot.accounts);
        fragment.showAccounts();
    }

    static void onAddKhataClick(KhataListFragment fragment, View view) {
        // The dialog gets the khata label upper-cased, matching how account names are stored.
        Utils.addAccountDialog(fragment.requireActivity(), Utils.labelForKhataAccounts(fragment.requireContext()).toUpperCase());
    }

    static void onKhataSearchClick(KhataListFragment fragment, View view) {
        EditText search = fragment.searchET;
        if (search.getVisibility() == View.VISIBLE) {
            // Clearing the text fires afterTextChanged, so hiding the search box also brings back
            // the full list.
            search.setText("");
            search.setVisibility(View.GONE);
        } else {
            search.setVisibility(View.VISIBLE);
            search.requestFocus();
        }
    }

    // Shows the accounts whose name or description contains the search text, ignoring case.
    private void showAccounts() {
        // The query is trimmed and lower-cased, so "ram " matches an account named "RAMESH".
        String query = searchET.getText().toString().trim().toLowerCase();
        List<Accounts> shown = new ArrayList<>();
        for (Accounts account : allAccounts) {
            // The name and description are joined with a space before matching, so one query can
            // match either part.
            String name = (account.getBankName() + " " + account.getAccount()).toLowerCase();
            if (query.isEmpty() || name.contains(query)) {
                shown.add(account);
            }
        }
        adapter.clear();
        adapter.addAll(shown);
        emptyTV.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void bindRow(View row, Accounts account) {
        ((TextView) row.findViewById(R.id.khata_row_name)).setText(account.getBankName());
        TextView detail = row.findViewById(R.id.khata_row_account);
        detail.setText(account.getAccount());
        // A blank or missing description hides its line rather than showing an empty row.
        detail.setVisibility(account.getAccount() == null || account.getAccount().trim().isEmpty() ? View.GONE : View.VISIBLE);
        float balance = account.getBalanceAmount();
        String currency = account.getCurrency() == null || account.getCurrency().trim().isEmpty()
                ? Utils.getConfiguredCurrency(requireContext()) : account.getCurrency();
        TextView amount = row.findViewById(R.id.khata_row_balance);
        // The amount is shown without its sign; the colour and the direction text carry the sign.
        // A balance of -300 shows 300 in red with "will give".
        amount.setText(formatAmount(Math.abs(balance), currency));
        // Positive: money owed to the user; negative: the user owes; zero: settled.
        amount.setTextColor(ContextCompat.getColor(requireContext(),
                balance > 0 ? R.color.GreenForCash : balance < 0 ? R.color.red_alert : R.color.TextColorSub));
        ((TextView) row.findViewById(R.id.khata_row_direction)).setText(balance > 0 ? R.string.khata_list_will_receive
                : balance < 0 ? R.string.khata_list_will_give : R.string.khata_list_settled);
    }

    private String formatAmount(float amount, String currency) {
        return Utils.getCurrencySymbol(currency) + Utils.getAmountFormatted(requireContext(), amount, currency);
    }

    private void openAccount(Accounts account) {
        // The details screen replaces the list in the same container and goes on the back stack,
        // so Back returns to the list.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.accountsDetailsFragment, KhataAccountDetailsFragment.newInstance(account.getBankName(), account.getAccount()))
                .addToBackStack(null)
                .commit();
    }
}
