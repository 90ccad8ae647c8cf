package SeldaLor;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A point in time with the zone it is written in. Patterns are those of SimpleDateFormat, plus the
 * .NET "fff" (milliseconds) and "zzz" (offset as +hh:mm).
 */
public class Calendar {
    /** The patterns parseDate tries, in order. */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "M/d/yyyy h:mm:ss a", "M/d/yyyy H:mm:ss", "M/d/yyyy h:mm a",
        "M/d/yyyy", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"};

    private long millis;
    /** 0 for a date and time, 1 for a date only, 2 for a time only. */
    private int kind;
    private final TimeZone zone;

    public Calendar(long millis, TimeZone zone) {
        this.millis = millis;
        // A null zone means the JVM default zone at construction time.
        this.zone = zone == null ? TimeZone.getDefault() : zone;
    }

    private static String toJavaPattern(String pattern) {
        // Only the .NET tokens are rewritten: "HH:mm:ss.fff zzz" becomes "HH:mm:ss.SSS XXX".
        return pattern.replace("fff", "SSS").replace("zzz", "XXX");
    }

    /** Parses a date in one of the usual forms (see parseDate) or /Date(ms)/, as local time unless it gives a zone. */
    public static Calendar parse(String text) throws InfoException {
        // Null reads as empty text, which no pattern fits, so the parse below throws.
        String t = text == null ? "" : text.trim();
        // a time of day alone (kind 2)
        for (String p : new String[] {"HH:mm:ss.SSS", "HH:mm:ss", "HH:mm"}) {
            // Time-of-day patterns are tried first. A bare time parses onto the epoch day
            // (1970-01-01) in the default zone.
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(t, pos);
            // The whole text must be consumed, because SimpleDateFormat.parse stops at the first
            // character it cannot read, so "12:30 x" would otherwise match "HH:mm".
            if (d != null && pos.getIndex() == t.length()) {
                Calendar c = new Calendar(d.getTime(), f.getTimeZone());
                c.kind = 2;
                return c;
            }
        }
        Calendar c = parse(text, false);
        // Text of at most 10 characters (yyyy-MM-dd, M/d/yyyy) is marked as a date only. The
        // /Date(ms)/ form is exempt.
        if (t.length() <= 10 && !t.startsWith("/Date(")) {
            c.kind = 1;
        }
        return c;
    }

    /** Parses the whole text with the pattern, in the local zone unless the text gives one. */
    public static Calendar parse(String text, String pattern) throws InfoException {
        SimpleDateFormat f = new SimpleDateFormat(toJavaPattern(pattern), Locale.US);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = text == null ? null : f.parse(text.trim(), pos);
        // The null check comes first, so text.trim() is reached only for non-null text.
        if (d == null || pos.getIndex() != text.trim().length()) {
            throw new InfoException("SharePointException", "The date '" + text + "' does not match the format " + pattern + ".");
        }
        return new Calendar(d.getTime(), f.getTimeZone());
    }

    /**
     * Parses a date in one of the usual ISO or SharePoint forms. A text without a zone is taken
     * as UTC when utc is set, else as local time; with lenient, a text that fits no form gives
     * the current time instead of an error.
     */
    public static Calendar parseDate(String text, boolean utc, boolean lenient) throws InfoException {
        String t = text == null ? "" : text.trim();
        // A trailing Z becomes "+00:00" so the XXX patterns can read it. It also makes the
        // zone-less patterns use UTC.
        if (t.endsWith("Z")) {
            t = t.substring(0, t.length() - 1) + "+00:00";
            utc = true;
        }
        // Strict parsing with a whole-text match rejects out-of-range fields such as month 13. The
        // first pattern that fits wins.
        for (String p : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setLenient(false);
            if (utc) {
                // This affects only texts without an offset. A parsed offset still fixes the
                // instant.
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(t, pos);
            if (d != null && pos.getIndex() == t.length()) {
                return new Calendar(d.getTime(), f.getTimeZone());
            }
        }
        if (lenient) {
            // With lenient, unreadable or null text yields the current time.
            return now();
        }
        throw new InfoException("SharePointException", "'" + text + "' is not a date.");
    }

    public static Calendar now() {
        return new Calendar(System.currentTimeMillis(), TimeZone.getDefault());
    }

    public Calendar toUtc() {
        // Same instant; only the zone used for fields and formatting changes.
        return new Calendar(millis, TimeZone.getTimeZone("UTC"));
    }

    public long getTime() {
        return millis;
    }

    public TimeZone getZone() {
        return zone;
    }

    public String format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(toJavaPattern(pattern), Locale.US);
        f.setTimeZone(zone);
        return f.format(new Date(millis));
    }

    public String toString() {
        // ISO form with milliseconds and offset, ending like 10:15:30.250+02:00.
        return format("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
    }

    public Calendar(long millis) {
        this(millis, null);
    }

    /** A local date and time; the month counts from 1. */
    public Calendar(int year, int month, int day, int hour, int minute, int second) {
        // GregorianCalendar months count from 0, hence month - 1. The fields are taken in the
        // default zone.
        this(new java.util.GregorianCalendar(year, month - 1, day, hour, minute, second).getTimeInMillis(), null);
    }

    private java.util.Calendar fields() {
        // Fields are computed afresh in this object's zone on each call, so a UTC copy can report
        // a different hour or day.
        java.util.Calendar c = java.util.Calendar.getInstance(zone, Locale.US);
        c.setTimeInMillis(millis);
        return c;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getYear() {
        return fields().get(java.util.Calendar.YEAR);
    }

    /** The month, from 1. */
    public int getMonth() {
        return fields().get(java.util.Calendar.MONTH) + 1;
    }

    public int getDay() {
        return fields().get(java.util.Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return fields().get(java.util.Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return fields().get(java.util.Calendar.MINUTE);
    }

    public int getSecond() {
        return fields().get(java.util.Calendar.SECOND);
    }

    public int getMillisecond() {
        return fields().get(java.util.Calendar.MILLISECOND);
    }

    /** The day of the week, from 0 for Sunday to 6 for Saturday. */
    public int getDayOfWeek() {
        // java.util.Calendar numbers the days 1 (Sunday) to 7 (Saturday).
        return fields().get(java.util.Calendar.DAY_OF_WEEK) - 1;
    }

    public void addYears(int years) {
        java.util.Calendar c = fields();
        c.add(java.util.Calendar.YEAR, years);
        // Field arithmetic: adding one year to February 29 gives February 28.
        millis = c.getTimeInMillis();
    }

    public void addDays(int days) {
        java.util.Calendar c = fields();
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        // The wall-clock time is kept across a daylight-saving change in the zone, so one day may
        // add 23 or 25 hours.
        millis = c.getTimeInMillis();
    }

    /** Formats in the named zone (e.g. "UTC", "America/New_York"); the own zone when it is empty. */
    public String format(String pattern, String timeZone) {
        if (timeZone == null || timeZone.trim().length() == 0) {
            return format(pattern);
        }
        // An unknown zone id gives GMT from TimeZone.getTimeZone, not an error.
        return new Calendar(millis, TimeZone.getTimeZone(timeZone.trim())).format(pattern);
    }

    /** Parses the whole text with the pattern. */
    public static Calendar parseWithFormat(String text, String pattern) throws InfoException {
        return parse(text, pattern);
    }

    /** The current time in the local zone; parse gives the time of a text. */
    public Calendar() {
        this(System.currentTimeMillis(), TimeZone.getDefault());
    }

    public static Calendar create() {
        return new Calendar();
    }

    /**
     * The time of the text; with dateOnly, only its date part (yyyy-MM-dd or M/d/yyyy) is read
     * and the time is midnight UTC.
     */
    public static Calendar parse(String text, boolean dateOnly) throws InfoException {
        String t = text == null ? "" : text.trim();
        if (t.startsWith("/Date(") && t.endsWith(")/")) {
            String n = t.substring(6, t.length() - 2);
            // An offset after the millis ("/Date(1000+0100)/") is cut off and ignored. sign > 0
            // keeps a leading minus as the number's sign.
            int sign = Math.max(n.lastIndexOf('+'), n.lastIndexOf('-'));
            // Non-numeric content throws NumberFormatException, not InfoException.
            return new Calendar(Long.parseLong(sign > 0 ? n.substring(0, sign) : n), TimeZone.getTimeZone("UTC"));
        }
        if (dateOnly) {
            // The text is cut at the first 'T' or space after position 0 and parsed as UTC, giving
            // midnight UTC of that date.
            int end = t.indexOf('T') > 0 ? t.indexOf('T') : t.indexOf(' ') > 0 ? t.indexOf(' ') : t.length();
            return parseDate(t.substring(0, end), true, false);
        }
        return parseDate(t, false, false);
    }

    public long getMillis() {
        return millis;
    }

    public long getUnixTimeMillis() {
        return millis;
    }

    public long getUnixTime() {
        // Integer division truncates toward zero: -1500 ms gives -1, not -2.
        return millis / 1000;
    }

    /**
     * Formats with the pattern; with unspecifiedOffset the zone offset is left out (the "zzz"
     * token and a trailing 'Z' or offset are dropped).
     */
    public String formatWithOffset(String pattern, boolean unspecifiedOffset) {
        if (!unspecifiedOffset) {
            return format(pattern);
        }
        // A quoted 'Z' literal is also dropped, so "yyyy-MM-dd'T'HH:mm:ss'Z'" prints without the
        // Z.
        return format(pattern.replace("zzz", "").replace("XXX", "").replace("'Z'", ""));
    }

    /**
     * Formats for a service whose dates are in a long-date style: longDatePattern (a
     * SimpleDateFormat pattern, in the locale) when given, else pattern; in UTC when utc is set,
     * and without the offset when unspecifiedOffset is set.
     */
    public String formatLongDate(String pattern, boolean unspecifiedOffset, boolean utc, Locale locale, String longDatePattern) {
        Calendar c = utc ? toUtc() : this;
        String p = PlatformUtil.isEmpty(longDatePattern) ? pattern : longDatePattern;
        if (unspecifiedOffset) {
            // Unlike formatWithOffset, a quoted 'Z' literal is kept here.
            p = p.replace("zzz", "").replace("XXX", "");
        }
        // A null locale falls back to Locale.US.
        SimpleDateFormat f = new SimpleDateFormat(toJavaPattern(p), locale == null ? Locale.US : locale);
        f.setTimeZone(c.zone);
        return f.format(new Date(millis));
    }
}
