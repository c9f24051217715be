/*
 * Keeps its own copy of the transfer list. The constructor fills it and updateData replaces it, so
 * later edits to the caller's list are not seen until updateData is called. Each bind decides
 * received or given from the transfer type alone, uses that choice for the amount's colour and the
 * label, and shows the absolute amount in the currency passed at construction. The privacy blur
 * setting is read once, when the adapter is made. A tap reports the bound position to the
 * callback.
 */
package com.dalsaro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Entries of one khata account, newest first: "You received" for WALLET TRANSFER IN, "You gave" for
 * every other type, in the account's currency.
 */
public class KhataTransactionAdapter extends RecyclerView.Adapter<KhataTransactionAdapter.ViewHolder> {
    private final List<Transfers> transfers = new ArrayList<>();
    private final FragmentActivity activity;
    private final String currency;
    private final OnItemClickListener.OnItemClickCallback callback;
    private final boolean pixelateAmount;

    public KhataTransactionAdapter(List<Transfers> transfers, FragmentActivity activity, String currency, OnItemClickListener.OnItemClickCallback callback) {
        this.transfers.addAll(transfers);
        this.activity = activity;
        this.currency = currency;
        this.callback = callback;
        // Read only here, so a change to the privacy setting takes effect only in an adapter built
        // after it.
        this.pixelateAmount = DataHolder.getInstance().getPreferences(activity).getBoolean("privacyBlurEnabled", false);
    }

    /**
     * The new list is copied in, and notifyDataSetChanged redraws every row, since no diff is
     * computed.
     */
    public void updateData(List<Transfers> newTransfers) {
        transfers.clear();
        transfers.addAll(newTransfers);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Transfers transfer = transfers.get(position);
        // The match is whole-string and ignores case, so "wallet transfer in" counts as received,
        // while any other text, even with a trailing space, counts as given.
        boolean received = transfer.getType().equalsIgnoreCase("WALLET TRANSFER IN");
        holder.icon.setImageDrawable(DataHolder.getInstance().getTransactionCategoryImageIcon(activity, transfer.getCategory()));
        holder.title.setText(transfer.getNote());
        // Math.abs drops any sign on the stored amount, because colour and label carry the
        // direction; -250 and 250 give the same text.
        holder.value.setText(Utils.getCurrencySymbol(currency) + Utils.getAmountFormatted(activity, Math.abs(transfer.getAmount()), currency));
        holder.value.setTextColor(ContextCompat.getColor(activity, received ? R.color.GreenForCash : R.color.red_alert));
        // Applied on every bind, so a recycled view always ends up with this adapter's blur
        // setting.
        Utils.makeTextViewBlur(holder.value, pixelateAmount);
        // The subtitle shows the date with 12-hour time and an AM/PM marker, in the device locale.
        holder.subtitle.setText(new SimpleDateFormat("dd MMM yy, hh:mm a", Locale.getDefault()).format(new Date(transfer.getTimeInMillis())));
        holder.subvalue.setText(received ? R.string.khata_you_received : R.string.khata_you_gave);
        // The position is captured at bind time; updateData rebinds every row, which keeps it
        // current.
        holder.itemView.setOnClickListener(new OnItemClickListener(position, callback));
    }

    @Override
    public int getItemCount() {
        return transfers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title, value, subtitle, subvalue;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.row_icon);
            title = itemView.findViewById(R.id.row_title);
            value = itemView.findViewById(R.id.row_value);
            subtitle = itemView.findViewById(R.id.row_subtitle);
            subvalue = itemView.findViewById(R.id.row_subvalue);
        }
    }
}
