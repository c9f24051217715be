package com.dalsaro.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalsaro.R;
import com.dalsaro.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Dialog to type an amount. Optional arguments: "amount" (prefill), "currency" (code), "counter",
 * "title" and "calledFrom". The amount goes back as "symbol 1,234.5" with counter + 1, the currency
 * and calledFrom, to the parent fragment or else the activity that implements OnValueSetListener.
 */
public class AmountPickerFragment extends DialogFragment {

    public interface OnValueSetListener {
        void onValueSet(String amount, int counter, String currencyCode, String calledFrom);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String currency = args.getString("currency", "");
        final String currencyCode = currency.isEmpty() ? Utils.getConfiguredCurrency(requireContext()) : currency;
        final EditText amountET = new EditText(requireContext());
        amountET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountET.setHint(Utils.getCurrencySymbol(currencyCode));
        // Only digits and the point are kept from the given text: "₹ 1,200.50" gives "1200.50".
        amountET.setText(args.getString("amount", "").replaceAll("[^0-9.]", ""));
        amountET.setSelection(amountET.length());
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title", getString(R.string.amount_picker_default_title)))
                .setView(amountET)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> handBack(amountET.getText().toString(), args, currencyCode))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    // Text that is not a number hands nothing back.
    private void handBack(String typed, Bundle args, String currencyCode) {
        double value;
        try {
            value = Double.parseDouble(typed);
        } catch (NumberFormatException e) {
            return;
        }
        Fragment parent = getParentFragment();
        Object host = parent instanceof OnValueSetListener ? parent : getActivity();
        if (host instanceof OnValueSetListener) {
            String amount = Utils.getCurrencySymbol(currencyCode) + " "
                    + new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
            ((OnValueSetListener) host).onValueSet(amount, args.getInt("counter", 0) + 1, currencyCode, args.getString("calledFrom", ""));
        }
    }
}
