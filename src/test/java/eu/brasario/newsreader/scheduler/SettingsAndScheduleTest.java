/*
 * End-to-end Robolectric tests of the settings screen, the alarm schedule and the scheduled feed
 * download. A local FeedServer serves the RSS, and the RecordingWebView shadow records each page
 * loaded for pre-caching. AsyncTask work normally runs inline on the calling thread. The main
 * screen opens PrefsActivity for a result, and a cancelled return makes it re-arm the alarms from
 * the stored preferences. When an alarm fires, AlarmReceiver starts SchedulingService, which
 * downloads the checked feeds. On a boot broadcast, BootReceiver arms the alarm again.
 */
package eu.brasario.newsreader.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import eu.brasario.newsreader.FeedServer;
import eu.brasario.newsreader.ItemListActivity;
import eu.brasario.newsreader.R;
import eu.brasario.newsreader.RecordingWebView;
import eu.brasario.newsreader.data.Endpoint;
import eu.brasario.newsreader.data.Item;
import eu.brasario.newsreader.data.NewsProvider;
import eu.brasario.newsreader.endpointmgr.EndpointManager;
import eu.brasario.newsreader.preferencies.PrefsActivity;

import java.util.Calendar;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SettingsAndScheduleTest {

    private FeedServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * getNextScheduledAlarm removes the alarm it returns and peekNextScheduledAlarm does not, so a
     * null peek after a get shows that only one alarm was set.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final ComponentName bootReceiver = new ComponentName(context, BootReceiver.class);

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        // Runs AsyncTask work synchronously, so loads and downloads are finished before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The recorded URLs are held statically, so they are cleared to keep one test's loads out
        // of the next.
        RecordingWebView.loaded.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ItemListActivity startMainScreen() {
        // Stores a selected feed that points at the local server, so the main screen loads "Story"
        // from there at startup.
        new EndpointManager(context).setSelected(new Endpoint(1001, "Local", server.put("/feed.xml", server.rss("Local", "Story")), true));
        ItemListActivity main = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // Runs the work posted to the main thread during startup, such as showing the loaded
        // headlines.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private PrefsActivity openSettings(Activity from) {
        shadowOf(from).clickMenuItem(R.id.menu_settings);
        // Peeks so the started intent stays queued, and backFromSettings can take it later to
        // answer that same request.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
    }

    /** Back from the settings, which give no result. */
    private void backFromSettings(ItemListActivity main) {
        // Takes the queued settings intent and returns RESULT_CANCELED for it, which is the path
        // on which the main screen re-reads the schedule.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    /** A tap on the settings row of that key. */
    private static void tap(PrefsActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // Clicking the row acts as a user tap, which toggles a checkbox preference and
                // writes it to the shared preferences.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A key that is not shown fails the test instead of passing silently.
        throw new AssertionError(key + " is not on the settings screen");
    }

    private int bootReceiverState() {
        return context.getPackageManager().getComponentEnabledSetting(bootReceiver);
    }

    private void wlanConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private int downloads() {
        // Each downloaded feed leaves one file with this suffix in the files directory, so the
        // count equals the number of feeds downloaded.
        return context.getFilesDir().list((dir, name) -> name.endsWith("_rss.xml.tmp")).length;
    }

    @Test
    public void settingsAreStoredAndSeenByTheCode() {
        // Connects WLAN first, so the pre-caching at startup has a WLAN network.
        wlanConnected();
        ItemListActivity main = startMainScreen();
        // The local feed has one story, so one page load means pre-caching ran over it.
        assertEquals("pre-caching runs by default", 1, RecordingWebView.loaded.size());

        PrefsActivity settings = openSettings(main);
        for (String key : new String[] {"perform_precaching_via_wlan_only", "precache_max_count", "perform_precaching_watcher_task_enabled",
                "scheduling_enabled", "scheduling_periodic_enabled", "scheduling_time_1", "scheduling_period", "scheduling_download_by_wifi_only"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        tap(settings, "perform_precaching");
        tap(settings, "webview_force_mobile_version");
        // Both keys are read with a default of true, so only a stored false passes, which shows
        // each tap turned its setting off.
        assertFalse(prefs.getBoolean("perform_precaching", true));
        assertFalse(prefs.getBoolean("webview_force_mobile_version", true));
        backFromSettings(main);

        RecordingWebView.loaded.clear();
        // The sync reloads the feed with pre-caching now off, so no page should be recorded.
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no pre-caching", RecordingWebView.loaded.isEmpty());
        // Item reads the same preferences. With webview_force_mobile_version off, setLink keeps
        // the link unchanged.
        Item item = new Item(prefs);
        item.setLink("http://www.heise.de/1.html");
        assertEquals("http://www.heise.de/1.html", item.getLink());
    }

    @Test
    public void theMainScreenArmsTheScheduleAndReArmsItWhenTheSettingsChange() {
        ItemListActivity main = startMainScreen();
        assertNull("scheduling is off by default", alarms.peekNextScheduledAlarm());

        openSettings(main);
        // The preferences are written directly while the settings screen is open, and returning to
        // the main screen re-arms from them.
        prefs.edit().putBoolean("scheduling_enabled", true).putString("scheduling_time_1", "07:45").commit();
        backFromSettings(main);
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        assertEquals(AlarmManager.RTC, daily.getType());
        // A daily repeat in wall-clock time, whose first trigger falls at the stored 07:45 local
        // time.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        // Turning scheduling on also enables the boot receiver, so the alarm can be restored after
        // a reboot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        openSettings(main);
        prefs.edit().putBoolean("scheduling_periodic_enabled", true).putString("scheduling_period", "01:30").commit();
        backFromSettings(main);
        ShadowAlarmManager.ScheduledAlarm periodic = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, periodic.getType());
        // "01:30" is read as hours and minutes: 1 × 60 + 30 = 90 minutes, which is 5,400,000 ms.
        assertEquals(90 * 60 * 1000L, periodic.getIntervalMs());
        assertNull("the daily alarm is replaced", alarms.peekNextScheduledAlarm());

        openSettings(main);
        prefs.edit().putBoolean("scheduling_enabled", false).commit();
        backFromSettings(main);
        assertNull(alarms.peekNextScheduledAlarm());
        // Turning scheduling off cancels the alarm and disables the boot receiver again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void onlyAChangedScheduleCountsAsChanged() {
        // isSchedulerPreferenceChanged compares the current schedule preferences with the values
        // the last setAlarm armed.
        AlarmReceiver receiver = new AlarmReceiver();
        assertFalse("off and off", receiver.isSchedulerPreferenceChanged(context));
        prefs.edit().putBoolean("scheduling_enabled", true).commit();
        assertTrue("turned on", receiver.isSchedulerPreferenceChanged(context));
        receiver.setAlarm(context);
        assertFalse("no time stored yet", receiver.isSchedulerPreferenceChanged(context));
        prefs.edit().putString("scheduling_time_1", "12:00").commit();
        // Storing 12:00 after arming with no time counts as no change, so arming without a stored
        // time used 12:00.
        assertFalse("the time it was armed with", receiver.isSchedulerPreferenceChanged(context));
        prefs.edit().putString("scheduling_time_1", "18:00").commit();
        assertTrue("a new time", receiver.isSchedulerPreferenceChanged(context));
        receiver.setAlarm(context);
        prefs.edit().putString("scheduling_period", "02:00").commit();
        assertTrue("a new period", receiver.isSchedulerPreferenceChanged(context));
    }

    @Test
    public void theAlarmDownloadsEveryCheckedFeedOverWlanAndTheMainScreenShowsThemOffline() {
        EndpointManager manager = new EndpointManager(context);
        // Unchecks every existing feed, so only the two added ones are downloaded.
        for (Endpoint endpoint : manager.getEndpointList()) {
            endpoint.setSelected(false);
        }
        Endpoint alpha = manager.addEndpoint(new Endpoint(-1, "Alpha", server.put("/alpha.xml", server.rss("Alpha", "Alpha story")), true));
        manager.addEndpoint(new Endpoint(-1, "Beta", server.put("/beta.xml", server.rss("Beta", "Beta story")), true));
        prefs.edit().putBoolean("scheduling_enabled", true).putBoolean("scheduling_periodic_enabled", true).commit();
        new AlarmReceiver().setAlarm(context);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runStartedService();
        // Only mobile data is available, so the service downloads nothing.
        assertEquals("mobile data only: nothing downloaded", 0, downloads());

        wlanConnected();
        // A separate thread makes the download run outside the service call, as on a device. A
        // count of 2 right after onHandleIntent shows the service waits for the downloads to
        // finish.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor()); // as on a device
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runStartedService();
        assertEquals("done before the service lets the device sleep", 2, downloads());
        // Restores inline execution, so the main screen below loads synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // With the default network inactive, the main screen has to show the downloaded copy of
        // Alpha.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        new EndpointManager(context).setSelected(alpha);
        ItemListActivity main = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alpha", main.getTitle().toString());
        assertEquals("Alpha story", NewsProvider.getNewsProviderInstance(context).getHeadLines().get(0).getTitle());
    }

    /** The alarm's broadcast reaches AlarmReceiver, which starts SchedulingService. */
    private void runStartedService() {
        // Idling delivers the alarm broadcast to AlarmReceiver, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SchedulingService.class.getName(), started.getComponent().getClassName());
        // Robolectric records a started service without running it, so the test builds the service
        // and calls onHandleIntent itself.
        Robolectric.buildService(SchedulingService.class, started).create().get().onHandleIntent(started);
        // Runs any main-thread work the service posted before the test counts the files.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterARebootTheAlarmIsArmedAgain() {
        prefs.edit().putBoolean("scheduling_enabled", true).commit();
        new AlarmReceiver().setAlarm(context);
        // Clears every scheduled alarm, so any alarm found afterwards was set by the boot
        // broadcast.
        ShadowAlarmManager.reset(); // a reboot clears the alarms

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // An RTC alarm is the daily kind, so BootReceiver re-armed it from the stored preferences.
        assertEquals(AlarmManager.RTC, alarms.getNextScheduledAlarm().getType());
    }
}
