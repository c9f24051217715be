/*
 * Shows each string of countries as one text row. Every tap is reported through the listener with
 * the row's position at tap time, which the caller maps back to its own array. Binding only sets
 * text, so the adapter keeps no state beyond the array it is given.
 */
package com.dalsaro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

// Country list of the currency pickers ("Country(CODE)" entries); a tap reports the row's position.
public class CurrencyAdapter extends RecyclerView.Adapter<CurrencyAdapter.ViewHolder> {
    private final Context context;
    private final String[] countries;
    private final OnCurrencyItemClickListener listener;

    public interface OnCurrencyItemClickListener {
        void onItemClick(View view, int position);
    }

    public CurrencyAdapter(Context context, String[] countries, OnCurrencyItemClickListener listener) {
        this.context = context;
        this.countries = countries;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast holds because the platform's simple_list_item_1 layout has a single TextView as
        // its root.
        ViewHolder holder = new ViewHolder((TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        // Set once per holder; the position is read when tapped, so a recycled holder reports its
        // current row.
        holder.textView.setOnClickListener(view -> listener.onItemClick(view, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.textView.setText(countries[position]);
    }

    @Override
    public int getItemCount() {
        // countries must be non-null.
        return countries.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
