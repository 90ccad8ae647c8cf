package SeldaLor;

import java.util.Arrays;

/**
 * An elliptic-curve key of OpenPGP (RFC 6637, EdDSA of rfc4880bis): the curve OID (contents octets),
 * the public point, for ECDH the KDF parameters, and the secret either as an integer (secret) or,
 * for Curve25519 and Ed25519, as the native octet string (rawSecret).
 */
public class EcKey {
	/** 1.3.6.1.4.1.11591.15.1 */
	static final byte[] ED25519 = { 0x2B, 0x06, 0x01, 0x04, 0x01, (byte) 0xDA, 0x47, 0x0F, 0x01 };
	/** 1.3.6.1.4.1.3029.1.5.1 */
	static final byte[] CURVE25519 = { 0x2B, 0x06, 0x01, 0x04, 0x01, (byte) 0x97, 0x55, 0x01, 0x05, 0x01 };

	public byte[] curveOid;
	public byte[] point;
	public byte[] kdfParams;
	public byte[] secret;
	public byte[] rawSecret;

	/** Curve25519 secrets are stored reversed, as the octet string they are, not as an integer. */
	public boolean isOctetEncoded() {
		// Only the contents octets are compared, so curveOid must hold no tag or length.
		return Arrays.equals(curveOid, CURVE25519);
	}

	/**
	 * Other curve OIDs return false from both this method and isOctetEncoded.
	 */
	public boolean isEdDsa() {
		return Arrays.equals(curveOid, ED25519);
	}
}
