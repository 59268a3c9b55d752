/*
 * Converts between hours, minutes and seconds, and formats and compares alert times as text. Most
 * text uses the English pattern "dd MMM yy hh:mm a" in dateTimeFormat: formatAlertTime builds it,
 * and getMinutesUntil and isFuture parse it. formatDateTime uses the same pattern in the device's
 * default locale. Each method that parses catches failure and returns a fallback value instead of
 * throwing.
 */
package app.alert;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Indexed 0 to 11 like Calendar.MONTH, so formatAlertTime can build text that dateTimeFormat
     * parses back.
     */
    public static  final String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private static final DateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yy hh:mm a", Locale.ENGLISH);

    /**
     * No locale is given, so month names and AM/PM follow the device language, unlike
     * dateTimeFormat.
     */
    private static final DateFormat defaultDateTimeFormat = new SimpleDateFormat("dd MMM yy hh:mm a");

    private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);



    /**
     * These values are captured once at class load; getMonth, getYear and getDayOfMonth read
     * today's date instead.
     */
    private static final Date currentDate = new Date();
    private static final Calendar usCalendar = Calendar.getInstance(Locale.US);

    /**
     * True only when the time is at least one whole minute ahead. A time 30 seconds ahead, or text
     * that fails to parse, gives 0 and so false.
     */
    public static boolean isFuture(String date){


        return getMinutesUntil(date) > 0;


    }

    /**
     * The month is 0-based as in Calendar, e.g. 0 for January, and is read fresh on each call.
     */
    public static int getMonth(){

        return Calendar.getInstance(Locale.US).get(Calendar.MONTH);
    }

    public static int getYear(){

        return Calendar.getInstance(Locale.US).get(Calendar.YEAR);
    }

    public static int getDayOfMonth()
    {

        return Calendar.getInstance(Locale.US).get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Truncates toward zero: 3725 seconds gives 62, which secondsToHours turns into 1 and
     * getMinuteOfHour into 2.
     */
    public static int secondsToMinutes(long seconds)
    {

        return (int)(seconds / 60);
    }

    public static int secondsToHours(long seconds)
    {
        return secondsToMinutes(seconds) / 60;
    }

    public static int getMinuteOfHour(long seconds)
    {

        return secondsToMinutes(seconds) % 60;
    }

    /**
     * Zero in both fields falls back to 30 minutes. Otherwise the result is hours*60 + minutes,
     * e.g. (2, 15) gives 135.
     */
    public static long toTotalMinutes(int hours, int minutes)
    {

        long totalMinutes = 0;


        if (hours != 0 && minutes != 0)
        {

            totalMinutes = (hours * 60) + minutes;

        }


        else if (hours != 0)
        {


            totalMinutes = hours * 60;

        }
        else
        {

            if (minutes != 0)
            {

                totalMinutes = minutes;

            }
            else
            {

                totalMinutes = 30;
            }
        }







        return totalMinutes;


    }

    /**
     * Same branches as toTotalMinutes but in seconds, with a different fallback: (0, 0) gives 60,
     * while (1, 30) gives 5400.
     */
    public static long toTotalSeconds(int hours, int minutes)
    {




        long totalSeconds = 0;
        long totalMinutes = 0;
        if (hours != 0 && minutes != 0)
        {

            totalMinutes = (hours * 60) + minutes;
            totalSeconds = totalMinutes * 60;

        }


        else if (hours != 0)
        {


            totalMinutes = hours * 60;
            totalSeconds = totalMinutes * 60;

        }
        else
        {

            if (minutes != 0)
            {

                totalSeconds = minutes * 60;

            }
            else
            {

                totalSeconds = 60;
            }
        }









        return totalSeconds;


    }



    /**
     * Round-trips through the default-locale pattern to normalize the layout. Text that fails to
     * parse comes back unchanged.
     */
    public static String formatDateTime(String dateTime)
    {
        String formattedDateTime = dateTime;

        try {
            Date parsedDate = defaultDateTimeFormat.parse(dateTime);

            formattedDateTime = defaultDateTimeFormat.format(parsedDate);



        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDateTime;


    }


    /**
     * hour runs 0 to 23 and month is 0-based. For (14, 5, 3, 0, 2024), 14 becomes 2 PM and the
     * built text "3 Jan 2024 2:05 PM" parses with its four-digit year taken literally. Formatting
     * then gives "03 Jan 24 02:05 PM".
     */
    public static String formatAlertTime(int hour, int minute, int day, int month, int year) {


        String amPm = "AM";


        // Turns 24-hour into 12-hour: 0 becomes 12 AM, 12 stays 12 PM, and 13 to 23 drop 12 and
        // become PM.
        if (hour > 12) {

            hour = hour - 12;


            amPm = "PM";

        } else if (hour == 0) {
            hour = hour + 12;


        } else if (hour == 12) {
            amPm = "PM";
        }



        String dateTime = " ";

        try {

            String minuteStr = String.valueOf(minute);
            if (minute < 10) {

                minuteStr = "0" + minute;


            }
            dateTime = day + " " + monthNames[month] + " " + year + " " + hour + ":" + minuteStr + " " + amPm;



            // Parsing with the "dd MMM yy" pattern and then formatting normalizes the field
            // layout; the string is built day first to match it.
            dateTime = dateTimeFormat.format(dateTimeFormat.parse(dateTime));




        } catch (Exception e) {

            // A month outside 0 to 11 fails before the text is built and leaves a single space. A
            // parse failure leaves the built text unnormalized.
            e.printStackTrace();
        }

        return dateTime;



    }

    /**
     * Now is formatted and reparsed with the minute-precision pattern, which drops seconds, so
     * both ends are whole minutes: at 10:15:40, a target of 10:20 gives 5. Past times give
     * negative values, and unparseable text gives 0.
     */
    public static int getMinutesUntil(String dateValue) {


        int minutesUntil = 0;

        try {


            Calendar calendar = Calendar.getInstance();


            String dateTime = dateTimeFormat.format(calendar.getTime());
            Date currentTime = dateTimeFormat.parse(dateTime);

            Date checkinTime = dateTimeFormat.parse(dateValue);


            long diff = checkinTime.getTime() - currentTime.getTime();

            minutesUntil = (int) ((diff / 1000) / 60);

        } catch (Exception e) {
        }
        return minutesUntil;


    }


}
