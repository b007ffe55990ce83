/*
 * Shows and edits one point of a slow zone's first polygon, entered as degrees plus a 0–999
 * decimal part with N/S and E/W radio buttons. onCreate loads the zone from its KML file, selected
 * by the extras pointId and kmlFileName, and fills the pickers and radio buttons from the stored
 * point. The save button converts the picker values back to signed decimal degrees and writes the
 * whole zone back to the same file. The delete button removes the point, and the cancel button
 * closes without writing. All changes are made to the in-memory SlowZone first, then saved through
 * SlowZoneKmlFileWriter.
 */
package com.valtarel.slow_zone;

import android.content.SharedPreferences;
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

public class SlowZonePointEditActivityDD extends BaseActivity  {

    private static final String TAG = "SlowZonePointEditActivityDD";
    /**
     * log4j logger used alongside android.util.Log for write failures.
     */
    private Logger logger = Logger.getLogger(com.valtarel.slow_zone.SlowZonePointEditActivityDD.class);
    public String kmlFileName;
    public SlowZone slowZone;
    public int pointId;
    public String kmlDirectory;
    public String unitCoordinates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slowzone_point_editor_dd);

        // Zero-based index into the points of polygon 0. The label shows it one-based, so pointId
        // 0 appears as point 1.
        pointId = getIntent().getExtras().getInt("pointId");
        kmlFileName = getIntent().getExtras().getString("kmlFileName");
        // The KML directory name comes from a string resource and is resolved under the app base
        // path.
        kmlDirectory = getString(R.string.slowzone_parameters_default_slowzone_kml_directory);
        final SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
        unitCoordinates = options.getString("unit_coordinates", "ddm");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView textViewPointName = (TextView) findViewById(R.id.textViewPointName);
        textViewPointName.setText(getString(R.string.slowzone_editor_text_point) + "_" + Integer.toString(pointId + 1));

        // Setup LatDeg NumberPicker
        final NumberPicker latDegPicker = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
        // Degree pickers allow 0 to 89 for latitude and 0 to 179 for longitude. The sign is
        // carried by the radio buttons, not the picker.
        latDegPicker.setMaxValue(89);
        latDegPicker.setMinValue(0);
        // Setup LatDec NumberPicker
        final NumberPicker latDecPicker = (NumberPicker) findViewById(R.id.numberPickerLatDec);
        latDecPicker.setMaxValue(999);
        latDecPicker.setMinValue(0);
        // Setup LonDeg NumberPicker
        final NumberPicker lonDegPicker = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
        lonDegPicker.setMaxValue(179);
        lonDegPicker.setMinValue(0);
        // Setup LonDec NumberPicker
        final NumberPicker lonDecPicker = (NumberPicker) findViewById(R.id.numberPickerLonDec);
        lonDecPicker.setMaxValue(999);
        lonDecPicker.setMinValue(0);

        final RadioGroup latNsGroup = (RadioGroup) findViewById(R.id.radioLatNS);
        final RadioButton radioLatN = (RadioButton) findViewById(R.id.radioLatN);
        final RadioButton radioLatS = (RadioButton) findViewById(R.id.radioLatS);
        final RadioGroup lonEwGroup = (RadioGroup) findViewById(R.id.radioLonEW);
        final RadioButton radioLonE = (RadioButton) findViewById(R.id.radioLonE);
        final RadioButton radioLonW = (RadioButton) findViewById(R.id.radioLonW);

        Button buttonActivate = (Button) findViewById(R.id.buttonActivate);
        Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

        // Path is base path / directory / file name, and the same path is rebuilt for every save.
        File kmlFile = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
        SlowZoneKmlFileReader kmlReader = new SlowZoneKmlFileReader();
        slowZone = kmlReader.getSlowZone(kmlFile);
        // Only the first polygon of the zone is edited.
        SlowZone.Polygon p = slowZone.getPolygons().get(0);
        final SlowZone.Point2 point2 = p.getPoints().get(pointId);
        latDegPicker.setValue(GeoMath.getCoordDecDeg(point2.getLatitude()));
        latDecPicker.setValue(GeoMath.getCoordDecDec(point2.getLatitude()));
        // Hemisphere comes from the sign, so a latitude of exactly 0 selects S and a longitude of
        // exactly 0 selects W.
        if (point2.getLatitude() > 0) {
            radioLatN.setChecked(true);
        } else {
            radioLatS.setChecked(true);
        }
        lonDegPicker.setValue(GeoMath.getCoordDecDeg(point2.getLongitude()));
        lonDecPicker.setValue(GeoMath.getCoordDecDec(point2.getLongitude()));
        if (point2.getLongitude() > 0) {
            radioLonE.setChecked(true);
        } else {
            radioLonW.setChecked(true);
        }

        // Saves the edited point. If the write fails it returns before finish, so the screen stays
        // open.
        buttonActivate.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // retrieve LatNS value
                // get selected radio button from radioGroup
                int selectedLatNS = latNsGroup.getCheckedRadioButtonId();

                // find the radiobutton by returned id
                View radioButtonLatNS = latNsGroup.findViewById(selectedLatNS);

                // Looks up the checked button through its index; its label text is passed to
                // GeoMath as the hemisphere.
                int idxNS = latNsGroup.indexOfChild(radioButtonLatNS);
                // Casting a Child at position of index as a RadioButton
                RadioButton r = (RadioButton) latNsGroup.getChildAt(idxNS);

                String selectedTextNS = r.getText().toString();

                // get selected radio button from radioGroup
                int selectedLonEW = lonEwGroup.getCheckedRadioButtonId();

                // find the radiobutton by returned id
                View radioButtonLonEW = lonEwGroup.findViewById(selectedLonEW);

                int idxEW = lonEwGroup.indexOfChild(radioButtonLonEW);
                // Casting a Child at position of index as a RadioButton
                RadioButton r2 = (RadioButton) lonEwGroup.getChildAt(idxEW);

                String selectedTextEW = r2.getText().toString();

                // should update point with new values
                double coordinateLatDeg = GeoMath.convertLatitudeDegDecimalToDecimal(latDegPicker.getValue(), latDecPicker.getValue(), selectedTextNS);
                double coordinateLonDeg = GeoMath.convertLongitudeDegDecimalToDecimal(lonDegPicker.getValue(), lonDecPicker.getValue(), selectedTextEW);
                slowZone.getPolygons().get(0).getPoints().get(pointId).setLatitude(coordinateLatDeg);
                slowZone.getPolygons().get(0).getPoints().get(pointId).setLongitude(coordinateLonDeg);
                // the first point also updates the last point, which closes the slow zone
                if (pointId == 0) {
                    int lastPosition =  slowZone.getPolygons().get(0).getPoints().size() - 1;
                    if (lastPosition > 0) {
                        slowZone.getPolygons().get(0).getPoints().get(lastPosition).setLatitude(coordinateLatDeg);
                        slowZone.getPolygons().get(0).getPoints().get(lastPosition).setLongitude(coordinateLonDeg);
                    }
                }
                // save zone
                File kmlFile = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
                try {
                    // If the write fails, the error is logged and shown, and the screen stays open
                    // so the save can be tried again.
                    SlowZoneKmlFileWriter.writeKmlSlowZoneFile(slowZone, kmlFile);
                }  catch (IOException e) {
                    Log.e(TAG, "IOException: " + e.getMessage(), e);
                    logger.error("SlowZonePointEditActivity onCreate ExcIOExceptioneption: " + e.getMessage());
                    Toast.makeText(getApplicationContext(), "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }

                // Reached only after a successful write.
                finish();
            }
        });

        // Deletes the point and saves. The screen closes in every case, including a refused delete
        // or a failed write.
        buttonDelete.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // should delete point if size >4
                int size =  slowZone.getPolygons().get(0).getPoints().size();
                // Deletion is allowed only while more than four points (three vertices plus the
                // closing point) are stored; otherwise a toast is shown and the file is untouched.
                if (size > 4) {
                    // Removing the point also updates the polygon's stored point count, so the two
                    // stay in step in the file written below.
                    slowZone.getPolygons().get(0).removePoint(pointId);
                    slowZone.getPolygons().get(0).setNumberOfPoints(slowZone.getPolygons().get(0).getPoints().size());
                    // save zone
                    File kmlFile = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
                    try {
                        SlowZoneKmlFileWriter.writeKmlSlowZoneFile(slowZone, kmlFile);
                    }  catch (IOException e) {
                        Log.e(TAG, "IOException: " + e.getMessage(), e);
                        logger.error("SlowZonePointEditActivity onCreate ExcIOExceptioneption: " + e.getMessage());
                        Toast.makeText(getApplicationContext(), "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.slowzone_point_editor_message_need_3_points), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
                finish();
            }

        });

        // Closes without writing, so edits made in the pickers are dropped.
        buttonCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
                public void onClick(View v) {
                    finish();
                }
            });
    }
}
