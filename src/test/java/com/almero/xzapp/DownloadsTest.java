/*
 * Robolectric tests for downloads and data-URL saves. They drive MainActivity through its WebView
 * download listener and its "Android" JavaScript interface. finish waits for work on
 * downloadBridge.executor and then drains the main looper, so toasts posted from worker threads
 * can be read. Queued requests come from the shadow DownloadManager, and MediaStore writes land in
 * streams registered on the shadow resolver. The file-name rules are also checked directly on the
 * static helpers.
 */
package com.almero.xzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.crypto.JsBridge;
import download.DownloadBridge;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    @Before
    public void mimeTypes() {
        // Registers pdf and png before each test, so MIME-to-extension lookups in the name helpers
        // resolve.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    }

    static void finish(MainActivity a) throws InterruptedException {
        // After shutdown the pool takes no new work, so finish is called once, after every step
        // that submits a task.
        a.downloadBridge.executor.shutdown();
        assertTrue(a.downloadBridge.executor.awaitTermination(10, TimeUnit.SECONDS));
        // Runs toasts that worker threads posted to the main handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DownloadManager.Request onlyRequest(MainActivity a) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request must have reached the DownloadManager.
        assertEquals(1, dm.getRequestCount());
        return dm.getRequest(0);
    }

    @Test
    public void downloadAsksServerForNameAndForwardsPageHeaders() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] seenCookie = new String[1];
        // Records the Cookie header the server receives, and answers with a name that has no
        // extension and an empty body (length -1).
        server.createContext("/", ex -> {
            seenCookie[0] = ex.getRequestHeaders().getFirst("Cookie");
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report\"");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            MainActivity a = StartTest.start(true).get();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/get?id=1";
            // Stores the cookie for the URL, so the download is expected to forward it both to the
            // server and in the DownloadManager request.
            CookieManager.getInstance().setCookie(url, "sid=42");
            // A null Content-Disposition forces the HEAD lookup against the local server.
            shadowOf(a.webView).getDownloadListener().onDownloadStart(url, "UA/1", null, "application/pdf", 10);
            finish(a);
            DownloadManager.Request request = onlyRequest(a);
            // The server's "report" plus the extension for application/pdf gives "report.pdf".
            assertEquals("report.pdf", shadowOf(request).getTitle().toString());
            assertTrue(shadowOf(request).getDestination().toString().endsWith("/report.pdf"));
            List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
            assertTrue(headers.contains(Pair.create("Cookie", "sid=42")));
            // The page URL, homeUrl, is sent as the Referer.
            assertTrue(headers.contains(Pair.create("Referer", a.homeUrl)));
            assertTrue(headers.contains(Pair.create("User-Agent", "UA/1")));
            // Shows that the server-side request itself carried the cookie.
            assertEquals("sid=42", seenCookie[0]);
            assertEquals(a.getString(R.string.download_started, "report.pdf"), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void invalidUrlToasts() throws Exception {
        MainActivity a = StartTest.start(true).get();
        // "nota url" is not a network URL, so no request is expected, only the invalid-URL toast.
        shadowOf(a.webView).getDownloadListener().onDownloadStart("nota url", "UA", null, null, 0);
        finish(a);
        assertEquals(a.getString(R.string.invalid_download_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void belowApi29DownloadWaitsForStoragePermission() throws Exception {
        MainActivity a = StartTest.start(true).get();
        // The SDK level is lowered only for the listener call; the finally block restores 35 so
        // later steps and tests see the usual level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            shadowOf(a.webView).getDownloadListener().onDownloadStart("https://example.test/a.pdf", "UA", "attachment; filename=a.pdf", "application/pdf", 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Below API 29 the download is held until the storage permission result arrives.
        assertEquals("https://example.test/a.pdf", a.downloadBridge.pendingUrl);
        // 0 and -1 are the values of PERMISSION_GRANTED and PERMISSION_DENIED; here the permission
        // is granted.
        PageTest.answer(a, 0);
        finish(a);
        // On grant the held download runs, named from its Content-Disposition.
        assertEquals("a.pdf", shadowOf(onlyRequest(a)).getTitle().toString());
        assertNull(a.downloadBridge.pendingUrl);
    }

    @Test
    public void storageDenialToastsAndDropsDownload() throws Exception {
        MainActivity a = StartTest.start(true).get();
        // Sets the held download directly, without going through the listener, then answers the
        // request with a denial.
        a.downloadBridge.pendingUrl = "https://example.test/a.pdf";
        a.downloadBridge.requestStoragePermission();
        PageTest.answer(a, -1);
        finish(a);
        assertEquals(a.getString(R.string.storage_denied), ShadowToast.getTextOfLatestToast());
        // The denial drops the held download instead of keeping it for a retry.
        assertNull(a.downloadBridge.pendingUrl);
    }

    @Test
    public void blobPayloadIsSavedToDownloads() throws Exception {
        MainActivity a = StartTest.start(true).get();
        org.robolectric.shadows.ShadowContentResolver resolver = shadowOf(a.getApplicationContext().getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The save's first inserted Downloads row is expected at id 1, so its bytes are captured
        // in saved.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        JsBridge android = (JsBridge) shadowOf(a.webView).getJavascriptInterface("Android");
        // A valid PNG data URL whose payload the assertion below expects to read back as "hello".
        android.downloadBase64("data:image/png;base64,aGVsbG8=");
        shadowOf(Looper.getMainLooper()).idle();
        finish(a);
        assertEquals("hello", saved.toString("UTF-8"));
        // The display name comes from the recorded insert and must carry the png extension taken
        // from the MIME type.
        String name = resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        assertTrue(name.endsWith(".png"));
        assertEquals(a.getString(R.string.file_saved, name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedDataUrlsToast() {
        MainActivity a = StartTest.start(true).get();
        JsBridge android = (JsBridge) shadowOf(a.webView).getJavascriptInterface("Android");
        // Each malformed input is paired with the toast it must produce: no data prefix, no comma
        // before a payload, and an empty MIME type.
        String[][] cases = {
                {"error:Failed to fetch", a.getString(R.string.invalid_blob_format)},
                {"data:image/png;base64", a.getString(R.string.blob_parse_failed)},
                {"data:,aGVsbG8=", a.getString(R.string.mime_parse_failed)},
        };
        for (String[] c : cases) {
            android.downloadBase64(c[0]);
            shadowOf(Looper.getMainLooper()).idle();
            // The input string is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void fileNamesGetMimeExtensionAndSafeCharacters() {
        // Traced: the unsafe characters become underscores, and the .bin suffix is swapped for
        // pdf.
        assertEquals("a_b_c.pdf", DownloadBridge.resolveFileName("a/b:c.bin", null, "application/pdf"));
        // A suffix that already matches the type is left alone.
        assertEquals("x.png", DownloadBridge.resolveFileName("x.png", null, "image/png"));
        // csv is mapped to two MIME types, so the name must keep a single .csv for text/csv.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("csv", "text/csv");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("csv", "text/comma-separated-values");
        assertEquals("invoice-2026.csv", DownloadBridge.resolveFileName("invoice-2026.csv", null, "text/csv"));
        // With no name and no type, the name comes from the URL path.
        assertEquals("file.pdf", DownloadBridge.resolveFileName(null, "https://h.test/file.pdf", null));
        // Content-Disposition is present, so no network request is made.
        assertEquals("r.pdf", DownloadBridge.guessFileName("https://h.test/x", "attachment; filename=\"r.pdf\"", "application/pdf", null, null, null));
    }
}
