package com.dalsaro.util;

public final class Constants {
    /** Trial length in days offered to users with more than 10 transactions at first launch. */
    public static final long TRIAL_WINDOW_5_DAYS = 5;
    /** Trial length in days offered to other new users. */
    public static final long TRIAL_WINDOW_45_DAYS = 45;
    /** Preference key of the quick-filter chip last chosen in the transaction list. */
    public static final String FILTER_FAV_OPTION = "filter_fav_option";

    private Constants() {
    }
}
