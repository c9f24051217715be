/*
 * Runs a background loop that advances the splash progress bar. When setup is reported done, or
 * five minutes have passed since the stored install time, it eases the bar to 100 and posts the Go
 * button to the main thread. Each pass hands the current value to triggerRunOnMainScreen, reads
 * the setup flag from isHasToUpdateProgress and writes through setProgress2, so the progress state
 * lives in SplashActivity. The button step is also reachable from ActionRunnable kind 2 through
 * runShowGoButton.
 */
package com.dalsaro.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.dataholder.DataHolder;

class SplashProgressThread extends Thread {
    /** Elapsed time after which a "slow first launch" is reported. */
    private static final long SLOW_FIRST_LAUNCH_MS = 2L * 60L * 1000L;   // 2 minutes
    /** Time since install after which the bar is completed even if setup has not finished. */
    private static final long POLL_CEILING_MS      = 5L * 60L * 1000L;   // 5 minutes
    /** Progress tick once the bar has reached 50 %. */
    private static final long TICK_BEFORE_COMPLETE_MS = 1400L;
    /** Progress tick for the final ramp to 100 %. */
    private static final long TICK_AT_COMPLETE_MS  = 30L;
    final SplashActivity activity;
    /**
     * Reference time for the two-minute slow-launch check; the five-minute ceiling uses the stored
     * install time instead.
     */
    final long startTime;

    public SplashProgressThread(SplashActivity activity, long startTime) {
        super();
        this.activity = activity;
        this.startTime = startTime;
    }

    public static void runShowGoButton(SplashProgressThread thread) {
        thread.showGoButton();
    }

    /**
     * Touches views, so it must run on the main thread. On pager pages 0 and 1 the button gets the
     * primary color with white text, and on every later page the colors are inverted.
     */
    private void showGoButton() {
        SplashActivity.getProgressBar(activity).setVisibility(View.GONE);
        SplashActivity.getProgressBarTitle(activity).setVisibility(View.GONE);
        if (SplashActivity.getPager(activity).getCurrentItem() == 0 || SplashActivity.getPager(activity).getCurrentItem() == 1) {
            SplashActivity.getSplashGoButton(activity).setBackgroundColor(ContextCompat.getColor(activity, R.color.ColorPrimary));
            SplashActivity.getSplashGoButton(activity).setTextColor(Color.WHITE);
        } else {
            SplashActivity.getSplashGoButton(activity).setBackgroundColor(Color.WHITE);
            SplashActivity.getSplashGoButton(activity).setTextColor(ContextCompat.getColor(activity, R.color.ColorPrimary));
        }

        SplashActivity.getFirebaseAnalytics(activity).logEvent("goButtonSeen", null);
        SplashActivity.getSplashGoButton(activity).setVisibility(View.VISIBLE);
    }

    @Override
    public void run() {
        try {
            SharedPreferences prefs;
            long installTimeMs;
            // Keeps the slow-launch report to one per run of the thread, although the time check
            // repeats on every pass.
            boolean slowFirstLaunchLogged = false;
            while (SplashActivity.getProgress(activity) <= 95) {
                SplashActivity.triggerRunOnMainScreen(activity, SplashActivity.getProgress(activity));

                // Analytics: flag slow first launches (>2 min).
                if (!slowFirstLaunchLogged
                        && (System.currentTimeMillis() - startTime) > SLOW_FIRST_LAUNCH_MS) {
                    try {
                        SplashActivity.getFirebaseAnalytics(activity).logEvent("firstLaunchSlow", null);
                        new UpdateServerFlags(activity.getApplicationContext(), null)
                                .prepareApiRequest("Exception: FL Slow");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    slowFirstLaunchLogged = true;
                }

                prefs = DataHolder.getInstance()
                        .getPreferences(activity.getApplicationContext());
                // When no installTime is stored the default is now, so the elapsed time is about
                // zero and the ceiling cannot trigger; only the setup flag can then end the loop.
                installTimeMs = prefs.getLong("installTime", System.currentTimeMillis());

                // Complete the bar either when setup has finished, or once
                // 5 minutes have passed since install.
                boolean serverDone = SplashActivity.isHasToUpdateProgress(activity);
                boolean ceilingHit = (System.currentTimeMillis() - installTimeMs) > POLL_CEILING_MS;
                if (serverDone || ceilingHit) {
                    // Reaching here with setup not done means the ceiling forced completion, which
                    // is logged as its own analytics event.
                    if (!serverDone) {
                        try {
                            SplashActivity.getFirebaseAnalytics(activity).logEvent(
                                    "ExceptionSetupCompleteTimestamp", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Ease the bar from our current position to 100.
                    try {
                        // At 30 ms a step, going from 95 to 100 takes five steps, about 150 ms,
                        // and each step is pushed to the screen.
                        while (SplashActivity.getProgress(activity) != 100) {
                            SplashActivity.setProgress2(activity, SplashActivity.getProgress(activity) + 1);
                            Thread.sleep(TICK_AT_COMPLETE_MS);
                            SplashActivity.triggerRunOnMainScreen(activity, SplashActivity.getProgress(activity));
                        }
                        Thread.sleep(40L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        new UpdateServerFlags(activity.getApplicationContext(), null)
                                .prepareApiRequest("EXCEPTION 4: " + e.toString());
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showGoButton();
                        }
                    });
                    // Progress is now 100, so the outer condition fails and the loop ends after
                    // this single post of the button.
                    continue;
                }

                // Normal tick — step toward but never past 95.
                if (SplashActivity.getProgress(activity) >= 50) {
                    Thread.sleep(TICK_BEFORE_COMPLETE_MS);
                } else {
                    Thread.sleep(500L);
                }
                SplashActivity.setProgress2(activity, SplashActivity.getProgress(activity) + 1);
                // Keep the bar at 95 until setup completes.
                if (SplashActivity.getProgress(activity) >= 96) {
                    SplashActivity.setProgress2(activity, 95);
                }
            }
        } catch (InterruptedException e2) {
            new UpdateServerFlags(activity.getApplicationContext(), null).prepareApiRequest("EXCEPTION 5: " + e2.toString());
        }
    }
}
