package com.dalsaro.alarms;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.subscription.BackendEntitlements;
import com.dalsaro.subscription.BillingProtocol;
import com.dalsaro.subscription.EntitlementAccess;
import com.dalsaro.util.Constants;
import com.dalsaro.util.MyNotifications;

import java.util.Calendar;

// Daily upkeep: keeps the nightly summary scheduled and checks whether the trial or a purchase has run out.
public class DailyMorningUtils {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public void dailySchedulingTask(Context context, boolean notify) {
        new DailyNightAlarmReceiver().setAlarm(context);
        checkTrailPeriodOrProductPurchaseExpired(context, notify);
    }

    /**
     * A purchase Play reports, and any purchase under the dedicated protocol, is checked by its owner.
     * Another purchase ends a year and a day after activation (lifetime plans after 30 years), as
     * GetActivationDetail grants it. The trial ends trialDays after activation; while a backend command
     * is in force the trial only withdraws access (an expiry command is reapplied, a paid one grants
     * nothing). With notify, the last three days of the trial and the day it ends are announced.
     */
    public void checkTrailPeriodOrProductPurchaseExpired(Context context, boolean notify) {
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(context);
        synchronized (BackendEntitlements.LOCK) {
            boolean commandInForce = BackendEntitlements.enforce(context);
            long activationDate = preferences.getLong("activationDate", 0L);
            if (activationDate <= 0L) {
                return;
            }
            if (preferences.getBoolean("isSubscribedUser", false)) {
                if (!BillingProtocol.usesLegacyEntitlements() || "play".equals(preferences.getString("billing_entitlement_source", ""))) {
                    return;
                }
                Calendar expiry = Calendar.getInstance();
                expiry.setTimeInMillis(activationDate);
                if (preferences.getString("sku", "").toLowerCase().startsWith("lifetime")) {
                    expiry.add(Calendar.YEAR, 30);
                } else {
                    expiry.add(Calendar.YEAR, 1);
                    expiry.add(Calendar.DAY_OF_YEAR, 1);
                }
                if (expiry.getTimeInMillis() < System.currentTimeMillis()) {
                    preferences.edit().putBoolean("isSubscribedUser", false).putBoolean("isAuthorisedUser", false).apply();
                }
                return;
            }
            long trialDays = preferences.getLong("trialDays", Constants.TRIAL_WINDOW_5_DAYS);
            long daysLeft = trialDays - (System.currentTimeMillis() - activationDate) / DAY_MILLIS;
            if (daysLeft <= 0 || !commandInForce) {
                EntitlementAccess.applyLocalTrialAuthorisation(context, daysLeft > 0);
            }
            if (notify && daysLeft >= 0 && daysLeft <= 3) {
                new MyNotifications().sendSubscriptionNotification(context, (int) daysLeft);
            }
        }
    }
}
