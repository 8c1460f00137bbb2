/*
 * Exposes methods to page JavaScript through @JavascriptInterface. Each method resolves the
 * activity through a weak reference and returns quietly if it is gone, finishing or destroyed.
 * Work is then moved to the UI thread: base64 downloads go through DataUrlTask mode 1, and retries
 * go through NetworkCheckTask mode 2. An image long-press builds a two-item menu whose actions are
 * ImageTask modes 2 and 3.
 */
package app.crypto;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import dialog.DialogItem;

public final class JsBridge {
    /**
     * Holding the activity weakly means the bridge object, which the page's JavaScript side keeps,
     * does not keep the activity reachable.
     */
    public final WeakReference<MainActivity> activityRef;

    public JsBridge(MainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @JavascriptInterface
    public void downloadBase64(String dataUrl) {
        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // DataUrlTask mode 1 reads activity.downloadBridge, so the call is dropped when the bridge
        // does not exist.
        if (activity.downloadBridge == null) return;
        activity.runOnUiThread(new DataUrlTask(activity, dataUrl, 1));
    }

    @JavascriptInterface
    public void onImageLongPress(final String imgUrl) {
        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        ImageSaver saver = activity.imageSaver;
        if (saver == null) return;

        // The URL is stored before the menu is shown. PermissionResultCallback kind 2 reads
        // saver.pendingUrl to resume a save after storage permission is granted.
        saver.pendingUrl = imgUrl;

        Context ctx = saver.context;
        ArrayList<DialogItem> dialogItems = new ArrayList<>();
        dialogItems.add(new DialogItem(ctx.getString(R.string.save_image),
                new ImageTask(saver, imgUrl, 2))
        );
        dialogItems.add(new DialogItem(ctx.getString(R.string.recognize_qr),
                new ImageTask(saver, imgUrl, 3))
        );
        // Labels follow the same order as dialogItems, so position i in the dialog lines up with
        // dialogItems.get(i).
        String[] labels = new String[dialogItems.size()];
        for (int i = 0; i < dialogItems.size(); i++) {
            labels[i] = dialogItems.get(i).label;
        }
        // Bridge calls arrive on a background thread; the dialog is shown on the UI thread.
        activity.runOnUiThread(() -> new AlertDialog.Builder(ctx)
                .setTitle(R.string.image_actions)
                .setItems(labels, new DialogClickListener(0, dialogItems))
                .show());
    }

    @JavascriptInterface
    public void retryLoad() {
        MainActivity activity = activityRef.get();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // Mode 2 takes NetworkCheckTask's default branch, which reloads the home URL without a
            // connectivity check.
            activity.runOnUiThread(new NetworkCheckTask(activity, 2));
        }
    }
}
