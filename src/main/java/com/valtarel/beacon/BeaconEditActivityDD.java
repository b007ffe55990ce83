/*
 * Screen that creates a new beacon or edits a stored one through DB_Beacons. onCreate reads the
 * intent extras: a beaconId of -1 builds a fresh Beacon from the passed latitude and longitude,
 * and any other value loads that row. It then fills the text fields, an icon spinner and four
 * number pickers plus N/S and E/W radio groups, with GeoMath splitting each coordinate into a
 * degree value and a 0–999 part. Activate turns the pickers back into decimal coordinates and
 * either inserts the beacon or updates each column of the existing row. Delete asks for
 * confirmation before removing the row, and Activate, the confirmed Delete and Cancel each close
 * the screen.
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

public class BeaconEditActivityDD extends BaseActivity{

  /**
   * -1 means a beacon that is not stored yet; any other value is the row key used for the load,
   * the updates and the delete.
   */
  public int beaconId; 
  public Beacon beacon;
  public DB_Beacons beaconDb;

  /**
   * Set once in onCreate to seed the pickers; Activate never reads these and works from the picker
   * values instead.
   */
  public double latitude;
  public double longitude;

  public String imageFilename;
  /**
   * Icon file name without its extension, used to find the spinner position; both image fields
   * stay null for a new beacon that is not at the current location.
   */
  public String imageBaseName;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.beacon_editor_dd);

    // which beacon?
    beaconId = getIntent().getExtras().getInt("beaconId");

    beaconDb = new DB_Beacons(this);

    boolean atMyLocation = getIntent().getExtras().getBoolean("atMyLocation", false);

    // new Beacon wanted
    if (beaconId == -1) {
      if (atMyLocation == false) {
        latitude = getIntent().getExtras().getDouble("latitude");
        longitude = getIntent().getExtras().getDouble("longitude");
        beacon = new Beacon(latitude, longitude);
      } else {
        // Default name for a beacon at the current position: "position_" plus the UTC month, day
        // and time in MMdd_HHmmss form.
        DateFormat dateFormat  = new SimpleDateFormat("MMdd_HHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        String filename = "position_" + dateFormat.format(calendar.getTime());
       
        latitude = getIntent().getExtras().getDouble("latitude");
        longitude = getIntent().getExtras().getDouble("longitude");
        // The preset icon must be one of the names in imageArrayString below, or the spinner
        // cannot find it.
        beacon = new Beacon(filename, latitude, longitude, "beacon_other_boat_blue.png");
        imageFilename = beacon.getImage_filename();
        // Cuts at the last '.', so "beacon_other_boat_blue.png" (dot at index 22) gives
        // "beacon_other_boat_blue".
        imageBaseName = imageFilename.substring(0, beacon.getImage_filename().lastIndexOf('.'));
        
      }
    } else {
      // Load waypoint from db
      beacon = beaconDb.getBeacon(beaconId);
      latitude = beacon.getLatitude();
      longitude = beacon.getLongitude();
      
      imageFilename = beacon.getImage_filename();
      // A stored file name without a '.' makes lastIndexOf return -1, and substring then throws
      // StringIndexOutOfBoundsException.
      imageBaseName = imageFilename.substring(0, beacon.getImage_filename().lastIndexOf('.'));

    }

    // Keeps the soft keyboard hidden when the editor opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    final EditText nameEditText = (EditText) findViewById(R.id.editTextBeaconName);
    nameEditText.setText(beacon.getName());

    final EditText commentEditText = (EditText) findViewById(R.id.editTextBeaconComment);
    commentEditText.setText(beacon.getComment());

    final EditText lightEditText = (EditText) findViewById(R.id.editTextBeaconLight);
    lightEditText.setText(beacon.getLight());
    
    // Parallel to imageArrayId and to the beacon_description string array: one spinner position
    // indexes all three, so a new icon needs an entry at the same index in each.
    String[] imageArrayString = new String[]{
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

    final Integer[] imageArrayId = new Integer[] {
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

    String[] imageArrayDescription = getResources().getStringArray(R.array.beacon_description); 

    final Spinner spinnerImage = (Spinner) findViewById(R.id.spinnerBeaconImage);
    spinnerImage.setAdapter(new SpinnerBeaconAdapter(this, R.layout.spinner_beacon_value, imageArrayDescription, imageArrayId));
    // A new beacon that has no preset icon gets position 0, the first icon; otherwise the stored
    // base name is looked up in imageArrayString.
    if ((beaconId == -1) && (atMyLocation == false)) {    
      spinnerImage.setSelection(0);
    } else {
      spinnerImage.setSelection(Arrays.asList(imageArrayString).indexOf(imageBaseName));
    }
    
    
    NumberPicker latDegNumberPicker = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
    // Degrees stay within 0–89 for latitude and 0–179 for longitude, and the sign is carried by
    // the radio groups; the second picker of each pair holds the 0–999 part from
    // GeoMath.getCoordDecDec.
    latDegNumberPicker.setMaxValue(89);
    latDegNumberPicker.setMinValue(0);
    NumberPicker latDecNumberPicker = (NumberPicker) findViewById(R.id.numberPickerLatDec);
    latDecNumberPicker.setMaxValue(999);
    latDecNumberPicker.setMinValue(0);

    NumberPicker lonDegNumberPicker = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
    lonDegNumberPicker.setMaxValue(179);
    lonDegNumberPicker.setMinValue(0);
    NumberPicker lonDecNumberPicker = (NumberPicker) findViewById(R.id.numberPickerLonDec);
    lonDecNumberPicker.setMaxValue(999);
    lonDecNumberPicker.setMinValue(0);

    final RadioGroup latNSRg = (RadioGroup)findViewById(R.id.radioLatNS);
    RadioButton latNRb = (RadioButton)findViewById(R.id.radioLatN);
    RadioButton latSRb = (RadioButton)findViewById(R.id.radioLatS);
    
    final RadioGroup lonEWRg = (RadioGroup)findViewById(R.id.radioLonEW);
    RadioButton lonERb = (RadioButton)findViewById(R.id.radioLonE);
    RadioButton lonWRb = (RadioButton)findViewById(R.id.radioLonW);    
    
    // The Activate listener uses these names to map the chosen spinner position back to a file
    // name.
    final Spinner spinnerImageDummy = spinnerImage;
    Button activateButton = (Button) findViewById(R.id.buttonActivate);
    Button delButton = (Button) findViewById(R.id.buttonDelete);
    Button cancelButton = (Button) findViewById(R.id.buttonCancel);
    
    final String[] imageArrayStringDummy = imageArrayString;
       
    
    // Init values    
    latDegNumberPicker.setValue(GeoMath.getCoordDecDeg(latitude));
    latDecNumberPicker.setValue(GeoMath.getCoordDecDec(latitude));
    // A latitude of exactly 0 selects S, and a longitude of exactly 0 below selects W; either way
    // one button per group is always checked, so Activate always finds a selection.
    if (latitude > 0) {
      latNRb.setChecked(true);
    } else {
      latSRb.setChecked(true);
    }
    
    lonDegNumberPicker.setValue(GeoMath.getCoordDecDeg(longitude));
    lonDecNumberPicker.setValue(GeoMath.getCoordDecDec(longitude));
    if (longitude > 0) {
      lonERb.setChecked(true);
    } else {
      lonWRb.setChecked(true);
    }
    
    // OnClick callback for "Activate" button
    activateButton.setOnClickListener(new Button.OnClickListener() {
      public void onClick(View v) {
        
        // convert coordinates
        int selectedLatId = latNSRg.getCheckedRadioButtonId();
        View latNSRadioButton = latNSRg.findViewById(selectedLatId);
        int idx = latNSRg.indexOfChild(latNSRadioButton);
        RadioButton r = (RadioButton)  latNSRg.getChildAt(idx);
        String latNs = r.getText().toString();
          
        int selectedLonId = lonEWRg.getCheckedRadioButtonId();
        View lonEWRadioButton = lonEWRg.findViewById(selectedLonId);
        idx = lonEWRg.indexOfChild(lonEWRadioButton);
        r = (RadioButton)  lonEWRg.getChildAt(idx);
        String lonEw = r.getText().toString();
          
        // The degree, decimal and hemisphere values are rebuilt into signed decimal coordinates,
        // so changes made in the pickers are what gets saved.
        double lat = GeoMath.convertLatitudeDegDecimalToDecimal(latDegNumberPicker.getValue(), latDecNumberPicker.getValue(), latNs);
        double lon = GeoMath.convertLongitudeDegDecimalToDecimal(lonDegNumberPicker.getValue(), lonDecNumberPicker.getValue(), lonEw);
        
        // Name ?
        if (nameEditText.getText().toString().length() == 0) {
          DateFormat dateFormat  = new SimpleDateFormat("yyyyMMdd_HHmmss");
          dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
          Calendar calendar = Calendar.getInstance();
          String d = dateFormat.format(calendar.getTime());
          nameEditText.setText("WP_" + d);                            
        }
        
        // Save
        if (getBeaconId(BeaconEditActivityDD.this) == -1) {
          getBeacon(BeaconEditActivityDD.this).setName(nameEditText.getText().toString());
          getBeacon(BeaconEditActivityDD.this).setComment(commentEditText.getText().toString());
          getBeacon(BeaconEditActivityDD.this).setLight(lightEditText.getText().toString());
          getBeacon(BeaconEditActivityDD.this).setLatitude(lat);
          getBeacon(BeaconEditActivityDD.this).setLongitude(lon);
          // The file name is the spinner position mapped into the name array plus ".png"; for
          // example, position 16 gives "beacon_other_boat_blue.png".
          String fn = imageArrayStringDummy[spinnerImageDummy.getSelectedItemPosition()] + ".png"; 
          getBeacon(BeaconEditActivityDD.this).setImage_filename(fn);
          
          
          getBeaconDb(BeaconEditActivityDD.this).insertBeacon(getBeacon(BeaconEditActivityDD.this));
        } else {
          getBeaconDb(BeaconEditActivityDD.this).updateBeaconName(getBeaconId(BeaconEditActivityDD.this), nameEditText.getText().toString());
          getBeaconDb(BeaconEditActivityDD.this).updateBeaconComment(getBeaconId(BeaconEditActivityDD.this), commentEditText.getText().toString());
          getBeaconDb(BeaconEditActivityDD.this).updateBeaconLight(getBeaconId(BeaconEditActivityDD.this), lightEditText.getText().toString());

          getBeaconDb(BeaconEditActivityDD.this).updateBeaconLocation(getBeaconId(BeaconEditActivityDD.this), lat, lon);
          String fn = imageArrayStringDummy[spinnerImageDummy.getSelectedItemPosition()] + ".png"; 
          getBeaconDb(BeaconEditActivityDD.this).updateBeaconImageFilename(getBeaconId(BeaconEditActivityDD.this), fn );
          
        }
        // Closes the editor only after the insert or the updates have been issued.
        BeaconEditActivityDD.this.finish();
      }   
    });

    // OnClick callback for "Delete" button
    delButton.setOnClickListener(new Button.OnClickListener() {
      public void onClick(View v) {
        // Deletion waits for the positive button; the row removed is the one keyed by beaconId.
        new AlertDialog.Builder(BeaconEditActivityDD.this)
        .setTitle(getString(R.string.beacon_delete_dialog_title))
        .setMessage(getString(R.string.beacon_delete_dialog_message))
        .setNegativeButton(getString(R.string.beacon_delete_dialog_negative), new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Declining only closes the dialog and keeps the editor open.
            dialog.dismiss();
            
          }
        })
        .setPositiveButton(getString(R.string.beacon_delete_dialog_positive), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            getBeaconDb(BeaconEditActivityDD.this).deleteLocation(getBeaconId(BeaconEditActivityDD.this));
            BeaconEditActivityDD.this.finish();
          }
        })
        .show();        
      }
    });

    // OnClick callback for "Cancel" button
    cancelButton.setOnClickListener(new Button.OnClickListener() {
      public void onClick(View v) {
        BeaconEditActivityDD.this.finish();
      }   
    });
  }

/**
 * The anonymous listeners pass BeaconEditActivityDD.this to these accessors to reach the
 * activity's fields.
 */
public static int getBeaconId(BeaconEditActivityDD o) {
    return o.beaconId;
  }

  public static Beacon getBeacon(BeaconEditActivityDD o) {
    return o.beacon;
  }

  public static DB_Beacons getBeaconDb(BeaconEditActivityDD o) {
    return o.beaconDb;
  }
}
