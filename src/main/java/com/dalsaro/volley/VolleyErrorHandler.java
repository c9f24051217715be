/*
 * Turns a Volley error into a message string for the user, using string resources from the given
 * Context. getMessage checks the error type in a fixed order: timeouts first, then server or auth
 * failures, which go on to handleServerError to inspect the HTTP status, then network or
 * connection failures; anything else gets the generic text followed by the error's toString().
 */
package com.dalsaro.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dalsaro.R;

import org.json.JSONObject;

public class VolleyErrorHandler {

    /**
     * error is typed Object but must not be null; a null passes every instanceof check and then
     * throws on toString() in the last line.
     */
    public static String getMessage(Object error, Context context) {
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.timeout_error);
        } else if (isServerProblem(error)) {
            return handleServerError(error, context);
        } else if (isNetworkProblem(error)) {
            return context.getResources().getString(R.string.no_connection);
        }
        return context.getResources().getString(R.string.generic_error) + error.toString();
    }

    /**
     * Called only when isServerProblem holds, so the cast cannot fail. Example: a ServerError with
     * status 500 gets generic_server_down, while a 404 or 422 gets the fixed text "Server Error".
     */
    private static String handleServerError(Object error, Context context) {
        VolleyError volleyError = (VolleyError) error;
        NetworkResponse response = volleyError.networkResponse;
        if (response != null) {
            switch (response.statusCode) {
                case 401:
                    try {
                        // server might return error like this { "error": "Some error occured" }
                        JSONObject json = new JSONObject(new String(response.data));
                        // optString returns an empty string when the key is absent, so a missing
                        // or empty error field falls through to the exception message.
                        if (!json.optString("error").isEmpty()) {
                            return json.optString("error");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached when the body is not JSON or has no error text. The exception message may be null.
                    return volleyError.getMessage();
                case 404:
                case 422:
                    return "Server Error";
                default:
                    return context.getResources().getString(R.string.generic_server_down);
            }
        } else {
            // No network response, so no status: the generic text plus the error message, where a
            // null message is appended as the text "null".
            return context.getResources().getString(R.string.generic_error) + volleyError.getMessage() + " 2nd ";
        }
    }

    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError || error instanceof AuthFailureError);
    }

    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError || error instanceof NoConnectionError);
    }
}
