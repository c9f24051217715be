package com.dalsaro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;

import java.util.ArrayList;

/**
 * Checkable "bank-account", "bank" or "#tag" entries of the account and tag pickers. An entry starts
 * checked when checkAll is set or when selected (one "bank account" per line) names it. With a primary
 * row (index >= 0), a long press makes another row the primary.
 */
public class DialogAllAccountsAdapter extends RecyclerView.Adapter<DialogAllAccountsAdapter.ViewHolder> {
    // Indexed like the entry list.
    public boolean[] checkBoxStateArr;
    public int primaryAccountIndex;
    private final ArrayList<String> entries;
    private final Context context;

    public DialogAllAccountsAdapter(ArrayList<String> entries, Context context, boolean checkAll, String selected, int primaryAccountIndex) {
        this.entries = entries;
        this.context = context;
        this.primaryAccountIndex = primaryAccountIndex;
        checkBoxStateArr = new boolean[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            String label = label(entries.get(i));
            checkBoxStateArr[i] = checkAll;
            for (String line : selected.split("\n")) {
                checkBoxStateArr[i] |= line.trim().equalsIgnoreCase(label);
            }
        }
    }

    // "bank-account" reads as "bank account", the form the callers list their selection in.
    private static String label(String entry) {
        if (!entry.contains("-")) {
            return entry.trim();
        }
        String[] parts = entry.split("-", 2);
        return parts[0].trim() + " " + (parts.length > 1 ? parts[1].trim() : "");
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder((CheckBox) LayoutInflater.from(context).inflate(R.layout.row_dialog_check, parent, false));
        holder.checkBox.setOnClickListener(view -> checkBoxStateArr[holder.getAdapterPosition()] = holder.checkBox.isChecked());
        holder.checkBox.setOnLongClickListener(view -> {
            if (primaryAccountIndex < 0) {
                return false;
            }
            primaryAccountIndex = holder.getAdapterPosition();
            checkBoxStateArr[primaryAccountIndex] = true;
            notifyDataSetChanged();
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String label = label(entries.get(position));
        holder.checkBox.setText(position == primaryAccountIndex ? context.getString(R.string.account_primary_label, label) : label);
        holder.checkBox.setChecked(checkBoxStateArr[position]);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ViewHolder(CheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
        }
    }
}
