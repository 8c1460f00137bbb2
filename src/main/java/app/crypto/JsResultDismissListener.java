/*
 * Cancels the held JsResult when its dialog is dismissed, so the page's alert, confirm or prompt
 * call gets an answer. A failing cancel is logged and not thrown.
 */
package app.crypto;

import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JsResult;

public final class JsResultDismissListener implements DialogInterface.OnDismissListener {

    public final ChromeClient chromeClient;

    public final JsResult jsResult;

    public JsResultDismissListener(ChromeClient chromeClient, JsResult jsResult) {
        this.chromeClient = chromeClient;
        this.jsResult = jsResult;
    }



    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        try {
            jsResult.cancel();
        } catch (Exception e) {
            Log.w("JsResult", "取消失败", e);
        }


    }
}
