package SeldaLor;

/**
 * Encodes integer-valued MQTT 5 properties and the variable byte integers they use.
 */
public final class PropertyUtil
{
  private static final int BYTE = 1;
  private static final int TWO_BYTES = 2;
  private static final int FOUR_BYTES = 4;
  /**
   * VARIABLE is 0, which no fixed byte count uses.
   */
  private static final int VARIABLE = 0;

  // name, identifier, encoding
  private static final Object[][] PROPERTIES = {
    { "PayloadFormatIndicator", 0x01, BYTE },
    { "MessageExpiryInterval", 0x02, FOUR_BYTES },
    { "SubscriptionIdentifier", 0x0B, VARIABLE },
    { "SessionExpiryInterval", 0x11, FOUR_BYTES },
    { "RequestProblemInformation", 0x17, BYTE },
    { "RequestResponseInformation", 0x19, BYTE },
    { "ReceiveMaximum", 0x21, TWO_BYTES },
    { "TopicAliasMaximum", 0x22, TWO_BYTES },
    { "TopicAlias", 0x23, TWO_BYTES },
    { "MaximumPacketSize", 0x27, FOUR_BYTES },
  };

  private PropertyUtil() {}

  /**
   * Writes the property named by name with the value of value. A property without a name writes
   * nothing.
   */
  public static void write(PropertyWriter writer, MqttProperty name, MqttProperty value)
  {
    if (PlatformUtil.isNullOrEmpty(name.getName())) {
      return;
    }
    // Names match ignoring case; a name not in the table throws code 202.
    for (Object[] p : PROPERTIES) {
      if (((String) p[0]).equalsIgnoreCase(name.getName())) {
        // The identifier byte comes first, then the value.
        writer.write((Integer) p[1]);
        int v = value.getValue();
        int size = (Integer) p[2];
        if (size == VARIABLE) {
          for (byte b : encodeVarInt(v)) {
            writer.write(b);
          }
        } else {
          // Fixed sizes are written big-endian: a TWO_BYTES value 0x1234 writes 0x12, then 0x34.
          // Bits beyond the size are dropped.
          for (int i = size - 1; i >= 0; i--) {
            writer.write((v >>> (8 * i)) & 0xFF);
          }
        }
        return;
      }
    }
    throw new WrappedException(202, "Unknown MQTT property '" + name.getName() + "'.");
  }

  /** MQTT variable byte integer: 7 bits a byte, low group first, high bit set while more follow. */
  public static byte[] encodeVarInt(int value)
  {
    // 268435455 is 2^28 - 1, the most that four 7-bit groups hold; negative values are rejected
    // too.
    if (value < 0 || value > 268435455) {
      throw new WrappedException(202, "Value " + value + " cannot be encoded as a variable byte integer.");
    }
    byte[] buf = new byte[4];
    int n = 0;
    // A do-while, so 0 still writes one byte, 0x00. Example: 300 gives 0xAC, then 0x02.
    do {
      int b = value & 0x7F;
      value >>>= 7;
      buf[n++] = (byte) (value > 0 ? b | 0x80 : b);
    } while (value > 0);
    byte[] result = new byte[n];
    System.arraycopy(buf, 0, result, 0, n);
    return result;
  }
}
