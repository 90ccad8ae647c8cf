package SeldaLor;

import java.nio.charset.Charset;

/**
 * Encodes a binary source as the payload of one packet for a client.
 */
final class BinaryEncoder {
  static byte[] encode(int capabilities, BinarySource source, Charset charset) {
    // The source encodes itself; the capabilities and charset are only passed through.
    return source.encode(capabilities, charset);
  }
}
