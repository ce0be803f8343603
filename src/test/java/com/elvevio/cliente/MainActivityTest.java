/*
 * Launches MainActivity under Robolectric and checks three things: the bridge exists, the PdfShare
 * plugin is registered, and the WebView loaded the bridge's local address. It then checks that the
 * root of that address is served as an HTML page from the bundled assets. The request is built by
 * hand and passed straight to the bridge's local server, so no network layer is involved.
 */
package com.elvevio.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithPdfShareAndServesThePageFromAssets() throws Exception {
        // launchMainActivity registers a WebView provider package before setup(), and get()
        // returns the activity once it has been created and resumed.
        MainActivity activity = WebViewProviderShadow.launchMainActivity().get();

        Bridge bridge = activity.getBridge();
        assertNotNull(bridge);
        // The plugin is looked up by its registered name; null would mean the bridge was built
        // without it.
        assertNotNull(bridge.getPlugin("PdfShare"));

        String appUrl = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals(bridge.getLocalUrl(), appUrl);
        // The WebView asks for the address's root path.
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(get(Uri.parse(appUrl + "/")));
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        // The page text is the failure message, so a mismatch shows what was actually served.
        assertTrue(html, html.contains("<title>Portal Facturas</title>"));
    }

    private static WebResourceRequest get(Uri url) {
        // A minimal main-frame GET with no headers is enough for the local server to choose an
        // asset by its path.
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
