/*
 * Runnable whose mode picks the job. Mode 0 checks connectivity, then loads the home URL or shows
 * the error page. Mode 1 reapplies the white background when a WebView exists. Any other mode
 * loads the home URL without checking, which is how JsBridge.retryLoad's mode 2 behaves.
 */
package app.crypto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.almero.xzapp.MainActivity;

public final class NetworkCheckTask implements Runnable {

    public final int mode;
    public final MainActivity activity;

    public NetworkCheckTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        boolean connected = false;
        switch (mode) {
            case 0:
                ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null) {
                    // On API 23+ the active network counts as connected only if it reports
                    // NET_CAPABILITY_INTERNET. Older devices use NetworkInfo, where a network that
                    // is still connecting also counts.
                    if (Build.VERSION.SDK_INT >= 23) {
                        Network activeNetwork = manager.getActiveNetwork();
                        if (activeNetwork != null) {
                            NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
                            connected = capabilities != null
                                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        }
                    } else {
                        NetworkInfo info = manager.getActiveNetworkInfo();
                        connected = info != null && info.isConnectedOrConnecting();
                    }
                }

                if (connected) {
                    // A null or empty homeUrl falls back to the bundled asset error_page.html.
                    activity.webView.loadUrl(!TextUtils.isEmpty(activity.homeUrl) ? activity.homeUrl : "file:///android_asset/error_page.html");
                } else {
                    // A missing ConnectivityManager leaves connected false, so it also shows the
                    // error page.
                    activity.showErrorPage();
                }
                break;

            case 1:
                // Both branches return, but the background is applied only when webView is not
                // null.
                if (activity.webView != null) {
                    activity.applyWhiteBackground(activity.webView);
                    return;
                }
                return;

            default:
                activity.webView.loadUrl(!TextUtils.isEmpty(activity.homeUrl) ? activity.homeUrl : "file:///android_asset/error_page.html");
                break;
        }
    }
}
