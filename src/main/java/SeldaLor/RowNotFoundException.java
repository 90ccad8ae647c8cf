package SeldaLor;

/** A row that a cursor was asked for is not there. */
public class RowNotFoundException extends InfoException {
    /**
     * The error key RowNotFound goes to InfoException with the message.
     */
    public RowNotFoundException(String message) { super("RowNotFound", message); }
}
