/*
 * Starts a system picker for any image type and, when its result returns, copies the chosen
 * content into one fixed file in the app's private files directory. AppActivity creates the helper
 * and forwards every activity result to onActivityResult, which filters on the request code. The
 * resulting path, or an empty string on a cancel or a copy failure, is posted to the GL thread
 * together with MAX_SIZE for the native side.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Picks a profile picture from the gallery. The picked image is copied into the app's files dir
 * and its path goes to the game; a cancelled pick or a failed copy gives an empty path.
 */
public class CamPicHelper {
    private static final String TAG = "CamPicHelper";
    public static final int GALLERY_PICK_REQUEST_CODE = 1001;
    /** The largest picture edge, in pixels, that the game takes. */
    public static final int MAX_SIZE = 512;
    /**
     * Each pick overwrites this same file, so the native side has to read it before the next pick
     * replaces it.
     */
    private static final String PICKED_FILE_NAME = "profile_pic_selection";

    private final AppActivity activity;

    public CamPicHelper(AppActivity activity) {
        this.activity = activity;
    }

    public void selectGalleryImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, GALLERY_PICK_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != GALLERY_PICK_REQUEST_CODE) {
            return;
        }
        String path = "";
        // A null intent or a null URI is handled like a cancel: the game still gets a call, with
        // an empty path.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                path = copyToFilesDir(data.getData());
            } catch (IOException e) {
                Log.e(TAG, "copying the picked image failed", e);
            }
        }
        final String filePath = path;
        // The native callback runs on the GL thread rather than on the thread that delivered the
        // activity result. An UnsatisfiedLinkError, raised when the native method can't be found,
        // is only logged.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PlatformUtilities.nativeOnGalleryPicSelection(filePath, MAX_SIZE);
                } catch (UnsatisfiedLinkError e) {
                    Log.d(TAG, "can't find native method" + e.toString());
                }
            }
        });
    }

    private String copyToFilesDir(Uri uri) throws IOException {
        File file = new File(activity.getFilesDir(), PICKED_FILE_NAME);
        // try-with-resources closes both streams even when the copy throws. A failure part way
        // through can leave a partial file, but the caller then reports an empty path.
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // openInputStream can return null. Turning that into an IOException sends it down the
            // same empty-path route as other copy failures.
            if (in == null) {
                throw new IOException("no stream for " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        return file.getAbsolutePath();
    }
}
