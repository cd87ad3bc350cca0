package eu.brasario.newsreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.brasario.newsreader.data.Endpoint;
import eu.brasario.newsreader.data.HttpProvider;
import eu.brasario.newsreader.data.Item;
import eu.brasario.newsreader.endpointmgr.EndpointManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

    private FeedServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ActivityController<ItemListActivity> start() {
        ActivityController<ItemListActivity> controller = Robolectric.buildActivity(ItemListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private String select(String url) {
        new EndpointManager(context).setSelected(new Endpoint(1001, "Local", url, true));
        return url;
    }

    static List<String> headlines(ItemListActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Item) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void startShowsTheHeadlinesOfTheCurrentFeed() {
        select(server.put("/feed.xml", server.rss("Local News", "First story", "Second story")));

        ItemListActivity activity = start().get();

        assertEquals("Local News", activity.getTitle().toString());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("First story", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Story of First story", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.cached).getVisibility());
    }

    @Test
    public void aFeedChosenInTheDrawerBecomesCurrentAndTheDrawerFollowsTheFeedManager() {
        EndpointManager manager = new EndpointManager(context);
        String alpha = server.put("/alpha.xml", server.rss("Alpha News", "Alpha one"));
        manager.addEndpoint(new Endpoint(-1, "Alpha", alpha, true));
        manager.addEndpoint(new Endpoint(-1, "Beta", server.put("/beta.xml", server.rss("Beta News", "Beta one")), true));
        ActivityController<ItemListActivity> controller = start();
        ItemListActivity activity = controller.get();
        assertEquals("Beta News", activity.getTitle().toString());

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Beta", drawer.getItem(0).getTitle().toString());
        assertEquals("Alpha", drawer.getItem(1).getTitle().toString());
        drawer.performIdentifierAction(drawer.getItem(1).getItemId(), 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Alpha News", activity.getTitle().toString());
        assertEquals(Arrays.asList("Alpha one"), headlines(activity));
        assertEquals(alpha, new EndpointManager(context).getSelected().getUrl());

        // the feed manager unchecks Beta; back on the screen the drawer lists Alpha first
        manager = new EndpointManager(context);
        manager.getEndpointList().get(1).setSelected(false);
        manager.notifyChange();
        manager.saveEndpointListIfChanged();
        controller.pause().stop().restart().start().resume();
        assertEquals("Alpha", drawer.getItem(0).getTitle().toString());
    }

    @Test
    public void syncReloadsAndSoDoesReturningWhenTheLastReloadIsOld() {
        String url = select(server.put("/feed.xml", server.rss("News", "Old story")));
        ActivityController<ItemListActivity> controller = start();
        ItemListActivity activity = controller.get();

        server.put("/feed.xml", server.rss("News", "New story"));
        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("New story"), headlines(activity));

        server.put("/feed.xml", server.rss("News", "Newer story"));
        controller.pause().stop().restart().start().resume();
        assertEquals("a fresh reload is kept", Arrays.asList("New story"), headlines(activity));

        HttpProvider.lastReloadTime = new DateTime().minusMinutes(20);
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Newer story"), headlines(activity));
        assertEquals(url, new EndpointManager(context).getSelected().getUrl());
    }

    @Test
    public void offlineTheCachedHeadlinesShowWithTheNetworkMessage() {
        select(server.put("/feed.xml", server.rss("News", "Cached story")));
        ItemListActivity activity = start().get();

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        server.put("/feed.xml", server.rss("News", "Unreachable story"));
        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Cached story"), headlines(activity));
        assertEquals("News", activity.getTitle().toString());
        TextView message = activity.findViewById(R.id.snackbar_text);
        assertEquals(context.getString(R.string.network_error_feed_not_loaded), message.getText().toString());
    }
}
