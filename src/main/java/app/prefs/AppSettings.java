/*
 * Process-wide settings store backed by PreferenceStore: each setter writes one preference key and
 * often mirrors the value in a field, and each getter reads the key back, often with that field as
 * the default when the key is absent. The shared instance comes from getInstance, whose first call
 * writes the location timer and check-in dialog time defaults. setSettingsJson(String) parses a
 * server sign-on response and pushes each value through the setters, so the stored keys are the
 * source of truth and fields matter only as fallbacks within the running process.
 */
package app.prefs;

import com.landavik.utils.LonerApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {

	/**
	 * Fields hold the last value set, or for some getters the last value read, in this process; a
	 * getter that passes its field as the default returns it only when the preference key is
	 * missing.
	 */
	private int cutoffSpeed;
	private int gpsPublishPeriod = 0;
	private int automaticShutdownThreshold;
	private int gsmLostAlarmTimeout;
	private int alarmAcknowledgeTimeout;
	private long checkinTimerValue;
	private int noMotionTimeout;
	private int motionSensitivity;
	private long locationTimer;
	private int lowBatteryAlarmLevel;
	private int defaultTimeout = 5;
	private boolean fduRequired;
	private boolean checkinOnFduMotion;
	private long checkinDialogTime;
	private boolean gsmLostAlarmEnabled;
	private boolean silentAlarmEnabled;
	private boolean visualAlarmEnabled;
	private boolean watchVibration;
	private boolean alarmVibrationEnabled;
	private boolean developerModeEnabled;
	private boolean dataLoggingEnabled;
	private String alertForProgrammableKey;

	private boolean allowUserToConfigure;
	private boolean audibleAlertsOn;
	private boolean gpsMotionOn;
	private boolean manualCheckinOn;
	private boolean emergencyOn;

	private boolean fallDetectionEnabled;
	private boolean noMotionEnabled;
	private String emergencyNumber;
	private boolean emergencyEnabled;

	/**
	 * Last sign-on response; null until set, and getSettingsJson replaces null with an empty
	 * object.
	 */
	private JSONObject settingsJson;

	/**
	 * setSettingsJson(String) writes through this reference rather than this, so it must be
	 * non-null before that method runs.
	 */
	private static AppSettings instance;

	/**
	 * Synchronized so concurrent first calls create a single instance; none of the other methods
	 * are synchronized.
	 */
	public static synchronized AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
			// Runs once per process, so each process start stores a location timer of 20 and a
			// check-in dialog time of 30 over whatever was saved, until a later setter changes
			// them.
			instance.initDefaults();
		}
		return instance;
	}

	private void initDefaults() {

		setLocationTimer(20);
		setCheckinDialogTime(30);
	}

	public int getCutoffSpeed() {
		// Read as text under cutoffSpeedInt because setCutoffSpeed writes text; e.g.
		// setCutoffSpeed(15) stores "15" and this parses 15. With no key stored it parses the
		// field, 0 on a fresh instance; stored text that is not an integer makes parseInt throw
		// NumberFormatException.
		String cutoffSpeedText = "" + cutoffSpeed;
		return Integer.parseInt(PreferenceStore.getString(
				LonerApplication.getAppContext(), "cutoffSpeedInt", cutoffSpeedText));
	}

	public long getCheckinTimerValue() {
		// setSettingsJson stores here the server's manual_checkin_timeout multiplied by 60; the
		// field is the fallback only when the key was never written.
		return PreferenceStore.getLong(LonerApplication.getAppContext(),
				"checkinTimerValue", checkinTimerValue);
	}

	// Used to indicate the Push notification arrived
	public boolean isPushNotificationAppeared() {
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"arepushnotificationappear", false);
	}

	public boolean isPushNotificationOn() {
		// Counts as on until setPushNotificationOn(false) stores otherwise.
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"isPushNotificationOn", true);
	}

	public void setPushNotificationTimer(int time) {
		PreferenceStore.putInt(LonerApplication.getAppContext(),
				"PUSH_NOTIFICATION_TIMER", time);
	}

	public int getPushNotificationTimer() {
		// Defaults to 5 when no timer has been stored.
		return PreferenceStore.getInt(LonerApplication.getAppContext(),
				"PUSH_NOTIFICATION_TIMER", 5);
	}

	public void setPushNotificationAppeared(boolean appeared) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"arepushnotificationappear", appeared);
	}

	public boolean isEmergencyOn() {
		// Falls back to emergencyOn, false until setEmergencyOn runs in this process.
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"isEmergencyOn", emergencyOn);
	}

	public void setSettingsJson(JSONObject one_device_server_response) {

		// Keeps the reference as given, so later changes to that object show through
		// getSettingsJson.
		this.settingsJson = one_device_server_response;
	}

	public JSONObject getSettingsJson() {
		// Lazily creates an empty object so callers never receive null.
		if (settingsJson == null) {
			settingsJson = new JSONObject();
		}
		return settingsJson;
	}

	public boolean isGpsMotionOn() {
		// Falls back to gpsMotionOn, false until setGpsMotionOnFlag runs in this process; both use
		// the isGpsMotionOn key.
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"isGpsMotionOn", gpsMotionOn);
	}

	public void setPushNotificationOn(boolean isOn) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"isPushNotificationOn", isOn);
	}

	public void setAuthToken(String authToken) {

		PreferenceStore.putString(LonerApplication.getAppContext(),
				"auth_token", authToken);
	}

	public void setFirebaseToken(String token) {

		PreferenceStore.putString(LonerApplication.getAppContext(),
				"firebase_token", token);
	}

	public String getFirebaseToken() {
		// An absent token yields the four-letter text "null", not a null reference, so absence
		// must be tested by comparing with that text.
		return PreferenceStore.getString(LonerApplication.getAppContext(),
				"firebase_token", "null");
	}

	public boolean isPhoneAlarmAudioEnabled() {
		// Treated as enabled until setPhoneAlarmAudioEnabled(false) is stored.
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"phone_alarm_audio_enabled", true);
	}

	public boolean isSilentAlarmEnabled() {
		// Re-reads the preference on every call and refreshes the field with it; several getters
		// below follow this same read-then-cache pattern.
		silentAlarmEnabled = PreferenceStore.getBoolean(
				LonerApplication.getAppContext(), "silent_alarm_enabled", false);
		return silentAlarmEnabled;
	}

	public void setSilentAlarmEnabled(boolean silentAlarmEnabled) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"silent_alarm_enabled", silentAlarmEnabled);
		this.silentAlarmEnabled = silentAlarmEnabled;
	}

	public boolean isPhoneAlarmVibrationEnabled() {
		// Treated as enabled until setPhoneAlarmVibrationEnabled(false) is stored.
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"phone_alarm_vibration_enabled", true);
	}

	public void setSilentVibrateOn(boolean isOn) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"isSilentVibrateOn", isOn);
	}

	public boolean isPhoneNoMotionEnabled() {
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"phone_no_motion_enabled", false);
	}

	public void setCheckinTimerValue(long timerValue) {
		PreferenceStore.putLong(LonerApplication.getAppContext(),
				"checkinTimerValue", timerValue);
		this.checkinTimerValue = timerValue;
	}

	public boolean isProgrammableKeyEnabled() {
		// Uses the same key as setProgrammableKeyEnabled and setSettingsJson; false when never
		// written.
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"isProgramableKeyEnabled", false);
	}

	public void setManualCheckIn(boolean isFduManualCheckin) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"manual_check_in", isFduManualCheckin);
	}

	public boolean isSilentVibrateOn() {
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"isSilentVibrateOn", false);
	}

	public boolean isVisualAlarmEnabled() {
		visualAlarmEnabled = PreferenceStore.getBoolean(
				LonerApplication.getAppContext(), "visual_alarm_enabled", false);
		return visualAlarmEnabled;
	}

	public void setVisualAlarmEnabled(boolean visualAlarmEnabled) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"visual_alarm_enabled", visualAlarmEnabled);
		this.visualAlarmEnabled = visualAlarmEnabled;
	}

	public boolean isWatchVibration() {
		// Unlike most flags here, watch vibration defaults to true when never stored.
		watchVibration = PreferenceStore.getBoolean(
				LonerApplication.getAppContext(), "is_watch_vibration", true);
		return watchVibration;
	}

	public void setWatchVibration(boolean vibration) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"is_watch_vibration", vibration);
		this.watchVibration = vibration;
	};

	public String getAuthToken() {

		return PreferenceStore.getString(LonerApplication.getAppContext(),
				"auth_token", "null");
	}

	public boolean isManualCheckIn() {
		// Reads manual_check_in, written only by setManualCheckIn in this class; it is a separate
		// key from isManualCheckinOn, which setSettingsJson fills.
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"manual_check_in", false);
	}

	public void setAlarmAcknowledgeTimeout(int alarmAcknowledgeTimeout) {
		PreferenceStore.putInt(LonerApplication.getAppContext(),
				"alarm_acknowledge_timeout", alarmAcknowledgeTimeout);
		this.alarmAcknowledgeTimeout = alarmAcknowledgeTimeout;
	}

	/*
	 * Used for notification event.
	 */
	public boolean isNotificationEvent() {
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"Notification_event", false);
	}

	public void setNotificationEvent(boolean isNotificationEvent) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"Notification_event", isNotificationEvent);
	};

	public int getAutomaticShutdownThreshold() {
		// When the key is absent the field is returned, 0 until this value is set or read in this
		// process.
		automaticShutdownThreshold = PreferenceStore.getInt(
				LonerApplication.getAppContext(),
				"automatic_shutdown_threshold", automaticShutdownThreshold);
		return automaticShutdownThreshold;
	}

	public boolean isDataLoggingEnabled() {

		dataLoggingEnabled = PreferenceStore.getBoolean(
				LonerApplication.getAppContext(), "data_logging_enabled", false);
		return dataLoggingEnabled;
	}

	public void setDataLoggingEnabled(boolean dataLoggingEnabled) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"data_logging_enabled", dataLoggingEnabled);
		this.dataLoggingEnabled = dataLoggingEnabled;
		System.out.println("Returning...data logging bit:" + dataLoggingEnabled);
	}

	public int getGpsPublishPeriod() {

		// Falls back to gpsPublishPeriod, initialised to 0.
		return PreferenceStore.getInt(LonerApplication.getAppContext(),
				"gps_publish_period", gpsPublishPeriod);
	}

	public void setGpsPublishPeriod(int gpsPublishPeriod) {
		PreferenceStore.putInt(LonerApplication.getAppContext(),
				"gps_publish_period", gpsPublishPeriod);
		this.gpsPublishPeriod = gpsPublishPeriod;
	};

	public void setGsmLostAlarmTimeout(int gsmLostAlarmTimeout) {
		PreferenceStore.putInt(LonerApplication.getAppContext(),
				"gsm_lost_alarm_timeout", gsmLostAlarmTimeout);
		this.gsmLostAlarmTimeout = gsmLostAlarmTimeout;
		;
	}

	public int getLowBatteryAlarmLevel() {
		// Same fallback pattern: the field, 0 until set or read, stands in for a missing key.
		lowBatteryAlarmLevel = PreferenceStore.getInt(
				LonerApplication.getAppContext(), "low_battery_alarm_level",
				lowBatteryAlarmLevel);
		return lowBatteryAlarmLevel;
	}

	public void setFduRequired(boolean isFduRequired) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"fdu_required", isFduRequired);
		this.fduRequired = isFduRequired;
	}

	public void setEmergencyNumber(String emergencyNumber) {
		PreferenceStore.putString(LonerApplication.getAppContext(),
				"emergency_number", emergencyNumber);
		this.emergencyNumber = emergencyNumber;
	};

	public void setLowBatteryAlarmLevel(int lowBatteryAlarmLevel) {
		PreferenceStore.putInt(LonerApplication.getAppContext(),
				"low_battery_alarm_level", lowBatteryAlarmLevel);

		this.lowBatteryAlarmLevel = lowBatteryAlarmLevel;
	};

	public String getEmergencyNumber() {
		// A missing number yields an empty string, which the field then holds.
		emergencyNumber = PreferenceStore.getString(
				LonerApplication.getAppContext(), "emergency_number", "");
		return emergencyNumber;
	}

	public void setGpsMotionOnFlag(boolean isGpsMotionOnFlag) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"isGpsMotionOn", isGpsMotionOnFlag);
		this.gpsMotionOn = isGpsMotionOnFlag;

	};

	public void setGsmLostAlarmEnabled(boolean gsmLostAlarmEnabled) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"gsm_lost_alarm_enabled", gsmLostAlarmEnabled);
		this.gsmLostAlarmEnabled = gsmLostAlarmEnabled;
	}

	public boolean isEmergencyEnabled() {

		emergencyEnabled = PreferenceStore.getBoolean(
				LonerApplication.getAppContext(), "emergency_enabled", false);
		return emergencyEnabled;
	};

	public boolean isFallDetectionEnabled() {
		fallDetectionEnabled = PreferenceStore.getBoolean(
				LonerApplication.getAppContext(), "is_fall_detection_enabled",
				false);
		return fallDetectionEnabled;
	}

	public void setEmergencyEnabled(boolean emergencyEnabled) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"emergency_enabled", emergencyEnabled);
		this.emergencyEnabled = emergencyEnabled;
	}

	public void setFallDetectionEnabled(boolean fallDetectionEnabled) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"is_fall_detection_enabled", fallDetectionEnabled);
		this.fallDetectionEnabled = fallDetectionEnabled;
	};

	// Developer Mode
	public void setDeveloperModeEnabled(boolean value) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"developer_mode_enabled", value);
		this.developerModeEnabled = value;
	}

	public int getMotionSensitivity() {
		// Missing key returns the field, 0 until set or read in this process.
		motionSensitivity = PreferenceStore.getInt(
				LonerApplication.getAppContext(), "motion_sensitivity",
				motionSensitivity);
		return motionSensitivity;
	};

	public boolean isNoMotionEnabled() {
		noMotionEnabled = PreferenceStore.getBoolean(
				LonerApplication.getAppContext(), "no_motion_enabled", false);
		return noMotionEnabled;
	};

	public int getNoMotionTimeout() {
		// The fallback field is shared with the phone timeout, so setPhoneNoMotionTimeout can
		// change what this returns when no_motion_timeout is absent.
		noMotionTimeout = PreferenceStore.getInt(
				LonerApplication.getAppContext(), "no_motion_timeout",
				noMotionTimeout);
		return noMotionTimeout;
	}

	public void setAlertForProgrammableKey(String alert) {
		PreferenceStore.putString(LonerApplication.getAppContext(),
				"alertForProgramableKey", alert);
		this.alertForProgrammableKey = alert;
	};

	/*
	 * Used to indicate the programmable key is enables or not
	 */

	public void setProgrammableKeyEnabled(boolean isProgrammingKeyEnabled) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"isProgramableKeyEnabled", isProgrammingKeyEnabled);
	}

	public void setAlarmVibrationEnabled(boolean enabled) {

		System.out.println("Setting alarm vibration :" + enabled);

		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"alarm_vibration_enabled", enabled);
	}

	public boolean isAlarmVibrationEnabled() {
		alarmVibrationEnabled = PreferenceStore.getBoolean(
				LonerApplication.getAppContext(), "alarm_vibration_enabled",
				false);

		System.out.println("Returning.... alarm vibration :"
				+ alarmVibrationEnabled);

		return alarmVibrationEnabled;
	}

	public void setAllowUserToConfigure(boolean allow) {
		this.allowUserToConfigure = allow;
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"allow_user_to_configure", allowUserToConfigure);

	}

	public void setManualCheckinOn(boolean isOn) {
		this.manualCheckinOn = isOn;
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"isManualCheckinOn", isOn);
	}

	public void setAudibleAlertsOn(boolean isOn) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"isAudibleAlertsOn", isOn);
		this.audibleAlertsOn = isOn;
	}

	public void setEmergencyOn(boolean isOn) {
		this.emergencyOn = isOn;
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"isEmergencyOn", isOn);

	}

	/**
	 * Stores the Vibutton alert string.
	 */
	public void setVbttnAlert(String alert) {
		PreferenceStore.putString(LonerApplication.getAppContext(),
				"VBTTN_ALERT", alert);
	}

	public void setCutoffSpeed(int cutoffSpeed) {
		this.cutoffSpeed = cutoffSpeed;
		// Written as text, not as an int, because getCutoffSpeed reads the key with getString, and
		// SharedPreferences throws ClassCastException when a key is read as a different type than
		// it was stored.
		String cutoffSpeedText = "" + cutoffSpeed;
		PreferenceStore.putString(LonerApplication.getAppContext(),
				"cutoffSpeedInt", cutoffSpeedText);
	}

	public void setAutomaticShutdownThreshold(int automaticShutdownThreshold) {
		PreferenceStore.putInt(LonerApplication.getAppContext(),
				"automatic_shutdown_threshold", automaticShutdownThreshold);
		this.automaticShutdownThreshold = automaticShutdownThreshold;
	}

	public void setCheckinDialogTime(long checkinDialogTime) {
		PreferenceStore.putLong(LonerApplication.getAppContext(),
				"checkin_dialog_time", checkinDialogTime);
		this.checkinDialogTime = checkinDialogTime;

	}

	public String getVbttnAlert() {
		// Defaults to "SILENT ALERT" when no alert was stored.
		return PreferenceStore.getString(LonerApplication.getAppContext(),
				"VBTTN_ALERT", "SILENT ALERT");

	}

	public void setLocationTimer(long locationTimer) {
		PreferenceStore.putLong(LonerApplication.getAppContext(),
				"location_timer", locationTimer);
		this.locationTimer = locationTimer;

	};

	public void setMotionSensitivity(int motionSensitivity) {
		PreferenceStore.putInt(LonerApplication.getAppContext(),
				"motion_sensitivity", motionSensitivity);
		this.motionSensitivity = motionSensitivity;
	}

	public void setNoMotionEnabled(boolean noMotionEnabled) {

		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"no_motion_enabled", noMotionEnabled);

		// Keeps the unit and phone no-motion modes exclusive: enabling this writes
		// phone_no_motion_enabled false. The inner call passes false, so it does not call back
		// here and the recursion stops after one step.
		if (noMotionEnabled)
			setPhoneNoMotionEnabled(false);

		// Assigned after the inner call, which left the shared field false, so the field ends
		// equal to this method's argument.
		this.noMotionEnabled = noMotionEnabled;
	}

	public String getAlertForProgrammableKey() {
		// Defaults to "CHECK-IN"; the key must match the one setSettingsJson reads from the mobile
		// object.
		return PreferenceStore.getString(LonerApplication.getAppContext(),
				"alertForProgramableKey", "CHECK-IN");
	}

	public void setCheckinOnFduMotion(boolean isCheckinOnFduMotion) {

		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"checkin_on_fdu_motion", isCheckinOnFduMotion);
		this.checkinOnFduMotion = isCheckinOnFduMotion;

	}

	public int getPhoneNoMotionTimeout() {
		// Falls back to noMotionTimeout, the field also used for the unit timeout, so with no
		// phone key stored this returns the last unit or phone timeout set or read in this
		// process.
		return PreferenceStore.getInt(LonerApplication.getAppContext(),
				"phone_no_motion_timeout", noMotionTimeout);
	}

	public void setNoMotionTimeout(int noMotionTimeout) {
		PreferenceStore.putInt(LonerApplication.getAppContext(),
				"no_motion_timeout", noMotionTimeout);
		this.noMotionTimeout = noMotionTimeout;
	}

	public long getPendingCheckinTimerValue() {
		// Defaults to 60 when never stored.
		return PreferenceStore.getLong(LonerApplication.getAppContext(),
				"pendingcheckinTimerValue", 60);
	}

	public void setPendingCheckinTimerValue(long pendingtimerValue) {
		PreferenceStore.putLong(LonerApplication.getAppContext(),
				"pendingcheckinTimerValue", pendingtimerValue);

	}

	public void setPhoneAlarmAudioEnabled(boolean phoneAlarmAudioEnabled) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"phone_alarm_audio_enabled", phoneAlarmAudioEnabled);
	}

	public void setPhoneAlarmVibrationEnabled(boolean phoneAlarmVibrationEnabled) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"phone_alarm_vibration_enabled", phoneAlarmVibrationEnabled);
	}

	public void setPhoneNoMotionEnabled(boolean phoneNoMotionEnabled) {
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"phone_no_motion_enabled", phoneNoMotionEnabled);

		// Mirror of setNoMotionEnabled; e.g. passing true leaves phone_no_motion_enabled true and
		// no_motion_enabled false.
		if (phoneNoMotionEnabled)
			setNoMotionEnabled(false);

		// Overwrites the shared noMotionEnabled field with the phone flag, so the field no longer
		// matches no_motion_enabled until isNoMotionEnabled re-reads it.
		this.noMotionEnabled = phoneNoMotionEnabled;
	}

	public void setPhoneNoMotionTimeout(int phoneNoMotionTimeout) {
		PreferenceStore.putInt(LonerApplication.getAppContext(),
				"phone_no_motion_timeout", phoneNoMotionTimeout);
		// Overwrites the same noMotionTimeout field that the unit timeout uses.
		this.noMotionTimeout = phoneNoMotionTimeout;

	}

	public String getPhoneMotionSensitivity() {
		return PreferenceStore.getString(LonerApplication.getAppContext(),
				"phone_motion_sensitivity", "HIGH");
	}

	public void setPhoneMotionSensitivity(String phoneMotionSensitivity) {
		PreferenceStore.putString(LonerApplication.getAppContext(),
				"phone_motion_sensitivity", phoneMotionSensitivity);
	}

	public boolean isAudibleAlertsOnFlag() {

		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"isAudibleAlertsOn", audibleAlertsOn);
	}

	public boolean isManualCheckinOn() {
		// Reads isManualCheckinOn, written by setManualCheckinOn and setSettingsJson, not the
		// manual_check_in key.
		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"isManualCheckinOn", false);
	}

	public boolean isAllowUserToConfigure() {

		return PreferenceStore.getBoolean(LonerApplication.getAppContext(),
				"allow_user_to_configure", false);
	}

	/**
	 * Parses a sign-on response and persists every setting; any missing key or wrong type throws
	 * JSONException and leaves the settings written before it in place. The phone's own settings
	 * (emergency call, programmable key, silent vibration, phone no motion) may be absent and then
	 * keep their stored values.
	 */
	public void setSettingsJson(String one_signon_response) throws JSONException {

		// Text that is not a JSON object throws here, before anything is stored.
		JSONObject jsonObject = new JSONObject(one_signon_response);

		// Uses the static instance, so getInstance must have run first; the parsed object replaces
		// any earlier response.
		instance.setSettingsJson(jsonObject);

		JSONObject fdu;
		JSONObject mobile;
		// Both sections are required; a missing fdu or mobile object throws before any setting is
		// written.
		fdu = instance.getSettingsJson().getJSONObject("fdu");
		mobile = instance.getSettingsJson()
				.getJSONObject("mobile");
		instance.setEmergencyOn(
				fdu.getBoolean("emergency_alarm_enabled"));

		instance.setCutoffSpeed(
				fdu.getInt("gps_motion_cutoff_speed"));

		instance.setManualCheckinOn(
				fdu.getBoolean("manual_checkin_enabled"));

		// Stored scaled by 60, e.g. a manual_checkin_timeout of 5 is stored as 300. The product is
		// computed as int before widening to long, so values above 35791394 wrap around.
		instance.setCheckinTimerValue(
				fdu.getInt("manual_checkin_timeout") * 60);

		instance.setGpsMotionOnFlag(
				fdu.getBoolean("use_gps_as_motion"));

		instance.setAudibleAlertsOn(
				mobile.getBoolean("alarm_sound_enabled"));

		instance.setAllowUserToConfigure(
				mobile.getBoolean("allow_user_to_configure"));

		instance.setGpsPublishPeriod(
				mobile.getInt("gps_publish_period"));

		/*
		 * 
		 * Automatic Fall Detection (Default)
		 */
		instance.setFallDetectionEnabled(
				fdu.getBoolean("fall_detection_enabled"));

		/*
		 * 
		 * No Motion Alarm (Default) No Motion Timeout (Default) Motion
		 * Sensitivity (Default)
		 */

		instance.setNoMotionEnabled(
				fdu.getBoolean("no_motion_enabled"));
		instance.setNoMotionTimeout(
				fdu.getInt("no_motion_timeout"));
		instance.setMotionSensitivity(
				fdu.getInt("motion_sensitivity"));

		/*
		 * Phone No Motion, its Timeout and Motion Sensitivity; after the fdu's
		 * no motion, which clears it
		 */
		instance.setPhoneNoMotionEnabled(
				mobile.optBoolean("phone_no_motion_enabled", instance.isPhoneNoMotionEnabled()));
		// By here phone no motion is settled: if fdu no_motion_enabled was true and mobile omits
		// phone_no_motion_enabled, the fallback read the flag just cleared to false. The timeout
		// fallback is the field setNoMotionTimeout just set, so with no phone timeout stored or
		// sent, a unit timeout of 15 becomes a phone timeout of 15.
		instance.setPhoneNoMotionTimeout(
				mobile.optInt("phone_no_motion_timeout", instance.getPhoneNoMotionTimeout()));
		instance.setPhoneMotionSensitivity(
				mobile.optString("phone_motion_sensitivity", instance.getPhoneMotionSensitivity()));

		/*
		 * Silent Alarm Enabled (Default)
		 */
		instance.setSilentAlarmEnabled(
				fdu.getBoolean("silent_alarm_enabled"));

		/*
		 * Visual Alarm Enabled (Default)
		 */
		instance.setVisualAlarmEnabled(
				fdu.getBoolean("visual_alarm_enabled"));

		/*
		 * Alarm Acknowledge Timeout (Default) GSM Lost Alarm Timeout (Default)
		 * Low Battery Alarm Level (Default)
		 */

		instance.setAlarmAcknowledgeTimeout(
				fdu.getInt("alarm_acknowledge_timeout"));
		instance.setGsmLostAlarmTimeout(
				fdu.getInt("gsm_lost_alarm_timeout"));
		instance.setLowBatteryAlarmLevel(
				fdu.getInt("low_battery_alarm_level"));

		/*
		 * GSM Lost Alarm Enabled (Default)
		 */

		instance.setGsmLostAlarmEnabled(
				fdu.getBoolean("gsm_lost_alarm_enabled"));

		/*
		 * Language (Default)
		 */
		instance.setLanguage(mobile.getString("language"));

		/*
		 * FDU Required (Default)
		 */

		instance.setFduRequired(
				mobile.getBoolean("fdu_required"));

		instance.setCheckinOnFduMotion(
				mobile.getBoolean("checkin_on_fdu_motion"));

		/*
		 * Automatic Shutdown Threshold (Default) Alarm Vibration (Default)
		 */

		instance.setAutomaticShutdownThreshold(
				mobile.getInt("automatic_shutdown_threshold"));

		instance.setAlarmVibrationEnabled(
				mobile.getBoolean("alarm_vibration_enabled"));

		/*
		 * Data logging (Default) Developer Mode (Default)
		 */

		instance.setDataLoggingEnabled(
				mobile.getBoolean("data_logging_enabled"));

		instance.setDeveloperModeEnabled(
				mobile.getBoolean("developer_mode_enabled"));

		/*
		 * Emergency Call, Programmable Key and Silent Vibration; as stored until
		 * the server sends them
		 */
		instance.setEmergencyEnabled(
				mobile.optBoolean("emergency_enabled", instance.isEmergencyEnabled()));
		// An absent emergency_number rewrites the stored one unchanged, or the empty string if
		// none was stored.
		instance.setEmergencyNumber(
				mobile.optString("emergency_number", instance.getEmergencyNumber()));
		// The mobile keys here are the stored preference names exactly, so each setting keeps one
		// name across parse, getter and setter.
		instance.setProgrammableKeyEnabled(
				mobile.optBoolean("isProgramableKeyEnabled", instance.isProgrammableKeyEnabled()));
		instance.setAlertForProgrammableKey(
				mobile.optString("alertForProgramableKey", instance.getAlertForProgrammableKey()));
		instance.setSilentVibrateOn(
				mobile.optBoolean("isSilentVibrateOn", instance.isSilentVibrateOn()));
		// Written last, so it is set only when every required key parsed; a JSONException anywhere
		// above skips it.
		PreferenceStore.putBoolean(LonerApplication.getAppContext(),
				"first_time_displayed", true);
	}

	public void setLanguage(String language) {

		PreferenceStore.putString(LonerApplication.getAppContext(),
				"language", language);

		this.language = language;
	}

	private String language;

}
