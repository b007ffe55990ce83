/*
 * Robolectric tests of UltrasonicSettingsActivity and BluetoothLeService, run against
 * Robolectric's Bluetooth shadows. setUp enables Bluetooth LE and grants permissions. It also
 * stores a known device address with autoReconnect so the screen connects on its own, and
 * registers the real service's binder for binding. The tests then play the device's part by
 * calling the GATT callback of the GATT object created for ADDRESS, reporting connection changes
 * and characteristic notifications. They check the screen's text views, or count the broadcasts
 * the service sends.
 */
package com.valtarel.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.valtarel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UltrasonicSettingsActivityTest {
    /**
     * A well-formed MAC address, used both as the stored device and for getRemoteDevice.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Application app;
    private BluetoothLeService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so neither the screen nor the service is held back by a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The anemometer the screen found before: it reconnects to it through the service
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("mDeviceAddress", ADDRESS).putBoolean("autoReconnect", true).commit();
        // The service is kept so the second test can call it directly. Its binder is what any
        // bindService for this component receives.
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /**
     * Returns the first GATT the device's shadow recorded. A connect must have happened before,
     * either through the screen's auto reconnect or service.connect, or get(0) throws.
     */
    private BluetoothGatt connectedGatt() {
        BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(ADDRESS);
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    @Test
    public void showsTheWindTheAnemometerSends() {
        // Opened from the NMEA settings as NMEASettingsActivity does
        UltrasonicSettingsActivity activity = Robolectric.buildActivity(UltrasonicSettingsActivity.class,
                new Intent(app, UltrasonicSettingsActivity.class)).setup().get();
        // Advances the main looper by 700 ms so work the screen posted during setup, including any
        // with a delay, runs before connectedGatt looks for the GATT.
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);

        BluetoothGatt gatt = connectedGatt();
        // The shadow does not report the connection by itself, so the test calls the callback as
        // the device would.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.connected), ((TextView) activity.findViewById(R.id.connection_state)).getText().toString());

        // 5.14 m/s from 270°, battery 80 %, 21 °C, compass 360 - 315 = 45°
        BluetoothGattCharacteristic wind = new BluetoothGattCharacteristic(UUID.fromString(UltrasonicGattAttributes.WIND_DATA),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // Speed is little-endian 0x0202 = 514, which is 5.14 m/s, and 5.14 × 3600 / 1852 = 9.99,
        // shown as "10.0 kts". The angle is 0x010e = 270. The compass is 0x013b = 315.
        wind.setValue(new byte[]{(byte) 0x02, (byte) 0x02, (byte) 0x0e, (byte) 0x01, 8, 121, 90, 90, (byte) 0x3b, (byte) 0x01});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, wind);
        ShadowLooper.idleMainLooper();

        assertEquals("10.0 kts", ((TextView) activity.findViewById(R.id.tvAWS)).getText().toString());
        // An apparent angle of 270 is shown as 360 - 270 = 90 with the port-tack label.
        assertEquals("90° " + activity.getString(R.string.ultrasonic_port_tack), ((TextView) activity.findViewById(R.id.tvAWA)).getText().toString());
        assertEquals("45° Mag", ((TextView) activity.findViewById(R.id.tvCompass)).getText().toString());
        assertEquals("80%", ((TextView) activity.findViewById(R.id.tvBattery)).getText().toString());
        assertEquals("21° Celsius", ((TextView) activity.findViewById(R.id.tvTemperature)).getText().toString());

        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.disconnected), ((TextView) activity.findViewById(R.id.connection_state)).getText().toString());
        // After the disconnect the wind speed text is cleared to empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.tvAWS)).getText().toString());
        // connecting again by hand
        assertTrue(activity.findViewById(R.id.buttonConnect).isEnabled());
    }

    @Test
    public void connectRefusesAMalformedAddressAndOtherCharacteristicsAreIgnored() {
        // initialize has to succeed before connect is called.
        assertTrue(service.initialize());
        assertEquals(false, service.connect("not an address"));
        // After the refused connect there is no GATT, so no services are reported.
        assertEquals(null, service.getSupportedGattServices());
        // A valid address connects and creates the GATT that connectedGatt returns.
        assertTrue(service.connect(ADDRESS));
        BluetoothGatt gatt = connectedGatt();
        final int[] received = {0};
        // Counts every ACTION_DATA_AVAILABLE broadcast the service sends to the app.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new android.content.IntentFilter(BluetoothLeService.ACTION_DATA_AVAILABLE), Context.RECEIVER_NOT_EXPORTED);
        // A characteristic whose UUID differs from WIND_DATA.
        BluetoothGattCharacteristic other = new BluetoothGattCharacteristic(UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb"), 0, 0);
        other.setValue(new byte[]{4, 0, 0, 0, 0, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, other);
        ShadowLooper.idleMainLooper();
        // No broadcast was sent for the other characteristic.
        assertEquals(0, received[0]);
    }
}
