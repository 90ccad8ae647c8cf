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
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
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

        s.createDirectory("box");
        s.createDirectory("box/dir");
        for (int i = 0; i < 5; i++) {
            s.setUploadStream(data("data" + i));
            s.uploadFile("box/dir/f" + i);
        }
        s.listRecursively("box/dir", false);
        assertEquals(List.of("f0:5", "f1:5", "f2:5", "f3:5", "f4:5"), entries);
        assertEquals(6, s.getBlobList().size());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.setDownloadStream(out);
        s.downloadFile("box/dir/f3");
        assertEquals("data3", out.toString());

        assertEquals(608, code(() -> s.uploadFile("box/dir/f3")));
        s.overwrite = true;
        s.setUploadStream(data("new"));
        s.uploadFile("box/dir/f3");
        s.deleteFile("box/dir/f0");
        assertEquals(404, code(() -> s.deleteFile("box/dir/f0")));
        assertEquals(404, code(() -> s.downloadFile("box/dir/missing")));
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

    /** The connection: settings, and the listener of what the requests find. */
    static class S3Connection extends Properties implements ObjectRequestListener {
        final List<String> items = new ArrayList<>();
        final List<String> deleted = new ArrayList<>();
        int stopAt;

        public void notifyAccessRights(int done, int total, boolean[] stop) {
            deleted.add(done + "/" + total);
            stop[0] = done == stopAt;
        }

        public void notifyItem(int kind, String key, String etag, long size, String modified, String storageClass,
                               String owner) {
            items.add(kind == 1 ? key : key + ":" + size + ":" + storageClass);
        }
    }

    @Test
    void s3StorageClassRequestAgainstS3rver() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/s3rver").exists() || new File("/usr/local/bin/s3rver").exists(),
                "s3rver is not installed");
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        ProcessBuilder pb = new ProcessBuilder("s3rver", "-d", Files.createTempDirectory("s3").toString(), "-a",
                "127.0.0.1", "-p", "" + port, "-s").redirectErrorStream(true);
        pb.environment().put("NODE_OPTIONS", "--openssl-legacy-provider"); // its page tokens use DES
        servers.add(pb.start());
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) { Thread.sleep(100); }
        }
        S3Connection c = new S3Connection();
        c.putAll(settings("http://127.0.0.1:" + port));
        c.put("AccessKey", "S3RVER");
        c.put("SecretKey", "S3RVER");
        StringBuilder log = new StringBuilder();
        StorageClassRequest r = new StorageClassRequest(c, log);

        // Codes 2-7 name a class, the rest (and the unset default) read as 1.
        assertEquals("1", r.config("StorageClass"));
        r.config("StorageClass=9");
        assertEquals("1", r.config("StorageClass"));
        r.config("storageclass=3");
        assertEquals("3", r.config("StorageClass"));
        assertEquals(320, code(() -> r.config("StorageClass=IA")));
        assertEquals(320, code(() -> r.config("Region")));

        r.createBucket("bkt");
        for (int i = 0; i < 5; i++) {
            r.setUploadStream(data("data" + i));
            r.upload("bkt/dir/f" + i);
        }
        r.upload("bkt/dir/");
        r.setUploadStream(data("top"));
        r.upload("bkt/top");
        r.list("bkt", false);
        assertEquals(List.of("dir/", "top:3:STANDARD"), c.items);
        c.items.clear();
        r.list("bkt/dir", true);
        assertEquals(List.of("dir/f0:5:STANDARD", "dir/f1:5:STANDARD", "dir/f2:5:STANDARD", "dir/f3:5:STANDARD",
                "dir/f4:5:STANDARD"), c.items);
        c.items.clear();
        r.stat("bkt/dir/f3");
        assertEquals(List.of("dir/f3:5:STANDARD_IA"), c.items);
        assertTrue(log.toString().contains("PUT http://127.0.0.1:" + port + "/bkt/dir/f3 200"), log.toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.setDownloadStream(out);
        r.rename("bkt/dir/f3", "g3");
        r.download("bkt/dir/g3");
        assertEquals("data3", out.toString());
        assertEquals(404, code(() -> r.download("bkt/dir/f3")));
        assertEquals(404, code(() -> r.stat("bkt/dir/f3")));
        assertEquals(604, code(() -> r.download("bkt")));

        // The listener stops the folder delete after two objects; the next delete takes the rest.
        c.stopAt = 2;
        r.delete("bkt/dir/");
        assertEquals(List.of("1/6", "2/6"), c.deleted);
        c.stopAt = 0;
        r.delete("bkt");
        assertEquals(List.of("1/6", "2/6", "1/5", "2/5", "3/5", "4/5", "5/5"), c.deleted);
        assertEquals(404, code(() -> r.list("bkt", true)));
    }

    @Test
    void s3SignatureMatchesPublishedExamples() {
        String keyId = "AKIAIOSFODNN7EXAMPLE";
        String secret = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY";
        Map<String, String> h = new TreeMap<>(Map.of("Range", "bytes=0-9", "x-amz-date", "20130524T000000Z",
                "x-amz-content-sha256", "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"));
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
                        + "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, "
                        + "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
                ObjectRequestBase.signV4("GET", URI.create("https://examplebucket.s3.amazonaws.com/test.txt"), h,
                        keyId, secret, "us-east-1"));
        // A query is signed with its parameters sorted by name.
        h.remove("Range");
        assertTrue(ObjectRequestBase.signV4("GET", URI.create("https://examplebucket.s3.amazonaws.com/?prefix=J&max-keys=2"),
                h, keyId, secret, "us-east-1").endsWith("=34b48302e7b5fa45bde8084f4b7868a86f0a534bc59db6670ed5711ef69dc6f7"));
    }

    @Test
    void googleStorageAgainstStandIn() throws Exception {
        Recorder events = new Recorder();
        GoogleStorageFileOperations g = new GoogleStorageFileOperations(settings(stub("gcs_stub.py")), events, null);
        g.createDirectory("bkt");
        g.createDirectory("bkt/dir");
        for (int i = 0; i < 5; i++) {
            g.setUploadStream(data("obj" + i));
            g.uploadFile("bkt/dir/o" + i, false);
            g.setUploadStream(data("top" + i));
            g.uploadFile("bkt/t" + i, false);
        }
        g.listDirectory("bkt", false);
        assertEquals(List.of("t0", "dir/", "t1", "t2", "t3", "t4"), events);
        events.clear();
        g.listDirectory("bkt/dir", true);
        assertEquals(List.of("dir/o0", "dir/o1", "dir/o2", "dir/o3", "dir/o4"), events);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        g.setDownloadStream(out);
        g.downloadFile("bkt/dir/o2");
        assertEquals("obj2", out.toString());

        assertEquals(608, code(() -> g.uploadFile("bkt/t0", false)));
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
    void davResourceCacheReadsFolderPagesFromTheFirst() throws Exception {
        String url = stub("drive_stub.py");
        HttpClient http = HttpClient.newHttpClient();
        DavResourceCache c = new DavResourceCache(settings(url), null);
        c.addChild("/", "r");
        c.select("/r");
        for (String name : new String[] {"f1", "f2", "f3", "f4", "f5"})
            http.send(HttpRequest.newBuilder(URI.create(url + "/folders/" + c.getResourceId() + "/files/" + name))
                    .PUT(HttpRequest.BodyPublishers.ofString(name)).build(), HttpResponse.BodyHandlers.discarding());
        // Pages of two: f3 and f4 share the second page.
        DavResourceCache fresh = new DavResourceCache(settings(url), null);
        assertTrue(fresh.isPresent("/r/f3"));
        assertTrue(fresh.isPresent("/r/f4"));
        Recorder events = new Recorder();
        DavResourceCache listing = new DavResourceCache(settings(url), events);
        assertTrue(listing.isPresent("/r/f1"));
        events.clear();
        listing.purge("/r");
        assertEquals(List.of("f1", "f2", "f3", "f4", "f5"), events);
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
