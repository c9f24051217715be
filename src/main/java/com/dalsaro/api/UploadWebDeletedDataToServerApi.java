/*
 * Reads the pending deletion note from preferences, posts it (or a delete-all request) through
 * ApiRequest, and on success rewrites the note or resets sent flags. The note read in
 * prepareApiRequest is kept in sentEntries and used again in onTaskComplete, so a reply must
 * follow prepareApiRequest on the same instance. With nothing pending and no delete-all, no
 * request is made and the listener is not called.
 */
package com.dalsaro.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.interfaces.TaskCompleteListener;
import com.dalsaro.util.Utils;
import com.dalsaro.volley.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Removes data from the web app's server copy. With deleteAll, all of this device's data goes (and with
 * deleteAccount the account as well), after which the local rows are marked unsent unless
 * resetSentFlags is off. Otherwise the deletions noted in webDeletedEntries ("TYPE:id", comma-joined)
 * are sent, and dropped from the note once the server has answered.
 */
public class UploadWebDeletedDataToServerApi implements TaskCompleteListener {
    private final Context context;
    private final ResponseListener responseListener;
    private final boolean deleteAll;
    private final boolean deleteAccount;
    private final boolean resetSentFlags;
    /**
     * Snapshot of the note as sent, compared against the current note when the reply comes.
     */
    private String sentEntries = "";

    public UploadWebDeletedDataToServerApi(Context context, ResponseListener responseListener, boolean deleteAll, boolean deleteAccount) {
        // By default the local rows are marked unsent after a delete-all.
        this(context, responseListener, deleteAll, deleteAccount, true);
    }

    public UploadWebDeletedDataToServerApi(Context context, ResponseListener responseListener, boolean deleteAll,
                                           boolean deleteAccount, boolean resetSentFlags) {
        this.context = context;
        this.responseListener = responseListener;
        this.deleteAll = deleteAll;
        this.deleteAccount = deleteAccount;
        this.resetSentFlags = resetSentFlags;
    }

    public void prepareApiRequest() {
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(context);
        sentEntries = preferences.getString("webDeletedEntries", "");
        // Returns without calling the listener, so callers get no success or error for an empty
        // note.
        if (!deleteAll && sentEntries.isEmpty()) {
            return;
        }
        if (!Utils.isInternetAvailable(context)) {
            if (responseListener != null) {
                responseListener.onError("Check Internet Connection");
            }
            return;
        }
        String deviceId = preferences.getString("device id", "");
        // The device id is cached in preferences; ANDROID_ID is read once and saved.
        if (deviceId.isEmpty()) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            preferences.edit().putString("device id", deviceId).apply();
        }
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", deviceId);
            body.put("gAc", Utils.getWebSignedAccount(context));
            body.put("deleteAll", deleteAll);
            body.put("deleteAccount", deleteAccount);
            JSONArray deleted = new JSONArray();
            // Example: "EXPENSE:12,Cash:7" becomes [{type EXPENSE, id 12}, {type Cash, id 7}].
            // lastIndexOf lets a type hold a colon; an entry with no colon, or one at index 0, is
            // skipped, and an empty note splits to one empty entry that is skipped too.
            for (String entry : sentEntries.split(",")) {
                int colon = entry.lastIndexOf(':');
                if (!deleteAll && colon > 0) {
                    deleted.put(new JSONObject().put("type", entry.substring(0, colon)).put("id", Integer.parseInt(entry.substring(colon + 1))));
                }
            }
            body.put("deleted", deleted);
            body.put("appVersion", Utils.getAppVersion(context));
            body.put("cTm", System.currentTimeMillis());
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        new ApiRequest(this, context).makeJsonRequest("https://www.finance-app.example/SendWebDeletedData.php", body);
    }

    @Override
    public void onTaskComplete(String response) {
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(context);
        if (deleteAll) {
            // Clears the whole note, including entries added while the request was out.
            preferences.edit().putString("webDeletedEntries", "").apply();
            if (resetSentFlags) {
                DatabaseManager.getDataBaseManager(context).updateSentFlagtoFalse();
            }
        } else {
            // Deletions noted while the request was out stay for the next send.
            ArrayList<String> pending = new ArrayList<>(Arrays.asList(preferences.getString("webDeletedEntries", "").split(",")));
            // Example: sent "EXPENSE:3,Cash:4", note now "EXPENSE:3,Cash:4,EXPENSE:9", leaves
            // "EXPENSE:9". removeAll drops every copy of a sent entry.
            pending.removeAll(Arrays.asList(sentEntries.split(",")));
            // Splitting an empty note yields one empty item, which would otherwise rejoin as a
            // stray entry.
            pending.remove("");
            preferences.edit().putString("webDeletedEntries", TextUtils.join(",", pending)).apply();
        }
        if (responseListener != null) {
            // The code 5 marks this call for a listener shared by several API classes.
            responseListener.onSuccess(5);
        }
    }

    @Override
    public void onErrorResponse(String error) {
        if (responseListener != null) {
            responseListener.onError(error);
        }
    }
}
