package com.dalsaro.util;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.dalsaro.dataholder.DataHolder;

/** Stores the chosen theme ("default", "light", "dark" or "amoled") and applies its night mode. */
public final class ThemeUtils {
    public static final String PREF_THEME = "themeMode";

    private ThemeUtils() {
    }

    /** "default" follows the system; "dark" and "amoled" force night mode, "light" turns it off. */
    public static void applyTheme(String theme, Context context) {
        DataHolder.getInstance().getPreferences(context).edit().putString(PREF_THEME, theme).apply();
        int mode;
        switch (theme) {
            case "light":
                mode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case "dark":
            case "amoled":
                mode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            default:
                mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /** 0 light, 1 dark, 2 amoled (the values of the theme list); "default" reports what the system shows. */
    public static int getCurrentThemeMode(Context context) {
        switch (DataHolder.getInstance().getPreferences(context).getString(PREF_THEME, "default")) {
            case "light":
                return 0;
            case "dark":
                return 1;
            case "amoled":
                return 2;
            default:
                int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                return night == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
        }
    }

    public static boolean isAmoledThemeActive(Context context) {
        return "amoled".equals(DataHolder.getInstance().getPreferences(context).getString(PREF_THEME, "default"));
    }
}
