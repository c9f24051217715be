/*
 * Fills the plan, status and since lines from the sku and purchase time kept in DataHolder's
 * shared preferences and from the active flag in the arguments. The Play and contact buttons both
 * lead to onSubscriptionAction, which tells them apart by view id. onResume names the toolbar.
 */
package com.dalsaro.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;

/**
 * Shows the stored subscription (plan, purchase date and whether it is active, as the host says)
 * and links to Google Play's subscription page and to support.
 */
public class ManageSubscription extends Fragment {

    /**
     * The flag goes into the arguments, so it survives the fragment being recreated. onCreateView
     * reads it with requireArguments, which throws if the fragment was built without this factory.
     */
    public static Fragment newInstance(boolean isActive) {
        ManageSubscription fragment = new ManageSubscription();
        Bundle args = new Bundle();
        args.putBoolean("isActive", isActive);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_subscription, container, false);
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(requireContext());
        // An empty default keeps the lookup from getting null when no purchase was ever stored.
        String sku = preferences.getString("sku", "");
        // A default of 0 means no purchase time is stored. Only a positive value fills the since
        // line; otherwise that line is set to an empty string.
        long purchaseTime = preferences.getLong("purchaseTime", 0);
        ((TextView) view.findViewById(R.id.manage_subscription_plan)).setText(Utils.subscriptionPlanName(sku));
        ((TextView) view.findViewById(R.id.manage_subscription_status)).setText(requireArguments().getBoolean("isActive")
                ? R.string.manage_subscription_active : R.string.manage_subscription_inactive);
        ((TextView) view.findViewById(R.id.manage_subscription_since)).setText(purchaseTime > 0
                ? getString(R.string.manage_subscription_since, Utils.formatDate(purchaseTime)) : "");
        // Any click that is not from the contact button falls through in onSubscriptionAction to
        // the Play page.
        view.findViewById(R.id.manage_subscription_play_button).setOnClickListener(new MultiActionClickListener(this, 2));
        view.findViewById(R.id.manage_subscription_contact_button).setOnClickListener(new MultiActionClickListener(this, 2));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs in onResume, so the title is set again when the user comes back to this
        // fragment. Only a HomeActivity host gets it.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).updateToolbarTitle(getString(R.string.manage_subscription_title));
        }
    }

    /**
     * This package-level entry point lets code outside the class reach the private handler below.
     */
    static void onSubscriptionAction(ManageSubscription fragment, View view) {
        fragment.onSubscriptionAction(view);
    }

    private void onSubscriptionAction(View view) {
        if (view.getId() == R.id.manage_subscription_contact_button) {
            Utils.contactUs(requireActivity());
            return;
        }
        // Google Play's page for this app's subscription; any browser can open it without Play.
        String sku = DataHolder.getInstance().getPreferences(requireContext()).getString("sku", "");
        // Uri.encode keeps the sku from breaking the query string. For example, "a b" becomes
        // "a%20b", and an "&" in the sku cannot start a new parameter.
        Uri page = Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + Uri.encode(sku)
                + "&package=" + requireContext().getPackageName());
        try {
            // setPackage aims the intent at the Play Store app. If that app is missing,
            // ActivityNotFoundException is thrown and the same link is opened again without a
            // package, so any handler of https links can take it.
            startActivity(new Intent(Intent.ACTION_VIEW, page).setPackage("com.android.vending"));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, page));
        }
    }
}
