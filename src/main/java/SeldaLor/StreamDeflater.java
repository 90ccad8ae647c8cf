/*
 * Compresses data piece by piece into one zlib-style stream. The first output carries two header
 * bytes, and finish ends with checksum bytes computed over all input passed to deflate. deflate
 * and flush return only the bytes produced by that call, so callers must join the outputs of every
 * call in order. finish is the last call and includes a final flush.
 */
package SeldaLor;

import java.io.IOException;

class StreamDeflater {
    private static final byte[] ZLIB_HEADER = { 0x78, (byte)0x9C };

    /**
     * A 4096-byte scratch buffer shared by drainOutput and flush; each call copies what it needs
     * out of it before returning, so the contents never carry from one call to the next.
     */
    private byte[] buffer = null;
    private DeflaterEngine deflater = null;
    /**
     * Set by whichever of deflate or flush runs first, so the header appears exactly once at the
     * front of the stream.
     */
    private boolean headerWritten = false;
    private RunningChecksum checksum = new RunningChecksum();

    public StreamDeflater() {
        buffer = new byte[4096];
        deflater = new DefaultDeflaterEngine();
    }

    /**
     * Moves at most one buffer's worth of compressed bytes into out and returns the count, which
     * is zero or less when the engine had nothing ready.
     */
    private int drainOutput(ByteArrayBuilder out) throws IOException {
            int count = deflater.deflate(buffer, 0, buffer.length);
            if (count > 0) {
                out.append(buffer, 0, count);
            }
            return count;
        }

    public byte[] deflate(byte[] input) throws IOException {
        return deflate(input, 0, input.length);
    }

    public byte[] deflate(byte[] input, int offset, int length) throws IOException {
        ByteArrayBuilder out = new ByteArrayBuilder();
        if (!headerWritten) {
            writeHeader(out);
            headerWritten = true;
        }

        int bytesDeflated = 0;
        int chunkSize = 1000;
        // The checksum covers the whole range at once, before the chunk loop, so it matches the
        // uncompressed bytes even though the engine sees them in pieces.
        checksum.update(input, offset, length);
        while (length > 0) {
            // Input goes to the engine in pieces of at most 1000 bytes: 2500 bytes are fed as
            // 1000, 1000 and 500.
            bytesDeflated = length < chunkSize ? length : chunkSize;
            deflater.setInput(input, offset, bytesDeflated);
            while (!deflater.needsInput()) {
                int count = drainOutput(out);
                // If a drain produces nothing and the engine still holds input, the loop would
                // never end, so it stops with an IOException instead.
                if (count<=0 && !deflater.needsInput()) {
                    throw new IOException("Failed to deflate input.");
                }
            }
            offset += bytesDeflated;
            length -= bytesDeflated;
        }
        return out.toByteArray();
    }

    public byte[] finish() throws IOException {
        ByteArrayBuilder out = new ByteArrayBuilder();
        // The flush comes first so that pending output, and the header if nothing was deflated
        // yet, come before the final block and the trailer.
        out.appendAll(flush());
        deflater.finish();
        while (!deflater.finished()) {
            drainOutput(out);
        }
        writeTrailer(out);
        return out.toByteArray();
    }
    
    public byte[] flush() throws IOException {
    	ByteArrayBuilder out = new ByteArrayBuilder();
        // Covers flush() or finish() with no earlier deflate() call, so even an empty stream gets the header.
        if (!headerWritten) {
            writeHeader(out);
            headerWritten = true;
        }
        // After the flush request, output is drained until the engine reports the flush done; a
        // drain with no output before that raises a ProtocolException.
        deflater.requestFlush();
        while (!deflater.flushDone()) {
            int count = drainOutput(out);
            if (count<=0 && !deflater.flushDone()) {
                throw new ProtocolException(199, "Unable to deflate all input.");
            }
        }
        // Bytes the engine still holds after the flush are copied last, limited to one buffer
        // length.
        int len = deflater.drainPending(buffer,0,buffer.length);
        out.append(buffer,0,len);
		return out.toByteArray();
    }

    private void writeHeader(ByteArrayBuilder out) {
        out.append(ZLIB_HEADER, 0, 2);
    }

    private void writeTrailer(ByteArrayBuilder out) {
        byte[] data = checksum.getBytes();
        out.append(data, 0, data.length);
    }
}
