/*
 * Lets a BackPressCallback be registered where the platform expects an OnBackInvokedCallback. Each
 * system call is forwarded once and unchanged to the wrapped callback.
 */
package app.compat;

import android.window.OnBackInvokedCallback;

/**
 * 把 {@link BackPressCallback} 包装成系统的 {@link OnBackInvokedCallback}。
 */
public final class BackInvokedCallbackAdapter implements OnBackInvokedCallback {
    public final BackPressCallback callback;

    public BackInvokedCallbackAdapter(BackPressCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onBackInvoked() {
        callback.onBackPressed();
    }
}
