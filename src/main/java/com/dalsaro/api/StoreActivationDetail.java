/*
 * Builds a JSON body from the purchase values saved in preferences and posts it through
 * ApiRequest, which calls back onTaskComplete or onErrorResponse on this object. Both callbacks
 * only forward to the listener, which may be null. Without a connection the listener gets an error
 * and nothing is sent.
 */
package com.dalsaro.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.interfaces.TaskCompleteListener;
import com.dalsaro.util.Utils;
import com.dalsaro.volley.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a purchase on the backend against the device: the plan, purchase time and token that Play
 * reported, with the activation date. GetActivationDetail reads the activation back.
 */
public class StoreActivationDetail implements TaskCompleteListener {
    private final Context context;
    private final ResponseListener responseListener;

    public StoreActivationDetail(Context context, ResponseListener responseListener) {
        this.context = context;
        this.responseListener = responseListener;
    }

    public void prepareApiRequest(String deviceId) {
        if (!Utils.isInternetAvailable(context)) {
            if (responseListener != null) {
                responseListener.onError("Check Internet Connection");
            }
            return;
        }
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(context);
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", deviceId);
            // Values never saved go out as an empty string or 0.
            body.put("SKU", preferences.getString("sku", ""));
            body.put("purchaseTime", preferences.getLong("purchaseTime", 0L));
            body.put("token", preferences.getString("token", ""));
            body.put("activationDate", preferences.getLong("activationDate", 0L));
            body.put("appVersion", Utils.getAppVersion(context));
            body.put("cTm", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(this, context).makeJsonRequest("https://www.backend.example/StoreActivationDetails.php", body);
    }

    @Override
    public void onTaskComplete(String response) {
        // The response body is not read; any reply counts as success.
        if (responseListener != null) {
            // The code 8 tells a listener shared by several API classes which call finished, as
            // GetTemplate reports 2.
            responseListener.onSuccess(8);
        }
    }

    @Override
    public void onErrorResponse(String error) {
        if (responseListener != null) {
            responseListener.onError(error);
        }
    }
}
