/*
 * Activity that lists files in the Download folder under the app's external storage path in a
 * RecyclerView, newest first, and returns the one tapped. The files list is handed to
 * FilePickerRecyclerViewAdapter, and the activity itself receives the adapter's click and
 * long-click callbacks. A click returns the absolute path as the "FileName" extra with RESULT_OK
 * and finishes. A long click asks for confirmation, deletes the file and removes its row.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;


public class GribFilePickerActivity extends AppCompatActivity implements 	FilePickerRecyclerViewAdapter.ItemClickListener,
FilePickerRecyclerViewAdapter.ItemLongClickListener{

	public RecyclerView recyclerView;

    public FilePickerRecyclerViewAdapter adapter;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_grib_file_picker);

		// updateFileList returns null when the folder cannot be listed; an empty list is used
		// instead so the adapter and the size check below work.
		files = updateFileList("Download");
		if (files == null)
			files = new ArrayList<File>();

		recyclerView = findViewById(R.id.file_picker_recycler_view);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(mLayoutManager);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),mLayoutManager.getOrientation());
				dividerItemDecoration.setDrawable(SailGribApp.getAppContext().getDrawable( R.drawable.divider) );
						recyclerView.addItemDecoration(dividerItemDecoration);
		// set up the RecyclerView

		adapter = new FilePickerRecyclerViewAdapter(this, files);
		adapter.setItemClickListener(this);
		adapter.setItemLongClickListener(this);
		recyclerView.setAdapter(adapter);

		// An empty list, including one from a missing folder, shows a message but keeps the
		// activity open.
		if (files.size() == 0)
			Toast.makeText(this, getString(R.string.no_grib_file_msg), Toast.LENGTH_LONG).show();

	}

	// list to hold the grib files
	public ArrayList<File> files;


	@Override
	public void onItemClick(View view, int position) {
		Intent i = new Intent();
		// add a result informaton
		i.putExtra("FileName", files.get(position).getAbsolutePath());
		setResult(Activity.RESULT_OK, i);
		finish();
	}


	@Override
	public boolean onItemLongClick(View view, final int pos) {
		// The path is read now, while pos still points at this file, and kept for the confirm
		// handler.
		final String filePath = files.get(pos).getAbsolutePath();
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.file_list_confirm_deletion_title))
				.setMessage(getString(R.string.file_list_confirm_deletion_message) + "\n" + files.get(pos).getName())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// delete the selected file
						File track_to_delete = new File(filePath);
						if (track_to_delete.exists())
							track_to_delete.delete();
						// files is the list the adapter was created with, so after removing here
						// the adapter is notified to update its rows; positions after pos shift
						// down by one.
						files.remove(pos);
						adapter.notifyItemRemoved(pos);
						adapter.notifyItemRangeChanged(pos, files.size());
						adapter.notifyDataSetChanged();

					}})
				.setNegativeButton(android.R.string.no, null).show();
		return true;
	}

	/**
	 * Sorts by last-modified time, newest first, by comparing f2 to f1. Returns null, not an empty
	 * list, when listFiles fails.
	 */
	public ArrayList<File> updateFileList(String my_grib_directory){
		//current file path
		File currentDirPath =  new File(SailGribApp.getExternalStoragePath().getAbsolutePath()  + "/" + my_grib_directory);
		File[] fileList = currentDirPath.listFiles(new GribFilePickerFilter());
		if(fileList == null) 
			return null;
		if (fileList.length > 0){
			// newest files first
			Arrays.sort(fileList , new Comparator<File>(){
				public int compare(File f1, File f2)  
				{  
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				} 
			});  		
		}
		return new ArrayList<File>(Arrays.asList(fileList));
	}

}
