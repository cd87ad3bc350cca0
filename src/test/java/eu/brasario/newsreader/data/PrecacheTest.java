/*
 * Drives the pre-caching chain end to end: ItemListActivity downloads a local feed, which starts
 * CachePage loading each headline's page in an off-screen WebView, and the tests stand in for the
 * renderer through RecordingWebView's client callbacks. Each finished page is expected to mark its
 * item cached, replace the notification and start the next page until the precache_max_count limit
 * is reached, at which point CachePage.lastPageCachingStartedTimeStamp becomes 0. The static
 * timestamp and the recorded WebView list outlive a test, so setUp resets both, runs AsyncTask
 * work inline and reports a connected Wi-Fi network before anything starts.
 */
package eu.brasario.newsreader.data;

import static eu.brasario.newsreader.RecordingWebView.last;
import static eu.brasario.newsreader.RecordingWebView.loaded;
import static eu.brasario.newsreader.RecordingWebView.pageLoads;
import static eu.brasario.newsreader.RecordingWebView.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import eu.brasario.newsreader.FeedServer;
import eu.brasario.newsreader.ItemListActivity;
import eu.brasario.newsreader.RecordingWebView;
import eu.brasario.newsreader.endpointmgr.EndpointManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PrecacheTest {

    private FeedServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        loaded.clear();
        // The static timestamp survives between tests, so it is reset to -1, a value distinct from
        // the 0 the tests expect when a run ends.
        CachePage.lastPageCachingStartedTimeStamp = -1;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, so any connectivity check made before pre-caching
        // sees one.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The main screen downloads a feed of these headlines, which starts the pre-caching. */
    private List<Item> startWithFeed(String... headlines) {
        String feed = server.put("/feed.xml", server.rss("News", headlines));
        // Selecting a local endpoint makes the main screen download from the test server rather
        // than from a predefined feed.
        new EndpointManager(context).setSelected(new Endpoint(1001, "Local", feed, true));
        // setup runs the full lifecycle; because AsyncTasks run inline, the download and parse
        // finish here and pre-caching has already started on return.
        Robolectric.buildActivity(ItemListActivity.class).setup();
        // The tests check the cached flag on these same Item objects as pages finish.
        return NewsProvider.getNewsProviderInstance(context).getHeadLines();
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    /**
     * Finishes the page in the most recently loaded WebView, then idles the main looper so the
     * follow-up the client posts, the next load, actually runs.
     */
    private void finishLastPage() {
        pageLoads(last(), url(last()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterADownloadThePagesAreCachedOneAfterTheOtherUpToTheLimit() {
        // A limit of 2 with three headlines; the watcher task is switched off, so only page
        // completions drive the chain.
        prefs.edit().putString("precache_max_count", "2").putBoolean("perform_precaching_watcher_task_enabled", false).commit();
        List<Item> items = startWithFeed("One", "Two", "Three");

        assertEquals(server.url("/One"), url(last()));
        // While a page loads, a notification titled with its headline is shown, and it is replaced
        // when the next page starts.
        assertEquals(List.of("One"), notificationTitles());
        // A failing sub-resource such as a blocked script must not count as a failed page, which
        // is why One is still marked cached below.
        RecordingWebView.resourceFails(last(), server.url("/ad.js"), "net::ERR_BLOCKED_BY_CLIENT");
        finishLastPage();
        assertTrue(items.get(0).isCached());
        assertEquals(server.url("/Two"), url(last()));
        assertEquals(List.of("Two"), notificationTitles());
        finishLastPage();

        assertTrue(items.get(1).isCached());
        assertFalse(items.get(2).isCached());
        // Only two WebViews were ever loaded, because the third headline lies past the limit.
        assertEquals(2, loaded.size());
        assertTrue(notificationTitles().isEmpty());
        assertEquals("done: the watcher stops", 0, CachePage.lastPageCachingStartedTimeStamp);
    }

    @Test
    public void anErrorPageIsNotCachedAndTheChainGoesOn() {
        // No limit is set here, so the single headline is the whole list.
        prefs.edit().putBoolean("perform_precaching_watcher_task_enabled", false).commit();
        List<Item> items = startWithFeed("Broken");

        // The main frame itself fails, so the page must not be marked cached.
        RecordingWebView.pageFails(last(), server.url("/Broken"), "net::ERR_CONNECTION_REFUSED");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(items.get(0).isCached());
        // The chain goes on to the first uncached headline, which is still Broken, so a second
        // WebView loads the same URL.
        assertEquals(2, loaded.size());
        assertEquals(server.url("/Broken"), url(last()));
    }

    @Test
    public void theWatcherRestartsAStalledRun() throws Exception {
        // A period of 1 makes the watcher check soon after the run starts; the polling loop below
        // waits for it in real time.
        prefs.edit().putInt("perform_precaching_watcher_task_time_period", 1).commit();
        startWithFeed("Slow");
        // Moves the framework clock ahead by a minute before the page reports its start.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // the framework's clock starts at 0 here
        // Only onPageStarted is called, never onPageFinished, so the page hangs until the watcher
        // restarts it.
        last().getWebViewClient().onPageStarted(last(), server.url("/Slow"), null);

        // The watcher acts in real time, so the test polls: at most 50 rounds of 100 ms, 5 seconds
        // in all, idling the main looper each round so the load it posts can run.
        for (int i = 0; i < 50 && loaded.size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        CachePage.lastPageCachingStartedTimeStamp = 0; // lets the watcher stop at its next run
        assertEquals(2, loaded.size());
        assertEquals(server.url("/Slow"), url(last()));
        // Gives the watcher 1.5 s of real time for a run in which it sees 0 and stops, before the
        // next test starts.
        Thread.sleep(1500);
    }

    @Test
    public void cachePageTakesTheFirstUncachedHeadlineWithinTheLimit() {
        // A plain Activity is enough to host CachePage here, because the headlines are set
        // directly instead of downloaded.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Item> items = new ArrayList<>();
        for (String title : new String[] {"a", "b", "c"}) {
            Item item = new Item(prefs);
            item.setTitle(title);
            item.setLink(server.url("/" + title));
            items.add(item);
        }
        // Items a and b count as cached, and c does not.
        items.get(0).setCached(true);
        items.get(1).setCached(true);
        NewsProvider.getNewsProviderInstance(context).setHeadLines(items);

        prefs.edit().putString("precache_max_count", "2").commit();
        // With a limit of 2 and two pages already cached, nothing loads and the run ends at once.
        new CachePage(activity).execute("");
        assertTrue("the limit is reached", loaded.isEmpty());
        assertEquals(0, CachePage.lastPageCachingStartedTimeStamp);

        prefs.edit().putString("precache_max_count", "-1").commit();
        new CachePage(activity).execute("");
        // A negative limit removes the cap, so the first uncached headline, c, is loaded.
        assertEquals("a negative limit takes all", server.url("/c"), url(last()));

        items.get(2).setCached(true);
        prefs.edit().putString("precache_max_count", "5").commit();
        // Reset, so the next assertion shows that this run set the timestamp to 0 itself.
        CachePage.lastPageCachingStartedTimeStamp = -1;
        new CachePage(activity).execute("");
        // All three items are now cached and the list is shorter than the limit of 5, so no
        // WebView is added to the one from the previous run.
        assertEquals("the list is shorter than the limit", 1, loaded.size());
        assertEquals(0, CachePage.lastPageCachingStartedTimeStamp);
    }
}
