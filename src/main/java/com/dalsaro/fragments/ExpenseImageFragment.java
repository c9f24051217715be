/*
 * Shows receipt images in a ViewPager inside a dialog, with a page counter and a delete button.
 * getInstance stores the start page and a tag in the arguments, and onViewCreated builds the pager
 * from the caller's path list. The page listener and the delete handler both keep totalCount in
 * step with that list. A delete removes the path, refreshes the adapter and counter, then tells
 * whichever known host activity is present to drop the same image.
 */
package com.dalsaro.fragments;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalsaro.R;
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.activities.CategoryDetailsActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.adapter.ExpenseImageAdapter;
import com.dalsaro.util.Utils;

import java.util.ArrayList;

/**
 * Full-screen dialog that pages through receipt images. setImagePathList must be called before the
 * view is created. The list is not kept in the arguments, so when it is null the dialog just
 * closes.
 */
public class ExpenseImageFragment extends DialogFragment implements ViewPager.OnPageChangeListener {
    /**
     * Last known size of imagePathList, used as the counter's denominator; it must be reread after
     * every removal.
     */
    private int totalCount;
    private TextView txtCount;
    private ArrayList<String> imagePathList;
    /**
     * Tag from the arguments, empty when absent; it is only forwarded to HomeActivity on delete.
     */
    private String tag;

    public ExpenseImageFragment() {
    }

    /**
     * Only the start page and the tag go in the arguments, so only these two survive recreation of
     * the fragment.
     */
    public static ExpenseImageFragment getInstance(int position, String tag) {
        Bundle args = new Bundle();
        args.putInt("selectedPos", position);
        args.putString("tag", tag);

        ExpenseImageFragment expenseImageFragment = new ExpenseImageFragment();
        expenseImageFragment.setArguments(args);

        return expenseImageFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.expense_image_fragment, container, false);
        return view;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Pages are zero-based, so index 2 of 5 images shows 3/5.
        txtCount.setText((i + 1) + "/" + totalCount);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BaseBundle bundle = getArguments();
        // Dismissing here attaches no listeners and leaves txtCount unset; page callbacks are
        // registered only in the else branch.
        if (bundle == null || imagePathList == null) {
            dismiss();
        } else {
            final ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
            txtCount = (TextView) view.findViewById(R.id.txtCount);
            final ExpenseImageAdapter expenseImageAdapter = new ExpenseImageAdapter(getChildFragmentManager(), imagePathList);
            viewPager.setAdapter(expenseImageAdapter);
            // Page 0 is used when no start page was stored. The item is set after the adapter so
            // the pager resolves it against the loaded list.
            final int position = bundle.getInt("selectedPos", 0);
            tag = bundle.getString("tag", "");
            viewPager.setCurrentItem(position);
            totalCount = imagePathList.size();
            // The first counter text is set by hand because this listener is added only
            // afterwards; start index 1 with 4 images shows 2/4.
            txtCount.setText((position + 1) + "/" + totalCount);
            viewPager.addOnPageChangeListener(this);

            final ImageView imgDelete = (ImageView) view.findViewById(R.id.imgDelete);

            Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
            // Cancel closes the dialog and, when the host is AddExpenseActivity, asks it to update
            // its image UI.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    FragmentActivity activity = getActivity();
                    if (activity instanceof AddExpenseActivity) {
                        ((AddExpenseActivity) activity).updateUIForImage();
                    }
                }
            });

            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPos = viewPager.getCurrentItem();
                    // The path is read before removal because AddExpenseActivity is told by file
                    // path, while the other hosts are told by index.
                    String imageFile = imagePathList.get(currentPos);
                    imagePathList.remove(currentPos);
                    totalCount = imagePathList.size();
                    expenseImageAdapter.notifyDataSetChanged();
                    Utils.showToast(getContext(), "Receipt Deleted");
                    // An empty list closes the dialog, but the host callbacks below still run so
                    // the host drops the last image as well.
                    if (totalCount <= 0) {
                        dismiss();
                    } else {
                        // after deleting the last page the pager moves back one page
                        txtCount.setText(Math.min(currentPos + 1, totalCount) + "/" + totalCount);
                    }

                    // currentPos is the index before deletion; removing the third page passes 2,
                    // even if the pager has since moved.
                    FragmentActivity activity = getActivity();
                    if (activity instanceof AddExpenseActivity) {
                        ((AddExpenseActivity) activity).updateUIForImage();
                        ((AddExpenseActivity) activity).deleteImagePathList(imageFile);
                    } else if (activity instanceof CategoryDetailsActivity) {
                        ((CategoryDetailsActivity) activity).deleteExpenseImage(currentPos);
                    } else if (activity instanceof TransactionListActivity) {
                        ((TransactionListActivity) activity).deleteExpenseImage(currentPos);
                    } else if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).deleteExpenseImage(currentPos, tag);
                    }
                }
            });
        }
    }

    /**
     * Stores the caller's list reference, so deletions made in this dialog also change the
     * caller's list.
     */
    public void setImagePathList(ArrayList<String> imagePathList) {
        this.imagePathList = imagePathList;
    }
}
