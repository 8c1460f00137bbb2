/*
 * A single click listener whose behaviour and target type are chosen by kind: kind 0 expects an
 * AlertController, 1 a Toolbar, and any other value a DatePickerInputMode. A target that does not
 * match its kind fails with ClassCastException only when a click arrives. Both fields are final,
 * so an instance never changes branch.
 */
package app.compat;

import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * 通用 {@link View.OnClickListener}，按 {@code kind} 分派：
 * <ul>
 *   <li>0 —— 对话框按钮点击后发送对应 Message，并通知关闭对话框。</li>
 *   <li>1 —— {@link Toolbar} 折叠展开中的 action view。</li>
 *   <li>其他 —— {@link DatePickerInputMode} 切换输入模式。</li>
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
                AlertController controller = (AlertController) target;
                Message msg;
                if (view == controller.positiveButton && (msg = controller.positiveMessage) != null) {
                    // A copy is sent rather than the stored message, because a sent message can be
                    // recycled after delivery; the stored one stays intact for the next click.
                    msg = Message.obtain(msg);
                } else if (view == controller.negativeButton && (msg = controller.negativeMessage) != null) {
                    msg = Message.obtain(msg);
                } else if (view == controller.neutralButton && (msg = controller.neutralMessage) != null) {
                    msg = Message.obtain(msg);
                } else {
                    msg = null;
                }
                if (msg != null) {
                    msg.sendToTarget();
                }
                // This runs even when no button message matched, so every click through this
                // listener is followed by a what=1 message carrying the dialog.
                controller.handler.obtainMessage(1, controller.dialog).sendToTarget();
                return;
            }
            case 1: {
                ((Toolbar) target).collapseActionView();
                return;
            }
            default: {
                DatePickerInputMode picker = (DatePickerInputMode) target;
                // Only modes 2 and 1 swap with each other; any other mode leaves the picker
                // unchanged.
                if (picker.inputMode == 2) {
                    picker.setInputMode(1);
                } else if (picker.inputMode == 1) {
                    picker.setInputMode(2);
                }
                return;
            }
        }
    }
}
