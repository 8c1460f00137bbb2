/*
 * Keeps the JsPromptResult in a final field set only by the constructor.
 */
package js;

import android.webkit.JsPromptResult;

/**
 * 持有 prompt 对话框的 JsPromptResult，确认时用输入的文字回复页面。
 */
public final class JsResultHolder {
    public final JsPromptResult result;

    public JsResultHolder(JsPromptResult result) {
        this.result = result;
    }
}
