/*
 * newInstance packs the tags and url into the fragment arguments. onCreate sets a full screen,
 * titleless style, onCreateView builds a JavaScript-enabled web view, and onViewCreated loads the
 * url. Depending on the tags, links that do not start with http are handed to Unity instead of
 * loaded. A cancel sends the tags' disappear callback to Unity.
 */
package com.renratia.xwalk;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renratia.Logging;
import com.renratia.utils.UnityMessenger;

/**
 * Full screen dialog holding a web view that loads the url of its arguments. Back cancels it and
 * sends the tags' disappear callback.
 */
public class WebViewDialogFragment extends DialogFragment {

    private static final String TAG = WebViewDialogFragment.class.getSimpleName();

    /**
     * Protected so subclasses can configure it between onCreateView and onViewCreated; it is null
     * before onCreateView.
     */
    protected WebView webView;

    public static WebViewDialogFragment newInstance(UnityWebViewTags tags, String url) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        fragment.setArguments(arguments(tags, url));
        return fragment;
    }

    /**
     * Shared with subclasses so their factories store the same keys that getTags and onViewCreated
     * read back.
     */
    protected static Bundle arguments(UnityWebViewTags tags, String url) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("tags", tags);
        arguments.putString("url", url);
        return arguments;
    }

    protected UnityWebViewTags getTags() {
        // The tags are read back from the arguments on each call, so no field has to be restored
        // after the fragment is recreated.
        return (UnityWebViewTags) getArguments().getSerializable("tags");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Boolean.TRUE.equals treats a null flag as false. The check ignores case and
                // looks only at the http prefix, so https loads in the view while a link such as
                // mailto: goes to Unity; a null url is forwarded too.
                if (Boolean.TRUE.equals(getTags().shouldForwardNonHttpLinks()) && (url == null || !url.toLowerCase().startsWith("http"))) {
                    UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);
                    // dismiss, unlike cancel, does not run onCancel, so a forwarded link sends no
                    // disappear message.
                    dismiss();
                    return true;
                }
                // false lets the web view load the url itself.
                return false;
            }
        });
        return webView;
    }

    /**
     * Loads after onCreateView, so that subclasses can add to the web view first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = getArguments().getString("url");
        Logging.log(TAG, "Loading " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The callback method name comes from the tags, and the argument is always the word
        // disappear.
        UnityMessenger.sendMessage("TocaGrowTool", getTags().getCallbackDidDisappear(), "disappear");
    }
}
