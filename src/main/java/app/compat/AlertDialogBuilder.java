/*
 * Builds an AppCompat AlertDialog from an AlertParams holder. Callers set the fields of params
 * first and then call create(), so the order in which fields are filled does not matter.
 */
package app.compat;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * 先把参数写进 params，再由 create() 生成 AppCompat 的 AlertDialog。
 */
public final class AlertDialogBuilder {
    public final Context context;
    public final AlertParams params = new AlertParams();

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public final AlertDialog create() {
        // Each call makes a new dialog from the current params. No neutral button is set, and
        // onCancelListener is wired as the dismiss listener.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(params.cancelable)
                .setTitle(params.title)
                .setMessage(params.message)
                .setView(params.view)
                .setPositiveButton(params.positiveText, params.positiveListener)
                .setNegativeButton(params.negativeText, params.negativeListener)
                .setOnDismissListener(params.onCancelListener)
                .create();
        return dialog;
    }
}
