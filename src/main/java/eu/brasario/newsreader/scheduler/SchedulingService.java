/*
 * Runs one scheduled download pass each time AlarmReceiver fires. onHandleIntent runs on the
 * IntentService worker thread, checks the wifi-only preference, then fetches each selected
 * endpoint from EndpointManager with HttpProvider, one after another. Each exit path calls
 * completeWakefulIntent, so the wake lock taken by AlarmReceiver is released whether the pass runs
 * or is skipped. The two result callbacks are empty.
 */
package eu.brasario.newsreader.scheduler;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import eu.brasario.newsreader.data.Endpoint;
import eu.brasario.newsreader.data.HttpProvider;
import eu.brasario.newsreader.data.NewsProvider;
import eu.brasario.newsreader.endpointmgr.EndpointManager;
import eu.brasario.newsreader.helpers.NetworkHelpers;

import java.util.ArrayList;

public class SchedulingService extends IntentService implements HttpProvider.Callbacks {

    public static final String TAG = SchedulingService.class.getCanonicalName();

    public SchedulingService() {
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent()");

        Application application = getApplication();
        Context context = application.getApplicationContext();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean downloadByWifiOnly = sharedPref.getBoolean("scheduling_download_by_wifi_only", true);
        // The preference defaults to true, so when nothing is stored a failed network check skips
        // the whole pass.
        if(downloadByWifiOnly && !NetworkHelpers.isNetworkAvailable(context, true)) {
            Log.i(TAG, "onHandleIntent(): skip download, cause wifi not available ..");
            // release the wake lock taken by AlarmReceiver
            AlarmReceiver.completeWakefulIntent(intent);
            return;
        }

        EndpointManager endpointManager = new EndpointManager(getApplicationContext());

        ArrayList<Endpoint> endpoints = endpointManager.getEndpointList();
        // A null list skips straight to releasing the wake lock.
        if(endpoints!=null) {
            for(Endpoint endpoint : endpoints){
                if(endpoint.isSelected()){
                    String endpointUrl = endpoint.getUrl();
                    Log.i(TAG, "onHandleIntent() - loading " + endpointUrl);

                    // execute starts a new request for every selected endpoint, and get waits for
                    // it. The result callbacks of this class do nothing with the response.
                    HttpProvider httpProvider = new HttpProvider(context, null, this, false);
                    // A failing or interrupted request is only logged and the loop moves on, so
                    // one endpoint's failure stops neither the other downloads nor the wake-lock
                    // release.
                    try {
                        httpProvider.execute(endpointUrl).get();
                    } catch (Exception e) {
                        Log.w(TAG, "onHandleIntent() - loading " + endpointUrl, e);
                    }
                }
            }
        }

        // Called once the downloads have ended, so the device stays awake until then.
        AlarmReceiver.completeWakefulIntent(intent);
    }

    /**
     * Both callbacks implement HttpProvider.Callbacks and ignore their arguments.
     */
    @Override
    public void onHttpGetResult(boolean result, String url) {

    }

    @Override
    public void onHttpGetResult(Boolean result, String url, NewsProvider newsProvider) {

    }
}
