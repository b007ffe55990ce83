/*
 * Lets the user change or delete one vertex of a no-go zone stored in a KML file, entering the
 * position as degrees, minutes and a three-digit fraction of a minute. onCreate reads the file
 * named in the launching intent into noGoZone, takes the point at pointId from the zone's first
 * polygon, and spreads its latitude and longitude over six number pickers and two hemisphere radio
 * groups. Activate turns the picker values back into decimal degrees, stores them in that point
 * (and in the closing last point when point 0 is edited), and rewrites the whole file. Delete
 * removes the point when enough points remain and rewrites the file. Cancel closes without
 * writing.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Activity used to enter the coordinates of a point for a NoGoZone kml file
 * 
 * When the coordinates are filled, the activity will write the KML file
 * 
 */
public class NoGoZonePointEditActivityDDM extends BaseActivity {

    /**
     * Zero-based index into the first polygon's point list, taken from the intent extra "pointId".
     * It is shown to the user as pointId + 1.
     */
    public int pointId;
    /**
     * Zone read from the KML file in onCreate. The button handlers change it in place and write it
     * back to the same file.
     */
    public NoGoZone noGoZone;
    /**
     * File name from the intent extra. It is joined with kmlDirectory under
     * SailGribApp.getAppBasePath() using "/" separators, both to read and to write.
     */
    public String kmlFileName;
    public String kmlDirectory;
    /**
     * Read from the "unit_coordinates" preference, which is "ddm" when the preference is unset.
     */
    public String coordinatesUnit;

    public final static String LOG_TAG = NoGoZonePointEditActivityDDM.class.getSimpleName();
    public Logger logger = Logger.getLogger(NoGoZonePointEditActivityDDM.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nogozone_point_editor_ddm);

        // Get the point id from extras
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, so an intent without "pointId" edits the
        // first point.
        pointId = extras.getInt("pointId");
        kmlFileName = extras.getString("kmlFileName");

        kmlDirectory = getString(R.string.nogozone_parameters_default_nogozone_kml_directory);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        coordinatesUnit = prefs.getString("unit_coordinates", "ddm");

        // Keeps the soft keyboard hidden when the window opens, because every value here comes
        // from pickers and radio buttons.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Setup activity layout
        final TextView textViewPointName = (TextView) findViewById(R.id.textViewPointName);
        final NumberPicker numberPickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
        final NumberPicker numberPickerLatMin = (NumberPicker) findViewById(R.id.numberPickerLatMin);
        final NumberPicker numberPickerLatMinDec = (NumberPicker) findViewById(R.id.numberPickerLatMinDec);
        final NumberPicker numberPickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
        final NumberPicker numberPickerLonMin = (NumberPicker) findViewById(R.id.numberPickerLonMin);
        final NumberPicker numberPickerLonMinDec = (NumberPicker) findViewById(R.id.numberPickerLonMinDec);
        final RadioGroup latNsGroup = (RadioGroup) findViewById(R.id.radioLatNS);
        final RadioButton latNRadio = (RadioButton) findViewById(R.id.radioLatN);
        final RadioButton latSRadio = (RadioButton) findViewById(R.id.radioLatS);
        final RadioGroup lonEwGroup = (RadioGroup) findViewById(R.id.radioLonEW);
        final RadioButton lonERadio = (RadioButton) findViewById(R.id.radioLonE);
        final RadioButton lonWRadio = (RadioButton) findViewById(R.id.radioLonW);
        final Button buttonActivate = (Button) findViewById(R.id.buttonActivate);
        final Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
        final Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

        // The label is one-based: pointId 0 is shown with the suffix "_1".
        textViewPointName.setText(getString(R.string.nogozone_editor_text_point) + "_" + Integer.toString(pointId + 1));

        numberPickerLatDeg.setMaxValue(90);
        numberPickerLatDeg.setMinValue(0);
        // The formatter only changes the label, so value 5 is displayed as "05" while getValue()
        // still returns 5.
        numberPickerLatDeg.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        numberPickerLatMin.setMaxValue(59);
        numberPickerLatMin.setMinValue(0);
        numberPickerLatMin.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        // The minute fraction is a separate three-digit picker (0–999), so 45 is displayed as
        // "045".
        numberPickerLatMinDec.setMaxValue(999);
        numberPickerLatMinDec.setMinValue(0);
        numberPickerLatMinDec.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%03d", value);
            }
        });
        // Longitude degrees run from 0 to 180 and are padded to three digits, so 7 is displayed as
        // "007".
        numberPickerLonDeg.setMaxValue(180);
        numberPickerLonDeg.setMinValue(0);
        numberPickerLonDeg.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%03d", value);
            }
        });
        numberPickerLonMin.setMaxValue(59);
        numberPickerLonMin.setMinValue(0);
        numberPickerLonMin.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        numberPickerLonMinDec.setMaxValue(999);
        numberPickerLonMinDec.setMinValue(0);
        numberPickerLonMinDec.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%03d", value);
            }
        });

        // Read existing nogozone file
        File kmlFile = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
        NoGoZoneKmlFileReader nogzonekmlfile = new NoGoZoneKmlFileReader();
        // The whole zone is kept in memory so that it can be written back complete after a single
        // point changes.
        noGoZone = nogzonekmlfile.getNoGoZone(kmlFile);

        // Only the first polygon is edited. The point at pointId supplies the initial picker
        // values.
        NoGoZone.NoGoZoneCoordinate point = noGoZone.getPolygons().get(0).getPoints().get(pointId);
        numberPickerLatDeg.setValue(GeoMath.getCoordDecDeg(point.getLatitude()));
        numberPickerLatMin.setValue(GeoMath.getCoordDecMin(point.getLatitude()));
        numberPickerLatMinDec.setValue(GeoMath.getCoordDecMinDec(point.getLatitude()));
        // Only strictly positive latitudes select N. A point on the equator (0) opens with S
        // checked, and the same rule applies to longitude with E and W.
        if (point.getLatitude() > 0)
            latNRadio.setChecked(true);
        else
            latSRadio.setChecked(true);
        numberPickerLonDeg.setValue(GeoMath.getCoordDecDeg(point.getLongitude()));
        numberPickerLonMin.setValue(GeoMath.getCoordDecMin(point.getLongitude()));
        numberPickerLonMinDec.setValue(GeoMath.getCoordDecMinDec(point.getLongitude()));
        if (point.getLongitude() > 0)
            lonERadio.setChecked(true);
        else
            lonWRadio.setChecked(true);

        buttonActivate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // get selected radio button from radioGroup
                int selectedNS = latNsGroup.getCheckedRadioButtonId();
                // The checked button's id is resolved to its view, then to its index, and then
                // read back as a RadioButton. The converter receives the button's label text, not
                // its id.
                View radioButtonNS = latNsGroup.findViewById(selectedNS);
                int indexNS = latNsGroup.indexOfChild(radioButtonNS);
                RadioButton btnNS = (RadioButton) latNsGroup.getChildAt(indexNS);
                String selectionNS = btnNS.getText().toString();

                // get selected radio button from radioGroup
                int selectedEW = lonEwGroup.getCheckedRadioButtonId();
                View radioButtonEW = lonEwGroup.findViewById(selectedEW);
                int indexEW = lonEwGroup.indexOfChild(radioButtonEW);
                RadioButton btnEW = (RadioButton) lonEwGroup.getChildAt(indexEW);
                String selectionEW = btnEW.getText().toString();

                // Build the coordinates

                double latitude = GeoMath.convertLatitudeDegMinToDecimal(numberPickerLatDeg.getValue(),
                        numberPickerLatMin.getValue(), numberPickerLatMinDec.getValue(), selectionNS);
                double longitude = GeoMath.convertLongitudeDegMinToDecimal(numberPickerLonDeg.getValue(),
                        numberPickerLonMin.getValue(), numberPickerLonMinDec.getValue(), selectionEW);
                // The degree pickers reach 90 and 180 while the minute pickers still allow nonzero
                // values, so the result is bounded here. For example, a latitude above 90 becomes
                // 90 and one below -90 becomes -90.
                latitude = Math.max(-90, Math.min(90, latitude));
                longitude = Math.max(-180, Math.min(180, longitude));

                // The in-memory zone is updated before the write is attempted. If the write then
                // fails, the zone holds the new values but the file does not.
                noGoZone.getPolygons().get(0).getPoints().get(pointId).setLatitude(latitude);
                noGoZone.getPolygons().get(0).getPoints().get(pointId).setLongitude(longitude);

                // If pointId = 0, the last point of the polygon gets
                // the same values
                if (pointId == 0) {
                    // Point 0 and the last point share one position, which closes the ring. With 5
                    // stored points, lastPointId is 4 and receives the new values. The > 0 check
                    // skips this step for a one-point list, where the last point is point 0
                    // itself.
                    int lastPointId = noGoZone.getPolygons().get(0).getPoints().size() - 1;
                    if (lastPointId > 0) {
                        noGoZone.getPolygons().get(0).getPoints().get(lastPointId).setLatitude(latitude);
                        noGoZone.getPolygons().get(0).getPoints().get(lastPointId).setLongitude(longitude);
                    }
                }

                // Write file
                File fileOut = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
                try {
                    // The complete zone, with every polygon, is written to the same path it was
                    // read from.
                    NoGoZoneKmlFileWriter.writeKmlNoGoZoneFile(noGoZone, fileOut);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException: " + e.getMessage(), e);
                    logger.error("NoGoZonePointEditActivity onCreate ExcIOExceptioneption: "
                            + e.getMessage());
                    Toast.makeText(getApplicationContext(), "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    // Returning here skips finish(), so the editor stays open with the entered
                    // values after a failed write.
                    return;
                }

                finish();
            }
        });

        buttonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A point is removed only when more than 4 are stored, so at least 3 vertices and
                // the closing point remain afterwards.
                if (noGoZone.getPolygons().get(0).getPoints().size() > 4) {
                    // The point is removed from the in-memory polygon first, and then the whole
                    // zone is written out.
                    noGoZone.getPolygons().get(0).removePoint(pointId);
                    // Write file
                    File fileOut = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/"
                            + kmlFileName);
                    try {
                        NoGoZoneKmlFileWriter.writeKmlNoGoZoneFile(noGoZone, fileOut);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "IOException: " + e.getMessage(), e);
                        logger.error("NoGoZonePointEditActivity onCreate ExcIOExceptioneption: "
                                + e.getMessage());
                        Toast.makeText(getApplicationContext(), "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {// Put a message saying that a nogozone zone must have at
                        // least 3 points
                    final Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.nogozone_point_editor_message_need_3_points), Toast.LENGTH_SHORT);
                    // The message appears at the bottom centre of the screen.
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                    toast.show();

                }
                // finish() runs on every branch, so the editor closes after a delete, after a
                // failed write, and after the too-few-points message.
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
