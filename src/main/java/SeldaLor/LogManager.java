package SeldaLor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * The log files of the connections, one writer per file name. A line is written when its level is
 * at most the file's verbosity (the Verbosity setting, 1 by default).
 */
public class LogManager {
    /**
     * Hashtable's computeIfAbsent is synchronized, so concurrent callers share one manager per
     * exact file name.
     */
    private static final Hashtable<String, LogManager> logs = new Hashtable<>();
    private final String file;
    private int verbosity = 1;

    private LogManager(String file) {
        this.file = file;
    }

    /** The log of that file, made on first use. */
    public static LogManager getLog(String file) {
        if (PlatformUtil.isEmpty(file)) {
            throw new IllegalArgumentException("No log file is named.");
        }
        // Keys are compared as exact strings, so two spellings of one path get two managers.
        return logs.computeIfAbsent(file, LogManager::new);
    }

    public void setVerbosity(int verbosity) {
        this.verbosity = verbosity;
    }

    /** Writes the message with its {0}, {1} ... placeholders filled, when level is at most the verbosity. */
    public void log(int level, String format, String[] args) throws IOException {
        // The cast passes the array as the varargs themselves, so args[0] fills {0}.
        write(level, ErrorFactory.format(format, (Object[]) args));
    }

    /**
     * synchronized keeps the lines of one manager from interleaving.
     */
    public synchronized void write(int level, String text) throws IOException {
        if (level > verbosity) {
            return;
        }
        // The file is opened to append and closed for every line, so nothing stays open between
        // writes.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + "\t" + level + "\t" + text + System.lineSeparator());
        }
    }
}
