/*
 * Runs a bound Android service that links the phone app to a BLE alert device and to a paired
 * watch, and relays events between them. Device callbacks arrive through StateListener methods and
 * EventRelay, which become local broadcasts for activities. Watch traffic uses the Wearable
 * MessageClient, addressed to a node id cached in the "node_id" preference. Network loss shuts the
 * device down and tells the watch; network return reconnects the saved address. A phone
 * accelerometer motion detector raises a no-motion alert once until it is re-armed. Clients bind
 * through LocalBinder and call into the service directly.
 */
package com.landavik.bluetooth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import com.landavik.activities.MonitoringActivity;
import com.landavik.utils.ActivityLauncher;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.AlertConstants.AlertType;
import com.landavik.utils.AlertConstants.DeviceType;
import com.landavik.utils.LonerApplication;
import com.landavik.utils.NetworkChangeReceiver;

import alert.BluetoothPermissions;
import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.logging.LogFiles;
import app.motion.MotionDetector;
import app.motion.MotionListener;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;

import ble.connection.StateListener;
import ble.connection.DeviceLink;
import ble.connection.DuoConnectionHandler;
import ble.connection.DuoMessageHandler;
import ble.connection.WearableEventListener;

import watch.WatchListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The four interfaces feed it: device link state, connectivity changes, motion timeouts and watch
 * capability changes; onCreate registers the service for the last three.
 */
public class UartService extends Service implements StateListener, NetworkChangeReceiver.NetworkListener, MotionListener, CapabilityClient.OnCapabilityChangedListener {

	/**
	 * Built once in onCreate and used by most methods, so any call before onCreate would
	 * dereference null.
	 */
	private DeviceLink deviceController;
	private EventRelay eventRelay;
	private NetworkChangeReceiver connectivityReceiver;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private MotionDetector motionDetector;
	private String deviceAddress;
    private DuoMessageHandler bleBridge;
	/**
	 * Set in onGattConnected and cleared in onGattDisconnected; it decides whether a disconnect
	 * notice is fired.
	 */
	public boolean connected = false;
	/**
	 * Recorded in onNetworkDisconnected and read in onNetworkResumed to decide whether
	 * reconnection waits.
	 */
	private long disconnectTimeMillis;
	private Handler handler = new Handler();
	private String nodeId = null;
	private boolean hasStarted = false;
	private boolean deviceReady = false;
	/**
	 * True from a network loss until the next resume; shutDownDevice's delayed alarm for non-Duo
	 * devices checks it again after 3 seconds.
	 */
	boolean disconnectedByNetwork = false;
	WatchListener listener;
	/**
	 * Gate for onNoMotionDetected: cleared after one alert, set back by clearMotionState,
	 * suspendMotionDetection and releaseMotionDetector.
	 */
	public boolean noMotionArmed = true;
	private final IBinder binder = new LocalBinder();

	private void registerWearAndFetchNode() {
		// Registers the capability listener so onCapabilityChanged reports watch loss; onDestroy
		// removes it.
		Wearable.getCapabilityClient(this).addListener(this, Uri.parse("wear://"), 1);
		// Tasks.await blocks and may not run on the main thread, so the capability lookup runs on
		// its own thread; errors are swallowed and leave the node id unchanged.
		new Thread(new Runnable() {
			public void run() {
				try {

					// 1) FIRST, wait for the watch to be detected
					CapabilityInfo capabilityInfo = Tasks.await(Wearable.getCapabilityClient(UartService.this).getCapability("loner_mobile", 1));

					// Save the node id
					saveNodeId(capabilityInfo);

				} catch (Exception e) {
					e.toString();
				}
			}
		}).start();
	}
	/**
	 * Start motion detection
	 */
	public void startMotionMonitoring() {
		// Each call makes a new MotionDetector; onUnbind unregisters only the detector held when
		// it runs.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		motionDetector = new MotionDetector();

		long timeout = AppSettings.getInstance().getPhoneNoMotionTimeout();
		String sensitivity = AppSettings.getInstance().getPhoneMotionSensitivity();

		// Timeout and sensitivity are read once here, so changed settings take effect only on the
		// next start.
		motionDetector.startDetection(timeout, this,sensitivity, this);
		// Register accelerometer listener
		sensorManager.registerListener(motionDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Returns the first nearby node, else the last node iterated, else null for an empty set.
	 * Example: nodes A (not nearby) then B (nearby) gives B; A and C, neither nearby, gives C.
	 */
	private String pickConnectedNodeId(Set<Node> nodes) {
		String fallbackId = null;

		for (Node node : nodes) {
			// If node is currently nearby → use it
			if (node.isNearby()) {
				return node.getId(); // returns node id
			}
			// Save the latest seen node as fallback
			fallbackId = node.getId();
		}

		// If no node is nearby, return last seen
		return fallbackId;
	}

	/**
	 * Both this and isDeviceLinked ask the device link directly rather than reading the connected
	 * field, which can differ from it.
	 */
	public boolean isDeviceConnected() {return  deviceController.isConnected(); }

	// True once onCreate has set up the Bluetooth adapter for the device link.
	public boolean isDeviceReady(){
		return  deviceReady;
	}

	public boolean isDeviceLinked() { return deviceController.isConnected(); }

	/**
	 * Only asks the device link for a status report; no local state is reset here.
	 */
	public void clearDeviceState() {
		deviceController.requestStatus();
	}

	/**
	 * Clear motion detection state completely
	 */
	public void clearMotionState() {
		// No-op until startMotionMonitoring has created a detector, so the arm flag stays as it
		// was.
		if (motionDetector != null) {
			motionDetector.resetTimer();
			noMotionArmed = true;
		}
	}

	/**
	 * Uses setAlertType, while raiseAlert and setDeviceAlertState use setAlertMode.
	 */
	public void sendAlertToDevice(AlertType type) {
		deviceController.setAlertType(type);
	}

	/**
	 * Same device call as setDeviceAlertState, plus the matching watch notification.
	 */
	public void raiseAlert(AlertType type) {
        deviceController.setAlertMode(type);
		notifyWearAlert(type);
	}

	public void setDeviceAlertState(AlertType type) {
        deviceController.setAlertMode(type);
	}

	public void scheduleStartMonitor(String startTime, String localeValue) {

		// Runs about 3 seconds later on a new Timer thread; it looks the watch up afresh, caches
		// the node id and sends the start message, ignoring any failure.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				// Get the best connected node
				try {
					CapabilityInfo capabilityInfo = Tasks.await(Wearable.getCapabilityClient(UartService.this).getCapability("loner_mobile", 1));
					nodeId = pickConnectedNodeId(capabilityInfo.getNodes());
					if (nodeId != null) {
						PreferenceStore.putString(UartService.this, "node_id", nodeId);
						// The message goes on the watch's "/MONITOR-START" path with startTime as
						// "check_in_time"; the locale sent is the stored "localeValue" preference.
						sendStartMonitorMessage(nodeId, "/MONITOR-START", startTime);
					}
				} catch (Exception e) {
					e.toString();
				}
			}
		}, 3000);
	}

	/**
	 * Maps an alert type to a watch path and text; acknowledge uses its own path and every other
	 * mapped type shares the alert path. Types with no branch, such as kAlertTypeNoMotion, leave
	 * both null and nothing is sent.
	 */
	public void notifyWearAlert(AlertType type) {
		String key = null;
		String message = null;

		if (type == AlertType.kAlertTypeEmerency) {
			key = AlertConstants.ALERT_EMERGENCY;
			message = "/ACTION-ALERT-RECEIVED";
		} else if (type == AlertType.kAlertTypeSilent) {
			key = AlertConstants.ALERT_SILENT;
			message = "/ACTION-ALERT-RECEIVED";
		}else if (type == AlertType.kAlertTypeFallDetetectedAlert) {
			key = AlertConstants.ALERT_FALL_DETECTED_ALERT;
			message = "/ACTION-ALERT-RECEIVED";
		}
		else if (type == AlertType.kAlertTypeFallDetected) {
			key = AlertConstants.ALERT_FALL_DETECTED;
			message = "/ACTION-ALERT-RECEIVED";
		}
		else if (type == AlertType.kAlertTypeMissedCheckin) {
			key = AlertConstants.ALERT_MISSED_CHECKIN;
			message = "/ACTION-ALERT-RECEIVED";
		}
		else if (type == AlertType.kAlertTypeAcknowledge) {
			key = AlertConstants.ACKNOWLEDGE;
			message = "/ACTION-ACKNOWLEDGE-RECEIVED";
		}
		else if (type == AlertType.kAlertTypeNoMotionAlert) {
			key = AlertConstants.ALERT_NO_MOTION_ALERT;
			message = "/ACTION-ALERT-RECEIVED";
		}

		if (message != null && key != null) {
			LogFacade.logWithContext( this,"UartService::Message send to Wear: " + key + " : " + message);
			sendWearMessage(message, key);
		}
	}

	/**
	 * Sets the device alert mode, then sends the count to the watch as a check-in pending alert
	 * with no title.
	 */
	public void notifyPendingAlert(AlertType type, int pendingCount) {
		deviceController.setAlertMode(type);
		sendPendingAlertCount("/ACTION-PENDING-ALERT-RECEIVED",AlertConstants.ALERT_CHECKIN,String.valueOf(pendingCount),null);
	}

	public void notifyPendingCount(int pendingCount) {
		sendPendingAlertCount("/ACTION-PENDING-ALERT-RECEIVED",AlertConstants.ALERT_CHECKIN,String.valueOf(pendingCount),null);
	}

	public void startDeviceBuzzer() {
		deviceController.startAlarm();
	}

	/**
	 * Calls startHandshake on the device link; no other step is taken here.
	 */
	public void stopDeviceBuzzer() {
		deviceController.startHandshake();

	}


    /**
     * Reports a watch disconnect to the listener when there are no nodes
     * or when any node is not nearby.
     */

	@Override
	public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
		// Only the first node that is not nearby is reported, and the loop returns there. Example:
		// nodes [nearby, not nearby] give one disconnect call; all nearby give none.
		if (capabilityInfo.getNodes().size() > 0) {

			Iterator<Node> iterator = capabilityInfo.getNodes().iterator();
			while (iterator.hasNext()) {
				if (!iterator.next().isNearby()) {
					LogFacade.logWithContext( this,"UartService ::Device Disconnected");

					if (listener != null) {
						listener.onWatchDisconnected();
					}
					return;
				}
			}
		}
		else
		{

			// An empty node set always counts as a watch disconnect.
			if (listener != null) {
				listener.onWatchDisconnected();
			}
			LogFacade.logWithContext( this,"UartService ::Device Disconnected");

		}
	}

	/**
	 * Suspend motion detection
	 */
	public void suspendMotionDetection() {
		// Calls startTimer on the detector and re-arms the one-shot no-motion alert; network
		// resume uses this path.
		if (motionDetector != null) {
			motionDetector.startTimer();
			noMotionArmed = true;
		}
	}

	/**
	 * Release motion detector resources
	 */
	public void releaseMotionDetector() {
		// Also re-arms the alert flag, so monitoring restarted later can raise a new alert.
		if (motionDetector != null) {
			motionDetector.release();
			noMotionArmed = true;
		}
	}

	@Override
	public void onNoMotionDetected() {
		// Fires at most once per arming and only with Bluetooth permissions; a second timeout
		// before re-arming is dropped.
		if (noMotionArmed && BluetoothPermissions.hasPermissions(this)) {
			eventRelay.onAlert(AlertType.kAlertTypeNoMotion);
			noMotionArmed = false;
		}
	}

	@Override
	public void onSosStateChanged(boolean isStarted) {
		// Turns the device's SOS state into a local broadcast carrying the animation flag.
		broadcastStartAnimation("com.blacklinegps.ACTION_START_SOS_CONNECTION",isStarted);
	}

    public class LocalBinder extends Binder {
        public UartService getService() { return UartService.this; }
    }

	/* -----------------------------------------------------------------
		 * ---------------- Duo Uart Callbacks -----------------------------
		 * -----------------------------------------------------------------
		 */

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with the saved locale so strings loaded by the service follow the
		// app language.
		Context newBase = LocaleHelper.applySavedLocale(base);
		super.attachBaseContext(newBase);

	}

	@Override
	public void onGattDisconnected(String address) {
		ActivityLauncher.cancelDeviceConnected();
		// connected is cleared only when a MonitoringActivity instance exists; otherwise it stays
		// true and a later disconnect fires the notice again.
		if (connected) {
			if (MonitoringActivity.getInstance() != null) {
				ActivityLauncher.fireDeviceDisconnected(this, LonerApplication.getCurrentActivityClass());
				connected = false;
			}
		}
		// The disconnect broadcast is sent whatever the connected flag was.
		broadcastDuoAddress("com.blacklinegps.ACTION_GATT_DISCONNECTED",address);
	}

	@Override
	public void onGattConnected(String address) {

		ActivityLauncher.cancelDeviceDisconnected();
		// Without Bluetooth permissions no connected notice is fired and connected stays
		// unchanged, but the broadcast below still goes out.
		if (BluetoothPermissions.hasPermissions(this)) {
			ActivityLauncher.fireDuoOrVbttnConnected(this, LonerApplication.getCurrentActivityClass());
			connected = true;
		}

		broadcastDuoAddress("com.blacklinegps.ACTION_GATT_CONNECTED",address);
	}

	/**
	 * Proceeds only when a node id is cached; otherwise it logs and returns without sending or
	 * retrying.
	 */
	public void sendPendingAlertCount(String pathOfWearable,String alertType,String count,String alertTitle) {
		LogFacade.logWithContext( this,"UartService ::Sending to pending count to wear");

		if(PreferenceStore.getStringOrNull(this, "node_id", "null") != null)
		{
			String nodeId =PreferenceStore.getStringOrNull(this, "node_id", "null");

			// Time is formatted as hours, minutes and seconds in 24-hour form from the device
			// clock and time zone.
			String currentTime = new SimpleDateFormat("HH:mm:ss").format(new Date());

			JSONObject jsonObject = new JSONObject();

			try
			{
				jsonObject.put("Curret_time", currentTime);
				jsonObject.put("Count_down", count);
				jsonObject.put("AlertType", alertType);
				// With org.json, putting a null value removes the key, so callers passing a null
				// title send no AlertTitle at all.
				jsonObject.put("AlertTitle", alertTitle);

				// The JSON keys are sent exactly as written, including their spelling, so renaming
				// one changes what the watch receives.
				byte[] payload = jsonObject.toString().getBytes();

				// Sending is asynchronous; failures are only logged and the success handler does
				// nothing with the request id.
				Task<Integer> sendTask = Wearable.getMessageClient(this).sendMessage(nodeId, pathOfWearable, payload);
				sendTask.addOnFailureListener(new OnFailureListener()
				{
					public void onFailure(Exception e)
					{
						LogFacade.logWithContext( UartService.this,
								"UartService ::Failed to send message with status code: " + e.toString());
					}
				});

				sendTask.addOnSuccessListener(new OnSuccessListener<Integer>()
				{
					public void onSuccess(Integer requestId)
					{
						requestId.intValue();
					}
				});
			}
			catch(Exception e)
			{
				LogFacade.logWithContext( this,"on Send Configuration to wearable= "+e.toString());

			}
		}

	}

	/**
	 * Sends only the check-in time and count time, without the current-time field the other
	 * check-in messages carry.
	 */
	public void sendCheckInConfiguration(String pathOfWearable, String countTime, String checkInTime) {
		LogFiles.debugLog("Loner Wearable"," UartService:: Sending to check in to wear");

		if(PreferenceStore.getStringOrNull(this, "node_id", "null") != null)
		{
			String nodeId =PreferenceStore.getStringOrNull(this, "node_id", "null");
			JSONObject jsonObject = new JSONObject();

			try
			{
				jsonObject.put("check_in_time", checkInTime);
				jsonObject.put("count_time", countTime);

				byte[] payload = jsonObject.toString().getBytes();

				Task<Integer> sendTask = Wearable.getMessageClient(this).sendMessage(nodeId, pathOfWearable, payload);
				sendTask.addOnFailureListener(new OnFailureListener()
				{
					public void onFailure(Exception e)
					{
						LogFacade.logWithContext( UartService.this,
								"UartService ::Failed to send message with status code: " + e.toString());
					}
				});

				sendTask.addOnSuccessListener(new OnSuccessListener<Integer>()
				{
					public void onSuccess(Integer requestId)
					{
						requestId.intValue();
					}
				});
			}
			catch(Exception e)
			{
				LogFacade.logWithContext( this,"UartService ::on Send Configuration to wearable= "+e.toString());

			}
		}
	}

	/**
	 * Adds the phone's current time so the watch sees both the check-in moment and when it was
	 * sent.
	 */
	public void sendCheckInStatus(String pathOfWearable, String dateTime, String isTimerReset) {
		LogFiles.debugLog("Loner Wearable"," UartService:: Sending to check in to wear");

		if(PreferenceStore.getStringOrNull(this, "node_id", "null") != null)
		{
			String nodeId =PreferenceStore.getStringOrNull(this, "node_id", "null");

			String currentTime = new SimpleDateFormat("HH:mm:ss").format(new Date());

			JSONObject jsonObject = new JSONObject();

			try
			{
				jsonObject.put("Curret_time", currentTime);
				jsonObject.put("check_in_time", String.valueOf(dateTime));
				jsonObject.put("isTimerReset",  isTimerReset);

				byte[] payload = jsonObject.toString().getBytes();

				Task<Integer> sendTask = Wearable.getMessageClient(this).sendMessage(nodeId, pathOfWearable, payload);

				sendTask.addOnFailureListener(new OnFailureListener()
				{
					public void onFailure(Exception e)
					{
						LogFacade.logWithContext( UartService.this,
								"UartService ::Failed to send message with status code: " + e.toString());
					}
				});

				sendTask.addOnSuccessListener(new OnSuccessListener<Integer>()
				{
					public void onSuccess(Integer requestId)
					{
						requestId.intValue();
					}
				});
			}
			catch(Exception e)
			{
				LogFacade.logWithContext( this,"UartService ::on Send Configuration to wearable= "+e.toString());

			}
		}
	}

	// 📤 SEND MESSAGES TO WATCH
	public void sendWearMessage(String path, String text) {
		// Sends the text as the raw payload, not JSON, to the cached node; without a cached id
		// nothing happens.
		if(PreferenceStore.getStringOrNull(this, "node_id", "null") != null)
		{
			String nodeId =PreferenceStore.getStringOrNull(this, "node_id", "null");
			byte[] payload = text.getBytes();

			Task<Integer> sendTask = Wearable.getMessageClient(this).sendMessage(nodeId, path, payload);
			sendTask.addOnFailureListener(new OnFailureListener()
			{
				public void onFailure(Exception e)
				{
						LogFacade.logWithContext( UartService.this,
								"UartService ::Failed to send message with status code: " + e.toString());
				}
			});

			sendTask.addOnSuccessListener(new OnSuccessListener<Integer>()
			{
				public void onSuccess(Integer requestId)
				{
					requestId.intValue();
				}
			});
		}
	}

	/**
	 * With a cached node id the message goes straight out; otherwise the watch is looked up on a
	 * background thread first and the id is cached.
	 */
	public void sendStartMonitorWhenNodeReady(String path,String startTime) {
		LogFacade.logWithContext( this,"UartService:: Sending to check in to wear");
		if(PreferenceStore.getStringOrNull(this, "node_id", "null") != null)
		{
			String nodeId =PreferenceStore.getStringOrNull(this, "node_id", "null");
			try {
				sendStartMonitorMessage(nodeId, path, startTime);
			}
			catch(Exception e)
			{
				LogFacade.logWithContext( this,"UartService:: on Send Configuration to wearable= "+e.toString());
			}
		}else{
			// Tasks.await cannot run on the main thread, hence the thread; if no node is found or
			// the lookup fails, nothing is sent and no error is logged.
			new Thread(new Runnable() {
					public void run() {
						try {

							// 1) FIRST, wait for the watch to be detected
							CapabilityInfo capabilityInfo = Tasks.await(Wearable.getCapabilityClient(UartService.this).getCapability("loner_mobile", 1));

							// Save the node id
							Set<Node> connectedNodes = capabilityInfo.getNodes();
							// Also overwrites the shared nodeId field, which
							// registerWearAndFetchNode and scheduleStartMonitor write from other
							// threads.
							nodeId = pickConnectedNodeId(connectedNodes);
							if (nodeId != null) {
                    		PreferenceStore.putString(UartService.this, "node_id", nodeId);
								// 2) Now send the start monitor message
								sendStartMonitorMessage(nodeId,path, startTime);

							}
						} catch (Exception e) {
						}
					}
				}).

					start();

		}

	}

	/**
	 * Builds the start payload from current app settings and sends it to the given node; every
	 * value is sent as a string.
	 */
	public void sendStartMonitorMessage(String nodeId,String path, String startTime) {
		LogFacade.logWithContext( this,"UartService:: Send start monitor message to wearable");

	SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
	Date currentDate = new Date();
	JSONObject jsonObject = new JSONObject();
	try
	{
		// The three flags are read at send time, so a later settings change needs another start
		// message to reach the watch.
		jsonObject.put("isEmergencyOn", String.valueOf(AppSettings.getInstance().isEmergencyOn()));
		jsonObject.put("isManualCheckinOn", String.valueOf(AppSettings.getInstance().isManualCheckinOn()));
		jsonObject.put("is_watch_vibration", String.valueOf(AppSettings.getInstance().isWatchVibration()));
		jsonObject.put("Curret_time", format.format(currentDate));
		// The language comes from the stored "localeValue" preference, defaulting to "en".
		jsonObject.put("Local_Lan", PreferenceStore.getString(this, "localeValue", "en"));
		jsonObject.put("check_in_time",  String.valueOf(startTime));

		byte[] payload = jsonObject.toString().getBytes();

		Task<Integer> sendTask = Wearable.getMessageClient(this).sendMessage(nodeId, path, payload);
		sendTask.addOnFailureListener(new OnFailureListener()
		{
			public void onFailure(Exception e)
			{
				LogFacade.logWithContext( UartService.this,
						"UartService ::Failed to send message with status code: " + e.toString());
			}
		});

		sendTask.addOnSuccessListener(new OnSuccessListener<Integer>()
		{
			public void onSuccess(Integer requestId)
			{
				requestId.intValue();
			}
		});
	}
	catch(Exception e)
	{
		LogFacade.logWithContext( this,"UartService:: on Send Configuration to wearable= "+e.toString());

	}
}
// 🔔 BROADCAST EVENTS TO ACTIVITY
private void broadcastAction(String action) {
    Intent intent = new Intent(action);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
}

	/**
	 * The alert travels as its enum ordinal, so receivers decode by position and reordering
	 * AlertType changes what they see.
	 */
	private void broadcastAlert(String action, AlertType type) {
		Intent intent = new Intent(action);
		intent.putExtra("com.blacklinegps.ALERT_TYPE", type.ordinal());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastBatteryPercent(String action, int percent) {
		Intent intent = new Intent(action);
		intent.putExtra("com.blacklinegps.BATTERY_PERCENT", percent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Carries the device address with connect and disconnect broadcasts so receivers know which
	 * device changed.
	 */
	private void broadcastDuoAddress(String action,String address) {
		Intent intent = new Intent(action);
		intent.putExtra("com.blacklinegps.DUO_ADDRESS", address);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Bundles device name and enable flag for the event-logging broadcast sent through EventRelay.
	 */
	private void broadcastDeviceEvent(String action, String deviceName, boolean isEnable) {
		Intent intent = new Intent(action);
		intent.putExtra("com.blacklinegps.TYPE_OF_BLE_DEVICE", deviceName);
		intent.putExtra("com.blacklinegps.TYPE_OF_FIREBASE_EVENT_ACTION", isEnable);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastStartAnimation(String action, boolean value) {
		Intent intent = new Intent(action);
		intent.putExtra("com.blacklinegps.IS_START_ANIMATION", value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Used by the startup lookup; a null result leaves the stored preference untouched.
	 */
	private void saveNodeId(CapabilityInfo capabilityInfo) {

		// Pick the node that has the capability
		Set<Node> connectedNodes = capabilityInfo.getNodes();

		nodeId = pickConnectedNodeId(connectedNodes);
		if (nodeId != null) {
			PreferenceStore.putString(this, "node_id", nodeId);
		}
	}

	/**
	 * Does nothing until connectDeviceByAddress or connectDeviceFromScan has stored an address.
	 */
	private void reconnectSavedDevice() {
		if (deviceAddress != null)
			deviceController.connectTo(deviceAddress);
	}
	/**
	 * -----------------------------------------------------------------
	 * Network Callbacks
	 * -----------------------------------------------------------------
	 */

	@Override
	public void onNetworkResumed() {
		// Only a resume that follows a network-caused disconnect reconnects the device and tells
		// the watch.
		if (disconnectedByNetwork) {
			long now = System.currentTimeMillis();
			// A resume within 2 seconds of the disconnect waits 2 seconds before reconnecting.
			// Example: lost at 10,000 ms, back at 11,500 ms gives 12,000 > 11,500, so it waits;
			// back at 13,000 ms reconnects at once.
			if ((disconnectTimeMillis + 2000) > now) {
				// reconnect after delay

				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {reconnectSavedDevice();}
				}, 2000);
			} else {
				reconnectSavedDevice();
			}
		}
		// Checked before the flag is cleared below, so the watch gets the connected message only
		// once per outage.
		if (disconnectedByNetwork)
			sendWearMessage("/CONNECTED", AlertConstants.ACKNOWLEDGE);

		// Motion detection is restarted on every resume, outage or not.
		suspendMotionDetection();
		disconnectedByNetwork = false;
	}

	@Override
	public void onNetworkDisconnected() {

		LogFacade.logWithContext( this,"UartService ::onNetworkDisconnected");
		// Set before shutDownDevice so its delayed check for non-Duo devices sees the outage.
		disconnectedByNetwork = true;
		// The device is disconnected and motion released before the watch is told, and the time is
		// stamped last for onNetworkResumed.
		shutDownDevice();

		releaseMotionDetector();
		sendWearMessage("/DISCONNECTED", AlertConstants.ACKNOWLEDGE);

		disconnectTimeMillis = System.currentTimeMillis();
	}

	@Override
	public IBinder onBind(Intent intent) { return binder; }

	@Override
	public void onCreate() {
		// The relay must exist before the message handler and the handler before the connection
		// handler, since each is passed to the next.
		super.onCreate();
		connected = false;

		// INITIALIZE DUO MESSAGE HANDLER
		eventRelay = new EventRelay();
        bleBridge = new DuoMessageHandlerImpl(eventRelay);
        deviceController = new DuoConnectionHandler(this,bleBridge,this);
		// The initialize result is kept for isDeviceReady; onCreate continues even when it is
		// false.
		deviceReady = deviceController.initialize();
		// Links the handler back to the connection so both directions are wired; the cast holds
		// because deviceController was just built as a DuoConnectionHandler.
		bleBridge.attachDeviceLink((DuoConnectionHandler) deviceController);

		connectivityReceiver = new NetworkChangeReceiver(this);
		// Registered here and unregistered in onUnbind, so connectivity callbacks run only while
		// the service is bound.
		registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		registerWearAndFetchNode();

		// Phone motion monitoring starts only when the setting is on and a MonitoringActivity
		// instance already exists.
		if (AppSettings.getInstance().isPhoneNoMotionEnabled()) {
			if (MonitoringActivity.getInstance() != null){
				startMotionMonitoring();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Aborts the device link and releases motion before the watch capability listener is
		// removed.
		deviceController.abort();
		if (motionDetector != null) {
			motionDetector.release();
		}
		Wearable.getCapabilityClient(this).removeListener(this);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Waits 50 ms before closing the device link; an interrupted sleep is only logged.
		try { Thread.sleep(50); } catch (Exception e) { Log.d("Thread exception", e.toString()); }
		deviceController.close();
		// Drops the message handler reference, so later calls that read bleBridge, such as
		// resendAlertBeforeDisconnect, need onCreate to run again.
		if (bleBridge != null) { bleBridge = null; }
		unregisterReceiver(connectivityReceiver);
		if (motionDetector != null) {
			motionDetector.release();
		}
		if (sensorManager != null) {
			clearMotionState();
			// The arm flag is reset before the accelerometer listener is removed.
			sensorManager.unregisterListener(motionDetector);
		}
		return super.onUnbind(intent);
	}

	public boolean connectDeviceByAddress(String address) {
		// The address is stored before connecting, so onNetworkResumed can reconnect to it even if
		// this attempt fails.
		deviceAddress = address;
		return deviceController.connectTo(address);
	}

	/**
	 * Same stored address, but connects through ensureConnected instead of connectTo.
	 */
	public boolean connectDeviceFromScan(String address) {
		deviceAddress = address;
		return deviceController.ensureConnected(address);
	}

	public void startDeviceScan() {
		deviceController.disconnect();
	}

	public void close() {
		deviceController.close();
	}

	/**
	 * Resends the current alert first, then disconnects, then schedules a device alarm on the
	 * thread that built the handler.
	 */
	public void shutDownDevice() {
		resendAlertBeforeDisconnect();
		deviceController.disconnect();
		// Duo devices always get the alarm 1 second after disconnect; others get it 3 seconds
		// later only if the network is still marked lost.
		if (DuoConnectionHandler.getDeviceType() == DeviceType.kDueBleDevice) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {deviceController.startAlarm();}
			}, 1000);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (disconnectedByNetwork) {
						deviceController.startAlarm();
					}
				}
			}, 3000);
		}
	}

	/**
     * Before disconnecting from Duo - resend the current alert to the device
     * and acknowledge it on Duo devices
     */
    private void resendAlertBeforeDisconnect() {
        // Reads the alert type held by the message handler and pushes it to the device before the
        // link goes down.
        sendAlertToDevice(bleBridge.getCurrentAlertType());
		LogFacade.logWithContext( this,"UartService ::Sending ak before disconnecting duo");

		// Duo devices are also put into acknowledge mode right after the resend.
		if (DuoConnectionHandler.getDeviceType() == DeviceType.kDueBleDevice) {
				 deviceController.setAlertMode(AlertType.kAlertTypeAcknowledge);
		}
    }

	/**
	 * Passes the listener to the device link; the service keeps no reference to it.
	 */
	public void setDeviceListener(WearableEventListener bindActivity) {
		deviceController.setListener(bindActivity);
	}

	/**
	 * The only watch listener; setting a new one replaces the old, and null silences disconnect
	 * reports.
	 */
	public void setListener(WatchListener listener){
		this.listener = listener;
	}

	/* -----------------------------------------------------------------
	 * ---------------- Duo Message Handler ----------------------------
	 * -----------------------------------------------------------------
	 */
	public class EventRelay {
		/**
		 * Each relay method turns one device event into a local broadcast with a fixed action
		 * string.
		 */
		void onAcknowledge() {
			broadcastAction("com.blacklinegps.ACTION_ACKNOWLEDGE_RECIEVED");
		}

		void onAlert(AlertType type) {
			broadcastAlert("com.blacklinegps.ACTION_ALERT_RECIEVED", type);
		}
		void onBatteryLevel(int batteryLevel) {
			// Stores the battery level in preferences before broadcasting, so screens opened later
			// can still read the last value.
			PreferenceStore.putInt(getApplicationContext(), "fduBatteryValue", batteryLevel);
			broadcastBatteryPercent("com.blacklinegps.ACTION_BATTERY_MESSAGE_RECIEVED", batteryLevel);
		}

		void onSosConnection() {
			broadcastAction("com.blacklinegps.ACTION_SOS_CONNECTION");
		}

		void onFirebaseEvent(String deviceName, boolean isEnable) {
			broadcastDeviceEvent("com.blacklinegps.ACTION_LOG_FIREBASE_EVENT",deviceName,isEnable);
		}
	}
}
