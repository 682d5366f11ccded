/*
 * Plays a single video on a TextureView that it adds to the activity's view tree, and pauses the
 * Unity side while the video shows. init builds the views, colours the container and curtain,
 * wires the close triggers, and registers with the Unity interface for back, UI and lifecycle
 * callbacks. The surface listener then calls prepareAndStartVideoPlayer once a texture exists. The
 * file comes from an absolute path, or it is copied out of the APK assets or the expansion zip
 * into internal storage. Each close route ends in destroy, which releases the player, unregisters,
 * removes the view, resumes Unity and notifies the listener.
 */
package com.renratia.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.R;
import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.utils.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.renratia.Logging.log;
import static com.renratia.Logging.logError;
import static com.renratia.Logging.logWarning;

public class VideoPlayer
        implements RenraTiaUnityInterface.BackButtonListener, RenraTiaUnityInterface.UIChangeListener, RenraTiaUnityInterface.LifecycleEventListener {

    /**
     * Used only by logTime to stamp messages with wall-clock time down to milliseconds.
     */
    private static final DateFormat logFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private static final String TAG = VideoPlayer.class.getSimpleName();
    private Activity mContext;
    private RenraTiaUnityInterface unityInterface;
    /**
     * Set to true only at the end of destroy and never reset, so one instance plays at most one
     * video.
     */
    private boolean finished = false;
    /**
     * Set by the activity lifecycle callbacks and read by onSurfaceTextureSizeChanged, so a size
     * change during a pause does not restart playback.
     */
    private boolean activityPaused = false;
    private MediaPlayer mMediaPlayer;
    private MediaController mMediaController;
    private TextureView mSurface;
    /**
     * The Surface handed to the player is kept so it can be released when
     * prepareAndStartVideoPlayer swaps in a newer one.
     */
    private Surface mVideoSurface;
    private ViewGroup mVideoRootContainer;
    private ImageButton mCloseButton;
    private View mInputReceiver;
    private View mSurfaceCurtain;
    /**
     * Updated by the buffering listener and reported to the media controller through
     * getBufferPercentage.
     */
    private int mBufferPercentage = 0;
    /**
     * Set only when the activity pauses while the video is playing, so onActivityResume restarts
     * only what was actually playing.
     */
    private boolean shouldPlayAtResume = false;
    /**
     * Position in milliseconds captured at activity pause; -1 means no saved position, and the
     * resume paths seek only when it is above 0.
     */
    private int pausedPosition = -1;
    private VideoPlayerProperties mProps;
    private VideoPlayerListener listener;


    /**
     * Must run before the surface can become available, because the TextureView listener that
     * starts playback is attached here. Unity is paused here and resumed only in destroy, so each
     * init has to be balanced by one of the close routes.
     */
    public void init(Activity context, VideoPlayerProperties properties, @Nullable ViewGroup root) {

        mContext = context;
        mProps = properties;

        // May be null, and every later use is guarded, so the player still works without the Unity
        // callbacks.
        unityInterface = RenraTiaUnityInterface.getInstanceFromActivity(mContext);

        log(TAG, "go()");
        if (unityInterface != null) {
            unityInterface.setBackButtonListener(this);
            unityInterface.addUIChangeListener(this);
            unityInterface.addLifecycleEventListener(this);
        }
        mVideoRootContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.activity_texture_video, root);

        mSurfaceCurtain = mVideoRootContainer.findViewById(R.id.video_texture_surface_curtain);
        mSurface = (TextureView) mVideoRootContainer.findViewById(R.id.video_texture_surface);
        mSurface.setSurfaceTextureListener(new TBSurfaceTextureListener());

        mCloseButton = (ImageButton) mVideoRootContainer.findViewById(R.id.video_texture_close);

        log(TAG, "Setting background colors. Bg r: " + mProps.red + ", g: " + mProps.green + ", b: " + mProps.blue + ", a: " + mProps.alpha);

        // Container and curtain get the same colour from the 0..1 float props, so the curtain
        // blends into the background until the video is shown.
        mVideoRootContainer.findViewById(R.id.video_texture_container).setBackgroundColor(
                Color.argb(colorFromFloat(mProps.alpha),
                        colorFromFloat(mProps.red),
                        colorFromFloat(mProps.green),
                        colorFromFloat(mProps.blue)));

        mSurfaceCurtain.setBackgroundColor(Color.argb(
                colorFromFloat(mProps.alpha),
                colorFromFloat(mProps.red),
                colorFromFloat(mProps.green),
                colorFromFloat(mProps.blue)
        ));

        // With the close button hidden, the view is GONE rather than invisible, so it takes no
        // layout space.
        if (mProps.showCloseButton) {
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFinished();
                }
            });
        } else {
            mCloseButton.setVisibility(View.GONE);
        }

        pauseUnity();

        // The touch receiver is always made visible so it can take key events. It only closes on
        // tap when closeOnClick is set.
        mInputReceiver = mVideoRootContainer.findViewById(R.id.video_texture_touchreceiver);
        mInputReceiver.setVisibility(View.VISIBLE);

        if (mProps.closeOnClick) {
            log(TAG, "close on click = true -> using touchReceiver layer");
            mInputReceiver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log(TAG, "touchReceiver.onClick()");
                    onFinished();
                }
            });
        }

        mInputReceiver.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                log(TAG, "Input receiver received key event.");
                boolean handled = false;
                // Acting only on ACTION_UP makes one back press close the player once, not once
                // for the down event and again for the up event.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    log(TAG, "InputReceiver received onKey() -> ");
                    onFinished();
                    handled = true;
                }
                return handled;
            }
        });

        // The view is attached on the UI thread because init may be called from another thread.
        // The log below can run before the view is actually added.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                getRootContainer().addView(mVideoRootContainer);
            }
        });


        log(TAG, "View added.");
    }

    public void onPause() {
        log(TAG, "onPause()");
    }

    public void onResume() {
        log(TAG, "onResume()");
    }


    /**
     * The curtain covers the surface until the first frame would be visible. Every start path
     * hides it right after calling start.
     */
    public void toggleCurtain(boolean show) {
        if (show) {
            log(TAG, "Showing curtain");
            mSurfaceCurtain.setVisibility(View.VISIBLE);
        } else {
            log(TAG, "Hiding curtain");
            mSurfaceCurtain.setVisibility(View.GONE);
        }
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Tears everything down in an order that matters: the view is removed and Unity resumed while
     * mContext is still set. getRootContainer and resumeUnity both need it, and resumeUnity does
     * nothing once mContext is null. The listener is told last, after all state is cleared.
     */
    private void destroy() {
        log(TAG, "destroy() -> Resuming unity and stopping media player");

        if (mMediaController != null) {
            mMediaController.hide();
        }

        // stop is called only while playing; release frees the native player in either case.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }

        if (mSurface != null) {
            // Removing the texture listener keeps later surface callbacks from reaching
            // prepareAndStartVideoPlayer with a released player.
            mSurface.setSurfaceTextureListener(null);
        }

        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
        }

        // Unregisters from all three callback sets that init registered, so the Unity side stops
        // calling into this instance.
        if (unityInterface != null) {
            unityInterface.setBackButtonListener(null);
            unityInterface.removeUIChangeListener(this);
            unityInterface.removeLifecycleEventListener(this);
        }

        log(TAG, "destroy() -> Removing view!");
        getRootContainer().removeView(mVideoRootContainer);
        getRootContainer().requestLayout();
        resumeUnity();

        mMediaPlayer = null;
        mMediaController = null;
        mSurface = null;
        mSurfaceCurtain = null;
        mCloseButton = null;
        mVideoRootContainer = null;
        mInputReceiver = null;
        mBufferPercentage = 0;
        finished = true;
        mContext = null;

        if (listener != null) {
            listener.onVideoFinished();
        }
    }

    private void pauseUnity() {
        if (unityInterface != null && mContext != null) {
            unityInterface.pauseUnity(mContext);
        }
    }

    private void resumeUnity() {
        if (unityInterface != null && mContext != null) {
            unityInterface.resumeUnity(mContext);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Walks down from the content view to its leaf view and returns that leaf's parent. This is
     * the ViewGroup the video layout is added to and later removed from.
     */
    private ViewGroup getRootContainer() {
        ViewGroup root = (ViewGroup) mContext.findViewById(android.R.id.content);
        View topMostView = ViewUtil.getLeafView(root);
        return (ViewGroup) topMostView.getParent();
    }

    public void onFinished() {
        destroy();
    }

    /**
     * Errors take the same path as a normal close, so the listener gets onVideoFinished in both
     * cases.
     */
    public void onError() {
        destroy();
    }

    /**
     * Maps a 0..1 channel to 0..255 by truncating. For example, 0.5 gives 127, because 127.5 is
     * cut down to 127.
     */
    private int colorFromFloat(float c) {
        return (int) (255 * c);
    }

    /**
     * Runs on each surface arrival or size change. An existing player only gets the new surface
     * and is resumed, while a missing player is created, configured and started. Any failure to
     * find or open the file ends in destroy.
     */
    private void prepareAndStartVideoPlayer(final Surface surface) {
        log(TAG, "prepareAndStartVideoPlayer() -> called.");
        if (mMediaPlayer != null) {
            log(TAG, "prepareAndStartVideoPlayer() -> mMediaPlayer is not null. probably ready to play. Paused position: " + pausedPosition + ", file length: " + mMediaPlayer.getDuration());
            // The player switches to the new surface before the old Surface is released, so it
            // never draws to a freed one.
            mMediaPlayer.setSurface(surface);
            mVideoSurface.release();
            mVideoSurface = surface;

            // Resumes from the saved pause position only when it lies inside the video. The start
            // waits for the seek to complete, so no frames from the old position show, and the
            // one-shot seek listener is then removed.
            if (pausedPosition > 0 && mMediaPlayer.getDuration() > pausedPosition) {
                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        mp.start();
                        logTime("MediaPlayer.onSeekComplete");
                        mMediaPlayer.setOnSeekCompleteListener(null);
                        toggleCurtain(false);
                    }
                });
                mMediaPlayer.seekTo(pausedPosition);
            } else {
                logTime("MediaPlayer not null and starting....");
                mMediaPlayer.start();
                toggleCurtain(false);
            }

        } else {

            log(TAG, "prepareAndStartVideoPlayer() -> MediaPlayer is null, creating new....");
            // With isAbsolutePath, movieUri is parsed directly as a Uri. Otherwise it is treated
            // as an asset name and resolved to a copied file in internal storage.
            if (mProps.isAbsolutePath) {

                log(TAG, "Treating " + mProps.movieUri + " as an absolute path.");
                mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));

            } else {

                String path = getFilePathFromAssets(mProps.movieUri);

                // If the asset cannot be found, movieUri is tried as a plain file path. Only when
                // that file also does not exist does the player close.
                if (path == null) {
                    logError(TAG, "prepareAndStartVideoPlayer() -> Failed to get file path from assets for file: " + mProps.movieUri);

                    //try using the movieUri as an absolute path
                    File f = new File(mProps.movieUri);
                    if (!f.exists()) {
                        logError(TAG, "And path is not absolute");
                        destroy();
                        return;
                    } else {
                        logWarning(TAG, "prepareAndStartVideoPlayer() -> Using path " + mProps.movieUri + " as absolute path. Please update referencing call to add correct prop.");
                        mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
                    }

                } else {
                    log(TAG, "prepareAndStartVideoPlayer() -> Setting video uri to " + path);
                    mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(path));
                }
            }
            // MediaPlayer.create returns null when it cannot open the source, so that case closes
            // the player as well.
            if (mMediaPlayer == null) {
                destroy();
                return;
            }
            mMediaPlayer.setSurface(surface);
            mVideoSurface = surface;

            // The media controller is created only when showUi is set. Code that touches it later
            // checks for null.
            if (mProps.showUi) {
                mMediaController = new TBMediaController(mContext);
                mMediaController.setAnchorView(mSurface);
                mMediaController.setMediaPlayer(new TBMediaPlayerControl());
            }

            // For example, a startPos of 3 seeks to 3000 ms. A value of 0 or less leaves playback
            // at the beginning.
            if (mProps.startPos > 0) {
                // startPos is given in seconds
                mMediaPlayer.seekTo(mProps.startPos * 1000);
            }

            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    mBufferPercentage = percent;
                }
            });
            
            // Sizes the TextureView from the video and display dimensions according to the aspect
            // mode, then starts playback and hides the curtain.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {

                    log(TAG, "onPrepared()");
                    logTime("MediaPlayer.onPrepared()");
                    // Enabling the controller is posted as a separate message instead of being
                    // done inside this callback.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            log(TAG, "onPrepared() -> enabling media controller");
                            if (mMediaController != null) {
                                mMediaController.setEnabled(true);
                            }
                        }
                    });

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
                    float vidwidth = mp.getVideoWidth();
                    float vidheight = mp.getVideoHeight();
                    float screenwidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
                    float screenheight = mContext.getWindowManager().getDefaultDisplay().getHeight();
                    float vidproportion = vidwidth / vidheight;
                    float screenproportion = screenwidth / screenheight;

                    // Fit scales to the limiting screen edge. On a 1920x1080 screen, a 640x480
                    // video (ratio 1.333 against 1.777) gets width 1.333*1080=1440 and height
                    // 1080. A 2000x800 video (ratio 2.5) gets width 1920 and height 1920/2.5=768.
                    if (mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FIT) {
                        log(TAG, "onPrepared() -> AspectFit. Screen w: " + screenwidth + ", h: " + screenheight +". Video w: "+vidwidth+", h: "+vidheight);
                        if (vidproportion > screenproportion) {
                            lp.width = (int) screenwidth;
                            lp.height = (int) (screenwidth / vidproportion);
                        } else {
                            lp.width = (int) (vidproportion * screenheight);
                            lp.height = (int) screenheight;
                        }
                    } else if (mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FILL) {

                        // Fill scales by the larger ratio so both edges cover the screen. On a
                        // 1920x1080 screen, a 640x480 video gets wRatio 3 and hRatio 2.25, so
                        // ratio 3 and size 1920x1440. The 360 px of overflow gives a vertical
                        // margin of -180 and a horizontal margin of 0.
                        float wRatio = screenwidth /vidwidth;
                        float hRatio = screenheight /vidheight;

                        float ratio = Math.max(wRatio, hRatio);

                        float w = vidwidth * ratio;
                        float h = vidheight * ratio;
                        
                        // negative margins center the overflowing video on screen
                        int hMargin = 0 - (w - screenwidth > 0 ? (int)((w - screenwidth)/2f) : 0);

                        int vMargin = 0 - (h - screenheight > 0 ? (int)((h - screenheight)/2f) : 0);
                        
                        
                        log(TAG, String.format("onPrepared() -> AspectFill. Screen w: %s, h: %s. Video w: %s, h: %s. wRatio: %s, hRatio: %s, Ratio: %s. Set w: %s, h: %s, Margins horizontal: %s, vertical: %s", 
                                screenwidth, 
                                screenheight, 
                                vidwidth, 
                                vidheight, 
                                wRatio, 
                                hRatio, 
                                ratio, 
                                w, 
                                h, 
                                hMargin,
                                vMargin));

                        lp.width = (int)w;
                        lp.height = (int)h;
                        
                        // Margins are set only when something overflows. Otherwise the layout's
                        // own margins stay as they are.
                        if(hMargin < 0 || vMargin < 0) {
                            log(TAG, "onPrepared() -> Setting negative margins on surface");
                            lp.setMargins(hMargin, vMargin, hMargin, vMargin);

                        }
                        
                    } else {
                        // Any other aspect mode uses the same sizing as fit.
                        if (vidproportion > screenproportion) {
                            lp.width = (int) screenwidth;
                            lp.height = (int) (screenwidth / vidproportion);
                        } else {
                            lp.width = (int) (vidproportion * screenheight);
                            lp.height = (int) screenheight;
                        }
                    }
                    log(TAG, "onPrepared() -> Video Layout size set to: width: " + lp.width + ", height: " + lp.height + ". Margins. l: "+lp.leftMargin+", t: "+lp.topMargin+", r: "+lp.rightMargin+", b: "+lp.bottomMargin+".");
                    mSurface.setLayoutParams(lp);
                    logTime("onPrepared() -> Recalculating layout.");

                    mp.start();
                    toggleCurtain(false);
                }
            });
            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    log(TAG, "onVideoSizeChangedListener(mp, " + width + ", " + height + ")");

                }
            });

            // Without closeOnFinish, the player stays open on its last frame after the video ends
            // and must be closed another way.
            if (mProps.closeOnFinish) {
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        onFinished();
                    }
                });
            }

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    private void logTime(String msg) {
        log(TAG, String.format("TimeLog: %s -> %s", logFormat.format(new Date()), msg));
    }

    /**
     * Shows the controller for 5000 ms only when taps are not used for closing. It returns false,
     * so the touch is not consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!mProps.closeOnClick) {
            if (mMediaController != null) {
                mMediaController.show(5 * 1000);
            }
        }

        return false;
    }

    /**
     * Resolves an asset name to a file under internal storage and reuses a copy left by an earlier
     * run. It tries the APK assets first, then the expansion zip, and returns null if neither
     * produced the file. The exists checks can be trusted because copyVideo deletes partial output
     * on failure.
     */
    private String getFilePathFromAssets(String filename) {
        String path = mContext.getFilesDir().getAbsolutePath() + "/" + filename;

        File video = new File(path);
        if (video.exists()) {
            log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
            path = video.getAbsolutePath();
        } else {
            log(TAG, "Trying to copy file from assets to internal storage.");
            copyFileFromAssets(path, filename);
            video = new File(path);
            if (video.exists()) {//the file existed in assets
                log(TAG, "File copied to internal storage. Returning " + video.getAbsolutePath() + " for playing the file.");
                path = video.getAbsolutePath();

            } else {//the file did not exist in assets, try expansion files

                log(TAG, "Trying to copy file from expansion file to internal storage.");
                copyFileFromExpansionFile(path, filename);
                video = new File(path);
                if (video.exists()) {
                    path = video.getAbsolutePath();
                } else {
                    log(TAG, "Failed to find video file.");
                    path = null;
                }
            }
        }

        return path;
    }

    /**
     * Any exception, including an asset that does not exist, is only logged. The caller detects
     * failure by checking whether the target file exists afterwards.
     */
    private void copyFileFromAssets(String path, String filename) {
        InputStream input = null;
        try {
            input = mContext.getAssets().open(filename);
            copyVideo(input, path);
        } catch (Exception e) {
            logError(TAG, "Exception while copying video file from assets.", e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the main expansion zip for the app's current version code, with 0 for the patch
     * version. Entries are looked up under an "assets/" prefix, so "intro.mp4" is read as
     * "assets/intro.mp4".
     */
    private void copyFileFromExpansionFile(String path, String filename) {
        InputStream input = null;
        int versionCode = getVersionCode();

        ZipResourceFile expansionFile = null;
        try {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, versionCode, 0);
        } catch (IOException ex) {
            logError(TAG, "Exception while trying to get the expansion file.", ex);

        }

        // A missing or unreadable expansion file produces no copy. The caller then returns null.
        if (expansionFile != null) {
            try {

                input = expansionFile.getInputStream("assets/" + filename);
                copyVideo(input, path);

            } catch (IOException e) {
                logError(TAG, "Exception while trying to read " + filename + " from expansion file.", e);

            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * This copies in 1 KB chunks and returns true only if the whole stream was written and
     * flushed; otherwise the partial file is deleted. Both streams are closed here, so callers
     * closing input again is harmless.
     */
    private boolean copyVideo(InputStream input, String destPath) {
        BufferedOutputStream output = null;
        boolean result = false;

        try {
            output = new BufferedOutputStream(new FileOutputStream(new File(destPath)));
            log(TAG, "Created fileoutputstream for video.");
            int count = 0;
            byte[] data = new byte[1024];
            // read returns -1 at end of stream, and each chunk writes only the count of bytes
            // actually read.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            result = true;
        } catch (IOException ioe) {
            log(TAG, "An exception occurred while copying file. " + ioe.getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }

            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
        }

        if (!result) {
            new File(destPath).delete();
        }
        return result;
    }

    /**
     * Returns 0 if the package info lookup throws. That value is then passed to the expansion
     * lookup.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception nnfe) {
        }

        return versionCode;
    }

    /**
     * Returning true marks the back press as handled here, after the player has closed.
     */
    @Override
    public boolean onBackButtonPressed() {
        log(TAG, "onBackButtonPressed() -> Received backbutton click from RenraTiaNativeActivity:");
        onFinished();
        return true;
    }

    @Override
    public void uiChanged(int visibility) {
        log(TAG, "uiChanged");
    }

    /**
     * Forwards the new configuration to the surface and requests a fresh layout and redraw. It
     * does nothing after destroy has cleared the surface.
     */
    @Override
    public void configurationChanged(Configuration newConfig) {
        log(TAG, "configurationChanged. Surface: " + (mSurface == null ? "null" : "exists"));

        if (mSurface != null) {
            mSurface.dispatchConfigurationChanged(newConfig);
            mSurface.requestLayout();
            mSurface.invalidate();
        }
    }

    /**
     * Restarts only playback that onActivityPause stopped. It seeks back to the saved position
     * when one exists, then clears that position so later surface swaps do not seek again.
     */
    @Override
    public void onActivityResume() {
        log(TAG, "onActivityResume()");
        if (shouldPlayAtResume) {
            shouldPlayAtResume = false;
            if (pausedPosition > 0) {
                mMediaPlayer.seekTo(pausedPosition);
            }
            pausedPosition = -1;
            mMediaPlayer.start();
        }
        activityPaused = false;
    }

    @Override
    public void onActivityPause() {
        log(TAG, "onActivityPause()");
        activityPaused = true;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            shouldPlayAtResume = true;
            pausedPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
        }
    }

    /**
     * Destroying the activity closes the player like any other close route, so the listener is
     * still notified.
     */
    @Override
    public void onActivityDestroy() {
        log(TAG, "onActivityDestroy()");
        onFinished();
    }

    /**
     * Gets one call when destroy finishes, whether the video ended, was closed or failed.
     */
    public interface VideoPlayerListener {
        void onVideoFinished();
    }


    private class TBMediaController extends MediaController {
        public TBMediaController(Context context) {
            super(context);
        }

        /**
         * Logs the action and passes every key event on unchanged to the default controller
         * handling.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            log(TAG, "MediaController.dispatchKeyEvent. Event action: " + event.getAction());
            if (event.getAction() == 4) {
                log(TAG, "MediaController received back button event.");
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Connects the controller's buttons and seek bar to mMediaPlayer. Only getAudioSessionId
     * checks for a null player, so the others assume destroy has not yet run.
     */
    private final class TBMediaPlayerControl implements MediaController.MediaPlayerControl {
        @Override
        public void start() {
            mMediaPlayer.start();
        }

        @Override
        public void pause() {
            mMediaPlayer.pause();
        }

        @Override
        public int getDuration() {
            return mMediaPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mMediaPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            mMediaPlayer.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            return mMediaPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return mBufferPercentage;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        /**
         * Seeking backward is allowed once playback has moved past 0 ms. Seeking forward is
         * allowed until the position reaches the duration.
         */
        @Override
        public boolean canSeekBackward() {
            return mMediaPlayer.getCurrentPosition() > 0;
        }

        @Override
        public boolean canSeekForward() {
            return mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration();
        }

        @Override
        public int getAudioSessionId() {
            return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
        }
    }


    private final class TBSurfaceTextureListener implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height) {
            log(TAG, "onSurfaceTextureAvailable(surface, " + width + ", " + height + ")");
            // Each new texture is wrapped in a fresh Surface. prepareAndStartVideoPlayer keeps it
            // and releases the one it replaces.
            prepareAndStartVideoPlayer(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            log(TAG, "onSurfaceTextureSizeChanged");
            // While the activity is paused, size changes are skipped so playback does not start in
            // the background. onActivityResume restarts it instead.
            if (!activityPaused) {
                prepareAndStartVideoPlayer(new Surface(surface));
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            log(TAG, "onSurfaceTextureDestroyed");
            // Returning false tells the TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }
}
