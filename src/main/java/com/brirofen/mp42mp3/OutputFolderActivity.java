/*
 * Turns the stored output folder preference into two fields, settingText1 and subFolder, that its
 * screens read. getPreference reads and checks the stored text. Any value it rejects is replaced
 * and written back, either by setDefaultFolder or by the Android 11 prefix check, so the next read
 * gets a valid value.
 */
package com.brirofen.mp42mp3;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The output folder preference "settings_text", read and corrected the same way by both screens
 * that use it, MainActivity and OutputFileActivity.
 */
public class OutputFolderActivity extends AppCompatActivity {

	/**
	 * Stays empty until getPreference or setDefaultFolder runs.
	 */
	public String settingText1 = "";
	public String subFolder = "Audio";

	public void setDefaultFolder(){

		// Below Android 11 the stored value is a full path. From Android 11 on it is relative to
		// the storage root, which OutputFileActivity.onCreate prepends.
		settingText1 = Environment.getExternalStorageDirectory().toString() + "/" + "Audio" + "/";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			subFolder = "Audio";
			settingText1 = "/Download/" + "Audio" + "/";
		}

		// Saving to preferences...

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("settings_text", settingText1);

		// commit() writes synchronously, so the value is stored before this method returns.
		editor.commit();

	}

	public void getPreference(){

		// get preference settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// A missing key reads as "", which sends a first launch to setDefaultFolder.
		settingText1 = prefs.getString("settings_text", "");

		settingText1 = settingText1.trim();

		// Below Android 11 any non-empty value is kept as typed, and subFolder is left unchanged.
		if (settingText1 == null || "".equals(settingText1)){
			// if user accidentally pressed enter or spaces or something, reverts to default
			setDefaultFolder();
		}
		else {

			// for Android 11 or above... all folders must start with /Download/, and then sub folder is required, such as /Download/Images/ or /Download/Audio/ etc.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
				// "/Download/" is exactly 10 characters, so a shorter value cannot hold the prefix
				// and substring(0, 10) below would throw.
				if (settingText1.length() < 10) {
					// A value that is too short, such as "/Music/", reverts to the default without
					// the toast that the wrong-prefix case shows.
					setDefaultFolder();
				} else if (!settingText1.substring(0, 10).equals("/Download/")) {
					// The corrected value is written back, so the toast shows once and later
					// launches take the last branch.
					settingText1 = "/Download/Audio/";
					subFolder = "Audio";
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        			editor.putString("settings_text", settingText1);
        			editor.commit();
					Toast.makeText(this, "Output folder must be /Download/<enter your sub folder name>/.", Toast.LENGTH_LONG).show();
				}
				else {
					// The stored value keeps its slashes. The sub folder is what remains after
					// removing the prefix and every "/", so "/Download/Music/" gives "Music".
					subFolder = settingText1.replace("/Download/","");
					// A value without the final slash, "/Download/Music", also gives "Music".
					subFolder = subFolder.replace("/", "");
				}
			}

		}

	}
}
