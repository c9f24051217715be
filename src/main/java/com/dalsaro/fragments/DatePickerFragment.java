package com.dalsaro.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

/**
 * Date picker dialog. The picked day, at the current time of day, goes back with the tag given to
 * newInstance, to the parent fragment or else the activity that implements
 * OnDateValueSelectedListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDateValueSelectedListener {
        void onDateSelected(long timeInMillis, String tag);
    }

    // month is zero-based, as in Calendar.
    public static DatePickerFragment newInstance(String tag, int year, int month, int day) {
        Bundle args = new Bundle();
        args.putString("tag", tag);
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new DatePickerDialog(requireContext(), this, args.getInt("year"), args.getInt("month"), args.getInt("day"));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        Fragment parent = getParentFragment();
        Object host = parent instanceof OnDateValueSelectedListener ? parent : getActivity();
        if (host instanceof OnDateValueSelectedListener) {
            ((OnDateValueSelectedListener) host).onDateSelected(calendar.getTimeInMillis(), requireArguments().getString("tag", ""));
        }
    }
}
