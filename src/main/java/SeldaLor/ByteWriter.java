package SeldaLor;

/** Something bytes are written to. */
interface ByteWriter {
    void writeByte(int b);

    /**
     * Writes len bytes of b, starting at offset.
     */
    void write(byte[] b, int offset, int len);
}
