/*
 * Loads the page of one selected news item in a WebView and keeps the item's cached flag and link
 * in step with what actually loaded. onCreate picks the item from the provider's headline list by
 * the index in the fragment arguments and writes its URL and title to shared preferences.
 * onCreateView falls back to those stored values when no item was found, then configures and
 * starts the WebView. A custom WebViewClient follows the page's registrable host to tell same-site
 * requests from others, treats a page starting within two seconds of the last finish as a
 * redirect, and reports every finished or failed load to the host activity through Callbacks.
 */
package eu.brasario.newsreader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eu.brasario.newsreader.common.Helpers;
import eu.brasario.newsreader.data.Item;
import eu.brasario.newsreader.data.NewsProvider;
import eu.brasario.newsreader.helpers.NetworkHelpers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * A fragment representing a single Item detail screen.
 */
public class ItemDetailFragment extends Fragment {

    /**
     * Tag for every log line, built from the class name.
     */
    private final String LOG_TAG = ItemDetailFragment.class.getSimpleName();
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Preference keys under which the selected item's URL and title are kept, so onCreateView can
     * rebuild the item when the headline list is empty.
     */
    public static final String CURRENT_SELECTED_NEWS_ITEM_URL = "current_selected_news_item_url";
    public static final String CURRENT_SELECTED_NEWS_ITEM_TITLE = "current_selected_news_item_title";

    /**
     * The Callback object.
     */
    private Callbacks mCallbacks;

    /**
     * The main content.
     */
    private WebView webView;
    /**
     * Chosen in onCreate from the headline list, or rebuilt from preferences in onCreateView;
     * stays null when neither source has an item, and the WebView is then never set up.
     */
    private Item item;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Read only in onCreateView, where a non-null value is handed to WebView.restoreState when the
     * view already exists.
     */
    private Bundle webViewBundle;
    private SharedPreferences sharedPrefs;
    /**
     * No-op callbacks used while no activity is attached, so mCallbacks is never null when the
     * WebView client calls it.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onPageLoaded(boolean canGoBack, boolean canGoForward) {

        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemDetailFragment() {
        // Starts with the dummy callbacks until onAttach supplies the activity.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate() called.");
        Activity activity = getActivity();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        NewsProvider newsProvider = NewsProvider.getNewsProviderInstance(activity);
        // Index-based lookup: the argument is a position in this list, defaulting to 0. It must be
        // below the list size, or lists.get throws IndexOutOfBoundsException.
        List<Item> lists = newsProvider.getHeadLines();
        if (lists != null && lists.size() > 0) {
            int id = 0;
            if (this.getArguments().containsKey(ARG_ITEM_ID)) {
                id = this.getArguments().getInt(ARG_ITEM_ID);
            }
            item = lists.get(id);
            this.getActivity().setTitle(item.getTitle());
            // Saving the link and title here is what lets onCreateView recover the item when a
            // later onCreate finds an empty list.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(CURRENT_SELECTED_NEWS_ITEM_URL, item.getLink());
            editor.putString(CURRENT_SELECTED_NEWS_ITEM_TITLE, item.getTitle());
            // commit writes synchronously, so the values are stored before onCreateView reads them
            // back.
            editor.commit();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(LOG_TAG, "onAttach() called: webView: " + ((webView!=null) ? webView.isShown() : "null"));
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        Log.d(LOG_TAG, "onDetach() called: webView: " + ((webView!=null) ? webView.isShown() : "null"));
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_detail, container, false);
        // Looked up on the activity, because the coordinator layout belongs to the activity's
        // layout and not this fragment's.
        coordinatorLayout = getActivity().findViewById(R.id.coordinator_layout);
        Log.d(LOG_TAG, "onCreateView() called: webView: " + ((webView!=null) ? webView.isShown() : "null"));
        // A null WebView means this is the first view creation for this instance, so the page is
        // configured and loaded; otherwise the existing WebView is reused and only restored when
        // webViewBundle is set.
        if (webView == null) {
            Log.d(LOG_TAG, "onCreateView - webViewBundle == null");
            NewsProvider newsProvider = NewsProvider.getNewsProviderInstance(getActivity());
            newsProvider.getHeadLines();
            // Falls back to the URL and title stored by an earlier onCreate; with no stored URL
            // the item stays null and nothing is loaded.
            if (item == null) {
                String storedUrl = sharedPrefs.getString(CURRENT_SELECTED_NEWS_ITEM_URL, null);
                if (storedUrl != null) {
                    item = new Item(sharedPrefs);
                    item.setLink(storedUrl);
                    item.setTitle(sharedPrefs.getString(CURRENT_SELECTED_NEWS_ITEM_TITLE, ""));
                    this.getActivity().setTitle(item.getTitle());
                }
            }
            if (item != null) {
                webView = view.findViewById(R.id.webPage);
                WebSettings settings = webView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (sharedPrefs != null) {
                        // Text zoom is a percentage, 100 being unscaled; setTextZoom is available
                        // only from API 14, hence the version check.
                        int defaultZoomFactor = sharedPrefs.getInt("webview_default_zoomfactor", 100);
                        settings.setTextZoom(defaultZoomFactor);
                    }
                }
                settings.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
                settings.setAppCacheEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setLoadsImagesAutomatically(true);
                settings.setJavaScriptEnabled(true);
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(true);
                // Cached copies are preferred either way; with no network the view reads only from
                // cache, and a cache miss is handled in onReceivedError.
                if (NetworkHelpers.isNetworkAvailable(getActivity(), false)) {
                    settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                } else {
                    settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                }
                String userAgent = settings.getUserAgentString();
                Log.d(LOG_TAG, "User-Agent: " + userAgent);
                // Inserts the Mobile token before Safari when the default agent lacks it, so the
                // string carries the same token as a mobile browser agent.
                if (!userAgent.contains(" Mobile ")) {
                    userAgent = userAgent.replaceFirst("Safari", "Mobile Safari");
                    settings.setUserAgentString(userAgent);
                }
                // disable autoscaling
                settings.setLoadWithOverviewMode(false);
                settings.setUseWideViewPort(false);
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                webView.setWebViewClient(new WebViewClient() {

                    // State shared by the client's callbacks across loads: whether the current
                    // load hit a same-site error, when the last page finished in milliseconds,
                    // whether the current load counts as a redirect, and the registrable host of
                    // the current page.
                    private boolean errorReceived = false;
                    long lastPageFinished = 0;
                    boolean isRedirect = false;
                    String host = null;

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        Log.d(LOG_TAG, "shouldInterceptRequest: " + request.getMethod() + " " + request.getUrl());

                        // A request whose host is not on the current page host or below it is logged
                        // and left with a null response; null also means the WebView loads the
                        // request itself.
                        if (isCrossHostRequest(request)) {
                            Log.d(LOG_TAG, "shouldInterceptRequest: .. skipping " + request.getUrl());
                            return null;
                        }

                        return super.shouldInterceptRequest(view, request);
                    }

                    // True only when both hosts are known and the request host is neither the
                    // page host nor below it. With host "example.org", "cdn.example.org" counts as
                    // same-site and "example.net" or "badexample.org" as cross-host. A null host,
                    // from a URL that would not parse, makes every request count as same-site.
                    private boolean isCrossHostRequest(WebResourceRequest request) {
                        String requestHost = request.getUrl().getHost();
                        if (host != null && requestHost != null && !requestHost.equals(host) && !requestHost.endsWith("." + host)) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                        Log.d(LOG_TAG, "onLoadResource: " + url);
                        // NetworkHelpers.isUrlIncludingHost decides whether the superclass handler
                        // runs for this resource.
                        if (NetworkHelpers.isUrlIncludingHost(url, host)) {
                            super.onLoadResource(view, url);
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        long now = System.currentTimeMillis();
                        Log.d(LOG_TAG, "onPageStarted: " + url);
                        Log.d(LOG_TAG, "onPageStarted: " + now + " - " + lastPageFinished + " = " + (now - lastPageFinished));
                        // Any start within 2000 ms of the previous finish counts as a redirect.
                        // With the previous finish at 10000 and a start at 11500, the gap of 1500
                        // sets isRedirect. lastPageFinished starts at 0, so the first load never
                        // qualifies.
                        if (now - lastPageFinished < 2000) {
                            isRedirect = true;
                            Log.d(LOG_TAG, "onPageStarted: redirect true");
                        } else {
                            isRedirect = false;
                        }
                        // Recomputed on every start so cross-host checks follow the page now
                        // loading, including after a redirect to another site.
                        host = getPageHost(url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d(LOG_TAG, "onPageFinished: loaded with errorReceived=" + errorReceived + " : " + url);
                        lastPageFinished = System.currentTimeMillis();
                        // Only a load with no same-site error marks the item cached; after a
                        // redirect the item's link is replaced by the final URL, so later opens go
                        // straight there.
                        if (!errorReceived) {
                            item.setCached(true);
                            if (isRedirect) {
                                item.setLink(url);
                                Log.d(LOG_TAG, "onPageFinished: set link to " + url);
                            }
                            ItemListFragment.notifyDataSetChanged();
                        }
                        // Cleared after each finish so an error affects only the load it belonged
                        // to.
                        errorReceived = false;
                        Activity activity = getActivity();
                        // getActivity is null once the fragment is detached, so the title update
                        // is skipped then.
                        if (activity != null) {
                            activity.setTitle(webView.getTitle());
                        }
                        mCallbacks.onPageLoaded(webView.canGoBack(), webView.canGoForward());
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        CharSequence webMessage = error.getDescription();
                        // Errors from other hosts do not flag the page, so a failed third-party
                        // resource still lets the item be marked cached.
                        if (isCrossHostRequest(request)) {
                            Log.d(LOG_TAG, "onReceivedError: skipping url: " + request.getUrl() + " code=" + error.getErrorCode() + " - " + webMessage);
                            return;
                        }
                        Log.d(LOG_TAG, "onReceivedError: url: " + request.getUrl() + " code=" + error.getErrorCode() + " - " + webMessage);
                        errorReceived = true;
                        // A cache miss happens when loading in cache-only mode. If the network is
                        // reachable now, the view switches to normal loading and requests the same
                        // URL again; otherwise the error stands and no default error handling
                        // runs.
                        if (webMessage != null && webMessage.equals("net::ERR_CACHE_MISS")) {
                            // Only a missed page is loaded again; a missed image or script of the
                            // page leaves the page where it is.
                            if (request.isForMainFrame() && NetworkHelpers.isNetworkAvailable(getActivity(), false)) {
                                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                                webView.loadUrl(request.getUrl().toString());
                            }
                        } else {
                            super.onReceivedError(view, request, error);
                        }
                        mCallbacks.onPageLoaded(webView.canGoBack(), webView.canGoForward());
                    }

                });
                String link = item.getLink();
                Log.d(LOG_TAG, "onCreate - webview - url=" + link);
                webView.loadUrl(link);
            }
        } else {
            // The WebView outlives this fragment's view, so it is shown again with its page and
            // history in place of the newly inflated one.
            view = webView;
            if (webViewBundle != null) {
                Log.d(LOG_TAG, "onCreateView - restoring webview ..");
                webView.restoreState(webViewBundle);
            }
        }
        return view;
    }

    /**
     * Returns the registrable part of the URL's host, or null when the URL cannot be parsed.
     */
    private String getPageHost(String url) {
        String host = null;
        try {
            URL pageUrl = new URL(url);
            String originalDomain = pageUrl.getHost();
            host = getRegistrableDomain(originalDomain);
        } catch (MalformedURLException e) {
            // ignore
        }
        return host;
    }

    private String getRegistrableDomain(String originalDomain) {
        String[] split = originalDomain.split("\\.");
        String host = originalDomain;
        if (split != null && split.length > 2) {
            host = split[split.length-2] + "." + split[split.length-1];
        }
        return host;
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "onPause() called: webView: " + ((webView!=null) ? webView.isShown() : "null"));
        super.onPause();
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "onStart() called: webView: " + ((webView!=null) ? webView.isShown() : "null"));
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume() called: webView: " + ((webView!=null) ? webView.isShown() : "null"));
        super.onResume();
    }

    /**
     * Returns the item chosen in onCreate or rebuilt in onCreateView, or null when neither found
     * one.
     */
    public synchronized Item getItem() {
        return item;
    }

    /**
     * Null until onCreateView has found an item and set up the view; ItemDetailActivity checks for
     * null before using it.
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified when a page
     * has been loaded.
     */
    public interface Callbacks {

        /**
         * Callback for when a page load has finished or failed.
         */
        void onPageLoaded(boolean backEnabled, boolean forwardEnabled);
    }

    private void showSnackMessage(CharSequence message) {
        Helpers.showSnackMessage(coordinatorLayout, message);
    }
}
