package app.compat;

/**
 * 日期选择器的输入模式：inputMode 为当前模式（1 或 2），setInputMode 切换到指定模式。
 */
public final class DatePickerInputMode {
    public int inputMode = 1;

    public final void setInputMode(int inputMode) {
        this.inputMode = inputMode;
    }
}
