/*
 * Edits one point of the first polygon of a no-go zone stored as a KML file. onCreate takes the
 * point index and file name from the intent extras and loads the zone through
 * NoGoZoneKmlFileReader. It then fills the degree and decimal pickers and the hemisphere radio
 * buttons from that point. Activate writes the new position back into the in-memory zone and
 * rewrites the whole file with NoGoZoneKmlFileWriter. Delete removes the point when enough remain
 * and rewrites the file. Cancel closes without writing, so nothing reaches disk except through
 * those two writes.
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

public class NoGoZonePointEditActivityDD extends BaseActivity {

	public int pointIndex;
	public NoGoZone zone;
	public String kmlDirectory;
	public String kmlFileName;
	public String unitFormat;
	
	public Logger logger = Logger.getLogger(NoGoZonePointEditActivityDD.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nogozone_point_editor_dd);
		
		Bundle bundle = getIntent().getExtras();
		// Zero-based index into the first polygon's points; it is shown to the user 1-based.
		pointIndex = bundle.getInt("pointId");
		kmlFileName = bundle.getString("kmlFileName");
		
		kmlDirectory = getString(R.string.nogozone_parameters_default_nogozone_kml_directory);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		unitFormat = settings.getString("unit_coordinates", "ddm");
		
		// Input is done with pickers and radio buttons, so the soft keyboard is kept hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Set text corresponding to Id
		TextView txtPointName = (TextView) findViewById(R.id.textViewPointName);
		txtPointName.setText(getString(R.string.nogozone_editor_text_point) + "_" + Integer.toString(pointIndex + 1));


		//edit point lat lon with decimal degrees values
		NumberPicker npLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
		// None of the picker ranges allow negative values; the sign of each coordinate is carried
		// by the N/S and E/W radio buttons.
		npLatDeg.setMaxValue(89);
		npLatDeg.setMinValue(0);
		
		NumberPicker npLatDec = (NumberPicker) findViewById(R.id.numberPickerLatDec);
		npLatDec.setMaxValue(999);
		npLatDec.setMinValue(0);
		
		NumberPicker npLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
		npLonDeg.setMaxValue(179);
		npLonDeg.setMinValue(0);
		
		NumberPicker npLonDec = (NumberPicker) findViewById(R.id.numberPickerLonDec);
		npLonDec.setMaxValue(999);
		npLonDec.setMinValue(0);

		final RadioGroup rgLatNS = (RadioGroup) findViewById(R.id.radioLatNS);
		final RadioButton rbLatN = (RadioButton) findViewById(R.id.radioLatN);
		final RadioButton rbLatS = (RadioButton) findViewById(R.id.radioLatS);
		final RadioGroup rgLonEW = (RadioGroup) findViewById(R.id.radioLonEW);
		final RadioButton rbLonE = (RadioButton) findViewById(R.id.radioLonE);
		final RadioButton rbLonW = (RadioButton) findViewById(R.id.radioLonW);
		
		View activateButton = (Button) findViewById(R.id.buttonActivate);
	   	View cancelButton = (Button) findViewById(R.id.buttonCancel);
	   	View deleteButton = (Button) findViewById(R.id.buttonDelete);   
	   	

		// The same base path, directory and file name are rebuilt in each button handler when
		// writing back.
		File kmlGoNoZoneFile = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
	   	
			NoGoZoneKmlFileReader goNoReader = new NoGoZoneKmlFileReader();
			zone = goNoReader.getNoGoZone(kmlGoNoZoneFile);

			// Only the first polygon is edited, matching the writer, which writes only the first
			// polygon.
			NoGoZone.NoGoZonePolygon polygon = zone.getPolygons().get(0);
			NoGoZone.NoGoZoneCoordinate gpsPos = polygon.getPoints().get(pointIndex);

			npLatDeg.setValue(GeoMath.getCoordDecDeg(gpsPos.getLatitude()));
			npLatDec.setValue(GeoMath.getCoordDecDec(gpsPos.getLatitude()));
			// A latitude of exactly 0 selects S, and a longitude of exactly 0 selects W.
			if (gpsPos.getLatitude() > 0){
				rbLatN.setChecked(true);
			} else {
				rbLatS.setChecked(true);
			}
			npLonDeg.setValue(GeoMath.getCoordDecDeg(gpsPos.getLongitude()));
			npLonDec.setValue(GeoMath.getCoordDecDec(gpsPos.getLongitude()));
			if (gpsPos.getLongitude() > 0){
				rbLonE.setChecked(true);
			} else {
				rbLonW.setChecked(true);
			}

			activateButton.setOnClickListener(new OnClickListener() {			
				public void onClick(View view) {
					double latDec;
					double lonDec;
					int idSelected;
					int i;
					RadioButton rb;
					
					// The checked radio button's label text is what GeoMath receives as the
					// hemisphere, so the layout's labels determine the sign of the result.
					idSelected = rgLatNS.getCheckedRadioButtonId();
					rb = (RadioButton) rgLatNS.findViewById(idSelected);
					i = rgLatNS.indexOfChild(rb);
					RadioButton rbLatNS = (RadioButton) rgLatNS.getChildAt(i);
					String latNS = rbLatNS.getText().toString();
					
					idSelected = rgLonEW.getCheckedRadioButtonId();
					rb = (RadioButton) rgLonEW.findViewById(idSelected);
					i = rgLonEW.indexOfChild(rb);
					RadioButton rbLonEW = (RadioButton) rgLonEW.getChildAt(i);
					String lonEW = rbLonEW.getText().toString();
					
					
					
					latDec = GeoMath.convertLatitudeDegDecimalToDecimal(npLatDeg.getValue(), npLatDec.getValue(), latNS);
					lonDec = GeoMath.convertLongitudeDegDecimalToDecimal(npLonDeg.getValue(),npLonDec.getValue(), lonEW);
					
				
					// Changes go into the in-memory zone first; the file is updated only by the
					// write below.
					polygon.getPoints().get(pointIndex).setLatitude(latDec);
					polygon.getPoints().get(pointIndex).setLongitude(lonDec);
					// the closing point of the ring mirrors the first point
					if ((pointIndex == 0)&&(zone.getPolygons().get(0).getPoints().size() > 1)){
						polygon.getPoints().get(polygon.getPoints().size()-1).setLatitude(latDec);
						polygon.getPoints().get(polygon.getPoints().size()-1).setLongitude(lonDec);
					}
					

					// The whole zone is rewritten over the file. If an IOException occurs it is
					// shown and the editor stays open.
					File kmlGoNoZoneFile = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
					try {
						NoGoZoneKmlFileWriter.writeKmlNoGoZoneFile(zone, kmlGoNoZoneFile);
					} catch (IOException e) {					
						Log.e("com.sailgrib.NoGoZonePointEditActivity","IOException: "+e.getMessage(),e);	
						logger.error("NoGoZonePointEditActivity onCreate ExcIOExceptioneption: "+e.getMessage());
						Toast.makeText(getApplicationContext(), "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
						return;
					}
					
					// Reached only after a successful write; on failure the return above keeps the
					// editor open.
					NoGoZonePointEditActivityDD.this.finish();
				}
				
			});


			// insist on at least 3 points in a polygon, plus the closing point
			deleteButton.setOnClickListener(new OnClickListener() {			
				public void onClick(View view) {	
					// More than 4 points means at least 4 remain after removal: 5 points (4
					// corners plus the closing point) may drop to 4, while 4 points are refused
					// with a toast.
					if (zone.getPolygons().get(0).getPoints().size() > 4) {
						polygon.removePoint(pointIndex);					
						// Keeps the polygon's stored point count in step with its list after the
						// removal.
						polygon.setNumberOfPoints(polygon.getPoints().size());
						File kmlGoNoZoneFile = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
						try {
							NoGoZoneKmlFileWriter.writeKmlNoGoZoneFile(zone, kmlGoNoZoneFile);
						} catch (IOException e) {					
							Log.e("com.sailgrib.NoGoZonePointEditActivity","IOException: "+e.getMessage(),e);		
							logger.error("NoGoZonePointEditActivity onCreate ExcIOExceptioneption: "+e.getMessage());
							// After a failed write the activity still closes below, and the
							// removal exists only in memory.
							Toast.makeText(getApplicationContext(), "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast oToast = Toast.makeText(getApplicationContext(), getString(R.string.nogozone_point_editor_message_need_3_points), Toast.LENGTH_SHORT);
						oToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 00);
						oToast.show();
					}	

					// Reached after a deletion, a failed write or a refusal alike, so the editor
					// always closes here.
					NoGoZonePointEditActivityDD.this.finish();
				}
			});

	

	   	cancelButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View view) {		

				// Closes without writing, so the file keeps its previous contents.
				NoGoZonePointEditActivityDD.this.finish();
			}
		});
	   	
	}
	

	

}
