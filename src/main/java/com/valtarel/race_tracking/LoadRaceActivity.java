/*
 * Lists race log files from the app's race directory and its download directory, filtered by the
 * format chosen in a spinner, and imports the one the user taps into the race database. onCreate
 * restores the saved format choice and builds the list, and every later format change saves the
 * choice and rebuilds it. filePaths and fileLabels are filled together, so a list position indexes
 * the same file in both. onListItemClick first copies a file found in the download directory into
 * the race directory and deletes the original, then imports it, asking for a race name unless the
 * format position is 0, and closes the activity three seconds later.
 */
package com.valtarel.race_tracking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.ListActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.mFileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Activity used to load in-app an expedition logs, maxsea logs or adrena logs
 */
public class LoadRaceActivity extends ListActivity {
	public static final String logTag = LoadRaceActivity.class.getSimpleName();
	/**
	 * A tapped file whose parent directory equals this path plus a trailing slash is copied into
	 * raceDirPath before it is imported.
	 */
	public static final String downloadDirPath = SailGribApp.getAppBasePath().getAbsolutePath()+"/Download";
	public static final String raceDirPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + SailGribApp.getRacePath();
	public ListView fileListView;
	public Spinner fileTypeSpinner;
	public DB_race_tracking raceDb = new DB_race_tracking();
	public SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
	public String selectedFilePath = "";
	/**
	 * Absolute paths kept in step with fileLabels: index i in both lists describes the same file,
	 * and onListItemClick uses the tapped list position to index this list.
	 */
	public List filePaths = new ArrayList();

	public List fileLabels = new ArrayList();
	public String raceName = "";

	@Override
	public void attachBaseContext (Context newBase){
		super.attachBaseContext((LocaleHelper.onAttach(newBase)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_race_load_race);

		fileTypeSpinner = (Spinner) findViewById(R.id.spinnerFileType);

		//set default selection based on preferences
		fileTypeSpinner.setSelection(prefs.getInt("race_tracking_selected_format",0));
		fileTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public Adapter adapter = null;

			@SuppressLint("NewApi")
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
									   int position, long id) {
				SharedPreferences.Editor editor = prefs.edit();
				// Stores the position rather than the label, so the saved value depends on the
				// spinner's item order; onCreate reads it back with a default of 0.
				editor.putInt("race_tracking_selected_format", fileTypeSpinner.getSelectedItemPosition());
				editor.commit();
				refreshFileList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		fileListView = (ListView) findViewById(R.id.list);

		// premium users of the free version get the premium title
		int sailgrib_free_paid = Integer.parseInt(prefs.getString("sailgrib_free_paid", "0"));
		boolean isPremium = prefs.getBoolean("isPremium", false);
		setTitle(getString(R.string.app_name));
		// The premium title applies only when the free/paid setting, stored as a string and parsed
		// to an int, is 0 and isPremium is true.
		if (sailgrib_free_paid == 0 && isPremium) {
			setTitle(getString(R.string.premium_app_name));
		}

		selectedFilePath = "";
		refreshFileList();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		selectedFilePath = (String) filePaths.get(position);

		//check if the file is in download dir, if yes copy it over in SailGrib directory
		File file = new File(selectedFilePath);
		// Cuts the file name off the absolute path to keep the directory with its trailing
		// separator, e.g. /base/Download/log.txt minus log.txt gives /base/Download/, which is why
		// the comparison below appends a slash to downloadDirPath.
		String parentDirectory = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length());

		if (parentDirectory.equalsIgnoreCase(downloadDirPath + "/")) {
			File newFile = new File(raceDirPath + "/" + file.getName());
			boolean copyStatus;
			try {
				copyStatus = mFileUtils.copyFileUsingStream(file, newFile);
			} catch (IOException e) {
				e.printStackTrace();
				copyStatus = false;
			}
			if (copyStatus) {
				Toast.makeText(LoadRaceActivity.this, getString(R.string.track_race_message_race_file_copied).replace("$1", file.getName()).replace("$2", raceDirPath), Toast.LENGTH_SHORT).show();
			}
			// The source is deleted only after a successful copy, so a failed copy leaves the file
			// in the download directory and the import reads it from there.
			if (copyStatus && file.exists()) {
				file.delete();
			}
			// After a successful copy the import uses the race directory path.
			if (copyStatus) {
				selectedFilePath = newFile.getAbsolutePath();
			}
		}
		// Rebuilds the list so that, after a successful copy, the file appears under the race
		// directory instead of the download directory.
		refreshFileList();

		// Position 0 imports without asking for a name; positions 1 and 2 first ask for a race
		// name in a dialog, and any other position imports nothing after the dialog but still
		// closes the activity.
		if (fileTypeSpinner.getSelectedItemPosition() == 0) {
			raceDb.importRaceFile(selectedFilePath);
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 3000);  //pause 3 secondes avant de fermer l'activité
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.track_race_title_racenaeDialog_textViewTitle));
			alert.setMessage(getString(R.string.track_race_title_racenaeDialog_textViewMessage));

			// Set an EditText view to get user input
			final EditText editText = new EditText(this);
			editText.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			alert.setView(editText);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// An empty name imports nothing and schedules no close; single quotes are
					// stripped from a non-empty name before it is passed to the database.
					if (editText.getText().toString().length() > 0) {
						raceName = editText.getText().toString().replaceAll("'", "");

						if (fileTypeSpinner.getSelectedItemPosition() == 1) {
							raceDb.importExpeditionFile(selectedFilePath, raceName);
						} else if (fileTypeSpinner.getSelectedItemPosition() == 2) {
							raceDb.importMaxseaFile(selectedFilePath, raceName);
						}

						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 3000);  //pause 3 secondes avant de fermer l'activité

						dialog.dismiss();
					}
				}
			};

			alert.setPositiveButton(getString(R.string.track_race_title_racenaeDialog_textViewOk), listener);
			alert.show();
		}
	}

	public void refreshFileList() {

		// The adapter uses fileLabels as its backing list, so clear() empties fileLabels and
		// updateFileList refills it before the adapter is attached.
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(
				LoadRaceActivity.this,
				R.layout.fileitem,
				fileLabels);
		adapter.clear();
		updateFileList();
		setListAdapter(adapter);
	}

	@SuppressLint("SimpleDateFormat")
	public void updateFileList() {
		FilenameFilter filter;
		// Adrena is recognised by the text of the selected label, compared case-insensitively;
		// every other format lists txt files.
		if (fileTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Adrena")) {
			filter = new GenericExtFilter("dcc", "ccr");
		} else {
			filter = new GenericExtFilter("txt");
		}

		File dir = new File(raceDirPath);
		// Creates the race directory when it is absent so it can be listed below; a
		// SecurityException is only logged.
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (SecurityException se) {
				Log.e(logTag, "" + se.getMessage());
			}
		}

		// listFiles returns null when a directory is missing or cannot be read, hence the null
		// checks before both arrays are merged.
		File[] listRaceDirFile = dir.listFiles(filter);
		File[] listDownloadDirFile = new File(downloadDirPath).listFiles(filter);
		List listFiles = new ArrayList();

		if (listRaceDirFile != null) {
			for (int i = 0; i < listRaceDirFile.length; i++) {
				listFiles.add(listRaceDirFile[i]);
			}
		}
		if (listDownloadDirFile != null) {
			for (int i = 0; i < listDownloadDirFile.length; i++) {
				listFiles.add(listDownloadDirFile[i]);
			}
		}
		File[] listRaceFiles = (File[]) listFiles.toArray(new File[0]);

		if ((listRaceFiles == null)) {
			return;
		} else if (listRaceFiles.length > 0) {
			// Sort all race files by date descending, latest first, oldest at the end
			Arrays.sort(listRaceFiles, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Comparing f2 to f1 puts the larger modification time first, e.g. times 200
					// and 100 end up ordered 200, 100.
					return Long.valueOf(f2.lastModified()).compareTo(
							f1.lastModified());
				}
			});

			filePaths.clear();
			fileLabels.clear();

			for (int i = 0; i < listRaceFiles.length; i++) {
				File file = listRaceFiles[i];
				filePaths.add(file.getAbsolutePath());
				SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM HH:mm");
				// Each label joins directory, name, size in whole kilobytes and modification time;
				// the division truncates, so a 1500-byte file shows as 1 kb.
				fileLabels.add(""
						+ getString(R.string.file_list_directory)

						+ file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length()) // directory
						+ getString(R.string.file_list_file_name)   // file name
						+ file.getName()
						+ getString(R.string.file_list_file_size)  // file size
						+ (int) (file.length() / 1024)
						+ " kb"
						+ getString(R.string.file_list_file_last_modified)
						+ sdfDate.format(file.lastModified()));
			}
		}
	}

	/**
	 * Accepts a name ending with any of the given extensions; matching is case-sensitive and needs
	 * no dot, so log.TXT is rejected by the txt filter.
	 */
	public class GenericExtFilter implements FilenameFilter {
		public String[] extensions;

		public GenericExtFilter(String... ext) {
			extensions = ext;
		}

		@Override
		public boolean accept(File dir, String name) {
			for (String ext : extensions) {
				// don't allow ranking files to be loaded as race
				if (name.endsWith(ext) && !name.contains("rank_")) {
					return (true);
				}
			}
			return (false);
		}
	}

}
