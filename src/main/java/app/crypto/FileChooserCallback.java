/*
 * Receives activity results for the FileUploadModule in chooser, in one of two modes. Mode 0 takes
 * the file picker's ActivityResult and turns it into a Uri array: several ClipData items, a single
 * data Uri, or the module's camera Uri. It hands that array to the pending uploadCallback and then
 * clears the module. Any other mode takes a permission result map. If every entry is true it opens
 * the chooser; otherwise it answers the callback with null. Both modes remove chooser.timeout from
 * chooser.handler before acting on a pending callback.
 */
package app.crypto;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;

import com.almero.xzapp.R;

import java.util.Iterator;
import java.util.Map;

public final class FileChooserCallback implements androidx.activity.result.ActivityResultCallback {
    public final int mode;
    public final FileUploadModule chooser;

    public FileChooserCallback(FileUploadModule chooser, int mode) {
        this.mode = mode;
        this.chooser = chooser;
    }

    @Override
    public final void onActivityResult(Object value) {
        switch (mode) {
            case 0: {
                androidx.activity.result.ActivityResult activityResult = (androidx.activity.result.ActivityResult) value;
                int resultCode = activityResult.getResultCode();
                ValueCallback<Uri[]> callback = chooser.uploadCallback;
                // uploadCallback is cleared before delivery, so a second result for the same request finds null
                // and does nothing.
                if (callback != null) {
                    chooser.uploadCallback = null;
                    chooser.handler.removeCallbacks(chooser.timeout);
                    Uri[] uriArray = null;
                    // Any code but RESULT_OK delivers null, which ends the request with nothing
                    // selected.
                    if (resultCode == Activity.RESULT_OK) {
                        Intent intent = activityResult.getData();
                        if (intent != null && (intent.getData() != null || intent.getClipData() != null)) {
                            // ClipData is checked first, so a multi-selection wins over getData().
                            // For example, three picked files give a three-element array in
                            // selection order.
                            if (intent.getClipData() != null) {
                                ClipData clipData = intent.getClipData();
                                uriArray = new Uri[clipData.getItemCount()];
                                for (int i = 0; i < clipData.getItemCount(); ++i) {
                                    uriArray[i] = clipData.getItemAt(i).getUri();
                                }
                            } else if (intent.getData() != null) {
                                uriArray = new Uri[]{intent.getData()};
                            }
                        } else if (chooser.cameraUri != null) {
                            try {
                                uriArray = new Uri[]{chooser.cameraUri};
                            } catch (Exception e) {
                                Log.e("FileUploadModule", "相机文件访问错误", e);
                                chooser.showToast(chooser.activity.getString(R.string.cannot_access_camera_file));
                            }
                        } else {
                            // With neither data nor a camera Uri, uriArray stays null, so the page
                            // receives null along with the toast.
                            chooser.showToast(chooser.activity.getString(R.string.no_file_selected));
                        }
                    }

                    // Callback errors are only logged, so clear() still runs afterwards.
                    try {
                        callback.onReceiveValue(uriArray);
                    } catch (Exception e) {
                        Log.e("FileUploadModule", "回调执行错误", e);
                    }

                    chooser.clear();
                    return;
                }

                return;
            }
            default:
                Map<String, Boolean> map = (Map)value;
                // The timeout is cancelled as soon as permissions answer, before the grant check.
                chooser.handler.removeCallbacks(chooser.timeout);
                Iterator<Boolean> it = map.values().iterator();

                // allGranted starts true and any false entry turns it off, so an empty map counts
                // as all granted.
                boolean allGranted = true;
                while(true) {
                    if (!it.hasNext()) {
                        ValueCallback<Uri[]> callback = chooser.uploadCallback;
                        if (allGranted) {
                            if (callback != null) {
                                // clear() is not called on this path, so uploadCallback stays set
                                // for the selection the chooser later delivers.
                                chooser.openChooser();
                            } else {
                                // No callback is left to answer here, so openChooser() is skipped and only a
                                // warning is logged.
                                Log.w("FileUploadModule", "权限回调时uploadMessages已失效");
                            }
                        } else {
                            if (callback != null) {
                                // On any denial the pending callback gets null before the toast
                                // and clear().
                                callback.onReceiveValue(null);
                            }

                            chooser.showToast(chooser.activity.getString(R.string.permission_upload_denied_toast));
                            chooser.clear();
                        }
                        return;
                    }

                    Boolean granted = it.next();
                    if (!granted) {
                        allGranted = false;
                    }
                }
        }
    }
}
