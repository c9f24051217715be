/*
 * Shows categories in a grid of icon-and-name cells and passes clicks to a caller-supplied
 * callback, along with the cell view and its position. Long presses are forwarded only when the
 * same callback object also implements OnItemLongClickListener, which is checked once in the
 * constructor. Categories that ReportCategoryExclusionRepository reports as excluded are drawn at
 * reduced opacity.
 */
package com.dalsaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.ReportCategoryExclusionRepository;

import java.util.List;

public class CategoryUnsetBudgetAdapter extends BaseAdapter {

    private List<Category> mDataSet;
    private Activity activity;
    private LayoutInflater inflater;
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback;
    private final OnItemLongClickListener onItemLongClickListener;

    public CategoryUnsetBudgetAdapter(Activity activity, List<Category> data, OnItemClickListener.OnItemClickCallback callback) {
        this.mDataSet = data;
        this.activity = activity;
        this.onItemClickCallback = callback;
        // Null when the callback lacks long-click support; getView then attaches no long-click
        // listeners.
        this.onItemLongClickListener = callback instanceof OnItemLongClickListener ? (OnItemLongClickListener) callback : null;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = inflater.inflate(R.layout.row_gridview_dialog_category_picker, null);
        }

        final TextView categoryPickerTV  = view.findViewById(R.id.categoryPickerTV);
        final ImageView categoryPickerIV = view.findViewById(R.id.categoryPickerIV);
        Category category = mDataSet.get(position);

        categoryPickerTV.setText(category.getCategory());
        
        // Apply visual styling: muted appearance for excluded categories
        boolean isExcluded = ReportCategoryExclusionRepository.isCategoryExcluded(activity, category.getCategory());
        // Set on every bind so a recycled cell regains full opacity for a category that is not
        // excluded.
        view.setAlpha(isExcluded ? 0.45f : 1.0f);

        // If the icon lookup fails, the generic custom-category drawable is shown and the failure
        // is reported through UpdateServerFlags.
        try {
            categoryPickerIV.setImageDrawable(DataHolder.getInstance().getCategoryImageIcon(activity, category.getCategory()));
        }catch (Exception e){
            categoryPickerIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_custom_category_1));
            new UpdateServerFlags(activity, null).prepareApiRequest("EXCEPTION cat:" + category.getCategory() + " e:" + e.toString());
        }

        // The lambdas need an effectively final variable, and the view parameter may be reassigned
        // above, so the row view is copied here.
        View capturedView = view;
        View.OnClickListener clickListener = v -> onItemClickCallback.onItemClicked(capturedView, position);
        view.setOnClickListener(clickListener);
        // The same listener goes on the icon and text as well as the cell, so a tap anywhere in
        // the cell reaches the callback with the same view and position. Listeners are replaced on
        // each bind, so a recycled cell reports its new position.
        categoryPickerIV.setOnClickListener(clickListener);
        categoryPickerTV.setOnClickListener(clickListener);
        if (onItemLongClickListener != null) {
            View.OnLongClickListener longClickListener = v -> {
                onItemLongClickListener.onItemLongClick(capturedView, position);
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            };
            view.setOnLongClickListener(longClickListener);
            categoryPickerIV.setOnLongClickListener(longClickListener);
            categoryPickerTV.setOnLongClickListener(longClickListener);
        }
        return view;
    }
}
