/*
 * Applies each color frame of an animation to the activity of a CategoryPageChangeListener. Type 0
 * sets the line chart holder's background, and any other type sets the floating action button's
 * normal color.
 */
package com.dalsaro.activities;

import android.animation.ValueAnimator;

public final class ColorAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener{
    public final CategoryPageChangeListener owner;
    public final int type;

    public ColorAnimatorUpdateListener(CategoryPageChangeListener owner, int type){
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (type) {
            case 0:
                // getAnimatedValue is cast to Integer, so the animator must produce int color
                // values, or this cast fails on the first frame.
                CategoryDetailsActivity.getLineChartHolder(owner.activity).setBackgroundColor((Integer) animator.getAnimatedValue());
                break;
            default:
                CategoryDetailsActivity.getFAB(owner.activity).setColorNormal((Integer) animator.getAnimatedValue());
                break;
        }
    }
}
