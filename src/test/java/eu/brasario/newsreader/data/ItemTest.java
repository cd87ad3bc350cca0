/*
 * Checks Item's date parsing, its page-cached flag and its link rewriting, with every Item backed
 * by the application's default shared preferences. Because that store is shared, a flag or a
 * setting written through one Item, or written directly, is seen by every other Item, and the
 * cache and mobile-link tests rely on this.
 */
package eu.brasario.newsreader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {

    private Item newItem() {
        return new Item(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    private static Calendar calendar(Item item) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(item.getPubDate());
        return calendar;
    }

    @Test
    public void bothDateFormatsParseWhicheverCameLast() {
        Item rss = newItem();
        rss.setPubDate("Mon, 02 May 2016 10:20:30 GMT");
        Item atom = newItem();
        // An Atom date, with a leading space and an offset, parsed after an RSS date to show that
        // the two formats don't interfere; the raw string is kept exactly as given, space
        // included.
        atom.setPubDate(" 2016-05-03T11:21:31+02:00");
        Item rssAgain = newItem();
        // An RSS date again after the Atom one, so whatever the Atom parse leaves behind must not
        // affect it.
        rssAgain.setPubDate("Tue, 03 May 2016 12:00:00 GMT");

        assertEquals(2, calendar(rss).get(Calendar.DAY_OF_MONTH));
        assertEquals(20, calendar(rss).get(Calendar.MINUTE));
        assertEquals(3, calendar(atom).get(Calendar.DAY_OF_MONTH));
        assertEquals(11, calendar(atom).get(Calendar.HOUR_OF_DAY));
        assertEquals(12, calendar(rssAgain).get(Calendar.HOUR_OF_DAY));
        assertEquals(" 2016-05-03T11:21:31+02:00", atom.getPubDateString());
    }

    @Test
    public void aPageCachedOnceIsCachedForEveryItemWithItsLink() {
        Item item = newItem();
        item.setLink("http://feeds.example/story");
        assertFalse(item.isCached());
        // The flag is stored under the link in the shared preferences, not only on this object.
        item.setCached(true);

        Item again = newItem();
        again.setLink("http://feeds.example/story");
        // A new Item with the same link reads the flag the first Item wrote.
        assertTrue(again.isCached());
    }

    @Test
    public void linksToTheDesktopSiteGoToTheMobileSiteWhileTheSettingIsOn() {
        Item item = newItem();
        item.setLink("http://www.heise.de/news/1.html");
        assertEquals("http://m.heise.de/news/1.html", item.getLink());

        // Turning the setting off changes what getLink returns on the same Item, so the rewrite
        // happens on read, not when the link is set.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("webview_force_mobile_version", false).commit();
        assertEquals("http://www.heise.de/news/1.html", item.getLink());
    }

    @Test
    public void aDateInNeitherFormatKeepsOnlyTheString() {
        Item item = newItem();
        // The string matches neither format, so getPubDate is null while the raw string is still
        // returned.
        item.setPubDate("yesterday");
        assertNull(item.getPubDate());
        assertEquals("yesterday", item.getPubDateString());
    }
}
