package app.crypto;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

import java.io.File;

/**
 * File upload for the page's &lt;input type=file&gt;: the page's pending callback, the camera photo
 * Uri, the chooser and permissions launchers, and the 15 s timeout on the main handler.
 */
public final class FileUploadModule {
    public final MainActivity activity;
    public ValueCallback<Uri[]> uploadCallback;
    public Uri cameraUri;
    public final ActivityResultLauncher<Intent> chooserLauncher;
    public final ActivityResultLauncher<String[]> permissionLauncher;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable timeout = this::release;
    public WebChromeClient.FileChooserParams chooserParams;

    public FileUploadModule(MainActivity activity) {
        this.activity = activity;
        this.chooserLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new FileChooserCallback(this, 0));
        this.permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new FileChooserCallback(this, 1));
    }

    /** Opens the chooser: the page's own intent, with a camera capture into cameraUri offered beside it. */
    public final void openChooser() {
        try {
            Intent content = chooserParams != null ? chooserParams.createIntent() : new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            content.addCategory(Intent.CATEGORY_OPENABLE);
            File dir = new File(activity.getCacheDir(), "camera");
            dir.mkdirs();
            cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(content, activity.getString(R.string.choose_file));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
            chooserLauncher.launch(chooser);
        } catch (Exception ex) {
            showToast(activity.getString(R.string.no_file_selected));
            release();
        }
    }

    /** Ends the current request and its timeout. */
    public final void clear() {
        uploadCallback = null;
        cameraUri = null;
        chooserParams = null;
        handler.removeCallbacks(timeout);
    }

    public final void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** Releases on destroy and ends a timed-out or failed request: a pending page callback gets null. */
    public final void release() {
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
        }
        clear();
    }
}
