package SeldaLor;

/** The growing byte buffer of a BufferSet. */
class Buffer extends ByteArrayBuilder {}
