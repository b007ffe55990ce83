/*
 * Runs the splash screen: it checks and requests runtime permissions, records device, screen,
 * install and beta-tester details, and gates entry to MainActivity behind an OK button. onCreate
 * starts the permission check, and onRequestPermissionsResult sets permissionsGranted or shows a
 * denial dialog that can request again. onResume inflates the welcome layout, rewrites several
 * shared-preference flags and wires up the buttons. The OK button reads the permission flag and
 * the preferences stored by onResume. It either launches MainActivity, possibly after a first-run
 * help prompt, or re-runs the permission check.
 */
package com.valtarel.paid;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtarel.util.DeviceName;
import com.valtarel.util.SpaceAvailable;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds state across lifecycle callbacks in public fields. The static get* helpers let the
 * anonymous listeners reach these fields through an explicit instance.
 */
public class SplashActivity extends BaseActivity {

  public static final String TAG = SplashActivity.class.getSimpleName();

  /**
   * Both are assigned in onResume, not onCreate, so they stay null until the first resume. The OK
   * button reads activity through getActivity, and so does the denial dialog's check on
   * isFinishing.
   */
  public Context context;
  public Activity activity;
  public static Logger logger = Logger.getLogger(SplashActivity.class);

  public enum APP_ICON  { FREE, PREMIUM }

  /**
   * A fixed ten-second value kept as a final instance field.
   */
  public final int timeoutMs = 10000;

  /**
   * The editor is created once per onResume and reused by every later put and commit in this
   * class, including the OK button's first-run flag update.
   */
  public SharedPreferences preferences;
  public SharedPreferences.Editor preferencesEditor;

  public static String serverUrl = "http://gribserver.example";

  /**
   * Starts false on each new instance. It becomes true only in checkPermissions, when everything
   * is already granted, or in onRequestPermissionsResult, when the required set comes back
   * granted. The OK button reads it to decide between proceeding and asking again.
   */
  public boolean permissionsGranted = false;

  /**
   * Returns the MD5 digest of the input as a lowercase hexadecimal string, padded to exactly 32
   * characters.
   */
  public static String MD5_Hash(String usercode) {
    MessageDigest m = null;
    try {
      m = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, "NoSuchAlgorithmException: " + e.getMessage(), e);
      logger.error("SplashActivitySplashActivity MD5_Hash NoSuchAlgorithmException: " + e.getMessage());
    }

    // The length passed is the string's character count, and the bytes come from the platform
    // default charset.
    m.update(usercode.getBytes(), 0, usercode.length());
    // The signum of 1 makes BigInteger treat the 16-byte digest as positive, so there is no minus
    // sign. toString(16) drops leading zero nibbles, so a digest whose first byte is 0x0a yields
    // 31 hex digits.
    String hash = new BigInteger(1, m.digest()).toString(16);
    // Continuing that example, one "0" is prepended, giving 32 digits. Every result is then the
    // same width, which the string comparison with the stored beta value in onResume needs.
    while (hash.length() < 32) { //pad with leading zeros
      hash = "0" + hash;
    }
    return hash;
  }

    /**
     * Handles the result of an activity started for result. Request code 99 shows the progress
     * spinner and starts MainActivity, and it leaves this activity running. Other codes are only
     * logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        if (requestCode == 99) {

            ProgressBar progress;
            progress = findViewById(R.id.progressBar_initialize);
            progress.setVisibility(View.VISIBLE);
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
        }
    }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // The permission check runs here and not in onResume, so it runs once per activity instance.
    // Any system permission prompt appears before the layout is inflated in onResume.
    super.onCreate(savedInstanceState);

    // Check permissions first
      checkPermissions();
  }
  
  /**
   * Does all screen setup on every resume: it refreshes preferences, logs diagnostics, inflates
   * the layout and binds the buttons. The layout must be set before any findViewById call below.
   */
  @Override
	public void onResume() {

    super.onResume();

    activity = this;

    context = SailGribApp.getAppContext();

    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // The free/paid flag is reset to "0" on every resume before the beta check. That check can
    // then raise it to "1", so the stored status is re-derived each time.
    preferencesEditor = preferences.edit();
    // 0 for free version, 1 for paid
    preferencesEditor.putString("sailgrib_free_paid", String.valueOf(0));
    preferencesEditor.commit();

    String package_name = getApplicationContext().getPackageName();

      // default
      setTitle(getString(R.string.app_name));
// These lines only write to the log, and the version values are literals rather than values read
// from the package manager.
Log.v(TAG, "\n");
      Log.v(TAG, "====================================================");
      Log.v(TAG, "ExampleMarine WR Launched");
Log.v(TAG, package_name);
      Log.v(TAG, "Version name: " + "8.4");
      Log.v(TAG, "Version code: " + 468);
      Log.v(TAG, "====================================================");
    // Get device info
    DeviceName.with(context).request((info, error) -> {
      String manufacturer = info.manufacturer;
      String name = info.marketName;
      String codename = info.codename;
      info.getName();
Log.v(TAG, "Device: " + manufacturer + " " + name + " " + codename + " ");
    });

    // Any failure in this block, including the reflective getRealSize lookup or invoke, is caught
    // and logged, so the splash screen still loads.
    try {
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
Log.v(TAG, "Screen density DPI: " + dm.densityDpi);

      Point realSize = new Point();
      Display.class.getMethod("getRealSize", Point.class).invoke(getWindowManager().getDefaultDisplay(), realSize);
      int screenWidth = realSize.x;
      int screenHeight = realSize.y;

      // The integer pixel count is divided by the float dpi, giving physical inches. For example,
      // 1080 by 1920 pixels at 401 dpi each way gives about 2.69 and 4.79 inches, and the diagonal
      // is sqrt(7.25 + 22.93), about 5.5 inches.
      double x_inches = screenWidth / dm.xdpi;
      double y_inches = screenHeight / dm.ydpi;
      double diagonal_inches = Math.sqrt(Math.pow(x_inches, 2) + Math.pow(y_inches, 2));
Log.v(TAG, "Screen diagonale " + String.format("%.1f", diagonal_inches) + " inches (" + String.format("%.1f", y_inches) + " / " +  String.format("%.1f", x_inches) + ")");

Log.v(TAG, "isTablet: " + getResources().getBoolean(R.bool.isTablet));

    } catch (Exception e) {
      Log.e(TAG, "Exception " + e.getMessage());
    }

      // The storage figures are logged with one decimal place. A failure while reading them is
      // logged and otherwise ignored.
      try {

      Log.v(TAG, "Internal memory free space is " + String.format("%.1f", SpaceAvailable.getUsableSpaceForInternalMemory()) + " Go out of " + String.format("%.1f", SpaceAvailable.getTotalSpaceForInternalMemory()) + " Go");

      } catch (Exception e) {
          Log.e(TAG, "Exception " + e.getMessage());
      }

      // Set the main content display
    setContentView(R.layout.welcome);

      // check beta tester authentication
    String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

    // Hashes the device's ANDROID_ID together with the application's salt. A match with the stored
    // beta_authentication value marks the user as a beta tester and sets free_paid to "1". An
    // absent key reads as an empty string, which cannot equal the 32-character hash.
    String device_id_hash = MD5_Hash(android_id + SailGribApp.getSalt());
    if (preferences.getString("beta_authentication", "").equals(device_id_hash)) {
      preferencesEditor.putString("sailgrib_free_paid", String.valueOf(1));
      preferencesEditor.putBoolean("beta_tester", true);
      preferencesEditor.commit();
    } else {
      preferencesEditor.putBoolean("beta_tester", false);
      preferencesEditor.commit();
    }

    // A fixed timestamp in milliseconds, written as a string on every resume.
    preferencesEditor.putString("beta_out_date_milli", String.valueOf(1357430400000L));
    preferencesEditor.commit();


    // A missing install time falls back to a zero timestamp instead of null. The stored string is
    // therefore always numeric, and getTime cannot fail.
    PackageManager pm=getPackageManager();
    Date firstInstallTime= InstalledDate.getInstallTime(pm, package_name);
    if (firstInstallTime == null) firstInstallTime = new Date(0);
      Long first_install_milli = firstInstallTime.getTime();
    preferencesEditor.putString("sailgrib_first_intalled_date", String.valueOf(first_install_milli));
    preferencesEditor.commit();

      // The formatter is used only for the two log lines, and the stored preference keeps the raw
      // millisecond value.
      SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
      String formatted_first_isntall_date = formatter.format(first_install_milli);
      Log.v("First Install Date", formatted_first_isntall_date);

    // The update time uses the same null-to-zero fallback, but it is only logged and not stored.
    Date lastUpdateTime = InstalledDate.getUpdateTime(pm, package_name);
    if (lastUpdateTime == null) lastUpdateTime = new Date(0);
      Long last_update_milli = lastUpdateTime.getTime();
      Log.v("Last Update Date", formatter.format(last_update_milli));

      // The title starts as the normal app name and switches to the premium name only when the
      // isPremium preference is true, with a default of false. It is applied to both the window
      // title and the on-screen text view.
      TextView tx_title = findViewById(R.id.textView_title);
      setTitle(getString(R.string.app_name));
      tx_title.setText(getString(R.string.app_name));
      if (preferences.getBoolean("isPremium", false)) {
          setTitle(getString(R.string.premium_app_name));
          tx_title.setText(getString(R.string.premium_app_name));
      }

        // setup terms of use button
        setupTermsButton();

        // setup buttons
        setupOkButton();
        // The listeners are rebound on every resume because the layout is re-inflated each time,
        // which creates new views.
        setupLogo1Button();
        setupLogo2Button();
        setupLogo3Button();
    }

    /**
     * Checks the required permissions and, if any is missing, asks for all of them together under
     * request code 100. The answer then arrives in onRequestPermissionsResult. If everything is
     * already granted, it sets permissionsGranted directly and makes no request.
     */
    public final void checkPermissions() {
        Log.d(TAG, "Checking permissions");
        int sdk = Build.VERSION.SDK_INT;
        // API 29 and above also include FOREGROUND_SERVICE_LOCATION in both the check and the
        // request. Older versions use the other five permissions.
        if (sdk >= Build.VERSION_CODES.Q) { //Minimum API 29

            Log.d(TAG, "Checking permissions for newer SDK " + sdk);
            // Each check returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum is
            // zero only when all of them are granted. For example, two denials give -2, which is
            // non-zero and triggers the request.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + ActivityCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION)
                    + ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    + ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE)
                    + ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
                    + ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
            != 0) {
                Log.d(TAG, "Requesting permissions");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET}, 100);

            } else {
                // This is the only path that sets the flag without a round trip to the system
                // dialog.
                permissionsGranted = true;
                Log.d(TAG, "Permissions already granted");
            }

        } else {
            Log.d(TAG, "Checking permissions for older SDK " + sdk);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    + ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE)
                    + ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
                    + ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                    != 0) {
                Log.d(TAG, "Requesting permissions");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET}, 100);

            } else {
                permissionsGranted = true;
                Log.d(TAG, "Permissions already granted");
            }
        }
    }

  /**
   * Interprets the answer to request code 100, using the same API 29 split as checkPermissions.
   * Success sets permissionsGranted. Failure shows a custom dialog that can either dismiss, which
   * leaves the flag false, or request again, which re-enters this method. Other request codes go
   * to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

      // An interrupted request returns empty arrays; permissionsGranted stays false.
      if (requestCode == 100 && grantResults.length == 0) return;
      // This re-reads the SDK level, so the branch taken matches the permission set that
      // checkPermissions requested on the same device.
      int sdk = Build.VERSION.SDK_INT;
      if (sdk >= Build.VERSION_CODES.Q) { //Minimum API 29
          Log.d(TAG, "onRequestPermissionsResult for newer SDK: " + sdk);
          switch (requestCode) {
              case 100: {

                  // Write access is evaluated and logged, but it is left out of allOK below.
                  boolean writeExternalFile, foregroundServiceLocation, accessFineLocation, accessWifiState, accessNetworkState, internet;

                  // Initialize Map with default permission values
                  Map<String, Integer> perms = new HashMap<>();
                  // Every entry starts as granted, so a permission missing from the result arrays
                  // counts as granted. Empty arrays are handled before this point.
                  perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                  perms.put(Manifest.permission.FOREGROUND_SERVICE_LOCATION, PackageManager.PERMISSION_GRANTED);
                  perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                  perms.put(Manifest.permission.ACCESS_WIFI_STATE, PackageManager.PERMISSION_GRANTED);
                  perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
                  perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);

                  // Fill with actual results from user
                  for (int i = 0; i < permissions.length; i++)
                      perms.put(permissions[i], grantResults[i]);

                  // Check for permissions
                  writeExternalFile = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                  // Each lookup compares the boxed value with an int, which unboxes it. All six
                  // keys were pre-filled, so no lookup returns null.
                  foregroundServiceLocation = perms.get(Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                  accessFineLocation = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                  accessWifiState = perms.get(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
                  accessNetworkState = perms.get(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
                  internet = perms.get(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;

                  // Below API 34 the foreground-location result is overridden to granted, so on
                  // API 29 to 33 only the other required permissions decide allOK.
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                      foregroundServiceLocation = true;
                      Log.d(TAG, "onRequestPermissionsResult - foregroundServiceLocation forced to: " + foregroundServiceLocation);
                  }
                  Log.d(TAG, "onRequestPermissionsResult - writeExternalFile: " + writeExternalFile);
                  Log.d(TAG, "onRequestPermissionsResult - foregroundServiceLocation: " + foregroundServiceLocation);
                  Log.d(TAG, "onRequestPermissionsResult - accessFineLocation: " + accessFineLocation);
                  Log.d(TAG, "onRequestPermissionsResult - accessWifiState: " + accessWifiState);
                  Log.d(TAG, "onRequestPermissionsResult - accessNetworkState: " + accessNetworkState);
                  Log.d(TAG, "onRequestPermissionsResult - internet: " + internet);

                  // external storage write access is not required
                  boolean allOK = internet && accessWifiState && accessNetworkState && foregroundServiceLocation && accessFineLocation;
                  // The flag is not reset to false on failure. A value already set to true by an
                  // earlier check stays true.
                  if (allOK) {
                      // All Permissions Granted
                      permissionsGranted = true;
                  } else {

                      // Permission Denied
                      final Dialog dialog = new Dialog(SplashActivity.this, R.style.Dialog);
                      // The dialog is built from the exit_dialog layout without a title bar and
                      // with a transparent window background, so only the layout's own shape
                      // shows.
                      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                      dialog.setContentView(R.layout.exit_dialog);
                      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                      TextView textMsg = dialog.findViewById(R.id.TexViewMessage);
                      textMsg.setText(getString(R.string.msg_confirm_deny_multiple_permissions));

                      // OK only closes the dialog. permissionsGranted stays false, so the next tap
                      // on the splash OK button runs checkPermissions again.
                      Button buttonOk = dialog.findViewById(R.id.buttonOk);
                      buttonOk.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View arg0) {
                              dialog.dismiss();
                          }
                      });

                      // The second button asks for the same permission set again under code 100.
                      // The answer comes back into this method, so repeated denials can show the
                      // dialog again.
                      Button buttonNo = dialog.findViewById(R.id.buttonNo);
                      buttonNo.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View arg0) {

                              ActivityCompat.requestPermissions(getActivity(SplashActivity.this),
                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET}, 100);

                              dialog.dismiss();
                          }
                      });

                      // The check uses the activity field assigned in onResume. Showing a dialog
                      // on a finishing activity is skipped to avoid attaching a window to an
                      // activity that is closing.
                      if (!activity.isFinishing()) {
                          dialog.show();
                      }
                  }
              }
              break;
              // Codes other than 100 are passed to the superclass unchanged.
              default:
                  super.onRequestPermissionsResult(requestCode, permissions, grantResults);

          }
      } else {
          Log.d(TAG, "onRequestPermissionsResult for older SDK: " + sdk);
          switch (requestCode) {
              // This older-SDK branch mirrors the one above without FOREGROUND_SERVICE_LOCATION.
              // Any unrequested key keeps its pre-filled granted value.
              case 100: {

                  boolean writeExternalFile, accessFineLocation, accessWifiState, accessNetworkState, internet;

                  // Initialize Map with default permission values
                  Map<String, Integer> perms = new HashMap<>();
                  // Pre-filling every key as granted means a permission absent from the result
                  // arrays counts as granted.
                  perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                  perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                  perms.put(Manifest.permission.ACCESS_WIFI_STATE, PackageManager.PERMISSION_GRANTED);
                  perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
                  perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);

                  // Fill with actual results from user
                  for (int i = 0; i < permissions.length; i++)
                      perms.put(permissions[i], grantResults[i]);

                  // Check for permissions
                  writeExternalFile = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                  accessFineLocation = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                  accessWifiState = perms.get(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
                  accessNetworkState = perms.get(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
                  internet = perms.get(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;

                  Log.d(TAG, "onRequestPermissionsResult - writeExternalFile: " + writeExternalFile);
                  Log.d(TAG, "onRequestPermissionsResult - accessFineLocation: " + accessFineLocation);
                  Log.d(TAG, "onRequestPermissionsResult - accessWifiState: " + accessWifiState);
                  Log.d(TAG, "onRequestPermissionsResult - accessNetworkState: " + accessNetworkState);
                  Log.d(TAG, "onRequestPermissionsResult - internet: " + internet);

                  // external storage write access is not required
                  boolean allOK = internet && accessWifiState && accessNetworkState && accessFineLocation;
                  // The required set here is internet, Wi-Fi state, network state and fine
                  // location. Write storage is logged but not required.
                  if (allOK) {
                      // All Permissions Granted
                      permissionsGranted = true;
                  } else {

                      // Permission Denied
                      final Dialog dialog = new Dialog(SplashActivity.this, R.style.Dialog);
                      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                      dialog.setContentView(R.layout.exit_dialog);
                      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                      TextView textMsg = dialog.findViewById(R.id.TexViewMessage);
                      textMsg.setText(getString(R.string.msg_confirm_deny_multiple_permissions));

                      Button buttonOk = dialog.findViewById(R.id.buttonOk);
                      buttonOk.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View arg0) {
                              dialog.dismiss();
                          }
                      });

                      // This re-request omits FOREGROUND_SERVICE_LOCATION, matching what
                      // checkPermissions asks for on these versions.
                      Button buttonNo = dialog.findViewById(R.id.buttonNo);
                      buttonNo.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View arg0) {

                              ActivityCompat.requestPermissions(getActivity(SplashActivity.this),
                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET}, 100);

                              dialog.dismiss();
                          }
                      });

                      if (!activity.isFinishing()) {
                          dialog.show();
                      }
                  }
              }
              break;
              default:
                  super.onRequestPermissionsResult(requestCode, permissions, grantResults);

          }
      }
  }

  /**
   * Opens the terms-of-use screen on top of the splash screen, which stays in the back stack.
   */
  public final void setupTermsButton() {

    View.OnClickListener buttonListener = new View.OnClickListener() {
      public void onClick(View view) {
        Intent showTermsOfUse = new Intent(getContext(SplashActivity.this), ShowTermsOfUseActivity.class);
        startActivity(showTermsOfUse);
      }
    };
    Button termsButton = findViewById(R.id.button_terms_of_use);
    termsButton.setOnClickListener(buttonListener);
  }

  /**
   * Binds the floating OK button. Each tap vibrates briefly and then either proceeds to
   * MainActivity, possibly after a one-time help prompt, or re-runs the permission check.
   */
  public final void setupOkButton() {
    FloatingActionButton Button = findViewById(R.id.fab_ok);

    Button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // Vibrates for 50 ms through the activity field, which onResume must already have set.
        Vibrator v = (Vibrator) getActivity(SplashActivity.this).getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);
        Log.v(TAG, "vibrated 50ms");


        // If an earlier check or result set the flag, the tap proceeds. Otherwise it falls through
        // to runPermissionCheck at the end.
        if (isPermissionsGranted(SplashActivity.this)) {

          Log.v(TAG, "allOk is true");

          // The handler is created but not given any work in this listener.
          Handler handler = new Handler();

          // Show help video if first use
          if (getPreferences(SplashActivity.this).getBoolean("splash_first_run_video", true)) {

            // getPreferencesEditor returns the same shared editor field both times, so apply
            // commits the put from the line above. The flag is cleared before the dialog is shown,
            // so the prompt appears on the first qualifying tap only.
            getPreferencesEditor(SplashActivity.this).putBoolean("splash_first_run_video", false);
            getPreferencesEditor(SplashActivity.this).apply();

                  // The builder is created only while the activity is not finishing, and the same
                  // check is repeated just before showing.
                  if (!SplashActivity.this.isFinishing()) {

         AlertDialog.Builder dialog;

            // Yes opens an external video channel and keeps the splash screen open. No shows the
            // spinner, starts MainActivity and finishes the splash screen.
            dialog = new AlertDialog.Builder(getActivity(SplashActivity.this));

          dialog.setTitle(getString(R.string.help_video_channel_button_text)).setMessage(
              getString(R.string.help_first_use_text)).setPositiveButton(
               getString(R.string.text_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              // link to the video channel
              intent.setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
              startActivity(intent);

            }
          }).setNegativeButton(getString(R.string.text_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                ProgressBar progress;
                progress = findViewById(R.id.progressBar_initialize);
                progress.setVisibility(View.VISIBLE);
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
              startActivity(i);
              finish();

            }
          });

          // create is called once all the buttons are configured. Showing the dialog is skipped if
          // the activity began finishing in the meantime.
          Dialog d = dialog.create();
              if (!SplashActivity.this.isFinishing()) {
                  d.show();
              }
            }
          } else {

            // On later runs the app goes straight to MainActivity. finish removes the splash
            // screen from the back stack, so Back from the main screen does not return here.
            ProgressBar progress;
            progress = findViewById(R.id.progressBar_initialize);
            progress.setVisibility(View.VISIBLE);
Log.v(TAG, "About to start MainActivity");
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(i);
            Log.v(TAG, "Starting MainActivity");
            finish();
            Log.v(TAG, "Finishing SplashActivity");
          }
        } else {
          // The flag is still false here. checkPermissions either sets it, if the user granted the
          // permissions elsewhere, so a second tap proceeds, or shows the system request again.
          runPermissionCheck(SplashActivity.this);
        }
      }
    });
  }

  /**
   * Each of the three logo buttons opens the same market search intent. They differ only in the
   * view ID they bind to.
   */
  public final void setupLogo1Button() {

    View.OnClickListener buttonListener = new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:ExampleMarine"));
        startActivity(intent);
      }
    };

    ImageButton logo1Txt = findViewById(R.id.imageButton_logo1);
    logo1Txt.setOnClickListener(buttonListener);
  }

  /**
   * This binds imageButton_logo2. The local variable name is reused from the first method.
   */
  public final void setupLogo2Button() {

    View.OnClickListener buttonListener = new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:ExampleMarine"));
        startActivity(intent);
      }
    };

    ImageButton logo1Txt = findViewById(R.id.imageButton_logo2);
    logo1Txt.setOnClickListener(buttonListener);
  }

  /**
   * This binds imageButton_logo3 with the same market search as the other two logos.
   */
  public final void setupLogo3Button() {

    View.OnClickListener buttonListener = new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:ExampleMarine"));
        startActivity(intent);
      }
    };

    ImageButton logo1Txt = findViewById(R.id.imageButton_logo3);
    logo1Txt.setOnClickListener(buttonListener);
  }


  /**
   * Static accessors return the instance's fields as they are at call time, so getContext and
   * getActivity yield null before the first onResume.
   */
  public static Context getContext(SplashActivity splashActivity) {
   return splashActivity.context;
  }

  public static Activity getActivity(SplashActivity splashActivity) {
    return splashActivity.activity;

  }

  /**
   * The OK button listener reads the permission state through this accessor.
   */
  public static boolean isPermissionsGranted(SplashActivity splashActivity) {
    return splashActivity.permissionsGranted;
  }

  /**
   * Returns the preferences instance assigned by the most recent onResume.
   */
  public static SharedPreferences getPreferences(SplashActivity splashActivity) {
    return splashActivity.preferences;
  }

  /**
   * Returns the single shared editor that onResume created, so changes put through it stay pending
   * until a commit or apply on that same object.
   */
  public static SharedPreferences.Editor getPreferencesEditor(SplashActivity splashActivity) {
    return splashActivity.preferencesEditor;
  }

  /**
   * Exposes the class's simple name, which is used as the log tag throughout this activity.
   */
  public static String getTag() {
    return TAG;
  }

  /**
   * Forwards to the instance's checkPermissions, which may start a new system request with code
   * 100.
   */
  public static void runPermissionCheck(SplashActivity splashActivity) {
    splashActivity.checkPermissions();
  }
}
