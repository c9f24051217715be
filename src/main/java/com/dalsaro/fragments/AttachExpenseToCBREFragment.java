/*
 * The dialog works in a fixed order. onCreateDialog loads the candidates first and then builds the
 * list. A row click stores selectedPosition and enables Attach. Attach opens a confirmation
 * dialog, which reports the answer through DialogSelectionClickListener to the static
 * attachExpenseSelected. That method creates the credit row if needed, links it to the expense and
 * closes both this dialog and the screen under it. The arguments id, type and amount come from
 * newInstance.
 */
package com.dalsaro.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.adapter.AllExpensesAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Picks the expense that a cashback, refund or incoming credit pays back and links the two.
 * Candidates are unlinked, uncancelled expenses of at least that amount from the year before the
 * credit. An incoming credit (WALLET TRANSFER IN or INCOME) is first turned into a cashback or
 * refund entry, as the user chooses.
 */
public class AttachExpenseToCBREFragment extends DialogFragment implements OnItemClickListener.OnItemClickCallback, OnItemLongClickListener {
    /**
     * The value is 365 days in milliseconds, 31,536,000,000. This exceeds the int range, so the
     * long literal 365L keeps the multiplication from overflowing.
     */
    private static final long ONE_YEAR_MS = 365L * 24 * 60 * 60 * 1000;

    /** Row the user picked, outlined by AllExpensesAdapter; -1 while none is picked. */
    public int selectedPosition = -1;
    /**
     * loadCandidates fills the list once. The adapter gets the same instance, and selectedPosition
     * indexes into it.
     */
    private final ArrayList<Transaction> expenses = new ArrayList<>();
    private AllExpensesAdapter adapter;
    private Button attachButton;

    /**
     * For the WALLET TRANSFER IN and INCOME types, id is a transfer id; for any other type it is a
     * transaction id. The amount may be signed, because every reader takes its absolute value.
     */
    public static AttachExpenseToCBREFragment newInstance(int id, String type, float amount) {
        AttachExpenseToCBREFragment fragment = new AttachExpenseToCBREFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("type", type);
        args.putFloat("amount", amount);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isIncomingCredit() {
        String type = requireArguments().getString("type", "");
        return type.equalsIgnoreCase("WALLET TRANSFER IN") || type.equalsIgnoreCase("INCOME");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_attach_cbre, null);
        // The query runs synchronously before the views are filled, so the empty-state check below
        // sees the final list.
        loadCandidates();
        // The credit's magnitude is used, so an amount of -250 is shown as 250.
        float amount = Math.abs(requireArguments().getFloat("amount"));
        String currency = Utils.getConfiguredCurrency(requireContext());
        ((TextView) view.findViewById(R.id.attach_cbre_subtitle)).setText(getString(R.string.attach_cbre_subtitle,
                Utils.getCurrencySymbol(currency) + Utils.getAmountFormatted(requireContext(), amount, currency)));
        view.findViewById(R.id.attach_cbre_empty).setVisibility(expenses.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.attach_cbre_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AllExpensesAdapter(expenses, requireActivity(), this, this);
        recyclerView.setAdapter(adapter);
        attachButton = view.findViewById(R.id.attach_cbre_attach);
        // Attach stays disabled until a row is clicked, so confirmAttach only runs with a
        // selectedPosition of 0 or more.
        attachButton.setEnabled(false);
        attachButton.setOnClickListener(v -> confirmAttach());
        view.findViewById(R.id.attach_cbre_cancel).setOnClickListener(v -> dismiss());
        return new MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(R.string.attach_cbre_title)
                .setView(view)
                .create();
    }

    /**
     * If the credit row is not found, the current time is used instead, and the search window
     * becomes the year ending now.
     */
    private long creditTime(DatabaseManager databaseManager, int id) {
        if (isIncomingCredit()) {
            Transfers transfer = databaseManager.fetchTransferFromDB(id);
            return transfer == null ? System.currentTimeMillis() : transfer.getTimeInMillis();
        }
        Transaction credit = databaseManager.getTransaction(requireContext(), id);
        return credit == null ? System.currentTimeMillis() : credit.getTimeInMillis();
    }

    private void loadCandidates() {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(requireContext());
        long time = creditTime(databaseManager, requireArguments().getInt("id"));
        QueryBuilder<Transaction, Integer> queryBuilder = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = queryBuilder.where();
        try {
            where.and(where.or(where.eq("type", "EXPENSE"), where.eq("type", "WALLET EXPENSE")),
                    where.eq("is_cancelled", false), where.eq("fo", false), where.eq("mapped_trxn_id", -1),
                    where.ge("amount", Math.abs(requireArguments().getFloat("amount"))),
                    where.between("time_in_millis", time - ONE_YEAR_MS, time));
            // Results are ordered newest first and capped at 100 rows.
            queryBuilder.orderBy("time_in_millis", false).limit(100L);
            expenses.addAll(queryBuilder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClicked(View view, int position) {
        // The old and the new row are both redrawn, so only one stays outlined; a previous value
        // of -1 means there is nothing to clear.
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous >= 0) {
            adapter.notifyItemChanged(previous);
        }
        adapter.notifyItemChanged(position);
        attachButton.setEnabled(true);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // A long press is handled exactly like a click.
        onItemClicked(view, position);
    }

    private void confirmAttach() {
        Transaction expense = expenses.get(selectedPosition);
        // For example, id 42 gives "ATCH:MNL:42, ". attachExpenseSelected adds CB- or RE- in front
        // once the kind is known.
        String hopsTag = "ATCH:MNL:" + requireArguments().getInt("id") + ", ";
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(getString(R.string.attach_cbre_confirm, expense.getNote()));
        if (isIncomingCredit()) {
            // The choice decides what the credit becomes: item 0 a cashback, item 1 a refund.
            builder.setItems(R.array.attach_cbre_kinds, new DialogSelectionClickListener(this, hopsTag, 0));
        } else {
            // The private attachExpenseSelected reads which only for incoming credits, so this
            // button's value plays no part in the result.
            builder.setPositiveButton(R.string.attach_cbre_attach, new DialogSelectionClickListener(this, hopsTag, 0));
        }
        builder.setNegativeButton(R.string.action_cancel, null).show();
    }

    /**
     * This static entry forwards the answer to the instance method, then closes the confirmation
     * dialog.
     */
    static void attachExpenseSelected(AttachExpenseToCBREFragment fragment, String hopsTag, DialogInterface dialog, int which) {
        fragment.attachExpenseSelected(hopsTag, which);
        dialog.dismiss();
    }

    private void attachExpenseSelected(String hopsTag, int which) {
        // This returns early if nothing is selected or the fragment is no longer attached when the
        // answer arrives.
        if (selectedPosition < 0 || getContext() == null) {
            return;
        }
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(requireContext());
        int id = requireArguments().getInt("id");
        Transaction credit;
        if (isIncomingCredit()) {
            // A which of 1 makes a refund, and any other value a cashback.
            credit = creditFromTransfer(databaseManager, id, which == 1 ? "REFUND" : "CASHBACK");
        } else {
            credit = databaseManager.getTransaction(requireContext(), id);
        }
        // A missing row, a failed insert or a transfer that is gone all end here with a toast and
        // no link.
        if (credit == null) {
            Utils.showToast(requireContext(), getString(R.string.attach_cbre_failed));
            return;
        }
        // For an existing credit the stored type decides. Any type other than CASHBACK counts as a
        // refund, both for the tag prefix and for the message.
        boolean isCashback = credit.getType().equalsIgnoreCase("CASHBACK");
        // For a cashback with id 42, the tag becomes "CB-ATCH:MNL:42, ".
        Utils.attachExpense(requireContext(), expenses.get(selectedPosition), credit, (isCashback ? "CB-" : "RE-") + hopsTag);
        // The summary table is refreshed and data is flagged as changed, so the new link is
        // reflected elsewhere.
        databaseManager.refreshGraphTable();
        Utils.updateDataUpdateFlag(requireContext());
        Utils.showToast(requireContext(), getString(isCashback ? R.string.attach_cbre_done_cashback : R.string.attach_cbre_done_refund));
        dismiss();
        // The details screen showed the credit before the link; it is closed, as after a detach.
        requireActivity().onBackPressed();
    }

    // Moves the incoming credit from the transfers table into the expense table as a negative entry.
    private Transaction creditFromTransfer(DatabaseManager databaseManager, int transferId, String kind) {
        Transfers transfer = databaseManager.fetchTransferFromDB(transferId);
        if (transfer == null) {
            return null;
        }
        // The converted row's type is TYPEMV until the amounts and the kind below overwrite it.
        Transaction credit = Utils.convertTransferToExpense(transfer, "TYPEMV");
        // Both amounts are forced negative so the entry reads as money coming back; a transfer of
        // 300 becomes -300.
        credit.setAmount(-Math.abs(transfer.getAmount()));
        credit.setCurrencyNeutralAmount(-Math.abs(transfer.getCurrencyNeutralAmount()));
        credit.setType(kind);
        int newId = databaseManager.insertDataIntoTransactionTable(credit);
        // If the insert fails, the transfer is left untouched and null is returned.
        if (newId == -1) {
            return null;
        }
        // The transfer is deleted only after the insert succeeds. The deletion is then reported to
        // the web side and the linked khata balance is recalculated. An error here is only logged,
        // and the new entry is still returned.
        try {
            databaseManager.getDatabaseHelper().getTransfersDao().deleteById(transferId);
            Utils.sendDeletedDataToWeb(requireContext(), transferId, "TRANSFER");
            KhataManager.recalculateKhataAccountBalance(requireContext(), transfer.getKhataMapping());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The new row is re-read by its id, so the caller gets the row as stored.
        return databaseManager.getTransaction(requireContext(), newId);
    }
}
