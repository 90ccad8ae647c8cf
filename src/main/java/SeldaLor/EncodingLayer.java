/*
 * Encodes and decodes a DER SEQUENCE (tag 0x30) made of a header, a body and an optional checksum
 * element. Encoding writes the parts into a temporary writer and then wraps them with the tag.
 * Decoding reads the header and then the body, returning early if either fails, and then peeks at
 * the next tag to decide whether the checksum follows.
 */
package SeldaLor;

class EncodingLayer extends Asn1Value
{
	HeaderValue header=new HeaderValue();
	BodyValue body=new BodyValue();
	ChecksumValue checksum=new ChecksumValue();
	private boolean firstByteChecked=false;

	public EncodingLayer()
	{
		tag=0x30;
	}

	@Override
	public void encode(DerWriter s) throws WrappedException
	{
		DerWriter seq=new DerWriter();
		header.writeTo(seq);
		body.writeTo(seq);
		if(checksum.isPresent()) checksum.writeTo(seq);

		seq.wrapWithTag(tag);

		s.write(seq.toByteArray());
	}

	@Override
	protected int decodeFields(byte[] bb,int start)
	{
		int end=header.decode(bb,start);
		if(!header.decoded) return end;

		end=body.decode(bb,end);
		if(!body.decoded) return end;

		// The peek happens only once per instance, and a repeated decode keeps the first answer;
		// at the end of input the flag stays unset.
		if(!firstByteChecked) {
			if(end>=bb.length) return end;
			checkFirstByte(bb,end);
		}

		if(checksum.isPresent()) end=checksum.decode(bb,end);

		end=finishDecode(bb,end);

		return end;
	}

	// The optional trailing element is present when the next tag is a SEQUENCE (0x30)
	private void checkFirstByte(byte[] bb,int index)
	{
		if(readTag(bb,index)==0x30) {
			checksum.setPresent(true);
		}
		firstByteChecked=true;
	}
}
