/*
 * Binds a list of Category entries to budget rows in a RecyclerView. Each row shows the category's
 * spending against its budget, a coloured progress bar, a safe-to-spend hint and a trend arrow.
 * Spending figures and trends are not computed here: callers supply them per category name through
 * the constructor or setComputedData, and onBindViewHolder looks each row up by that name. The
 * constructor reads preferences once for the currency, the days left until the next month start
 * day and the privacy blur flag, so these keep the values they had when the adapter was built.
 * Clicks go to the supplied callback, and long clicks do too when that callback also implements
 * OnItemLongClickListener.
 */
package com.dalsaro.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.ReportCategoryExclusionRepository;
import com.dalsaro.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BudgetAdapter extends RecyclerView.Adapter<BudgetAdapter.ViewHolder> {

    /**
     * Rows are read by position from this list on every bind, so its order is the display order
     * and it must not be null once the adapter is attached.
     */
    private List<Category> categoryList;
    private final LayoutInflater layoutInflater;
    private final Activity activity;
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback;
    private String defaultCurrency;
    /**
     * Whole days from construction time until the next occurrence of the configured month start
     * day; it is zero or less only if that date is not in the future, and then the safe-to-spend
     * line is hidden.
     */
    private int remainingDaysOfMonth;
    private boolean privacyBlurEnabled;
    /**
     * Keyed by category name; each array holds total spent at index 0, budget amount at index 1
     * and percentage used at index 2.
     */
    private Map<String, float[]> categoryBudgetStats = new HashMap<>();
    /**
     * Keyed by category name; only the sign of each value matters when binding the trend arrow.
     */
    private Map<String, Integer> categoryTrends = new HashMap<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView categoryImage;
        private final TextView categoryName;
        private final ProgressBar progressBar;
        private final ImageView trendArrow;
        private final TextView progressText;
        private final TextView progressSTS;
        private RelativeLayout budget_view_container;

        /**
         * Looks up every row view once per inflated row, so binding only updates views and never
         * searches the layout.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.category_budget_Title);
            progressText = itemView.findViewById(R.id.categoryBudgetProgressText);
            progressSTS = itemView.findViewById(R.id.categoryBudgetSTS);
            categoryImage = itemView.findViewById(R.id.categoryImage);
            trendArrow = itemView.findViewById(R.id.category_trend_arrow);
            progressBar = itemView.findViewById(R.id.category_budget_progress_bar);
            budget_view_container = itemView.findViewById(R.id.budget_view_container);
        }

        public static RelativeLayout getBudgetViewContainer(ViewHolder holder) {
            return holder.budget_view_container;
        }

        public static ImageView getCategoryImage(ViewHolder holder) {
            return holder.categoryImage;
        }

        public static TextView getCategoryName(ViewHolder holder) {
            return holder.categoryName;
        }

        public static ProgressBar getProgressBar(ViewHolder holder) {
            return holder.progressBar;
        }

        public static TextView getProgressSts(ViewHolder holder) {
            return holder.progressSTS;
        }

        public static TextView getProgressText(ViewHolder holder) {
            return holder.progressText;
        }

        public static ImageView getTrendArrow(ViewHolder holder) {
            return holder.trendArrow;
        }
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    /**
     * Replaces the backing list without notifying the adapter, so the RecyclerView shows the new
     * rows only after the caller triggers a refresh.
     */
    public void setCategoryList(List<Category> categoryList) {
        this.categoryList = categoryList;
    }

    /**
     * A null map is swapped for an empty one, so onBindViewHolder can call get on both maps
     * without a null check. As with setCategoryList, rows reflect the new data only when they are
     * rebound.
     */
    public void setComputedData(Map<String, float[]> budgetStats, Map<String, Integer> trends) {
        if (budgetStats != null) this.categoryBudgetStats = budgetStats;
        else this.categoryBudgetStats = new HashMap<>();
        
        if (trends != null) this.categoryTrends = trends;
        else this.categoryTrends = new HashMap<>();
    }

    public BudgetAdapter(List<Category> categoryList, Activity activity, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        // Starts with no precomputed data, so every row falls back to the category's own budget
        // with nothing spent until setComputedData supplies figures.
        this(categoryList, activity, onItemClickCallback, null, null);
    }

    public BudgetAdapter(List<Category> categoryList, Activity activity, OnItemClickListener.OnItemClickCallback onItemClickCallback, Map<String, float[]> budgetStats, Map<String, Integer> trends) {
        this.categoryList = categoryList;
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.onItemClickCallback = onItemClickCallback;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        defaultCurrency = Utils.getConfiguredCurrency(activity);

        Calendar calendarRollDate = Calendar.getInstance();
        long nowTimeInMilli = calendarRollDate.getTimeInMillis();
        // The month start day comes from the stored preference "monthStartDay" and defaults to the
        // 1st.
        int startDate = DataHolder.getInstance().getPreferences(activity).getInt("monthStartDay", 1);
        // On or after the start day, the next period begins in the following month; before it, the
        // period begins later this month. For example, on the 20th with a start day of 1 the
        // target becomes the 1st of next month, while on the 3rd with a start day of 10 it stays
        // on the 10th of this month.
        if (calendarRollDate.get(Calendar.DAY_OF_MONTH) >= startDate)
            calendarRollDate.set(Calendar.MONTH, calendarRollDate.get(Calendar.MONTH) + 1);
        calendarRollDate.set(Calendar.DAY_OF_MONTH, startDate);
        // Only the month and day are changed, so the time of day stays the same and the difference
        // is close to a whole number of days; integer division then drops any remainder. From the
        // 20th of a 31-day month to the 1st gives 12.
        remainingDaysOfMonth = (int) ((calendarRollDate.getTimeInMillis() - nowTimeInMilli) / (1000 * 60 * 60 * 24));

        privacyBlurEnabled = DataHolder.getInstance().getPreferences(activity).getBoolean("privacyBlurEnabled", false);

        setComputedData(budgetStats, trends);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Category category = categoryList.get(position);
        ViewHolder.getCategoryName(holder).setText(category.getCategory());

        // Categories excluded from reports are still listed but faded to 45% opacity.
        boolean isExcluded = ReportCategoryExclusionRepository.isCategoryExcluded(activity, category.getCategory());
        ViewHolder.getBudgetViewContainer(holder).setAlpha(isExcluded ? 0.45f : 1.0f);

        try {
            ViewHolder.getCategoryImage(holder)
                    .setImageDrawable(DataHolder.getInstance().getCategoryImageIcon(activity, category.getCategory()));
        } catch (Exception e) {
            // If the icon lookup throws, the row gets a generic category icon instead. The
            // exception text is passed along with the category name to
            // UpdateServerFlags.prepareApiRequest.
            ViewHolder.getCategoryImage(holder).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_custom_category_1));
            new UpdateServerFlags(activity, null).prepareApiRequest("EXCEPTION cat:" + category.getCategory() + " e:" + e.toString());
            e.printStackTrace();
        }

        // Use pre-computed data if available
        float[] stats = categoryBudgetStats.get(category.getCategory());
        float catTotalExpense = 0;
        float catBudgetAmount = 0;
        float budgetPercentageUsed = 0;

        // Without stats, spent and percentage stay 0, so the row shows the plain default bar and
        // the full category budget as safe to spend.
        if (stats != null) {
            catTotalExpense = stats[0];
            catBudgetAmount = stats[1];
            budgetPercentageUsed = stats[2];
        } else {
            // Fallback to category's own budget if no stats exist for this category
            catBudgetAmount = category.getBudget();
        }

        ViewHolder.getProgressText(holder).setText("Spent: " + Utils.getFormattedValue(activity, catTotalExpense) + " of " + Utils.getFormattedValue(activity, catBudgetAmount));
        
        Resources res = activity.getResources();
        // Bounds are read before setProgressDrawable replaces the drawable below, so the new
        // drawable can be given the same area afterwards.
        Rect bounds = ViewHolder.getProgressBar(holder).getProgressDrawable().getBounds();

        // Thresholds are in percent: 100 or more is red, above 80 (for example 85) is orange, and
        // 80 or less is the default bar. Each branch sets both text colours, because recycled rows
        // may still carry the red colours from an earlier bind.
        if (budgetPercentageUsed >= 100) {
            ViewHolder.getCategoryName(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
            ViewHolder.getProgressText(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
            ViewHolder.getProgressBar(holder).setProgressDrawable(res.getDrawable(R.drawable.budget_progress_bar_red));
        } else if (budgetPercentageUsed > 80) {
            ViewHolder.getCategoryName(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorPrimary));
            ViewHolder.getProgressText(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorSub));
            ViewHolder.getProgressBar(holder).setProgressDrawable(res.getDrawable(R.drawable.budget_progress_bar_orange));
        } else {
            ViewHolder.getProgressText(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorSub));
            ViewHolder.getCategoryName(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorPrimary));
            ViewHolder.getProgressBar(holder).setProgressDrawable(res.getDrawable(R.drawable.budget_progress_bar));
        }

        // The hint appears only while there is budget left and the next start day is still ahead,
        // which also keeps the per-day division from dividing by zero or a negative count.
        if (catTotalExpense < catBudgetAmount && remainingDaysOfMonth > 0) {
            ViewHolder.getProgressSts(holder).setVisibility(View.VISIBLE);
            ViewHolder.getProgressSts(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorSub));
            // In this branch both amounts are truncated to whole units before formatting. With a
            // budget of 5000, 2000 spent and 12 days left, it shows 3000 and 3000 / 12 = 250 per
            // day. The other branch keeps the fractional values.
            if (!Utils.isHighCurrencyValue(activity)) {
                ViewHolder.getProgressSts(holder).setText(
                        "Safe to spend: " +
                                (Utils.getAmountFormatted(activity, (int) (catBudgetAmount - catTotalExpense), defaultCurrency))
                               + " " +"(" + (Utils.getAmountFormatted(activity, (int) ((catBudgetAmount - catTotalExpense) / remainingDaysOfMonth), defaultCurrency)) +" /day)");
            } else {
                ViewHolder.getProgressSts(holder).setText("Safe to spend: " + (Utils.getAmountFormatted(activity, (catBudgetAmount - catTotalExpense), defaultCurrency))
                                + " " +"(" + (Utils.getAmountFormatted(activity, ((catBudgetAmount - catTotalExpense) / remainingDaysOfMonth), defaultCurrency)) +" /day)");
            }
        } else {
            ViewHolder.getProgressSts(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorSub));
            ViewHolder.getProgressSts(holder).setVisibility(View.GONE);
        }

        Utils.makeTextViewBlur(ViewHolder.getProgressText(holder), privacyBlurEnabled);

        ViewHolder.getProgressBar(holder).getProgressDrawable().setBounds(bounds); // keep the bounds of the replaced progress drawable
        // The fractional percentage is truncated, so 85.9 draws as 85.
        ViewHolder.getProgressBar(holder).setProgress((int) budgetPercentageUsed);

        // Every branch sets the arrow's visibility, because a recycled row may still show an arrow
        // from another category. A positive value shows the up arrow, a negative one the down
        // arrow, and zero or a missing entry hides it.
        if (categoryTrends != null && categoryTrends.containsKey(category.getCategory())) {
            int trend = categoryTrends.get(category.getCategory());
            if (trend > 0) {
                ViewHolder.getTrendArrow(holder).setVisibility(View.VISIBLE);
                ViewHolder.getTrendArrow(holder).setImageResource(R.drawable.ic_trend_up);
            } else if (trend < 0) {
                ViewHolder.getTrendArrow(holder).setVisibility(View.VISIBLE);
                ViewHolder.getTrendArrow(holder).setImageResource(R.drawable.ic_trend_down);
            } else {
                ViewHolder.getTrendArrow(holder).setVisibility(View.GONE);
            }
        } else {
            ViewHolder.getTrendArrow(holder).setVisibility(View.GONE);
        }

        // The listener captures the position at bind time, while the long-click handler below
        // reads the holder's current adapter position when the press happens.
        ViewHolder.getBudgetViewContainer(holder).setOnClickListener(new OnItemClickListener(position, onItemClickCallback));
        
        // The same listener is attached to the container, the icon and the progress bar, so a long
        // press on any of them reaches the callback.
        if (onItemClickCallback instanceof OnItemLongClickListener) {
            View.OnLongClickListener longClickListener = view -> {
                // NO_POSITION means the row is being removed or has not been laid out yet. The
                // press is then not consumed and no callback fires.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    ((OnItemLongClickListener) onItemClickCallback).onItemLongClick(view, adapterPosition);
                    return true;
                }
                return false;
            };

            ViewHolder.getBudgetViewContainer(holder).setOnLongClickListener(longClickListener);
            ViewHolder.getCategoryImage(holder).setOnLongClickListener(longClickListener);
            ViewHolder.getProgressBar(holder).setOnLongClickListener(longClickListener);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself while the
        // parent still supplies its layout parameters.
        View budgetListView = layoutInflater.inflate(R.layout.row_budget, parent, false);
        return new ViewHolder(budgetListView);
    }


}
