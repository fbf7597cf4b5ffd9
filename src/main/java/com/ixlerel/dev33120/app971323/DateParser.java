/*
 * Tries each pattern in order with a new strict US-locale parser and returns the first match, so
 * the order decides which form wins when several could apply.
 */
package com.ixlerel.dev33120.app971323;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds and tags carry: RSS dates (RFC 822, with or without the weekday),
 * ISO 8601 dates and times, and a bare year.
 */
public final class DateParser {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    /** The date the text names, or null when it is empty or in none of the known forms. */
    public static Date parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String format : FORMATS) {
            // A new SimpleDateFormat for each try, since that class is not thread-safe and parse
            // is static.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict mode rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            parser.setLenient(false);
            try {
                // parse(String) may match only a prefix, so "2020-05-01T10:00" fails the T
                // patterns and then "yyyy-MM-dd" returns midnight of that day; patterns without a
                // zone use the default time zone.
                return parser.parse(value);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
