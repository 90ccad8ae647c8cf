/*
 * Checks the ASN.1 types against DER built by the JDK and Bouncy Castle or written by hand. Each
 * test decodes bytes, compares fields, and re-encodes through DerWriter to the same hex. Two
 * helpers build a raw Asn1Value from hex contents and a tag, and turn any value into its DER hex.
 * Failures are checked by code: 222 for a member that is not an ASN.1 value, 223 for an unexpected
 * element, 224 for one left over.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class Asn1Test {
	private static Asn1Value value(String hexContents, int tag) {
		Asn1Value v = new Asn1Value();
		// The tag number is written as the whole identifier byte, so 0x30 yields a SEQUENCE and
		// 0x04 an OCTET STRING.
		v.setTagNumber(tag);
		v.setContents(Hex.decode(hexContents));
		return v;
	}

	private static String der(Asn1Value v) {
		DerWriter w = new DerWriter();
		v.encode(w);
		return Hex.toHexString(w.toByteArray());
	}

	@Test
	void distinguishedNameRoundTripsAndSetOfIsSorted() {
		byte[] name = new X500Principal("CN=Test, OU=Unit+O=Example, C=DE").getEncoded();
		RdnSequence rdns = new RdnSequence();
		// Resumable: a short buffer leaves it undecoded, the whole one finishes it.
		rdns.decode(java.util.Arrays.copyOf(name, name.length - 3), 0);
		assertFalse(rdns.decoded);
		// Once the whole buffer is there, decode returns the offset after the name, here its full
		// length.
		assertEquals(name.length, rdns.decode(name, 0));
		assertTrue(rdns.decoded);
		// Three RDNs: CN, the two-valued OU+O, and C.
		assertEquals(3, rdns.items.size());
		assertEquals(Hex.toHexString(name), der(rdns));

		// CN=Test: the known DER of a one-attribute name.
		RdnSequence cn = new RdnSequence();
		RelativeDistinguishedName rdn = new RelativeDistinguishedName();
		rdn.elements.add(value("0603550403" + "0c0454657374", 0x30));
		cn.items.add(rdn);
		// The lengths nest: the 5-byte OID plus the 6-byte string gives 0x0b, the SET adds 2 for
		// 0x0d, and the outer SEQUENCE adds 2 more for 0x0f.
		assertEquals("300f310d300b06035504030c0454657374", der(cn));

		// DER sorts the members of a SET OF by their encodings.
		SetOfAttributeValues set = new SetOfAttributeValues();
		set.elements.add(value("ffff", 0x04));
		set.elements.add(value("01", 0x04));
		// 040101 sorts before 0402ffff because their second bytes compare 01 < 02, whatever the
		// insertion order; 3 + 4 bytes give the length 07.
		assertEquals("310704010104 02ffff".replace(" ", ""), der(set));

		set.elements.add("not an ASN.1 value");
		// A member that is not an ASN.1 value makes encoding fail with code 222.
		assertEquals(222, assertThrows(WrappedException.class, () -> der(set)).getCode());
		cn.items.add(set);
		// Inside the name, the same failure comes out as a ProtocolException that keeps code 222.
		assertEquals(222, assertThrows(ProtocolException.class, () -> der(cn)).getCode());
	}

	@Test
	void algorithmIdentifierAndOids() {
		// sha256WithRSAEncryption with NULL parameters.
		byte[] alg = Hex.decode("300d06092a864886f70d01010b0500");
		ChainedDecoder d = new ChainedDecoder();
		// All 15 bytes are consumed: the SEQUENCE header, the 11-byte OID element and the 2-byte
		// NULL.
		assertEquals(alg.length, d.decode(alg, 0));
		assertEquals("1.2.840.113549.1.1.11", d.first.getOid());
		assertEquals("sha256", OidUtil.hashNameFromOid(d.first.getOid()));

		ChainedDecoder e = new ChainedDecoder();
		e.first.setOid("2.16.840.1.101.3.4.2.1");
		DerWriter w = new DerWriter();
		e.encode(w);
		// With only the OID set, no parameters are written: 2 + 9 = 11 = 0x0b content bytes.
		assertEquals("300b0609608648016503040201", Hex.toHexString(w.toByteArray()));

		assertEquals("sha1", OidUtil.hashNameFromOid("1.2.840.113549.1.1.5"));
		assertEquals("2.16.840.1.101.3.4.2.3", OidUtil.hashOidFromName("SHA-512"));
		assertEquals("RSASSA-PSS", OidUtil.signatureSchemeName("1.2.840.113549.1.1.10"));
		// An unknown OID still gets this scheme name, while cipherKeySize below answers -1 and
		// hashNameFromOid throws.
		assertEquals("RSAES-PKCS1-v1_5", OidUtil.encryptionSchemeName("1.2.3"));
		assertEquals(256, OidUtil.cipherKeySize("2.16.840.1.101.3.4.1.42"));
		assertEquals(-1, OidUtil.cipherKeySize("1.2.3"));
		assertThrows(WrappedException.class, () -> OidUtil.hashNameFromOid("1.2.3"));
		assertEquals("", OidUtil.safeHashName(null));

		// Corrupt: the first part is not an OBJECT IDENTIFIER.
		assertEquals(223, assertThrows(WrappedException.class, () -> new ChainedDecoder().decode(Hex.decode("3003020101"), 0)).getCode());
	}

	@Test
	void algorithmIdentifierKeepsItsParameters() {
		// rsaEncryption with NULL, id-ecPublicKey with the curve prime256v1.
		for (String hex : new String[] { "300d06092a864886f70d0101010500", "301306072a8648ce3d020106082a8648ce3d030107" }) {
			ChainedDecoder d = new ChainedDecoder();
			// Hex length / 2 is the byte count, so the whole input is consumed, and the optional
			// parameters are kept for re-encoding.
			assertEquals(hex.length() / 2, d.decode(Hex.decode(hex), 0));
			assertTrue(d.second.isPresent());
			assertEquals(hex, der(d));
		}
	}

	@Test
	void sequencesWithOptionalTail() {
		byte[] three = Hex.decode("30080201010401aa0500");
		SequenceEncoder s = new SequenceEncoder();
		// INTEGER 1 (3 bytes), OCTET STRING aa (3 bytes) and NULL (2 bytes) make the 8 content
		// bytes.
		assertEquals(three.length, s.decode(three, 0));
		assertEquals(Hex.toHexString(three), der(s));
		// A fourth part is left over inside the SEQUENCE.
		assertEquals(224, assertThrows(WrappedException.class, () -> new SequenceEncoder().decode(Hex.decode("300a0201010401aa05000500"), 0)).getCode());

		// PFX shape: version, body, optional MacData, each way round trip.
		for (String hex : new String[] { "3008020103300302010530030401aa".substring(0, 20), "300d020103300302010530030401aa" }) {
			EncodingLayer layer = new EncodingLayer();
			assertEquals(hex.length() / 2, layer.decode(Hex.decode(hex), 0));
			// checksum is present only for the longer input.
			assertEquals(hex.length() > 20, layer.checksum.isPresent());
			assertEquals(hex, der(layer));
		}
		// Something other than a MacData after the body.
		assertThrows(WrappedException.class, () -> new EncodingLayer().decode(Hex.decode("300b0201033003020105040100"), 0));
	}

	@Test
	void privateTaggedRecords() throws Exception {
		KeyHeaderBlock header = new KeyHeaderBlock();
		header.setBits(new BitString(Hex.decode("a5c0"), 6));
		byte[] der = header.toByteArray();
		// [PRIVATE 24], constructed: 0xC0 | 0x20 | 24.
		assertEquals(0xF8, der[0] & 0xFF);
		KeyHeaderBlock back = new KeyHeaderBlock();
		back.fromBytes(der);
		// The round trip keeps both the bytes and the six unused bits.
		assertArrayEquals(Hex.decode("a5c0"), back.getBits().getBytes());
		assertEquals(6, back.getBits().getPadBits());

		ASN1EncodableVector fields = new ASN1EncodableVector();
		fields.add(new DERTaggedObject(true, 0, new DERBitString(Hex.decode("0102"))));
		KeyParams params = new KeyParams();
		// An explicit [PRIVATE 23] wraps a SEQUENCE whose [0] holds the BIT STRING; 0xC0 is the
		// private tag class.
		params.fromBytes(new DERTaggedObject(true, 0xC0, 23, new DERSequence(fields)).getEncoded());
		assertArrayEquals(Hex.decode("0102"), params.getKey().getBytes());
		// The KeyHeaderBlock encoding carries tag 24, so KeyParams rejects it with 223.
		assertEquals(223, assertThrows(WrappedException.class, () -> new KeyParams().fromBytes(der)).getCode());

		FileHeaderBlock file = new FileHeaderBlock();
		file.setTitle("report");
		file.setCreated(5L);
		file.setModified(1700000000L);
		FileHeaderBlock read = new FileHeaderBlock();
		read.fromBytes(file.toByteArray());
		// The value passed to setCreated comes back through getMaxSize, and the one passed to
		// setModified through getTimestamp.
		assertEquals(5L, read.getMaxSize());
		// Flags were never set and read as 65535.
		assertEquals(65535, read.getFlags());
		assertEquals(1700000000L, read.getTimestamp());
		assertTrue(read.getAttributes().isEmpty());
	}
}
