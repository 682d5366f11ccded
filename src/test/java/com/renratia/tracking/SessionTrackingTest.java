/*
 * Robolectric tests for session caching and upload in Tracker, and for the reset broadcast
 * receiver. A session enters the cache when the Unity activity pauses and stops. sendCachedData
 * sends cached sessions to the analytics_endpoint value set in ConfiguredActivity.values, and the
 * cache drops them only after a success response. Cache sizes are compared with the size taken at
 * the start of a test rather than assumed to be zero.
 */
package com.renratia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renratia.ConfiguredActivity;
import com.renratia.broadcast.ZioskResetReceiver;
import com.renratia.plugin.Tracker;
import com.renratia.tocacars.UnityPlayerActivity;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackingTest {

    @After
    public void tearDown() {
        // values is static, so an endpoint or Ziosk flag put by one test would otherwise carry
        // into the next.
        ConfiguredActivity.values.clear();
    }

    @Test
    public void aFinishedSessionIsCachedAndStaysWithoutAnEndpoint() throws Exception {
        int cachedBefore = Tracker.getCachedData().size();
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Starting the activity caches nothing; a session is recorded only once it ends.
        assertEquals(cachedBefore, Tracker.getCachedData().size());

        controller.pause().stop();
        // With no endpoint configured, sending keeps the new session in the cache.
        Tracker.sendCachedData();

        List<JSONObject> cached = Tracker.getCachedData();
        assertEquals(cachedBefore + 1, cached.size());
        JSONObject session = cached.get(cachedBefore);
        assertTrue(session.getLong("end") >= session.getLong("start"));
    }

    @Test
    public void sessionsLeaveTheCacheOnlyWhenTheServerTookThem() throws Exception {
        // Seeds a session from 1000 to 2000 so there is at least one to send.
        Tracker.cacheSession(1000, 2000);
        int cached = Tracker.getCachedData().size();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda see a status the test changes later; 500
        // refuses the first upload.
        final int[] status = {500};
        server.createContext("/sessions", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Drains the body before answering; -1 sends the response with no body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        try {
            ConfiguredActivity.values.put("analytics_endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/sessions");
            // Made the current Unity activity so the endpoint just put is the one the upload uses.
            UnityPlayer.currentActivity = Robolectric.setupActivity(ConfiguredActivity.class);

            Tracker.sendCachedData();
            // The upload finishes off the test thread, so the test waits; after a 500 the cache
            // size is unchanged.
            Thread.sleep(1000);
            assertEquals(cached, Tracker.getCachedData().size());

            status[0] = 200;
            Tracker.sendCachedData();
            // Polls up to 50 times at 100 ms, about five seconds, until the 200 answer empties the
            // cache.
            for (int wait = 0; wait < 50 && !Tracker.getCachedData().isEmpty(); wait++) {
                Thread.sleep(100);
            }
            assertEquals(0, Tracker.getCachedData().size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void zioskResetStartsTheLaunchActivityAfresh() {
        ConfiguredActivity activity = Robolectric.setupActivity(ConfiguredActivity.class);
        ZioskResetReceiver receiver = new ZioskResetReceiver();
        receiver.start(activity);
        activity.sendBroadcast(new Intent(ZioskResetReceiver.ACTION_RESET));
        shadowOf(Looper.getMainLooper()).idle();
        // Without build_for_ziosk, a started receiver still starts no activity on reset.
        assertNull("not a Ziosk build", shadowOf(activity.getApplication()).getNextStartedActivity());

        ConfiguredActivity.values.put("build_for_ziosk", true);
        receiver.start(activity);
        activity.sendBroadcast(new Intent(ZioskResetReceiver.ACTION_RESET));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // With the flag set and the receiver started again, a reset launches UnityPlayerActivity
        // with FLAG_ACTIVITY_CLEAR_TASK, so it starts on a cleared task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // After stop the broadcast no longer starts anything.
        receiver.stop();
        activity.sendBroadcast(new Intent(ZioskResetReceiver.ACTION_RESET));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
