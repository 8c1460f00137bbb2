package app.compat;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * 对话框按钮的控制器：k/o/s 是三个按钮，m/q/u 是各自点击时发送的 Message；
 * K 收到 what 为 1 的消息时关闭 obj 中的对话框。
 */
public final class j_2 {
    public final DialogInterface b;
    public View k;
    public View o;
    public View s;
    public Message m;
    public Message q;
    public Message u;
    public final Handler K = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 1) {
            ((DialogInterface) msg.obj).dismiss();
        }
        return true;
    });

    public j_2(DialogInterface dialog) {
        this.b = dialog;
    }
}
