package com.renratia.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ScreenOrientationManager;

/**
 * Plays one video, given as a URI string in the launching intent, in a full-screen VideoView that
 * starts as soon as the media is prepared.
 */
public class VideoActivity extends Activity implements SessionTrackedActivity {

    public static final String EXTRA_URL = "com.renratia.video.url";
    private FrameLayout videoHolder;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ScreenOrientationManager.setScreenOrientation(this);
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        videoHolder = new FrameLayout(this);
        videoHolder.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));

        videoView = new VideoView(this);
        videoView.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                ));
        videoHolder.addView(videoView);
        setContentView(videoHolder);
        videoView.requestFocus();

        // The launching intent must carry EXTRA_URL: with no extras at all, getExtras returns null
        // and this line throws.
        Uri videoUri = Uri.parse(getIntent().getExtras().getString(EXTRA_URL));
        videoView.setVideoURI(videoUri);
        // Playback starts only once the media is prepared, so start is not called on an unloaded
        // video.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
