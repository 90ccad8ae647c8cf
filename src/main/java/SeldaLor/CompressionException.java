package SeldaLor;

/** Compressed input or a compression setting that can't be handled. */
public class CompressionException extends java.io.IOException {
    public CompressionException(String message) { super(message); }
}
