/*
 * Shows an editor screen for a single beacon whose position is entered as degrees, minutes and
 * seconds with a hemisphere choice. onCreate picks one of three starting cases from the intent
 * extras: a new beacon at given coordinates, a new beacon named after the current time, or an
 * existing beacon loaded from DB_Beacons. It then fills the text fields, image spinner, pickers
 * and radio buttons, and attaches click handlers. Saving inserts or updates the beacon, delete
 * asks for confirmation first, and every path that completes ends the activity with finish().
 */
package com.valtarel.beacon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.valtarel.R;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.GeoMath;
import com.valtarel.util.SpinnerBeaconAdapter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class BeaconEditActivityDMS extends BaseActivity {
	public DB_Beacons beaconDb;
	public int beaconId;
	public Beacon beacon;
	public double latitude;
	public double longitude;
	public String imageFilename;
	public String imageName;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.beacon_editor_dms);
		// The extras bundle must be present and carry "beaconId". A value of -1 marks a beacon
		// that does not exist in the database yet.
		beaconId = getIntent().getExtras().getInt("beaconId");

		beaconDb = new DB_Beacons(this);

		boolean atMyLocation = getIntent().getExtras().getBoolean( "atMyLocation", false);

		if (beaconId == -1) {
			if (!atMyLocation) {
				latitude = getIntent().getExtras().getDouble("latitude");
				longitude = getIntent().getExtras().getDouble("longitude");
				beacon = new Beacon(latitude, longitude);
			} else  {
				SimpleDateFormat fmt = new SimpleDateFormat("MMdd_HHmmss");
				fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				Calendar c = Calendar.getInstance();
				String name = "position_" + fmt.format(c.getTime());

				latitude = getIntent().getExtras().getDouble("latitude");
				longitude = getIntent().getExtras().getDouble("longitude");

				// Beacons created at the current location start with the blue boat image. That is
				// why imageName is derived here, so the spinner can preselect it further down.
				beacon = new Beacon(name, latitude, longitude, "beacon_other_boat_blue.png");
				imageFilename = beacon.getImage_filename();
				// Strips the extension from the stored filename, for example
				// "beacon_other_boat_blue.png" gives "beacon_other_boat_blue". The filename must
				// contain a '.' for this to work.
				imageName = imageFilename.substring(0, beacon.getImage_filename().lastIndexOf('.'));	
			}
		} else {		
			beacon = beaconDb.getBeacon(beaconId);

			latitude = beacon.getLatitude();
			longitude = beacon.getLongitude();

			imageFilename = beacon.getImage_filename();
			imageName = imageFilename.substring(0, beacon.getImage_filename().lastIndexOf('.'));			
		}


		// Keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final EditText beaconName = (EditText) findViewById(R.id.editTextBeaconName);
		beaconName.setText(beacon.getName());

		final EditText beaconComment = (EditText) findViewById(R.id.editTextBeaconComment);
		beaconComment.setText(beacon.getComment());

		final EditText beaconLight = (EditText) findViewById(R.id.editTextBeaconLight);
		beaconLight.setText(beacon.getLight());

		// This array is index-aligned with beaconImageIds and with the beacon_description string
		// array. A spinner position picks the entry at the same index in all three, so any
		// insertion or reordering must be applied to each of them.
		final String[] beaconImageNames = {
				"beacon_cardinal_east",
				"beacon_cardinal_north",
				"beacon_cardinal_south",
				"beacon_cardinal_west",
				"beacon_lighthouse_1",
				"beacon_lighthouse_2",
				"beacon_lighthouse_3",
				"beacon_mark_channel_port",
				"beacon_mark_channel_starboard",
				"beacon_mark_isolated_danger",
				"beacon_mark_lateral_port",
				"beacon_mark_lateral_starboard",
				"beacon_mark_safe_water",
				"beacon_mark_special",
				"beacon_other_anchor",
				"beacon_other_antenna",
				"beacon_other_boat_blue",
				"beacon_other_boat_green",
				"beacon_other_boat_red",
				"beacon_other_boat_yellow",
				"beacon_other_form_circle",
				"beacon_other_form_square",
				"beacon_other_form_star",
				"beacon_other_form_triangle",
				"beacon_other_fort",
				"beacon_other_house",
				"beacon_other_mob",
				"beacon_other_rock",
				"beacon_other_wreck",
				"beacon_regatta_cylinder_orange",
				"beacon_regatta_cylinder_red",
				"beacon_regatta_cylinder_yellow",
				"beacon_regatta_tetra_orange",
				"beacon_regatta_tetra_red",
				"beacon_regatta_tetra_yellow",
				"beacon_regatta_yellow_1",
				"beacon_regatta_yellow_2",
				"beacon_regatta_yellow_3",
				"beacon_target" };

		final Integer[] beaconImageIds = {
				R.drawable.beacon_cardinal_east,
				R.drawable.beacon_cardinal_north,
				R.drawable.beacon_cardinal_south,
				R.drawable.beacon_cardinal_west,
				R.drawable.beacon_lighthouse_1,
				R.drawable.beacon_lighthouse_2,
				R.drawable.beacon_lighthouse_3,
				R.drawable.beacon_mark_channel_port,
				R.drawable.beacon_mark_channel_starboard,
				R.drawable.beacon_mark_isolated_danger,
				R.drawable.beacon_mark_lateral_port,
				R.drawable.beacon_mark_lateral_starboard,
				R.drawable.beacon_mark_safe_water,
				R.drawable.beacon_mark_special,
				R.drawable.beacon_other_anchor,
				R.drawable.beacon_other_antenna,
				R.drawable.beacon_other_boat_blue,
				R.drawable.beacon_other_boat_green,
				R.drawable.beacon_other_boat_red,
				R.drawable.beacon_other_boat_yellow,
				R.drawable.beacon_other_form_circle,
				R.drawable.beacon_other_form_square,
				R.drawable.beacon_other_form_star,
				R.drawable.beacon_other_form_triangle,
				R.drawable.beacon_other_fort,
				R.drawable.beacon_other_house,
				R.drawable.beacon_other_mob,
				R.drawable.beacon_other_rock,
				R.drawable.beacon_other_wreck,
				R.drawable.beacon_regatta_cylinder_orange,
				R.drawable.beacon_regatta_cylinder_red,
				R.drawable.beacon_regatta_cylinder_yellow,
				R.drawable.beacon_regatta_tetra_orange,
				R.drawable.beacon_regatta_tetra_red,
				R.drawable.beacon_regatta_tetra_yellow,
				R.drawable.beacon_regatta_yellow_1,
				R.drawable.beacon_regatta_yellow_2,
				R.drawable.beacon_regatta_yellow_3,
				R.drawable.beacon_target};		

		String[] beaconImageDescriptions = getResources().getStringArray( R.array.beacon_description);

		Spinner imageSpinner = (Spinner) findViewById(R.id.spinnerBeaconImage);
		// The adapter gets the descriptions and drawable ids, so the spinner shows icons with
		// text. The save handler maps the chosen position back through beaconImageNames.
		SpinnerBeaconAdapter adapter = new SpinnerBeaconAdapter(this,R.layout.spinner_beacon_value, beaconImageDescriptions, beaconImageIds);
		imageSpinner.setAdapter(adapter);


		// A new beacon at given coordinates has no image yet, so the first entry is preselected.
		// In the other cases the spinner position is found by looking up the stored image name,
		// without extension, in beaconImageNames.
		if ((beaconId == -1) && (!atMyLocation)) {
			imageSpinner.setSelection(0);
		}	else  {

			List<String> beaconImageList = Arrays.asList(beaconImageNames);

			imageSpinner.setSelection(beaconImageList.indexOf(imageName));
		}


		final NumberPicker latDegPicker = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
		// The pickers hold only magnitudes: latitude degrees 0 to 89 and longitude degrees 0 to
		// 179. The sign comes from the N/S and E/W radio buttons.
		latDegPicker.setMaxValue(89);
		latDegPicker.setMinValue(0);
		latDegPicker.setFormatter(TWO_DIGIT_FORMATTER);

		final NumberPicker latMinPicker = (NumberPicker) findViewById(R.id.numberPickerLatMin);
		latMinPicker.setMaxValue(59);
		latMinPicker.setMinValue(0);
		latMinPicker.setFormatter(TWO_DIGIT_FORMATTER);		

		final NumberPicker latSecPicker = (NumberPicker) findViewById(R.id.numberPickerLatSec);
		latSecPicker.setMaxValue(59);
		latSecPicker.setMinValue(0);
		latSecPicker.setFormatter(TWO_DIGIT_FORMATTER);	

		final NumberPicker lonDegPicker = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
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


		final RadioGroup latNSGroup = (RadioGroup) findViewById(R.id.radioLatNS);
		final RadioButton latNRadio = (RadioButton) findViewById(R.id.radioLatN);
		final RadioButton latSRadio = (RadioButton) findViewById(R.id.radioLatS);


		final RadioGroup lonEWGroup = (RadioGroup) findViewById(R.id.radioLonEW);
		final RadioButton lonERadio = (RadioButton) findViewById(R.id.radioLonE);
		final RadioButton lonWRadio = (RadioButton) findViewById(R.id.radioLonW);

		final Button buttonActivate = (Button) findViewById(R.id.buttonActivate);
		final Button buttonDelete = (Button) findViewById(R.id.buttonDelete);		
		final Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

		final EditText beaconCommentRef = beaconComment;
		final EditText beaconLightRef = beaconLight;
		final Spinner imageSpinnerRef = imageSpinner;
		final String[] beaconImageNamesRef = beaconImageNames;

		// The GeoMath helpers split the decimal coordinate into whole degrees, minutes and seconds
		// for the pickers.
		int latDeg = GeoMath.getCoordDecDeg(latitude);
		int latMin = GeoMath.getCoordDecMin(latitude);
		int latSec = GeoMath.getCoordDecSec(latitude);
		latDegPicker.setValue(latDeg);
		latMinPicker.setValue(latMin);
		latSecPicker.setValue(latSec);


		// Only a strictly positive value selects North. A latitude of exactly 0 shows as South,
		// and likewise a longitude of 0 shows as West.
		if (latitude > 0)
			latNRadio.setChecked(true);
		else
			latSRadio.setChecked(true);



		int lonDeg = GeoMath.getCoordDecDeg(longitude);
		int lonMin = GeoMath.getCoordDecMin(longitude);
		int lonSec = GeoMath.getCoordDecSec(longitude);
		lonDegPicker.setValue(lonDeg);
		lonMinPicker.setValue(lonMin);
		lonSecPicker.setValue(lonSec);					

		if (longitude > 0)
			lonERadio.setChecked(true);
		else
			lonWRadio.setChecked(true);		


		// Saving reads the checked hemisphere buttons and the six pickers and converts them back
		// to decimal degrees. The local latitude and longitude shadow the fields, so the fields
		// keep the values loaded when the screen opened.
		buttonActivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				double latitude, longitude;
				int selectedId, radioButtonId;
				View radioButton;
				String latHemi, lonHemi;

				// find out which NS radio button is checked
				selectedId = latNSGroup.getCheckedRadioButtonId();
				// find the radiobutton by returned id
				radioButton = latNSGroup.findViewById(selectedId);
				// Both groups always have a checked button, because onCreate checks one in each.
				// The button's visible text is what gets passed to the GeoMath converters as the
				// hemisphere.
				radioButtonId = latNSGroup.indexOfChild(radioButton);
				RadioButton selectedButton = (RadioButton) latNSGroup.getChildAt(radioButtonId);			    
				latHemi = selectedButton.getText().toString();

				// find out which EW radio button is checked
				selectedId = lonEWGroup.getCheckedRadioButtonId();
				// find the radiobutton by returned id
				radioButton = lonEWGroup.findViewById(selectedId);
				radioButtonId = lonEWGroup.indexOfChild(radioButton);
				selectedButton = (RadioButton) lonEWGroup.getChildAt(radioButtonId);			    
				lonHemi = selectedButton.getText().toString();

				// The converters receive the picker values plus the hemisphere text and return the
				// signed decimal coordinate that is stored below.
				latitude = GeoMath.convertLatitudeDegMinSecToDecimal(latDegPicker.getValue(), latMinPicker.getValue(), latSecPicker.getValue(), latHemi);
				longitude = GeoMath.convertLongitudeDegMinSecToDecimal(lonDegPicker.getValue(), lonMinPicker.getValue(), lonSecPicker.getValue(), lonHemi);

				// if waypoint name is empty, replace it by current datetime
				if (beaconName.getText().toString().length() == 0) {
					SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
					fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
					Calendar c = Calendar.getInstance();
					String name = fmt.format(c.getTime());
					beaconName.setText( "WP_" + name);						
				}

				// A new beacon, including one created at the current location, is filled in memory
				// and inserted once. An existing beacon is updated field by field by id through
				// five separate database calls.
				if (beaconId == -1) {
					beacon.setName(beaconName.getText().toString());
					beacon.setComment(beaconCommentRef.getText().toString());
					beacon.setLight(beaconLightRef.getText().toString());
					beacon.setLatitude(latitude);
					beacon.setLongitude(longitude);					
					// The spinner position indexes beaconImageNames, and ".png" is added back to
					// rebuild the stored filename.
					String image_filename = beaconImageNamesRef[imageSpinnerRef.getSelectedItemPosition()] + ".png";
					beacon.setImage_filename(image_filename);

					beaconDb.insertBeacon(beacon);					
				} else {        		  
					beaconDb.updateBeaconName(beaconId, beaconName.getText().toString());
					beaconDb.updateBeaconComment(beaconId, beaconCommentRef.getText().toString());
					beaconDb.updateBeaconLight(beaconId, beaconLightRef.getText().toString());	
					beaconDb.updateBeaconLocation(beaconId, latitude, longitude);										
					String image_filename = beaconImageNamesRef[imageSpinnerRef.getSelectedItemPosition()] + ".png";
					beaconDb.updateBeaconImageFilename(beaconId, image_filename);
				}

				// The activity closes after either save branch, returning to the screen that
				// started it.
				finish();
			}
		});	

		// Deleting asks for confirmation first, and the beacon is removed by id only when the
		// positive button is chosen.
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//prompt user to confirm beacon delete
				AlertDialog ad = new AlertDialog.Builder(BeaconEditActivityDMS.this)
				.setTitle(getString(R.string.beacon_delete_dialog_title))
				.setMessage(getString(R.string.beacon_delete_dialog_message))

				.setNegativeButton(getString(R.string.beacon_delete_dialog_negative), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						// Choosing the negative button only closes the dialog and keeps the
						// editor open.
						di.dismiss();
					}
				})

				.setPositiveButton(getString(R.string.beacon_delete_dialog_positive), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						//call deleteLocation method
						beaconDb.deleteLocation(beaconId);
						// Closing right after the delete prevents the editor from staying open on
						// a beacon that no longer exists.
						finish();
					}
				})			    
				.show();    

			}
		});		

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	/**
	 * Pads picker values to two digits, so 7 is shown as "07". It is used for latitude degrees and
	 * for all minute and second pickers.
	 */
	public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}
	};

	/**
	 * Pads longitude degrees to three digits, so 7 is shown as "007" and 120 as "120", matching
	 * the 0 to 179 range.
	 */
	public static final NumberPicker.Formatter THREE_DIGIT_FORMATTER = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return String.format("%03d", value);
		}
	};

}
