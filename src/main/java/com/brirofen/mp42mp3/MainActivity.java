/*
 * Hosts the conversion screen. On a fresh start it puts FragmentConvert into the content view, and
 * after re-creation the fragment manager restores that fragment itself. The menu opens the output
 * file list or the settings screen.
 */
package com.brirofen.mp42mp3;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.arthenica.ffmpegkit.FFmpegKit;

public class MainActivity extends OutputFolderActivity {

	// Cleared by startConversion before each run.
	public boolean isCancelled = false;
	public boolean isDismissed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Skipped on re-creation, so a restored fragment is not replaced by a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, FragmentConvert.newInstance("convert"))
				.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_output_files) {
			startActivity(new Intent(this, OutputFileActivity.class));
		} else if (item.getItemId() == R.id.menu_output_folder) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		// Returning true marks both menu items as handled.
		return true;
	}

	/**
	 * The output's base name is the source's, so the same source always gives the same name.
	 */
	public String createFileName(String sourceFileNoEx) {
		return sourceFileNoEx;
	}

	/**
	 * Runs one FFmpeg command to its end; FragmentConvert calls it off the UI thread.
	 */
	public void execFFmpegBinary(String[] command) {
		FFmpegKit.executeWithArguments(command);
	}
}
