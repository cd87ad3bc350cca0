/*
 * Parses an RSS, RDF or Atom feed from a stream into a list of Item objects and fills feed-level
 * fields such as title, description and link. parseRssAtom walks the pull-parser events once. The
 * first rss, feed or RDF element fixes the type, and each feed field takes the first matching
 * element's text. Every event then goes to the RSS or Atom item handler. That handler keeps the
 * latest text in the shared text field and fills the current item until its closing tag adds it to
 * the list. A lazily created shared instance exists, but callers may also construct their own.
 */
package eu.brasario.newsreader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewsProvider {
    private static final String LOG_TAG = NewsProvider.class.getCanonicalName();
    private String feedTitle;
    private String feedDescription;
    private String feedLink;
    private String feedCopyright;
    private String feedLanguage;
    private String feedPubDate;
    private String feedLastBuildDate;
    /**
     * Holds the last text the item handlers saw; closing tags read it, so it holds the text just
     * before that tag.
     */
    private String text;
    private List<Item> headLines;
    /**
     * Replaced with a new Item at each item or entry start and after each one is added to the
     * list.
     */
    private Item item;

    static NewsProvider instance = null;
    private SharedPreferences sharedPrefs;

    /**
     * Synchronized so concurrent first calls create one instance; the context matters only on that
     * first call.
     */
    synchronized public static NewsProvider getNewsProviderInstance(Context context) {
        if (instance == null) {
            instance = new NewsProvider(context);
        }
        return instance;
    }

    public NewsProvider(Context context) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * HEADLINES
     */

    public synchronized List<Item> getHeadLines() {
        return headLines;
    }

    public synchronized void setHeadLines(List<Item> headLines) {
        this.headLines = headLines;
    }

    /**
     * Feed-level fields are set only while null, so a second parse on the same instance keeps the
     * first feed's values, while the returned list is always new. Parser and I/O errors are logged
     * and the items gathered so far are returned.
     */
    public List<Item> parseRssAtom(InputStream in) throws XmlPullParserException, IOException {
        String rssAtom = "";
        List<Item> headlines = new ArrayList<Item>();

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            // With namespaces off, prefixed names arrive whole, which is why the RDF root is also
            // matched as rdf:RDF.
            pullParserFactory.setNamespaceAware(false);
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(in, null);
            item = new Item(sharedPrefs);
            text = "";
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();

                // get rss type (rss, rdf, atom)
                if (rssAtom.isEmpty() && nodeName != null) {
                    if (nodeName.equals("rss") || nodeName.equals("feed")) {
                        rssAtom = nodeName;
                    } else if (nodeName.equalsIgnoreCase("RDF") || nodeName.equalsIgnoreCase("rdf:RDF")) {
                        rssAtom = "rss";
                    }
                } else if (nodeName != null) {
                    // The first title element anywhere fills feedTitle, so it is the channel or
                    // feed title only when that precedes the items.
                    if (feedTitle == null && nodeName.equals("title")) {
                        // Advancing here means the item handler below receives the TEXT event, so
                        // text still records the element's content.
                        eventType = parser.next();
                        feedTitle = getTagText(parser);
                    }

                    // RSS and RDF read channel fields in this branch; the Atom branch has no match
                    // for language or lastBuildDate, so those stay null for Atom.
                    if (rssAtom.equals("rss")) {
                        if (feedDescription == null && nodeName.equals("description")) {
                            eventType = parser.next();
                            feedDescription = getTagText(parser);
                        } else if (feedLink == null && nodeName.equals("link")) {
                            eventType = parser.next();
                            feedLink = getTagText(parser);
                        } else if (feedCopyright == null && nodeName.equals("copyright")) {
                            eventType = parser.next();
                            feedCopyright = getTagText(parser);
                        } else if (feedLanguage == null && nodeName.equals("language")) {
                            eventType = parser.next();
                            feedLanguage = getTagText(parser);
                        } else if (feedPubDate == null && nodeName.equals("pubDate")) {
                            eventType = parser.next();
                            feedPubDate = getTagText(parser);
                        } else if (feedLastBuildDate == null && nodeName.equals("lastBuildDate")) {
                            eventType = parser.next();
                            feedLastBuildDate = getTagText(parser);
                        }
                    } else { //ATOM
                        // feed/subtitle
                        if (feedDescription == null && nodeName.equals("subtitle")) {
                            eventType = parser.next();
                            feedDescription = getTagText(parser);
                        } else if (feedLink == null && nodeName.equals("link")) {
                            eventType = parser.next();
                            feedLink = getTagText(parser);
                        } else if (feedCopyright == null && nodeName.equals("rights")) {
                            eventType = parser.next();
                            feedCopyright = getTagText(parser);
                        } else if (feedPubDate == null && nodeName.equals("updated")) {
                            eventType = parser.next();
                            feedPubDate = getTagText(parser);
                        }
                    }
                }

                // get list of items (rss, rdf, atom)
                if (rssAtom.equals("rss")) {
                    getRssAtomItem(headlines, parser, eventType, nodeName);
                } else if (rssAtom.equals("feed")) {
                    getRssAtomFeedItem(headlines, parser, eventType, nodeName);
                }

                // When a branch above already advanced to a text event, this moves on to the event
                // after it.
                eventType = parser.next();
            } // end while

        } catch (XmlPullParserException e) {
            Log.w(LOG_TAG, "parseRssAtom: ", e);
        } catch (IOException e) {
            Log.w(LOG_TAG, "parseRssAtom: ", e);
        }
        return headlines;
    }


    /**
     * Returns an empty string when the current event has no text, as for a start or end tag.
     */
    private String getTagText(XmlPullParser parser) {
        return (parser.getText() != null) ? parser.getText() : "";
    }

    private void getRssAtomFeedItem(List<Item> headlines, XmlPullParser parser, int eventType, String nodeName) {
        switch (eventType) {
            case XmlPullParser.START_TAG:
                if (nodeName.equalsIgnoreCase("entry")) {
                    item = new Item(sharedPrefs);
                } else if (nodeName.equalsIgnoreCase("link")) {
                    text = parser.getAttributeValue(null, "href");
                }
                break;
            case XmlPullParser.TEXT:
                text = parser.getText();
                break;
            // Tags match by name regardless of case. Feed-level title, id or updated end tags
            // outside any entry land on the placeholder item, which the first entry start replaces
            // without adding it.
            case XmlPullParser.END_TAG:
                if (nodeName.equalsIgnoreCase("entry")) {
                    headlines.add(item);
                    item = new Item(sharedPrefs);
                } else if (nodeName.equalsIgnoreCase("title")) {
                    item.setTitle(text);
                } else if (nodeName.equalsIgnoreCase("id")) {
                    item.setId(text);
                } else if (nodeName.equalsIgnoreCase("link")) {
                    // Atom links carry their target in the href attribute, not in element text; the
                    // end tag still holds it only for an empty-element tag, else the start tag kept it.
                    String href = parser.getAttributeValue(null, "href");
                    item.setLink(href != null ? href : text);
                } else if (nodeName.equalsIgnoreCase("summary")) {
                    item.setDescription(converToPlanText(text));
                } else if (nodeName.equalsIgnoreCase("published")) {
                    item.setPubDate(text);
                } else if (nodeName.equalsIgnoreCase("updated")) {
                    item.setUpdateDate(text);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors the Atom handler for RSS and RDF, taking the link from element text and filling no
     * id or update date.
     */
    private void getRssAtomItem(List<Item> headlines, XmlPullParser parser, int eventType, String nodeName) {
        switch (eventType) {
            case XmlPullParser.START_TAG:
                if (nodeName.equalsIgnoreCase("item")) {
                    item = new Item(sharedPrefs);
                }
                break;
            case XmlPullParser.TEXT:
                text = parser.getText();
                break;
            case XmlPullParser.END_TAG:
                if (nodeName.equalsIgnoreCase("item")) {
                    headlines.add(item);
                    item = new Item(sharedPrefs);
                } else if (nodeName.equalsIgnoreCase("title")) {
                    item.setTitle(text);
                } else if (nodeName.equalsIgnoreCase("link")) {
                    item.setLink(text);
                } else if (nodeName.equalsIgnoreCase("description")) {
                    item.setDescription(converToPlanText(text));
                } else if (nodeName.equalsIgnoreCase("pubDate")) {
                    item.setPubDate(text);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes each shortest run from a less-than sign to the next greater-than sign and trims;
     * e.g. "<p>Hi <b>you</b></p> " becomes "Hi you".
     */
    private String converToPlanText(String text) {
        String converted = text.replaceAll("\\<.*?>", "");
        return converted.trim();
    }

    public synchronized String getFeedTitle() {
        return feedTitle;
    }

    public synchronized String getFeedDescription() {
        return feedDescription;
    }

    public synchronized String getFeedLink() {
        return feedLink;
    }

    public synchronized String getFeedLanguage() {
        return feedLanguage;
    }

    public synchronized String getFeedCopyright() {
        return feedCopyright;
    }

    public synchronized String getFeedPubDate() {
        return feedPubDate;
    }

    public synchronized String getFeedLastBuildDate() {
        return feedLastBuildDate;
    }

}
