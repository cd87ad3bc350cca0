/*
 * Keeps the feed's raw RSS/Atom data in a file under the app's files directory and drives
 * background page caching. writeListToCache saves a download to a .tmp file; readCachedItemList
 * prefers that file, parses it with NewsProvider, publishes the items as headlines and promotes
 * the file to the stable name. startBackgroundCaching launches the first CachePage plus a
 * Timer-based watcher that restarts caching when CachePage's shared timestamp stops changing.
 * onReceive starts the next CachePage each time one finishes a page, using a static context set by
 * the last instance constructed with a context.
 */
package eu.brasario.newsreader.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import eu.brasario.newsreader.helpers.NetworkHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BufferedHttpEntity;

public class CacheProvider extends BroadcastReceiver {

    private String LOG_TAG = CacheProvider.class.getSimpleName();
    /**
     * Static so that an instance built by the no-argument constructor, which sets no fields, can
     * still reach the Activity of the last instance constructed with a context.
     */
    private static Context staticContext;
    private Context context;
    private String cachedFileName;
    private String cachedFileTmpName;
    private String feedTitle;
    private CachePage cachePage;
    private Timer timer;
    private TimerTask timerTask;
    public File baseDirectory;
    private SharedPreferences sharedPrefs;

    /**
     * This form leaves every instance field null. onReceive still works because it relies only on
     * staticContext and the cachePage field it sets itself.
     */
    public CacheProvider(){
    }

    public CacheProvider(Context context, String dataProviderUrl) {
        this.context = context;
        this.staticContext = this.context;
        baseDirectory = context.getFilesDir();
        // File names come from the URL's hashCode, so each feed URL gets its own pair: a hash of
        // 12345 gives "12345_rss.xml" and "12345_rss.xml.tmp".
        cachedFileName = dataProviderUrl.hashCode() + "_rss.xml";
        cachedFileTmpName = cachedFileName + ".tmp";
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Old per-item cache entries are pruned every time a provider is constructed.
        NetworkHelpers.deleteOutdatedCachedItemInfo(sharedPrefs);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // CachePage needs an Activity to reach the UI thread, so a broadcast is ignored unless the
        // stored context is an Activity. Only intents with CACHE_NEXT_PAGE set to true start a
        // task.
        if(staticContext instanceof Activity) {
            Activity act = (Activity) staticContext;
            Bundle extra = null;
            if(intent != null) {
                extra = intent.getExtras();
                if(extra != null) {
                    if (extra.getBoolean("CACHE_NEXT_PAGE")) {
                        cachePage = new CachePage(act);
                        cachePage.execute("");
                    }
                }
            }
        }
    }

    /**
     * Returns the parsed items, or null when no cache file exists or parsing throws. A non-empty
     * .tmp parse is used, and the .tmp file is renamed to the stable name, becoming the new stable
     * copy. An empty .tmp parse falls back to the stable file and leaves the .tmp file in place.
     * Items that are used are also set as the shared NewsProvider's headlines, and synchronization
     * keeps concurrent reads from interleaving around the rename.
     */
    public synchronized List<Item> readCachedItemList() {
        List<Item> result = null;
        boolean tmpFile = false;
        File file = new File(baseDirectory, cachedFileTmpName);
        if(file.exists()) {
            tmpFile = true;
        } else {
            file = new File(baseDirectory, cachedFileName);
        }
        if(file.exists()) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                try {
                    NewsProvider newsProvider = new NewsProvider(context);
                    List<Item> itemList = newsProvider.parseRssAtom(is);
                    if (itemList != null && itemList.size() > 0) {
                        result = itemList;
                        feedTitle = newsProvider.getFeedTitle();
                        NewsProvider.getNewsProviderInstance(context).setHeadLines(result);
                        if (tmpFile) {
                            file.renameTo(new File(baseDirectory, cachedFileName));
                        }
                    } else {
                        //try to read from stable file
                        file = new File(baseDirectory, cachedFileName);
                        if(file.exists()) {
                            NewsProvider stableFileNewsProvider = new NewsProvider(context);
                            is.close();
                            is = new FileInputStream(file);
                            itemList = stableFileNewsProvider.parseRssAtom(is);
                            result = itemList;
                            feedTitle = stableFileNewsProvider.getFeedTitle();
                            NewsProvider.getNewsProviderInstance(context).setHeadLines(result);
                        }
                    }

                }
                finally {
                    if(is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Error openning cache file: " + file.getAbsolutePath(), e);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error openning cache file: " + file.getAbsolutePath(), e);
            }
        } else {
            Log.d(LOG_TAG, "Cache file does not exist: " + file.getAbsolutePath());
        }



        return result;
    }

    /**
     * Saves the HTTP entity body under the .tmp name, so the stable file stays unchanged until
     * readCachedItemList parses the new data and renames it. On any exception it closes the stream
     * and returns false; a partly written .tmp file may remain.
     */
    public boolean writeListToCache(HttpEntity httpRequestEntity) {
        boolean result = false;
        FileOutputStream fos = null;
        File file = new File(baseDirectory, cachedFileTmpName);
        try {
            fos = new FileOutputStream(file);
            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(httpRequestEntity);
            bufferedHttpEntity.writeTo(fos);
            while(bufferedHttpEntity.isStreaming()) {
                bufferedHttpEntity.writeTo(fos);
            }

            fos.close();
            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception when writing the cache file: " + baseDirectory + "/" + cachedFileTmpName, e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    public void startBackgroundCaching() {
        // Only an Activity context can run CachePage, so with any other context neither caching
        // nor the watcher starts.
        if(context instanceof  Activity) {
            Activity act = (Activity) context;
            CachePage cachePage = new CachePage(act);
            cachePage.execute("");
            startTimer();
        }
    }

    public String getFeedTitle() {
        return (feedTitle != null) ? Html.fromHtml(feedTitle).toString() : null;
    }

    /**
     * Stops any earlier timer, then, if enabled, starts a watcher that checks pre-caching every
     * period seconds (default 20), first after one period.
     */
    private void startTimer() {
        int resetSecondsPeriod = 20;
        final boolean performPrecachingWatcherTaskEnabled = sharedPrefs.getBoolean("perform_precaching_watcher_task_enabled", true);
        stopTimer();
        if(performPrecachingWatcherTaskEnabled) {
            this.timer = new Timer();
            //initialize the TimerTask's job
            initTimerTask();
            //schedule the timer: first run after the configured period in seconds, then repeated with that period
            int periodSeconds = sharedPrefs.getInt("perform_precaching_watcher_task_time_period", resetSecondsPeriod);
            // Seconds become milliseconds: the default of 20 gives 20,000 ms for both the first
            // delay and the period. Timer.schedule rejects a period that is not positive, so the
            // stored value must be at least 1.
            timer.schedule(timerTask, periodSeconds * 1000, periodSeconds * 1000);
        }
    }

    /**
     * cancel stops future runs and may be called from inside the task itself; purge drops
     * cancelled tasks; clearing the field lets startTimer create a fresh Timer.
     */
    private void stopTimer() {
        if(this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    /**
     * Builds the watcher that runs on the Timer thread. Each run compares CachePage's timestamp
     * with the value seen on the previous run. A timestamp of 0 means all pages are cached and
     * stops the timer. An unchanged value means no page started or finished during a whole period,
     * so a new CachePage is launched and one retry is used up.
     */
    private void initTimerTask() {
        timerTask = new TimerTask() {
            private int maxRestarts = sharedPrefs.getInt("perform_precaching_watcher_task_max_retries", 10);
            private long previousTimeStamp = -1;

            @Override
            public void run() {
                long lastTimeStamp = CachePage.lastPageCachingStartedTimeStamp;
                Log.d(LOG_TAG, "DownloadWatcher(" + CacheProvider.this.hashCode() + "): " + "lastTimeStamp:" + lastTimeStamp + " previousTimeStamp:" + previousTimeStamp);
                boolean cachePageContent = sharedPrefs.getBoolean("perform_precaching", true);
                if (cachePageContent) {
                    boolean cachePageViaWlanOnly = sharedPrefs.getBoolean("perform_precaching_via_wlan_only", true);
                    // Stopping the timer here prevents later runs, but the rest of this run still
                    // executes and may restart caching once more.
                    if (! NetworkHelpers.isNetworkAvailable(context, cachePageViaWlanOnly)) {
                        stopTimer();
                        Log.d(LOG_TAG, "DownloadWatcher(" + CacheProvider.this.hashCode() + "): " + "cancel because not network available.");
                    }
                } else {
                    stopTimer();
                    Log.d(LOG_TAG, "DownloadWatcher(" + CacheProvider.this.hashCode() + "): " + "cancel because 'perform_precaching' is not set.");
                }
                if (lastTimeStamp != 0) {
                    // previousTimeStamp starts at -1, so if the first run also sees -1 (no page
                    // started yet, or a load error), it restarts at once. Example with a 20 s
                    // period: run 1 sees 1000 and stores it; run 2 still sees 1000, so it restarts
                    // and maxRestarts drops from 10 to 9.
                    if (previousTimeStamp == lastTimeStamp) {
                        Log.d(LOG_TAG, "DownloadWatcher(" + CacheProvider.this.hashCode() + "): restart caching ...");
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            new CachePage(activity).execute("");
                            --maxRestarts;
                            // After the configured number of restarts (default 10) the watcher
                            // stops for good. Restarts are counted only when the context is an
                            // Activity.
                            if (maxRestarts <= 0) {
                                stopTimer();
                                Log.d(LOG_TAG, "DownloadWatcher(" + CacheProvider.this.hashCode() + "): max restarts reached - cancel.");
                            }
                        }
                    }
                    previousTimeStamp = lastTimeStamp;
                } else {
                    stopTimer();
                    Log.d(LOG_TAG, "DownloadWatcher(" + CacheProvider.this.hashCode() + "): " + "cancel because all pages are downloaded.");
                }
            }

        };

    }
}
