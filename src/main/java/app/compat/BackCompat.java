/*
 * Wraps the platform back-gesture dispatcher: fetch it from an Activity, register a
 * BackPressCallback through an adapter at default priority, and unregister with the object that
 * registration returned. The dispatcher and callback arrive as Object and are cast inside, so a
 * value of the wrong type fails with ClassCastException.
 */
package app.compat;

import android.app.Activity;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Objects;

/**
 * {@link OnBackInvokedDispatcher} 相关调用的封装。
 */
public abstract class BackCompat {

    /** 取得当前 Activity 的返回手势分发器。 */
    public static OnBackInvokedDispatcher getDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    /**
     * 注册一个返回回调。
     *
     * @return 已注册的回调对象，后续取消注册时需要保留此引用
     */
    public static OnBackInvokedCallback registerBackCallback(Object dispatcher, BackPressCallback onBack) {
        Objects.requireNonNull(onBack);
        BackInvokedCallbackAdapter adapter = new BackInvokedCallbackAdapter(onBack);
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, adapter);
        // The dispatcher holds the adapter, not onBack, so unregistering needs this exact returned
        // object.
        return adapter;
    }

    /** 取消此前注册的回调。 */
    public static void unregisterBackCallback(Object dispatcher, Object callback) {
        OnBackInvokedCallback backCallback = (OnBackInvokedCallback) callback;
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback(backCallback);
    }
}
