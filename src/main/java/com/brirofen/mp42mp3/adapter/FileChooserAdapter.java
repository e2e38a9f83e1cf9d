/*
 * ArrayAdapter fills the platform's one-line text layout with each item's toString(), so FileInfo
 * decides the row text and no view code is needed here.
 */
package com.brirofen.mp42mp3.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows each FileInfo of the list it holds as one row; OutputFileActivity refills that same list.
 */
public class FileChooserAdapter extends ArrayAdapter<FileInfo> {

	public FileChooserAdapter(Context context, ArrayList<FileInfo> fileLists) {
		super(context, android.R.layout.simple_list_item_1, fileLists);
	}
}
