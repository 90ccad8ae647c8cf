package SeldaLor;

import java.util.Properties;

/**
 * Runs a user exit over a record's bytes and keeps what it returns. A strict mapper passes the
 * exit's errors on; otherwise a failed exit gives no output.
 */
class HeaderMapper {
    /**
     * Setting keys are kept as given. Only the value of a later addSetting for the same key
     * replaces an earlier one.
     */
    private final Object owner;
    private final Object ref;
    private final Properties settings = new Properties();
    private boolean strict = true;
    private boolean append = false;
    private UserExit exit;
    private byte[] input = new byte[0];
    private byte[] output = new byte[0];

    HeaderMapper(Object owner, Object ref) {
        this.owner = owner;
        this.ref = ref;
    }

    void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** A "name=value" setting for the exit. */
    void addSetting(String setting) {
        // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c". Text without '='
        // becomes a key with an empty value.
        int eq = setting.indexOf('=');
        if (eq < 0) {
            settings.setProperty(setting.trim(), "");
        } else {
            settings.setProperty(setting.substring(0, eq).trim(), setting.substring(eq + 1).trim());
        }
    }

    void setExit(UserExit exit) {
        this.exit = exit;
    }

    void setInput(byte[] input) {
        // Null is stored as an empty array, so the exit is never handed null input.
        this.input = input == null ? new byte[0] : input;
    }

    /** Whether process() adds to the earlier output instead of replacing it. */
    void setAppend(boolean append) {
        this.append = append;
    }

    void process() {
        if (exit == null) {
            throw new ProtocolException(203, "No user exit is set.");
        }
        byte[] result;
        try {
            result = exit.map(input, settings, ref);
        } catch (Exception e) {
            // When not strict, a thrown exit counts as empty output, exactly like a null result.
            if (strict) {
                throw new WrappedException(e);
            }
            result = null;
        }
        // With append an empty result keeps the earlier output; without append it clears it.
        if (result == null) {
            result = new byte[0];
        }
        if (append) {
            // For example, 3 earlier bytes and 2 new ones give a 5-byte output, earlier bytes
            // first.
            byte[] joined = new byte[output.length + result.length];
            System.arraycopy(output, 0, joined, 0, output.length);
            System.arraycopy(result, 0, joined, output.length, result.length);
            output = joined;
        } else {
            output = result;
        }
    }

    byte[] getOutput() {
        return output;
    }
}
