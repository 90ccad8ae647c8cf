package SeldaLor;

/** Writes a connection's messages to its log file (Logfile) at or under its Verbosity. */
public class ConnectionLogger implements Logger {
    private final LogManager log;
    private final int verbosity;

    public ConnectionLogger(String file, int verbosity) {
        this.log = LogManager.getLog(file);
        this.verbosity = verbosity;
        // The log file is given the same Verbosity as this logger.
        log.setVerbosity(verbosity);
    }

    /** Writes the message with its {0}, {1} ... placeholders filled, at or under the Verbosity. */
    public void log(int level, String category, String pattern, String[] args, String module, String action) {
        try {
            // A category is written as a "[category] " prefix; a null or empty category adds none.
            log.log(level, (category == null || category.isEmpty() ? "" : "[" + category + "] ") + pattern, args);
        } catch (java.io.IOException e) {
            // the log can't be written: the statement goes on without it
        }
    }

    /** Writes the message after its prefix ("[connection|Q-Id]\t[module|action] "), at or under the Verbosity. */
    public void log(int level, String prefix, String message, String module, String action) {
        // A null prefix counts as empty.
        log(level, null, (prefix == null ? "" : prefix) + message);
    }

    public void log(int level, String category, String message) {
        // Higher levels are more detailed; a message above the Verbosity is dropped without being
        // written.
        if (level > verbosity) {
            return;
        }
        try {
            log.write(level, (PlatformUtil.isEmpty(category) ? "" : "[" + category + "] ") + message);
        } catch (java.io.IOException e) {
            // A write failure goes to standard error and is not thrown, so logging never fails the
            // caller.
            System.err.println("Cannot write the log: " + ErrorFactory.describe(e));
        }
    }
}
