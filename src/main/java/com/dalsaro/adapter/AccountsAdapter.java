/*
 * Binds each account into a row_list_item. The title is the display name or else the bank name,
 * the subtitle is the type plus the masked number, the value is a chosen balance, and the subvalue
 * is the last-update date. The privacy-blur preference is read once in the constructor, so a
 * change to it only shows up in a newly built adapter. A tap first reports the holder's position
 * to the click callback, then hands the account's fields to the activity to open its details.
 * updateAccontList swaps the list without a notify call, so rows redraw only when the caller
 * notifies.
 */
package com.dalsaro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.AccountsActivity;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Accounts of the accounts screen: name, type and number, balance and when it was last updated. A tap
 * opens the account's details.
 */
public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.ViewHolder> {
    /**
     * May be null, in which case getItemCount reports 0 rows.
     */
    private List<Accounts> accountList;
    private final AccountsActivity activity;
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback;
    private final boolean pixelateAmount;

    public AccountsAdapter(List<Accounts> accountList, AccountsActivity activity, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        this.accountList = accountList;
        this.activity = activity;
        this.onItemClickCallback = onItemClickCallback;
        // Read once here; every row bound by this adapter uses the same value.
        this.pixelateAmount = DataHolder.getInstance().getPreferences(activity).getBoolean("privacyBlurEnabled", false);
    }

    /**
     * Only replaces the reference; no notify call is made here.
     */
    public void updateAccontList(List<Accounts> accountList) {
        this.accountList = accountList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Accounts account = accountList.get(position);
        // A null, empty or whitespace-only display name falls back to the bank name, so "  " shows
        // the bank name.
        String name = account.getDisplayName() == null || account.getDisplayName().trim().isEmpty()
                ? account.getBankName() : account.getDisplayName();
        holder.icon.setImageResource(Utils.getBankImage(account.getBankName()));
        holder.title.setText(name);
        // With an empty account number only the type shows; type "Savings" with number "1234"
        // gives "Savings xx1234". getAccount() must not return null here.
        holder.subtitle.setText(account.getAccount().isEmpty() ? account.getAccountType()
                : account.getAccountType() + " xx" + account.getAccount());
        // A balance of exactly -999.0F is treated as no balance, and the not-available string is
        // shown instead of an amount.
        if (account.getBalanceAmount() == -999.0F) {
            holder.value.setText(R.string.account_balance_na);
        } else {
            // The same choice as the screen's total: the live balance only when it is newer than the last update run.
            float balance = account.getLastUpdateDate() > account.getUpdateRuntime() ? account.getBalanceAmount() : account.getBackupBalance();
            // The currency symbol is prepended to the formatted amount, and the blur is then
            // applied according to the preference read in the constructor.
            holder.value.setText(Utils.getCurrencySymbol(account.getCurrency()) + Utils.getAmountFormatted(activity, balance, account.getCurrency()));
            Utils.makeTextViewBlur(holder.value, pixelateAmount);
        }
        // The date appears only for a positive timestamp. Otherwise the text is set to empty, so a
        // recycled row never keeps another account's date.
        holder.subvalue.setText(account.getLastUpdateDate() > 0 ? activity.getString(R.string.account_updated,
                new SimpleDateFormat("dd MMM yy", Locale.getDefault()).format(new Date(account.getLastUpdateDate()))) : "");
        // Set on every bind so the lambda captures this row's account object; the position passed
        // to the callback is read at tap time.
        holder.itemView.setOnClickListener(view -> {
            onItemClickCallback.onItemClicked(view, holder.getAdapterPosition());
            // In the order AccountDetailsFragment.newInstance reads them: currency 4th, parent account 6th,
            // then exclude, business and auto-update flags.
            activity.openDetailsFragment(account.getBankName(), account.getAccount(), account.getAccountType(), account.getCurrency(),
                    account.getBalanceAmount(), account.getParentAccount(), account.getLastUpdateDate(), account.isAccountFilter(),
                    account.getIsBusiness(), account.getIsAutoUpdateBalance(), account.getDisplayName(), account.getBillCycleDay());
        });
    }

    @Override
    public int getItemCount() {
        // Guards the null list so an adapter built before data arrives shows nothing.
        return accountList == null ? 0 : accountList.size();
    }

    /**
     * Looks up the five row views once per holder, so binding does no view lookups.
     */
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
