package app.alert;

import android.os.Build;

import com.landavik.utils.LonerApplication;

import app.prefs.PreferenceStore;

/**
 * What the server is told about this phone.
 */
public class DeviceInfo {

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLonerAppVersion() {
        return AndroidUtility.getAppVersion();
    }

    /** The mobile number entered with the activation code. */
    public static String getPhoneNumber() {
        // Null until a phone number has been stored under this key.
        return PreferenceStore.getString(LonerApplication.getAppContext(), "device_phone_number", null);
    }
}
