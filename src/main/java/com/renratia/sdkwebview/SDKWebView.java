package com.renratia.sdkwebview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.UnityMessenger;
import com.renratia.view.TocaToast;
import com.renratia.view.TocaToast.ToastIcon;
import com.renratia.xwalk.UnityWebViewTags;
import com.renratia.xwalk.WebViewDialogFragment;
import com.unity3d.player.UnityPlayer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Class for handling the display of the sdk webview
 * The webview is added as a dialog fragment
 */
public class SDKWebView
{
    private static final String TAG = SDKWebView.class.getSimpleName();

    private DisplayRunnable runnable;
    private UnityWebViewTags tags;
    private boolean shouldAppendHomeButtonParam;
    private boolean precheckServer;

    /**
     * Create a new webview
     * @deprecated Use the constructor with 'precheckServer' instead
     */
    @Deprecated
    public SDKWebView(final String fragmentTag, final String callbackDidAppear, final String callbackDidDisappear, boolean appendHomeButtonParam)
    {
        // Older constructors default forwardInternalHrefs and precheckServer to false.
        this(fragmentTag, callbackDidAppear, callbackDidDisappear, appendHomeButtonParam, false, false);
    }

    /**
     * Create a new webview
     * @deprecated Use the constructor with 'precheckServer' instead
     */
    @Deprecated
    public SDKWebView(final String fragmentTag, final String callbackDidAppear, final String callbackDidDisappear, boolean appendHomeButtonParam, boolean forwardInternalHrefs)
    {
        this(fragmentTag, callbackDidAppear, callbackDidDisappear, appendHomeButtonParam, forwardInternalHrefs, false);
    }

	/**
	 * Create a new webview
	 */
	public SDKWebView(final String fragmentTag, final String callbackDidAppear, final String callbackDidDisappear, boolean appendHomeButtonParam, boolean forwardInternalHrefs, boolean precheckServer)
	{
        Logging.log(TAG, "SDKWebView instantiated.");
        tags = new UnityWebViewTags(fragmentTag, callbackDidAppear, callbackDidDisappear, forwardInternalHrefs);
        shouldAppendHomeButtonParam = appendHomeButtonParam;
        this.precheckServer = precheckServer;
	}

    /**
     * Dismiss the webview
     */
    public void dismiss()
    {
        if(runnable != null)
        {
            runnable.dismiss();
        }
    }

	/**
	 * Open the website in a dialog
	 *
	 * @param url The url to open
	 */
	public void display(String url)
	{
		Activity unityActivity = UnityPlayer.currentActivity;
    	// The precheck runs on the calling thread and can block up to one second on the socket
    	// connect.
    	if (precheckServer)
        {
	        // Test if we have internet access
	        if (!hasConnection(unityActivity))
	        {
	            Logging.log(TAG, "Has no connection, will not display web...");
	            TocaToast.toastMessage(unityActivity, unityActivity.getString(R.string.no_internet_connection), ToastIcon.FAIL, Toast.LENGTH_SHORT);
	            return;
	        }
	        // Test if we can reach the server
	        if (!pingServer(url))
	        {
	            Logging.log(TAG, "Pinging server failed, will not display web...");
	            TocaToast.toastMessage(unityActivity, unityActivity.getString(R.string.web_cant_load_url), ToastIcon.FAIL, Toast.LENGTH_SHORT);
	            return;
	        }
		}

		// Don't show the webview if its dialog fragment is already present
		Fragment fragmentWebView = unityActivity.getFragmentManager().findFragmentByTag("WebViewDialogFragment");
		if(fragmentWebView != null)
		{
			// The logged status is true only if the fragment vanished between the two lookups.
			Logging.log(TAG, String.format("display() -> WebView seems to be showing already. Fragmentmanager.findfragmentbytag status: %s. Url: %s", (UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag("WebViewDialogFragment") == null), url));
		}
		else
		{
			Logging.log(TAG, "display(" + url + ")");

			// Appended after the precheck, so the ping uses the url as given.
			if(shouldAppendHomeButtonParam)
			{
				url = appendHomeButtonParam(url);
			}

            // The appear callback fires before the dialog is queued on the UI thread, so Unity
            // learns of it before it is shown.
            UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidAppear(), "appear");

	        // cancel pending and create new Runnable
	        if(runnable != null)
	        {
	            runnable.dismiss();
	        }
	        Logging.log(TAG, "will display runnable");
	        runnable = new DisplayRunnable(url, tags);
	        UnityPlayer.currentActivity.runOnUiThread(runnable);
        }
	}

    /**
     * Test if we have a connection to the internet (wifi or mobile network)
     *
     * @param context The context that may be used to access the ConnectivityManager
     * @return true if network connection
     */
    private boolean hasConnection(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connecting network also counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Open a socket to server address and port specified by the url, this is a way to test if we can connect to the server.
     *
     * @param url The server url
     * @return true if the ping succeeded
     */
    private boolean pingServer(@NonNull final String url)
    {
        boolean success = false;
        // Check if the url is a valid http or https url
        if(URLUtil.isValidUrl(url) && (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)))
        {
            try (Socket socket = new Socket())
            {
                URL urlObject = new URL(url.trim());
                String host = urlObject.getHost();
                // An explicit port in the url is used, else the scheme's.
                int port = urlObject.getPort() != -1 ? urlObject.getPort() : URLUtil.isHttpsUrl(url) ? 443 : 80;

                // try to open a socket to host:port with an timeout in 1 sec
                socket.connect(new InetSocketAddress(host, port), 1000);
                success = true;
            }
            catch (Exception e)
            {
                Logging.log(TAG,  "pingServer exception: " + e.getMessage());
            }
        }
        return success;
    }

	/**
	 * Adds showHomeButton=true unless the url already has that parameter, whatever its value;
	 * parse errors return the url unchanged.
	 */
	private String appendHomeButtonParam(String url)
	{
		try
		{
			Uri uri = Uri.parse(url);
			String showHomeButton = uri.getQueryParameter("showHomeButton");
			if(showHomeButton == null)
			{
				Uri.Builder uriBuilder = uri.buildUpon();
				uri = uriBuilder.appendQueryParameter("showHomeButton", "true").build();
			}

			return uri.toString();
		}
		catch(Exception e)
		{
			// Fall back to the unchanged url
		}

		return url;
	}

    /**
     * Close the webview
     */
    public void close()
    {
	    Logging.log(tags.getFragmentTag(), "close()");
	    // The disappear callback is sent even when no dialog is showing.
	    UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidDisappear(), "disappear");
        dismiss();
    }

    /**
     * Get the tags used for the webview
     *
     * @return the web tags
     */
    public UnityWebViewTags getTags()
    {
        return tags;
    }

	/**
     * Runnable for displaying the dialog
     */
    private class DisplayRunnable implements Runnable
    {
        private WebViewDialogFragment _fragment;
        private String _url;
        private UnityWebViewTags _tags;

        private DisplayRunnable(String url, UnityWebViewTags tags)
        {
            _url = url;
            _tags = tags;
        }

        @Override
        public void run()
        {
            Logging.log("SDKWebView.DisplayRunnable", "run()");

	        _fragment = SDKWebViewDialogFragment.newInstance(_tags, _url);
            // Shown under the same tag display checks to block duplicates.
            _fragment.show(UnityPlayer.currentActivity.getFragmentManager(), "WebViewDialogFragment");
        }

        public void dismiss()
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_fragment != null)
                    {
                        _fragment.dismiss();
                    }
                }
            });
        }
    }
}
