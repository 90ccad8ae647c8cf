package SeldaLor;

import java.nio.charset.Charset;

/**
 * A server answer that encodes itself as one packet payload for the client's capabilities.
 */
public interface BinarySource {
  /**
   * One payload for the given capability flags; the charset is used for text fields.
   */
  byte[] encode(int capabilities, Charset charset);
}
