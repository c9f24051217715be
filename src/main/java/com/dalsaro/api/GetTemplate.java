package com.dalsaro.api;

import android.content.Context;

import com.dalsaro.activities.SplashActivity;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Template;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.interfaces.TaskCompleteListener;
import com.dalsaro.util.Utils;
import com.dalsaro.volley.ApiRequest;
import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the SMS senders found on the phone and stores the message templates the server returns for
 * them ("values": TemplateId, TemplateType, AccountType, BankName), which the SMS parser reads. The
 * listener gets step 2 on success; on first launch the splash screen retries a failure.
 */
public class GetTemplate implements TaskCompleteListener {
    private final Context context;
    private final ResponseListener responseListener;

    public GetTemplate(Context context, ResponseListener responseListener) {
        this.context = context;
        this.responseListener = responseListener;
    }

    public void prepareApiRequest(JSONObject senders) {
        if (!Utils.isInternetAvailable(context) && !(responseListener instanceof SplashActivity)) {
            if (responseListener != null) {
                responseListener.onError("Check Internet Connection");
            }
            return;
        }
        new ApiRequest(this, context).makeJsonRequest("https://merchants.example/template_list.php", senders);
    }

    @Override
    public void onTaskComplete(String response) {
        try {
            JSONArray templates = new JSONObject(response).getJSONArray("values");
            Dao<Template, Integer> templateDao = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTemplateDao();
            for (int i = 0; i < templates.length(); i++) {
                JSONObject template = templates.getJSONObject(i);
                int templateId = template.getInt("TemplateId");
                // A template already stored (from an earlier reply or a synced device) is kept.
                if (templateDao.queryBuilder().where().eq("template_id", templateId).countOf() == 0) {
                    templateDao.updateRaw("INSERT INTO TEMPLATE_TB (template_id, template_type, account_type, bank_name, pd) VALUES (?, ?, ?, ?, '')",
                            String.valueOf(templateId), template.optString("TemplateType").trim(),
                            template.optString("AccountType").trim(), template.optString("BankName").trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorResponse("Server Error");
            return;
        }
        if (responseListener != null) {
            responseListener.onSuccess(2);
        }
    }

    @Override
    public void onErrorResponse(String error) {
        if (responseListener instanceof SplashActivity) {
            ((SplashActivity) responseListener).onFirstLaunchSetupApiError(2, error);
        } else if (responseListener != null) {
            responseListener.onError(error);
        }
    }
}
