/*
 * Checks the photo plug-ins end to end under Robolectric with native graphics, so bitmaps really
 * decode, scale and encode. A test content provider acts as the gallery, and each pick request is
 * answered through the activity shadow. Results are read from the files written and from the
 * messages logged for Unity. Picking is checked for a resized photo and for cancelled and unknown
 * picks. Saving is checked for the copy into the Pictures album and the media scan broadcast.
 */
package com.renratia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.renratia.UnityLog;
import com.renratia.tocacars.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /** The gallery: every photo it is asked for is the file at {@link #path}. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so every registered instance serves the same file; null makes query return an
         * empty cursor, which the second test uses for an unknown photo.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the DATA column is offered, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (path != null) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /**
     * Clears the log first so each pick's message is checked alone, then asserts that the picker
     * started a GET_CONTENT request and returns it to be answered.
     */
    private Intent pick(UnityPlayerActivity activity, int width, int height) {
        UnityLog.clear();
        PhotoPicker.PickPhoto(activity, width, height);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        return request;
    }

    @Test
    public void pickedPhotoIsResizedToTheAskedSize() throws Exception {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        File photo = new File(activity.getCacheDir(), "camera.png");
        // A 40 by 30 image of one solid colour; scaling keeps that colour, so any pixel of the
        // output can be checked.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = photo.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery");

        // 64 by 48 is 1.6 times 40 by 30 in both directions, so the aspect ratio stays the same.
        Intent request = pick(activity, 64, 48);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        // The resize runs off the main thread, so the test polls up to 100 times at 50 ms, about
        // five seconds in all. Each round idles the main looper so work queued there can run.
        for (int wait = 0; wait < 100 && UnityLog.messages().isEmpty(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        File saved = new File(activity.getExternalCacheDir(), "photo.png");
        Bitmap resized = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(64, resized.getWidth());
        assertEquals(48, resized.getHeight());
        // (32, 24) is the centre of the 64 by 48 output.
        assertEquals(0xFF2E7D32, resized.getPixel(32, 24));
        // The JSON escapes each slash as \/, so the expected file uri is escaped the same way.
        assertEquals(List.of("PhotoPicker, PickedPhoto, {\"result\":true,\"width\":64,\"height\":48,\"url\":\""
                + saved.toURI().toString().replace("/", "\\/") + "\"}"), UnityLog.messages());
    }

    @Test
    public void cancelledOrUnknownPickTellsUnityNoPhoto() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        Intent request = pick(activity, 64, 48);

        // A cancelled pick reports result false, with no size or url.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        assertEquals(List.of("PhotoPicker, PickedPhoto, {\"result\":false}"), UnityLog.messages());

        // With no path, the gallery returns no row, and a pick that succeeds still reports false.
        Gallery.path = null;
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        request = pick(activity, 64, 48);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/2")));
        assertEquals(List.of("PhotoPicker, PickedPhoto, {\"result\":false}"), UnityLog.messages());
    }

    @Test
    public void savedPhotoIsCopiedIntoTheAlbumAndScanned() throws Exception {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        File photo = new File(activity.getFilesDir(), "drawing.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});

        // Drawing becomes the start of the file name, and Renratia the album folder under
        // Pictures.
        AndroidGallery.SavePhoto(activity, photo.getPath(), "Drawing", "Renratia");

        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Renratia");
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        // The name is the title, a space, four digits, five hyphenated two-digit groups and .png.
        assertTrue(saved[0].getName().matches("Drawing \\d{4}(-\\d\\d){5}\\.png"));
        // The bytes are copied unchanged, so the source does not need to be a valid image.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(saved[0].toPath()));
        // The first broadcast from the application must be a media scanner request for the saved
        // file's uri.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }
}
