package SeldaLor;

/** A DSA key (p, q, g, y public; x private), unsigned big-endian integers. */
public class DsaKey {
	/**
	 * The values are unsigned, so read them with new BigInteger(1, p).
	 */
	public byte[] p;
	public byte[] q;
	public byte[] g;
	public byte[] y;
	public byte[] x;
}
