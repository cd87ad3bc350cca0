/*
 * Exercises the feed manager through Robolectric: the endpoint list opened from the main screen's
 * menu, the detail screen that loads, tests, saves and deletes a feed, the search screen that
 * tests each page its WebView finishes, and the two-pane layout on large screens. A screen is
 * reached by taking the next intent its parent started and building that activity, with the main
 * looper idled so posted work and dialogs have run before the test inspects them. A local
 * FeedServer serves every feed, and AsyncTask work runs inline unless a test swaps the executor.
 * Saved endpoints persist while the screens change, so the helpers read the list adapter again
 * after each step instead of holding on to old values.
 */
package eu.brasario.newsreader.endpointmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import eu.brasario.newsreader.FeedServer;
import eu.brasario.newsreader.ItemListActivity;
import eu.brasario.newsreader.R;
import eu.brasario.newsreader.RecordingWebView;
import eu.brasario.newsreader.data.Endpoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EndpointListActivityTest {

    private FeedServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<ItemListActivity> main;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // predefinedFeeds is static, so its check marks would carry over from earlier tests; every
        // entry is unchecked first.
        for (Endpoint endpoint : EndpointManager.predefinedFeeds) {
            endpoint.setSelected(false);
        }
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The main screen on a local feed, then its menu_endpoints. */
    private EndpointListActivity openFeedManager() {
        // The selected endpoint points the main screen at the local server, so opening it needs no
        // outside network.
        new EndpointManager(context).setSelected(new Endpoint(1001, "Local", server.put("/feed.xml", server.rss("Local", "Story")), true));
        main = Robolectric.buildActivity(ItemListActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.menu_endpoints);
        // The menu item only queues an intent; start checks where it leads and builds the
        // activity.
        return start(EndpointListActivity.class, shadowOf(main.get()).getNextStartedActivity());
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails at once if the intent targets a different activity than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idles the main looper so work posted during setup, such as list loading, has finished.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ExpandableListView listView(Activity activity) {
        return activity.findViewById(R.id.endpoint_list); // the fragment tag gives its id to the list
    }

    private static View row(Activity activity, int group, int child) {
        ExpandableListView listView = listView(activity);
        // Asks the adapter for a fresh child view instead of finding one on screen, so a row can
        // be read or clicked without the list being laid out.
        return listView.getExpandableListAdapter().getChildView(group, child, false, null, listView);
    }

    private static List<String> names(Activity activity, int group) {
        ExpandableListAdapter adapter = listView(activity).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            // Children are the Endpoint objects themselves, so the names come straight from the
            // data.
            names.add(((Endpoint) adapter.getChild(group, i)).getName());
        }
        return names;
    }

    private static boolean menuShows(Activity activity, int toolbarId, int itemId) {
        // The toolbar id is a parameter because the single-pane detail screen and the two-pane
        // list keep their menus in different toolbars.
        return ((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(itemId).isVisible();
    }

    private static void load(Activity activity, String url) {
        // Fills the URL field, then presses load; idling lets the check's result reach the output
        // view and the menu.
        url(activity).setText(url);
        activity.findViewById(R.id.endpoint_detail_dlg_load_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String output(Activity activity) {
        return ((TextView) activity.findViewById(R.id.endpoint_detail_dlg_output)).getText().toString();
    }

    private static EditText url(Activity activity) {
        return activity.findViewById(R.id.endpoint_detail_dlg_url);
    }

    private static EditText name(Activity activity) {
        return activity.findViewById(R.id.endpoint_detail_dlg_name);
    }

    private EndpointDetailActivity openAddedFeed(EndpointListActivity list) {
        // Group 0 holds the added feeds, and its row 0 is the first of them.
        row(list, 0, 0).performClick();
        return start(EndpointDetailActivity.class, shadowOf(list).getNextStartedActivity());
    }

    private static void clickDialogButton(int which) {
        // Presses a button of the newest alert dialog and idles, so the action it posts has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addFeed(String name, String path) {
        // Adds the feed with id -1 straight through the manager, before the list opens.
        new EndpointManager(context).addEndpoint(new Endpoint(-1, name, server.put(path, server.rss(name)), true));
    }

    @Test
    public void feedsAreGroupedWithChecksThatAreSavedOnBackAndUpAndTheDrawerFollows() {
        EndpointListActivity list = openFeedManager();
        ExpandableListView listView = listView(list);
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
            groups.add(((TextView) listView.getExpandableListAdapter().getGroupView(i, true, null, listView)).getText().toString());
        }
        // The groups come in this order, so indexes 2, 3 and 4 below are the English, German and
        // Polish groups.
        assertEquals(List.of("Added feeds", "Predefined feeds", "English", "German", "Polish"), groups);
        assertEquals("Spiegel Online", names(list, 3).get(0));
        // On first use the English feeds start out checked.
        assertTrue("first use checks the English feeds", ((CheckBox) row(list, 2, 0).findViewById(R.id.checkBox)).isChecked());

        // Checks the first feed of the German group.
        row(list, 3, 0).findViewById(R.id.checkBox).performClick();
        // Back saves the checks; cycling the main activity through restart rebuilds its drawer,
        // whose last item is then that feed.
        list.onBackPressed();
        main.pause().stop().restart().start().resume();
        Menu drawer = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        assertEquals("Spiegel Online", drawer.getItem(drawer.size() - 1).getTitle().toString());

        list = start(EndpointListActivity.class, new Intent(context, EndpointListActivity.class));
        // Unchecks the same feed again, this time leaving by the up button instead of back.
        row(list, 3, 0).findViewById(R.id.checkBox).performClick();
        shadowOf(list).clickMenuItem(android.R.id.home);
        // up goes through NavUtils.navigateUpTo, which Robolectric's activity manager leaves undone
        main.pause().stop().restart().start().resume();
        // The drawer menu captured earlier is read again after the restart, and its last item must
        // no longer be the unchecked feed.
        assertFalse(drawer.getItem(drawer.size() - 1).getTitle().toString().equals("Spiegel Online"));
    }

    @Test
    public void aUrlIsLoadedAndTestedThenSavedUnderAddedFeeds() {
        EndpointListActivity list = openFeedManager();
        shadowOf(list).clickMenuItem(R.id.menu_add_endpoint);
        EndpointDetailActivity detail = start(EndpointDetailActivity.class, shadowOf(list).getNextStartedActivity());
        // A new feed cannot be saved before its URL has been tested.
        assertFalse(menuShows(detail, R.id.action_bar, R.id.menu_save_endpoint));

        String url = server.put("/new.xml", server.rss("New Feed"));
        // The scheme is left off; the saved URL asserted below equals the full one, so the screen
        // is expected to add it.
        url(detail).setText(url.substring("http://".length()));
        // Enter in the URL field starts the load just as the load button does.
        url(detail).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();

        // The tested feed's channel info goes to the output, and its title fills the empty name
        // field.
        assertTrue(output(detail), output(detail).startsWith("Channel Info:\n title: New Feed\n description: About New Feed"));
        assertEquals("New Feed", name(detail).getText().toString());
        assertTrue(menuShows(detail, R.id.action_bar, R.id.menu_save_endpoint));
        shadowOf(detail).clickMenuItem(R.id.menu_save_endpoint);
        shadowOf(Looper.getMainLooper()).idle();

        // Saving closes the detail screen, and the list still open below it shows the new feed in
        // group 0.
        assertTrue(detail.isFinishing());
        assertEquals(List.of("New Feed"), names(list, 0));
        Endpoint added = (Endpoint) listView(list).getExpandableListAdapter().getChild(0, 0);
        assertEquals(url, added.getUrl());
        assertTrue(added.getId() > 1000);
    }

    @Test
    public void eachMistakeInAUrlIsReported() throws Exception {
        EndpointListActivity list = openFeedManager();
        shadowOf(list).clickMenuItem(R.id.menu_add_endpoint);
        EndpointDetailActivity detail = start(EndpointDetailActivity.class, shadowOf(list).getNextStartedActivity());

        // Each mistake is reported in its own way: an empty field and a port that is not a number
        // give toasts, an HTML page gives a message in the output, and an unreachable server gives
        // an error result.
        load(detail, "");
        assertEquals(context.getString(R.string.empty_url_error), ShadowToast.getTextOfLatestToast());
        load(detail, "example.org:port");
        assertEquals(context.getString(R.string.invalid_url_error), ShadowToast.getTextOfLatestToast());
        load(detail, server.put("/page.html", "<html><body><p>Just a page</p></body></html>"));
        assertTrue(output(detail).contains("Does not look like a valide RSS or Atom feed."));
        // A server opened and closed at once gives a URL on which nothing listens.
        FeedServer gone = new FeedServer();
        gone.close();
        load(detail, gone.url("/feed.xml"));
        assertEquals("Result: ERROR", output(detail));
        // None of these attempts enabled saving.
        assertFalse(menuShows(detail, R.id.action_bar, R.id.menu_save_endpoint));
    }

    @Test
    public void aTapOpensAnAddedFeedWhoseNewNameIsSavedAndLeavingUnsavedAsks() {
        addFeed("Mine", "/mine.xml");
        EndpointListActivity list = openFeedManager();

        EndpointDetailActivity detail = openAddedFeed(list);
        // The first feed added through the manager is expected to arrive with id 1 in the intent.
        assertEquals(1, detail.getIntent().getIntExtra(EndpointDetailFragment.ARG_ITEM_ID, -1));
        assertEquals(server.url("/mine.xml"), url(detail).getText().toString());
        // An unchanged added feed offers delete but not save; editing the name then enables save.
        assertFalse(menuShows(detail, R.id.action_bar, R.id.menu_save_endpoint));
        assertTrue(menuShows(detail, R.id.action_bar, R.id.menu_delete_endpoint));
        name(detail).setText("Renamed");
        assertTrue(menuShows(detail, R.id.action_bar, R.id.menu_save_endpoint));
        shadowOf(detail).clickMenuItem(R.id.menu_save_endpoint);
        assertEquals(List.of("Renamed"), names(list, 0));

        detail = openAddedFeed(list);
        name(detail).setText("Not kept");
        // Up with an unsaved edit asks before leaving instead of finishing.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertFalse(detail.isFinishing());
        // The negative button discards the edit: the screen closes and the old name stays.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(detail.isFinishing());
        assertEquals(List.of("Renamed"), names(list, 0));

        detail = openAddedFeed(list);
        name(detail).setText("Kept");
        // Back asks as well, and the positive button saves the edit before closing.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertEquals(List.of("Kept"), names(list, 0));
    }

    @Test
    public void aChangedUrlMustBeTestedAndIsThenAddedAsANewFeed() {
        addFeed("Mine", "/mine.xml");
        EndpointListActivity list = openFeedManager();
        EndpointDetailActivity detail = openAddedFeed(list);
        String other = server.put("/other.xml", server.rss("Other"));

        url(detail).setText(other);
        name(detail).setText("Other");
        // The URL changed but was never tested, so saving is refused with a toast and the list
        // stays as it was.
        shadowOf(detail).clickMenuItem(R.id.menu_save_endpoint);
        assertEquals(context.getString(R.string.not_tested__url_error), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Mine"), names(list, 0));

        detail = openAddedFeed(list);
        // Testing one URL and then typing another leaves the new text untested, so the save that
        // follows is refused.
        load(detail, other);
        url(detail).setText(server.url("/third.xml"));
        name(detail).setText("Third");
        shadowOf(detail).clickMenuItem(R.id.menu_save_endpoint);
        shadowOf(list).clickMenuItem(R.id.menu_add_endpoint);
        detail = start(EndpointDetailActivity.class, shadowOf(list).getNextStartedActivity());
        // The same steps on a new feed: save stays hidden, and clicking it anyway adds nothing.
        load(detail, other);
        url(detail).setText(server.url("/third.xml"));
        assertFalse(menuShows(detail, R.id.action_bar, R.id.menu_save_endpoint));
        shadowOf(detail).clickMenuItem(R.id.menu_save_endpoint);
        assertEquals("a test counts for its URL alone", List.of("Mine"), names(list, 0));

        // Tested and left unchanged, the other URL can be saved; it becomes a new feed at the top
        // of group 0, while Mine keeps its own URL.
        detail = openAddedFeed(list);
        load(detail, other);
        name(detail).setText("Other");
        assertTrue(menuShows(detail, R.id.action_bar, R.id.menu_save_endpoint));
        shadowOf(detail).clickMenuItem(R.id.menu_save_endpoint);
        assertEquals(List.of("Other", "Mine"), names(list, 0));
        assertEquals(other, ((Endpoint) listView(list).getExpandableListAdapter().getChild(0, 0)).getUrl());
    }

    @Test
    public void afterARotationAnEditIsStillSaved() {
        addFeed("Mine", "/mine.xml");
        EndpointListActivity list = openFeedManager();
        row(list, 0, 0).performClick();
        // recreate destroys and rebuilds the detail screen as a rotation would; the rebuilt screen
        // must still know which feed it edits.
        EndpointDetailActivity detail = Robolectric.buildActivity(EndpointDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().recreate().get();

        name(detail).setText("Renamed");
        shadowOf(detail).clickMenuItem(R.id.menu_save_endpoint);

        assertEquals(List.of("Renamed"), names(list, 0));
    }

    @Test
    public void aFeedCheckThatEndsAfterItsScreenClosedIsDropped() {
        // Background steps are collected instead of run, so both screens can be destroyed while
        // their feed checks are still pending.
        List<Runnable> later = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        String feed = server.put("/late.xml", server.rss("Late"));
        ActivityController<EndpointSearchActivity> search = Robolectric.buildActivity(EndpointSearchActivity.class,
                new Intent(context, EndpointSearchActivity.class)).setup();
        // A finished page in the search screen's WebView starts that screen's feed check.
        RecordingWebView.pageLoads(search.get().findViewById(R.id.webPage), feed);
        ActivityController<EndpointDetailActivity> detail = Robolectric.buildActivity(EndpointDetailActivity.class,
                new Intent(context, EndpointDetailActivity.class)).setup();
        load(detail.get(), feed);

        search.pause().stop().destroy();
        detail.pause().stop().destroy();
        // The checks now finish after their screens are gone, and their results must not touch the
        // closed screens.
        later.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        // The latest dialog, the progress shown while checking, must not be left showing.
        assertFalse("no progress left on screen", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteRemovesAnAddedFeedAndAPredefinedFeedOffersNeitherSaveNorDelete() {
        addFeed("Mine", "/mine.xml");
        EndpointListActivity list = openFeedManager();

        // Deleting the opened added feed empties group 0.
        shadowOf(openAddedFeed(list)).clickMenuItem(R.id.menu_delete_endpoint);
        assertEquals(List.of(), names(list, 0));

        // Group 2, row 0 is the first English predefined feed.
        row(list, 2, 0).performClick();
        EndpointDetailActivity detail = start(EndpointDetailActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("TechCrunch", name(detail).getText().toString());
        name(detail).setText("Mine now");
        // A predefined feed offers neither save nor delete, even after its name field is edited.
        assertFalse(menuShows(detail, R.id.action_bar, R.id.menu_save_endpoint));
        assertFalse(menuShows(detail, R.id.action_bar, R.id.menu_delete_endpoint));
    }

    @Test
    public void searchTestsEveryPageThatStartsAndOffersAFeedFound() {
        EndpointListActivity list = openFeedManager();
        // The search button asks first; the positive button opens the search screen.
        list.findViewById(R.id.fab_search).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        EndpointSearchActivity search = start(EndpointSearchActivity.class, shadowOf(list).getNextStartedActivity());
        WebView webView = search.findViewById(R.id.webPage);
        // The search screen starts on a fixed search page.
        assertEquals("http://www.google.com", RecordingWebView.url(webView));

        // Cleared so the check below sees only dialogs raised by this page.
        ShadowAlertDialog.reset();
        // Every page that finishes loading is tested; a plain HTML page raises no dialog.
        RecordingWebView.pageLoads(webView, server.put("/page.html", "<html><body>No feed here</body></html>"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String feed = server.put("/found.xml", server.rss("Found"));
        RecordingWebView.pageLoads(webView, feed);
        shadowOf(Looper.getMainLooper()).idle();
        // A feed page raises a dialog, and the positive button adds the feed under Added feeds
        // with the page's URL.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Found"), names(list, 0));
        assertEquals(feed, ((Endpoint) listView(list).getExpandableListAdapter().getChild(0, 0)).getUrl());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history, back walks the WebView back one page; without history, back closes the
        // screen.
        shadowOf(webView).setCanGoBack(true);
        search.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        search.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(search.isFinishing());
    }

    @Test
    public void afterARotationBackStillWalksTheSearchPagesAndOtherKeysKeepThem() {
        // recreate rebuilds the search screen, and key handling must act on the new WebView.
        EndpointSearchActivity search = Robolectric.buildActivity(EndpointSearchActivity.class,
                new Intent(context, EndpointSearchActivity.class)).setup().recreate().get();
        WebView webView = search.findViewById(R.id.webPage);
        shadowOf(webView).setCanGoBack(true);

        // A key other than back is passed on and does not walk the history.
        search.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // Only the back key went back, and the screen stays open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(search.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onALargeScreenTheDetailPaneStandsBesideTheList() {
        addFeed("Mine", "/mine.xml");
        EndpointListActivity list = openFeedManager();
        // Before any row is clicked, the pane holds an empty new feed.
        assertEquals("the pane starts as an empty new feed", "", url(list).getText().toString());

        // A row click fills the pane in place instead of starting a new screen.
        row(list, 0, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.url("/mine.xml"), url(list).getText().toString());
        name(list).setText("Renamed");
        // Save appears in the list's own toolbar, not in a separate action bar.
        assertTrue(menuShows(list, R.id.toolbar, R.id.menu_save_endpoint));
        shadowOf(list).clickMenuItem(R.id.menu_save_endpoint);
        assertEquals(List.of("Renamed"), names(list, 0));
        // Delete acts on the feed shown in the pane.
        shadowOf(list).clickMenuItem(R.id.menu_delete_endpoint);
        assertEquals(List.of(), names(list, 0));

        // Search also opens in the pane; once a page with history finishes, a back item appears in
        // the toolbar and walks the WebView back.
        shadowOf(list).clickMenuItem(R.id.menu_search_endpoint);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        WebView webView = list.findViewById(R.id.webPage);
        assertEquals("http://www.google.com", RecordingWebView.url(webView));
        shadowOf(webView).setCanGoBack(true);
        RecordingWebView.pageLoads(webView, server.url("/page.html"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuShows(list, R.id.toolbar, R.id.menu_back));
        shadowOf(list).clickMenuItem(R.id.menu_back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
