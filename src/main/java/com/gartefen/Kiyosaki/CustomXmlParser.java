/*
 * Turns a feed's RFC 822 date text into a Date: one pattern match, table lookups for month and
 * zone, a GMT calendar, then a shift by the zone offset. Text that does not match, names an
 * unknown zone or holds an impossible field gives null.
 */
package com.gartefen.Kiyosaki;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dates that podcast feeds write.
 */
public class CustomXmlParser {

    // [day name,] d MMM yy[yy] HH:mm[:ss] zone
    private static final Pattern RFC822 = Pattern.compile(
            "(?:[A-Za-z]{3},\\s*)?(\\d{1,2})\\s+([A-Za-z]{3})\\s+(\\d{2}|\\d{4})\\s+(\\d{2}):(\\d{2})(?::(\\d{2}))?\\s+([+-]\\d{4}|[A-Za-z]{1,3})");
    /**
     * Each month takes three letters, so indexOf gives 0, 3, up to 33, and dividing by 3 gives the
     * zero-based month Calendar expects.
     */
    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";
    private static final String[] ZONES = { "UT", "GMT", "Z", "EST", "EDT", "CST", "CDT", "MST", "MDT", "PST", "PDT" };
    private static final int[] ZONE_HOURS = { 0, 0, 0, -5, -4, -6, -5, -7, -6, -8, -7 };

    /* Summary Parse an RFC 822 date such as "Tue, 15 Dec 2026 10:00:00 +0000"; null for other text */
    static Date parseDate(final String text) {
        if (text == null) {
            return null;
        }
        final Matcher m = RFC822.matcher(text.trim());
        final int month = m.matches() ? MONTHS.indexOf(m.group(2).toLowerCase(Locale.US)) : -1;
        // An index off a three-letter boundary, such as "anf" found at 1, is a false match across
        // two names.
        if (month < 0 || month % 3 != 0) {
            return null;
        }
        int year = Integer.parseInt(m.group(3));
        if (m.group(3).length() == 2) {
            // Two-digit years pivot at 50: "26" becomes 2026, "97" becomes 1997.
            year += year < 50 ? 2000 : 1900;
        }
        final String zone = m.group(7);
        int offsetMinutes;
        if (zone.charAt(0) == '+' || zone.charAt(0) == '-') {
            final int hhmm = Integer.parseInt(zone.substring(1));
            // "+0530" gives 530, so 5 * 60 + 30 = 330 minutes.
            offsetMinutes = (hhmm / 100) * 60 + hhmm % 100;
            if (zone.charAt(0) == '-') {
                offsetMinutes = -offsetMinutes;
            }
        } else {
            final int i = Arrays.asList(ZONES).indexOf(zone.toUpperCase(Locale.US));
            if (i < 0) {
                return null;
            }
            offsetMinutes = ZONE_HOURS[i] * 60;
        }
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(year, month / 3, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        try {
            // The fields were set as GMT, so subtracting the offset gives UTC: 10:00 +0200 becomes
            // 08:00 UTC.
            return new Date(calendar.getTimeInMillis() - offsetMinutes * 60000L);
        } catch (IllegalArgumentException e) {
            // a field out of range, such as 31 Feb or 25:00
            return null;
        }
    }
}
