/*
 * Translates between the app's alert state and a Bluetooth device that sends framed byte messages
 * and button events, and pushes settings and alert commands back to it. Incoming frames arrive
 * through onMessageReceived, which keys on byte 2 and leaves the frame in lastMessage for the
 * alarm, battery and power handlers; button bytes arrive through onButtonMessage. Outgoing traffic
 * goes through the sender set by attachDeviceLink, which must be called before any method that
 * sends. currentAlarmByte, lastButtonByte, the pending alert index and the static fall and
 * no-motion flags are shared by both directions, so an alert sent out also suppresses a matching
 * alarm byte echoed back. A button press acknowledges and starts or extends an SOS countdown, and
 * onAlertTriggered raises the alert and starts a lock countdown; both timers are built on the main
 * looper with this object as listener.
 */
package com.landavik.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.alert.BleConstants;
import app.alert.LogFacade;
import app.logging.LogFiles;
import app.prefs.AppSettings;
import timer.AlertStateListener;
import timer.LockCountdownTimer;
import timer.LockStateListener;
import timer.SosCountdownTimer;
import ble.connection.AlertSender;
import ble.connection.DeviceLink;
import ble.connection.DuoConnectionHandler;
import ble.connection.DuoMessageHandler;
import com.landavik.activities.MonitoringActivity;
import com.landavik.utils.AlertConstants;

public class DuoMessageHandlerImpl implements DuoMessageHandler, LockStateListener, AlertStateListener {

    /**
     * Last alarm code sent to or received from the device, in the codes of alertToByte, where 3
     * means acknowledged. It starts at 9, so the first alarm byte received that is not 9 counts as
     * a change.
     */
    private byte currentAlarmByte = 9;
    /**
     * Last button byte seen. It is 9 at start and after resetButtonByte, so the next value is
     * treated as new.
     */
    private byte lastButtonByte = 9;
    /**
     * Set by each entry point and read by the private handlers it calls, so those handlers depend
     * on being called from that dispatch.
     */
    private byte[] lastMessage;
    /**
     * Null until attachDeviceLink runs; each method that sends dereferences it.
     */
    private AlertSender sender;

    private int messageId = 0;
    /**
     * Message id placed in byte 2 of outgoing alert commands; it equals the id of incoming alarm
     * frames (0x0b).
     */
    private byte commandId = 0xb;
    /**
     * Ordinal into AlertType.values() of the alert to resend, read by isAlertPending and both
     * resend methods.
     */
    private int pendingAlertIndex = 9;
    /**
     * Static, so shared by every instance. Each flag is set when its alarm has been raised, and a
     * repeat of that alarm is not raised again until something clears the flag.
     */
    public static boolean fallAlertSent = false;
    public static boolean noMotionAlertSent = false;
    private UartService.EventRelay listener;
    AppSettings deviceSettings;
    /**
     * Set by lock() and cleared only by releaseLock while a lock timer exists; while it is set,
     * button presses are ignored.
     */
    boolean buttonLocked = false;
    boolean alertTriggered = false;
    SosCountdownTimer sosCountdown;
    LockCountdownTimer lockCountdown;
    /**
     * Compared with the configured button alert setting in onAlertTriggered to choose a silent
     * alert.
     */
    private static String silentAlertLabel = "SILENT ALERT";

    public DuoMessageHandlerImpl(UartService.EventRelay listener) {
        this.listener = listener;
        // Settings are read through this cached instance everywhere except sendStatus, which looks
        // up its own.
        deviceSettings = AppSettings.getInstance();
    }

    // The four header bytes and the status bytes are summed; the result is not masked, so its high
    // byte goes into the checksum message too.
    private int checksum(byte[] header, byte[] statusArray) {

        // Example: the status header gives 160 + 162 + 15 + 20 = 357 before the status bytes are
        // added.
        int checksum = (header[0] & 0xff) + (header[1] & 0xff) + (header[2] & 0xff) + (header[3] & 0xff);

        int statusTotal = 0;
        // All 20 status bytes count, including status[16..19], which do not fit in the status
        // frame and travel at the start of the checksum message instead.
        for (int i = 0; i < 20; i++) {
            statusTotal += statusArray[i] & 0xff;
        }

        checksum += statusTotal;

        return checksum;
    }

    /**
     * Sums every byte of the array as unsigned values. In sendAlertCommand it runs before bytes 5
     * to 8 are filled, so only bytes 0 to 4 add anything; for a0 a2 0b 01 00 the total is 160 +
     * 162 + 11 + 1 + 0 = 334 (0x014E).
     */
    private int headerChecksum(byte[] alarmStatus) {
        int total = 0;
        for (int i = 0; i < alarmStatus.length; i++) {
            total += alarmStatus[i] & 0xff;
        }
        return total;
    }

    /**
     * Sends the settings as two writes: a 20-byte frame holding the 4 header bytes and
     * status[0..15], then an 8-byte frame with status[16..19], the 16-bit checksum low byte first,
     * and the trailer b0 b3. Status bytes not set below stay zero.
     */
    public void sendStatus() {
        AppSettings deviceSettings = AppSettings.getInstance();
        byte[] header = new byte[20];
        byte[] status = new byte[20];
        header[0] = (byte) 0xa0;
        header[1] = (byte) 0xa2;
        header[2] = (byte) 0x0f;
        header[3] = (byte) 0x14;

        // timestamp
        long time = System.currentTimeMillis();
        // Low 32 bits of the current time in milliseconds, least significant byte first.
        status[0] = (byte) (time & 0xff);
        status[1] = (byte) ((time & 0xff00) >> 8);
        status[2] = (byte) ((time & 0xff0000) >> 16);
        // The int literal 0xff000000 is negative, so it widens to a long mask that also keeps bits
        // above 31; the byte cast after the shift still leaves only bits 24 to 31.
        status[3] = (byte) ((time & 0xff000000) >> 24);

        int lowBatteryLevel = deviceSettings.getLowBatteryAlarmLevel();
        // Two-byte little-endian fields; only the low 16 bits of each setting are sent.
        status[4] = (byte) (lowBatteryLevel & 0xff);
        status[5] = (byte) ((lowBatteryLevel & 0xff00) >> 8);

        int autoShutDownSecs = deviceSettings.getAutomaticShutdownThreshold();
        status[6] = (byte) (autoShutDownSecs & 0xff);
        status[7] = (byte) ((autoShutDownSecs & 0xff00) >> 8);

        int noMotionSecs = deviceSettings.getNoMotionTimeout();
        // A disabled no-motion check is sent as a timeout of 0.
        if (!deviceSettings.isNoMotionEnabled()) {
            noMotionSecs = 0;
        }
        // Single byte, so timeouts above 255 keep only their low 8 bits; 300 is sent as 44.
        status[8] = (byte) (noMotionSecs & 0xff);

        // Flag byte: bits 0 to 3 are set when a feature is on, bits 4 to 6 when silent alarm, fall
        // detection or emergency is off. Example: audible and vibration on, visual and logging
        // off, silent alarm on, fall detection off, emergency on gives 1 + 4 + 32 = 0x25.
        status[9] = 0;

        if (deviceSettings.isAudibleAlertsOnFlag()) {
            status[9] |= 0b00000001;
        }

        if (deviceSettings.isVisualAlarmEnabled()) {
            status[9] = (byte) (status[9] | 0b00000010);
        }

        if (deviceSettings.isAlarmVibrationEnabled()) {
            status[9] = (byte) (status[9] | 0b00000100);
        }

        if (deviceSettings.isDataLoggingEnabled()) {
            status[9] = (byte) (status[9] | 0b00001000);
        }

        // The sense is inverted from here on: a set bit marks the feature as disabled.
        if (!deviceSettings.isSilentAlarmEnabled()) {
            status[9] = (byte) (status[9] | 0b00010000);
        }

        if (!deviceSettings.isFallDetectionEnabled()) {
            status[9] = (byte) (status[9] | 0b00100000);
        }

        if (!deviceSettings.isEmergencyOn()) {
            status[9] = (byte) (status[9] | 0b01000000);
        }

        // Only the low byte of the sensitivity is sent; bytes 10, 11 and 13 to 19 remain zero.
        status[12] = (byte) ((deviceSettings.getMotionSensitivity()) & 0xff);

        // Send Status Byte Message
        for (int j = 4, i = 0; j < header.length; j++, i++) {
            header[j] = status[i];
        }

        sender.sendData(header);

        // Send CheckSum message
        byte[] checksumMessage = new byte[8];
        checksumMessage[0] = status[16];
        checksumMessage[1] = status[17];
        checksumMessage[2] = status[18];
        checksumMessage[3] = status[19];

        // The header passed in already holds status copies, but checksum reads only header[0..3],
        // so each status byte is counted once.
        int check_sum = checksum(header, status);

        checksumMessage[4] = (byte) (check_sum & 0xff);
        // Example: a total of 0x0435 is sent as 0x35 then 0x04.
        checksumMessage[5] = (byte) ((check_sum >> 8 & 0xff));
        checksumMessage[6] = (byte) (0xb0);
        checksumMessage[7] = (byte) (0xb3);

        sender.sendData(checksumMessage);

    }

    /**
     * Acts only when the emergency setting is on. With no SOS timer it posts the creation of one;
     * otherwise it extends the existing timer, so repeated presses lengthen the countdown rather
     * than starting another.
     */
    public void startOrExtendCountdown() {
        if (deviceSettings.isEmergencyOn()) {
            if (sosCountdown == null) {
                Log.d("CountDown", "Soscountdown timer initionalize");
                startCountdown();

            } else {
                sosCountdown.extend();
                Log.d("CountDown", "countdown increase");
            }
        }
    }

    /**
     * The timer is created on the main looper so its callbacks run on the main thread. The field
     * is assigned only when the post runs. A second call made before then still sees sosCountdown
     * as null and posts again; that post extends the timer the first one made.
     */
    public void startCountdown() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sosCountdown == null) {
                    sosCountdown = new SosCountdownTimer(2000, 1000, DuoMessageHandlerImpl.this);
                    sosCountdown.start();
                }
                sosCountdown.extend();
            }
        });
    }

    @Override
    public boolean isAlertPending() {
        // True unless the pending type is acknowledge, silent, none or SOS find, the same four
        // types the resend methods skip.
        return (AlertConstants.AlertType.values()[pendingAlertIndex] != AlertConstants.AlertType.kAlertTypeAcknowledge &&
                AlertConstants.AlertType.values()[pendingAlertIndex] != AlertConstants.AlertType.kAlertTypeSilent &&
                AlertConstants.AlertType.values()[pendingAlertIndex] != AlertConstants.AlertType.kAlertTypeNone &&
                AlertConstants.AlertType.values()[pendingAlertIndex] != AlertConstants.AlertType.kAlertTypeSosFind);
    }

    @Override
    public void setPendingAlert(AlertConstants.AlertType alertType) {
        // Only the ordinal is kept; the resend methods turn it back into a type.
        pendingAlertIndex = alertType.ordinal();
        LogFiles.debugLog("Loner", "....................Saving pending alert type :" + pendingAlertIndex);
    }

    @Override
    public void onMessageReceived(byte[] message) {
        // The handlers below read byte 4, so frames need at least 5 bytes; byte 2 is read unsigned
        // as the message id.
        lastMessage = message;
        messageId = lastMessage[2] & 0xff;
        LogFacade.log("DuoMessageHandlerImplementation :: parsing incoming message :messaege ID " + messageId);
        // Ids other than 0x0b, 0x0c and 0x0e are only logged.
        switch (messageId) {
            case 0x0b:
                // The status frames are sent before the alarm byte is processed, so each alarm
                // frame also refreshes the device's settings.
                sendStatus();
                handleAlarmMessage();
                break;
            case 0x0c:
                handleBatteryMessage();
                break;
            case 0x0e:
                handlePowerMessage();
                break;
        }
    }

    @Override
    public void cancelSosCountdown() {
        // Nulling the field lets the next press create a fresh timer through
        // startOrExtendCountdown; with no timer nothing happens.
        if (sosCountdown != null) {
            sosCountdown.cancel();
            sosCountdown = null;
            Log.d("CountDown", " OnFinish");
        }    }

    @Override
    public void onButtonMessage(byte[] message) {
        lastMessage = message;
        // Byte 0 is read signed, unlike byte 2 in onMessageReceived; a value of 1 is a button
        // press.
        messageId = lastMessage[0];
        // A value other than 1 is handled only when it differs from the last one seen; it is then
        // recorded and logged as unknown. A press (1) always goes to the else branch, so repeated
        // presses are each handled.
        if (messageId != lastButtonByte && messageId != 1) {
            lastButtonByte = (byte) messageId;
            switch (messageId) {

                case 1:
                    Log.d("LockCountDown", " press event come from sos button");
                    if (!buttonLocked) {
                        LogFacade.log("DuoMessageHandlerImplementation ::V.BTTN ALARM_ACKNOWLEDGED Alarm message");
                        Log.d("CountDown", "Button Pressed");
                        if (currentAlarmByte != 3) {
                            listener.onAcknowledge();
                            listener.onFirebaseEvent("SOS",false);
                            Log.d("CountDown", "Send Acknowledge");
                            currentAlarmByte = 3;
                        } else if (MonitoringActivity.getAlertType() == AlertConstants.AlertType.kAlertTypeSosFind){
                            listener.onAcknowledge();
                            listener.onFirebaseEvent("SOS",false);
                        }
                        startOrExtendCountdown();
                    }
                    break;
                default:
                    System.out.println("UNKNOWN_ALERT");
                    break;
            }
        } else {
            // A press is ignored while buttonLocked is set. Otherwise the first press after an
            // alert sends an acknowledgement and marks currentAlarmByte as 3; later presses repeat
            // the acknowledgement only when the monitoring screen shows an SOS find alert. Every
            // unlocked press also starts or extends the SOS countdown when emergency is on.
            if (messageId == 1) {
                if (!buttonLocked ) {
                    Log.d("LockCountDown", " press event come from sos button");
                    if (!buttonLocked) {
                        Log.d("CountDown", "Button Pressed");
                        if (currentAlarmByte != 3) {
                            listener.onAcknowledge();
                            listener.onFirebaseEvent("SOS", false);
                            Log.d("CountDown", "Send Acknowledge");
                            LogFacade.log("DuoMessageHandlerImplementation ::V.BTTN ALARM_ACKNOWLEDGED Alarm message");
                            // Recording 3 stops a second press, or an acknowledge alarm byte
                            // echoed by the device, from acknowledging again.
                            currentAlarmByte = 3;
                        } else if (MonitoringActivity.getAlertType() == AlertConstants.AlertType.kAlertTypeSosFind) {
                            listener.onAcknowledge();
                            listener.onFirebaseEvent("SOS", false);
                        }
                        startOrExtendCountdown();

                    }
                }
            }
        }

    }

    @Override
    public void attachDeviceLink(DeviceLink sender) {
        // The cast throws ClassCastException unless the link is a DuoConnectionHandler.
        this.sender = (DuoConnectionHandler) sender;
    }

    private void handleBatteryMessage() {
        // Byte 4, read unsigned, is the battery level, 0 to 255 as received. Each battery report
        // also resends the pending alert command and the status frames.
        int batteryLevel = lastMessage[4] & 0xff;
        System.out.println("Battery message : " + batteryLevel);
        listener.onBatteryLevel(batteryLevel);
        resendPendingAlertCommand();
        sendStatus();
    }

    private void handlePowerMessage() {
        // Byte 4 gives the power reason; each known reason is logged, and other values are
        // ignored.
        switch (lastMessage[4] & 0xff) {
            case 0x01:// Unit low battery turning off
                LogFacade.log("DuoMessageHandlerImplementation :: handlePowerMessage:Low battery. Duo disconnected ");
                break;
            case 0x02: // Power button pressed turning off
                LogFacade.log("DuoMessageHandlerImplementation :: handlePowerMessage:Off button pressed. Duo disconnected");
                break;
            case 0x03: // Battery depleted
                LogFacade.log("DuoMessageHandlerImplementation :: handlePowerMessage:Battery depleted. Duo disconnected");
                break;
            case 0x04: // Charging
                LogFacade.log("DuoMessageHandlerImplementation :: handlePowerMessage:Charging. Duo disconnected");
                onCharging();
                break;
        }
    }

    private void onCharging() {

    }

    private void handleAlarmMessage() {
        // alarm is the unsigned code used by the switch, alarmByteReceived the signed byte that is
        // stored; they differ only above 127, e.g. 0x80 is 128 and -128.
        int alarm = lastMessage[4] & 0xff;
        System.out.println("Alarm MESSAGE ID----- " + alarm);
        byte alarmByteReceived = lastMessage[4];
        LogFacade.log("DuoMessageHandlerImplementation :: getAlarmMessage :alarmByteRecieved is" + alarmByteReceived + " currentAlarmByte :" + currentAlarmByte);
        System.out.println(".... alarmByteRecieved " + alarmByteReceived + "...alarmByte" + alarm);
        // XOR is non-zero only when the bytes differ, so a repeated alarm byte, or one matching an
        // alert just sent, raises nothing. Any differing byte is stored, even an unknown code.
        if ((currentAlarmByte ^ alarmByteReceived) != 0) {
            currentAlarmByte = alarmByteReceived;
            switch (alarm) {
                case 0:
                    // An emergency clears both suppression flags, so later fall and no-motion
                    // alarms are raised again.
                    listener.onAlert(AlertConstants.AlertType.kAlertTypeEmerency);
                    listener.onFirebaseEvent("Duo",true);
                    fallAlertSent = false;
                    noMotionAlertSent = false;
                    break;
                case 1:
                    // Raised once until the flag is cleared; a fall alarm clears the no-motion
                    // flag, but a no-motion alarm leaves the fall flag set.
                    if (!fallAlertSent) {
                        listener.onAlert(AlertConstants.AlertType.kAlertTypeFallDetected);
                        listener.onFirebaseEvent("Duo",true);
                        fallAlertSent = true;
                        noMotionAlertSent = false;
                    }
                    break;
                case 2:
                    if (!noMotionAlertSent) {
                        LogFacade.log("DuoMessageHandlerImplementation ::Duo NO_MOTION_ALARM Alarm message");
                        listener.onAlert(AlertConstants.AlertType.kAlertTypeNoMotion);
                        listener.onFirebaseEvent("Duo", true);
                        noMotionAlertSent = true;
                    }
                    break;
                case 3:
                    // The device's acknowledgement leaves the suppression flags unchanged; they
                    // are cleared by an emergency alarm and by the outgoing paths that reset them.
                    LogFacade.log("DuoMessageHandlerImplementation ::Duo ALARM_ACKNOWLEDGED Alarm message");
                    listener.onAcknowledge();
                    listener.onFirebaseEvent("Duo", false);
                    break;
                case 4:
                    LogFacade.log("DuoMessageHandlerImplementation :: Duo SILENT_ALERT Alarm message");
                    listener.onAlert(AlertConstants.AlertType.kAlertTypeSilent);
                    listener.onFirebaseEvent("Duo", true);
                    break;
                default:
                    LogFacade.log("DuoMessageHandlerImplementation :: UNKNOWN_ALERT");
                    break;
            }
        }

    }

    /**
     * Alert codes shared with incoming alarm bytes: 0 emergency, 1 fall, 2 no motion, 3
     * acknowledge, 4 silent, 5 to 8 the check-in and alert variants. Types not listed, such as
     * none and SOS find, return 0x00, the same code as emergency.
     */
    private byte alertToByte(AlertConstants.AlertType alertType) {
        int alertActualByte = 0x00;
        switch (alertType) {
            case kAlertTypeEmerency:
                alertActualByte = 0x00;
                break;
            case kAlertTypeFallDetected:
                alertActualByte = 0x01;
                break;
            case kAlertTypeNoMotion:
                alertActualByte = 0x02;
                break;
            case kAlertTypeAcknowledge:
                alertActualByte = 0x03;
                break;
            case kAlertTypeSilent:
                alertActualByte = 0x04;
                break;
            case kAlertTypeCheckin:
                alertActualByte = 0x05;
                break;
            case kAlertTypeMissedCheckin:
                alertActualByte = 0x06;
                break;
            case kAlertTypeFallDetetectedAlert:
                alertActualByte = 0x07;
                break;
            case kAlertTypeNoMotionAlert:
                alertActualByte = 0x08;
                break;


        }
        return (byte) alertActualByte;
    }


    /**
     * Value sendAlert stores in lastButtonByte; types not listed map to 0.
     */
    private byte alertToButtonByte(AlertConstants.AlertType alertType) {
        int alertActualByte;
        switch (alertType) {
            case kAlertTypeEmerency:
                alertActualByte = 0x03;
                break;
            case kAlertTypeFallDetetectedAlert:
                alertActualByte = 0x04;
                break;
            case kAlertTypeAcknowledge:
                alertActualByte = 0x01;
                break;
            case kAlertTypeCheckin:
                alertActualByte = 0x05;
                break;
            case kAlertTypeMissedCheckin:
                alertActualByte = 0x06;
                break;
            default:
                alertActualByte = 0x00;
                break;
        }
        return (byte) alertActualByte;
    }

    private AlertConstants.AlertType alertTypeFromByte() {
        // Uses the stored alarm code directly as an ordinal into AlertType.values(); a code
        // outside the array bounds, including a negative received byte, throws
        // ArrayIndexOutOfBoundsException.
        return AlertConstants.AlertType.values()[new Byte(currentAlarmByte).intValue()];
    }

    @Override
    public void onBatteryLevel(int level) {
        listener.onBatteryLevel(level);
    }

    @Override
    public void sendAlertCommand(AlertConstants.AlertType alertType) {
        LogFacade.log("DuoMessageHandlerImplementation :: Setting current alarm byte : " + alertType.ordinal());
        // currentAlarmByte is updated before the connection check, so the state changes even when
        // nothing is sent.
        currentAlarmByte = alertToByte(alertType);
        if (!sender.isConnected()) {
            return;
        } else {
            // Frame layout: a0 a2, id, length 1, alert code, 16-bit checksum low byte first,
            // trailer b0 b3.
            byte[] command = new byte[9];
            command[0] = (byte) 0xa0;
            command[1] = (byte) 0xa2;
            command[2] = (byte) (commandId & 0xff);
            command[3] = (byte) (1 & 0xff);
            // Missed check-in and the fall and no-motion alert variants are sent to the device as
            // emergency (0x00), while currentAlarmByte keeps their own code (6, 7 or 8). Every
            // other type is sent with its own code and clears both suppression flags.
            if (alertType == AlertConstants.AlertType.kAlertTypeMissedCheckin || alertType == AlertConstants.AlertType.kAlertTypeFallDetetectedAlert ||
                    alertType == AlertConstants.AlertType.kAlertTypeNoMotionAlert) {
                alertType = AlertConstants.AlertType.kAlertTypeEmerency;
                command[4] = (byte) (alertToByte(alertType) & 0xff);
            } else {
                command[4] = (byte) (currentAlarmByte & 0xff);
                fallAlertSent = false;
                noMotionAlertSent = false;
            }

            int check_sum = headerChecksum(command);

            // Continuing the headerChecksum example, 334 is sent as 0x4E then 0x01.
            command[5] = (byte) (check_sum & 0xff);
            command[6] = (byte) ((check_sum >> 8) & 0xff);
            command[7] = (byte) 0xb0;
            command[8] = (byte) 0xb3;

            sender.sendData(command);

        }
    }

    @Override
    public void resendPendingAlertCommand() {
        // Sends only when the stored type is not acknowledge, silent, none or SOS find. The
        // pending index is not cleared here, so each battery report sends it again.
        AlertConstants.AlertType alertType = AlertConstants.AlertType.values()[pendingAlertIndex];
        LogFacade.log("DuoMessageHandlerImplementation :: Resending Pending alert type :" + alertType.ordinal());
        if (alertType != AlertConstants.AlertType.kAlertTypeAcknowledge &&
                alertType != AlertConstants.AlertType.kAlertTypeSilent &&
                alertType != AlertConstants.AlertType.kAlertTypeNone &&
                alertType != AlertConstants.AlertType.kAlertTypeSosFind)
            sendAlertCommand(alertType);
    }

    @Override
    public void resetButtonByte() {
        // Same value as at construction, so the next non-press button byte is handled as new.
        lastButtonByte = 9;

    }

    @Override
    public void releaseLock() {
        // Without a lock timer nothing changes, so a lock set by lock() alone stays set.
        if (lockCountdown != null) {
            lockCountdown.cancel();
            lockCountdown = null;
            buttonLocked = false;
            Log.d("LockCountDown", " Release Lock");
        }
    }



    @Override
    public void lock() {
        // Blocks button presses in onButtonMessage until releaseLock clears it.
        buttonLocked = true;
        Log.d("LockCountDown", " Lock");
    }

    @Override
    public void refreshListener() {
        listener.onSosConnection();
    }

    @Override
    public AlertConstants.AlertType getCurrentAlertType() {
        return alertTypeFromByte();
    }

    @Override
    public void sendAlert(AlertConstants.AlertType alertType) {
        LogFacade.log("DuoMessageHandlerImplementation :: Setting current alarm byte : " + alertType.ordinal());
        // Both state bytes are updated before the connection check.
        currentAlarmByte = alertToByte(alertType);
        lastButtonByte = alertToButtonByte(alertType);
        if (!sender.isConnected()) {
            return;
        } else {
            // Check-in variants and a detected fall raise a high alert level on the device,
            // emergency sends high alert data, and acknowledge sends the SOS command, then clears
            // the flags, stops the SOS countdown and releases the button lock. No motion, silent
            // and other types change only the stored bytes.
            if (alertType == AlertConstants.AlertType.kAlertTypeMissedCheckin || alertType == AlertConstants.AlertType.kAlertTypeFallDetetectedAlert ||
                    alertType == AlertConstants.AlertType.kAlertTypeCheckin || alertType == AlertConstants.AlertType.kAlertTypeNoMotionAlert) {
                sender.sendAlertLevel(BleConstants.ALERT_LEVEL_HIGH);
            }else if (alertType == AlertConstants.AlertType.kAlertTypeFallDetected) {
                sender.sendAlertLevel(BleConstants.ALERT_LEVEL_HIGH);
            } else if (alertType == AlertConstants.AlertType.kAlertTypeEmerency) {
                sender.sendAlertData(BleConstants.ALERT_LEVEL_HIGH);
            } else if (alertType == AlertConstants.AlertType.kAlertTypeAcknowledge) {
                sender.handleSosCommand(BleConstants.VALUE_ONE_A);
                fallAlertSent = false;
                noMotionAlertSent = false;
                // Cancelling here means the next press starts a new countdown instead of extending
                // the old one.
                cancelSosCountdown();
                releaseLock();
            }

        }
    }

    @Override
    public void resendPendingAlert() {
        // Same filter as resendPendingAlertCommand, but it goes through sendAlert's alert-level
        // path instead of the framed command.
        AlertConstants.AlertType alertType = AlertConstants.AlertType.values()[pendingAlertIndex];
        LogFacade.log("DuoMessageHandlerImplementation :: Resending Pending alert type :" + alertType.ordinal());
        if (alertType != AlertConstants.AlertType.kAlertTypeAcknowledge &&
                alertType != AlertConstants.AlertType.kAlertTypeSilent &&
                alertType != AlertConstants.AlertType.kAlertTypeNone &&
                alertType != AlertConstants.AlertType.kAlertTypeSosFind)
            sendAlert(alertType);
    }

    @Override
    public void onAlertTriggered() {
        // Raises the alert chosen by the button alert setting and records its code, so the same
        // alarm byte echoed by the device is ignored. It then starts a 3-second lock countdown on
        // the main looper with this object as listener.
        LogFacade.log(" DuoMessageHandlerImplementation:: :: countDownTrack : OnAlertTriggered()");
        listener.onFirebaseEvent("SOS",true);
        // An exact match with the label selects silent (code 4); any other value selects emergency
        // (code 0).
        if (AppSettings.getInstance().getVbttnAlert().equals(silentAlertLabel)) {
            listener.onAlert(AlertConstants.AlertType.kAlertTypeSilent);
            currentAlarmByte = 4;
        } else {
            listener.onAlert(AlertConstants.AlertType.kAlertTypeEmerency);
            currentAlarmByte = 0;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new timer is built on each call; releaseLock cancels the one held in the
                // field.
                lockCountdown = new LockCountdownTimer(3000, 1000, DuoMessageHandlerImpl.this);
                lockCountdown.start();
                lockCountdown.extend();
            }
        });
        // Only the fall flag is reset here; the no-motion flag keeps its value.
        fallAlertSent = false;
        alertTriggered = true;
    }
}
