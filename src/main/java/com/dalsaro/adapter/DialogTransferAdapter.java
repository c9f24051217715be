/*
 * Shows a fixed list of transfers as checkboxes whose states live in checkBoxStateArr, parallel to
 * the list by position. The constructor fills every slot with one starting value. Each bind copies
 * the slot into the checkbox and sends toggles back into it. Each row's text is built from the
 * transfer's date, bank name and amount, with the note on a first line unless masking is on.
 */
package com.dalsaro.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Checkable list of similar transfers in the move dialog. maskName hides each row's note, which the
 * dialog title already names; checked is every row's starting state.
 */
public class DialogTransferAdapter extends RecyclerView.Adapter<DialogTransferAdapter.ViewHolder> {
    // Indexed like the transfer list.
    public boolean[] checkBoxStateArr;
    private final ArrayList<Transfers> transfers;
    private final AddExpenseActivity activity;
    private final boolean maskName;

    public DialogTransferAdapter(ArrayList<Transfers> transfers, AddExpenseActivity activity, boolean maskName, boolean checked) {
        this.transfers = transfers;
        this.activity = activity;
        this.maskName = maskName;
        // Sized once from the list, so the list must keep its size while the adapter reads this
        // array.
        checkBoxStateArr = new boolean[transfers.size()];
        Arrays.fill(checkBoxStateArr, checked);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder((CheckBox) LayoutInflater.from(activity).inflate(R.layout.row_dialog_check, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Transfers transfer = transfers.get(position);
        // A new formatter is made for each bind, and it uses the device locale for the month name.
        // The symbol comes from the transfer's own currency, while the number is formatted by
        // Utils with the currency configured for the app.
        String details = new SimpleDateFormat("dd MMM yy", Locale.getDefault()).format(new Date(transfer.getTimeInMillis()))
                + "  " + transfer.getBankName() + "  " + Utils.getCurrencySymbol(transfer.getCurrency())
                + Utils.getAmountFormatted(activity, transfer.getAmount(), Utils.getConfiguredCurrency(activity));
        // Unhooked first, so setChecked on a recycled view cannot write into the slot of the row
        // it showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(maskName ? details : transfer.getNote() + "\n" + details);
        holder.checkBox.setChecked(checkBoxStateArr[position]);
        // The slot is looked up at click time through getAdapterPosition rather than captured, so
        // the write follows the row if its position moves after binding.
        holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> checkBoxStateArr[holder.getAdapterPosition()] = isChecked);
    }

    @Override
    public int getItemCount() {
        return transfers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ViewHolder(CheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
        }
    }
}
