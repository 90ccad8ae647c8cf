package SeldaLor;

/** Writes a connection's messages to its log file (Logfile) at or under its Verbosity. */
public class ConnectionLogger {
    private final LogManager log;
    private final int verbosity;

    public ConnectionLogger(String file, int verbosity) {
        this.log = LogManager.getLog(file);
        this.verbosity = verbosity;
    }

    public void log(int level, String category, String message) {
        if (level > verbosity) {
            return;
        }
        try {
            log.write(level, (PlatformUtil.isEmpty(category) ? "" : "[" + category + "] ") + message);
        } catch (java.io.IOException e) {
            System.err.println("Cannot write the log: " + ErrorFactory.describe(e));
        }
    }
}
