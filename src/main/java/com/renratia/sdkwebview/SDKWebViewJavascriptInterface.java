package com.renratia.sdkwebview;

import android.webkit.JavascriptInterface;

/**
 * Added to a web page so that its script can close the view, with TocaGrowTool.close().
 */
public class SDKWebViewJavascriptInterface {

    private final OnJavascriptEventListener listener;

    public SDKWebViewJavascriptInterface(OnJavascriptEventListener listener) {
        this.listener = listener;
    }

    /**
     * Only annotated methods are visible to the page's script.
     */
    @JavascriptInterface
    public void close() {
        listener.onJavascriptCloseEvent();
    }
}
