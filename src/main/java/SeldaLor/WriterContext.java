package SeldaLor;

import java.nio.charset.Charset;

/**
 * Where a result is written: a client session's packet output, the client's capability flags
 * (the format of the packets) and the character set of its results.
 */
public interface WriterContext {
  int getFormat();

  /**
   * The Charset the results are written in.
   */
  Charset getOptions();

  PacketChannel getOutput();
}
