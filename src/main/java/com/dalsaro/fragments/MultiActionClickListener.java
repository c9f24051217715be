/*
 * Dispatches a click according to actionIndex to a target of varying type: an ImageView,
 * ConsentFragment, ManageSubscription or WebAppPreference.
 */
package com.dalsaro.fragments;

import com.dalsaro.util.WebAppPreference;

public final class MultiActionClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;
    /**
     * Cast for each index in onClick; a target of the wrong type throws ClassCastException.
     */
    public final Object target;

    public MultiActionClickListener(Object target, int actionIndex) {
        this.actionIndex = actionIndex;
        this.target = target;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionIndex) {
            // Forwards the click by having the ImageView perform its own click, so that view's
            // click listener runs as if it were tapped.
            case 0:
                ((android.widget.ImageView) target).performClick();
                break;
            case 1:
                ConsentFragment.onConsentAction((ConsentFragment) target, view);
                break;
            case 2:
                ManageSubscription.onSubscriptionAction((ManageSubscription) target, view);
                break;
            case 3:
                WebAppPreference.onPreferenceClicked((WebAppPreference) target, view);
                break;
            default:
                // A lambda of the Material library's own (no public member, and no screen passes this index).
                break;
        }
    }
}
