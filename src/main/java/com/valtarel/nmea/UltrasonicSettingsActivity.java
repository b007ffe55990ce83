/*
 * Finds, connects to and configures a Bluetooth LE wind sensor, then shows its live readings.
 * onResume either binds BluetoothLeService to reconnect to a saved address or runs a five-second
 * LE scan. The scan callback keeps devices whose name starts with "ULTRASONIC" and binds the
 * service on the first match. When the scan ends, updateDeviceUi picks the single device or lists
 * several for the user. Connection events and readings arrive as broadcasts in gattUpdateReceiver,
 * which is registered in onResume and unregistered in onPause. After service discovery the saved
 * refresh rate, compass flag and wind-angle offset are written to the device, and
 * SharedPreferences keep these choices, the auto-reconnect flag and the last device address
 * between runs.
 */
package com.valtarel.nmea;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.valtarel.R;
import com.valtarel.util.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UltrasonicSettingsActivity extends AppCompatActivity {

	private static final String logTag = UltrasonicSettingsActivity.class.getSimpleName();
	private Handler handler;
    private TextView apparentWindSpeedText, apparentWindAngleText, compassText, batteryText, temperatureText, scanningText, deviceText, connectionStateText, dataText;
	private Button connectButton, scanButton;
	private Switch autoReconnectSwitch, ultrasonicSwitch, compassSwitch;
	private Spinner frequencySpinner, windOffsetSpinner, devicesSpinner;
	/**
	 * Keys of the per-service and per-characteristic name/UUID maps built in
	 * buildGattServiceLists.
	 */
	private final String nameKey = "NAME", uuidKey = "UUID";
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * scanning is true between startLeScan and stopLeScan. autoReconnect mirrors the switch and
	 * its "autoReconnect" preference, and decides whether a known address is connected without
	 * user action.
	 */
	private boolean scanning, ultrasonicActivated, autoReconnect;
	private double apparentWindSpeed;
	private int apparentWindAngle, compassHeading, temperature, batteryLevel;
	private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
	/**
	 * Address used for every connect call. It is read from "mDeviceAddress" in onResume and
	 * replaced by a single scan result, the device spinner or the connect button.
	 */
	private String deviceAddress;
	private BluetoothDevice selectedDevice;
    private TextView devicesLabel;
	/**
	 * Null until the first scan starts. Each scan replaces it with a new list that holds one entry
	 * per address.
	 */
	private ArrayList<BluetoothDevice> foundDevices;
	private boolean initialized = false;

	@Override
	public void attachBaseContext(Context base) {
		// Passes the base context through LocaleHelper.onAttach before the activity uses it to
		// resolve resources.
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Set here and cleared in onServiceDisconnected. Binding is asynchronous, so every
			// other method checks this field for null before using it.
			bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!bluetoothLeService.initialize()) {
				Log.e(logTag, "Unable to initialize Bluetooth");
				finish();
			}
			// Automatically connects to the device upon successful start-up initialization.
			if (BluetoothAdapter.checkBluetoothAddress(deviceAddress) && autoReconnect) {
				bluetoothLeService.connect(deviceAddress);
				connectionStateText.setText(getString(R.string.connecting));
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bluetoothLeService = null;
		}
	};

	/**
	 * Null until a bind started by onResume or by the scan callback completes.
	 */
	private BluetoothLeService bluetoothLeService;
	/**
	 * Holds one list of characteristics per discovered service, in discovery order, and is rebuilt
	 * on each service discovery.
	 */
	private ArrayList<List<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<>();
	private BluetoothGattCharacteristic notificationCharacteristic;
	/**
	 * Records that bindService was called, so onDestroy only unbinds a connection that was
	 * actually bound.
	 */
	private boolean serviceBound = false;

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
	//                        or notification operations.
	private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Actions are matched as literal strings, so they must agree with
			// makeGattUpdateIntentFilter and with the names the service broadcasts.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				connected = true;
				showConnectionState(connected);
				invalidateOptionsMenu();
				Log.d(logTag, "BluetoothLeService.ACTION_GATT_CONNECTED");
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				connected = false;
				showConnectionState(connected);
				invalidateOptionsMenu();
				// Blanks the readings so stale values do not stay on screen after a disconnect.
				clearDataFields();
				Log.d(logTag, "BluetoothLeService.ACTION_GATT_DISCONNECTED");
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Collect the supported services and characteristics.
				buildGattServiceLists(bluetoothLeService.getSupportedGattServices());
				Log.d(logTag, "BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
				// Subscribes to one fixed service/characteristic pair; its readings then arrive
				// here as ACTION_DATA_AVAILABLE.
				enableCharacteristicNotification(bluetoothLeService.getSupportedGattServices(), "0000180d-0000-1000-8000-00805f9b34fb", "00002a39-0000-1000-8000-00805f9b34fb");
				// The three saved settings are written one, two and three seconds after discovery,
				// so the writes go out one at a time. Each task reads its preference when it runs,
				// with defaults of position 1, true and position 19.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int rate = preferences.getInt("dataRefreshRatePos", 1);
						setDataRefreshRate(rate);
						frequencySpinner.setSelection(rate);
					}
				}, 1000);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setCompassEnabled(preferences.getBoolean("enableCompass", true));
					}
				}, 2000);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int awaPos = preferences.getInt("apparentWindAngleOffsetPos", 19);
						sendWindAngleOffset(awaPos);
					}
				}, 3000);
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// Bundle getters return 0 for a missing key, so an absent field shows as zero.
					apparentWindSpeed = extras.getDouble("APPARENT_WIND_SPEED");
					apparentWindAngle = extras.getInt("APPARENT_WIND_ANGLE");
					compassHeading = extras.getInt("COMPASS");
					batteryLevel = extras.getInt("BATTERY_LEVEL");
					temperature = extras.getInt("TEMPERATURE");

					apparentWindSpeedText.setText(String.format("%.1f", apparentWindSpeed) + " kts");
					// Angles up to 180 are shown unchanged as starboard. Larger ones are mirrored,
					// so 270 is shown as 360 - 270 = 90° on port.
					if (apparentWindAngle <= 180)
						apparentWindAngleText.setText(apparentWindAngle + "° " + getString(R.string.ultrasonic_starboard_tack));
					else
						apparentWindAngleText.setText((360 - apparentWindAngle) + "° " + getString(R.string.ultrasonic_port_tack));

					// Is compass enabled?
					boolean compassEnabled = preferences.getBoolean("enableCompass", true);
					if (compassEnabled) {
						compassText.setText(compassHeading + "° Mag");
					} else {
						compassText.setText(getString(R.string.compass_not_activated));
					}

					temperatureText.setText(temperature + "° Celsius");
					batteryText.setText(batteryLevel + "%");
				}
			}
		}
	};

	private final BluetoothAdapter.LeScanCallback leScanCallback =
			new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
					// runOnUiThread keeps every change to foundDevices and the service binding on
					// the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d(logTag, "Found Bluetooth LE device at address " + device.getAddress());
							// Look for only the Calypso Ultrasonic:
							if (device.getName() == null || !device.getName().startsWith("ULTRASONIC"))
								return;

							// A scan reports the same device repeatedly, so the address check
							// keeps one entry per device.
							boolean alreadyFound = false;
							for (BluetoothDevice boat : foundDevices) {
								if (boat.getAddress().equals(device.getAddress())) {
									alreadyFound = true;
									break;
								}
							}
							if (!alreadyFound) {
								foundDevices.add(device);
								Log.d(logTag, "Found Calypso Ultrasonic device at address " + device.getAddress());
							}
							// If we found only one, connect to it
							if ((foundDevices.size() == 1) && bluetoothLeService == null) {
								Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
								bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
								serviceBound = true;
							}
						}
					});
				}
			};

	/**
	 * Rebuilds the gattCharacteristics field from the discovered services. It logs each service
	 * and characteristic UUID with its UltrasonicGattAttributes name, falling back to the
	 * unknown-service or unknown-characteristic string. A null list leaves everything unchanged.
	 */
	private void buildGattServiceLists(List<BluetoothGattService> gattServices) {
		if (gattServices == null) return;
		String uuid = null;
		String unknownServiceString = getResources().getString(R.string.unknown_service);
		String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
				= new ArrayList<>();
		gattCharacteristics = new ArrayList<>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put(
					nameKey, UltrasonicGattAttributes.lookup(uuid, unknownServiceString));
			currentServiceData.put(uuidKey, uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
					new ArrayList<>();
			// This local shadows the field, which is why the field is reached through
			// this.gattCharacteristics below.
			List<BluetoothGattCharacteristic> gattCharacteristics =
					gattService.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas =
					new ArrayList<>();
			Log.d(logTag, "Bluetooth Gatt Service: " + uuid + " " + UltrasonicGattAttributes.lookup(uuid, unknownServiceString));
			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<>();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put(nameKey, UltrasonicGattAttributes.lookup(uuid, unknownCharaString));
				currentCharaData.put(uuidKey, uuid);
				gattCharacteristicGroupData.add(currentCharaData);
				Log.d(logTag, "Bluetooth Gatt Characteristic: " + uuid + " " + UltrasonicGattAttributes.lookup(uuid, unknownCharaString));
			}
			this.gattCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	/**
	 * Runs when a scan ends. With no devices it re-enables the scan button. With one it selects
	 * that device, saves it as "mDeviceAddress" and switches auto-reconnect on. With several it
	 * fills devicesSpinner with their addresses. In the last two cases it then connects if the
	 * service is bound and auto-reconnect is on.
	 */
	private void updateDeviceUi() {
		if (foundDevices.size() == 0) {
			scanButton.setEnabled(true);
			deviceText.setText(getString(R.string.ultrasonic_device_not_found));
		} else {
			scanButton.setVisibility(View.GONE);
			scanningText.setVisibility(View.GONE);
			if (foundDevices.size() == 1) {
				deviceText.setVisibility(View.VISIBLE);
				selectedDevice = foundDevices.get(0);
				deviceAddress = selectedDevice.getAddress();
				deviceText.setText(getString(R.string.ultrasonic_device_found).replace("$1", selectedDevice.getAddress()));
				preferencesEditor.putString("mDeviceAddress", deviceAddress);
				// If the switch was off, checking it fires its listener, which sets autoReconnect
				// and saves the address set just above. The put and commit here cover the case
				// where the switch was already on.
				autoReconnectSwitch.setChecked(true);
				preferencesEditor.commit();
				Log.d(logTag, "Found one Utrasonic device, trying to connect at address " + deviceAddress);
			} else {
				deviceText.setVisibility(View.GONE);
				devicesSpinner.setVisibility(View.VISIBLE);
				devicesLabel.setVisibility(View.VISIBLE);
				List<String> addresses = new ArrayList<String>();
				for (BluetoothDevice aDevice : foundDevices) {
					addresses.add(aDevice.getAddress());
				}
				ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, addresses);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				devicesSpinner.setAdapter(adapter);
			}
			// With several devices, deviceAddress still holds its earlier value (the saved address
			// or a spinner choice). checkBluetoothAddress blocks a connect when that value is
			// empty or malformed.
			if (bluetoothLeService != null && autoReconnect) {
				if (BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
					bluetoothLeService.connect(deviceAddress);
					connectionStateText.setText(getString(R.string.connecting));
				}
			}
		}
	}

	/**
	 * enable starts a fresh scan that stops itself after 5000 ms; disable stops scanning at once.
	 * Both paths end in updateDeviceUi and a menu refresh.
	 */
	private void setScanEnabled(boolean enable) {
		if (enable) {
			// Starting a new list drops the results of any earlier scan.
			foundDevices = new ArrayList<>();
			// Stops scanning after a pre-defined scan period.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scanning = false;
					bluetoothAdapter.stopLeScan(leScanCallback);
					updateDeviceUi();
					invalidateOptionsMenu();
				}
			}, 5000);

			scanning = true;
			bluetoothAdapter.startLeScan(leScanCallback);
		} else {
			scanning = false;
			bluetoothAdapter.stopLeScan(leScanCallback);
			updateDeviceUi();
			invalidateOptionsMenu();
		}
	}

	private void clearDataFields() {
		apparentWindSpeedText.setText(""); apparentWindAngleText.setText(""); compassText.setText("");
		temperatureText.setText(""); batteryText.setText("");
		dataText.setText("");
	}

	/**
	 * Set only by the connect and disconnect broadcasts. writeCharacteristicData refuses to write
	 * while it is false.
	 */
	private boolean connected = false;

	/**
	 * Finds the characteristic by comparing UUID.toString() values, which are lowercase hex, so
	 * both UUID arguments must be lowercase. It then asks the service to enable notifications on
	 * it; if nothing matches, nothing is sent.
	 */
	private void enableCharacteristicNotification(List<BluetoothGattService> gattServices, String serviceUuid, String characteristicUuid) {
		if (gattServices == null) return;
		String uuid = null;
		BluetoothGattCharacteristic chara = null;

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString();
			if (uuid.equals(serviceUuid)) {
				List<BluetoothGattCharacteristic> gattCharacteristics =
						gattService.getCharacteristics();

				// Loops through available Characteristics to find the requested one
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					uuid = gattCharacteristic.getUuid().toString();
					if (uuid.equals(characteristicUuid)) {
						chara = gattCharacteristic;
						break;
					}
				}
			}
		}

		if (chara != null) {
			final int charaProp = chara.getProperties();
			if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				notificationCharacteristic = chara;
				bluetoothLeService.setCharacteristicNotification(chara, true);
				// The same enable request is sent again after 500 ms through the field, which
				// targets the characteristic chosen here.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						bluetoothLeService.setCharacteristicNotification(notificationCharacteristic, true);
					}
				}, 500);
			}
		}
	}

	/**
	 * Returns true only when connected, the service/characteristic pair is found and the service
	 * accepts the write. A missing connection, a null list, no match or a rejected write all
	 * return false.
	 */
	private boolean writeCharacteristicData(List<BluetoothGattService> gattServices, String serviceUuid, String characteristicUuid, byte[] data) {

		if (!connected) return false;

		if (gattServices == null) return false;
		String uuid = null;
		BluetoothGattCharacteristic chara = null;

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString();
			if (uuid.equals(serviceUuid)) {
				List<BluetoothGattCharacteristic> gattCharacteristics =
						gattService.getCharacteristics();

				// Loops through available Characteristics to find the requested one
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					uuid = gattCharacteristic.getUuid().toString();
					if (uuid.equals(characteristicUuid)) {
						chara = gattCharacteristic;
						break;
					}
				}
			}
		}

		if (chara != null) {
			final int charaProp = chara.getProperties();
			if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				Log.d(logTag, "Sending message: " + data);
				// setValue stores the bytes on the characteristic object, and writeCharacteristic
				// then sends that stored value.
				chara.setValue(data);
				boolean status = bluetoothLeService.writeCharacteristic(chara);
				if (status) {
					Log.d(logTag, "Wrote: " + data);
					return true;
				} else {
					Log.e(logTag, "Failed to write data");
				}
			}
		}
		return false;
	}

	/**
	 * Packs value into two bytes, low byte first, stopping once the remaining bits are zero. So
	 * 346 gives [90, 1], 6 gives [6, 0] and 0 gives [0, 0]. It is meant for values from 0 to
	 * 65535.
	 */
	public static byte[] intToBytes(int value) {
		byte[] result = new byte[2];
		int i = 0;
		while (value != 0) {
			result[i] = (byte) (value & 255);
			value >>>= 8;
			i++;
		}
		return result;
	}

	/**
	 * Turns a spinner position into the offset the log reports in degrees, then writes it.
	 * Position 19 gives 0 and higher positions count up (25 gives 6). Lower positions wrap to 341
	 * + position (5 gives 346, 0 gives 341). On success it shows the matching
	 * apparent_wind_angle_offset label, saves the position and syncs the spinner. A failed write
	 * changes nothing.
	 */
	private void sendWindAngleOffset(int awaPose) {
		if (bluetoothLeService == null) return;
		int awa = (awaPose - 19);
		if (awa < 0) awa = 341 + awaPose;
		byte[] awaBytes = intToBytes(awa);
		boolean status = writeCharacteristicData(bluetoothLeService.getSupportedGattServices(),
				"0000180d-0000-1000-8000-00805f9b34fb",
				"0000a007-0000-1000-8000-00805f9b34fb", awaBytes);
		if (status) {
			String[] rates = getResources().getStringArray(R.array.apparent_wind_angle_offset);
			String aUnit = rates[awaPose];
			String message = getString(R.string.apparent_wind_angle_offset_set).replace("$1", aUnit);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			preferencesEditor.putInt("apparentWindAngleOffsetPos", awaPose);
			preferencesEditor.commit();
			windOffsetSpinner.setSelection(awaPose);
			Log.d(logTag, "Wind direction offset was set to " + aUnit + "°");
		}
	}


	/**
	 * Writes 1 or 0 to a control characteristic. On success the preference takes the requested
	 * state; on failure the preference and the switch are set to the opposite state. Changing the
	 * switch fires its listener, which calls this method again with that value.
	 */
	private void setCompassEnabled(boolean enabled) {
		if (bluetoothLeService == null) return;
		if (enabled) {
			boolean status = writeCharacteristicData(bluetoothLeService.getSupportedGattServices(),
					"0000180d-0000-1000-8000-00805f9b34fb",
					"0000a003-0000-1000-8000-00805f9b34fb", new byte[]{1});
			if (status) {
				preferencesEditor.putBoolean("enableCompass", true);
				preferencesEditor.commit();
				Log.d(logTag, "Compass enabled");
			} else {
				preferencesEditor.putBoolean("enableCompass", false);
				preferencesEditor.commit();
				compassSwitch.setChecked(false);
				Log.d(logTag, "Could not enable compass");
			}
		} else {
			boolean status = writeCharacteristicData(bluetoothLeService.getSupportedGattServices(),
					"0000180d-0000-1000-8000-00805f9b34fb",
					"0000a003-0000-1000-8000-00805f9b34fb", new byte[]{0});
			if (status) {
				preferencesEditor.putBoolean("enableCompass", false);
				preferencesEditor.commit();
				Log.d(logTag, "Compass disabled");
			} else {
				preferencesEditor.putBoolean("enableCompass", true);
				preferencesEditor.commit();
				compassSwitch.setChecked(true);
				Log.d(logTag, "Could not disable compass");
			}
		}
	}

	/**
	 * Stores the chosen address in deviceAddress, but only once the service is bound. The connect
	 * button reads the spinner directly when several devices were found.
	 */
	public class devicesSpinnerListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (bluetoothLeService == null) return;
			deviceAddress = parent.getItemAtPosition(position).toString();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Another interface callback
		}
	}

	/**
	 * Forwards the chosen position to setDataRefreshRate once the service is bound. Selections
	 * made before that, such as the one in onCreate, are ignored.
	 */
	public class frequencySpinnerListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (bluetoothLeService == null) return;
			setDataRefreshRate(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Another interface callback
		}
	}

	/**
	 * Maps a spinner position to a rate byte: 0 gives 1, 1 gives 4, 2 gives 8 and any other
	 * position gives 4; the log reports the value in Hz. On success it shows the label from
	 * update_frequency at that position and saves the position. On failure it shows an error and
	 * returns the spinner to the saved position.
	 */
	private void setDataRefreshRate(int refreshRateSel) {
		if (bluetoothLeService == null) return;
		byte rate = 1;
		byte[] rateBytes = {rate};
		int freqest = 1;
		switch (refreshRateSel) {
			case 0:
				rate = 1;
				rateBytes[0] = rate;
				freqest = 1;
				break;
			case 1:
				rate = 4;
				rateBytes[0] = rate;
				freqest = 4;
				break;
			case 2:
				rate = 8;
				rateBytes[0] = rate;
				freqest = 8;
				break;
			default:
				rate = 4;
				rateBytes[0] = rate;
				freqest = 4;
		}

		// The single byte in rateBytes is the whole payload.
		boolean status = writeCharacteristicData(bluetoothLeService.getSupportedGattServices(),
				"0000180d-0000-1000-8000-00805f9b34fb",
				"0000a002-0000-1000-8000-00805f9b34fb", rateBytes);
		if (status) {
			String[] rates = getResources().getStringArray(R.array.update_frequency);
			String aUnit = rates[refreshRateSel];
			String message = getString(R.string.data_frequency_set).replace("$1", aUnit);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			preferencesEditor.putInt("dataRefreshRatePos", refreshRateSel);
			preferencesEditor.commit();
			frequencySpinner.setSelection(refreshRateSel);
			Log.d(logTag, "Data refresh rate set to " + freqest + "Hz");
		} else {
			String message = getString(R.string.data_frequency_set_failed);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			// If the saved position differs from the current one, moving the spinner back fires
			// frequencySpinnerListener again.
			int savedRateSel = preferences.getInt("dataRefreshRatePos", 1);
			frequencySpinner.setSelection(savedRateSel);
			Log.d(logTag, "Failed to update data refresh rate");
		}
	}


	/**
	 * The listener of the apparent wind angle offset setting
	 */
	public class apparentWindAngleOffsetSpinnerListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if (bluetoothLeService == null) return;
			// The position is passed straight to sendWindAngleOffset, so the
			// apparent_wind_angle_offset array order must match its position-to-offset mapping.
			sendWindAngleOffset(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// Another interface callback
		}
	}

	/**
	 * Lists exactly the four actions that gattUpdateReceiver handles.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 1 is the enable-Bluetooth prompt started in onResume. Declining it closes
		// the screen.
		if (requestCode == 1) {
			if (resultCode == RESULT_CANCELED) {
				finish();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ultrasonic);
		context = this;

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();

		handler = new Handler();

		// Ask for the location permission
		requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);

		// Makes sure the device is Bluetooth LE compatible
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}

		// Initializes a Bluetooth adapter through BluetoothManager.
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		scanButton = (Button) findViewById(R.id.buttonScan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setScanEnabled(true);
			}
		});

		scanningText = (TextView) findViewById(R.id.textViewScanning);
		deviceText = (TextView) findViewById(R.id.textViewDevice);

		connectionStateText = (TextView) findViewById(R.id.connection_state);
		dataText = (TextView) findViewById(R.id.mDataField);

		devicesSpinner = (Spinner) findViewById(R.id.spinnerDevices);
		devicesSpinner.setOnItemSelectedListener(new devicesSpinnerListener());
		devicesLabel = (TextView) findViewById(R.id.tvlDevices);

		connectButton = (Button) findViewById(R.id.buttonConnect);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until the service is bound, while already connected, or before any
				// scan has created foundDevices. With one device it uses deviceAddress; otherwise
				// it uses the spinner's selection.
				if (bluetoothLeService != null && !connected && foundDevices != null) {
					if (foundDevices.size() == 1) {
						bluetoothLeService.connect(deviceAddress);
						connectionStateText.setText(getString(R.string.connecting));
						if (autoReconnect) {
							preferencesEditor.putString("mDeviceAddress", deviceAddress);
							preferencesEditor.commit();
						}
					} else {
						if (devicesSpinner.getSelectedItem() == null) return;
						deviceAddress = devicesSpinner.getSelectedItem().toString();
						bluetoothLeService.connect(deviceAddress);
						connectionStateText.setText(getString(R.string.connecting));
						if (autoReconnect) {
							preferencesEditor.putString("mDeviceAddress", deviceAddress);
							preferencesEditor.commit();
						}
					}
					// Hides the scan and selection controls and shows only the chosen address.
					scanButton.setVisibility(View.GONE);
					scanningText.setVisibility(View.GONE);
					devicesSpinner.setVisibility(View.GONE);
					devicesLabel.setVisibility(View.GONE);
					deviceText.setVisibility(View.VISIBLE);
					deviceText.setText(getString(R.string.ultrasonic_device_found).replace("$1", deviceAddress));
				}
			}
		});


		// Auto-reconnect switch
		autoReconnect = preferences.getBoolean("autoReconnect", true);
		autoReconnectSwitch = (Switch) findViewById(R.id.switchAutorReconnect);
		autoReconnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				autoReconnect = isChecked;
				preferencesEditor.putBoolean("autoReconnect", isChecked);
				preferencesEditor.commit();
				if (BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
					preferencesEditor.putString("mDeviceAddress", deviceAddress);
					preferencesEditor.commit();
				}
			}
		});
		// If this changes the switch from its layout state, its listener runs and writes the same
		// value back; when a valid address is held, the listener also saves that address.
		autoReconnectSwitch.setChecked(autoReconnect);


		// Activate Ultrasonic switch
		ultrasonicActivated = preferences.getBoolean("ultrasonic_activate", false);
		ultrasonicSwitch = (Switch) findViewById(R.id.switch_ultrasonic_activate);
		ultrasonicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferencesEditor.putBoolean("ultrasonic_activate", isChecked);
				preferencesEditor.commit();
			}
		});
		ultrasonicSwitch.setChecked(ultrasonicActivated);

		apparentWindSpeedText = (TextView) findViewById(R.id.tvAWS);
		apparentWindAngleText = (TextView) findViewById(R.id.tvAWA);
		compassText = (TextView) findViewById(R.id.tvCompass);
		temperatureText = (TextView) findViewById(R.id.tvTemperature);
		batteryText = (TextView) findViewById(R.id.tvBattery);

		compassSwitch = (Switch) findViewById(R.id.switchCompass);
		compassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setCompassEnabled(isChecked);
			}
		});
		// If the state changes, the listener calls setCompassEnabled, which returns at once
		// because the service is not bound yet.
		compassSwitch.setChecked(preferences.getBoolean("enableCompass", true));


		frequencySpinner = (Spinner) findViewById(R.id.spinnerFrequency);
		frequencySpinner.setOnItemSelectedListener(new frequencySpinnerListener());
		int refRate = preferences.getInt("dataRefreshRatePos", 1);
		// Listeners triggered by these selections return early while the service is unbound.
		frequencySpinner.setSelection(refRate);

		windOffsetSpinner = (Spinner) findViewById(R.id.spinnerAWAOffset);
		windOffsetSpinner.setOnItemSelectedListener(new apparentWindAngleOffsetSpinnerListener());
		// The default of 19 is the zero-offset position in sendWindAngleOffset.
		int awaPos = preferences.getInt("apparentWindAngleOffsetPos", 19);
		windOffsetSpinner.setSelection(awaPos);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// serviceConnection is a final field that is never null, so serviceBound alone decides
		// whether to unbind.
		if (serviceConnection != null && serviceBound) unbindService(serviceConnection);
		serviceBound = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration at the end of onResume.
		if (gattUpdateReceiver != null) unregisterReceiver(gattUpdateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
		// fire an intent to display a dialog asking the user to grant permission to enable it.
		if (!bluetoothAdapter.isEnabled()) {
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);
			}
		}

		// With no saved address, checkBluetoothAddress fails and control goes to the scan branch.
		deviceAddress = preferences.getString("mDeviceAddress", "");
		if (BluetoothAdapter.checkBluetoothAddress(deviceAddress) && autoReconnect) {
			// If the service is already bound, this branch does nothing further.
			if (bluetoothLeService == null) {
				Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
				bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
				serviceBound = true;
				// Connect once the service has had time to bind
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (bluetoothLeService != null) {
							boolean bleStatus = bluetoothLeService.connect(deviceAddress);
							Log.d(logTag, "Auto-connecting to  device " + deviceAddress + " : " + bleStatus);

							// The controls change only if the connect call was accepted. The
							// actual connection state arrives later through gattUpdateReceiver.
							if (bleStatus) {
								scanButton.setVisibility(View.GONE);
								scanningText.setVisibility(View.GONE);
								devicesSpinner.setVisibility(View.GONE);
								devicesLabel.setVisibility(View.GONE);
								deviceText.setVisibility(View.VISIBLE);
								deviceText.setText(getString(R.string.ultrasonic_device_found).replace("$1", deviceAddress));
							}
						}
					}
				}, 600);
			}
		} else {
			setScanEnabled(true);
			scanningText.setText(getString(R.string.scanning));
			scanButton.setEnabled(false);
			deviceText.setVisibility(View.GONE);
			devicesSpinner.setVisibility(View.GONE);
			devicesLabel.setVisibility(View.GONE);
		}
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		ContextCompat.registerReceiver(this, gattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Can be called from any thread, because the UI changes are posted with runOnUiThread.
	 */
	private void showConnectionState(final boolean cState) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (cState) {
					connectionStateText.setText(getString(R.string.connected));
					connectButton.setEnabled(false);
				} else {
					connectionStateText.setText(getString(R.string.disconnected));
					connectButton.setText(getString(R.string.connect));
					connectButton.setEnabled(true);
				}
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		if (bluetoothLeService != null) {
			bluetoothLeService.close();
			Log.d(logTag, "mBluetoothLeService closed");
		}
	}
}
