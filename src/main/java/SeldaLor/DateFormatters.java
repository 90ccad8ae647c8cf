/*
 * Implements the date functions over attribute text. Each formatter class reads its value, and any
 * date parameter, through the shared read, which tries offset-bearing forms first, then local
 * date-times, then bare dates, and records whether a time and an offset were present. Results are
 * written either with a caller's pattern through format, in US English, or through Parsed.text,
 * which keeps the shape of the input. DATEADD and DATEDIFF unit names go through unit. The
 * file-time functions convert between instants and 100 ns ticks through toFileTime and
 * FILETIME_EPOCH. The helper holds no state beyond constant, immutable formatters.
 */
package SeldaLor;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/**
 * The date formatters and their shared parsing. A date value may be ISO 8601 (with or without a
 * time, fraction and offset), "yyyy-MM-dd HH:mm[:ss]", "MM/dd/yyyy[ HH:mm[:ss]]" or RFC 1123. A
 * value without an offset is local time. Patterns are DateTimeFormatter patterns; without one a
 * result keeps the shape of its input (a date stays a date).
 */
final class DateFormatters {
    /** FILETIME counts 100 ns ticks from 1601-01-01 UTC; this is 1970-01-01 in those ticks. */
    static final long FILETIME_EPOCH = 116444736000000000L;

    /**
     * Tried first so that text carrying an offset or zone keeps it; a match here sets both hasTime
     * and hasZone.
     */
    private static final DateTimeFormatter[] ZONED = {
        DateTimeFormatter.ISO_OFFSET_DATE_TIME, DateTimeFormatter.ISO_ZONED_DATE_TIME, DateTimeFormatter.RFC_1123_DATE_TIME};
    /**
     * Tried after ZONED: the ISO form needs the T separator, the second takes a space with
     * optional seconds and milliseconds, the third takes month/day order with single-digit fields
     * allowed.
     */
    private static final DateTimeFormatter[] LOCAL = {
        DateTimeFormatter.ISO_LOCAL_DATE_TIME,
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss][.SSS]"),
        DateTimeFormatter.ofPattern("M/d/yyyy H:mm[:ss]")};
    /**
     * Last resort: a bare date becomes midnight in the system zone with hasTime false.
     */
    private static final DateTimeFormatter[] DATES = {DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatter.ofPattern("M/d/yyyy")};

    private DateFormatters() {
    }

    /** A parsed date and what its text held. */
    static final class Parsed {
        final ZonedDateTime time;
        /**
         * The flags record what the text held, not what the time has; text() and DateAddFormatter
         * use them to choose the output shape.
         */
        final boolean hasTime;
        final boolean hasZone;

        Parsed(ZonedDateTime time, boolean hasTime, boolean hasZone) {
            this.time = time;
            this.hasTime = hasTime;
            this.hasZone = hasZone;
        }

        /**
         * Keeps the input's flags, so adding a date-based span to a date-only value leaves it
         * date-only.
         */
        Parsed with(ZonedDateTime t) {
            return new Parsed(t, hasTime, hasZone);
        }

        /** The default text of this date: its input's shape. */
        String text() {
            if (!hasTime) {
                return time.format(DateTimeFormatter.ISO_LOCAL_DATE);
            }
            // XXX writes Z for a zero offset and +hh:mm otherwise; seconds are always written, so
            // an input without seconds gains :00 and any fraction is dropped.
            return time.format(DateTimeFormatter.ofPattern(hasZone ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mm:ss"));
        }
    }

    /**
     * The first form that parses wins; a null value becomes empty text, which no form accepts, so
     * it ends in the error below.
     */
    static Parsed read(BaseFunction f, String value) throws InfoException {
        String v = value == null ? "" : value.trim();
        for (DateTimeFormatter fmt : ZONED) {
            try {
                return new Parsed(ZonedDateTime.parse(v, fmt), true, true);
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        for (DateTimeFormatter fmt : LOCAL) {
            try {
                // Local forms get the system default zone so they can later be shifted and
                // compared as instants.
                return new Parsed(LocalDateTime.parse(v, fmt).atZone(ZoneId.systemDefault()), true, false);
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        for (DateTimeFormatter fmt : DATES) {
            try {
                return new Parsed(LocalDate.parse(v, fmt).atStartOfDay(ZoneId.systemDefault()), false, false);
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        throw new InfoException(f.name(), "The value '" + v + "' is not a valid date.");
    }

    static LocalDateTime parse(BaseFunction f, String value) throws InfoException {
        // Returns the wall-clock fields as written: a value with an offset keeps its own day and
        // hour rather than being moved to local time.
        return read(f, value).time.toLocalDateTime();
    }

    static String format(BaseFunction f, ZonedDateTime t, String pattern) throws InfoException {
        try {
            // Locale.US fixes month and day names in English; an unknown pattern letter or a field
            // the value lacks is reported under the function's name.
            return t.format(DateTimeFormatter.ofPattern(pattern, Locale.US));
        } catch (IllegalArgumentException | java.time.DateTimeException e) {
            throw new InfoException(f.name(), "Invalid date pattern '" + pattern + "': " + e.getMessage());
        }
    }

    /** The unit of a DATEADD/DATEDIFF: SQL-style names and abbreviations, singular or plural. */
    static ChronoUnit unit(BaseFunction f, String name) throws InfoException {
        // Example: "Days" lowercases to "days", loses its final s and matches day; "ms" and "ss"
        // are only two letters long, so they keep their s and match their own cases.
        String u = name.trim().toLowerCase(Locale.ROOT);
        if (u.endsWith("s") && u.length() > 2) {
            u = u.substring(0, u.length() - 1);
        }
        switch (u) {
            case "year": case "yyyy": case "yy": return ChronoUnit.YEARS;
            case "month": case "mm": case "m": return ChronoUnit.MONTHS;
            case "week": case "wk": case "ww": return ChronoUnit.WEEKS;
            // Here y means day; a year is only year, yyyy or yy.
            case "day": case "dd": case "d": case "dy": case "y": return ChronoUnit.DAYS;
            case "hour": case "hh": return ChronoUnit.HOURS;
            case "minute": case "mi": case "n": return ChronoUnit.MINUTES;
            case "second": case "ss": case "s": return ChronoUnit.SECONDS;
            case "millisecond": case "ms": return ChronoUnit.MILLIS;
            default: throw new InfoException(f.name(), "Unknown date part '" + name + "'.");
        }
    }

    static long toFileTime(Instant i) {
        // Seconds scale by 10,000,000 and nanoseconds divide by 100, so the Unix epoch gives
        // FILETIME_EPOCH itself and one second plus 150 ns later gives FILETIME_EPOCH +
        // 10,000,001; multiplyExact raises ArithmeticException rather than wrapping when the
        // seconds overflow.
        return FILETIME_EPOCH + Math.multiplyExact(i.getEpochSecond(), 10_000_000L) + i.getNano() / 100;
    }
}

class DateFormatter extends BaseFunction {
    public String getDescription() {
        return info("[pattern]", "Formats the date in the attribute value with the pattern (default yyyy-MM-dd).", "The formatted date.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return DateFormatters.format(this, DateFormatters.read(this, value).time, param(params, 0, "yyyy-MM-dd"));
    }
}

class ToDateFormatter extends BaseFunction {
    public String getDescription() {
        return info("inpattern[, outpattern]", "Reads the attribute value with the input pattern and writes it as a date (ISO 8601 by default).", "The date.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String in = required(params, 0, "inpattern");
        LocalDateTime t;
        try {
            // Quoted literals are removed before looking for hour letters, so a letter inside
            // quotes is not counted; defaulting HOUR_OF_DAY next to a clock-hour and AM/PM field
            // would make the resolved fields conflict.
            DateTimeFormatterBuilder b = new DateTimeFormatterBuilder().appendPattern(in);
            // the hour defaults to 0 only where the pattern has no hour field (hh a, kk and so on)
            if (!in.replaceAll("'[^']*'", "").matches(".*[HhKk].*")) {
                b.parseDefaulting(ChronoField.HOUR_OF_DAY, 0);
            }
            // Minutes and seconds default to 0, so a date-only pattern such as yyyy-MM-dd still
            // yields a LocalDateTime at midnight.
            DateTimeFormatter f = b.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0).toFormatter(Locale.US);
            t = LocalDateTime.parse(text(value).trim(), f);
        } catch (IllegalArgumentException | DateTimeParseException e) {
            // A malformed pattern and a value that does not match both end in this message.
            throw new InfoException(name(), "The value '" + value + "' does not match the pattern '" + in + "'.");
        }
        return DateFormatters.format(this, t.atZone(ZoneId.systemDefault()), param(params, 1, "yyyy-MM-dd'T'HH:mm:ss"));
    }
}

class DateAddFormatter extends BaseFunction {
    public String getDescription() {
        return info("datepart, number[, pattern]", "Adds the number of date parts (year, month, week, day, hour, minute, second, millisecond) to the date.", "The new date.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        ChronoUnit unit = DateFormatters.unit(this, required(params, 0, "datepart"));
        long n = number(required(params, 1, "number")).longValueExact();
        DateFormatters.Parsed d = DateFormatters.read(this, value);
        // ZonedDateTime.plus clamps the day for month and year steps, so the 31st plus one month
        // lands on the last day of a shorter month.
        DateFormatters.Parsed r = d.with(d.time.plus(n, unit));
        // A time unit added to a date-only value gives a result with a time: a date plus 1 hour is
        // written as that date at T01:00:00, without an offset.
        if (unit.isTimeBased() && !d.hasTime) {
            r = new DateFormatters.Parsed(r.time, true, false);
        }
        String pattern = param(params, 2, null);
        return pattern == null ? r.text() : DateFormatters.format(this, r.time, pattern);
    }
}

class DateDiffFormatter extends BaseFunction {
    public String getDescription() {
        return info("datepart, date", "Returns the number of whole date parts from the date parameter to the attribute value.", "The difference.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        ChronoUnit unit = DateFormatters.unit(this, required(params, 0, "datepart"));
        ZonedDateTime other = DateFormatters.read(this, required(params, 1, "date")).time;
        // Counts whole units from the date parameter to the value, truncating toward zero: from
        // 10:00 to 12:30 in hours gives 2, and the reverse order gives -2.
        return Long.toString(unit.between(other, DateFormatters.read(this, value).time));
    }
}

class DayFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns the day of the month of the date.", "The day, 1 to 31.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return Integer.toString(DateFormatters.parse(this, value).getDayOfMonth());
    }
}

class MonthFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns the month of the date.", "The month, 1 to 12.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return Integer.toString(DateFormatters.parse(this, value).getMonthValue());
    }
}

class YearFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns the year of the date.", "The year.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return Integer.toString(DateFormatters.parse(this, value).getYear());
    }
}

class DayOfWeekFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns the name of the day of the week of the date.", "The day name, for example Monday.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        DayOfWeek d = DateFormatters.parse(this, value).getDayOfWeek();
        return d.getDisplayName(TextStyle.FULL, Locale.US);
    }
}

/**
 * Gives the same result and description as DayOfWeekFormatter, under a second function class.
 */
class WeekdayFormatter extends DayOfWeekFormatter {
}

class DayOfYearFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns the day of the year of the date.", "The day, 1 to 366.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return Integer.toString(DateFormatters.parse(this, value).getDayOfYear());
    }
}

class ToMonthFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns the name of the month: of a month number 1 to 12, or of a date.", "The month name, for example January.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String v = text(value).trim();
        Month m;
        // One or two digits are taken as a month number (05 gives May); anything else, three
        // digits included, is read as a date.
        if (v.matches("\\d{1,2}")) {
            int n = Integer.parseInt(v);
            if (n < 1 || n > 12) {
                throw new InfoException(name(), "The month " + v + " is not from 1 to 12.");
            }
            m = Month.of(n);
        } else {
            m = DateFormatters.parse(this, v).getMonth();
        }
        return m.getDisplayName(TextStyle.FULL, Locale.US);
    }
}

class NowFormatter extends BaseFunction {
    public String getDescription() {
        return info("[pattern]", "Returns the current local date and time.", "The current time.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // Uses the system default zone; the default pattern writes no offset.
        return DateFormatters.format(this, ZonedDateTime.now(), param(params, 0, "yyyy-MM-dd'T'HH:mm:ss"));
    }
}

class UtcNowFormatter extends BaseFunction {
    public String getDescription() {
        return info("[pattern]", "Returns the current date and time in UTC.", "The current UTC time.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        return DateFormatters.format(this, ZonedDateTime.now(ZoneOffset.UTC), param(params, 0, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
    }
}

class ToUtcFormatter extends BaseFunction {
    public String getDescription() {
        return info("[pattern]", "Converts the date (local time when it has no offset) to UTC.", "The UTC time.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // Text without an offset was given the system zone by read, so it is shifted from local
        // time; text at 12:00+02:00 becomes 10:00Z.
        ZonedDateTime t = DateFormatters.read(this, value).time.withZoneSameInstant(ZoneOffset.UTC);
        return DateFormatters.format(this, t, param(params, 0, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
    }
}

class FileTimeNowFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Returns the current time as a Windows file time (100 ns ticks since 1601 UTC).", "The file time.");
    }

    public String format(String value, String[] params) {
        return Long.toString(DateFormatters.toFileTime(Instant.now()));
    }
}

class FromFileTimeFormatter extends BaseFunction {
    public String getDescription() {
        return info("[pattern]", "Converts a Windows file time to a UTC date.", "The UTC date.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        long ticks = number(value).longValue() - DateFormatters.FILETIME_EPOCH;
        // floorDiv and floorMod keep the nanoseconds between 0 and 999,999,900 before the Unix
        // epoch: ticks of -1 give second -1 and 999,999,900 ns, which is 100 ns before the epoch.
        Instant i = Instant.ofEpochSecond(Math.floorDiv(ticks, 10_000_000L), Math.floorMod(ticks, 10_000_000L) * 100);
        return DateFormatters.format(this, i.atZone(ZoneOffset.UTC), param(params, 0, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
    }
}

class ToFileTimeFormatter extends BaseFunction {
    public String getDescription() {
        return info("", "Converts the date (local time when it has no offset) to a Windows file time.", "The file time.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // Local text is read in the system zone first, so the same text gives different ticks
        // under different zones.
        return Long.toString(DateFormatters.toFileTime(DateFormatters.read(this, value).time.toInstant()));
    }
}
