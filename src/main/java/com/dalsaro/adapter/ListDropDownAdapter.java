package com.dalsaro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalsaro.util.Utils;

import java.util.List;

// Account spinner adapter: the shown row, a TextView, carries the account's bank icon before its label.
public class ListDropDownAdapter extends ArrayAdapter<String> {

    public ListDropDownAdapter(Context context, int resource, List<String> accounts) {
        super(context, resource, accounts);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Labels are "bank-account", or a bare name such as "Cash".
        String label = getItem(position);
        int dash = label.indexOf('-');
        view.setCompoundDrawablesWithIntrinsicBounds(Utils.getBankImage(dash > 0 ? label.substring(0, dash) : label), 0, 0, 0);
        return view;
    }
}
