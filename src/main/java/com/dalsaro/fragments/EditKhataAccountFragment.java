/*
 * Editing form for one khata account, filled from the values handed to newInstance and saved
 * through KhataManager. The arguments keep the account's old name, description, currency and
 * signed balance. onCreateView shows the balance without its sign and sets the direction spinner
 * from that sign. save validates the fields and puts the sign back. It checks for a clash only
 * when the name or description changed, then passes both the old key and the new values to
 * KhataManager.updateKhataAccount. Cancel, and a successful save, pop the back stack.
 */
package com.dalsaro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalsaro.R;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;

/**
 * Edits a khata account's name, description, currency and balance. The balance is entered
 * unsigned with a direction, as when the account was added: "You will give" stores it negative.
 */
public class EditKhataAccountFragment extends Fragment {
    private EditText nameET, accountET, currencyET, balanceET;
    private Spinner directionSpinner;

    /**
     * The arguments hold the account's key and balance as they were before editing, and save reads
     * them again. The old name and description find the row to update, and the old balance goes to
     * KhataManager beside the new one.
     */
    public static EditKhataAccountFragment newInstance(String bankName, String account, String currency, float balance) {
        EditKhataAccountFragment fragment = new EditKhataAccountFragment();
        Bundle args = new Bundle();
        args.putString("bankName", bankName);
        args.putString("account", account);
        args.putString("currency", currency);
        args.putFloat("balance", balance);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_khata_account, container, false);
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.edit_khata_title)).setText(getString(R.string.edit_khata_title, Utils.labelForKhataAccounts(requireContext())));
        nameET = view.findViewById(R.id.edit_khata_name);
        accountET = view.findViewById(R.id.edit_khata_account);
        currencyET = view.findViewById(R.id.edit_khata_currency);
        balanceET = view.findViewById(R.id.edit_khata_balance);
        directionSpinner = view.findViewById(R.id.edit_khata_direction);
        ArrayAdapter<String> directions = new ArrayAdapter<>(requireContext(), R.layout.spinner_item_custom,
                getResources().getStringArray(R.array.khata_balance_directions));
        directions.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        directionSpinner.setAdapter(directions);

        String currency = args.getString("currency");
        float balance = args.getFloat("balance");
        nameET.setText(args.getString("bankName"));
        accountET.setText(args.getString("account"));
        // A blank or missing stored currency falls back to the app's configured currency, so the
        // field is never shown empty.
        currencyET.setText(currency == null || currency.trim().isEmpty() ? Utils.getConfiguredCurrency(requireContext()) : currency);
        // The sign moves into the spinner. A stored balance of -250 shows as "250.0" with position
        // 1 ("You will give") selected; 0 or any positive value selects position 0.
        balanceET.setText(String.valueOf(Math.abs(balance)));
        directionSpinner.setSelection(balance < 0 ? 1 : 0);

        view.findViewById(R.id.edit_khata_cancel).setOnClickListener(v -> close());
        view.findViewById(R.id.edit_khata_save).setOnClickListener(v -> save());
        return view;
    }

    private void save() {
        Bundle args = requireArguments();
        String oldBankName = args.getString("bankName", "");
        String oldAccount = args.getString("account", "");
        // Names are stored trimmed and upper-cased, as when accounts are added.
        String bankName = nameET.getText().toString().trim().toUpperCase();
        String account = accountET.getText().toString().trim();
        String currency = currencyET.getText().toString().trim().toUpperCase();
        // Each failed check sets an error on its field and returns, so nothing is written. Names
        // that are empty or contain a hyphen or an apostrophe are refused.
        if (bankName.isEmpty() || bankName.contains("-") || bankName.contains("'")) {
            nameET.setError(getString(R.string.edit_khata_invalid_name));
            return;
        }
        if (currency.isEmpty()) {
            currencyET.setError(getString(R.string.edit_khata_invalid_currency));
            return;
        }
        float balance;
        try {
            // A blank field saves as 0. Math.abs drops any sign typed by hand, so "-40" counts as
            // 40 and only the spinner decides the direction.
            balance = balanceET.getText().toString().trim().isEmpty() ? 0 : Math.abs(Float.parseFloat(balanceET.getText().toString().trim()));
        } catch (NumberFormatException e) {
            balanceET.setError(getString(R.string.edit_khata_invalid_balance));
            return;
        }
        if (directionSpinner.getSelectedItemPosition() == 1) {
            balance = -balance;
        }
        // The clash lookup runs only when the key changes; otherwise saving an unchanged account
        // would find its own row and be refused as a duplicate.
        boolean renamed = !bankName.equals(oldBankName) || !account.equals(oldAccount);
        if (renamed && DatabaseManager.getDataBaseManager(requireContext()).isAccountExistInAccountTable(bankName, account)) {
            nameET.setError(getString(R.string.edit_khata_exists));
            return;
        }
        // The old balance from the arguments is passed beside the new one. On success the
        // data-update flag is set before the screen closes; on failure the form stays open.
        if (KhataManager.updateKhataAccount(requireContext(), oldBankName, oldAccount, bankName, account, currency, balance, args.getFloat("balance"))) {
            Utils.updateDataUpdateFlag(requireContext());
            Utils.showToast(requireContext(), getString(R.string.edit_khata_saved));
            close();
        } else {
            Utils.showToast(requireContext(), getString(R.string.edit_khata_failed));
        }
    }

    private void close() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}
