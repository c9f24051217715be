/*
 * Shows a bill's account, due amount and due date, along with a paid checkbox that starts at the
 * stored state. Save calls saveStatus. saveStatus does nothing if the box is unchanged; otherwise
 * it writes the new status, sets the data-updated flag and calls the activity if it implements
 * BillStatusUpdateListener.
 */
package com.dalsaro.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalsaro.R;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Marks a bill paid or not paid. Paid stores the due amount as paid today (status 5, which also
 * adds the next recurring bill); not paid puts the bill back to due (1) or overdue (2). The host
 * activity is told afterwards: with the bill id when opened from the bill details at a position,
 * with -1 when opened from the list (position -1), which reloads the whole list.
 */
public class BillStatusFragment extends DialogFragment {

    public interface BillStatusUpdateListener {
        void onStatusCheckBoxStateChangeListener(int id, int status, long paidTime, int position, boolean isPaid, int amountPaid);
    }

    /**
     * A position of -1 means the dialog was opened from the bill list, and a dueTimeInMillis of 0
     * leaves the due-date line unset.
     */
    public static BillStatusFragment newInstance(int billId, String billerName, String currency, float amountDue, String account,
                                                 boolean isPaid, long dueTimeInMillis, int position, String accountType) {
        BillStatusFragment fragment = new BillStatusFragment();
        Bundle args = new Bundle();
        args.putInt("billId", billId);
        args.putString("billerName", billerName);
        args.putString("currency", currency);
        args.putFloat("amountDue", amountDue);
        args.putString("account", account);
        args.putBoolean("isPaid", isPaid);
        args.putLong("dueTime", dueTimeInMillis);
        args.putInt("position", position);
        args.putString("accountType", accountType);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_bill_status, null);
        String currency = args.getString("currency");
        // A missing or empty currency falls back to the configured one.
        if (currency == null || currency.isEmpty()) {
            currency = Utils.getConfiguredCurrency(requireContext());
        }
        String account = args.getString("account", "");
        ((TextView) view.findViewById(R.id.bill_status_account)).setText(account.equalsIgnoreCase("null") ? "" : account);
        ((TextView) view.findViewById(R.id.bill_status_amount)).setText(getString(R.string.bill_status_amount_due,
                Utils.getCurrencySymbol(currency) + Utils.getAmountFormatted(requireContext(), args.getFloat("amountDue"), currency)));
        long dueTime = args.getLong("dueTime");
        if (dueTime != 0) {
            Calendar due = Calendar.getInstance();
            due.setTimeInMillis(dueTime);
            ((TextView) view.findViewById(R.id.bill_status_due_date)).setText(getString(R.string.bill_status_due_on,
                    due.get(Calendar.DAY_OF_MONTH) + "-" + Utils.getMonth(due.get(Calendar.MONTH)) + "-" + due.get(Calendar.YEAR)));
        }
        CheckBox paidCB = view.findViewById(R.id.bill_status_paid_cb);
        // The box starts at the stored state, so saveStatus can tell whether the user changed it.
        paidCB.setChecked(args.getBoolean("isPaid"));
        return new MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(args.getString("billerName", "") + " " + args.getString("accountType", ""))
                .setView(view)
                .setPositiveButton(R.string.screens_save, (dialog, which) -> saveStatus(paidCB.isChecked()))
                .setNegativeButton(R.string.action_cancel, null)
                .create();
    }

    private void saveStatus(boolean isPaid) {
        Bundle args = requireArguments();
        // If the box is unchanged, Save writes nothing and the activity is not called.
        if (isPaid == args.getBoolean("isPaid")) {
            return;
        }
        int billId = args.getInt("billId");
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(requireContext());
        int status;
        long paidTime = 0;
        float amountPaid = 0;
        if (isPaid) {
            Calendar today = Calendar.getInstance();
            // The full due amount is recorded as paid, at the current moment.
            amountPaid = args.getFloat("amountDue");
            databaseManager.markBillStatusPaidAck(billId, amountPaid, today);
            status = 5;
            paidTime = today.getTimeInMillis();
        } else {
            // A due time before now gives 2, otherwise 1. A dueTime of 0 always lies in the past,
            // so it gives 2.
            status = args.getLong("dueTime") < System.currentTimeMillis() ? 2 : 1;
            try {
                UpdateBuilder<Bills, Integer> updateBuilder = databaseManager.getDatabaseHelper().getBillDao().updateBuilder();
                // All paid fields are cleared, and the row is marked as not yet sent.
                updateBuilder.updateColumnValue("bill_status", status)
                        .updateColumnValue("amount_paid", 0f)
                        .updateColumnValue("bill_paid_time_in_millis", 0L)
                        .updateColumnValue("bill_paid_ack_time_in_millis", 0L)
                        .updateColumnValue("is_sent_to_server", false);
                updateBuilder.where().eq("id", billId);
                updateBuilder.update();
            } catch (SQLException e) {
                e.printStackTrace();
                // If the update fails, no flag is set and the activity is not told.
                return;
            }
        }
        Utils.updateDataUpdateFlag(requireContext());
        int position = args.getInt("position");
        // From the details at position 3, the activity gets the bill id; from the list (position
        // -1) it gets -1. The amount is cast to int, so 99.75 is passed as 99.
        if (getActivity() instanceof BillStatusUpdateListener) {
            ((BillStatusUpdateListener) getActivity()).onStatusCheckBoxStateChangeListener(position >= 0 ? billId : -1,
                    status, paidTime, position, isPaid, (int) amountPaid);
        }
    }
}
