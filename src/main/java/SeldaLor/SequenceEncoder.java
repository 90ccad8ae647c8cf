/*
 * Encodes and decodes a DER SEQUENCE of three elements. encode writes each element into a scratch
 * writer, wraps the result with the tag and copies it out. decodeFields decodes the elements in
 * order, each starting where the previous one ended.
 */
package SeldaLor;

class SequenceEncoder extends Asn1Value {
  Asn1Element first = new Asn1Element();
  Asn1Element second = new Asn1Element();
  Asn1Element third = new Asn1Element();

  public SequenceEncoder() {
    // DER SEQUENCE tag
    tag = 48;
  }

  @Override
  public void encode(DerWriter writer) throws ProtocolException {
    DerWriter buffer = new DerWriter();

    first.encodeTo(buffer);
    second.encodeTo(buffer);
    third.encodeTo(buffer);

    buffer.wrap(tag);

    writer.write(buffer.toByteArray());
  }

  @Override
  protected int decodeFields(
      byte[] bytes,
      int start) {
    int offset = first.decode(bytes, start);
    // Decoding stops at the first element that fails, returning its offset without finishing.
    if (!first.decoded) {
      return offset;
    }

    offset = second.decode(bytes, offset);
    if (!second.decoded) {
      return offset;
    }

    offset = third.decode(bytes, offset);
    if (!third.decoded) {
      return offset;
    }

    return finishDecoding(bytes, offset);
  }
}
