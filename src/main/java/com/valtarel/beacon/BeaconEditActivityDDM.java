/*
 * Android screen that creates, edits or deletes one beacon stored through DB_Beacons, with its
 * position entered as degrees, minutes and three extra minute digits. onCreate reads the intent
 * extras and either builds a new Beacon or loads the existing one by id, then fills the text
 * fields, the image spinner, six number pickers and the hemisphere radio buttons. The activate
 * button reads these views back, converts them to decimal degrees through GeoMath, and then
 * inserts or updates before closing. Delete asks for confirmation before removing by id, and
 * cancel closes without writing.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class BeaconEditActivityDDM extends BaseActivity {


	/**
	 * Beacon being edited; for a new beacon it is filled from the views and inserted on activate,
	 * while for an existing one it only supplies the initial values and saving goes straight to
	 * the database by id.
	 */
	public Beacon beacon;
	/**
	 * Full image file name with extension; it stays null for a new beacon placed at a given point
	 * without atMyLocation.
	 */
	public String imageFilename;
	/**
	 * Image file name with its extension cut off at the last dot, e.g. beacon_other_boat_blue.png
	 * gives beacon_other_boat_blue, used to find the matching spinner entry.
	 */
	public String imageName;
	/**
	 * Decimal-degree position used only to preset the pickers; the activate handler works on its
	 * own local latitude and longitude and never writes back here.
	 */
	public double latitude;
	public double longitude;
	public int beaconId; // beaconId = -1 means a new location
	/**
	 * Created per activity in onCreate and used by every save and delete path below.
	 */
	public DB_Beacons beaconDb;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.beacon_editor_ddm);

		// Bundle.getInt returns 0 for a missing key, so the caller must always pass beaconId and
		// use -1 to mean a new beacon.
		beaconId = this.getIntent().getExtras().getInt("beaconId");
		beaconDb = new DB_Beacons(this);

		// Only matters when beaconId is -1; it picks a generated name and the blue boat icon
		// instead of a blank beacon.
		boolean AtMyLocation = this.getIntent().getExtras().getBoolean("atMyLocation",false);

		if(beaconId == -1) {
			if(!AtMyLocation) {
				latitude = this.getIntent().getExtras().getDouble("latitude");
				longitude = this.getIntent().getExtras().getDouble("longitude");
				beacon = new Beacon(latitude, longitude);
			}else {
				// Name is month, day, hours, minutes and seconds in UTC with no year, so two
				// positions saved in the same second get the same name.
				DateFormat formatter = new SimpleDateFormat("MMdd_HHmmss");
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				String name = "position_" + formatter.format(Calendar.getInstance().getTime());

				latitude = this.getIntent().getExtras().getDouble("latitude");
				longitude = this.getIntent().getExtras().getDouble("longitude");
				beacon = new Beacon(name, latitude, longitude, "beacon_other_boat_blue.png");
				imageFilename = beacon.getImage_filename();
				// The stored file name must contain a dot, otherwise lastIndexOf returns -1 and
				// substring throws.
				imageName = beacon.getImage_filename().substring(0, beacon.getImage_filename().lastIndexOf('.'));
			}
		} else {
			// The loaded beacon supplies the position and image, so the id must exist in the
			// database.
			beacon = beaconDb.getBeacon(beaconId);
			latitude = beacon.getLatitude();
			longitude = beacon.getLongitude();
			imageFilename = beacon.getImage_filename();
			imageName = beacon.getImage_filename().substring(0, beacon.getImage_filename().lastIndexOf('.'));
		}

		// Keeps the soft keyboard closed when the screen opens, since most input comes from
		// pickers.
		super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final EditText beaconName = (EditText) findViewById(R.id.editTextBeaconName);
		beaconName.setText(beacon.getName());

		final EditText beaconComment = (EditText) findViewById(R.id.editTextBeaconComment);
		beaconComment.setText(beacon.getComment());

		final EditText beaconLight = (EditText) findViewById(R.id.editTextBeaconLight);
		beaconLight.setText(beacon.getLight());

		//Beacon image names, in the same order as the drawables below
		final String[] beaconImagesFilenames = {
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
				"beacon_target"
		};


		//Beacon image drawables
		Integer[] beaconImages = {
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
				R.drawable.beacon_target
		};

		// The adapter pairs these descriptions with beaconImages by index, and the selected
		// position is later looked up in beaconImagesFilenames, so all three lists must stay in
		// the same order.
		final String[] beaconImagesDescription = getResources().getStringArray(R.array.beacon_description);

		final Spinner beaconImage = (Spinner) findViewById(R.id.spinnerBeaconImage);

		beaconImage.setAdapter(new SpinnerBeaconAdapter(BeaconEditActivityDDM.this,R.layout.spinner_beacon_value, beaconImagesDescription,beaconImages));



		// A new beacon from a given point starts on the first entry; otherwise the stored image
		// name is searched in beaconImagesFilenames, so an image name missing from that list
		// yields -1.
		if((beaconId == -1) && (!AtMyLocation)) {
			beaconImage.setSelection(0);
		} else {
			beaconImage.setSelection(Arrays.asList(beaconImagesFilenames).indexOf(imageName));
		}

		final NumberPicker pickerLatDeg = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
		// Degrees have no sign; north or south comes from the radio buttons.
		pickerLatDeg.setMaxValue(90);
		pickerLatDeg.setMinValue(0);
		pickerLatDeg.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int i) {
				// Pads to two digits, so 5 shows as 05.
				return String.format("%02d", i);
			}
		});

		final NumberPicker pickerLatMin = (NumberPicker) findViewById(R.id.numberPickerLatMin);
		// Minutes range is 0 to 60 inclusive.
		pickerLatMin.setMaxValue(60);
		pickerLatMin.setMinValue(0);
		pickerLatMin.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int i) {
				return String.format("%02d", i);
			}
		});

		final NumberPicker pickerLatMinDec = (NumberPicker) findViewById(R.id.numberPickerLatMinDec);
		// Third picker holds three digits shown zero-padded, e.g. 7 as 007.
		pickerLatMinDec.setMaxValue(999);
		pickerLatMinDec.setMinValue(0);
		pickerLatMinDec.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int i) {
				return String.format("%03d", i);
			}
		});

		final NumberPicker pickerLonDeg = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
		// Longitude degrees go up to 180 and show with three digits, e.g. 5 as 005.
		pickerLonDeg.setMaxValue(180);
		pickerLonDeg.setMinValue(0);
		pickerLonDeg.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int i) {
				return String.format("%03d", i);
			}
		});

		final NumberPicker pickerLonMin = (NumberPicker) findViewById(R.id.numberPickerLonMin);
		pickerLonMin.setMaxValue(60);
		pickerLonMin.setMinValue(0);
		pickerLonMin.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int i) {
				return String.format("%02d", i);
			}
		});

		final NumberPicker pickerLonMinDec = (NumberPicker) findViewById(R.id.numberPickerLonMinDec);
		pickerLonMinDec.setMaxValue(999);
		pickerLonMinDec.setMinValue(0);
		pickerLonMinDec.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int i) {
				return String.format("%03d", i);
			}
		});

		final RadioGroup radioGroupLatNS = (RadioGroup) findViewById(R.id.radioLatNS);
		final RadioButton radioLatN = (RadioButton) findViewById(R.id.radioLatN);
		final RadioButton radioLatS = (RadioButton) findViewById(R.id.radioLatS);

		final RadioGroup radioGroupLonEW = (RadioGroup) findViewById(R.id.radioLonEW);
		final RadioButton radioLonE = (RadioButton) findViewById(R.id.radioLonE);
		final RadioButton radioLonW = (RadioButton) findViewById(R.id.radioLonW);

		final Button activate = (Button) findViewById(R.id.buttonActivate);
		final Button delete = (Button) findViewById(R.id.buttonDelete);
		final Button cancel = (Button) findViewById(R.id.buttonCancel);

		//initialise with current location
		pickerLatDeg.setValue(GeoMath.getCoordDecDeg(latitude));
		pickerLatMin.setValue(GeoMath.getCoordDecMin(latitude));
		pickerLatMinDec.setValue(GeoMath.getCoordDecMinDec(latitude));

		// Only strictly positive values select north; a latitude of exactly 0 shows as south.
		if(latitude > 0) {
			radioLatN.setChecked(true);
		} else {
			radioLatS.setChecked(true);
		}

		pickerLonDeg.setValue(GeoMath.getCoordDecDeg(longitude));
		pickerLonMin.setValue(GeoMath.getCoordDecMin(longitude));
		pickerLonMinDec.setValue(GeoMath.getCoordDecMinDec(longitude));


		// Only strictly positive values select east; a longitude of exactly 0 shows as west.
		if(longitude > 0) {
			radioLonE.setChecked(true);
		} else {
			radioLonW.setChecked(true);
		}

		activate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One latitude button is always checked by the setup above, so a checked id is
				// available here.
				int selectedId = radioGroupLatNS.getCheckedRadioButtonId();

				// find the radiobutton by returned id
				View radioButton = radioGroupLatNS.findViewById(selectedId);
				int radioId = radioGroupLatNS.indexOfChild(radioButton);
				RadioButton btn = (RadioButton) radioGroupLatNS.getChildAt(radioId);
				// The button's label text is what GeoMath receives as the hemisphere, so changing
				// the labels in the layout changes the conversion input.
				String latNS = btn.getText().toString();

				selectedId = radioGroupLonEW.getCheckedRadioButtonId();

				// find the radiobutton by returned id
				radioButton = radioGroupLonEW.findViewById(selectedId);
				radioId = radioGroupLonEW.indexOfChild(radioButton);
				btn = (RadioButton) radioGroupLonEW.getChildAt(radioId);
				String lonEW = btn.getText().toString();

				// Any converted latitude beyond ±90 is pinned to the nearer limit, e.g. 95 becomes
				// 90.
				double latitude = Math.max(-90.0, Math.min(90.0, GeoMath.convertLatitudeDegMinToDecimal(pickerLatDeg.getValue(), pickerLatMin.getValue(), pickerLatMinDec.getValue(), latNS)));
				// Longitude is not clamped, so only the picker ranges bound it.
				double longitude = GeoMath.convertLongitudeDegMinToDecimal(pickerLonDeg.getValue(), pickerLonMin.getValue(), pickerLonMinDec.getValue(), lonEW);

				//Build a default name for new beacon if nothing is entered
				if(beaconName.getText().toString().length() == 0) {
					DateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					String strDate = formatter.format(Calendar.getInstance().getTime());
					beaconName.setText("WP_" + strDate);
				}

				// A new beacon is completed in memory and inserted as a whole; an existing one is
				// changed by five separate update calls keyed by beaconId.
				if(beaconId == -1) {
					//New beacon
					beacon.setName(beaconName.getText().toString());
					beacon.setComment(beaconComment.getText().toString());
					beacon.setLight(beaconLight.getText().toString());
					beacon.setLatitude(latitude);
					beacon.setLongitude(longitude);
					// Spinner position indexes the file-name array, and the .png extension is
					// added back because the array holds bare names.
					String image_name = beaconImagesFilenames[beaconImage.getSelectedItemPosition()];
					beacon.setImage_filename(image_name + ".png");
					beaconDb.insertBeacon(beacon);
				}else {
					//update existing beacon
					beaconDb.updateBeaconName(beaconId, beaconName.getText().toString());
					beaconDb.updateBeaconComment(beaconId, beaconComment.getText().toString());
					beaconDb.updateBeaconLight(beaconId, beaconLight.getText().toString());
					beaconDb.updateBeaconLocation(beaconId, latitude, longitude);
					String image_name = beaconImagesFilenames[beaconImage.getSelectedItemPosition()];
					beaconDb.updateBeaconImageFilename(beaconId, image_name + ".png");
				}

				//Go back to beacon list
				BeaconEditActivityDDM.this.finish();
			}
		});

		// Deletion waits for a confirmation dialog; declining leaves the editor open.
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				new AlertDialog.Builder(BeaconEditActivityDDM.this)
						.setTitle(getString(R.string.beacon_delete_dialog_title))
						.setMessage(getString(R.string.beacon_delete_dialog_message))
						.setNegativeButton(getString(R.string.beacon_delete_dialog_negative), new DialogInterface.OnClickListener() {
							// Declining only closes the dialog and keeps the editor open.
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setPositiveButton(getString(R.string.beacon_delete_dialog_positive), new DialogInterface.OnClickListener() {
							// Removes the row by beaconId and closes the editor; for a new beacon
							// this passes -1.
							public void onClick(DialogInterface dialog, int which) {
								// delete beacon
								beaconDb.deleteLocation(beaconId);

								//Go back to beacon list
								BeaconEditActivityDDM.this.finish();
							}
						}).show();

			}

		});

		// Leaves without writing anything, so all edits on the screen are discarded.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				//Go back to beacon list
				BeaconEditActivityDDM.this.finish();
			}
		});

	}

}
