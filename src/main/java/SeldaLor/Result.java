package SeldaLor;

/**
 * The answer to one client command, written to the client as one or more packets.
 */
public abstract class Result {
  /**
   * Writes all the packets of the answer.
   */
  public abstract void writeContent();

  /** The number of bytes written, or -1 when it is not known before writing. */
  public abstract long getContentLength();
}
