package eu.brasario.newsreader;

import static eu.brasario.newsreader.RecordingWebView.pageLoads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;

import eu.brasario.newsreader.data.Endpoint;
import eu.brasario.newsreader.data.Item;
import eu.brasario.newsreader.data.NewsProvider;
import eu.brasario.newsreader.endpointmgr.EndpointListActivity;
import eu.brasario.newsreader.endpointmgr.EndpointManager;
import eu.brasario.newsreader.preferencies.PrefsActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ItemDetailActivityTest {

    private FeedServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RecordingWebView.loaded.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Item headline(String title) {
        Item item = new Item(PreferenceManager.getDefaultSharedPreferences(context));
        item.setTitle(title);
        item.setLink(server.url("/" + title));
        NewsProvider.getNewsProviderInstance(context).setHeadLines(Arrays.asList(item));
        return item;
    }

    private ItemDetailActivity open(int position) {
        Intent intent = new Intent(context, ItemDetailActivity.class).putExtra(ItemDetailFragment.ARG_ITEM_ID, position);
        return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
    }

    private static WebView webView(ItemDetailActivity activity) {
        return activity.findViewById(R.id.webPage);
    }

    @Test
    public void aTappedHeadlineLoadsIsMarkedCachedAndFollowsItsRedirect() {
        String feed = server.put("/feed.xml", server.rss("News", "First story", "Second story"));
        new EndpointManager(context).setSelected(new Endpoint(1001, "Local", feed, true));
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ListView listView = list.findViewById(android.R.id.list);
        listView.performItemClick(null, 1, 1);

        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), started.getComponent().getClassName());
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, started).setup().get();
        WebView webView = webView(detail);
        String link = server.url("/Second-story");
        assertEquals(link, RecordingWebView.url(webView));
        assertEquals("Second story", detail.getTitle().toString());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());

        pageLoads(webView, link);
        String redirected = server.url("/story/2");
        pageLoads(webView, redirected);

        Item item = NewsProvider.getNewsProviderInstance(context).getHeadLines().get(1);
        assertTrue(item.isCached());
        assertEquals(redirected, item.getLink());
        assertEquals(View.VISIBLE, listView.getAdapter().getView(1, null, listView).findViewById(R.id.cached).getVisibility());
        assertEquals(webView.getTitle(), detail.getTitle().toString());
    }

    @Test
    public void backWalksThePageHistoryThenCloses() {
        headline("story");
        ItemDetailActivity detail = open(0);
        WebView webView = webView(detail);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        detail.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse("other keys keep the page", detail.isFinishing());

        shadowOf(webView).setCanGoBack(true);
        assertTrue(detail.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(detail.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void upClosesAndTheMenuOpensSettingsAndFeeds() {
        headline("story");
        ItemDetailActivity detail = open(0);

        shadowOf(detail).clickMenuItem(R.id.menu_settings);
        assertEquals(PrefsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        shadowOf(detail).clickMenuItem(R.id.menu_endpoints);
        assertEquals(EndpointListActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void offlineOnlyTheCacheIsReadAndACacheMissOnlineLoadsFromTheNetwork() {
        Item item = headline("story");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        WebView webView = webView(open(0));
        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView.getSettings().getCacheMode());

        shadowOf(cm).setDefaultNetworkActive(true);
        RecordingWebView.resourceFails(webView, server.url("/logo.png"), "net::ERR_CACHE_MISS");
        assertEquals("a missed image loads no page", 1, RecordingWebView.loaded.size());
        RecordingWebView.pageFails(webView, item.getLink(), "net::ERR_CACHE_MISS");

        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertEquals(2, RecordingWebView.loaded.size());
        assertEquals(item.getLink(), RecordingWebView.url(webView));
        assertFalse("a failed page is not cached", item.isCached());
    }

    @Test
    public void withTheListGoneTheLastOpenedItemIsShown() {
        Item item = headline("story");
        open(0);
        NewsProvider.getNewsProviderInstance(context).setHeadLines(null);

        ItemDetailActivity detail = open(0);

        assertEquals(item.getLink(), RecordingWebView.url(webView(detail)));
        assertEquals("story", detail.getTitle().toString());
    }

    @Test
    public void shareSendsThePageTitleAndUrlThroughAChooser() {
        Item item = headline("story");
        ItemDetailActivity detail = open(0);
        pageLoads(webView(detail), item.getLink());

        detail.findViewById(R.id.fab_share).performClick();
        shadowOf(detail).clickMenuItem(R.id.menu_share);

        for (int i = 0; i < 2; i++) {
            Intent chooser = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(item.getLink(), send.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(webView(detail).getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void afterARotationShareStillSendsThePage() {
        Item item = headline("story");
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class,
                new Intent(context, ItemDetailActivity.class)).setup().recreate().get();
        pageLoads(webView(detail), item.getLink());

        shadowOf(detail).clickMenuItem(R.id.menu_share);

        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(item.getLink(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aViewMadeAgainForTheFragmentShowsItsPage() {
        Item item = headline("story");
        ItemDetailActivity detail = open(0);
        Fragment fragment = detail.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);

        detail.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        detail.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();

        assertEquals(item.getLink(), RecordingWebView.url(webView(detail)));
    }
}
