/*
 * A View that routes every key callback it receives into one handler, so a registered listener
 * learns of Back presses whichever path delivers them. The dispatch, shortcut, pre-IME, down, up,
 * long-press and multiple callbacks all go there, including the pre-IME path that sees a key
 * before an open input method does. The only state is the listener, and it must be set before key
 * events arrive; until then every key gets the default pre-IME result.
 */
package com.renratia.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.renratia.Logging;

public class BackButtonInterceptorView extends View {

    private final static String TAG = BackButtonInterceptorView.class.getSimpleName();

    /**
     * Null until setIMEBackButtonListener is called; while it is null, Back is treated like any
     * other key and is not consumed here.
     */
    private IMEBackButtonListener listener;

    /**
     * Each constructor only passes its arguments to View and logs; none of them sets a listener.
     */
    public BackButtonInterceptorView(Context context) {
        super(context);
        Logging.log(TAG, "BackButtonInterceptorView created.");
    }

    public BackButtonInterceptorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Logging.log(TAG, "BackButtonInterceptorView created.");
    }

    public BackButtonInterceptorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Logging.log(TAG, "BackButtonInterceptorView created.");
    }

    /**
     * The four-argument View constructor exists only from API 21, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BackButtonInterceptorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Logging.log(TAG, "BackButtonInterceptorView created.");
    }

    /**
     * Replaces any earlier listener. Passing null turns interception off, so later Back presses
     * fall through again.
     */
    public void setIMEBackButtonListener(IMEBackButtonListener listener) {
        this.listener = listener;
        Logging.log(TAG, "BackButtonInterceptorView listener added.");
    }

    /**
     * With a listener set, any Back event is consumed here, whatever its action, and the listener
     * is called on the up event, once per press. Other keys, or any key with no listener, fall
     * through to the default pre-IME handling, which does not consume them.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        Logging.log(TAG, String.format("dispatchKeyEventPreIme(Event(keycode: %s, action: %s))", event.getKeyCode(), event.getAction()));
        boolean consumed;
        if (listener != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Logging.log(TAG, "Backbutton detected. Passing it on to listener.");
                // Down and multiple events for Back skip the listener but still reach the consumed
                // flag below, so neither half of a press is passed on from here.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    listener.onBackButtonClicked();
                }
                consumed = true;
            } else {
                Logging.log(TAG, "Ignoring KeyEvent");
                // The default pre-IME handling is called here rather than the default for
                // whichever callback received the event, so non-Back keys never get the normal
                // dispatch, onKeyDown or onKeyUp handling of View.
                consumed = super.onKeyPreIme(event.getKeyCode(), event);
            }
        } else {
            Logging.log(TAG, "No listener, ignoring key event.");
            consumed = super.onKeyPreIme(event.getKeyCode(), event);
        }
        return consumed;
    }

    /**
     * Every override below ignores its own keyCode and repeatCount arguments and decides from the
     * event alone, so all paths apply the same rule.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logging.log(TAG, "dispatchKeyEvent");
        return handleKeyEvent(event) ;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        Logging.log(TAG, "dispatchKeyShortcutEvent");
        return handleKeyEvent(event);
    }

    /**
     * This path runs before an input method handles the key, which lets Back be caught while the
     * soft keyboard is showing.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        Logging.log(TAG, "dispatchKeyEventPreIme");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Logging.log(TAG, "onKeyPreIme");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logging.log(TAG, "onKeyDown");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Logging.log(TAG, "onKeyLongPress");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logging.log(TAG, "onKeyUp");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        Logging.log(TAG, "onKeyMultiple");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        Logging.log(TAG, "onKeyShortcut");
        return handleKeyEvent(event);
    }

    /**
     * Package-private, so only classes in this package can implement it. The callback runs on the
     * thread that delivered the key event.
     */
    interface IMEBackButtonListener {
        void onBackButtonClicked();
    }

}
