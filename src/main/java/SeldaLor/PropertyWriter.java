package SeldaLor;

import java.io.ByteArrayOutputStream;

/**
 * Collects encoded MQTT 5 properties; getBytes returns them without the leading length.
 */
public class PropertyWriter
{
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public void write(int b)
  {
    // Only the low eight bits of b are kept, so negative byte values write as 0x80 to 0xFF.
    out.write(b);
  }

  public byte[] getBytes()
  {
    return out.toByteArray();
  }
}
