package com.renratia.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.renratia.Logging;
import com.renratia.utils.ResourceUtil;

/**
 * On a Ziosk table kiosk (bool build_for_ziosk), the kiosk broadcasts a reset when a guest leaves;
 * the app then starts over at its launch activity for the next guest.
 */
public class ZioskResetReceiver extends BroadcastReceiver {

    private static final String TAG = ZioskResetReceiver.class.getSimpleName();

    public static final String ACTION_RESET = "com.ziosk.intent.action.RESET";

    private Activity activity;

    public void start(Activity activity) {
        // When the bool is false, activity stays null and stop() does nothing.
        if (!ResourceUtil.getResourceBoolean(activity, ResourceUtil.build_for_ziosk)) {
            return;
        }
        // Kept so that stop() unregisters from the same context the receiver was registered with.
        this.activity = activity;
        IntentFilter filter = new IntentFilter(ACTION_RESET);
        // Exported, since the kiosk's own system sends the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 added the export flag. Older releases only have the two-argument call.
            activity.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(this, filter);
        }
        Logging.log(TAG, "Listening for the Ziosk reset.");
    }

    public void stop() {
        // Guards against a second stop or a stop without a registered start, which would make
        // unregisterReceiver throw.
        if (activity != null) {
            activity.unregisterReceiver(this);
            activity = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logging.log(TAG, "Ziosk reset: starting over at the launch activity.");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK with CLEAR_TASK drops the current task, so the launch activity starts fresh for
        // the next guest.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(launch);
    }
}
