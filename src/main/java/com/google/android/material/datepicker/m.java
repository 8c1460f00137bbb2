package com.google.android.material.datepicker;

/**
 * 日期选择器的输入模式：W 为当前模式（1 或 2），H 切换到指定模式。
 */
public final class m {
    public int W = 1;

    public final void H(int inputMode) {
        this.W = inputMode;
    }
}
