/*
 * Acts both as the splash screen's keep-on-screen condition and as the result callback for three
 * permission launchers, selected by kind. Kind 1 finishes a stored geolocation prompt. Kind 2
 * resumes or drops an image save. Any other kind answers the camera or microphone request that
 * ChromeClient.onPermissionRequest stored on the activity. The result arrives as Object and is
 * cast according to kind: a Boolean for the single-permission launchers, and a
 * permission-to-Boolean Map otherwise.
 */
package app.crypto;

import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

import java.util.ArrayList;
import java.util.Map;

import androidx.core.splashscreen.SplashScreen;

public final class PermissionResultCallback implements SplashScreen.KeepOnScreenCondition, ActivityResultCallback {

    public final int kind;
    public final MainActivity activity;

    public PermissionResultCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // SplashScreen.KeepOnScreenCondition
    public final boolean shouldKeepOnScreen() {
        // The splash stays visible until the activity sets whiteBackground to true.
        return !activity.whiteBackground;
    }

    @Override // ActivityResultCallback
    public final void onActivityResult(Object obj) {
        switch (kind) {
            case 1 -> {
                Boolean granted = (Boolean) obj;
                GeolocationPermissions.Callback callback = activity.geolocationCallback;
                if (callback != null) {
                    // Passing false as the last argument means the WebView does not remember the
                    // decision for this origin, so the next request asks again.
                    callback.invoke(activity.geolocationOrigin, granted, false);
                    if (!granted) {
                        Toast.makeText(activity, activity.getString(R.string.location_denied), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            case 2 -> {
                boolean granted = (Boolean) obj;
                if (!granted) {
                    Toast.makeText(activity, activity.getString(R.string.storage_denied), Toast.LENGTH_SHORT).show();
                    ImageSaver saver = activity.imageSaver;
                    if (saver != null) {
                        // On denial the saver is reset and nothing is saved.
                        saver.reset();
                    }
                    return;
                }

                ImageSaver saver = activity.imageSaver;
                if (saver == null) {
                    return;
                }

                // A bitmap already decoded and waiting for permission is saved directly. Otherwise
                // the image is fetched again from pendingUrl, which JsBridge.onImageLongPress
                // sets. A null pendingUrl returns before the reset.
                if (saver.awaitingPermission && saver.pendingBitmap != null) {
                    saver.saveBitmap(saver.pendingBitmap);
                } else {
                    String srcUrl = saver.pendingUrl;
                    if (srcUrl == null) {
                        return;
                    }
                    saver.saveFromSource(srcUrl);
                }
                saver.reset();
            }

            default -> {
                Map<String, Boolean> results = (Map<String, Boolean>) obj;
                // Without a stored request or resource list there is nothing to answer, so the
                // result is ignored.
                if (activity.pendingPermissionRequest == null || activity.pendingPermissions == null) {
                    break;
                }
                ArrayList<String> grantedResources = new ArrayList<>();
                // Each WebView resource maps to its Android permission: VIDEO_CAPTURE to CAMERA
                // and AUDIO_CAPTURE to RECORD_AUDIO. For example, resources [VIDEO, AUDIO] with
                // the results {CAMERA:true, RECORD_AUDIO:false} grant only [VIDEO].
                for (final String perm : activity.pendingPermissions) {
                    boolean granted = false;
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(perm)) {
                        Boolean cam = results.get(android.Manifest.permission.CAMERA);
                        granted = (cam != null && cam);
                    } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(perm)) {
                        Boolean mic = results.get(android.Manifest.permission.RECORD_AUDIO);
                        granted = (mic != null && mic);
                    }
                    if (granted) {
                        grantedResources.add(perm);
                    }
                }
                // The request is copied to a local before clearPendingPermissions runs, so it can
                // still be answered after the pending state is cleared.
                PermissionRequest req = activity.pendingPermissionRequest;
                activity.clearPendingPermissions();
                // A partial grant is allowed. The request is denied only when no resource was
                // granted.
                if (!grantedResources.isEmpty()) {
                    req.grant(grantedResources.toArray(new String[0]));
                } else {
                    req.deny();
                }
            }
        }
    }
}
