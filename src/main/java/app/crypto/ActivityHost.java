package app.crypto;

/**
 * 能替 ImageSaver 申请权限的宿主 Activity（MainActivity 实现它）。
 */
public interface ActivityHost {
}
