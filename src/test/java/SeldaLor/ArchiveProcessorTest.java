/*
 * Tests ArchiveProcessor through a minimal subclass that feeds each entry of an in-memory zip to
 * copyStream. A listener logs every callback and answers the overwrite and error questions from
 * two flags. The first test checks extracted content, timestamps, progress events and the
 * overwrite decision. The second checks error codes, a close-time error the listener may let pass,
 * option handling by name, and that finishing twice finishes only once.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveProcessorTest {
    @TempDir Path dir;

    /** The smallest extractor: every entry of a zip through copyStream. */
    static class Extractor extends ArchiveProcessor {
        int finishes;
        Extractor() { super(null); }
        /**
         * Counts calls so the test can see that two setFinished calls reach finishOutput once.
         */
        @Override protected void finishOutput() { finishes++; }

        int extract(byte[] zip, Path target) throws Exception {
            int copied = 0;
            try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
                SharedInputStream in = new SharedInputStream(zin);
                ZipEntry e;
                for (int i = 0; (e = zin.getNextEntry()) != null; i++) {
                    // The target path uses native separators, but the listener gets the entry name
                    // as stored, which is why the log shows d/b.txt.
                    String name = toNativeSeparators(e.getName());
                    // copyStream returns true only for an entry it wrote, so the count leaves out
                    // entries the listener declines.
                    if (copyStream(target.resolve(name).toString(), e.getName(), in, e.getTime(), i, false)) copied++;
                }
            }
            return copied;
        }
    }

    static class Events implements ArchiveListener {
        final List<String> log = new ArrayList<>();
        final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        boolean overwrite, proceed;
        public void onProgress(byte[] d, String n, long p, int pct) {
            if (d != null) streamed.write(d, 0, d.length);
            log.add("progress " + n + " " + p + " " + pct);
        }
        /**
         * The listener answers through the one-element array: o[0] is the overwrite decision.
         */
        public void onOverwrite(String[] paths, boolean[] o) { log.add("overwrite"); o[0] = overwrite; }
        /**
         * ok[0] decides whether the error is let pass.
         */
        public void onError(String m, int code, int i, String p, boolean[] ok) { log.add("error " + code); ok[0] = proceed; }
        public void onStatus(int s, boolean[] r) { log.add("status " + s); }
        public void onFailure(int c) { log.add("failure " + c); }
    }

    /**
     * Arguments alternate between name and text. Every entry gets the same fixed time, so
     * lastModified can be checked exactly.
     */
    static byte[] zip(String... nameText) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameText.length; i += 2) {
                ZipEntry e = new ZipEntry(nameText[i]);
                e.setTime(1_600_000_000_000L);
                z.putNextEntry(e);
                z.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void extractsZipWithListenerEvents() throws Exception {
        Extractor x = new Extractor();
        Events ev = new Events();
        x.listener = ev;
        x.setStreaming(true);
        x.setArchivePath(dir.resolve("out/a.zip").toString());
        // prepare creates the archive file at the path set just before.
        assertTrue(x.prepare());
        assertTrue(new File(dir.toFile(), "out/a.zip").isFile());
        Files.createDirectories(dir.resolve("d"));

        // Both entries are copied; d is created beforehand for d/b.txt.
        assertEquals(2, x.extract(zip("a.txt", "hello", "d/b.txt", "world!"), dir));
        assertEquals("hello", Files.readString(dir.resolve("a.txt")));
        assertEquals("world!", Files.readString(dir.resolve("d/b.txt")));
        assertEquals(1_600_000_000_000L, dir.resolve("a.txt").toFile().lastModified());
        // With streaming on, each entry's bytes also reach onProgress, in entry order.
        assertEquals("helloworld!", ev.streamed.toString(StandardCharsets.UTF_8));
        // Each entry gives two progress events: one with its byte count and 0 percent, then one
        // with 0 and 100 percent.
        assertEquals(List.of("progress a.txt 5 0", "progress a.txt 0 100",
                "progress d/b.txt 11 0", "progress d/b.txt 0 100"), ev.log);

        // a second run meets the files: the listener declines, so they stay as they are
        ev.log.clear();
        Files.writeString(dir.resolve("a.txt"), "mine");
        // Only c.txt is written, because a.txt exists and the listener answers no.
        assertEquals(1, x.extract(zip("a.txt", "new", "c.txt", "x"), dir));
        assertEquals("mine", Files.readString(dir.resolve("a.txt")));
        assertEquals("overwrite", ev.log.get(0));
        ev.overwrite = true;
        assertEquals(1, x.extract(zip("a.txt", "new"), dir));
        assertEquals("new", Files.readString(dir.resolve("a.txt")));
    }

    @Test
    void errorsAndListenerOverrides() throws Exception {
        Extractor x = new Extractor();
        Events ev = new Events();
        x.listener = ev;
        // With no archive path set, prepare fails with code 119.
        WrappedException e = assertThrows(WrappedException.class, x::prepare);
        assertEquals(119, e.getCode());

        // a CRC mismatch reported on close: only the listener can let it pass
        String target = dir.resolve("crc.txt").toString();
        InputStream bad = new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8)) {
            @Override public void close() { throw new WrappedException(127, "CRC"); }
        };
        // The error thrown by close reaches the caller with its code, after the listener has seen
        // it.
        e = assertThrows(WrappedException.class, () -> x.copyStream(target, "crc.txt", bad, 0L, 3, false));
        assertEquals(127, e.getCode());
        assertEquals("error 127", ev.log.get(ev.log.size() - 1));
        ev.proceed = ev.overwrite = true;
        // reset rewinds the ByteArrayInputStream to its start, so the second copy reads the same
        // four bytes.
        bad.reset();
        // With proceed and overwrite both set, the listener lets the error pass and allows
        // replacing a file left by the first try, so copyStream returns true.
        assertTrue(x.copyStream(target, "crc.txt", bad, 0L, 3, false));

        // a corrupt archive fails with the component's error
        byte[] z = zip("a.txt", "some text that deflates ".repeat(20));
        // One corrupted byte makes extract fail with WrappedException.
        z[45] ^= 0x55;
        assertThrows(WrappedException.class, () -> x.extract(z, dir));

        // options by name, any case
        assertEquals("true", x.config("DeleteOnAbort"));
        x.config("deleteonabort=false");
        assertEquals("false", x.config("DeleteOnAbort"));
        x.config("fileHashAlgorithm= SHA1 ");
        // The value keeps its spaces; only the name is matched without regard to case.
        assertEquals(" SHA1 ", x.getHashAlgorithm());
        // An unknown option name gives 101; a value that is not a boolean gives 102.
        assertEquals(101, assertThrows(WrappedException.class, () -> x.config("nosuch")).getCode());
        assertEquals(102, assertThrows(WrappedException.class, () -> x.config("WriteToFile=maybe")).getCode());

        x.setFinished(true);
        x.setFinished(true);
        assertEquals(1, x.finishes);
    }
}
