/*
 * Robolectric tests of how EndpointManager builds, merges, stores and selects the feed list. On
 * first use it checks the predefined feeds in the device language, and falls back to English when
 * that language has none. When the stored predefinedFeedsVersion is older than 5, it merges the
 * predefined feeds into the saved JSON file and keeps the user's checks. Every test reads the
 * app's default SharedPreferences and private files through fresh EndpointManager instances. The
 * static predefined array and the JVM default locale outlive a single test, so setUp and tearDown
 * reset them.
 */
package eu.brasario.newsreader.endpointmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.brasario.newsreader.data.Endpoint;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndpointManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Captured before any test changes it, so tearDown can restore the locale the run started
     * with.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // the predefined feeds are one static array that keeps its checks from test to test
        for (Endpoint endpoint : EndpointManager.predefinedFeeds) {
            endpoint.setSelected(false);
        }
    }

    @After
    public void tearDown() {
        // Locale.setDefault is JVM-wide, so without this a later test would still see German or
        // French and check other feeds on first use.
        Locale.setDefault(locale);
    }

    /**
     * Builds a new manager on each call, so the result shows what construction and storage
     * produced. Only selected entries whose language equals the code exactly are returned, so
     * separators with an empty language never match "de" or "en".
     */
    private List<String> checked(String language) {
        List<String> names = new ArrayList<>();
        for (Endpoint endpoint : new EndpointManager(context).getEndpointList()) {
            if (endpoint.isSelected() && language.equals(endpoint.getLanguage())) {
                names.add(endpoint.getName());
            }
        }
        return names;
    }

    /**
     * Linear search by name that returns the first match, or null when no entry has that name.
     */
    private Endpoint find(List<Endpoint> list, String name) {
        for (Endpoint endpoint : list) {
            if (endpoint.getName().equals(name)) {
                return endpoint;
            }
        }
        return null;
    }

    @Test
    public void firstUseChecksTheFeedsInTheDeviceLanguage() {
        // German makes "de" the device language, so the German section header is expected right
        // after the two separators.
        Locale.setDefault(Locale.GERMAN);
        List<Endpoint> list = new EndpointManager(context).getEndpointList();

        assertEquals("SEP_ADDED_FEEDS", list.get(0).getName());
        assertEquals("SEP_PREDEF_FEEDS", list.get(1).getName());
        assertEquals("SEP_GERMAN", list.get(2).getName());
        assertTrue(checked("de").contains("Spiegel Online"));
        assertTrue(checked("en").isEmpty());
        // First use also stores the current predefined version, so the next start does not count
        // as first use.
        assertEquals(5, prefs.getInt("predefinedFeedsVersion", 0));
    }

    @Test
    public void firstUseInALanguageWithoutFeedsChecksTheEnglishOnes() {
        // French has no predefined feeds, so first use must fall back to checking the English
        // ones.
        Locale.setDefault(Locale.FRENCH);
        new EndpointManager(context);

        assertTrue(checked("en").contains("TechCrunch"));
        assertFalse("a dead URL is dropped", checked("en").contains("USATODAY - Tech Top Stories"));
        assertTrue(checked("de").isEmpty());
    }

    @Test
    public void aNewerVersionMergesThePredefinedFeedsKeepingTheUsersChecks() throws Exception {
        // A stored version of 4, below the current 5, makes construction merge with the saved file
        // instead of treating this as a first use.
        prefs.edit().putInt("predefinedFeedsVersion", 4).commit();
        // Writes a saved list in the older format, where the user feed uses "title". "Gone" is not
        // marked predefined, yet the test expects the merge to remove it by its URL.
        try (OutputStream out = context.openFileOutput(EndpointManager.ENPOINTS_JSON_FILENAME, Context.MODE_PRIVATE)) {
            out.write(("[{\"name\":\"SEP_ADDED_FEEDS\",\"language\":\"\",\"separator\":true},"
                    + "{\"id\":1001,\"title\":\"Mine\",\"url\":\"http://mine.example/rss\",\"selected\":true},"
                    + "{\"id\":1002,\"name\":\"Gone\",\"url\":\"http://www.usnews.com/rss/news\",\"selected\":true},"
                    + "{\"id\":10,\"name\":\"Spiegel Online\",\"url\":\"http://www.spiegel.de/schlagzeilen/index.rss\","
                    + "\"selected\":true,\"predefined\":true,\"language\":\"de\"}]").getBytes("UTF-8"));
        }

        List<Endpoint> list = new EndpointManager(context).getEndpointList();

        assertTrue(list.get(0).isSeparator());
        assertEquals("the old \"title\" is read as the name", "Mine", list.get(1).getName());
        assertTrue(list.get(1).isSelected());
        assertEquals(null, find(list, "Gone"));
        assertTrue(find(list, "Spiegel Online").isSelected());
        assertFalse("no first use, no new checks", find(list, "TechCrunch").isSelected());
        assertEquals(5, prefs.getInt("predefinedFeedsVersion", 0));

        // A second manager rereads the file the merge wrote, so the same size, id and URL show
        // that saving keeps these fields.
        List<Endpoint> reread = new EndpointManager(context).readEndpointList();
        assertEquals(list.size(), reread.size());
        assertEquals("http://mine.example/rss", reread.get(1).getUrl());
        assertEquals(1001, reread.get(1).getId());
        assertTrue(reread.get(0).isSeparator());
        assertEquals("de", find(reread, "Spiegel Online").getLanguage());
    }

    @Test
    public void addedFeedsGetNewIdsAndGoFirstAndTheFirstRealFeedIsCurrentUntilOneIsChosen() {
        EndpointManager manager = new EndpointManager(context);
        // No feed has been chosen yet, so getSelected returns the first entry that is not a
        // separator.
        assertEquals("TechCrunch", manager.getSelected().getName());

        // An id of -1 makes addEndpoint assign one. The first added feed gets 1001 and the next
        // gets 1002.
        Endpoint first = manager.addEndpoint(new Endpoint(-1, "First", "http://first.example/rss", true));
        Endpoint second = manager.addEndpoint(new Endpoint(-1, "Second", "http://second.example/rss", true));

        assertEquals(1001, first.getId());
        assertEquals(1002, second.getId());
        // Each added feed is inserted right after the added-feeds separator, so the latest is at
        // index 1 and earlier ones move down.
        assertEquals("Second", manager.getEndpointList().get(1).getName());
        assertEquals("First", manager.getEndpointList().get(2).getName());

        manager.setSelected(first);
        // A fresh manager reports the chosen URL, which shows that setSelected stores the choice
        // rather than only keeping it in memory.
        assertEquals("http://first.example/rss", new EndpointManager(context).getSelected().getUrl());
    }
}
