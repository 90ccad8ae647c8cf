package SeldaLor;

import java.io.ByteArrayOutputStream;

/**
 * An MQTT control packet with a topic list (SUBSCRIBE, or UNSUBSCRIBE when no option bytes are
 * added) for protocol level 3 (3.1), 4 (3.1.1) or 5. A built packet is encoded once by toBytes; a
 * packet read from bytes has its fixed header parsed and its body read with the read methods.
 */
public class MqttMessage
{
  public static final int SUBSCRIBE = 8;
  public static final int UNSUBSCRIBE = 10;

  private final int version;
  private int type = 0;
  private int flags = 0;
  private int messageId = 0;
  private int identifier = 0;
  private byte[] properties = Defaults.EMPTY_BYTES;
  private final ByteArrayOutputStream topicList = new ByteArrayOutputStream();
  private boolean hasOptions = false;
  private byte[] encoded = null;
  private int encodedLength = -1;
  private byte[] data = null;
  private int position = 0;

  public MqttMessage(int version)
  {
    this.version = version;
  }

  /**
   * Reads a received packet: the fixed header is parsed and getEncodedLength gives the length of
   * the body that follows it.
   */
  public MqttMessage(int version, byte[] packet)
  {
    this(version);
    if (packet == null || packet.length < 2) {
      throw new WrappedException(201, "MQTT packet is too short.");
    }
    data = packet;
    // Example: first byte 0x82 gives type 8 (SUBSCRIBE) and flags 1.
    type = (packet[0] >> 4) & 0x0F;
    flags = (packet[0] >> 1) & 0x03;
    position = 1;
    // Remaining length; position ends just after it, at the body.
    encodedLength = readVarInt();
    // Only a shortfall is rejected; bytes beyond the announced body are allowed.
    if (encodedLength > packet.length - position) {
      throw new WrappedException(201, "MQTT packet is truncated: " + encodedLength + " bytes announced, "
        + (packet.length - position) + " present.");
    }
  }

  public int getVersion()
  {
    return version;
  }

  public int getType()
  {
    return type;
  }

  /** The QoS the packet is sent with, carried in bits 1-2 of the fixed header. */
  public void setFlags(int flags)
  {
    // Only two bits fit, so 5 is stored as 1. The MQTT standard expects 1 for SUBSCRIBE and
    // UNSUBSCRIBE.
    this.flags = flags & 0x03;
  }

  public void setMessageId(int messageId)
  {
    // Packet identifiers are 16 bits: 0x10001 is stored as 1.
    this.messageId = messageId & 0xFFFF;
  }

  public int getMessageId()
  {
    return messageId;
  }

  /** The local identifier that matches the packet with its acknowledgement. */
  public void setIdentifier(int identifier)
  {
    this.identifier = identifier;
  }

  public int getIdentifier()
  {
    return identifier;
  }

  /** Encoded MQTT 5 properties, without their length; ignored below protocol level 5. */
  public void setProperties(byte[] properties)
  {
    this.properties = properties == null ? Defaults.EMPTY_BYTES : properties;
  }

  public void addTopic(String topic)
  {
    byte[] b = PlatformUtil.toBytes(topic);
    // Two-byte big-endian length prefix, so a topic must encode to at most 65535 bytes.
    topicList.write(b.length >> 8);
    topicList.write(b.length & 0xFF);
    topicList.write(b, 0, b.length);
  }

  /** The option byte (requested QoS and, for level 5, the subscription options) of the last topic. */
  public void addOption(int option)
  {
    // Call right after addTopic for that topic; any option turns the packet into SUBSCRIBE.
    topicList.write(option & 0xFF);
    hasOptions = true;
  }

  /** Length of the body after the fixed header; -1 until the packet is encoded or read. */
  public int getEncodedLength()
  {
    return encodedLength;
  }

  public int getPosition()
  {
    return position;
  }

  public void skipMessageId()
  {
    require(2);
    messageId = ((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF);
    position += 2;
  }

  public int readPropertyLength()
  {
    return readVarInt();
  }

  public byte[] readBytes(int count)
  {
    require(count);
    byte[] result = new byte[count];
    System.arraycopy(data, position, result, 0, count);
    position += count;
    return result;
  }

  public byte[] toBytes()
  {
    // Encoded on the first call only; changes made afterwards are not reflected.
    if (encoded == null) {
      if (topicList.size() == 0) {
        throw new WrappedException(503, "Must supply at least one topic filter.");
      }
      type = hasOptions ? SUBSCRIBE : UNSUBSCRIBE;
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      body.write(messageId >> 8);
      body.write(messageId & 0xFF);
      if (version >= 5) {
        // Level 5 always writes the property length, even with no properties.
        body.writeBytes(PropertyUtil.encodeVarInt(properties.length));
        body.writeBytes(properties);
      }
      body.writeBytes(topicList.toByteArray());
      ByteArrayOutputStream packet = new ByteArrayOutputStream();
      packet.write((type << 4) | (flags << 1));
      packet.writeBytes(PropertyUtil.encodeVarInt(body.size()));
      packet.writeBytes(body.toByteArray());
      // Counts the body only, not the fixed header or its length bytes.
      encodedLength = body.size();
      encoded = packet.toByteArray();
    }
    // A copy, so callers cannot alter the cached packet.
    return encoded.clone();
  }

  private int readVarInt()
  {
    int value = 0;
    // At most four bytes (shifts 0, 7, 14, 21). Example: 0xC1 0x02 gives 65 + 2*128 = 321.
    for (int shift = 0; shift < 28; shift += 7) {
      require(1);
      int b = data[position++] & 0xFF;
      value |= (b & 0x7F) << shift;
      if ((b & 0x80) == 0) {
        return value;
      }
    }
    throw new WrappedException(201, "Malformed variable byte integer in MQTT packet.");
  }

  private void require(int count)
  {
    // A negative count is rejected too, so readBytes(-1) fails here.
    if (data == null || count < 0 || position + count > data.length) {
      throw new WrappedException(201, "MQTT packet is truncated.");
    }
  }
}
