package SeldaLor;

/** The optional MacData SEQUENCE at the end of a PFX (RFC 7292); the parent decides presence. */
public class ChecksumValue extends Asn1Value {
	public ChecksumValue() {
		// 0x30 is the DER tag of a constructed SEQUENCE.
		tag = 0x30;
		setRequired(false);
	}
}
