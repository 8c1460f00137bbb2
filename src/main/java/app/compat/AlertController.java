/*
 * Holds one dialog, its three button views and the Message each button sends. The handler is bound
 * to the main looper, so a dismiss it performs always runs on the UI thread, whichever thread sent
 * the message.
 */
package app.compat;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * 对话框按钮的控制器：三个按钮各有点击时发送的 Message；
 * handler 收到 what 为 1 的消息时关闭 obj 中的对话框。
 */
public final class AlertController {
    public final DialogInterface dialog;
    public View positiveButton;
    public View negativeButton;
    public View neutralButton;
    public Message positiveMessage;
    public Message negativeMessage;
    public Message neutralMessage;
    public final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 1) {
            ((DialogInterface) msg.obj).dismiss();
        }
        // Every message is reported as handled, including ones whose what is not 1.
        return true;
    });

    public AlertController(DialogInterface dialog) {
        this.dialog = dialog;
    }
}
