/*
 * Reads inFullscreen and webView from the owning MainActivity on every press, so the chosen branch
 * follows the activity's state at that moment. The mode value is stored but not read by the
 * handler.
 */
package app.crypto;

import androidx.activity.OnBackPressedCallback;

import app.compat.AlertDialogBuilder;
import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

/**
 * MainActivity 的返回键处理（mode 1）：先退出全屏，再回退网页历史，最后询问是否退出应用。
 */
public final class BackPressHandler extends OnBackPressedCallback {
    public final MainActivity owner;
    public final int mode;

    public BackPressHandler(MainActivity owner, boolean enabled, int mode) {
        // While disabled, the dispatcher never calls handleOnBackPressed.
        super(enabled);
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final void handleOnBackPressed() {
        MainActivity activity = this.owner;
        if (activity.inFullscreen) {
            activity.exitFullscreen();
        } else if (activity.webView != null && activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(activity);
            builder.params.title = activity.getString(R.string.hint);
            builder.params.message = activity.getString(R.string.exit_app);
            builder.params.positiveText = activity.getString(R.string.confirm);
            // Confirming is handled by DialogClickListener with kind 1. Cancel has no listener, so
            // it only closes the dialog.
            builder.params.positiveListener = new DialogClickListener(1, activity);
            builder.params.negativeText = activity.getString(R.string.cancel);
            builder.create().show();
        }
    }
}
