package SeldaLor;

/**
 * An OK packet; hasMore tells the client that another result of the same request follows.
 */
public class OkResponse extends ContentWriter {
  private final OkInfo info;
  private final boolean hasMore;
  /**
   * Stays -1 until writeContent runs, then holds the payload's byte count.
   */
  private long length = -1;

  public OkResponse(WriterContext session, OkInfo info, boolean hasMore) {
    super(session);
    this.info = info;
    this.hasMore = hasMore;
  }

  @Override
  public void writeContent() {
    // Autocommit is always reported; the more-results flag tells the client to read another
    // result.
    int status = MySqlProtocol.SERVER_STATUS_AUTOCOMMIT | (hasMore ? MySqlProtocol.SERVER_MORE_RESULTS_EXISTS : 0);
    byte[] payload = info.encode(context.getFormat(), status, context.getOptions());
    context.getOutput().write(payload, 0, payload.length);
    length = payload.length;
  }

  @Override
  public long getContentLength() {
    return length;
  }
}
