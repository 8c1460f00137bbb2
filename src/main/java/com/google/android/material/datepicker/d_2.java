package com.google.android.material.datepicker;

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

import app.crypto.FileChooserCallback;

import com.almero.xzapp.MainActivity;
import com.almero.xzapp.R;

import java.io.File;

/**
 * File upload for the page's &lt;input type=file&gt;: a the activity, b the page's pending callback,
 * c the camera photo Uri, d the chooser launcher, e the permissions launcher, f the main handler,
 * g the 15 s timeout, h the chooser params.
 */
public final class d_2 {
    public final MainActivity a;
    public ValueCallback<Uri[]> b;
    public Uri c;
    public final ActivityResultLauncher<Intent> d;
    public final ActivityResultLauncher<String[]> e;
    public final Handler f = new Handler(Looper.getMainLooper());
    public final Runnable g = this::a;
    public WebChromeClient.FileChooserParams h;

    public d_2(MainActivity activity) {
        this.a = activity;
        this.d = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new FileChooserCallback(this, 0));
        this.e = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new FileChooserCallback(this, 1));
    }

    /** Opens the chooser: the page's own intent, with a camera capture into c offered beside it. */
    public final void e() {
        try {
            Intent content = h != null ? h.createIntent() : new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            content.addCategory(Intent.CATEGORY_OPENABLE);
            File dir = new File(a.getCacheDir(), "camera");
            dir.mkdirs();
            c = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, c);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(content, a.getString(R.string.choose_file));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
            d.launch(chooser);
        } catch (Exception ex) {
            g(a.getString(R.string.no_file_selected));
            a();
        }
    }

    /** Ends the current request and its timeout. */
    public final void f() {
        b = null;
        c = null;
        h = null;
        f.removeCallbacks(g);
    }

    public final void g(String message) {
        Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
    }

    /** Releases on destroy and ends a timed-out or failed request: a pending page callback gets null. */
    public final void a() {
        if (b != null) {
            b.onReceiveValue(null);
        }
        f();
    }
}
