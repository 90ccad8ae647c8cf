package SeldaLor;

/** The name the protocol and storage pieces use for WrappedException. */
public class ProtocolException extends WrappedException {
    /**
     * A catch of WrappedException also catches this, but not the other way round.
     */
    public ProtocolException(int code, String message) { super(code, message); }
}
