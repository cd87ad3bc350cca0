/*
 * Holds one feed endpoint for the app's endpoint lists: id, display name, URL, selection, test
 * result, language and whether it is predefined. A flag also marks separator entries that only
 * head a group. The name getters decode HTML in the stored name.
 */
package eu.brasario.newsreader.data;

import android.text.Html;

public class Endpoint {

    private int id;
    private String name;
    private String url;
    private boolean selected;
    private boolean successfullyTested;
    private String language;
    private boolean predefined;
    private boolean separator;

    /**
     * A new endpoint starts untested, with a null language and predefined set to false, so it is
     * removable.
     */
    public Endpoint(int id, String name, String url, boolean selected) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.selected = selected;
        this.successfullyTested = false;
    }

    public Endpoint(int id, String name, String url, boolean selected, String lang, boolean predefined, boolean successfullyTested) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.selected = selected;
        this.language = lang;
        this.predefined = predefined;
        this.successfullyTested = successfullyTested;
    }

    /**
     * Builds a separator entry: no URL, id 0, unselected and predefined, so isRemoveable returns
     * false.
     */
    public Endpoint(String name, String lang) {
        this.id = 0;
        this.name = name;
        this.url = null;
        this.selected = false;
        this.language = lang;
        this.predefined = true;
        this.separator = true;
    }

    /**
     * Leaves every field at its default: id 0, null strings and all flags false.
     */
    public Endpoint() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public synchronized boolean isSelected() {
        return selected;
    }

    public synchronized void setSelected(boolean selected) {
        this.selected = selected;
    }

    public synchronized int getId() {
        return id;
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized String getName() {
        // Returns the HTML-decoded text, so an entity such as "&amp;" reads as "&"; the stored raw
        // name is unchanged.
        return Html.fromHtml(name).toString();
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized String getLanguage() {
        return language;
    }

    public synchronized void setLanguage(String language) {
        this.language = language;
    }

    public synchronized boolean isPredefined() {
        return predefined;
    }

    public synchronized void setPredefined(boolean predefined) {
        this.predefined = predefined;
    }

    @Override
    public String toString() {
        return Html.fromHtml(name).toString();
    }

    public synchronized void setSuccessfullyTested(boolean successfullyTested) {
        this.successfullyTested = successfullyTested;
    }

    public boolean isSuccessfullyTested() {
        return this.successfullyTested;
    }

    /**
     * Predefined endpoints, including separators from the two-argument constructor, cannot be
     * removed.
     */
    public boolean isRemoveable() {
        return ! isPredefined();
    }

    public void setSeparator(boolean separator) {
        this.separator = separator;
    }

    public boolean isSeparator() {
        return this.separator;
    }

}
