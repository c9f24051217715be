// Stand-in for mirko's TabBarView (not served here): a row of tabs, one per page of a ViewPager, with a strip under the current one.
package com.mirko.tbv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TabBarView extends LinearLayout {
    /** A pager adapter that gives each page an icon for its tab. */
    public interface IconTabProvider {
        Drawable getPageIconResId(int position);
    }

    private final Paint stripPaint = new Paint();
    private int stripHeight = 5;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    private int position;
    private float offset;

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
                position = pos;
                offset = posOffset;
                invalidate();
                if (delegate != null) delegate.onPageScrolled(pos, posOffset, posOffsetPixels);
            }

            @Override
            public void onPageSelected(int pos) {
                if (delegate != null) delegate.onPageSelected(pos);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegate != null) delegate.onPageScrollStateChanged(state);
            }
        });
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public void setStripColor(int color) {
        stripPaint.setColor(color);
        invalidate();
    }

    public void setStripHeight(int height) {
        stripHeight = height;
        invalidate();
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        removeAllViews();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            Drawable icon = adapter instanceof IconTabProvider ? ((IconTabProvider) adapter).getPageIconResId(i) : null;
            TabView tab = new TabView(getContext(), icon, adapter.getPageTitle(i));
            final int page = i;
            tab.setOnClickListener(v -> pager.setCurrentItem(page));
            addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        position = pager.getCurrentItem();
        offset = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildAt(position);
        if (tab == null) return;
        float left = tab.getLeft(), right = tab.getRight();
        View next = getChildAt(position + 1);
        if (next != null && offset > 0f) {
            left += (next.getLeft() - left) * offset;
            right += (next.getRight() - right) * offset;
        }
        canvas.drawRect(left, getHeight() - stripHeight, right, getHeight(), stripPaint);
    }
}
