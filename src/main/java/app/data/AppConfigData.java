package app.data;

/**
 * The alert settings sent in the "fdu" section of the configuration.
 */
public class AppConfigData {
    /**
     * Every field is final, so a changed configuration needs a new instance.
     */
    private final boolean emergencyAlarmEnabled;
    private final int gpsMotionCutoffSpeed;
    private final boolean manualCheckinEnabled;
    private final int manualCheckinTimeout;
    private final boolean useGpsAsMotion;
    private final boolean fallDetectionEnabled;
    private final boolean silentAlarmEnabled;
    private final boolean noMotionEnabled;
    private final int noMotionTimeout;
    private final int motionSensitivity;
    private final boolean visualAlarmEnabled;
    private final int lowBatteryAlarmLevel;

    /**
     * Twelve positional arguments, with ints and booleans side by side; swapping two of the same
     * type still compiles, so keep the order matching the fields.
     */
    public AppConfigData(boolean emergencyAlarmEnabled, int gpsMotionCutoffSpeed, boolean manualCheckinEnabled,
                         int manualCheckinTimeout, boolean useGpsAsMotion, boolean fallDetectionEnabled,
                         boolean silentAlarmEnabled, boolean noMotionEnabled, int noMotionTimeout,
                         int motionSensitivity, boolean visualAlarmEnabled, int lowBatteryAlarmLevel) {
        this.emergencyAlarmEnabled = emergencyAlarmEnabled;
        this.gpsMotionCutoffSpeed = gpsMotionCutoffSpeed;
        this.manualCheckinEnabled = manualCheckinEnabled;
        this.manualCheckinTimeout = manualCheckinTimeout;
        this.useGpsAsMotion = useGpsAsMotion;
        this.fallDetectionEnabled = fallDetectionEnabled;
        this.silentAlarmEnabled = silentAlarmEnabled;
        this.noMotionEnabled = noMotionEnabled;
        this.noMotionTimeout = noMotionTimeout;
        this.motionSensitivity = motionSensitivity;
        this.visualAlarmEnabled = visualAlarmEnabled;
        this.lowBatteryAlarmLevel = lowBatteryAlarmLevel;
    }

    public boolean isEmergencyAlarmEnabled() {
        return emergencyAlarmEnabled;
    }

    public int getGpsMotionCutoffSpeed() {
        return gpsMotionCutoffSpeed;
    }

    public boolean isManualCheckinEnabled() {
        return manualCheckinEnabled;
    }

    public int getManualCheckinTimeout() {
        return manualCheckinTimeout;
    }

    public boolean isUseGpsAsMotion() {
        return useGpsAsMotion;
    }

    public boolean isFallDetectionEnabled() {
        return fallDetectionEnabled;
    }

    public boolean isSilentAlarmEnabled() {
        return silentAlarmEnabled;
    }

    public boolean isNoMotionEnabled() {
        return noMotionEnabled;
    }

    public int getNoMotionTimeout() {
        return noMotionTimeout;
    }

    public int getMotionSensitivity() {
        return motionSensitivity;
    }

    public boolean isVisualAlarmEnabled() {
        return visualAlarmEnabled;
    }

    public int getLowBatteryAlarmLevel() {
        return lowBatteryAlarmLevel;
    }
}
