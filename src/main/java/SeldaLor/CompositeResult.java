package SeldaLor;

/**
 * The results of a multi-statement request, written in order.
 */
public class CompositeResult extends Result {
  private final Result[] results;

  public CompositeResult(Result[] results) {
    this.results = results;
  }

  @Override
  public void writeContent() {
    for (Result r : results) {
      r.writeContent();
    }
  }

  @Override
  public long getContentLength() {
    long total = 0;
    for (Result r : results) {
      long n = r.getContentLength();
      if (n < 0) {
        return -1;
      }
      total += n;
    }
    return total;
  }
}
