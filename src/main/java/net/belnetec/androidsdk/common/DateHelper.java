/*
 * Converts between Date and the text dates exchanged with the server. Parsing first tries the UTC
 * output pattern on the raw text, then normalizes the text with prepareInputDate and tries each
 * input pattern in array order until one succeeds. The lenient entry point returns the epoch (new
 * Date(0)) on null, empty, "null" or unparsable text, while the Unsafe variant throws
 * ParseException instead. Each SimpleDateFormat is a shared static instance and is locked while in
 * use, since SimpleDateFormat is not thread-safe.
 */
package net.belnetec.androidsdk.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateHelper {

    /**
     * The patterns have no colons because prepareInputDate strips them first. Order matters
     * because DateFormat.parse(String) can succeed on a matching prefix: if "yyyy-MM-dd" came
     * first, it would accept "2020-01-02T101010" and drop the time, so longer patterns come
     * earlier.
     */
    private static final DateFormat[] InFormats = new DateFormat[] {
            createFormat("yyyy-MM-dd'T'HHmmss.SSSZ"),
            createFormat("yyyy-MM-dd'T'HHmmss.SSS'Z'", "UTC"),
            createFormat("yyyy-MM-dd'T'HHmmss.SSS"),
            createFormat("yyyy-MM-dd'T'HHmmssZ"),
            createFormat("yyyy-MM-dd'T'HHmmss'Z'", "UTC"),
            createFormat("yyyy-MM-dd'T'HHmmss"),
            createFormat("yyyy-MM-dd"),
            createFormat("yyyyMMdd'T'HHmmss.SSSZ"),
            createFormat("yyyyMMdd'T'HHmmss.SSS'Z'", "UTC"),
            createFormat("yyyyMMdd'T'HHmmss.SSS"),
            createFormat("yyyyMMdd'T'HHmmssZ"),
            createFormat("yyyyMMdd'T'HHmmss'Z'", "UTC"),
            createFormat("yyyyMMdd'T'HHmmss"),
            createFormat("yyyyMMdd")
    };

    /**
     * The output form is UTC with milliseconds and a literal Z. dateFromString tries it first, so
     * text this class produced parses back before any normalization.
     */
    private static final DateFormat OutFormat = createFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");

    public static Date dateFromString(String value) {
        // The text "null" is treated like a missing value and gives the epoch.
        if ((value == null) || (value.length() <= 0) || value.equals("null")) {
            return new Date(0);
        }

        synchronized (OutFormat) {
            try {
                Date date = OutFormat.parse(value);
                if (date != null) {
                    return date;
                }
            }
            catch (ParseException ignored) {
            }
        }

        // Stripping colons here is why the later patterns contain none, such as "HHmmss".
        value = prepareInputDate(value);
        for (int i = 0; i < InFormats.length; i++) {
            DateFormat format = InFormats[i];
            synchronized (format) {
                try {
                    Date date = format.parse(value);
                    if (date != null) {
                        return date;
                    }
                }
                catch (ParseException ignored) {
                }
            }
        }

        // All methods failed
        Log.e("Can't parse date from '" + value + "'\n" + Log.getStackTrace());
        return new Date(0);
    }

    public static Date dateFromStringUnsafe(String value) throws ParseException {
        if ((value == null) || (value.length() <= 0) || value.equals("null")) {
            throw new ParseException("Can't parse date from '" + value + "'", 0);
        }

        synchronized (OutFormat) {
            try {
                Date date = OutFormat.parse(value);
                if (date != null) {
                    return date;
                }
            }
            catch (ParseException ignored) {
            }
        }

        value = prepareInputDate(value);
        for (int i = 0; i < InFormats.length; i++) {
            DateFormat format = InFormats[i];
            synchronized (format) {
                try {
                    Date date = format.parse(value);
                    if (date != null) {
                        return date;
                    }
                }
                catch (ParseException ignored) {
                }
            }
        }

        // All methods failed
        throw new ParseException("Can't parse date from '" + value + "'", 0);
    }

    public static String stringFromDate(Date value) {
        if (value != null) {
            synchronized (OutFormat) {
                return OutFormat.format(value);
            }
        }

        return null;
    }

    private static DateFormat createFormat(String pattern) {
        return createFormat(pattern, null);
    }

    private static DateFormat createFormat(String pattern, String tzName) {
        DateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);

        if (tzName != null) {
            format.setTimeZone(TimeZone.getTimeZone(tzName));
        }

        return format;
    }

    private static String prepareInputDate(String source) {
        int pos = source.lastIndexOf('T');
        if (pos != -1) {
            String date = source.replace(":", "");

            // A two-digit offset is widened to four digits. For example, "2020-01-02T10:10:10+03"
            // becomes "2020-01-02T101010+03", where '+' sits 3 characters from the end, so "00" is
            // appended to give "+0300", which the Z patterns accept.
            int tz = date.lastIndexOf('+');
            // Without '+', the last '-' is used. In "2020-01-02T101010" that is the date hyphen at
            // index 7, with 17 - 7 = 10 characters after it, so nothing is appended.
            tz = (tz != -1) ? tz : date.lastIndexOf('-');

            if ((tz != -1) && (date.length() - tz) < 4) {
                date += "00";
            }

            // Text with no 'T', such as a plain date, is returned unchanged.
            source = date;
        }

        return source;
    }
}
