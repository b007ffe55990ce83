/*
 * Binds each RaceBoat of one race to a row of track_race_raceboatitem, showing its number and
 * name, skipper, class, polar, rating and a colour swatch. Tapping the name or the skipper flips
 * the boat's display flag on both the row's check mark and the RaceBoat, then writes it with
 * DB_race_tracking.updateBoatDisplay under the adapter's raceId. The edit button opens
 * EditRaceBoatActivity for that boat, passing the race id and the boat's number in the race.
 */
package com.valtarel.race_tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarel.R;
import com.valtarel.util.ColorConverter;

import java.util.ArrayList;

public class BoatListAdapter extends ArrayAdapter<RaceBoat> {

    public final static String TAG = "BoatListAdapter";
    public DB_race_tracking database = new DB_race_tracking();
    public Context context;
    public Activity activity;
    public int raceId;

    public BoatListAdapter(Context context, Activity activity, int layoutResourceId, ArrayList<RaceBoat> raceBoatlist, int raceId) {
    	super(context, layoutResourceId, raceBoatlist);
    	this.context = context;
    	this.activity = activity;
    	this.raceId = raceId;
    }

    /**
     * Leaves context, activity and raceId at null and 0; only the five-argument constructor sets
     * them.
     */
    public BoatListAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		// Recycled rows keep their old views, but every listener and text below is reassigned, so
		// a reused row never acts on the previous boat.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.track_race_raceboatitem, null);
		
		final RaceBoat raceboat = getItem(position);
		
		if (raceboat != null) {
			final CheckedTextView checkBox = (CheckedTextView) row.findViewById(R.id.boat_id_in_race_name);
			TextView skipper = (TextView) row.findViewById(R.id.skipper);
			TextView boatclass = (TextView) row.findViewById(R.id.boat_class);
			TextView polar = (TextView) row.findViewById(R.id.polar);
			TextView rating = (TextView) row.findViewById(R.id.rating);
			ImageView display_color = (ImageView) row.findViewById(R.id.display_color);
			Button buttonEditBoat = (Button) row.findViewById(R.id.buttonEditBoat);
	
			if (checkBox != null) {
				checkBox.setText(String.valueOf(raceboat.getBoat_id_in_race()) + " - " + raceboat.getName());
				checkBox.setTextColor(Color.BLACK);
				checkBox.setChecked(raceboat.isDisplay());
				
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// CheckedTextView does not toggle itself on click, so the check mark and
						// the boat's flag are flipped here by hand before being stored.
						if (checkBox.isChecked()) {
							checkBox.setChecked(false);
							raceboat.setDisplay(false);
						}
						else {
							checkBox.setChecked(true);
							raceboat.setDisplay(true);
						}
						database.updateBoatDisplay(raceId, raceboat);
					}
				});
				
				// The edit button is wired only when the name view exists.
				buttonEditBoat.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						int boatIdInRace = raceboat.getBoat_id_in_race();
						Intent edit_race_boat_activity = new Intent(context, EditRaceBoatActivity.class);
						edit_race_boat_activity.putExtra("RACE_ID", raceId);
						edit_race_boat_activity.putExtra("BOAT_ID_IN_RACE", boatIdInRace);
						context.startActivity(edit_race_boat_activity);
					}
				});
			}
			
			if (skipper != null) {
				skipper.setText(raceboat.getSkipper());
				skipper.setTextColor(Color.BLACK);
				skipper.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (checkBox != null) {
							if (checkBox.isChecked()) {
								checkBox.setChecked(false);
								raceboat.setDisplay(false);
							}
							else {
								checkBox.setChecked(true);
								raceboat.setDisplay(true);
							}
							database.updateBoatDisplay(raceId, raceboat);
						}
					}
				});
			}
			
			if (boatclass != null) {
				boatclass.setText(context.getString(R.string.track_race_textview_boatitem_class).replace("$1", raceboat.getBoat_class()));
				boatclass.setTextColor(Color.BLACK);
			}

			if (polar != null) {
				polar.setText(context.getString(R.string.track_race_textview_boatitem_polar).replace("$1", raceboat.getPolar()));
				polar.setTextColor(Color.BLACK);
			}

			if (rating != null) {
				// String.format uses the default locale, so the decimal separator of the
				// three-decimal rating follows the device.
				rating.setText(context.getString(R.string.track_race_textview_boatitem_rating).replace("$1", String.format("%.3f", raceboat.getRating())));
				rating.setTextColor(Color.BLACK);
			}

			if (display_color != null) {
				int color = 0;
				
				try {
					// A display colour that does not parse as an int falls back to the Blue
					// resource, packed with red in the lowest byte and blue in the highest: red 0,
					// green 0, blue 255 gives 16711680.
					color = Integer.parseInt(raceboat.getDisplay_color());
				}
				catch (NumberFormatException e) {
					Log.e(TAG, "Bad display color");
					int blue = getContext().getResources().getColor(R.color.Blue);
					color = Color.red(blue) + (Color.green(blue) * 256) + (Color.blue(blue) * 65536);
				}
				
				int hex_color = Color.parseColor(ColorConverter.int2hex(color));
				display_color.setColorFilter(hex_color);
			}
		}
		
		return row;
	  }
}
