/*
 * Lists the .csv files in the app's beacon directory, newest first, and imports the one the user
 * taps into the beacon database on a background AsyncTask. onCreate fills two parallel lists
 * through refreshFileList and updateFileList: filePaths keeps each path relative to appBasePath
 * and fileDescriptions the text shown, at the same index. A tap rebuilds the absolute path and,
 * when the delete box is checked, first asks whether to wipe the table. BeaconImportTask reads the
 * file off the UI thread and logs progress on the UI thread. On success it sets two preference
 * flags and closes the screen.
 */
package com.valtarel.beacon;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.ListActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * This class imports a CSV file to the DB_Beacons sqlite database.<br>
 * You first select the file.<br>
 * Two options :<br>
 * - checkBox DELETE ALL BEFORE checked: a dialog asks whether to delete all existing beacons in the database before inserting the new ones<br>
 * - normal : just add new ones, no overwrite<br>
 * <p/>
 * <b>BEWARE</b>, this action has no way to revert back once validated
 *
 */
public class LoadBeaconsActivity extends ListActivity {

    public static final String logTag = LoadBeaconsActivity.class.getSimpleName();

    public DB_Beacons database = new DB_Beacons();
    /**
     * Prefix that updateFileList strips from each listed path and onListItemClick adds back, so
     * both sides must use this same value.
     */
    public static final String appBasePath = SailGribApp.getAppBasePath().getAbsolutePath();
    /**
     * Only direct children of this directory are listed; files in subdirectories are not scanned.
     */
    public static final String beaconDirectoryPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + SailGribApp.getBeaconPath();
    /**
     * Written by onImportFinished; this is the app's default preferences file, the same one
     * onCreate reads through the activity.
     */
    public SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
    /**
     * Absolute path of the tapped file; reset to empty in onCreate and set on each list click
     * before the import starts.
     */
    public String selectedFilePath = "";
    public CheckBox deleteCheckBox;

    /**
     * The match is case-sensitive, so a file named beacons.CSV is not listed.
     */
    public class CsvFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(".csv"));
        }
    }

    /**
     * filePaths and fileDescriptions are filled in the same loop, so index n in both refers to the
     * same file, which is what lets a list position select a path.
     */
    public List<String> filePaths = new ArrayList<String>();
    public List<String> fileDescriptions = new ArrayList<String>();
    public ListView listView;

    /**
     * Static accessors through which the anonymous dialog listeners and the inner task reach this
     * activity's fields via an explicit instance.
     */
    public static DB_Beacons getDatabase(LoadBeaconsActivity activity) {
        return activity.database;
    }

    public static String getSelectedFilePath(LoadBeaconsActivity activity) {
        return activity.selectedFilePath;
    }

    public static String getLogTag() {
        return logTag;
    }

    public static SharedPreferences getPreferences(LoadBeaconsActivity activity) {
        return activity.preferences;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        Context context = LocaleHelper.onAttach(newBase);
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.beacon_loader);
        deleteCheckBox = findViewById(R.id.checkBoxDelete);
        listView = findViewById(R.id.list);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string and parsed to int, so a non-numeric value throws
        // NumberFormatException; the premium title is used only when the value is 0 and isPremium
        // is true.
        int versionValue = Integer.parseInt(settings.getString("sailgrib_free_paid", "0"));
        Boolean goPremium = settings.getBoolean("isPremium",false);
        setTitle(getString(R.string.app_name));
        if (versionValue == 0 && goPremium) {
            setTitle(getString(R.string.premium_app_name));
        }

        selectedFilePath = "";
        refreshFileList();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // filePaths holds the path with appBasePath removed, so prefixing it again yields the
        // absolute path handed to the task.
        selectedFilePath = (appBasePath + filePaths.get(position));

        // IF DELETE ALL FIRST IS CHECKED THEN DELETE, OTHERWISE ADD
        if (deleteCheckBox.isChecked()) {
            // The negative button imports without deleting, while the positive one calls deleteAll
            // on the UI thread and then starts the same import; closing the dialog any other way
            // imports nothing.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.beacon_delete_from_db_dialog_title))
                    .setMessage(getString(R.string.beacon_delete_from_db_dialog_message))
                    .setNegativeButton(getString(R.string.beacon_delete_dialog_negative), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BeaconImportTask importTask = new BeaconImportTask();
                                    String[] importTaskStrings = new String[]
                                            {getSelectedFilePath(LoadBeaconsActivity.this), getLogTag()};
                                    // Arguments are positional: index 0 is the absolute file path
                                    // and index 1 the log tag, as importBeaconsFromFile reads
                                    // them.
                                    importTask.execute(importTaskStrings);
                                }
                            }
                    )
                    .setPositiveButton(getString(R.string.beacon_delete_dialog_positive), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // DELETE FIRST !
                                    getDatabase(LoadBeaconsActivity.this).deleteAll();
                                    // THEN APPEND
                                    BeaconImportTask importTask = new BeaconImportTask();
                                    String[] importTaskStrings = new String[]
                                            {getSelectedFilePath(LoadBeaconsActivity.this), getLogTag()};
                                    importTask.execute(importTaskStrings);
                                }
                            }
                    ).show();

        } else {
            // IF NOT CHECKED, JUST APPEND
            BeaconImportTask importTask = new BeaconImportTask();
            String[] importTaskStrings = new String[]
                    {selectedFilePath, logTag};
            importTask.execute(importTaskStrings);
        }

    }

    public void refreshFileList() {
        // The adapter is backed by fileDescriptions, so clear() empties that list before
        // updateFileList refills it, and the adapter is attached only after the refill.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.fileitem, fileDescriptions);
        adapter.clear();
        updateFileList();
        setListAdapter(adapter);

    }

    @SuppressLint("SimpleDateFormat")
    public void updateFileList() {

        File gribDir = new File(beaconDirectoryPath);

        File[] beaconFiles = gribDir.listFiles(new CsvFileFilter());

        // listFiles gives null for a missing or unreadable directory; the method then returns with
        // nothing added, and the list stays empty.
        if (beaconFiles == null) {
            return;
        }

        // SORT BEACON FILES BY LAST MODIFIED DATE, NEWEST FIRST
        if (beaconFiles.length > 0) {
            // Sorts by modification time, descending: for f1 modified at 100 and f2 at 200,
            // compare returns 1, so f2 sorts first.
            Arrays.sort(beaconFiles, new Comparator() {
                public int compareByLastModifiedDesc(File f1, File f2) {
                    return Long.valueOf(f2.lastModified()).compareTo(
                            f1.lastModified());
                }

                @Override
                public int compare(Object a, Object b) {
                    return compareByLastModifiedDesc((File) a, (File) b);
                }
            });

            // FILL LIST
            for (int i = 0; i < beaconFiles.length; i++) {
                // Stored relative to appBasePath; onListItemClick prefixes it again.
                filePaths.add(beaconFiles[i].getAbsolutePath().replaceFirst(appBasePath, ""));

                // Formats the modification time as day, short month name and 24-hour time, in the
                // device's default locale and time zone.
                Format df = new SimpleDateFormat("dd MMM HH:mm");
                // The directory shown is the relative path with the file name removed; the size is
                // whole kilobytes by integer division, so a 2500-byte file shows 2 kb and anything
                // under 1024 bytes shows 0 kb.
                fileDescriptions.add(getString(R.string.file_list_directory) + beaconFiles[i].getAbsolutePath().replaceFirst(appBasePath, "").replace(beaconFiles[i].getName(), "")
                        + getString(R.string.file_list_file_name) + beaconFiles[i].getName()
                        + getString(R.string.file_list_file_size) + ((int) (beaconFiles[i].length() / (1024))) + " kb" + getString(R.string.file_list_file_last_modified) + df.format(beaconFiles[i].lastModified()));
            }
        }
    }

    // IMPORT TASK
    public class BeaconImportTask extends AsyncTask<String, String, String> {


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        public String doInBackground(String... strings) {
            return importBeaconsFromFile(strings);
        }

        /**
         * progress[0] selects the message: "0" carries one beacon name in progress[1], and "1"
         * carries the final line count; progress[2], the tag, is not read here.
         */
        public void onImportProgress(String... progress) {
            if (progress[0].equalsIgnoreCase("0")) {
                Log.v(getLogTag(), "trying to insert into beacon : " + progress[1]);
            } else if (progress[0].equalsIgnoreCase("1")) {
                Log.v(getLogTag(), "tried to insert " + progress[1] + " rows into beacon : ");
            }
        }

        @Override
        public void onProgressUpdate(String... progress) {
            onImportProgress(progress);
        }

        /**
         * Runs on the UI thread after doInBackground. A successful import marks beacons as populated and
         * clears the refresh flag; commit() writes synchronously before the activity finishes.
         */
        public void onImportFinished(String result) {
            // A non-null result is the error text from importBeaconsFromFile; it is shown and the
            // activity stays open so another file can be chosen.
            if (result != null) {
                Log.e(getLogTag(), result);
                Toast.makeText(SailGribApp.getAppContext(), result, Toast.LENGTH_LONG).show();
                return;
            }
            Log.v(getLogTag(), "found " + getDatabase(LoadBeaconsActivity.this).getBeaconCount() + " beacons in the database");

            // MAJ PREFERENCE TO SAVE TIME/LATE BEACON UPDATE
            SharedPreferences.Editor editPreferences = getPreferences(LoadBeaconsActivity.this).edit();
            editPreferences.putBoolean("beacon_populated", true);
            editPreferences.putBoolean("beacon_refresh", false);
            editPreferences.commit();

            Toast.makeText(
                    SailGribApp.getAppContext(),
                    getDatabase(LoadBeaconsActivity.this).getBeaconCount() + LoadBeaconsActivity.this.getString(R.string.beacon_loader_loaded_message),
                    Toast.LENGTH_LONG).show();

            // Reached only on success; the count shown is read from the database after the import,
            // so it includes beacons already there unless the user chose to delete them first.
            LoadBeaconsActivity.this.finish();
        }

        @Override
        public void onPostExecute(String result) {
            onImportFinished(result);
        }


        /**
         * input[0] is the absolute CSV path and input[1] the log tag. The result is null on
         * success, or the error text when the file cannot be read.
         * The first line is treated as a header and never imported.
         */
        public String importBeaconsFromFile(String[] input) {
            String file = input[0];
            String tag = input[1];
            DB_Beacons reloaddatabase = new DB_Beacons();
            try {
                Log.v(tag, "File: " + file + " / size: " + (new File(file)).length() + " b");
                // FROM THE CSV FILE WE GET COMMA SEPARATED ROWS

                FileInputStream in = null;
                String mLine;

                in = new FileInputStream(file);

                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                int i = 0;     //counter

                // One Beacon object is reused: each accepted row overwrites all six fields before
                // insertBeacon is called.
                Beacon beacon = new Beacon();

                reloaddatabase.mBeginTransaction();

                while ((mLine = r.readLine()) != null) {
                    // String.split drops trailing empty fields, so a row such as n,c,l,1.0,2.0,
                    // with an empty image name yields five parts and is skipped by the check
                    // below.
                    String[] bits = mLine.split(",");
                    // the first line is the header and is skipped, as are lines without all six
                    // fields (a beacon needs its image file name)
                    if (i > 0 && bits.length >= 6) {

                        // Publishes the name for logging on the UI thread; spaces become
                        // underscores both here and in the stored name.
                        publishProgress("0", bits[0].replace(" ", "_"), tag);
                        beacon.setName(bits[0].replace(" ", "_"));
                        beacon.setComment(bits[1]);
                        beacon.setLight(bits[2]);
                        // Only IOException is caught below; a parse error from a non-numeric
                        // coordinate leaves the method, and the finally block still runs.
                        beacon.setLatitude(Double.parseDouble(bits[3]));
                        beacon.setLongitude(Double.parseDouble(bits[4]));
                        beacon.setImage_filename(bits[5]);

                        reloaddatabase.insertBeacon(beacon);
                    }
                    // Counts every line read, including the header and skipped lines, so a header
                    // plus three rows gives 4.
                    i++;

                }
                // All rows are inserted inside one transaction, which is committed only after the
                // whole file has been read.
                reloaddatabase.mCommitTransaction();
                r.close();

                // i is 0 only for an empty file, in which case no count is published.
                if (i > 0) {
                    publishProgress("1", Integer.toString(i), tag);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The exception text becomes the result that onImportFinished shows in a toast.
                return e.toString();
            } finally {
                // Ends a transaction left open when an exception was thrown between begin and
                // commit.
                if (DB_Beacons.database.inTransaction()) {
                    DB_Beacons.database.endTransaction();
                }
            }
            return null;
        }
    }

}
