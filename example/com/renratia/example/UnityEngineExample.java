package com.renratia.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.renratia.settings.SettingsTile;
import com.renratia.tocacars.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the plug-in as Unity's player does, with Robolectric as the Android host and the
 * UnityPlayer stand-in as the engine, then calls it as a Unity script would. Each call that
 * reaches the engine is printed. Run: mvn -q test -Dtest=UnityEngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityEngineExample {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the player is running
        // before the script's calls.
        ActivityController<UnityPlayerActivity> player = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = player.get();

        // A Unity script shows the settings gear and the player taps it.
        SettingsTile settingsTile = new SettingsTile(activity);
        settingsTile.ShowSettingsTile();
        // Runs the work posted to the main thread, so the gear is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 of the Unity view holds its render surface, so the gear is looked for at child
        // 1.
        View gear = activity.getUnityPlayer().getChildAt(1);
        System.out.println("Settings gear shown over the Unity view: " + (gear.getVisibility() == View.VISIBLE));
        Thread.sleep(1000); // the tile ignores taps in its first second
        gear.performClick();

        // The app goes to the background and comes back.
        player.pause().resume();

        // Only calls logged under the UnityPlayer tag are printed.
        for (ShadowLog.LogItem call : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("Unity got: " + call.msg);
        }
    }
}
