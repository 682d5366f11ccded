/*
 * Robolectric tests that drive three web-view front ends (SDKWebView, the xwalk WebView dialog and
 * TocaWebView) through opening, loading, link handling and closing, and check what each reports to
 * Unity through UnityLog. Each test performs an action, drains the main looper with idle(), and
 * only then inspects the result. It finds the result either as the dialog fragment tagged
 * "WebViewDialogFragment" or as the view with id tocawebview_webview. The tests trigger closing
 * from Java, from the page's JavaScript interface, from the back key, from a native close button,
 * from custom links and from load errors.
 */
package com.renratia.sdkwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renratia.R;
import com.renratia.UnityLog;
import com.renratia.tocacars.UnityPlayerActivity;
import com.renratia.xwalk.WebViewDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {

    /**
     * Host activity, created fresh for every test; the dialogs and overlays under test attach to
     * it.
     */
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // Cleared after launch so the message and call lists asserted in each test hold only what
        // that test caused.
        UnityLog.clear();
    }

    /**
     * Runs every task queued on the main looper; results of display, close and show are only
     * visible after this, so each action below is followed by idle().
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when no dialog fragment with that tag is currently added.
     */
    private Fragment shownDialog() {
        return activity.getFragmentManager().findFragmentByTag("WebViewDialogFragment");
    }

    @Test
    public void sdkWebViewDisplaysOnceAndCloses() {
        // Going by the assertions below, the fourth argument true makes the loaded URL gain
        // showHomeButton=true, and the sixth (false here) is the server precheck that the precheck
        // test turns on.
        SDKWebView sdkWebView = new SDKWebView("parents", "OnAppear", "OnDisappear", true, false, false);

        sdkWebView.display("https://example.com/parents");
        idle();
        Fragment dialog = shownDialog();
        // The fragment's root view is the WebView itself.
        WebView page = (WebView) dialog.getView();
        assertEquals("https://example.com/parents?showHomeButton=true", shadowOf(page).getLastLoadedUrl());

        // A second display while the dialog is up keeps the same fragment rather than adding
        // another, which is why Unity gets only one appear message.
        sdkWebView.display("https://example.com/other");
        idle();
        assertSame(dialog, shownDialog());

        sdkWebView.close();
        idle();
        assertNull(shownDialog());
        // Exactly one appear and one disappear, each sent to TocaGrowTool with the callback names
        // given to the constructor.
        assertEquals(List.of("TocaGrowTool, OnAppear, appear", "TocaGrowTool, OnDisappear, disappear"), UnityLog.messages());
    }

    @Test
    public void sdkWebViewPageClosesItsDialog() {
        new SDKWebView("parents", "OnAppear", "OnDisappear", false, false, false).display("https://example.com/");
        idle();
        WebView page = (WebView) shownDialog().getView();

        ((SDKWebViewJavascriptInterface) shadowOf(page).getJavascriptInterface("TocaGrowTool")).close();
        idle();

        assertNull(shownDialog());
        assertEquals(List.of("TocaGrowTool, OnAppear, appear", "TocaGrowTool, OnDisappear, disappear"), UnityLog.messages());
    }

    @Test
    public void sdkWebViewPrecheckPingsTheServerOrShowsAToastInstead() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 covers the single connection the precheck
        // opens; the loopback address keeps the check off the network.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SDKWebView sdkWebView = new SDKWebView("parents", "OnAppear", "OnDisappear", false, false, true);
            sdkWebView.display("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/");
            idle();
            assertNotNull(shownDialog());
            try (Socket ping = server.accept()) {
                ping.setSoTimeout(5000);
                // The precheck only has to connect: accept returns once it does, and read giving
                // -1 within the five-second timeout shows the peer closed without sending any
                // bytes.
                assertEquals(-1, ping.getInputStream().read());
            }
            sdkWebView.close();
            idle();
            // Cleared so the offline half below starts from an empty message list.
            UnityLog.clear();
        }

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the device look offline to the precheck.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        new SDKWebView("parents", "OnAppear", "OnDisappear", true, false, true).display("https://example.com/");
        idle();

        // With the precheck on and no network, no dialog is added, a toast shows the no-internet
        // text in the toast layout, and Unity gets neither appear nor disappear.
        assertNull(shownDialog());
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.toca_toast_message);
        assertEquals(activity.getString(R.string.no_internet_connection), message.getText().toString());
        assertEquals(List.of(), UnityLog.messages());
    }

    @Test
    public void xwalkWebViewForwardsCustomLinksAndClosesByBackOrClose() {
        com.renratia.xwalk.WebView xwalkWebView = new com.renratia.xwalk.WebView("promo", "OnAppear", "OnDisappear", "true", "true");
        xwalkWebView.display("https://example.com/promo");
        idle();
        WebViewDialogFragment dialog = (WebViewDialogFragment) shownDialog();
        WebView page = (WebView) dialog.getView();
        assertEquals("https://example.com/promo?showHomeButton=true", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Ordinary https links stay inside the page, so the client returns false.
        assertEquals(false, client.shouldOverrideUrlLoading(page, "https://example.com/next"));

        // A non-http link closes the dialog and reaches Unity as OnWebViewCustomLink with the full
        // URL; the expected log shows this close sends no OnDisappear.
        client.shouldOverrideUrlLoading(page, "toca://open/game");
        idle();
        assertNull(shownDialog());

        xwalkWebView.display("https://example.com/promo");
        idle();
        ((WebViewDialogFragment) shownDialog()).getDialog().onBackPressed();
        idle();
        assertNull(shownDialog());

        xwalkWebView.display("https://example.com/promo");
        idle();
        xwalkWebView.close();
        idle();
        assertNull(shownDialog());
        // Three display cycles in order: the custom-link close, the back-key close and the
        // explicit close.
        assertEquals(List.of("TocaGrowTool, OnAppear, appear", "TocaGrowTool, OnWebViewCustomLink, toca://open/game",
                "TocaGrowTool, OnAppear, appear", "TocaGrowTool, OnDisappear, disappear",
                "TocaGrowTool, OnAppear, appear", "TocaGrowTool, OnDisappear, disappear"), UnityLog.messages());
    }

    /**
     * Shows a TocaWebView with the precheck off and the native close button on, then returns the
     * WebView found through the activity; with a null root the test below finds the overlay as a
     * second child of the Unity player view.
     */
    private WebView showTocaWebView(TocaWebView tocaWebView, boolean forwardNonHttpLinks, ViewGroup root) {
        tocaWebView.show(activity, new TocaWebViewProperties.Builder("https://example.com/web")
                .precheckServer(false).nativeCloseButton(true).forwardNonHttpLinks(forwardNonHttpLinks).build(), root);
        idle();
        return activity.findViewById(R.id.tocawebview_webview);
    }

    /**
     * A dynamic proxy answers isForMainFrame with the given flag and every other method with the
     * parsed URL, so only calls whose return type accepts a Uri, such as getUrl, get a usable
     * answer.
     */
    private WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    @Test
    public void tocaWebViewOverlayPausesUnityAndClosesByBackButtonOrPage() {
        TocaWebView tocaWebView = new TocaWebView();
        WebView page = showTocaWebView(tocaWebView, false, null);
        assertEquals("https://example.com/web?showHomeButton=true", shadowOf(page).getLastLoadedUrl());
        // The Unity player now has its own view plus the overlay, and Unity was paused once while
        // it shows.
        assertEquals(2, activity.getUnityPlayer().getChildCount());
        assertEquals(List.of("pause()"), UnityLog.calls());

        // A full back press, down then up, dispatched through the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(activity.findViewById(R.id.tocawebview_webview));
        assertEquals(List.of("pause()", "resume()"), UnityLog.calls());

        // Shown into the content view this time, then closed with the native button that
        // nativeCloseButton(true) requested.
        showTocaWebView(new TocaWebView(), false, activity.findViewById(android.R.id.content));
        activity.findViewById(R.id.tocawebview_close).performClick();
        idle();
        assertNull(activity.findViewById(R.id.tocawebview_webview));

        page = showTocaWebView(new TocaWebView(), false, null);
        ((SDKWebViewJavascriptInterface) shadowOf(page).getJavascriptInterface("TocaGrowTool")).close();
        idle();
        assertNull(activity.findViewById(R.id.tocawebview_webview));
        // Back to one child, so this close takes the overlay off the Unity player.
        assertEquals(1, activity.getUnityPlayer().getChildCount());
        // Three show/close cycles, each pausing and resuming Unity exactly once.
        assertEquals(List.of("pause()", "resume()", "pause()", "resume()", "pause()", "resume()"), UnityLog.calls());
    }

    @Test
    public void tocaWebViewForwardsCustomLinksAndClosesOnLoadErrors() {
        WebView page = showTocaWebView(new TocaWebView(), true, null);
        // With forwardNonHttpLinks on, a main-frame custom link is taken over (true), closes the
        // overlay, and is sent to Unity between pause and resume.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("toca://open/game", true)));
        idle();
        assertNull(activity.findViewById(R.id.tocawebview_webview));
        assertEquals(List.of("pause()", "UnitySendMessage(TocaGrowTool, OnWebViewCustomLink, toca://open/game)", "resume()"),
                UnityLog.calls());

        page = showTocaWebView(new TocaWebView(), true, null);
        // An error on a sub-resource request (isForMainFrame false) leaves the page in place, as
        // the assertSame below checks.
        shadowOf(page).getWebViewClient().onReceivedError(page, request("https://example.com/logo.png", false), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "no host"; }
        });
        idle();
        assertSame(page, activity.findViewById(R.id.tocawebview_webview));
        // The older error callback, which carries only a URL and no frame flag, closes the overlay
        // and shows the can't-load toast.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/web");
        idle();
        assertNull(activity.findViewById(R.id.tocawebview_webview));
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.toca_toast_message);
        assertEquals(activity.getString(R.string.web_cant_load_url), message.getText().toString());
    }
}
