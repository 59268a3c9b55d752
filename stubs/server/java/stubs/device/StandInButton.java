/*
 * STAND-IN, not the real thing: a Bluetooth LE panic button for tests and runs under Robolectric, which
 * plays either of the two buttons the app talks to (the Loner Duo and the V.ALRT button) through
 * Robolectric's Bluetooth shadows (ShadowBluetoothAdapter, ShadowBluetoothLeScanner, ShadowBluetoothGatt,
 * ShadowBluetoothDevice), since the devices can't be had here. What it offers and sends is what the app's
 * own code (ble/connection/DuoConnectionHandler, app/alert/BleConstants, com/landavik/bluetooth) reads:
 *  - Duo: the UART service 6e400001 with the write characteristic 6e400002 and the notify characteristic
 *    6e400003; it sends frames a0 a2 ID LEN PAYLOAD CHECKSUM(2) b0 b3 (ID 0x0b alarm with codes 0 emergency,
 *    1 fall, 2 no motion, 3 acknowledge, 4 silent; 0x0c battery percent; 0x0e power off with its reason);
 *  - V.ALRT: the vendor service fffffff0 (f1 stealth mode, f2 key detection, f3 handshake, f4 button
 *    messages, f5 pairing key), the Immediate Alert service (Alert Level) and the Battery service. It sends
 *    button messages only once the app wrote its pairing key, switched key detection on and enabled f4's
 *    notifications.
 * It advertises with its name to the app's LE scans, takes the app's connection, offers its services on
 * discovery, delivers what it sends to the app's own GATT callback (posted, as the Bluetooth stack delivers
 * it, though on the main looper rather than the stack's binder threads, so that a run stays deterministic),
 * answers reads, and keeps every value the app writes to it.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class StandInButton {
    public static final UUID CLIENT_CONFIG = uuid16(0x2902);
    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID VENDOR_SERVICE = UUID.fromString("fffffff0-00f7-4000-b000-000000000000");
    public static final UUID STEALTH_MODE = UUID.fromString("fffffff1-00f7-4000-b000-000000000000");
    public static final UUID KEY_DETECTION = UUID.fromString("fffffff2-00f7-4000-b000-000000000000");
    public static final UUID HANDSHAKE = UUID.fromString("fffffff3-00f7-4000-b000-000000000000");
    public static final UUID BUTTON_MESSAGE = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");
    public static final UUID PAIRING_KEY = UUID.fromString("fffffff5-00f7-4000-b000-000000000000");
    public static final UUID IMMEDIATE_ALERT_SERVICE = uuid16(0x1802);
    public static final UUID ALERT_LEVEL = uuid16(0x2a06);
    public static final UUID BATTERY_SERVICE = uuid16(0x180f);
    public static final UUID BATTERY_LEVEL = uuid16(0x2a19);

    /** Duo frame ids. */
    public static final int ALARM = 0x0b, BATTERY = 0x0c, POWER = 0x0e;
    /** Duo alarm codes. */
    public static final int EMERGENCY = 0, FALL = 1, NO_MOTION = 2, ACKNOWLEDGE = 3, SILENT = 4;
    /** The V.ALRT button message of a press. */
    private static final byte PRESS = 0x01;

    private final String name;
    private final String address;
    private final boolean duo;
    private final byte[] pairingKey;
    private final BluetoothDevice device;
    private final Handler stack = new Handler(Looper.getMainLooper());
    private final List<Written> written = new ArrayList<>();
    private int batteryPercent = 100;
    private boolean batteryService = true;
    private boolean inRange = true;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private boolean paired;
    private boolean keyDetection;
    private final List<UUID> notifying = new ArrayList<>();

    /** One value the app wrote: to a characteristic, or to a characteristic's client configuration. */
    private record Written(UUID characteristic, boolean clientConfiguration, byte[] value) {}

    private StandInButton(String name, String address, boolean duo, byte[] pairingKey) {
        this.name = name;
        this.address = address;
        this.duo = duo;
        this.pairingKey = pairingKey;
        // The adapter hands out one BluetoothDevice an address, the one the app gets from getRemoteDevice.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** A Loner Duo; its name starts with "DUO". */
    public static StandInButton duo(String name, String address) {
        return new StandInButton(name, address, true, null);
    }

    /** A V.ALRT button that takes this pairing key; its name starts with "V.ALRT". */
    public static StandInButton vAlrt(String name, String address, byte[] pairingKey) {
        return new StandInButton(name, address, false, pairingKey.clone());
    }

    /** A V.ALRT button without the Battery service. */
    public StandInButton withoutBatteryService() {
        batteryService = false;
        return this;
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    // ---- on the air ----

    /**
     * Advertises: its flags, service UUID (the Duo its UART service, the V.ALRT its Immediate Alert service)
     * and name go to every LE scan the app runs whose filters match, now and later.
     */
    public void advertise() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(new byte[] {2, 0x01, 0x06});
        if (duo) {
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuid.putLong(UART_SERVICE.getLeastSignificantBits()).putLong(UART_SERVICE.getMostSignificantBits());
            data.writeBytes(new byte[] {17, 0x07});
            data.writeBytes(uuid.array());
        } else {
            data.writeBytes(new byte[] {3, 0x03, 0x02, 0x18});
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        data.write(nameBytes.length + 1);
        data.write(0x09);
        data.writeBytes(nameBytes);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(data.toByteArray()), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        scanner.addScanResult(result);
    }

    /** The button leaves the phone's range (or is switched off): the link drops. */
    public void outOfRange() {
        inRange = false;
        if (gatt != null) {
            BluetoothGatt dropped = gatt;
            stack.post(() -> shadowOf(dropped).notifyDisconnection(address));
        }
    }

    /** The button is back in range (or switched on again): the app's next connection takes. */
    public void backInRange() {
        inRange = true;
    }

    /** Whether the app holds a link to it. */
    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** The app called connectGatt: in range, the button takes the connection and offers its services. */
    private synchronized void connected(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        gatt = newGatt;
        paired = false;
        keyDetection = false;
        notifying.clear();
        if (inRange) stack.post(() -> shadow.notifyConnection(address));
    }

    private List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        if (duo) {
            services.add(service(UART_SERVICE,
                    characteristic(UART_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                    characteristic(UART_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
        } else {
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ;
            services.add(service(VENDOR_SERVICE, characteristic(STEALTH_MODE, write),
                    characteristic(KEY_DETECTION, write), characteristic(HANDSHAKE, write),
                    characteristic(BUTTON_MESSAGE, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_READ),
                    characteristic(PAIRING_KEY, BluetoothGattCharacteristic.PROPERTY_WRITE)));
            services.add(service(IMMEDIATE_ALERT_SERVICE,
                    characteristic(ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
            BluetoothGattCharacteristic level = characteristic(BATTERY_LEVEL,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            level.setValue(new byte[] {(byte) batteryPercent});
            if (batteryService) services.add(service(BATTERY_SERVICE, level));
        }
        return services;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) service.addCharacteristic(characteristic);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /**
     * Between Robolectric's GATT client and the app's callback: the button takes what the app writes, and the
     * client's answers go on to the app, the answer to a discovery posted on the main looper as the stack posts it.
     */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            appCallback.onConnectionStateChange(link, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            stack.post(() -> appCallback.onServicesDiscovered(link, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
            appCallback.onCharacteristicRead(link, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
            take(link, characteristic.getUuid(), false, characteristic.getValue());
            appCallback.onCharacteristicWrite(link, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
            take(link, descriptor.getCharacteristic().getUuid(), true, descriptor.getValue());
            appCallback.onDescriptorWrite(link, descriptor, status);
        }
    }

    /** What the button does with a value the app wrote; one written on a link that is gone does not reach it. */
    private synchronized void take(BluetoothGatt link, UUID characteristic, boolean clientConfiguration, byte[] value) {
        if (link != gatt || !shadowOf(link).isConnected()) return;
        byte[] copy = value == null ? new byte[0] : value.clone();
        written.add(new Written(characteristic, clientConfiguration, copy));
        if (clientConfiguration) {
            notifying.remove(characteristic);
            if (copy.length > 0 && (copy[0] & 0x01) != 0) notifying.add(characteristic);
        } else if (characteristic.equals(PAIRING_KEY)) {
            paired = Arrays.equals(copy, pairingKey);
        } else if (characteristic.equals(KEY_DETECTION)) {
            keyDetection = copy.length > 0 && copy[0] == 1;
        }
    }

    // ---- what the app wrote ----

    /** Every value the app wrote to this characteristic (not its client configuration), oldest first. */
    public synchronized List<byte[]> written(UUID characteristic) {
        List<byte[]> values = new ArrayList<>();
        for (Written each : written) {
            if (each.characteristic().equals(characteristic) && !each.clientConfiguration()) values.add(each.value().clone());
        }
        return values;
    }

    /** The last value the app wrote to this characteristic, or null. */
    public synchronized byte[] lastWritten(UUID characteristic) {
        List<byte[]> values = written(characteristic);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** The Duo's alarm codes the app sent it in its alarm command frames (a0 a2 0b 01 CODE ...), oldest first. */
    public synchronized List<Integer> alarmCommands() {
        List<Integer> codes = new ArrayList<>();
        for (byte[] frame : written(UART_WRITE)) {
            if (frame.length >= 5 && (frame[0] & 0xff) == 0xa0 && (frame[1] & 0xff) == 0xa2 && frame[2] == ALARM) {
                codes.add(frame[4] & 0xff);
            }
        }
        return codes;
    }

    /** Whether the V.ALRT took the app's pairing key. */
    public synchronized boolean paired() {
        return paired;
    }

    // ---- what the button sends ----

    /** The button is pressed: the Duo's emergency alarm, the V.ALRT's press message. */
    public synchronized void press() {
        if (duo) {
            alarm(EMERGENCY);
        } else if (paired() && keyDetection) {
            notifyApp(VENDOR_SERVICE, BUTTON_MESSAGE, new byte[] {PRESS});
        }
    }

    /** The Duo sends an alarm frame with this code (EMERGENCY, FALL, NO_MOTION, ACKNOWLEDGE, SILENT). */
    public void alarm(int code) {
        frame(ALARM, code);
    }

    /** The battery level: the Duo sends its battery frame, the V.ALRT's Battery Level reads (and notifies) it. */
    public void battery(int percent) {
        batteryPercent = percent;
        if (duo) {
            frame(BATTERY, percent);
        } else {
            notifyApp(BATTERY_SERVICE, BATTERY_LEVEL, new byte[] {(byte) percent});
        }
    }

    /** The Duo powers off (reason 1 low battery, 2 power button, 3 battery depleted, 4 charging) and the link drops. */
    public void powerOff(int reason) {
        frame(POWER, reason);
        outOfRange();
    }

    /** A Duo frame a0 a2 ID 01 PAYLOAD, its checksum (the sum of ID, length and payload, low byte first), b0 b3. */
    private void frame(int id, int payload) {
        int checksum = id + 1 + payload;
        notifyApp(UART_SERVICE, UART_NOTIFY, new byte[] {(byte) 0xa0, (byte) 0xa2, (byte) id, 1, (byte) payload,
                (byte) (checksum & 0xff), (byte) ((checksum >> 8) & 0xff), (byte) 0xb0, (byte) 0xb3});
    }

    /** A notification, if the app enabled them on that characteristic, to the app's callback on the main looper. */
    private void notifyApp(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        BluetoothGatt link = gatt;
        BluetoothGattService service = link == null ? null : link.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUuid);
        if (characteristicUuid.equals(BATTERY_LEVEL) && characteristic != null) characteristic.setValue(value);
        synchronized (this) {
            if (!connected() || characteristic == null || !notifying.contains(characteristicUuid)) return;
        }
        stack.post(() -> {
            characteristic.setValue(value);
            appCallback.onCharacteristicChanged(link, characteristic, value);
        });
    }

    private static UUID uuid16(int shortUuid) {
        return new UUID(((long) shortUuid << 32) | 0x1000L, 0x800000805f9b34fbL);
    }
}
