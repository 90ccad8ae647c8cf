package SeldaLor;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** An OBJECT IDENTIFIER (tag 6), such as the algorithm of an AlgorithmIdentifier. */
public class DerDecoder extends Asn1Value {
	public DerDecoder() {
		tag = 0x06;
	}

	/** The dotted form, such as "1.2.840.113549.1.1.11". */
	public String getOid() {
		// ASN1ObjectIdentifier parses a whole element, so the contents are wrapped in tag 6 first.
		DerWriter w = new DerWriter();
		w.writeTlv(tag, getContents());
		try {
			return ASN1ObjectIdentifier.getInstance(w.toByteArray()).getId();
		} catch (IllegalArgumentException e) {
			throw new WrappedException(224, "Invalid object identifier: " + e.getMessage());
		}
	}

	/**
	 * Only the contents octets are stored. getEncoded returns the tag, length and contents, and
	 * the first two octets are cut off.
	 */
	public void setOid(String oid) {
		try {
			byte[] der = new ASN1ObjectIdentifier(oid).getEncoded();
			// The encoding of an identifier is short, so its length takes one octet.
			setContents(java.util.Arrays.copyOfRange(der, 2, der.length));
		} catch (IllegalArgumentException | java.io.IOException e) {
			throw new WrappedException(222, "Invalid object identifier: " + oid);
		}
	}
}
