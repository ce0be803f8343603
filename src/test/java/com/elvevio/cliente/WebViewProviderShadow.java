/*
 * Supplies a ServiceWorkerController shadow and a launcher for MainActivity, for Robolectric
 * tests. The shadow replaces the static getInstance factory, so any service-worker setup at
 * startup gets an object whose calls do nothing. launchMainActivity must be used in place of a
 * bare buildActivity, because it registers the provider package before the activity is set up.
 */
package com.elvevio.cliente;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test stand-in for the WebView provider, a part of the Android host that Robolectric lacks: a
 * ServiceWorkerController that does nothing, and the provider package whose version the bridge
 * reads. Registered for every test in robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class WebViewProviderShadow {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A new anonymous controller is returned on each call, and no state is kept between calls.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    /** Starts MainActivity as the Android host does, with a WebView provider installed. */
    public static ActivityController<MainActivity> launchMainActivity() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.230";
        // This must come before setup(), so the package is already registered when the activity
        // builds its bridge.
        ShadowWebView.setCurrentWebViewPackage(provider);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
