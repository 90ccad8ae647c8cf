package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class VirtualFileHeaderTest {

    private static VirtualFileHeader header(int format) {
        VirtualFileHeader h = new VirtualFileHeader();
        h.setVirtualFileName("ORDERS");
        h.setDateTime("2024-05-06T07:08:09.1234", format);
        h.setDestination("O0013000123DEST");
        h.setOriginator("O0013000456ORIG");
        return h;
    }

    @Test
    void endToEndResponseWrittenAndParsedBack() {
        VirtualFileHeader h = header(2);
        String user = "u".repeat(256); // length 0x0100: the low length byte is zero
        h.setUserData(user);
        h.setInternalHeaders("k=v");
        RecordOutputStream out = new RecordOutputStream(true);
        h.writeRecord(out, 3, null, null, true);
        byte[] rec = out.toByteArray();
        assertEquals('E', rec[0]);
        assertEquals(106 + 2 + 256 + 2 + 3, rec.length);

        VirtualFileHeader p = new VirtualFileHeader();
        p.parseRecord(rec, 0, 3);
        assertEquals("ORDERS", p.getVirtualFileName());
        assertEquals("2024-05-06 07:08:09.1234", p.convertToDateTime("yyyy-MM-dd HH:mm:ss.SSSS"));
        assertEquals("O0013000123DEST", p.getDestination());
        assertEquals("O0013000456ORIG", p.getOriginator());
        assertEquals(user, p.getUserDataString());
        assertEquals("k=v", p.getInternalHeadersString());
        // no user data: the internal headers after its empty length are read all the same
        VirtualFileHeader bare = header(2);
        bare.setInternalHeaders("k=v");
        RecordOutputStream e = new RecordOutputStream(true);
        bare.writeRecord(e, 3, null, null, true);
        p.parseRecord(e.toByteArray(), 0, 3);
        assertEquals("k=v", p.getInternalHeadersString());
        bare.setReasonCode(3);
        bare.setReasonText("x");
        RecordOutputStream n = new RecordOutputStream(true);
        bare.writeReasonRecord(n, 3, null, null, true);
        p.parseReasonRecord(n.toByteArray(), 0, 3);
        assertEquals("k=v", p.getInternalHeadersString());

        // OFTP 1 layout: 6+6 date and time, no variable parts
        VirtualFileHeader v1 = header(1);
        RecordOutputStream o1 = new RecordOutputStream(true);
        v1.writeRecord(o1, 1, null, null, true);
        p.parseRecord(o1.toByteArray(), 0, 1);
        assertEquals("2024-05-06T07:08:09", p.convertToDateTime(""));
        assertEquals(0, p.getUserData().length);
    }

    @Test
    void negativeResponseWithReasonAndUserExit() {
        VirtualFileHeader h = header(2);
        h.setReasonCode(3);
        h.setReasonTextIfEmpty("Signature check failed");
        h.setReasonTextIfEmpty("ignored");
        h.setUserData("ud");
        byte[][] seen = new byte[1][];
        // not writable: the exit builds the internal headers from the record's bytes
        UserExit exit = (input, settings, ref) -> {
            seen[0] = input;
            assertEquals("false", settings.getProperty("IncludeHeaders"));
            return ("ref=" + ref).getBytes();
        };
        RecordOutputStream out = new RecordOutputStream(true);
        h.writeReasonRecord(out, 3, exit, "R1", false);
        assertArrayEquals(h.toBytes(3), seen[0]);
        byte[] rec = out.toByteArray();
        assertEquals('N', rec[0]);

        VirtualFileHeader p = new VirtualFileHeader();
        p.parseReasonRecord(rec, 0, 3);
        assertEquals("ORDERS", p.getVirtualFileName());
        assertEquals("O0013000456ORIG", p.getCreator()); // an empty creator is the originator
        assertEquals(3, p.getReasonCode());
        assertEquals("Signature check failed", p.getReasonText());
        assertEquals("ud", p.getUserDataString());
        assertEquals("ref=R1", p.getInternalHeadersString());
        assertEquals("2024-05-06 07:08", p.convertToDateTime("yyyy-MM-dd HH:mm"));

        // OFTP 1 layout (9 reserved, 6+6 date and time) reads back too
        VirtualFileHeader v1 = header(1);
        v1.setReasonCode(3);
        v1.setReasonTextIfEmpty("Bad");
        RecordOutputStream o1 = new RecordOutputStream(true);
        v1.writeReasonRecord(o1, 1, null, null, false);
        p.parseReasonRecord(o1.toByteArray(), 0, 1);
        assertEquals(List.of("O0013000123DEST", "3", "Bad"), List.of(p.getDestination(), "" + p.getReasonCode(), p.getReasonText()));
    }

    @Test
    void corruptRecordsFail() {
        VirtualFileHeader h = header(2);
        h.setUserData("abc");
        RecordOutputStream out = new RecordOutputStream(true);
        h.writeRecord(out, 3, null, null, true);
        byte[] rec = out.toByteArray();
        byte[] cut = Arrays.copyOf(rec, rec.length - 3);
        assertThrows(IllegalArgumentException.class, () -> new VirtualFileHeader().parseRecord(cut, 0, 3));

        h.setReasonCode(12);
        RecordOutputStream n = new RecordOutputStream(true);
        h.writeReasonRecord(n, 2, null, null, false);
        byte[] nerp = n.toByteArray();
        nerp[126] = 'X';
        assertThrows(NumberFormatException.class, () -> new VirtualFileHeader().parseReasonRecord(nerp, 0, 2));

        h.setVirtualFileName("N".repeat(27));
        assertThrows(ProtocolException.class, () -> h.writeRecord(new RecordOutputStream(true), 2, null, null, false));
        assertThrows(ProtocolException.class, () -> h.setDateTime("6 May 2024", 2));
        // a loose stream cuts the field instead
        assertEquals("N".repeat(26), ByteUtil.readString(h.toBytes(2), 0, 26));
    }
}
