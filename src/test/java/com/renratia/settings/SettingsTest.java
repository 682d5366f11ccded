/*
 * Robolectric tests for two settings entry points: the static Settings.ShowSettings call that
 * starts TocaSettingsActivity, and the SettingsTile gear button laid over the Unity player. The
 * settings screen is checked by collecting the text of every TextView in its content view and by
 * walking its view tree by position rather than by id. The tile tests wait just over a second
 * before tapping and then count OnSettingsTap messages in UnityLog.
 */
package com.renratia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renratia.UnityLog;
import com.renratia.activity.TocaSettingsActivity;
import com.renratia.plugin.Settings;
import com.renratia.tocacars.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ShowSettings starts an activity from the Unity activity; Robolectric records the intent
     * without launching it, so the screen is built from that intent here.
     */
    private static TocaSettingsActivity showSettings(UnityPlayerActivity activity, String settings, String parentsUrl) {
        // The arguments show up as one summary line: 5.6f, "2.1", "on", "off" and "android" become
        // "Unity 5.6, growtool 2.1, sdk android, crosspromo on, analytics off".
        Settings.ShowSettings(settings, 5.6f, "2.1", "on", "off", "android", parentsUrl);
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(TocaSettingsActivity.class, started).setup().get();
    }

    /**
     * Depth-first walk collecting text in layout order; Button extends TextView, so button labels
     * are included too.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void showSettingsOpensTheScreenWithWhatItWasGiven() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        TocaSettingsActivity screen = showSettings(activity, "{\"music\":true,\"language\":\"sv\"}", "https://example.com/parents");

        List<String> shown = texts(screen.findViewById(android.R.id.content));
        // Each JSON key/value pair appears as its own "key: value" line.
        assertTrue(shown.contains("music: true"));
        assertTrue(shown.contains("language: sv"));
        assertTrue(shown.contains("Unity 5.6, growtool 2.1, sdk android, crosspromo on, analytics off"));

        // The layout is expected as content, then a scroll container, then a list of lines whose
        // last child is the parents button.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup lines = (ViewGroup) scroll.getChildAt(0);
        ((Button) lines.getChildAt(lines.getChildCount() - 1)).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The button opens the parents URL with ACTION_VIEW.
        assertEquals(Uri.parse("https://example.com/parents"), view.getData());

        // Settings that are not JSON and an empty parents URL leave only the summary line: no
        // setting lines and no button label.
        screen = showSettings(activity, "not json", "");
        assertEquals(List.of("Unity 5.6, growtool 2.1, sdk android, crosspromo on, analytics off"),
                texts(screen.findViewById(android.R.id.content)));
    }

    @Test
    public void tileShowsOverUnityAndSendsOneTapForTwoQuickTaps() throws Exception {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        SettingsTile tile = new SettingsTile(activity);
        tile.ShowSettingsTile();
        idle();
        // The tile is added as the second child of the Unity player.
        View gear = activity.getUnityPlayer().getChildAt(1);
        assertEquals(View.VISIBLE, gear.getVisibility());
        UnityLog.clear();

        // Two back-to-back clicks below give one OnSettingsTap, so a tap right after another is
        // dropped; waiting just over a second keeps the first tap clear of any such window.
        Thread.sleep(1100);
        gear.performClick();
        gear.performClick();
        assertEquals(List.of("TocaGrowTool, OnSettingsTap, OK"), UnityLog.messages());

        tile.HideSettingsTile();
        idle();
        // Hiding sets GONE rather than removing the view, so the same reference still answers.
        assertEquals(View.GONE, gear.getVisibility());
    }

    @Test
    public void disabledTileIsDimmedAndIgnoresTaps() throws Exception {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        SettingsTile tile = new SettingsTile(activity);
        tile.ShowSettingsTile();
        tile.setEnabled(false);
        idle();
        View gear = activity.getUnityPlayer().getChildAt(1);
        // A disabled tile is drawn at half alpha.
        assertEquals(0.5f, gear.getAlpha(), 0f);
        UnityLog.clear();

        Thread.sleep(1100);
        gear.performClick();
        // A tap after the wait still sends nothing while disabled.
        assertEquals(List.of(), UnityLog.messages());
    }
}
