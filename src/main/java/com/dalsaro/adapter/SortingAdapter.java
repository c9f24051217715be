/*
 * Lists the sort-order names from a string array resource as checkboxes and checks the one at the
 * position given to the constructor. A tap reports its position to the callback. The selection is
 * fixed for the adapter's life, so a new choice shows only in a new adapter. The array order must
 * match the position meanings callers rely on.
 */
package com.dalsaro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.interfaces.OnItemClickListener;

// Sort orders of the transaction lists (0 amount high first, 1 amount low first, 2 newest, 3 oldest); the current one is checked.
public class SortingAdapter extends RecyclerView.Adapter<SortingAdapter.ViewHolder> {
    private final Context context;
    private final OnItemClickListener.OnItemClickCallback callback;
    private final int selectedPosition;
    private final String[] orders;

    public SortingAdapter(Context context, OnItemClickListener.OnItemClickCallback callback, int selectedPosition) {
        this.context = context;
        this.callback = callback;
        this.selectedPosition = selectedPosition;
        // Loaded once; getItemCount and every bind read this same array.
        this.orders = context.getResources().getStringArray(R.array.sort_orders);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder((CheckBox) LayoutInflater.from(context).inflate(R.layout.row_dialog_check, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.checkBox.setText(orders[position]);
        // A selectedPosition outside 0 to length-1, such as -1, leaves every row unchecked.
        holder.checkBox.setChecked(position == selectedPosition);
        // A tap also toggles the checkbox on screen; only the callback carries the choice onward.
        holder.checkBox.setOnClickListener(new OnItemClickListener(position, callback));
    }

    @Override
    public int getItemCount() {
        return orders.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ViewHolder(CheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
        }
    }
}
