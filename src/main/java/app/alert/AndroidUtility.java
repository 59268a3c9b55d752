/*
 * Static helpers shared by the alert screens: UTC and 12/24-hour time formatting, battery and
 * location checks, resource lookups, dialog display and the emergency phone call.
 * logAlertOperation appends alert operations as JSON records to the private file loner_alert.txt,
 * naming each code through getOperationName, and readAlertFile reads the whole file back as one
 * string. The date formatters are shared static fields, and the UTC helpers set them to UTC before
 * each use. The two dialog fields keep the last dialog from each show method, and dismissDialog
 * acts on the popup one.
 */
package app.alert;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.view.View;

import app.logging.LogFiles;
import app.prefs.AppSettings;
import app.ui.CustomAlertDialog;

import com.landavik.R;
import com.landavik.utils.LonerApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class AndroidUtility implements View.OnClickListener
{

    /**
     * Last dialog built by showAlertDialog. A new call replaces this reference without dismissing
     * the earlier dialog.
     */
    public static CustomAlertDialog alertDialog = null;
    /**
     * Last dialog from showPopupDialog, which closes the previous one through dismissDialog before
     * building a new one.
     */
    public static CustomAlertDialog popupDialog = null;
    private static final SimpleDateFormat utcDateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private static final SimpleDateFormat utcDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.ENGLISH);

    private static final SimpleDateFormat utcDateTimeAmPmFormat = new SimpleDateFormat(
            "yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH);

    /**
     * Hour-and-minute pattern with a trailing space. No time zone is set, so it formats in the
     * device's zone.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa ", Locale.ENGLISH);


    /**
     * Closes only popupDialog, never alertDialog. The context is not used, and any exception
     * thrown while dismissing is swallowed.
     */
    public static void dismissDialog(Context context) {
        try {
            if (popupDialog != null && popupDialog.isShowing()) {
                popupDialog.dismiss();

            }
        } catch (Exception e) {
        }
    }


    /**
     * True when either the GPS or the network provider is on. With no location service, both flags
     * stay false.
     */
    public static boolean isLocationEnabled(Context context) {

        LocationManager locationManager = null;
        boolean gps_enabled = false;
        boolean network_enabled = false;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        return gps_enabled || network_enabled;

    }

    public static String getAppVersion() {

        return AndroidUtility.getStringResource(R.string.version_no, LonerApplication.getAppContext());

    }


    /**
     * Gives a percentage from the sticky battery broadcast: level 45 of scale 100 gives 45.0, and
     * a missing extra gives 50.0. With no broadcast at all, level and scale both stay -1, so the
     * division yields 100.0.
     */
    public static float getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        int level = -1;
        int scale = -1;
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level == -1 || scale == -1) {
                return 50.0f;

            }
        }

        return ((float) level / (float) scale) * 100.0f;
    }

    /**
     * Local wall-clock time such as "02:30 PM ", including the pattern's trailing space.
     */
    public static String getCurrentTimeString() {
        Date currentDate = new Date();

        return "" + timeFormat.format(currentDate);

    }

    public static String getNowTimestamp() {
        return formatUtcDateTime(new Date());
    }


    /**
     * The timestamp millis after now, e.g. 60000 gives the time one minute ahead.
     */
    public static String getTimestampAfter(int millis) {

        long futureTime = new Date().getTime();
        futureTime = futureTime + millis;
        return formatUtcDateTime(new Date(futureTime));
    }


    /**
     * Produces the "yyyy-MM-dd HH:mm:ss" UTC text that logAlertOperation and getMinutesSince parse
     * back.
     */
    public static String formatUtcDateTime(Date date) {
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "" + utcDateTimeFormat.format(date);
    }


    /**
     * Converts "02:30 PM" to "14:30". Returns null when parsing fails. The AM/PM marker is the
     * English one, as on the reminder screens, whatever the app language.
     */
    public static String formatTo24Hour(String time) {

        DateFormat twelveHoursFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        DateFormat twentyFourHoursFormat = new SimpleDateFormat("HH:mm");
        String result = null;
        try {
            Date date = twelveHoursFormat.parse(time);
            result = twentyFourHoursFormat.format(date);

            System.out.println(result);

        } catch (ParseException e) {
            e.printStackTrace();


        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Reverse of formatTo24Hour: "14:30" gives "02:30 PM". Text that fails to parse leaves the
     * result null.
     */
    public static String formatTo12Hour(String time) {

        DateFormat twentyFourHoursFormat = new SimpleDateFormat("HH:mm");
        DateFormat twelveHoursFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);


        String result = null;
        try {
            Date date = twentyFourHoursFormat.parse(time);

            result = twelveHoursFormat.format(date);

            System.out.println(result);

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Maps an operation code to the name stored in the alert log. Codes not listed give null, and
     * 5 and 27 share "alarm_acknowledged".
     */
    public static String getOperationName(int opCode) {
        String opName = "message";

        switch (opCode) {
            case 10:
                opName = "potential_emergency";
                break;
            case 11:
                opName = "emergency_alert";
                break;
            case 2:
                opName = "logon";
                break;
            case 8:
                opName = "location";
                break;
            case 7:
                opName = "status";
                break;
            case 9:
                opName = "logoff";
                break;
            case 4:
                opName = "manual_check_in_pending";
                break;
            case 12:
                opName = "alert_acknowledged";
                break;
            case 24:
                opName = "no_motion_occurred";
                break;
            case 19:
                opName = "silent_alert";
                break;
            case 14:
                opName = "alarm_acknowledged_gps_motion";
                break;
            case 6:
                opName = "missed_check_in";
                break;
            case 22:
                opName = "no_motion";
                break;
            case 21:
                opName = "pending_fall_detected";
                break;
            case 23:
                opName = "fall_detected_alert";
                break;
            case 5:
            case 27:
                opName = "alarm_acknowledged";
                break;
            case 17:
            case 26:
                // keeps the generic "message" name
                break;

            default:
                opName = null;
                break;
        }

        return opName;
    }

    /**
     * Today's date in UTC, which can differ from the local date near midnight.
     */
    public static String getCurrentUtcDate() {
        Calendar calendar = Calendar.getInstance();
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcDateFormat.format(calendar.getTime());
    }

    public static Typeface getHelveticaTypeface(Context context) {

        return Typeface.createFromAsset(context.getAssets(), "fonts/helr45w.ttf");

    }

    public static Typeface getTahomaTypeface(Context context) {

        return Typeface.createFromAsset(context.getAssets(), "fonts/tahoma.ttf");

    }

    public static Typeface getOpenSansRegularTypeface(Context context) {

        return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");

    }


    public static Typeface getOpenSansSemiboldTypeface(Context context) {

        return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf");

    }

    public static String getStringResource(int resourceId, Context context) {
        return context.getResources().getString(resourceId);
    }

    /**
     * Does nothing when emergency calling is disabled. ACTION_CALL needs the CALL_PHONE
     * permission. It goes to the telecom package, or to whatever handles calls when that package
     * has none; only a phone with no call handler at all skips the call.
     */
    public static void makeEmergencyCall(Context context) {

        if (!AppSettings.getInstance().isEmergencyEnabled()) {
            return;
        }

        try {

            LogFacade.log("EmergencyAlertActivity :: making emergency call");
            // The number must be non-null, because trim is called on it and only
            // ActivityNotFoundException is caught below.
            String url = "tel:" + AppSettings.getInstance().getEmergencyNumber().trim();
            Intent phoneIntent = new Intent(Intent.ACTION_CALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The intent is pinned to the telecom package only from API 22 on, and the
                // resolveActivity check below can undo that.
                phoneIntent.setPackage("com.android.server.telecom");
            }
            // setFlags replaces every flag, leaving only the no-animation one.
            phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            phoneIntent.setData(Uri.parse(url));
            // A phone whose call handler is not in that package gets the call through its own handler.
            if (phoneIntent.resolveActivity(context.getPackageManager()) == null) {
                phoneIntent.setPackage(null);
            }
            context.startActivity(phoneIntent);


        } catch (ActivityNotFoundException activityException) {
        }


    }

    /**
     * Lines are joined with no separator, which matches logAlertOperation writing records back to
     * back. A missing file throws FileNotFoundException, an IOException, so both that and a read
     * error give null.
     */
    public static final String readAlertFile(Context context) {
        try {
            InputStream inputStream = context.openFileInput("loner_alert.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                return stringBuilder.toString();
            }
        } catch (IOException e) {

        }
        return null;
    }


    /**
     * timestamp must be in the "yyyy-MM-dd HH:mm:ss" UTC form from formatUtcDateTime. It is
     * rewritten with the AM/PM pattern, which has no zone set and so shows device-local time. Code
     * 20 is logged under the caller's operationName; other codes use getOperationName.
     */
    public static final void logAlertOperation(int opCode, boolean success,
                                               String timestamp, String operationName) {
        Context context = LonerApplication.getAppContext();

        Date parsedDate = null;
        try {
            utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                parsedDate = utcDateTimeFormat.parse(timestamp);
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
        } catch (ParseException e) {

            e.printStackTrace();
        }

        // If parsing failed, parsedDate is null and format throws here.
        String date = utcDateTimeAmPmFormat.format(parsedDate);

        JSONObject jsonObject = new JSONObject();
        // operations 1 and 3 are written as an empty record
        if (opCode != 1 && opCode != 3) {
            try {
                if (opCode == 20) {
                    jsonObject.put("operation", operationName);

                } else {
                    jsonObject.put("operation", AndroidUtility.getOperationName(opCode));
                }
                jsonObject.put("date", date);
                jsonObject.put("isSuccess", success);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {

            // MODE_APPEND places the record right after earlier ones with no separator. A write
            // error drops the record without notice.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("loner_alert.txt", Context.MODE_APPEND));


            outputStreamWriter.write(jsonObject.toString());
            outputStreamWriter.close();


        } catch (IOException e) {

        }
    }

    /**
     * Compares dotted versions part by part as integers and returns -1, 0 or 1. "1.2.10" against
     * "1.2.9" stops at index 2 and gives 1; "1.2" against "1.2.0" runs out of parts and gives -1
     * from the lengths. A non-numeric differing part throws NumberFormatException.
     */
    public static int compareVersions(String appVer, String apiVer) {
        String[] appParts = appVer.split("\\.");
        String[] apiParts = apiVer.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < appParts.length && i < apiParts.length && appParts[i].equals(apiParts[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < appParts.length && i < apiParts.length) {
            LogFiles.debugLog("Loner", "diff =  vals1 = " + appParts[i] + ", vals2[i] = " + apiParts[i]);
            int diff = Integer.valueOf(appParts[i]).compareTo(Integer.valueOf(apiParts[i]));
            return Integer.signum(diff);
        } else {
            return Integer.signum(appParts.length - apiParts.length);
        }
    }

    public static final void placeholder(String s) {
        // intentionally does nothing
    }


    /**
     * Returns whole minutes from a UTC "yyyy-MM-dd HH:mm:ss" time to now, truncated: 150 seconds
     * ago gives 2, with 30 seconds logged. A future time gives a negative count, and bad text
     * throws ParseException to the caller.
     */
    public static long getMinutesSince(String dateTime) throws java.text.ParseException {

        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date startDate = utcDateTimeFormat.parse(dateTime);
        Date currentDate = new Date();

        long difference = (currentDate.getTime() - startDate.getTime()) / 1000;
        long minutes = difference / 60;
        long secs = difference % 60;


        Log.v(" Loner", " AndroidUtility :: getTheTimeDifference :: The difference is " + minutes + " minutes and " + secs + " seconds.");

        return minutes;

    }


    /**
     * The saved locale is applied before the dialog is built, so its text resolves in the chosen
     * language. A null button label becomes "OK", and the dialog is shown only when it has a
     * window.
     */
    public static void showAlertDialog(Context context, String title, String message, String positiveButton, boolean cancelable) {


        //ensure localization is applied
        LocaleHelper.applySavedLocale(context);

        if (positiveButton == null) {

            positiveButton = "OK";
        }
        alertDialog = new CustomAlertDialog(context, title, message, positiveButton);

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setDimAmount(0.3f);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
            alertDialog.show();
        }
    }


    public static void showPopupDialog(Context context, String title, String message, String positiveButton, boolean cancelable) {


        //ensure localization is applied
        LocaleHelper.applySavedLocale(context);

        if (positiveButton == null) {

            positiveButton = "OK";
        }

        // Closes any earlier popup first, so a new popup replaces the previous one instead of
        // stacking on it.
        dismissDialog(context);
        popupDialog = new CustomAlertDialog(context, title, message, positiveButton);

        if (popupDialog.getWindow() != null) {
            popupDialog.getWindow().setDimAmount(0.3f);
            popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
            popupDialog.show();
        }
    }


    @Override
    public void onClick(View view) {

    }


}
