package app.crypto;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import androidx.core.content.ContextCompat;
import js.JsResultHolder;

public final class ChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public final WeakReference<MainActivity> activityRef;

    public ChromeClient(MainActivity activity, MainActivity activity2) {
        this.activity = activity;
        this.activityRef = new WeakReference<>(activity2);
    }

    public static String truncate(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        String cleaned = text.replace("\u0000", "").replace("\r", "").trim();
        return cleaned.substring(0, Math.min(cleaned.length(), maxLength));
    }

    public final void showDialog(String title, String message, @androidx.annotation.Nullable String defaultValue, JsResult jsResult, @androidx.annotation.Nullable JsResultHolder promptResult) {
        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (jsResult != null) {
                try {
                    jsResult.cancel();
                } catch (Exception ignored) {
                }
            }
            return;
        }

        activity.runOnUiThread(new DownloadOrPromptTask(this, activity, truncate(title, 50), promptResult, truncate(defaultValue, 100), truncate(message, 500), jsResult));
    }

    @Override // android.webkit.WebChromeClient
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
        }
        activity.geolocationCallback = callback;
        activity.geolocationOrigin = origin;
        activity.locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override // android.webkit.WebChromeClient
    public final void onHideCustomView() {
        MainActivity activity = activityRef.get();
        if (activity != null) {
            activity.inFullscreen = false;
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= 23 ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.statusBarColor, typedValue, true);
            activity.getWindow().setStatusBarColor(typedValue.data);
            activity.getTheme().resolveAttribute(android.R.attr.navigationBarColor, typedValue, true);
            activity.getWindow().setNavigationBarColor(typedValue.data);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (this.activity.customView == null) {
            return;
        }
        ((FrameLayout) this.activity.getWindow().getDecorView()).removeView(this.activity.customView);
        this.activity.customView = null;
        this.activity.customViewCallback.onCustomViewHidden();
        this.activity.customViewCallback = null;
        this.activity.webView.setVisibility(View.VISIBLE);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        showDialog(activity.getString(R.string.hint), message, null, jsResult, null);
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
        showDialog(activity.getString(R.string.pconfirm), message, null, jsResult, null);
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        showDialog(activity.getString(R.string.input_hint), message, defaultValue, jsPromptResult, new JsResultHolder(jsPromptResult));
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        String[] resources = permissionRequest.getResources();
        boolean isRequestingMedia = false;
        for (final String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) || PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                isRequestingMedia = true;
                break;
            }
        }

        if (!isRequestingMedia) {
            permissionRequest.deny();
            return;
        }

        ArrayList<String> deniedPermissions = new ArrayList<>();
        ArrayList<String> grantedResources = new ArrayList<>();
        for (final String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                String cameraPermission = Manifest.permission.CAMERA;
                if (ContextCompat.checkSelfPermission(activity, cameraPermission) != PackageManager.PERMISSION_GRANTED) {
                    if (!deniedPermissions.contains(cameraPermission)) {
                        deniedPermissions.add(cameraPermission);
                    }
                } else {
                    grantedResources.add(resource);
                }
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                String micPermission = Manifest.permission.RECORD_AUDIO;
                if (ContextCompat.checkSelfPermission(activity, micPermission) != PackageManager.PERMISSION_GRANTED) {
                    if (!deniedPermissions.contains(micPermission)) {
                        deniedPermissions.add(micPermission);
                    }
                } else {
                    grantedResources.add(resource);
                }
            }
        }

        if (deniedPermissions.isEmpty()) {
            if (!grantedResources.isEmpty()) {
                permissionRequest.grant(grantedResources.toArray(new String[0]));
            } else {
                permissionRequest.deny();
            }
        } else {
            activity.pendingPermissionRequest = permissionRequest;
            activity.pendingPermissions = resources;
            if (activity.isFinishing() || activity.isDestroyed()) {
                permissionRequest.deny();
                activity.clearPendingPermissions();
             } else {
                boolean launched = false;
                if (activity.permissionLauncher != null) {
                    try {
                        activity.permissionLauncher.launch(deniedPermissions.toArray(new String[0]));
                        launched = true;
                    } catch (Exception ignored) {
                    }
                }
                if (!launched) {
                    permissionRequest.deny();
                    activity.clearPendingPermissions();
                }
            }
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        MainActivity mainActivity = activityRef.get();
        if (mainActivity != null) {
            mainActivity.inFullscreen = true;
            mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mainActivity.getWindow().getDecorView().setSystemUiVisibility(5894);
        }
        if (this.activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        this.activity.customView = view;
        this.activity.customViewCallback = callback;
        ((FrameLayout) this.activity.getWindow().getDecorView()).addView(this.activity.customView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.activity.webView.setVisibility(View.GONE);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        FileUploadModule upload = this.activity.fileUploadModule;
        if (upload.uploadCallback != null) {
            upload.uploadCallback.onReceiveValue(null);
            upload.clear();
        }
        upload.uploadCallback = valueCallback;
        upload.chooserParams = fileChooserParams;
        boolean allGranted = true;

        if (Build.VERSION.SDK_INT >= 23 && UploadPermissions.countMissing(upload.activity) != 0) {
            upload.permissionLauncher.launch(UploadPermissions.required());
            allGranted = false;
        }

        if (allGranted) {
            upload.openChooser();
        } else {
            upload.handler.postDelayed(upload.timeout, 15000L);
        }
        return true;
    }
}
