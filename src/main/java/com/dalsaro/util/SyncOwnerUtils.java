package com.dalsaro.util;

import android.content.Context;
import android.text.TextUtils;

import com.dalsaro.dataholder.DataHolder;

import java.util.List;
import java.util.Locale;

/**
 * Who owns a synced row. Rows carry the owner's sync uid or email in owner_id; an empty owner_id
 * is a local row and belongs to the current user.
 */
public final class SyncOwnerUtils {
    private SyncOwnerUtils() {
    }

    public static String getCurrentSyncUserId(Context context) {
        return trim(DataHolder.getInstance().getPreferences(context).getString("prefFirebaseSyncUserId", ""));
    }

    public static String getCurrentSyncUserEmail(Context context) {
        return trim(DataHolder.getInstance().getPreferences(context).getString("prefFirebaseSyncUserEmail", ""));
    }

    public static boolean isCurrentSyncUserOwner(Context context, String ownerId) {
        String owner = trim(ownerId);
        return owner.isEmpty() || owner.equalsIgnoreCase(getCurrentSyncUserId(context))
                || owner.equalsIgnoreCase(getCurrentSyncUserEmail(context));
    }

    /** A row shared by another user of the sync group. */
    public static boolean isSharedSyncOwner(Context context, String ownerId) {
        return !isCurrentSyncUserOwner(context, ownerId);
    }

    /** The owner's email: the id itself when it is one, else the email remembered for that owner. */
    public static String getOwnerEmailForDisplay(Context context, String ownerId) {
        String owner = trim(ownerId);
        if (owner.contains("@")) {
            return owner.toLowerCase(Locale.ENGLISH);
        }
        if (isCurrentSyncUserOwner(context, owner)) {
            return getCurrentSyncUserEmail(context);
        }
        return trim(DataHolder.getInstance().getPreferences(context).getString("prefBudgetOwnerEmail_" + owner, ""));
    }

    /** Adds every owner_id value under which rows of this owner may be stored. */
    public static void addExpandedOwnerAliases(List<String> ownerIds, Context context, String ownerId) {
        String owner = trim(ownerId);
        addIfAbsent(ownerIds, owner);
        if (isCurrentSyncUserOwner(context, owner)) {
            addIfAbsent(ownerIds, getCurrentSyncUserId(context));
            addIfAbsent(ownerIds, getCurrentSyncUserEmail(context));
        } else {
            addIfAbsent(ownerIds, getOwnerEmailForDisplay(context, owner));
        }
    }

    private static void addIfAbsent(List<String> ownerIds, String value) {
        if (!TextUtils.isEmpty(value) && !ownerIds.contains(value)) {
            ownerIds.add(value);
        }
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
