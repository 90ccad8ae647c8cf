package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The storage clients against Azurite and the stand-ins in stubs/, with pages of two entries. */
class StorageClientsTest {
    private static final List<Process> servers = new ArrayList<>();

    @AfterAll
    static void stop() {
        servers.forEach(Process::destroy);
    }

    /** Starts a stand-in of stubs/ and returns its URL. */
    static String stub(String script) throws Exception {
        Process p = new ProcessBuilder("python3", "stubs/" + script, "0").redirectErrorStream(true).start();
        servers.add(p);
        return "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().trim();
    }

    static Properties settings(String endpoint) {
        Properties p = new Properties();
        p.put("Endpoint", endpoint);
        p.put("PageSize", "2");
        return p;
    }

    static int code(Runnable r) {
        return assertThrows(WrappedException.class, r::run).getCode();
    }

    static ByteArrayInputStream data(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    /** Records the paths of file and prefix events. */
    static class Recorder extends ArrayList<String> implements FileEventListener {
        public void onFile(String path, String id, int type, String hash, long size, String created, String modified,
                           String etag, String contentType, boolean hidden, boolean folder, int flags) { add(path); }

        public void onProgress(String path, int operation, int bytes) { }

        public void onFolder(String path, String url, String id, boolean isFolder, int type) { add(path); }

        public void onLink(String path, String id, String size, String created, String parentId) { }

        public void onPath(String path) { add(path); }
    }

    @Test
    void azureBlobSessionAgainstAzurite() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/azurite-blob").exists() || new File("/usr/local/bin/azurite-blob").exists(),
                "azurite-blob is not installed");
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        servers.add(new ProcessBuilder("azurite-blob", "--blobPort", "" + port, "--inMemoryPersistence", "--silent",
                "--disableTelemetry", "--skipApiVersionCheck").redirectErrorStream(true).start());
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) { Thread.sleep(100); }
        }
        Properties p = settings("http://127.0.0.1:" + port + "/devstoreaccount1");
        p.put("Account", "devstoreaccount1");
        p.put("AccessKey", "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==");
        List<String> entries = new ArrayList<>();
        SessionFileLister lister = new SessionFileLister((path, folder, size, etag, x) -> entries.add(path + (folder ? "/" : "") + ":" + size));
        AzureBlobSession s = new AzureBlobSession(p, lister);
        lister.setSession(s);

        s.removeDirectory("box");
        s.removeDirectory("box/dir");
        for (int i = 0; i < 5; i++) {
            s.setUploadStream(data("data" + i));
            s.uploadFile("box/dir/f" + i);
        }
        s.listRecursively("box/dir", false);
        assertEquals(List.of("f0:5", "f1:5", "f2:5", "f3:5", "f4:5"), entries);
        assertEquals(6, s.getBlobList().size());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.setDownloadStream(out);
        s.createDirectory("box/dir/f3");
        assertEquals("data3", out.toString());

        assertEquals(608, code(() -> s.uploadFile("box/dir/f3")));
        s.overwrite = true;
        s.setUploadStream(data("new"));
        s.uploadFile("box/dir/f3");
        s.createFile("box/dir/f0");
        assertEquals(404, code(() -> s.createFile("box/dir/f0")));
        assertEquals(404, code(() -> s.createDirectory("box/dir/missing")));
        assertEquals(604, code(() -> s.uploadFile("box")));

        entries.clear();
        s.listRecursively("box", false);
        assertEquals(List.of("dir/:0"), entries);
        s.deleteFiles("box/dir");
        s.listRecursively("box", true);
        assertEquals(0, s.getBlobList().size());
        s.deleteFiles("box");
        assertEquals(404, code(() -> s.listRecursively("box", true)));
    }

    @Test
    void googleStorageAgainstStandIn() throws Exception {
        Recorder events = new Recorder();
        GoogleStorageFileOperations g = new GoogleStorageFileOperations(settings(stub("gcs_stub.py")), events, null);
        g.createDirectory("bkt");
        g.createDirectory("bkt/dir");
        for (int i = 0; i < 5; i++) {
            g.setUploadStream(data("obj" + i));
            g.createFolder("bkt/dir/o" + i, false);
            g.setUploadStream(data("top" + i));
            g.createFolder("bkt/t" + i, false);
        }
        g.listDirectory("bkt", false);
        assertEquals(List.of("t0", "dir/", "t1", "t2", "t3", "t4"), events);
        events.clear();
        g.listDirectory("bkt/dir", true);
        assertEquals(List.of("dir/o0", "dir/o1", "dir/o2", "dir/o3", "dir/o4"), events);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        g.setDownloadStream(out);
        g.deleteFolder("bkt/dir/o2");
        assertEquals("obj2", out.toString());

        assertEquals(608, code(() -> g.createFolder("bkt/t0", false)));
        assertEquals(601, code(() -> g.rename("bkt/t0", "t9")));
        g.deleteFile("bkt/t0");
        assertEquals(404, code(() -> g.deleteFile("bkt/t0")));
        assertEquals(604, code(() -> g.deleteFile("")));

        // A folder goes with everything below it; the bucket with every page of its objects.
        g.deleteContents("bkt/dir");
        events.clear();
        g.listDirectory("bkt", true);
        assertEquals(List.of("t1", "t2", "t3", "t4"), events);
        g.deleteContents("bkt");
        assertEquals(404, code(() -> g.listDirectory("bkt", true)));
    }

    @Test
    void davResourceCacheAgainstStandIn() throws Exception {
        String url = stub("drive_stub.py");
        HttpClient http = HttpClient.newHttpClient();
        DavResourceCache c = new DavResourceCache(settings(url), null);
        c.addChild("/", "docs");
        assertTrue(c.isPresent("/docs"));
        for (String name : new String[] {"ab", "b1", "b2", "b3", "b4"}) {
            c.select("/docs");
            http.send(HttpRequest.newBuilder(URI.create(url + "/folders/" + c.getResourceId() + "/files/" + name))
                    .PUT(HttpRequest.BodyPublishers.ofString(name)).build(), HttpResponse.BodyHandlers.discarding());
        }
        // b4 is on the third page of docs; "a" is not there, though "ab" begins with it.
        assertTrue(c.isPresent("/docs/b4"));
        assertFalse(c.isPresent("/docs/a"));
        assertEquals(604, code(() -> c.deleteFile("/docs/a")));

        c.rename("/docs/b4", "c4");
        c.select("/docs/c4");
        assertEquals("c4", c.getItems().get(0).getName());
        assertFalse(new DavResourceCache(settings(url), null).isPresent("/docs/b4"));

        c.deleteFile("/docs/ab");
        assertFalse(new DavResourceCache(settings(url), null).isPresent("/docs/ab"));
        c.deleteTree("/docs");
        assertFalse(c.isPresent("/docs/b1"));
    }

    @Test
    void renameFallsBackToCopyIntoDirectory() throws Exception {
        File dir = Files.createTempDirectory("nfu").toFile();
        File src = new File(dir, "a.txt");
        Files.writeString(src.toPath(), "x");
        File sub = new File(dir, "sub");
        sub.mkdir();
        assertTrue(NetFileUtil.renameFile(src, sub));
        assertEquals("x", Files.readString(new File(sub, "a.txt").toPath()));
        assertFalse(NetFileUtil.renameFile(src.getPath(), sub.getPath()));
    }
}
