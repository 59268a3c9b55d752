/*
 * Keeps one Bluetooth LE GATT link to a wearable and turns its traffic into calls on a
 * DuoMessageHandler and a StateListener. Connections start in connect or connectDirect.
 * gattCallback then reacts to state changes with bounded retries and runs service discovery, which
 * sets the static device type that steers later writes and incoming data. For the vendor-service
 * button, setup is a chain of Timer-delayed steps: pairing-key write, key-detection write, button
 * notification descriptor, battery read, then a pending alert or a handshake. Writes go straight
 * to the gatt with a bounded retry count, through loops limited by a shared 10-second timeout
 * flag, or through the static TaskQueue. The connection flags, the write flags and the device type
 * are shared by the GATT callback thread, Timer threads and the main thread.
 */
package ble.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.landavik.R;
import com.landavik.activities.DuoDevicesActivity;
import com.landavik.activities.MonitoringActivity;
import com.landavik.bluetooth.UartService;
import com.landavik.utils.AlertConstants.AlertType;
import com.landavik.utils.AlertConstants.DeviceType;
import com.landavik.utils.AlertConstants.StealthMode;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.alert.BleConstants;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.logging.LogFiles;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;
import app.queue.QueuedTask;
import app.queue.TaskQueue;

public class DuoConnectionHandler implements DeviceLink, AlertSender {

    private static final String logTag = UartService.class.getSimpleName();
    /**
     * Standard client characteristic configuration descriptor; enableNotifications writes the
     * enable-notification value into it on the UART notify characteristic.
     */
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * When discovery finds this service the device is treated as kDueBleDevice. sendTxData writes
     * to writeCharUuid, and enableNotifications subscribes to notifyCharUuid.
     */
    public final static UUID uartServiceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID writeCharUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID notifyCharUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Receives incoming messages, button events and battery levels, and carries out alert commands
     * and pending-alert resends.
     */
    private DuoMessageHandler deviceController;
    boolean vbttnReady = false;
    /**
     * Static, so it is shared by every instance. It is set from the saved device name in the
     * constructor and overwritten by discovery. While it is null, no device-type branch in this
     * class runs.
     */
    private static DeviceType currentDeviceType;
    /**
     * Holds whichever service the latest writeCharacteristicLookup found, or null if that service
     * was missing.
     */
    private static BluetoothGattService lastService = null;
    /**
     * Set when discovery, or a successful descriptor write in writeDescriptorWithRetry, finds the
     * battery service.
     */
    public static BluetoothGattService batteryService = null;
    private Context context;
    /**
     * duoConnected becomes true only after UART discovery or a successful button descriptor write,
     * while duoReady becomes true at STATE_CONNECTED. Both are cleared on disconnect, on failure
     * and when the adapter turns off.
     */
    private boolean duoConnected = false;
    private boolean duoReady = false;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Started in the constructor if it is not already alive, and interrupted in close.
     */
    public TaskQueue writeThread = new TaskQueue();
    /**
     * Points to the gatt from the latest connectGatt. It is replaced on every connect and set to
     * null only when the adapter turns off, so after a close in the callback it can still point to
     * a closed gatt.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Kept from the last successful discovery; the stealth writes in disconnect and
     * handleSosCommand look up their characteristic on it.
     */
    private BluetoothGatt discoveredGatt;
    private StateListener stateListener;
    WearableEventListener listener;
    /**
     * True while the delayed reconnect after status 8 is pending. It blocks a second delayed
     * reconnect and stops retryCount from counting. It is cleared on STATE_CONNECTED and in close.
     */
    boolean reconnecting = false;
    Handler mainHandler = null;
    /**
     * retryCount limits reconnect attempts for the button after failed callbacks; reaching 5 calls
     * handleFailure, and it is set to 6 on status 19. failureCount counts failing callbacks in a
     * row and caps their logging and reporting at five.
     */
    int retryCount = 0;
    int failureCount = 0;
    /**
     * Shared by every timed retry loop, each of which keeps trying until writeSuccess or
     * writeTimedOut becomes true.
     */
    boolean writeSuccess = false;
    boolean writeTimedOut = false;
    /**
     * Set by sendAlertData and startAlarm, and read and cleared by the delayed task in
     * handleSosCommand.
     */
    boolean alertPending = false;

    TimerTask timerTask;
    Timer timer;
    /**
     * Created on the thread that builds this object; startWriteTimer posts the timeout flag to
     * that thread's looper.
     */
    final Handler timeoutHandler = new Handler();
    private String deviceAddress;

    /**
     * initialize must run after this, because connect and connectDirect return false while
     * bluetoothAdapter is null. The saved name picks the first device type: a name such as "MY DUO
     * 2" gives kDueBleDevice, the second marker gives kVbttnBleDevice, and any other name leaves
     * the static type unchanged.
     */
    public DuoConnectionHandler(Context context, DuoMessageHandler deviceController, StateListener stateListener) {
        this.context = context;
        this.deviceController = deviceController;
        this.stateListener = stateListener;
        if (!writeThread.isAlive()) {
            writeThread.start();
        }
        String device = PreferenceStore.getString(context, "defaultdevicename", null);
        if (device != null) {
            if (device.contains("DUO")) {
                setDeviceType(DeviceType.kDueBleDevice);
            } else if (device.contains("V.ALRT")) {
                setDeviceType(DeviceType.kVbttnBleDevice);
            }
        }
    }

    /**
     * Receives every GATT event for each connection made through connectDevice.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (failureCount < 5) {
                LogFacade.logWithContext(context, "DuoConnectionHandlerImplementation:: BluetoothGattCallback :: OnConnectionStateChange status " + status);
            }
            // The address comes from the gatt in the callback and stays null if the device is
            // missing. In that case the retry connect below returns false and the listener gets a
            // null address.
            String bluetoothDeviceAddress = null;
            if (gatt != null && gatt.getDevice() != null) {
                bluetoothDeviceAddress = gatt.getDevice().getAddress();
                String devicename = gatt.getDevice().getName();
                Log.d("Notification_StatusAdd", bluetoothDeviceAddress);

            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    failureCount = 0;
                    if (DuoDevicesActivity.getInstance() != null && listener != null)
                        listener.showToastAndReset(null);

                    if (bluetoothGatt != null)
                        PreferenceStore.putString(context, "currentBleDeviceAddress", bluetoothGatt.getDevice().getAddress());

                    // When MonitoringActivity is live, onGattConnected is held back until discovery or
                    // the descriptor write confirms the link. When it is absent, it is reported
                    // here at once.
                    if (MonitoringActivity.getInstance() == null) {
                        stateListener.onGattConnected(bluetoothDeviceAddress);
                    }
                    LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation:: BluetoothGattCallback :: Connected to GATT server");
                    // The services arrive in onServicesDiscovered. The field is used rather than
                    // the callback's gatt, so this does nothing if bluetoothGatt has been set to
                    // null.
                    if (bluetoothGatt != null)
                        bluetoothGatt.discoverServices();

                    reconnecting = false;

                    // From here isReady is true, which lets the timed write loops keep retrying.
                    duoReady = true;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Both counters restart, so a later failure gets the full five retries and
                    // reports again.
                    retryCount = 0;
                    failureCount = 0;
                    LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation:: BluetoothGattCallback :: DisConnected");
                    stateListener.onGattDisconnected(bluetoothDeviceAddress);
                    PreferenceStore.putString(context, "currentBleDeviceAddress", "");
                    duoConnected = false;
                    duoReady = false;
                    if (bluetoothGatt != null) {
                        // The gatt is closed but the field still points to it. isConnected and
                        // isReady still report false, because both flags were just cleared.
                        bluetoothGatt.close();
                    }
                    PreferenceStore.putBoolean(context, "vbttnBatteryStatus", true);
                    if (DuoDevicesActivity.getInstance() != null && listener != null) {
                        listener.retryPendingConnect();
                    }
                }
            } else {
                PreferenceStore.putString(context, "currentBleDeviceAddress", "");
                // status 8: reconnect once after a short delay
                if (MonitoringActivity.getInstance() != null && (status == 8) && !reconnecting) {
                    // The old gatt is disconnected and closed before the delayed reconnect. The
                    // reconnect then runs on a Timer thread after 3000 ms with retryCount at zero.
                    // reconnecting stays true until STATE_CONNECTED, so a second status 8 in the
                    // meantime falls to the path below.
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                    }
                    final String savedAddress = bluetoothDeviceAddress;
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            retryCount = 0;
                            reconnecting = true;
                            connect(savedAddress, false);
                        }
                    }, 3000);

                } else {
                    // Any other failure status, or status 8 while a reconnect is already pending
                    // or MonitoringActivity is absent.
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                    }
                    if (listener != null && context != null)
                        listener.showToastAndReset(context.getString(R.string.toast_msg_try_again));


                    if (
                            MonitoringActivity.getInstance() != null && status != 19) {
                        // connect is called before the count goes up. So for a button that is not
                        // reconnecting, five failing callbacks give five connect attempts, and the
                        // fifth also brings handleFailure; the sixth sees retryCount 5 and stops
                        // retrying. A UART device never increments the count, so it retries on
                        // every failure while MonitoringActivity is live.
                        if (retryCount < 5) {
                            connect(bluetoothDeviceAddress, false);
                            if (!reconnecting &&
                                    getDeviceType() == DeviceType.kVbttnBleDevice) {
                                retryCount++;
                                if (retryCount == 5 && MonitoringActivity.getInstance() != null) {
                                    handleFailure();
                                }
                            }
                        }
                    }
                    // status 19: give up retrying
                    if (status == 19 && MonitoringActivity.getInstance() != null && getDeviceType() == DeviceType.kVbttnBleDevice) {
                        // Setting 6 keeps the retry branch above shut until connectTo, a
                        // successful disconnect or the adapter-on reconnect resets the count.
                        retryCount = 6;
                        handleFailure();
                    }
                }

                duoConnected = false;
                duoReady = false;
                // Like the log above, the onGattDisconnected reports are limited to the first five
                // failures in a row.
                if (failureCount < 5)
                    stateListener.onGattDisconnected(bluetoothDeviceAddress);
                // For example, the sixth failing callback in a row is neither logged nor reported
                // as a disconnect, until a success resets the count.
                failureCount++;
            }
        }

        // Reports the SOS link as lost and has the controller refresh its listener; this is used
        // when the button retries run out.
        private void handleFailure() {
            stateListener.onSosStateChanged(false);
            deviceController.refreshListener();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                discoveredGatt = null;
                discoveredGatt = gatt;
                Log.w(logTag, "mBluetoothGatt = " + bluetoothGatt);
                if (gatt.getService(uartServiceUuid) != null) {
                    // Uses the bluetoothGatt field, not the gatt passed to this callback.
                    enableNotifications();
                    setDeviceType(DeviceType.kDueBleDevice);
                    duoConnected = true;
                    if (MonitoringActivity.getInstance() != null) {
                        stateListener.onGattConnected(gatt.getDevice().getAddress());
                    }
                }
                if (gatt.getService(BleConstants.VENDOR_SERVICE_F0_B) != null) {
                    handleStealthMode(gatt);
                }
                // The pairing key is written 2000 ms later. Its success starts the chain
                // writeCharacteristicRetry, enableKeyNotifications, writeCharacteristicGuarded,
                // enableNotificationDelayed and writeDescriptorWithRetry, and any failing step
                // ends it with a disconnect.
                if (gatt.getService(BleConstants.VENDOR_SERVICE_F0) != null) {
                    stateListener.onSosStateChanged(true);
                    vbttnReady = true;
                    setDeviceType(DeviceType.kVbttnBleDevice);
                    writeDelayed(gatt, gatt.getService(BleConstants.VENDOR_SERVICE_F0).getCharacteristic(BleConstants.VENDOR_CHAR_F5), BleConstants.PAIRING_KEY_B);
                }
                if (gatt.getService(BleConstants.BATTERY_SERVICE) != null) {
                    // The descriptor write for battery notifications goes through TaskQueue, not
                    // directly to the gatt.
                    batteryService = gatt.getService(BleConstants.BATTERY_SERVICE);
                    enableNotification(gatt, gatt.getService(BleConstants.BATTERY_SERVICE).getCharacteristic(BleConstants.BATTERY_LEVEL_CHAR), true);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The battery-level value is forwarded through handleBatteryLevel, which reads it as an
            // unsigned byte.
            if (BleConstants.BATTERY_LEVEL_CHAR.equals(characteristic.getUuid())) {
                handleBatteryLevel(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // All notifications are dropped while there is no network connection.
            if (characteristic == null || !NetworkUtils.isNetworkConnected(context)) {
                return;
            }
            // UART devices pass every notification to the controller as raw bytes. Buttons pass
            // only battery and F4 notifications, and only while MonitoringActivity is live.
            if (getDeviceType() == DeviceType.kDueBleDevice) {
                byte[] value = characteristic.getValue();
                deviceController.onMessageReceived(value);
            } else if (getDeviceType() == DeviceType.kVbttnBleDevice && MonitoringActivity.getInstance() != null) {
                if (BleConstants.BATTERY_LEVEL_CHAR.equals(characteristic.getUuid())) {
                    handleBatteryLevel(characteristic);
                }
                if (BleConstants.VENDOR_CHAR_F4.equals(characteristic.getUuid())) {
                    Log.d("LockCountDown", " message event come from sos button");
                    Log.d("Notification_Status", "Event triggred");
                    byte[] value = characteristic.getValue();
                    deviceController.onButtonMessage(value);
                }

            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String rssiStr = Integer.toString(rssi);
            }
        }
    };

    /**
     * Returns true once connectGatt has been started, not once the link is up; the result arrives
     * in gattCallback. It needs a network connection, an enabled and initialized adapter, and a
     * non-null address.
     */
    private synchronized boolean connect(final String address, boolean isAutoConnect) {

        if (!NetworkUtils.isNetworkConnected(context) || !isAdapterEnabled()) {
            return false;
        }
        if (bluetoothAdapter == null || address == null) {
            Log.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
            LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation:: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(logTag, "Device not found.  Unable to connect.");
            return false;
        }
        connectDevice(device, address, isAutoConnect);
        // On a fresh button attempt the listener is told the SOS link is active. This is skipped
        // during the delayed reconnect that follows status 8.
        if (MonitoringActivity.getInstance() != null && getDeviceType() == DeviceType.kVbttnBleDevice && !reconnecting)
            stateListener.onSosStateChanged(true);
        return true;
    }

    @Override
    public synchronized void sendAlertData(byte[] data) {

        alertPending = true;

        // If the gatt is null or the alert service or characteristic is missing, nothing is
        // written, but alertPending still stays true.
        writeWithRetry(bluetoothGatt, writeCharacteristicLookup(bluetoothGatt, BleConstants.IMMEDIATE_ALERT_SERVICE, BleConstants.ALERT_LEVEL_CHAR), data);

        Log.d("CountDown", "Send Alert to sos button for emeregncy");
    }

    @Override
    public void sendAlertLevel(byte[] data) {
        // Uses the same write path as sendAlertData but leaves alertPending unchanged.
        writeWithRetry(bluetoothGatt, writeCharacteristicLookup(bluetoothGatt, BleConstants.IMMEDIATE_ALERT_SERVICE, BleConstants.ALERT_LEVEL_CHAR), data);
    }

    @Override
    public boolean connectTo(String address) {
        // If the link is already connected it returns true without starting a new connection.
        // Otherwise both counters are cleared so the new attempt gets fresh retries.
        if (isConnected()) {
            return true;
        }
        retryCount = 0;
        failureCount = 0;
        return connect(address, false);
    }

    @Override
    public boolean ensureConnected(String address) {
        if (isConnected()) return true;
        // connectDirect skips the network and adapter-enabled checks, leaves the counters alone
        // and never reports the SOS state.
        return connectDirect(address, false);
    }

    private boolean connectDirect(String address, boolean isAutoConnect) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
            LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation:: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(logTag, "Device not found.  Unable to connect.");
            return false;
        }
        connectDevice(device, address, isAutoConnect);
        return true;
    }

    private void connectDevice(BluetoothDevice device, String address, boolean autoConnectFlag) {
        // Replaces bluetoothGatt with the new gatt. The stored deviceAddress is what the
        // adapter-on reconnect in stateReceiver uses.
        bluetoothGatt = device.connectGatt(context, autoConnectFlag, gattCallback);
        deviceAddress = address;

    }

    @Override
    public void sendData(byte[] data) {
        sendTxData(data);
    }

    @Override
    public void close() {
        LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation::close");
        // Unregistering throws if initialize never registered the receiver; the empty catch
        // absorbs that.
        try {
            if (writeThread.isAlive()) {
                writeThread.interrupt();
            }
            context.unregisterReceiver(stateReceiver);
        } catch (Exception e) {

        }
        if (bluetoothGatt == null) {
            return;
        }
        Log.d("Notification_Status", "Closed method call");
        // Once deviceAddress is null, a later adapter-on reconnect passes null to connect, which
        // returns false.
        deviceAddress = null;
        reconnecting = false;
    }

    @Override
    public void disconnect() {
        LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation::DISCONNECTING DUO");
        // A button first gets the full stealth value and is disconnected 3000 ms later, which
        // leaves time for that write. Other device types disconnect at once.
        if (getDeviceType() == DeviceType.kVbttnBleDevice) {
            LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation::Stealth mode for sos button before disconnection");
            if (bluetoothGatt != null) {
                // The lookup uses discoveredGatt. If discovery never succeeded, the characteristic
                // is null and the stealth write is skipped.
                BluetoothGattCharacteristic characteristic = writeCharacteristicLookup(discoveredGatt, BleConstants.VENDOR_SERVICE_F0_B, BleConstants.VENDOR_CHAR_F1);
                writeStealthBeforeDisconnect(bluetoothGatt, characteristic);
            }
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (bluetoothGatt != null) disconnectGatt();
                }
            }, 3000);
        } else {
            disconnectGatt();
        }

    }

    public AlertType getAlertType() {
        return deviceController.getCurrentAlertType();
    }

    @Override
    public void setAlertType(AlertType alertType) {
        deviceController.setPendingAlert(alertType);
    }

    @Override
    public void setAlertMode(AlertType mode) {
        // Sends the command that fits the device type; when the type is null nothing is sent.
        if (getDeviceType() == DeviceType.kDueBleDevice)
            deviceController.sendAlertCommand(mode);
        else if (getDeviceType() == DeviceType.kVbttnBleDevice)
            deviceController.sendAlert(mode);
    }

    @Override
    public void setListener(WearableEventListener wearableEventListener) {
        this.listener = wearableEventListener;
    }

    @Override
    public void refreshDevice() {
        deviceController.resetButtonByte();
    }

    @Override
    public void startHandshake() {
        // Only buttons get a handshake.
        if (getDeviceType() == DeviceType.kVbttnBleDevice) {
            sendInitialCommand(BleConstants.VALUE_ONE_A);
        }
    }

    public void sendTxData(byte[] charData) {

        // Needs a non-null bluetoothGatt, because it is dereferenced before any check. There is a
        // single write attempt, and its result is only logged.
        BluetoothGattService rxService = bluetoothGatt.getService(uartServiceUuid);
        LogFiles.debugLog("AppLog", "mBluetoothGatt null" + bluetoothGatt);
        if (rxService == null) {
            LogFiles.debugLog("AppLog", "Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic txChar = rxService.getCharacteristic(writeCharUuid);
        if (txChar == null) {
            LogFiles.debugLog("AppLog", "Rx charateristic not found!");
            return;
        }
        txChar.setValue(charData);
        boolean status = bluetoothGatt.writeCharacteristic(txChar);
        Log.d(logTag, "write TXchar - status=" + status);
    }

    public void sendInitialCommand(byte[] value) {
        // The first value goes through TaskQueue. The zero handshake follows as a direct write
        // with bounded retries, 1000 ms later on a Timer thread.
        queueWrite(bluetoothGatt, writeCharacteristicLookup(bluetoothGatt, BleConstants.VENDOR_SERVICE_F0, BleConstants.VENDOR_CHAR_F3), value);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                writeHandshake(BleConstants.VALUE_ZERO_A);
            }
        }, 1000);
    }

    public void sendWithRetry(byte[] value) {
        // Blocks the calling thread until the write is accepted or the 10-second timeout flag is
        // set; the loop retries without pausing. If the first attempt succeeds, no timer is armed
        // and the loop is skipped.
        BluetoothGattCharacteristic characteristic = writeCharacteristicLookup(bluetoothGatt, BleConstants.VENDOR_SERVICE_F0, BleConstants.VENDOR_CHAR_F3);
        if (characteristic == null)
            return;
        characteristic.setValue(value);
        writeSuccess = bluetoothGatt.writeCharacteristic(characteristic);
        startWriteTimer();
        while (!(writeSuccess) && !writeTimedOut) {
            writeSuccess = bluetoothGatt.writeCharacteristic(characteristic);
        }
        stopWriteTimer();
        Timer timer = new Timer();
        // A zero handshake follows 3000 ms later unless the controller's current alert type is
        // check-in.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getAlertType() != AlertType.kAlertTypeCheckin) {
                    writeHandshake(BleConstants.VALUE_ZERO_A);
                }
            }
        }, 3000);
    }

    /**
     * Starts the button setup chain 2000 ms after discovery, on a Timer thread.
     */
    public void writeDelayed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] pairingKeyB) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                writeCharacteristicRetry(gatt, characteristic, pairingKeyB);
            }
        }, 2000);
    }

    /**
     * Reports the disconnect at once and leaves bluetoothGatt set. The close in gattCallback only
     * follows if the disconnect callback arrives.
     */
    private void disconnectGatt() {
        try {
            if (bluetoothGatt != null) {
                // The short sleep comes before disconnect. onGattDisconnected is reported here
                // directly, without waiting for the GATT callback.
                Thread.sleep(50);
                String address = bluetoothGatt.getDevice().getAddress();
                bluetoothGatt.disconnect();
                stateListener.onGattDisconnected(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Static accessors, so the type is shared by every instance.
     */
    public static DeviceType getDeviceType() {
        return currentDeviceType;
    }

    public static void setDeviceType(DeviceType currentDevice) {
        currentDeviceType = currentDevice;
    }

    /**
     * With audible and visual alerts both off, the full stealth value is written. With only
     * audible off, the audio value is written; with only visual off, the visual value; with both
     * on, the normal value.
     */
    public void handleStealthMode(BluetoothGatt gatt) {
        AppSettings settings = AppSettings.getInstance();
        BluetoothGattCharacteristic characteristic = writeCharacteristicLookup(gatt, BleConstants.VENDOR_SERVICE_F0_B, BleConstants.VENDOR_CHAR_F1);
        if (!settings.isAudibleAlertsOnFlag() && !settings.isVisualAlarmEnabled()) {
            writeStealthOn(gatt, characteristic);
            LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation:: Steal mode");
        } else if (!settings.isAudibleAlertsOnFlag()) {
            writeStealthAudio(gatt, characteristic);
            LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation:: Steal mode Audio");
        } else if (!settings.isVisualAlarmEnabled()) {
            writeStealthVisual(gatt, characteristic);
            LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation:: Steal mode Visual");
        } else {
            writeStatus(gatt, characteristic);
            LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation:: Normal Mode");
        }
    }

    /**
     * Targets F3 on the current gatt and allows a few immediate retries if the write is not
     * accepted.
     */
    public void writeHandshake(byte[] value) {
        writeCharacteristicSync(bluetoothGatt, writeCharacteristicLookup(bluetoothGatt, BleConstants.VENDOR_SERVICE_F0, BleConstants.VENDOR_CHAR_F3), value);
    }

    public void writeStatus(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        writeCharacteristicValue(gatt, characteristic, BleConstants.STEALTH_MODE_NORMAL);
    }

    public void writeStealthOn(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        writeCharacteristicValue(gatt, characteristic, BleConstants.STEALTH_MODE_FULL);
    }

    public void writeStealthAudio(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        writeCharacteristicValue(gatt, characteristic, BleConstants.STEALTH_MODE_AUDIO);
    }

    public void writeStealthVisual(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        writeCharacteristicValue(gatt, characteristic, BleConstants.STEALTH_MODE_VISUAL);
    }

    /**
     * Writes the same full stealth value as writeStealthOn; disconnect uses it.
     */
    public void writeStealthBeforeDisconnect(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        writeCharacteristicValue(gatt, characteristic, BleConstants.STEALTH_MODE_FULL);
    }

    /**
     * Makes one attempt and ignores the result. A null characteristic, for example from a failed
     * lookup, writes nothing.
     */
    public void writeCharacteristicValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == null)
            return;
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Makes at most eleven attempts, the first plus ten retries, back to back with no wait. If all
     * are refused, it returns silently.
     */
    public void writeCharacteristicSync(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == null)
            return;
        characteristic.setValue(value);
        boolean status = gatt.writeCharacteristic(characteristic);
        int count = 0;
        while (!status && count < 10) {
            status = gatt.writeCharacteristic(characteristic);
            count++;
        }
    }

    /**
     * Uses the same bounded loop as writeCharacteristicSync; the alert writes go through here.
     */
    public void writeWithRetry(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] valueToWrite) {
        if (characteristic == null)
            return;
        characteristic.setValue(valueToWrite);
        boolean status = gatt.writeCharacteristic(characteristic);
        int count = 0;
        while (!status && count < 10) {
            status = gatt.writeCharacteristic(characteristic);
            count++;
        }
    }

    @Override
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation::Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mainHandler = new Handler(context.getMainLooper());
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation::Unable to obtain a BluetoothAdapter.");
            return false;
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);

        return true;
    }

    @Override
    public void requestStatus() {
        // Asks the device for its status by writing the normal stealth value to F1.
        BluetoothGattCharacteristic characteristic = writeCharacteristicLookup(bluetoothGatt, BleConstants.VENDOR_SERVICE_F0_B, BleConstants.VENDOR_CHAR_F1);
        writeStatus(bluetoothGatt, characteristic);
    }

    /**
     * Returns null when the gatt or the characteristic UUID is null, or when the service or
     * characteristic is absent. Callers then skip their write.
     */
    public BluetoothGattCharacteristic writeCharacteristicLookup(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic foundCharacteristic = null;
        if (gatt == null || characteristic == null)
            return foundCharacteristic;
        lastService = gatt.getService(service);
        if (lastService != null)
            foundCharacteristic = lastService.getCharacteristic(characteristic);
        return foundCharacteristic;
    }

    /**
     * On adapter off, the link is dropped, the flags are cleared, the loss is reported and
     * bluetoothGatt is set to null. On adapter on with no gatt, deviceAddress is reconnected on
     * the main thread. An off followed by an on therefore reconnects automatically.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    Log.d(logTag, "onItem onReceive: off");
                    if (bluetoothGatt != null) {
                        String address = bluetoothGatt.getDevice().getAddress();
                        bluetoothGatt.disconnect();
                        duoConnected = false;
                        duoReady = false;
                        stateListener.onGattDisconnected(address);
                        bluetoothGatt = null;
                        stateListener.onSosStateChanged(false);

                    }
                }
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    if (bluetoothGatt == null) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                Log.d(logTag, "onItem onReceive: on connecting after bluetooth off");
                                retryCount = 0;
                                // retryCount is cleared so this reconnect gets its own retries
                                // after failure.
                                connect(deviceAddress, false);
                            }
                        };
                        try {
                            if (mainHandler != null) {
                                mainHandler.removeCallbacks(runnable);
                                mainHandler.post(runnable);
                            }
                        } catch (Exception e) {
                            // Posts anyway if removing the callback threw.
                            mainHandler.post(runnable);
                        }
                    }

                }

            }
        }
    };

    @Override
    public boolean isConnected() {
        // True only while the adapter is enabled, a gatt exists and discovery or the descriptor
        // write has confirmed the link.
        boolean connected = false;
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothGatt != null) {
            connected = duoConnected;
        }
        return connected;
    }

    @Override
    public boolean isReady() {
        boolean ready = false;
        // Same checks as isConnected, but it reports duoReady, which is set as soon as
        // STATE_CONNECTED arrives.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothGatt != null) {
            ready = duoReady;
        }
        return ready;
    }

    public boolean isAdapterEnabled() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    public void handleBatteryLevel(BluetoothGattCharacteristic characteristic) {
        int value = 0;
        // For example, a stored byte of 0xFF gives 255, not -1.
        value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        deviceController.onBatteryLevel(value);
    }


    public void sendKeepAlive(byte[] bytes) {
        // Every call writes the zero handshake to F3, whatever bytes are passed.
        writeHandshake(BleConstants.VALUE_ZERO_A);
    }

    /**
     * Needs both the notify and the write characteristic before subscribing. It turns
     * notifications on locally, then writes the enable value to the descriptor.
     */
    public void enableNotifications() {

        BluetoothGattService uartService = bluetoothGatt.getService(uartServiceUuid);
        if (uartService == null) {
            LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation::Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic notifyChar = uartService.getCharacteristic(notifyCharUuid);
        if (notifyChar == null) {
            LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation::Tx characteristic not found!");
            return;
        }

        BluetoothGattCharacteristic writeChar = uartService.getCharacteristic(writeCharUuid);
        if (writeChar == null) {
            LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation::Tx characteristic not found!");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(notifyChar, true);

        BluetoothGattDescriptor descriptor = notifyChar.getDescriptor(clientConfigUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);

    }

    public void enableKeyNotifications(final BluetoothGatt gatt, BluetoothGattService gattService) {
        // Scans bluetoothGatt for the F2 characteristic in the F0 service. It schedules the
        // key-detection value 2000 ms later through writeCharacteristicGuarded, which continues
        // the button setup chain.
        List<BluetoothGattService> services = bluetoothGatt.getServices();
        for (BluetoothGattService service : services) {
            String uuidCheck = service.getUuid().toString();
            if (service.getUuid().equals(BleConstants.VENDOR_SERVICE_F0)) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    AppSettings settings = AppSettings.getInstance();
                    if (characteristic.getUuid().equals(BleConstants.VENDOR_CHAR_F2)) {
                        final byte[] value = BleConstants.VALUE_ON;
                        LogFacade.logWithContext(context, " DuoConnectionHandlerImplementation:: enable notification : Key Detection");
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                writeCharacteristicGuarded(gatt, service.getCharacteristic(BleConstants.VENDOR_CHAR_F2), value);
                            }
                        }, 2000);

                    }
                }
            }
        }
    }

    public void enableNotificationDelayed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristicToEnable, final boolean enable) {
        // Returns without writing the descriptor if the local enable is refused or the
        // characteristic has no configuration descriptor.
        if (!gatt.setCharacteristicNotification(characteristicToEnable, enable))
            return;
        final BluetoothGattDescriptor descriptor = characteristicToEnable.getDescriptor(BleConstants.CLIENT_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            return;
        }
        descriptor.setValue(enable ? BleConstants.ENABLE_NOTIFY : BleConstants.DISABLE_NOTIFY);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The descriptor write runs 2000 ms later on a Timer thread.
                writeDescriptorWithRetry(gatt, descriptor);
            }
        }, 2000);
    }

    public void writeDescriptorWithRetry(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptorToWrite) {
        // Does nothing without MonitoringActivity. If the link stops being ready during the loop,
        // it returns without reporting a failure or disconnecting.
        if (MonitoringActivity.getInstance() == null)
            return;
        writeSuccess = gatt.writeDescriptor(descriptorToWrite);
        startWriteTimer();
        while (!(writeSuccess) && !writeTimedOut) {
            if (!isReady())
                return;
            writeSuccess = gatt.writeDescriptor(descriptorToWrite);
        }
        if (writeSuccess) {
            stopWriteTimer();
            batteryService = gatt.getService(BleConstants.BATTERY_SERVICE);
            // On devices without the battery service there is nothing to read; queueRead skips a
            // null characteristic.
            BluetoothGattCharacteristic gattCharacteristic = batteryService == null ? null : batteryService.getCharacteristic(BleConstants.BATTERY_LEVEL_CHAR);
            // The battery read runs 2000 ms later through TaskQueue.
            scheduleRead(gattCharacteristic);
            // Reported on the main thread: the connected notice it raises needs a Looper, which
            // this Timer thread lacks.
            final String connectedAddress = gatt.getDevice().getAddress();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onGattConnected(connectedAddress);
                }
            });
            // From here isConnected reports true for a button.
            duoConnected = true;
            // After 1000 ms, a pending alert is resent, or otherwise the first handshake value is
            // written with the timed retry.
            if (deviceController.isAlertPending()) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startDeviceTask();
                    }
                }, 1000);

            } else {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendWithRetry(BleConstants.VALUE_ONE_A);
                    }
                }, 1000);

            }
        } else {
            // The write timed out: the SOS link is reported lost and the gatt is disconnected.
            stateListener.onSosStateChanged(false);
            deviceController.refreshListener();
            if (bluetoothGatt != null)
                bluetoothGatt.disconnect();


        }
    }

    public void startDeviceTask() {

        // Resends the pending alert in the form that fits the device type; when the type is null
        // nothing is sent.
        if (getDeviceType() == DeviceType.kDueBleDevice)
            deviceController.resendPendingAlertCommand();
        else if (getDeviceType() == DeviceType.kVbttnBleDevice)
            deviceController.resendPendingAlert();

    }

    public void writeCharacteristicGuarded(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, byte[] value) {
        // Does nothing without MonitoringActivity. If the link stops being ready during the loop,
        // it returns silently.
        if (characteristic == null || MonitoringActivity.getInstance() == null)
            return;
        characteristic.setValue(value);
        writeSuccess = bluetoothGatt.writeCharacteristic(characteristic);
        startWriteTimer();
        while (!(writeSuccess) && !writeTimedOut) {
            if (!isReady()) return;
            writeSuccess = bluetoothGatt.writeCharacteristic(characteristic);
        }
        if (writeSuccess) {
            stopWriteTimer();
            // Assumes the F0 service is present, as it was when the chain began.
            BluetoothGattService service = bluetoothGatt.getService(BleConstants.VENDOR_SERVICE_F0);
            // The button characteristic, vendor F4_B, whose notifications are turned on next.
            BluetoothGattCharacteristic buttonCharacteristic = service.getCharacteristic(BleConstants.VENDOR_CHAR_F4_B);
            enableNotificationDelayed(bluetoothGatt, buttonCharacteristic, true);
        } else {
            stateListener.onSosStateChanged(false);
            deviceController.refreshListener();
            // this. is needed because the parameter shadows the field; the field is the link that
            // gets disconnected.
            if (this.bluetoothGatt != null)
                this.bluetoothGatt.disconnect();
        }
    }

    public void writeCharacteristicRetry(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == null) {
            return;
        }
        characteristic.setValue(value);
        // The first attempt is made even without MonitoringActivity, but then no retry follows and
        // the chain stops.
        writeSuccess = bluetoothGatt.writeCharacteristic(characteristic);
        if (MonitoringActivity.getInstance() == null)
            return;
        startWriteTimer();
        while (!(writeSuccess) && !writeTimedOut) {
            if (!isReady()) return;
            writeSuccess = bluetoothGatt.writeCharacteristic(characteristic);
        }
        if (writeSuccess) {
            stopWriteTimer();
            // The next step of the button setup chain.
            enableKeyNotifications(bluetoothGatt, bluetoothGatt.getService(BleConstants.VENDOR_SERVICE_F0));
        } else {
            deviceController.refreshListener();
            stateListener.onSosStateChanged(false);
            if (this.bluetoothGatt != null)
                this.bluetoothGatt.disconnect();
        }
    }

    public void scheduleRead(final BluetoothGattCharacteristic gattCharacteristic) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reads through whatever bluetoothGatt holds when the task runs, not the gatt
                // current when it was scheduled. The result reaches onCharacteristicRead.
                queueRead(bluetoothGatt, gattCharacteristic);
            }
        }, 2000);
    }

    public void enableNotification(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristicToEnable, final boolean enable) {
        // Unlike enableNotificationDelayed, the descriptor write is queued at once rather than
        // retried on a timer.
        if (!gatt.setCharacteristicNotification(characteristicToEnable, enable))
            return;
        final BluetoothGattDescriptor descriptor = characteristicToEnable.getDescriptor(BleConstants.CLIENT_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            return;
        }
        descriptor.setValue(enable ? BleConstants.ENABLE_NOTIFY : BleConstants.DISABLE_NOTIFY);
        // TaskQueue.enqueue is static, so it does not go through the writeThread instance.
        QueuedTask task = new QueuedTask(QueuedTask.WRITE_DESCRIPTOR, gatt, descriptor);
        TaskQueue.enqueue(task);

    }

    public void queueWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == null) {
            return;
        }
        // The value is set now; TaskQueue carries out the write later.
        characteristic.setValue(value);
        QueuedTask task = new QueuedTask(QueuedTask.WRITE, bluetoothGatt, characteristic);
        TaskQueue.enqueue(task);
    }

    public void queueRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }
        // A null characteristic, such as a battery level on a device without that service, queues
        // nothing.
        QueuedTask task = new QueuedTask(QueuedTask.READ, bluetoothGatt, characteristic);
        TaskQueue.enqueue(task);
    }

    @Override
    public synchronized void startAlarm() {
        alertPending = true;
        // Like sendAlertData, it sets alertPending, but it always writes the high alert level.
        writeWithRetry(bluetoothGatt, writeCharacteristicLookup(bluetoothGatt, BleConstants.IMMEDIATE_ALERT_SERVICE, BleConstants.ALERT_LEVEL_CHAR), BleConstants.ALERT_LEVEL_HIGH);
    }

    @Override
    public void abort() {
        // Does nothing when there is no gatt; otherwise the loss is reported before the
        // disconnect.
        if (bluetoothGatt != null) {
            stateListener.onSosStateChanged(false);
            disconnectGatt();
        }
    }

    @Override
    public void handleSosCommand(byte data[]) {
        // The keep-alive handshake always goes out. The stealth settings are reapplied only when
        // MonitoringActivity has flagged a stealth change.
        sendKeepAlive(data);
        if (MonitoringActivity.getStealthMode() == StealthMode.kSosStealthChangeOn) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // After 2000 ms, the settings are rewritten on discoveredGatt and the change
                    // flag is cleared, but only if a gatt exists and an alert is pending.
                    // Otherwise only alertPending is cleared.
                    if (bluetoothGatt != null && alertPending) {
                        handleStealthMode(discoveredGatt);
                        MonitoringActivity.setStealthMode(StealthMode.kSosStealChangeOff);
                    } else
                        alertPending = false;
                }
            }, 2000);
        }
    }

    // Flags writeTimedOut after 10 s so the write retry loops stop
    public synchronized void startWriteTimer() {
        // Any earlier timeout is cancelled first, so at most one is armed. It arms only while
        // writeSuccess is false.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (!writeSuccess) {
            Log.d("VERFICATION", "Timer Start :");
            writeTimedOut = false;
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    timeoutHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is set on timeoutHandler's looper. A loop started at t=0
                            // sees it about 10 s later and leaves.
                            writeTimedOut = true;
                            Log.d("VERFICATION", "Timer is completed :" + writeSuccess);
                        }
                    });
                }
            };
            timer.schedule(timerTask, 10000);
        }
    }

    public synchronized void stopWriteTimer() {
        // Nothing happens unless a timer exists. After a timeout the field stays set, so the flag
        // stays true until this runs or the next startWriteTimer clears it.
        if (timer != null) {
            Log.d("VERFICATION", "Timer Stop :");
            timer.cancel();
            timer = null;
            writeTimedOut = false;
        }
    }
}
