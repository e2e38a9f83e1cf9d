/*
 * Built entirely from the preferences XML and checks nothing itself; a bad folder is corrected
 * only when getPreference next runs.
 */
package com.brirofen.mp42mp3;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the output folder preference "settings_text" that getPreference() reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
