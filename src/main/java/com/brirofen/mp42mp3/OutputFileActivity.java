/*
 * Lists the files in an output folder and offers actions on a chosen file. onCreate picks a root
 * folder by Android version, and setListViewAdapter fills the shared mFileLists through
 * updateFileItems before wrapping that same list in the adapter; later rescans clear and refill it
 * in place and notify the adapter. Tapping a directory rescans into it, and tapping a file opens a
 * dialog to open, delete, rename, share or copy it. Open and share hand a FileProvider content URI
 * to other apps. Copying stores the source path in currentFileName, asks the system to create a
 * document, and onActivityResult streams the bytes into it.
 */
package com.brirofen.mp42mp3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.brirofen.mp42mp3.adapter.FileChooserAdapter;
import com.brirofen.mp42mp3.adapter.FileInfo;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OutputFileActivity extends OutputFolderActivity {

	private ListView lvOutputFiles;
    private FileChooserAdapter mAdapter;
  	private String mLastFilePath;
  	private String mSdcardRootPath;
  	private ArrayList<FileInfo> mFileLists;
  	// Intent request code for copying a file to a chosen document
  	public static final int COPY_FILE_CODE = 1;
  	public String currentFileName = "";

	/**
	 * Returns the text after the last slash, so "/a/b/song.mp3" gives "song.mp3"; null, an empty
	 * path or a path with no slash gives "", and a path ending in a slash also gives "".
	 */
	public String getFileNameWithExt(String filenamePathFull){

		String s = "";
		if (filenamePathFull == null){
			return s;
		}
		if (filenamePathFull.equals("")){
			return s;
		}
		int i = filenamePathFull.lastIndexOf("/");

		if (i != -1){
			s = filenamePathFull.substring(i + 1);
		}

		return s;
	}

	/**
	 * Returns true when the path already exists or mkdir creates it. mkdir makes only the last
	 * level, so it returns false when a parent folder is missing; a plain file at that path also
	 * counts as existing.
	 */
	boolean isFolderExists(String strFolder)
  	{
    	boolean mExist = false;

      	File f = new File(strFolder);
      	if(!f.exists())
      	{
        	if(f.mkdir())
        	{
          		mExist = true;
        	}
        	else
        	{
          		mExist = false;
        	}
      	}
      	else
      	{
        	mExist = true;
      	}

    	return mExist;

  	}

	@Override
  	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// Home-as-up shows the back arrow, whose tap arrives as android.R.id.home in
		// onOptionsItemSelected.
		ActionBar supportActionBar = getSupportActionBar();
	    if (supportActionBar != null)
	    {
	      supportActionBar.setHomeButtonEnabled(true);
	      supportActionBar.setDisplayHomeAsUpEnabled(true);
	    }

    	setContentView(R.layout.activity_output_list);

		// gets preference

		getPreference();

		// getPreference has already run, so settingText1 and subFolder are read only after it.
		// Below Android 11 the root is settingText1 itself. From Android 11 on it is fixed under
		// the public Download folder plus subFolder, with a trailing slash.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
			// older than Android 11
    		isFolderExists(settingText1);
    		mSdcardRootPath = settingText1;
		}
		else {
			// this is android 11 or above
			mSdcardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + subFolder + "/";

		}

    	// findViewById only works after setContentView above, and the list view must exist before
    	// setListViewAdapter and updateFileItems use it.
    	lvOutputFiles = findViewById(R.id.lvOutputFiles);

    	lvOutputFiles.setOnItemClickListener(mItemClickListener);

    	setListViewAdapter(mSdcardRootPath);
  	}

	@Override
  	public boolean onOptionsItemSelected(MenuItem item)
  	{
    	// Home closes the activity and reports the item as handled; any other item goes to the
    	// superclass.
    	switch (item.getItemId())
    	{
      		case android.R.id.home:
        		finish();
        		break;

      		default:
        	return super.onOptionsItemSelected(item);
   		}
    	return true;
  	}

  	/**
  	 * Directory rows rescan the same list in place into that folder, with no way back up but
  	 * leaving. File rows open the action dialog, and an exception while building it is swallowed,
  	 * so nothing is shown.
  	 */
  	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
  	{
    	public void onItemClick(AdapterView<?> a, View view, int position, long id)
    	{
      		FileChooserAdapter adapter = (FileChooserAdapter) a.getAdapter();

      		FileInfo file = adapter.getItem(position);

      		if (file.isDirectory())
      		{
        		updateFileItems(file.getFilePath());
      		}
      		else
      		{
				try{

					showFileActions(file.getFilePath());

	      		}
  				catch(Exception e){

  				}
      		}
    	}
  	};

  	/**
  	 * The adapter holds the very list object that updateFileItems later clears and refills, so
  	 * assigning a new list to mFileLists would leave the adapter showing stale rows.
  	 */
  	private void setListViewAdapter(String filePath)
  	{
    	updateFileItems(filePath);

    	mAdapter = new FileChooserAdapter(this, mFileLists);

    	lvOutputFiles.setAdapter(mAdapter);
  	}

  	/**
  	 * Clears the shared list, scans the folder, keeps only entries that pass the filters below,
  	 * sorts newest first and tells the adapter to redraw.
  	 */
  	private void updateFileItems(String filePath)
  	{
    	mLastFilePath = filePath;

    	if (mFileLists == null)
    	{
      		mFileLists = new ArrayList<FileInfo>();
    	}

    	if (!mFileLists.isEmpty())
    	{
      		mFileLists.clear();
    	}

    	File[] files = folderScan(filePath);

    	// listFiles gives null when the path is not a readable folder. The list is then left
    	// empty, and the notify and scroll below are skipped.
    	if (files == null)
    	{
      		return;
    	}

    	for (int i = 0; i < files.length; i++)
    	{
      		if (files[i].isHidden())
      		{
        		continue;
      		}

			// File.length is unspecified for directories, so this test can drop folders as well as
			// empty files.
			if (files[i].length() == 0){
				continue;
			}

			// Both name tests match anywhere in the name, not just at the end: "notes.txt.mp3" and
			// "a_tempfile_b.mp3" are both skipped.
			if (files[i].getName().indexOf(".txt") != -1){
        		continue;
			}

			if (files[i].getName().indexOf("tempfile_") != -1){
        		continue;
			}

      		String filePathName = files[i].getAbsolutePath();
      		String fileName = files[i].getName();
      		boolean isDirectory = files[i].isDirectory();
      		long fileDatetime = files[i].lastModified();

      		FileInfo fileInfo = new FileInfo(filePathName, fileName, isDirectory, fileDatetime);

      		mFileLists.add(fileInfo);
    	}

    	Collections.sort(mFileLists, new ItemFileNameComparator());

    	// Null on the first call from setListViewAdapter, which builds the adapter afterwards over
    	// the filled list.
    	if (mAdapter != null)
    	{
      		mAdapter.notifyDataSetChanged();
    	}

    	// Each rescan scrolls back to the first row, which holds the newest entry.
    	lvOutputFiles.setSelection(0);
  	}

  	/**
  	 * Returns null for a missing path or a non-directory, which updateFileItems checks for.
  	 */
  	private File[] folderScan(String path)
  	{
    	return new File(path).listFiles();
  	}

	// Sorts newest first, by modification time, then type, then name
	private class ItemFileNameComparator implements Comparator<FileInfo>
  	{
    	/**
    	 * Builds each key as time, then "1" for a directory or "0" for a file, then the
    	 * lower-cased name. It compares rhs to lhs, so larger keys come first. With times of equal
    	 * digit count, "1700000000000-0-b.mp3" sorts before "1600000000000-0-a.mp3", and at equal
    	 * times a directory sorts before a file.
    	 */
    	public int compare(FileInfo lhs, FileInfo rhs)
    	{
      		String lhsStrName = "";

      		if (lhs.fileType == FileInfo.FileType.DIRECTORY)
      		{
         		lhsStrName = String.valueOf(lhs.fileDatetime) + "-" + "1" + "-" + lhs.fileName.toLowerCase();
      		}
      		else
      		{
        		lhsStrName = String.valueOf(lhs.fileDatetime) + "-" + "0" + "-" + lhs.fileName.toLowerCase();
      		}

      		String rhsStrName = "";

      		if (rhs.fileType == FileInfo.FileType.DIRECTORY)
      		{
        		rhsStrName = String.valueOf(rhs.fileDatetime) + "-" + "1" + "-" + rhs.fileName.toLowerCase();
      		}
      		else
      		{
        		rhsStrName = String.valueOf(rhs.fileDatetime) + "-" + "0" + "-" + rhs.fileName.toLowerCase();
      		}

      		return rhsStrName.compareTo(lhsStrName);
    	}
  	}

  	private void openAudioFile(String filePathName)
  	{
		try{
			// The authority must match the FileProvider declared for this package. The read grant
			// lets the chosen player open the content URI. Any failure, including no app able to
			// play audio, is shown as a message.
			Uri fileUri = FileProvider.getUriForFile(this,
                                "com.brirofen.mp42mp3.fileprovider",
                                new File(filePathName));

	  		Intent intent = new Intent(Intent.ACTION_VIEW);
	      	intent.addCategory(Intent.CATEGORY_DEFAULT);
	      	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	      	// NEW_TASK lets the player start even when this context is not an activity.
	      	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.setDataAndType(fileUri, "audio/*");


			this.startActivity(intent);
    	}
		catch(Exception e){
			Toast.makeText(this, "Failed to open file.", Toast.LENGTH_LONG).show();
    	}
  	}

  	/**
  	 * Unlike openAudioFile this has no try/catch, so a path outside the FileProvider's configured
  	 * roots makes getUriForFile throw IllegalArgumentException to the dialog click handler.
  	 */
  	private void shareFile(String filePathName)
  	{
		Uri fileUri = FileProvider.getUriForFile(this,
                                "com.brirofen.mp42mp3.fileprovider",
                                new File(filePathName));

	  	Intent shareIntent = new Intent();
	  	shareIntent.setAction(Intent.ACTION_SEND);
	  	shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
	  	shareIntent.putExtra(Intent.EXTRA_TEXT, "Check the audio file attached.");
	  	shareIntent.setType("audio/*");
	  	shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
	  	shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	  	// The chooser makes the user pick a target app each time, and the read grant lets that app
	  	// open the attached content URI.
	  	startActivity(Intent.createChooser(shareIntent, "Sharing"));

  	}

	/**
	 * The path is kept in currentFileName because the created document comes back later in
	 * onActivityResult, which reads it to know what to copy. The source's own file name is offered
	 * as the new document's title.
	 */
	void copyFileTo(final String  sourcePathAndFilename) {

    	currentFileName = sourcePathAndFilename;

    	Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    	intent.addCategory(Intent.CATEGORY_OPENABLE);
    	intent.setType("*/*");

    	String filename = getFileNameWithExt(sourcePathAndFilename);

    	intent.putExtra(Intent.EXTRA_TITLE, filename);


    	startActivityForResult(intent, COPY_FILE_CODE);
  	}

  	/**
  	 * The parameter shadows the currentFileName field, so deleting never changes a pending copy's
  	 * source. Only OK deletes; if the file is already gone nothing is shown. After a success the
  	 * root folder is rescanned, not a subfolder being viewed.
  	 */
  	void confirmDeleteFile(final String currentFileName) {

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		alertbox.setTitle("Delete File");
		alertbox.setMessage("Are you sure you want to delete this file?");

		alertbox.setPositiveButton("OK",

			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					File file = new File(currentFileName);
   					if(file.exists()) {
       						boolean delete = file.delete();
       						if(delete) {
            						updateFileItems(mSdcardRootPath);
									Toast.makeText(OutputFileActivity.this, "File is deleted.", Toast.LENGTH_LONG).show();
       						}
       						else {
							Toast.makeText(OutputFileActivity.this, "Failed to delete file.", Toast.LENGTH_LONG).show();
       						}
   					}
				}
			});

		alertbox.setNegativeButton("Cancel",

			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

				}

			});

		alertbox.show();

  	}

	private void renameFile(final String filePathName)
  	{
		new MaterialDialog.Builder(this)
			.title(R.string.menu_rename_file)
			.content(mSdcardRootPath)
			.positiveText(R.string.btn_ok)
			.input("", getFileNameWithExt(filePathName), false, new MaterialDialog.InputCallback() {
				@Override
				public void onInput(MaterialDialog dialog, CharSequence input) {
          			if (input != null)
          			{
	            		String inputString = input.toString();

	              		if (inputString != null && (! inputString.equals("")))
	              		{
							File file = new File(filePathName);

							// Rebuilds the parent folder from every slash piece but the last, each
							// with a leading slash. "/sdcard/out/a.mp3" gives pieces "", "sdcard",
							// "out", "a.mp3" and destPath "//sdcard/out", whose doubled slash
							// java.io.File normalises.
							String [] pieces = filePathName.split("/");

							String destPath = "";

							for (int i = 0; i < pieces.length - 1; i++){
								destPath += "/" + pieces[i];
							}

							// Append .mp3 when no known media extension was typed
							if (	 (inputString.toLowerCase().indexOf(".mp3") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".wav") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".wma") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".ogg") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".aac") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".au") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".flac") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".m4a") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".mka") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".aiff") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".opus") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".ra") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".mp4") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".mkv") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".mov") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".webm") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".avi") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".m4v") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".wmv") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".mpg") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".mpeg") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".flv") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".3gp") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".mpeg") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".3gpp") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".m2ts") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".m2t") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".mts") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".ts") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".asf") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".rm") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".vob") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".ogv") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".qt") == -1)
									 &&
									 (inputString.toLowerCase().indexOf(".mp2") == -1)
								     &&
						             (inputString.toLowerCase().indexOf(".amr") == -1)
								){

								// The extension test is a substring match, so "mix" becomes
								// "mix.mp3" but "track.rar" is left as is because it contains
								// ".ra". Case is ignored only in the test, and the typed case is
								// kept in the name.
								inputString += ".mp3";

							}

							File newFile = new File(destPath + "/" + inputString);

	              			// An existing file of the new name is kept: the rename fails instead.
	              			if ((newFile.equals(file) || !newFile.exists()) && file.renameTo(newFile))
	              			{
	                			// Like delete, a successful rename rescans the root folder rather
	                			// than the folder being shown.
	                			updateFileItems(mSdcardRootPath);

	                			Toast.makeText(OutputFileActivity.this, R.string.message_file_is_renamed, Toast.LENGTH_LONG).show();
	              			} else
	              			{
	                			Toast.makeText(OutputFileActivity.this, R.string.message_failed_to_rename, Toast.LENGTH_LONG).show();
	              			}
	            		}
	            		else
	            		{
	              			Toast.makeText(OutputFileActivity.this, R.string.message_filename_cannot_be_blank, Toast.LENGTH_LONG).show();
	            		}
          			}
        		}

      		}).show();
  	}

  	/**
  	 * Item indexes follow the labels array: 0 open, 1 delete, 2 rename, 3 share, 4 copy.
  	 * Reordering the labels needs the same change in the branches.
  	 */
  	void showFileActions(final String chosenFileName)
  	{
    	final String[] items = { "Open File", "Delete File", "Rename File", "Share File", "Copy File to..."};
    	final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

    	builder.setTitle("Action:");

    	builder.setItems(items, new DialogInterface.OnClickListener() {
      		public void onClick(DialogInterface dialog, int item)
      		{
        		if ( item == 0 )
        		{
          			openAudioFile(chosenFileName);
        		}
				else if ( item == 1 )
        		{
         			confirmDeleteFile(chosenFileName);
        		}
				else if ( item == 2 )
        		{
        			renameFile(chosenFileName);
        		}
				else if ( item == 3 )
        		{
          			shareFile(chosenFileName);
        		}
				else if ( item == 4 )
        		{
          			copyFileTo(chosenFileName);
        		}
      		}
    	});

    	builder.show();
  	}

	@Override
  	public void onActivityResult(int requestCode, int resultCode,
      	Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// When a destination document has been created for the copy
    	if (requestCode == COPY_FILE_CODE && resultCode == RESULT_OK
           		&& null != data) {

    		// The URI of the newly created document, which the content resolver opens for writing
    		// below.
    		Uri resultUri = data.getData();

			OutputStream output = null;
			FileInputStream in = null;

			try {
				// Copies in 1 KB chunks into the document the user created. A missing source, or an
				// output that fails to close, is a failed copy. The input is closed first.
				output = getContentResolver().openOutputStream(resultUri);

				File file = new File(currentFileName);
  				if (file.exists()) {

					in = new FileInputStream(file);
              			byte[] buffer = new byte[1024];
              			int read;

              			// read returns -1 at end of file, and only the bytes read are written, so
              			// a final chunk of 300 bytes writes 300, not 1024. The output is flushed
              			// after every chunk.
              			while ((read = in.read(buffer)) != -1) {

                  			output.write(buffer, 0, read);
                  			output.flush();

              			}
       			}
				else {
					// Goes to the catch and its failure message. The document the user just
					// created is left in place, and the opened output is closed in finally.
					throw new FileNotFoundException(currentFileName);
				}

				output.close();
				Toast.makeText(OutputFileActivity.this, R.string.message_file_is_copied, Toast.LENGTH_LONG).show();
			}
			catch (Exception e) {

				Toast.makeText(OutputFileActivity.this, R.string.message_failed_to_copy_file, Toast.LENGTH_LONG).show();

			}
			finally {
				// Closing in finally covers both paths, and errors while closing are ignored so
				// they cannot replace the message already shown.
				try {
					if (in != null) {
						in.close();
					}
					if (output != null) {
						output.close();
					}
				}
				catch (Exception ex) {
				}
			}

       	}

	}

}
