package SeldaLor;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;

/**
 * The log file in use under a rotation scheme: 0 keeps the name as given; 1 (daily), 2 (weekly)
 * and 3 (monthly) put the current period before the extension, e.g. daemon.log becomes
 * daemon_20240131.log, daemon_2024W05.log or daemon_202401.log. A null or empty name stays null
 * (the log goes to the console).
 */
public class LogFilePaths {
  public static String resolve(String file, int scheme) {
    return resolve(file, scheme, LocalDate.now());
  }

  static String resolve(String file, int scheme, LocalDate day) {
    if (PlatformUtil.isNullOrEmpty(file)) {
      return null;
    }
    String period;
    switch (scheme) {
      case 1: period = day.format(DateTimeFormatter.BASIC_ISO_DATE); break;
      // This uses the ISO week-based year, so 2024-12-30 gives 2025W01 rather than 2024W01.
      case 2: period = String.format("%04dW%02d", day.get(IsoFields.WEEK_BASED_YEAR), day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)); break;
      case 3: period = String.format("%04d%02d", day.getYear(), day.getMonthValue()); break;
      default: return file;
    }
    // The last separator of either kind marks where the file name starts.
    int slash = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
    int dot = file.lastIndexOf('.');
    // With no dot, or only a leading one, the period goes at the end: logs/.log becomes
    // logs/.log_20240131.
    if (dot <= slash + 1) {
      return file + "_" + period;
    }
    return file.substring(0, dot) + "_" + period + file.substring(dot);
  }
}
