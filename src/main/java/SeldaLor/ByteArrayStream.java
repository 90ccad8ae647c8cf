/*
 * Reads a byte array as a stream whose position is the index of the last byte read, starting at
 * -1, so each read steps forward before fetching. That offset is why available, hasMore and
 * setPosition add or subtract one. A null array reads as empty.
 */
package SeldaLor;

import java.io.IOException;

public class ByteArrayStream extends BaseStream {
    private static byte[] EMPTY = new byte[0];

    private byte[] data;
    private int position;
    private int length;

    // -2 means no mark; -1 is a real mark, taken before the first read.
    private int markPosition = -2;
    
    public ByteArrayStream(byte[] data) {
        position = -1;
        if (data != null) {
            this.data = data;
            this.length = data.length;
        } else {
            this.data = EMPTY;
            this.length = 0;
        }
    }

    @Override
    public void mark() throws IOException {
	markPosition = position;
    }

    @Override
    public void resetToMark() throws IOException {
		// A reset restores the mark once and then clears it, so a second reset without a new mark
		// leaves the position alone.
		if (markPosition > -2) {
            position = markPosition;
        }
		this.markPosition = -2;
    }
	
    @Override
    public void setPosition(int pos) throws IOException {
        // Example: setPosition(3) stores 2, so the next read returns data[3].
        position = pos - 1;
    }

    @Override
    public int available() throws IOException {
        // Example: with 5 bytes and two reads done, position is 1 and 3 bytes remain.
        return length - (position + 1);
    }

    @Override
    public boolean hasMore() throws IOException {
        return position + 1 < length;
    }

    @Override
    public void skip(int count) throws IOException {
        position = position + count;
    }
    
    @Override
    public int read() throws IOException {
        position += 1;
        return (data[position] & 0xFF);
    }

    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        System.arraycopy(data, position + 1, buffer, offset, len);
        position = position + len;
        return len;
    }
}
