/*
 * Lists the alert kinds the app tells apart, with NONE meaning no alert.
 */
package app.alert;

public enum AlertType {
	NONE, EMERGENCY_ALERT, MISSED_CHECKIN, SILENT_ALERT, CHECKIN_PRESSED,  FALL_NO_MOTION_ALERT

}
