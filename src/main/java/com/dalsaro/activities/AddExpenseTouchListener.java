/*
 * Touch listener for AddExpenseActivity that holds two TextViews and forwards each touch to one of
 * seven static handlers chosen by type, passing both views, the touched view and the event. The
 * handler's boolean is returned unchanged, so the handler decides whether the touch counts as
 * consumed.
 */
package com.dalsaro.activities;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public final class AddExpenseTouchListener implements View.OnTouchListener {
    public final AddExpenseActivity activity;
    public final TextView firstView;
    public final TextView secondView;
    public final int type;

    public AddExpenseTouchListener(AddExpenseActivity addExpenseActivity, TextView textView, TextView textView2, int i) {
        this.type = i;
        this.activity = addExpenseActivity;
        this.firstView = textView;
        this.secondView = textView2;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The two views are read into locals once, so every branch passes them in the same order:
        // firstView, then secondView.
        TextView textView = this.firstView;
        TextView textView2 = this.secondView;
        switch (this.type) {
            case 0:
                return AddExpenseActivity.handleDropdownTouch(this.activity, textView, textView2, view, motionEvent);
            case 1:
                return AddExpenseActivity.invokeOnCreateTouch14(this.activity, textView, textView2, view, motionEvent);
            case 2:
                return AddExpenseActivity.handleLabelTouch(this.activity, textView, textView2, view, motionEvent);
            case 3:
                return AddExpenseActivity.dispatchOnTouch(this.activity, textView, textView2, view, motionEvent);
            case 4:
                return AddExpenseActivity.invokeOnCreateTouch18(this.activity, textView, textView2, view, motionEvent);
            case 5:
                return AddExpenseActivity.invokeOnCreateTouch19(this.activity, textView, textView2, view, motionEvent);
            // Types 6 and above, and any negative type, reach this handler.
            default:
                return AddExpenseActivity.invokeOnCreateTouch10(this.activity, textView, textView2, view, motionEvent);
        }
    }
}
