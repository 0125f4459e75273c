/*
 * Maps known GATT UUID strings to readable names; lookup falls back to a default supplied by the
 * caller for any UUID that is not listed.
 */
package seltafen.reika_manager;

import java.util.HashMap;

public class SampleGattAttributes {
    private static HashMap<String, String> attributes = new HashMap();
    public static String CUSTOM_DEVICE = "00001523-1212-efde-1523-785feabcd124";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        // Sample Characteristics.
        attributes.put("00001523-1212-efde-1523-785feabcd124", "Shots Counter");
        // CUSTOM_DEVICE holds the same UUID as the line above, so this put replaces "Shots
        // Counter" and lookup returns "Custom Device" for that UUID.
        attributes.put(CUSTOM_DEVICE, "Custom Device");
        attributes.put("00001524-1212-efde-1523-785feabcd124", "Counter Notify");
        attributes.put("00001525-1212-efde-1523-785feabcd124", "Device ID & Device Setup");
        attributes.put("00001526-1212-efde-1523-785feabcd124", "Total Counter & Life Counter");
    }

    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
