/*
 * Activity that lists files found in several folders under the app's external storage path and
 * returns the chosen one to its caller. refreshFileList rebuilds two parallel lists by calling
 * updateFileList once per folder: paths relative to storagePath, and the row texts shown. Both
 * lists are filled in the same order, so a row's position indexes both. A click returns the full
 * path as the "FileName" extra and finishes. A long click asks for confirmation, deletes the file
 * and rebuilds the list. The title switches to the premium name based on two stored preferences.
 */
package com.valtarel.paid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valtarel.util.LocaleHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;


public class GribFileListActivity extends ListActivity {
	
	// storage path
	public static final String storagePath = SailGribApp.getExternalStoragePath().getAbsolutePath();
	public static String getStoragePath() {
		return storagePath;
	}

	public ListView listView;

	// list to hold file names
	public List<String> fileNames = new ArrayList<String>();
	/**
	 * fileNames and fileDescriptions gain one entry each per file and are replaced by new lists on
	 * every refresh.
	 */
	public List<String> fileDescriptions = new ArrayList<String>();

	// path of the user selected file
	public String szSelectedFile = "";
	/**
	 * Returns the activity's current fileNames list, which refreshFileList replaces instead of
	 * clearing.
	 */
	public static List<String> getFileNames(GribFileListActivity gribFileListActivity) {
		return gribFileListActivity.fileNames;
	}
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.sdcardlist);

		listView = (ListView)findViewById(R.id.list);
			
		// long click -> delete
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				
				// fileNames holds paths with the storagePath prefix removed, such as
				// "/Download/a.grb", so prefixing storagePath gives back the absolute path. The
				// dialog names the file by the part before its first dot, showing that entry as
				// "/Download/a".
				szSelectedFile = GribFileListActivity.getStoragePath() + GribFileListActivity.getFileNames(GribFileListActivity.this).get(arg2);
				// confirm the deletion
				new AlertDialog.Builder(GribFileListActivity.this)
				.setTitle(getString(R.string.file_list_confirm_deletion_title))
				.setMessage(getString(R.string.file_list_confirm_deletion_message) + "\n" + GribFileListActivity.getFileNames(GribFileListActivity.this).get(arg2).split("\\.")[0])
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					// The confirm handler reads szSelectedFile when the button is pressed, not
					// when the dialog opened. After deleting, refreshFileList rescans every folder
					// so the row disappears.
					public void onClick(DialogInterface dialog, int whichButton) {
						// delete the selected file
						File track_to_delete = new File(szSelectedFile);
						if (track_to_delete.exists())
							track_to_delete.delete();
						refreshFileList();
						listView.invalidateViews();
					            
						}})
				.setNegativeButton(android.R.string.no, null).show();
				return true;
			}
		});

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A non-numeric stored value makes parseInt throw here. The premium title is used only
		// when this setting is 0 and isPremium is true; otherwise the plain app name stays.
		int sailgrib_free_paid = Integer.parseInt(settings.getString("sailgrib_free_paid", "0"));
		boolean superIsPremium = settings.getBoolean("isPremium", false);
		setTitle(getString(R.string.app_name));
		if (sailgrib_free_paid == 0){
			if (superIsPremium == true){
				setTitle(getString(R.string.premium_app_name));
			}
		}
		szSelectedFile = "";
		// call this to populate fileNames variables
		refreshFileList();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	
		// position indexes fileNames directly because the rows come from fileDescriptions, which
		// is built in the same order.
		szSelectedFile = GribFileListActivity.getStoragePath() + fileNames.get(position);

		Intent i = new Intent();
		// add a result informaton
		i.putExtra("FileName", szSelectedFile);
		setResult(Activity.RESULT_OK, i);
		finish();

	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();
	}
	
	/**
	 * Scans the user's folder first, then each fixed folder unless it names the same folder as the
	 * user's. "Download" and the root "" are compared exactly, and the others ignoring case. With
	 * my_grib_directory set to "downloads", "Downloads" is skipped but "Download" is still
	 * scanned. The root scan covers only entries directly inside storagePath.
	 */
	public void refreshFileList(){
		
		// list the grib files of the user folder and of the common folders
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String my_grib_directory = settings.getString("my_grib_directory", "Download");
		
		fileNames = new ArrayList<String>();
		fileDescriptions = new ArrayList<String>();

		// adapter over the file descriptions
		ArrayAdapter<String> filesArray =  new ArrayAdapter<String>(this, R.layout.fileitem,fileDescriptions);

		// An ArrayAdapter built on a List uses that list as its data, so the entries that
		// updateFileList appends to fileDescriptions become the rows; clear() empties that same
		// new list.
		filesArray.clear();

		updateFileList(my_grib_directory);
	 		
		if (!my_grib_directory.equals("Download"))
			updateFileList("Download");
		
		if (!my_grib_directory.equalsIgnoreCase("Downloads"))
			updateFileList("Downloads");
		
		if (!my_grib_directory.equalsIgnoreCase("My Documents"))
			updateFileList("My Documents");
		
		if (!my_grib_directory.equalsIgnoreCase("grb"))
			updateFileList("grb");
		
		if (!my_grib_directory.equalsIgnoreCase("GRIB"))
			updateFileList("GRIB");
		
		if (!my_grib_directory.equals(""))
			updateFileList("");
		
		setListAdapter(filesArray);
	}
	
	/**
	 * Appends every file accepted by GribFileListFilter in one folder, newest first within that
	 * folder, so the full list is grouped by folder in scan order. A missing folder, a
	 * non-directory or a read error makes listFiles return null, and nothing is added.
	 */
	@SuppressLint("SimpleDateFormat")
	public void updateFileList(String my_grib_directory){

		//current file path
		File currentDirPath =  new File(GribFileListActivity.storagePath  + "/" + my_grib_directory);
		File[] fileList = currentDirPath.listFiles(new GribFileListFilter());

		if(fileList == null) 
			return;
		if (fileList.length > 0){

			// newest files first
			Arrays.sort(fileList , new Comparator<File>(){  

			    public int compare(File f1, File f2)  

			    {  

			        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());  

			        } });  

			for (int i = 0; i < fileList.length; i++){

				File file = fileList[i];

				// replaceFirst treats storagePath as a regular expression and removes its first
				// match, so storagePath + "/Download/a.grb" becomes "/Download/a.grb".
				fileNames.add(file.getAbsolutePath().replaceFirst(storagePath, ""));

				SimpleDateFormat sf = new SimpleDateFormat("dd MMM HH:mm");
				// The folder part is the absolute path minus the file name, with storagePath
				// removed. The size is truncated to whole kilobytes, so 1536 bytes shows as 1 kb.
				// The date is formatted in the default locale.
				fileDescriptions.add(getString(R.string.file_list_directory) + file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length()).replaceFirst(storagePath,"")+ getString(R.string.file_list_file_name) 
						+ file.getName() + getString(R.string.file_list_file_size) + (int)(file.length()/1024) + " kb" + getString(R.string.file_list_file_last_modified) 
						+ sf.format(file.lastModified()));

			}
		}
	}
}
