/*
 * An immutable pair: both fields are final and set only by the constructor.
 */
package dialog;

/**
 * 列表对话框中的一项：label 是显示的文字，action 是点击后运行的 Runnable。
 */
public final class DialogItem {
    public final String label;
    public final Runnable action;

    public DialogItem(String label, Runnable action) {
        this.label = label;
        this.action = action;
    }
}
