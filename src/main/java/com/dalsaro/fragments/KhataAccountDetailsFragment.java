/*
 * Shows one khata account: a header with its balance, a list of its transfers up to now, type and
 * date-range filters over that list, and actions to add, edit or delete entries. The fragment
 * arguments hold the bank name and account pair that is the account's key. loadKhataAccount reads
 * that key, fetches the account and its transfers through KhataManager, then fills the header and
 * builds the adapter. applyCombinedFilters narrows the loaded list from the spinner and the chosen
 * dates. A local broadcast receiver, live between onStart and onStop, rewrites the key when the
 * account is renamed and reloads. displayedTransfers always mirrors the adapter's rows, so a
 * tapped row position maps to the correct transfer.
 */
package com.dalsaro.fragments;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.adapter.KhataTransactionAdapter;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class KhataAccountDetailsFragment extends Fragment {
    /**
     * Argument keys that hold the khata key; the receiver rewrites both after a rename, so later
     * loads use the new values.
     */
    public static final String ARG_KHATA_BANK_NAME = "khata_bank_name";
    public static final String ARG_KHATA_ACCOUNT = "khata_account";

    private TextView backButton;
    private TextView titleText;
    private TextView tvHeaderBalance;
    private TextView tvHeaderBalanceText;
    private TextView btnEditAccount;
    private RecyclerView rvTransactions;
    private MaterialButton btnYouGave;
    private MaterialButton btnYouReceived;
    private FloatingActionButton fabMapTransaction;
    private TextView tvEmptyState;
    private Spinner spinnerTransactionType;
    private TextView tvDateRange;
    private View dummyTV;

    /**
     * Set by loadKhataAccount; the add, edit and delete paths read it after a successful load.
     */
    private Accounts khataAccount;
    private KhataTransactionAdapter transactionsAdapter;
    /**
     * Transfers for this account with a time no later than the moment of loading; the source that
     * every filter narrows.
     */
    private List<Transfers> transfersList;
    /**
     * What the adapter currently shows; row clicks index into this list, so it must be replaced
     * whenever the adapter gets new data.
     */
    private List<Transfers> displayedTransfers = new ArrayList<>();
    /**
     * Replaced in updateAccountInfo by the account's currency, or by the configured currency when
     * the account has none; the adapter is built with this value.
     */
    private String khataAccountCurrency = "INR";
    /**
     * Both dates null means no date filter; the filters apply a range only when startDate and
     * endDate are both set.
     */
    private Calendar startDate = null;
    private Calendar endDate = null;

    /**
     * Reloads this screen when the khata it shows is edited. Any other event type, or an edit to a
     * different khata, is ignored.
     */
    private final BroadcastReceiver khataDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive after the fragment is detached; getArguments and loading need
            // an attached fragment.
            if (!isAdded()) {
                return;
            }
            if (!"khataUpdated".equals(intent.getStringExtra("khataChangeEventType"))) {
                return;
            }

            String oldBankName = intent.getStringExtra("khataOldBankName");
            String oldAccount = intent.getStringExtra("khataOldAccount");
            String newBankName = intent.getStringExtra("khataNewBankName");
            String newAccount = intent.getStringExtra("khataNewAccount");

            // The bank name defaults to null when the argument is missing, and the account to "";
            // isSameKhata treats both as "".
            String currentBankName = getArguments() != null ? getArguments().getString(ARG_KHATA_BANK_NAME) : "";
            String currentAccount = getArguments() != null ? getArguments().getString(ARG_KHATA_ACCOUNT, "") : "";

            // Matches on the key from before the edit, because the arguments still hold the old
            // values at this point.
            if (!isSameKhata(currentBankName, currentAccount, oldBankName, oldAccount)) {
                return;
            }

            // Writing the new key into the arguments keeps later reloads, such as the one in
            // onResume, on the renamed account.
            if (getArguments() != null) {
                getArguments().putString(ARG_KHATA_BANK_NAME, newBankName);
                getArguments().putString(ARG_KHATA_ACCOUNT, newAccount);
            }

            loadKhataAccount();
        }
    };

    /**
     * Stores the key in the arguments instead of fields, so it survives fragment re-creation.
     */
    public static KhataAccountDetailsFragment newInstance(String bankName, String account) {
        KhataAccountDetailsFragment fragment = new KhataAccountDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KHATA_BANK_NAME, bankName);
        args.putString(ARG_KHATA_ACCOUNT, account);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_khata_account_details, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Routes the insets to onApplyWindowInsets, which pads the sides and bottom and sizes the
        // top spacer.
        ViewCompat.setOnApplyWindowInsetsListener(view, this::onApplyWindowInsets);
        setupClickListeners();
        loadKhataAccount();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up entries added or edited in AddExpenseActivity while this screen
        // was paused.
        loadKhataAccount();
        applyCombinedFilters(); // Ensure data matches current filters / date
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; updates sent while stopped are not received, and onResume
        // reloads anyway.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                khataDataChangeReceiver,
                new IntentFilter("khataDataChangedIntent")
        );
    }

    @Override
    public void onStop() {
        // Unregistering can throw if the receiver is not registered; the exception is swallowed so
        // onStop still completes.
        try {
            LocalBroadcastManager.getInstance(requireContext())
                    .unregisterReceiver(khataDataChangeReceiver);
        } catch (Exception e) {
            // ignore
        }
        super.onStop();
    }

    private void initViews(View view) {
        dummyTV = view.findViewById(R.id.dummyTV);
        backButton = view.findViewById(R.id.backButton);
        titleText = view.findViewById(R.id.titleText);
        tvHeaderBalance = view.findViewById(R.id.tvHeaderBalance);
        tvHeaderBalanceText = view.findViewById(R.id.tvHeaderBalanceText);
        btnEditAccount = view.findViewById(R.id.btnEditAccount);
        rvTransactions = view.findViewById(R.id.rvTransactions);
        btnYouGave = view.findViewById(R.id.btnYouGave);
        btnYouReceived = view.findViewById(R.id.btnYouReceived);
        fabMapTransaction = view.findViewById(R.id.fabMapTransaction);
        tvEmptyState = view.findViewById(R.id.tvEmptyState);
        spinnerTransactionType = view.findViewById(R.id.spinnerTransactionType);
        tvDateRange = view.findViewById(R.id.tvDateRange);

        rvTransactions.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Wires the buttons and the spinner. A spinner selection re-runs the combined filter, so the
     * type filter and the date range always apply together.
     */
    private void setupClickListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        btnYouGave.setOnClickListener(this::onYouGaveClicked);
        btnYouReceived.setOnClickListener(this::onYouReceivedClicked);
        
        spinnerTransactionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedType = parent.getItemAtPosition(position).toString();
                filterTransactions(selectedType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        
        tvDateRange.setOnClickListener(this::onDateRangeClicked);
        btnEditAccount.setOnClickListener(this::onEditAccountClicked);
    }

    /**
     * Looks up the account by the key in the arguments. A missing bank name or an unknown account
     * shows a toast and pops the back stack, so nothing below runs without an account. On success
     * the header and the list are both refreshed.
     */
    private void loadKhataAccount() {
        String bankName = getArguments() != null ? getArguments().getString(ARG_KHATA_BANK_NAME) : null;
        // A missing account argument is read as "", so a bank with an empty account name can still
        // be found.
        String account = getArguments() != null ? getArguments().getString(ARG_KHATA_ACCOUNT, "") : "";

        if (bankName == null) {
            Toast.makeText(getContext(),
                    "Invalid " + Utils.labelForKhataAccounts(getContext()).toLowerCase() +" account",
                    Toast.LENGTH_SHORT).show();
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            return;
        }

        khataAccount = KhataManager.getKhataAccountByBankAndAccount(
                getContext(), bankName, account);

        if (khataAccount == null) {
            Toast.makeText(getContext(),
                    Utils.labelForKhataAccounts(getContext()) + " account not found",
                    Toast.LENGTH_SHORT).show();
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            return;
        }

        updateAccountInfo();
        loadTransactions();
    }

    /**
     * Writes the title and the header balance. The amount is shown without its sign, and the sign
     * picks the caption instead. For example, a balance of -120 shows the symbol plus 120 with
     * "(You will give)", 250 shows "(You will receive)", and 0 shows "(Settled)".
     */
    private void updateAccountInfo() {
        titleText.setText(khataAccount.getBankName());

        float balance = khataAccount.getBalanceAmount();

        khataAccountCurrency = khataAccount.getCurrency();
        // A null or blank currency on the account falls back to the app's configured currency; the
        // adapter uses the result too.
        if (khataAccountCurrency == null || khataAccountCurrency.trim().isEmpty()) {
            khataAccountCurrency = Utils.getConfiguredCurrency(requireContext());
        }
        String currencySymbol = Utils.getCurrencySymbol(khataAccountCurrency);

        tvHeaderBalance.setText("Balance:  " + currencySymbol + Utils.getAmountFormatted(
                requireContext(),
                Math.abs(balance),
                khataAccountCurrency
        ));

        String balanceText;
        if (balance > 0) {
            balanceText = "(You will receive)";
        } else if (balance < 0) {
            balanceText = "(You will give)";
        } else {
            balanceText = "(Settled)";
        }
        tvHeaderBalanceText.setText(balanceText);
    }

    /**
     * Rebuilds the list from storage, dropping transfers dated after now. The new adapter gets its
     * own copy of the list, and displayedTransfers is set to the full list to match it; onResume
     * then runs applyCombinedFilters to reapply the current filters.
     */
    private void loadTransactions() {
        transfersList = getNonFutureTransfers(KhataManager.getTransfersForKhataAccount(
                getContext(),
                khataAccount.getBankName(),
                khataAccount.getAccount()
        ));

        // getNonFutureTransfers never returns null, so only the empty branch is reachable through
        // it.
        if (transfersList == null || transfersList.isEmpty()) {
            rvTransactions.setVisibility(View.GONE);
            tvEmptyState.setVisibility(View.VISIBLE);
            tvEmptyState.setText("No "+Utils.labelForKhataAccounts(getContext())+" accounts found.\n\nTap + to add a new account.");
        } else {
            rvTransactions.setVisibility(View.VISIBLE);
            tvEmptyState.setVisibility(View.GONE);

            transactionsAdapter = new KhataTransactionAdapter(
                    new ArrayList<>(transfersList),
                    getActivity(),
                    khataAccountCurrency,
                    new OnItemClickListener.OnItemClickCallback() {
                        @Override
                        public void onItemClicked(View v, int position) {
                            // The position is an index into displayedTransfers, which holds the
                            // same rows as the adapter.
                            Transfers transfer = displayedTransfers.get(position);
                            Intent intent = new Intent(getActivity(), AddExpenseActivity.class);
                            // Entries backed by an expense open the expense by its id under
                            // "transactionId"; plain transfers open under "transferId".
                            if (KhataManager.isExpenseBackedKhataEntry(transfer)) {
                                intent.putExtra("transactionId", KhataManager.getExpenseIdForKhataEntry(transfer));
                            } else {
                                intent.putExtra("transferId", transfer.getId());
                            }
                            intent.putExtra("isEditMode", true);
                            startActivity(intent);
                        }
                    }
            );
            displayedTransfers = new ArrayList<>(transfersList);
            rvTransactions.setAdapter(transactionsAdapter);
        }
    }

    /**
     * Left, right and bottom system-bar insets become padding on the root view. The top inset
     * becomes the height of the dummyTV spacer instead of padding. The insets are returned
     * unchanged.
     */
    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
        dummyTV.getLayoutParams().height = systemBars.top;
        dummyTV.requestLayout();
        return insets;
    }

    // Static entry points for KhataAccountDetailsClickListener. Add entry names no type, so the add
    // screen keeps its default, "TRANSFER".
    static void onAddEntryClick(KhataAccountDetailsFragment f, View v) { f.openAddTransaction(null); }
    static void onReceivedClick(KhataAccountDetailsFragment f, View v) { f.onYouReceivedClicked(v); }
    static void onGaveClick(KhataAccountDetailsFragment f, View v) { f.onYouGaveClicked(v); }
    static void onEditAccountClick(KhataAccountDetailsFragment f, View v) { f.onEditAccountClicked(v); }
    static void onDeleteAccountClick(KhataAccountDetailsFragment f, View v) { f.showDeleteConfirmationDialog(); }

    private void onBackClicked(View v) {
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * "You gave" opens the add screen with the type "TRANSFER" and "You received" with "WALLET
     * TRANSFER IN"; applyCombinedFilters tells the two apart by the same "WALLET TRANSFER IN"
     * value.
     */
    private void onYouGaveClicked(View v) {
        openAddTransaction("TRANSFER");
    }

    private void onYouReceivedClicked(View v) {
        openAddTransaction("WALLET TRANSFER IN");
    }

    /**
     * Opens AddExpenseActivity with this khata preselected and its type locked. Does nothing when
     * the fragment is detached or no account was loaded. The month and year come from
     * Utils.getUpdatedMonthYear, with index 0 used as the month and index 1 as the year.
     */
    private void openAddTransaction(String transactionType) {
        if (getActivity() != null && khataAccount != null) {
            Intent intent = new Intent(getActivity(), AddExpenseActivity.class);
            Calendar calendar = Calendar.getInstance();
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            int[] updatedDate = Utils.getUpdatedMonthYear(getContext(), System.currentTimeMillis(), month, year);
            int updatedMonth = updatedDate[0];
            int updatedYear = updatedDate[1];
            intent.putExtra("month", updatedMonth);
            intent.putExtra("year", updatedYear);
            intent.putExtra("extra_khata_quick_action", true);
            intent.putExtra("extra_khata_lock_type", true);
            intent.putExtra("extra_khata_quick_action_type", transactionType);
            intent.putExtra("extra_khata_prefill_accounts", true);
            intent.putExtra("extra_khata_bank", khataAccount.getBankName());
            intent.putExtra("extra_khata_account", khataAccount.getAccount());
            // The primary side is prefilled from the newest khata transfer when it names a
            // non-blank bank. Otherwise it falls back to "Cash" with an empty account.
            Transfers latestTransfer = KhataManager.getLatestKhataTransferForAccount(
                    getContext(),
                    khataAccount.getBankName(),
                    khataAccount.getAccount()
            );
            if (latestTransfer != null
                    && latestTransfer.getBankName() != null
                    && !latestTransfer.getBankName().trim().isEmpty()) {
                intent.putExtra(
                        "extra_khata_prefill_primary_bank",
                        latestTransfer.getBankName()
                );
                intent.putExtra(
                        "extra_khata_prefill_primary_account",
                        latestTransfer.getAccount()
                );
            } else {
                intent.putExtra(
                        "extra_khata_prefill_primary_bank",
                        "Cash"
                );
                intent.putExtra(
                        "extra_khata_prefill_primary_account",
                        ""
                );
            }
            // Besides the prefill extras, the khata key is sent again under these shorter names.
            intent.putExtra("khataList", true);
            intent.putExtra("khataBank", khataAccount.getBankName());
            intent.putExtra("khataAccount", khataAccount.getAccount());
            startActivity(intent);
        }
    }

    private void onEditAccountClicked(View v) {
        showEditAccountMenu();
    }

    private void showEditAccountMenu() {
        // The order of these options fixes the indexes that onEditMenuItemSelected switches on: 0
        // edits and 1 deletes.
        String[] options = {"Edit Account", "Delete Account"};
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Account Options")
                .setItems(options, this::onEditMenuItemSelected)
                .show();
    }

    private void onEditMenuItemSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                openEditAccountActivity();
                break;
            case 1:
                showDeleteConfirmationDialog();
                break;
        }
    }

    /**
     * Passes the account's current values to EditKhataAccountFragment and swaps it into the
     * accountsDetailsFragment container. Because it is added to the back stack, Back returns here,
     * and a rename then reaches this screen through the broadcast receiver.
     */
    private void openEditAccountActivity() {
        // Use EditKhataAccountFragment for khata account editing
        EditKhataAccountFragment fragment = EditKhataAccountFragment.newInstance(
                khataAccount.getBankName(),
                khataAccount.getAccount(),
                khataAccount.getCurrency(),
                khataAccount.getBalanceAmount()
        );
        
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.accountsDetailsFragment,
                            fragment
                    )
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Counts every mapped transfer, including ones dated in the future that the list hides, so the
     * count can be higher than the number of visible rows. For example, three mapped transfers
     * give the message "This … account has 3 mapped transactions…". With none, a short
     * confirmation is shown instead.
     */
    private void showDeleteConfirmationDialog() {
        List<Transfers> mappedTransfers = KhataManager.getTransfersForKhataAccount(
                getContext(),
                khataAccount.getBankName(),
                khataAccount.getAccount()
        );
        String countText = "";
        if (mappedTransfers != null && !mappedTransfers.isEmpty()) {
            countText = "This " + Utils.labelForKhataAccounts(getContext()) + " account has "
                    + mappedTransfers.size()
                    + " mapped transactions. Deleting this account will unmap the mapped transactions.\n\n"
                    + "Are you sure you want to delete this account?";
        } else {
            countText = "Are you sure you want to delete this "+Utils.labelForKhataAccounts(getContext())+" account?";
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Delete "+Utils.labelForKhataAccounts(getContext())+" Account")
                .setMessage(countText)
                .setPositiveButton("Delete", this::confirmDeleteAccount)
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void confirmDeleteAccount(DialogInterface dialog, int which) {
        deleteKhataAccount();
    }

    /**
     * Pops back to the previous screen only when KhataManager reports success; after a failure
     * this screen stays open.
     */
    private void deleteKhataAccount() {
        boolean success = KhataManager.deleteKhataAccount(
                getContext(),
                khataAccount.getBankName(),
                khataAccount.getAccount()
        );

        if (success) {
            Toast.makeText(getContext(), Utils.labelForKhataAccounts(getContext())+" account deleted successfully",
                    Toast.LENGTH_SHORT).show();
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else {
            Toast.makeText(getContext(), "Failed to delete "+Utils.labelForKhataAccounts(getContext())+" account",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Exits before the first adapter exists. Otherwise applyCombinedFilters reads the spinner's
     * current selection itself and combines it with the date range.
     */
    private void filterTransactions(String transactionType) {
        if (transactionsAdapter == null) return;
        applyCombinedFilters();
    }

    /**
     * The start picker opens on the previous start date, or on today the first time, and cannot go
     * past today. Choosing a start then opens the end picker.
     */
    private void showDateRangePicker() {
        if (startDate == null) {
            startDate = Calendar.getInstance();
        }
        
        DatePickerDialog startPicker = new DatePickerDialog(
                getContext(),
                (view, year, month, dayOfMonth) -> onStartDateSelected(view, year, month, dayOfMonth),
                startDate.get(Calendar.YEAR),
                startDate.get(Calendar.MONTH),
                startDate.get(Calendar.DAY_OF_MONTH)
        );
        // Prevent selecting future dates
        startPicker.getDatePicker().setMaxDate(System.currentTimeMillis());
        startPicker.show();
    }

    /**
     * The start is cut to midnight. If there is no end yet, or the end lies before the new start,
     * the end becomes the new start's day with the end-of-day boundary. The end picker is then
     * limited to the days from the start to today.
     */
    private void onStartDateSelected(DatePicker view, int year, int month, int dayOfMonth) {
        startDate.set(year, month, dayOfMonth);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        if (endDate == null || endDate.before(startDate)) {
            endDate = (Calendar) startDate.clone();
            applyEndBoundary(endDate);
        }

        DatePickerDialog endPicker = new DatePickerDialog(
                getContext(),
                (v, y, m, d) -> onEndDateSelected(v, y, m, d),
                endDate.get(Calendar.YEAR),
                endDate.get(Calendar.MONTH),
                endDate.get(Calendar.DAY_OF_MONTH)
        );
        // End date can't be earlier than start date and can't be beyond today
        endPicker.getDatePicker().setMinDate(startDate.getTimeInMillis());
        endPicker.getDatePicker().setMaxDate(System.currentTimeMillis());
        endPicker.show();
    }

    /**
     * The range only takes effect here, once an end is chosen. If the end picker is cancelled,
     * startDate is set but the range label and the list do not change.
     */
    private void onEndDateSelected(DatePicker view, int year, int month, int dayOfMonth) {
        endDate.set(year, month, dayOfMonth);
        applyEndBoundary(endDate);
        updateDateRangeText();
        applyCombinedFilters();
    }

    /**
     * With the default "dd MMM" pattern, 5 to 12 March shows as "05 Mar - 12 Mar" in an English
     * locale. Without both dates the label stays "Date range".
     */
    private void updateDateRangeText() {
        if (startDate != null && endDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
            String startStr = sdf.format(startDate.getTime());
            String endStr = sdf.format(endDate.getTime());
            tvDateRange.setText(startStr + " - " + endStr);
        } else {
            tvDateRange.setText("Date range");
        }
    }

    private void onDateRangeClicked(View v) {
        showDateRangePicker();
    }
    
    /**
     * Filters by date only and ignores the type spinner. Both ends are inclusive, the same as in
     * applyCombinedFilters.
     */
    private void filterTransactionsByDate() {
        if (transfersList == null || startDate == null || endDate == null) return;
        
        List<Transfers> filteredList = new ArrayList<>();
        Calendar start = (Calendar) startDate.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        
        Calendar end = (Calendar) endDate.clone();
        applyEndBoundary(end);
        
        for (Transfers transfer : transfersList) {
            long txTime = transfer.getTimeInMillis();
            if (txTime >= start.getTimeInMillis() && txTime <= end.getTimeInMillis()) {
                filteredList.add(transfer);
            }
        }
        
        displayedTransfers = filteredList;
        transactionsAdapter.updateData(filteredList);
    }

    /**
     * Returns a new list that is never null. Null entries and transfers dated after the call's
     * current time are dropped.
     */
    private List<Transfers> getNonFutureTransfers(List<Transfers> transfers) {
        List<Transfers> filteredTransfers = new ArrayList<>();
        if (transfers == null || transfers.isEmpty()) {
            return filteredTransfers;
        }

        long currentTime = System.currentTimeMillis();
        for (Transfers transfer : transfers) {
            if (transfer == null) {
                continue;
            }
            if (transfer.getTimeInMillis() <= currentTime) {
                filteredTransfers.add(transfer);
            }
        }
        return filteredTransfers;
    }

    /**
     * Compares two khata keys ignoring case and surrounding spaces, with null read as "". So "Cash
     * " with a null account matches "cash" with "".
     */
    private boolean isSameKhata(String currentBankName,
                                String currentAccount,
                                String targetBankName,
                                String targetAccount) {
        String normalizedCurrentBank = currentBankName == null ? "" : currentBankName.trim();
        String normalizedTargetBank = targetBankName == null ? "" : targetBankName.trim();
        String normalizedCurrentAccount = currentAccount == null ? "" : currentAccount.trim();
        String normalizedTargetAccount = targetAccount == null ? "" : targetAccount.trim();
        return normalizedCurrentBank.equalsIgnoreCase(normalizedTargetBank)
                && normalizedCurrentAccount.equalsIgnoreCase(normalizedTargetAccount);
    }

    /**
     * An end boundary on today's date becomes the current instant, because later times could not
     * have passed yet. Any other day becomes its last millisecond. For example, 5 March becomes 5
     * March 23:59:59.999.
     */
    private void applyEndBoundary(Calendar boundary) {
        if (boundary == null) {
            return;
        }
        Calendar today = Calendar.getInstance();
        if (isSameDate(boundary, today)) {
            // setTimeInMillis replaces the whole date and time, not only the time fields; that is
            // fine here because the date is already today.
            boundary.setTimeInMillis(System.currentTimeMillis());
        } else {
            boundary.set(Calendar.HOUR_OF_DAY, 23);
            boundary.set(Calendar.MINUTE, 59);
            boundary.set(Calendar.SECOND, 59);
            boundary.set(Calendar.MILLISECOND, 999);
        }
    }

    /**
     * Compares calendar fields, not instants, so any two times on the same local day match.
     */
    private boolean isSameDate(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.MONTH) == second.get(Calendar.MONTH)
                && first.get(Calendar.DAY_OF_MONTH) == second.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Rebuilds displayedTransfers and the adapter's rows from transfersList by applying the type
     * and date filters together. It does nothing before the first adapter exists. If the spinner
     * has no selection, the type filter is "All".
     */
    private void applyCombinedFilters() {
        if (transactionsAdapter == null || transfersList == null) return;

        String selectedType = spinnerTransactionType != null && spinnerTransactionType.getSelectedItem() != null
                ? spinnerTransactionType.getSelectedItem().toString()
                : "All";

        Calendar start = null;
        Calendar end = null;
        // The range is used only when both dates are set. The start is taken from midnight and the
        // end through the end-of-day boundary, both inclusive.
        if (startDate != null && endDate != null) {
            start = (Calendar) startDate.clone();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            end = (Calendar) endDate.clone();
            applyEndBoundary(end);
        }

        List<Transfers> filtered = new ArrayList<>();
        for (Transfers transfer : transfersList) {
            boolean matchesType = true;
            if (!"All".equalsIgnoreCase(selectedType)) {
                // "You Received" keeps only "WALLET TRANSFER IN" entries. "You Gave" keeps every
                // other type, including any type other than the two that the add buttons create.
                boolean isWalletIn = transfer.getType().equalsIgnoreCase("WALLET TRANSFER IN");
                // Any selection other than the two known types matches nothing
                matchesType = ("You Gave".equalsIgnoreCase(selectedType) && !isWalletIn)
                        || ("You Received".equalsIgnoreCase(selectedType) && isWalletIn);
            }

            boolean matchesDate = true;
            if (start != null && end != null) {
                long txTime = transfer.getTimeInMillis();
                matchesDate = txTime >= start.getTimeInMillis() && txTime <= end.getTimeInMillis();
            }

            if (matchesType && matchesDate) {
                filtered.add(transfer);
            }
        }

        // The filtered list replaces both the adapter's data and displayedTransfers, so a tapped
        // position still maps to the correct transfer.
        displayedTransfers = filtered;
        transactionsAdapter.updateData(filtered);
    }
}
