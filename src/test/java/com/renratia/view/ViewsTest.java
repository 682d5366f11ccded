/*
 * Robolectric tests for three UI pieces: TocaToast's custom toast layout,
 * BackButtonInterceptorView's pre-IME back handling, and VideoActivity playing an intent URL in a
 * VideoView. The toast helper drains the main looper before reading the latest shadow toast, and
 * each check reads the message, icon and duration from that view.
 */
package com.renratia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.renratia.R;
import com.renratia.activity.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Shows "Saved!" as a long toast with the given icon and returns the view of the newest toast.
     */
    private static View toast(Activity activity, TocaToast.ToastIcon icon) {
        TocaToast.toastMessage(activity, "Saved!", icon, Toast.LENGTH_LONG);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getLatestToast().getView();
    }

    @Test
    public void toastShowsTheMessageInTheFontWithItsIcon() {
        Activity activity = Robolectric.setupActivity(Activity.class);

        View ok = toast(activity, TocaToast.ToastIcon.OK);
        TextView message = ok.findViewById(R.id.toca_toast_message);
        assertEquals("Saved!", message.getText().toString());
        // A custom typeface was applied rather than the default one.
        assertTrue(message.getTypeface() != null && message.getTypeface() != android.graphics.Typeface.DEFAULT);
        ImageView icon = ok.findViewById(R.id.toca_toast_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The resource the drawable was created from tells which icon was set.
        assertEquals(R.drawable.toast_ok, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The requested length is passed through to the toast.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        ImageView failIcon = toast(activity, TocaToast.ToastIcon.FAIL).findViewById(R.id.toca_toast_icon);
        assertEquals(R.drawable.toast_fail, shadowOf(failIcon.getDrawable()).getCreatedFromResId());

        // NONE hides the icon with GONE rather than showing an empty image.
        assertEquals(View.GONE, toast(activity, TocaToast.ToastIcon.NONE).findViewById(R.id.toca_toast_icon).getVisibility());
    }

    @Test
    public void backButtonInterceptorHandsBackToItsListenerOnly() {
        // Built on the application context; keys are dispatched to it directly, so no window is
        // needed.
        BackButtonInterceptorView view = new BackButtonInterceptorView(RuntimeEnvironment.getApplication());
        final List<String> clicks = new ArrayList<String>();
        view.setIMEBackButtonListener(new BackButtonInterceptorView.IMEBackButtonListener() {
            public void onBackButtonClicked() {
                clicks.add("back");
            }
        });

        // Both halves of the back press are consumed before the IME sees them.
        assertTrue(view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // A non-back key through normal dispatch is not consumed.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // The down and up together produced one listener call.
        assertEquals(List.of("back"), clicks);
    }

    @Test
    public void videoActivityPlaysItsUrlFullScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra(VideoActivity.EXTRA_URL, "file:///sdcard/intro.mp4");
        // The URL reaches the activity only through EXTRA_URL.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();

        // Content holds one container whose first child is the VideoView.
        ViewGroup holder = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        VideoView videoView = (VideoView) holder.getChildAt(0);
        assertEquals("file:///sdcard/intro.mp4", shadowOf(videoView).getVideoURIString());
        // Full sensor orientation, so the video can turn with the device.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertNotNull(shadowOf(videoView).getOnPreparedListener());
        // Preparation is simulated with a null player; playback starts from this callback.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        assertTrue(videoView.isPlaying());
    }
}
