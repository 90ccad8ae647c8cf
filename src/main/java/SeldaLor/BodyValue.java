package SeldaLor;

/** The authSafe ContentInfo SEQUENCE of a PFX (RFC 7292), kept as its contents. */
public class BodyValue extends Asn1Value {
	public BodyValue() {
		// 0x30 is the DER SEQUENCE tag that ContentInfo is encoded with.
		tag = 0x30;
	}
}
