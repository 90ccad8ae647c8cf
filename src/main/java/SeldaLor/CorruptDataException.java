/*
 * Signals corrupt compressed data, with a fixed default message or one the caller supplies.
 */
package SeldaLor;

public class CorruptDataException extends CompressionException {
    public CorruptDataException() {
        super("Compressed data is corrupt");
    }

    public CorruptDataException(String message) {
        super(message);
    }
}
