/*
 * Unit tests for the byte buffers and stream adapters. Each builds one object over in-memory data
 * and checks positions, return codes and the bytes that come out. They cover mark and reset on
 * ByteArrayStream, a chunked reader fed by a callback, a tee and an adapter for output, a linked
 * record list inside a char arena, and a bounded integer queue.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import org.junit.jupiter.api.Test;

class BuffersAndStreamsTest {

    @Test
    void byteArrayStreamKeepsAMarkTakenBeforeTheFirstRead() throws Exception {
        ByteArrayStream s = new ByteArrayStream(new byte[] {10, 20, (byte) 0xF0, 40});
        s.mark();
        assertEquals(10, s.read());
        assertEquals(20, s.read());
        s.resetToMark();
        // After the reset, all four bytes count as available again.
        assertEquals(4, s.available());
        assertEquals(10, s.read());
        s.resetToMark(); // the mark was used up: the position stays
        byte[] b = new byte[2];
        // The read goes on from position 1, not 0.
        assertEquals(2, s.read(b, 0, 2));
        assertArrayEquals(new byte[] {20, (byte) 0xF0}, b);
        s.setPosition(3);
        assertEquals(40, s.read());
        assertFalse(s.hasMore());
    }

    @Test
    void chunkedInputDecodesChunksOfAnySize() throws Exception {
        byte[] big = new byte[200_000]; // more than one 131072-byte block
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        Deque<byte[]> chunks = new ArrayDeque<>(Arrays.asList(new byte[] {(byte) 0xFF, 1}, big, new byte[] {9}));
        ChunkedInputStream in = new ChunkedInputStream(buf -> {
            // ISO-8859-1 maps each byte 0-255 to one char, so the chunk reaches the buffer
            // unchanged.
            if (!chunks.isEmpty()) buf.append(new String(chunks.poll(), StandardCharsets.ISO_8859_1));
        });
        // Bytes come back unsigned: 0xFF reads as 255.
        assertEquals(255, in.read());
        byte[] got = new byte[big.length + 10];
        assertEquals(0, in.read(got, 0, 0)); // a zero-length read takes nothing
        assertEquals(1, in.read());
        int n = 0, r;
        while ((r = in.read(got, n, got.length - n)) > 0) n += r;
        assertEquals(big.length + 1, n);
        assertArrayEquals(big, Arrays.copyOf(got, big.length));
        assertEquals(9, got[big.length]);
        // Returns -1 once the callback has no chunks left.
        assertEquals(-1, in.read(got, 0, 5));
    }

    @Test
    void teeAndAdapterPassBytesOn() throws Exception {
        ByteArrayOutputStream main = new ByteArrayOutputStream();
        StringBuilder sink = new StringBuilder();
        // The sink gets the name given last, plus each slice written.
        TeeOutputStream tee = new TeeOutputStream(main, (name, d, off, len) ->
                sink.append(name).append(':').append(new String(d, off, len, StandardCharsets.US_ASCII)).append(' '), "log");
        // Only the low 8 bits are written, so 0x161 becomes 'a'.
        tee.write('a' | 0x100);
        tee.write("xbcx".getBytes(StandardCharsets.US_ASCII), 1, 2);
        assertEquals("abc", main.toString(StandardCharsets.US_ASCII));
        assertEquals("log:a log:bc ", sink.toString());

        Buffer target = new Buffer();
        OutputStreamAdapter out = new OutputStreamAdapter(new ByteWriter() {
            public void writeByte(int b) { target.write(b); }
            public void write(byte[] b, int off, int len) { target.append(b, off, len); }
        });
        out.write('z');
        out.write("-yx-".getBytes(StandardCharsets.US_ASCII), 1, 2);
        // Single bytes go to writeByte and slices to write, so both end up in target in order.
        assertEquals("zyx", target.toString(StandardCharsets.US_ASCII));
    }

    @Test
    void arenaListPushesAndPopsRecords() {
        ShiftedCharBuffer buf = new ShiftedCharBuffer(36);
        RecordPointer head = buf.readCursor();
        head.setValue(0);
        head.setNext(null);
        int base = ShiftedCharBuffer.baseOffset;
        head.pushEntry(new StoragePointer(buf, base), 5);
        head.pushEntry(new StoragePointer(buf, base + 12), 6);
        // The head's value counts the entries pushed.
        assertEquals(2, head.getValue());
        RecordPointer top = StoragePointer.recordOf(NodeRef.toRef(head.getNext()));
        // The pushed record holds 0xffffffff as its value and the second push's 6 as value2.
        assertEquals(0xffffffffL, top.getValue());
        assertEquals(6, top.getValue2());

        // Pops are last in, first out, so the entry at base + 12 comes first.
        StoragePointer popped = head.pop();
        assertEquals(base + 12, popped.address);
        assertEquals(1, head.getValue());
        assertEquals(base, head.pop().address);
        assertFalse(head.hasNext());

        // little-endian cells: 0x1234 is stored as 0x34, 0x12
        WritePointer w = buf.writeCursor();
        buf.writeShort(w.address, 0x1234);
        assertArrayEquals(new char[] {0x34, 0x12}, buf.readChars(w.address, 2));
        assertEquals(base + 36, w.advance(0) - 12);
    }

    @Test
    void queueRemovesOnlyItsHead() {
        IntQueue q = new IntQueue();
        q.setCapacity(2);
        // add returns 0 on success and 1 once the capacity of 2 is reached.
        assertEquals(0, q.add(7));
        assertEquals(0, q.add(8));
        assertEquals(1, q.add(9)); // full
        // removeHead removes only a value equal to the head. 8 is second, so it returns 1 and the
        // queue stays unchanged.
        assertEquals(1, q.removeHead(8)); // only the head can go
        assertEquals(0, q.removeHead(7));
        assertEquals(8, q.peek());
    }
}
