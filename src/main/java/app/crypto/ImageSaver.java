/*
 * Saves web images to the gallery and reads QR codes from them. Data URLs are decoded inline on
 * the caller's thread. Remote URLs are fetched on a single-thread executor through ImageTask, and
 * both routes feed saveBitmap. saveBitmap writes a JPEG through MediaStore on Android Q and later,
 * and to the public Pictures directory before that. Below Q it may first need a storage
 * permission. pendingBitmap and awaitingPermission hold that unfinished save, and reset() clears
 * the pending fields once a save completes or fails. showToast can be called from any thread and
 * hops to the main looper when needed.
 */
package app.crypto;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageSaver {
    public String pendingUrl;
    public Bitmap pendingBitmap;
    public boolean awaitingPermission;
    /**
     * When set, saveBitmap casts it to MainActivity to launch the storage permission request. When
     * null, a save below Q without permission gives up.
     */
    public ActivityHost permissionHost;
    public final Context context;
    /**
     * One background thread, so remote image downloads and QR reads queued here run one at a time,
     * in order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ImageSaver(Context context) {
        this.context = context;
    }

   /**
    * Opens a connection with 15-second connect and read timeouts and redirects followed. It sends
    * the WebView cookies stored for the URL, browser-like Accept and fetch headers, and the image
    * URL itself as Referer.
    */
   public static HttpURLConnection openConnection(String urlStr) throws IOException {
       HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
       conn.setConnectTimeout(15000);
       conn.setReadTimeout(15000);
       conn.setInstanceFollowRedirects(true);
 
       String cookie = CookieManager.getInstance().getCookie(urlStr);
  
       conn.setRequestProperty("Referer", urlStr);
       if (cookie != null && !cookie.isEmpty()) {
           conn.setRequestProperty("Cookie", cookie);
       }
   
       conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36");
       conn.setRequestProperty("Accept", "image/webp,image/apng,image/*,*/*;q=0.8");
       conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
    
       conn.setRequestProperty("Sec-Fetch-Dest", "image");
       conn.setRequestProperty("Sec-Fetch-Mode", "no-cors");
       conn.setRequestProperty("Sec-Fetch-Site", "same-origin");
       return conn;
    }
    

    /**
     * Reads one QR code. ZXing's NotFoundException is rethrown unchecked, so callers get an
     * exception, not null, when no code is found.
     */
    public static String decodeQrCode(Bitmap bitmap) {
        try {
            // Pixels are copied as packed ARGB ints, one per pixel; a 200x100 bitmap fills a
            // 20000-element array. RGBLuminanceSource then turns them into luminance values.
            int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];
            //copy pixel data from the Bitmap into the 'intArray' array
            bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);

            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result result;
            try {
                MultiFormatReader reader = new MultiFormatReader();
                // Null hints leave MultiFormatReader trying all of its default barcode formats,
                // not only QR.
                reader.setHints(null);
                result = reader.decode(binaryBitmap);
            } catch (NotFoundException ex) {
                throw new RuntimeException(ex);
            }
            return result.getText();
        }catch (Resources.NotFoundException e) {
            return null;
        }
        
    }

    /**
     * Returns null instead of throwing on a failed fetch: a data URL without a comma, a non-2xx
     * status, an undecodable body, or any exception during the request.
     */
    public static Bitmap fetchBitmap(String url) {
        // 支持data URL
        if (url.startsWith("data:image")) {
            // The URL is split at its commas and only parts[1] is Base64-decoded as the image
            // bytes.
            String[] parts = url.split(",");
            if (parts.length >= 2) {
                byte[] decoded = Base64.decode(parts[1], Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            }
            return null;
        }
        HttpURLConnection connection = null;
     
        try {
            connection = openConnection(url);
            int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < 300) {
                try (InputStream is = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(is);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on both success and failure. The try-with-resources has already closed the
            // stream, so the connection is released last.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public final void reset() {
        pendingUrl = null;
        pendingBitmap = null;
        awaitingPermission = false;
    }

    /**
     * Data URLs are decoded and saved at once on the calling thread. Any other src is fetched on
     * the executor by an ImageTask in mode 0, which calls back into saveBitmap.
     */
    public final void saveFromSource(String src) {
        if (src.startsWith("data:image")) {
            try {
                String[] parts = src.split(",");
                // A data URL with no comma does nothing at all: no toast and no reset.
                if (parts.length >= 2) {
                    byte[] decoded = Base64.decode(parts[1], Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                    this.saveBitmap(bitmap);
                }
            } catch (Exception e) {
                this.showToast(context.getString(R.string.save_failed, e.getMessage()));
                this.reset();
            }
        } else {
            executor.execute(new ImageTask(this, src, 0));
        }
    }

    public final void saveBitmap(Bitmap bitmap) {
        // A null bitmap, for example from undecodable data-URL bytes, only resets, with no toast.
        if (bitmap == null) {
            this.reset();
        } else {
            try {
                // The name has one-second resolution, so two saves within the same second get the
                // same file name.
                String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())).format(new Date());
                String fileName = "IMG_" + timeStamp + ".jpg";
                // From Android Q, MediaStore inserts need no write permission, so the permission
                // check applies only below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    this.saveToMediaStore(bitmap, fileName);
                } else {
                    boolean hasWritePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    if (hasWritePermission) {
                        this.saveToExternalStorage(bitmap, fileName);
                    } else {
                        // The bitmap is kept for a retry once permission arrives. pendingUrl is
                        // not set here.
                        this.pendingBitmap = bitmap;
                        this.awaitingPermission = true;

                        if (this.permissionHost != null) {
                            ((MainActivity) permissionHost).storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            this.showToast(context.getString(R.string.please_grant_storage));
                        } else {
                            this.showToast(context.getString(R.string.storage_needed_for_save));
                            this.reset();
                        }
                    }
                }
            } catch (Exception e) {
                this.showToast(context.getString(R.string.save_failed, e.getMessage()));
                this.reset();
            }
        }
    }

    public final void saveToExternalStorage(Bitmap bitmap, String fileName) {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs runs only when the directory is missing. If it cannot be created, the save ends
        // with a toast and a reset.
        if (!picturesDir.exists() && !picturesDir.mkdirs()) {
            this.showToast(context.getString(R.string.cannot_create_dir));
            this.reset();
        } else {
            File file = new File(picturesDir, fileName);

            try (FileOutputStream out = new FileOutputStream(file)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The quality-100 JPEG is built in memory first and then written in a single call.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                out.write(baos.toByteArray());

                // The media-scan broadcast makes the new file show up in the gallery.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
               
                this.showToast(context.getString(R.string.image_saved_to_gallery));
            } catch (IOException e) {
                this.showToast(context.getString(R.string.save_failed, e.getMessage()));
            }

            // Runs after both success and IOException, so the pending state never outlives this
            // save.
            this.reset();
        }
    }

    /**
     * Inserts a row in the Pictures collection first and then streams the JPEG into it. When
     * writing fails, the row is deleted so no empty entry is left. RELATIVE_PATH is only used on
     * the Q-and-later branch.
     */
    public final void saveToMediaStore(Bitmap bitmap, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        ContentResolver resolver = this.context.getContentResolver();
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
       
        if (imageUri == null) {
            this.showToast(context.getString(R.string.cannot_save_image));
            this.reset();
        } else {
            try (OutputStream out = resolver.openOutputStream(imageUri)) {
                // A null stream shows no toast and removes the empty row, but the state is still reset.
                if (out != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    out.write(baos.toByteArray());
                    showToast(context.getString(R.string.image_saved_to_gallery));
                } else {
                    resolver.delete(imageUri, null, null);
                }
            } catch (IOException e) {
                resolver.delete(imageUri, null, null);
                this.showToast(context.getString(R.string.save_failed, e.getMessage()));
            }
 
            reset();
        }
    }

    public final void showToast(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
        } else {
            // Off the main thread, the message is posted as an ImageTask in mode 1, which shows
            // the toast on the main looper.
            new Handler(Looper.getMainLooper()).post(new ImageTask(this, message, 1));
        }
    }
}
