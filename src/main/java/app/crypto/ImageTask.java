/*
 * Runs one step of ImageSaver's image and QR work, picked by mode. Mode 0 downloads an image and
 * saves it, mode 1 shows a toast, mode 2 saves a source string, and mode 3 queues a QR read on the
 * executor. Mode 4 fetches and decodes the QR code, and any other mode shows the result. content
 * is a URL, a message or decoded text depending on the mode. Modes 3, 4 and 5 chain so the fetch
 * runs off the main thread and the dialog runs on it.
 */
package app.crypto;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.almero.xzapp.R;

import java.io.InputStream;
import java.net.HttpURLConnection;

public final class ImageTask implements Runnable {
    public final int mode;
    public final ImageSaver saver;

    public final String content;

    public ImageTask(ImageSaver saver, String text, int mode) {
        this.mode = mode;
        this.saver = saver;
        this.content = text;
    }

    @Override
    public final void run() {
        String value = this.content;
        switch (mode) {
            case 0:
                Context context = saver.context;

                HttpURLConnection connection = null;
                try {
                    connection = ImageSaver.openConnection(value);
                    int responseCode = connection.getResponseCode();
                    // Only 2xx responses are read. Any other status, such as 404, is shown in the
                    // failure toast with its code.
                    if (responseCode >= 200 && responseCode < 300) {
                        try (InputStream inputStream = connection.getInputStream()) {
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            if (bitmap != null) {
                                // saveBitmap handles its own reset, including when it has to wait
                                // for a storage permission.
                                saver.saveBitmap(bitmap);
                            } else {
                                saver.showToast(context.getString(R.string.image_decode_failed));
                                saver.reset();
                            }
                        }
                    } else {
                        saver.showToast(context.getString(R.string.download_failed_http, responseCode));
                        saver.reset();
                    }
                } catch (Exception exception) {
                    // Any exception, including one from openConnection, gives the generic failure
                    // toast and a reset.
                    saver.showToast(context.getString(R.string.download_failed));
                    saver.reset();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }

                }
                return;
            case 1:
                Toast.makeText(saver.context, value, Toast.LENGTH_SHORT).show();
                return;
            case 2:
                saver.saveFromSource(value);
                return;
            case 3:
                saver.executor.execute(new ImageTask(saver, value, 4));
                return;
            case 4:
                try {
                    Bitmap bitmap = ImageSaver.fetchBitmap(value);
                    if (bitmap != null) {
                        // decodeQrCode throws when no code is found, and that lands in the catch
                        // below as the recognize-failed toast. A null result is still posted and
                        // shown as not detected.
                        String result = ImageSaver.decodeQrCode(bitmap);
                        // The dialog has to be built on the main looper, so the result is posted
                        // in mode 5 instead of being shown from the executor thread.
                        new Handler(Looper.getMainLooper()).post(new ImageTask(saver, result, 5));
                    } else {
                        saver.showToast(saver.context.getString(R.string.qr_not_found));
                    }
                    return;
                } catch (Exception exception) {
                    saver.showToast(saver.context.getString(R.string.qr_recognize_failed));
                    return;
                }
            default:
                if (value == null) {
                    saver.showToast(saver.context.getString(R.string.qr_not_detected));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(saver.context);
                    builder.setTitle(R.string.qr_content);
                    builder.setMessage(value);

                    // The copy button reuses DialogActionListener mode 0, which puts value on the
                    // clipboard and confirms with a toast.
                    builder.setPositiveButton(android.R.string.copy, new DialogActionListener(saver, 0, value));
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
                return;
        }
    }
}
