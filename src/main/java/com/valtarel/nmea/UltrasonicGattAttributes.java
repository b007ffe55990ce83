/*
 * Maps GATT UUID strings to readable names through a table filled once when the class loads. Three
 * of the UUIDs are also public constants, so other code can match services and characteristics by
 * them.
 */
package com.valtarel.nmea;

import java.util.HashMap;

/**
 * Names of the GATT services and characteristics of the ultrasonic anemometer.
 */
public class UltrasonicGattAttributes {
    public static final String DATA_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    public static final String WIND_DATA = "00002a39-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private static final HashMap<String, String> attributes = new HashMap<>();

    static {
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device information");
        attributes.put(DATA_SERVICE, "Wind data service");
        attributes.put(WIND_DATA, "Wind data");
        attributes.put("0000a002-0000-1000-8000-00805f9b34fb", "Data rate");
        attributes.put("0000a003-0000-1000-8000-00805f9b34fb", "Compass");
        attributes.put("0000a007-0000-1000-8000-00805f9b34fb", "Wind angle offset");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer name");
        attributes.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware revision");
    }

    /**
     * Keys match by exact string equality, so an upper-case or short-form UUID is not found and
     * the caller's defaultName comes back.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
