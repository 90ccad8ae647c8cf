package SeldaLor;

/**
 * Shared empty values.
 */
public final class Defaults
{
  /**
   * A zero-length array has no elements to change, so one instance serves all.
   */
  public static final byte[] EMPTY_BYTES = new byte[0];

  private Defaults() {}
}
