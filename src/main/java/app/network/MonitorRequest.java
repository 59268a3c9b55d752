/*
 * Body of the continuous-monitor PUT sent by ConnectionManager.sendMonitor; Gson writes each field
 * under the snake_case key in its @SerializedName, so fcmToken goes out as fcm_token.
 */
package app.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MonitorRequest {
    /**
     * A primitive, so it is sent as 0 when setIntervalMinutes is never called; the string fields
     * stay null until set.
     */
    @Expose
    @SerializedName("interval_minutes")
    public int intervalMinutes;

    @Expose
    @SerializedName("language")
    public String language;

    @Expose
    @SerializedName("fcm_token")
    public String fcmToken;

    @Expose
    @SerializedName("status")
    public String status;

    @Expose
    @SerializedName("device_id")
    public String deviceId;

    @Expose
    @SerializedName("app_version")
    public String appVersion;

    /**
     * The setters only assign; the fields are public and can also be set directly.
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public void setIntervalMinutes(int intervalMinutes) {
        this.intervalMinutes = intervalMinutes;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Labels each value with its JSON key, in an order different from the field order.
     */
    @Override
    public String toString() {
        return "MonitorRequest{" +
                "device_id='" + deviceId + '\'' +
                ", status='" + status + '\'' +
                ", fcm_token='" + fcmToken + '\'' +
                ", app_version='" + appVersion + '\'' +
                ", interval_minutes=" + intervalMinutes +
                ", language='" + language + '\'' +
                '}';
    }
}
