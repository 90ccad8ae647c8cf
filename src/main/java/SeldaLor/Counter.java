package SeldaLor;

/** A value kept in a session's state store; closed when the store lets it go. */
interface Counter {
    /**
     * Called when the store releases the value.
     */
    void close();
}
