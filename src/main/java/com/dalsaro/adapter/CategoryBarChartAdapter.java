/*
 * Binds one horizontal bar row per category. The name and formatted expense are tinted with the
 * category colour, and a bar is sized by the expense relative to the maximum passed at
 * construction, scaled to a fixed pixel width. getView sizes the bar and passes its final width to
 * setupPercentageLabel. That method then hides the percentage label, draws it inside the bar, or
 * places it after the bar. The currency, font and privacy-blur flag are read once in the
 * constructor and shared by every row; setPrivacyBlurEnabled changes the flag and forces a rebind.
 */
package com.dalsaro.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.bean.CategoryListChartItemModel;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;

import java.util.ArrayList;

public class CategoryBarChartAdapter extends ArrayAdapter<CategoryListChartItemModel> {
    private ArrayList<CategoryListChartItemModel> mData;
    private Activity mContext;
    private LayoutInflater inflater = null;
    /**
     * Pixel width that a bar at the maximum value would fill. It is also the basis for the 1%
     * minimum bar width and the 8% threshold for putting the label inside the bar.
     */
    private int layoutWidthInPixels;
    private int maxValue;
    private float maxValueExact;
    private String defCurrency;
    private boolean privacyBlurEnabled;

    /**
     * Bold condensed font, loaded once from assets and applied to the name and expense of each
     * row.
     */
    private Typeface tf;

    public CategoryBarChartAdapter(Activity context, ArrayList<CategoryListChartItemModel> data, int thresholdWidth, float maxValue) {
        super(context, 0, data);
        // The float maximum is also kept unrounded, and bar percentages below are measured
        // against that exact value.
        this.maxValue = (int) maxValue;
        this.maxValueExact = maxValue;
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.layoutWidthInPixels = thresholdWidth;
        mData = data;
        defCurrency = Utils.getConfiguredCurrency(context);
        tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
        privacyBlurEnabled = DataHolder.getInstance().getPreferences(context).getBoolean("privacyBlurEnabled", false);
    }

    public class Holder {
        TextView categoryName, categoryExpense, categoryPercentage;
        ImageView categoryRelLay;
        RelativeLayout barContainer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        final Holder holder;

        if (convertView == null) {
            holder = new Holder();
            inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.row_category_bar_chart, parent, false);

            holder.categoryName = row.findViewById(R.id.categoryChartName);
            holder.categoryPercentage = row.findViewById(R.id.categoryChartPercentage);
            holder.categoryExpense = row.findViewById(R.id.categoryChartExpense);
            holder.categoryRelLay = row.findViewById(R.id.barGraphView);
            holder.barContainer = row.findViewById(R.id.barContainer);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        CategoryListChartItemModel m = mData.get(position);
        
        // Apply visual styling: muted appearance for not-counted-in-reports categories
        boolean isNotCounted = m.isNotCountedInReports();
        // Alpha is set on every bind, not only for muted rows, because a recycled row would
        // otherwise keep the 0.45 of a previous category.
        row.setAlpha(isNotCounted ? 0.45f : 1.0f);
        
        int color = Utils.getCategoryColor(getContext(), m.getCategoryName(), m.getColor());

        holder.categoryName.setText(m.getCategoryName());
        holder.categoryName.setTypeface(tf);
        // One Animation instance is started on both the name and the expense views, so the two
        // fade in together.
        final Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        holder.categoryName.startAnimation(myAnim);

        // INR amounts go through getFormattedValue, and every other currency uses
        // getAmountFormatted with the currency code; both get the currency symbol in front.
        String expenseStr = defCurrency.equalsIgnoreCase("INR") ?
                Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), m.getCategoryExpense()) :
                Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(getContext(), m.getCategoryExpense(), defCurrency);
        
        holder.categoryExpense.setText(expenseStr);
        holder.categoryExpense.setTypeface(tf);
        holder.categoryExpense.startAnimation(myAnim);
        holder.categoryExpense.setTextColor(color);
        holder.categoryName.setTextColor(color);

        // Apply privacy blur to expense amount
        Utils.makeTextViewBlur(holder.categoryExpense, privacyBlurEnabled);

        final Animation slideright = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right);
        holder.categoryRelLay.setBackgroundColor(color);
        holder.categoryRelLay.startAnimation(slideright);

        // Calculate bar width percentage
        float percentage = (m.getCategoryExpense() * 100.0f) / maxValueExact;
        // The cast applies to the product before the integer division. With a 1000px width, a 500
        // maximum and an expense of 125, percentage is 25, 1000 * 25 gives 25000, and barWidth
        // becomes 250.
        int barWidth = (int) (layoutWidthInPixels * percentage) / 100;

        // If the percentage is less than 1%, show at least 1% width
        if (percentage < 1) {
            // For example, an expense of 3 against a 500 maximum is 0.6%, which would give 6px; it
            // is raised to 1000 / 100 = 10px so the bar stays visible.
            barWidth = (layoutWidthInPixels / 100);
        }
        
        // The bar view's existing layout params are changed in place; adding the BELOW rule again
        // on a recycled row just overwrites the same rule.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.categoryRelLay.getLayoutParams();
        params.width = barWidth;
        
        params.addRule(RelativeLayout.BELOW, holder.categoryName.getId());
        holder.categoryRelLay.setLayoutParams(params);

        // Setup the percentage label
        setupPercentageLabel(holder, m, barWidth, color);

        return row;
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
        return position;
    }

    public void setPrivacyBlurEnabled(boolean blurEnabled) {
        this.privacyBlurEnabled = blurEnabled;
        notifyDataSetChanged();
    }

    /**
     * Uses the bar width already computed by getView, but takes the shown percentage from the
     * model rather than from the expense-to-maximum ratio that sized the bar.
     */
    private void setupPercentageLabel(Holder holder, CategoryListChartItemModel model, int barWidth, int color) {
        // Don't show percentage for categories not counted in reports
        if (model.isNotCountedInReports()) {
            holder.categoryPercentage.setVisibility(View.GONE);
            return;
        }

        // Calculate percentage from the model
        float percentage = model.getPercentage();
        
        // Hide tiny percentages (< 0.1%) whose bar is at minimum width
        if (percentage < 0.1f && barWidth <= (layoutWidthInPixels / 100)) {
            holder.categoryPercentage.setVisibility(View.GONE);
            return;
        }

        // Format percentage text
        String percentageText;
        // Shares of 1% and above are whole numbers (12.6 shows as "13%"), and smaller ones keep
        // one decimal (0.46 shows as "0.5%"). String.format uses the default locale, so the
        // decimal separator follows the device setting.
        if (percentage >= 1.0f) {
            percentageText = String.format("%.0f%%", percentage);
        } else {
            percentageText = String.format("%.1f%%", percentage);
        }

        holder.categoryPercentage.setText(percentageText);
        // Visibility is reset here because a recycled row may have been hidden by one of the early
        // returns above.
        holder.categoryPercentage.setVisibility(View.VISIBLE);

        // Position the percentage label
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        
        // Fresh params are built on every bind, so rules and margins from a previous row never
        // carry over to this one.
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        
        // If bar is wide enough (more than 8% of chart width), put label inside the bar
        // Otherwise put it outside the bar to the right
        if (barWidth > (layoutWidthInPixels * 0.08f)) {
            // Label inside the bar
            labelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            labelParams.leftMargin = 8; // 8px from bar start
            
            // Use appropriate text color for inside labels
            holder.categoryPercentage.setTextColor(ContextCompat.getColor(mContext, R.color.WhiteAlways));
            holder.categoryPercentage.setAlpha(0.9f);
        } else {
            // Label outside the bar to the right
            labelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            // With a 1000px chart the threshold is 80px. A 250px bar keeps the white label 8px
            // inside its start, while a 50px bar puts the label at a 58px margin, just past the
            // bar's end.
            labelParams.leftMargin = barWidth + 8; // Just after the bar with 8px margin
            
            // Use theme-aware text color for outside labels
            holder.categoryPercentage.setTextColor(ContextCompat.getColor(mContext, R.color.TextColorPrimary));
            holder.categoryPercentage.setAlpha(0.8f);
        }
        
        holder.categoryPercentage.setLayoutParams(labelParams);
    }

}
