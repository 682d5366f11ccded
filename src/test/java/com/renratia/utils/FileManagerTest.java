package com.renratia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.renratia.tocacars.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Test
    public void copiesAssetsIntoInternalStorageOrToADestination() throws Exception {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        byte[] font = activity.getAssets().open("fonts/vag_rounded_bold.ttf").readAllBytes();

        assertTrue(FileManager.copyAssetToInternalStorage("/fonts/"));
        assertArrayEquals(font, Files.readAllBytes(new File(activity.getFilesDir(), "fonts/vag_rounded_bold.ttf").toPath()));

        File destination = new File(activity.getFilesDir(), "copies/title.ttf");
        assertTrue(FileManager.copyAssetToDestination("fonts/vag_rounded_bold.ttf", destination.getPath()));
        assertArrayEquals(font, Files.readAllBytes(destination.toPath()));
    }
}
