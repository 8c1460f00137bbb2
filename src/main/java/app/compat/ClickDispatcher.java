package app.compat;

import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.compat.j_2;

/**
 * 通用 {@link View.OnClickListener}，按 {@code kind} 分派：
 * <ul>
 *   <li>0 —— 对话框按钮点击后发送对应 Message，并通知关闭对话框。</li>
 *   <li>1 —— {@link Toolbar} 折叠展开中的 action view。</li>
 *   <li>其他 —— {@link com.google.android.material.datepicker.m} 切换输入模式。</li>
 * </ul>
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                j_2 controller = (j_2) target;
                Message msg;
                if (view == controller.k && (msg = controller.m) != null) {
                    msg = Message.obtain(msg);
                } else if (view == controller.o && (msg = controller.q) != null) {
                    msg = Message.obtain(msg);
                } else if (view == controller.s && (msg = controller.u) != null) {
                    msg = Message.obtain(msg);
                } else {
                    msg = null;
                }
                if (msg != null) {
                    msg.sendToTarget();
                }
                controller.K.obtainMessage(1, controller.b).sendToTarget();
                return;
            }
            case 1: {
                ((Toolbar) target).collapseActionView();
                return;
            }
            default: {
                com.google.android.material.datepicker.m picker =
                        (com.google.android.material.datepicker.m) target;
                if (picker.W == 2) {
                    picker.H(1);
                } else if (picker.W == 1) {
                    picker.H(2);
                }
                return;
            }
        }
    }
}
