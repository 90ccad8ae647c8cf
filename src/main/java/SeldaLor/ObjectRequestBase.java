package SeldaLor;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.w3c.dom.Element;

/**
 * Object requests of the S3 REST API, signed with Signature Version 4. The settings come as for
 * the other storage clients: Endpoint, AccessKey, SecretKey, Region (us-east-1), PageSize. Paths
 * are "bucket" or "bucket/key"; a key ending in "/" is a folder. Style 0 puts the bucket in the
 * path (endpoint/bucket/key), any other style in the host name (bucket.host/key). A log that is
 * Appendable gets one line for each call. Uploads and copies carry the storage class, when set.
 */
abstract class ObjectRequestBase<Q extends ObjectRequest, R extends ObjectResponse, H extends ObjectResponseHandler>
        extends StorageClientBase {
    /**
     * Basic ISO 8601 time in UTC (yyyyMMddTHHmmssZ); signV4 takes its first eight characters as
     * the date of the scope.
     */
    private static final DateTimeFormatter AMZ_DATE =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /** The x-amz-storage-class of uploads and copies; unset leaves the service's default, STANDARD. */
    protected final PathBuilder storageClass = new PathBuilder();
    private final Object log;
    private final int style;

    protected ObjectRequestBase(Object connection, Object log, int style) {
        super(connection, null);
        this.log = log;
        this.style = style;
    }

    protected abstract Q newRequest();

    protected abstract R newResponse();

    protected abstract H newHandler();

    /** The objects (Contents elements) of the listing page being read. */
    protected abstract Vector getPendingItems();

    /** The folders (common prefixes) of the listing page being read. */
    protected abstract Vector getPendingFolders();

    /** The keys that a delete of a folder or bucket has still to remove. */
    protected abstract Vector getPendingFiles();

    /** See ObjectRequestListener. */
    public abstract void notifyAccessRights(int done, int total, boolean[] stop);

    /** See ObjectRequestListener. */
    public abstract void notifyItem(int kind, String key, String etag, long size, String lastModified,
                                    String storageClass, String owner);

    /** Reads ("Name") or sets ("Name=value") a property: a read returns the value, a set "". */
    public String config(String setting) {
        return getStorageClassValue(new PropertyAccess(setting));
    }

    /** The base knows no property; subclasses handle theirs and pass the others on. */
    protected String getStorageClassValue(PropertyAccess property) throws ProtocolException {
        throw new ProtocolException(320, "Unknown property '" + property.getName() + "'.");
    }

    public void createBucket(String bucket) {
        execute(request("PUT", bucket, false));
    }

    /** Puts an object from the upload stream; a key ending in "/" is a folder and is put empty. */
    public void upload(String path) {
        Q q = request("PUT", path, true);
        if (storageClass.length() > 0) q.headers.put("x-amz-storage-class", storageClass.toString());
        // A folder marker is an empty object, so the upload stream is not read for it.
        q.body = q.key.endsWith("/") ? new byte[0] : uploadBytes(-1);
        execute(q);
    }

    /** Writes an object to the download stream; a missing one throws 404. */
    public void download(String path) {
        writeDownload(execute(request("GET", path, true)).body);
    }

    /** Reports one object with its storage class through notifyItem; a missing one throws 404. */
    public void stat(String path) {
        Q q = request("HEAD", path, true);
        R r = execute(q);
        // A missing Content-Length counts as size 0. A missing storage class counts as STANDARD,
        // because the service leaves the header out for STANDARD objects.
        notifyItem(0, q.key, r.header("ETag", ""), Long.parseLong(r.header("Content-Length", "0")),
                r.header("Last-Modified", ""), r.header("x-amz-storage-class", "STANDARD"), "");
    }

    /** Copies an object to newName in the same folder, with the storage class when set, then deletes it. */
    public void rename(String path, String newName) {
        Q from = request("DELETE", path, true);
        // The new key keeps everything up to and including the last '/' of the old one:
        // "dir/a.txt" renamed to "b.txt" gives "dir/b.txt". A key with no '/' gives -1 + 1 = 0, so
        // newName is the whole key.
        Q to = request("PUT", from.bucket + "/" + from.key.substring(0, from.key.lastIndexOf('/') + 1) + newName, true);
        // The key is encoded segment by segment, so the '/' between segments stays literal in the
        // copy source.
        to.headers.put("x-amz-copy-source", "/" + uriEncode(from.bucket) + "/" + keyPath(from.key));
        if (storageClass.length() > 0) to.headers.put("x-amz-storage-class", storageClass.toString());
        // The copy runs first; if it throws, the delete is never sent and the old object stays.
        execute(to);
        execute(from);
    }

    /** Lists a bucket or folder, every page: one level, or all below it when recursive. */
    public void list(String path, boolean recursive) {
        Q at = request("GET", path, false);
        // The prefix ends in '/' so that "dir" lists "dir/..." and not "dir2/...". An empty key
        // lists the whole bucket.
        String prefix = at.key.isEmpty() || at.key.endsWith("/") ? at.key : at.key + "/";
        String token = "";
        do {
            // With no delimiter (recursive), every key below the prefix comes back as an object
            // and no folders come back.
            token = listPage(at.bucket, prefix, recursive ? "" : "/", token);
            for (Object f : getPendingFolders()) notifyItem(1, (String) f, "", 0, "", "", "");
            for (Object o : getPendingItems()) {
                Element e = (Element) o;
                String key = AzureBlobClient.text(e, "Key");
                // The folder's own "dir/" object is the folder, not an entry of it.
                if (!key.equals(prefix))
                    notifyItem(0, key, AzureBlobClient.text(e, "ETag"), Long.parseLong(AzureBlobClient.text(e, "Size", "0")),
                            AzureBlobClient.text(e, "LastModified"), AzureBlobClient.text(e, "StorageClass", "STANDARD"),
                            AzureBlobClient.text(e, "DisplayName"));
            }
            // Each page adds to the same vectors, so they are cleared before the next page is
            // read.
            getPendingFolders().clear();
            getPendingItems().clear();
        } while (!token.isEmpty());
    }

    /**
     * Deletes an object; a folder ("bucket/dir/") with all below it, a bucket with all its objects.
     * Each object deleted goes to notifyAccessRights, which may stop the delete; a stopped bucket
     * delete keeps the bucket and leaves the rest in the pending files.
     */
    public void delete(String path) {
        Q q = request("DELETE", path, false);
        // A key not ending in '/' is one object: it gets one DELETE and no listing.
        if (!q.key.isEmpty() && !q.key.endsWith("/")) {
            execute(q);
            return;
        }
        Vector pending = getPendingFiles();
        pending.clear();
        String token = "";
        do {
            // All keys are gathered first with no delimiter, so every level below the folder is
            // deleted. A folder's own "dir/" marker is among the keys, and total stays fixed for
            // the progress.
            token = listPage(q.bucket, q.key, "", token);
            for (Object o : getPendingItems()) pending.add(AzureBlobClient.text((Element) o, "Key"));
            getPendingItems().clear();
        } while (!token.isEmpty());
        int total = pending.size();
        boolean[] stop = {false};
        while (!pending.isEmpty() && !stop[0]) {
            // Keys are deleted from the front, one per request. The listener gets the count done
            // so far and can set stop[0] to end after this object.
            execute(request("DELETE", q.bucket + "/" + pending.get(0), true));
            pending.remove(0);
            notifyAccessRights(total - pending.size(), total, stop);
        }
        // The bucket itself is deleted only for a bucket path, and only when no key is left.
        if (q.key.isEmpty() && pending.isEmpty()) execute(q);
    }

    private Q request(String method, String path, boolean needKey) {
        PathBuilder bucket = new PathBuilder();
        PathBuilder key = new PathBuilder();
        PathSplitter.split(path, bucket, key, true);
        // With needKey false a bare bucket is accepted (create, list, delete); object calls need a
        // key as well.
        if (bucket.length() == 0 || (needKey && key.length() == 0))
            throw new ProtocolException(604, "RemotePath must be specified.");
        Q q = newRequest();
        q.method = method;
        q.bucket = bucket.toString();
        q.key = key.toString();
        return q;
    }

    private String listPage(String bucket, String prefix, String delimiter, String token) {
        Q q = newRequest();
        q.bucket = bucket;
        // list-type 2 selects ListObjectsV2. fetch-owner asks for the Owner element, whose
        // DisplayName list reports.
        q.query.put("list-type", "2");
        q.query.put("fetch-owner", "true");
        if (!prefix.isEmpty()) q.query.put("prefix", prefix);
        if (!delimiter.isEmpty()) q.query.put("delimiter", delimiter);
        // A pageSize of 0 or less leaves the service's own page size.
        if (pageSize > 0) q.query.put("max-keys", "" + pageSize);
        if (!token.isEmpty()) q.query.put("continuation-token", token);
        return newHandler().handle(execute(q), getPendingItems(), getPendingFolders());
    }

    /** Sends a request; a status of 300 or more throws ProtocolException with the service's message. */
    protected R execute(Q q) {
        URI e = URI.create(endpoint);
        StringBuilder url = new StringBuilder();
        // Style 0 appends the bucket to the endpoint path. Any other style puts the bucket before
        // the endpoint's authority and drops the endpoint's own path.
        if (style == 0) url.append(endpoint).append('/').append(uriEncode(q.bucket));
        else url.append(e.getScheme()).append("://").append(q.bucket).append('.').append(e.getRawAuthority());
        if (!q.key.isEmpty()) url.append('/').append(keyPath(q.key));
        char sep = '?';
        // The names and values are encoded here as signV4 expects, because signV4 reads the raw
        // query back from this URL.
        for (Map.Entry<String, String> p : q.query.entrySet()) {
            url.append(sep).append(uriEncode(p.getKey())).append('=').append(uriEncode(p.getValue()));
            sep = '&';
        }
        R r = newResponse();
        try {
            r.body = send(q.method, url.toString(), q.headers, q.body);
            r.status = lastStatus;
            r.headers = lastHeaders;
        } finally {
            // Logging in finally records a call that throws as well; an empty lastStatusLine is
            // logged as "failed".
            log(q.method + " " + url + " " + (lastStatusLine.isEmpty() ? "failed" : "" + lastStatus));
        }
        return r;
    }

    private void log(String line) {
        if (log instanceof Appendable) {
            try {
                ((Appendable) log).append(line).append('\n');
            } catch (IOException ex) {
                throw new WrappedException(ex);
            }
        }
    }

    /** RFC 3986 percent-encoding, as Signature Version 4 wants it. */
    static String uriEncode(String s) {
        // URLEncoder encodes for forms: it writes a space as '+', keeps '*' and encodes '~'. The
        // replaces turn this into RFC 3986 form, so "a b*~" becomes "a%20b%2A~".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String keyPath(String key) {
        StringJoiner j = new StringJoiner("/");
        // A limit of -1 keeps empty segments, so a trailing '/' of a folder key stays: "dir/a b/"
        // becomes "dir/a%20b/".
        for (String seg : key.split("/", -1)) j.add(uriEncode(seg));
        return j.toString();
    }

    @Override
    protected void authorize(HttpRequest.Builder request, String method, URI uri, Map<String, String> h, byte[] body) {
        // Both headers are set before signing, because signV4 signs every header in h and needs
        // these two.
        h.put("x-amz-date", AMZ_DATE.format(Instant.now()));
        // A request without a body (GET, HEAD, DELETE) signs the SHA-256 of zero bytes.
        h.put("x-amz-content-sha256", HexFormat.of().formatHex(sha256(body == null ? new byte[0] : body)));
        h.put("Authorization", signV4(method, uri, h, setting("AccessKey", ""), setting("SecretKey", ""),
                setting("Region", "us-east-1")));
    }

    /**
     * The Authorization value of Signature Version 4 for S3: it signs the host and every header
     * given (Authorization aside), which must hold x-amz-date and x-amz-content-sha256.
     */
    static String signV4(String method, URI uri, Map<String, String> headers, String accessKey, String secretKey,
                         String region) {
        TreeMap<String, String> canon = new TreeMap<>();
        // The port is signed only when the URI names one, so the signed host matches the Host
        // header that is sent.
        canon.put("host", uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort()));
        headers.forEach((k, v) -> {
            // Names are lower-cased, and values are trimmed with runs of spaces cut to one. If one
            // name comes twice in different case, the later value replaces the earlier.
            if (!k.equalsIgnoreCase("Authorization"))
                canon.put(k.toLowerCase(Locale.ROOT), v.trim().replaceAll(" +", " "));
        });
        TreeMap<String, String> query = new TreeMap<>();
        // Parameters are sorted again by their encoded name; one without '=' is signed with an
        // empty value.
        if (uri.getRawQuery() != null)
            for (String p : uri.getRawQuery().split("&")) {
                int eq = p.indexOf('=');
                query.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : p.substring(eq + 1));
            }
        StringJoiner q = new StringJoiner("&");
        query.forEach((k, v) -> q.add(k + "=" + v));
        String signed = String.join(";", canon.keySet());
        // An empty path is signed as "/".
        StringBuilder c = new StringBuilder(method).append('\n')
                .append(uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()).append('\n')
                .append(q).append('\n');
        canon.forEach((k, v) -> c.append(k).append(':').append(v).append('\n'));
        // A blank line ends the header block, then come the list of signed headers and the payload
        // hash.
        c.append('\n').append(signed).append('\n').append(canon.get("x-amz-content-sha256"));
        String date = canon.get("x-amz-date");
        // The scope is date/region/s3/aws4_request, with the date taken from the first eight
        // characters of x-amz-date.
        String scope = date.substring(0, 8) + "/" + region + "/s3/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + scope + "\n"
                + HexFormat.of().formatHex(sha256(c.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        // The signing key is a chain of HMACs over date, region, "s3" and "aws4_request", starting
        // from "AWS4" plus the secret.
        for (String part : scope.split("/")) key = hmac(key, part);
        return "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signed
                + ", Signature=" + HexFormat.of().formatHex(hmac(key, toSign));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    @Override
    protected String errorMessage(int status, byte[] body) {
        try {
            // An empty body, a body with no Message, or a WrappedException while parsing gives
            // "HTTP <status>".
            String m = body.length == 0 ? "" : AzureBlobClient.text(AzureBlobClient.xml(body).getDocumentElement(), "Message");
            return m.isEmpty() ? "HTTP " + status : m;
        } catch (WrappedException e) {
            return "HTTP " + status;
        }
    }
}
