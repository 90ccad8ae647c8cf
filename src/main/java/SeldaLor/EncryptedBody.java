package SeldaLor;

import java.util.Vector;

/**
 * Packet of type 5 holding a sequence number, an encrypted payload and optional zero padding.
 */
class EncryptedBody extends Packet
{
  private int paddingLength = 0;
  private int sequence = 0;
  private byte[] payload = null;
  private Vector recipients = new Vector();
  private CipherKey cipherKey = null;

  public Vector getRecipients()
  {
    return this.recipients;
  }

  public boolean isSegmented() {
    return (getFlags() & 0x4) == 4;
  }

  public EncryptedBody(CipherKey cipherKey) {
    this.cipherKey = cipherKey;
  }

  @Override
  public byte[] toBytes()
  {
    ByteStream stream = new ByteStream();

    // Padding length byte and flag 0x8 are written when padding exists or flag 0x8 is set (pad
    // length 0), matching the check in fromBytes.
    if (this.paddingLength > 0 || (getFlags() & 0x8) == 8) {
      stream.writeByte(this.paddingLength);
      setFlags(getFlags() | 0x8);
    }

    stream.writeInt(this.sequence);
    stream.writeBytes(this.payload);
    if (this.paddingLength > 0)
      stream.writeBytes(new byte[this.paddingLength]);
    setType(5);
    setBody(stream.toByteArray());
    return super.toBytes();
  }

  @Override
  public void fromBytes(byte[] data)
  {
    super.fromBytes(data);
    ByteStream stream = new ByteStream(getBody());
    int length = getBodyLength();

    // flag 8: a padding length byte precedes the body and padding follows it
    if ((getFlags() & 0x8) == 8) {
      this.paddingLength = (stream.readByte() & 0xFF);
      // Example: body length 30 with padding 5 leaves 24 bytes, 4 for the sequence and 20 for the
      // payload.
      length -= 1 + this.paddingLength;
    }

    if (length < 4) {
      throw new WrappedException("Invalid encrypted body length: " + length);
    }

    this.sequence = stream.readInt();
    this.payload = stream.readBytes(length - 4);

    if (this.payload == null) {
      throw new WrappedException("Invalid encrypted body padding length: " + this.paddingLength);
    }

    // The payload already excludes the padding, which the length above left out.
    this.recipients = RecipientParser.parse(this.payload, 0, this.payload.length, this.cipherKey);
  }
}
