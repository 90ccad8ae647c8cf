package SeldaLor;

/**
 * The server's log: levels 0 (errors), 1 (warnings), 2 (information, statements) and 3 (protocol
 * detail); a line is written when its level is at most the verbosity. Lines go to the log file
 * (under its rotation scheme) or, with no file, to standard output; a line the file can't take
 * goes to standard error.
 */
public class ServerLog {
  /**
   * Errors and warnings only, until configure is called.
   */
  private volatile int verbosity = 1;
  private volatile String file;
  private volatile int rotation;

  void configure(int verbosity, String file, int rotation) {
    this.verbosity = verbosity;
    // An empty file name means standard output.
    this.file = PlatformUtil.isNullOrEmpty(file) ? null : file;
    this.rotation = rotation;
  }

  public int getVerbosity() {
    return verbosity;
  }

  public boolean isEnabled(int level) {
    return level <= verbosity;
  }

  /** The file written now, with the rotation period applied, or null for standard output. */
  public String getPath() {
    // Resolved for every line, so rotation moves to a new file without configuring again.
    return LogFilePaths.resolve(file, rotation);
  }

  public void log(int level, String connectionId, String message) {
    if (!isEnabled(level)) {
      return;
    }
    // Levels 2 and 3 are both tagged [INFO].
    String line = (level == 0 ? "[ERROR] " : level == 1 ? "[WARN] " : "[INFO] ")
        + (PlatformUtil.isNullOrEmpty(connectionId) ? "" : "[" + connectionId + "] ") + message;
    try {
      PlatformUtil.writeLog(line, getPath());
    } catch (InfoException e) {
      // Only InfoException is caught here; the line then goes to standard error with the reason.
      System.err.println(line + " (" + e.getMessage() + ")");
    }
  }
}
