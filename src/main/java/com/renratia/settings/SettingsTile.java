/*
 * Shows a settings icon as an overlay in the top-right corner of the running Unity activity and
 * reports taps on it to Unity through UnityMessenger. The image view is built once, on the UI
 * thread, the first time ShowSettingsTile runs. Later show and hide calls only switch its
 * visibility between VISIBLE and GONE. The tile registers for lifecycle events with the activity's
 * RenraTiaUnityInterface, so a resume makes it lay itself out again.
 */
package com.renratia.settings;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.Tile;
import com.unity3d.player.UnityPlayer;

public class SettingsTile extends Tile implements RenraTiaUnityInterface.LifecycleEventListener {

    private static final String TAG = SettingsTile.class.getSimpleName();
    boolean clickable = true;
    /**
     * Time of the last accepted tap in milliseconds. It starts at construction time, so taps in
     * the first second after the tile is created are dropped as well.
     */
    private long lastClick = System.currentTimeMillis();
    private String url;

    public SettingsTile(Activity activity) {
        // The activity comes from UnityPlayer.currentActivity, and init below uses it to find the
        // interface the listener is registered with.
        this.activity = UnityPlayer.currentActivity;
        this.url = null;
        init();
    }

    private void init() {

        // If no interface is found for the activity, no listener is added and the tile gets no
        // lifecycle callbacks from it.
        RenraTiaUnityInterface unityInterface = RenraTiaUnityInterface.getInstanceFromActivity(activity);
        if (unityInterface != null) {
            unityInterface.addLifecycleEventListener(this);
        }
    }

    public void ShowSettingsTile() {
        Logging.log(TAG, "SettingsTile.ShowSettingsTile(): ShowSettingsTile called.");

        // Checked on the calling thread before the work is posted to the UI thread, so a second
        // call while the tile is visible does nothing.
        if(!activityIsAlive || tileIsVisible()) {
            // Log why we could not execute the method.
            logState(TAG);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Logging.log(TAG, "SettingsTile.ShowSettingsTile(): Adding tile to root view.");

                // Built only once; after a hide the same view is reused and just made visible
                // again.
                if (tile == null) {

                    Logging.log(TAG, "SettingsTile.ShowSettingsTile(): Initializing tile: " + url);
                    tile = new ImageView(activity);
                    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // applyDimension turns dp into pixels for this screen and the cast truncates;
                    // at density 2.0 the margin is 20 px and the padding below is 8 px.
                    final int spaceDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
                    tlp.setMargins(spaceDp, spaceDp, spaceDp, spaceDp);
                    tlp.gravity = Gravity.RIGHT | Gravity.TOP;
                    tile.setLayoutParams(tlp);

                    final int spaceDpPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics());
                    tile.setPadding(spaceDpPadding, spaceDpPadding, spaceDpPadding, spaceDpPadding);
                    tile.setScaleType(ImageView.ScaleType.CENTER);
                    tile.setBackgroundColor(Color.TRANSPARENT);
                    tile.setImageResource(R.drawable.settings);

                    tile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Ignore clicks within one second of lastClick
                            if (System.currentTimeMillis() - lastClick < 1000) {
                                return;
                            }
                            // Taps on a disabled tile are dropped without moving lastClick, so
                            // they do not restart the one-second window.
                            if (!isEnabled) {
                                Logging.log(TAG, "Tile not enabled, ignoring click.");
                                return;
                            }
                            Logging.log(TAG, "SettingsTile clicked!");
                            // Only an accepted tap updates lastClick, which starts the next
                            // one-second window.
                            lastClick = System.currentTimeMillis();
                            UnityMessenger.sendMessage("TocaGrowTool", "OnSettingsTap", "OK");
                        }
                    });

                    // The tile becomes another child of the parent of the leaf view that ViewUtil
                    // finds under the content root.
                    ViewGroup mainView = (ViewGroup) activity.findViewById(android.R.id.content);
                    View targetView = ViewUtil.getLeafView(mainView);
                    Logging.log(TAG, "Fetched leaf view");
                    ViewGroup parent = (ViewGroup) targetView.getParent();
                    parent.addView(tile);
                    Logging.log(TAG, "Tile added to tileContainer.");

                }
                tile.setVisibility(View.VISIBLE);
                Logging.log(TAG, "Settings tile. Calling animate. Current dimensions h: " + tile.getHeight() + ", w: " + tile.getWidth());
            }
        });
    }

    public void HideSettingsTile() {
        Logging.log(TAG, "HideSettingsTile called.");

        // Returns at once when activityIsAlive is false or the tile is not visible, so no UI work
        // is posted.
        if(!activityIsAlive || !tileIsVisible()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Logging.log(TAG, "Hiding Settingstile on UI Thread.");
                // GONE keeps the view attached, so ShowSettingsTile can show it again without
                // rebuilding it.
                tile.setVisibility(View.GONE);
            }
        });
    }

    private void relayout() {
        // There is nothing to lay out if the tile was never built or is fully transparent.
        if (tile == null || tile.getAlpha() <= 0) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread so the tile is redrawn and measured again after the
                // activity resumes.
                tile.invalidate();
                tile.requestLayout();
            }
        });
    }

    @Override
    public void onActivityResume() {
        Logging.log(TAG, "onActivityResume()");
        if (tile != null) {
            relayout();
        }
    }

    @Override
    public void onActivityPause() {
        Logging.log(TAG, "onActivityPause()");
    }

    @Override
    public void onActivityDestroy() {
        Logging.log(TAG, "onActivityDestroy()");
    }

}
