/*
 * Runs on AsyncTask's background thread: decodes the source file, scales it to exactly width by
 * height without keeping its aspect ratio, and writes a PNG. The Boolean result is false when
 * decoding or writing fails. The paths and size are fixed at construction, so each task does one
 * resize.
 */
package com.renratia.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.renratia.Logging;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * In the background, scales the photo at photoPath to width by height and writes it as PNG to
 * savePath; the result tells whether that worked.
 */
public class PhotoResizeTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = PhotoResizeTask.class.getSimpleName();

    private final String photoPath;
    private final String savePath;
    private final int width;
    private final int height;

    public PhotoResizeTask(Activity activity, String photoPath, String savePath, int width, int height) {
        this.photoPath = photoPath;
        this.savePath = savePath;
        this.width = width;
        this.height = height;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Bitmap photo = BitmapFactory.decodeFile(photoPath);
        // decodeFile gives null for a missing or undecodable file, which ends the task with false
        // before any output file is opened.
        if (photo == null) {
            Logging.logError(TAG, "Could not decode " + photoPath);
            return false;
        }
        Bitmap resized = Bitmap.createScaledBitmap(photo, width, height, true);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(savePath);
            // compress's own boolean becomes the task result; for PNG, which is lossless, the
            // quality 100 has no effect.
            return resized.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logging.logError(TAG, "Could not write " + savePath, e);
            return false;
        } finally {
            // The close runs whichever way the try ended, so the file is released even when
            // compress fails or returns early.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // Failure on close is ignored
            }
        }
    }
}
