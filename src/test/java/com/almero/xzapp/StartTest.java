/*
 * Shared startup helper and tests for how the activity starts online and offline, retries from the
 * error page, and releases its helpers on destroy. The start helper, also used by the other test
 * classes, builds the activity to visible, sets the connectivity shadow either to an active
 * network with internet capability or to no network, then advances the main looper. FakeRequest
 * stands in for a WebView media permission request and records whether it was granted or denied.
 */
package com.almero.xzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The network state is set only after resume, so only work still pending during the 1600 ms
     * idle sees it; online or offline decides which page gets loaded.
     */
    static ActivityController<MainActivity> start(boolean online) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        ConnectivityManager cm = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            // Online means the active network carries the INTERNET capability.
            android.net.NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        } else {
            // Offline means no default network and no active network info.
            shadowOf(cm).setDefaultNetworkActive(false);
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return c;
    }

    @Test
    public void onlineStartLoadsHome() {
        MainActivity a = start(true).get();
        assertNotNull(a.homeUrl);
        assertTrue(a.homeUrl.startsWith("http"));
        assertEquals(a.homeUrl, shadowOf(a.webView).getLastLoadedUrl());
        // The page's JavaScript bridge is registered under the name "Android".
        assertNotNull(shadowOf(a.webView).getJavascriptInterface("Android"));
    }

    @Test
    public void offlineStartShowsErrorPageOnWhite() {
        MainActivity a = start(false).get();
        assertEquals("file:///android_asset/error_page.html", shadowOf(a.webView).getLastLoadedUrl());
        // The error page is shown on a white root background, and the flag tracks it.
        assertTrue(a.whiteBackground);
        assertEquals(Color.WHITE, ((ColorDrawable) a.findViewById(R.id.root_layout).getBackground()).getColor());
    }

    @Test
    public void retryFromErrorPageLoadsHome() {
        MainActivity a = start(false).get();
        ((app.crypto.JsBridge) shadowOf(a.webView).getJavascriptInterface("Android")).retryLoad();
        // Idling runs any load that retryLoad posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.homeUrl, shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void destroyReleasesHelpersAndWebView() {
        ActivityController<MainActivity> c = start(true);
        MainActivity a = c.get();
        // The WebView and download bridge are captured first because destroy clears these fields.
        WebView webView = a.webView;
        FakeRequest request = new FakeRequest(new String[0]);
        a.pendingPermissionRequest = request;
        download.DownloadBridge bridge = a.downloadBridge;
        c.pause().stop().destroy();
        // A permission request still pending at destroy is denied rather than left waiting.
        assertTrue(request.denied);
        assertNull(a.webView);
        assertNull(a.downloadBridge);
        assertNull(a.fileUploadModule);
        assertNull(a.imageSaver);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertTrue(bridge.executor.isShutdown());
    }

    /**
     * A media permission request with a fixed origin that stores the array passed to grant and
     * flags deny, so tests can assert which resources were granted.
     */
    static class FakeRequest extends android.webkit.PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;
        FakeRequest(String[] resources) { this.resources = resources; }
        @Override public android.net.Uri getOrigin() { return android.net.Uri.parse("https://page.test"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }
}
