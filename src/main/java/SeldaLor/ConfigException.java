package SeldaLor;

/** A setting whose value can't be read. */
public class ConfigException extends WrappedException {
    public ConfigException(int code, String message) { super(code, message); }
}
