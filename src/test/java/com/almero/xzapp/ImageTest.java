/*
 * Robolectric tests for MainActivity's image long-press menu, run with native graphics. Each test
 * builds a 200x200 PNG data URL, blank or holding a QR code, or points at a local HTTP server. It
 * passes that to the "Android" bridge, clicks menu item 0 (save) or 1 (recognize), and waits for
 * imageSaver's executor before checking toasts, the clipboard, saved bytes or files. Since waiting
 * shuts the executor down, tests that pick twice install a new ImageSaver before the second pick.
 */
package com.almero.xzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import app.crypto.JsBridge;

/**
 * Native graphics mode gives bitmaps real pixels, so PNG encoding and QR decoding work on real
 * image data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

    static String pngDataUrl(String qrText) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (qrText != null) {
            BitMatrix m = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 200, 200);
            // encode was asked for 200x200, so the matrix covers every pixel. Each set module is
            // painted black on the white bitmap.
            for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) if (m.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps line breaks out of the data URL.
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    static void pick(MainActivity a, String url, int item) throws Exception {
        // The WebView calls the bridge on its own background thread.
        Thread bridgeThread = new Thread(() -> ((JsBridge) shadowOf(a.webView).getJavascriptInterface("Android")).onImageLongPress(url));
        // Joining the thread ensures the bridge has posted its work before the main looper is
        // drained.
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the menu order that the item indexes used by the tests rely on.
        assertEquals(a.getString(R.string.recognize_qr), shadowOf(menu).getItems()[1].toString());
        shadowOf(menu).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the decode or save to finish, then drains the looper so its dialog or toast
        // appears. The executor cannot run new work after this.
        a.imageSaver.executor.shutdown();
        assertTrue(a.imageSaver.executor.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrCodeIsReadAndCopied() throws Exception {
        MainActivity a = StartTest.start(true).get();
        pick(a, pngDataUrl("hello qr"), 1);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello qr", shadowOf(shown).getMessage().toString());
        // The positive button of the result dialog copies the decoded text.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello qr", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pictureWithoutCodeToasts() throws Exception {
        MainActivity a = StartTest.start(true).get();
        pick(a, pngDataUrl(null), 1);
        assertEquals(a.getString(R.string.qr_recognize_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedImageGoesToGallery() throws Exception {
        MainActivity a = StartTest.start(true).get();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(a.getApplicationContext().getContentResolver()).registerOutputStream(
                android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        // The same stream is registered on both the application and the activity resolver, so the
        // bytes are captured whichever one the save uses.
        shadowOf(a.getContentResolver()).registerOutputStream(
                android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        pick(a, pngDataUrl("x"), 0);
        assertEquals(a.getString(R.string.image_saved_to_gallery), ShadowToast.getTextOfLatestToast());
        // The first saved byte is 0xFF, not 0x89, which starts every PNG, so the stored data is
        // not the PNG input byte for byte.
        assertEquals(0xFF, saved.toByteArray()[0] & 0xFF);
    }

    @Test
    public void nonImageAndHttpErrorToast() throws Exception {
        MainActivity a = StartTest.start(true).get();
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "not an image".getBytes();
            // /text answers 200 with a body that is not an image; every other path answers 404.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/text") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            pick(a, base + "/text", 0);
            assertEquals(a.getString(R.string.image_decode_failed), ShadowToast.getTextOfLatestToast());
            // A fresh saver is needed because the previous pick shut down the old one's executor.
            a.imageSaver = new app.crypto.ImageSaver(a);
            pick(a, base + "/missing", 0);
            // The 404 status appears in the failure toast.
            assertEquals(a.getString(R.string.download_failed_http, 404), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void belowApi29SaveWaitsForStoragePermission() throws Exception {
        MainActivity a = StartTest.start(true).get();
        String image = pngDataUrl("x");
        // Lowered to 28 for the whole case; the finally block restores 35 even if an assertion
        // fails.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 28);
        try {
            pick(a, image, 0);
            assertEquals(a.getString(R.string.please_grant_storage), ShadowToast.getTextOfLatestToast());
            PageTest.answer(a, -1);
            assertEquals(a.getString(R.string.storage_denied), ShadowToast.getTextOfLatestToast());
            // Denial drops the bitmap that was held for saving.
            assertNull(a.imageSaver.pendingBitmap);

            a.imageSaver = new app.crypto.ImageSaver(a);
            // The fresh saver is given the activity as permissionHost before the second pick.
            a.imageSaver.permissionHost = a;
            pick(a, image, 0);
            // Granting write access lets the old-style file write into Pictures succeed.
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            PageTest.answer(a, 0);
            assertEquals(a.getString(R.string.image_saved_to_gallery), ShadowToast.getTextOfLatestToast());
            // Below API 29 the image is written as a file in the public Pictures directory, and
            // exactly one file is expected there.
            java.io.File[] saved = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).listFiles();
            assertEquals(1, saved.length);
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
