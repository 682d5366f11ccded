package com.renratia.xwalk;

import java.io.Serializable;

/**
 * Serializable so that it can be passed in fragment arguments. A change to serialVersionUID makes
 * stored instances unreadable.
 */
public class UnityWebViewTags implements Serializable {

    private static final long serialVersionUID = 8347593487581L;

    private String fragmentTag;
    private String callbackDidAppear;
    private String callbackDidDisappear;
    /**
     * Boxed, so null can be passed in and returned by shouldForwardNonHttpLinks.
     */
    private Boolean forwardNonHttpLinks;

    /**
     * @deprecated Use {@link #UnityWebViewTags(String, String, String, Boolean)}
     * This method assumes forwardNonHttpLinks == false
     *
     * @param fragmentTag unity tag for WebView
     * @param callbackDidAppear unity callback sent when the web view appears
     * @param callbackDidDisappear unity callback sent when the web view disappears
     */
    @Deprecated
    public UnityWebViewTags(String fragmentTag, String callbackDidAppear, String callbackDidDisappear) {
        this(fragmentTag, callbackDidAppear, callbackDidDisappear, false);
    }

    public UnityWebViewTags(String fragmentTag, String callbackDidAppear, String callbackDidDisappear, Boolean forwardNonHttpLinks) {
        this.fragmentTag = fragmentTag;
        this.callbackDidAppear = callbackDidAppear;
        this.callbackDidDisappear = callbackDidDisappear;
        this.forwardNonHttpLinks = forwardNonHttpLinks;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public String getCallbackDidAppear() {
        return callbackDidAppear;
    }

    public String getCallbackDidDisappear() {
        return callbackDidDisappear;
    }

    /**
     * Returns null when null was passed to the constructor.
     */
    public Boolean shouldForwardNonHttpLinks() {
        return forwardNonHttpLinks;
    }

    @Override
    public String toString() {
        return "UnityWebViewTags [VIDEO_FRAGMENT_TAG=" + fragmentTag
                + ", callbackDidAppear=" + callbackDidAppear
                + ", callbackDidDisappear=" + callbackDidDisappear
                + ", forwardNonHttpLinks=" + forwardNonHttpLinks
                + "]";
    }

}
