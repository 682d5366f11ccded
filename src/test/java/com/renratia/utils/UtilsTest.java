/*
 * Robolectric tests for static helpers in the utils package, run with a live UnityPlayerActivity.
 * FileManager's copy methods take no context yet write under that activity's files directory. The
 * other helpers are checked against the activity's orientation, its view tree and UnityLog.
 */
package com.renratia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.renratia.UnityLog;
import com.renratia.tocacars.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void copiesAssetsIntoInternalStorageOrToADestination() throws Exception {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // Expected bytes, read straight from the assets for comparison.
        byte[] font = activity.getAssets().open("fonts/vag_rounded_bold.ttf").readAllBytes();

        // A folder given with leading and trailing slashes still copies its files to the same
        // relative path under filesDir.
        assertTrue(FileManager.copyAssetToInternalStorage("/fonts/"));
        assertArrayEquals(font, Files.readAllBytes(new File(activity.getFilesDir(), "fonts/vag_rounded_bold.ttf").toPath()));

        File destination = new File(activity.getFilesDir(), "copies/title.ttf");
        // The copies folder did not exist before this call, so the copy creates it.
        assertTrue(FileManager.copyAssetToDestination("fonts/vag_rounded_bold.ttf", destination.getPath()));
        assertArrayEquals(font, Files.readAllBytes(destination.toPath()));
        // The second copy leaves the first one in place.
        assertTrue(new File(activity.getFilesDir(), "fonts/vag_rounded_bold.ttf").exists());
    }

    @Test
    public void libraryCallsWorkOnTheHostActivity() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        UnityLog.clear();

        ScreenOrientationManager.setScreenOrientation(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("", ResourceUtil.getResourceString(activity, ResourceUtil.mixpanel_token));
        // From the content view, the leaf view found is the Unity player's first child.
        assertSame(activity.getUnityPlayer().getChildAt(0), ViewUtil.getLeafView(activity.findViewById(android.R.id.content)));
        UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_ON_PROMO_TAP, "OK");
        // The message goes to TocaGrowTool with OnPromoTap and the given payload.
        assertEquals(List.of("TocaGrowTool, OnPromoTap, OK"), UnityLog.messages());
    }
}
