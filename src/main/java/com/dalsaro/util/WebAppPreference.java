package com.dalsaro.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.dalsaro.R;
import com.dalsaro.fragments.MultiActionClickListener;

/**
 * Settings row for the Web App: a summary line and a switch (or a progress spinner while an
 * operation runs). Row taps and switch taps go to the listener separately; the switch shows the
 * state last set until the screen sets a new one.
 */
public class WebAppPreference extends Preference {
    public interface Listener {
        void onWebAppRowClicked();

        void onWebAppSwitchClicked(boolean newValue);
    }

    private Listener listener;
    private boolean switchOn;
    private boolean switchEnabled = true;
    private boolean working;
    private boolean switchDisabledForPrivate;
    private Integer summaryColor;
    private ColorStateList defaultSummaryColors;

    public WebAppPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_web_app);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A null summaryColor keeps the theme's summary colour. */
    public void setState(String summary, boolean switchOn, boolean switchEnabled, boolean working,
                         boolean switchDisabledForPrivate, Integer summaryColor) {
        this.switchOn = switchOn;
        this.switchEnabled = switchEnabled;
        this.working = working;
        this.switchDisabledForPrivate = switchDisabledForPrivate;
        this.summaryColor = summaryColor;
        setSummary(summary);
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        if (summaryView != null) {
            if (defaultSummaryColors == null) {
                defaultSummaryColors = summaryView.getTextColors();
            }
            if (summaryColor != null) {
                summaryView.setTextColor(summaryColor);
            } else {
                summaryView.setTextColor(defaultSummaryColors);
            }
        }
        SwitchCompat webAppSwitch = (SwitchCompat) holder.findViewById(R.id.web_app_switch);
        View progress = holder.findViewById(R.id.web_app_progress);
        webAppSwitch.setChecked(switchOn);
        webAppSwitch.setEnabled(switchEnabled && !switchDisabledForPrivate);
        // In Private Mode the switch is dimmed as well as disabled.
        webAppSwitch.setAlpha(switchDisabledForPrivate ? 0.4f : 1f);
        webAppSwitch.setVisibility(working ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(working ? View.VISIBLE : View.GONE);
        webAppSwitch.setOnClickListener(new MultiActionClickListener(this, 3));
    }

    @Override
    protected void onClick() {
        if (listener != null) {
            listener.onWebAppRowClicked();
        }
    }

    /** Switch tap: the switch goes back to the stored state and the listener gets the new value. */
    public static void onPreferenceClicked(WebAppPreference preference, View view) {
        boolean newValue = ((CompoundButton) view).isChecked();
        preference.notifyChanged();
        if (preference.listener != null) {
            preference.listener.onWebAppSwitchClicked(newValue);
        }
    }
}
