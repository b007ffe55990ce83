/*
 * Lets the user pick beacons from the database and export them to the beacon directory as one CSV
 * file and five GPX files. onCreate loads the beacons sorted by distance from the position
 * returned by getCurrentLocation and shows one checkable row per beacon. Moving the seek bar sets
 * a radius in nautical miles and rechecks the rows. The save button gathers the checked rows into
 * selectedBeacons, which writeCSVFile and BeaconsGPXFileWriter then read, so that list must be
 * filled before those writes. The activity finishes with RESULT_OK after a save attempt, and with
 * RESULT_CANCELED on cancel or when the database holds no beacons.
 */
package com.valtarel.beacon;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.valtarel.R;
import com.valtarel.paid.ListActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

public class SaveBeaconsCSVActivity extends ListActivity {

    /**
     * Built from LoadBeaconsActivity's class name, so log lines from both screens share one tag.
     */
    public static final String logTag = LoadBeaconsActivity.class.getSimpleName();
    public static final String appBasePath = SailGribApp.getAppBasePath().getAbsolutePath();
    /**
     * The same directory that LoadBeaconsActivity scans, so the CSV written here appears in the
     * import screen's list.
     */
    public static final String beaconDirectoryPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + SailGribApp.getBeaconPath();
    public ArrayAdapter adapter;
    public DB_Beacons database = new DB_Beacons();
    public String fileName;
    public EditText fileNameEdit;
    public String defaultFileName;
    public TextView aroundMeText;
    public SeekBar aroundMeSeekBar;
    /**
     * Radius in nautical miles used to preselect rows; only the seek bar listener and the static
     * setter assign it, so it stays 0 until either of them runs.
     */
    public int radius;
    /**
     * Beacons in list order: row position i in the list view shows beacons.get(i) as
     * beaconLabels[i].
     */
    public ArrayList beacons;
    /**
     * Filled by the save button from the checked rows and read by writeCSVFile; it is null before
     * the first save.
     */
    public ArrayList selectedBeacons;
    public String[] beaconLabels;

    @Override
    public void attachBaseContext(Context newBase) {
        Context context = LocaleHelper.onAttach(newBase);
        super.attachBaseContext(context);
    }

    /**
     * get current location to sort the list by distance
     *
     * @return the last known position, or (0, 0) when none is available
     */

    public GeoPoint getCurrentLocation() {
        LocationManager locationManager;
        // Starts at (0, 0) and is returned unchanged when there is no provider, no location
        // permission or no cached fix.
        // The result is never null, and distances are then measured from (0, 0).
        GeoPoint pos = new GeoPoint(0, 0);
        String context = Context.LOCATION_SERVICE;
        locationManager = (LocationManager) getSystemService(context);

        // FIND PROVIDER
        Criteria criteria = new Criteria();
        // Asks for coarse accuracy; with enabledOnly set to true, getBestProvider chooses among
        // enabled providers and returns null when none fits.
        criteria.setAccuracy(criteria.ACCURACY_COARSE);
        String provider = locationManager.getBestProvider(criteria, true);

        // CHECK PROVIDER
        Location location = null;
        if (provider != null) {
            // CHECK PERMISSION
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                // without a permission no fix may be read: distances are measured from (0, 0)
                return pos;
            }

            // Only a cached fix is read; no location updates are requested, so the position may be
            // stale.
            location = locationManager.getLastKnownLocation(provider);
        }

        if (location != null) {
            pos.setLatitude(location.getLatitude());
            pos.setLongitude(location.getLongitude());
        }
        return pos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beacon_saver);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // DEFAULT NAME = marks_ + date UTC NOW
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The name is built in UTC, so it does not depend on the device time zone; the pattern
        // yields marks_ followed by an eight-digit date and a six-digit time joined by an
        // underscore.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(Calendar.getInstance().getTime());
        defaultFileName = "marks_" + date;
        fileNameEdit = findViewById(R.id.editTextFileName);
        fileNameEdit.setText(defaultFileName);
        GeoPoint node = getCurrentLocation();
        if (node != null) {
            // The distances in this list are shown with an nm suffix and compared with radius in
            // the selection loops below.
            beacons = database.getDistanceSortedBeaconList(node.getLatitude(), node.getLongitude());
        } else {
            beacons = database.getBeaconList();
        }
        //Create String Array of Beacon names
        beaconLabels = new String[beacons.size()];
        for (int i = 0; i < beacons.size(); i++) {
            // The %1$,.1f pattern uses the default locale, grouping thousands and keeping one
            // decimal; for example, 1234.56 becomes 1,234.6 in an English locale.
            beaconLabels[i] = ((Beacon) beacons.get(i)).getName() + " - " + String.format("%1$,.1f", ((Beacon) beacons.get(i)).getDistance()) + "nm";
        }
        // With no beacons there is nothing to export: the dialog's button finishes with
        // RESULT_CANCELED, and none of the list or button setup below runs.
        if (beacons.size() == 0) {
            // EXIT DIALOG
            final String aSaveBeaconCSVActivity = SaveBeaconsCSVActivity.this.getString(R.string.beacon_saver_no_beacon_found_message);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.beacon_saver_no_beacon_found_title))
                    .setMessage(aSaveBeaconCSVActivity)
                    .setPositiveButton(getString(R.string.beacon_saver_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent iLocal = new Intent();
                            // RETURN RESULT CANCELED TO CALLING ACTIVITY
                            SaveBeaconsCSVActivity.this.setResult(RESULT_CANCELED, iLocal);
                            SaveBeaconsCSVActivity.this.finish();
                        }
                    })
                    .show();
        } else {
            adapter = new ArrayAdapter(this, R.layout.simple_list_item_multiple_choice, beaconLabels);
            setListAdapter(adapter);
            // Multiple-choice mode makes getCheckedItemPositions track each row, which the save
            // button reads.
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Every row is checked first, then the radius loop below rechecks each one, so only
            // that loop's result remains.
            for (int i = 0; i < beaconLabels.length; i++) {
                getListView().setItemChecked(i, true);
            }
            aroundMeText = (TextView)

                    findViewById(R.id.textViewAroundMe);
            aroundMeSeekBar = (SeekBar)

                    findViewById(R.id.seekBarAroundMe);
            // At this point the seek bar's progress only feeds the label; the selection uses the
            // radius field.
            int progress = aroundMeSeekBar.getProgress();

            // SELECT ONLY BEACONS WITHIN THE RADIUS
            for (int i = 0; i < beacons.size(); i++) {
                getListView().setItemChecked(i, false);  // RESET EXISTING UNCHECKED
                // A beacon is checked when its distance is at most radius; for example, a beacon
                // 2.5 nm away is unchecked at radius 2 and checked at radius 3.
                if (((Beacon) beacons.get(i)).getDistance() <= radius) {
                    getListView().setItemChecked(i, true);
                } else {
                    getListView().setItemChecked(i, false);
                }
            }
            aroundMeText.setText(progress + "nm " + getString(R.string.beacon_saver_textViewAroundMe));
            aroundMeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    aroundMeText.setText(progress + "nm " + getString(R.string.beacon_saver_textViewAroundMe));
                    // Stores the new radius before the loop so the recheck uses it; each move
                    // reselects all rows from scratch, discarding manual ticks.
                    radius = progress;
                    for (int i = 0; i < beacons.size(); i++) {
                        getListView().setItemChecked(i, false);  // RESET EXISTING UNCHECKED
                        if (((Beacon) beacons.get(i)).getDistance() <= radius) {
                            getListView().setItemChecked(i, true);
                        } else {
                            getListView().setItemChecked(i, false);
                        }
                    }
                }
            });
            if (node == null) {
                aroundMeText.setVisibility(View.INVISIBLE);  // HIDE AROUND ME SEEKBAR
                aroundMeSeekBar.setVisibility(View.INVISIBLE);
            }

            //Buttons
            Button allButton = findViewById(R.id.buttonAll);
            allButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < beacons.size(); i++) {
                        getListView().setItemChecked(i, true);
                    }
                }
            });
            Button noneButton = findViewById(R.id.buttonNone);
            noneButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < beacons.size(); i++) {
                        getListView().setItemChecked(i, false);
                    }
                }
            });
            Button actButton = findViewById(R.id.buttonActivate);
            actButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new list is made on each tap, so a repeated save never carries rows from
                    // an earlier one.
                    selectedBeacons = new ArrayList();
                    SparseBooleanArray checkedArray = getListView().getCheckedItemPositions();
                    // The sparse array can hold rows that were checked and later unchecked with a
                    // false value, hence the valueAt test; keyAt gives the row position, which
                    // indexes beacons.
                    for (int i = 0; i < checkedArray.size(); i++) {
                        if (checkedArray.valueAt(i)) {
                            selectedBeacons.add(beacons.get(checkedArray.keyAt(i)));
                        }
                    }
                    // An empty field falls back to the UTC default name; otherwise the text is
                    // used as typed, with .csv or .gpx appended.
                    if (fileNameEdit.getText().toString().length() > 0) {
                        fileName = fileNameEdit.getText().toString();
                    } else {
                        fileName = defaultFileName;
                    }

                    File beaconDirectory = new File(beaconDirectoryPath);
                    if (!beaconDirectory.exists()) {
                        // mkdir creates only the last directory level, so it fails when the parent
                        // is missing; the writes below then fail with IOException, which is only
                        // logged.
                        if (beaconDirectory.mkdir()) {
                            Log.v(logTag, "directory sailgrib/marks created");
                        }
                    }
                    File beaconCSVFile = new File(beaconDirectoryPath + "/" + fileName + ".csv");
                    File beaconFile = new File(beaconDirectoryPath + "/" + fileName + ".gpx");
                    File beaconGP39File = new File(beaconDirectoryPath + "/" + "GP39_" + fileName + ".gpx");
                    // The two WptRte names carry no user file name, so each save overwrites them.
                    File beaconGP39WptRteFile = new File(beaconDirectoryPath + "/" + "GP39_WptRte.gpx");
                    File beaconGP39JCFile = new File(beaconDirectoryPath + "/" + "GP39_JC_" + fileName + ".gpx");
                    File beaconGP39JCWptRteFile = new File(beaconDirectoryPath + "/" + "GP39_JC_WptRte.gpx");
                    // The CSV and the plain GPX writes have their own try blocks, so a failure in
                    // one still lets the later files be written.
                    try {
                        writeCSVFile(beaconCSVFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        BeaconsGPXFileWriter.writeGpxWaypointFile(selectedBeacons, beaconFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The four GP39 writes share one try block: the first one that throws skips
                    // the rest and the success toast.
                    try {
                        BeaconsGPXFileWriter.writeGP39GpxWaypointFile(selectedBeacons, beaconGP39File);
                        BeaconsGPXFileWriter.writeGP39GpxWaypointFile(selectedBeacons, beaconGP39WptRteFile);
                        BeaconsGPXFileWriter.writeGP39JCGpxWaypointFile(selectedBeacons, beaconGP39JCFile);
                        BeaconsGPXFileWriter.writeGP39JCGpxWaypointFile(selectedBeacons, beaconGP39JCWptRteFile);
                        Toast.makeText(SaveBeaconsCSVActivity.this, getString(R.string.global_settings_toast_save_beacons), Toast.LENGTH_LONG).show();
                        Log.i(logTag, "Marks files saved in the sailgrib/marks directory");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // RESULT_OK is returned once the writes have been attempted, whether or not
                    // they succeeded.
                    Intent iLocal = new Intent();
                    // RETURN RESULT OK TO CALLING ACTIVITY
                    SaveBeaconsCSVActivity.this.setResult(RESULT_OK, iLocal);
                    SaveBeaconsCSVActivity.this.finish();
                }
            });
            Button cancelButton = findViewById(R.id.buttonCancel);
            cancelButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent iLocal = new Intent();
                    // RETURN RESULT CANCELED TO CALLING ACTIVITY
                    SaveBeaconsCSVActivity.this.setResult(RESULT_CANCELED, iLocal);
                    SaveBeaconsCSVActivity.this.finish();
                }
            });
        }
    }

    /**
     * Writes selectedBeacons in the six-column order that LoadBeaconsActivity's import reads,
     * under a header line that the import skips.
     */
    public void writeCSVFile(File file) throws IOException {
        FileWriter writer = new FileWriter(file);
        try {
            // WRITE HEADER LINE
            writer.write("name,comment,light,latitude,longitude,image_filename\n");
            for (int i = 0; i < selectedBeacons.size(); i++) {
                // a failing beacon is logged and skipped
                try {
                    Beacon beacon = (Beacon) selectedBeacons.get(i);
                    // Commas inside values would add fields on reimport, so comment and light have
                    // them replaced by spaces, and name and image file name by underscores; a null
                    // comment or light becomes an empty field.
                    String comment = "";
                    if (beacon.getComment() != null) {
                        comment = beacon.getComment().replace(",", " ");
                    }
                    String light = "";
                    if (beacon.getLight() != null) {
                        light = beacon.getLight().replace(",", " ");
                    }
                    // An empty image file name ends the line with a comma, and the importer's
                    // split then drops that field, so such a row is skipped on reimport.
                    String image_filename = String.valueOf(beacon.getImage_filename()).replace(",", "_"); // AVOID , in filenames !
                    // Locale.US forces a dot as the decimal separator so Double.parseDouble can
                    // read the value back; five decimals round 43.123456 to 43.12346.
                    String latitude = String.format(Locale.US, "%.5f", beacon.getLatitude());
                    String longitude = String.format(Locale.US, "%.5f", beacon.getLongitude());
                    // CSV is name, comment, light, latitude, longitude, image_filename comma separated
                    writer.write(beacon.getName().replace(",", "_") + ","
                            + comment + ","
                            + light + ","
                            + latitude + ","
                            + longitude + ","
                            + image_filename + "\n");
                } catch (Exception e) {
                    Log.e(logTag, "" + e.getMessage());
                }
            }
        } catch (IOException e) {
            // Write errors are logged rather than thrown, so only FileWriter's constructor or
            // close can make this method throw.
            Log.e(logTag, "" + e.getMessage());
        } finally {
            // Closing in finally releases the file even when a write fails.
            writer.close();
        }
    }

    // GETTERS | SETTERS
    public static ArrayList getSelectedBeacons(SaveBeaconsCSVActivity ins) {
        return ins.selectedBeacons;
    }

    /**
     * Each setter stores the value on the given instance and returns it unchanged.
     */
    public static ArrayList setSelectedBeacons(SaveBeaconsCSVActivity ins, ArrayList selectedBeacons) {
        ins.selectedBeacons = selectedBeacons;
        return selectedBeacons;
    }

    public static int getRadius(SaveBeaconsCSVActivity ins) {
        return ins.radius;
    }

    /**
     * Only stores the value; the checked rows change on the next seek bar move, not here.
     */
    public static int setRadius(SaveBeaconsCSVActivity ins, int radius) {
        ins.radius = radius;
        return radius;
    }

    public static ArrayList getBeacons(SaveBeaconsCSVActivity ins) {
        return ins.beacons;
    }

    public static TextView getAroundMeText(SaveBeaconsCSVActivity ins) {
        return ins.aroundMeText;
    }

    public static EditText getFileNameEdit(SaveBeaconsCSVActivity ins) {
        return ins.fileNameEdit;
    }

    public static String getFileName(SaveBeaconsCSVActivity ins) {
        return ins.fileName;
    }

    public static String setFileName(SaveBeaconsCSVActivity ins, String fileName) {
        ins.fileName = fileName;
        return fileName;
    }

    public static String getDefaultFileName(SaveBeaconsCSVActivity ins) {
        return ins.defaultFileName;
    }

    public static String getBeaconDirectoryPath() {
        return beaconDirectoryPath;
    }

    public static String getLogTag() {
        return logTag;
    }

}
