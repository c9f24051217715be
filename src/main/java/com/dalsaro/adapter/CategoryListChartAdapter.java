/*
 * Binds list rows showing a category icon, name and formatted expense from a list of chart items.
 * Rows for categories not counted in reports are dimmed. Rows whose name is not one of the
 * built-in category names show an extra margin view. The expense text is blurred while the privacy
 * flag is on; the flag is read from preferences at construction and changed through
 * setPrivacyBlurEnabled. The currency and built-in names are loaded once in the constructor.
 */
package com.dalsaro.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.bean.CategoryListChartItemModel;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryListChartAdapter extends ArrayAdapter<CategoryListChartItemModel> {
    private Activity context;
    private ArrayList<CategoryListChartItemModel> mData;
    private LayoutInflater inflater=null;
    private String currency;
    private List<String> categoryDefaultList;
    private String defCurrency;
    private boolean privacyBlurEnabled;

    public class Holder {
        TextView categoryName, categoryExpense, marginTV;
        ImageView categoryImage;
    }

    public CategoryListChartAdapter (Activity mContext, ArrayList<CategoryListChartItemModel> data) {
        super(mContext, 0, data);
        mData = data;
        inflater = LayoutInflater.from(mContext);
        // Built-in category names from the category_array resource. A row's name is matched
        // against them exactly, case included, to decide whether marginTV is shown.
        categoryDefaultList = Arrays.asList(mContext.getResources().getStringArray(R.array.category_array));
        currency = Utils.getConfiguredCurrency(mContext);
        // Holds the same value as currency; the non-INR branch passes this one as the currency
        // code.
        this.defCurrency = currency;
        privacyBlurEnabled = DataHolder.getInstance().getPreferences(mContext).getBoolean("privacyBlurEnabled", false);
        this.context = mContext;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public CategoryListChartItemModel getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        Holder holder;

        if (convertView == null) {
            holder = new Holder();
            // Views are looked up once per inflated row and cached in the row's tag, and recycled
            // rows reuse that Holder.
            row = inflater.inflate(R.layout.row_category_list_chart, parent, false);

            holder.categoryName = row.findViewById(R.id.categoryName);
            holder.categoryExpense = row.findViewById(R.id.categoryExpense);
            holder.categoryImage = row.findViewById(R.id.categoryIV);
            holder.marginTV = row.findViewById(R.id.marginTV);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // Apply privacy blur to expense TextView if enabled
        Utils.makeTextViewBlur(holder.categoryExpense, privacyBlurEnabled);

        CategoryListChartItemModel m = mData.get(position);
        
        // Apply visual styling: muted appearance for not-counted-in-reports categories
        boolean isNotCounted = m.isNotCountedInReports();
        // Reset on each bind so recycled rows do not keep a previous row's dimming.
        row.setAlpha(isNotCounted ? 0.45f : 1.0f);
        holder.categoryName.setText(m.getCategoryName());

        if (categoryDefaultList.contains(m.getCategoryName()))
            holder.marginTV.setVisibility(View.GONE);
        else
            holder.marginTV.setVisibility(View.VISIBLE);
        // INR amounts use getFormattedValue and other currencies use getAmountFormatted; both get
        // the currency symbol in front.
        String expenseStr = currency.equalsIgnoreCase("INR") ?
                Utils.getCurrencySymbol(currency) + Utils.getFormattedValue(context, m.getCategoryExpense()) :
                Utils.getCurrencySymbol(currency) + Utils.getAmountFormatted(context, m.getCategoryExpense(), defCurrency);
        holder.categoryExpense.setText(expenseStr);



        // A failed icon lookup falls back to the generic custom-category drawable and sends the
        // category name and exception through UpdateServerFlags.
        try {
            holder.categoryImage.setImageDrawable(DataHolder.getInstance().getCategoryImageIcon(context, m.getCategoryName()));
        }catch (Exception e){
            holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_custom_category_1));
            new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION cat:" + m.getCategoryName() + " e:" + e.toString());
        }

        return row;
    }

    public void setPrivacyBlurEnabled(boolean blurEnabled) {
        // notifyDataSetChanged rebinds the visible rows so the blur change shows at once.
        this.privacyBlurEnabled = blurEnabled;
        notifyDataSetChanged();
    }
}
