/*
 * Tests the activity's WebView client and WebChrome client: how URLs are kept, blocked or sent to
 * other apps, how the loading indicator follows page events, and how JavaScript prompt and confirm
 * dialogs report back. Each test starts the activity online and calls the clients' callbacks
 * directly. The static answer slots, reset by the result helper, capture the first outcome a
 * JsPromptResult reports, while cancellation is read from the result's shadow.
 */
package com.almero.xzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {

    @Test
    public void linksStayBlockOrGoToAnotherApp() {
        MainActivity a = StartTest.start(true).get();
        android.webkit.WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // An https URL returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, "https://example.test/page"));
        // A javascript: URL is blocked and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "javascript:fetch('x')"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A tel: link is handed to another app through an ACTION_VIEW intent carrying the same
        // URI.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "tel:123"));
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("tel:123", sent.getDataString());

        // After this, intents with no matching activity fail, so the weixin link has no app and
        // shows the toast.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "weixin://x"));
        assertEquals(a.getString(R.string.no_related_app), ShadowToast.getTextOfLatestToast());

        // A blob: URL is handled by evaluating JavaScript in the page that contains that URL.
        client.shouldOverrideUrlLoading(a.webView, "blob:https://example.test/1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("blob:https://example.test/1"));

        // Current releases call the request form of the override.
        android.webkit.WebResourceRequest request = (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{android.webkit.WebResourceRequest.class},
                (proxy, method, args) -> android.net.Uri.parse("blob:https://example.test/2"));
        // The proxy answers every method call with the blob Uri, standing in for the request's
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("blob:https://example.test/2"));
    }

    @Test
    public void loadingIndicatorFollowsPage() {
        MainActivity a = StartTest.start(true).get();
        android.webkit.WebViewClient client = shadowOf(a.webView).getWebViewClient();
        client.onPageStarted(a.webView, "https://example.test", null);
        // The indicator shows when a page starts and hides when it finishes; finishing also sets
        // the white background flag.
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading_indicator).getVisibility());
        client.onPageFinished(a.webView, "https://example.test");
        assertEquals(View.GONE, a.findViewById(R.id.loading_indicator).getVisibility());
        assertTrue(a.whiteBackground);
    }

    /**
     * Slot 0 holds the boolean outcome and slot 1 the typed text of the first reply to the latest
     * result.
     */
    static Object[] answer = new Object[2];

    /**
     * Clears slot 0 and returns a result whose receiver records only the first notification,
     * ignoring later ones.
     */
    static JsPromptResult result() {
        answer[0] = null;
        return new JsPromptResult(r -> {
            if (answer[0] == null) {
                answer[0] = r.getResult();
                answer[1] = ((JsPromptResult) r).getStringResult();
            }
        });
    }

    @Test
    public void promptReturnsTypedTextAndIsNotCancelable() {
        MainActivity a = StartTest.start(true).get();
        shadowOf(a.webView).getWebChromeClient().onJsPrompt(a.webView, "u", "name?", "bob", result());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt cannot be dismissed without a button, so the page always gets an answer.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, answer[0]);
        // Confirming without editing returns the default text, "bob".
        assertEquals("bob", answer[1]);
    }

    @Test
    public void confirmCancelCancelsResult() {
        MainActivity a = StartTest.start(true).get();
        JsPromptResult r = result();
        shadowOf(a.webView).getWebChromeClient().onJsConfirm(a.webView, "u", "sure?", r);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog shows the page's message as its text.
        assertEquals("sure?", ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button cancels the result rather than confirming it.
        assertTrue(shadowOf(r).wasCancelled());
    }
}
