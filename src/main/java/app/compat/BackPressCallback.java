/*
 * Has a single abstract method, so a lambda can supply the back action.
 */
package app.compat;

/**
 * 返回手势触发时要执行的操作。
 */
public interface BackPressCallback {
    void onBackPressed();
}
