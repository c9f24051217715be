package com.dalsaro.appcontroller;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * The app under the host: Robolectric uses this subclass of the manifest's application class in tests. Android starts
 * the manifest's content providers (the Facebook SDK's and androidx.startup's initialisers, the file provider) before
 * Application.onCreate; Robolectric leaves that out, so it is done here, then the app starts as it does on a phone.
 */
public class TestAppController extends AppController {
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo provider : providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
