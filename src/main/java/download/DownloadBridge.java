/*
 * Runs downloads and base64 saves for MainActivity. It keeps a two-thread pool for network and
 * disk work, a main-looper handler for toasts, and a permission launcher. The launcher is
 * registered in the constructor, so the bridge has to be created while the activity is being set
 * up. When storage permission is needed, the caller fills the pending fields and calls
 * requestStoragePermission. onStoragePermissionResult then submits a DownloadOrPromptTask or a
 * Base64SaveTask and clears the fields. The static name helpers keep no state, and guessFileName
 * may block on the network.
 */
package download;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.crypto.DownloadOrPromptTask;

import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads and data-URL saves for MainActivity. A download or payload waiting for storage
 * permission (below API 29) is held in the pending fields until the permission result.
 */
public final class DownloadBridge {
    public final Context context;
    public final MainActivity hostActivity;
    public final Context appContext;
    /**
     * At most two tasks run at once; further tasks wait in the pool's queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ActivityResultLauncher<String> storageLauncher;

    /**
     * Two groups share these fields: the URL download group and the base64 payload group. Only one
     * is acted on per permission result.
     */
    public String pendingUrl;
    public String pendingContentDisposition;
    public String pendingMimeType;
    public String pendingUserAgent;
    public String pendingCookies;
    public String pendingPageUrl;
    public String pendingBase64Data;
    public String pendingBase64Mime;

    public DownloadBridge(MainActivity activity) {
        this.context = activity;
        this.hostActivity = activity;
        this.appContext = activity.getApplicationContext();
        this.storageLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::onStoragePermissionResult);
    }

    public final void requestStoragePermission() {
        storageLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** On grant the held download or payload is resumed; either way the pending fields are cleared. */
    public final void onStoragePermissionResult(Boolean granted) {
        if (!granted) {
            showToast(context.getString(R.string.storage_denied));
        } else if (pendingUrl != null) {
            executor.execute(new DownloadOrPromptTask(this, pendingUrl, pendingContentDisposition, pendingMimeType, pendingUserAgent, pendingCookies, pendingPageUrl));
        } else if (pendingBase64Data != null) {
            executor.execute(new Base64SaveTask(this, pendingBase64Data, pendingBase64Mime, 1));
        }
        // Runs on every branch, so a denied request is dropped rather than retried.
        clearPending();
    }

    public final void clearPending() {
        pendingUrl = null;
        pendingContentDisposition = null;
        pendingMimeType = null;
        pendingUserAgent = null;
        pendingCookies = null;
        pendingPageUrl = null;
        pendingBase64Data = null;
        pendingBase64Mime = null;
    }

    /** Shows a short toast from any thread. */
    public final void showToast(String message) {
        // Off the main thread, myLooper is null or a different looper, so the toast is posted
        // instead of shown directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            showToastOnUI(message);
        }
    }

    public final void showToastOnUI(String message) {
        // Posted toasts are dropped if release runs before the main looper reaches them.
        mainHandler.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * shutdown lets queued tasks finish but refuses new ones. Clearing the pending fields means a
     * permission result that arrives later submits nothing to the stopped pool.
     */
    public final void release() {
        executor.shutdown();
        mainHandler.removeCallbacksAndMessages(null);
        clearPending();
    }

    /**
     * The name from Content-Disposition, URL and MIME type. Without a Content-Disposition an
     * http(s) URL is asked for its headers (HEAD) with the page's cookie, referer and user agent.
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType, String userAgent, String cookie, String referer) {
        // The server is asked only when no Content-Disposition was given and the URL is http or
        // https. Other URLs are named from the URL and MIME type alone.
        if (TextUtils.isEmpty(contentDisposition) && URLUtil.isNetworkUrl(url)) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // HEAD fetches headers without the body.
                conn.setRequestMethod("HEAD");
                // Up to about five seconds for connecting plus five for reading. The call blocks,
                // so it belongs on a worker thread, since Android forbids network access on the
                // main thread.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                if (!TextUtils.isEmpty(userAgent)) conn.setRequestProperty("User-Agent", userAgent);
                if (!TextUtils.isEmpty(cookie)) conn.setRequestProperty("Cookie", cookie);
                if (!TextUtils.isEmpty(referer)) conn.setRequestProperty("Referer", referer);
                // Error statuses of 400 and above leave the name to the URL.
                if (conn.getResponseCode() < 400) {
                    // A missing header yields null, and URLUtil then falls back to the URL.
                    contentDisposition = conn.getHeaderField("Content-Disposition");
                    // A MIME type passed by the page wins. The server's Content-Type is used only
                    // when none was given.
                    if (TextUtils.isEmpty(mimeType)) mimeType = conn.getContentType();
                }
            } catch (Exception ignored) {
                // The name is then guessed from the URL alone.
            } finally {
                // Runs on success and on failure, so no connection stays open.
                if (conn != null) conn.disconnect();
            }
        }
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    /**
     * A name that is safe on disk and carries the extension of the MIME type, when one is known.
     */
    public static String resolveFileName(String name, String url, String mimeType) {
        if (TextUtils.isEmpty(name) && url != null) {
            name = URLUtil.guessFileName(url, null, mimeType);
        }
        if (TextUtils.isEmpty(name)) {
            // Last resort: a time-stamped name, so the result is never empty.
            name = "download_" + System.currentTimeMillis();
        }
        // Each of \ / : * ? " < > | becomes an underscore before trimming. For example,
        // "a/b:c.bin" becomes "a_b_c.bin".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // Parameters after ';' are dropped, so "text/html; charset=utf-8" is looked up as
        // "text/html".
        String mime = mimeType == null ? null : mimeType.split(";")[0].trim();
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // With no known extension for the type, including a null type, the cleaned name is
        // returned unchanged.
        if (ext != null) {
            int dot = name.lastIndexOf('.');
            // dot > 0 means a name that only starts with a dot, such as ".profile", counts as
            // having no extension.
            String current = dot > 0 ? name.substring(dot + 1) : null;
            // The extension is kept when it equals the MIME extension, ignoring case, or when it
            // maps back to the same MIME type. Example: "a_b_c.bin" with application/pdf has
            // current "bin", ext "pdf", and bin does not map to application/pdf, so the branch
            // runs.
            if (current == null || !current.equalsIgnoreCase(ext) && !mime.equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension(current.toLowerCase()))) {
                // Only a .bin suffix is replaced. Any other mismatching suffix stays and the new
                // extension is appended, as in "x.txt.pdf".
                if ("bin".equalsIgnoreCase(current)) {
                    name = name.substring(0, dot);
                }
                name = name + "." + ext;
            }
        }
        return name;
    }
}
