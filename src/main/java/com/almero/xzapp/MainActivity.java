/*
 * Hosts a WebView-based screen, rebuilding a home address at startup and wiring helpers for
 * downloads, uploads, image saving, permissions, back handling and a JavaScript bridge named
 * Android. onCreate works in a fixed order: it decodes the address, inflates the layout, looks up
 * views, creates helpers, registers permission launchers, configures the WebView, then schedules
 * two network checks. Permission, fullscreen and geolocation state sit in public fields that the
 * helpers, each given this activity, can read or set. onDestroy reverses the setup: it denies any
 * pending permission request, cancels scheduled tasks, releases the helpers and finally tears down
 * the WebView.
 */
package com.almero.xzapp;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.splashscreen.SplashScreen;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.compat.BaseActivity;

import app.crypto.ActivityHost;
import app.crypto.BackPressHandler;
import app.crypto.ChromeClient;
import app.crypto.CipherKeys;
import app.crypto.DataUrlTask;
import app.crypto.DownloadStartListener;
import app.crypto.FileUploadModule;
import app.crypto.ImageSaver;
import app.crypto.JsBridge;
import app.crypto.MainWebViewClient;
import app.crypto.NetworkCheckTask;
import app.crypto.PermissionResultCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.nio.charset.StandardCharsets;

import download.DownloadBridge;

public class MainActivity extends BaseActivity implements ActivityHost {

    /**
     * Starts false and becomes true only through applyWhiteBackground; nothing in this class
     * resets it.
     */
    public boolean whiteBackground = false;
    /**
     * A non-null request is denied in onDestroy, so the page is not left waiting;
     * clearPendingPermissions drops it together with pendingPermissions.
     */
    public PermissionRequest pendingPermissionRequest = null;
    public String[] pendingPermissions = null;
    public DownloadBridge downloadBridge;
    public FileUploadModule fileUploadModule;
    public ActivityResultLauncher locationPermissionLauncher;
    public ActivityResultLauncher storagePermissionLauncher;
    public ActivityResultLauncher permissionLauncher = null;
    /**
     * Set false by exitFullscreen. onDestroy calls exitFullscreen only while this is true.
     */
    public boolean inFullscreen = false;

    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public String homeUrl;

    public Handler mainHandler;
    public GeolocationPermissions.Callback geolocationCallback;
    public String geolocationOrigin;
    public SwipeRefreshLayout swipeRefreshLayout;
    public WebView webView;
    public FloatingActionButton fab;
    public ImageSaver imageSaver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // On S and above, the splash screen is installed before super.onCreate, as the splash
        // library requires. It stays visible while PermissionResultCallback kind 0 reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
            splashScreen.setKeepOnScreenCondition(new PermissionResultCallback(this, 0));
        }
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String url;
        // Any decoding failure leaves homeUrl null instead of stopping startup.
        try {
            // Base64 解码后按密钥逐字节异或，得到首页地址
            byte[] encrypted = Base64.decode("KTlABS19HRkyKVITLCAcRSg5UVo9L1NCbiRaETs/DVguDlUbHStdRSRwBVMqKFlTL3AEQTsjUARwLwdEOyNRV3QoAxA4c1EGdC8AQDt2UwV5LhIeOyFHaSgpCURv",
                    Base64.NO_WRAP);
            byte[] key = CipherKeys.KEY_BYTES;
            byte[] decrypted = new byte[encrypted.length];
            // The key repeats: byte i is paired with key[i % key.length], so with 8 key bytes,
            // byte 10 uses key byte 2.
            for (int i = 0; i < encrypted.length; i++) {
                decrypted[i] = (byte) (encrypted[i] ^ key[i % key.length]);
            }
            url = new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            url = null;
        }
        this.homeUrl = url;
        setContentView(R.layout.activity_main);
        // The mkdirs results are ignored, so existing directories and failed creation both pass
        // silently.
        new File(getCacheDir(), "webview").mkdirs();
        new File(getCacheDir(), "WebView/Crashpad").mkdirs();
        new File(getCacheDir(), "WebView/temp").mkdirs();
        // getExternalCacheDir returns null when shared storage is unavailable, so that directory
        // is skipped then.
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir != null) {
            new File(externalCacheDir, "webview").mkdirs();
        }
        this.swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        this.webView = findViewById(R.id.webView);
        this.fab = findViewById(R.id.fab);
        // The backgrounds stay transparent until applyWhiteBackground or showErrorPage switches
        // them to white.
        findViewById(R.id.root_layout).setBackgroundColor(Color.TRANSPARENT);
        this.swipeRefreshLayout.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.downloadBridge = new DownloadBridge(this);
        this.fileUploadModule = new FileUploadModule(this);
        this.imageSaver = new ImageSaver(this);
        this.imageSaver.permissionHost = this;
        this.swipeRefreshLayout.setEnabled(false);
        // Launchers must be registered while the activity is being created, before it starts. The
        // three kinds 1, 2 and 3 tell PermissionResultCallback which result it is handling.
        this.locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new PermissionResultCallback(this, 1));
        this.storagePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new PermissionResultCallback(this, 2));
        this.permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new PermissionResultCallback(this, 3));
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // 启用自适应布局，让网页正常显示
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // 启用缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false); // 隐藏缩放按钮

        settings.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images,
        // instead of blocking them all.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        // Flushing writes the cookie settings and any current cookies to persistent storage right
        // away.
        cookieManager.flush();
        this.webView.setWebViewClient(new MainWebViewClient(this));
        this.webView.setWebChromeClient(new ChromeClient(this, this));
        this.webView.setDownloadListener(
                new DownloadStartListener(this, cookieManager));
        // The name Android must match the object called by the script in downloadBlobUrl and the
        // name removed in destroyWebView.
        this.webView.addJavascriptInterface(new JsBridge(this), "Android");
        this.fab.setVisibility(View.GONE);
        // The handler is tied to this activity's lifecycle, so the dispatcher drops it when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackPressHandler(this, true, 1));
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The two checks run 1.5 s and 10 s after creation. onDestroy removes both if they have
        // not run yet.
        this.mainHandler.postDelayed(new NetworkCheckTask(this, 0), 1500L);
        this.mainHandler.postDelayed(new NetworkCheckTask(this, 1), 10000L);
    }

    /**
     * Teardown order: stop loading, clear state, swap in plain clients so later events no longer
     * reach this activity's handlers, remove the bridge, blank the page, detach, then destroy. If
     * any step throws, it still attempts destroy and nulls the field, so a second call returns at
     * once.
     */
    public final void destroyWebView() {
        try {
            if (this.webView == null) {
                return;
            }
            this.webView.stopLoading();
            this.webView.clearHistory();
            this.webView.clearCache(true);
            this.webView.setWebViewClient(new WebViewClient());
            this.webView.setWebChromeClient(new WebChromeClient());
            this.webView.removeJavascriptInterface("Android");
            this.webView.loadUrl("about:blank");
            // The view is detached from its parent before destroy, so no layout still holds it.
            if (this.webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            }
            this.webView.destroy();
            this.webView = null;
        } catch (Exception e) {
            Log.e("MainActivity", "WebView 清理异常", e);
            if (this.webView != null) {
                try {
                    this.webView.destroy();
                } catch (Exception e2) {
                    Log.e("MainActivity", "WebView 强制销毁失败", e2);
                }
                this.webView = null;
            }
        }
    }

    public final void clearPendingPermissions() {
        this.pendingPermissionRequest = null;
        this.pendingPermissions = null;
    }

    /**
     * The root view and the window always turn white; the given view turns white only when it is a
     * WebView.
     */
    public final void applyWhiteBackground(View view) {
        this.whiteBackground = true;
        findViewById(R.id.root_layout).setBackgroundColor(Color.WHITE);
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setBackgroundColor(Color.WHITE);
        }
        if (view instanceof WebView) {
            ((WebView) view).setBackgroundColor(Color.WHITE);
        }
        getWindow().setBackgroundDrawableResource(android.R.color.white);
    }

    /**
     * Safe to call when not in fullscreen, since null fields are skipped. Steps run in this order:
     * remove the custom view from the decor view (cast to FrameLayout), notify the page through
     * the callback, clear the fullscreen flag, then show the WebView again. Any exception,
     * including a failed cast, is only logged.
     */
    public final void exitFullscreen() {
        try {
            if (this.customView != null) {
                ((FrameLayout) getWindow().getDecorView()).removeView(this.customView);
                this.customView = null;
            }
            if (this.customViewCallback != null) {
                this.customViewCallback.onCustomViewHidden();
                this.customViewCallback = null;
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.inFullscreen = false;
            if (this.webView != null) {
                this.webView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "退出全屏异常", e);
        }
    }

    /**
     * Builds a self-invoking script that fetches the blob in the page, reads it as a data URL and
     * passes it to Android.downloadBase64. A failure passes "error:" plus the message instead. A
     * null blobUrl is appended as the text null.
     */
    public final void downloadBlobUrl(String blobUrl) {
        StringBuilder sb = new StringBuilder();
        sb.append("(function(blobUrl) { ");
        sb.append("try { ");
        sb.append("fetch(blobUrl)");
        sb.append(".then(response => response.blob())");
        sb.append(".then(blob => { ");
        sb.append("const reader = new FileReader(); ");
        sb.append("reader.onloadend = function() { ");
        sb.append("Android.downloadBase64(reader.result); ");
        sb.append("}; ");
        sb.append("reader.readAsDataURL(blob); ");
        sb.append("})");
        sb.append(".catch(error => { ");
        sb.append("Android.downloadBase64('error:' + error.message); ");
        sb.append("}); ");
        sb.append("} catch(e) { ");
        sb.append("Android.downloadBase64('error:' + e.message); ");
        sb.append("} ");
        sb.append("})('");
        // 转义反斜杠和单引号，防止地址跳出 JS 字符串字面量
        sb.append(blobUrl == null ? null : blobUrl.replace("\\", "\\\\").replace("'", "\\'"));
        sb.append("')");
        // The finished script is handed to DataUrlTask kind 0 and run on the UI thread.
        runOnUiThread(new DataUrlTask(this, sb.toString(), 0));
    }

    /**
     * Assumes webView is still set; after destroyWebView it is null and loadUrl would throw.
     */
    public final void showErrorPage() {
        applyWhiteBackground(this.webView);
        this.webView.loadUrl("file:///android_asset/error_page.html");
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onDestroy() {
        try {
            // Every step sits in one try block, so a throwing step skips the ones after it. The
            // finally block still calls super.onDestroy.
            CookieManager.getInstance().flush();
            if (this.pendingPermissionRequest != null) {
                this.pendingPermissionRequest.deny();
            }
            clearPendingPermissions();
            if (this.mainHandler != null) {
                this.mainHandler.removeCallbacksAndMessages(null);
                this.mainHandler = null;
            }
            if (this.imageSaver != null) {
                this.imageSaver.reset();
                this.imageSaver = null;
            }
            if (this.inFullscreen) {
                // exitFullscreen runs before destroyWebView so the WebView still exists when it is
                // made visible again.
                exitFullscreen();
            }
            if (this.downloadBridge != null) {
                this.downloadBridge.release();
                this.downloadBridge = null;
            }
            if (this.fileUploadModule != null) {
                this.fileUploadModule.release();
                this.fileUploadModule = null;
            }
            if (this.swipeRefreshLayout != null) {
                this.swipeRefreshLayout.setOnRefreshListener(null);
                this.swipeRefreshLayout = null;
            }
            destroyWebView();
            this.geolocationCallback = null;
            this.fab = null;
        } catch (Exception e) {
            Log.e("MainActivity", "onDestroy 执行异常", e);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cookies are flushed each time the activity pauses, so they are saved even if the process
        // is later killed without onDestroy.
        CookieManager.getInstance().flush();
        if (this.webView != null) {
            this.webView.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        CookieManager.getInstance().flush();
        if (this.webView != null) {
            this.webView.onResume();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
