/*
 * Holds a mutable int count starting at zero; increment wraps on overflow and close does nothing.
 */
package SeldaLor;

class IntCounter implements Releasable {
  private int count = 0;

  public IntCounter() {
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void increment() {
    count++;
  }

  @Override
  public void close() {
  }
}
