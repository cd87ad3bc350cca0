package eu.brasario.newsreader;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, which renders nothing, plus a list of the WebViews asked to load a page,
 * also those the app makes off screen; the tests play the renderer by calling their clients.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public static final List<WebView> loaded = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private WebView realWebView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(realWebView);
        super.loadUrl(url);
    }

    public static WebView last() {
        return loaded.get(loaded.size() - 1);
    }

    public static String url(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /** The page at url starts and finishes loading. */
    public static void pageLoads(WebView webView, String url) {
        client(webView).onPageStarted(webView, url, null);
        client(webView).onPageFinished(webView, url);
    }

    /** The page at url starts, fails with the description and finishes. */
    public static void pageFails(WebView webView, String url, String description) {
        client(webView).onPageStarted(webView, url, null);
        client(webView).onReceivedError(webView, request(url, true), error(description));
        client(webView).onPageFinished(webView, url);
    }

    /** An image or script at url, part of the page being loaded, fails with the description. */
    public static void resourceFails(WebView webView, String url, String description) {
        client(webView).onReceivedError(webView, request(url, false), error(description));
    }

    public static WebResourceError error(String description) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_UNKNOWN;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }

    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
