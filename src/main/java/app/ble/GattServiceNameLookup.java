/*
 * Maps GATT service UUID strings to readable names and supplies uuid, the key builder
 * CharacteristicNames also uses. The static block fills names, then records its entry count in
 * size. lookup lowercases the query, so an uppercase "0000180D-..." finds the same entry as its
 * lowercase form, and it returns defaultName on a miss.
 */
package app.ble;

import java.util.HashMap;

/**
 * Names of the Bluetooth SIG GATT services, by their 128-bit UUID in lowercase.
 */
public class GattServiceNameLookup {
    static final HashMap<String, String> names = new HashMap<>();
    public static int size;

    static {
        add(0x1800, "Generic Access");
        add(0x1801, "Generic Attribute");
        add(0x1802, "Immediate Alert");
        add(0x1803, "Link Loss");
        add(0x1804, "Tx Power");
        add(0x1805, "Current Time Service");
        add(0x1809, "Health Thermometer");
        add(0x180a, "Device Information");
        add(0x180d, "Heart Rate");
        add(0x180f, "Battery Service");
        add(0x1810, "Blood Pressure");
        add(0x1812, "Human Interface Device");
        add(0x1814, "Running Speed and Cadence");
        add(0x1816, "Cycling Speed and Cadence");
        add(0x1818, "Cycling Power");
        add(0x1819, "Location and Navigation");
        add(0x181a, "Environmental Sensing");
        add(0x181c, "User Data");
        add(0x181d, "Weight Scale");
        add(0x1826, "Fitness Machine");
        // Taken after the last add, so it counts distinct keys: twenty here.
        size = names.size();
    }

    /**
     * The 16-bit assigned number on the Bluetooth base UUID.
     */
    static String uuid(int number) {
        // %04x pads to four lowercase hex digits: 0x180d gives
        // "0000180d-0000-1000-8000-00805f9b34fb".
        return String.format("0000%04x-0000-1000-8000-00805f9b34fb", number);
    }

    static void add(int number, String name) {
        names.put(uuid(number), name);
    }

    public static String lookup(String uuid, String defaultName) {
        String name = names.get(uuid.toLowerCase());
        return name == null ? defaultName : name;
    }
}
