/*
 * Stand-in for Unity's engine, which is not rebuilt here: a FrameLayout holding one render
 * surface, whose calls only log what they get (tag "UnityPlayer"). The real UnityPlayer comes
 * with the Unity player that loads this plug-in.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Creating it from an Activity stores that Activity in currentActivity, its only shared state; all
 * other calls just log, and the full-size surface is never drawn on.
 */
public class UnityPlayer extends FrameLayout {

    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        addView(new SurfaceView(context), new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Unity passes this message to the named GameObject's method, but this stub only logs it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }

    public Bundle getSettings() {
        return settings;
    }

    public View getView() {
        return this;
    }

    public void init(int glesMode, boolean translucent) {
        Log.i(TAG, "init(" + glesMode + ", " + translucent + ")");
    }

    public void pause() {
        Log.i(TAG, "pause()");
    }

    public void resume() {
        Log.i(TAG, "resume()");
    }

    public void quit() {
        Log.i(TAG, "quit()");
    }

    public void configurationChanged(Configuration configuration) {
        Log.i(TAG, "configurationChanged(" + configuration + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown(" + keyCode + ")");
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp(" + keyCode + ")");
        return true;
    }

    private void nativeFile(String path) {
        Log.i(TAG, "nativeFile(" + path + ")");
    }
}
