/*
 * Lets Unity open a web page in a dialog fragment and close it again, reporting appear and
 * disappear back to the Unity object TocaGrowTool. The constructor turns its string flags into a
 * UnityWebViewTags value and a boolean for the home-button query parameter. display returns early
 * when a fragment tagged WebViewDialogFragment already exists. Otherwise it may add
 * showHomeButton=true to the URL, sends the appear callback, dismisses any earlier DisplayRunnable
 * and posts a new one that shows the fragment on the UI thread. close sends the disappear callback
 * and then dismisses.
 */
package com.renratia.xwalk;

import android.net.Uri;

import com.renratia.Logging;
import com.renratia.utils.UnityMessenger;
import com.unity3d.player.UnityPlayer;

public class WebView {

    private static final String LOG_TAG = WebView.class.getSimpleName();

    private UnityWebViewTags tags;
    /**
     * True only for "true" after trimming, in any case; e.g. " TRUE " counts, while "yes" does
     * not.
     */
    private boolean shouldAppendHomeButtonParam;
    /**
     * The latest display request; null until display first passes the duplicate check, and kept
     * after dismissal.
     */
    private DisplayRunnable runnable;

    /**
     * @deprecated Use {@link #WebView(String, String, String, String, String)}
     * This method assumes forwardInternalHrefs == "false"
     */
    @Deprecated
    public WebView(String fragmentTag, String cbDidAppear, String cbDidDisappear, String appendHomeButtonParameter) {
        this(fragmentTag, cbDidAppear, cbDidDisappear, appendHomeButtonParameter, "false");
    }

    public WebView(String fragmentTag, String cbDidAppear, String cbDidDisappear, String appendHomeButtonParameter, String forwardInternalHrefs) {
        // Unlike the home-button flag, this needs exactly "true", with no trimming or case
        // folding, so "True" gives false.
        this.tags = new UnityWebViewTags(fragmentTag, cbDidAppear, cbDidDisappear, (forwardInternalHrefs != null && forwardInternalHrefs.equals("true")));
        this.shouldAppendHomeButtonParam = appendHomeButtonParameter != null && appendHomeButtonParameter.trim().toLowerCase().equals("true");
    }

    /**
     * Posts the fragment dismissal to the UI thread and sends no Unity callback. Before any
     * display call it does nothing.
     */
    public void dismiss() {
        if (runnable != null) {
            runnable.dismiss();
        }
    }

    public void display(String urlString) {
        // The tag must match the one DisplayRunnable.run shows the fragment under, or this check
        // never finds the open dialog.
        if (UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag("WebViewDialogFragment") != null) {
            Logging.log(LOG_TAG, String.format(
                    "display() -> WebView seems to be showing already. Fragmentmanager.findfragmentbytag status: %s. Url: %s"
                    , (UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag("WebViewDialogFragment") == null)
                    , urlString));
            return;
        }

        Logging.log(LOG_TAG, "display(" + urlString + ")");

        if (shouldAppendHomeButtonParam) {
            urlString = appendHomeButtonParam(urlString);
        }

        // Sent before the fragment exists, because showing happens later on the UI thread.
        UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidAppear(), "appear");

        // The old runnable's dismissal is posted before the new show, so on the UI queue it runs
        // first.
        if (runnable != null) {
            runnable.dismiss();
        }

        runnable = new DisplayRunnable(urlString, tags);
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    private String appendHomeButtonParam(String urlString) {
        Uri uri = null;
        try {
            uri = Uri.parse(urlString);
        } catch (Exception e) {
        }

        if (uri != null) {
            try {
                String homeParam = uri.getQueryParameter("showHomeButton");

                if (homeParam == null) {
                    uri = uri.buildUpon().appendQueryParameter("showHomeButton", "true").build();
                }

                urlString = uri.toString();

            } catch (Exception e) {
            }
        }

        return urlString;
    }

    /**
     * Unlike dismiss, close also tells Unity that the view disappeared.
     */
    public void close() {
        Logging.log(LOG_TAG, "WebView.close(). ");

        UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidDisappear(), "disappear");

        dismiss();
    }

    public UnityWebViewTags getTags() {
        return tags;
    }

    /**
     * Keeps the fragment it created, so that a later dismiss closes that exact instance.
     */
    private class DisplayRunnable implements Runnable {

        private String _url;
        private UnityWebViewTags _tags;
        private WebViewDialogFragment _fragment;

        private DisplayRunnable(String url, UnityWebViewTags tags) {
            this._url = url;
            this._tags = tags;
        }

        @Override
        public void run() {
            Logging.log("WebView.DisplayRunnable", "run()");

            _fragment = WebViewDialogFragment.newInstance(_tags, _url);
            // Shown under the tag that display checks for, which is how a second display call
            // finds it.
            _fragment.show(UnityPlayer.currentActivity.getFragmentManager(), "WebViewDialogFragment");
        }

        public void dismiss() {
            // Fragment changes belong on the UI thread; if run has not set _fragment, nothing is
            // dismissed.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_fragment != null) {
                        _fragment.dismiss();
                    }
                }
            });
        }

    }

}
