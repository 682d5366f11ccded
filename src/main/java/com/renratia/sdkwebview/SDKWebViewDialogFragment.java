/*
 * Exposes a close() method to the page's script under the name TocaGrowTool. A call cancels the
 * dialog, which runs the inherited onCancel and so sends the disappear callback to Unity.
 * Everything else, including the link handling and the page load, comes from
 * WebViewDialogFragment.
 */
package com.renratia.sdkwebview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renratia.xwalk.UnityWebViewTags;
import com.renratia.xwalk.WebViewDialogFragment;

/**
 * The web view dialog whose page can close it through SDKWebViewJavascriptInterface, as a cancel.
 */
public class SDKWebViewDialogFragment extends WebViewDialogFragment {

    public static SDKWebViewDialogFragment newInstance(UnityWebViewTags tags, String url) {
        SDKWebViewDialogFragment fragment = new SDKWebViewDialogFragment();
        fragment.setArguments(arguments(tags, url));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super creates webView, which must exist before the interface is added; the page loads
        // later in onViewCreated, so the interface is in place before any script runs.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        webView.addJavascriptInterface(new SDKWebViewJavascriptInterface(new OnJavascriptEventListener() {
            @Override
            public void onJavascriptCloseEvent() {
                // JavaScript interface methods are called on a WebView background thread, so the
                // cancel is posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDialog().cancel();
                    }
                });
            }
        }), "TocaGrowTool");
        return view;
    }
}
