/*
 * Shows one boat of a race in an editable form, and writes it back to the race database, deletes
 * it, or closes without saving. onResume loads the boat by the race id and boat id passed in the
 * launching intent, fills the form, and wires listeners for color, arrival date and time, the
 * arrived and retired check boxes, and the three action buttons. The arrival date and time pickers
 * store their results in the six arrival fields, which the Activate handler later combines into a
 * UTC timestamp. The polar spinner is filled from the polar files found on storage by
 * listPolarFiles. The static accessors at the end read or write this activity's fields for callers
 * holding an instance.
 */
package com.valtarel.race_tracking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.valtarel.R;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.ColorConverter;
import com.valtarel.util.TimePickerWithSeconds;
import com.valtarel.util.TimePickerWithSecondsDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Edit one boat.
 */
public class EditRaceBoatActivity extends BaseActivity {

	/**
	 * Log tag shared by the instance code and returned by getTag.
	 */
	public static final String				TAG						= EditRaceActivity.class.getSimpleName();
	/**
	 * Race and boat ids read from the intent extras RACE_ID and BOAT_ID_IN_RACE; boatIdInRace
	 * keeps the id the boat had when loaded, so a changed id in the form can be told apart.
	 */
	public int								raceId;
	public int								boatIdInRace;
	/**
	 * Database helper used to load, update and delete the boat and to check that a boat id is
	 * unique in the race.
	 */
	public DB_race_tracking					raceDb					= new DB_race_tracking();
	/**
	 * Replaced in onResume by the boat read from the database, then changed in place by the form
	 * handlers before being saved.
	 */
	public RaceBoat							boat					= new RaceBoat();
	/**
	 * Arrival date parts in UTC, month counted from 1; set from the stored arrival time or from
	 * the date picker, and read when saving.
	 */
	public int								arrivalYear, arrivalMonth, arrivalDay;
	/**
	 * Arrival time parts in UTC, set from the stored arrival time or from the time picker.
	 */
	public int								arrivalHour, arrivalMinute, arrivalSecond;
	/**
	 * Prints the abbreviated day of week, a two-digit day, the short month name and a four-digit
	 * year.
	 */
	public DateTimeFormatter				dateFormatter			= DateTimeFormat.forPattern("E dd MMM yyyy");
	/**
	 * Prints 24-hour time with seconds, so 9:05:07 prints as "09:05:07".
	 */
	public DateTimeFormatter				timeFormatter			= DateTimeFormat.forPattern("HH:mm:ss");
	/**
	 * Starting color of the color picker dialog; this class only reads it after its initializer.
	 */
	public int								displayColor			= Color.WHITE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.track_race_edit_raceboat);

		// Keeps the soft keyboard closed when the form first shows.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onResume() {
		super.onResume();
		// All loading and wiring happens here, so each time the activity comes back to the
		// foreground the boat is read again from the database and the form is refilled.
		final EditText boatIdEdit = (EditText) findViewById(R.id.editTextBoatId);
		final EditText boatNameEdit = (EditText) findViewById(R.id.editTextBoatName);
		final EditText skipperEdit = (EditText) findViewById(R.id.editTextSkipper);
		final EditText boatClassEdit = (EditText) findViewById(R.id.editTextBoatClass);
		final EditText ratingEdit = (EditText) findViewById(R.id.editTextRating);
		final TextView displayColorView = (TextView) findViewById(R.id.editTextDisplayColor);
		final Spinner polarSpinnerView = (Spinner) findViewById(R.id.spinnerBoatPolar);
		final CheckBox displaycheckBox = (CheckBox) findViewById(R.id.checkBoxDisplay);

		final Button colorPickerbutton = (Button) findViewById(R.id.btn_pick_color);
		final TextView color_picked = (TextView) findViewById(R.id.textViewColorPicked);

		final TextView retiredLabel = (TextView) findViewById(R.id.textViewRetired);
		final CheckBox retiredcheckBox = (CheckBox) findViewById(R.id.checkBoxRetired);
		final TextView arrivedLabel = (TextView) findViewById(R.id.textViewArrived);
		final CheckBox arrivedcheckBox = (CheckBox) findViewById(R.id.checkBoxArrived);
		final Button buttonArrivalDate = (Button) findViewById(R.id.btn_arrival_date);
		final EditText editTextArrivalDate = (EditText) findViewById(R.id.editTextArrival_date);
		final Button buttonArrivalTime = (Button) findViewById(R.id.btn_arrival_time);
		final EditText editTextArrivalTime = (EditText) findViewById(R.id.editTextArrival_time);

		int displayColorRGB = 0;

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			raceId = extras.getInt("RACE_ID");
			boatIdInRace = extras.getInt("BOAT_ID_IN_RACE");
		} else {
			finish();
		}

		// Loads the boat by the race id and its id within that race.
		boat = raceDb.getBoat(raceId, boatIdInRace);

		boatIdEdit.setText(String.valueOf(boatIdInRace));
		boatNameEdit.setText(boat.getName());
		skipperEdit.setText(boat.getSkipper());
		boatClassEdit.setText(boat.getBoat_class());
		boatClassEdit.setText(boat.getBoat_class());
		ratingEdit.setText(String.valueOf(boat.getRating()));
		displayColorView.setText(String.valueOf(boat.getDisplay_color()));
		// The display color is stored as text holding a decimal integer; text that does not parse
		// falls back to the Blue color resource.
		try {
			displayColorRGB = Integer.parseInt(boat.getDisplay_color());
		} catch (NumberFormatException nfe) {
			Log.e(TAG, "Bad display color");
			int blue = getResources().getColor(R.color.Blue);
			// Packs the channels with red in the low byte and blue in the high byte; for red 0x12,
			// green 0x34, blue 0x56 this gives 0x12 + 0x3400 + 0x560000 = 0x563412.
			displayColorRGB = Color.red(blue) + (Color.green(blue) * 256) + (Color.blue(blue) * 65536);
		}

		color_picked.setBackgroundColor(Color.parseColor(ColorConverter.int2hex(displayColorRGB)));
		color_picked.setText(" ");

		displaycheckBox.setChecked(boat.isDisplay());
		retiredcheckBox.setChecked(boat.isRetired());
		// A retired boat cannot also be arrived, so all arrival controls are hidden.
		if (boat.isRetired()) {
			// hide arrival related IHM elements
			arrivedLabel.setVisibility(View.GONE);
			arrivedcheckBox.setVisibility(View.GONE);
			buttonArrivalDate.setVisibility(View.GONE);
			buttonArrivalTime.setVisibility(View.GONE);
			editTextArrivalDate.setVisibility(View.GONE);
			editTextArrivalTime.setVisibility(View.GONE);
		}

		arrivedcheckBox.setChecked(boat.isArrived());
		// Arrival controls show only for an arrived boat; an arrived boat in turn hides the
		// retired controls.
		if (!boat.isArrived()) {
			// hide arrival related IHM elements
			buttonArrivalDate.setVisibility(View.GONE);
			buttonArrivalTime.setVisibility(View.GONE);
			editTextArrivalDate.setVisibility(View.GONE);
			editTextArrivalTime.setVisibility(View.GONE);
		} else { // populate arrival date and time

			// The stored arrival time is epoch milliseconds, shown in UTC.
			DateTime arrivalTime = new DateTime(boat.getArrival_datetime()).withZone(DateTimeZone.UTC);
			// A stored value of 0 means no arrival time, so the fields are blanked and the six
			// arrival parts are left as they were.
			if (boat.getArrival_datetime() > 0) {
				editTextArrivalDate.setText(dateFormatter.print(arrivalTime));
				editTextArrivalTime.setText(timeFormatter.print(arrivalTime) + " UTC");
				arrivalYear = arrivalTime.getYear();
				arrivalMonth = arrivalTime.getMonthOfYear();
				arrivalDay = arrivalTime.getDayOfMonth();
				arrivalHour = arrivalTime.getHourOfDay();
				arrivalMinute = arrivalTime.getMinuteOfHour();
				arrivalSecond = arrivalTime.getSecondOfMinute();
			} else {
				editTextArrivalDate.setText(" ");
				editTextArrivalTime.setText(" ");
			}
			// hide elements related to retire : boat cant arrive AND retire...
			retiredLabel.setVisibility(View.GONE);
			retiredcheckBox.setVisibility(View.GONE);
		}

		// Spinner element
		ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
																				listPolarFiles());

		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		polarSpinnerView.setAdapter(dataAdapter);

		// getPosition returns -1 when the boat's polar name is not among the listed files; the
		// user is then told which polar is missing, with the name put in place of "$1".
		if (dataAdapter.getPosition(boat.getPolar()) == -1) {
			polarSpinnerView.setSelection(dataAdapter.getPosition(boat.getPolar()));

			new AlertDialog.Builder(this).setTitle(getString(R.string.track_race_message_no_polar)).setMessage(getString(R.string.track_race_message_no_polar_for_boat).replace("$1", boat.getPolar())).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
		} else {
			polarSpinnerView.setSelection(dataAdapter.getPosition(boat.getPolar()));
		}

		// Opens a color wheel dialog; only the OK button changes the form.
		colorPickerbutton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View view) {
				ColorPickerDialogBuilder.with(EditRaceBoatActivity.this).setTitle("Choose color").initialColor(displayColor).wheelType(ColorPickerView.WHEEL_TYPE.FLOWER).density(12).setOnColorSelectedListener(new OnColorSelectedListener() {

					@Override
					public void onColorSelected(int selectedColor) {

					}
				}).setPositiveButton("ok", new ColorPickerClickListener() {

					public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
						// Same red-low, blue-high packing as used for the fallback color, so the
						// text field keeps one encoding.
						int rgb = Color.red(selectedColor) + (Color.green(selectedColor) * 256) + (Color.blue(selectedColor) * 65536);

						// A pick of pure black packs to 0, and then the swatch and the color text
						// are left unchanged.
						if (rgb != 0) {
							color_picked.setBackgroundColor(selectedColor);
							color_picked.setText(" ");
							displayColorView.setText(String.valueOf(rgb));
						}
						Log.d(getTag(), "onColorSelected: 0x" + Integer.toHexString(selectedColor));
					}
				}).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).build().show();

			}
		});

		// Opens a date picker set to today's date in UTC.
		buttonArrivalDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// set active date to now
				DateTime now = new DateTime();
				now = now.withZone(DateTimeZone.UTC);

				final int nowYear = now.getYear();
				final int nowMonth = now.getMonthOfYear();
				final int nowDay = now.getDayOfMonth();

				/* Show DatePickerDialog */
				new DatePickerDialog(EditRaceBoatActivity.this, new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
						// DatePicker months run from 0, so monthOfYear + 1 gives the Joda month;
						// picking March arrives as 2 and becomes 3.
						DateTime then = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0, DateTimeZone.UTC);

						editTextArrivalDate.setText(dateFormatter.print(then));

						arrivalYear = year;
						//NB : 0 for January, so we need to add +1 to get correct datetime
						arrivalMonth = monthOfYear + 1;
						arrivalDay = dayOfMonth;

					}
				}, nowYear, nowMonth - 1, nowDay).show();
			}
		});

		// Opens a seconds-capable 24-hour time picker set to the current UTC time.
		buttonArrivalTime.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// set active data to now
				DateTime now = new DateTime();
				now = now.withZone(DateTimeZone.UTC);

				final int nowHour = now.getHourOfDay();
				final int nowMinute = now.getMinuteOfHour();
				final int nowSecond = now.getSecondOfMinute();

				TimePickerWithSecondsDialog mTimePicker = new TimePickerWithSecondsDialog(EditRaceBoatActivity.this, new TimePickerWithSecondsDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePickerWithSeconds view, int hourOfDay, int minute, int seconds) {
						// Each part is zero-padded to two digits, so 7 hours, 5 minutes and 9
						// seconds show as "07:05:09 UTC".
						editTextArrivalTime.setText(String.format(Locale.US, "%02d", hourOfDay) + ":" + String.format(Locale.US, "%02d",
																														minute) + ":" + String.format(Locale.US,
																																						"%02d", seconds) + " UTC");

						arrivalHour = hourOfDay;
						arrivalMinute = minute;
						arrivalSecond = seconds;

					}
				}, nowHour, nowMinute, nowSecond, true);
				mTimePicker.show();

			}
		});

		// Checking arrived shows the arrival controls and hides the retired ones; unchecking
		// reverses this and clears the boat's arrival time to 0 in memory.
		arrivedcheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					buttonArrivalDate.setVisibility(View.VISIBLE);
					buttonArrivalTime.setVisibility(View.VISIBLE);
					editTextArrivalDate.setVisibility(View.VISIBLE);
					editTextArrivalTime.setVisibility(View.VISIBLE);
					retiredLabel.setVisibility(View.GONE);
					retiredcheckBox.setVisibility(View.GONE);
					// Refills the date and time text from the boat's stored arrival time, leaving
					// the six arrival parts untouched.
					DateTime arrivalTime = new DateTime(boat.getArrival_datetime()).withZone(DateTimeZone.UTC);
					if (boat.getArrival_datetime() > 0) {
						editTextArrivalDate.setText(dateFormatter.print(arrivalTime));
						editTextArrivalTime.setText(timeFormatter.print(arrivalTime) + " UTC");
					} else {
						editTextArrivalDate.setText(" ");
						editTextArrivalTime.setText(" ");
					}

				} else {
					buttonArrivalDate.setVisibility(View.GONE);
					buttonArrivalTime.setVisibility(View.GONE);
					editTextArrivalDate.setVisibility(View.GONE);
					editTextArrivalTime.setVisibility(View.GONE);
					retiredLabel.setVisibility(View.VISIBLE);
					retiredcheckBox.setVisibility(View.VISIBLE);
					editTextArrivalDate.setText(" ");
					editTextArrivalTime.setText(" ");
					boat.setArrival_datetime(0);
				}
			}
		});

		// Checking retired hides every arrival control; unchecking shows only the arrived label
		// and box, and the date and time controls stay hidden until arrived is checked.
		retiredcheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					arrivedLabel.setVisibility(View.GONE);
					arrivedcheckBox.setVisibility(View.GONE);
					buttonArrivalDate.setVisibility(View.GONE);
					buttonArrivalTime.setVisibility(View.GONE);
					editTextArrivalDate.setVisibility(View.GONE);
					editTextArrivalTime.setVisibility(View.GONE);

				} else {
					arrivedLabel.setVisibility(View.VISIBLE);
					arrivedcheckBox.setVisibility(View.VISIBLE);

				}
			}
		});

		Button buttonActivate = (Button) findViewById(R.id.buttonActivate);
		Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

		// set Activate OnClickListener
		buttonActivate.setOnClickListener(new View.OnClickListener() {
			// Copies every form field into the boat, then either saves and closes or shows a
			// duplicate-id dialog and stays open.
			public void onClick(View v) {

				// The id field must hold an integer and the rating field a number. Otherwise
				// a message is shown and nothing is written.
				int newBoatId;
				double newRating;
				try {
					newBoatId = Integer.parseInt(boatIdEdit.getText().toString());
					newRating = Double.parseDouble(ratingEdit.getText().toString());
				} catch (NumberFormatException nfe) {
					Toast.makeText(EditRaceBoatActivity.this, "Invalid number", Toast.LENGTH_SHORT).show();
					return;
				}
				boat.setBoat_id_in_race(newBoatId);
				boat.setName(boatNameEdit.getText().toString());
				boat.setSkipper(skipperEdit.getText().toString());
				boat.setBoat_class(boatClassEdit.getText().toString());
				boat.setPolar(polarSpinnerView.getSelectedItem().toString());
				boat.setRating(newRating);
				boat.setDisplay_color(displayColorView.getText().toString());
				boat.setDisplay(displaycheckBox.isChecked());
				boat.setRetired(retiredcheckBox.isChecked());
				boat.setArrived(arrivedcheckBox.isChecked());
				// Only an arrived boat gets an arrival time; any other boat is saved with 0.
				if (arrivedcheckBox.isChecked()) {
					// check arrival time
					Log.d(getTag(), "Saving arrivalTime:" + arrivalYear + " " + arrivalMonth + " " + arrivalDay + " " + arrivalHour + " " + arrivalMinute + " " + arrivalSecond);
					try {
						// Builds the UTC instant from the six arrival parts; if no date was loaded
						// or picked the month is still 0, Joda rejects it, and the arrival is
						// stored as 0.
						DateTime dt = new DateTime(arrivalYear, arrivalMonth, arrivalDay, arrivalHour, arrivalMinute, arrivalSecond, DateTimeZone.UTC);
						Log.d(getTag(), "dt:" + dt.toString());
						boat.setArrival_datetime(dt.getMillis());
					} catch (IllegalFieldValueException e) {
						Log.e(getTag()," " + e.getMessage());
						boat.setArrival_datetime(0);
					}

				} else {
					boat.setArrival_datetime(0);
				}

				// The uniqueness check runs only when the boat id in the form differs from the id
				// the boat was loaded with.
				if ((boatIdInRace != newBoatId) && (!raceDb.isBoatIdInRaceUnique(raceId, boatIdInRace))) {
					new AlertDialog.Builder(EditRaceBoatActivity.this).setTitle(getString(R.string.track_race_toast_title_boat_already_exists)).setMessage(getString(R.string.track_race_toast_meessage_boat_already_exists).replace("$1",
																																																		boat.getName())).setIcon(
																																																				android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// done !
						}
					}).show();
					return;
				} else {

					// Saves the boat under this race and closes the screen.
					raceDb.updateBoat(raceId, boat);

					finish();
				}

			}
		});

		// set Delete OnClickListener
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Asks for confirmation, with the boat name put in place of "$1"; only the Yes
				// button deletes.
				new AlertDialog.Builder(EditRaceBoatActivity.this).setTitle(getString(R.string.track_race_dialog_title_confirm_delete)).setMessage(getString(R.string.track_race_dialog_message_confirm_delete).replace("$1",
																																																boat.getName())).setIcon(
																																																		android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(
							DialogInterface dialog, int whichButton) {

						// Deletes by the id the boat was loaded with, not the id currently typed
						// in the form.
						raceDb.deleteBoat(raceId, boatIdInRace);
						Log.d(TAG, "Deleted boat " + boat.getName() + " in race " + raceDb.getRaceName(raceId));
						Toast.makeText(EditRaceBoatActivity.this, getString(R.string.track_race_toast_message_boat_deleted).replace("$1",
																																	boat.getName()), Toast.LENGTH_SHORT).show();

						finish();
					}
				})

						.setNegativeButton(android.R.string.no, null).show();

			}
		});

		// set Cancel OnClickListener
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			// Closes without writing anything; edits made in the form are dropped.
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Create a list of polars file
	 */
	public final ArrayList listPolarFiles() {

		// Builds the spinner entries: a blank first entry followed by polar file names sorted
		// without regard to case, or a single "no polar" message.
		ArrayList<String> polarList = new ArrayList<String>();

		File polar_path;
		// The polar folder sits under the app's base path and is created if absent.
		polar_path = new File(SailGribApp.getAppBasePath()+"/sailgrib/polar/");

		try {
			polar_path.mkdirs();
		} catch (SecurityException e) {
			// If the folder cannot be created for lack of permission, the list holds only the "no
			// polar" message.
			Log.e(TAG, " " + e.getMessage());
			polarList.add(getString(R.string.track_race_message_no_polar));
			return polarList;
		}

		// If the folder still does not exist, the list is returned empty.
		if (polar_path.exists()) {
			// Accepts names containing ".pol" anywhere, so "boat.pol" and "boat.polar" both pass,
			// and accepts any subfolder.
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File sel = new File(dir, name);
					// Filters based on whether the file is a directory or has the right extension
					return ((name.contains(".pol")) || sel.isDirectory());
				}
			};

			File[] list = polar_path.listFiles(filter);

			// listFiles returns null when the folder cannot be read; the user is warned and an
			// empty list is returned.
			if (list == null) {
				Toast.makeText(this, getString(R.string.weatherrouting_messages_no_polar), Toast.LENGTH_LONG).show();
				return polarList;
			}

			if (list.length > 0) {
				// sort the file in alphabetical order
				Arrays.sort(list, new Comparator<File>() {
					@Override
					public int compare(File object1, File object2) {
						// Compares lower-cased names so that "Beta.pol" sorts before "alpha2.pol"
						// only if it would in lower case, keeping capitals from grouping first.
						return String.valueOf(object1.getName().toLowerCase()).compareTo(object2.getName().toLowerCase());
					}
				});
				// The blank first entry lets the spinner offer no polar as a choice.
				polarList.add(" ");
				for (File pol : list) {
					polarList.add(pol.getName());
				}

			} else {
				// With no matching files, the message itself becomes the only spinner entry.
				polarList.add(getString(R.string.track_race_message_no_polar));
				Toast.makeText(this, getString(R.string.track_race_message_no_polar), Toast.LENGTH_LONG).show();
			}
		}

		return polarList;
	}

	/**
	 * Returns the shared log tag used by the listeners.
	 */
	public static String getTag() {
		return TAG;
	}

	/**
	 * Returns the starting color used by the color picker dialog.
	 */
	public static int getDisplayColor(EditRaceBoatActivity editRaceBoatActivity) {
		return editRaceBoatActivity.displayColor;
	}

	/**
	 * Returns the formatter that prints arrival times.
	 */
	public static DateTimeFormatter getTimeFormatter(EditRaceBoatActivity editRaceBoatActivity) {
		return editRaceBoatActivity.timeFormatter;
	}

	/**
	 * Returns the boat id the boat was loaded with, not the id typed in the form.
	 */
	public static int getBoatIdInRace(EditRaceBoatActivity editRaceBoatActivity) {
		return editRaceBoatActivity.boatIdInRace;
	}

	/**
	 * Returns the race id read from the intent extras.
	 */
	public static int getRaceId(EditRaceBoatActivity editRaceBoatActivity) {
		return editRaceBoatActivity.raceId;
	}

	/**
	 * Returns the database helper shared by the handlers.
	 */
	public static DB_race_tracking getRaceDb(EditRaceBoatActivity editRaceBoatActivity) {
		return editRaceBoatActivity.raceDb;
	}

	/**
	 * Returns the arrival year last loaded or picked.
	 */
	public static int getArrivalYear(EditRaceBoatActivity editraceboatactivity) {

		return editraceboatactivity.arrivalYear;
	}

	/**
	 * Setters here assign the arrival part and return the value just stored, so the read after the
	 * write always returns the new value.
	 */
	public static int setArrivalYear(EditRaceBoatActivity editraceboatactivity, int i) {
		editraceboatactivity.arrivalYear = i;
		return editraceboatactivity.arrivalYear;
	}

	/**
	 * Returns the arrival month, counted from 1.
	 */
	public static int getArrivalMonth(EditRaceBoatActivity editraceboatactivity) {

		return editraceboatactivity.arrivalMonth;
	}

	/**
	 * Stores the month as given; callers must pass 1 to 12, since the save step rejects other
	 * values and records no arrival.
	 */
	public static int setArrivalMonth(EditRaceBoatActivity editraceboatactivity, int i) {
		editraceboatactivity.arrivalMonth = i;
		return editraceboatactivity.arrivalMonth;
	}

	/**
	 * Returns the arrival day of month.
	 */
	public static int getArrivalDay(EditRaceBoatActivity editraceboatactivity) {

		return editraceboatactivity.arrivalDay;
	}

	/**
	 * Stores the day of month used when the arrival instant is built on save.
	 */
	public static int setArrivalDay(EditRaceBoatActivity editraceboatactivity, int i) {
		editraceboatactivity.arrivalDay = i;
		return editraceboatactivity.arrivalDay;
	}

	/**
	 * Returns the formatter that prints arrival dates.
	 */
	public static DateTimeFormatter getDateFormatter(EditRaceBoatActivity editraceboatactivity) {
		return editraceboatactivity.dateFormatter;
	}

	/**
	 * Returns the arrival hour, 0 to 23 in UTC.
	 */
	public static int getArrivalHour(EditRaceBoatActivity editraceboatactivity) {

		return editraceboatactivity.arrivalHour;
	}

	/**
	 * Stores the hour used when the arrival instant is built on save.
	 */
	public static int setArrivalHour(EditRaceBoatActivity editraceboatactivity, int i) {
		editraceboatactivity.arrivalHour = i;
		return editraceboatactivity.arrivalHour;
	}

	/**
	 * Returns the arrival minute.
	 */
	public static int getArrivalMinute(EditRaceBoatActivity editraceboatactivity) {

		return editraceboatactivity.arrivalMinute;
	}

	/**
	 * Stores the minute used when the arrival instant is built on save.
	 */
	public static int setArrivalMinute(EditRaceBoatActivity editraceboatactivity, int i) {
		editraceboatactivity.arrivalMinute = i;
		return editraceboatactivity.arrivalMinute;
	}

	/**
	 * Returns the arrival second.
	 */
	public static int getArrivalSecond(EditRaceBoatActivity editraceboatactivity) {

		return editraceboatactivity.arrivalSecond;
	}

	/**
	 * Stores the second used when the arrival instant is built on save.
	 */
	public static int setArrivalSecond(EditRaceBoatActivity editraceboatactivity, int i) {
		editraceboatactivity.arrivalSecond = i;
		return editraceboatactivity.arrivalSecond;
	}

	/**
	 * Returns the boat being edited, with any changes the handlers have already copied into it.
	 */
	public static RaceBoat getBoat(EditRaceBoatActivity editraceboatactivity) {

		return editraceboatactivity.boat;
	}

}
