package SeldaLor;

/** A request whose inputs are wrong or incomplete. */
public class InvalidRequestException extends InfoException {
    public InvalidRequestException(String message) { super("InvalidRequest", message); }

    /**
     * The message comes from the cause through ErrorFactory, and the cause is kept.
     */
    public InvalidRequestException(Throwable cause) { super("InvalidRequest", ErrorFactory.getMessage(cause), cause); }

}
