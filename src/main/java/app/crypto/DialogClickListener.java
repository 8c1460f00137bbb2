/*
 * Routes a dialog click by mode. Mode 0 runs the action of the dialog.DialogItem at index which in
 * the List held by target. Any other mode finishes the MainActivity in target and removes its
 * task.
 */
package app.crypto;

import android.content.DialogInterface;

import com.almero.xzapp.MainActivity;

import java.util.List;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public DialogClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                ((dialog.DialogItem) ((List) target).get(which)).action.run();
                break;
            default:
                ((MainActivity) target).finishAndRemoveTask();
                break;
        }
    }
}
