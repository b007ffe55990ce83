/*
 * Lists the position files in the race folder and the download folder, and imports the file the
 * user picks into the active race, then computes rankings in the background. Choosing a list entry
 * copies a file from the download folder into the race folder and deletes the download copy. The
 * file is then imported with the method that matches the file-type spinner. Only when the import
 * succeeds does CalcRanking run, and it reports its outcome with a toast. filePaths and
 * fileDescriptions are filled together in updateFileList and stay index-aligned with the list
 * adapter. That alignment lets a clicked position map straight to a path.
 */
package com.valtarel.race_tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.ListActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.mFileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class LoadPositionsActivity extends ListActivity {

    public final static String TAG = "LoadPositionsActivity";

    /**
     * Folder scanned for position files. A file found here is moved into raceDirPath when it is
     * chosen.
     */
    public static final String downloadDirPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/Download";
    public static final String raceDirPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + SailGribApp.getRacePath();
    /**
     * Read through the application context, so the saved spinner choices and the active race id
     * are shared app-wide, not per activity.
     */
    public SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
    public DB_race_tracking raceDb = new DB_race_tracking();
    public String selectedFilePath = "";
    /**
     * Parallel to fileDescriptions: entry i of both lists describes the same file, and the list
     * adapter shows fileDescriptions in that order.
     */
    public List<String> filePaths = new ArrayList<String>();
    public List<String> fileDescriptions = new ArrayList<String>();
    public ListView l;
    /**
     * Stays -1 until onCreate reads the active race id, and -1 is also the default when none is
     * stored.
     */
    public int raceId = -1;
    public Spinner fileTypeSpinner, positionDateFormatSpinner;
    public TextView positionDateFormatView;
    public ProgressBar progressBar;
    public boolean positionsLoaded = false;
    /**
     * Kept so that the previous toast of each kind can be cancelled before a new one is shown,
     * which stops repeated clicks from queueing messages.
     */
    public Toast calculatingToast, copiedToast, rankingToast;


    private void updateTitle() {

        // The stored value is a string parsed as an int, so a non-numeric value throws
        // NumberFormatException. The premium title is used only when the value is 0 and isPremium
        // is true.
        final int is_free = Integer.parseInt(prefs.getString("sailgrib_free_paid", "0"));
        final boolean is_premium = prefs.getBoolean("isPremium", false);
        setTitle(getString(R.string.app_name));
        if (is_free == 0 && is_premium)
        {
            setTitle(getString(R.string.premium_app_name));

        }
    }


    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_race_load_positions);
        updateTitle();
        raceId = prefs.getInt("track_race_active_race_id", -1);
        String raceName = raceDb.getRaceName(raceId);

        TextView tv = (TextView) findViewById(R.id.textViewActiveRace);
        tv.setText(raceName);

        positionDateFormatView = (TextView) findViewById(R.id.textViewPositionDateformat);
        fileTypeSpinner = (Spinner) findViewById(R.id.spinnerFileType);
        positionDateFormatSpinner = (Spinner) findViewById(R.id.spinnerPositionDateFormat);

        fileTypeSpinner.setSelection(prefs.getInt("race_tracking_selected_format", 0));

        fileTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @SuppressWarnings("rawtypes")
			public Adapter adapter = null;

            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {

                SharedPreferences.Editor editor;
                // Uses the static accessors because this code runs inside an anonymous listener.
                // commit() writes the preference synchronously.
                editor = getPrefs(LoadPositionsActivity.this).edit();
                editor.putInt("race_tracking_selected_format", getFileTypeSpinner(LoadPositionsActivity.this).getSelectedItemPosition());
                editor.commit();
                // The date-format spinner and its label are hidden only when the selected entry's
                // text is Expedition, compared ignoring case. Every other entry shows them, and
                // the file list is rebuilt for the new type.
                if (getFileTypeSpinner(LoadPositionsActivity.this).getSelectedItem().toString().equalsIgnoreCase("Expedition")) {
                    getPositionDateFormatSpinner(LoadPositionsActivity.this).setVisibility(View.GONE);
                    getPositionDateFormatView(LoadPositionsActivity.this).setVisibility(View.GONE);
                } else {
                    getPositionDateFormatSpinner(LoadPositionsActivity.this).setVisibility(View.VISIBLE);
                    getPositionDateFormatView(LoadPositionsActivity.this).setVisibility(View.VISIBLE);
                }
                refreshFileList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {


            }
        });


        // Defaults to entry 1 when no date format has been saved.
        positionDateFormatSpinner.setSelection(prefs.getInt("race_tracking_selected_position_date_format", 1));

        positionDateFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @SuppressWarnings("rawtypes")
			public Adapter adapter = null;

            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                SharedPreferences.Editor editor;
                editor = getPrefs(LoadPositionsActivity.this).edit();
                editor.putInt("race_tracking_selected_position_date_format", getPositionDateFormatSpinner(LoadPositionsActivity.this).getSelectedItemPosition());
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {


            }
        });

        // At startup, visibility follows the stored index rather than the entry text: index 1
        // hides the date-format controls and any other index shows them.
        if (prefs.getInt("race_tracking_selected_format", 0) != 1) {
            positionDateFormatSpinner.setVisibility(View.VISIBLE);
            positionDateFormatView.setVisibility(View.VISIBLE);
        } else {
            positionDateFormatSpinner.setVisibility(View.GONE);
            positionDateFormatView.setVisibility(View.GONE);
        }


        l = (ListView) findViewById(R.id.list);

        progressBar = (ProgressBar) findViewById(R.id.progressBarCalcRanking);

        selectedFilePath = "";

        refreshFileList();


    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Valid because refreshFileList builds the adapter over fileDescriptions, which is filled
        // in the same order as filePaths.
        selectedFilePath = filePaths.get(position);

        Race2Track race2Track = raceDb.getRace(raceId);
        // With no active race in the database, nothing is copied, imported or ranked.
        if (race2Track == null) {
            Log.w(TAG, "race2Track is null, not loading positions file");
            Toast.makeText(this, getString(R.string.track_race_message_no_active_race), Toast.LENGTH_SHORT).show();
        } else {
            // is the file in downloads
            File dlFile = new File(selectedFilePath);

            // The parent folder is found by cutting the file name off the absolute path, which
            // keeps the trailing separator. For example, "/base/Download/a.txt" minus "a.txt"
            // gives "/base/Download/", which is compared ignoring case with downloadDirPath plus
            // "/".
            if (dlFile.getAbsolutePath().substring(0, dlFile.getAbsolutePath().length() - dlFile.getName().length()).equalsIgnoreCase(downloadDirPath + "/")) {
                File raceFile = new File(raceDirPath + "/" + dlFile.getName());
                // Starts true. An IOException sets it to false, and otherwise the copy helper's
                // return value decides whether the file is confirmed, deleted and re-pointed.
                boolean operation = true;
                try {
                    operation = mFileUtils.copyFileUsingStream(dlFile, raceFile);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    operation = false;
                }

                // confirm the copy to the race folder
                if (operation) {
                    if (copiedToast != null) {
                        copiedToast.cancel();
                    }
                    // In the message, $1 is replaced with the file name and $2 with the race
                    // folder path.
                    copiedToast = Toast.makeText(this, getString(R.string.track_race_message_positions_file_copied).replace("$1", dlFile.getName()).replace("$2", raceDirPath), Toast.LENGTH_SHORT);
                    copiedToast.show();
                }


                // Once copied, the download file is removed and the import then reads the copy in
                // the race folder, so the file is listed only once afterwards.
                if (operation) {
                    if (dlFile.exists()) {
                        dlFile.delete();
                    }
                    selectedFilePath = raceFile.getAbsolutePath();
                }
            }


            // Rebuilt before importing, so a moved file already appears once, under the race
            // folder.
            refreshFileList();

            // Indexes 0 and 2 use importPositions and index 1 uses importCsvPositions. Any other
            // index leaves positionsLoaded at its previous value.
            if (fileTypeSpinner.getSelectedItemPosition() == 0) {
                positionsLoaded = raceDb.importPositions(raceId, selectedFilePath);
            } else if (fileTypeSpinner.getSelectedItemPosition() == 1) {
                positionsLoaded = raceDb.importCsvPositions(raceId, selectedFilePath);
            } else if (fileTypeSpinner.getSelectedItemPosition() == 2) {
                positionsLoaded = raceDb.importPositions(raceId, selectedFilePath);
            }


            if (positionsLoaded) {

                try {
                    progressBar.setVisibility(View.VISIBLE);
                    Context context = SailGribApp.getAppContext();
                    if (calculatingToast != null) {
                        calculatingToast.cancel();
                    }
                    calculatingToast = Toast.makeText(context, context.getString(R.string.track_race_message_calculating_rankings), Toast.LENGTH_LONG);
                    calculatingToast.show();

                    // The string argument is not read by doInBackground.
                    new CalcRanking().execute("");

                } catch (NullPointerException e) {
                    // A NullPointerException while starting the ranking is only logged; the
                    // progress bar may then stay visible.
                    Log.e(TAG, "" + e.getMessage());
                }

            }
        }
    }

    /**
     * Rebuilds the list adapter from the position files found.
     */
    public void refreshFileList() {
        // The adapter wraps fileDescriptions itself, so notes.clear() empties that shared list
        // before updateFileList refills it.
        ArrayAdapter<String> notes = new ArrayAdapter<String>(this, R.layout.fileitem, fileDescriptions);
        notes.clear();
        updateFileList();
        notes.notifyDataSetChanged();
        setListAdapter(notes);
    }

    /**
     * Collects the position files of the race and download folders.
     */
    @SuppressLint("SimpleDateFormat")
    public void updateFileList() {

        FilenameFilter filter;
        // Both branches build the same filter, one that accepts names ending in "txt".
        if (fileTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Adrena")) {
            filter = new PositionFileFilter("txt");
        } else
            filter = new PositionFileFilter("txt");

        // listFiles returns null when the folder is missing or cannot be read, which is why each
        // array is checked before copying.
        File[] raceDirFileList = new File(raceDirPath).listFiles(filter);
        File[] downloadDirFileList = new File(downloadDirPath).listFiles(filter);

        List<File> files = new ArrayList<File>();

        if (raceDirFileList != null) {
            for (int i = 0; i < raceDirFileList.length; i++)
                files.add(raceDirFileList[i]);
        }
        if (downloadDirFileList != null) {
            for (int i = 0; i < downloadDirFileList.length; i++)
                files.add(downloadDirFileList[i]);
        }

        File[] fileList = files.toArray(new File[]{});

        if (fileList == null) {
            return;
        }
        if (fileList.length > 0) {

            // sort descending by file name
            java.util.Arrays.sort(fileList, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    // Swapping the arguments gives descending order, so "race_02.txt" is listed
                    // before "race_01.txt". Arrays.sort on objects is stable, so when both folders
                    // hold the same name, the race-folder file stays first.
                    return String.valueOf(f2.getName()).compareTo(f1.getName());
                }
            });


            // These lists are cleared only when at least one file is found.
            filePaths.clear();
            fileDescriptions.clear();
            float size;

            for (int i = 0; i < fileList.length; i++) {
                File file = fileList[i];
                filePaths.add(file.getAbsolutePath());
                String fileName;
                fileName = file.getName();
                // The division is integer division on the long before it becomes a float, so 1500
                // bytes shows as 1 kb and anything under 1024 bytes shows as 0 kb.
                size = file.length() / 1024;
                // The pattern has day, month name, hour and minute but no year, and uses the
                // default locale.
                Format dfformatter = new SimpleDateFormat("dd MMM HH:mm");

                // Each description joins the parent folder (with its trailing separator), the
                // name, the size in kb and the last-modified time, each after its label string.
                fileDescriptions.add(
                        getString(R.string.file_list_directory) + file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length()) + getString(R.string.file_list_file_name) + fileName + getString(R.string.file_list_file_size) + (int) size + " kb" + getString(R.string.file_list_file_last_modified) + dfformatter.format(file.lastModified()));

            }
        }
    }


    /**
     * Runs the ranking off the main thread, then updates the progress bar and toast on the main
     * thread. The race is reloaded from the database rather than taken from the click handler.
     */
    public class CalcRanking extends AsyncTask<String, Void, Boolean> {
        private CalcRanking() {
        }

        @Override
        public Boolean doInBackground(String... params) {

            Race2Track raceRef = getRaceDb(LoadPositionsActivity.this).getRace(getRaceId(LoadPositionsActivity.this));
            if (raceRef == null) {
                Log.w(getTag(), "race2Track is null");
                return false;
            }
            // A race without a course file name cannot be ranked. Returning false shows the
            // failure toast.
            if (raceRef.getRace_course_file_name() == null) {
                Log.w(getTag(), "race2Track.getRace_course_file_name()== null");
                return false;
            }

            Ranking ranking = new Ranking(raceRef);
            // The Boolean from calcRanking becomes the task result passed to onPostExecute.
            return ranking.calcRanking();

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {

            // Always hides the progress bar and replaces any earlier ranking toast with a success
            // or failure message.
            getProgressBar(LoadPositionsActivity.this).setVisibility(View.GONE);
            Context context = SailGribApp.getAppContext();
            if (getRankingToast(LoadPositionsActivity.this) != null) {
                getRankingToast(LoadPositionsActivity.this).cancel();
            }

            if (result) {
                setRankingToast(LoadPositionsActivity.this, Toast.makeText(context, context.getString(R.string.track_race_message_rankings_calculated), Toast.LENGTH_SHORT));
            } else {
                setRankingToast(LoadPositionsActivity.this, Toast.makeText(context, context.getString(R.string.track_race_message_rankings_calculation_failed), Toast.LENGTH_SHORT));
            }
            getRankingToast(LoadPositionsActivity.this).show();
        }

    }

    /**
     * Accepts files with one of the given endings, except ranking files.
     */
    public class PositionFileFilter implements FilenameFilter {

        /**
         * Matched as plain name suffixes with no dot added, so "txt" accepts both "a.txt" and
         * "atxt".
         */
        public String[] extensions;

        public PositionFileFilter(String... extensions) {
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File dir, String name) {
            for (String extension : extensions) {
                // Any name containing "rank_" is rejected, whatever its ending. For example,
                // "rank_race.txt" is skipped and "race.txt" is accepted.
                if (name.endsWith(extension) && !name.contains("rank_")) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * The static accessors below let the anonymous listeners and CalcRanking reach the activity's
     * fields through an explicit instance.
     */
    public static SharedPreferences getPrefs(LoadPositionsActivity loadPositionsActivity) {
        return loadPositionsActivity.prefs;
    }

    public static Spinner getFileTypeSpinner(LoadPositionsActivity activity) {
        return activity.fileTypeSpinner;
    }

    public static Spinner getPositionDateFormatSpinner(LoadPositionsActivity activity) {
        return activity.positionDateFormatSpinner;
    }

    public static TextView getPositionDateFormatView(LoadPositionsActivity activity) {
        return activity.positionDateFormatView;
    }

    public static int getRaceId(LoadPositionsActivity activity) {
        return activity.raceId;
    }

    public static DB_race_tracking getRaceDb(LoadPositionsActivity activity) {
        return activity.raceDb;
    }

    public static String getTag() {
        return TAG;
    }

    public static ProgressBar getProgressBar(LoadPositionsActivity loadPositionsActivity) {
        return loadPositionsActivity.progressBar;
    }

    public static Toast getRankingToast(LoadPositionsActivity loadPositionsActivity) {
        return loadPositionsActivity.rankingToast;
    }

    public static Toast setRankingToast(LoadPositionsActivity loadPositionsActivity, Toast rankingToast) {
        // Stores the toast on the activity and returns it, so a later call can cancel it.
        return loadPositionsActivity.rankingToast = rankingToast;
    }

}
