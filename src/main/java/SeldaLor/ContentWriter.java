package SeldaLor;

/**
 * A result written to one writer context (a client session).
 */
public abstract class ContentWriter extends Result {
  protected final WriterContext context;

  /**
   * The client session every write of this result goes to.
   */
  protected ContentWriter(WriterContext context) {
    this.context = context;
  }
}
