package com.valtarel.nmea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.UUID;

/**
 * The ultrasonic anemometer (a Bluetooth LE device, not rebuilt), presented at an address through
 * Robolectric's Bluetooth shadows for the tests and AppStart (-Dble=KNOTS,ANGLE): when the app
 * connects it offers its wind data service, and once the app has turned on the notifications of
 * the wind data it notifies the apparent wind four times a second, until the app closes the link.
 */
public class UltrasonicAnemometer {

    public static void present(Application app, String address, double knots, int angle) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // the system runs the app's BluetoothLeService when the app binds it
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("ULTRASONIC");
        Handler main = new Handler(Looper.getMainLooper());
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService data = new BluetoothGattService(UUID.fromString(UltrasonicGattAttributes.DATA_SERVICE),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic wind = new BluetoothGattCharacteristic(UUID.fromString(UltrasonicGattAttributes.WIND_DATA),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            wind.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(UltrasonicGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            data.addCharacteristic(wind);
            shadowOf(gatt).addDiscoverableService(data);
            shadowOf(gatt).allowCharacteristicNotification(wind);
            // 1/100 m/s, degrees, battery 80 %, 21 °C, level, compass north
            int speed = (int) Math.round(knots * 185200 / 3600);
            wind.setValue(new byte[]{(byte) speed, (byte) (speed >> 8), (byte) angle, (byte) (angle >> 8), 8, 121, 90, 90, 0, 0});
            main.post(() -> shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
            Thread notifier = new Thread(() -> {
                while (!shadowOf(gatt).isClosed()) {
                    if (Arrays.equals(shadowOf(gatt).getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        main.post(() -> shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, wind));
                    }
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "anemometer");
            notifier.setDaemon(true);
            notifier.start();
        });
    }
}
