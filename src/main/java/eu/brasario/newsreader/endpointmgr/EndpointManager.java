/*
 * Keeps the app's list of feed endpoints as a JSON array in a private file, built from the user's
 * added feeds and a built-in table of predefined feeds split into language groups. The constructor
 * merges the table into the saved list when the stored table version is lower, then removes
 * entries whose URLs are in a fixed drop set. readEndpointList and saveEndpointList share the
 * cached endpointList: each save writes the file, reads it back into the cache and calls
 * EndpointListFragment.notifyListChanged. notifyChange marks the cache stale so the next
 * getEndpointList rereads the file, and the user's chosen endpoint is kept apart from the list as
 * JSON in shared preferences.
 */
package eu.brasario.newsreader.endpointmgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import eu.brasario.newsreader.R;
import eu.brasario.newsreader.data.Endpoint;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndpointManager {

	private static final String LOG_TAG = EndpointManager.class.getCanonicalName();

	/**
	 * Version of the predefinedFeeds table; the constructor merges when the stored value is lower,
	 * e.g. stored 4 merges and stored 5 skips, so raising this number makes every install merge
	 * once on next start.
	 */
	static final int predefinedFeedsVersion = 5;

	static final String ENPOINTS_JSON_FILENAME = "endpoints.json";
	/**
	 * Holds a copy of the main file made just before each predefined import overwrites it.
	 */
	static final String ENPOINTS_BACK_JSON_FILENAME = "endpoints_bak.json";

	/**
	 * If predefinedFeedsVersion equals saved in shared preferences version,
	 * predefined feeds are not added to endpoint list. Otherwise
	 * they are merged with those from endpoint list.
	 */
    final static Endpoint predefinedFeeds[] = {
			new Endpoint("SEP_ENGLISH","en"),
			new Endpoint(1,"TechCrunch","http://feeds.feedburner.com/TechCrunch/",false,"en",true,true),
			new Endpoint(2,"NY Times - International","http://rss.nytimes.com/services/xml/rss/nyt/InternationalHome.xml",false,"en",true,true),
			new Endpoint(3,"USATODAY - Tech Top Stories","http://rssfeeds.usatoday.com/usatoday-techtopstories",false,"en",true,true),
			new Endpoint(4,"CNN - Most Recent","http://rss.cnn.com/rss/cnn_latest.rss",false,"en",true,true),
			new Endpoint(6,"CNN - Top Stories","http://rss.cnn.com/rss/edition.rss",false,"en",true,true),
			new Endpoint(7,"CNN - World","http://rss.cnn.com/rss/edition_world.rss",false,"en",true,true),
			new Endpoint(8,"CNN - U.S","http://rss.cnn.com/rss/edition_us.rss",false,"en",true,true),
			new Endpoint(9,"CNN - Technology","http://rss.cnn.com/rss/edition_technology.rss",false,"en",true,true),
			new Endpoint(5,"Linux Journal - The Original Magazine of the Linux Community","http://www.linuxjournal.com/node/feed",false,"en",true,true),
			new Endpoint("SEP_GERMAN","de"),
			new Endpoint(10,"Spiegel Online","http://www.spiegel.de/schlagzeilen/index.rss",false,"de",true,true),
			new Endpoint(100,"ZEIT ONLINE | Nachrichten, Hintergründe und Debatten","http://newsfeed.zeit.de/index",false,"de",true,true),
			new Endpoint(101,"Aktuell - FAZ.NET","http://www.faz.net/rss/aktuell/",false,"de",true,true),
			new Endpoint(102,"Topthemen - SZ.de","http://rss.sueddeutsche.de/rss/Topthemen",false,"de",true,true),
			new Endpoint(103,"tagesschau.de - Die Nachrichten der ARD","http://www.tagesschau.de/xml/rss2",false,"de",true,true),
			new Endpoint(11,"focus Politik - Ausland","http://rss.focus.de/politik/ausland/",false,"de", true,true),
			new Endpoint(12,"focus Online","http://www.focus.de/fol/XML/rss_folnews.xml", false,"de",true,true),
			new Endpoint(13,"heise online News","http://www.heise.de/newsticker/heise-atom.xml", false,"de",true,true),
			new Endpoint(14,"heise online Top-News","http://www.heise.de/newsticker/heise-atom.xml",false,"de",true,true),
			new Endpoint(15,"heise Open Source","http://www.heise.de/open/news/news-atom.xml",false,"de",true,true),
			new Endpoint(16,"heise Security","http://www.heise.de/security/news/news-atom.xml",false,"de",true,true),
			new Endpoint(17,"heise Netze","http://www.heise.de/netze/rss/netze-atom.xml",false,"de",true,true),
			new Endpoint(18,"heise Foto","http://www.heise.de/foto/rss/news-atom.xml",false,"de",true,true),
			new Endpoint(19,"heise Autos","http://www.heise.de/autos/rss/news-atom.xml",false,"de",true,true),
			new Endpoint("SEP_POLISH","pl"),
			new Endpoint(20,"wp.pl - Wiadomosci","http://wiadomosci.wp.pl/kat,1329,ver,rss,rss.xml",false,"pl",true,true),
			new Endpoint(21,"tvn24 - Wiadomosci - Najnowsze","http://www.tvn24.pl/najnowsze.xml",false,"pl",true,true),
			new Endpoint(22,"fakty.interia.pl","http://fakty.interia.pl/feed",false,"pl",true,true),
			new Endpoint(24,"naTemat.pl - &quot;wSieci&quot;","http://natemat.pl/rss/temat,1315,wsieci",false,"pl",true,true),
			new Endpoint(25,"Fakty w RMF 24 - najświeższe wiadomości z kraju i świata","http://www.rmf24.pl/fakty/feed",false,"pl",true,true),
	};
	
    /**
     * Keys are the separator names created in this class; separators are Endpoints built with the
     * two-argument constructor, and this map turns their name into a string resource id.
     */
    public static final Map<String, Integer> separatorResourceIdMap = new HashMap<>();
    
    static {
        separatorResourceIdMap.put("SEP_ADDED_FEEDS", R.string.endpoint_list_separator_added_feeds);
        separatorResourceIdMap.put("SEP_PREDEF_FEEDS", R.string.endpoint_list_separator_predefined_feeds);
        separatorResourceIdMap.put("SEP_ENGLISH", R.string.endpoint_list_separator_predefined_en);
        separatorResourceIdMap.put("SEP_GERMAN", R.string.endpoint_list_separator_predefined_de);
        separatorResourceIdMap.put("SEP_POLISH", R.string.endpoint_list_separator_predefined_pl);
    }

	private SharedPreferences sharedPrefs;

	/**
	 * Cache of the list; null until a read succeeds or an import builds it, and ordered as
	 * SEP_ADDED_FEEDS, user feeds, SEP_PREDEF_FEEDS, then predefined groups, which addEndpoint
	 * relies on.
	 */
	private ArrayList<Endpoint> endpointList;

	private Context context;

	/**
	 * Zero means the key was never stored, which the constructor treats as first use.
	 */
	private int curentPredefinedFeedsVersion;

	/**
	 * Set by notifyChange; getEndpointList clears it after rereading the file, and
	 * saveEndpointListIfChanged writes only while it is set.
	 */
	private boolean isChanged = false;
	
	public EndpointManager(Context context) {
		
		this.context = context;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		curentPredefinedFeedsVersion = sharedPrefs.getInt("predefinedFeedsVersion", 0);
		
		if(curentPredefinedFeedsVersion < predefinedFeedsVersion) {
			// On first use the import also selects the feeds of the device language.
			mergedSavedWithNewPrefefinedEndpoints(curentPredefinedFeedsVersion == 0);
		}
		
		// Runs on every construction, also right after a merge, and reloads the list from the file
		// first.
		deleteNotWorkingPredefinedEndpoints();
	}

	private void deleteNotWorkingPredefinedEndpoints() {
		
		endpointList = readEndpointList();
		
		// Matched by exact string equality; the USATODAY URL is also in predefinedFeeds, so a
		// merge adds it and this step removes it again.
		Set<String> urlToDeleteSet = new HashSet<>(Arrays.asList(
				"http://rssfeeds.usatoday.com/usatoday-techtopstories"
				,"http://www.usnews.com/rss/news"
				,"http://gazeta.pl.feedsportal.com/c/32739/f/532601/index.rss"	));  
		List<Endpoint> enpointsToDelete = new ArrayList<>();
				
		if(endpointList != null && !endpointList.isEmpty()){
			for(Endpoint endpoint : endpointList){
				if(urlToDeleteSet.contains(endpoint.getUrl())){
					enpointsToDelete.add(endpoint);
				}
			}
			
			// Writes only when something matched, so a normal start does no file write here.
			if(!enpointsToDelete.isEmpty()){
				endpointList.removeAll(enpointsToDelete);
				saveEndpointList();
			}	
		}
	}

	/**
	 * merge saved with new predefined endpoints to prevent overwrite 
	 * changed selected feeds
	 */
	private void mergedSavedWithNewPrefefinedEndpoints(boolean isFirstUse) {
		
		// Loads the saved list first so the import can keep the user's feeds and copy their
		// selections.
		endpointList = readEndpointList();
		
		importPrefefinedEndpointList(isFirstUse);
	}

	public synchronized int getNewId() {
		// Counter defaults to 1000, so the first new id is 1001, above every predefined id;
		// synchronized with a blocking commit so two calls on one instance do not return the same
		// id.
		int newId = sharedPrefs.getInt("feedsIdCounter", 1000) + 1;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("feedsIdCounter",newId);
		editor.commit();

		return newId;
	}

	public ArrayList<Endpoint> getEndpointList() {
		
		if(endpointList == null || isChanged){
			endpointList = readEndpointList();

			// Still null means no readable file and no cache, so the list is built from the
			// predefined table as on first use.
			if(endpointList == null){
				importPrefefinedEndpointList(true);
			}
			
			isChanged = false;
		}
		
		return endpointList;
	}

	/**
	 * Removes old separators and every saved entry equal to a predefined feed, copying its
	 * selected flag into the table entry, so what remains are user feeds; the list is then rebuilt
	 * with the table's own static objects added by reference.
	 */
	private ArrayList<Endpoint> importPrefefinedEndpointList(boolean isFirstUse) {
				
		// Two-letter language code of the default locale, e.g. "de", compared with each predefined
		// entry's language.
		String localLanguage  = Locale.getDefault().getLanguage();
		
		List<Endpoint> endpointToDeleteList = new ArrayList<>();
		if(endpointList != null){
			for(Endpoint endpoint : endpointList){
				
				//Separator is defined to delete
				if(endpoint.isSeparator() || endpoint.getUrl() == null){
					endpointToDeleteList.add(endpoint);
					continue;
				}
				
				for(Endpoint definedEndpoint : predefinedFeeds){
					// Both URL and name must match: heise News and heise Top-News share one URL,
					// so URL alone would merge them.
					if(endpoint.getUrl().equals(definedEndpoint.getUrl()) && 
							 endpoint.getName().equals(definedEndpoint.getName())){
						endpointToDeleteList.add(endpoint);
						// Carries the user's selection across version upgrades instead of taking
						// the table default.
						definedEndpoint.setSelected(endpoint.isSelected());
					}
				}
			}
			
			endpointList.removeAll(endpointToDeleteList);
		}else{
			endpointList = new ArrayList<>(predefinedFeeds.length);
		}
		
		// Index 0 puts the added-feeds header above the remaining user feeds, and the predefined
		// header goes after them.
		endpointList.add(0, new Endpoint("SEP_ADDED_FEEDS",""));
		endpointList.add(new Endpoint("SEP_PREDEF_FEEDS",""));
		
		boolean isLangFound = false;
		// Language separators carry a language too, so they move with their group; on a "de"
		// device SEP_GERMAN and the German feeds come first, then the English and Polish groups in
		// table order.
		for(Endpoint endpoint : predefinedFeeds){
			if(endpoint.getLanguage().equals(localLanguage)){
				if(isFirstUse){
					endpoint.setSelected(true);
				}
				endpointList.add(endpoint);
				isLangFound = true;
			}
		}
				
		for(Endpoint endpoint : predefinedFeeds){
			if(!endpoint.getLanguage().equals(localLanguage)){
				// Fallback for a device language with no group, e.g. "fr": on first use the
				// English entries are selected instead.
				if(isFirstUse && !isLangFound && endpoint.getLanguage().equals("en")){
					endpoint.setSelected(true);
				}
				endpointList.add(endpoint);
			}
		}
		
		
		// Always true here because two separators were just added, so each import stores the
		// current version.
		if(endpointList.size() > 0){
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("predefinedFeedsVersion", predefinedFeedsVersion);
			editor.commit();
		}
		
		// Copies the existing file before saveEndpointList overwrites it; with no file yet the
		// copy fails and only logs.
		backupEnpointFile();
		
		saveEndpointList();
		
		return endpointList;
	}

	public void notifyChange(){
		isChanged = true;
	}
	
	/**
	 * Joins the lines without breaks, parses the array and replaces the cache only when at least
	 * one entry was parsed; on a missing file, read or JSON error, or an empty array it returns
	 * the previous cache, which may be null.
	 */
	@SuppressWarnings("resource")
	ArrayList<Endpoint> readEndpointList() {
		
		JSONArray jsonArray;
		try {
			
			FileInputStream fis = context.openFileInput(ENPOINTS_JSON_FILENAME);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader inReader = new BufferedReader(isr);
			
			StringBuilder strbuilder = new StringBuilder();
			for (String line = inReader.readLine(); line != null; line = inReader.readLine()){
				strbuilder.append(line);
			}
			inReader.close();
	
			jsonArray = new JSONArray(strbuilder.toString());
	
			ArrayList<Endpoint> endpointList = new ArrayList<>();
			
			for (int i = 0; i < jsonArray.length(); i++) {
				endpointList.add(jsonObjectToEndpoint(jsonArray.getJSONObject(i)));
			}
	
			// An empty array leaves the cache untouched instead of clearing it.
			if(endpointList.size() > 0){
				this.endpointList = endpointList;
			}
		
		} catch (FileNotFoundException e) {
			//Do not log exception trace
			Log.d(LOG_TAG,"Error reading endpoint list" + e.getMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG,"Error reading endpoint list",e);
		} catch (JSONException e) {
			Log.e(LOG_TAG,"Error reading endpoint list",e);
		}
		return this.endpointList;
	}

	/**
	 * Copies line by line without line breaks; the saved JSON array has no breaks of its own, so
	 * the copy matches the original.
	 */
	@SuppressWarnings("resource")
	private void backupEnpointFile(){
		try {
			
			FileInputStream fis = context.openFileInput(ENPOINTS_JSON_FILENAME);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader inReader = new BufferedReader(isr);

			FileOutputStream fos = context.openFileOutput(ENPOINTS_BACK_JSON_FILENAME, Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			
			for (String line = inReader.readLine(); line != null; line = inReader.readLine()){
					osw.write(line);
			}
			
			osw.flush();
			osw.close();
			fos.close();
			isr.close();
			fis.close();
			
		} catch (FileNotFoundException ex) {
			Log.e(LOG_TAG, ex.getMessage());
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage());
		}
	}
	
	/**
	 * Reads "title" when "name" is missing; both missing, or a missing "id" on a non-separator,
	 * throws JSONException and fails the whole read.
	 */
	private Endpoint jsonObjectToEndpoint(JSONObject jsonObject) throws JSONException {
		String name;
		try {
			name = jsonObject.getString("name");
		} catch (JSONException je) {
			name = jsonObject.getString("title");
		}
		String url = null;
		String language = null;
		boolean predefined = false;
		boolean successfullyTested = false;
		boolean separator =false;
		boolean selected =false;
		
		// all following fields are optional
		try {
			url = jsonObject.getString("url");
		} catch (JSONException je) {
		}
		
		try {
			language = jsonObject.getString("language");
		} catch (JSONException je) {
		}
		
		try {
			predefined = jsonObject.getBoolean("predefined");
		} catch (JSONException je) {
		}
		
		try {
			successfullyTested = jsonObject.getBoolean("successfullyTested");
		} catch (JSONException je) {
		}
		
		try {
			selected = jsonObject.getBoolean("selected");
		} catch (JSONException je) {
		}
		
		try {
			separator = jsonObject.getBoolean("separator");
		} catch (JSONException je) {
		}
		
		// Separators keep only name and language; all other fields are dropped.
		return separator? new Endpoint(name, language) :
			new Endpoint(jsonObject.getInt("id"), name, url,
					selected, language, predefined,successfullyTested);
	}

	/**
	 * Serializes the cache, then rereads the file, so afterwards the cache holds newly parsed
	 * objects rather than the ones it held before; a null cache skips everything, including the
	 * notification.
	 */
	@SuppressWarnings("resource")
	void saveEndpointList() {

		if (endpointList != null) {
			
			try {			
 
				FileOutputStream fos = context.openFileOutput(ENPOINTS_JSON_FILENAME, Context.MODE_PRIVATE);
				OutputStreamWriter osw = new OutputStreamWriter(fos);

				JSONArray jsonArray = new JSONArray();
				for (Endpoint endpoint : endpointList) {
					jsonArray.put(endpointToJsonObject(endpoint));
				}
	
				osw.write(jsonArray.toString());
				osw.flush();
				osw.close();
				
				endpointList = readEndpointList();
				
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG,"Error saving endpoint list", e);
			} catch (IOException e) {
				Log.e(LOG_TAG,"Error saving endpoint list", e);
			} catch (JSONException e) {
				Log.e(LOG_TAG,"Error saving endpoint list", e);
			}
			
			// Called after each write attempt, whether or not it succeeded.
			EndpointListFragment.notifyListChanged();
		}
	}

	/**
	 * Writes seven keys; successfullyTested is not among them, so jsonObjectToEndpoint restores it
	 * as false.
	 */
	private JSONObject endpointToJsonObject(Endpoint endpoint) throws JSONException {
		JSONObject jsonObject = new JSONObject();
    	
    	jsonObject.put("id", endpoint.getId());
    	jsonObject.put("name", endpoint.getName());
    	jsonObject.put("url",endpoint.getUrl());
    	jsonObject.put("selected",endpoint.isSelected());
    	jsonObject.put("predefined",endpoint.isPredefined());
    	jsonObject.put("language",endpoint.getLanguage());
    	jsonObject.put("separator", endpoint.isSeparator());
		return jsonObject;
	}

	/**
	 * Stores the whole endpoint as JSON under its own key, separate from the per-entry selected
	 * flag; apply writes in the background.
	 */
	public void setSelected(Endpoint endpoint) {
		
		SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
		try {
			prefsEdit.putString(PREF_SELECTED_ENPOINT, endpointToJsonObject(endpoint).toString());
			prefsEdit.apply();
		} catch (JSONException e) {
			Log.e(LOG_TAG,"Error when setSelected: " + endpoint, e);
		}
	}

	static final String PREF_SELECTED_ENPOINT = "selected_endpoint";
	
	/**
	 * A stored endpoint wins; with none stored, the first non-separator entry with a URL is
	 * returned, i.e. the first user feed, or the first predefined feed when there are none; a
	 * parse error returns null without that fallback.
	 */
	public Endpoint getSelected() {
		
		String selectedEndpointString = sharedPrefs.getString(PREF_SELECTED_ENPOINT,null);
		
		if(selectedEndpointString != null) {
			try {
				Endpoint selectedEndpoint = jsonObjectToEndpoint(new JSONObject(selectedEndpointString));
				if(selectedEndpoint != null) {
					return selectedEndpoint;
				}
				
			} catch (JSONException e) {
				Log.e(LOG_TAG,"Error when getSelected: " + selectedEndpointString, e);
			}
		} else {
			if(endpointList == null) {
				getEndpointList();
			}
			
			if(endpointList != null){
				for(Endpoint endpoint : endpointList) {
					if(!endpoint.isSeparator() && endpoint.getUrl() != null) {
						return endpoint;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Inserts at index 1, right after SEP_ADDED_FEEDS, so the newest added feed is listed first.
	 */
	public synchronized Endpoint addEndpoint(Endpoint endpoint){
	
		endpoint.setId(getNewId());
		
		if(endpointList == null) {
			getEndpointList();
		}
		
		endpointList.add(1, endpoint);
		
		saveEndpointList();
		
		return endpoint;
	}

	/**
	 * Matches by id and removes the last match; endpointList must already be loaded, since the
	 * loop reads it directly.
	 */
	public void deleteEndpoint(Endpoint endpoint) {
		Endpoint itemToDelete = null;
		for (Endpoint e : endpointList) {
			if(e.getId() == endpoint.getId()){
				itemToDelete = e;
			}
		}
		if(itemToDelete != null){
			endpointList.remove(itemToDelete);
			saveEndpointList();
		}
	}

	/**
	 * Leaves isChanged set, so the next getEndpointList still rereads the file just written.
	 */
	public void saveEndpointListIfChanged() {
		if(isChanged){
			saveEndpointList();
		}
	}
}
