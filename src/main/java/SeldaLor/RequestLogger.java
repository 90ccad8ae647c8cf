package SeldaLor;

/** The log of the requests a caller makes. */
public interface RequestLogger extends Logger {
}
