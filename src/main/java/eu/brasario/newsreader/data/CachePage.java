/*
 * Caches news pages one at a time by loading each headline's link into an off-screen WebView whose
 * settings enable the application cache, DOM storage and JavaScript. Each task run picks the first
 * uncached item among the first N headlines, loads it on the UI thread and shows a download
 * notification. When the page finishes, the item is marked cached and a broadcast asks for the
 * next run, so caching proceeds as a chain of one-page tasks. The static
 * lastPageCachingStartedTimeStamp is shared with CacheProvider's watcher: it is refreshed on every
 * page start and finish, set to 0 when nothing in range is left to cache, and set to -1 after a
 * main-frame error.
 */
package eu.brasario.newsreader.data;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eu.brasario.newsreader.ItemListActivity;
import eu.brasario.newsreader.ItemListFragment;
import eu.brasario.newsreader.R;
import eu.brasario.newsreader.helpers.NetworkHelpers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class CachePage extends AsyncTask<String, Void, Boolean> {
    private final String LOG_TAG = CachePage.class.getSimpleName();
    private final Activity context;
    private final SharedPreferences sharedPrefs;
    /**
     * The value is -1 initially or after a main-frame load error, 0 once the first N headlines are
     * all cached, and otherwise the millisecond time of the latest page start or finish.
     * CacheProvider's watcher reads it to detect stalls and completion.
     */
    public static long lastPageCachingStartedTimeStamp = -1;
    private static final int PENDING_INTENT_REQUEST_CODE = 0;
    /**
     * Every notification shown here uses this one id, so each new download notification replaces
     * the previous one.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = 0;
    /**
     * The off-screen WebView of the last page, destroyed when the next page gets its own.
     */
    private static WebView lastWebView;
    private final int mNotificationId = 123;

    public CachePage(Activity context) {
        this.context = context;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    @Override
    protected Boolean doInBackground(String... url) {
        Boolean result = false;
        // The setting is stored as a string; a value that fails to parse keeps the default of 5.
        String maxCountStr = sharedPrefs.getString("precache_max_count", "" + 5);
        int number = 5;
        try {
            number = Integer.parseInt(maxCountStr);
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        NewsProvider provider = NewsProvider.getNewsProviderInstance(context);
        List<Item> headLines = provider.getHeadLines();
        // Without headlines nothing is started and the result stays false.
        if(headLines != null && headLines.size() > 0) {
            // a negative maximum means: cache all headlines
            result = checkAndLauchCaching(result, number < 0 ? headLines.size() : number, headLines);
        }
        return result;
    }

    /**
     * Walks the first number headlines, starts caching the first one not yet cached and stops, so
     * each task loads at most one page. If the range ends without an uncached item, i ends equal
     * to number (forced when the list is shorter) and the completion branch runs. Example: number
     * 5 and 3 headlines, all cached: at i = 3 the list is exhausted, i becomes 5, and 5 >= 5 sets
     * the timestamp to 0. If item 2 is uncached, the loop breaks at i = 2 and no cleanup happens.
     */
    private Boolean checkAndLauchCaching(Boolean result, int number, List<Item> headLines) {
        int i = 0;
        for(i = 0; i < number; ++i) {
            if(i >= headLines.size()) {
                i = number;
                break;
            }
            Item item = headLines.get(i);
            if(! item.isCached()) {
                result = cachePageContent(item);
                break;
            }
        }
        if(i >= number) {
            lastPageCachingStartedTimeStamp = 0;
            cleanupNotification();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d(LOG_TAG, "onPostExecute: " + result);
        // False means no page was started, either because there are no headlines or because
        // nothing in range is left to cache, so the download notification is removed.
        if( ! result) {
            cancelNotification();
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        // AsyncTask's default onCancelled(Boolean) calls onCancelled(). Because both overrides
        // call super, one cancellation runs cancelNotification twice.
        super.onCancelled(result);
        Log.d(LOG_TAG, "onCancelled: " + result);
        cancelNotification();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d(LOG_TAG, "onCancelled()");
        cancelNotification();
    }

    /**
     * Returns true as soon as the load is handed to the UI thread. The page loads asynchronously,
     * and its outcome arrives through the client callbacks below, not through this return value.
     */
    private boolean cachePageContent(final Item item) {
        boolean result = true;
        Log.d(LOG_TAG,"cachePageContent: item.url=" + item.getLink());

        loadUrl(item, new WebViewClient() {
            private boolean errorReceived = false;
            long lastPageFinished = 0;
            boolean isRedirect = false;
            // Holds the registrable domain of the most recently started page, set in
            // onPageStarted. It is null until a page starts, or when the page URL is malformed,
            // and null turns off the host checks below.
            String host = null;

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.d(LOG_TAG, "shouldInterceptRequest: " + request.getMethod() + " " + request.getUrl());
                String host = request.getUrl().getHost();
                // A request whose host does not end with the page domain is logged as skipped and
                // answered with null, the WebViewClient value for no intercepted response.
                if(this.host != null && host != null) {
                    if(! host.endsWith(this.host)) {
                        Log.d(LOG_TAG, "shouldInterceptRequest: .. skipping " + request.getUrl());
                        return null;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d(LOG_TAG, "onLoadResource: " + url);
                // Default handling applies only when NetworkHelpers.isUrlIncludingHost accepts the
                // resource URL for the current page host.
                if (NetworkHelpers.isUrlIncludingHost(url, host)) {
                    super.onLoadResource(view, url);
                }
            }

            public void onPageStarted(WebView webView, String url, android.graphics.Bitmap favicon){
                Log.d(LOG_TAG, "onPageStarted: url=" + url);
                // Refreshing the shared timestamp shows the watcher that loading is still
                // progressing.
                setNewTimeStamp();
                long nowTime = System.currentTimeMillis();
                Log.d(LOG_TAG, "onPageStarted: " + url);
                Log.d(LOG_TAG, "onPageStarted: " + nowTime + " - " + lastPageFinished + " = " + (nowTime - lastPageFinished));
                // A start less than 100 ms after lastPageFinished is treated as a redirect, so
                // onPageFinished later stores the final URL as the item link.
                if(( nowTime- lastPageFinished) < 100) {
                    isRedirect = true;
                    Log.d(LOG_TAG, "onPageStarted: redirect true");
                } else {
                    isRedirect = false;
                }
                host = getPageHost(url);
            }

            private void setNewTimeStamp() {
                Time now = new Time();
                now.setToNow();
                lastPageCachingStartedTimeStamp = now.toMillis(false);
            }

            public void onPageFinished(WebView view, String url){
                Log.d(LOG_TAG, "onPageFinished: url=" + url);
                setNewTimeStamp();
                // onPageFinished also runs after a main-frame error. In that case the item stays
                // uncached and the list is not refreshed, but the next run is still requested.
                if( ! errorReceived) {
                    item.setCached(true);
                    if(isRedirect) {
                        item.setLink(url);
                        Log.d(LOG_TAG, "onPageFinished: set link to " + url);
                    }
                    cancelNotification();
                    ItemListFragment.notifyDataSetChanged();
                }
                relaunchCaching();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d(LOG_TAG, "onReceivedError: url: " + request.getUrl() + " code=" + error.getErrorCode() + " - " + error.getDescription());
                // A failed image, script or tracker of the page leaves the page itself loaded.
                if (!request.isForMainFrame()) {
                    return;
                }
                // -1 marks a failure for the watcher. Because it differs from 0, the watcher keeps
                // running, and if the value is unchanged at its next check, it restarts caching.
                lastPageCachingStartedTimeStamp = -1;
                errorReceived = true;
                cancelNotification();
                super.onReceivedError(view, request, error);
            }
        });
        showNotification(item.getTitle());

        return result;
    }

    private String getPageHost(String url) {
        String result = null;
        URL fURL = null;
        try {
            fURL = new URL(url);
            result = getRegistrableDomain(fURL.getHost());
        } catch (MalformedURLException e) {
        }
        return result;
    }

    private String getRegistrableDomain(String host) {
        String result = host;
        // Keeps the last two dot-separated labels: "news.example.org" splits into 3 parts and
        // gives "example.org". A host with two or fewer labels, such as "example.org" or
        // "localhost", is returned as it is.
        String [] parts = host.split("\\.");
        if(parts != null && parts.length > 2) {
            result = parts[parts.length - 2] + "." + parts[parts.length - 1];
        }
        return result;
    }

    /**
     * Sends a broadcast whose CACHE_NEXT_PAGE extra makes CacheProvider.onReceive start a new
     * CachePage, which then picks the next uncached headline. This is the link between the
     * one-page tasks of the chain.
     */
    private void relaunchCaching() {
        Intent intent = new Intent();
        intent.putExtra("CACHE_NEXT_PAGE", true);
        intent.setAction("eu.brasario.newsreader.data.CachePage");
        context.sendBroadcast(intent);

    }

    private void loadUrl(final Item item, final WebViewClient webViewClient) {
        // A WebView must be created and used on the UI thread, so the work is posted there and
        // this method returns before the load begins.
        context.runOnUiThread(new Runnable() {
            public void run() {
                WebView webView = new WebView(context);
                // Only one off-screen WebView is kept alive: the previous page's view is destroyed
                // before the new one replaces it.
                if (lastWebView != null) {
                    lastWebView.destroy();
                }
                lastWebView = webView;
                WebSettings webSettings = webView.getSettings();
                webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
                webSettings.setDomStorageEnabled(true);
                webSettings.setAllowFileAccess(true);

                // Enable Application Cache
                webSettings.setAppCacheEnabled(true);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setJavaScriptEnabled(true);

                webView.getSettings().setJavaScriptEnabled(true);

                webView.setWebViewClient(webViewClient);
                String link = item.getLink();

                Log.d(LOG_TAG, "cachePageContent - webview - url=" + link);
                webView.loadUrl(link);
            }
        });
    }

    /**
     * Tapping the notification opens ItemListActivity. FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent with the same request code, and auto-cancel removes the notification on tap.
     */
    private void showNotification(String title){
        Log.d(LOG_TAG, "showNotification called: " + title);
        // The PendingIntent to launch our activity if the user selects
        // this notification
        Intent intent = new Intent(context, ItemListActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                PENDING_INTENT_REQUEST_CODE, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = context.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(BitmapFactory.decodeResource(res,
                        android.R.drawable.stat_sys_download))
                .setTicker(res.getString(R.string.stat_downloading_ticker))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(res.getString(R.string.stat_downloading_text));
        Notification n = builder.build();

        notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, n);
    }

    private void cancelNotification(){
        Log.d(LOG_TAG,"cancelNotification called.");
        NotificationManager nMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d(LOG_TAG,"cancelNotification NotificationManager=" + nMgr);
        // cancelAll removes every notification this app has posted, not only the download
        // notification.
        nMgr.cancelAll();
    }

    private void cleanupNotification(){
        Log.d(LOG_TAG,"cleanupNotification called.");
        NotificationManager nMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    protected PendingIntent createNotificationIntent() {
        Intent toMyCallback = new Intent();
        return PendingIntent.getBroadcast(context, 0, toMyCallback,0);
    }

}
