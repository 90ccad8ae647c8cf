package SeldaLor;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * The OFTP Start File header of a virtual file (SFID): its name, date and time, destination,
 * originator and user data. Dates are yyMMdd with time HHmmss in OFTP 1, and yyyyMMdd with time
 * HHmmsscccc in OFTP 2, where cccc counts ten-thousandths of a second.
 */
class FileHeader {
    private final String virtualFileName;
    private final String date;
    private final String time;
    private final String reserved;
    private final String destination;
    private final String originator;
    private final byte[] userData;

    FileHeader(String virtualFileName, String date, String time, String reserved, String destination,
            String originator, byte[] userData) {
        this.virtualFileName = virtualFileName;
        this.date = date;
        this.time = time;
        this.reserved = reserved;
        this.destination = destination;
        this.originator = originator;
        // Null user data is stored as an empty array, so getUserData never returns null.
        this.userData = userData == null ? new byte[0] : userData;
    }

    public String getVirtualFileName() { return virtualFileName; }

    public String getDate() { return date; }

    public String getTime() { return time; }

    public String getReserved() { return reserved; }

    public String getDestination() { return destination; }

    public String getOriginator() { return originator; }

    /**
     * The stored array itself is returned, so a caller's changes to it show here.
     */
    public byte[] getUserData() { return userData; }

    /**
     * Formats an OFTP date and time with a java.time pattern (ISO local date-time when the
     * pattern is empty). A blank date gives "".
     */
    static String formatDateTime(String date, String time, String format) {
        if (date == null || date.trim().isEmpty()) {
            return "";
        }
        String d = date.trim();
        String t = time == null ? "" : time.trim();
        // A six-digit OFTP 1 date gets century 20: yyMMdd becomes 20yyMMdd, so years run 2000 to
        // 2099.
        if (d.length() == 6) {
            d = "20" + d;
        }
        // Short times are padded with zeros: "0708" becomes "070800".
        if (t.length() < 6) {
            t = (t + "000000").substring(0, 6);
        }
        // Any bad digit, out-of-range field or bad pattern becomes ProtocolException 204.
        try {
            // Four digits of ten-thousandths times 100 000 give nanoseconds: 1234 becomes 123 400
            // 000 ns.
            LocalDateTime value = LocalDateTime.of(Integer.parseInt(d.substring(0, 4)),
                    Integer.parseInt(d.substring(4, 6)), Integer.parseInt(d.substring(6, 8)),
                    Integer.parseInt(t.substring(0, 2)), Integer.parseInt(t.substring(2, 4)),
                    Integer.parseInt(t.substring(4, 6)),
                    t.length() >= 10 ? Integer.parseInt(t.substring(6, 10)) * 100_000 : 0);
            DateTimeFormatter f = format == null || format.isEmpty()
                    ? DateTimeFormatter.ISO_LOCAL_DATE_TIME : DateTimeFormatter.ofPattern(format);
            return value.format(f);
        } catch (RuntimeException e) {
            throw new ProtocolException(204, "Invalid virtual file date/time: " + date + " " + time);
        }
    }

    /**
     * Turns an ISO local date-time ("2024-05-06T07:08:09.1234", a space may stand for the T)
     * into the OFTP date and time joined: 12 chars for formats below 2, 18 chars from 2 on.
     */
    static String parseDateTime(String dateTime, int format) {
        LocalDateTime value;
        try {
            value = LocalDateTime.parse(dateTime.trim().replace(' ', 'T'));
        } catch (DateTimeParseException | NullPointerException e) {
            throw new ProtocolException(204, "Invalid date/time: " + dateTime);
        }
        // Dividing by 100 000 truncates to four digits: 123 456 789 ns gives 1234. Formats below 2
        // drop the fraction.
        if (format >= 2) {
            return value.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    + String.format("%04d", value.getNano() / 100_000);
        }
        return value.format(DateTimeFormatter.ofPattern("yyMMddHHmmss"));
    }
}
