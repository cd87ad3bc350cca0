/*
 * Checks how CacheProvider chooses between a stable cached feed file and a freshly downloaded
 * temporary one, how an HttpProvider test download reports its result, and how the CacheProvider
 * constructor prunes old page-cache records from the default shared preferences. The file names
 * come from the feed URL's hashCode plus a suffix, so each test writes the files the provider will
 * look for before it constructs the provider. The download test runs AsyncTask work inline and
 * idles the main looper, so the callback has fired before the assertions run.
 */
package eu.brasario.newsreader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import eu.brasario.newsreader.FeedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CacheProviderTest {

    private static final String URL = "http://feeds.example/rss";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both names follow the pattern the test expects CacheProvider to derive for URL: the string's
     * hashCode, then _rss.xml, with .tmp added for the pending download.
     */
    private final File stable = new File(context.getFilesDir(), URL.hashCode() + "_rss.xml");
    private final File tmp = new File(context.getFilesDir(), URL.hashCode() + "_rss.xml.tmp");

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String feed(String title, String headline) {
        return "<rss version=\"2.0\"><channel><title>" + title + "</title><item><title>" + headline
                + "</title><link>http://feeds.example/1</link></item></channel></rss>";
    }

    @Test
    public void aNewDownloadThatParsesReplacesTheStableFile() throws Exception {
        write(stable, feed("Old", "Yesterday"));
        write(tmp, feed("New", "Today"));
        // The provider is built only after both files exist, so it sees the pending download from
        // the start.
        CacheProvider cacheProvider = new CacheProvider(context, URL);

        // The tmp file parses as RSS, so it is expected to win: it is moved over the stable file,
        // which leaves tmp gone and stable holding the new text byte for byte.
        List<Item> items = cacheProvider.readCachedItemList();

        assertEquals("Today", items.get(0).getTitle());
        assertEquals("New", cacheProvider.getFeedTitle());
        assertFalse(tmp.exists());
        assertEquals(feed("New", "Today"), new String(Files.readAllBytes(stable.toPath()), StandardCharsets.UTF_8));
        // The items just read are also expected to become the headlines of the shared NewsProvider
        // instance.
        assertEquals(items, NewsProvider.getNewsProviderInstance(context).getHeadLines());
    }

    @Test
    public void aNewDownloadThatIsNoFeedKeepsTheLastGoodOne() throws Exception {
        write(stable, feed("Old", "Yesterday"));
        // An HTML page of the kind a network portal returns in place of the requested feed.
        write(tmp, "<html><body>Sign in to the hotel network</body></html>");
        CacheProvider cacheProvider = new CacheProvider(context, URL);

        // The tmp file does not parse as a feed, so the items and the title must come from the
        // stable file, which is kept.
        List<Item> items = cacheProvider.readCachedItemList();

        assertEquals("Yesterday", items.get(0).getTitle());
        assertEquals("Old", cacheProvider.getFeedTitle());
    }

    @Test
    public void aTestDownloadReportsSuccessWithTheParsedHeadlines() throws Exception {
        FeedServer server = new FeedServer();
        // Runs AsyncTask background work on the calling thread, so the download completes inside
        // execute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Index 0 holds the result and index 1 the provider; an array is used because the
        // anonymous callback can only write into an effectively final variable.
        Object[] got = new Object[2];
        new HttpProvider(context, null, new HttpProvider.Callbacks() {
            public void onHttpGetResult(Boolean result, String url, NewsProvider newsProvider) {
                got[0] = result;
                got[1] = newsProvider;
            }

            public void onHttpGetResult(boolean result, String url) {
            }
        }, true).execute(server.put("/feed.xml", server.rss("News", "One")));
        // Idling the main looper delivers the work the task posts to the main thread, including
        // the callback, before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        server.close();

        assertEquals(true, got[0]);
        assertEquals("One", ((NewsProvider) got[1]).getHeadLines().get(0).getTitle());
    }

    @Test
    public void cachedPageRecordsOlderThanFourDaysAreRemoved() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, so five days back is
        // 432,000,000 ms.
        long day = 24 * 60 * 60 * 1000L;
        // cp_1 is five days old and cp_2 one day old, which brackets the four-day limit; other
        // lacks the cp_ prefix and must survive even though its value is an ancient timestamp.
        prefs.edit().putLong("cp_1", System.currentTimeMillis() - 5 * day)
                .putLong("cp_2", System.currentTimeMillis() - day)
                .putLong("other", 1).commit();

        // Constructing the provider is enough, because the pruning is expected to happen in the
        // constructor.
        new CacheProvider(context, URL);

        assertFalse(prefs.contains("cp_1"));
        assertTrue(prefs.contains("cp_2"));
        assertTrue(prefs.contains("other"));
    }
}
