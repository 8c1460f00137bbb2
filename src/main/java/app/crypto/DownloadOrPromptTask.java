/*
 * Runs one of two jobs, fixed by which constructor built it. The first enqueues a file download
 * with the system DownloadManager and reports the outcome in a toast. The second builds and shows
 * a JavaScript alert, confirm or prompt dialog on MainActivity. The fields take different meanings
 * per mode, so each branch of run() casts them back to the types its constructor stored. The
 * dialog branch passes the JsResult to every listener it attaches.
 */
package app.crypto;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.widget.EditText;

import app.compat.AlertDialogBuilder;

import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

public final class DownloadOrPromptTask implements Runnable {
    public final int mode;
    /**
     * Mode 0: the cookie string. Mode 1: the js.JsResultHolder, whose presence turns on the text
     * input.
     */
    public final Object payload;
    /**
     * Mode 0: the page URL sent as Referer. Mode 1: the JsResult to answer.
     */
    public final Object referer;
    /**
     * Mode 0: the download MIME type. Mode 1: the dialog message text.
     */
    public final String mimeType;
    /**
     * Mode 0: the Content-Disposition value used for the file name. Mode 1: the initial text of
     * the prompt input.
     */
    public final String defaultText;
    /**
     * Mode 0: the user agent string. Mode 1: the MainActivity that hosts the dialog.
     */
    public final Object target;
    /**
     * Mode 0: the download URL. Mode 1: the dialog title, where an empty value falls back to the
     * hint string.
     */
    public final String url;
    public final Object owner;

    public DownloadOrPromptTask(download.DownloadBridge owner, String url, String contentDisposition, String mimeType, String userAgent, String cookie, String referer) {
        this.mode = 0;
        this.owner = owner;
        this.url = url;
        this.defaultText = contentDisposition;
        this.mimeType = mimeType;
        this.target = userAgent;
        this.payload = cookie;
        this.referer = referer;
    }

    public DownloadOrPromptTask(ChromeClient owner, MainActivity target, String url, js.JsResultHolder payload, String defaultText, String mimeType, JsResult referer) {
        this.mode = 1;
        this.owner = owner;
        this.target = target;
        this.url = url;
        this.payload = payload;
        this.defaultText = defaultText;
        this.mimeType = mimeType;
        this.referer = referer;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                download.DownloadBridge bridge = (download.DownloadBridge) owner;
                String contentDisposition = this.defaultText;
                String userAgent = (String) target;
                String cookie = (String) payload;
                String pageUrl = (String) referer;
                try {
                    String result;
                    if (url != null && !url.isEmpty()) {
                        // blob: URLs are passed on without the URL validity check
                        if (!url.startsWith("blob:") && !URLUtil.isValidUrl(url)) {
                            result = bridge.context.getString(R.string.invalid_download_url);
                        } else {
                            // guessFileName builds a name from the URL, headers and MIME type, and
                            // resolveFileName then refines it. The result is both the notification
                            // title and the file name under Downloads.
                            String filename = download.DownloadBridge.resolveFileName(download.DownloadBridge.guessFileName(url, contentDisposition, mimeType, userAgent, cookie, pageUrl), url, mimeType);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setTitle(filename);
                            request.setDescription(bridge.context.getString(R.string.downloading));
                            // The notification stays after the download finishes.
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                            // Each header is added only when its value is non-empty, so the
                            // download server sees the page's cookie, referer and user agent only
                            // when the page had them.
                            if (cookie != null && !cookie.isEmpty()) {
                                request.addRequestHeader("Cookie", cookie);
                            }
                            if (pageUrl != null && !pageUrl.isEmpty()) {
                                request.addRequestHeader("Referer", pageUrl);
                            }
                            if (userAgent != null && !userAgent.isEmpty()) {
                                request.addRequestHeader("User-Agent", userAgent);
                            }
                            // The service is looked up on appContext, while the strings come from
                            // context.
                            DownloadManager downloadManager = (DownloadManager) bridge.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            if (downloadManager != null) {
                                downloadManager.enqueue(request);
                                result = bridge.context.getString(R.string.download_started, filename);
                            } else {
                                Log.e("DownloadModule", "系统下载服务不可用");
                                result = bridge.context.getString(R.string.download_start_failed);
                            }
                        }
                    } else {
                        result = bridge.context.getString(R.string.invalid_download_url);
                    }
                    // Every path through the try ends in exactly one toast: invalid URL, download
                    // started with the file name, or download service unavailable.
                    bridge.showToast(result);
                    return;
                } catch (Exception e) {
                    // Any exception thrown while building or enqueuing the request ends in the
                    // generic download-failed toast.
                    Log.e("DownloadModule", "下载失败: " + e.getMessage(), e);
                    bridge.showToast(bridge.context.getString(R.string.download_failed));
                    return;
                }
            default:
                ChromeClient client = (ChromeClient) owner;
                MainActivity mainActivity = (MainActivity) target;
                js.JsResultHolder holder = (js.JsResultHolder) payload;
                JsResult jsResult = (JsResult) referer;
                // A dialog cannot be shown on a finishing or destroyed activity, so nothing is
                // shown then and the JsResult is cancelled so the page does not wait for it.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    if (jsResult != null) jsResult.cancel();
                    return; // Activity 不可用，直接返回
                }

                AlertDialogBuilder builder = new AlertDialogBuilder(mainActivity);
                builder.params.cancelable = false;

                String title = TextUtils.isEmpty(this.url) ? client.activity.getString(R.string.hint) : this.url;
                builder.params.title = title;

                // 创建输入框（仅 prompt 模式）
                EditText inputView = null;
                // A non-null holder means prompt: an EditText seeded with defaultText replaces the
                // message. Otherwise mimeType is shown as plain message text.
                if (holder != null) {
                    inputView = new EditText(mainActivity);
                }

                if (inputView != null) {
                    inputView.setText(defaultText);
                    builder.params.view = inputView;
                } else {
                    // alert/confirm 模式：显示内容
                    builder.params.message = this.mimeType;
                }

                // 设置确定按钮
                String confirmText = client.activity.getString(R.string.confirm);
                // The positive button always gets a PromptClickListener with inputView and
                // jsResult, and inputView is null for alert and confirm, so one listener type
                // serves all three kinds.
                PromptClickListener confirmListener = new PromptClickListener(client, holder, inputView, jsResult);

                builder.params.positiveText = confirmText;
                builder.params.positiveListener = confirmListener;

                // 设置取消按钮（仅 confirm/prompt）
                if (jsResult != null) {
                    String cancelText = client.activity.getString(R.string.cancel);
                    // DialogActionListener mode 1 cancels jsResult, so the negative button rejects
                    // the confirm or prompt.
                    DialogActionListener cancelListener = new DialogActionListener(client, 1, jsResult);

                    builder.params.negativeText = cancelText;
                    builder.params.negativeListener = cancelListener;

                    // 取消时也发送取消信号
                    JsResultDismissListener dismissListener = new JsResultDismissListener(client, jsResult);
                    builder.params.onCancelListener = dismissListener;
                }

                // 显示对话框
                builder.create().show();
                return;
        }
    }
}
