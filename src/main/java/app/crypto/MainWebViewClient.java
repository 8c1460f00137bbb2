/*
 * Controls navigation and page events for the activity's WebView. Both shouldOverrideUrlLoading
 * overloads send blob: URLs to downloadBlobUrl and everything else to handleUrl. handleUrl blocks
 * a few patterns, lets http, https, file, data, blob and javascript URLs load, and hands other
 * schemes to an external app through ACTION_VIEW. The page start and finish callbacks toggle
 * loading_indicator and reapply the white background. Main-frame load errors show the error page,
 * and SSL errors cancel the load.
 */
package app.crypto;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when the WebView must not load the URL itself, meaning it was blocked, handed
     * to another app or failed. Returns false to let the WebView load it.
     */
    public final boolean handleUrl(String url) {
        boolean logDanger = false;
        if (url == null || url.isEmpty()) {
            logDanger = true;
        } else {
            String lowerTrim = url.toLowerCase().trim();
            // Matching uses a lowercased, trimmed copy, so " JavaScript:Fetch(x)" is caught. A
            // data:text/plain URL is blocked only when it has no comma separating a payload.
            if ((lowerTrim.startsWith("data:text/plain") && !lowerTrim.contains(",")) ||
                    lowerTrim.startsWith("javascript:fetch") ||
                    lowerTrim.startsWith("javascript:document.location")) {
                logDanger = true;
            }
        }
        if (logDanger) {

            // Null and empty URLs also end here, so url is non-null from this point on.
            Log.w("MainActivity", "拦截危险URL: " + url);
            return true;
        }

        boolean allowed = url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("data:") || url.startsWith("blob:") || url.startsWith("javascript:");

        if (allowed) {
            return false;
        }

        // Other schemes are handed to an external app
        String errorMsg = activity.getString(R.string.cannot_open_link);

        try {
            if (TextUtils.isEmpty(url)) return true;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK starts the target app in its own task, separate from this
            // activity's.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Each known failure picks its own message. Any other exception keeps the default
            // cannot_open_link text.
            errorMsg = activity.getString(R.string.no_related_app);
        } catch (SecurityException e) {
            errorMsg = activity.getString(R.string.insufficient_permission_open_link);
        } catch (Exception ignored) { }
        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        super.onPageCommitVisible(webView, url);
        activity.applyWhiteBackground(webView);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        activity.applyWhiteBackground(webView);
        ProgressBar progressBar = activity.findViewById(R.id.loading_indicator);
        // The indicator is looked up on every call and may be absent from the layout, hence the
        // null check.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        ProgressBar progressBar = activity.findViewById(R.id.loading_indicator);
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        if (Build.VERSION.SDK_INT >= 23) {
            // Only main-frame failures replace the page. Errors from subresources such as images
            // or scripts are ignored.
            if (!webResourceRequest.isForMainFrame()) return;
            Log.e("MainActivity", "主框架加载错误");
        }
        activity.showErrorPage();
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if (Build.VERSION.SDK_INT < 24) {
            sslErrorHandler.cancel();
            return;
        }
        // Every SSL error cancels the load on all API levels. From API 24 the white background is
        // also reapplied.
        sslErrorHandler.cancel();
        activity.applyWhiteBackground(webView);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Delegates to the string overload so that both overloads follow the same routing.
        return shouldOverrideUrlLoading(webView, webResourceRequest.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // blob: is checked before handleUrl, which would otherwise return false and let the
        // WebView load it.
        if (url.startsWith("blob:")) {
            activity.downloadBlobUrl(url);
            return true;
        }
        return handleUrl(url);

    }
}
