/*
 * Feeds RSS 2.0, RSS 1.0 (RDF), Atom and plain HTML documents through NewsProvider.parseRssAtom,
 * then checks both the returned item list and the channel fields the provider keeps afterwards.
 * The channel getters are read only after the parse, because the parse is what fills them.
 * Descriptions are expected without HTML markup, whether the markup arrives in CDATA or as escaped
 * entities.
 */
package eu.brasario.newsreader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsProviderTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh provider and
     * no channel fields carry over.
     */
    private final NewsProvider provider = new NewsProvider(RuntimeEnvironment.getApplication());

    private List<Item> parse(String xml) throws Exception {
        // The text is encoded as UTF-8 bytes, so the parser reads a byte stream as it would from a
        // download.
        return provider.parseRssAtom(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void rssGivesItemsAndChannelInfoWithHtmlStrippedFromDescriptions() throws Exception {
        // The channel fills every field the provider exposes, each with a distinct value, so a
        // field read from the wrong element would fail its assertion.
        List<Item> items = parse("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Daily</title><link>http://news.example/</link><description>All the news</description>"
                + "<language>en</language><copyright>Example Ltd</copyright>"
                + "<pubDate>Mon, 02 May 2016 10:00:00 GMT</pubDate><lastBuildDate>Mon, 02 May 2016 11:00:00 GMT</lastBuildDate>"
                + "<item><title>One</title><link>http://news.example/1</link>"
                + "<description><![CDATA[<p>First <b>story</b></p> ]]></description>"
                + "<pubDate>Mon, 02 May 2016 09:30:00 GMT</pubDate></item>"
                + "<item><title>Two</title><link>http://news.example/2</link><description>Plain</description></item>"
                + "</channel></rss>");

        assertEquals(2, items.size());
        assertEquals("One", items.get(0).getTitle());
        assertEquals("http://news.example/1", items.get(0).getLink());
        // The CDATA holds raw tags and a trailing space; the result First story shows that the
        // tags are removed and the text is trimmed.
        assertEquals("First story", items.get(0).getDescription());
        // The item's pubDate is kept as the original string, not reformatted.
        assertEquals("Mon, 02 May 2016 09:30:00 GMT", items.get(0).getPubDateString());
        assertEquals("Two", items.get(1).getTitle());
        assertEquals("Daily", provider.getFeedTitle());
        assertEquals("All the news", provider.getFeedDescription());
        assertEquals("http://news.example/", provider.getFeedLink());
        assertEquals("en", provider.getFeedLanguage());
        assertEquals("Example Ltd", provider.getFeedCopyright());
        assertEquals("Mon, 02 May 2016 10:00:00 GMT", provider.getFeedPubDate());
        assertEquals("Mon, 02 May 2016 11:00:00 GMT", provider.getFeedLastBuildDate());
    }

    @Test
    public void rdfGivesTheItemsBesideTheChannel() throws Exception {
        // In RDF the items are siblings of channel under rdf:RDF, not children of it, and the
        // default namespace is RSS 1.0.
        List<Item> items = parse("<?xml version=\"1.0\"?>"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\">"
                + "<channel rdf:about=\"http://rdf.example/\"><title>RDF news</title><link>http://rdf.example/</link>"
                + "<description>Semantic</description></channel>"
                + "<item rdf:about=\"http://rdf.example/a\"><title>A</title><link>http://rdf.example/a</link>"
                + "<description>About A</description></item>"
                + "</rdf:RDF>");

        // Exactly one item, so the channel's own title and link are not mistaken for an item.
        assertEquals(1, items.size());
        assertEquals("A", items.get(0).getTitle());
        assertEquals("http://rdf.example/a", items.get(0).getLink());
        assertEquals("RDF news", provider.getFeedTitle());
        assertEquals("Semantic", provider.getFeedDescription());
    }

    @Test
    public void atomGivesEntriesWithTheirHrefLinks() throws Exception {
        // Atom links are elements with an href attribute; E1 uses a self-closing link and E2 an
        // explicit closing tag, so both forms are covered.
        List<Item> items = parse("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Atom news</title><subtitle>Fresh</subtitle><link href=\"http://atom.example/\"/>"
                + "<rights>Atom Corp</rights><updated>2016-05-02T10:00:00Z</updated>"
                + "<entry><title>E1</title><id>urn:e1</id><link href=\"http://atom.example/e1\"/>"
                + "<summary>&lt;i&gt;Summary&lt;/i&gt; one</summary><published>2016-05-02T09:00:00Z</published>"
                + "<updated>2016-05-02T09:30:00Z</updated></entry>"
                + "<entry><title>E2</title><link href=\"http://atom.example/e2\"></link></entry>"
                + "</feed>");

        assertEquals(2, items.size());
        assertEquals("http://atom.example/e2", items.get(1).getLink());
        Item entry = items.get(0);
        assertEquals("E1", entry.getTitle());
        assertEquals("urn:e1", entry.getId());
        assertEquals("http://atom.example/e1", entry.getLink());
        // The summary is escaped markup: the entities decode to italic tags around Summary, and
        // those tags are then stripped, leaving Summary one.
        assertEquals("Summary one", entry.getDescription());
        assertEquals("2016-05-02T09:00:00Z", entry.getPubDateString());
        // published is kept as the pub date string and updated as the separate update date.
        assertEquals("2016-05-02T09:30:00Z", entry.getUpdateDate());
        assertEquals("Atom news", provider.getFeedTitle());
        assertEquals("Fresh", provider.getFeedDescription());
        assertEquals("Atom Corp", provider.getFeedCopyright());
        // Atom has no pubDate, so the feed-level updated element is expected to fill the feed pub
        // date.
        assertEquals("2016-05-02T10:00:00Z", provider.getFeedPubDate());
    }

    @Test
    public void aPageThatIsNoFeedGivesNoItemsAndNoChannelInfo() throws Exception {
        // An HTML page gives an empty list rather than an exception.
        assertTrue(parse("<html><head><title>Home</title></head><body><p>Hi</p></body></html>").isEmpty());
        // The channel getters stay null; the page's own title and other elements are not taken for
        // channel info.
        assertEquals(null, provider.getFeedLink());
        assertEquals(null, provider.getFeedDescription());
    }
}
