/*
 * Writes timestamped text entries to one log file per day in a directory under the app's external
 * files area, and deletes day files past the retention window whenever a new day's file is
 * created. It can also gather every day file into one send file and offer it through an email
 * chooser. appendLog and prepareLogs both point the shared static currentLogFile at today's file,
 * and writeEntry appends to whatever that field holds. prepareLogs must run before sendLogsByEmail
 * because only prepareLogs sets sendFile; sendLogs calls them in that order.
 */
package app.logging;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.landavik.R;
import com.landavik.utils.LonerApplication;

import app.alert.AndroidUtility;
import app.prefs.PreferenceStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class LogFiles {

    /**
     * Today's log file as last chosen by appendLog or prepareLogs; every writer in the class
     * appends here.
     */
    private static File currentLogFile;
    /**
     * Combined file that prepareLogs builds and sendLogsByEmail attaches; it stays null until
     * prepareLogs has run.
     */
    private static File sendFile;
    private static File logDir;
    private static File sendDir;
    public static FirebaseStorage storage;
    /**
     * The assignment inside the expression sets storage while building the root reference, so both
     * fields are ready once the class loads.
     */
    public static StorageReference storageRef = (storage = FirebaseStorage.getInstance()).getReference();
    public static boolean enabled = false;
    /**
     * Measured in whole days against the date in each file name: with 4, a file dated five days
     * before today is deleted and one dated four days before is kept.
     */
    static long retentionDays = 4L;
    static int maxLogFiles = 10;

    /**
     * Points currentLogFile at today's file and appends the text. Only the first call on a new day
     * creates the file, prunes old files and writes a START banner ahead of the text.
     */
    public static void appendLog(Context context, String text) {

        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = format.format(date);
        // The name is log_<yyyy-MM-dd>.txt; deleteOldLogs recovers the date by cutting this exact
        // pattern apart.
        String fileName = "log_" + format.format(date) + ".txt";

        // logDir is set here and in prepareLogs, and clearLogDir and deleteOldLogs read it, so
        // neither does anything useful before one of those has run.
        logDir = new File(context.getExternalFilesDir(null) + "/loner");

        if (!logDir.exists()) {
            logDir.mkdir();
        }

        currentLogFile = new File(logDir, fileName);
        if (!currentLogFile.exists()) {
            try {
                currentLogFile.createNewFile();
                // Pruning runs after the new file exists, so it is scanned too, but its day
                // difference is 0 and it is kept.
                deleteOldLogs(currentDate, format);
                String deviceLogs = "================================================" + "START" + "===========================================";
                writeEntry(deviceLogs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writeEntry(text);
    }

    /**
     * Has no context to pick a file, so the entry is kept only if appendLog or prepareLogs has
     * already selected one.
     */
    public static void log(String log) {
        writeEntry(log);
    }

    /**
     * Writes two timestamped entries: a multi-line block of app and device details, then an END
     * banner. An unset language falls back to English, and an unset device id prints as the text
     * null.
     */
    public static void writeDeviceInfo(Context context) {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        String osVersion = Build.VERSION.RELEASE;
        String deviceId = PreferenceStore.getString(context, "device_id", null);
        // The battery level is rounded to a whole number before it is turned into text.
        String batteryLevel = String.valueOf(Math.round(AndroidUtility.getBatteryLevel(LonerApplication.getAppContext())));

        String deviceInfoLog = "Loner, createLogFile ::  *** Device Info **** \n" +
                " App version = " + AndroidUtility.getStringResource(R.string.version_no, LonerApplication.getAppContext()) + " \n" +
                " Device id = " + deviceId + " \n" +
                " App Language = " + PreferenceStore.getString(context, "langauge_name", "English") + " \n" +
                " Device manufacturer = " + manufacturer + " \n" +
                " Device model = " + model + " \n" +
                " API version  = " + String.valueOf(apiVersion) + " \n" +
                " Os version  = " + osVersion + " \n" +
                " Phone battery = " + batteryLevel;
        String deviceLogs = "================================================" + "END" + "===========================================";
        writeEntry(deviceInfoLog);
        writeEntry(deviceLogs);
    }


    /**
     * Appends to whichever file appendLog or prepareLogs last selected; before either has run
     * there is no file yet and the entry is dropped.
     */
    public static void writeEntry(String entry) {
        if (currentLogFile == null) return;
        try {
            // Uses a 12-hour clock with an AM/PM marker, fixed to English so the marker text does
            // not change with the device locale.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH);
            String date = df.format(Calendar.getInstance().getTime());
            // The file is opened in append mode and closed for every entry, so each entry reaches
            // disk at once and no handle is held between calls.
            BufferedWriter bw = new BufferedWriter(new FileWriter(currentLogFile, true));
            // The leading newline together with newLine() puts a blank line between consecutive
            // entries.
            bw.write("\n" + date + " : " + entry);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every entry directly inside the log directory; if logDir has not been set yet,
     * nothing happens.
     */
    public static void clearLogDir() {
        debugLog("Loner", "Logger ::  clearAllLogs");
        if (logDir != null) {
            for (File file : logDir.listFiles())
                file.delete();
        }
    }

    /**
     * Deletes everything in the send directory. prepareLogs calls this so that only the newly
     * built send file remains there.
     */
    public static void clearSendDir() {
        debugLog("Loner", "Logger ::  clearAllLogs");
        if (sendDir != null) {
            for (File file : sendDir.listFiles())
                file.delete();
        }
    }


    /**
     * Takes the text between the first underscore and the last dot of each file name as its date.
     * The first exception, such as a name that does not parse, ends the scan quietly, and no
     * further files are deleted.
     */
    public static void deleteOldLogs(String currentDate, SimpleDateFormat format) {
        try {
            for (final File fileEntry : logDir.listFiles()) {
                if (fileEntry.isFile()) {  // Check it is a file
                    String oldFileDate = fileEntry.getName().split("_")[1];
                    oldFileDate = oldFileDate.substring(0, oldFileDate.lastIndexOf("."));
                    // Both dates parse to midnight, so the difference is in whole days. For
                    // example, a file dated five days back gives 5, which is greater than 4, so it
                    // is deleted.
                    long daysDiff = daysBetween(format.parse(oldFileDate), format.parse(currentDate));
                    if (daysDiff > retentionDays) {
                        fileEntry.delete();
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }


    /**
     * A thin wrapper that sends the message to logcat at debug level under the given tag.
     */
    public static void debugLog(String tag, String msg) {
        Log.d(tag, msg);
    }


    /**
     * Copies the given file line by line onto the end of sendFile. If opening sendFile fails,
     * nothing is copied.
     */
    public static void appendToSendFile(File file) {

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(sendFile, true));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Lines are read with the platform default charset and written back with the system line
        // separator, so line endings in the copy follow the device.
        try {
            FileInputStream fstream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

            String line = "";
            while ((line = br.readLine()) != null) {
                out.write(line);
                out.newLine();
            }
            br.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The writer is closed even when reading fails, so lines copied before the failure stay in
        // sendFile.
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Appends every log file, oldest first, to the send file
    public static void copyLogsToSendDir(String currentDate, SimpleDateFormat format) {
        try {
            // sortByModified orders the files by last-modified time, oldest first, so the send
            // file reads in time order.
            for (final File fileEntry : sortByModified(logDir.listFiles())) {
                if (fileEntry.isFile()) {  // Check it is a file
                    String path = fileEntry.getAbsolutePath();
                    appendToSendFile(new File(path));
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Divides the millisecond difference by 86,400,000 and truncates toward zero. For example, 36
     * hours gives 1, and an end date before the start date gives a negative result.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        long different = endDate.getTime() - startDate.getTime();

        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + different);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        return different / daysInMilli;
    }

    /**
     * sendFile is exposed through a FileProvider content URI, so the receiving app can read it
     * without direct file access. sendFile must already be set by prepareLogs, and the subject
     * carries the device id and the send file's name.
     */
    public static void sendLogsByEmail(Context context) {
        String[] TO = {"logs@support.example"};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProvider.getUriForFile(context, "com.landavik.file.provider", sendFile);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.setType("text/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_TEXT, context.getText(R.string.msg_email_text_body));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "LM Android " + PreferenceStore.getString(context, "device_id", null) + " Logs : " + sendFile.getName());
        debugLog("Loner", "Logger :: sending logcat mail");
        // A chooser lets the user pick the mail app instead of sending directly.
        context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    public static void sendLogs(Context context) {
        prepareLogs(context);
        sendLogsByEmail(context);
    }

    /**
     * Selects and creates today's file, but unlike appendLog it does not prune or write a START
     * banner. It then writes device info, resets the send directory, creates a send file with
     * today's name and appends every day file to it.
     */
    public static void prepareLogs(Context context) {

        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = format.format(date);
        String fileName = "log_" + format.format(date) + ".txt";

        logDir = new File(context.getExternalFilesDir(null) + "/loner");

        if (!logDir.exists()) {
            logDir.mkdir();
        }

        currentLogFile = new File(logDir, fileName);
        if (!currentLogFile.exists()) {
            try {
                currentLogFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The device info goes into today's file before the copy, so it is included in the send
        // file.
        writeDeviceInfo(context);

        sendDir = new File(context.getExternalFilesDir(null) + "/lonerSendFile");

        if (!sendDir.exists()) {
            sendDir.mkdir();
        }

        sendFile = new File(sendDir, fileName);

        // Clearing happens after the name is chosen and before the file is created, so the send
        // file always starts out empty.
        clearSendDir();


        if (!sendFile.exists()) {
            try {
                sendFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        copyLogsToSendDir(currentDate, format);
    }

    /**
     * Sorts the given array in place by ascending lastModified and returns the same array.
     * Arrays.sort on objects is stable, so files with the same timestamp keep their listed order.
     */
    public static File[] sortByModified(File[] files) {
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                return new Long(((File) o1).lastModified()).compareTo(new Long(((File) o2).lastModified()));
            }

        });

        return files;
    }
}
