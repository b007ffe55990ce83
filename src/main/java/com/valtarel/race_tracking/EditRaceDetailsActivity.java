/*
 * Loads the race named by the RACE_ID extra and closes at once, with a toast, when there is none.
 * It then fills three spinners: racecourse files from the app's sailgrib/route folder, that
 * course's waypoints (rebuilt by fillWaypoints whenever the course changes) and the race's boats.
 * Save first parses the start field. A parse failure stops everything, and nothing is written.
 * Otherwise it writes course, waypoint, start time and reference boat to the database, mirrors
 * them into the default preferences, commits and finishes. Cancel finishes without writing.
 */
package com.valtarel.race_tracking;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.Route;
import com.valtarel.paid.SailGribApp;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Edits the details of a race (extra RACE_ID): its racecourse (a route file), the waypoint the
 * rankings are measured to, the start date and time (UTC) and the reference boat of the distance
 * gains. Save writes them to the race and to the active_race_* preferences.
 */
public class EditRaceDetailsActivity extends BaseActivity {

	public static final String TAG = EditRaceDetailsActivity.class.getSimpleName();
	/**
	 * Used both to print the stored start millis and to parse the typed text, so the field shows
	 * and expects UTC whatever the device zone is. Text that does not match this exact pattern
	 * makes parseMillis throw IllegalArgumentException.
	 */
	public static final DateTimeFormatter startFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC();

	private final DB_race_tracking db = new DB_race_tracking();
	private int raceId;
	private Spinner courseSpinner, waypointSpinner, referenceSpinner;
	private ArrayList<RaceBoat> boats;
	/**
	 * Name of the race's ranking waypoint, matched ignoring case by fillWaypoints each time the
	 * course list selection changes.
	 */
	private String rankingPoint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_race_edit_race_details);
		// A missing extra gives -1. Whatever the lookup returns for it, a null race ends the
		// screen before any view is filled.
		raceId = getIntent().getIntExtra("RACE_ID", -1);
		Race2Track race = db.getRace(raceId);
		if (race == null) {
			Toast.makeText(this, getString(R.string.track_race_message_no_race_loaded), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.textViewRaceName)).setText(race.getName());
		rankingPoint = race.getRanking_point();

		courseSpinner = findViewById(R.id.spinnerRacecourse);
		// File.list returns null when the folder is missing or unreadable, which the null check
		// below handles. The filter is case-sensitive, so only names ending exactly in ".kml" are
		// listed.
		String[] courses = new File(SailGribApp.getAppBasePath() + "/sailgrib/route").list((dir, name) -> name.endsWith(".kml"));
		ArrayList<String> courseNames = new ArrayList<>();
		// The blank first entry stands for no racecourse. It also selects itself when the race's
		// file is not in the list, because indexOf gives -1 and Math.max turns that into 0.
		courseNames.add("");
		if (courses != null) {
			Arrays.sort(courses);
			courseNames.addAll(Arrays.asList(courses));
		}
		courseSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_route, courseNames));
		courseSpinner.setSelection(Math.max(0, courseNames.indexOf(race.getRace_course_file_name())));

		waypointSpinner = findViewById(R.id.spinnerRankingWaypoint);
		courseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The current selection is read again rather than using position, and the waypoint
				// list is rebuilt for it.
				fillWaypoints(courseSpinner.getSelectedItem().toString());
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Fills the waypoint list now, so it is populated even before any selection callback
		// arrives.
		fillWaypoints(courseSpinner.getSelectedItem().toString());

		boats = race.getRaceBoats();
		ArrayList<String> boatNames = new ArrayList<>();
		int referenceIndex = 0;
		for (int i = 0; i < boats.size(); i++) {
			boatNames.add(boats.get(i).getBoat_id_in_race() + " " + boats.get(i).getName());
			// When several boats share the reference id, the last one wins. With no match the
			// first boat (index 0) stays selected.
			if (boats.get(i).getBoat_id_in_race() == race.getReference_boat_id_in_race()) referenceIndex = i;
		}
		referenceSpinner = findViewById(R.id.spinnerReferenceBoat);
		referenceSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_route, boatNames));
		// An empty boat list has no item 0 to select, so the call is skipped.
		if (!boatNames.isEmpty()) referenceSpinner.setSelection(referenceIndex);

		final EditText startEditText = findViewById(R.id.editTextStartTime);
		// A start time of 0 or less means not set, and the field is left empty.
		if (race.getStart_time() > 0) startEditText.setText(startFormat.print(race.getStart_time()));

		((Button) findViewById(R.id.buttonSave)).setOnClickListener(v -> {
			long startTime;
			try {
				// An empty field saves 0, meaning no start time. Anything else must match
				// startFormat after trimming.
				startTime = startEditText.getText().length() == 0 ? 0 : startFormat.parseMillis(startEditText.getText().toString().trim());
			} catch (IllegalArgumentException e) {
				// The "" + turns a null exception message into the text "null" instead of failing.
				// The return leaves the screen open with nothing saved.
				Toast.makeText(this, getString(R.string.track_race_message_cant_parse_date).replace("$1", "" + e.getMessage()), Toast.LENGTH_SHORT).show();
				return;
			}
			String course = courseSpinner.getSelectedItem().toString();
			// The waypoint spinner has no item when the course is blank or has no waypoints, and
			// an empty string is stored then.
			String waypoint = waypointSpinner.getSelectedItem() == null ? "" : waypointSpinner.getSelectedItem().toString();
			db.updateRacecourse(raceId, course);
			db.updateRankingWaypoint(raceId, waypoint);
			db.updateRaceStartTime(raceId, startTime);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			if (!boats.isEmpty()) {
				// The spinner position indexes boats directly, since boatNames was built from
				// boats in the same order.
				RaceBoat reference = boats.get(referenceSpinner.getSelectedItemPosition());
				db.updateReferenceBoatId(raceId, reference.getBoat_id_in_race());
				editor.putString("active_race_reference_boat", reference.getName());
			}
			// Converting in UTC keeps the date and time preferences consistent with the UTC text
			// field. For startTime 0 they are stored as "" and "00:00" instead.
			DateTime start = new DateTime(startTime).withZone(org.joda.time.DateTimeZone.UTC);
			editor.putString("active_race_racecourse", course);
			editor.putString("active_race_ranking_waypoint", waypoint);
			editor.putString("active_race_start_date", startTime == 0 ? "" : start.toString("yyyy-MM-dd"));
			editor.putString("active_race_start_time", startTime == 0 ? "00:00" : start.toString("HH:mm"));
			// commit writes synchronously, so the preferences are on disk before finish returns
			// control to the caller.
			editor.commit();
			finish();
		});
		((Button) findViewById(R.id.buttonCancel)).setOnClickListener(v -> finish());
	}

	/** Lists the waypoints of the chosen racecourse and selects the race's ranking waypoint. */
	private void fillWaypoints(String courseFileName) {
		ArrayList<String> names = new ArrayList<>();
		// Drops the extension, so "race.kml" becomes "race". A name with no dot is used as is, and
		// a blank name loads no route.
		String routeName = courseFileName.lastIndexOf('.') < 0 ? courseFileName : courseFileName.substring(0, courseFileName.lastIndexOf('.'));
		if (routeName.length() > 0) {
			Route route = new Route(routeName, true);
			for (int i = 0; i < route.getWaypoints().size(); i++) names.add(route.getWaypoints().get(i).getName());
		}
		waypointSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_route, names));
		int index = -1;
		// Keeps the last case-insensitive match. For names Start, Buoy, Finish and rankingPoint
		// "finish", index becomes 2.
		for (int i = 0; i < names.size(); i++) if (names.get(i).equalsIgnoreCase(rankingPoint)) index = i;
		// With no match the last waypoint is chosen, so in the example above an unknown name also
		// gives 2. An empty list leaves -1, and no selection is made.
		if (index < 0) index = names.size() - 1;
		if (index >= 0) waypointSpinner.setSelection(index);
	}
}
