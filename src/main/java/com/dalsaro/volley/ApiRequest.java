/*
 * Sends HTTP calls through Volley and reports each outcome to one TaskCompleteListener as a
 * string. Each of the three methods builds a request, sets a 30-second timeout with up to three
 * retries, and hands it to AppController's request queue under a tag. Volley then calls either the
 * success listener with the reply, or the error listener with a message built by
 * VolleyErrorHandler. The GET and JSON POST paths parse the reply as a JSONObject and pass on its
 * toString(), while the form POST passes the raw reply text. The listener and context given to the
 * constructor serve every call made on the instance.
 */
package com.dalsaro.volley;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.dalsaro.appcontroller.AppController;
import com.dalsaro.interfaces.TaskCompleteListener;

import java.util.Map;

import org.json.JSONObject;

public class ApiRequest {
    /**
     * Static, so it holds the JSON request built last by any instance; makePostRequest uses its
     * own local variable instead.
     */
    private static JsonObjectRequest request;
    /**
     * Initial timeout in milliseconds for each attempt; DefaultRetryPolicy may grow it between
     * retries by the backoff multiplier.
     */
    private int socketTimeout = 30000;
    private TaskCompleteListener listener;
    /**
     * Used only to look up error text through VolleyErrorHandler.
     */
    private Context cnt;


    public ApiRequest(TaskCompleteListener listener, Context context){
        this.listener = listener;
        this.cnt=context;
    }


    public void makeGetRequest(String url) {
        try {
            // A null body with GET sends no content; a reply that is not a JSON object reaches the
            // error listener as a parse error instead of the success one.
            request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    listener.onTaskComplete(jsonObject.toString());
                    Log.d("<<---Response--->>",jsonObject.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    listener.onErrorResponse(VolleyErrorHandler.getMessage(volleyError, cnt));
                }
            });
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            request.setRetryPolicy(policy);
            AppController.getInstance().addToRequestQueue(request, "GetRequest");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void makeJsonRequest(String url, JSONObject body) {
        try {
            // body is sent as the JSON request body; unlike the GET path, an exception thrown by
            // the listener is caught and printed.
            request = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        listener.onTaskComplete(jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    listener.onErrorResponse(VolleyErrorHandler.getMessage(volleyError, cnt));
                }
            });
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            request.setRetryPolicy(policy);
            AppController.getInstance().addToRequestQueue(request, "PostRequest");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void makePostRequest(String url, final Map<String, String> params) {
        try {
            Request<String> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("<<---Response--->>", response);
                    try {
                        listener.onTaskComplete(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onErrorResponse(VolleyErrorHandler.getMessage(error, cnt));
                }
            }) {
                // Volley calls getParams to form-encode the POST body, so the caller's map becomes
                // the key=value pairs sent.
                @Override
                public Map<String, String> getParams() {
                    return params;
                }
            };

            // Same policy as the other two methods: 30 seconds per attempt, up to 3 retries.
            request.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(request, "PostRequest");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
