/*
 * Runs the Anemomind account screen. It signs the user in, picks their boat and stores the sync
 * settings, keeping all of them in the default SharedPreferences so the form is prefilled next
 * time. A valid saved account and password trigger attemptLogin one second after onCreate.
 * attemptLogin starts UserLoginTask, which posts the credentials off the main thread; on success
 * its onPostExecute saves the token and starts GetBoatsTask, whose result fills the boat spinner
 * and sets the boat id. A Handler runnable reposts itself every 100 ms to count the files waiting
 * in the upload folders, and it shows the sync button only when there are some.
 */
package com.valtarel.anemomind;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.NetworkConnectivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnemomindLoginActivity extends Activity
{
	public static final String LOG_TAG = AnemomindLoginActivity.class.getSimpleName();
	/**
	 * Base folder for Anemomind data. The polling runnable counts files in its datalog/, photo/
	 * and event/ subfolders, and the login log file is written directly inside it.
	 */
	public final static String ANEMOLAB_TO_SEND_FILES_PATH = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/anemomind/";

	public File logFile;
	public JSONFileLogger logger;

	public final String clientKey = "YOUR_CLIENT_KEY";
	public final String loginUrl = "http://anemolab.com/login";
	/**
	 * userId, boatId and token are filled in by the login result, the boat fetch and the spinner
	 * listener, and are then read by later log events and requests, so their values depend on
	 * which of those steps has already run.
	 */
	public String userId;
	public String boatName;
	public String boatId;
	public String token ="";
	public SharedPreferences preferences;
	public SharedPreferences.Editor preferencesEditor;

	public Context appContext;
	public Button manageAccountButton;


	public AutoCompleteTextView accountField;
	public EditText passwordField;
	public Button logInButton;
	public View progressView;
	public View loginFormView;
	/**
	 * Non-null only while a login request is running; attemptLogin returns at once if it is set,
	 * and onPostExecute or onCancelled set it back to null.
	 */
	public UserLoginTask loginTask = null;
	public Activity hostActivity;
	public Spinner boatSpinner;
	/**
	 * Holds AnemomindBoat objects from GetBoatsTask, and stays null until that task finishes; the
	 * boat spinner listener needs it to turn a selected name into a boat id.
	 */
	public ArrayList anemomindBoats;
	public ArrayAdapter boatAdapter;

	public Switch datalogSwitch;
	public Switch photoSwitch;
	public Switch eventSwitch;
	public Spinner dataFrequencySpinner;
	public Spinner syncFrequencySpinner;
	public Button syncDataButton;
	public Handler handler;



	// Pattern for email id validation
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
		.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
			"\\@" +
			"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
			"(" +
			"\\." +
			"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
			")+");


	@Override
	public void attachBaseContext(Context base)
	{
		// Wraps the base context through LocaleHelper before the activity uses it, so resources
		// such as strings resolve in the locale that helper chooses.
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anemomind_login);

		appContext = getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();
		hostActivity = this;

		// Set up the login form.
		accountField = (AutoCompleteTextView) findViewById(R.id.tv_anemomind_user_account);
		// Prefills the account field before the text watcher is attached, so this setText does not
		// make the login button visible.
		accountField.setText(preferences.getString("anemomind_user_account", ""));

		accountField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The watcher can only show the login button, never hide it; the button is hidden
				// after a successful login.
				if (s.length() != 0)
				{
					logInButton.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		passwordField = (EditText) findViewById(R.id.et_anemomind_user_password);

		String encodedPassword = preferences.getString("anemomind_user_password", "");
		// The saved password is Base64 text written by encodePassword; an empty preference decodes
		// to an empty string, which leaves the field blank.
		String clearPassword = decodePassword(encodedPassword);

		passwordField.setText(clearPassword);

		passwordField
			.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
				{
					logInButton.setVisibility(View.VISIBLE);

					// IME_NULL covers the Enter key on a hardware keyboard, and IME_ACTION_DONE
					// covers the soft keyboard's done key; other actions are left to the default
					// handling.
					if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL)
					{
						attemptLogin();
						return true;
					}
					return false;
				}
			});

		passwordField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (s.length() != 0)
				{
					logInButton.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		logInButton = (Button) findViewById(R.id.bt_anemomind_user_log_in);
		logInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptLogin();
			}
		});

		loginFormView = findViewById(R.id.login_form);
		progressView = findViewById(R.id.login_progress);

		// file used to save the login log

		logFile = new File(ANEMOLAB_TO_SEND_FILES_PATH + "anemomindlog.txt");
		// The logger writes a SyncLogEvent for each login attempt, each boat found and each boat
		// lookup failure.
		logger = new JSONFileLogger(logFile);

		boatName = preferences.getString("anemomind_boat_name", "");
		ArrayList<String> boatNameArrayList = new ArrayList<>();


		// Before any fetch, the spinner shows only the saved boat name, or nothing at all, so the
		// last choice is visible offline; showBoats later replaces this adapter.
		if (boatName.length() > 0)
		{
			boatNameArrayList.add(boatName);
		}

		String[] boatNameArray = new String[boatNameArrayList.size()];

		boatNameArrayList.toArray(boatNameArray);

		boatSpinner = (Spinner) findViewById(R.id.sp_anemomind_boat);
		boatAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_route, boatNameArray);
		boatSpinner.setAdapter(boatAdapter);
		boatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		boatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Also runs when the spinner sets its first selection or gets a new adapter, so
				// the saved boat name and id are rewritten each time the list is rebuilt.
				String selectedItem = parent.getItemAtPosition(position).toString();

				boatName = selectedItem;
				if (boatName.length() > 0)
				{
					// find boat id corresponding to the boat name
					if (anemomindBoats != null)
					{
						boolean found = false;
						// Matches on the exact name and stops at the first match, so of two boats
						// with the same name only the first one's id is used.
						for (int i = 0; i < anemomindBoats.size(); i++)
						{
							AnemomindBoat boat = (AnemomindBoat) anemomindBoats.get(i);
							if (boat.getName().equals(boatName))
							{
								boatId = boat.getId();
								preferencesEditor.putString("anemomind_boat_id", boatId);
								preferencesEditor.commit();
								found = true;
								break;
							}
						}

						// The name is saved even when no id matched, so the stored name and the
						// stored id can then belong to different boats.
						preferencesEditor.putString("anemomind_boat_name", boatName);
						preferencesEditor.commit();
						if (found)
						{
							Log.i(LOG_TAG, "Anemomind boat name selected: " + boatName + " | boat_id: " + boatId);
						} else
						{
							Log.i(LOG_TAG, "Anemomind boat name selected: " + boatName + " | could not find boat_id (should never happen)");
						}
					} else
					{
						Log.i(LOG_TAG, "Anemomind boat list is empty (anemomindBoats is null");
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// never mind
			}
		});


		manageAccountButton = (Button) findViewById(R.id.bt_anemomind_manage_account);
		manageAccountButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Context context = SailGribApp.getAppContext();
				String url = "http://anemolab.com/login";
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Tries the pinned browser package first; if no activity handles it, clearing the
				// package lets the system pick any app that can view the URL.
				intent.setPackage("com.android.chrome");
				try {
					try {
						context.startActivity(intent);

					} catch (ActivityNotFoundException ex) {
						// Chrome browser presumably not installed so allow user to choose instead
						intent.setPackage(null);
						context.startActivity(intent);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, " " + e.getMessage());
				}
			}
		});


		datalogSwitch = (Switch)findViewById(R.id.switch_anemomind_activate_datalog);
		// Each switch starts from its stored flag, which defaults to off, and its listener writes
		// the new state back under the same key.
		Boolean activate = preferences.getBoolean("anemomind_activate_datalog",false);
		if(activate)
		{
			datalogSwitch.setChecked(true);
		} else
		{
			datalogSwitch.setChecked(false);
		}

		// The listener is attached after setChecked, so restoring the saved state does not write
		// it back or log it.
		datalogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Is the toggle on?
				if (isChecked)
				{
					Log.d(LOG_TAG, "Anemomind datalog syncronisation activated");
					preferencesEditor.putBoolean("anemomind_activate_datalog", true);
					preferencesEditor.commit();
				}
				else
				{
					Log.d(LOG_TAG, "Anemomind datalog syncronisation stopped");
					preferencesEditor.putBoolean("anemomind_activate_datalog",false);
					preferencesEditor.commit();
				}
			}
		});

		photoSwitch = (Switch)findViewById(R.id.switch_anemomind_activate_photo);
		activate = preferences.getBoolean("anemomind_activate_photo",false);
		if(activate)
		{
			photoSwitch.setChecked(true);
		} else
		{
			photoSwitch.setChecked(false);
		}

		photoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Is the toggle on?
				if (isChecked)
				{
					Log.d(LOG_TAG, "Anemomind photo syncronisation activated");
					preferencesEditor.putBoolean("anemomind_activate_photo", true);
					preferencesEditor.commit();
				}
				else
				{
					Log.d(LOG_TAG, "Anemomind photo syncronisation stopped");
					preferencesEditor.putBoolean("anemomind_activate_photo",false);
					preferencesEditor.commit();
				}
			}
		});

		eventSwitch = (Switch)findViewById(R.id.switch_anemomind_activate_event);
		activate = preferences.getBoolean("anemomind_activate_event",false);
		if(activate)
		{
			eventSwitch.setChecked(true);
		} else
		{
			eventSwitch.setChecked(false);
		}
		eventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Is the toggle on?
				if (isChecked)
				{
					Log.d(LOG_TAG, "Anemomind event syncronisation activated");
					preferencesEditor.putBoolean("anemomind_activate_event", true);
					preferencesEditor.commit();
				}
				else
				{
					Log.d(LOG_TAG, "Anemomind event syncronisation stopped");
					preferencesEditor.putBoolean("anemomind_activate_event",false);
					preferencesEditor.commit();
				}
			}
		});

		dataFrequencySpinner = (Spinner)findViewById(R.id.sp_data_frequency);
		// The spinner stores two values: the selected row under the "_id" key, used to restore the
		// selection, and the numeric value from the matching values array, which is what other
		// code reads.
		int dataFrequencyId = preferences.getInt("anemomind_data_frequency_id",0);
		dataFrequencySpinner.setSelection(dataFrequencyId);
		dataFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String selectedItem = parent.getItemAtPosition(position).toString();
				List<String> frequencies = Arrays.asList(getResources().getStringArray(R.array.anemomind_data_frequency_values));
				// The adapter row id is used as an index into the values array. For the
				// string-array adapter this spinner uses, the id equals the position, so row 2
				// picks the third entry, which must parse as an int.
				int frequency=Integer.parseInt(frequencies.get((int) id));
				preferencesEditor.putInt("anemomind_data_frequency",frequency);
				preferencesEditor.putInt("anemomind_data_frequency_id",(int) id);
				preferencesEditor.commit();
				Log.i(LOG_TAG, "Anemomind data frequency set to: " + selectedItem );
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// never mind
			}
		});

		syncFrequencySpinner = (Spinner)findViewById(R.id.sp_sync_frequency);
		// The sync spinner defaults to row 1, the second entry, while the data spinner defaults to
		// row 0.
		int syncFrequencyId = preferences.getInt("anemomind_sync_frequency_id",1);
		syncFrequencySpinner.setSelection(syncFrequencyId);
		syncFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String selectedItem = parent.getItemAtPosition(position).toString();
				List<String> frequencies = Arrays.asList(getResources().getStringArray(R.array.anemomind_sync_frequency_values));
				int frequency=Integer.parseInt(frequencies.get((int) id));
				preferencesEditor.putInt("anemomind_sync_frequency",frequency);
				preferencesEditor.putInt("anemomind_sync_frequency_id",(int) id);
				preferencesEditor.commit();
				Log.i(LOG_TAG, "Anemomind sync frequency set to: " + selectedItem );
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// never mind
			}
		});

		syncDataButton = (Button) findViewById(R.id.bt_anemomind_sync_data);
		// Stays hidden until the polling runnable first finds files waiting to be sent.
		syncDataButton.setVisibility(View.GONE);
		syncDataButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				syncDataAfterDelay(0);
			}
		});

		handler = new Handler();

		// Counts the files waiting in each upload subfolder and sums them. A label is updated only
		// if its folder exists, so it keeps its layout text when the folder is missing.
		final Runnable r = new Runnable()
		{
			public void run()
			{
				int filesCount = 0 ;
				int count;

				TextView tv = (TextView) findViewById(R.id.tv_datalog_to_send);
				File dir = new File( ANEMOLAB_TO_SEND_FILES_PATH + "datalog/" );
				if(dir.exists())
				{
					count = AnemomindLoginActivity.getFilesCountNoSubdirectories(dir);
					tv.setText(Integer.toString(count));
					filesCount = filesCount + count;

				}
				tv = (TextView) findViewById(R.id.tv_photo_to_send);
				dir = new File( ANEMOLAB_TO_SEND_FILES_PATH + "photo/" );
				if(dir.exists())
				{
					count = AnemomindLoginActivity.getFilesCountNoSubdirectories(dir);
					tv.setText(Integer.toString(count));
					filesCount = filesCount + count;

				}
				tv = (TextView) findViewById(R.id.tv_event_to_send);
				dir = new File( ANEMOLAB_TO_SEND_FILES_PATH + "event/" );
				if(dir.exists())
				{
					count = AnemomindLoginActivity.getFilesCountNoSubdirectories(dir);
					tv.setText(Integer.toString(count));
					filesCount = filesCount + count;

				}

				// The runnable posts itself again before it updates the button, so polling goes on
				// every 100 ms until onDestroy clears the handler.
				handler.postDelayed(this, 100);   // registers on itself again and again
				// Example: 3 datalog files, 0 photo files and no event folder give a total of 3,
				// so the button is shown; a total of 0 hides it.
				if (filesCount == 0)
				{
					syncDataButton.setVisibility(View.GONE);
				}else
				{
					syncDataButton.setVisibility(View.VISIBLE);
				}
			}
		};
		// Posts the first run with no delay, and each run then schedules the next one.
		handler.postDelayed(r, 0);   // registers on handler for the 1st time

		String email = accountField.getText().toString();
		String password = passwordField.getText().toString();
		// Auto-login uses the same checks as attemptLogin, plus a non-empty password. The
		// one-second delay lets the layout finish first.
		if (!TextUtils.isEmpty(email) && isValidEmail(email) && !TextUtils.isEmpty(password) && isValidPassword(password))
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					attemptLogin();
				}
			}, 1000);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (handler != null)
		{
			// Removes every pending post of the polling runnable; without this it would keep
			// rescheduling itself after the activity is gone.
			handler.removeCallbacksAndMessages(null);
		}
	}




	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	public final void attemptLogin()
	{
		Log.i(LOG_TAG, "Anemomind - starting attemptLogin for " + accountField.getText().toString());

		// Stops a second login from starting while the first is still running, for example when
		// the auto-login and a button tap overlap.
		if (loginTask != null)
		{
			return;
		}

		// Reset errors.
		accountField.setError(null);
		passwordField.setError(null);

		// Store values at the time of the login attempt.
		String email = accountField.getText().toString();
		String password = passwordField.getText().toString();

		// store the account and password so we can prefill the form next time
		preferencesEditor.putString("anemomind_user_account", email);
		String encodedPassword = encodePassword(password);
		preferencesEditor.putString("anemomind_user_password", encodedPassword);
		preferencesEditor.commit();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password, if the user entered one.
		if (!TextUtils.isEmpty(password) && !isValidPassword(password))
		{
			passwordField.setError(getString(R.string.anemomind_error_invalid_password));
			focusView = passwordField;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email))
		{
			accountField.setError(getString(R.string.anemomind_error_field_required));
			focusView = accountField;
			cancel = true;
		}
		else if (!isValidEmail(email))
		{
			accountField.setError(getString(R.string.anemomind_error_invalid_email));
			focusView = accountField;
			cancel = true;
		}

		if (cancel)
		{
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		else
		{
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			showProgress(true);
			// The task keeps its own copies of email and password, so edits made to the form
			// during the request do not change it.
			loginTask = new UserLoginTask(email, password);
			loginTask.execute((Void) null);
		}
	}

	public final boolean isValidEmail(String email)
	{
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	public final boolean isValidPassword(String password)
	{
		// Needs at least five characters: "abcd" fails and "abcde" passes.
		return password.length() > 4;
	}

	public final String decodePassword(String encodePassword)
	{
		String decodedPassword = "";
		// Base64.DEFAULT decoding accepts the line break that encodeToString adds with the same
		// flag, so stored values round-trip.
		byte[] decodedBytes = Base64.decode(encodePassword, Base64.DEFAULT);
		try
		{
			decodedPassword = new String(decodedBytes, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return decodedPassword;
	}

	public final String encodePassword(String clearPassword)
	{
		byte[] passwordBytes = new byte[0];
		try
		{
			passwordBytes = clearPassword.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// With DEFAULT the output ends in a line break, so the stored string is not just the bare
		// Base64 text.
		return Base64.encodeToString(passwordBytes, Base64.DEFAULT);
	}

	public final String readStreamToString(InputStream in) {
		StringBuffer sb = new StringBuffer();
		BufferedReader rd = null;
		try {
			rd = new BufferedReader(new InputStreamReader(in));
			// readLine drops line terminators, so the lines are joined with nothing between them;
			// that is harmless for the JSON bodies read here. The reader decodes with the platform
			// default charset.
			for (String line = rd.readLine(); line != null; line = rd.readLine()) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Shows the progress UI.
	 */
	public final void showProgress(final boolean show)
	{
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Visibility is set at once and again when the fade ends, so the view is GONE after a
		// fade-out and VISIBLE during a fade-in.
		progressView.setVisibility(show ? View.VISIBLE : View.GONE);
		progressView.animate().setDuration(shortAnimTime).alpha(
			show ? 1 : 0).setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}


	public static void hideKeyboard(Activity activity)
	{
		if (activity != null)
		{
			try
			{
				InputMethodManager controller = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// If no view has focus, getCurrentFocus returns null and the call throws; the
				// catch below turns that into doing nothing.
				controller.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			} catch (Exception ignored)
			{
				// do nothing
			}
		}
	}

	public final void syncDataAfterDelay(long delay)
	{
		Toast.makeText(appContext, appContext.getString(R.string.anemomind_sync_data_message), Toast.LENGTH_LONG).show();

		// The toast shows at once, while the sync starts only after the delay; the button passes
		// 0.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Reads the token saved by the last successful login rather than the field, so the
				// latest saved value is used; if nobody ever logged in it is empty.
				String token = preferences.getString("anemomind_token", "");

				AnemomindUtil anemomindUtil = new AnemomindUtil();
				anemomindUtil.new SyncDataWithAnemomindTask(token).execute();
			}
		}, delay);

	}


	/**
	 * Runs the login POST on a worker thread and returns a JSON object whose "isInternet" flag
	 * tells onPostExecute which branch to take. On HTTP 200 the object is the server's reply with
	 * the flag added.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, JSONObject>
	{

		public final String email;
		public final String password;


		public UserLoginTask(String email, String password)
		{
			this.email = email;
			this.password = password;

		}

		@Override
		public JSONObject doInBackground(Void... params)
		{
			JSONObject jsonResult = new JSONObject();
			HttpURLConnection connection = null;
			JSONObject jsonRequestParams = new JSONObject();

			// Offline returns only {"isInternet": false}, and onPostExecute then shows the
			// failed-login toast without a password error.
			if (!NetworkConnectivity.isInternetReachable())
			{
				try
				{
					jsonResult.put("isInternet", false);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

				return jsonResult;
			}


			try
			{
				jsonRequestParams.put("email", this.email);
				jsonRequestParams.put("password", this.password);
				// The flag stays false until a response code arrives, so a timeout or any other
				// exception before that is reported the same way as being offline.
				jsonResult.put("isInternet", false);
				Log.i(LOG_TAG, "Json object created for: " + this.email);

			} catch (JSONException e)
			{
				Log.e(LOG_TAG, " " + e.getMessage());
				return jsonResult;
			}


			Log.i(LOG_TAG, "anemomind -  connecting to to get a Connection token");
			try
			{
				URL url = new URL("https://anemolab.com/auth/local");
				// Firebase Performance wraps the connection so the request is traced; the cast
				// expects the wrapper to still be an HttpURLConnection.
				connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				connection.setRequestProperty("Accept", "application/json");

				connection.setDoOutput(true);
				connection.setDoInput(true);
				// Only a connect timeout is set, so reading the response uses the connection's
				// default read timeout.
				connection.setConnectTimeout(5000);

				DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
				dos.write(jsonRequestParams.toString().getBytes("UTF-8"));
				dos.flush();
				dos.close();

				int responseCode = connection.getResponseCode();
				// Once a response code arrives the result counts as online even for a non-200
				// code. That result has no "token", so onPostExecute falls into its catch and
				// reports a wrong password.
				jsonResult.put("isInternet", true);
				Log.i(LOG_TAG, "ConnectToAnemolabTask - " + "Connection status:" + connection.getResponseCode() + " " + connection.getResponseMessage());

				if (responseCode == 200)
				{
					InputStream in = connection.getInputStream();
					String response = readStreamToString(in);
					Log.v(LOG_TAG, "Server response received");
					// The parsed reply replaces the result object, so the flag must be put back,
					// which the next line does.
					jsonResult = new JSONObject(response);
					jsonResult.put("isInternet", true);
				}

			} catch (SocketTimeoutException exception)
			{
				Log.e(LOG_TAG, " " + exception.getMessage());
			} catch (Exception exception)
			{
				Log.e(LOG_TAG, " " + exception.getMessage());
			} finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}

			return jsonResult;
		}



		@Override
		public void onPostExecute(final JSONObject jsonResult)
		{
			// Cleared first so a new attempt can start even if the code below throws.
			loginTask = null;
			showProgress(false);

			String successfullLoginMessage;
			String failedLoginMessage;
			SyncLogEvent event;

			try
			{
				// getBoolean throws if the key is missing; every path in doInBackground puts the
				// key before returning.
				boolean isInternet = jsonResult.getBoolean("isInternet");
				if (!isInternet)
				{
					failedLoginMessage = appContext.getString(R.string.anemomind_toast_looged_in_failed).replace("$1", email);
					event = new SyncLogEvent(userId, boatId, false, failedLoginMessage, "", System.currentTimeMillis());
					logger.write(event);

					logInButton.setVisibility(View.VISIBLE);

					Toast.makeText(appContext, failedLoginMessage , Toast.LENGTH_LONG).show();
					Log.e(LOG_TAG, "Anemomind - Could not login - device is offline");

				} else
				{
					// getString and getJSONObject throw JSONException when the reply lacks
					// "token", "user" or "_id", which sends control to the catch below.
					token = jsonResult.getString("token");
					JSONObject user = jsonResult.getJSONObject("user");
					userId = user.getString("_id");

					Log.i(LOG_TAG, "Anemomind - Connection token received");
					Log.i(LOG_TAG, "Anemomind - User id: " + userId);

					successfullLoginMessage = appContext.getString(R.string.anemomind_toast_looged_in).replace("$1", email);
					event = new SyncLogEvent(userId, boatId, true, successfullLoginMessage, "", System.currentTimeMillis());
					logger.write(event);

					preferencesEditor.putString("anemomind_token", token);
					preferencesEditor.putString("anemomind_user_id", userId);
					preferencesEditor.commit();

					Log.i(LOG_TAG, "Anemomind - " + successfullLoginMessage);

					logInButton.setVisibility(View.GONE);
					AnemomindLoginActivity.hideKeyboard(hostActivity);

					// Boat fetching needs the token, so it starts only here, after the token field
					// has been set.
					new GetBoatsTask().execute(token);
				}
			} catch (Exception e)
			{
				failedLoginMessage = appContext.getString(R.string.anemomind_toast_looged_in_failed).replace("$1", email);
				event = new SyncLogEvent(userId, boatId, false, failedLoginMessage, "", System.currentTimeMillis());
				logger.write(event);
				logInButton.setVisibility(View.VISIBLE);

				passwordField.setError(getString(R.string.anemomind_error_incorrect_password));
				passwordField.requestFocus();

				Toast.makeText(appContext, failedLoginMessage, Toast.LENGTH_LONG).show();
				Log.e(LOG_TAG, "Anemomind - Could not login " + e.getMessage());
			}
		}

		@Override
		public void onCancelled()
		{
			loginTask = null;
			showProgress(false);
		}


	}

	/**
	 * Fetches the user's boats with the token and hands the list to showBoats on the main thread.
	 */
	public class GetBoatsTask extends AsyncTask<String, ArrayList, ArrayList>
	{
		@Override
		public ArrayList doInBackground(String... accessToken)
		{
			return fetchBoats(accessToken);
		}

		public ArrayList fetchBoats(String... accessToken)
		{
			ArrayList fetchedBoats = new ArrayList<>();

			try
			{
				URL url = new URL("https://anemolab.com/api/boats");
				Log.i(LOG_TAG, "GetBoatsTask - url: " + url);
				HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

				try
				{
					// Uses the activity's token field, not the argument passed to execute; both
					// hold the same value when onPostExecute starts this task.
					connection.setRequestProperty("Authorization", "Bearer " + token);
					int responseCode = connection.getResponseCode();
					Log.i(LOG_TAG, "GetBoatsTask - " + "Connection status:" + connection.getResponseCode() + " " + connection.getResponseMessage());

					if (responseCode == 200)
					{
						InputStream inputStream = connection.getInputStream();
						String response = readStreamToString(inputStream);
						Log.v(LOG_TAG, "GetBoatsTask - Server response: " + response);

						ArrayList boatNameList = new ArrayList<>();

						JSONArray boatArray = new JSONArray(response);
						// Each boat is added to the list and logged as it is parsed, so a failure
						// partway through leaves the boats read so far in fetchedBoats.
						for (int i = 0; i < boatArray.length(); i++)
						{
							String id = boatArray.getJSONObject(i).getString("_id");
							String name = boatArray.getJSONObject(i).getString("name");
							AnemomindBoat boat = new AnemomindBoat(id, name);
							// Every fetched boat is marked public, whatever the server sent.
							boat.setPublic_access(true);
							fetchedBoats.add(boat);

							SyncLogEvent event;
							String messageOk = appContext.getString(R.string.anemomind_toast_found_boat).replace("$1", boat.getName());

							event = new SyncLogEvent(userId, id, true, messageOk, "", System.currentTimeMillis());
							logger.write(event);

							if (boatName.length() > 0)
							{
								boatNameList.add(boatName);
							}

							Log.i(LOG_TAG, "GetBoatsTask - Found boat: " + boat.toString());
						}
					}
				}
				finally
				{
					connection.disconnect();
				}

			} catch (Exception e)
			{
				SyncLogEvent event;
				String messageNotFound;
				messageNotFound = appContext.getString(R.string.anemomind_toast_no_boat_found);

				event = new SyncLogEvent(userId, boatId, false, messageNotFound, "", System.currentTimeMillis());
				logger.write(event);

				Log.e(LOG_TAG, "Could not get all the boats for the user " + e.getMessage());
			}

			return fetchedBoats;
		}

		@Override
		public void onPostExecute(ArrayList boats)
		{
			// Stored before showBoats rebuilds the spinner, so the selection listener that the new
			// adapter fires can look up boat ids.
			anemomindBoats = boats;
			showBoats(boats);
		}

		public void showBoats(ArrayList boats)
		{
			boolean foundBoatName = false;
			int foundBoatIndex = 0;
			String toastMessage;
			ArrayList boatNameList = new ArrayList<>();

			// look for a boat matching the boat name we have
			// if found, then save the id, else select the first boat in the list
			for (int i = 0; i < boats.size(); i++)
			{
				AnemomindBoat boat = (AnemomindBoat) boats.get(i);
				if (boat.getName().equals(boatName))
				{
					boatId = boat.getId();
					preferencesEditor.putString("anemomind_boat_id", boatId);
					preferencesEditor.commit();
					SyncLogEvent event;
					String messageOk = appContext.getString(R.string.anemomind_toast_found_our_boat).replace("$1", boatName );

					event = new SyncLogEvent(userId, boatId, true, messageOk, "", System.currentTimeMillis());
					logger.write(event);
					Log.i(LOG_TAG, "Found our boat: " + boatName + " - boat_id: " + boatId);


					foundBoatName = true;
					foundBoatIndex = i;
				}
				boatNameList.add(boat.getName());
			}

			String[] boatNameArray = new String[boatNameList.size()];

			boatNameList.toArray(boatNameArray);

			// Picks the toast text by count: none, one boat, or several. "$1" becomes the count
			// and "$2" the saved account.
			if (boats.size() == 0)
			{
				toastMessage = appContext.getString(R.string.anemomind_toast_no_boat_found).replace("$2", preferences.getString("anemomind_user_account", ""));
			} else if (boats.size() == 1)
			{
				toastMessage = appContext.getString(R.string.anemomind_toast_boat_found).replace("$1", Integer.toString(boats.size()))
					.replace("$2", preferences.getString("anemomind_user_account", ""));
			} else
			{
				toastMessage = appContext.getString(R.string.anemomind_toast_boats_found).replace("$1", Integer.toString(boats.size()))
					.replace("$2", preferences.getString("anemomind_user_account", ""));
			}
			Toast.makeText(appContext, toastMessage, Toast.LENGTH_LONG).show();

			boatSpinner = (Spinner) findViewById(R.id.sp_anemomind_boat);
			// Replacing the adapter on the same spinner keeps the selection listener set in
			// onCreate, and that listener then updates boatName and boatId.
			boatAdapter = new ArrayAdapter(appContext, android.R.layout.simple_spinner_dropdown_item, boatNameArray);
			boatSpinner.setAdapter(boatAdapter);
			boatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// A match restores the saved boat; otherwise the not-found event is logged and shown
			// even when the list is empty.
			if (foundBoatName)
			{
				boatSpinner.setSelection(foundBoatIndex);
			} else
			{
				toastMessage = appContext.getString(R.string.anemomind_toast_our_boat_not_found).replace("$1", boatName);

				SyncLogEvent event = new SyncLogEvent(userId, boatId, false, toastMessage, "", System.currentTimeMillis());
				logger.write(event);

				Toast.makeText(appContext, toastMessage, Toast.LENGTH_LONG).show();
				Log.i(LOG_TAG, "Could not find our boat: " + boatName);

				// When the saved name is missing, the first boat becomes the default and its id is
				// saved here, before the spinner listener runs for that selection.
				if( boatNameArray.length > 0)
				{
					// select the first boat as the default
					boatSpinner.setSelection(0);

					preferencesEditor.putString("anemomind_boat_id", ((AnemomindBoat) boats.get(0)).getId());
					preferencesEditor.commit();
				}
			}

		}
	}

	/**
	 * Counts only plain files directly inside dir and skips subfolders. The polling runnable calls
	 * it only after checking that dir exists.
	 */
	public static int getFilesCountNoSubdirectories(File dir) {
		int count = 0;
		File[] files = dir.listFiles();

		for (File file : files) {
			if (!file.isDirectory())
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts the plain files in dir and, by recursion, in every subfolder below it; the folders
	 * themselves are not counted.
	 */
	public static int getFilesCountWithSubdirectories(File dir) {
		int count = 0;
		File[] files = dir.listFiles();

		for (File file : files) {
			if (file.isDirectory())
			{
				// Each subfolder adds its own recursive total, so dir holding one file plus a
				// folder with two files gives 3.
				count += AnemomindLoginActivity.getFilesCountWithSubdirectories(file);
			}
			else
			{
				count++;
			}
		}
		return count;
	}
}
