package com.dalsaro.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalsaro.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Plan picker for the subscription screen. Plans are numbered 1 to 5 in the order of
 * R.array.subscription_plan_names; 0 means none chosen yet and marks the first plan. The chosen
 * number goes to the host activity.
 */
public class SubscriptionPlanDialogFragment extends DialogFragment {

    public interface OnOrderSetListener {
        void onOrderSet(int plan);
    }

    public static SubscriptionPlanDialogFragment newInstance(int plan) {
        SubscriptionPlanDialogFragment fragment = new SubscriptionPlanDialogFragment();
        Bundle args = new Bundle();
        args.putInt("plan", plan);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        int checked = Math.max(requireArguments().getInt("plan", 0) - 1, 0);
        return new MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(R.string.subscription_plan_picker_title)
                .setSingleChoiceItems(R.array.subscription_plan_names, checked, (dialog, which) -> {
                    if (getActivity() instanceof OnOrderSetListener) {
                        ((OnOrderSetListener) getActivity()).onOrderSet(which + 1);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .create();
    }
}
