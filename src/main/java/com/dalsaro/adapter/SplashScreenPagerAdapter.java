/*
 * Builds each intro page in code. getItem passes only the page index in the arguments, and
 * IntroPageFragment uses that index to pick the background colour from PAGE_COLORS and the title
 * and text from two string arrays. PAGE_COLORS also sets the page count, so both string arrays
 * need at least as many entries as it has colours, or building a page throws.
 */
package com.dalsaro.adapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dalsaro.R;

// The four intro pages shown while first-launch setup runs; each page's colour matches the status bar SplashActivity sets for it.
public class SplashScreenPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Four entries give four pages; the second and fourth pages share a colour.
     */
    private static final int[] PAGE_COLORS = {R.color.seagreen, R.color.AppIntroBGColorOne, R.color.CategoryColorOffice, R.color.AppIntroBGColorOne};

    public SplashScreenPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // Only the index travels in the arguments, so a recreated fragment rebuilds the same page.
        args.putInt("page", position);
        Fragment page = new IntroPageFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return PAGE_COLORS.length;
    }

    public static class IntroPageFragment extends Fragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            int page = requireArguments().getInt("page");
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            // This converts 32 dp to pixels: at density 2.0 it is 64 px, cast down to an int.
            int padding = (int) (32 * getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            layout.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), PAGE_COLORS[page]));
            // Both string arrays are loaded in full for each page and indexed by the page number,
            // with the title at 24 and the body at 16.
            layout.addView(text(inflater, getResources().getStringArray(R.array.splash_intro_titles)[page], 24));
            layout.addView(text(inflater, getResources().getStringArray(R.array.splash_intro_texts)[page], 16));
            return layout;
        }

        private static TextView text(LayoutInflater inflater, String value, int sizeSp) {
            TextView textView = new TextView(inflater.getContext());
            textView.setText(value);
            // The one-argument setTextSize takes sp, so the text scales with the user's font-size
            // setting.
            textView.setTextSize(sizeSp);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            // The vertical padding uses the size number as raw pixels, not scaled by density: 24
            // px above and below a title and 16 px around the body.
            textView.setPadding(0, sizeSp, 0, sizeSp);
            return textView;
        }
    }
}
