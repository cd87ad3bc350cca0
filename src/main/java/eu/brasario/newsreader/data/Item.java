/*
 * Holds one feed entry's fields as parsed from a feed, behind synchronized accessors. Publication
 * dates are parsed with whichever of two static formats last worked. The cached flag is persisted
 * in shared preferences under a key built from the link's hash, so it carries over to new Item
 * objects for the same link.
 */
package eu.brasario.newsreader.data;

import android.content.SharedPreferences;

import eu.brasario.newsreader.helpers.NetworkHelpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Item {

    private String title;
    private String id;
    private String link;
    private String description;
    private String pubDateString;
    private Date pubDate;
    private String updateDate;
    private String cacheSubDir;
    private boolean isCached;
    private boolean isRead;

    private SharedPreferences.Editor sharedPrefsEditor;
    private SharedPreferences sharedPrefs;

    final static SimpleDateFormat weekdayDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy kk:mm:ss", Locale.US);
    final static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", Locale.US);
    /**
     * Static and shared by all items: after a parse failure it flips to the other format and stays
     * there for later items.
     */
    static SimpleDateFormat sdfActive = isoDateFormat; // rolling active date format if parsing is failed

    public Item(SharedPreferences sharedPrefs) {
        this.sharedPrefs = sharedPrefs;
        this.sharedPrefsEditor = sharedPrefs.edit();
    }

    public synchronized String getTitle() {
        return title;
    }

    public synchronized void setTitle(String title) {
        this.title = title;
    }

    public synchronized String getId() {
        return id;
    }

    public synchronized void setId(String id) {
        this.id = id;
    }

    /**
     * With the preference on (default true), a link starting with the fixed desktop host prefix is
     * returned with the mobile host prefix; the stored link is unchanged.
     */
    public synchronized String getLink() {
        if (link != null) {
            boolean forceMobile = sharedPrefs.getBoolean("webview_force_mobile_version", true);
            if (forceMobile && link.startsWith("http://www.heise.de/")) {
                return link.replace("http://www.heise.de/", "http://m.heise.de/");
            }
        }
        return link;
    }

    /**
     * The link must not be null, since its hash names the cache sub-directory; a negative hash
     * puts a minus sign after "cache".
     */
    public synchronized void setLink(String link) {
        setCacheSubDir(link);
        this.link = link;
    }

    private void setCacheSubDir(String link) {
        this.cacheSubDir = "cache" + link.hashCode();
    }

    public synchronized String getDescription() {
        return (description != null) ? description : "";
    }

    public synchronized void setDescription(String description) {
        this.description = description;
    }

    public synchronized String getPubDateString() {
        return pubDateString;
    }

    public synchronized Date getPubDate() {
        return pubDate;
    }

    /**
     * Tries the active format; on any failure it flips the shared format and tries once more. If
     * both fail, pubDate keeps its previous value, while the raw string is still stored.
     */
    public synchronized void setPubDate(String pubDate) {
        try {
            this.pubDate = sdfActive.parse(pubDate.trim());
        } catch (Exception e) {
            sdfActive = (sdfActive == weekdayDateFormat) ? isoDateFormat : weekdayDateFormat;
            try {
                this.pubDate = sdfActive.parse(pubDate.trim());
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
        this.pubDateString = pubDate;
    }

    public synchronized String getUpdateDate() {
        return updateDate;
    }

    public synchronized void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public synchronized String getCacheSubDir() {
        return cacheSubDir;
    }

    /**
     * Reads the stored timestamp only while the flag is false; zero or a missing key means not
     * cached, and once true the flag is not rechecked.
     */
    public synchronized boolean isCached() {
        if (!isCached && link != null && !link.isEmpty()) {
            long cacheTime = sharedPrefs.getLong("cp_" + link.hashCode(), 0);
            if (cacheTime != 0) {
                isCached = true;
            }
        }
        return isCached;
    }

    public synchronized void setCached(boolean isCached) {
        this.isCached = isCached;
        // Records the current time when cached, and drops the record when not.
        if (isCached) {
            sharedPrefsEditor.putLong("cp_" + link.hashCode(), NetworkHelpers.getCurrentTimeMilis());
        } else {
            sharedPrefsEditor.remove("cp_" + link.hashCode());
        }
        // Commits synchronously, so the record is written before the method returns.
        sharedPrefsEditor.commit();
    }

    /**
     * Lives only in this object and is not persisted.
     */
    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    @Override
    public String toString() {
        return title;
    }

}
