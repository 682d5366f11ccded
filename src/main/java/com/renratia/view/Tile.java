/*
 * Base for an image tile drawn over the current activity, tracking whether the activity is alive
 * and whether the tile is enabled. On construction it registers with the RenraTiaUnityInterface of
 * the current Unity activity, so that pause and resume update activityIsAlive and destroy also
 * drops the tile and activity references. Nothing here assigns tile or activity except to null;
 * they are protected and must be set from outside this class. setEnabled always records the flag,
 * but it only posts an alpha change to the UI thread once both references are set.
 */
package com.renratia.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.renratia.Logging;
import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

public class Tile {

    /**
     * Null before it is assigned and again after onActivityDestroy; readers here check for null
     * before touching it.
     */
    protected ImageView tile;

    protected SpringSystem springSystem;
    protected Spring spring;

    /**
     * Starts true and is changed only by the lifecycle listener, so if registration fails it stays
     * true for the object's life.
     */
    protected Boolean activityIsAlive = true;
    protected Activity activity;

    /**
     * Boxed, but it starts non-null, so the comparison with the primitive in setEnabled cannot
     * fail on unboxing.
     */
    protected Boolean isEnabled = true;

    public Tile() {
        RenraTiaUnityInterface unityInterface = RenraTiaUnityInterface.getInstanceFromActivity(UnityPlayer.currentActivity);
        // If the current activity yields no interface, no listener is added and the flags are
        // never kept in step with the lifecycle.
        if (unityInterface != null) {
            unityInterface.addLifecycleEventListener(new RenraTiaUnityInterface.LifecycleEventListener() {
                @Override public void onActivityResume() {
                    activityIsAlive = true;
                }
                @Override public void onActivityPause() {
                    activityIsAlive = false;
                }
                @Override public void onActivityDestroy() {
                    // Clearing both references lets the destroyed activity and its view be
                    // released, and later setEnabled calls then only record the flag.
                    activityIsAlive = false;
                    tile = null;
                    activity = null;
                }
            });
        } else {
            Logging.log(getClass().getSimpleName(), "Failed to set LifeCycleEventListener for Activity. Class name: " + UnityPlayer.currentActivity.getClass().getSimpleName());
        }
    }

    protected Boolean tileIsVisible() {
        // Visible means the view exists, is VISIBLE, and its y is below the y that ViewUtil
        // reports for the root container; e.g. y = 900 against 800 gives false. getRootContainer
        // reads activity, so this needs activity set whenever tile is set.
        return tile != null && tile.getVisibility() == View.VISIBLE && tile.getY() < ViewUtil.getViewDimension(getRootContainer()).y;
    }

    public void setEnabled(final boolean enabled) {
        Logging.log(getClass().getSimpleName(), "setEnabled(" + enabled + ") called.");
        // Equal values return at once, so repeated calls post nothing. The alpha is not reapplied
        // if a view is attached later.
        if (enabled != isEnabled) {
            isEnabled = enabled;
            if (tile != null && activityIsAlive && activity != null) {
                // View properties must be changed on the UI thread, hence the post. The posted
                // task uses the captured enabled value, so quick toggles apply in order.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tile == null) {
                            return; // the activity was destroyed meanwhile
                        }
                        // Enabled means full opacity and disabled means half; e.g.
                        // setEnabled(false) posts a task that sets alpha 0.5 and then invalidates.
                        if (enabled) {
                            Logging.log(getClass().getSimpleName(), "Setting alpha to 1.0f");
                            tile.setAlpha(1.0f);
                        } else {
                            Logging.log(getClass().getSimpleName(), "Setting alpha to 0.5f");
                            tile.setAlpha(0.5f);
                        }
                        Logging.log(getClass().getSimpleName(), "Tile enabled: false. Invalidating.");
                        tile.invalidate();
                    }
                });
            }
        }
    }

    protected void logState(String logTag) {
        // tileIsVisible runs here, and through it getRootContainer when tile is set, so logging
        // has the same need for activity.
        StringBuilder builder = new StringBuilder(String.format("Activity is alive: %s, tile: %s, isVisible: %s, ",
                activityIsAlive ? "true" : "false", tile == null ? "null" : "exists", tileIsVisible() ? "true" : "false"));
        builder.append(String.format("ScreenDimension x: %s, y: %s", ViewUtil.getScreenDimension(UnityPlayer.currentActivity).x, ViewUtil.getScreenDimension(UnityPlayer.currentActivity).y));
        if (tile != null) {
            builder.append(String.format("Tile x: %s, y: %s, h: %s, w: %s, visible: %s, alpha: %s", tile.getX(), tile.getY(), tile.getHeight(), tile.getWidth(), tile.getVisibility() == View.VISIBLE, tile.getAlpha()));
        } else {
            builder.append("Tile is null.");
        }
        Logging.log(logTag, builder.toString());
    }

    protected ViewGroup getRootContainer() {
        // Returns the parent of the view that ViewUtil.getLeafView picks under the content root;
        // the cast assumes that parent is a ViewGroup.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        View topMostView = ViewUtil.getLeafView(root);
        return (ViewGroup) topMostView.getParent();
    }
}
