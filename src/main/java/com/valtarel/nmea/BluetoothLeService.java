/*
 * Binding hands an in-process client the service object itself through LocalBinder; the client
 * then calls initialize and connect with the device address. The GATT callbacks turn connection
 * changes, service discovery and characteristic values into broadcasts limited to this app's
 * package. Once services are discovered, the client switches on notifications for the wind
 * characteristic. Each notification then becomes one ACTION_DATA_AVAILABLE intent whose bytes are
 * decoded into knots, degrees, percent and °C. close, also run on unbind, drops the connection.
 */
package com.valtarel.nmea;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Keeps the GATT connection to the ultrasonic anemometer and broadcasts its events and readings
 * (ACTION_GATT_* and ACTION_DATA_AVAILABLE with the wind, compass, battery and temperature extras).
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    /**
     * 1 m/s is 3600 m an hour, and a nautical mile is 1852 m, so 1 m/s is about 1.944 knots.
     */
    private static final double MS_TO_KNOTS = 3600.0 / 1852.0;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String bluetoothDeviceAddress;
    private BluetoothGatt bluetoothGatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts as soon as the link is up. Its boolean result only reaches the
                // log; success arrives later in onServicesDiscovered.
                Log.i(TAG, "Connected to GATT server, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // This broadcast tells the client to look up the wind characteristic and turn its
                // notifications on.
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A value fetched by a read and a value pushed by a notification are decoded the
                // same way.
                broadcastData(characteristic.getUuid(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic.getUuid(), characteristic.getValue());
        }
    };

    private void broadcastUpdate(Intent intent) {
        // Setting the package keeps the broadcast inside this app, where the client registers its
        // receiver as not exported.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The wind data characteristic holds, little endian: wind speed in 1/100 m/s (2 bytes), wind
     * angle in degrees (2), battery level in tens of percent (1), temperature + 100 °C (1), roll
     * + 90 (1), pitch + 90 (1) and 360 - compass heading (2).
     */
    private void broadcastData(UUID uuid, byte[] data) {
        // Drops anything other than the wind characteristic, and any value shorter than the six
        // bytes that run up to the temperature, without a broadcast.
        if (!UltrasonicGattAttributes.WIND_DATA.equals(uuid.toString()) || data == null || data.length < 6) {
            return;
        }
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        // Two bytes, low byte first. For example, bytes 0x10 and 0x02 give 0x0210 = 528, which is
        // 5.28 m/s, sent as about 10.26 knots.
        int speed = (data[0] & 0xff) | (data[1] & 0xff) << 8;
        intent.putExtra("APPARENT_WIND_SPEED", speed / 100.0 * MS_TO_KNOTS);
        // Kept within 0..359: a raw angle of 370 becomes 10.
        intent.putExtra("APPARENT_WIND_ANGLE", ((data[2] & 0xff) | (data[3] & 0xff) << 8) % 360);
        // A battery byte of 7 becomes 70 percent; on the next line, a temperature byte of 120
        // becomes 20 °C.
        intent.putExtra("BATTERY_LEVEL", (data[4] & 0xff) * 10);
        intent.putExtra("TEMPERATURE", (data[5] & 0xff) - 100);
        // COMPASS is added only when the value reaches bytes 8 and 9; a shorter value gives an
        // intent without it.
        if (data.length >= 10) {
            // Turns the stored 360 − heading back into a heading: a raw 90 gives 270, and a raw 0
            // gives 360, which % 360 folds to 0.
            intent.putExtra("COMPASS", (360 - ((data[8] & 0xff) | (data[9] & 0xff) << 8)) % 360);
        }
        broadcastUpdate(intent);
    }

    /**
     * Client and service share a process, so the binder can hand back the service object for
     * direct method calls.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here means the last client to unbind also drops the GATT link.
        close();
        return super.onUnbind(intent);
    }

    /**
     * The manager is looked up once and kept, but the adapter is fetched again on every call.
     * Returns false when either is missing; connect refuses to work while the adapter is null.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public boolean connect(final String address) {
        // A malformed address, such as an empty saved setting, is refused before any GATT call.
        if (bluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Reconnect to the device we were connected to
        if (address.equals(bluetoothDeviceAddress) && bluetoothGatt != null) {
            // An existing GATT object is reused only for the same address. close sets that object
            // to null, so after close even the same address opens a new connection below.
            return bluetoothGatt.connect();
        }
        // Any earlier connection is closed first, so the service holds at most one GATT object.
        close();
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection now, rather than waiting in the
        // background for the device to appear.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        if (bluetoothGatt == null) {
            return false;
        }
        // The address is remembered only when connectGatt returned an object.
        bluetoothDeviceAddress = address;
        return true;
    }

    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        // Once this is null, writeCharacteristic returns false, notification requests log and
        // return, and service lookups return null.
        bluetoothGatt = null;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null) {
            return false;
        }
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return;
        }
        // This call only routes notifications to this client. The device itself starts sending
        // once its client characteristic configuration descriptor is written below.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UltrasonicGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            // Null before connect or after close; ExternalDataService checks for null before
            // walking the list.
            return null;
        }
        return bluetoothGatt.getServices();
    }
}
