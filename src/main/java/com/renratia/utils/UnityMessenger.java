/*
 * Sends string messages from Java into Unity. sendMessage logs the target game object, the method
 * name and the message through Logging, then passes all three to UnityPlayer.UnitySendMessage. The
 * constants hold the game object name, the method names on it and two audio focus message strings,
 * so messages can be put together without scattered literals.
 */
package com.renratia.utils;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

/**
 * This is a utility class to centralise all the messaging back to Unity
 */

public class UnityMessenger {


    /**
     * Game object name to pass as the gameObject argument of sendMessage. By their names, most
     * CONTROLLER_ constants below are method names for functionName, and the two ending in
     * _MESSAGE are message text.
     */
    public static final String GO_CONTROLLER = "TocaGrowTool";
    public static final String CONTROLLER_ON_PARENTS_TAP = "OnParentsTap";
    public static final String CONTROLLER_ON_PROMO_TAP = "OnPromoTap";
    public static final String CONTROLLER_ON_SETTINGS_TAP = "OnSettingsTap";
    public static final String CONTROLLER_ON_PARENTS_ERROR = "OnParentsError";
    public static final String CONTROLLER_ON_PROMO_ERROR = "OnPromoError";
    public static final String CONTROLLER_ON_SETTINGS_ERROR = "OnSettingsError";
    public static final String CONTROLLER_INVOKE_ON_PROMO_WEB_VIEW_WILL_APPEAR = "InvokeOnPromoWebViewWillAppear";
    public static final String CONTROLLER_INVOKE_ON_PROMO_WEB_VIEW_DID_DISAPPEAR = "InvokeOnPromoWebViewDidDisappear";
    public static final String CONTROLLER_INVOKE_ON_PARENTS_WEB_VIEW_WILL_APPEAR = "InvokeOnParentsWebViewWillAppear";
    public static final String CONTROLLER_INVOKE_ON_PARENTS_WEB_VIEW_DID_DISAPPEAR = "InvokeOnParentsWebViewDidDisappear";
    public static final String CONTROLLER_INVOKE_ON_VIDEO_APPEAR = "InvokeOnVideoWillAppear";
    public static final String CONTROLLER_INVOKE_ON_VIDEO_DISAPPEAR = "InvokeOnVideoDidDisappear";
    public static final String CONTROLLER_INVOKE_ON_WEB_VIEW_WILL_APPEAR = "InvokeOnWebViewWillAppear";
    public static final String CONTROLLER_INVOKE_ON_WEB_VIEW_DID_DISAPPEAR = "InvokeOnWebViewDidDisappear";
    public static final String CONTROLLER_ON_WEB_VIEW_CUSTOM_LINK = "OnWebViewCustomLink";
    public static final String CONTROLLER_ON_AUDIOFOCUS_CHANGE = "OnAudioFocusChange";
    public static final String CONTROLLER_AUDIOFOCUS_GAIN_MESSAGE = "AUDIOFOCUS_GAIN";
    public static final String CONTROLLER_AUDIOFOCUS_LOSS_MESSAGE = "AUDIOFOCUS_LOSS";

    private static final String TAG = UnityMessenger.class.getSimpleName();

    public static void sendMessage(final String gameObject, final String functionName, final String message) {
        // Logging happens before the send, so the entry appears even if UnitySendMessage throws. A
        // null message is logged as the word null but is still passed on to Unity as null.
        Logging.log(TAG, "sendMessage(" + gameObject + ", " + functionName + ", '" +
            (message != null ? message : "null") + "')");
        UnityPlayer.UnitySendMessage(gameObject, functionName, message);
    }
}
