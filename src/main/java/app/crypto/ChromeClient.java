package app.crypto;

import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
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

import app.compat.BaseActivity;
import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import js.JsResultHolder;

public final class ChromeClient extends WebChromeClient {

    public static final int DEFAULT_FLAG = 0;

    public final MainActivity activity;

    public final WeakReference<MainActivity> activityRef;

    public ChromeClient(MainActivity activity, MainActivity activity2) {
        this.activity = activity;
        this.activityRef = new WeakReference<>(activity2);
    }

    public static String truncate(String str, int i3) {
        if (str == null) {
            return "";
        }
        String replace = str.replace("\u0000", "").replace("\r", "").trim();
        return replace.substring(0, Math.min(replace.length(), i3));
    }

    public final void showDialog(String str, String str2, @androidx.annotation.Nullable String str3, JsResult jsResult, @androidx.annotation.Nullable JsResultHolder promptResult) {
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

        String str4 = truncate(str, 50);
        String str5 = truncate(str2, 500);
        String str6 = truncate(str3, 100);
        activity.runOnUiThread(new DownloadOrPromptTask(this, activity, str4, promptResult, str6, str5, jsResult));
    }

    @Override // android.webkit.WebChromeClient
    public final void onGeolocationPermissionsShowPrompt(String str, GeolocationPermissions.Callback callback) {
        MainActivity mainActivity = this.activity;
        if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            callback.invoke(str, true, false);
            return;
        }
        mainActivity.geolocationCallback = callback;
        mainActivity.geolocationOrigin = str;
        mainActivity.locationPermissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
    }

    @Override // android.webkit.WebChromeClient
    public final void onHideCustomView() {
        MainActivity activity = activityRef.get();
        if (activity != null) {
            activity.inFullscreen = false;
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= 23 ? 8192 : 0);
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.statusBarColor, typedValue, true);
            activity.getWindow().setStatusBarColor(typedValue.data);
            activity.getTheme().resolveAttribute(android.R.attr.navigationBarColor, typedValue, true);
            activity.getWindow().setNavigationBarColor(typedValue.data);
            activity.setRequestedOrientation(1);
        }

        MainActivity activity1 = this.activity;
        if (activity1.customView == null) {
            return;
        }
        ((FrameLayout) activity1.getWindow().getDecorView()).removeView(activity1.customView);
        activity1.customView = null;
        activity1.customViewCallback.onCustomViewHidden();
        activity1.customViewCallback = null;
        activity1.webView.setVisibility(View.VISIBLE);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsAlert(WebView webView, String str, String str2, JsResult jsResult) {
        showDialog(activity.getString(R.string.hint), str2, null, jsResult, null);
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsConfirm(WebView webView, String str, String str2, JsResult jsResult) {
        showDialog(activity.getString(R.string.pconfirm), str2, null, jsResult, null);
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsPrompt(WebView webView, String str, String str2, String str3, JsPromptResult jsPromptResult) {
        String string = activity.getString(R.string.input_hint);
        jsPromptResult.getClass();
        showDialog(string, str2, str3, jsPromptResult, new JsResultHolder(jsPromptResult));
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
                if (ContextCompat.checkSelfPermission(activity, cameraPermission) != 0) {
                    if (!deniedPermissions.contains(cameraPermission)) {
                        deniedPermissions.add(cameraPermission);
                    }
                } else {
                    grantedResources.add(resource);
                }
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                String micPermission = Manifest.permission.RECORD_AUDIO;
                if (ContextCompat.checkSelfPermission(activity, micPermission) != 0) {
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
        MainActivity activity1 = this.activity;
        if (activity1.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity1.customView = view;
        activity1.customViewCallback = callback;
        ((FrameLayout) activity1.getWindow().getDecorView()).addView(activity1.customView, new FrameLayout.LayoutParams(-1, -1));
        activity1.webView.setVisibility(8);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        FileUploadModule saver = this.activity.fileUploadModule;
        ValueCallback<Uri[]> valueCallback2 = (ValueCallback) saver.uploadCallback;
        if (valueCallback2 != null) {
            valueCallback2.onReceiveValue(null);
            saver.clear();
        }
        saver.uploadCallback = valueCallback;
        saver.chooserParams = fileChooserParams;
        boolean allGranted = true;

        if (Build.VERSION.SDK_INT >= 23 && UploadPermissions.countMissing((BaseActivity) saver.activity) != 0) {
            String[] perms;
            if (Build.VERSION.SDK_INT >= 33) {
                perms = new String[] {
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                };
            } else {
                perms = new String[] {
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
            }
            ((ActivityResultLauncher) saver.permissionLauncher).launch(perms);
            allGranted = false;
        }

        if (allGranted) {
            saver.openChooser();
        } else {
            ((Handler) saver.handler).postDelayed((Runnable) saver.timeout, 15000L);
        }
        return true;
    }
}
