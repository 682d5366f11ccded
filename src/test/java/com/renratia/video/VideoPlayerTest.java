/*
 * Robolectric tests for VideoPlayer, which lays a TextureView overlay over the Unity activity,
 * pauses Unity while it plays, and on ending removes the overlay, resumes Unity and calls its
 * listener. A video comes either from internal storage or from assets/ inside the main expansion
 * file, which is copied into filesDir first. play() registers shadow media info for the expected
 * file and fires the surface callback by hand. It then sets the decoded size to 1600x900, so
 * scaling can be read from the layout params. Failure cases must still end the overlay and resume
 * Unity: no file, a data source that throws, and a damaged zip entry.
 */
package com.renratia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.renratia.R;
import com.renratia.UnityLog;
import com.renratia.tocacars.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    /**
     * Every MediaPlayer created during a test, in creation order, collected by the shadow create
     * listener.
     */
    private final List<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();
    /**
     * One entry per listener call, so a double finish would show as two.
     */
    private final List<String> finished = new ArrayList<String>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayers.add(player));
        UnityLog.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextureView play(VideoPlayerProperties properties, File expectedFile) {
        // A 5000 ms clip with no preparation delay, keyed to the path the player is expected to
        // open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(expectedFile.getPath())),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        VideoPlayer videoPlayer = new VideoPlayer();
        videoPlayer.setVideoPlayerListener(() -> finished.add("finished"));
        videoPlayer.init(activity, properties, null);
        idle();
        TextureView surface = activity.findViewById(R.id.video_texture_surface);
        // Robolectric creates no real surface, so availability is reported by hand at 320x470.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        if (!mediaPlayers.isEmpty()) {
            // Set only if a player was created; 1600x900 is 16:9, and idle runs whatever that
            // triggers.
            ReflectionHelpers.setField(shadowOf(mediaPlayers.get(0)), "videoWidth", 1600);
            ReflectionHelpers.setField(shadowOf(mediaPlayers.get(0)), "videoHeight", 900);
            idle();
        }
        return surface;
    }

    private void assertOverlayEndedAndUnityResumed() {
        idle();
        // The overlay container is gone, Unity was paused and resumed once, and the listener ran
        // once.
        assertNull(activity.findViewById(R.id.video_texture_container));
        assertEquals(List.of("pause()", "resume()"), UnityLog.calls());
        assertEquals(List.of("finished"), finished);
    }

    @Test
    public void videoFromInternalStorageFitsPausesWithTheActivityAndClosesOnFinish() throws Exception {
        File movie = new File(activity.getFilesDir(), "intro.mp4");
        Files.write(movie.toPath(), new byte[]{0});

        TextureView surface = play(new VideoPlayerProperties.Builder("intro.mp4").closeOnFinish(true).build(), movie);
        MediaPlayer mediaPlayer = mediaPlayers.get(0);
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(List.of("pause()"), UnityLog.calls());
        RelativeLayout.LayoutParams size = (RelativeLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(320, size.width);
        // Fit scaling: width limits, 320 / 1600 = 0.2, so 1600x900 becomes 320x180.
        assertEquals(180, size.height);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of playback, pausing the activity pauses the video and resuming
        // restarts it.
        controller.pause();
        assertFalse(mediaPlayer.isPlaying());
        controller.resume();
        assertTrue(mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mediaPlayer.pause();
        surface.getSurfaceTextureListener().onSurfaceTextureSizeChanged(new SurfaceTexture(0), 470, 320);
        idle();
        // Two seconds plus one more gives 3000 ms; the size change while paused leaves that
        // position unchanged.
        assertEquals(3000, mediaPlayer.getCurrentPosition());

        // Six more seconds passes the 5000 ms end; with closeOnFinish the overlay is gone and the
        // listener ran once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(activity.findViewById(R.id.video_texture_container));
        assertEquals(List.of("finished"), finished);
    }

    @Test
    public void videoFromTheExpansionFileFillsAndClosesByItsButtonWithItsControls() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia");
        obbDir.mkdirs();
        // A main expansion file holding a three-byte assets/outro.mp4 on mounted external storage.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obbDir, "main.1.com.renratia.obb")))) {
            zip.putNextEntry(new ZipEntry("assets/outro.mp4"));
            zip.write(new byte[]{1, 2, 3});
        }
        // Where the player is expected to copy the video before opening it.
        File copy = new File(activity.getFilesDir(), "outro.mp4");

        TextureView surface = play(new VideoPlayerProperties.Builder("outro.mp4").showCloseButton(true).showUi(true)
                .aspectFit(VideoPlayerProperties.AspectRatio.ASPECT_FILL.ordinal() + 1).build(), copy);
        assertTrue(mediaPlayers.get(0).isPlaying());
        // All three bytes were copied out of the zip.
        assertEquals(3, Files.readAllBytes(copy.toPath()).length);
        RelativeLayout.LayoutParams size = (RelativeLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(835, size.width);
        assertEquals(470, size.height);
        // Fill scaling: height limits, 470 / 900, so 1600 wide becomes 835 and the left margin
        // (320 - 835) / 2 = -257 centres the overflow.
        assertEquals(-257, size.leftMargin);

        activity.findViewById(R.id.video_texture_close).performClick();
        assertOverlayEndedAndUnityResumed();
    }

    @Test
    public void missingOrBrokenVideoEndsTheOverlayAndResumesUnity() throws Exception {
        play(new VideoPlayerProperties.Builder("missing.mp4").build(), new File("missing.mp4"));

        // No file anywhere, so no MediaPlayer is created, yet the overlay still ends.
        assertTrue(mediaPlayers.isEmpty());
        assertOverlayEndedAndUnityResumed();

        File unreadable = new File(activity.getFilesDir(), "broken.mp4");
        Files.write(unreadable.toPath(), new byte[]{0});
        // Setting this data source makes the shadow player throw.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(unreadable.getPath())), new IOException("unreadable"));
        // Reset so the next check sees only this attempt.
        UnityLog.clear();
        finished.clear();
        play(new VideoPlayerProperties.Builder("broken.mp4").build(), unreadable);
        assertOverlayEndedAndUnityResumed();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia/main.1.com.renratia.obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("assets/cut.mp4"));
            zip.write(new byte[4096]);
        }
        try (RandomAccessFile damaged = new RandomAccessFile(obb, "rw")) {
            // A zip local header is 30 bytes followed by the entry name, so this overwrites the
            // first four bytes of the entry's compressed data and reading it fails.
            damaged.seek(30 + "assets/cut.mp4".length());
            damaged.write(new byte[]{-1, -1, -1, -1});
        }
        UnityLog.clear();
        finished.clear();
        play(new VideoPlayerProperties.Builder("cut.mp4").build(), new File("cut.mp4"));
        assertOverlayEndedAndUnityResumed();
        // A failed extraction leaves no partial copy behind.
        assertFalse(new File(activity.getFilesDir(), "cut.mp4").exists());
    }

    @Test
    public void backEndsTheOverlay() {
        // No media info and no surface callback, so only the overlay's own lifecycle is exercised.
        new VideoPlayer().init(activity, new VideoPlayerProperties.Builder("intro.mp4").build(), null);
        idle();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();

        assertNull(activity.findViewById(R.id.video_texture_container));
        assertEquals(List.of("pause()", "resume()"), UnityLog.calls());
    }
}
