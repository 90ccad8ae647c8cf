/*
 * Encodes and decodes a value with tag 48 that holds a header, an optional nested value with tag
 * number 1, and a trailer. encode writes the parts into a scratch writer, wraps them with the tag,
 * then copies the bytes out. decodeFields can be resumed: it returns the current index whenever a
 * part is not yet fully decoded. headerRead makes sure the presence check runs only once.
 */
package SeldaLor;

class CodecChain
  extends Asn1Value
{
  Asn1Header headerCodec = new Asn1Header();
  Asn1Value nestedCodec = new Asn1Value();
  Asn1Trailer trailerCodec = new Asn1Trailer();
  private boolean headerRead = false;
  
  public CodecChain()
  {
    this.tag = 48;
    this.nestedCodec.setTagNumber(1);
  }
  
  @Override
  public void encode(DerWriter writer)
    throws ProtocolException
  {
    DerWriter dw = new DerWriter();
    this.headerCodec.encode(dw);
    if (this.nestedCodec.isPresent()) {
      this.nestedCodec.encode(dw);
    }
    this.trailerCodec.encode(dw);
    dw.wrapWithTag(this.tag);
    
    writer.write(dw.toByteArray());
  }
  
  @Override
  protected int decodeFields(byte[] buffer, int offset)
  {
    int index = this.headerCodec.read(buffer, offset);
    if (!this.headerCodec.decoded) {
      return index;
    }
    if (!this.headerRead)
    {
      // With no byte after the header, the presence of the nested value cannot be decided yet, so
      // decoding stops here and resumes on a later call.
      if (index >= buffer.length) {
        return index;
      }
      readHeaderFlag(buffer, index);
    }
    if (this.nestedCodec.isPresent()) {
      index = this.nestedCodec.read(buffer, index);
      if (!this.nestedCodec.decoded) {
        return index;
      }
    }
    index = this.trailerCodec.read(buffer, index);
    if (!this.trailerCodec.decoded) {
      return index;
    }
    index = readEnd(buffer, index);
    
    return index;
  }
  
  // the optional nested value is present only when the next tag number is 1
  private void readHeaderFlag(byte[] buffer, int index)
  {
    int init = peekTagNumber(buffer, index);
    if (init == 1) {
      this.nestedCodec.setPresent(true);
    } else {
      this.nestedCodec.setPresent(false);
    }
    this.headerRead = true;
  }
}
