/*
 * Static helpers for the plugin's views: the screen size, measured once and kept in a static
 * field; the on-screen bottom-right corner of a view; posting work to the main thread; a
 * depth-first search for the first non-group view; a readable name for the current screen
 * orientation; and fullscreen system UI flags. getScreenOrientationLog turns the constant from
 * getScreenOrientation into a name for logging. enableImmersive applies the flags from
 * getSystemUIFlags to an activity's decor view when the device allows it.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.renratia.Logging;

/**
 * This is a utility class to support the different views opened by the plugin
 *
 */
public class ViewUtil {
    private static final String TAG = ViewUtil.class.getSimpleName();
    /**
     * Shared by every caller for the life of the process. Only getScreenDimension assigns it, and
     * only while it is null, so later rotation or display changes are not reflected.
     */
    private static Point screenDimensions = null;

    /**
     * Get the screen dimension the first time it is called; afterwards the cached value is returned.
     * Below API 17 the real size is not queried and the point stays (0, 0).
     *
     * @return Device's Screen Dimension (Screen Width, Screen Height)
     */
    public static Point getScreenDimension(final Activity context) {
        if (screenDimensions == null) {
            final Display display = context.getWindowManager().getDefaultDisplay();
            screenDimensions = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // getRealSize reports the full display, including areas taken by system bars, in
                // whatever orientation the display has at the time of this first call.
                display.getRealSize(screenDimensions);
            }
        }

        return screenDimensions;
    }

    /**
     * Despite the name, returns the screen coordinates of the view's bottom-right corner, not its
     * size. A view whose top-left is at (100, 50) with size 200x80 gives (300, 130). Before
     * layout, width and height are 0, so the point equals the top-left.
     */
    public static Point getViewDimension(final View view) {
        final int[] viewLocationTopLeft = {0, 0};
        view.getLocationOnScreen(viewLocationTopLeft);
        final int viewRight = viewLocationTopLeft[0] + view.getWidth();
        final int viewBottom = viewLocationTopLeft[1] + view.getHeight();
        return new Point(viewRight, viewBottom);
    }

    public static void postOnMainThread(final Runnable runnable) {
        // post only queues the runnable, so it runs later on the main thread even when the caller
        // is already on it. A new Handler is made for each call.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Searches depth-first in child order. It returns the view itself if it is not a ViewGroup,
     * otherwise the first leaf found under it. An empty ViewGroup yields null and the loop moves
     * on to the next sibling, so null comes back only when no leaf exists anywhere below. A null
     * input also gives null.
     */
    public static View getLeafView(final View view) {
        if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;
            final int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View chview = vg.getChildAt(i);
                final View leafView = getLeafView(chview);
                if (leafView != null) {
                    return leafView;
                }
            }
            return null;
        } else {
            return view;
        }
    }

    public static String getScreenOrientationLog(final Activity activity) {
        final int screenOrientation = getScreenOrientation(activity);
        final String screenOrientationName;
        // getScreenOrientation returns only these four constants, so UNKNOWN is just the switch's
        // fallback.
        switch (screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                screenOrientationName = "SCREEN_ORIENTATION_LANDSCAPE";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                screenOrientationName = "SCREEN_ORIENTATION_PORTRAIT";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                screenOrientationName = "SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                screenOrientationName = "SCREEN_ORIENTATION_REVERSE_PORTRAIT";
                break;
            default:
                screenOrientationName = "UNKNOWN";
                break;
        }
        return screenOrientationName;
    }

    /**
     * Infers the device's natural orientation from the current rotation and the display metrics,
     * then maps the rotation to an ActivityInfo orientation for that natural orientation.
     */
    private static int getScreenOrientation(final Activity activity) {
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int width = dm.widthPixels;
        final int height = dm.heightPixels;
        final int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            // Example: a phone turned to ROTATION_90 reports 1920x1080. Width is greater than
            // height at 90, so this branch gives LANDSCAPE. At ROTATION_0 with 1080x1920 it gives
            // PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Logging.logError(TAG, "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // Example: a tablet at ROTATION_0 with 1920x1200 fails both tests above and lands here
            // as LANDSCAPE. The same tablet at ROTATION_90 reports 1200x1920 and maps to PORTRAIT.
            // Equal width and height also end up here.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    public static void enableImmersive(@NonNull final Activity activity){
        // The check keeps the string concatenation from running when debugging is off.
        if (Logging.isDebuggingEnabled()) {
            Logging.log(TAG, "enableImmersive called from: "+ activity.getClass().getSimpleName());
        }
        // Immersive system UI flags require KITKAT (4.4) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Check to see if we have a permanent menu(hard) key; immersive mode is skipped if so
            final boolean hasPermanentMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            // Devices with a hardware menu key keep their current system UI unchanged.
            if (!hasPermanentMenuKey) {
                // assign fullscreen
                final View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(getSystemUIFlags());
            }
        }
    }

    /**
     * Fullscreen system UI flags; sticky immersive mode is added on KITKAT and above.
     * @return int flag
     */
    public static int getSystemUIFlags(){
        // The bitwise ORs bind tighter than ?:, so each branch is a whole flag set. The KITKAT
        // branch adds IMMERSIVE_STICKY, which lets a swipe show the bars briefly and then hides
        // them again without clearing these flags. It also adds the View.INVISIBLE bit.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.INVISIBLE;
    }
    // View.INVISIBLE is 4. View.VISIBLE is 0.
}
