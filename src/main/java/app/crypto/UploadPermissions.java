/*
 * Decides at run time which upload permissions are needed for the running API level, and counts
 * how many of them are not granted yet.
 */
package app.crypto;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.compat.BaseActivity;

/**
 * 文件上传所需权限的检查。
 */
public final class UploadPermissions {

    /** 上传所需的权限：相机，加上 API 33 起的图片与视频读取权限，或更早版本的存储读取权限。 */
    public static String[] required() {
        // From API 33 the list has three entries, so countMissing returns 0 to 3. Below API 33 it
        // has two entries, giving 0 to 2.
        return Build.VERSION.SDK_INT >= 33
                ? new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /** 返回尚未授予的上传权限个数；0 表示都已授予。 */
    public static int countMissing(BaseActivity activity) {
        int missing = 0;
        for (String perm : required()) {
            // Each permission is checked on its own, so a denied permission and one never
            // requested both add one.
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                missing++;
            }
        }
        return missing;
    }
}
