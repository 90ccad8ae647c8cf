package SeldaLor;

/** Process-wide settings: the Java system properties ("-Dplatform=..."). */
public class SystemConfig {
    private SystemConfig() {
    }

    /** The setting's value, or null when it is not set. */
    public static String get(String name) {
        // A null name returns null here and never reaches System.getProperty, which rejects a null
        // key.
        return name == null ? null : System.getProperty(name);
    }
}
