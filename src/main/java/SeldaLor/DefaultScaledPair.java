/*
 * Builds a ScaledPair from the given bounds and sets its scale mode to 5.
 */
package SeldaLor;

public class DefaultScaledPair extends ScaledPair {

  public DefaultScaledPair(Object min, Object max) {
    super(min, max);
    setScaleMode(5);
  }
}
