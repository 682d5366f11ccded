/*
 * Sets the activity's requested orientation from the screenorientation string resource.
 * setScreenOrientation trims and upper-cases the string and turns it into a ScreenOrientation
 * constant by name. The switch then maps that constant to the matching ActivityInfo orientation.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.renratia.Logging;

import java.util.Locale;

/**
 * This class is responsible for setting the correct screen orientation for the host application
 * based on the values found in the {@link com.renratia.R.string screenorientation} resource.
 */
public class ScreenOrientationManager {

    /**
     * Constant names must match the upper-cased resource text exactly; each constant also carries
     * its ActivityInfo value, available through getValue.
     */
    public enum ScreenOrientation {
        SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
        SENSOR_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
        SENSOR_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
        PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        private final int value;

        public int getValue() {
            return value;
        }

        ScreenOrientation(int val) {
            value = val;
        }
    }

    private static final String TAG = ScreenOrientationManager.class.getSimpleName();

    /**
     * Set screen orientation for the application base on the value of {@link com.renratia.R.string screenorientation}.
     */
    public static void setScreenOrientation(Activity activity) {

        String screenorientation = ResourceUtil.getResourceString(activity, ResourceUtil.screenorientation).trim();
        // Upper-casing with Locale.ROOT turns " sensor_landscape ", once trimmed, into
        // "SENSOR_LANDSCAPE" on every device locale; a locale with different casing rules for "i"
        // would otherwise break the match. Text that names no constant makes valueOf throw
        // IllegalArgumentException to the caller.
        ScreenOrientation screenOrientation = ScreenOrientation.valueOf(screenorientation.toUpperCase(Locale.ROOT));
        switch (screenOrientation) {
            case SENSOR:
                Logging.log(TAG, "Setting orientation to sensor.");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case PORTRAIT:
                Logging.log(TAG, "Setting orientation to portrait.");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case SENSOR_PORTRAIT:
                Logging.log(TAG, "Setting orientation to sensor_portrait.");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case SENSOR_LANDSCAPE:
                Logging.log(TAG, "Setting orientation to sensor_landscape.");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                Logging.log(TAG, "Failed to find suitable screenOrientation for: " + screenOrientation);
        }
    }


}
