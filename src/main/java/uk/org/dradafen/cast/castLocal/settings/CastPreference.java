package uk.org.dradafen.cast.castLocal.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * The settings screen: check boxes for the default shared preferences "file_browser" and
 * "download_dir", which MainActivity and CastApplication read.
 */
public class CastPreference extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
