/*
 * Lets the user change or delete one vertex of a no-go zone stored in a KML file, entering the
 * position as degrees, minutes and seconds. onCreate reads the file named in the intent into
 * noGoZone, picks the point at pointId from the first polygon, and loads it into six pickers and
 * two hemisphere radio groups. Activate converts the picker values to decimal degrees, stores them
 * in that point, copies them to the closing last point when point 0 is edited, and rewrites the
 * file. Delete removes the point when more than four are stored and rewrites the file. Cancel
 * closes without writing.
 */
package com.valtarel.paid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.NumberPicker.Formatter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Activity used to enter the coordinate of a point for a NoGoZone kml file
 * 
 * When the coordinate are filled, the activity writes the kml file
 * 
 */
public class NoGoZonePointEditActivityDMS extends BaseActivity {

    /**
     * Zero-based index into the first polygon's point list, taken from the intent extra "pointId".
     * It is displayed as pointId + 1.
     */
    public int pointId;
    /**
     * Loaded in onCreate, changed in place by the Activate and Delete handlers, and then written
     * back to the same file.
     */
    public NoGoZone noGoZone;
    public String kmlFileName;
    /**
     * Comes from a string resource. It is joined with kmlFileName under
     * SailGribApp.getAppBasePath() for both reading and writing.
     */
    public String kmlDirectory;
    /**
     * Read from the "unit_coordinates" preference, which is "ddm" when unset.
     */
    public String coordinatesUnit;
    /**
     * Shared by the latitude-degree picker and all minute and second pickers. It changes only the
     * label, so 7 is shown as "07".
     */
    public static final Formatter TWO_DIGIT_FORMATTER =
            new Formatter() {
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }
    };

    /**
     * Used only by the longitude-degree picker, so 7 is shown as "007".
     */
    public static final Formatter THREE_DIGIT_FORMATTER =
            new Formatter() {
        @Override
        public String format(int value) {
            return String.format("%03d", value);
        }
    };
    public Logger logger = Logger.getLogger(NoGoZonePointEditActivityDMS.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nogozone_point_editor_dms);

        // Get the point id from extras
        Bundle extras = getIntent().getExtras();
        // A missing extra yields 0 from Bundle.getInt, which selects the first point.
        pointId = extras.getInt("pointId");
        kmlFileName = extras.getString("kmlFileName");

        kmlDirectory = getString(R.string.nogozone_parameters_default_nogozone_kml_directory);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        coordinatesUnit = prefs.getString("unit_coordinates", "ddm");

        // Keeps the soft keyboard hidden, because input comes from pickers and radio buttons.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        final TextView textViewPointName = (TextView) findViewById(R.id.textViewPointName);
        final NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
        final NumberPicker numberPickerLatMin = (NumberPicker) findViewById(R.id.numberPickerLatMin);
        final NumberPicker numberPickerLatSec = (NumberPicker) findViewById(R.id.numberPickerLatSec);
        final NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
        final NumberPicker numberPickerLonMin = (NumberPicker) findViewById(R.id.numberPickerLonMin);
        final NumberPicker numberPickerLonSec = (NumberPicker) findViewById(R.id.numberPickerLonSec);
        final RadioGroup latNsGroup = (RadioGroup) findViewById(R.id.radioLatNS);
        final RadioButton latNRadio = (RadioButton) findViewById(R.id.radioLatN);
        final RadioButton latSRadio = (RadioButton) findViewById(R.id.radioLatS);
        final RadioGroup lonEwGroup = (RadioGroup) findViewById(R.id.radioLonEW);
        final RadioButton lonERadio = (RadioButton) findViewById(R.id.radioLonE);
        final RadioButton lonWRadio = (RadioButton) findViewById(R.id.radioLonW);
        final Button buttonActivate = (Button) findViewById(R.id.buttonActivate);
        final Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
        final Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

        // One-based label: pointId 2 is shown with the suffix "_3".
        textViewPointName.setText(getString(R.string.nogozone_editor_text_point) + "_" + Integer.toString(pointId + 1));

        // Latitude degrees run from 0 to 89 and longitude degrees from 0 to 179. With minutes and
        // seconds capped at 59, the largest values that can be entered are 89°59'59" and
        // 179°59'59".
        numberPickerLatDeg.setMaxValue(89);
        numberPickerLatDeg.setMinValue(0);
        numberPickerLatDeg.setFormatter(TWO_DIGIT_FORMATTER);
        numberPickerLatMin.setMaxValue(59);
        numberPickerLatMin.setMinValue(0);
        numberPickerLatMin.setFormatter(TWO_DIGIT_FORMATTER);
        numberPickerLatSec.setMaxValue(59);
        numberPickerLatSec.setMinValue(0);
        numberPickerLatSec.setFormatter(TWO_DIGIT_FORMATTER);
        numberPickerLonDeg.setMaxValue(179);
        numberPickerLonDeg.setMinValue(0);
        numberPickerLonDeg.setFormatter(THREE_DIGIT_FORMATTER);
        numberPickerLonMin.setMaxValue(59);
        numberPickerLonMin.setMinValue(0);
        numberPickerLonMin.setFormatter(TWO_DIGIT_FORMATTER);
        numberPickerLonSec.setMaxValue(59);
        numberPickerLonSec.setMinValue(0);
        numberPickerLonSec.setFormatter(TWO_DIGIT_FORMATTER);

        // Read nogozone file
        File kmlFile = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
        NoGoZoneKmlFileReader nogzonekmlfile = new NoGoZoneKmlFileReader();
        // The whole zone is held in memory so that it can be written back complete after one point
        // changes.
        noGoZone = nogzonekmlfile.getNoGoZone(kmlFile);

        // Only the first polygon is edited. Its point at pointId seeds the pickers.
        NoGoZone.NoGoZoneCoordinate point = noGoZone.getPolygons().get(0).getPoints().get(pointId);
        numberPickerLatDeg.setValue(GeoMath.getCoordDecDeg(point.getLatitude()));
        numberPickerLatMin.setValue(GeoMath.getCoordDecMin(point.getLatitude()));
        // Seconds come from GeoMath.getCoordDecSec, while degrees and minutes use the same helpers
        // as the decimal-minute editor.
        numberPickerLatSec.setValue(GeoMath.getCoordDecSec(point.getLatitude()));
        // Only strictly positive values select N or E. Zero opens with S or W checked.
        if (point.getLatitude() > 0)
            latNRadio.setChecked(true);
        else
            latSRadio.setChecked(true);
        numberPickerLonDeg.setValue(GeoMath.getCoordDecDeg(point.getLongitude()));
        numberPickerLonMin.setValue(GeoMath.getCoordDecMin(point.getLongitude()));
        numberPickerLonSec.setValue(GeoMath.getCoordDecSec(point.getLongitude()));
        if (point.getLongitude() > 0)
            lonERadio.setChecked(true);
        else
            lonWRadio.setChecked(true);

        buttonActivate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // get selected radio button from radioGroup

                int selectedNS = latNsGroup.getCheckedRadioButtonId();
                // The checked id is resolved to its view, index and RadioButton, and the button's
                // label text becomes the hemisphere argument of the converter.
                View radioButtonNS = latNsGroup.findViewById(selectedNS);
                int indexNS = latNsGroup.indexOfChild(radioButtonNS);
                RadioButton btnNS = (RadioButton) latNsGroup.getChildAt(indexNS);
                String selectionNS = btnNS.getText().toString();
                int selectedEW = lonEwGroup.getCheckedRadioButtonId();
                View radioButtonEW = lonEwGroup.findViewById(selectedEW);
                int indexEW = lonEwGroup.indexOfChild(radioButtonEW);
                RadioButton btnEW = (RadioButton) lonEwGroup.getChildAt(indexEW);
                String selectionEW = btnEW.getText().toString();

                // Build the coordinates

                double latitude;
                double longitude;
                // The converted values are stored as they are, with no bounding step before they
                // are saved.
                latitude = GeoMath.convertLatitudeDegMinSecToDecimal(numberPickerLatDeg.getValue(),
                        numberPickerLatMin.getValue(), numberPickerLatSec.getValue(), selectionNS);
                longitude = GeoMath.convertLongitudeDegMinSecToDecimal(numberPickerLonDeg.getValue(),
                        numberPickerLonMin.getValue(), numberPickerLonSec.getValue(), selectionEW);

                // The in-memory zone is updated before the write is attempted, so a failed write
                // leaves the zone and the file out of step.
                noGoZone.getPolygons().get(0).getPoints().get(pointId).setLatitude(latitude);
                noGoZone.getPolygons().get(0).getPoints().get(pointId).setLongitude(longitude);

                // If pointId = 0, the last point of the polygon gets the same values
                if (pointId == 0) {
                    // Point 0 and the last point share one position, which closes the ring. With 6
                    // points, index 5 also receives the new values. The > 0 check skips a
                    // one-point list, where the last point is point 0.
                    int lastPointId = noGoZone.getPolygons().get(0).getPoints().size() - 1;
                    if (lastPointId > 0) {
                        noGoZone.getPolygons().get(0).getPoints().get(lastPointId).setLatitude(latitude);
                        noGoZone.getPolygons().get(0).getPoints().get(lastPointId).setLongitude(longitude);
                    }
                }


                // Write file
                File fileOut = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
                // A failed write is logged and shown to the user, and the editor stays open with
                // the entered values.
                try {
                    NoGoZoneKmlFileWriter.writeKmlNoGoZoneFile(noGoZone, fileOut);
                } catch (IOException e) {
                    Log.e("com.sailgrib.NoGoZonePointEditActivity", "IOException: " + e.getMessage(), e);
                    logger.error("NoGoZonePointEditActivity onCreate ExcIOExceptioneption: "
                            + e.getMessage());
                    Toast.makeText(NoGoZonePointEditActivityDMS.this, "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }

                // Reached only after a successful write.
                finish();
            }
        });

        buttonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A point is removed only when more than 4 are stored, so at least 3 vertices and
                // the closing point remain afterwards.
                if (noGoZone.getPolygons().get(0).getPoints().size() > 4) {
                    // The point is removed in memory and then the whole zone is rewritten. A write
                    // error in this branch is recorded in logcat and log4j without a message to
                    // the user.
                    noGoZone.getPolygons().get(0).removePoint(pointId);
                    // Write file
                    File fileOut = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
                    try {
                        NoGoZoneKmlFileWriter.writeKmlNoGoZoneFile(noGoZone, fileOut);
                    } catch (IOException e) {
                        Log.e("com.sailgrib.NoGoZonePointEditActivity", "IOException: " + e.getMessage(), e);
                        logger.error("NoGoZonePointEditActivity onCreate ExcIOExceptioneption: "
                                + e.getMessage());
                    }


                } else {// Put a message saying that a nogozone zone must have at least 3 points
                    final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.nogozone_point_editor_message_need_3_points), Toast.LENGTH_SHORT);
                    // The message appears at the bottom centre of the screen.
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                    toast.show();

                }
                // finish() runs on every branch, so the editor closes whether the point was
                // removed or the message was shown.
                finish();
            }
        });

        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without writing, so the file keeps its previous contents.
                finish();
            }
        });
    }
}
