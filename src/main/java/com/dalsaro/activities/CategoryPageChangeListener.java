/*
 * Reacts to page changes in the category ViewPager of CategoryDetailsActivity, reaching its
 * private state only through the activity's static accessors. On each selection it adopts the new
 * category name and reloads the chart when the name really changes. It then animates the FAB and
 * chart background from the previous category's colours to the new ones over 500 ms. Finally it
 * re-highlights and scrolls the tab bar and updates prevPos and the chart title. Failures report
 * and call onBackPressed on the activity.
 */
package com.dalsaro.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;

import androidx.viewpager.widget.ViewPager;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.util.Utils;

/**
 * Holds only the activity reference. All state it reads or changes lives in
 * CategoryDetailsActivity.
 */
class CategoryPageChangeListener implements ViewPager.OnPageChangeListener {
    final CategoryDetailsActivity activity;

    public CategoryPageChangeListener(CategoryDetailsActivity categoryDetailsActivity) {
        this.activity = categoryDetailsActivity;
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageScrolled(int i, float f, int i2) {
    }

    @Override
    public void onPageSelected(int position) {
        int newColor;
        try {
            // The comparison trims and ignores case, so a name that differs only in spelling does
            // not trigger a reload. Reloads pass isScaleUpdate true, so the chart does not reapply
            // its month highlight.
            if (!((String) CategoryDetailsActivity.getCategoryArrayList(this.activity).get(position)).trim().equalsIgnoreCase(this.activity.categoryName)) {
                this.activity.categoryName = (String) CategoryDetailsActivity.getCategoryArrayList(this.activity).get(position);
                CategoryDetailsActivity.callResetLineGraphVariables(this.activity);
                this.activity.fetchLineDataFromDB(this.activity.categoryName, true);
            }
        } catch (Exception e) {
            this.activity.onBackPressed();
            e.printStackTrace();
            new UpdateServerFlags(this.activity.getApplicationContext(), null).prepareApiRequest("EXCEPTION CDA 2019-1: pos=" + position + ", size=" + CategoryDetailsActivity.getCategoryArrayList(this.activity).size() + ", ee=" + e);
            return;
        }
        try {
            // Assigned again without a condition, so the activity always holds the list's exact
            // spelling even when no reload happened.
            this.activity.categoryName = (String) CategoryDetailsActivity.getCategoryArrayList(this.activity).get(position);
        } catch (Exception e2) {
            this.activity.onBackPressed();
            e2.printStackTrace();
            new UpdateServerFlags(this.activity.getApplicationContext(), null).prepareApiRequest("EXCEPTION CDA 2019-2: pos=" + position + ", size=" + CategoryDetailsActivity.getCategoryArrayList(this.activity).size() + ", ee=" + e2);
        }
        int oldColor;
        try {
            // oldColor comes from Utils.getCategoryColor, given the name just assigned and the
            // stored oldChartBGColor. If reporting the failure itself throws, the screen is closed
            // and the method returns.
            oldColor = Utils.getCategoryColor(this.activity.getApplicationContext(), this.activity.categoryName, CategoryDetailsActivity.getOldChartBGColorValue(this.activity));
        } catch (Exception e3) {
            try {
                new UpdateServerFlags(this.activity.getApplicationContext(), null).prepareApiRequest("EXCEPTION oldChartBGColor-2 " + this.activity.categoryName + " color:" + CategoryDetailsActivity.getOldChartBGColorValue(this.activity));
                oldColor = Color.GRAY;
            } catch (Exception e4) {
                this.activity.onBackPressed();
                new UpdateServerFlags(this.activity.getApplicationContext(), null).prepareApiRequest("EXCEPTION CDA 2019-5: pos=" + position + ", size=" + CategoryDetailsActivity.getCategoryArrayList(this.activity).size() + ", ee=" + e4);
                return;
            }
        }
        try {
            // Same multipliers as onCreate: the dark variant (value 0.4, saturation 0.2) matches
            // the painted background, and the full variant is unchanged for the FAB.
            float[] oldDarkHsv = new float[3];
            float[] oldHsv = new float[3];
            Color.colorToHSV(oldColor, oldDarkHsv);
            oldDarkHsv[2] = oldDarkHsv[2] * 0.4f;
            oldDarkHsv[1] = oldDarkHsv[1] * 0.2f;
            Color.colorToHSV(oldColor, oldHsv);
            oldHsv[2] = oldHsv[2] * 1.0f;
            oldHsv[1] = oldHsv[1] * 1.0f;
            int oldFullColor = Color.HSVToColor(oldHsv);
            int oldDarkColor = Color.HSVToColor(oldDarkHsv);
            if (CategoryDetailsActivity.getCategoryColorHashMap(this.activity) == null) {
                CategoryDetailsActivity.setCategoryColorHashMap(this.activity, Utils.getcategoryColorHashMap(this.activity.getApplicationContext()));
                new UpdateServerFlags(this.activity.getApplicationContext(), null).prepareApiRequest("EXCEPTION categoryColorHashMap is null in cda pageselected");
            }
            try {
                // A name missing from the colour map makes the cast-and-unbox throw, and the new
                // colour falls back to gray.
                newColor = Utils.getCategoryColor(this.activity.getApplicationContext(), (String) CategoryDetailsActivity.getCategoryArrayList(this.activity).get(position), (Integer) CategoryDetailsActivity.getCategoryColorHashMap(this.activity).get(CategoryDetailsActivity.getCategoryArrayList(this.activity).get(position)));
            } catch (Exception e5) {
                new UpdateServerFlags(this.activity.getApplicationContext(), null).prepareApiRequest("EXCEPTION categoryArrayList " + ((String) CategoryDetailsActivity.getCategoryArrayList(this.activity).get(position)));
                newColor = Color.GRAY;
            }
            float[] newDarkHsv = new float[3];
            float[] newHsv = new float[3];
            Color.colorToHSV(newColor, newDarkHsv);
            newDarkHsv[2] = newDarkHsv[2] * 0.4f;
            newDarkHsv[1] = newDarkHsv[1] * 0.2f;
            Color.colorToHSV(newColor, newHsv);
            newHsv[2] = newHsv[2] * 1.0f;
            newHsv[1] = newHsv[1] * 1.0f;
            int newFullColor = Color.HSVToColor(newHsv);
            int newDarkColor = Color.HSVToColor(newDarkHsv);
            // The status-bar strip changes at once, while the chart holder below fades to the same
            // dark colour.
            CategoryDetailsActivity.getDummyTV(this.activity).setBackgroundColor(newDarkColor);
            try {
                // Stores the new page's colour for the next switch. On failure the map is reloaded
                // and the lookup tried once more; a second failure reaches the outer catch, which
                // closes the screen.
                CategoryDetailsActivity.setOldChartBGColor(this.activity, Utils.getCategoryColor(this.activity.getApplicationContext(), (String) CategoryDetailsActivity.getCategoryArrayList(this.activity).get(position), (Integer) CategoryDetailsActivity.getCategoryColorHashMap(this.activity).get(CategoryDetailsActivity.getCategoryArrayList(this.activity).get(position))));
            } catch (Exception e6) {
                CategoryDetailsActivity.setCategoryColorHashMap(this.activity, Utils.getcategoryColorHashMap(this.activity.getApplicationContext()));
                CategoryDetailsActivity.setOldChartBGColor(this.activity, Utils.getCategoryColor(this.activity.getApplicationContext(), (String) CategoryDetailsActivity.getCategoryArrayList(this.activity).get(position), (Integer) CategoryDetailsActivity.getCategoryColorHashMap(this.activity).get(CategoryDetailsActivity.getCategoryArrayList(this.activity).get(position))));
            }
            // Both animators interpolate ARGB over 500 ms, writing each frame to the FAB and to
            // the chart holder.
            ValueAnimator fabColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), new Object[]{Integer.valueOf(oldFullColor), Integer.valueOf(newFullColor)});
            fabColorAnimator.addUpdateListener(animation -> CategoryDetailsActivity.getFAB(this.activity).setColorNormal((Integer) animation.getAnimatedValue()));
            fabColorAnimator.setDuration(500);
            fabColorAnimator.start();
            ValueAnimator backgroundColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), new Object[]{Integer.valueOf(oldDarkColor), Integer.valueOf(newDarkColor)});
            backgroundColorAnimator.setDuration(500);
            backgroundColorAnimator.addUpdateListener(animation -> CategoryDetailsActivity.getLineChartHolder(this.activity).setBackgroundColor((Integer) animation.getAnimatedValue()));
            backgroundColorAnimator.start();
            CategoryDetailsActivity.callHighlightCurrentTab(this.activity, position);
            // Example with 8 pages (bounds 3 and 5): positions 0 to 2 scroll to the start, 3 to 5
            // put tab position - 2 at the left edge so the selected tab is third, and 6 to 7
            // scroll towards the last tab's right edge, which HorizontalScrollView limits to its
            // maximum scroll.
            if (position < CategoryDetailsActivity.getMinCenterPos(this.activity)) {
                CategoryDetailsActivity.getHsv(this.activity).smoothScrollTo(CategoryDetailsActivity.getTabBarView(this.activity).getChildAt(0).getLeft(), 0);
            }
            if (position >= CategoryDetailsActivity.getMinCenterPos(this.activity) && position <= CategoryDetailsActivity.getMaxCenterPos(this.activity)) {
                CategoryDetailsActivity.getHsv(this.activity).smoothScrollTo(CategoryDetailsActivity.getTabBarView(this.activity).getChildAt(position - 2).getLeft(), 0);
            }
            if (position > CategoryDetailsActivity.getMaxCenterPos(this.activity)) {
                CategoryDetailsActivity.getHsv(this.activity).smoothScrollTo(CategoryDetailsActivity.getTabBarView(this.activity).getChildAt(CategoryDetailsActivity.getAdapter(this.activity).getCount() - 1).getRight(), 0);
            }
            // Recorded so later refreshes and scrolls in the activity start from this page.
            CategoryDetailsActivity.setPrevPos(this.activity, position);
            if (CategoryDetailsActivity.getDefCurrency(this.activity).equalsIgnoreCase("INR")) {
                CategoryDetailsActivity.getLinechartTitle(this.activity).setText(this.activity.categoryName.toUpperCase() + " - TREND ( Rs )");
            } else {
                CategoryDetailsActivity.getLinechartTitle(this.activity).setText(this.activity.categoryName.toUpperCase() + " - TREND ( " + CategoryDetailsActivity.getDefCurrency(this.activity) + " )");
            }
        } catch (Exception e7) {
            this.activity.onBackPressed();
            new UpdateServerFlags(this.activity.getApplicationContext(), null).prepareApiRequest("EXCEPTION CDA 2019-5: pos=" + position + ", size=" + CategoryDetailsActivity.getCategoryArrayList(this.activity).size() + ", ee=" + e7);
        }
    }
}
