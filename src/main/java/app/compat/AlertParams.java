/*
 * A mutable bag of dialog settings with no logic. Fields left null simply pass null to the dialog
 * builder.
 */
package app.compat;

import android.content.DialogInterface;
import android.view.View;

/**
 * AlertDialogBuilder 收集的对话框参数。
 */
public final class AlertParams {
    /**
     * Defaults to true, so a dialog can be cancelled unless a caller clears this flag.
     */
    public boolean cancelable = true;
    public CharSequence title;
    public CharSequence message;
    public View view;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener negativeListener;
    /** 对话框每次关闭（包括点击按钮后）都会调用。 */
    public DialogInterface.OnDismissListener onCancelListener;
}
