/*
 * Maps GATT characteristic UUID strings to readable names. The static block runs once at class
 * load and fills names through add, which builds each key with GattServiceNameLookup.uuid, so
 * first use of this class also initialises that one. lookup lowercases its argument before reading
 * the map, so keys and queries meet in the same lowercase form, and it returns defaultName on a
 * miss.
 */
package app.ble;

import java.util.HashMap;

/**
 * Names of the Bluetooth SIG GATT characteristics, by their 128-bit UUID in lowercase.
 */
public class CharacteristicNames {
    /**
     * Same string that uuid(0x2a37) produces, so the constant is also a key of names.
     */
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_POWER_MEASUREMENT = "00002a63-0000-1000-8000-00805f9b34fb";
    /**
     * Filled by the static block; a second add of the same number replaces the earlier name.
     */
    static final HashMap<String, String> names = new HashMap<>();

    static {
        add(0x2a00, "Device Name");
        add(0x2a01, "Appearance");
        add(0x2a04, "Peripheral Preferred Connection Parameters");
        add(0x2a05, "Service Changed");
        add(0x2a19, "Battery Level");
        add(0x2a23, "System ID");
        add(0x2a24, "Model Number String");
        add(0x2a25, "Serial Number String");
        add(0x2a26, "Firmware Revision String");
        add(0x2a27, "Hardware Revision String");
        add(0x2a28, "Software Revision String");
        add(0x2a29, "Manufacturer Name String");
        add(0x2a37, "Heart Rate Measurement");
        add(0x2a38, "Body Sensor Location");
        add(0x2a39, "Heart Rate Control Point");
        add(0x2a53, "RSC Measurement");
        add(0x2a54, "RSC Feature");
        add(0x2a5b, "CSC Measurement");
        add(0x2a5c, "CSC Feature");
        add(0x2a5d, "Sensor Location");
        add(0x2a63, "Cycling Power Measurement");
        add(0x2a64, "Cycling Power Vector");
        add(0x2a65, "Cycling Power Feature");
        add(0x2a66, "Cycling Power Control Point");
        add(0x2a6d, "Pressure");
        add(0x2a6e, "Temperature");
        add(0x2a6f, "Humidity");
        add(0x2ad2, "Indoor Bike Data");
    }

    static void add(int number, String name) {
        names.put(GattServiceNameLookup.uuid(number), name);
    }

    public static String lookup(String uuid, String defaultName) {
        String name = names.get(uuid.toLowerCase());
        return name == null ? defaultName : name;
    }
}
