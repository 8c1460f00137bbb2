/*
 * A Runnable that DownloadBridge hands to its executor, so decoding and disk writes run off the
 * main thread. Results reach the user only through helper.showToast, which posts to the main
 * thread when needed. The mode value is stored but not read in run.
 */
package download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.almero.xzapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Mode 1 (the one the app uses): decodes a base64 payload and saves it under Downloads, through
 * MediaStore.Downloads from API 29, then toasts the file name or save_failed.
 */
public final class Base64SaveTask implements Runnable {
    public final DownloadBridge helper;
    public final String base64Data;
    public final String mimeType;
    public final int mode;

    public Base64SaveTask(DownloadBridge helper, String base64Data, String mimeType, int mode) {
        this.helper = helper;
        this.base64Data = base64Data;
        this.mimeType = mimeType;
        this.mode = mode;
    }

    @Override
    public final void run() {
        Context context = helper.context;
        try {
            // Malformed base64 throws IllegalArgumentException here, which the outer catch turns
            // into the save_failed toast.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            // The base name is a time stamp, and resolveFileName adds the MIME extension. For
            // example, "download_123" with image/png becomes "download_123.png".
            String fileName = DownloadBridge.resolveFileName("download_" + System.currentTimeMillis(), null, mimeType);
            // From API 29 the file goes through MediaStore, with no path to build. Older versions
            // write straight into the public Downloads directory.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                ContentResolver resolver = helper.appContext.getContentResolver();
                // A null Uri means no row was created. The IOException carries the file name as
                // its message, so the failure toast shows which file failed.
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException(fileName);
                }
                // If openOutputStream returns null, the write throws NullPointerException and also
                // lands in the cleanup branch below.
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    out.write(bytes);
                } catch (Exception e) {
                    // A row whose bytes were not written is removed, not left empty in Downloads.
                    resolver.delete(uri, null, null);
                    // Rethrown so the outer catch still reports save_failed after the row is
                    // removed.
                    throw e;
                }
            } else {
                // The result of mkdirs is ignored. If the directory still does not exist,
                // FileOutputStream throws and the failure toast follows.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                    out.write(bytes);
                }
            }
            // Reached only after the bytes were fully written and the stream closed.
            helper.showToast(context.getString(R.string.file_saved, fileName));
        } catch (Exception e) {
            helper.showToast(context.getString(R.string.save_failed, e.getMessage()));
        }
    }
}
