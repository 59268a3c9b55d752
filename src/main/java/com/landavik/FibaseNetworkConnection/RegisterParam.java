/*
 * Request body for registering a device. Callers fill the five fields through the setters, and
 * Gson writes each one under its snake_case key. getFcmToken is the only getter, and toString
 * prints every field, the token included, under those same key names.
 */
package com.landavik.FibaseNetworkConnection;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterParam {

    @Expose
    @SerializedName("device_id")
    public String deviceId;

    @Expose
    @SerializedName("fcm_token")
    public String fcmToken;

    @Expose
    @SerializedName("platform")
    public String platform;

    @Expose
    @SerializedName("device_model")
    public String deviceModel;

    @Expose
    @SerializedName("os_version")
    public String osVersion;


    public String getFcmToken() {
        return fcmToken;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @Override
    public String toString() {
        return "RegisterParam{" +
                "device_id='" + deviceId + '\'' +
                ", fcm_token='" + fcmToken + '\'' +
                ", platform='" + platform + '\'' +
                ", device_model='" + deviceModel + '\'' +
                ", os_version='" + osVersion + '\'' +
                '}';
    }
}
