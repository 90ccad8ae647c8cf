package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FTP transfers through LocalFileTransfer data connections against a vsftpd started here. */
class FileTransferTest {
    private static Process vsftpd;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Assumptions.assumeTrue(new File("/usr/sbin/vsftpd").exists() && "root".equals(System.getProperty("user.name")),
                "vsftpd is not installed or this is not root");
        Path dir = Files.createTempDirectory("ftp");
        Path root = Files.createDirectories(dir.resolve("root/pub"));
        Files.createDirectories(dir.resolve("empty"));
        Files.setOwner(root, root.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("ftp"));
        dir.resolve("root").toFile().setWritable(false, false);
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Path conf = dir.resolve("vsftpd.conf");
        Files.writeString(conf, String.join("\n", "listen=YES", "listen_address=127.0.0.1", "listen_port=" + port,
                "anonymous_enable=YES", "no_anon_password=YES", "anon_root=" + dir.resolve("root"), "write_enable=YES",
                "anon_upload_enable=YES", "anon_other_write_enable=YES", "anon_umask=022", "local_enable=NO",
                "pasv_address=127.0.0.1", "connect_from_port_20=NO", "seccomp_sandbox=NO", "background=NO",
                "secure_chroot_dir=" + dir.resolve("empty"), "xferlog_enable=NO", ""));
        vsftpd = new ProcessBuilder("/usr/sbin/vsftpd", conf.toString()).redirectErrorStream(true).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) { Thread.sleep(100); }
        }
    }

    @AfterAll
    static void stop() {
        if (vsftpd != null) vsftpd.destroy();
    }

    static TransferSession session() {
        TransferSession s = new TransferSession();
        s.setFetchSize(512);
        s.connect("127.0.0.1", port, "anonymous", "");
        return s;
    }

    static byte[] content(int i) {
        byte[] b = new byte[3000 + i];
        for (int j = 0; j < b.length; j++) b[j] = (byte) (j * 31 + i);
        return b;
    }

    @Test
    void uploadListDownloadRenameDelete() {
        TransferSession s = session();
        List<Long> progress = new ArrayList<>();
        s.setCallback(new ChunkCallbackAdapter((position, length) -> progress.add(position)));
        for (int i = 0; i < 12; i++) s.upload(new ByteArrayInputStream(content(i)), "pub/file-with-a-long-name-" + i);
        assertEquals(List.of(512L, 1024L, 1536L, 2048L, 2560L, 3000L), progress.subList(0, 6));

        // The listing is longer than one 512-byte block, so its lines span the blocks.
        List<String> lines = s.list("pub");
        assertEquals(12, lines.size());
        assertTrue(lines.stream().anyMatch(l -> l.matches(".* 3011 .* file-with-a-long-name-11")), lines.toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.download("pub/file-with-a-long-name-7", out);
        assertArrayEquals(content(7), out.toByteArray());

        s.setPassive(false);
        s.rename("pub/file-with-a-long-name-7", "pub/seven");
        out.reset();
        s.download("pub/seven", out);
        assertArrayEquals(content(7), out.toByteArray());

        s.delete("pub/seven");
        assertEquals(550, assertThrows(WrappedException.class, () -> s.download("pub/seven", new ByteArrayOutputStream())).getCode());
        assertEquals(550, assertThrows(WrappedException.class, () -> s.delete("pub/seven")).getCode());
        assertEquals(11, s.list("pub").size());
        s.disconnect();
    }

    @Test
    void compressedUploadSendsEveryBlockWhole() throws Exception {
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) ("ftp data " + i / 50).charAt(i % 9);
        List<Long> progress = new ArrayList<>();
        TransferSession owner = new TransferSession() {
            @Override
            public String getServer() { return "127.0.0.1"; }
        };
        owner.setCallback(new ChunkCallbackAdapter((position, length) -> progress.add(position)));
        try (ServerSocket peer = new ServerSocket(0)) {
            LocalFileTransfer t = new LocalFileTransfer(owner, null);
            t.setBlockSize(4096);
            t.setState(2);
            t.setTransformer(true, 4096);
            t.setInput(new ByteArrayInputStream(data));
            t.setRemotePort(peer.getLocalPort());
            t.start();
            t.clearPending();
            try (Socket s = peer.accept()) {
                // MODE Z ends with the connection, not with a finished zlib stream.
                Inflater inflater = new Inflater();
                inflater.setInput(s.getInputStream().readAllBytes());
                byte[] got = new byte[data.length + 1];
                assertEquals(data.length, inflater.inflate(got));
                assertArrayEquals(data, Arrays.copyOf(got, data.length));
            }
            t.join(10000);
        }
        assertEquals(List.of(4096L, 8192L, 12288L, 16384L, 20000L), progress);
    }

    @Test
    void compressedListingLinesAreJoinedAcrossBlocks() {
        List<String> lines = new ArrayList<>();
        TransferSession owner = new TransferSession() {
            @Override
            public void appendText(String data, int state) { lines.add(data); }
        };
        LocalFileTransfer t = new LocalFileTransfer(owner, null);
        t.setState(4);
        t.setTransformer(true, 4096);
        Deflater deflater = new Deflater();
        for (String piece : new String[] {"a\r\nbc", "de", "f\r\n"}) {
            deflater.setInput(piece.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            byte[] out = new byte[100];
            t.onData(Arrays.copyOf(out, deflater.deflate(out, 0, out.length, Deflater.SYNC_FLUSH)), true);
        }
        assertEquals(List.of("a", "bcdef"), lines.subList(0, 2));
    }
}
