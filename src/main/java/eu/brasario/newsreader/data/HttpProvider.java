/*
 * Downloads a feed URL on a background thread, then either parses the response into a new
 * NewsProvider (test mode) or hands the response entity to CacheProvider for caching. The outcome
 * goes back on the UI thread through Callbacks. After that, a successful non-test load may start
 * background pre-caching, and some failures show a message. A static timestamp records when any
 * instance last began a load, so isLastUpdateBefore needs no instance.
 */
package eu.brasario.newsreader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import eu.brasario.newsreader.R;
import eu.brasario.newsreader.common.Helpers;
import eu.brasario.newsreader.helpers.NetworkHelpers;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateTime;

public class HttpProvider extends AsyncTask<String, Void, Boolean> {

    private final String LOG_TAG = HttpProvider.class.getSimpleName();
    private Context context;
    private final View view;
    private boolean testMode;
    private NewsProvider newsProvider;
    private HttpResponse response;
    private Callbacks callback;
    private String url;
    /**
     * Shared by all instances and set at the start of every doInBackground, including attempts
     * that later fail or find no network.
     */
    public static DateTime lastReloadTime;
    private final SharedPreferences sharedPrefs;

    public HttpProvider(Context context, View view, Callbacks callback, boolean testMode) {
        this.context = context;
        this.view = view;
        this.callback = callback;
        this.testMode = testMode;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

    }

    /**
     * Only urls[0] is read. The result stays false unless the status is 200 and parsing or caching
     * succeeds; any exception is logged and leaves it false.
     */
    protected Boolean doInBackground(String... urls) {
        Boolean result = false;

        Log.d(LOG_TAG, "doInBackground: url: " + url);

        setLastReloadTimeStamp();

        url = urls[0];
        // Passes false as the second argument, whereas the pre-caching check in onPostExecute
        // passes the Wi-Fi-only preference.
        if (NetworkHelpers.isNetworkAvailable(context, false)) {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                Log.d(LOG_TAG, "doInBackground: http get: " + url);
                response = client.execute(request);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Log.d(LOG_TAG, "doInBackground: http response: " + response.getStatusLine().getStatusCode());
                    if (testMode) {
                        // Wrapping the entity in a BufferedHttpEntity reads its content into
                        // memory before the parser consumes it.
                        InputStream cachedStream = new BufferedHttpEntity(response.getEntity()).getContent();
                        // A fresh provider rather than the shared instance; onPostExecute hands it
                        // to the callback.
                        newsProvider = new NewsProvider(context);
                        newsProvider.setHeadLines(newsProvider.parseRssAtom(cachedStream));
                        result = true;
                    } else {
                        CacheProvider cacheProvider = new CacheProvider(context, url);
                        result = cacheProvider.writeListToCache(response.getEntity());
                    }
                    Log.d(LOG_TAG, "doInBackground: http response cached result: " + result);
                } else {
                    Log.e(LOG_TAG, "doInBackground: http statusCode=" + response.getStatusLine().getStatusCode());
                    result = false;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error in http connection: ", e);
            }
        }
        return result;
    }

    private void setLastReloadTimeStamp() {
        lastReloadTime = new DateTime();
    }

    /**
     * True once more than the given minutes have passed since the last load began; e.g. a load at
     * 10:00 with minutes 15 gives false at 10:10 and true at 10:16.
     */
    public static boolean isLastUpdateBefore(int minutes) {
        if (lastReloadTime != null) {
            return lastReloadTime.plusMinutes(minutes).isBeforeNow();
        } else {
            // initial case, not yet loaded anything
            return false;
        }
    }

    /*
     *******************************************
     * CALL BACK METHODS
     */

    protected void onPostExecute(Boolean result) {
        Log.d(LOG_TAG, "onPostExecute: result=" + result + " url: " + url);
        // Runs on the UI thread after doInBackground; test mode gets the three-argument callback
        // and skips pre-caching and messages.
        if (testMode) {
            callback.onHttpGetResult(result, url, newsProvider);
        } else {
            callback.onHttpGetResult(result, url);
            boolean precaching = sharedPrefs.getBoolean("perform_precaching", true);
            boolean precachingViaWlanOnly = sharedPrefs.getBoolean("perform_precaching_via_wlan_only", true);
            boolean networkAvailable = NetworkHelpers.isNetworkAvailable(context, precachingViaWlanOnly);
            // Pre-caching needs a successful load, the preference on (default true), and the
            // network check passing under the Wi-Fi-only setting (also default true).
            if (result == true && precaching && networkAvailable) {
                CacheProvider cacheProvider = new CacheProvider(context, url);
                Log.d(LOG_TAG, "onPostExecute: executing CacheProider.doInBackground() to cache all pages");
                cacheProvider.startBackgroundCaching();
            } else if (result == false && !networkAvailable) {
                // Uses a snackbar on the given view and falls back to a toast when the view is
                // null.
                if (view != null) {
                    Helpers.showSnackMessage(view, context.getResources().getText(R.string.network_error_feed_not_loaded));
                } else {
                    Toast.makeText(context, context.getResources().getText(R.string.network_error_feed_not_loaded), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Implementers provide both overloads: the three-argument one is called in test mode, the
     * two-argument one otherwise.
     */
    public interface Callbacks {
        public void onHttpGetResult(Boolean result, String url, NewsProvider newsProvider);

        public void onHttpGetResult(boolean result, String url);
    }

}
