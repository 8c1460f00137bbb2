/*
 * Runs one of two jobs, picked by mode. Mode 0 runs data as JavaScript in the activity's WebView.
 * Any other mode treats data as a data: URL: it splits off the header, reads the MIME type, and
 * then either queues a Base64SaveTask on the download bridge's executor or stores the payload on
 * the bridge and asks for storage permission. Parse failures and exceptions are reported as a
 * toast through the bridge. JsBridge.downloadBase64 posts this task to the UI thread with mode 1.
 */
package app.crypto;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

import download.Base64SaveTask;
import download.DownloadBridge;
import androidx.core.content.ContextCompat;

public final class DataUrlTask implements Runnable {
    public final MainActivity activity;

    public final int mode;

    public final String data;

    public DataUrlTask(MainActivity activity, String dataUrl, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = dataUrl;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 0 -> activity.webView.evaluateJavascript(data, null);

            default -> {
                DownloadBridge helper = activity.downloadBridge;

                try {
                    String msg = "";
                    // Empty input, or input without the "data:" prefix, only shows a toast and
                    // leaves the bridge's pending fields untouched.
                    if (TextUtils.isEmpty(data) || !data.startsWith("data:")) {
                        msg = helper.context.getString(R.string.invalid_blob_format);
                    } else {
                        // The limit of 2 splits only at the first comma, so any later commas stay
                        // in the payload. For example, "data:image/png;base64,AAA,B" gives the
                        // header "data:image/png;base64" and the payload "AAA,B".
                        String[] parts = data.split(",", 2);

                        if (parts.length != 2) {
                            msg = helper.context.getString(R.string.blob_parse_failed);
                        } else {
                            // Header looks like "data:<mime>;base64"
                            String[] args = parts[0].split("[:;]");
                            // The header "data:image/png;base64" splits into
                            // ["data","image/png","base64"], so args[1] is the MIME type. The
                            // header "data:" splits into ["data"] because Java drops trailing
                            // empty strings, which gives the MIME failure toast.
                            if (args.length >= 2) {
                                String mime = args[1].trim();

                                boolean hasPermission = Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(helper.hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                                if (hasPermission) {
                                    // Both success paths return here, which skips the toast below.
                                    helper.executor.execute(new Base64SaveTask(helper, parts[1], mime, 1));
                                    return;

                                } else {
                                    // Payload and MIME are stored on the bridge before the
                                    // permission request starts. A later call made while waiting
                                    // overwrites them.
                                    helper.pendingBase64Data = parts[1];
                                    helper.pendingBase64Mime = mime;
                                    helper.requestStoragePermission();
                                    return;
                                }

                            } else {
                                msg = helper.context.getString(R.string.mime_parse_failed);
                            }
                        }
                    }
                    // Reached only through the three parse failures, so msg always holds one of
                    // those messages here.
                    helper.showToastOnUI(msg);
                } catch (Exception e) {
                    // Clears the pending payload and MIME, including values stored by an earlier
                    // call that is still waiting for permission.
                    helper.showToastOnUI(helper.context.getString(R.string.blob_parse_error, e.getMessage()));
                    helper.pendingBase64Data = null;
                    helper.pendingBase64Mime = null;
                }


            }
        }
    }

}
