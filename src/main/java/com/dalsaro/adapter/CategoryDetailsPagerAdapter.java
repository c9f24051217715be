/*
 * Supplies one CategoryDetailsFragment page per category name, and every page is built for the
 * same month position and name. The same list gives the tab bar an icon and a title for each page.
 * Because getItemPosition reports every fragment as gone, a notifyDataSetChanged call rebuilds all
 * pages. setSelectedMonthName only affects pages created after it, so a month change needs that
 * rebuild before it shows.
 */
package com.dalsaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.CategoryDetailsFragment;
import com.mirko.tbv.TabBarView;

import java.util.ArrayList;

public class CategoryDetailsPagerAdapter extends FragmentStatePagerAdapter implements TabBarView.IconTabProvider{

    private Context context;
    private Activity activity;
    private ArrayList<String> categoryArrayList;
    private String selectedMonthName;
    private int selectedMonthPosition;
    public CategoryDetailsPagerAdapter(Context mContext, Activity mActivity, FragmentManager fm,
                                       ArrayList<String> categoryArrayList, int selectedMonthPosition, String selectedMonthName) {
        super(fm);
        context = mContext;
        activity = mActivity;
        this.categoryArrayList = categoryArrayList;
        this.selectedMonthPosition = selectedMonthPosition;
        this.selectedMonthName = selectedMonthName;
    }

    @Override
    public int getCount() {
        // On an exception, the error and the month context are sent through UpdateServerFlags
        // before 0 is returned.
        try {
            return categoryArrayList.size();
        }catch (Exception e){
            new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION CDPA: "+ selectedMonthName +" "+ selectedMonthPosition +" " + categoryArrayList.size() + " " + e.toString());
            return 0;
        }
    }

    @Override
    public Fragment getItem(int page) {
        // An out-of-range page only prints the stack trace, and null is returned.
        Fragment fragment = null;
        try {
            fragment = CategoryDetailsFragment.newInstance(categoryArrayList.get(page), selectedMonthPosition, selectedMonthName);
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public Drawable getPageIconResId(int position) {
        // If the icon lookup throws, the failure is reported and the generic custom-category
        // drawable is returned instead.
        try {
            return DataHolder.getInstance().getCategoryImageIcon(activity, categoryArrayList.get(position));
        }catch (Exception e){
            new UpdateServerFlags(activity, null).prepareApiRequest("EXCEPTION cat:" + categoryArrayList.get(position) + " e:" + e.toString());
        }
        return ContextCompat.getDrawable(activity, R.drawable.ic_custom_category_1);
    }

    @Override

    public CharSequence getPageTitle(int position) {
        return  categoryArrayList.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and recreate each fragment on notifyDataSetChanged
        // instead of keeping the existing ones.
        return POSITION_NONE;
    }

    public void setSelectedMonthName(String selectedMonthName) {
        this.selectedMonthName = selectedMonthName;
    }
}
