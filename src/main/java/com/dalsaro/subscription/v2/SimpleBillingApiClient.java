/*
 * Sends JSON POSTs to the billing backend. Each public method names an endpoint and passes
 * name/value pairs to post(). post() builds the body, adds the installation id and credential when
 * a session is given, and checks connectivity. It then queues a Volley request with no retries.
 * Replies reach Callback.success unchanged, while network and HTTP errors go through toError into
 * a BillingApiError. Enrollment is the only call made without a session.
 */
package com.dalsaro.subscription.v2;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalsaro.appcontroller.AppController;
import com.dalsaro.util.Utils;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON POSTs to the app's billing backend for the dedicated protocol. Calls after enrollment carry
 * the session; failures report the HTTP status and the backend's error "code".
 */
public final class SimpleBillingApiClient {
    /**
     * Each endpoint name is appended to this base.
     */
    private static final String HOST = "https://www.backend.example/";
    /**
     * Holds the application context, so a client kept across screens does not hold on to an
     * activity.
     */
    private final Context context;

    /**
     * Failures found before sending are reported synchronously, from inside the calling method.
     */
    public interface Callback {
        void success(JSONObject response);

        void failure(BillingApiError error);
    }

    public SimpleBillingApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void enroll(String deviceId, Callback callback) {
        // Sends only the device id, with no session.
        post("BillingEnroll.php", null, callback, "deviceId", deviceId);
    }

    public void entitlement(SimpleBillingSessionStore.Session session, Callback callback) {
        post("BillingEntitlement.php", session, callback);
    }

    /** Without a product and token this asks for the migration state only. */
    public void migration(SimpleBillingSessionStore.Session session, String deviceId, String productId,
                          String purchaseToken, Callback callback) {
        // When productId and purchaseToken are null, post() drops them, so the body carries only
        // the session and the device id.
        post("BillingMigration.php", session, callback,
                "deviceId", deviceId, "productId", productId, "purchaseToken", purchaseToken);
    }

    public void registerPurchase(SimpleBillingSessionStore.Session session, String productId,
                                 String purchaseToken, boolean requiresDevice, Callback callback) {
        // requiresDevice is a primitive boolean, so it is always boxed and always sent.
        post("BillingPurchase.php", session, callback,
                "productId", productId, "purchaseToken", purchaseToken, "requiresDevice", requiresDevice);
    }

    // pairs are name, value, ...; null values are left out.
    private void post(String endpoint, SimpleBillingSessionStore.Session session, Callback callback, Object... pairs) {
        JSONObject body = new JSONObject();
        try {
            if (session != null) {
                // Both session fields go into the body root next to the call's own fields.
                body.put("installationId", session.installationId).put("credential", session.credential);
            }
            // The bound i + 1 < length ignores a trailing name that has no value.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (pairs[i + 1] != null) body.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException exception) {
            // JSONObject.put rejects values such as non-finite numbers. Such a request fails here
            // with status 0, before anything is sent.
            callback.failure(new BillingApiError(0, "invalid_request"));
            return;
        }
        AppController app = AppController.getInstance();
        // No controller instance or no connection both report "offline" with status 0.
        if (app == null || !Utils.isInternetAvailable(context)) {
            callback.failure(new BillingApiError(0, "offline"));
            return;
        }
        // A 2xx reply whose body is not a JSON object arrives as a Volley error and goes through
        // toError.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, HOST + endpoint, body,
                callback::success, error -> callback.failure(toError(error)));
        // No silent retries: a repeated enrollment or registration is left to the coordinator.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        app.addToRequestQueue(request, "BillingV2");
    }

    /**
     * Turns a Volley error into a status and a backend error code.
     */
    private static BillingApiError toError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // With no response (for example a timeout), the status is 0 and the code is the Volley
        // error's class name, such as "TimeoutError".
        if (response == null) return new BillingApiError(0, error.getClass().getSimpleName());
        String code = "";
        try {
            // The code is read from the body's "code" field. A missing field or a body that does
            // not parse leaves it empty.
            code = new JSONObject(new String(response.data, StandardCharsets.UTF_8)).optString("code", "");
        } catch (Exception ignored) {
            // A body that is not JSON leaves the code empty.
        }
        return new BillingApiError(response.statusCode, code);
    }
}
