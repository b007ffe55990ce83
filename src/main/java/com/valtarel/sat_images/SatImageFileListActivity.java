/*
 * Lists satellite image files from the Download folder of external storage, keeping only names
 * that match entries in the sat image database, sorted newest first, each with a multi-line
 * description. Tapping a row stores its path and name in shared preferences under one of two key
 * pairs chosen by the isSatImage extra, opens ViewSatImageActivity and closes this list.
 * Long-pressing asks for confirmation, deletes the file and rebuilds the list. filePaths and
 * fileDescriptions are filled together, so a row position indexes both.
 */
package com.valtarel.sat_images;

import android.annotation.SuppressLint;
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

import com.valtarel.R;
import com.valtarel.paid.ListActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import unnamed.FileListFilter;

/**
 * ListActivity used to select a downloaded sat image file.
 * 
 */
public class SatImageFileListActivity extends ListActivity {

	private static final String storagePath =SailGribApp.getExternalStoragePath().getAbsolutePath();
	/**
	 * Full path of the row last tapped or long-pressed; the delete dialog reads it when confirmed.
	 */
	public String szSelectedFile="";
	/**
	 * Paths relative to storagePath, each starting with a separator, e.g. "/Download/x.jpg".
	 */
	private List<String> filePaths = new ArrayList<String>();
	/**
	 * Backing list of the adapter built in refreshFileList; the same position as filePaths.
	 */
	private List<String> fileDescriptions = new ArrayList<String>();
	private final DB_sat_images database = new DB_sat_images(Boolean.FALSE);
	String[] satImageFileNames;
	/**
	 * Picks which preference keys a tap writes; false unless the launching intent sets isSatImage.
	 */
	private boolean satImageMode = false;
	ListView listView=null;

	@Override
	public void attachBaseContext(Context base) {
		// The base context passes through LocaleHelper.onAttach before attaching, so resources
		// come from the context it returns.
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sat_image_file_list);

		listView = (ListView) findViewById(R.id.list);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			satImageMode = extras.getBoolean("isSatImage");
		}
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		      // Returning true below consumes the long press, so onListItemClick does not also
		      // fire.
		      @Override
		      public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
		          
		          // Showing Alert Message
		    		szSelectedFile = storagePath+"/"+filePaths.get(position);

		       // The message shows the text before the first dot, e.g. "/Download/img" for
		       // "/Download/img.jpg".
		       new AlertDialog.Builder(SatImageFileListActivity.this)
					.setTitle(SatImageFileListActivity.this.getString(R.string.weatherchart_confirm_deletion_title))
					.setMessage(SatImageFileListActivity.this.getString(R.string.weatherchart_confirm_deletion_message)+"\n"
								+filePaths.get(position).split("\\.")[0])
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
						File file = new File(szSelectedFile);
						if(file.exists()){
							file.delete();
						}
						// The rebuild rescans the folder, so the deleted file drops out of both
						// lists.
						refreshFileList();
						listView.invalidateViews();
				        }
					})
					.setNegativeButton(android.R.string.no,null)
				 	.show(); 
				 	return true; 
		      }
		}); 

		//get the preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int typeApplication = Integer.parseInt(prefs.getString("sailgrib_free_paid","0"));

		setTitle(getString(R.string.app_name));

		szSelectedFile = "";
		satImageFileNames = database.getSatImageFileNames();
		refreshFileList();


	}

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {		
			// filePaths entries already start with a separator, so plain concatenation yields a
			// full path.
			szSelectedFile = storagePath+filePaths.get(position);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Both branches strip the folder prefix in either case so only the bare file name is
		// stored.
		if(!satImageMode){
			editor.putString("sat_image_path", szSelectedFile);
			editor.putString("sat_image_file_name", filePaths.get(position).replace("/Download/", "").replace("/download/", ""));
			editor.commit();
		}else{
			editor.putString("sat_image_image_path", szSelectedFile);
			editor.putString("sat_image_image_file_name", filePaths.get(position).replace("/Download/", "").replace("/download/", ""));
			editor.commit();
		}
			
		//Open the sat image view
		Intent i = new Intent(this,ViewSatImageActivity.class);
		startActivityForResult(i, 1);
		// Finishing after starting the viewer removes this list from the back stack.
		finish();
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	
	/**
	 * Clearing through the adapter also empties fileDescriptions, since the adapter wraps that
	 * list; filePaths is cleared alongside so positions stay aligned.
	 */
	public void refreshFileList() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (this,R.layout.fileitem, fileDescriptions);
		adapter.clear();
		filePaths.clear();
		updateFileList("Download");
		setListAdapter(adapter);
	}
	
	@SuppressLint("SimpleDateFormat")
	public void updateFileList(String subDir){
		// listFiles returns null when the folder is missing or unreadable, handled by the return
		// below.
		File[] files = new File(storagePath+"/"+subDir).listFiles(new FileListFilter());

		if (files == null) return;
		
    	// get the list of compatible files by comparing with the Sat Image database
		if (files.length > 0) { 
		
			List<File> compatibleFiles = new ArrayList<File>();
	        satImageFileNames = database.getSatelliteImagessFileNames();
			
	        for (int i = 0; i < files.length; i++){
	        	File file = files[i];
				// Keeps a file only when the StringUtil check matches its name against the
				// database name list.
				if(StringUtil.stringContainsItemFromList(file.getName(), satImageFileNames)){
					compatibleFiles.add(file);
				}
			}
	        
	        //now re-create an array of compatible files
	        File[] compatibleFilesArray = compatibleFiles.toArray(new File[compatibleFiles.size()]);
	
	        //now sort the compatible files by date
			if (compatibleFilesArray.length > 0) { 
		    	Arrays.sort(compatibleFilesArray, new Comparator<File>(){
		    		public int compare(File f1, File f2){
		    			// Arguments are swapped (f2 against f1) to sort by modification time,
		    			// newest first.
		    			return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
		    		}
		    	} );
	
		        for ( File file: compatibleFilesArray){
		        		// Removes the storage prefix, turning "<storage>/Download/x.jpg" into
		        		// "/Download/x.jpg".
		        		String absolutePath = file.getAbsolutePath().replaceFirst(storagePath, "");
		        		filePaths.add(absolutePath);
		        		
						SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm");
						String formatted = sdf.format(file.lastModified());

						// Region and description come from the database record looked up by the
						// file's absolute path.
						int id = database.getSatImageId(file.getAbsolutePath());
						SatImage satImage = database.getSatImage(id);
						
						long effectiveTime = database.getSatImageFileEffectiveTime(file.getAbsolutePath());
						
						DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy HH:mm");
						DateTime dateTimePrint = new DateTime(effectiveTime);
						// The effective time is printed in UTC, and the valid-time line appears
						// only when the stored value is above 0.
						dateTimePrint = dateTimePrint.withZone(DateTimeZone.UTC);
						
						String effectiveTimeStr = "";
						if (effectiveTime > 0)
							effectiveTimeStr = getString(R.string.weatherchart_message_valid_time) + fmt.print(dateTimePrint) + " UTC\n";

						
						// Added in the same iteration as the path above, keeping both lists
						// index-aligned; size is whole kilobytes, e.g. 5000 bytes shows as 4 kb.
						fileDescriptions.add(getString(R.string.weatherchart_message_region)+satImage.getZone()+"\n"+effectiveTimeStr
								+getString(R.string.weatherchart_message_desc)+satImage.getDescription()
								+ getString(R.string.file_list_file_last_modified)
								+ formatted + getString(R.string.file_list_file_name) + file.getName() + getString(R.string.file_list_directory)
								+ file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length()).replaceFirst(storagePath, "") + getString(R.string.file_list_file_size)
								+ (int) (file.length() / 1024) + " kb");
		        }
			}
		}

	}

}
