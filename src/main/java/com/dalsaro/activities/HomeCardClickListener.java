/*
 * Routes a click on a HomeActivity card to one of four static HomeActivity handlers chosen by
 * kind. Each handler receives the two cards and two radio buttons captured at construction, plus
 * the clicked view.
 */
package com.dalsaro.activities;

import android.view.View;
import android.widget.RadioButton;

import androidx.cardview.widget.CardView;

public final class HomeCardClickListener implements View.OnClickListener {
    public final int kind;
    public final HomeActivity activity;
    public final CardView firstCard;
    public final CardView secondCard;
    public final RadioButton firstRadio;
    public final RadioButton secondRadio;

    public HomeCardClickListener(HomeActivity activity, CardView firstCard, CardView secondCard,
                         RadioButton firstRadio, RadioButton secondRadio, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.firstCard = firstCard;
        this.secondCard = secondCard;
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
    }

    @Override
    public void onClick(View view) {
        // Kinds 0 and 1 choose option one or two from the card, and 2 chooses option one from the
        // rescan path. Every other value, not only 3, falls to option two from rescan.
        switch (kind) {
            case 0: HomeActivity.selectOptionOneFromCard(activity, firstCard, secondCard, firstRadio, secondRadio, view); break;
            case 1: HomeActivity.selectOptionTwoFromCard(activity, firstCard, secondCard, firstRadio, secondRadio, view); break;
            case 2: HomeActivity.selectOptionOneFromRescan(activity, firstCard, secondCard, firstRadio, secondRadio, view); break;
            default: HomeActivity.selectOptionTwoFromRescan(activity, firstCard, secondCard, firstRadio, secondRadio, view); break;
        }
    }
}
