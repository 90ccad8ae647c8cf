package SeldaLor;

/** The version INTEGER at the head of a PFX (RFC 7292). */
public class HeaderValue extends Asn1Value {
	public HeaderValue() {
		// 0x02 is the ASN.1 universal tag for INTEGER.
		tag = 0x02;
	}
}
