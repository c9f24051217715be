/*
 * Holds an AutomatedTrackingActivity and a type code, and on each click calls the matching static
 * handler with the activity and the clicked view. Types 0 to 8 each select one handler. Any other
 * value, negatives included, opens the setup videos handler. Adding a button means adding a case
 * here and passing its number where the listener is created.
 */
package com.dalsaro.activities;

import android.view.View;

public final class AutomatedTrackingClickListener implements View.OnClickListener{
    public final AutomatedTrackingActivity activity;
    public final int type;

    public AutomatedTrackingClickListener(AutomatedTrackingActivity activity,int type){
        this.type = type;
        this.activity = activity;
    }
    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0: AutomatedTrackingActivity.handleHowAutomationWorksClick(activity, view); break;
            case 1: AutomatedTrackingActivity.handleSmsSetupClick(activity, view); break;
            case 2: AutomatedTrackingActivity.handleNotificationSetupClick(activity, view); break;
            case 3: AutomatedTrackingActivity.handleNotificationCardClick(activity, view); break;
            case 4: AutomatedTrackingActivity.handleNotificationTitleClick(activity, view); break;
            case 5: AutomatedTrackingActivity.handleEmailSetupClick(activity, view); break;
            case 6: AutomatedTrackingActivity.handleRescan30DaysClick(activity, view); break;
            case 7: AutomatedTrackingActivity.handleStartDateClick(activity, view); break;
            case 8: AutomatedTrackingActivity.handleWhatsAppSupportClick(activity, view); break;
            default: AutomatedTrackingActivity.handleSetupVideosClick(activity, view); break;
        }
    }
}
