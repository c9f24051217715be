/*
 * Lists the frequency strings from resources. The row whose position plus one equals recurringFlag
 * is checked, so a flag of 0 or one past the list leaves no row checked. A tap sends position plus
 * one to the activity. recurringFlag is final, so the check mark moves only when a new adapter is
 * built with the new flag.
 */
package com.dalsaro.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.AddExpenseActivity;

// Recurring frequencies of the add screen; row position + 1 is the recurring flag, and a tap sets it.
public class DialogRecurringTransactionAdapter extends RecyclerView.Adapter<DialogRecurringTransactionAdapter.ViewHolder> {
    private final AddExpenseActivity activity;
    private final int recurringFlag;
    private final String[] frequencies;

    public DialogRecurringTransactionAdapter(AddExpenseActivity activity, int recurringFlag) {
        this.activity = activity;
        this.recurringFlag = recurringFlag;
        this.frequencies = activity.getResources().getStringArray(R.array.add_expense_recurring_frequencies);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder((CheckBox) LayoutInflater.from(activity).inflate(R.layout.row_dialog_check, parent, false));
        // Tapping the third row sends 3. The position is read at tap time.
        holder.checkBox.setOnClickListener(view -> activity.updateRecurringFlag(holder.getAdapterPosition() + 1));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.checkBox.setText(frequencies[position]);
        // Flag 1 checks row 0, and flag 2 checks row 1.
        holder.checkBox.setChecked(position + 1 == recurringFlag);
    }

    @Override
    public int getItemCount() {
        return frequencies.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ViewHolder(CheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
        }
    }
}
