/*
 * Computes message digests, HMACs and checksums of the UTF-8 bytes of a value. Subclasses choose
 * the algorithm, where the output-format parameter sits, and whether a key is read. format turns a
 * null key into a MessageDigest and a key into a Mac, and encode then writes the bytes as
 * lower-case hex or base64.
 */
package SeldaLor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The hash formatters: digests and HMACs of the UTF-8 bytes of the attribute value, written as
 * lower-case hex or, when asked, base64.
 */
abstract class HashFormatters extends BaseFunction {
    /** The algorithm, given the parameters. */
    abstract String algorithm(String[] params) throws ConnectorException;

    /** The index of the output-format parameter ("hex" or "base64"). */
    int formatParam() {
        // MD5 and SHA-1 take the format as their only parameter, so it sits at index 0.
        return 0;
    }

    /** Null for a digest; the key for an HMAC. */
    String key(String[] params) throws ConnectorException {
        // Returning null chooses the MessageDigest branch in format.
        return null;
    }

    public String format(String value, String[] params) throws ConnectorException {
        byte[] data = text(value).getBytes(StandardCharsets.UTF_8);
        byte[] hash;
        String alg = algorithm(params);
        String key = key(params);
        // An unknown algorithm, a rejected key, or an IllegalArgumentException raised while
        // building the key spec is reported as an InfoException that names the algorithm.
        try {
            if (key == null) {
                hash = MessageDigest.getInstance(alg).digest(data);
            } else {
                Mac mac = Mac.getInstance(alg);
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg));
                hash = mac.doFinal(data);
            }
        } catch (NoSuchAlgorithmException | java.security.InvalidKeyException | IllegalArgumentException e) {
            throw new InfoException(name(), "Cannot compute " + alg + ": " + e.getMessage());
        }
        // When no format is given it is "hex".
        return encode(this, hash, param(params, formatParam(), "hex"));
    }

    /**
     * Both format names are matched ignoring case. For example, the 16 bytes of an MD5 become 32
     * hex characters, or 24 base64 characters with padding.
     */
    static String encode(BaseFunction f, byte[] hash, String format) throws InfoException {
        if (format.equalsIgnoreCase("hex")) {
            return HexFormat.of().formatHex(hash);
        }
        if (format.equalsIgnoreCase("base64")) {
            return Base64.getEncoder().encodeToString(hash);
        }
        throw new InfoException(f.name(), "The output format must be hex or base64, not " + format + ".");
    }
}

class Md5HashFormatter extends HashFormatters {
    public String getDescription() {
        return info("[format]", "Returns the MD5 hash of the attribute value in hex or base64.", "The hash.");
    }

    String algorithm(String[] params) {
        return "MD5";
    }
}

class Sha1HashFormatter extends HashFormatters {
    public String getDescription() {
        return info("[format]", "Returns the SHA-1 hash of the attribute value in hex or base64.", "The hash.");
    }

    String algorithm(String[] params) {
        return "SHA-1";
    }
}

class Sha2HashFormatter extends HashFormatters {
    public String getDescription() {
        return info("[bits][, format]", "Returns the SHA-2 hash (224, 256, 384 or 512 bits; default 256) of the attribute value in hex or base64.", "The hash.");
    }

    /**
     * Parameter 0 holds the bit count, which pushes the format to index 1.
     */
    int formatParam() {
        return 1;
    }

    String algorithm(String[] params) throws ConnectorException {
        // With no bit count the default is 256, which gives "SHA-256". A value of 384 gives
        // "SHA-384", and a value such as 128 is rejected below.
        int bits = intParam(params, 0, 256);
        if (bits != 224 && bits != 256 && bits != 384 && bits != 512) {
            throw new InfoException(name(), "SHA-2 has 224, 256, 384 or 512 bits, not " + bits + ".");
        }
        return "SHA-" + bits;
    }
}

abstract class HmacFormatter extends HashFormatters {
    abstract String mac();

    public String getDescription() {
        return info("key[, format]", "Returns the " + mac() + " of the attribute value with the key, in hex or base64.", "The HMAC.");
    }

    /**
     * Parameter 0 is the key, so the format comes second.
     */
    int formatParam() {
        return 1;
    }

    String algorithm(String[] params) {
        return mac();
    }

    /**
     * The key text is taken through required and used as UTF-8 bytes for the SecretKeySpec.
     */
    String key(String[] params) throws ConnectorException {
        return required(params, 0, "key");
    }
}

class HmacMd5Formatter extends HmacFormatter {
    String mac() {
        return "HmacMD5";
    }
}

class HmacSha1Formatter extends HmacFormatter {
    String mac() {
        return "HmacSHA1";
    }
}

class HmacSha256Formatter extends HmacFormatter {
    String mac() {
        return "HmacSHA256";
    }
}

class HmacSha512Formatter extends HmacFormatter {
    String mac() {
        return "HmacSHA512";
    }
}

class ChecksumFormatter extends BaseFunction {
    public String getDescription() {
        return info("[algorithm]", "Returns the CRC32 (default) or Adler-32 checksum of the UTF-8 bytes of the attribute value, as a number.", "The checksum.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        // When no algorithm is given it is "crc32", and the name is matched ignoring case.
        String alg = param(params, 0, "crc32");
        Checksum sum;
        if (alg.equalsIgnoreCase("crc32")) {
            sum = new CRC32();
        } else if (alg.equalsIgnoreCase("adler32")) {
            sum = new Adler32();
        } else {
            throw new InfoException(name(), "The algorithm must be crc32 or adler32, not " + alg + ".");
        }
        byte[] data = text(value).getBytes(StandardCharsets.UTF_8);
        sum.update(data, 0, data.length);
        // getValue returns the 32-bit checksum as a non-negative long, so the text runs from 0 to
        // 4294967295 and is never negative.
        return Long.toString(sum.getValue());
    }
}
