/*
 * Routes clicks on the Khata list screen: index 0 goes to KhataListFragment's add-Khata handler,
 * and every other index, negatives included, goes to its search handler.
 */
package com.dalsaro.fragments;

public final class KhataListClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;
    public final KhataListFragment fragment;

    /**
     * Needs one instance per control, since the index never changes after construction.
     */
    public KhataListClickListener(KhataListFragment fragment, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionIndex) {
            case 0:
                KhataListFragment.onAddKhataClick(fragment, view);
                break;
            default:
                KhataListFragment.onKhataSearchClick(fragment, view);
                break;
        }
    }
}
