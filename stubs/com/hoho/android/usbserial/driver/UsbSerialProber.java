// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry serves here.
// It holds no device drivers (the chip protocols are the library's), so it finds no port on any
// attached device; on this machine no USB device is attached anyway.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds the drivers of the attached USB serial devices. */
public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /** One driver per attached device this prober knows; none is known by this stand-in. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        if (usbManager == null || usbManager.getDeviceList() == null) return drivers;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) drivers.add(driver);
        }
        return drivers;
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        return null;
    }
}
