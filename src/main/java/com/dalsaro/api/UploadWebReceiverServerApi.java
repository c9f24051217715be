/*
 * Builds a JSON payload that describes this device and its web receiver setting, then posts it
 * through ApiRequest when the stored consent flag is set. prepareApiRequest calls
 * fetchAllTransactionsFromDB first. A null payload, returned only when no web account is signed
 * in, stops the upload before the consent is even checked. The class registers itself as the
 * request listener, but both callbacks are empty, so the server's reply and any error are dropped.
 */
package com.dalsaro.api;

import android.content.Context;
import android.provider.Settings;

import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.TaskCompleteListener;
import com.dalsaro.util.Utils;
import com.dalsaro.volley.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadWebReceiverServerApi implements TaskCompleteListener {

    /**
     * Used for every preference read and for the ContentResolver that supplies ANDROID_ID.
     */
    private Context context;

    public UploadWebReceiverServerApi(Context context) {
        this.context = context;
    }

    /**
     * Nothing is sent unless a signed-in web account exists and the "isConsetGiven" preference is
     * true. An exception from the preference read or the request setup is only printed.
     */
    public void prepareApiRequest() {

        final JSONObject transaction_to_upload = fetchAllTransactionsFromDB();
        if (transaction_to_upload == null) {
            return;
        }

        try {
            boolean isConsent = DataHolder.getInstance().getPreferences(context).getBoolean("isConsetGiven", false);
            if (isConsent)
                new ApiRequest(this, context).makeJsonRequest("https://www.api-server.example/FinMan_SendWebreceiverID.php", transaction_to_upload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskComplete(String response) {
    }

    @Override
    public void onErrorResponse(String error) {
    }

    private JSONObject fetchAllTransactionsFromDB() {

        JSONObject data = new JSONObject();
        String temp = "";
        try {

            String recivrId = DataHolder.getInstance().getPreferences(context)
                    .getString("webReceiverAccount1", null);
            // A missing receiver becomes an empty string, so the "recvrID" key is still sent when
            // no receiver is set.
            if (recivrId == null) {
                recivrId = "";
            }

            String webSignedAccount = Utils.getWebSignedAccount(context);
            // Returning null here is the signal that makes prepareApiRequest skip the upload.
            if (webSignedAccount.isEmpty()) {
                return null;
            }

             data.put("recvrID", recivrId);
             data.put("gcmID", DataHolder.getInstance().getPreferences(context)
                     .getString("deviceToken", ""));

             temp = DataHolder.getInstance().getPreferences(context)
                     .getString("device id", "");
             if (temp == null)
                 temp = "";

             // ANDROID_ID is read only when no device id is stored yet. It is then cached under
             // "device id", so later payloads reuse the stored value.
             if (temp.isEmpty()) {
                 temp = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                 DataHolder.getInstance().getPreferences(context).edit().putString("device id", temp).apply();
             }
             data.put("device_id", temp);

             data.put("gAc", webSignedAccount);
             data.put("appVersion", Utils.getAppVersion(context));
             // Client time in epoch milliseconds, taken when the payload is built.
             data.put("cTm", System.currentTimeMillis());

        } catch (JSONException e) {
            e.printStackTrace();
            new UpdateServerFlags(null, null).prepareApiRequest("upload web recvr id api exception " + e.toString());
        }

        return data;
    }

}
