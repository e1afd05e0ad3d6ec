package io.belriza;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats of the backend's JSON: dates are ISO 8601 with milliseconds and zone.
 */
class Formatter {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
    }
}
