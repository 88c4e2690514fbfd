/*
 * Static helpers for three jobs: converting between epoch milliseconds and fixed-position
 * date-time strings chosen by integer format codes, AES/CBC/PKCS5Padding encryption and
 * decryption, and lenient parsing and joining of numbers, booleans and comma lists. parseDateTime
 * reads the same layouts formatDateTime writes for each code, and timeToMillis and dateToMillis
 * chain the two to keep only the time or only the date. Calendar work goes through toEpochMillis
 * and toDateFields, using UTC or the device's default zone by the utc flag. Bad input mostly
 * yields a fallback value instead of an exception, with warnings logged only when
 * LogConfig.verbose is set.
 */
package app.ui;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DsConverter {

    /**
     * Maps a two-digit month string to its English three-letter abbreviation for the MMM token in
     * formatWithPattern; anything else, such as "1" or "13", comes back unchanged.
     */
    private static String monthAbbrev(String month) {
        switch (month) {
            case "01":
                return "Jan";
            case "02":
                return "Feb";
            case "03":
                return "Mar";
            case "04":
                return "Apr";
            case "05":
                return "May";
            case "06":
                return "Jun";
            case "07":
                return "Jul";
            case "08":
                return "Aug";
            case "09":
                return "Sep";
            case "10":
                return "Oct";
            case "11":
                return "Nov";
            case "12":
                return "Dec";
            default:
                return month;
        }
    }

    /**
     * Builds epoch milliseconds from a 1-based month and a 24-hour clock, in UTC or the device's
     * default zone. Calendar is lenient by default, so out-of-range fields roll over: month 13 of
     * 2023 gives January 2024, and hour 25 gives 01:00 on the next day.
     */
    public static long toEpochMillis(boolean utc, int year, int month, int day, int hour, int min, int seconds) {
        Calendar cal;
        if (utc) {
            cal = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        } else {
            cal = Calendar.getInstance(Locale.getDefault());
        }

        // Starting from the epoch zeroes the millisecond field, which set() below leaves alone;
        // otherwise the current time's milliseconds would leak into the result.
        cal.setTimeInMillis(0);
        // Calendar months are 0-based, so month 3 (March) is stored as 2.
        cal.set(year, (month - 1), day, hour, min, seconds);
        long millis = cal.getTimeInMillis();

        // Drops any sub-second remainder; Java's % keeps the sign, so for times before 1970 this
        // moves toward zero, e.g. -1500 becomes -1000.
        return millis - (millis % 1000);
    }

    /**
     * Reads the fields of a date-time string at fixed character positions for the given format
     * code and converts them with toEpochMillis. Separators are never checked, so "2024/03/05"
     * parses under 47648 just like "2024-03-05". A null string or an unknown code returns 0;
     * time-only codes keep the date 1970-01-01, and 47632 keeps the year 1970.
     */
    public static long parseDateTime(boolean utc, String data, int format) {
        if (data == null) {
            //noinspection CallToPrintStackTrace,ThrowableInstanceNeverThrown
            new Exception("Failed to convert date-time to ms. No dateTime.")
                    .printStackTrace();
            return 0L;
        }

        int year = 1970;
        int month = 1;
        int day = 1;
        int hour = 0;
        int min = 0;
        int sec = 0;

        // Fields parsed before a failure keep their values, the rest keep the defaults.
        try {
            // Longer formats fall through into shorter ones that share leading positions. For
            // 47650 and "2024-03-05 14:07:09": sec=9 from positions 17-19, then hour=14 and min=7,
            // then year=2024, month=3, day=5.
            switch (format) {
                case 47650: // yyyy-MM-dd hh:mm:ss
                    // Seconds are read first, so a string too short for them, like "2024-03-05
                    // 14:07" under 47650, throws here and every field stays at its default, giving
                    // 1970-01-01 00:00:00.
                    sec = Integer.parseInt(data.substring(17, 19));
                    // falls through
                case 47649: // yyyy-MM-dd hh:mm
                    hour = Integer.parseInt(data.substring(11, 13));
                    min = Integer.parseInt(data.substring(14, 16));
                    // falls through
                case 47648: // yyyy-MM-dd
                    year = Integer.parseInt(data.substring(0, 4));
                    month = Integer.parseInt(data.substring(5, 7));
                    day = Integer.parseInt(data.substring(8, 10));
                    break;
                case 47617: // hh:mm:ss
                    sec = Integer.parseInt(data.substring(6, 8));
                    // falls through
                case 47616: // hh:mm
                    hour = Integer.parseInt(data.substring(0, 2));
                    min = Integer.parseInt(data.substring(3, 5));
                    break;
                case 47651: // yyyyMMddhhmmss
                    year = Integer.parseInt(data.substring(0, 4));
                    month = Integer.parseInt(data.substring(4, 6));
                    day = Integer.parseInt(data.substring(6, 8));
                    hour = Integer.parseInt(data.substring(8, 10));
                    min = Integer.parseInt(data.substring(10, 12));
                    sec = Integer.parseInt(data.substring(12, 14));
                    break;
                case 47632: // MM-dd
                    month = Integer.parseInt(data.substring(0, 2));
                    day = Integer.parseInt(data.substring(3, 5));
                    break;
                default:
                    // Unknown codes return 0 at once, with no logging and no call to
                    // toEpochMillis.
                    return 0L;
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            if (LogConfig.verbose) {
                Log.e("DS_Convert", "Invalid data: " + data + " (" + format + ")");
            }
        }

        return toEpochMillis(utc, year, month, day, hour, min, sec);
    }

    /**
     * Decrypts with AES in CBC mode and PKCS5 padding; the key must be 16, 24 or 32 bytes and the
     * IV 16 bytes. Any failure inside the try, such as an unsupported key length or bad padding,
     * is printed and yields null.
     */
    public static byte[] aesDecrypt(byte[] iv, byte[] key, byte[] data) {
        // A null iv or a null or empty key throws in these constructors, outside the try, so that
        // exception reaches the caller instead of becoming null.
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            return c.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Encrypts with AES/CBC/PKCS5Padding; padding always adds 1 to 16 bytes, so 20 bytes of input
     * give 32 and 16 bytes also give 32. Decryption needs the same key and IV; failures inside the
     * try print and return null.
     */
    public static byte[] aesEncrypt(byte[] iv, byte[] key, byte[] data) {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

            return c.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Joins the list with commas through arrayToString, e.g. [1, 2, 3] gives "1,2,3"; null or
     * empty gives an empty string.
     */
    public static String listToString(List<Integer> list) {
        if (list == null || list.isEmpty()) {
            if (LogConfig.verbose) {
                Log.w("DS_Convert", "Failed to convert integer array to string. No list.");
            }
            return "";
        }
        return arrayToString(list.toArray(new Integer[list.size()]));
    }

    /**
     * Turns a format code into a token pattern and renders it with formatWithPattern. The patterns
     * are the layouts parseDateTime reads for each code, so a formatted string parses back. Code
     * 47650 and every unknown code fall to the default full pattern.
     */
    public static String formatDateTime(boolean utc, long ms, int format) {
        String dateTimeFormat;
        switch (format) {
            default:
                // hh here becomes the 24-hour value, since formatWithPattern fills it from
                // HOUR_OF_DAY rather than following SimpleDateFormat rules.
                dateTimeFormat = "yyyy-MM-dd hh:mm:ss";
                break;
            case 47648:
                dateTimeFormat = "yyyy-MM-dd";
                break;
            case 47649:
                dateTimeFormat = "yyyy-MM-dd hh:mm";
                break;
            case 47617:
                dateTimeFormat = "hh:mm:ss";
                break;
            case 47616:
                dateTimeFormat = "hh:mm";
                break;
            case 47651:
                dateTimeFormat = "yyyyMMddhhmmss";
                break;
            case 47632:
                dateTimeFormat = "MM-dd";
                break;
        }

        return formatWithPattern(utc, ms, dateTimeFormat);
    }

    /**
     * Fills tokens by plain text replacement: yyyy, MMM, MM, dd, hh (24-hour), mm and ss; other
     * characters pass through. For 2024-03-05 14:07:09, "dd MMM yyyy hh:mm" gives "05 Mar 2024
     * 14:07". A null or empty pattern prints a stack trace and returns an empty string.
     */
    public static String formatWithPattern(boolean utc, long ms, String dateTimeFormat) {
        if (dateTimeFormat == null || dateTimeFormat.isEmpty()) {
            //noinspection CallToPrintStackTrace,ThrowableInstanceNeverThrown
            new Exception("Failed to convert ms to date-time. No format.")
                    .printStackTrace();
            return "";
        }

        int[] fields = toDateFields(utc, ms);

        // A fixed locale makes the zero-padded digits independent of the device locale.
        String y = String.format(Locale.KOREA, "%04d", fields[0]);
        String m = String.format(Locale.KOREA, "%02d", fields[1]);
        String d = String.format(Locale.KOREA, "%02d", fields[2]);
        String hh = String.format(Locale.KOREA, "%02d", fields[3]);
        String mm = String.format(Locale.KOREA, "%02d", fields[4]);
        String ss = String.format(Locale.KOREA, "%02d", fields[5]);
        String MMM = monthAbbrev(m);

        // MMM must be replaced before MM, or "MMM" would turn into the month digits followed by a
        // stray "M". Replacement is case-sensitive, so MM (month) and mm (minute) don't collide.
        return dateTimeFormat
                .replace("yyyy", y)
                .replace("MMM", MMM)
                .replace("MM", m)
                .replace("dd", d)
                .replace("hh", hh)
                .replace("mm", mm)
                .replace("ss", ss);
    }

    /**
     * @return 0=yyyy, 1=M, 2=d, 3=h, 4=m, 5=s, 6=ms
     */
    public static int[] toDateFields(boolean utc, long milliseconds) {
        // Splits epoch milliseconds into calendar fields in UTC or the device's default zone; 0 in
        // UTC gives {1970, 1, 1, 0, 0, 0, 0}.
        Calendar cal;
        if (utc) {
            cal = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        } else {
            cal = Calendar.getInstance(Locale.getDefault());
        }

        cal.setTimeInMillis(milliseconds);

        int[] dateFields = new int[7];
        dateFields[0] = cal.get(Calendar.YEAR);
        // Adding 1 to the 0-based Calendar month gives 1 for January, matching toEpochMillis and
        // the MM token.
        dateFields[1] = (cal.get(Calendar.MONTH) + 1);
        dateFields[2] = cal.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY runs 0-23, so afternoon hours stay above 12.
        dateFields[3] = cal.get(Calendar.HOUR_OF_DAY);
        dateFields[4] = cal.get(Calendar.MINUTE);
        dateFields[5] = cal.get(Calendar.SECOND);
        dateFields[6] = cal.get(Calendar.MILLISECOND);

        return dateFields;
    }

    /**
     * Keeps only the time of day, with milliseconds dropped, moved onto 1970-01-01 in the same
     * zone. In UTC, 14:07:09.500 on any date gives 50829000 (14*3600 + 7*60 + 9 seconds).
     */
    public static long timeToMillis(boolean utc, long ms) {
        String dateTime = formatDateTime(utc, ms, 47617);
        return parseDateTime(utc, dateTime, 47617);
    }

    /**
     * Keeps only the date: the result is midnight at the start of the same day in the chosen zone,
     * e.g. 2024-03-05 14:07 becomes 2024-03-05 00:00:00.
     */
    public static long dateToMillis(boolean utc, long ms) {
        String dateTime = formatDateTime(utc, ms, 47648);
        return parseDateTime(utc, dateTime, 47648);
    }

    /**
     * Time of day on 1970-01-01 as epoch milliseconds; in UTC, 1, 30, 0 gives 5400000. Leniency
     * lets hours past 23 spill into later days.
     */
    public static long timeOfDayMillis(boolean utc, int hours, int minutes, int seconds) {
        return toEpochMillis(utc, 1970, 1, 1, hours, minutes, seconds);
    }

    public static boolean parseBoolean(String data) {
        return parseBoolean(data, false);
    }

    /**
     * Accepts "true" and "false" in any case after trimming; anything else goes through parseInt
     * with default 0 and counts as true when non-zero. So "1" and " -3 " are true, "yes" strips to
     * no digits and is false, and "abc1" is true because its letters are discarded. Null, empty or
     * blank strings give defaultValue.
     */
    public static boolean parseBoolean(String data, boolean defaultValue) {
        if (data == null || data.isEmpty()) {
            if (LogConfig.verbose) {
                Log.w("DS_Convert", "Failed to convert boolean. No value.");
            }
            return defaultValue;
        }

        data = data.trim();

        if (data.length() < 1) {
            return defaultValue;
        }
        if (data.equalsIgnoreCase("true")) {
            return true;
        }
        if (data.equalsIgnoreCase("false")) {
            return false;
        }

        int i = parseInt(data, 0);
        return (i != 0);
    }

    public static List<Integer> parseIntList(String data) {
        return parseIntList(data, ",");
    }

    /**
     * Splits on a regular expression, not a literal, so separators such as "." or "|" need
     * escaping. Blank pieces are skipped, but a piece without digits becomes 0: "1, 2,,x3, y"
     * gives [1, 2, 3, 0]. Null or empty data or regex gives an empty list.
     */
    public static List<Integer> parseIntList(String data, String regex) {
        List<Integer> list = new ArrayList<>();

        if (data == null || data.isEmpty()) {
            if (LogConfig.verbose) {
                Log.w("DS_Convert", "Failed to convert string to integer array. No value.");
            }
            return list;
        }

        if (regex == null || regex.isEmpty()) {
            if (LogConfig.verbose) {
                Log.w("DS_Convert", "Failed to convert string to integer array. No regex.");
            }
            return list;
        }

        data = data.trim();
        String[] array = data.split(regex);

        for (String target : array) {
            if (target == null) {
                continue;
            }

            target = target.trim();
            if (target.length() <= 0) {
                continue;
            }

            int element = parseInt(target, 0);
            list.add(element);
        }

        return list;
    }

    public static int parseInt(String data) {
        // The default -1 can't be told apart from a parsed "-1".
        return parseInt(data, -1);
    }

    /**
     * Removes every character other than digits and '-', then parses what remains, so " $1,234 "
     * gives 1234. A leftover that is not a valid integer, such as "12-3", "-" or a value beyond
     * int range, prints a stack trace and returns defaultValue.
     */
    public static int parseInt(String data, int defaultValue) {
        if (data == null || data.isEmpty()) {
            if (LogConfig.verbose) {
                Log.w("DS_Convert", "Failed to convert integer. No value.");
            }
            return defaultValue;
        }

        data = data.trim();
        data = data.replaceAll("[^0-9-]", "");

        if (data.length() < 1) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(data);
        } catch (NumberFormatException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }

        return defaultValue;
    }

    public static long parseLong(String data) {
        return parseLong(data, -1L);
    }

    /**
     * Same cleaning as parseInt but over the long range; "12,345,678,901" gives 12345678901, and
     * anything that still fails to parse yields defaultValue.
     */
    public static long parseLong(String data, long defaultValue) {
        if (data == null || data.isEmpty()) {
            if (LogConfig.verbose) {
                Log.w("DS_Convert", "Failed to convert long. No value.");
            }
            return defaultValue;
        }

        data = data.trim();
        data = data.replaceAll("[^0-9-]", "");

        if (data.length() < 1) {
            return defaultValue;
        }

        try {
            return Long.parseLong(data);
        } catch (NumberFormatException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Joins with commas and no spaces; a null element is written as "null", so [1, null, 3] gives
     * "1,null,3". Null or empty input gives an empty string.
     */
    public static String arrayToString(Integer... intArray) {
        if (intArray == null || intArray.length < 1) {
            if (LogConfig.verbose) {
                Log.w("DS_Convert", "Failed to convert integer array to string. No list.");
            }
            return "";
        }

        StringBuilder resultBuffer = new StringBuilder();

        for (Integer i : intArray) {
            if (resultBuffer.length() > 0) {
                resultBuffer.append(",");
            }
            resultBuffer.append(i);
        }

        return resultBuffer.toString();
    }
}
