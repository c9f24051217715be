package com.dalsaro.activities;

import android.animation.ValueAnimator;

/**
 * Animator update callback. Type 0 animates the background colour, and any other value animates
 * the FAB colour.
 */
public final class ColorAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener{
    public final CategoryDetailsActivity$1 owner;
    public final int type;

    public ColorAnimatorUpdateListener(CategoryDetailsActivity$1 owner, int type){
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (type) {
            case 0:
                CategoryDetailsActivity$1.applyBackgroundColorAnimation(owner,animator);
                break;
            default:
                CategoryDetailsActivity$1.applyFabColorAnimation(owner,animator);
                break;
        }
    }
}
