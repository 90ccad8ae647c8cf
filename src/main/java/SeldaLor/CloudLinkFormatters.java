/*
 * Builds signed, time-limited HTTPS links to a cloud storage object from a value of the form
 * container/path. The base class splits that value, reads the validity in minutes, takes the
 * current UTC time, and supplies HMAC-SHA256 and percent-encoding. Each formatter then assembles
 * its own string-to-sign, signs it and appends the signature to the query string. The Azure
 * formatter signs with the decoded account key, and the S3 formatter derives its signing key from
 * the secret through a chain of HMACs.
 */
package SeldaLor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Formatters that turn a "container/path" value into a time-limited signed link to a cloud
 * object. The signing is done here; no request is sent.
 */
abstract class CloudLinkFormatters extends BaseFunction {
    /**
     * Returns the raw 32-byte HMAC-SHA256 of the UTF-8 bytes of data. The S3 formatter also uses
     * it for each step of its key derivation.
     */
    static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /** RFC 3986 percent-encoding; '/' is kept when asked. */
    static String uriEncode(String s, boolean keepSlash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            // Each UTF-8 byte is tested as a char, so every byte of a non-ASCII character (0x80
            // and up) is escaped: "é" becomes %C3%A9, and "a b/c" with keepSlash becomes a%20b/c.
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0
                || (keepSlash && c == '/')) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /** Splits "container/path" and checks both parts are there. */
    String[] object(String value) throws InfoException {
        String v = text(value);
        // Leading slashes are dropped first, then the value is split at the first slash, so
        // "/photos/a/b.jpg" gives container "photos" and path "a/b.jpg". A value with no slash, or
        // one ending right after the container as in "photos/", is refused.
        while (v.startsWith("/")) {
            v = v.substring(1);
        }
        int slash = v.indexOf('/');
        if (slash <= 0 || slash == v.length() - 1) {
            throw new InfoException(name(), "The value must be container/path, not '" + value + "'.");
        }
        return new String[] {v.substring(0, slash), v.substring(slash + 1)};
    }

    long minutes(String[] params, int index) throws InfoException {
        int m = intParam(params, index, 60);
        // A validity below one minute is refused, so the expiry always lies after the current
        // time.
        if (m < 1) {
            throw new InfoException(name(), "The link must be valid for at least one minute.");
        }
        return m;
    }

    /** The current time; the expiry is counted from it. */
    ZonedDateTime now() {
        return ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    }
}

/**
 * AZURELINK(account, key[, minutes][, permissions]): a blob service SAS URL (version 2015-04-05)
 * for the blob "container/blob", signed with the base64 account key.
 */
class AzureLinkFormatter extends CloudLinkFormatters {
    static final String VERSION = "2015-04-05";

    public String getDescription() {
        return info("account, key[, minutes][, permissions]", "Returns a shared access signature URL for the blob container/blob, valid for the minutes (default 60) with the permissions (default r).", "The signed URL.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String[] obj = object(value);
        String account = required(params, 0, "account");
        byte[] key;
        try {
            key = Base64.getDecoder().decode(required(params, 1, "key"));
        } catch (IllegalArgumentException e) {
            throw new InfoException(name(), "The account key is not base64.");
        }
        String permissions = param(params, 3, "r");
        String expiry = now().plusMinutes(minutes(params, 2)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        String resource = "/blob/" + account + "/" + obj[0] + "/" + obj[1];
        // The newline-separated fields must stay in this order: permissions, an empty start,
        // expiry, the resource, empty fields, protocol, version, then trailing empty fields. The
        // permissions, expiry and version appear again in the URL, and any mismatch between the
        // two makes the signature fail to verify.
        String toSign = String.join("\n", permissions, "", expiry, resource, "", "", "https", VERSION, "", "", "", "", "");
        String sig;
        try {
            sig = Base64.getEncoder().encodeToString(hmac(key, toSign));
        } catch (GeneralSecurityException e) {
            throw new InfoException(name(), "Cannot sign the link: " + e.getMessage());
        }
        return "https://" + account + ".blob.core.windows.net/" + uriEncode(obj[0], false) + "/" + uriEncode(obj[1], true)
            + "?sv=" + VERSION + "&sr=b&sp=" + uriEncode(permissions, false) + "&se=" + uriEncode(expiry, false)
            + "&spr=https&sig=" + uriEncode(sig, false);
    }
}

/**
 * S3LINK(accesskey, secretkey[, minutes][, region]): a presigned GET URL (Signature Version 4,
 * query string) for the object "bucket/key".
 */
class S3LinkFormatter extends CloudLinkFormatters {
    public String getDescription() {
        return info("accesskey, secretkey[, minutes][, region]", "Returns a presigned URL for the S3 object bucket/key, valid for the minutes (default 60), in the region (default us-east-1).", "The signed URL.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        String[] obj = object(value);
        String access = required(params, 0, "accesskey");
        String secret = required(params, 1, "secretkey");
        // The seconds are capped at 604800, which is seven days: 20000 minutes gives 1200000
        // seconds, which is sent as 604800.
        long seconds = Math.min(minutes(params, 2) * 60, 604800);
        String region = param(params, 3, "us-east-1");
        ZonedDateTime t = now();
        String amzDate = t.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
        String day = amzDate.substring(0, 8);
        String scope = day + "/" + region + "/s3/aws4_request";
        // us-east-1 also answers on the global endpoint.
        String host = obj[0] + (region.equals("us-east-1") ? ".s3" : ".s3." + region) + ".amazonaws.com";
        String path = "/" + uriEncode(obj[1], true);
        // The parameters are listed in sorted order, as the canonical query requires, and this
        // same string goes into both the canonical request and the final URL. A new parameter
        // therefore needs its sorted place.
        String query = "X-Amz-Algorithm=AWS4-HMAC-SHA256&X-Amz-Credential=" + uriEncode(access + "/" + scope, false)
            + "&X-Amz-Date=" + amzDate + "&X-Amz-Expires=" + seconds + "&X-Amz-SignedHeaders=host";
        String canonical = "GET\n" + path + "\n" + query + "\nhost:" + host + "\n\nhost\nUNSIGNED-PAYLOAD";
        try {
            String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
            // The signing key is chained over the day, region, service and terminator, each step
            // keyed by the previous result and starting from the secret prefixed with AWS4.
            byte[] k = hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), day);
            k = hmac(k, region);
            k = hmac(k, "s3");
            k = hmac(k, "aws4_request");
            return "https://" + host + path + "?" + query + "&X-Amz-Signature=" + HexFormat.of().formatHex(hmac(k, toSign));
        } catch (GeneralSecurityException e) {
            throw new InfoException(name(), "Cannot sign the link: " + e.getMessage());
        }
    }
}
