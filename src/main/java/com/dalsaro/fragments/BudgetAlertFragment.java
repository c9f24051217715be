/*
 * Shows a one-button dialog with the budget icon, a fixed title and the text passed to
 * newInstance; OK only closes it.
 */
package com.dalsaro.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalsaro.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shows a pending budget alert (the text stored under "showBudgetAlertText") once.
 */
public class BudgetAlertFragment extends DialogFragment {

    /**
     * Bundle.getString with a default returns "" for a null text, so the dialog then shows an
     * empty message.
     */
    public static DialogFragment newInstance(String alertText) {
        BudgetAlertFragment fragment = new BudgetAlertFragment();
        Bundle args = new Bundle();
        args.putString("alertText", alertText);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setIcon(R.drawable.ic_budget)
                .setTitle(R.string.budget_alert_title)
                .setMessage(requireArguments().getString("alertText", ""))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
