package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    @Test
    public void launcherActivityShowsUnityAndForwardsItsLifecycle() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.getUnityPlayer(), content.getChildAt(0));
        assertTrue(activity.getUnityPlayer().getChildAt(0) instanceof SurfaceView);
        assertSame(activity, UnityPlayer.currentActivity);

        final List<String> events = new ArrayList<String>();
        activity.getUnityInterface().addLifecycleEventListener(new RenraTiaUnityInterface.LifecycleEventListener() {
            public void onActivityResume() { events.add("resume"); }
            public void onActivityPause() { events.add("pause"); }
            public void onActivityDestroy() { events.add("destroy"); }
        });
        UnityLog.clear();
        controller.pause().resume();
        controller.pause().stop().destroy();

        assertEquals(List.of("pause", "resume", "pause", "destroy"), events);
        assertEquals(List.of("pause()", "resume()", "pause()", "quit()"), UnityLog.calls());
    }
}
