/*
 * Builds a sign-out dialog in which the user chooses between keeping cloud data and deleting it. A
 * one-element boolean array holds that choice and is shared by the option click listeners and the
 * options renderer; selectKeep and selectDelete set it and then run the renderer again.
 * renderOptions checks the matching radio button, highlights its card, shows the impact rows that
 * apply and restyles the confirm button. Confirm dismisses the dialog and calls the listener
 * method that matches the stored choice, while Cancel only dismisses.
 */
package com.dalsaro.firebase;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.dataholder.DataHolder;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;

public final class CloudSyncSignOutDialog {

    private CloudSyncSignOutDialog() {
    }

    public interface Listener {
        void onSignOutOnly();
        void onDeleteAndSignOut();
    }

    /**
     * Returns the dialog created but not shown. hasShared decides whether the row saying people
     * lose access can appear when delete is selected.
     */
    public static AlertDialog create(Activity activity, boolean hasShared, Listener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_cloud_sync_sign_out, null);
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setView(view)
                .create();

        // Read once when the dialog is built, so a preference change while it is open is not
        // reflected.
        boolean webAppEnabled = DataHolder.getInstance().getPreferences(activity)
                .getBoolean("prefWebDashboardEnabled", false);

        // An array rather than a local boolean so the lambdas and helper objects all change the
        // same value; false means keep, true means delete.
        boolean[] dataDeleted = {false};
        SignOutOptionsRenderer refreshOptions = new SignOutOptionsRenderer(
                dataDeleted,
                view.findViewById(R.id.sign_out_radio_keep),
                view.findViewById(R.id.sign_out_radio_delete),
                activity,
                view.findViewById(R.id.sign_out_option_keep),
                view.findViewById(R.id.sign_out_option_delete),
                view,
                webAppEnabled,
                hasShared,
                view.findViewById(R.id.sign_out_confirm));

        // The two listeners differ only in the last argument, 0 for keep and 1 for delete. Each is
        // set on both the card and its radio button, so tapping either one selects that option.
        View.OnClickListener keepOption = new SignOutOptionClickListener(dataDeleted, refreshOptions, 0);
        View.OnClickListener deleteOption = new SignOutOptionClickListener(dataDeleted, refreshOptions, 1);
        view.findViewById(R.id.sign_out_option_keep).setOnClickListener(keepOption);
        view.findViewById(R.id.sign_out_radio_keep).setOnClickListener(keepOption);
        view.findViewById(R.id.sign_out_option_delete).setOnClickListener(deleteOption);
        view.findViewById(R.id.sign_out_radio_delete).setOnClickListener(deleteOption);

        view.findViewById(R.id.sign_out_cancel).setOnClickListener(v -> dialog.dismiss());
        // Reads the choice at click time, so the last selection decides which callback runs; the
        // dialog is dismissed before the callback is called.
        view.findViewById(R.id.sign_out_confirm).setOnClickListener(v -> {
            dialog.dismiss();
            if (dataDeleted[0]) listener.onDeleteAndSignOut();
            else listener.onSignOutOnly();
        });

        // Renders once before returning, while the choice is still false.
        refreshOptions.run();

        return dialog;
    }

    // Entry points used by the option click listener and the options renderer.
    public static void deleteOptionClicked(boolean[] dataDeleted, SignOutOptionsRenderer refreshOptions, View v) {
        selectDelete(dataDeleted, refreshOptions, v);
    }

    public static void keepOptionClicked(boolean[] dataDeleted, SignOutOptionsRenderer refreshOptions, View v) {
        selectKeep(dataDeleted, refreshOptions, v);
    }

    /**
     * Public pass-through to renderOptions; every view it changes comes in as an argument, so it
     * keeps no state of its own.
     */
    public static void updateOptions(boolean[] dataDeleted, MaterialRadioButton keepRadio,
                                     MaterialRadioButton deleteRadio, Activity activity,
                                     MaterialCardView keepCard, MaterialCardView deleteCard, View root,
                                     boolean webAppEnabled, boolean hasShared, MaterialButton confirmButton) {
        renderOptions(dataDeleted, keepRadio, deleteRadio, activity, keepCard, deleteCard, root,
                webAppEnabled, hasShared, confirmButton);
    }

    private static void renderOptions(boolean[] dataDeleted, MaterialRadioButton keepRadio,
                                      MaterialRadioButton deleteRadio, Activity activity,
                                      MaterialCardView keepCard, MaterialCardView deleteCard, View root,
                                      boolean webAppEnabled, boolean hasShared, MaterialButton confirmButton) {
        boolean deleteSelected = dataDeleted[0];
        keepRadio.setChecked(!deleteSelected);
        deleteRadio.setChecked(deleteSelected);
        styleCard(activity, keepCard, !deleteSelected, R.color.ColorPrimary, R.color.webapp_selected_bg);
        styleCard(activity, deleteCard, deleteSelected, R.color.webapp_destructive_button, R.color.webapp_error_bg);
        // The phone row always shows. The web row shows only when the web dashboard preference is
        // on, with text and destructive styling that follow the choice. The cloud and people rows
        // show only when deleting, and the people row also needs hasShared.
        bindImpact(activity, root.findViewById(R.id.sign_out_impact_phone), true, R.drawable.ic_webapp_phone, false,
                "This phone stops syncing until you sign in again");
        bindImpact(activity, root.findViewById(R.id.sign_out_impact_web), webAppEnabled, R.drawable.ic_webapp_laptop,
                deleteSelected,
                deleteSelected ? "Web App turns off and your web reports are removed"
                        : "Web App keeps showing your reports, but they won\u2019t update");
        bindImpact(activity, root.findViewById(R.id.sign_out_impact_cloud), deleteSelected,
                R.drawable.ic_webapp_cloud_off, true, "Synced data is removed from the cloud");
        bindImpact(activity, root.findViewById(R.id.sign_out_impact_people), deleteSelected && hasShared,
                R.drawable.ic_webapp_people, true, "People you share with lose access");
        // The confirm text and tint switch to the destructive wording and color when delete is
        // selected.
        confirmButton.setText(deleteSelected ? "Delete & sign out" : "Sign out");
        confirmButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activity,
                deleteSelected ? R.color.webapp_destructive_button : R.color.ColorPrimary)));
    }

    /**
     * Sets the choice before running the refresh, so the redraw sees the new value.
     */
    static void selectKeep(boolean[] dataDeleted, Runnable refreshOptions, View v) {
        dataDeleted[0] = false;
        refreshOptions.run();
    }

    static void selectDelete(boolean[] dataDeleted, Runnable refreshOptions, View v) {
        dataDeleted[0] = true;
        refreshOptions.run();
    }

    /**
     * Hides a row that does not apply with GONE, so it takes no space, and returns before touching
     * its children.
     */
    private static void bindImpact(Activity activity, View impact, boolean applies,
                                   @DrawableRes int iconRes, boolean destructive, String text) {
        impact.setVisibility(applies ? View.VISIBLE : View.GONE);
        if (!applies) return;

        ImageView icon = impact.findViewById(R.id.sign_out_impact_icon);
        icon.setImageResource(iconRes);
        icon.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activity,
                destructive ? R.color.webapp_error_icon_bg : R.color.webapp_accent_tint_bg)));
        icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity,
                destructive ? R.color.webapp_error : R.color.ColorPrimary)));
        ((TextView) impact.findViewById(R.id.sign_out_impact_text)).setText(text);
    }

    /**
     * A selected card takes the option's color for its stroke and background; an unselected one
     * uses the shared stroke and screen colors. Stroke widths are in dp and are converted to
     * pixels: 2 dp at density 3.0 gives 6 px.
     */
    private static void styleCard(Activity activity, MaterialCardView card, boolean selected,
                                  @ColorRes int selectedColor, @ColorRes int selectedTint) {
        int color = ContextCompat.getColor(activity,
                selected ? selectedColor : R.color.webapp_card_stroke);
        card.setStrokeColor(color);

        float density = activity.getResources().getDisplayMetrics().density;
        card.setStrokeWidth(Math.round((selected ? 2 : 1) * density));
        card.setCardBackgroundColor(ContextCompat.getColor(activity,
                selected ? selectedTint : R.color.webapp_screen_bg));
    }
}
