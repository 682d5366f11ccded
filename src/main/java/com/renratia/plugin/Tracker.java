/*
 * Keeps finished sessions in one static list shared by every caller; each session is a JSON object
 * of start and end milliseconds. cacheSession adds to it, getCachedData copies it, and
 * sendCachedData posts a copy as one JSON array on a new thread. Only what the server accepted is
 * then removed. The caller threads and the post thread touch the list under a lock on the list
 * itself.
 */
package com.renratia.plugin;

import android.app.Activity;

import com.renratia.Logging;
import com.renratia.R;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Caches finished analytics sessions and posts them to the server named by the string
 * analytics_endpoint. Sessions leave the cache only once the server has taken them.
 */
public class Tracker {

    private static final String TAG = Tracker.class.getSimpleName();

    /**
     * Static, so the cache lasts for the process; every read and write must hold the lock on this
     * list.
     */
    private static final List<JSONObject> cachedSessions = new ArrayList<JSONObject>();

    public static void cacheSession(long startMillis, long endMillis) {
        try {
            JSONObject session = new JSONObject();
            session.put("start", startMillis);
            session.put("end", endMillis);
            synchronized (cachedSessions) {
                cachedSessions.add(session);
            }
        } catch (JSONException e) {
            Logging.logError(TAG, "Could not cache the session.", e);
        }
    }

    public static List<JSONObject> getCachedData() {
        synchronized (cachedSessions) {
            // A copy is returned, so callers can iterate it while other threads add or remove
            // sessions.
            return new ArrayList<JSONObject>(cachedSessions);
        }
    }

    /**
     * Posts the cached sessions off the main thread. With no endpoint set, nothing is sent.
     */
    public static void sendCachedData() {
        Activity activity = UnityPlayer.currentActivity;
        final String endpoint = activity.getString(R.string.analytics_endpoint);
        final List<JSONObject> sessions = getCachedData();
        // Returning here leaves the cache as it is, so the sessions wait for a later call.
        if (endpoint.isEmpty() || sessions.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // sessions is the snapshot taken above; a session cached while the post runs is
                // not in it, so it stays for the next send.
                if (post(endpoint, new JSONArray(sessions).toString())) {
                    synchronized (cachedSessions) {
                        // Nothing is removed on failure, so the same sessions are posted again on
                        // the next call.
                        cachedSessions.removeAll(sessions);
                    }
                }
            }
        }).start();
    }

    private static boolean post(String endpoint, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            Logging.log(TAG, "Sent " + json + ", server answered " + status);
            // Only statuses 200 through 299 count as accepted; any other, such as 500, keeps the
            // sessions cached.
            return status >= 200 && status < 300;
        } catch (IOException e) {
            Logging.logError(TAG, "Could not send the cached sessions; they stay cached.", e);
            return false;
        } finally {
            if (connection != null) {
                // disconnect runs after success and after failure alike.
                connection.disconnect();
            }
        }
    }
}
