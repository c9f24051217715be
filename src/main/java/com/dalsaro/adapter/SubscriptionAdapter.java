/*
 * Binds a caller's subscription list into the shared row layout. The title prefers the display
 * name and falls back to the merchant, while the icon always comes from the merchant. The amount
 * uses the subscription's own currency and may be blurred, by a privacy setting read once at
 * construction. Rows get no click handling. The list is held by reference, so the caller changes
 * it and then notifies the adapter.
 */
package com.dalsaro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

// Paid subscriptions of the bills screen: name, last amount, type and cycle, and when it was last paid.
public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ViewHolder> {
    private final ArrayList<Subscriptions> subscriptions;
    private final FragmentActivity activity;
    private final boolean pixelateAmount;

    public SubscriptionAdapter(ArrayList<Subscriptions> subscriptions, FragmentActivity activity) {
        this.subscriptions = subscriptions;
        this.activity = activity;
        this.pixelateAmount = DataHolder.getInstance().getPreferences(activity).getBoolean("privacyBlurEnabled", false);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Subscriptions subscription = subscriptions.get(position);
        // Only an empty display name selects the merchant; a merchant "MOBILE PLAN" with an empty
        // display name becomes the title source.
        String name = subscription.getDisplayName().isEmpty() ? subscription.getMerchant() : subscription.getDisplayName();
        holder.icon.setImageResource(Utils.getBankImage(subscription.getMerchant()));
        // The name is lowercased first, so only the letters capitalizeFirstLetter raises stay
        // upper case.
        holder.title.setText(Utils.capitalizeFirstLetter(name.toLowerCase()));
        holder.value.setText(Utils.getCurrencySymbol(subscription.getCurrency())
                + Utils.getAmountFormatted(activity, subscription.getAmount(), subscription.getCurrency()));
        Utils.makeTextViewBlur(holder.value, pixelateAmount);
        // With a cycle, the subtitle reads type, a middle dot, then cycle, as in "Bill · Monthly".
        // An empty cycle shows the type alone.
        holder.subtitle.setText(subscription.getRecurringCycle().isEmpty() ? subscription.getType()
                : subscription.getType() + " · " + subscription.getRecurringCycle());
        // The last payment day, formatted in the device locale, fills the placeholder of the
        // subscription_last_paid string.
        holder.subvalue.setText(activity.getString(R.string.subscription_last_paid,
                new SimpleDateFormat("dd MMM yy", Locale.getDefault()).format(new Date(subscription.getLastPaymentTime()))));
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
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
