/*
 * Drives UnityPlayerActivity under Robolectric and checks through UnityLog which calls reach the
 * player: lifecycle forwarding, back handling, the pause hold, audio focus messages, the obb scan
 * and activity results. Most tests clear the log after setup, so only calls made by the steps
 * under test are compared.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.renratia.UnityLog;
import com.renratia.tocacars.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    @Test
    public void launcherActivityShowsUnityAndForwardsItsLifecycle() {
        // setup runs create, start and resume, so the player exists and is running before the
        // checks.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player view is the first child of the content frame, and its own first child is the
        // rendering SurfaceView.
        assertSame(activity.getUnityPlayer(), content.getChildAt(0));
        assertTrue(activity.getUnityPlayer().getChildAt(0) instanceof SurfaceView);
        assertSame(activity, UnityPlayer.currentActivity);

        final List<String> events = new ArrayList<String>();
        activity.getUnityInterface().addLifecycleEventListener(new RenraTiaUnityInterface.LifecycleEventListener() {
            public void onActivityResume() { events.add("resume"); }
            public void onActivityPause() { events.add("pause"); }
            public void onActivityDestroy() { events.add("destroy"); }
        });
        // The log is cleared after setup and after the listener is added, so the calls setup made
        // do not count.
        UnityLog.clear();
        controller.pause().resume();
        // stop adds nothing to either list; destroy reaches the listener as destroy and the player
        // as quit().
        controller.pause().stop().destroy();

        assertEquals(List.of("pause", "resume", "pause", "destroy"), events);
        assertEquals(List.of("pause()", "resume()", "pause()", "quit()"), UnityLog.calls());
    }

    @Test
    public void backGoesToTheBackListenerInsteadOfUnity() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        final List<String> presses = new ArrayList<String>();
        activity.getUnityInterface().setBackButtonListener(new RenraTiaUnityInterface.BackButtonListener() {
            public boolean onBackButtonPressed() {
                presses.add("back");
                return true;
            }
        });
        UnityLog.clear();

        // Three back inputs are sent and two presses are expected, so one of them does not reach
        // the listener. None reaches Unity, and the activity does not finish while the listener
        // answers true.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertEquals(List.of("back", "back"), presses);
        assertFalse(activity.isFinishing());
        assertEquals(List.of(), UnityLog.calls());

        activity.getUnityInterface().setBackButtonListener(null);
        // With the listener removed, back key down reaches Unity as onKeyDown(4), KEYCODE_BACK.
        // Volume up's key up arrives as onKeyUp(24), and the focus loss is forwarded too.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onWindowFocusChanged(false);
        assertEquals(List.of("onKeyDown(4)", "onKeyUp(24)", "windowFocusChanged(false)"), UnityLog.calls());
    }

    @Test
    public void pauseUnityHoldsThePlayerAcrossAResumeUntilResumeUnity() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        RenraTiaUnityInterface unityInterface = controller.get().getUnityInterface();
        UnityLog.clear();

        // pauseUnity pauses the player once, and the lifecycle pause pauses it again. The
        // lifecycle resume is held back, which gives two pause() entries and no resume().
        unityInterface.pauseUnity(controller.get());
        controller.pause().resume();
        assertEquals(List.of("pause()", "pause()"), UnityLog.calls());

        // resumeUnity releases the hold and resumes at once; after it, pause and resume pass
        // through again.
        unityInterface.resumeUnity(controller.get());
        controller.pause().resume();
        assertEquals(List.of("pause()", "pause()", "resume()", "pause()", "resume()"), UnityLog.calls());
    }

    @Test
    public void audioFocusChangesReachUnity() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The activity asked for audio focus during setup, and the shadow keeps the listener it
        // passed, so the test can call it as the system would.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        UnityLog.clear();

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        // Each change becomes a TocaGrowTool message whose argument is the constant's name.
        assertEquals(List.of("TocaGrowTool, OnAudioFocusChange, AUDIOFOCUS_GAIN",
                "TocaGrowTool, OnAudioFocusChange, AUDIOFOCUS_LOSS"), UnityLog.messages());
    }

    @Test
    public void thalesScanRegistersTheObbWithThePlayer() throws Exception {
        Robolectric.setupActivity(UnityPlayerActivity.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia");
        assertTrue(obbDir.mkdirs());
        // The name follows Android's main expansion file pattern, main.<version>.<package>.obb.
        File obb = new File(obbDir, "main.1.com.renratia.obb");
        assertTrue(obb.createNewFile());
        UnityLog.clear();

        RenraTiaUnityInterface.__thalesHack();

        // Canonical paths are compared: the scan stores the path in thalesOBBPath and hands that
        // same path to the player as nativeFile.
        assertEquals(obb.getCanonicalPath(), RenraTiaUnityInterface.thalesOBBPath);
        assertEquals(List.of("nativeFile(" + obb.getCanonicalPath() + ")"), UnityLog.calls());
    }

    @Test
    public void activityResultsReachTheObserver() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        final List<Integer> results = new ArrayList<Integer>();
        activity.setActivityObserver(new ActivityObserver() {
            public void onActivityResult(Activity from, int requestCode, int resultCode, Intent data) {
                results.add(requestCode);
                results.add(resultCode);
            }
        });
        Intent request = new Intent(Intent.ACTION_GET_CONTENT);
        // The observer must get request code 7 and the result code back unchanged.
        activity.startActivityForResult(request, 7);

        // receiveResult delivers a result to the activity for the request started above, here
        // cancelled and with no data intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        assertEquals(List.of(7, Activity.RESULT_CANCELED), results);
    }
}
