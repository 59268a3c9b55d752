/*
 * Holds the Bluetooth identifiers and fixed byte payloads used to find GATT services,
 * characteristics and descriptors and to write values to them. Standard entries use the Bluetooth
 * base UUID, where only the 16-bit code in the first group changes, while vendor entries share the
 * -00f7-4000-b000-000000000000 tail. The class has only static fields and no methods, so it keeps
 * no state of its own and needs no call order.
 */
package app.alert;

import java.util.UUID;

public class BleConstants {


    // Placeholder; set the device pairing key here
    public static final byte[] PAIRING_KEY_A = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
    // Placeholder; set the device pairing key here
    public static final byte[] PAIRING_KEY_B = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

    /**
     * Device Information service (0x180A); the serial number (0x2A25) and software revision
     * (0x2A28) characteristics below belong to it.
     */
    public static UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * Each byte array is one shared instance, and final fixes only the reference, so writing into
     * an element would change the payload for every user of the constant.
     */
    public static final byte[] VALUE_ON = new byte[]{0x01};
    public static final byte[] VALUE_THREE_A = new byte[]{0x03};
    public static final byte[] VALUE_FIVE = new byte[]{(byte) 0x05};
    public static final byte[] VALUE_SEVEN = new byte[]{(byte) 0x07};

    public static UUID SERIAL_NUMBER_CHAR = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static UUID SOFTWARE_REVISION_CHAR = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * These are written to the client configuration descriptor (0x2902), which holds a
     * little-endian 16-bit value whose low bit turns notifications on, so {0x01, 0x00} enables
     * them and {0x00, 0x00} turns them off.
     */
    public static final byte[] ENABLE_NOTIFY = new byte[]{0x01, 0x00};
    public static final byte[] DISABLE_NOTIFY = new byte[]{0x00, 0x00};

    // === Immediate Alert ===
    public static final UUID IMMEDIATE_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID ALERT_LEVEL_CHAR = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    /**
     * In the standard alert level characteristic, 0 is no alert, 1 is mild and 2 is high alert.
     */
    public static final byte[] ALERT_LEVEL_HIGH = new byte[]{0x02};

    // === Battery ===
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHAR = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    // === Vendor Service ===
    public static final UUID VENDOR_SERVICE_F0 = UUID.fromString("fffffff0-00f7-4000-b000-000000000000");
    public static final UUID VENDOR_CHAR_F4 = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");
    public static final UUID VENDOR_CHAR_F3 = UUID.fromString("fffffff3-00f7-4000-b000-000000000000");
    public static final byte[] VALUE_ONE_A = new byte[]{0x01};
    public static final byte[] VALUE_ZERO_A = new byte[]{0x00};
    public static final UUID VENDOR_CHAR_F2 = UUID.fromString("fffffff2-00f7-4000-b000-000000000000");
    /**
     * Holds the same UUID as VENDOR_CHAR_F4, and VENDOR_SERVICE_F0_B equals VENDOR_SERVICE_F0, so
     * each pair of names matches the same service or characteristic.
     */
    public static final UUID VENDOR_CHAR_F4_B = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");
    public static final byte[] VALUE_SIX = new byte[]{0x06};
    public static final byte[] VALUE_TWO_B = new byte[]{0x02};

    // === Vendor Service ===
    public static final UUID VENDOR_SERVICE_F0_B = UUID.fromString("fffffff0-00f7-4000-b000-000000000000");
    public static final UUID VENDOR_CHAR_F1 = UUID.fromString("fffffff1-00f7-4000-b000-000000000000");
    public static final byte[] STEALTH_MODE_FULL = new byte[]{0x03};
    public static final byte[] STEALTH_MODE_AUDIO = new byte[]{0x01};
    public static final byte[] STEALTH_MODE_VISUAL = new byte[]{0x02};
    public static final byte[] STEALTH_MODE_NORMAL = new byte[]{0x00};
    public static final UUID VENDOR_CHAR_F5 = UUID.fromString("fffffff5-00f7-4000-b000-000000000000");
    // Placeholder; set the device pairing key here
    public static final byte[] PAIRING_KEY_D = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

    // === Vendor Service ccc0 ===
    public static final UUID VENDOR_SERVICE_CCC0 = UUID.fromString("ffffccc0-00f7-4000-b000-000000000000");
    public static final UUID VENDOR_CHAR_CCC2 = UUID.fromString("ffffccc2-00f7-4000-b000-000000000000");
    public static final byte[] INIT_COMMAND = new byte[] { 0x10, 0x03, 0x20, 0x03, 0x01, 0x00, 0x58, 0x02 };
    // Placeholder; set the device pairing key here
    public static final byte[] PAIRING_KEY_C = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

    /**
     * Serial port profile UUID (0x1101) from classic Bluetooth, written in the same base-UUID form
     * as the GATT entries.
     */
    public static UUID SERIAL_PORT_SERVICE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static UUID NORDIC_UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Same value as IMMEDIATE_ALERT_SERVICE.
     */
    public static UUID IMMEDIATE_ALERT_SERVICE_ALT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");


}
