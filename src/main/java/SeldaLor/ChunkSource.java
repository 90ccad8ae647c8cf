package SeldaLor;

/** Hands out data chunk by chunk. */
interface ChunkSource {
    /**
     * Appends the next chunk to buffer, one char per byte; appends nothing once the data is at
     * its end.
     */
    void readInto(PathPrefix buffer);
}
