/*
 * Static utilities for pruning "cp_" timestamp entries from SharedPreferences, creating
 * directories, checking network connectivity (optionally Wi-Fi only) and showing a styled
 * Snackbar. The only state the methods share is the static calendar, which supplies the prune
 * cutoff.
 */
package eu.brasario.newsreader.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import eu.brasario.newsreader.R;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Helpers {

    private static Calendar calendar = Calendar.getInstance();
    /**
     * Computed once when the class loads. It is the calendar's time minus 4 days: 4 × 24 × 60 × 60
     * × 1000 = 345,600,000 ms, which still fits in int arithmetic before it is widened to long.
     */
    private static long DELETE_CACHED_ITEMS_OLDER_THEN = calendar.getTimeInMillis() - (4 * 24 * 60 * 60 * 1000);

    public static long getCurrentTimeMilis(){
        return calendar.getTimeInMillis();
    }

    /**
     * Removes every "cp_" key whose stored long time is before the cutoff; a missing value reads
     * as 0 and is therefore removed. All removals go through one editor, and commit writes them
     * synchronously at the end.
     */
    public static void deleteOutdatedCachedItemInfo(SharedPreferences sharedPreferences) {
        Map<String, ?>map = sharedPreferences.getAll();
        Set<String> set = map.keySet();
        Iterator<String> iterator = set.iterator();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        while(iterator.hasNext()){
            String key = iterator.next();
            if(key.startsWith("cp_")) {
                long time = sharedPreferences.getLong(key, 0);
                if(time < DELETE_CACHED_ITEMS_OLDER_THEN) {
                    editor.remove(key);
                }
            }
        }
        editor.commit();
    }

    public static void checkAndCreateDirectory(String dirName) {
        File newFile = new File(dirName);
        // mkdirs also creates any missing parent directories; an existing directory is left as it
        // is.
        if( ! newFile.isDirectory()) {
            newFile.mkdirs();
        }
    }

    public static boolean isNetworkAvailable(Context context, boolean usingWifiOnly) {
        boolean networkAvailable = false;
        // The result is true if any network reports connected; with usingWifiOnly, only a
        // connected Wi-Fi network counts. A null ConnectivityManager or a null network array gives
        // false. The loop checks every network instead of stopping at the first match, which does
        // not change the result.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfoArr = cm.getAllNetworkInfo();
            if(netInfoArr != null) {
                for (NetworkInfo netInfo : netInfoArr) {
                    if (netInfo.isConnected()) {
                        if(usingWifiOnly) {
                            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                networkAvailable = true;
                            }
                        } else {
                            networkAvailable = true;
                        }
                    }
                }
            }
        }

        return networkAvailable;

    }

    public static void showSnackMessage(View container, CharSequence message) {
        // The Snackbar is shown for LENGTH_LONG on a dark gray background.
        Snackbar snackbar = Snackbar.make(container, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.DKGRAY);
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
        snackbar.show();
    }
}
