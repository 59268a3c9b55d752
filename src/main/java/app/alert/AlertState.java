/*
 * Keeps one process-wide alert mode and decides through shouldShowAlert whether an incoming
 * message may be shown. setState replaces all five flags at once, and the queries only read them.
 * shouldShowAlert tests the modes in a fixed order, using shouldAllowMessage for DUO filtering and
 * isVoiceAlertMessage as the last fallback.
 */
package app.alert;

public class AlertState {
    private static AlertState instance;

    private boolean active;
    private boolean checkInAlert;
    private boolean motionAlert;
    private String alertType;
    private boolean duoSuppressed;

    public static synchronized AlertState getInstance(){
        if(instance == null){
            instance = new AlertState();
        }
        return instance;
    }

    /**
     * A null message counts as a voice message, so shouldShowAlert still returns true for null
     * after DUO suppression blocks it in the check-in and motion branches.
     */
    public boolean isVoiceAlertMessage(String message){
        return message == null || message.contains("V.ALRT");

    }


    public String getAlertType() {
        return alertType;
    }


    public boolean isCheckInAlert() {
        return checkInAlert;
    }

    public boolean isActive() {
        return active;
    }


    /**
     * Blocks a message only while DUO suppression is on, and then only if it is null or contains
     * "DUO". With suppression on, "DUO ping" and null give false and "hello" gives true.
     */
    public boolean shouldAllowMessage(String message){

        if(message != null && message.contains("DUO") && duoSuppressed){
            return false;
        }

        if(message == null && duoSuppressed){
            return false;
        }
        return true;
    }

    public boolean isMotionAlert() {
        return motionAlert;
    }

    public boolean shouldShowAlert(String message){


        // alertType is read whenever active is true, so it must be non-null then. Emergency and
        // silent alerts pass before any message filtering.
        if(active && (alertType.equals("EMERGENCY ALERT") || alertType.equals("SILENT ALERT"))){  //show to emergency/silent alert continuously
            return true;
        }
        else if(checkInAlert && shouldAllowMessage(message)){ //allow alerts in check in until answer received
            return true;
        }
        else if(motionAlert && shouldAllowMessage(message)){  //allow alerts in motion alerts until answer received
            return true;
        }
        else if(isVoiceAlertMessage(message)){ //allow alerts always for all voice messages.
            return true;
        }
        return false;
    }

    /**
     * Overwrites every field, so a caller changing one flag must pass the current values of the
     * others.
     */
    public void setState(boolean active, String alertType, boolean checkInAlert, boolean motionAlert, boolean duoSuppressed) {
        this.active = active;
        this.alertType = alertType;
        this.checkInAlert = checkInAlert;
        this.motionAlert = motionAlert;
        this.duoSuppressed = duoSuppressed;



    }
}
