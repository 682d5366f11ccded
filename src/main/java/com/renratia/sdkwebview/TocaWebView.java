/*
 * Shows a web page on top of the Unity activity and removes it again. show() can first check for a
 * network and open a socket to the URL's host, then pause Unity. It then inflates a layout holding
 * the web view, a curtain and a close button, sets up the web view and adds the layout to the
 * container returned by getRootContainer(). The page can be closed by the close button, a
 * JavaScript close event, the back button, activity destruction, onError(), a main-frame load
 * error or a forwarded non-HTTP link. Each of these runs destroy(), which detaches the listeners,
 * removes and destroys the view on the UI thread, resumes Unity and notifies the
 * TocaWebViewListener.
 */
package com.renratia.sdkwebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.TocaToast;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

/**
 * This controller takes care of the following things:
 * - It injects view into the given viewgroup
 * - It sets up web client and such stuff
 * - It destroys the view when its not needed
 */
public class TocaWebView implements RenraTiaUnityInterface.BackButtonListener, RenraTiaUnityInterface.LifecycleEventListener {
  private static final String TAG = TocaWebView.class.getSimpleName();

  private WebView mWebView;
  private ViewGroup mWebViewRootContainer;
  private ImageButton mCloseButton;
  private View mSurfaceCurtain;
  private Activity mContext;
  private TocaWebViewProperties mProps;
  private RenraTiaUnityInterface unityInterface;
  private TocaWebViewListener listener;
  /**
   * Set to true only by destroy() and never cleared in this class; callers read it through
   * isFinished().
   */
  private boolean finished = false;

  private boolean activityPaused = false;

  /**
   * On failure the precheck returns with a toast before any field is stored or Unity is paused. It
   * runs on the calling thread, so it can block for the host lookup plus the one-second connect
   * timeout. The root argument only supplies layout params when inflating; the view is attached
   * elsewhere.
   */
  public void show(
    final Activity context, final TocaWebViewProperties props, @Nullable final ViewGroup root) {
    Logging.log(TAG, "TocaWebView.show");
    // Unboxed here, so it must be non-null; the builder defaults it to true.
    if (props.precheckServer) {
      if (!hasConnection(context)) {
        Logging.log(TAG, "Has no connection, will not display web...");
        TocaToast.toastMessage(context, context.getString(R.string.no_internet_connection), TocaToast.ToastIcon.FAIL, Toast.LENGTH_SHORT);
        return;
      }
      if (!pingServer(props.url)) {
        Logging.log(TAG, "Pinging server failed, will not display web...");
        TocaToast.toastMessage(context, context.getString(R.string.web_cant_load_url), TocaToast.ToastIcon.FAIL, Toast.LENGTH_SHORT);
        return;
      }
    }
    mContext = context;
    mProps = props;
    // When this is null, no back or lifecycle listeners are registered and pauseUnity/resumeUnity
    // do nothing.
    unityInterface = RenraTiaUnityInterface.getInstanceFromActivity(mContext);
    Logging.log(TAG, "go()");

    if (unityInterface != null) {
      unityInterface.setBackButtonListener(this);
      unityInterface.addLifecycleEventListener(this);
    }

    Logging.log(TAG, "Pausing Unity");
    pauseUnity();

    // View work must happen on the UI thread; if show() is already on it, runOnUiThread runs this
    // at once, otherwise show() returns before the view exists.
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Logging.log(TAG, "Adding view to root.");
        // attachToRoot is false because the layout is attached later to getRootContainer(), not to
        // root.
        mWebViewRootContainer = (ViewGroup)LayoutInflater
          .from(mContext).inflate(R.layout.tocawebview_layout, root, false);

        mSurfaceCurtain =
          mWebViewRootContainer.findViewById(R.id.tocawebview_surface_curtain);

        mCloseButton = (ImageButton) mWebViewRootContainer.findViewById(R.id.tocawebview_close);
        // Unboxed Boolean; when false the button is hidden and has no listener.
        if (mProps.nativeCloseButton) {
          mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              destroy();
            }
          });
        } else {
          mCloseButton.setVisibility(View.GONE);
        }

        // Debug web views
        if (Logging.isDebuggingEnabled()) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Logging.log(TAG, "Enabling debugging");
            WebView.setWebContentsDebuggingEnabled(true);
          }
        }

        mWebView =
          (WebView) mWebViewRootContainer.findViewById(R.id.tocawebview_webview);
        // Passing true also clears the disk cache files, so each show starts without cached
        // resources.
        mWebView.clearCache(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(false);
        mContext.getApplicationContext().getDir("database",
            Context.MODE_PRIVATE).getPath();
        // On Lollipop or newer we allow mixed content deliveries and content access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          Logging.log(TAG, "Allowing mixed content for WebView");
          mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
          mWebView.getSettings().setAllowContentAccess(true);
        }

        // Exposes a bridge object to page JavaScript under the name TocaGrowTool. JavaScript
        // interface calls arrive on a background thread. destroy() posts its view work to the UI
        // thread, so calling it from there is acceptable.
        mWebView.addJavascriptInterface(
          new SDKWebViewJavascriptInterface(new OnJavascriptEventListener() {
            @Override
            public void onJavascriptCloseEvent() {
              Logging.log(TAG, "onjavascriptCloseEvent()");
              destroy();
            }

          }), "TocaGrowTool");

        mWebView.setWebViewClient(new TocaWebViewClient());

        mWebView.setWebChromeClient(new WebChromeClient());

        // Embed webview
        getRootContainer().addView(mWebViewRootContainer);
        // Example: "page?x=1" loads as "page?x=1&showHomeButton=true" when appendHomeButtonParam
        // is true.
        mWebView.loadUrl((mProps.appendHomeButtonParam) ?
          appendHomeButtonParam(mProps.url) :
          mProps.url);
        // Third-party cookie acceptance is set per WebView and exists only from Lollipop on;
        // setAcceptCookie applies to the process-wide CookieManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
      }
    });
    Logging.log(TAG, "WebView root container added.");
  }

  public void onPause() {
    Logging.log(TAG, "onPause()");
  }

  public void onResume() {
    Logging.log(TAG, "onResume()");
  }

  /**
   * A network that is still connecting counts as a connection, so show() can proceed before the
   * link is fully up.
   */
  private boolean hasConnection(Context context) {
    ConnectivityManager cm =
      (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return (activeNetwork != null &&
      activeNetwork.isConnectedOrConnecting());
  }

  private boolean pingServer(@NonNull final String urlString) {
    boolean result = false;
    if (URLUtil.isValidUrl(urlString)) {
      if (URLUtil.isHttpsUrl(urlString) || URLUtil.isHttpUrl(urlString)) {
        try (Socket sock = new Socket()) {
          URL url = new URL(urlString.trim());
          String host = url.getHost();
          int port = 80;
          if (URLUtil.isHttpsUrl(urlString)) {
            port = 443;
          }
          if (url.getPort() != -1) {
            port = url.getPort();
          }
          SocketAddress sockaddr = new InetSocketAddress(host, port);
          int timeoutMs = 1000;   // 1 second
          sock.connect(sockaddr, timeoutMs);
          result = true;
        } catch(Exception e) {
          Logging.log(TAG, "pingServer exception: " + e.getMessage());
        }
      }
    }
    return result;
  }

  /**
   * Adds showHomeButton=true only when the query has no such key, so "page?showHomeButton=false"
   * stays unchanged; any parse exception returns the input as given.
   */
  private String appendHomeButtonParam(String url) {
    String returnUrl = url;
    try {
      Uri uri = Uri.parse(url);
      String showHomeButton = uri.getQueryParameter("showHomeButton");
      if (showHomeButton == null) {
        returnUrl = uri.buildUpon().appendQueryParameter("showHomeButton", "true").build().toString();
      }
    } catch (Exception e) {
      // Do nothing intentionally
    }
    return returnUrl;
  }

  /**
   * Call this on the UI thread, after show()'s UI task has run and before destroy(); outside that
   * window mSurfaceCurtain is null.
   */
  public void toggleCurtain(boolean show) {
    if (show) {
      Logging.log(TAG, "Showing curtain");
      mSurfaceCurtain.setVisibility(View.VISIBLE);
    } else {
      Logging.log(TAG, "Hiding curtain");
      mSurfaceCurtain.setVisibility(View.GONE);
    }
  }

  public void setWebViewListener(TocaWebViewListener listener) {
    this.listener = listener;
  }

  /**
   * Listener removal and field clearing happen on the calling thread, while removing the view,
   * destroying the web view and resuming Unity are posted to the UI thread. The listener is told
   * about the close right away, possibly before that posted work has run.
   */
  private void destroy() {
    Logging.log(TAG, "destroy() -> Resuming unity and killing webview");
    if (mCloseButton != null) {
      mCloseButton.setOnClickListener(null);
    }
    if (unityInterface != null) {
      unityInterface.setBackButtonListener(null);
      unityInterface.removeLifecycleEventListener(this);
    }

    // mWebView is copied into a local because the field is set to null right after posting,
    // possibly before the Runnable runs.
    final WebView webView = mWebView;
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Logging.log(TAG, "destroy() -> Removing view!");
        ViewGroup root = getRootContainer();
        if (root != null) {
          Logging.log(TAG, "Root was found, rmoving view. mWebViewRootContainer null: " +
            (mWebViewRootContainer == null ? "true" : "false"));
          root.removeView(mWebViewRootContainer);
          root.requestLayout();
        } else {
          Logging.log(TAG, "Failed to get root container, can't remove root container.");
        }
        if (webView != null) {
          webView.destroy();
        }

        // mContext is cleared last inside the Runnable because getRootContainer() and
        // resumeUnity() above still need it.
        mWebViewRootContainer = null;
        Logging.log(TAG, "Resuming Unity.");
        resumeUnity();
        mContext = null;
      }
    });
    mWebView = null;
    mSurfaceCurtain = null;
    mCloseButton = null;
    finished = true;
    if (listener != null) {
      listener.onWebViewClose();
    }
  }

  private void pauseUnity() {
    if (unityInterface != null) {
      unityInterface.pauseUnity(mContext);
    }
  }

  private void resumeUnity() {
    if (unityInterface != null) {
      unityInterface.resumeUnity(mContext);
    }
  }

  public boolean isFinished() {
    return finished;
  }


  /**
   * Both show() and destroy() look the container up through this call instead of storing it. It
   * returns the parent of the view that ViewUtil.getLeafView picks from the activity's content
   * view, cast to ViewGroup.
   */
  private ViewGroup getRootContainer() {
    ViewGroup root = (ViewGroup)mContext.findViewById(android.R.id.content);
    View topMostView = ViewUtil.getLeafView(root);
    return (ViewGroup)topMostView.getParent();
  }

  /**
   * The toast needs mContext, so it must be shown before destroy() posts the work that clears it.
   */
  private void onWebViewError(final String err) {
    Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", err));
    TocaToast.toastMessage(mContext, mContext.getString(R.string.web_cant_load_url), TocaToast.ToastIcon.NONE, Toast.LENGTH_LONG);
    destroy();
  }

  /**
   * Public way to close the page without a toast.
   */
  public void onError() {
    Logging.log(TAG, "onError()");
    destroy();
  }

  @Override
  public boolean onBackButtonPressed() {
    Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from Activity. ENABLE IMMERSIVE GO!!!!");

    // enable immersive explicitly.
    ViewUtil.enableImmersive(mContext);
    destroy();
    return true;
  }

  @Override
  public void onActivityResume() {
    Logging.log(TAG, "onActivityResume()");
    activityPaused = false;
  }

  @Override
  public void onActivityPause() {
    Logging.log(TAG, "onActivityPause()");
    activityPaused = true;
  }

  @Override
  public void onActivityDestroy() {
    // Closes the page so its views are released and Unity is resumed when the activity goes away.
    Logging.log(TAG, "onActivityDestroy()");
    destroy();
  }
  /**
   * WebViewClient
   */
  private class TocaWebViewClient extends WebViewClient {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Logging.log(TAG, "shouldOverrideUrlLoading for " + request.getUrl().toString() + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
      if (mProps.forwardNonHttpLinks && !request.getUrl().toString().toLowerCase().startsWith("http")) {
        UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", request.getUrl().toString());
        destroy();
        return true;
      }
      return super.shouldOverrideUrlLoading(view, request);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
      if (mProps.forwardNonHttpLinks && (url == null || !url.toLowerCase().startsWith("http"))) {
        UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);
        destroy();
        return true;
      }
      return super.shouldOverrideUrlLoading(view, url);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      if (!request.isForMainFrame()) {
        super.onReceivedError(view, request, error);
        return;
      }
      switch(error.getErrorCode()) {
        case WebViewClient.ERROR_TIMEOUT:
        case WebViewClient.ERROR_IO:
        case WebViewClient.ERROR_FILE_NOT_FOUND:
        case WebViewClient.ERROR_CONNECT:
        case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
        case WebViewClient.ERROR_BAD_URL:
        case WebViewClient.ERROR_HOST_LOOKUP:
        case WebViewClient.ERROR_UNKNOWN:
          onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", request.getUrl().toString(), error.getDescription(), error.getErrorCode()));
          break;
        default:
          super.onReceivedError(view, request, error);
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      switch(errorCode) {
        case WebViewClient.ERROR_TIMEOUT:
        case WebViewClient.ERROR_IO:
        case WebViewClient.ERROR_FILE_NOT_FOUND:
        case WebViewClient.ERROR_CONNECT:
        case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
        case WebViewClient.ERROR_BAD_URL:
        case WebViewClient.ERROR_HOST_LOOKUP:
        case WebViewClient.ERROR_UNKNOWN:
          onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", failingUrl, description, errorCode));
          break;
        default:
          super.onReceivedError(view, errorCode, description, failingUrl);
      }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
      Logging.log(TAG, String.format("onReceivedHttpError for url: %s, error: %s", request.getUrl().toString(), errorResponse.getStatusCode()));
      super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      String primaryErrorStr = "";
      switch (error.getPrimaryError()) {
        case SslError.SSL_DATE_INVALID:
          primaryErrorStr = "SSL Date Invalid";
          break;
        case SslError.SSL_UNTRUSTED:
          primaryErrorStr = "SSL Untrusted";
          break;
        case SslError.SSL_EXPIRED:
          primaryErrorStr = "SSL Expired";
          break;
        case SslError.SSL_IDMISMATCH:
          primaryErrorStr = "SSL ID Mismatch";
          break;
        case SslError.SSL_INVALID:
          primaryErrorStr = "SSL Invalid";
          break;
        case SslError.SSL_MAX_ERROR:
          primaryErrorStr = "SSL Max Error";
          break;
        case SslError.SSL_NOTYETVALID:
          primaryErrorStr = "SSL Not Yet Valid";
          break;
        default:
          primaryErrorStr = "Unknown SSL Error";
          break;
      }
      Logging.log(TAG, String.format("onReceivedSslError for url: %s. Primary error: %s (%s). Cert issued by: %s, issued to: %s", error.getUrl(),
        primaryErrorStr, error.getPrimaryError(), error.getCertificate().getIssuedBy().toString(), error.getCertificate().getIssuedTo().toString()));
      super.onReceivedSslError(view, handler, error);
    }
  }

  /**
   * Called from destroy() on the thread that triggered the close, which need not be the UI thread.
   */
  public interface TocaWebViewListener {
    void onWebViewClose();
  }
}
