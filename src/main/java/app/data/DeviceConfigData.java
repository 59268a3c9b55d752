package app.data;

/**
 * The phone's alarm settings sent in the "mobile" section of the configuration.
 */
public class DeviceConfigData {
    private final boolean alarmSoundEnabled;
    private final boolean alarmVibrationEnabled;

    /**
     * Both flags are fixed here, so a changed setting needs a new instance.
     */
    public DeviceConfigData(boolean alarmSoundEnabled, boolean alarmVibrationEnabled) {
        this.alarmSoundEnabled = alarmSoundEnabled;
        this.alarmVibrationEnabled = alarmVibrationEnabled;
    }

    public boolean isAlarmSoundEnabled() {
        return alarmSoundEnabled;
    }

    public boolean isAlarmVibrationEnabled() {
        return alarmVibrationEnabled;
    }
}
