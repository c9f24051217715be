/*
 * Loads one expense row when the view is created and shows either the edit form or an empty
 * message. The chosen category is held in a field until save. Save writes the note and category
 * back through the transaction DAO, marks the row unsent and updated, and closes the screen. When
 * the category changed, save also stamps the row as user-mapped and refreshes the graph table.
 */
package com.dalsaro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

/**
 * Quick editing of one expense's description and category, opened from the "missing expense
 * details" notification. The expense is the one with the given id, or with -1 the newest expense
 * still in the "Misc" category. The category is picked with CategoryPickerFragment, whose choice
 * the host activity passes to onCategoryItemClick.
 */
public class QuickEditFragment extends Fragment {
    /**
     * This is null when no row matched or the query failed. In that case the form is hidden and
     * save is never wired.
     */
    private Transaction transaction;
    /**
     * Holds the pending choice. It starts as the row's category and is replaced by
     * onCategoryItemClick. save compares it with the stored category to tell whether the category
     * changed.
     */
    private String category;
    private EditText noteET;
    private TextView categoryTV;

    public static Fragment newInstance(int transactionId) {
        QuickEditFragment fragment = new QuickEditFragment();
        Bundle args = new Bundle();
        args.putInt("id", transactionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quick_edit, container, false);
        noteET = view.findViewById(R.id.quick_edit_note);
        categoryTV = view.findViewById(R.id.quick_edit_category);
        // With no id in the arguments, the default of -1 falls back to the newest Misc expense.
        transaction = loadTransaction(requireArguments().getInt("id", -1));
        View form = view.findViewById(R.id.quick_edit_form);
        TextView emptyTV = view.findViewById(R.id.quick_edit_empty);
        if (transaction == null) {
            form.setVisibility(View.GONE);
            emptyTV.setVisibility(View.VISIBLE);
            return view;
        }
        category = transaction.getCategory();
        // A null or empty stored currency falls back to the configured one. The amount is shown as
        // its absolute value, whatever its sign.
        String currency = transaction.getCurrency() == null || transaction.getCurrency().isEmpty()
                ? Utils.getConfiguredCurrency(requireContext()) : transaction.getCurrency();
        ((TextView) view.findViewById(R.id.quick_edit_amount)).setText(Utils.getCurrencySymbol(currency)
                + Utils.getAmountFormatted(requireContext(), Math.abs(transaction.getAmount()), currency));
        ((TextView) view.findViewById(R.id.quick_edit_date)).setText(Utils.formatDate(transaction.getTimeInMillis()));
        ((TextView) view.findViewById(R.id.quick_edit_details)).setText(transaction.getMerchantDetails());
        noteET.setText(transaction.getNote());
        categoryTV.setText(category);
        // The picker opens on the pending choice, so a second opening shows the last pick rather
        // than the saved category.
        categoryTV.setOnClickListener(v -> CategoryPickerFragment.newInstance(category)
                .show(requireActivity().getSupportFragmentManager(), "categoryPicker"));
        // The listener is only attached once a row was found, so save can rely on transaction
        // being non-null.
        view.findViewById(R.id.quick_edit_save).setOnClickListener(v -> save());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).updateToolbarTitle(getString(R.string.quick_edit_title));
        }
    }

    private Transaction loadTransaction(int id) {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(requireContext());
        // Any id of 0 or more is a direct lookup; only negative ids run the query below.
        if (id >= 0) {
            return databaseManager.getTransaction(requireContext(), id);
        }
        QueryBuilder<Transaction, Integer> queryBuilder = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = queryBuilder.where();
        // The query matches type EXPENSE or WALLET EXPENSE, in Misc, not cancelled, with fo false,
        // and not timed after now. This keeps future-dated rows out.
        try {
            where.and(where.or(where.eq("type", "EXPENSE"), where.eq("type", "WALLET EXPENSE")),
                    where.eq("category", "Misc"), where.eq("is_cancelled", false), where.eq("fo", false),
                    where.le("time_in_millis", System.currentTimeMillis()));
            // Descending time makes queryForFirst return the newest row. For example, with Misc
            // expenses at 10:00 and 12:00, the 12:00 one is returned.
            queryBuilder.orderBy("time_in_millis", false);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Called by the host activity with the picker's choice. The null check covers calls that
     * arrive while no view exists; the field is still updated.
     */
    public void onCategoryItemClick(String categoryName) {
        category = categoryName;
        if (categoryTV != null) {
            categoryTV.setText(categoryName);
        }
    }

    private void save() {
        String note = noteET.getText().toString().trim();
        // This has to be computed before setCategory overwrites the row's category, or it would
        // always be false.
        boolean categoryChanged = !category.equals(transaction.getCategory());
        transaction.setNote(note);
        transaction.setCategory(category);
        transaction.setIsSentToServer(false);
        transaction.setUpdatedAt(System.currentTimeMillis());
        if (categoryChanged) {
            transaction.setIsUserDefinedMapping(true);
            transaction.setIsCreatedByUser(true);
            // The new mark is prepended to the earlier hops. For example, "PS:EXPENSE" from
            // parsing becomes "MNL:CTGRY:UPD, PS:EXPENSE".
            transaction.setHops("MNL:CTGRY:UPD, " + transaction.getHops());
        }
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(requireContext());
        try {
            databaseManager.getDatabaseHelper().getTransactionDao().update(transaction);
        } catch (SQLException e) {
            e.printStackTrace();
            Utils.showToast(requireContext(), getString(R.string.quick_edit_failed));
            return;
        }
        if (categoryChanged) {
            // Only a category change triggers the graph refresh; a note-only edit skips it.
            databaseManager.refreshGraphTable();
        }
        Utils.updateDataUpdateFlag(requireContext());
        Utils.showToast(requireContext(), getString(R.string.quick_edit_saved));
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}
