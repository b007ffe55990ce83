/*
 * Loads a slow zone from its KML file, shows one point of the zone's first polygon as whole
 * degrees, minutes and seconds, with N/S and E/W radio buttons, and writes the changed or removed
 * point back to the same file. onCreate sets up the pickers with two shared formatters and reads
 * the file once into the slowZone field. The save, delete and cancel listeners then act on that
 * in-memory copy, and save and delete rewrite the whole zone to the path it came from. Save
 * converts the pickers and hemisphere labels to decimal degrees through GeoMath.
 */
package com.valtarel.slow_zone;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Edits or deletes one point of a slow zone, with coordinates entered as degrees, minutes and seconds.
 */
public class SlowZonePointEditActivityDMS extends BaseActivity {
    public static final String logTag = SlowZonePointEditActivityDMS.class.getSimpleName();
    /**
     * Static access to the tag used for the android.util.Log calls in the listeners.
     */
    public static String getLogTag() {
        return logTag;
    }
    public Logger logger = Logger.getLogger(SlowZonePointEditActivityDMS.class);
    /**
     * Returns the given instance's log4j logger; the anonymous listeners pass the activity itself
     * to reach it.
     */
    public static Logger getLogger(SlowZonePointEditActivityDMS s){
        return s.logger;
    }
    public int pointId;
    /**
     * Name of the KML file inside kmlDirectory; it arrives in the intent extras together with
     * pointId.
     */
    public String kmlFileName;
    /**
     * In-memory copy of the file's content, read once in onCreate; each listener edits this object
     * and writes it back to the file as a whole.
     */
    public SlowZone slowZone;
    /**
     * Folder name taken from a string resource and joined under the app base path to form the file
     * location.
     */
    public String kmlDirectory;
    public String coordinateUnit;

    /**
     * Formatters shared by every picker and created once in the static block below. Two digits are
     * used for latitude degrees, minutes and seconds; three digits are used for longitude degrees.
     */
    public final static NumberPicker.Formatter TWO_DIGIT_FORMATTER;
    public final static NumberPicker.Formatter THREE_DIGIT_FORMATTER;
    static {
        TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // %02d pads to two digits: 5 becomes "05", while 123 stays "123".
                return String.format("%02d", value);
            }
        };
        THREE_DIGIT_FORMATTER = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // %03d pads to three digits: 7 becomes "007".
                return String.format("%03d", value);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise those lookups
        // return null.
        setContentView(R.layout.slowzone_point_editor_dms);

        // Get selected point
        pointId             = getIntent().getExtras().getInt("pointId");
        // pointId is a zero-based index into the first polygon's point list. The activity expects
        // both extras to be present, since getExtras() is used without a check.
        kmlFileName         = getIntent().getExtras().getString("kmlFileName");
        kmlDirectory        = getString(R.string.slowzone_parameters_default_slowzone_kml_directory);
        coordinateUnit      = PreferenceManager.getDefaultSharedPreferences(SlowZonePointEditActivityDMS.this).getString("unit_coordinates", "ddm");
        // The soft keyboard stays hidden when the screen opens; all values are set with pickers
        // and radio buttons.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Display point name
        TextView textViewPointName = (TextView) findViewById(R.id.textViewPointName);
        // The shown number is one-based, so pointId 0 is labelled with the resource text followed
        // by "_1".
        textViewPointName.setText(getString(R.string.slowzone_editor_text_point) + "_" + Integer.toString(pointId+1));

        // Init number pickers
        final NumberPicker latDegPicker = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
        // Latitude degrees stop at 89, and minutes and seconds stop at 59, so the largest value
        // these pickers can express is 89°59'59".
        latDegPicker.setMaxValue(89);
        latDegPicker.setMinValue(0);
        latDegPicker.setFormatter(TWO_DIGIT_FORMATTER);

        final NumberPicker latMinPicker = (NumberPicker) findViewById(R.id.numberPickerLatMin);
        latMinPicker.setMaxValue(59);
        latMinPicker.setMinValue(0);
        latMinPicker.setFormatter(TWO_DIGIT_FORMATTER);

        final NumberPicker latSecPicker = (NumberPicker) findViewById(R.id.numberPickerLatSec);
        // Whole seconds only, 0 to 59; this editor has no field for a fraction of a second.
        latSecPicker.setMaxValue(59);
        latSecPicker.setMinValue(0);
        latSecPicker.setFormatter(TWO_DIGIT_FORMATTER);

        final NumberPicker lonDegPicker = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
        // Longitude degrees stop at 179 in the same way, which gives at most 179°59'59", with E/W
        // chosen by radio button.
        lonDegPicker.setMaxValue(179);
        lonDegPicker.setMinValue(0);
        lonDegPicker.setFormatter(THREE_DIGIT_FORMATTER);

        final NumberPicker lonMinPicker = (NumberPicker) findViewById(R.id.numberPickerLonMin);
        lonMinPicker.setMaxValue(59);
        lonMinPicker.setMinValue(0);
        lonMinPicker.setFormatter(TWO_DIGIT_FORMATTER);

        final NumberPicker lonSecPicker = (NumberPicker) findViewById(R.id.numberPickerLonSec);
        lonSecPicker.setMaxValue(59);
        lonSecPicker.setMinValue(0);
        lonSecPicker.setFormatter(TWO_DIGIT_FORMATTER);

        // Create the radio group buttons
        final RadioGroup latNsRadioGroup = (RadioGroup) findViewById(R.id.radioLatNS);
        // The single buttons are kept so the hemisphere of the stored point can be preselected;
        // the groups are used on save to read which button is checked.
        final RadioButton latNRadioButton = (RadioButton) findViewById(R.id.radioLatN);
        final RadioButton latSRadioButton = (RadioButton) findViewById(R.id.radioLatS);
        final RadioGroup lonEwRadioGroup = (RadioGroup) findViewById(R.id.radioLonEW);
        final RadioButton lonERadioButton = (RadioButton) findViewById(R.id.radioLonE);
        final RadioButton lonWRadioButton = (RadioButton) findViewById(R.id.radioLonW);


        // Create the buttons
        final Button activateButton = (Button) findViewById(R.id.buttonActivate);
        final Button deleteButton = (Button) findViewById(R.id.buttonDelete);
        final Button cancelButton = (Button) findViewById(R.id.buttonCancel);

        // read the Slow Zone to modify

        File currentkml = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
        // The reader parses the file into a SlowZone; this screen only uses the zone's first
        // polygon.
        SlowZoneKmlFileReader slowZoneKmlFileReader = new SlowZoneKmlFileReader();
        slowZone = slowZoneKmlFileReader.getSlowZone(currentkml);

        // extract the lat lon of the selected point
        SlowZone.Point2 point;
        // pointId must be a valid index in the first polygon's list, otherwise get throws and
        // onCreate fails.
        point = slowZone.getPolygons().get(0).getPoints().get(pointId);

        // Set the picker according to the values stored in the slow zone file
        latDegPicker.setValue(GeoMath.getCoordDecDeg(point.getLatitude()));
        latMinPicker.setValue(GeoMath.getCoordDecMin(point.getLatitude()));
        latSecPicker.setValue(GeoMath.getCoordDecSec(point.getLatitude()));

        // Only a value strictly greater than zero checks N, so a latitude of exactly 0 selects S.
        // The same rule picks W for a longitude of 0.
        if ( point.getLatitude() > 0 ) latNRadioButton.setChecked(true);
        else latSRadioButton.setChecked(true);

        lonDegPicker.setValue(GeoMath.getCoordDecDeg(point.getLongitude()));
        lonMinPicker.setValue(GeoMath.getCoordDecMin(point.getLongitude()));
        lonSecPicker.setValue(GeoMath.getCoordDecSec(point.getLongitude()));

        if (point.getLongitude() > 0) lonERadioButton.setChecked(true);
        else lonWRadioButton.setChecked(true);

        // Editing validation listener
        activateButton.setOnClickListener(new View.OnClickListener(){
            // Save: reads the checked hemisphere labels, converts the pickers to decimal degrees,
            // stores them in the selected point, rewrites the file and closes.
            @Override
            public void onClick(View v)

            {
                int selectedLatId;

                int selectedLonId;
                RadioButton radioButton;

                String hemisphereLat;
                String hemisphereLon;
                double l;

                // Get String of value of the hemisphere for latitude
                selectedLatId = latNsRadioGroup.getCheckedRadioButtonId();
                // The checked id is mapped back to its button and to that button's position in the
                // group. The label text of that button is passed to GeoMath as the hemisphere, so
                // the converter receives whatever text the layout gives those buttons.
                radioButton = (RadioButton) latNsRadioGroup.findViewById(selectedLatId);
                int indexLatHemisphere = latNsRadioGroup.indexOfChild(radioButton);
                RadioButton r = (RadioButton) latNsRadioGroup.getChildAt(indexLatHemisphere);
                hemisphereLat = r.getText().toString();

                // Get String of value of the hemisphere for longiude
                selectedLonId = lonEwRadioGroup.getCheckedRadioButtonId();
                radioButton = (RadioButton) lonEwRadioGroup.findViewById(selectedLonId);
                int indexLonHemisphere = lonEwRadioGroup.indexOfChild(radioButton);
                r  = (RadioButton) lonEwRadioGroup.getChildAt(indexLonHemisphere);
                hemisphereLon = r.getText().toString();

                // Get the Latitude
                l = GeoMath.convertLatitudeDegMinSecToDecimal(
                        latDegPicker.getValue(),
                        latMinPicker.getValue(),
                        latSecPicker.getValue(),
                        hemisphereLat);

                // Get the Longitude
                double longitude;
                // The converted latitude and longitude are stored below exactly as GeoMath returns
                // them.
                longitude = GeoMath.convertLongitudeDegMinSecToDecimal(
                        lonDegPicker.getValue(),
                        lonMinPicker.getValue(),
                        lonSecPicker.getValue(),
                        hemisphereLon);

                // Assign updated coordinates to modify point
                slowZone.getPolygons().get(0).getPoints().get(pointId).setLatitude(l);
                // The Point2 object in the list is updated in place; nothing reaches the file
                // until the write below.
                slowZone.getPolygons().get(0).getPoints().get(pointId).setLongitude(longitude);

                // If first point in slow zone, need to modify last point in points list as well to keep enclosure
                if(pointId == 0) {
                    // With 5 entries, index 4 gets the same coordinates as index 0. A one-entry
                    // list is skipped because index 0 is already the last entry.
                    int nbPoints = slowZone.getPolygons().get(0).getPoints().size();
                    if(nbPoints > 1) {
                        slowZone.getPolygons().get(0).getPoints().get(nbPoints - 1).setLatitude(l);
                        slowZone.getPolygons().get(0).getPoints().get(nbPoints - 1).setLongitude(longitude);
                    }
                }

                // The path is built the same way as in onCreate, so the edit overwrites the file
                // it was read from.
                File kmlFile = new File(SailGribApp.getAppBasePath() + "/"+ kmlDirectory + "/" + kmlFileName);
                try {
                    // A write failure is shown and the editor stays open with the entered values.
                    SlowZoneKmlFileWriter.writeKmlSlowZoneFile(slowZone, kmlFile);
                } catch (IOException e) {
                    // The error is sent to both logcat and log4j, and a long toast shows its
                    // message.
                    Log.e(SlowZonePointEditActivityDMS.getLogTag(), "IOException: " + e.getMessage(), e);
                    SlowZonePointEditActivityDMS.getLogger(SlowZonePointEditActivityDMS.this).error("SlowZonePointEditActivity onCreate ExcIOExceptioneption: " + e.getMessage());
                    Toast.makeText(getApplicationContext(), "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // Reached only after a successful write.
                finish();
            }

        });

        // Remove the point and exit
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The count includes the closing copy of the first point.
                int nbPoints = slowZone.getPolygons().get(0).getPoints().size();
                // Deletion needs more than 4 entries in the list: three vertices plus the closing
                // point. At 4 or fewer the file is left as it is and a message is shown instead.
                if (nbPoints > 4 ) {
                    // The removal changes the in-memory polygon, and the whole zone is then
                    // rewritten to the file.
                    slowZone.getPolygons().get(0).removePoint(pointId);
                    File kmlFile = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
                    try {
                        SlowZoneKmlFileWriter.writeKmlSlowZoneFile(slowZone, kmlFile);
                    } catch (IOException e) {
                        Log.e(SlowZonePointEditActivityDMS.getLogTag(), "IOException: " + e.getMessage(), e);
                        SlowZonePointEditActivityDMS.getLogger(SlowZonePointEditActivityDMS.this).error("SlowZonePointEditActivity onCreate ExcIOExceptioneption: " + e.getMessage());
                        // Unlike save, a write failure here does not return, so the activity still
                        // closes after the toast.
                        Toast.makeText(getApplicationContext(), "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Display alert message
                    Toast toast =Toast.makeText(getApplicationContext(), getString(R.string.slowzone_point_editor_message_need_3_points), Toast.LENGTH_SHORT);
                    // Places the toast at the bottom centre of the screen.
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                    toast.show();
                }
                // Closes in every case: after a deletion, after a failed write, or after the
                // deletion was refused.
                finish();
            }

        });

        // Canceling validation listener
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Cancel closes without writing, so any values changed in the pickers are
                // discarded and the file keeps its earlier content.
                finish();
            }

        });




    }
}
