package eu.brasario.newsreader.preferencies;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import eu.brasario.newsreader.R;

/**
 * Shows and stores the settings in the default shared preferences, where the code reads them.
 */
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
