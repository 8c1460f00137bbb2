/*
 * Handles WebView download events. blob: URLs go to activity.downloadBlobUrl. Any other non-null
 * URL is bundled with the page URL and the cookies for the download URL. That bundle either runs
 * as a DownloadOrPromptTask on the bridge's executor, or is parked in the bridge's pending fields
 * while storage permission is requested. A null URL does nothing.
 */
package app.crypto;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import com.almero.xzapp.MainActivity;

import download.DownloadBridge;
import androidx.core.content.ContextCompat;

public final class DownloadStartListener implements DownloadListener {

    public final MainActivity activity;

    public final CookieManager cookieManager;

    public DownloadStartListener(MainActivity activity, CookieManager cookieManager) {
        this.activity = activity;
        this.cookieManager = cookieManager;
    }

    @Override
    public final void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // blob: URLs leave before any cookie or page lookup, because they are fetched through the
        // activity and not as a normal download.
        if (downloadUrl != null && downloadUrl.startsWith("blob:")) {
            activity.downloadBlobUrl(downloadUrl);
            return;
        }

        if (downloadUrl != null) {
            // The page URL is read when the download starts and is passed along as the page the
            // download came from.
            String pageUrl = activity.webView.getUrl();

            // Cookies are looked up for the download URL, not the page URL, and may be null when
            // none are stored.
            String cookies = cookieManager.getCookie(downloadUrl);

            DownloadBridge bridge = activity.downloadBridge;

            // From API 29 no WRITE_EXTERNAL_STORAGE check is made.
            boolean hasPermission = Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(bridge.hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                bridge.executor.execute(new DownloadOrPromptTask(bridge, downloadUrl, contentDisposition, mimeType, userAgent, cookies, pageUrl));

            } else {
                // Remember the download until storage permission is granted
                bridge.pendingUrl = downloadUrl;
                // All six pending fields are written before the permission request. A second
                // download that arrives before the result replaces the whole set.
                bridge.pendingContentDisposition = contentDisposition;
                bridge.pendingMimeType = mimeType;
                bridge.pendingUserAgent = userAgent;
                bridge.pendingCookies = cookies;
                bridge.pendingPageUrl = pageUrl;

                bridge.requestStoragePermission();
            }
        }
    }
}
