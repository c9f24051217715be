/*
 * Shows the sort orders in a dialog and reports the tapped one to the host. newInstance stores the
 * preselected position in the arguments. onAttach reads that position, keeps 2 when there are no
 * arguments, and requires the host context to implement OnOrderSetListener. onCreateDialog builds
 * a dialog with no title whose RecyclerView uses SortingAdapter, with this fragment as click
 * callback. onItemClicked then forwards the position and dismisses the dialog.
 */
package com.dalsaro.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.adapter.SortingAdapter;
import com.dalsaro.interfaces.OnItemClickListener;

public class SortingDialogFragment extends DialogFragment implements OnItemClickListener.OnItemClickCallback {

    /**
     * Row that SortingAdapter shows as selected; 2 unless newInstance supplied another value.
     */
    private int selectedPosition = 2;

    private OnOrderSetListener mListener;

    public SortingDialogFragment() {}


    public static SortingDialogFragment newInstance(int pos){
        SortingDialogFragment fragment = new SortingDialogFragment();
        Bundle args = new Bundle();
        args.putInt("position",pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle bundle = getArguments();
        if (bundle!=null){
            selectedPosition = bundle.getInt("position");
        }

        try {
            // The host context must implement OnOrderSetListener; otherwise attaching fails with a
            // ClassCastException.
            mListener = (OnOrderSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnValueSetListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView; Android rejects it once content has been
        // added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_transaction_sorting);

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.transaction_sorting_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new SortingAdapter(getActivity(), this , selectedPosition));

        return dialog;
    }

    @Override
    public void onItemClicked(View view, int position) {
        // Sends the tapped adapter position unchanged, then closes the dialog.
        mListener.onOrderSet(position);
        getDialog().dismiss();

    }

    public interface OnOrderSetListener {
        void onOrderSet(int pos);
    }
}
