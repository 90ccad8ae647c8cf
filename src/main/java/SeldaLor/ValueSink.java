/*
 * Receives a status code with a message, and named, typed values as text or bytes grouped by
 * section.
 */
package SeldaLor;

public abstract interface ValueSink
{
  public abstract void reportStatus(int code, String message);
  
  public abstract void writeText(String section, String name, String type, String value);
  
  public abstract void writeBytes(String section, String name, String type, byte[] data);
}
