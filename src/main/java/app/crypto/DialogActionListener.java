/*
 * Handles a dialog button press in one of two ways, chosen by mode. Mode 0 copies the QR text in
 * payload to the clipboard through the ImageSaver in target and then toasts a confirmation. Every
 * other mode cancels the JsResult held in payload.
 */
package app.crypto;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JsResult;

import com.almero.xzapp.R;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick: 0 is the clipboard copy and any other value is the JsResult
     * cancel, so target and payload must hold the types that branch casts to.
     */
    public final int mode;
    public final Object target;
    public final Object payload;

    public DialogActionListener(Object owner, int mode, Object payload) {
        this.mode = mode;
        this.target = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                ImageSaver saver = (ImageSaver) target;
                String qrCodeText = (String) payload;
                Context context = saver.context;
                ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("二维码内容", qrCodeText);
                clipboard.setPrimaryClip(clip);
                saver.showToast(context.getString(R.string.copied_to_clipboard));
                return;
            default:
                JsResult jsResult = (JsResult) payload;
                // A failure while cancelling is only logged, so the click never throws back into
                // the dialog.
                try {
                    jsResult.cancel();
                } catch (Exception e) {
                    Log.w("JsResult", "取消失败", e);
                }
                break;
        }
    }
}
