/*
 * Shows one satellite image file from the path stored in shared preferences, with its catalogue
 * details and a valid date and time the user can edit. onCreate looks up the image and its file
 * record in the database, writes the stored effective time into preferences, decodes and rotates
 * the bitmap, and shapes the screen by whether the image is mercator. Later edits to the date or
 * time reach onSharedPreferenceChanged, which writes the new time back to the database. The open
 * and cancel buttons store a flag in preferences and close the screen. A separate button swaps the
 * still image for an animated gif fetched with Glide.
 */
package com.valtarel.sat_images;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.DatePreference;
import com.valtarel.util.ImageUtil;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.NetworkConnectivity;
import com.valtarel.util.SeekBarPreference;
import com.valtarel.util.TimePreference;
import com.valtarel.util.ZoomableImageView;

import java.io.File;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Registers itself as a preference listener in onCreate, so date and time edits and its own writes
 * to those keys all go through onSharedPreferenceChanged.
 */
public class ViewSatImageActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String TAG = "ViewSatImageActivity";

	public DatePreference validDatePreference;
	public TimePreference validTimePreference;
	public EditTextPreference fileNamePreference;
	public EditTextPreference descriptionPreference;
	public SeekBarPreference transparencyPreference;
	public ZoomableImageView zoomableImageView;
	public ImageView gifImageView;

	/**
	 * dateFormatter and timeFormatter produce the two strings stored under the date and time keys;
	 * joined with a space they match dateTimeFormatter, which parses them back in
	 * onSharedPreferenceChanged.
	 */
	public DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy.MM.dd");
	public DateTimeFormatter displayDateFormatter = DateTimeFormat.forPattern("E dd MMM yyyy");
	public DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");
	public DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm");
	public Context appContext;
	public Bitmap bitmap;
	public SharedPreferences sharedPrefs;
	/**
	 * Read once in onCreate; it is the key for every database lookup and update of the file
	 * record.
	 */
	public String satImagePath;

	public final DB_sat_images database = new DB_sat_images(false);
	public SatImage satImage;
	public Button openButton;
	public Button cancelButton;
	public Button viewGifButton;
	public Toast toast;
	/**
	 * True while the gif view is shown; the gif button's listener flips it after each click.
	 */
	public boolean gifActive = false;
	public boolean debugLogging = false;

	@Override
	public void attachBaseContext(Context newBase) {
		// Wraps the base context so resources resolve in the locale chosen through LocaleHelper.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));

	}

	@Override
	public void onStop() {
		// The listener is removed only when the activity is finishing, so a stop without finishing
		// leaves it registered.
		if (isFinishing()) sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onStop();

	}
	/** Sets up the cancel button */
	public final void setupCancelButton() {
		View.OnClickListener cancelListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Stores false for the open flag and commits synchronously, so the value is saved
				// before the activity closes.
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("open_sat_image_file", false);
				editor.commit();

				finish();
			}

		};

		Button button = (Button) findViewById(R.id.buttonCancel);
		button.setOnClickListener(cancelListener);
		registerForContextMenu(button);
	}

	/** Sets up the open button */
	public final void setupOpenButton() {
		View.OnClickListener openListener = new View.OnClickListener() {
			public void onClick(View v) {

				// Hides the set-time hint if it is still on screen before leaving.
				if (toast != null) {
					toast.cancel();
				}

				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("open_sat_image_file", true);
				editor.commit();

				finish();
			}

		};

		Button button = (Button) findViewById(R.id.buttonOpen);
		button.setOnClickListener(openListener);
		registerForContextMenu(button);
	}

	/** Sets up the view gif button */
	public final void setupViewGifButton() {
		View.OnClickListener viewGifListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The first click loads and shows the gif and hides the still image; the next
				// click reverses this.
				if (!gifActive) {
					gifImageView.setVisibility(View.VISIBLE);
					String gifUrl = "";

					String filename = satImage.getFile_name();
					// Strips the last extension, so a name like a.b.tif becomes a.b; a name
					// without a dot followed by at least one character is left unchanged.
					gifUrl = filename.replaceFirst("[.][^.]+$", "");

					gifUrl = gifUrl + ".gif";

					String completeUrl = "http://images.example/sat_image/" + gifUrl;

					// Spinner
					CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(SailGribApp.getAppContext());
					circularProgressDrawable.setStrokeWidth(5f);
					circularProgressDrawable.setCenterRadius(30f);
					circularProgressDrawable.start();

					Log.d(TAG, "Displaying gif animation: " + completeUrl);
					// Both the log line and the Glide signature use a fresh time rounded to the
					// nearest quarter hour.
					String roundedTimeForCache = roundToInterval(new DateTime(), 15).toString();
					Log.d(TAG, "roundedTimeForCache: " + roundedTimeForCache);
					// cache gif for 15 minutes -> let's round to 15 minutes when checking for the cached file
					Glide.with(SailGribApp.getAppContext())
							.asGif()
							.load(completeUrl)
							.placeholder(circularProgressDrawable)
							.signature(new ObjectKey(roundToInterval(new DateTime(), 15)))
							.into(gifImageView);
					zoomableImageView.setVisibility(View.GONE);
					viewGifButton.setText(getString(R.string.sat_image_viewer_buttonViewGif_stop));
				} else {
					gifImageView.setVisibility(View.GONE);
					zoomableImageView.setVisibility(View.VISIBLE);
					viewGifButton.setText(getString(R.string.sat_image_viewer_buttonViewGif_view));
				}
				// Toggled after either branch so the next click takes the other path.
				gifActive = !gifActive;
			}

		};

		// Uses the field set in onCreate, so onCreate must look up the button before calling this
		// method.
		viewGifButton.setOnClickListener(viewGifListener);
		registerForContextMenu(viewGifButton);

		// If the device is not connected to the internet, make the button invisible
		boolean isInternetReachable = NetworkConnectivity.isInternetReachableUIThread(500);
		if (!isInternetReachable) {
			viewGifButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Rounds to the nearest multiple of minutes within the hour, seconds included. With minutes
	 * 15, 10:52 is 52 minutes past 10:00, 52 / 15 = 3.47 rounds to 3, giving 10:45; 10:53 gives
	 * 3.53, rounds to 4, giving 11:00.
	 */
	public final DateTime roundToInterval(DateTime time, int minutes) {
		// The minutes < 1 test comes first, so 0 is rejected before 60 % minutes could divide by
		// zero; values such as 7 are rejected too.
		if (minutes < 1 || 60 % minutes != 0) {
			throw new IllegalArgumentException("minutes must be a factor of 60");
		}
		DateTime hourStart = time.hourOfDay().roundFloorCopy();
		long millis = new Duration(hourStart, time).getMillis();
		return hourStart.plusMinutes(((int) Math.round(millis / 60000.0 / minutes)) * minutes);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("result");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated and the layout set before the findPreference and
		// findViewById calls below.
		addPreferencesFromResource(R.xml.sat_image_viewer_preferences);
		setContentView(R.layout.sat_image_viewer);

		appContext = SailGribApp.getAppContext();

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
		validDatePreference = (DatePreference) getPreferenceScreen().findPreference("sat_image_valid_date");
		validTimePreference = (TimePreference) getPreferenceScreen().findPreference("sat_image_valid_time");
		fileNamePreference = (EditTextPreference) getPreferenceScreen().findPreference("sat_image_file_name");
		descriptionPreference = (EditTextPreference) getPreferenceScreen().findPreference("sat_image_description");
		transparencyPreference = (SeekBarPreference) getPreferenceScreen().findPreference("sat_image_transparency");

		SpannableString title = new SpannableString(getString(R.string.sat_image_title_valid_date));
		title.setSpan(new ForegroundColorSpan(Color.RED), 0, title.length(), 0);
		validDatePreference.setTitle(title);

		title = new SpannableString(getString(R.string.sat_image_title_valid_time));
		title.setSpan(new ForegroundColorSpan(Color.RED), 0, title.length(), 0);
		validTimePreference.setTitle(title);

		openButton = (Button) findViewById(R.id.buttonOpen);
		cancelButton = (Button) findViewById(R.id.buttonCancel);
		viewGifButton = (Button) findViewById(R.id.buttonViewGif);
		zoomableImageView = (ZoomableImageView) findViewById(R.id.satImageImageView);
		gifImageView = (ImageView) findViewById(R.id.satgiffImageView);
		gifImageView.setVisibility(View.GONE);

		satImagePath = sharedPrefs.getString("sat_image_path", "");

		// Fills the image catalogue on first use, when the table is empty.
		if (database.getSatelliteImageCount() == 0) {
			database.populateSatImages();
		}

		if (debugLogging) {
			Log.d(TAG, "Images in sat_images table: " + database.getSatelliteImageCount());
			Log.d(TAG, "Files in sat_images_files table: " + database.getSatImageFilesCount());
		}

		int satImageId = database.getSatImageId(satImagePath);
		satImage = database.getSatImage(satImageId);

		// A result of 0 means no effective time is stored; the file row is inserted only when it
		// is also absent, so an existing row is never added twice.
		long validMillis = database.getSatImageFileEffectiveTime(satImagePath);
		if (validMillis == 0 && !database.isSatImageFileinDb(satImagePath)) {
			database.insertSatImageFile(satImagePath);
		}

		// These run after the views and satImage are set, because the gif button's setup and
		// listener read both.
		setupOpenButton();
		setupCancelButton();
		setupViewGifButton();
		// With validMillis 0 this is the epoch in UTC, 1970.01.01 00:00, which is what gets
		// written below unless the mercator branch replaces it.
		DateTime validTime = new DateTime(validMillis).withZone(DateTimeZone.UTC);

		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putString("sat_image_valid_date", dateFormatter.print(validTime));
		editor.putString("sat_image_valid_time", timeFormatter.print(validTime));
		// Because the listener is already registered, committing a changed value here runs
		// onSharedPreferenceChanged, which for mercator images writes the parsed time back to the
		// database.
		editor.commit();

		// Show the transparency in the summary
		int transparency = sharedPrefs.getInt("sat_image_transparency", 20);
		// Negative stored values show as 0; "$1" in the summary text is replaced by the number, so
		// 35 shows as the text with 35 and a trailing %.
		transparency = Math.max(0, (transparency));
		transparencyPreference.setSummary(getString(R.string.sat_image_summary_transparency).replace("$1", transparency + "") + "%");

		// Transparency only for mercator images
		if (satImage.getMercator() == 1) {
			PreferenceCategory category = (PreferenceCategory) findPreference("first_category");
			category.addPreference(transparencyPreference);
		} else {
			PreferenceCategory category = (PreferenceCategory) findPreference("first_category");

			if (transparencyPreference != null) {
				category.removePreference(transparencyPreference);
			}
		}

		validDatePreference.setDate(dateFormatter.print(validTime));
		validTimePreference.setTime(timeFormatter.print(validTime));
		validDatePreference.setSummary(displayDateFormatter.print(validTime));
		validTimePreference.setSummary(timeFormatter.print(validTime) + " UTC");

		File file = new File(satImagePath);

		// Integer division means files under 1024 bytes are skipped along with all the labels and
		// date handling below.
		if (file.exists() && (int) (file.length() / 1024) > 0) {
			String extension = "";
			// The extension is taken after the last dot; i > 0 ignores a dot in the first
			// position. Only "tif", in any case, goes to the TIFF decoder.
			int i = satImagePath.lastIndexOf('.');
			if (i > 0) {
				extension = satImagePath.substring(i + 1);
			}

			if (extension.equalsIgnoreCase("tif")) {
				bitmap = TiffBitmapFactory.decodeFile(file);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeFile(satImagePath, options);
			}

			if (bitmap != null) {
				zoomableImageView.setImageBitmap(bitmap);

				// The unrotated bitmap is shown first; when the catalogue gives a clockwise
				// rotation the rotated copy replaces it.
				if (satImage.getRotate_clockwise() != 0) {
					bitmap = ImageUtil.rotateBitmap(bitmap, satImage.getRotate_clockwise());
				}

				zoomableImageView.setImageBitmap(bitmap);
			}

			fileNamePreference.setTitle(getString(R.string.sat_image_title_file_name) + file.getName());
			// The summary shows the folder part of the absolute path, up to and including the last
			// slash.
			fileNamePreference.setSummary(getString(R.string.sat_image_title_file_path)
					+ file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("/") + 1));
			descriptionPreference.setTitle(getString(R.string.sat_image_title_description) + satImage.getDescription());
			if (satImage.getMercator() == 1) {
				descriptionPreference.setSummary(getString(R.string.sat_image_title_mercator));
			} else {
				descriptionPreference.setSummary(getString(R.string.sat_image_title_not_mercator));
			}

			// if it's mercator, show a message to set the date
			if (satImage.getMercator() == 1) {
				CharSequence text = getString(R.string.sat_image_message_set_valid_time);
				// One long toast, so the one held in the field is all there is to cancel.
				toast = Toast.makeText(ViewSatImageActivity.this, text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CLIP_HORIZONTAL, 0, 0);
				toast.show();

				DateTime now = new DateTime();
				DateTime dt = now.withZone(DateTimeZone.UTC).withTimeAtStartOfDay();
				if (validMillis != 0) {
					dt = new DateTime(validMillis).withZone(DateTimeZone.UTC);
				} else {
					// With no stored time, the valid time becomes the current UTC hour minus one:
					// at 14:37 UTC it is 13:00. It is written to preferences, which runs the
					// listener, and to both pickers.
					dt = new DateTime().withZone(DateTimeZone.UTC).hourOfDay().roundFloorCopy().minusHours(1); // set valid_time to one hour behind
					editor.putString("sat_image_valid_date", dateFormatter.withZone(DateTimeZone.UTC).print(dt.withZone(DateTimeZone.UTC)));
					editor.putString("sat_image_valid_time", timeFormatter.withZone(DateTimeZone.UTC).print(dt.withZone(DateTimeZone.UTC)));
					editor.commit();
					validDatePreference.setDate(dateFormatter.print(dt));
					validTimePreference.setTime(timeFormatter.print(dt));
				}

				// Summaries are printed in UTC whichever branch set dt.
				validTimePreference.setSummary(timeFormatter.withZone(DateTimeZone.UTC).print(dt.withZone(DateTimeZone.UTC)) + " UTC");
				validDatePreference.setSummary(displayDateFormatter.withZone(DateTimeZone.UTC).print(dt.withZone(DateTimeZone.UTC)));
			} else {
				// Non-mercator images lose the date and time settings and the open and cancel
				// buttons, leaving only the details and the gif button.
				PreferenceCategory category = (PreferenceCategory) findPreference("first_category");

				// remove date and time
				if (validDatePreference != null) {
					category.removePreference(validDatePreference);
				}

				if (validTimePreference != null) {
					category.removePreference(validTimePreference);
				}

				openButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			}
		}

		Log.d(TAG, database.getSatImage(satImageId).toString());

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Both keys are read on either change and joined as "yyyy.MM.dd HH:mm", then parsed as
		// UTC, so the stored pair must always match dateFormatter and timeFormatter.
		if (key.equals("sat_image_valid_date") || key.equals("sat_image_valid_time")) {
			// if it's mercator, adjust the valid forecast time
			if (satImage.getMercator() == 1) {
				// Once the user sets a time, the hint asking for one is dismissed.
				if (toast != null) {
					toast.cancel();
				}

				String timeString = sharedPreferences.getString("sat_image_valid_date", "") + " "
						+ sharedPreferences.getString("sat_image_valid_time", "");

				DateTime validTime = dateTimeFormatter.withZone(DateTimeZone.UTC).parseDateTime(timeString);

				// The parsed time becomes the file's effective time, so reopening the file in
				// onCreate shows this value.
				database.updateSatImageFileEffectiveTime(satImagePath, validTime.getMillis());
				validTimePreference.setSummary(timeFormatter.withZone(DateTimeZone.UTC).print(validTime.withZone(DateTimeZone.UTC)) + " UTC");
				validDatePreference.setSummary(displayDateFormatter.withZone(DateTimeZone.UTC).print(validTime.withZone(DateTimeZone.UTC)));
			}
		} else if (key.equals("sat_image_transparency")) {
			// Refreshes the summary the same way as onCreate, with 40 as the default here.
			int transparency = sharedPreferences.getInt("sat_image_transparency", 40);
			transparency = Math.max(0, (transparency));

			transparencyPreference.setSummary(getString(R.string.sat_image_summary_transparency).replace("$1", transparency + "") + "%");
		}
	}
}
