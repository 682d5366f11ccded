package com.renratia.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.renratia.plugin.Tracker;
import com.renratia.utils.ResourceUtil;

/**
 * Starts Adjust and times analytics sessions: a session runs from the first SessionTrackedActivity
 * started to the last one stopped, and each finished session goes to Tracker's cache.
 */
public class AnalyticsSessionTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * The application whose callbacks are registered, so init does its work once per process.
     */
    private static Application application;

    /**
     * Counts the tracked activities that are started but not stopped. sessionStart only holds
     * while this is above zero.
     */
    private int startedActivities = 0;
    private long sessionStart;

    public static void init(Activity activity) {
        // The same application means init has already run. Repeating it would start Adjust again
        // and count every activity twice.
        if (application == activity.getApplication()) {
            return;
        }
        application = activity.getApplication();

        // Adjust declines to start while the token is empty.
        String appToken = ResourceUtil.getResourceString(activity, ResourceUtil.adjust_app_token);
        String environment = ResourceUtil.getResourceBoolean(activity, ResourceUtil.adjust_production_environment)
                ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
        Adjust.onCreate(new AdjustConfig(application, appToken, environment));

        application.registerActivityLifecycleCallbacks(new AnalyticsSessionTracker());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // With post-increment, only the step from zero to one starts a session. A second tracked
        // activity leaves sessionStart alone.
        if (activity instanceof SessionTrackedActivity && startedActivities++ == 0) {
            sessionStart = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The session ends when the last tracked activity stops. Moving between two tracked
        // activities keeps one session, because the next one starts before the previous one stops.
        if (activity instanceof SessionTrackedActivity && --startedActivities == 0) {
            Tracker.cacheSession(sessionStart, System.currentTimeMillis());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
