/*
 * Handles the confirming click of ChromeClient's JavaScript dialogs. When a prompt holder is
 * present, it confirms the prompt with the EditText's current text. Otherwise it confirms the
 * plain alert or confirm result. An exception from either confirm is logged and not rethrown.
 */
package app.crypto;

import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JsResult;
import android.widget.EditText;

import js.JsResultHolder;

public final class PromptClickListener implements DialogInterface.OnClickListener {
    public final ChromeClient chromeClient;
    public final JsResultHolder promptResult;
    public final EditText input;
    public final JsResult jsResult;

    public PromptClickListener(ChromeClient chromeClient, @androidx.annotation.Nullable JsResultHolder promptResult, EditText input, JsResult jsResult) {
        this.chromeClient = chromeClient;
        this.promptResult = promptResult;
        this.input = input;
        this.jsResult = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (promptResult != null) {
            // The text is read at click time and is an empty string if the user typed nothing.
            String text = input.getText().toString();
            try {
                // The holder's result is the JsPromptResult that ChromeClient.onJsPrompt wrapped,
                // so the typed text becomes the return value of the page's prompt() call.
                promptResult.result.confirm(text);
            } catch (Exception e) {
                Log.w("Callback", "输入接收失败", e);
            }
        } else {
            try {
                jsResult.confirm();
            } catch (Exception e) {
                Log.w("JsResult", "确认失败", e);
            }
        }
    }
}
