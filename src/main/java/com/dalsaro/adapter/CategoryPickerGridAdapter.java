/*
 * Backs a draggable three-column category picker grid (the 3 passed to BaseDynamicGridAdapter) and
 * makes it searchable by name. getCount, getItem and getView all read filteredList, which starts
 * as the same list object as the full data set. ItemFilter builds a narrower list from the full
 * set and publishResults swaps it in, so view positions refer to the filtered list. Each cell dims
 * categories that ReportCategoryExclusionRepository marks as excluded. The entry named NEW gets a
 * plus icon in place of a category icon.
 */
package com.dalsaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.bean.CategoryPickerItemModel;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.ReportCategoryExclusionRepository;
import com.dalsaro.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class CategoryPickerGridAdapter extends BaseDynamicGridAdapter implements Filterable {

    private LayoutInflater inflater;
    private Activity mActivity;
    private List<String> categoryDefaultList;
    private ArrayList<CategoryPickerItemModel> mDataSet;
    final private ItemFilter filter = new ItemFilter();
    /**
     * The list the grid currently shows; it is the full data set until a filter result replaces
     * it.
     */
    private List<CategoryPickerItemModel> filteredList;

    public CategoryPickerGridAdapter(Activity activity, ArrayList<CategoryPickerItemModel> data, int bottomRowPx) {
        super(activity, data, 3);
        mDataSet = data;
        mActivity = activity;
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        categoryDefaultList = Arrays.asList(mActivity.getResources().getStringArray(R.array.category_array));
        filteredList = mDataSet;
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // if convertView's not recycled, initialize some attributes
        if (view == null) {
            view = inflater.inflate(R.layout.row_gridview_dialog_category_picker, null);
        }

        final TextView categoryPickerTV      = view.findViewById(R.id.categoryPickerTV);
        final ImageView categoryPickerIV     = view.findViewById(R.id.categoryPickerIV);
        final TextView dummyTV = view.findViewById(R.id.dummyTV);

        CategoryPickerItemModel model = filteredList.get(position);
        categoryPickerTV.setText(model.getCategoryName());
        
        // Apply visual styling: muted appearance for excluded categories
        boolean isExcluded = ReportCategoryExclusionRepository.isCategoryExcluded(mActivity, model.getCategoryName());
        // Both alphas are set on each bind, so a recycled cell goes back to full opacity when its
        // category is not excluded.
        categoryPickerTV.setAlpha(isExcluded ? 0.45f : 1.0f);
        categoryPickerIV.setAlpha(isExcluded ? 0.35f : 1.0f);
        // For excluded categories, the content description adds a spoken note, because the dimming
        // alone is only visual.
        view.setContentDescription(isExcluded ? 
            model.getCategoryName() + ", not counted in reports" : 
            model.getCategoryName());

        try {
            // The NEW entry, matched ignoring case, gets the add-category plus icon, with the
            // light or dark variant chosen by theme.
            if (model.getCategoryName().equalsIgnoreCase("NEW")) {
                Utils.setImageForTheme(categoryPickerIV, mActivity, R.drawable.ic_add_category_plus, R.drawable.ic_add_category_plus_dark);
            } else {
                categoryPickerIV.setImageDrawable(DataHolder.getInstance().getCategoryImageIcon(mActivity, model.getCategoryName()));
            }
        }catch (Exception e){
            // On failure, the exception is reported and the choice is made again with fallbacks:
            // the plus icon for NEW, and the misc icon for anything else.
            new UpdateServerFlags(mActivity.getApplicationContext(), null).prepareApiRequest("EXCEPTION CPGridA: " + "cat:" + model.getCategoryName() + " e:" + e.toString());
            if (model.getCategoryName().equalsIgnoreCase("NEW")) {
                Utils.setImageForTheme(categoryPickerIV, mActivity, R.drawable.ic_add_category_plus, R.drawable.ic_add_category_plus_dark);
            } else {
                categoryPickerIV.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_cat_misc));
            }
        }
        return view;
    }

    public class ItemFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // Null or blank constraints become the empty string; otherwise the text is lower-cased
            // and trimmed, so " FU " becomes "fu".
            String filterString = constraint == null ? "" : constraint.toString().toLowerCase().trim();

            FilterResults results = new FilterResults();

            // Filtering always starts from the full data set, not the current filtered list, so a
            // shorter query can widen the results again.
            final List<CategoryPickerItemModel> list = getDataSet(CategoryPickerGridAdapter.this);
            // An empty query returns the full list itself, which publishResults then installs as
            // filteredList.
            if (filterString.isEmpty()) {
                results.values  = list;
                results.count   = list.size();
                return results;
            }
            final List<CategoryPickerItemModel> nlist = new ArrayList<>();

            for (final CategoryPickerItemModel model : list) {
                // Case-insensitive substring match: for Food, Fuel and Rent, the query fu keeps
                // only Fuel.
                if (model.getCategoryName().toLowerCase().contains(filterString)) {
                    nlist.add(model);
                }
            }
            results.values  = nlist;
            results.count   = nlist.size();
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // The new list replaces filteredList and notifyDataSetChanged redraws the grid with
            // the new count and positions.
            setFilteredList(CategoryPickerGridAdapter.this, (List<CategoryPickerItemModel>) results.values);
            notifyDataSetChanged();
        }
    }

    /**
     * These static accessors give ItemFilter read access to the full data set and write access to
     * the list being shown.
     */
    public static ArrayList getDataSet(CategoryPickerGridAdapter adapter) {
        return adapter.mDataSet;
    }

    public static void setFilteredList(CategoryPickerGridAdapter adapter, List list) {
        adapter.filteredList = list;
    }
}
