/*
 * Lists the loan or reimbursement state strings, picked by isLoan, and checks the row equal to
 * currentValue. A tap passes the row's position straight to the fragment as the new flag.
 * currentValue is final, so the check mark does not move inside this adapter, and the fragment
 * decides what happens after the tap.
 */
package com.dalsaro.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.fragments.TransactionOverviewDetailFragment;

// The three reimbursement (expense) or loan (transfer) states; row position is the stored flag 0, 1 or 2.
public class DialogReimburseLoanAdapter extends RecyclerView.Adapter<DialogReimburseLoanAdapter.ViewHolder> {
    private final TransactionOverviewDetailFragment fragment;
    private final String[] states;
    private final int currentValue;

    public DialogReimburseLoanAdapter(TransactionOverviewDetailFragment fragment, boolean isLoan, int currentValue) {
        this.fragment = fragment;
        this.currentValue = currentValue;
        // Both arrays are expected to line up with flags 0 to 2, since positions are used directly
        // as flag values.
        this.states = fragment.getResources().getStringArray(isLoan ? R.array.loan_states : R.array.reimburse_states);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder((CheckBox) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dialog_check, parent, false));
        // Tapping the second row sends flag 1. The position is read at tap time.
        holder.checkBox.setOnClickListener(view -> fragment.updateReimburseLoanFlag(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.checkBox.setText(states[position]);
        // A currentValue outside the list's positions leaves no row checked.
        holder.checkBox.setChecked(position == currentValue);
    }

    @Override
    public int getItemCount() {
        return states.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ViewHolder(CheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
        }
    }
}
