/*
 * Holds one int. parseIntValue parses decimal text with Integer.parseInt, which throws
 * NumberFormatException on malformed or out-of-range text.
 */
package SeldaLor;

public class IntValue
{
  int value;
  
  public IntValue(int value)
  {
    this.value = value;
  }
  
  public int getValue()
  {
    return this.value;
  }
  
  public static int parseIntValue(String value)
    throws NumberFormatException
  {
    return Integer.parseInt(value);
  }
}
