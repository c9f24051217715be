package com.dalsaro.appcontroller;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.subscription.PlayPurchaseManager;
import com.dalsaro.util.ThemeUtils;

import java.net.MalformedURLException;
import java.net.URL;

/** The application: holds the Volley request queue and sets up app-wide state at start. */
public class AppController extends Application {
    /** System property naming a backend (scheme://host:port) that replaces the host of every request. */
    private static final String BACKEND_PROPERTY = "dalsaro.backend";
    private static final String TAG = "AppController";
    private static AppController instance;
    private RequestQueue requestQueue;

    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The chosen theme is kept in preferences and applied again on every start.
        ThemeUtils.applyTheme(DataHolder.getInstance().getPreferences(this).getString(ThemeUtils.PREF_THEME, "default"), this);
        PlayPurchaseManager.installForegroundRefresh(this);
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        synchronized (this) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this, new HurlStack(AppController::rewriteUrl));
            }
        }
        requestQueue.add(request);
    }

    /** With the backend property set, keeps path and query and swaps scheme, host and port. */
    private static String rewriteUrl(String url) {
        String backend = System.getProperty(BACKEND_PROPERTY);
        if (TextUtils.isEmpty(backend)) {
            return url;
        }
        try {
            URL original = new URL(url);
            String query = original.getQuery();
            return backend.replaceAll("/+$", "") + original.getPath() + (query == null ? "" : "?" + query);
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
