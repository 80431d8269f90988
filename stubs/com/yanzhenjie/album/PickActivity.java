// Part of the Album 2.x stand-in (see Album.java): a screenless activity that starts the system
// image picker (and the camera when asked), copies the chosen image into the app's cache and hands
// it to the pending onResult, or calls onCancel. Needs a manifest entry.
package com.yanzhenjie.album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PickActivity extends Activity {
    static final String EXTRA_CAMERA = "camera";
    static Action<ArrayList<AlbumFile>> sResult;
    static Action<String> sCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        if (getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            pick = Intent.createChooser(pick, null)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        startActivityForResult(pick, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AlbumFile file = null;
        if (resultCode == RESULT_OK && data != null) {
            try {
                file = save(data);
            } catch (Exception ignored) {
            }
        }
        if (file != null) {
            ArrayList<AlbumFile> files = new ArrayList<>();
            files.add(file);
            if (sResult != null) sResult.onAction(files);
        } else if (sCancel != null) {
            sCancel.onAction("User canceled.");
        }
        sResult = null;
        sCancel = null;
        finish();
    }

    /** The picked image (a content uri) or the camera's picture (a bitmap extra) as a local file. */
    private AlbumFile save(Intent data) throws Exception {
        Uri uri = data.getData();
        String mime = uri != null ? getContentResolver().getType(uri) : "image/jpeg";
        if (mime == null) mime = "image/jpeg";
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        File out = new File(getCacheDir(), "album_" + System.currentTimeMillis() + "." + (ext != null ? ext : "jpg"));
        try (OutputStream os = new FileOutputStream(out)) {
            if (uri != null) {
                try (InputStream is = getContentResolver().openInputStream(uri)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
                }
            } else {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
        }
        return new AlbumFile(out.getPath(), mime);
    }
}
