package SeldaLor;

/** Receives bytes under a name, e.g. a log channel or a captured stream. */
interface DataSink {
    /**
     * Writes length bytes of data from offset, under the given name.
     */
    void write(String name, byte[] data, int offset, int length);
}
