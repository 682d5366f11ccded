package com.renratia.sdkwebview;

/**
 * Interface to listen for javascript event
 */
public interface OnJavascriptEventListener
{
    /**
     * Callback for when we get an close event from JS
     */
    public void onJavascriptCloseEvent();
}
