/*
 * Remembers which of two flows started a currency update and resumes that flow once the update
 * reports whether it converted. The first constructor fixes type 0 and records a settings
 * fragment, its progress dialog and the previous currency code. The second fixes type 1 and
 * records a BackupRestore, its DatabaseManager and a boolean array. onCurrencyUpdateComplete casts
 * the shared fields back and passes the converted flag to the matching completion method.
 */
package com.dalsaro.activities;

import android.app.ProgressDialog;
import android.content.Context;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.util.BackupRestore;
import com.dalsaro.util.Utils;

import java.io.Serializable;

public final class CurrencyConversionCallback implements Utils.CurrencyUpdateCallback {
    public final Object owner;
    public final Context context;
    public final Object secondary;
    /**
     * Typed Serializable because it holds either a String or a boolean array, and both are
     * serializable.
     */
    public final Serializable value;
    public final int type;

    public CurrencyConversionCallback(UserSettingsActivity.SettingsFragment fragment, ProgressDialog progressDialog, Context context,String oldCurrency) {
        this.type = 0;
        this.owner = fragment;
        this.secondary = progressDialog;
        this.context = context;
        this.value = oldCurrency;
    }
    public CurrencyConversionCallback(BackupRestore backupRestore, Context context, DatabaseManager databaseManager,boolean[] booleans) {
        this.type = 1;
        this.owner = backupRestore;
        this.context = context;
        this.secondary = databaseManager;
        this.value = booleans;
    }

    @Override
    public final void onCurrencyUpdateComplete(boolean converted) {
        // Only the two constructors set type, so it is always 0 or 1, and the default branch is
        // the restore path.
        switch (this.type) {
            case 0:
                UserSettingsActivity.SettingsFragment fragment = (UserSettingsActivity.SettingsFragment) this.owner;
                ProgressDialog progressDialog = (ProgressDialog) this.secondary;
                Context context = this.context;
                String oldCurrency = (String) this.value;
                UserSettingsActivity.SettingsFragment.finishCurrencyConversion(fragment, progressDialog, context, oldCurrency, converted);
                break;
            default:
                BackupRestore backupRestore = (BackupRestore) this.owner;
                Context context2 = this.context;
                DatabaseManager databaseManager = (DatabaseManager) this.secondary;
                boolean[] booleans = (boolean[]) this.value;
                BackupRestore.invokeRestoreCompletion(backupRestore, context2, databaseManager, booleans, converted);
                break;
        }
    }
}
